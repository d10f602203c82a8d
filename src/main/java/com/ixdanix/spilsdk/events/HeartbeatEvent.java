package com.ixdanix.spilsdk.events;

/**
 * The event SpilSdkBase sends every 60 seconds while a session runs. Unlike other events it is
 * never re-sent as queued when no response comes in time.
 */
public class HeartbeatEvent extends Event {
}
