// Stand-in for the Trigger job scheduler library (com.github.airk.trigger): runs scheduled jobs once their network condition holds.
package com.github.airk.trigger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Keeps scheduled jobs until their conditions hold. Conditions are checked on the scheduler's own
 * thread when a job is scheduled and then every second while jobs wait. A job whose network
 * condition holds before its deadline is taken from the waiting jobs and its action is run once
 * on its thread space; a job past its deadline is dropped unrun.
 */
public class Trigger {
    private static final String TAG = "Trigger";
    private static final long RECHECK_MS = 1000;

    private static Trigger instance;

    private final Context appContext;
    private final Map<String, Job> pending = new LinkedHashMap<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(daemon("Trigger-scheduler"));
    private final ExecutorService background = Executors.newCachedThreadPool(daemon("Trigger-background"));
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean recheckScheduled;

    private Trigger(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * One scheduler per application. A new application (as in a new test) gets a new one and the
     * old one's waiting jobs are dropped; the old one still takes jobs from holders of it.
     */
    public static synchronized Trigger getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != app) {
            if (instance != null) {
                instance.dropPending();
            }
            instance = new Trigger(app);
        }
        return instance;
    }

    /** Adds the job, replacing a waiting job with the same id. */
    public void schedule(Job job) {
        synchronized (pending) {
            pending.remove(job.id);
            pending.put(job.id, job);
        }
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                check();
            }
        });
    }

    /** Drops the waiting job with this id; a job that has already been started is not stopped. */
    public void cancel(String id) {
        synchronized (pending) {
            pending.remove(id);
        }
    }

    private void dropPending() {
        synchronized (pending) {
            pending.clear();
        }
    }

    /** Runs on the scheduler thread: starts every job whose conditions hold, drops expired ones. */
    private void check() {
        List<Job> ready = new ArrayList<>();
        boolean recheck = false;
        long now = System.currentTimeMillis();
        synchronized (pending) {
            for (Iterator<Job> i = pending.values().iterator(); i.hasNext(); ) {
                Job job = i.next();
                if (now > job.deadline) {
                    Log.w(TAG, "Job " + job.id + " passed its deadline unrun, dropped");
                    i.remove();
                } else if (networkHolds(job.networkType)) {
                    ready.add(job);
                    i.remove();
                }
            }
            if (!pending.isEmpty() && !recheckScheduled) {
                recheckScheduled = true;
                recheck = true;
            }
        }
        for (Job job : ready) {
            run(job);
        }
        if (recheck) {
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (pending) {
                        recheckScheduled = false;
                    }
                    check();
                }
            }, RECHECK_MS, TimeUnit.MILLISECONDS);
        }
    }

    @SuppressWarnings("deprecation")
    private boolean networkHolds(int networkType) {
        if (networkType == Job.NETWORK_TYPE_NONE) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        return networkType != Job.NETWORK_TYPE_UNMETERED || !cm.isActiveNetworkMetered();
    }

    private void run(final Job job) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    job.action.act();
                } catch (RuntimeException e) {
                    Log.e(TAG, "Job " + job.id + " failed", e);
                }
            }
        };
        if (job.threadSpace == ThreadSpace.BACKGROUND) {
            background.execute(task);
        } else {
            mainHandler.post(task);
        }
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }
}
