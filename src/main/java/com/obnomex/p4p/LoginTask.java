/*
 * Runs LoginResult.checkLogin() off the main thread. The callback hears onLoginStarted before the
 * check and onLoginFinished with the status after it, both on the main thread; both calls are
 * skipped when no callback was given.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.LoginResult;

/**
 * Checks a login (LoginResult.checkLogin) in the background and reports start and result on the
 * main thread.
 */
public class LoginTask extends BackgroundTask<Void, Void, LoginResult.LoginStatus> {

    public interface LoginCallback {
        void onLoginStarted(LoginResult result);

        void onLoginFinished(LoginResult.LoginStatus status, LoginResult result);
    }

    private final LoginResult login;
    private final LoginCallback callback;

    /** callback may be null (a check nobody waits for). */
    public LoginTask(LoginResult login, LoginCallback callback) {
        this.login = login;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onLoginStarted(login);
        }
    }

    @Override
    protected LoginResult.LoginStatus doInBackground(Void... params) {
        // Without a login no check runs, and the task reports INVALID at once.
        if (login == null) {
            return LoginResult.LoginStatus.INVALID;
        }
        return login.checkLogin();
    }

    @Override
    protected void onPostExecute(LoginResult.LoginStatus status) {
        if (callback != null) {
            // Passes the login object back alongside its status.
            callback.onLoginFinished(status, login);
        }
    }
}
