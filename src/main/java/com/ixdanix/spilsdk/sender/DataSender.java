/*
 * Sends one preformatted string as the body of an HTTPS POST on a background thread, then, back on
 * the main thread, turns the reply into a ResponseEvent for an optional listener. POST yields an
 * empty string for any failure or non-200 status, while readInputStreamToString yields null if
 * reading the body fails. The listener is read only in onPostExecute, so setActionListener has to
 * be called before execute.
 */
package com.ixdanix.spilsdk.sender;

import android.os.AsyncTask;

import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.response.ResponseEvent;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * An AsyncTask based http data sender. Allows sending preformated Strings to a predefined address.
 *
 */
public class DataSender extends AsyncTask<String, Void, String> {

    /**
     * Overridable through the system property spilsdk.serverUrl; the value must be an https URL,
     * since POST casts the connection to HttpsURLConnection.
     */
    private String SERVER_URL = System.getProperty("spilsdk.serverUrl", "https://apptracker.ixdanix.com/android_event");
    private EventActionListener actionListener;

    @Override
    protected String doInBackground(String... params) {
        LoggingUtil.v("Called DataSender.doInBackground(String... params)");
        // Only the first argument is sent; any further ones are ignored.
        String dataString = params[0];
        return POST(dataString);
    }

    @Override
    protected void onPostExecute(String response) {
        LoggingUtil.v("Called DataSender.onPostExecute(String response)");
        ResponseEvent responseEvent = ResponseEvent.Build(response); //Convert String response to ResponseEvent Object
        // Without a listener the converted response is simply dropped.
        if (actionListener != null)
            actionListener.onResponse(responseEvent);
    }

    /**
     * Creates a Http connection and sends the request data. Closes open streams when done sending.
     *
     * @param param - String containing the http request data.
     * @return String class containing the http response data
     */
    private String POST(String param) {
        LoggingUtil.v("Called DataSender.POST(String param)");
        String result = "";

        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL(SERVER_URL);
            // A non-HTTPS URL makes this cast throw, which the catch below turns into an empty
            // result.
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            // Both the read and connect timeouts are 15 * 1000 = 15000 ms.
            urlConnection.setReadTimeout(15 * 1000);
            urlConnection.setConnectTimeout(15 * 1000);

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(param);
            writer.flush();
            // The body is finished and closed here, before getResponseCode asks for the reply.
            writer.close();
            os.close();

            int responseCode = urlConnection.getResponseCode();

            // Only status 200 is read; any other code, for example 404, is thrown with the code as
            // message and ends as an empty result.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                result = readInputStreamToString(urlConnection);
            } else {
                throw new ConnectException("" + responseCode);
            }

        } catch (Exception e) {
            // Every failure, including timeouts, leaves result as the empty string.
            e.printStackTrace();
        } finally {
            try {
                // If the URL or connection could not be created, urlConnection is still null and
                // the resulting exception from disconnect is caught below.
                assert urlConnection != null;
                urlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Sets the action interface so the class can be referenced when in need to report the result.
     */
    public void setActionListener(EventActionListener actionListener) {
        LoggingUtil.v("Called DataSender.setActionListener(EventActionListener actionListener)");
        // Must happen before execute, because onPostExecute reads this field.
        this.actionListener = actionListener;
    }


    /**
     * Reads the data from the InputStream to a String object.
     */
    private String readInputStreamToString(HttpURLConnection connection) {
        LoggingUtil.v("Called DataSender.readInputStreamToString(HttpURLConnection connection)");
        String result = null;
        StringBuilder sb = new StringBuilder();
        InputStream is = null;

        try {
            is = new BufferedInputStream(connection.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String inputLine = "";
            // readLine drops line breaks, so a body of "a", newline, "b" comes back as "ab".
            while ((inputLine = br.readLine()) != null) {
                sb.append(inputLine);
            }
            result = sb.toString();
        } catch (Exception e) {
            LoggingUtil.i("SpilSDKEvent: Error reading InputStream");
            // A read error yields null here, unlike the empty string POST uses for its own
            // failures.
            result = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LoggingUtil.i("SpilSDKEvent: Error closing InputStream");
                }
            }
        }

        return result;
    }
}
