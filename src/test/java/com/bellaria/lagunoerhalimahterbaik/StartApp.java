/*
 * Launches the app the way its launcher would and prints what the first screen shows. main runs
 * the nested Run test through JUnit, prints the trace of any failure and exits with status 1 when
 * a failure occurred. Run builds a SystemHarness with both services bindable, calls launch, and
 * then reads the screen through rows, text and layOut. The tests reuse launch and rows, relying on
 * rows to idle the main looper and lay the window out before each lookup.
 */
package com.bellaria.lagunoerhalimahterbaik;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, as a user starts it: the launcher activity from the
 * manifest's launcher intent, with SystemHarness doing the system's part for the services. Prints
 * the list's rows and the controls' texts and writes a screenshot to target/screen.png. Not a
 * test: run it with
 *
 *     mvn -q -B test-compile exec:exec@start
 */
public final class StartApp {

    public static void main(String[] args) {
        // Run needs the Robolectric runner and its config annotations, so it is run through
        // JUnitCore rather than called directly; the exit status lets the build see a failure.
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Builds the activity that the launcher intent names, lets the system deliver what the app
     * starts, and waits for the playlist's rows.
     */
    static ActivityController<Activity> launch(final SystemHarness system) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager returns the manifest's launcher intent, and the class named by its
        // component is loaded by name and checked to be an Activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        ActivityController<Activity> controller =
                (ActivityController<Activity>) Robolectric.buildActivity(launcher, intent).setup();
        final Activity activity = controller.get();
        // The list fills in only after the services are started and bound, so await keeps
        // delivering start intents and running loopers until at least one row exists, failing
        // after its time limit.
        system.await(() -> rows(activity).getChildCount() > 0);
        return controller;
    }

    /** The list's rows, one view per track shown, once the window has been laid out. */
    static ViewGroup rows(Activity activity) {
        // Idling the main looper first lets posted work run before the layout pass that the row
        // lookup depends on.
        shadowOf(Looper.getMainLooper()).idle();
        layOut(activity.getWindow().getDecorView());
        return activity.findViewById(R.id.recycler);
    }

    /** Lays the view out over the whole screen, as the window's next frame would. */
    static void layOut(View decor) {
        int width = decor.getResources().getDisplayMetrics().widthPixels;
        int height = decor.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY specs force the decor to the full display size from the resources' metrics; for
        // Run's xhdpi qualifiers, a density of 2, w360dp gives a width of 720 pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
    }

    /**
     * Returns null when the root holds no view with that id, so the printout shows null instead of
     * throwing.
     */
    static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view != null ? view.getText().toString() : null;
    }

    /**
     * Native graphics mode lets decor.draw render real pixels for the screenshot, and the
     * qualifiers fix a phone-sized screen.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Run {
        @Test
        public void start() throws Exception {
            // The cache service's binder is matched on its START bind action, so its binds are not
            // answered with the audio service's binder.
            SystemHarness system = new SystemHarness().bindable(AudioService.class).bindableFor(AudioCacheService.class,
                "com.bellaria.lagunoerhalimahterbaik.AudioCache.action.START");
            Activity activity = launch(system).get();

            // The title is read from the support action bar, so the cast fails unless the launcher
            // activity is an AppCompatActivity.
            System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            ViewGroup rows = rows(activity);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                // Rows whose activated state is set are marked as current.
                System.out.println("Row " + i + (row.isActivated() ? " (current)" : "") + ": "
                        + text(row, R.id.item_title) + " - " + text(row, R.id.item_description));
            }
            System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title));
            System.out.println("Time: " + text(activity.getWindow().getDecorView(), R.id.time_current)
                    + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
            // Each control prints its content description, and any control that is not VISIBLE
            // gets a hidden mark.
            for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next,
                    R.id.indicator_repeat}) {
                View button = activity.findViewById(id);
                System.out.println("Button " + button.getContentDescription()
                        + (button.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
            }
            ViewGroup ad = activity.findViewById(R.id.contentAdLayout);
            // The ad area's first child is read as a TextView only when one exists; an empty area
            // prints just the label.
            System.out.println("Ad area: " + (ad.getChildCount() > 0 ? ((TextView) ad.getChildAt(0)).getText() : ""));

            View decor = activity.getWindow().getDecorView();
            // Laid out again so that the bitmap takes the decor's full-screen size before drawing.
            layOut(decor);
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File("target/screen.png");
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        }
    }
}
