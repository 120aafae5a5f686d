/*
 * Follows the chain of activity starts from the launch intent. Each intent is built into an
 * activity, taken through its lifecycle and settled on the main looper, and then the next started
 * intent, if any, is taken. Only the last activity reached is printed and drawn. print walks its
 * view tree depth first, and settle decides when the screen has stopped changing.
 */
package com.jalmerio.free.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a device would: the launcher activity, then each activity that the app
 * starts in turn; runs the main looper until the screen settles, prints what it shows and saves a
 * screenshot to target/start.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends Device {

    @Test
    public void start() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // The loop ends when an activity has started nothing further, so the screen reported is
        // the one that the chain stops on.
        while (intent != null) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            activity = controller.create().get();
            // As on a device, an activity that finishes in onCreate goes no further
            if (!activity.isFinishing()) controller.start().postCreate(null).resume().visible();
            settle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(root);
        // Under the configured qualifiers the screen is 360 by 640 dp at xhdpi, a scale of 2, so
        // 720 by 1280 pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels reach the bitmap only because the class runs in native graphics mode.
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the main looper, the clock going on, until nothing has been due for half a second. */
    private static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // quiet counts checks in a row that found nothing pending; any pending work sets it back
        // to 0, and with the loop's increment that check counts as the first, so nine more clean
        // checks are needed before the loop ends.
        for (int quiet = 0; quiet < 10; quiet++) {
            // getNextScheduledTaskTime is Duration.ZERO when nothing is scheduled, so delayed
            // tasks also count as pending.
            if (!looper.isIdle() || !looper.getNextScheduledTaskTime().equals(Duration.ZERO)) {
                quiet = 0;
                looper.idleFor(Duration.ofMillis(100));
            }
            // The real sleep gives work on other threads time to post back to the looper before
            // the next check.
            Thread.sleep(50);
        }
    }

    private static void print(View view) {
        // Views that are invisible or gone are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A clickable view gets its state added, for example: Button "Begin" disabled.
            System.out.println("  " + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText()
                    + "\"" + (view.isClickable() ? (view.isEnabled() ? " enabled" : " disabled") : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
