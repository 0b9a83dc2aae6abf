package com.obnomex.pdf.interactive;

import org.json.JSONObject;

/**
 * Something on a page the reader fills in with the keyboard, such as a crossword.
 */
public class InteractiveElement {

    public enum Type {
        CROSSWORD
    }

    private final Type type;
    private final JSONObject json;

    public InteractiveElement(Type type, JSONObject json) {
        this.type = type;
        this.json = json;
    }

    public Type getType() {
        return type;
    }

    /** The element as the media describes it. */
    public JSONObject getJson() {
        return json;
    }
}
