package com.solvara.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvara.android.helpers.ControlsHelper;
import com.weldenix.android.magicviewcontroller.MagicActivity;
import com.weldenix.android.magicviewcontroller.MagicApplication;
import com.weldenix.android.magicviewcontroller.MagicNotificationCenter;
import com.weldenix.android.magicviewcontroller.elements.MagicElement;
import com.weldenix.android.magicviewcontroller.elements.MagicView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared test helpers: start the app from its launcher activity, follow the activities it starts,
 * find the framework's views by element name, and save screenshots.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Static state outlives the Application Robolectric creates for each test (one JVM runs them
     * all); this drops what earlier tests left, as a new process would: only this test's
     * Application receives the screens' ExternalFunction calls, and no saved layout of an earlier
     * test stays in memory.
     */
    public static void freshProcess() {
        // Observers left by earlier tests' Applications would otherwise also receive the
        // notifications; only the current Application is added back.
        MagicNotificationCenter.getInstance().deleteObservers();
        MagicNotificationCenter.getInstance().addObserver((MagicApplication) RuntimeEnvironment.getApplication());
        ControlsHelper.updatedScreenControls = new JSONObject();
    }

    /** The activities started so far, the shown one last, with their controllers. */
    private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /** Starts MainActivity as the launcher would and returns the screen it opens (SelectCar). */
    public static MagicActivity startApp() {
        // Controllers from earlier tests are dropped without being paused or destroyed.
        stack.clear();
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        // The package's MAIN/LAUNCHER intent, as the launcher sends it.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        stack.push(Robolectric.buildActivity(MainActivity.class, intent).setup());
        // MainActivity starts the first screen itself; follow returns that screen.
        return (MagicActivity) follow(stack.peek().get());
    }

    /**
     * Shows the activity that {@code from} (or the application) started last, pausing and stopping
     * the one below it as Android does.
     */
    public static Activity follow(Activity from) {
        // Activity starts posted to the main looper are recorded only once they run.
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            // Starts made through the application context are recorded on the application, not on
            // the activity.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("no activity started from " + from.getClass().getSimpleName());
        }
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) {
            // Android's order is pause the old activity, then create and resume the new one, then
            // stop the old one.
            below.pause();
        }
        try {
            // Only explicit intents can be followed; an implicit one has no component.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            stack.push(Robolectric.buildActivity(type, next).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (below != null) {
            below.stop();
        }
        idle();
        return stack.peek().get();
    }

    /** After the shown activity finished (a Back action), destroys it and resumes the one below. */
    public static Activity followBack() {
        idle();
        ActivityController<? extends Activity> top = stack.pop();
        if (!top.get().isFinishing()) {
            throw new AssertionError(top.get().getClass().getSimpleName() + " did not finish");
        }
        top.pause().stop().destroy();
        // restart() runs onRestart and onStart before resume.
        stack.peek().restart().resume();
        idle();
        return stack.peek().get();
    }

    /** Runs the posted work, including delayed work up to one second ahead. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Advances the clock by one second, so work posted with a delay up to then also runs.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    }

    /** Clicks the visible view the framework gave the element name to and runs the work it posts. */
    public static void click(Activity activity, String elementName) {
        View view = find(activity, elementName);
        if (view == null) {
            throw new AssertionError("no visible element " + elementName);
        }
        view.performClick();
        idle();
    }

    /**
     * The first shown view of the element with that name: a top-level element of the screen, or
     * one inside a magic view, carousel page or list cell. Null if none is shown.
     */
    public static View find(Activity activity, String elementName) {
        Object element = ((MagicActivity) activity).getElementByName(elementName);
        // A hidden element falls through to the tree search, where a shown view with the same
        // name, for example in a list cell, is found.
        if (element instanceof MagicElement && isShown(((MagicElement) element).mView)) {
            return ((MagicElement) element).mView;
        }
        if (element instanceof View && isShown((View) element)) {
            return (View) element;
        }
        return find(activity.getWindow().getDecorView(), elementName);
    }

    /** Searches the magic views (pages, cells, containers) under root for the named element. */
    public static View find(View root, String elementName) {
        // Skips GONE and INVISIBLE subtrees.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof MagicView) {
            for (Object element : ((MagicView) root).getMagicElements()) {
                if (element instanceof MagicElement && elementName.equals(((MagicElement) element).elementName)
                        && isShown(((MagicElement) element).mView)) {
                    return ((MagicElement) element).mView;
                }
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), elementName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean isShown(View view) {
        return view != null && view.isShown();
    }

    /** Drags the view by a finger from its right edge to its left edge, then lets it settle. */
    public static void swipeLeft(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float y = at[1] + view.getHeight() / 2f;
        // The touch starts and ends 10 px inside the view's edges, so it always lands on the view.
        float from = at[0] + view.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Example: a 500 px wide view moves in ten 48 px steps, 20 ms apart. The last move
            // sits at the left edge plus 10, and the up event follows 20 ms later.
            float x = from - i * (view.getWidth() - 20) / 10f;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, at[0] + 10, y, 0));
        idle();
    }

    /** The text shown by the named element (a label, button or text field). */
    public static String text(Activity activity, String elementName) {
        View view = find(activity, elementName);
        if (!(view instanceof TextView)) {
            throw new AssertionError("no visible text element " + elementName);
        }
        return ((TextView) view).getText().toString();
    }

    /** The first shown view of that class under the activity's window, or null. */
    public static <T extends View> T findByClass(Activity activity, Class<T> type) {
        return findByClass(activity.getWindow().getDecorView(), type);
    }

    private static <T extends View> T findByClass(View root, Class<T> type) {
        // isShown() also checks the ancestors.
        if (!root.isShown()) {
            return null;
        }
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findByClass(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The program as saved in programs_v2.json in the app's files dir. */
    public static JSONObject savedProgram(String programID) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "programs_v2.json");
        // Expected layout: {"programs": [{"programID": ...}, ...]}.
        JSONArray programs = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("programs");
        for (int i = 0; i < programs.length(); i++) {
            if (programID.equals(programs.getJSONObject(i).getString("programID"))) {
                return programs.getJSONObject(i);
            }
        }
        throw new AssertionError("program " + programID + " not saved");
    }

    /** Prints the view tree with sizes and texts. */
    public static void dump(View v, String indent) {
        // Prints lines like: TextView 200x40 "OK" (hidden).
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight()
                + text
                + (v.getVisibility() != View.VISIBLE ? " (hidden)" : ""));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }

    /** Draws the activity's window (needs @GraphicsMode(NATIVE)) into target/screenshots/NAME.png. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The window must have been laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screenshot.dir system property overrides the directory, which is relative to the
        // working directory.
        File out = new File(System.getProperty("screenshot.dir", "target/screenshots"), name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }
}
