/*
 * Unlike StandIn.launch it marks nothing as done, so the onboarding pages and the tracking
 * question appear and are clicked through; screen() draws the window into a PNG and printTexts
 * walks the visible view tree.
 */
package de.oblelia.epaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.App;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Starts the app as a user does (README: "Start"): the stand-in server, the manifest's application,
 * the launcher activity, through the onboarding to the kiosk. Prints the visible texts and writes
 * the screens to target/screens/. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {

    @BeforeClass
    public static void server() throws IOException {
        StandIn.start();
    }

    @Test
    public void start() throws IOException {
        Intent launch = App.get().getPackageManager().getLaunchIntentForPackage(App.get().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        StandIn.awaitInit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the splash
        screen(main, "onboarding");

        tap(main, R.id.onboarding_nextBtn);              // login page: go on without login
        RecyclerView regions = main.findViewById(R.id.region_recyclerView);
        // Picks the first listed region; the next button then moves on.
        regions.findViewHolderForAdapterPosition(0).itemView.performClick();
        StandIn.await(() -> true);
        tap(main, R.id.onboarding_nextBtn);              // region chosen
        tap(main, R.id.onboarding_nextBtn);              // push page: done
        // The onboarding is removed later, so its fragment's disappearance is awaited.
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("onboardingFragment") == null);
        // The newest alert dialog is the tracking question, shown after the onboarding.
        AlertDialog tracking = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("== dialog: " + shadowOf(tracking).getTitle() + " / " + shadowOf(tracking).getMessage());
        tracking.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // no usage data
        screen(main, "kiosk");
    }

    /**
     * Unlike StandIn.tap it idles the looper once, without a waiting loop.
     */
    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void screen(Activity a, String name) throws IOException {
        // Idling first lets pending updates reach the views before they are drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        // The qualifiers give 411 × 891 dp at xxhdpi, a factor of 3: 411 × 3 = 1233 and 891 × 3 =
        // 2673 pixels, so the whole screen is measured exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY));
        // Measure and layout must come before draw, or the views would have no size to draw at.
        root.layout(0, 0, 1233, 2673);
        Bitmap bitmap = Bitmap.createBitmap(1233, 2673, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + ":");
        printTexts(root);
    }

    private static void printTexts(View v) {
        // Invisible and gone views are skipped with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
