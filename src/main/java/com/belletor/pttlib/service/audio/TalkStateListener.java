/*
 * Callbacks for changes in a user's talking state and for input level readings.
 */
package com.belletor.pttlib.service.audio;

import com.belletor.pttlib.service.model.User;

public interface TalkStateListener {

    void onUserTalking(User user, boolean isTalking);

    void onLevel(short level);
}
