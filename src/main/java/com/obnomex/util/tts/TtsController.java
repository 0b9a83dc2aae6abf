/*
 * Implements the speech engine of SpeechController with Android's TextToSpeech. The engine starts
 * in the constructor and reports back in onInit, which sets the language, marks the controller
 * ready and installs a progress listener. A failed start releases the engine. Each part is spoken
 * as an utterance whose id is "tag:index", and the listener turns the engine's callbacks on those
 * ids back into onPartStarted and onPartDone.
 */
package com.obnomex.util.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obnomex.events.EventBus;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Reads texts aloud with the device's speech engine (android.speech.tts.TextToSpeech). The engine
 * starts in the background; when it is ready (or failed) the controller posts "evTtsInitDone" with
 * itself (or null) as data.
 */
public class TtsController extends SpeechController implements TextToSpeech.OnInitListener {

    public static final String EVENT_INIT_DONE = "evTtsInitDone";

    private final Locale locale;
    private TextToSpeech speaker;
    /**
     * True only after onInit has succeeded with a usable language, and false again after release;
     * speak does nothing while it is false.
     */
    private boolean ready;

    /**
     * A controller for the language given as ISO 639 code, two or three letters ("de", "DEU");
     * the engine starts in the background.
     */
    public static TtsController create(Context context, String language) {
        // The application context keeps the engine from holding on to an activity.
        return new TtsController(context.getApplicationContext(), language);
    }

    protected TtsController(Context context, String language) {
        // Chosen before the engine starts, because onInit applies it.
        locale = toLocale(language);
        speaker = new TextToSpeech(context, this);
    }

    private static Locale toLocale(String language) {
        // A null or empty code gives the device's default locale.
        if (language == null || language.isEmpty()) return Locale.getDefault();
        // Android locales use two-letter codes where they exist, so a three-letter code is matched
        // against each available locale's three-letter form.
        if (language.length() == 3) {
            for (Locale l : Locale.getAvailableLocales()) {
                try {
                    // For example, "DEU" matches a locale whose three-letter language is "deu",
                    // and gives a locale with that locale's two-letter code. Locales without a
                    // three-letter form throw MissingResourceException and are skipped.
                    if (language.equalsIgnoreCase(l.getISO3Language())) return new Locale(l.getLanguage());
                } catch (MissingResourceException ignored) {
                }
            }
        }
        // A code that is not matched is used lowercased as it is.
        return new Locale(language.toLowerCase(Locale.ROOT));
    }

    @Override
    public void onInit(int status) {
        TextToSpeech tts;
        synchronized (this) {
            // speaker is null if release ran before the engine finished starting; the controller
            // then never becomes ready.
            tts = speaker;
            if (tts != null && status == TextToSpeech.SUCCESS) {
                int result = tts.setLanguage(locale);
                // Any other setLanguage result, such as an available language or an available
                // country, counts as usable.
                ready = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
                // Installed only when ready, since only then are parts spoken.
                if (ready) tts.setOnUtteranceProgressListener(new ProgressListener());
            }
        }
        // Subscribers get the controller on success and null on failure.
        EventBus.post(EVENT_INIT_DONE, ready ? this : null);
        if (ready) {
            onEngineReady();
        } else {
            // A failed start frees the engine at once, so a failed controller cannot speak.
            release();
        }
    }

    /** The device's speech engine; null once released. */
    public synchronized TextToSpeech getSpeaker() {
        return speaker;
    }

    /** Ends the reading in progress: stops speaking and forgets the text. The engine stays ready. */
    public void shutdown() {
        reset();
    }

    /** Frees the speech engine; the controller cannot speak afterwards. */
    public void release() {
        reset();
        synchronized (this) {
            // The engine cannot be used after shutdown, so the reference is dropped as well.
            if (speaker != null) speaker.shutdown();
            speaker = null;
            ready = false;
        }
    }

    @Override
    protected synchronized void speak(List<String> parts, int index, int tag) {
        // Before onInit succeeds, this does nothing; onEngineReady repeats the call later.
        if (!ready || speaker == null) return;
        for (int i = index; i < parts.size(); i++) {
            // The first utterance flushes whatever an earlier run queued, and the rest are queued
            // behind it. For example, tag 4 from index 2 speaks "4:2", "4:3" and so on.
            speaker.speak(parts.get(i), i == index ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, tag + ":" + i);
        }
    }

    @Override
    protected synchronized void silence() {
        // Stops speaking and empties the engine's queue; after release, there is nothing to stop.
        if (speaker != null) speaker.stop();
    }

    /** Turns the engine's utterance reports ("tag:index") into part reports. */
    private class ProgressListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
            // Ids that are not "tag:index" are ignored.
            int[] id = parse(utteranceId);
            if (id != null) onPartStarted(id[0], id[1]);
        }

        @Override
        public void onDone(String utteranceId) {
            int[] id = parse(utteranceId);
            if (id != null) onPartDone(id[0], id[1]);
        }

        @Override
        public void onError(String utteranceId) {
            // A part that fails counts as done, so reading moves on to the next part or ends.
            onDone(utteranceId);
        }

        private int[] parse(String utteranceId) {
            int colon = utteranceId != null ? utteranceId.indexOf(':') : -1;
            // The part before the colon is the tag and the part after it is the index; anything
            // that is not a number gives null.
            if (colon < 0) return null;
            try {
                return new int[] {Integer.parseInt(utteranceId.substring(0, colon)), Integer.parseInt(utteranceId.substring(colon + 1))};
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
