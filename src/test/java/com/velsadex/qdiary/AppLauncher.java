/*
 * Starts the app under Robolectric the way the launcher does: LaunchActivity, then the
 * MainActivity it leads to (mainIntent, also used by the tests). Opens each tab, draws the
 * window into target/screenshots/tab-<n>.png and prints what the screen shows. Not named like a test, so
 * `mvn test` skips it; run with `mvn test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false`.
 */
package com.velsadex.qdiary;

import static com.velsadex.qdiary.AppState.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.activity.SSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppLauncher {

    @Test
    public void run() throws Exception {
        Intent next = mainIntent();
        System.out.println("LaunchActivity started " + next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();

        File dir = new File("target/screenshots");
        dir.mkdirs();
        ViewGroup bar = main.findViewById(R.id.slib_tabs_lay_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            bar.getChildAt(i).performClick();
            idle();
            View root = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, "tab-" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            TextView title = main.findViewById(R.id.slib_tabs_tv_title);
            View page = main.getSupportFragmentManager().findFragmentByTag("f" + i).getView();
            List<String> texts = new ArrayList<>();
            collectTexts(page, texts);
            System.out.println("Tab " + i + " \"" + title.getText() + "\" (current page "
                    + main.getCurPageIndex() + ", " + root.getWidth() + "x" + root.getHeight() + " -> "
                    + png.getPath() + ")");
            System.out.println("  shows: " + texts);
        }
    }

    /**
     * Starts LaunchActivity, follows the splash screen when it opens one (no ad: it closes by
     * itself), and returns the intent it then starts, which the tests expect to be MainActivity.
     */
    static Intent mainIntent() {
        ShadowActivity la = shadowOf(Robolectric.buildActivity(LaunchActivity.class).setup().get());
        Intent splash = la.peekNextStartedActivity();
        if (splash != null && SSplashActivity.class.getName().equals(splash.getComponent().getClassName())) {
            Robolectric.buildActivity(SSplashActivity.class, splash).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            la.receiveResult(splash, Activity.RESULT_OK, null);
        }
        return la.getNextStartedActivity();
    }

    private static void collectTexts(View v, List<String> texts) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) texts.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), texts);
        }
    }
}
