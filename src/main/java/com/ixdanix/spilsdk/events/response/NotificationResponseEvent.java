package com.ixdanix.spilsdk.events.response;

/**
 * A response asking to show a notification (action "show"); its data is handed to
 * NotificationManager as it is.
 */
public class NotificationResponseEvent extends ResponseEvent {
}
