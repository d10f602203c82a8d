// Stand-in for the Trigger job scheduler library (com.github.airk.trigger): a job with its conditions.
package com.github.airk.trigger;

/**
 * A piece of work (an Action) under an id, with the conditions it waits for: a network, a
 * deadline after which it is dropped, and the thread space its action runs on.
 */
public class Job {
    /** No network needed. */
    public static final int NETWORK_TYPE_NONE = 0;
    /** Any connected network. */
    public static final int NETWORK_TYPE_ANY = 1;
    /** A connected network that is not metered. */
    public static final int NETWORK_TYPE_UNMETERED = 2;

    final String id;
    final Action action;
    volatile int networkType = NETWORK_TYPE_NONE;
    volatile long deadline = Long.MAX_VALUE;
    volatile ThreadSpace threadSpace = ThreadSpace.MAIN;

    public Job(String id, Action action) {
        this.id = id;
        this.action = action;
    }

    /** The network the job waits for: NETWORK_TYPE_NONE, NETWORK_TYPE_ANY or NETWORK_TYPE_UNMETERED. */
    public Job networkType(int networkType) {
        this.networkType = networkType;
        return this;
    }

    /** Wall-clock time (System.currentTimeMillis) after which the job is dropped unrun. */
    public Job deadline(long deadline) {
        this.deadline = deadline;
        return this;
    }

    /** Where the action runs; the main thread unless set. */
    public Job attachOn(ThreadSpace threadSpace) {
        this.threadSpace = threadSpace;
        return this;
    }
}
