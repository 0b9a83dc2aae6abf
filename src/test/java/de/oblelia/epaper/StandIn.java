/*
 * Holds the one PublisherServer of the test JVM and the helpers that drive the app on
 * Robolectric's main looper, which runs nothing until idled. start() must come first, as it sets
 * p4p.serverUrl; launch() then builds MainActivity and waits through awaitInit. tap, answer and
 * awaitInit all rest on await, which alternately idles the looper and sleeps so that server
 * replies on other threads can arrive.
 */
package de.oblelia.epaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.p4p.App;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.PublisherServer;

/**
 * The stand-in server for tests: one per test JVM, on a free port, serving a copy of
 * stubs/server/data without trial offers. Call start() from @BeforeClass, before the app starts.
 */
public class StandIn {

    /**
     * Static, so every test class in the JVM shares it and its recorded requests.
     */
    private static PublisherServer server;
    private static File data;

    public static synchronized PublisherServer start() throws IOException {
        if (server == null) {
            // A temporary copy lets tests change files without touching stubs/server/data.
            data = Files.createTempDirectory("standin").toFile();
            Path from = new File("stubs/server/data").toPath();
            try (Stream<Path> files = Files.walk(from)) {
                // Files.walk yields the data folder first and parents before children, so each
                // directory exists before its files are copied; the folder itself lands on the
                // existing temp folder, hence REPLACE_EXISTING.
                for (Path p : (Iterable<Path>) files::iterator) {
                    Files.copy(p, data.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // Tests start without trial offers; a test that wants one writes trials.json.
            Files.writeString(new File(data, "trials.json").toPath(), "{\"days\": 14, \"profiles\": []}");
            // Port 0 makes the server take any free port; url() reports the one chosen.
            server = PublisherServer.start(0, data);
            System.setProperty("p4p.serverUrl", server.url() + "/");
        }
        return server;
    }

    /** The data folder the server reads; a test may change its files. */
    public static File data() {
        return data;
    }

    /** Runs the main looper until condition holds (at most 10 s). */
    public static void await(BooleanSupplier condition) {
        // Ten seconds at most; a condition still false then fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause gives background threads, such as network replies, time to post their
                // results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs tasks posted by the step that made the condition true; await(() ->
        // true) thus just idles once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The hello and update texts of the data count as seen at an earlier start. */
    public static void markMessagesSeen() {
        App.getPrefsEditor().putString("appMessagesHelloShown", "h1").putString("appMessagesUpdateShown", "u1").commit();
    }

    /** Waits until the app has loaded its state from the server. */
    public static void awaitInit() {
        await(() -> App.get().getAppState() != null && !App.get().isInitPending(false));
    }

    /**
     * Starts the app's launcher activity as a person does, with the onboarding done, the tracking
     * question answered and the hello and update texts of the data seen before, and waits until
     * the app has its state and the onboarding has left.
     */
    public static MainActivity launch() {
        OnboardingFragment.markOnboardingShown();
        BaseApp.getInstance().getAnalyticsTracker().setTrackingMessagePending(false);
        markMessagesSeen();
        Intent intent = App.get().getPackageManager().getLaunchIntentForPackage(App.get().getPackageName());
        // setup() takes the activity through create, start and resume and makes it visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        awaitInit();
        // Advancing the clock one second runs main-thread posts delayed up to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /** Taps the view with that id. */
    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        await(() -> true);
    }

    /** The text of the dialog on screen, or null when none is. */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView text = d.findViewById(android.R.id.message);
        // A dialog without a standard message view gives an empty text, told apart from no dialog
        // at all.
        return text != null ? text.getText().toString() : "";
    }

    /** Waits for a dialog with text, then taps its button (DialogInterface.BUTTON_...). */
    public static void answer(String text, int button) {
        await(() -> text.equals(dialogText()));
        Dialog d = ShadowDialog.getLatestDialog();
        // Only AppCompat and platform AlertDialogs are handled; any other Dialog fails the cast.
        Button b = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getButton(button) : ((android.app.AlertDialog) d).getButton(button);
        b.performClick();
        await(() -> true);
    }

    /** The requests the server had whose line starts with prefix ("POST /abo/oauth/token"). */
    public static List<String> requests(String prefix) {
        List<String> out = new ArrayList<>();
        // Each recorded request begins with its method and path, which the prefix is matched
        // against.
        for (String r : server.requests()) if (r.startsWith(prefix)) out.add(r);
        return out;
    }
}
