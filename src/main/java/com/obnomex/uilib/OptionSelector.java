/*
 * Keeps one selected index among a fixed array of views and shows it through the activated state.
 * Clicks on each view come to onClick, which finds the view's index and calls select with notify,
 * so the listener can refuse the change; the constructor and other callers may select without
 * asking.
 */
package com.obnomex.uilib;

import android.view.View;

/**
 * Makes a row of buttons behave like radio buttons: the selected one is activated, the others are
 * not. A tap asks the listener first, which may refuse the change. Index -1 selects none.
 */
public class OptionSelector implements View.OnClickListener {

    public interface Listener {
        /**
         * The option at optionIndex is being selected (prevOptIdx was before); return false to
         * keep the previous selection.
         */
        boolean onOptionSelected(OptionSelector selector, int optionIndex, int prevOptIdx);
    }

    protected final View[] buttons;
    protected int selected = -1;
    protected Listener listener;

    public OptionSelector(int sel, View[] btns) {
        this.buttons = btns;
        for (View b : btns) {
            b.setOnClickListener(this);
        }
        // The first selection is made without the listener, which is not set yet at this point.
        select(sel, false);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Selects the option at index (-1 for none); with notify the listener is asked first. */
    public void select(int index, boolean notify) {
        int prev = selected;
        // A refusal leaves selected and the state of every button untouched.
        if (notify && listener != null && !listener.onOptionSelected(this, index, prev)) {
            return;
        }
        // An index at or past the number of buttons becomes -1; a negative index is kept as given,
        // and no button is activated for it.
        selected = index < buttons.length ? index : -1;
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setActivated(i == selected);
        }
    }

    @Override
    public void onClick(View v) {
        // Compared by identity, so only the views given to the constructor count and any other
        // view is ignored.
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] == v) {
                select(i, true);
                return;
            }
        }
    }
}
