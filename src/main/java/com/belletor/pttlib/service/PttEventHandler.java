/*
 * UART callback that turns serial events into service actions. A raw "ooooo" line only writes a
 * debug log. A call-off event passes its raw text to userPressUp. A caller ID line sets the
 * service's phoneCaller, schedules callerIdPressTask on timerHandler, raises callerIdPressPending
 * and plays the ring sound. The delay depends on ringDuration, and the pending flag and
 * phoneCaller are state shared with the service.
 */
package com.belletor.pttlib.service;

import com.belletor.pttlib.utils.UartManager;

class PttEventHandler implements UartManager.UartCallback {

    final InterpttService	service;

    PttEventHandler(InterpttService service) {
		super();
		this.service = service;
	}
    
    @Override
    public void onRawData(String rawdata) {
    	// Any other raw data is ignored.
    	if(rawdata.equals("ooooo")){
    		service.appendDebugLog("userPressUp", "20");
    	}
    	
    }
    
    @Override
    public void onCallOff(String rawdata) {
    	service.appendDebugLog("userPressUp", "201");
		service.userPressUp(rawdata);
    	
    }

    @Override
    public void onCid(String cid) {
    	// The number is the text after the first '=' up to any next '=', trimmed. Example:
    	// "CID=01234567890" gives phoneCaller "01234567890".
    	if(cid != null && cid.contains("CID=")){
    		String[] temp = cid.split("=");
    		if(temp != null && temp.length > 1){
    			int i;
    			String chongfu;
    			String chongfu1;
    			String chongfu2;
    			String chongfu3;
    			service.phoneCaller = temp[1].trim();
    			i = service.phoneCaller.length();
    			// Drops the leading zero of numbers of the form 01x with x not 0.
    			if(i>8){
    				chongfu = service.phoneCaller.substring(0,1) ;
    				if( service.isDigits(chongfu)){
    					chongfu1 = service.phoneCaller.substring(1,2);
    					if( service.isDigits(chongfu1)){
    						chongfu2 = service.phoneCaller.substring( 2,3);
    						if( service.isDigits(chongfu2)){
    							if(chongfu.equals("0")&&chongfu1.equals("1")&& !chongfu2.equals("0")){
    								chongfu3 = service.phoneCaller.substring(1);
    								service.phoneCaller =chongfu3 ;
    							}
    						}
    					} 
    				}    		
    			}
    			// A ringDuration over 1000 schedules the task 150 ms before the ring ends, so 3000
    			// gives 2850 ms. Any value of 1000 or less uses a fixed 1000 ms delay.
    			if(service.ringDuration>1000){
    				service.timerHandler.postDelayed(service.callerIdPressTask, service.ringDuration - 150);  
					}else{
						service.timerHandler.postDelayed(service.callerIdPressTask, 1000);  
					}
    			service.callerIdPressPending = true;
				service.playSound(InterpttService.SOUND_RING,0);
			}
		}
    }
}
