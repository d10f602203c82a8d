/*
 * Before the base onCreate runs, the application preloads AsyncTask and starts ACRA crash
 * reporting with a CrashReportUtil as its report sender.
 */
package com.ixdanix.spilsdk;

import android.app.Application;

import com.ixdanix.spilsdk.utils.crashreport.CrashReportUtil;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(

        formUri = ""
)


public class SpilSDKApplication extends Application {
    @Override
    public void onCreate() {
        LoggingUtil.v("Called SpilSDKApplication.onCreate()");

        try {
            // Loading the class here initializes AsyncTask on the thread that runs onCreate; any
            // failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }

        // ACRA must be initialised before its error reporter can be fetched below.
        ACRA.init(this);
        CrashReportUtil crashReportUtil = new CrashReportUtil();
        ACRA.getErrorReporter().setReportSender(crashReportUtil);

        super.onCreate();
    }
}
