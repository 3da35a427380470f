/*
 * Runnable that calls the service's closeSco, so SCO can be closed from a Handler or thread.
 */
package com.belletor.pttlib.service;

/**
 * 关闭SCO通道任务
 */
class CloseScoTask implements Runnable {
    final private InterpttService service;

    CloseScoTask(InterpttService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.closeSco();
    }
}
