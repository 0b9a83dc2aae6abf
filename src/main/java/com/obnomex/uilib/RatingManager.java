/*
 * Drives an in-app rating prompt. While the app is resumed, a background thread adds 5 seconds to
 * a stored counter every 5 seconds, and once the counter passes a threshold it shows a chain of
 * dialogs. The start dialog leads to either the rating dialog or a feedback dialog. From the
 * rating dialog the user can open the store page, ask to be reminded or skip, and the feedback
 * dialog calls the subclass's sendFeedback. Progress lives in the spPopRatingManager preferences
 * file; the current instance and the resumed and showing flags are static and shared. Hosts resume
 * through setInstance or onApplicationResume and call onApplicationPause on pause.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSettings;

import app.resources.string.StringResources;

public abstract class RatingManager {
    public static final String TAG = "c";
    public static String disableRatingKey = "P4PRatingDisable";
    public static String showRatingKey = "P4PRatingShow";
    public static String remindRatingKey = "P4PRatingRemind";
    public static String skipRatingKey = "P4PRatingSkip";
    /**
     * Static flags shared by every instance and read from the timer thread. popupShowing holds off
     * a second prompt while one is up, and appResumed, cleared in onApplicationPause, ends every
     * timer loop on its next tick.
     */
    protected static boolean popupShowing;
    protected static boolean appResumed;
    protected static RatingManager instance;
    /**
     * Tells onPopupResult which dialog a button press came from.
     */
    protected enum PopupAction {
        Start,
        Rating,
        Cancel
    }

    /**
     * Current timer thread, or null. stopRatingThread interrupts it, which ends its sleep with an
     * exception that the loop's catch logs.
     */
    private Thread ratingThread;

    private SharedPreferences prefs;
    /**
     * Thresholds are milliseconds of accumulated foreground time; the default 10*60*1000 is 600000
     * ms. restoreManagerState replaces them with stored values on every resume.
     */
    private int showThresholdMs = 10*60*1000;
    private int remindThresholdMs = 10*60*1000;
    private int skipThresholdMs = 10*60*1000;
    /**
     * Host for the dialogs and store intents; onApplicationResume replaces it each time it runs.
     */
    protected Activity activity;
    private long resumeTimeMs;

    /**
     * Called by the feedback dialog's positive button. Any exception it throws is caught and
     * logged by launchMailFeedback.
     */
    protected abstract void sendFeedback();

    public RatingManager(Activity activity) {
        this.activity = activity;
        // The file name must match the one used in onApplicationResume, or the two would read
        // separate state.
        this.prefs = activity.getSharedPreferences("spPopRatingManager", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Timer loop for ratingThread. An interrupt, or any other exception, leaves the loop through
     * the catch, which only logs it.
     */
    private final Runnable ratingRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Log.d(TAG, "mRatingRunnable, run() START");
                while (true) {
                    Thread.sleep(5000);
                    // The loop ends once the app is paused or setDisabled clears spRatingActive;
                    // both are rechecked on each tick.
                    if (prefs == null || !appResumed || !prefs.getBoolean("spRatingActive", true)) {
                        break;
                    }

                    // Each tick adds exactly 5000, so time is counted in ticks rather than from
                    // clock readings. With the default threshold of 600000 and a strict
                    // greater-than check, the 121st tick, at 605000, is the first that can make a
                    // prompt due.
                    long runningTimeMs = prefs.getLong("spTimeRunningStart", 0) +5000;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("spTimeRunningStart", runningTimeMs);
                    // commit writes synchronously on this background thread, so the new count is
                    // stored before showPopupIfDue reads it back.
                    editor.commit();
                    Log.d(TAG, "mRatingRunnable, current app running time = " + runningTimeMs);
                    showPopupIfDue();
                }
                Log.d(TAG, "mRatingRunnable, run() END");
            }
            catch (Exception ex) {
                Log.d(TAG, "mRatingRunnable, run() ex:\n" + ex);
            }
        }
    };

    /**
     * Buttons of the start dialog. Any button clears spNeedToShow and zeroes the counter, so this
     * first prompt does not come back and any later reminder counts from zero. Positive goes on to
     * the rating dialog and negative to the feedback dialog; the timer is not restarted here.
     */
    private final DialogInterface.OnClickListener startClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("spNeedToShow", false);
                editor.putLong("spTimeRunningStart", 0);
                editor.commit();
            }
            // Cleared before the next dialog is requested, because showRatingPopup and
            // showCancelPopup set it again.
            popupShowing = false;
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    dismissDialog(dialog);
                    showRatingPopup();
                    break;

                case Dialog.BUTTON_NEGATIVE:
                    dismissDialog(dialog);
                    showCancelPopup();
                    break;

                default:
                    break;
            }
            onPopupResult(PopupAction.Start, which);
        }
    };

    /**
     * Buttons of the rating dialog. Both reminder flags and the counter are reset first, and then
     * the button sets at most one flag again. Positive opens the store page and stops the timer.
     * Neutral sets spNeedToRemind and negative sets spNeedToRemindAfterSkip, and each of these
     * restarts the timer so the matching threshold can be reached.
     */
    private final DialogInterface.OnClickListener ratingClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("spNeedToRemind", false);
                editor.putBoolean("spNeedToRemindAfterSkip", false);
                editor.putLong("spTimeRunningStart", 0);
                editor.commit();
            }
            popupShowing = false;
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    dismissDialog(dialog);
                    launchRateTheApp();
                    stopRatingThread();
                    break;

                case Dialog.BUTTON_NEUTRAL:
                    if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("spNeedToRemind", true);
                        editor.commit();
                    }
                    dismissDialog(dialog);
                    startRatingThread();
                    break;

                case Dialog.BUTTON_NEGATIVE:
                    if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("spNeedToRemindAfterSkip", true);
                        editor.commit();
                    }
                    dismissDialog(dialog);
                    startRatingThread();
                    break;

                default:
                    break;
            }
            onPopupResult(PopupAction.Rating, which);
        }
    };

    /**
     * spRatingDisabled is set whatever the button. This stops further prompts until
     * resetManagerState runs on an app update or through setDisabled.
     */
    private final DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            popupShowing = false;
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("spRatingDisabled", true);
                editor.commit();
            }
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    dismissDialog(dialog);
                    launchMailFeedback();
                    break;

                case Dialog.BUTTON_NEGATIVE:
                    dismissDialog(dialog);
                    break;

                default:
                    break;
            }
            onPopupResult(PopupAction.Cancel, which);
        }
    };


    /**
     * Runs on each tick. The show, remind and skip checks run in that order, and each needs no
     * prompt on screen, its flag set and the counter strictly above its threshold. The first check
     * that holds falls through to stop the timer and show the start dialog; if none holds the
     * method returns. Example: with spNeedToRemind true, a remind threshold of 300000 and a
     * counter of 305000, the second check holds.
     */
    private void showPopupIfDue() {
        boolean needToShow = prefs.getBoolean("spNeedToShow", true);
        long runningTimeMs = prefs.getLong("spTimeRunningStart", 0);
        // A show threshold of 0 or less returns before any check, so it silences the remind and
        // skip checks as well.
        if (showThresholdMs <= 0) {
            return;
        }
        if (!popupShowing && needToShow && runningTimeMs > showThresholdMs) {
        }
        else {
            boolean needToRemind = prefs.getBoolean("spNeedToRemind", false);
            if (!popupShowing && needToRemind && runningTimeMs > remindThresholdMs) {
            }
            else {
                boolean needToRemindAfterSkip = prefs.getBoolean("spNeedToRemindAfterSkip", false);
                if (!popupShowing && needToRemindAfterSkip && runningTimeMs > skipThresholdMs) {
                }
                else {
                    return;
                }
            }
        }
        // Called from the timer thread itself, this sets that thread's interrupt flag. Its next
        // sleep then throws and the loop ends, after the start dialog has been requested.
        stopRatingThread();
        showStartPopup();
    }

    /**
     * Any earlier timer is interrupted before the new thread starts, so the earlier one ends at
     * its sleep.
     */
    private void startRatingThread() {
        Log.d(TAG, "startRatingThread()");
        stopRatingThread();
        try {
            ratingThread = new Thread(ratingRunnable);
            ratingThread.start();
        }
        catch (Exception ex) {
            Log.d(TAG, "startRatingThread(), ex:\n" + ex);
        }
    }

    /**
     * Only interrupts the thread. A thread that is not sleeping at that moment finishes its
     * current tick and ends when it next sleeps.
     */
    private void stopRatingThread() {
        Log.d(TAG, "stopRatingThread()");
        if (ratingThread == null) {
            return;
        }
        try {
            ratingThread.interrupt();
            ratingThread = null;
        }
        catch (Exception ex) {
            Log.d(TAG, "stopRatingThread(), ex:\n" + ex);
        }
    }

    /**
     * Compares the stored version code with the running one. On a first run the stored default of
     * -1 is lower, so the version is saved and all prompt state is reset, just as after each
     * upgrade. An equal or lower current version changes nothing.
     */
    private void checkAppVersion() {
        Log.d(TAG, "checkAppUpdate()");
        if (prefs == null) {
            return;
        }
        int previousAppVersion = prefs.getInt("spAppVersion", -1);
        int currentAppVersion = AppSettings.getAppVersionCode(activity);
        Log.d(TAG, "previousAppVersion = " + previousAppVersion);
        Log.d(TAG, "currentAppVersion = " + currentAppVersion);
        if (previousAppVersion < currentAppVersion) {
            prefs.edit().putInt("spAppVersion", currentAppVersion).commit();
            resetManagerState();
        }
    }

    /**
     * Reads prefs without a null check, so onApplicationResume must have assigned them first.
     * Returns true only when the feature is active, the feedback dialog has not disabled it, and
     * at least one of the show or reminder flags is set; spNeedToShow counts as set until it is
     * first written.
     */
    private boolean isRatingPending() {
        if (!prefs.getBoolean("spRatingActive", true)) {
            return false;
        }
        if (prefs.getBoolean("spRatingDisabled", false)) {
            return false;
        }
        boolean needToShow = prefs.getBoolean("spNeedToShow", true);
        if (needToShow) {
            return true;
        }
        boolean needToRemind = prefs.getBoolean("spNeedToRemind", false);
        if (needToRemind) {
            return true;
        }
        boolean needToRemindAfterSkip = prefs.getBoolean("spNeedToRemindAfterSkip", false);
        if (needToRemindAfterSkip) {
            return true;
        }
        return false;
    }

    private void dismissDialog(DialogInterface dialog) {
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
    }

    public static RatingManager getInstance() {
        return instance;
    }

    /**
     * Replaces the shared instance and immediately resumes the new one with the given activity. The
     * replaced instance's timer is stopped, so only one counts the foreground time.
     */
    public static void setInstance(Activity activity, RatingManager ratingManager) {
        if (RatingManager.instance != null && RatingManager.instance != ratingManager)
            RatingManager.instance.stopRatingThread();
        RatingManager.instance = ratingManager;
        if (RatingManager.instance != null)
            RatingManager.instance.onApplicationResume(activity);
    }

    /**
     * Hook for subclasses. It runs after a dialog button has updated the stored state and
     * requested any follow-up dialog.
     */
    protected void onPopupResult(PopupAction action, int which)  {}

    private void launchMailFeedback() {
        Log.d(TAG, "launchMailFeedback()");
        if (activity == null) {
            return;
        }
        try {
            sendFeedback();
        }
        catch (Exception ex) {
            Log.d(TAG, "launchMailFeedback(), ex "+ex);
        }
    }

    /**
     * Tries the store app's own URI first and falls back to the store's web page. On the Amazon
     * branch any exception triggers the fallback. On the other branch only
     * ActivityNotFoundException does, and every other failure is just logged.
     */
    private void launchRateTheApp() {
        Log.d(TAG, "launchRateTheApp()");

        if (App.get().isAmazonStore()) {
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + activity.getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
            catch (Exception e) {
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + activity.getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
                catch (Exception ex) {
                    Log.d(TAG, "launchRateTheApp(), ex "+ex);
                }
            }
        }
        else {
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                try {
                    activity.startActivity(intent);
                }
                catch (ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                }
            }
            catch (Exception ex) {
                Log.d(TAG, "launchRateTheApp(), ex "+ex);
            }
        }
    }

    /**
     * Restores the first-run state: enabled, counter at 0, the first prompt due and no reminders.
     * spRatingActive and spAppVersion keep their values.
     */
    private void resetManagerState() {
        Log.d(TAG, "resetManagerState()");
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("spRatingDisabled", false);
        editor.putLong("spTimeRunningStart", 0);
        editor.putBoolean("spNeedToShow", true);
        editor.putBoolean("spNeedToRemindAfterSkip", false);
        editor.putBoolean("spNeedToRemind", false);
        editor.commit();
    }

    /**
     * Reloads the thresholds saved by the setters, each defaulting to 600000 ms, so values set in
     * an earlier session survive a restart.
     */
    private void restoreManagerState() {
        Log.d(TAG, "restoreManagerState()");
        if (prefs == null) {
            return;
        }
        showThresholdMs = prefs.getInt("spSowTime", 10*60*1000);
        remindThresholdMs = prefs.getInt("spRemindTime", 10*60*1000);
        skipThresholdMs = prefs.getInt("spSkipTime", 10*60*1000);
        Log.d(TAG, "SHOW_THRESHOLD = "+showThresholdMs+" [ms]");
        Log.d(TAG, "REMIND_THRESHOLD = "+remindThresholdMs+" [ms]");
        Log.d(TAG, "SKIP_THRESHOLD = "+skipThresholdMs+" [ms]");
    }

    /**
     * Clearing the static appResumed also ends, at their next tick, timers that belong to other
     * instances.
     */
    public void onApplicationPause(Activity activity) {
        Log.d(TAG, "onApplicationPause()");
        stopRatingThread();
        appResumed = false;
    }

    /**
     * Order matters here. prefs must be reopened before restoreManagerState, checkAppVersion and
     * isRatingPending read them, and checkAppVersion must run before isRatingPending so an
     * upgrade's reset is seen. The timer starts only when a prompt is pending. A null activity
     * returns early, leaving the previous prefs and any running timer as they were.
     */
    public void onApplicationResume(Activity activity) {
        Log.d(TAG, "onApplicationResume()");

        appResumed = true;
        resumeTimeMs = System.currentTimeMillis();

        // A prompt shown on an activity that has been destroyed since went with it.
        if (this.activity != null && this.activity.isDestroyed()) {
            popupShowing = false;
        }
        this.activity = activity;
        if (activity == null) {
            return;
        }
        prefs = activity.getSharedPreferences("spPopRatingManager", Context.MODE_MULTI_PROCESS);

        // Restore saved configuration
        restoreManagerState();

        // Reactivate the feature once after each application update
        checkAppVersion();

        // Check if rating is needed
        if (isRatingPending()) {
            startRatingThread();
        }
    }

    /**
     * Takes a number as text. A value above 0 disables the feature and resets prompt state, while
     * 0 or below enables it; "1", for example, stores spRatingActive as false. Null or empty text
     * changes nothing, and non-numeric text throws NumberFormatException. A running timer sees the
     * flag on its next tick and ends.
     */
    public void setDisabled(String disabledStr) {
        Log.d(TAG, "setDisabled(), disabledStr = " + disabledStr);
        if (disabledStr == null || disabledStr.isEmpty()) {
            return;
        }
        boolean disabled = Integer.parseInt(disabledStr) > 0;
        if (prefs != null) {
            prefs.edit().putBoolean("spRatingActive", !disabled).commit();
        }
        if (disabled) {
            resetManagerState();
        }
    }

    /**
     * Takes minutes as text and stores milliseconds; "15" becomes 900000. Null or empty text is
     * ignored and non-numeric text throws NumberFormatException. A value of 0 or less makes
     * showPopupIfDue return before any check. The product uses int arithmetic, so values above
     * 35791 minutes wrap around.
     */
    public void setShowThresholdTime(String showTimeStr) {
        Log.d(TAG, "setShowThresholdTime(), showTime = " + showTimeStr + " [m]");
        if (showTimeStr == null || showTimeStr.isEmpty()) {
            return;
        }
        showThresholdMs = 60*1000*Integer.parseInt(showTimeStr);
        if (prefs != null) {
            prefs.edit().putInt("spSowTime", showThresholdMs).commit();
        }
    }

    public void setRemindThresholdTime(String remindTimeStr) {
        Log.d(TAG, "setRemindThresholdTime(), showTime = " + remindTimeStr + " [m]");
        if (remindTimeStr == null || remindTimeStr.isEmpty()) {
            return;
        }
        // Same conversion and limits as setShowThresholdTime.
        remindThresholdMs = 60*1000*Integer.parseInt(remindTimeStr);
        if (prefs != null) {
            prefs.edit().putInt("spRemindTime", remindThresholdMs).commit();
        }
    }

    /**
     * Same conversion as setShowThresholdTime. The value only matters once the rating dialog's
     * negative button has set spNeedToRemindAfterSkip.
     */
    public void setSkipThresholdTime(String skipTimeStr) {
        Log.d(TAG, "setSkipThresholdTime(), showTime = " + skipTimeStr + " [m]");
        if (skipTimeStr == null || skipTimeStr.isEmpty()) {
            return;
        }
        skipThresholdMs = 60*1000*Integer.parseInt(skipTimeStr);
        if (prefs != null) {
            prefs.edit().putInt("spSkipTime", skipThresholdMs).commit();
        }
    }

    /**
     * Feedback dialog. It cannot be cancelled, so the only way out is one of its two buttons, and
     * each of them disables further prompts.
     */
    protected void showCancelPopup() {
        Log.d(TAG, "showCancelPopupImpl()");
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                builder.setTitle(StringResources.ratingDialog3Title);
                builder.setMessage(StringResources.ratingDialog3Msg);
                builder.setPositiveButton(StringResources.ratingDialog3Yes, cancelClickListener);
                builder.setNegativeButton(StringResources.ratingDialog3No, cancelClickListener);
                builder.setCancelable(false);
                androidx.appcompat.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        popupShowing = true;
    }

    /**
     * Rating dialog with three buttons, all handled by ratingClickListener. Back and outside
     * touches cannot cancel it either.
     */
    protected void showRatingPopup() {
        Log.d(TAG, "showRatingPopupImpl()");
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                builder.setTitle(StringResources.ratingDialog2Title);
                builder.setMessage(StringResources.ratingDialog2Msg);
                builder.setPositiveButton(StringResources.ratingDialogRateBtnLabel, ratingClickListener);
                builder.setNegativeButton(StringResources.ratingDialogNoBtnLabel, ratingClickListener);
                builder.setNeutralButton(StringResources.ratingDialogRemindBtnLabel, ratingClickListener);
                builder.setCancelable(false);
                androidx.appcompat.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        popupShowing = true;
    }

    /**
     * Called from the timer thread through showPopupIfDue, so building the dialog is posted to the
     * UI thread. popupShowing is set right after posting, before the dialog may actually appear.
     * Because the dialog cannot be cancelled, only its buttons close it.
     */
    protected void showStartPopup() {
        Log.d(TAG, "showStartPopupImpl()");
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                builder.setMessage(StringResources.ratingDialog1Title);
                builder.setPositiveButton(StringResources.ratingDialog1Yes, startClickListener);
                builder.setNegativeButton(StringResources.ratingDialog1No, startClickListener);
                builder.setCancelable(false);
                androidx.appcompat.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        popupShowing = true;
    }

    protected Activity getActivity() {
        return activity;
    }
}
