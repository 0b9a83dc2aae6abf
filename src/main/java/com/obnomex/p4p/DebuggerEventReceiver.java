/*
 * Event receiver that writes each event name and its source to the debug log under the tag
 * "EvQueue".
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.events.EventReceiver;

/**
 * Logs every event it receives while a debugger is attached.
 */
public class DebuggerEventReceiver implements EventReceiver {

    @Override
    public boolean onEvent(String event, Object src) {
        // The source is turned into text through string concatenation, so a null source logs as
        // "null".
        Log.d("EvQueue", "debug: " + event + " " + src);
        return true;
    }
}
