/*
 * Runs the app headlessly under Robolectric and reports one screen. MainActivity is built and
 * brought to the resumed state. If a screen is named, start launches a second activity from it,
 * which then becomes the one reported. print writes the reported activity's visible texts to
 * standard output and draws its decor view into a PNG, using collect to walk the view tree.
 */
package de.mirorix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import de.mirorix.activities.MainActivity;
import de.mirorix.api.CompatibilityService;
import de.mirorix.deeplink.UrlRouter;

/**
 * The start: does the host's part under Robolectric. It starts the web API stand-in on a free
 * loopback port and points the app at it, launches MyApplication and MainActivity, then the screen
 * or deep link given as -Dscreen=... (a deep link through the app's own UrlRouter), and prints the texts the screen shows; the screen is also
 * drawn to target/screen.png.
 *
 * mvn -B -q test -Dtest=StartApp [-Dscreen=de.mirorix.tools.CompassActivity | -Dscreen=menu://map]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("=== web API stand-in at " + Host.SERVER.getBaseUrl());
        Host.bindServices(CompatibilityService.class);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle(3000);
        // With the property absent, the default is the empty string, so only MainActivity is
        // reported.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            Intent next = screen.contains("://") ? new UrlRouter().createIntent(activity, null, screen)
                    : new Intent(activity, Class.forName(screen));
            // If the router gives no intent, or one without an explicit component, nothing new is
            // launched and MainActivity is printed instead.
            if (next != null && next.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                // The routed intent is passed in, so the new activity sees its extras through
                // getIntent.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
                activity = controller.get();
                Host.settle(3000);
            }
        }
        print(activity);
    }

    static void print(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("=== " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        for (String text : texts) {
            System.out.println(text);
        }
        // An unlaid-out view reports a size of zero, which createBitmap rejects, so 480 by 800 is
        // used in that case.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== drawn to " + file.getAbsolutePath());
    }

    static void collect(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are dropped and the rest are trimmed; buttons and other TextView
            // subclasses are included.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
