/*
 * A run helper rather than an assertion test. It launches HomeActivity through the package's
 * launcher intent, draws the window's decor view into a bitmap and writes it as a PNG. It then
 * prints the application class, the fragment in the home container and the URL the web view last
 * loaded.
 */
package cz.dorvezo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import cz.dorvezo.gui.R;
import cz.dorvezo.softphone.app.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as the launcher would (the host's part only), saves a PNG of the
 * screen to target/start-screen.png and prints what it shows. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup takes the activity through create, start and resume; visible attaches its window,
        // so the decor view is laid out and has a size to draw at.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, launch).setup().visible().get();

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Under the NATIVE graphics mode, drawing puts real pixels into the bitmap.
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Fragment tab = activity.getSupportFragmentManager().findFragmentById(R.id.home_container);
        WebView web = activity.findViewById(R.id.together_webview);
        System.out.println("Screen saved to " + png + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        // Prints only simple class names, for a quick reading of which screen and tab came up.
        System.out.println("Shows " + activity.getClass().getSimpleName() + " with the " + tab.getClass().getSimpleName()
                + " tab; its web view loads " + Shadows.shadowOf(web).getLastLoadedUrl());
    }
}
