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
	void onChannelStateChanged(Channel channel);

	void	onTemporaryChannel(Channel channel);

	void	onCurrentChannelChanged();

	void	onChannelAdded(Channel channel);

	/**
	 * Unlike the other channel callbacks, this one carries the channel's id and fields rather than
	 * a Channel object.
	 */
	void	onChannelUpdated(int id, String name, boolean tmp,boolean statick,int streamnum ,int islock);
	
	void	onChannelRemoved(int channelId);

	void	onUserUpdated(User user);

	void	onUserFound(User user);

	void	onUserAdded(User user);
	
	void	onUserRemoved(User user);
	
	void	onUserStateChanged(User user,boolean speaking,String message);
	
	void	onRejected(ServerProto.Reject reason);
	
	void	onContactApply(boolean updates,Contact user);
	
	void	onCurrentUserRemoved();

	void	onRegistered(int session);

	void	onForgetPasswordResult(boolean success);

	void	onCleared();
	
	void	onPendingContactsChanged();

	void	onPendingMembersChanged();

	void	onMemberQueried(int type,String message);
	
	void	onGeneralMessage(int type,String message);

	/**
	 * The relogin flag travels with the session event itself.
	 */
	void	onSessionEvent(int event,int sessionId,String content,boolean relogin);

	void	onStatusReport(String statusMessage, int percent);
	
	void	onFlagsChanged(boolean b,boolean d);
	
	void	onStopTalk(int channelId);

	void	onMicChanged(boolean enable);

	void	onListenChanged(boolean enable);

	void	onTalkingTick(int seconds);

	void	onBusyChanged(boolean busy);

}
