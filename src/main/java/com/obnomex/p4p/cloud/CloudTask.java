package com.obnomex.p4p.cloud;

/**
 * A piece of work on the user's cloud data, run by CloudManager.runTask.
 */
public abstract class CloudTask {

    /** Does the work (blocking); false when it failed. */
    public abstract boolean run();
}
