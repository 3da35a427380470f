/*
 * Launches the app from its launcher intent, then repeatedly drives the paused main looper and
 * builds whatever activities get started. Each new screen's visible ids and texts are printed as a
 * tree. start() applies each action from start.actions to a view found by find(), then calls
 * follow() again. follow() polls for started intents until five real seconds pass with no new
 * screen. shown keeps every built controller in order, requests pairs each child started for a
 * result with its starter, and acted remembers the screen where the last view was found.
 * deliverResults runs on each poll, so a result is handed back once its child finishes.
 */
package com.renreren.talker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README): the Application from the manifest, then the launcher,
 * following each activity that gets started, and printing what each one shows. The setting start.actions
 * acts as a user would, step by step: "type:et_phone=13800000000;click:btn_login" (a view id, or else the text a
 * view shows). A click lands where a finger would, on the view or the clickable one around it (a list row); "enter:et_search" presses the
 * keyboard's action key (enter, search) in a field. When the last action opens no other screen, its own screen
 * is printed again at the end. Services run as Android runs them (TestSupport.ServiceHost), and the main
 * looper's clock moves with real time. An activity started for a result hands it back when it finishes, and the
 * user allows the permissions the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {TestSupport.ServiceHost.class, TestSupport.SelfStop.class})
public class StartApp {
    // Controllers in build order. Index 0, the launcher, is the shadow through which every started
    // intent is read.
    private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    // Children started for a result whose result has not yet been handed back.
    private final List<Request> requests = new ArrayList<>();
    // The activity that held the last view found; it stays as it was when the view came from a
    // dialog.
    private Activity acted;

