package com.ixvira.mchennyemclyavirgem;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android does from its launcher icons: each launcher activity of the manifest
 * in turn, with the services it starts or binds run by ServiceRunner. Prints each screen's label
 * and the track titles it shows, and saves a picture of it as target/&lt;screen&gt;.png.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ServiceRunner runner = new ServiceRunner();
        for (ResolveInfo launcherActivity : packageManager.queryIntentActivities(launcher, 0)) {
            String name = launcherActivity.activityInfo.name;
            runner.bindable(AudioCacheService.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(name).asSubclass(Activity.class),
                    new Intent(launcher).setClassName(launcherActivity.activityInfo.packageName, name)).setup();
            AudioPlayerScreen screen = (AudioPlayerScreen) controller.get();
            runner.runUntil(() -> !AudioPlayerScreensTest.rows(screen).isEmpty(), 10000);
            System.out.println(launcherActivity.loadLabel(packageManager) + ": "
                    + String.join(", ", AudioPlayerScreensTest.rows(screen)));
            View window = screen.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            try (OutputStream out = new FileOutputStream("target/" + screen.getClass().getSimpleName() + ".png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            controller.pause().stop().destroy();
        }
    }
}
