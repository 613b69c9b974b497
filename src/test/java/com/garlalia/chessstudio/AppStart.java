package com.garlalia.chessstudio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine, where Robolectric is its Android host: not a test (surefire's
 * default includes don't match it), run by name with {@code mvn -B test -Dtest=AppStart}.
 * It takes the launcher activity from the manifest, lets it run (its delay and start-up work),
 * follows each activity the app itself starts, and writes a PNG of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the app's data folder, which Android makes when it installs the app
        new File("/data/data/" + app.getPackageName()).mkdirs();
        File screens = new File("target/screens");
        screens.mkdirs();

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int n = 1; intent != null && n <= 10; n++) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            intent = null;
            // let its timers and background work run, until it starts another screen or goes quiet
            for (int i = 0; i < 20 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(100);
                intent = shadowOf(app).getNextStartedActivity();
            }
            File png = new File(screens, n + "-" + type.getSimpleName() + ".png");
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(type.getName() + " -> " + png.getAbsolutePath());
        }
    }
}