    @Test
    public void start() throws Exception {
        // The clock thread is never stopped; it runs until the test JVM ends.
        TestSupport.realTimeClock();
        TestSupport.MediaHost.register();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.renreren.talker", StartActivity.class.getName());
        shown.add(Robolectric.buildActivity(StartActivity.class, launch).setup());
        follow();
        int screens = 0;
        // An unset property gives [""], which the isEmpty check skips.
        for (String action : System.getProperty("start.actions", "").split(";")) {
            if (action.isEmpty()) {
                continue;
            }
            // Takes the text after the first colon and splits it at the first "=".
            // "type:et_phone=13800000000" gives ["et_phone", "13800000000"] and "click:btn_login"
            // gives ["btn_login"]. A type action without "=" throws on target[1].
            String[] target = action.substring(action.indexOf(':') + 1).split("=", 2);
            System.out.println(">> " + action);
            View view = find(target[0]);
            if (action.startsWith("type:")) {
                ((TextView) view).setText(target[1]);
            } else if (action.startsWith("enter:")) {
                ((TextView) view).onEditorAction(((TextView) view).getImeOptions() & EditorInfo.IME_MASK_ACTION);
            } else {
                // Climbs to the nearest clickable ancestor but stops at a direct child of a list,
                // so a row is clicked as a row.
                while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                    view = (View) view.getParent();
                }
                // A row goes through performItemClick with its position and id, so the list's
                // item-click listener runs as a tap would run it.
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                } else {
                    view.performClick();
                }
            }
            // Counted before follow(), so if the last action started nothing, shown.size() still
            // equals screens at the end.
            screens = shown.size();
            follow();
        }
        // Only when the last action opened no new screen is the screen it acted on printed again.
        if (acted != null && shown.size() == screens) {
            System.out.println("== " + acted.getClass().getName() + " (after the last action) ==");
            print(acted, acted.getWindow().getDecorView(), "");
        }
    }

    /**
     * Builds each activity that gets started, waiting a few seconds for answers from the servers; an open activity
     * declared singleInstance gets the new intent instead.
     */
    private void follow() throws Exception {
        // The five-second window is renewed each time a new screen is built, so follow() returns
        // five seconds after the last one.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs posted work, so a finishing child's result can be handed back
            // before the next intent is read.
            ShadowLooper.idleMainLooper();
            deliverResults();
            ShadowActivity.IntentForResult started = shadowOf(shown.get(0).get()).getNextStartedActivityForResult();
            Intent next = started == null ? null : started.intent;
            // An intent without a component cannot be built. Permission requests are granted in
            // full. Others, such as a chooser with its wrapped EXTRA_INTENT, are only printed.
            if (next == null || next.getComponent() == null) {
                if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    String[] asked = next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
                    System.out.println("-> allowed " + String.join(", ", asked));
                } else if (next != null) {
                    Intent chosen = next.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                    System.out.println("-> " + next + (chosen == null ? "" : " of " + chosen + " " + chosen.getExtras()));
                }
                // The poll sleeps in real time, letting the server threads and the clock thread
                // move on.
                Thread.sleep(50);
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            ActivityController<? extends Activity> open = null;
            // If several are open, the last unfinished activity of that type is the one reused.
            for (ActivityController<? extends Activity> c : shown) {
                open = c.get().getClass() == type && !c.get().isFinishing() ? c : open;
            }
            // Only singleInstance gets the new intent; any other launch mode builds a fresh
            // instance even when one is open.
            if (open != null && RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(next.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                open.newIntent(next);
                System.out.println("-> " + type.getName() + " (new intent)");
                continue;
            }
            // The newest unfinished activity before this one is taken as the starter that gets any
            // result.
            Activity parent = null;
            for (ActivityController<? extends Activity> c : shown) {
                parent = c.get().isFinishing() ? parent : c.get();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
            shown.add(controller);
            Activity top = controller.get();
            // startActivityForResult records a request code of 0 or more; a plain start records a
            // negative one and needs no result.
            if (started.requestCode >= 0) {
                requests.add(new Request(parent, next, top));
            }
            ShadowLooper.idleMainLooper();
            System.out.println("== " + top.getClass().getName() + " ==");
            print(top, top.getWindow().getDecorView(), "");
            end = System.currentTimeMillis() + 5000;
        }
    }

    /** An activity started for a result hands it to the one that asked, once it finishes. */
    private void deliverResults() {
        // The iterator allows removal during the loop, so each result is handed back exactly once.
        for (Iterator<Request> it = requests.iterator(); it.hasNext(); ) {
            Request r = it.next();
            if (r.child.isFinishing()) {
                // Passes on the child's result code and data as they stand at finishing.
                shadowOf(r.parent).receiveResult(r.intent, shadowOf(r.child).getResultCode(), shadowOf(r.child).getResultIntent());
                it.remove();
            }
        }
    }

    private record Request(Activity parent, Intent intent, Activity child) {
    }

    /** The view with that name (an id, a text or a picture) in the dialog shown, or else in the newest open activity that has one. */
    private View find(String idName) {
        // A dialog counts only while it is still showing; otherwise the search falls back to the
        // activities.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? in(dialog.getWindow().getDecorView(), idName) : null;
        // Searches newest to oldest, skipping finishing activities; the first match wins and sets
        // acted.
        for (int i = shown.size() - 1; i >= 0 && view == null; i--) {
            Activity activity = shown.get(i).get();
            view = activity.isFinishing() ? null : in(activity.getWindow().getDecorView(), idName);
            acted = view != null ? activity : acted;
        }
        if (view == null) {
            throw new IllegalArgumentException("no view #" + idName);
        }
        return view;
    }

    /** The view under root with that id, or else the visible one showing that text, or that picture (its image's name). */
    private static View in(View root, String name) {
        // An id name in the app package is looked up by id only; if that id is not under root,
        // null is returned and no text or picture search follows.
        Resources res = root.getResources();
        String app = root.getContext().getPackageName();
        int id = res.getIdentifier(name, "id", app);
        // A name that is not an id is matched by the text a view shows, through TestSupport.shown.
        View view = id != 0 ? root.findViewById(id) : TestSupport.shown(root, name);
        int mipmap = res.getIdentifier(name, "mipmap", app);
        // A mipmap of that name is tried first, then a drawable. The first shown ImageView whose
        // drawable was created from that resource is returned.
        int image = mipmap != 0 ? mipmap : res.getIdentifier(name, "drawable", app);
        return view != null || id != 0 || image == 0 ? view : TestSupport.first(root, v -> v instanceof ImageView && v.isShown()
                && ((ImageView) v).getDrawable() != null && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == image);
    }

    private static void print(Activity activity, View view, String indent) {
        // Views that are INVISIBLE or GONE are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids whose top byte is 0x7f, the app package's own ids, are named; framework and
        // generated ids are left blank.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? "#" + activity.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0 ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A view with neither an id nor text is not printed, but its children are still walked one
        // level deeper.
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
