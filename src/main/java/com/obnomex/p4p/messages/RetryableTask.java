/*
 * Queue task with readiness and completion checks and a retry budget.
 */
package com.obnomex.p4p.messages;

public abstract class RetryableTask {

    public abstract boolean isReady();

    public abstract boolean isDone();

    protected int attemptsLeft = 1;

    public boolean consumeAttempt() {
        return --attemptsLeft > 0;
    }

}
