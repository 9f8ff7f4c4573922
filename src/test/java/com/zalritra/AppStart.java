package com.zalritra;

import static com.zalritra.testing.AppTestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.delivery.OPSplashActivity;
import com.zalritra.testing.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: Robolectric runs the launcher through the real manifest, with the
 * custom endpoint set to the running backend stand-in (-Dbackend.url, as a user would set it in
 * Settings), and prints what the first screen shows; its picture goes to target/first-screen.png.
 * Not part of the test run (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Singletons start fresh, so nothing from an earlier run in this JVM carries over.
        AppTestSupport.resetSingletons();
        OPSettingInfo.setCustomEndPoint(RuntimeEnvironment.getApplication(),
                System.getProperty("backend.url", "http://127.0.0.1:8089"));
        Robolectric.buildActivity(OPSplashActivity.class).setup();
        // The splash only records the next screen's intent. That screen is then built from the
        // intent here.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        View decor = screen.getWindow().getDecorView();
        ListView languages = decor.findViewById(com.zalritra.delivery.R.id.language_list_view);
        // Waits at most 5 seconds for the language list to show. A screen without the list stops
        // waiting at once.
        long end = System.currentTimeMillis() + 5000;
        waitFor(() -> languages == null || languages.getVisibility() == View.VISIBLE
                || System.currentTimeMillis() > end);

        // The window gets a fixed 480 x 800 size, matching the bitmap below, so the printed texts
        // and the picture come from a laid-out screen.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        for (int i = 0; languages != null && i < languages.getChildCount(); i++) {
            languages.getChildAt(i).clearAnimation(); // the rows' entry animation, frozen at its start
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " shows:");
        for (String text : AppTestSupport.visibleTexts(decor)) {
            System.out.println("  " + text);
        }
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: target/first-screen.png");
    }
}
