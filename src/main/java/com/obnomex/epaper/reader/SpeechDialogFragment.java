/*
 * Bottom-sheet dialog that reads an article aloud through a SpeechController. speak turns the
 * article fields into one spoken text and starts playback, and setController must be called first
 * or speak does nothing. Playback events from EventBus keep the play button in sync. The volume
 * slider mirrors the music stream both ways, through onProgressChanged and a settings
 * ContentObserver that is registered in onResume and removed in onPause. Next and previous buttons
 * hand off to an RZArticleActivity host.
 */
package com.obnomex.epaper.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.media.BookmarkStore.Article;
import com.obnomex.util.HtmlUtils;
import com.obnomex.util.tts.SpeechController;

import de.oblelia.epaper.R;

public class SpeechDialogFragment extends BottomSheetDialogFragment
        implements EventReceiver, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private AudioManager audioManager;
    private View nextButton;
    private View closeButton;

    private SpeechController controller;

    private View playButton;
    private SeekBar volumeBar;
    private View prevButton;

    private Article article;
    private CharSequence infoText;
    private TextView titleTextView;
    private TextView infoTextView;

    private SpeechDialogFragment.VolumeObserver volumeObserver;
    private View volumeMinButton;
    private View volumeMaxButton;
    private Handler handler = new Handler();
    private boolean paused = false;

    public static int getScreenHeight(Activity artActivity) {
        DisplayMetrics metrics = new DisplayMetrics();
        artActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Null checks allow this to run from speak before the view exists. onResume repeats it once
     * the views are bound.
     */
    private void updateTexts() {
        if (titleTextView != null) {
            titleTextView.setText(article != null ? RZPdfIndexFragment.getTitle(article) : null);
        }

        if (infoTextView != null) {
            infoTextView.setText( infoText);
        }
    }

    /**
     * Sizes the content to the full screen height and opens the sheet fully expanded with no peek
     * height. Collapsing the sheet then dismisses the dialog instead of leaving a stub on screen.
     */
    private void setupBottomSheet(final BottomSheetDialog dialog) {
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(dialog.findViewById(R.id.design_bottom_sheet));
        View contentLayout = dialog.findViewById(R.id.articleSpeech_MainLayout);

        if (contentLayout != null) {
            ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
            params.height = getScreenHeight(getActivity());
            contentLayout.setLayoutParams(params);
        }

        behavior.setPeekHeight(0);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
        {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                {
                    dialog.dismiss();
                }
            }
        });
    }

    private void updatePlayButton() {
        if (controller != null && controller.getPlayer() != null) {
            if (playButton != null) {
                // Activated shows the playing state and drives the play/pause icon.
                playButton.setActivated(controller.getPlayer().isPlaying());
                playButton.setEnabled(true);
            }
        } else {
            playButton.setEnabled(false);
            playButton.setActivated(false);
        }
    }

    private void syncVolumeBar()
    {
        // The slider range equals the stream's volume steps, so progress values are raw stream
        // volumes. audioManager must already be set, which onResume does just before calling this.
        int maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        int currVolume = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);

        volumeBar.setMax(maxVolume);
        volumeBar.setProgress(currVolume);
    }

    public RZArticleActivity getArticleActivity()
    {
        return (getActivity() instanceof RZArticleActivity) ? (RZArticleActivity) getActivity() : null;
    }

    public void setController(SpeechController controller)
    {
        this.controller = controller;
    }

    public void speak(final Article bm, CharSequence info) {
        if (this.controller == null) {
            return;
        } else if (this.article == null || bm == null || !this.article.getId().equals(bm.getId())) {
            this.article = bm;
            this.infoText = info;
            updateTexts();
        }

        // Already loaded for this article
        if (controller.getPlayer() != null && bm != null && controller.getPlayer().getArticleId().equalsIgnoreCase(bm.getId())) {
            return;
        } else if (controller.getPlayer() != null) {
            if (controller.getPlayer().isPlaying()) {
                controller.getPlayer().stop();
            }
            // Any other loaded article is stopped and reset before loading. Passing null therefore
            // stops playback and returns.
            controller.reset();
        }

            if (bm == null) { return;
            }

        // Built up front to back: resort, title, image caption, subtitle, body. With body "X cap
        // Y", caption "cap", subtitle "S", title "T" and resort "R", the text becomes "R \nT cap S
        // X  Y" plus trailing newlines. If any step throws, whatever was built so far is still
        // spoken.
        String message = "";

        // Spoken text: resort, title, image caption, subtitle, body
        try {
            String articleImage = HtmlUtils.getTagContent(bm.getField("body"), "image");
            message = HtmlUtils.toPlainText(bm.getJson().getString("body"));
            if (articleImage != null && !articleImage.isEmpty()) {
                articleImage = HtmlUtils.toPlainText(articleImage);
                // The caption is cut out of the body here so it is not read twice when it is moved
                // to the front further down.
                if (message.contains(articleImage.trim())) {
                    message = message.replace(articleImage.trim(), "");
                }
            }
            String subtitle = null;

            if (bm.getField("subtitle") != null) {
                subtitle = HtmlUtils.toPlainText(bm.getField("subtitle")).trim();
                // A subtitle already inside the body is not repeated.
                if (!message.contains(subtitle)) {
                    message = subtitle + " " + message + "\n";
                }
            }

            if (articleImage != null && !articleImage.isEmpty()){
                message = articleImage + " " + message + "\n";
            }
            if (bm.getField("title") != null) {
                final String title = HtmlUtils.toPlainText(bm.getField("title")).trim();
                if (message.contains(title)) {
                    message = message.replace(title.trim(), "");
                }

                message = "\n" + title + " " + message + "\n";
            }

            if (bm.getField("resort") != null) {
                String resort = HtmlUtils.toPlainText(bm.getField("resort")).trim();
                message = resort + " " + message + "\n";
            }
        } catch (Throwable ignored) {
        }

        // Loading is expected to leave a player on the controller, which is then started right
        // away.
        this.controller.load(message,bm.getId());
        this.controller.getPlayer().play();
    }

    @Override
    public boolean onEvent(String eventName, Object param) {
        if (!isAdded()) {
            return false;
        } else {
            if (eventName.equals("evTtsSynthetizerPlaybackStarted") || eventName.equals("evTtsSynthetizerPlaybackStopped")) {
                updatePlayButton();
            }

            // Reports whether the fragment is resumed and visible. Detached fragments return false
            // without touching the views.
            return isResumed() && isVisible();
        }
    }

    public int getTheme()
    {
        return R.style.AppTheme_SpeechPopupFragmentTheme;
    }

    public void onClick(View v)
    {
        if (v == playButton) {
            if (controller != null && controller.getPlayer() != null) {
                if (controller.getPlayer().isPlaying()) {
                    controller.getPlayer().pause();
                } else {
                    controller.getPlayer().play();
                }

                return;
            }
        } else {
            if (v == nextButton) {
                if (getArticleActivity() != null)
                    getArticleActivity().showNextArticle();

                return;
            }

            if (v == prevButton) {
                if (getArticleActivity() != null)
                    getArticleActivity().showPreviousArticle();

                return;
            }

            if (v == volumeMinButton) {
                // Flag 0 changes the volume without showing the system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                volumeBar.setProgress(0);
                return;
            }

            if (v == volumeMaxButton) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                volumeBar.setProgress(volumeBar.getMax());
                return;
            }

            if(v == closeButton)
            {
                this.dismiss();
                return;
            }
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Sheet setup waits until the dialog is shown, because the bottom-sheet view is only found
        // after that.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface)
            {
                setupBottomSheet((BottomSheetDialog) dialogInterface);
            }
        });
        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.article_speech_fragment, container, false);
        playButton = root.findViewById(R.id.articleSpeech_PlayButton);
        playButton.setOnClickListener(this);

        this.nextButton = root.findViewById(R.id.articleSpeech_NextArticleButton);
        this.nextButton.setOnClickListener(this);

        this.prevButton = root.findViewById(R.id.articleSpeech_PrevArticleButton);
        this.prevButton.setOnClickListener(this);

        volumeMinButton = root.findViewById(R.id.articleSpeech_VolumeMinButton);
        volumeMinButton.setOnClickListener(this);

        volumeMaxButton = root.findViewById(R.id.articleSpeech_VolumeMaxButton);
        volumeMaxButton.setOnClickListener(this);

        this.volumeBar = root.findViewById(R.id.articleSpeech_VolumeBar);
        this.volumeBar.setOnSeekBarChangeListener(this);

        closeButton = root.findViewById(R.id.articleSpeech_CloseButton);
        // The close button is optional in the layout. The other views are used without null
        // checks.
        if(closeButton != null)
        {
            closeButton.setOnClickListener(this);
        }

        infoTextView = root.findViewById(R.id.articleSpeech_InfoTextView);
        titleTextView = root.findViewById(R.id.articleSpeech_TitleTextView);
        return root;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
        // Unregistering here pairs with the register in onResume, so each visible period has
        // exactly one observer.
        getActivity().getApplicationContext().getContentResolver().unregisterContentObserver(this.volumeObserver);
        volumeObserver = null;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // fromUser is not checked, so programmatic progress changes also write the volume back to
        // the stream.
        if (seekBar == volumeBar && audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        EventBus.register("evTtsSynthetizerPlaybackStarted", this);
        EventBus.register("evTtsSynthetizerPlaybackStopped", this);
        updateTexts();
        updatePlayButton();
        audioManager =(AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        syncVolumeBar();
        volumeObserver = new SpeechDialogFragment.VolumeObserver(handler);
        // Watches Settings.System and its descendants, so volume changes made outside the app move
        // the slider too.
        getActivity().getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, volumeObserver);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Asks for window insets to be dispatched again to the new view.
        ViewCompat.requestApplyInsets(view);
    }

    public class VolumeObserver extends ContentObserver{
        public VolumeObserver(Handler handler) {
            super(handler);
        }

        public boolean deliverSelfNotifications() {
            return false;
        }

        public void onChange(boolean selfChange) {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Scales the stream volume to the slider range using integer division. Because
            // syncVolumeBar set the slider max to the stream max, volume 7 of 15 gives position 7.
            int sliderPosition = currentVolume * volumeBar.getMax() / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeBar.setProgress(sliderPosition);
        }
    }
}
