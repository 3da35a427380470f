/*
 * Applies a talk start or stop by a user, optionally tied to an order call number. execute acts
 * only for users in the user list whose channel and the current channel are both known. In the
 * current channel it tracks the talker and plays cues; with a call number it releases local PTT,
 * may show the phone alert, logs the order as a chat message and updates the order flags. In
 * another channel it only plays a cue if the current user listens there. notifyObserver adds
 * onUserOrderCall for same-channel call numbers.
 */
package com.belletor.pttlib.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.RemoteException;

import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.view.PhoneAlert;

class UserTalkingEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {

  private final InterpttService.UiObserverDispatcher outer;

  private final User user;
  private final boolean talking;
  private final String callNumber;

  UserTalkingEvent(InterpttService.UiObserverDispatcher instance, User u, boolean isTalking, String callNumber) {
    instance.super();
    outer = instance;
    user = u;
    talking = isTalking;
    this.callNumber = callNumber;
  }

  @Override
  protected void notifyObserver(BaseServiceObserver observer) throws RemoteException {
    observer.onUserTalkingChanged(user, talking);
    if (user.getChannel() == null || outer.service.getCurrentChannel() == null) {
      return;
    }
    if (user.getChannel().id == outer.service.getCurrentChannel().id) {
      if (callNumber != null) {
        observer.onUserOrderCall(user, talking, callNumber);
      }
    }
  }

  @Override
  public void execute() {
    boolean userExists = false;
    for (User u : outer.service.userList) {
      if (u.iId == user.iId) {
        userExists = true;
        break;
      }
    }
    if (userExists && user.getChannel() != null && outer.service.getCurrentChannel() != null) {
      if (user.getChannel().id == outer.service.getCurrentChannel().id) {
        if (talking) {
          // 0 means no one is talking; this is recorded even when the talker is the current user,
          // before the early return below.
          outer.service.talkingUserId = user.iId;
        } else {
          outer.service.talkingUserId = 0;
        }

        User me = outer.service.getCurrentUser();
        if (me != null && me.iId == user.iId) {
          return;
        }

        // The last argument is 0 for the current channel here and 1 for a listened channel further
        // down.
        outer.service.playSound(talking ? InterpttService.SOUND_OTHER_BEGIN : InterpttService.SOUND_OTHER_END, 0);

        if (talking) {
          if (callNumber != null) {
            outer.service.appendDebugLog("userPressUp","12");
            // The debug entry is written even when talkLocked keeps the local transmission going.
            if(!outer.service.talkLocked) {
              outer.service.userPressUp();
            }
          }
        }

        if (user.getChannel().allowOrderBg) {
          outer.service.showOrderAlert = true;
        } else if (!outer.service.alertSuppressed){
          outer.service.showOrderAlert=false;
        }

        if (talking && callNumber != null) {
          outer.service.pendingOrderId = callNumber;

          if(!outer.service.alertSuppressed && outer.service.showOrderAlert) {
            Intent dialog = new Intent();
            dialog.setClass(outer.service, PhoneAlert.class);
            dialog.putExtra("phone_number",
                callNumber);
            PendingIntent callerAlert = PendingIntent.getActivity(outer.service.getApplicationContext(), 0, dialog, PendingIntent.FLAG_IMMUTABLE);
            try {
              callerAlert.send();
            } catch (PendingIntent.CanceledException e) {
              e.printStackTrace();
            }
            // NEW_TASK is needed to start an activity from the application context rather than
            // from an Activity.
            dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            outer.service.getApplicationContext().startActivity(dialog);
          }
          ChatMessageBean message = new ChatMessageBean();
          message.setUid(user.iId);
          message.setNick(user.nick);
          message.setCid(user.getChannel().id);
          message.setTime(System.currentTimeMillis());
          message.setText(callNumber);
          outer.service.saveChatMessage("ORDER_MESSAGE_BEAN", message);
          // Example: if user 7 in current channel 3 starts talking with a number, pendingOrderId
          // becomes that number, orderPending ends false, orderAcked ends true, and the new-order
          // sound plays.
          outer.service.orderPending = false;
          outer.service.orderAcked = true;
          outer.service.playSound(InterpttService.SOUND_NEW_ORDER, 0);
        }
      } else {
        User me = outer.service.getCurrentUser();
        if (me != null && outer.service.isListen(me, user.getChannel().id)) {
          outer.service.playSound(talking ? InterpttService.SOUND_OTHER_BEGIN : InterpttService.SOUND_OTHER_END, 1);
        }
      }
    }
  }
}
