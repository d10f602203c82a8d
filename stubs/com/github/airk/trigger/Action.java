// Stand-in for the Trigger job scheduler library (com.github.airk.trigger): the work a Job carries.
package com.github.airk.trigger;

/**
 * The work of a Job; act() is called once, when the job's conditions hold.
 */
public abstract class Action {
    protected abstract void act();
}
