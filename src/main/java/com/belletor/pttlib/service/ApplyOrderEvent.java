/*
 * Handles the server's reply to an order application by a user in a channel. execute treats
 * withPhoneAlert as success. On success it closes any open phone alert and records the order. If
 * the applicant is the current user, it also plays the success sound, texts the customer and may
 * open the call alert; if someone else won, the service is told their nick. On failure only the
 * current user hears the fail sound. notifyObserver passes the same four values on in a different
 * order from the constructor.
 */
package com.belletor.pttlib.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.RemoteException;

import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.view.CallPassengerAlert;

class ApplyOrderEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {

  private final InterpttService.UiObserverDispatcher outer;

  private final int userId;
  private final boolean withPhoneAlert;
  private final int channelId;
  private final String phoneNumber;


  ApplyOrderEvent(InterpttService.UiObserverDispatcher instance,
                  int uid,
                  boolean phonealert,
                  int channelId,
                  String phonenum) {
    instance.super();
    outer = instance;

    userId = uid;
    withPhoneAlert = phonealert;
    this.channelId = channelId;
    phoneNumber = phonenum;
  }

  @Override
  protected void notifyObserver(BaseServiceObserver observer) throws RemoteException {
    observer.onApplyOrderResult(userId, channelId, phoneNumber, withPhoneAlert);
  }

  @Override
  public void execute() {
    User user = outer.service.getUser(userId);
    // An id the service does not know stops execute before any sound, SMS, broadcast or record is
    // made.
    if (user == null) {
      return;
    }

    int myUid = outer.service.getCurrentUser().iId;
    if (withPhoneAlert) {
      Intent i = new Intent("com.belletor.pttlib.broadcast_close_phonealert");
      outer.service.sendBroadcast(i);
      outer.service.updateDbRecord(userId, user.nick, channelId, phoneNumber);
      if (myUid == userId) {
        outer.service.playSound(InterpttService.SOUND_APPLY_ORDER_SUCCESS, 0);
        String smsInfo = outer.service.getSms();
        outer.service.sendSms(phoneNumber, smsInfo);
        if (user.getChannel().allowOrderBg && !outer.service.alertSuppressed) {
          Intent popup = new Intent();
          popup.setClass(outer.service, CallPassengerAlert.class);
          popup.putExtra("phone_number",
              phoneNumber);
          // NEW_TASK is needed because the activity is started from a service context, not from an
          // Activity; FLAG_IMMUTABLE below is the mutability flag newer Android versions require
          // on a PendingIntent.
          popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          PendingIntent callerAlert = PendingIntent.getActivity(outer.service.getApplicationContext(), 0, popup, PendingIntent.FLAG_IMMUTABLE);
          try {
            callerAlert.send();
          } catch (PendingIntent.CanceledException ex) {
            ex.printStackTrace();
          }
          outer.service.getApplicationContext().startActivity(popup);
        }
      } else {
        outer.service.onOrderAppliedByOther(user.nick);
      }
    } else {
      if (userId == myUid) {
        outer.service.playSound(InterpttService.SOUND_APPLY_ORDER_FAIL, 0);
      }

    }

  }
}
