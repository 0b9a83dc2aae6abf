/*
 * Logs the user in with a user name and password, or opens a web page for a forgotten password,
 * and reports the login result in a dialog. The login button, the editor action in the password
 * field and the public login() method each build an action with BaseApp.createAboAction. Each runs
 * that action in a LoginTask with this fragment as callback. onLoginStarted disables the inputs,
 * and onLoginFinished enables them again before choosing a success, too-many-users or invalid
 * dialog. Web pages open as a WebViewFragment popup on the main activity, with the URL passed in
 * the "extraUrl" argument.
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
import com.obnomex.epaper.WebViewFragment;
import com.obnomex.epaper.base.ActionCallback;
import com.obnomex.epaper.base.BaseChildFragment;
import com.obnomex.epaper.gui.DialogFactory;
import com.obnomex.p4p.App;
import com.obnomex.p4p.LoginTask;
import com.obnomex.p4p.model.LoginResult;

import de.oblelia.epaper.AppConstants;
import de.oblelia.epaper.ExternalAboManager;
import de.oblelia.epaper.R;

public class LoginFragment extends BaseChildFragment implements TextView.OnEditorActionListener, View.OnClickListener, LoginTask.LoginCallback, ActionCallback {

    private EditText loginEditText, passwordEditText;
    private Button loginButton;
    private Button remindButton;

    public LoginFragment() { }

    /**
     * Unlike the reminder page opened from onClick, this sets only the URL and no "extraTitle".
     */
    private void openWebFragment(String url){
        Bundle bun = new Bundle();
        bun.putString("extraUrl", url);

        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(bun);

        getMainActivity().showPopup(fragment);
    }

    @Override
    public void onAction() {
        hideKeyboard(loginEditText);
        hideKeyboard(passwordEditText);
    }

    /**
     * Together with onLoginSuccess and shouldFocusOnResume, a subclass can override this. The
     * layout must still contain the four login_* ids that onCreateView looks up.
     */
    protected int getLayoutId() {
        return R.layout.menu_login_fragment;
    }

    protected void onLoginSuccess(){
        // Runs only from the success dialog's button, so the fragment is popped after the user
        // confirms.
        getNavigationParent().popFragment();
    }

    protected boolean shouldFocusOnResume() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if(v == loginButton){
            LoginTask task = new LoginTask(BaseApp.getInstance().createAboAction(loginEditText.getText().toString(), passwordEditText.getText().toString()),this);
            // Unlike login(), this path starts the task whatever the fields hold and also tracks
            // an analytics event.
            task.execute((Void) null);

            BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Anmeldung", loginButton.getText().toString(), null);
        } else if(v == remindButton){
            String url = null;
            // The app state and its config may both be absent, so each level is null-checked
            // before forgottenPWUrl is read.
            if(App.get().getAppState() != null && App.get().getAppState().getConfig() != null){
                url = App.get().getAppState().getConfig().getParam("forgottenPWUrl");
            }

            // A missing or empty configured value falls back to the URL constant from
            // AppConstants.
            if(url == null || url.length() == 0){
                url = AppConstants.Urls.FORGOTTEN_PASSWORD_URL;
            }

            Bundle bun = new Bundle();
            bun.putString("extraTitle", remindButton.getText().toString());
            bun.putString("extraUrl", url);

            WebViewFragment fragment = new WebViewFragment();
            fragment.setArguments(bun);

            getMainActivity().showPopup(fragment);

            BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Anmeldung", remindButton.getText().toString(), null);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View ret = inflater.inflate(getLayoutId(), container, false);

        loginEditText = (EditText) ret.findViewById(R.id.login_loginEditText);
        loginEditText.setOnEditorActionListener(this);

        passwordEditText = (EditText) ret.findViewById(R.id.login_passwordEditText);
        passwordEditText.setOnEditorActionListener(this);

        loginButton = (Button) ret.findViewById(R.id.login_loginBtn);
        loginButton.setOnClickListener(this);

        remindButton = (Button) ret.findViewById(R.id.login_remindBtn);
        remindButton.setOnClickListener(this);

        return ret;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The action on the user field moves focus to the password field, and the action on the
        // password field submits as the login button does. Returning false does not consume the
        // event.
        if(v == loginEditText){
            passwordEditText.requestFocus();
        } else if(v == passwordEditText){
            loginButton.performClick();
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // Hides the keyboard through both fields' window tokens, whichever of them had focus.
        imm.hideSoftInputFromWindow(loginEditText.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEditText.getApplicationWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(shouldFocusOnResume()){
            loginEditText.requestFocus();

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);

            imm.showSoftInput(loginEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onLoginStarted(LoginResult result) {
        passwordEditText.setEnabled(false);
        loginEditText.setEnabled(false);
        loginButton.setEnabled(false);
    }

    @Override
    public void onLoginFinished(LoginResult.LoginStatus status, LoginResult loginResult) {
        // Input is enabled again before the isAdded check, so the fields are unlocked even when no
        // dialog is shown.
        passwordEditText.setEnabled(true);
        loginEditText.setEnabled(true);
        loginButton.setEnabled(true);

        // No dialog is shown once the fragment is detached or the activity is finishing, since the
        // dialog is shown on getActivity().
        if(!isAdded() || getActivity() == null || getActivity().isFinishing()){
            return;
        }

        DialogFactory.DialogBuilder builder;
        if(status == LoginResult.LoginStatus.VALID){
            // Not cancelable, so leaving the dialog goes through OK and therefore through
            // onLoginSuccess.
            builder = BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.login_success).
                    setNotCancelable(true)
                    .setNegativeButton(getString(R.string.ok), new Runnable() {
                        @Override
                        public void run() {
                            onLoginSuccess();
                        }
                    });
        } else if(status == LoginResult.LoginStatus.INVALID && ((ExternalAboManager)loginResult).getLastResponseCode() == 423) {
            builder = BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.login_failed_too_many_users).setNegativeButton(getString(R.string.ok), null);
            String url = App.get().getAppState() != null && App.get().getAppState().getConfig() != null
                    ? App.get().getAppState().getConfig().getParam("ssoDeviceMgmt") : null;

            // A second button to the ssoDeviceMgmt page is added only when the config holds a
            // non-empty URL; otherwise the dialog offers just OK.
            if (url != null && url.length() > 0) {
                builder.setPositiveButton(getString(R.string.login_failed_too_many_users_open_devices), () -> {
                    openWebFragment(url);
                });
            }

        } else{
            // Every other status, including INVALID with any response code other than 423, gets
            // the generic invalid-login message.
            builder = BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.login_invalid).setNegativeButton(getString(R.string.ok), null);
        }

        builder.show(getActivity());
    }

    /**
     * Logs in with the entered user name and password, as the login button does, unless nothing
     * is entered, a login is running (the button is disabled) or that user is logged in already.
     */
    public void login() {
        // A null field means onCreateView has not run yet. A disabled button means a task is
        // between onLoginStarted and onLoginFinished, so no second task is started.
        if (loginEditText == null || !loginButton.isEnabled()) {
            return;
        }
        String user = loginEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        // Returns only when both fields are empty; with one filled, for example a user name and no
        // password, the task still runs.
        if (user.length() == 0 && password.length() == 0) {
            return;
        }
        // Compares user names exactly, case included, against each active login that is an
        // ExternalAboManager; logins of other types are skipped.
        for (LoginResult active : LoginResult.getActiveLogins()) {
            if (active instanceof ExternalAboManager && user.equals(((ExternalAboManager) active).getUsername())) {
                return;
            }
        }
        // Uses the same action and callback as the button path, but tracks no analytics event.
        new LoginTask(BaseApp.getInstance().createAboAction(user, password), this).execute((Void) null);
    }
}
