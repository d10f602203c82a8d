package com.ixdanix.spilsdk.utils.crashreport;

import android.content.Context;

import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * ACRA report sender that sends each crash report to the Spil backend as a tracked event.
 */
public class CrashReportUtil implements ReportSender {

    /**
     * Tracks a "crashReport" event carrying the report's stack trace.
     */
    @Override
    public void send(Context context, CrashReportData errorContent) throws ReportSenderException {
        LoggingUtil.v("Called CrashReportUtil.send(Context context, CrashReportData errorContent)");
        try {
            Event event = new Event();
            event.setName("crashReport");
            event.addData("stackTrace", errorContent.getProperty(ReportField.STACK_TRACE));
            // Passed no listener; nothing here waits on the backend's answer to a crash report.
            SpilSdk.getInstance(context).trackEvent(event, null);
        } catch (Exception e) {
            throw new ReportSenderException("Could not send the crash report to the Spil backend", e);
        }
    }
}
