package com.belletor.pttlib.service;

import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.Contact;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.ServerProto;

/**
 * Receiver of service events: channel and user changes, connection lifecycle, rejections, errors,
 * notices and audio or device state flags.
 */
public interface ServiceEventListener {
	void onChannelChanged(Channel channel);

	void	onChannelAdded(Channel channel);

	/**
	 * Unlike the other channel callbacks, this one carries the channel's id and fields rather than
	 * a Channel object.
	 */
	void	onChannelUpdated(int id, String name, boolean tmp,boolean statick,int streamnum ,int islock);
	
	void	onChannelRemoved(Channel channel);

	void	onUserChanged(User user);

	void	onUserAdded(User user);
	
	void	onUserRemoved(User user);
	
	void	onUserStateChanged(User user,boolean speaking,String message);
	
	void	onRejected(ServerProto.Reject reason);
	
	void	onContactStateChanged(boolean updates,Contact user);
	
	void	onSpeakingChanged(boolean speaking);
	
	void	onReady();
	
	void	onStopped();

	void	onUserDenied(User user);
	
	void	onChangePermission();
	
	void	onRefresh();
	
	void	onCleared();
	
	void	onErrorCode(int code);

	void	onNotify(int type,String message);
	
	void	onMessage(int type,String message);

	/**
	 * The relogin flag travels with the session event itself.
	 */
	void	onSessionEvent(int event,int sessionId,String content,boolean relogin);

	void	onStatusReport(String statusMessage, int percent);
	
	void	onTimeout(int days);
	
	void	onCodeChanged(int action);
	
	void	onFlagsChanged(boolean b,boolean d);
	
	void	onMicChanged(boolean enable);

	void	onListenChanged(boolean enable);

	void	onBusyChanged(boolean busy);

}
