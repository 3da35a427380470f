/*
 * Runs 30 s after a channel invite and declines it through acceptInvitation(false), but only if
 * the service still has a pending channel.
 */
package com.belletor.pttlib.service;

/**
 * 邀请超时任务
 */
class InvitationTimeoutTask implements Runnable {
    private final ChannelInviteTask inviteTask;

    InvitationTimeoutTask(ChannelInviteTask inviteTask) {
        this.inviteTask = inviteTask;
    }

    @Override
    public void run() {
        if (inviteTask.owner.service.pendingChannel != null) {
            inviteTask.owner.service.acceptInvitation(false);
        }
    }
}
