// Stand-in for the Fyber SDK (ad service): start() keeps the settings the requesters need; getConfigs() runs network operations on a background executor.
package com.fyber;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class Fyber {

    private static volatile Settings settings;
    private static final Configs configs = new Configs();

    private final String appId;
    private String securityToken;

    private Fyber(String appId, Activity activity) {
        this.appId = appId;
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber(appId, activity);
    }

    public Fyber withSecurityToken(String securityToken) {
        this.securityToken = securityToken;
        return this;
    }

    public Fyber withParameters(Map<String, String> parameters) {
        // the stand-in serves every user alike, so targeting parameters change nothing
        return this;
    }

    /** Starts the SDK; an app id is required. */
    public Settings start() {
        if (appId == null || appId.trim().isEmpty()) {
            throw new IllegalArgumentException("A valid Fyber app id is required");
        }
        settings = new Settings(securityToken);
        return settings;
    }

    /** The settings of the last start, or null before the SDK was started. */
    public static Settings getSettings() {
        return settings;
    }

    public static Configs getConfigs() {
        return configs;
    }

    public static final class Settings {
        private final String securityToken;
        private volatile boolean notifyUserOnCompletion = true;
        private volatile boolean notifyUserOnReward = true;

        private Settings(String securityToken) {
            this.securityToken = securityToken;
        }

        public Settings notifyUserOnCompletion(boolean notify) {
            notifyUserOnCompletion = notify;
            return this;
        }

        public Settings notifyUserOnReward(boolean notify) {
            notifyUserOnReward = notify;
            return this;
        }

        public String getSecurityToken() {
            return securityToken;
        }

        public boolean shouldNotifyUserOnCompletion() {
            return notifyUserOnCompletion;
        }

        public boolean shouldNotifyUserOnReward() {
            return notifyUserOnReward;
        }
    }

    /** Runs network operations on daemon threads. */
    public static final class Configs {
        private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "fyber-network");
            thread.setDaemon(true);
            return thread;
        });

        public <V> Future<V> a(Callable<V> operation) {
            return executor.submit(operation);
        }
    }
}
