/*
 * Abstract LoginResult whose constructors pass 0 with false, or 0 with true when given
 * credentials.
 */
package com.obnomex.epaper.service;

import com.obnomex.p4p.model.LoginResult;

public abstract class BaseAction extends LoginResult {
    public BaseAction() {
        super(0, false);
    }

    public BaseAction(String email, String password) {
        super(0, true);

    }

}
