/*
 * Keeps a static list of open screens so that code without an Activity reference can find the
 * newest one or close them all.
 */
package com.renreren.talker.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open BaseActivity screens, oldest first. BaseActivity pushes itself in onCreate and pops in onDestroy.
 */
public class ActivityStack {
    private static final List<Activity> activities = new ArrayList<>();

    public static void push(Activity activity) {
        activities.add(activity);
    }

    public static void pop(Activity activity) {
        activities.remove(activity);
    }

    public static Activity currentActivity() {
        // The last pushed entry is the newest screen; the result is null when none is open.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public static void finishAll() {
        finishAllExcept(null);
    }

    public static void finishAllExcept(Class<?> keep) {
        // Loops over a copy, so pops during finishing cannot disturb the iteration. A null keep
        // finishes every screen.
        for (Activity activity : new ArrayList<>(activities)) {
            if (keep == null || !keep.isInstance(activity)) {
                activity.finish();
            }
        }
    }
}
