/*
 * Runs the app's first launch from the real launcher intent, against a server whose trials.json
 * offers a 14-day trial to profile 1. The test goes through onboarding with a region pick, then
 * answers the tracking question, then accepts the trial offer. A second launch in the same process
 * must then show neither onboarding nor any new dialog.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.p4p.App;

import de.oblelia.epaper.R;
import de.oblelia.epaper.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The first start as a user makes it. The only test that offers a trial. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @BeforeClass
    public static void server() throws IOException {
        StandIn.start();
        // Written after the server starts and before any activity runs. The 14 here must match the
        // day count checked in the trial message below.
        Files.writeString(new File(StandIn.data(), "trials.json").toPath(), "{\"days\": 14, \"profiles\": [1]}");
    }

    private static void tap(MainActivity main, int id) {
        // Unlike the taps in the other test classes, the result of performClick is not asserted
        // here.
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onboardingThenTrackingQuestionThenTrialOfferAndNeverAgain() {
        Intent launch = App.get().getPackageManager().getLaunchIntentForPackage(App.get().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Waits for the app's initialisation and then for the region manager's check; only then
        // does the onboarding test begin.
        StandIn.awaitInit();
        StandIn.await(() -> BaseApp.getInstance().getRegionManager().isPraCheckDone());
        FragmentManager fm = main.getSupportFragmentManager();
        // At first start onboarding occupies the splash container.
        assertEquals(R.id.main_splash, fm.findFragmentByTag("onboardingFragment").getId());

        tap(main, R.id.onboarding_nextBtn);
        RecyclerView regions = main.findViewById(R.id.region_recyclerView);
        // Picks the first region listed; its view holder exists because the activity was set up
        // and the looper idled by the tap above.
        regions.findViewHolderForAdapterPosition(0).itemView.performClick();
        tap(main, R.id.onboarding_nextBtn);
        tap(main, R.id.onboarding_nextBtn);
        // The onboarding fragment is removed after its last page; the wait covers that removal.
        StandIn.await(() -> fm.findFragmentByTag("onboardingFragment") == null);
        // Onboarding is now recorded as shown, which is what keeps the second launch below from
        // showing it.
        assertTrue(OnboardingFragment.isOnboardingShown());
        assertTrue(main.getCurrentContent() instanceof KioskFragment);

        AlertDialog tracking = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.tracking_title), shadowOf(tracking).getTitle());
        // Declining tracking leaves the analytics tracker disabled, and the next dialog is the
        // trial offer.
        tracking.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BaseApp.getInstance().getAnalyticsTracker().isEnabled());

        AlertDialog trial = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.probeabo_title), shadowOf(trial).getTitle());
        assertEquals(main.getString(R.string.probeabo_message, 14), shadowOf(trial).getMessage());
        // Access to issue 1001 already holds while the offer is still open.
        assertTrue(App.get().getAccessManager().hasAccess(App.get().getIssueManager().findDocument(1001)));
        trial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A second activity in the same process stands for a later launch. The latest dialog is
        // still the trial dialog, which proves that no new one was shown.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("onboardingFragment"));
        assertTrue(again.getCurrentContent() instanceof KioskFragment);
        assertEquals(trial, ShadowAlertDialog.getLatestAlertDialog());
    }
}
