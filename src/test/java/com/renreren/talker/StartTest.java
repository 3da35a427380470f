/*
 * Runs StartActivity several times, each time reading the class of the activity it started, while
 * state is added between runs: first the app is marked used, then a UserModel with an id and
 * signature is stored. Each step's state carries into the next, so the three checks must run in
 * this order.
 */
package com.renreren.talker;

import android.content.Intent;

import com.renreren.talker.activity.MainActivity;
import com.renreren.talker.activity.StartActivity;
import com.renreren.talker.activity.login.LoginActivity;
import com.renreren.talker.activity.login.RegistActivity;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J1: the launcher routes a first launch to registration, no user to login, a stored user to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Builds a fresh StartActivity, sets it up fully and returns the class name of the first
     * activity it started.
     */
    private String next() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent intent = shadowOf(start).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }

    @Test
    public void routesByState() {
        assertEquals(RegistActivity.class.getName(), next());
        AppPrefs.getInstance().markAppUsed();
        assertEquals(LoginActivity.class.getName(), next());
        UserModel user = new UserModel();
        user.userId = "u1";
        user.userSig = "sig";
        UserModel.setUserModel(user);
        assertEquals(MainActivity.class.getName(), next());
    }
}
