/*
 * run blocks its thread in Thread.sleep for 60000 ms, so it needs a thread of its own. If the
 * thread is interrupted, the exception is swallowed and the state check happens early.
 */
package com.belletor.pttlib.service;

// Disconnects if the connection is still pending after one minute.
class ConnectTimeoutTask implements Runnable {

    final InterpttService service;

    ConnectTimeoutTask(InterpttService interpttService) {
        super();
        service = interpttService;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(60000L);
        } catch (Exception localException) {
        }
        // Every state other than connected or disconnected counts as still pending and leads to
        // disconnect().
        InterpttService.ConnState state = service.connState;
        if ((state == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) || (state == InterpttService.ConnState.CONNECTION_STATE_DISCONNECTED)) {
            return;
        }
        service.disconnect();
    }
}
