/*
 * Lets the user type a coupon code, redeem it on the server through a ListLoadTask, and see the
 * outcome in a dialog. A click on the send button, or any editor action in the text field, checks
 * that the code has at least eight characters before starting the task. The task reports back
 * through onListLoaded, and the fragment also implements disableInput and enableInput to lock the
 * field and button. Closing the result dialog pops this fragment from its navigation parent.
 */
package com.obnomex.epaper.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.base.ActionCallback;
import com.obnomex.epaper.base.BaseChildFragment;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.ListLoadTask;
import com.obnomex.p4p.ServerApi;
import com.obnomex.util.gui.ViewCallback;

import de.oblelia.epaper.R;

import java.util.Vector;

public class CouponFragment extends BaseChildFragment implements View.OnClickListener, TextView.OnEditorActionListener,
        ListLoadTask.ListLoadListener, ViewCallback, ActionCallback, EventReceiver {

    private Button sendButton;
    private EditText couponEditText;

    @Override
    public void onListLoaded(ServerApi.Result<Vector<ServerApi.Coupon>> result) {
        int messageResId;
        // Success needs both a successful request and at least one coupon back. An empty list from
        // a successful call is shown as a rejected code, and a failed request as a network error,
        // so one of three messages is chosen.
        if(result.success && result.data.size() > 0){
            messageResId = R.string.coupon_success;
            // The field is cleared only when the coupon was accepted, so a rejected code stays in
            // place for correcting.
            couponEditText.setText(null);
        } else{
            if(result.success){
                messageResId = R.string.coupon_failed;
            } else{
                messageResId = R.string.networkErrorTryAgain;
            }
        }

        // Registers for evDocAccessUpdated on every result, whatever the outcome, so onEvent can
        // react when that event arrives later.
        EventBus.register("evDocAccessUpdated", this);

        BaseApp.getInstance().getDialogFactory().newDialogFromRes(messageResId)
                .setNegativeButton(getString(R.string.ok), new Runnable() {
                    @Override
                    public void run() {
                        // The parent may be null by the time the dialog's button is pressed; then
                        // the fragment is not popped.
                        if(getNavigationParent() != null){
                            getNavigationParent().popFragment();
                        }
                    }
                })
                .show(getActivity());
    }

    @Override
    public void enableInput() {
        couponEditText.setEnabled(true);
        sendButton.setEnabled(true);
    }

    @Override
    public void onAction() {
        hideKeyboard(couponEditText);
    }

    /**
     * A subclass can supply another layout, but onCreateView still looks up coupon_sendBtn and
     * coupon_editText in it.
     */
    protected int getLayoutId() {
        return R.layout.menu_coupon_fragment;
    }

    /**
     * Returning false keeps the keyboard closed when the screen appears; onResume only focuses the
     * field and shows the keyboard when this returns true.
     */
    protected boolean shouldFocusOnResume() {
        return false;
    }

    @Override
    public void disableInput() {
        couponEditText.setEnabled(false);
        sendButton.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        if(v == sendButton){
            String couponCode = couponEditText.getText().toString();
            // Length counts the characters as typed, spaces included: "ABC 1234" has 8 and is
            // sent, while "ABC1234" has 7 and only shows the too-short dialog.
            if(couponCode.length() < 8){

                BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.coupon_failed_too_short).setNegativeButton(getString(R.string.ok), null)
                .show(getActivity());
            } else{
                ListLoadTask task = new ListLoadTask(this, this);
                task.execute(couponCode);
                BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Coupon Code", "einlösen", sendButton.getText().toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(getLayoutId(), container, false);

        sendButton = (Button) ret.findViewById(R.id.coupon_sendBtn);
        sendButton.setOnClickListener(this);

        couponEditText = (EditText) ret.findViewById(R.id.coupon_editText);
        couponEditText.setOnEditorActionListener(this);

        return ret;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action, whatever its actionId, goes through the send button's click path, so
        // the length check and the task start stay in one place; returning true consumes the
        // action.
        sendButton.performClick();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // Hides the keyboard on leaving, in case it was opened while typing the code.
        imm.hideSoftInputFromWindow(couponEditText.getApplicationWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(shouldFocusOnResume()){
            couponEditText.requestFocus();

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);

            imm.showSoftInput(couponEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }


    /** A redeemed coupon changed the access: the keyboard goes away so the result can be read. */
    @Override
    public boolean onEvent(String event, Object data) {
        if (!isAdded()) {
            return false;
        }
        hideKeyboard(couponEditText);
        return true;
    }
}
