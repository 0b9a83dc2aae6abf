/*
 * Drives reading a text aloud. The text is split into parts of at most about one paragraph each,
 * and a Player tracks the part reached and whether it is playing. A subclass supplies the engine
 * through speak and silence, and feeds back onEngineReady, onPartStarted and onPartDone. Every
 * start of speaking gets a new generation number as its tag, so reports from a run that has since
 * been replaced are ignored. All state sits under the controller's lock, and events are posted
 * after the lock is released.
 */
package com.obnomex.util.tts;

import com.obnomex.events.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads one text at a time aloud, in parts (its paragraphs), with play, pause and stop. It posts
 * "evTtsSynthetizerPlaybackStarted" and "evTtsSynthetizerPlaybackStopped" when playback starts and
 * stops. The speech engine is the subclass's: it speaks parts and reports when a part starts and
 * when it is done.
 */
public abstract class SpeechController {

    public static final String EVENT_PLAYBACK_STARTED = "evTtsSynthetizerPlaybackStarted";
    public static final String EVENT_PLAYBACK_STOPPED = "evTtsSynthetizerPlaybackStopped";

    /** Longest part handed to the engine at once (TextToSpeech takes up to 4000 characters). */
    protected static final int MAX_PART_LENGTH = 3900;

    /** A loaded text and how far reading it has got. */
    public class Player {
        /**
         * Never null: a null id becomes "".
         */
        private final String articleId;
        /**
         * Fixed when the player is made; it may be empty, in which case play does nothing.
         */
        private final List<String> parts;
        /**
         * Index of the part to read next; it is updated from the engine's reports.
         */
        private int position;
        private boolean playing;

        Player(String text, String articleId) {
            this.articleId = articleId != null ? articleId : "";
            this.parts = split(text);
        }

        /** Id of the article the text belongs to ("" when none was given). */
        public String getArticleId() {
            return articleId;
        }

        public boolean isPlaying() {
            synchronized (SpeechController.this) {
                return playing;
            }
        }

        /** Reads on from where it was paused; after the end, from the start. */
        public void play() {
            synchronized (SpeechController.this) {
                // A player that load or reset has replaced cannot start, and neither can a text
                // with no parts.
                if (playing || player != this || parts.isEmpty()) return;
                // After the last part, position has gone past the end, so reading starts again
                // from part 0.
                if (position >= parts.size()) position = 0;
                playing = true;
                // If the engine is not ready yet, speak does nothing, but playing stays true so
                // that onEngineReady starts the reading later.
                speakFrom(position);
            }
            // Posted outside the lock, so subscribers do not run while the controller is locked.
            EventBus.post(EVENT_PLAYBACK_STARTED, SpeechController.this);
        }

        /** Stops speaking and keeps the place, so play goes on from the part that was read. */
        public void pause() {
            synchronized (SpeechController.this) {
                if (!playing) return;
                playing = false;
                // Position keeps the part that was last started, so play reads that part again
                // from its beginning.
                silence();
            }
            EventBus.post(EVENT_PLAYBACK_STOPPED, SpeechController.this);
        }

        /** Stops speaking; play starts again at the beginning. */
        public void stop() {
            boolean wasPlaying;
            synchronized (SpeechController.this) {
                // Only a player that was playing posts the stopped event, so a stop of an idle
                // player stays silent.
                wasPlaying = playing;
                playing = false;
                position = 0;
                silence();
            }
            if (wasPlaying) EventBus.post(EVENT_PLAYBACK_STOPPED, SpeechController.this);
        }
    }

    /**
     * The one loaded text; it is replaced by load and cleared by reset.
     */
    private Player player;
    /**
     * Raised by every speakFrom; only reports whose tag equals it are acted on. For example, after
     * a pause and play, run 2 is speaking, so a late report tagged 1 is dropped.
     */
    private int generation;

    /** The loaded text, or null when nothing is loaded. */
    public synchronized Player getPlayer() {
        return player;
    }

    /** Loads text to read, for the article id; reading starts with the player's play. */
    public void load(String text, String id) {
        // The old text is stopped first, and if it was playing, the stopped event is posted for
        // it.
        reset();
        synchronized (this) {
            player = new Player(text, id);
        }
    }

    /** Stops and forgets the loaded text. */
    public void reset() {
        Player old;
        synchronized (this) {
            old = player;
        }
        // stop runs outside this lock so that its event is posted unlocked.
        if (old != null) old.stop();
        synchronized (this) {
            // The player is cleared only if it is still the one that was stopped, so a text loaded
            // meanwhile is kept.
            if (player == old) player = null;
        }
    }

    /** Has the engine speak the player's parts from index on; called with the lock held. */
    private void speakFrom(int index) {
        // Each call gets a new tag, which makes reports of earlier runs stale.
        speak(player.parts, index, ++generation);
    }

    /**
     * Speaks parts from index on, in order; tag identifies this run in the engine's reports. An
     * engine that is not ready yet does nothing and calls onEngineReady once it is.
     */
    protected abstract void speak(List<String> parts, int index, int tag);

    /** Stops the engine's output. */
    protected abstract void silence();

    /** The engine became ready: a player that is meant to play starts now. */
    protected synchronized void onEngineReady() {
        // Resumes at the saved position; a paused or stopped player stays quiet.
        if (player != null && player.playing) speakFrom(player.position);
    }

    /** The engine started the part at index of the run tag. */
    protected synchronized void onPartStarted(int tag, int index) {
        // Following the part being spoken is what lets a pause resume at that part.
        if (tag == generation && player != null && player.playing) player.position = index;
    }

    /** The engine finished the part at index of the run tag; after the last one playback stops. */
    protected void onPartDone(int tag, int index) {
        synchronized (this) {
            if (tag != generation || player == null || !player.playing) return;
            // For example, after part 2 of 5 is done, position becomes 3 and reading goes on.
            player.position = index + 1;
            // After the last part, position is 5 of 5, playback ends, and the position goes back
            // to 0.
            if (player.position < player.parts.size()) return;
            player.playing = false;
            player.position = 0;
        }
        EventBus.post(EVENT_PLAYBACK_STOPPED, this);
    }

    /** The text's paragraphs, long ones cut at sentence ends so no part exceeds the engine's limit. */
    static List<String> split(String text) {
        // A null or blank text gives no parts, and play then does nothing.
        if (text == null || text.trim().isEmpty()) return Collections.emptyList();
        List<String> parts = new ArrayList<String>();
        // Each run of line breaks ends a paragraph, so blank lines give no empty parts.
        for (String paragraph : text.split("\\n+")) {
            String rest = paragraph.trim();
            while (rest.length() > MAX_PART_LENGTH) {
                // Prefers cutting after the last sentence end that starts at or before the limit;
                // the period stays with the first piece.
                int cut = rest.lastIndexOf(". ", MAX_PART_LENGTH);
                // Next it tries the last space, and a match at 0 counts as none.
                if (cut <= 0) cut = rest.lastIndexOf(' ', MAX_PART_LENGTH);
                // With no break at all, the paragraph is cut hard after 3900 characters.
                if (cut <= 0) cut = MAX_PART_LENGTH - 1;
                // For example, a 5000-character paragraph with ". " at 3000 gives a first part of
                // characters 0 to 3000, and the rest is cut again while it is too long.
                parts.add(rest.substring(0, cut + 1).trim());
                rest = rest.substring(cut + 1).trim();
            }
            if (!rest.isEmpty()) parts.add(rest);
        }
        return parts;
    }
}
