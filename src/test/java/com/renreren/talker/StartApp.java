package com.renreren.talker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.renreren.talker.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README): the Application from the manifest, then the launcher,
 * following each activity that gets started, and printing what each one shows. The setting start.actions
 * acts as a user would, step by step: "type:et_phone=13800000000;click:btn_login". A click lands where a
 * finger would, on the view or the clickable one around it (a list row); "enter:et_search" presses the
 * keyboard's action key (enter, search) in a field. When the last action opens no other screen, its own screen
 * is printed again at the end. Services run as Android runs them (TestSupport.ServiceHost), and the main
 * looper's clock moves with real time.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {TestSupport.ServiceHost.class, TestSupport.SelfStop.class})
public class StartApp {
    private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    private long clock = System.currentTimeMillis();
    private Activity acted;

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.renreren.talker", StartActivity.class.getName());
        shown.add(Robolectric.buildActivity(StartActivity.class, launch).setup());
        follow();
        int screens = 0;
        for (String action : System.getProperty("start.actions", "").split(";")) {
            if (action.isEmpty()) {
                continue;
            }
            String[] target = action.substring(action.indexOf(':') + 1).split("=", 2);
            System.out.println(">> " + action);
            View view = find(target[0]);
            if (action.startsWith("type:")) {
                ((TextView) view).setText(target[1]);
            } else if (action.startsWith("enter:")) {
                ((TextView) view).onEditorAction(((TextView) view).getImeOptions() & EditorInfo.IME_MASK_ACTION);
            } else {
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
            }
            screens = shown.size();
            follow();
        }
        if (acted != null && shown.size() == screens) {
            System.out.println("== " + acted.getClass().getName() + " (after the last action) ==");
            print(acted, acted.getWindow().getDecorView(), "");
        }
    }

    /** Runs the main looper, its clock moved on by the real time since the last run. */
    private void idle() {
        long now = System.currentTimeMillis();
        ShadowLooper.idleMainLooper(now - clock, TimeUnit.MILLISECONDS);
        clock = now;
    }

    /**
     * Builds each activity that gets started, waiting a few seconds for answers from the servers; an open activity
     * declared singleInstance gets the new intent instead.
     */
    private void follow() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                if (next != null) {
                    System.out.println("-> " + next);
                }
                Thread.sleep(50);
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            ActivityController<? extends Activity> open = null;
            for (ActivityController<? extends Activity> c : shown) {
                open = c.get().getClass() == type && !c.get().isFinishing() ? c : open;
            }
            if (open != null && RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(next.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                open.newIntent(next);
                System.out.println("-> " + type.getName() + " (new intent)");
                continue;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
            shown.add(controller);
            Activity top = controller.get();
            idle();
            System.out.println("== " + top.getClass().getName() + " ==");
            print(top, top.getWindow().getDecorView(), "");
            end = System.currentTimeMillis() + 5000;
        }
    }

    /** The view with that id in the newest open activity that has one. */
    private View find(String idName) {
        for (int i = shown.size() - 1; i >= 0; i--) {
            Activity activity = shown.get(i).get();
            int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
            View view = activity.isFinishing() ? null : activity.findViewById(id);
            if (view != null) {
                acted = activity;
                return view;
            }
        }
        throw new IllegalArgumentException("no view #" + idName);
    }

    private static void print(Activity activity, View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? "#" + activity.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0 ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(activity, group.getChildAt(i), indent + "  ");
            }
        }
    }
}
