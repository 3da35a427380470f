/*
 * Callback interface for service events: channel changes, user changes and presence, contacts and
 * pending requests, registration and password reset, rejection, mic requests, talk timing,
 * listening, sync and recording. Each method reports one event. Some events pass model objects
 * (Channel, User, Contact), while others pass only ids, flags or strings, so a listener that needs
 * more must look the data up itself.
 */
package com.belletor.pttlib.service;

import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.Contact;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.ServerProto;

public interface ServiceEventListener {
	void onChannelStateChanged(Channel channel);

	void	onTemporaryChannel(Channel channel);

	void	onCurrentChannelChanged();

	void	onChannelAdded(Channel channel);

	/**
	 * Search results come as raw fields rather than a Channel object, so the channel need not be
	 * in the local list.
	 */
	void	onChannelSearched(int id, String name, boolean needApply,boolean hasPassword,int onlineCount ,int memberCount);
	
	/**
	 * Removal passes only the channel id, unlike onChannelAdded, which passes the full Channel.
	 */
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

	void	onContactsChanged();
	
	void	onPendingContactsChanged();

	void	onPendingMembersChanged();

	void	onMembersGot(int channelId,String members);
	
	void	onGeneralMessage(int type,String message);

	void	onApplyOrder(int channelId,int sessionId,String nick,boolean targetContent);

	void	onPermissionDenied(String reason, int type);
	
	void	onApplyMicResult(boolean open,boolean granted);
	
	void	onStopTalk(int channelId);

	void	onListenChanged(boolean listening);

	void	onSynced(boolean synced);

	void	onTalkingTick(int seconds);

	void	onRecordFinished(boolean withPcm);

}
