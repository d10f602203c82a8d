// Stand-in for the Trigger job scheduler library (com.github.airk.trigger): where a job's action runs.
package com.github.airk.trigger;

public enum ThreadSpace {
    /** The app's main (UI) thread. */
    MAIN,
    /** A background thread of the scheduler's own. */
    BACKGROUND
}
