package com.ixdanix.spilsdk.sender;

import com.github.airk.trigger.Action;
import com.github.airk.trigger.Job;
import com.github.airk.trigger.ThreadSpace;
import com.github.airk.trigger.Trigger;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DataSenderJob {

    /**
     * This method is used to schedule the data send to the backend of Spil.
     * This method uses the Trigger library, that's why we add a job to the Trigger
     * and pass the params we want. We are executing the DataSender class with the request data
     * string we have gathered.
     */
    public static void addJob(Trigger trigger, Event event, final EventActionListener actionListener) {
        LoggingUtil.v("Called DataSenderJob.addJob(Trigger trigger, Event event, final EventActionListener actionListener)");
        // Builds a form body: name, data, customData, ts and queued, in that fixed order, with the
        // name and the JSON parts URL encoded as UTF-8.
        StringBuilder sb = new StringBuilder();
        sb.append("name=");
        sb.append(formEncode(event.getName()));
        sb.append("&data=");
        sb.append(formEncode(event.data.toString()));
        sb.append("&customData=");
        sb.append(formEncode(event.customData.toString()));
        sb.append("&ts=");
        sb.append(event.getTimestamp());
        sb.append("&queued=");
        // The queued flag is sent as 1 or 0, not as true or false.
        sb.append(event.isQueued() ? 1 : 0);

        // Final so the anonymous Action can capture it; the body is fixed at scheduling time, not
        // when the job runs.
        final String json = sb.toString();

        LoggingUtil.i("SpilSDKEvent: " + json);

        // The event id identifies the job given to the Trigger scheduler.
        Job job = new Job(event.getEventId(), new Action() {
            @Override
            protected void act() {
                //Send the data if all the conditions are met otherwise this code will not execute
                DataSender dataSender = new DataSender();
                dataSender.setActionListener(actionListener);
                // A new DataSender is needed on every run because an AsyncTask can be executed
                // only once.
                dataSender.execute(json);
            }
        });
        // The job only runs once any network is connected.
        job.networkType(Job.NETWORK_TYPE_ANY);
        //Deadline is one week from now
        long deadline = System.currentTimeMillis() + 604800000L;
        job.deadline(deadline);
        job.attachOn(ThreadSpace.BACKGROUND);
        trigger.schedule(job);
    }

    /** A missing value is sent as "null", as appending it would give. */
    private static String formEncode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
