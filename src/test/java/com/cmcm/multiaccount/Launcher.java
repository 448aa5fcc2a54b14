/*
 * Starts the app on the Robolectric host with five apps installed, some of which are not in the
 * app list, and launches the start activity. It then sizes the activity's window to the display
 * and lays it out, walks it to print the texts, and reports the next activity it started. Finally
 * it draws the same window into a bitmap and writes it as a PNG.
 */
package com.cmcm.multiaccount;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The program's start on the Robolectric host (README: mvn -q test -Dtest=Launcher): the app is
 * created from the manifest, its services are started as Android would, then the launcher activity;
 * prints the texts on the screen and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost()
                .installApp("com.whatsapp", "WhatsApp")
                .installApp("com.facebook.katana", "Facebook")
                .installApp("com.instagram.android", "Instagram")
                .installApp("com.tencent.mm", "WeChat")
                .installApp("org.example.notes", "Notes");
        // The launch is read through get(), so the test works on the created activity instance.
        Activity activity = host.launch().get();
        AppHost.settle(3000);
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Exact specs force the decor view to the display size. At the configured 360dp by 640dp
        // and xhdpi, which is 2x, that is 720 by 1280 pixels. Layout has to run before draw and
        // before the texts are read.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        System.out.println("== " + activity.getClass().getName());
        printTexts(root);
        // Peeking leaves the started intent queued, and only the first one queued is reported.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            System.out.println("== it then started " + next.getComponent().getClassName());
        }
        // The bitmap matches the laid-out size, so draw paints the whole window once.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The stream is closed by try-with-resources. PNG is lossless, so the quality of 100 has
        // no effect.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved to target/screen.png");
    }

    /**
     * Depth-first, parents before children, in child index order.
     */
    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree, because the
        // recursion stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank labels print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
