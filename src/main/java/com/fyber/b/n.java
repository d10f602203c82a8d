package com.fyber.b;

import android.support.annotation.NonNull;

import com.fyber.utils.FyberLogger;
import com.fyber.utils.k;
import com.fyber.utils.t;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Represents a network operation.
 *
 * @param <V> The object type returned by the network operation.
 */
public abstract class n<V> implements Runnable, Callable<V> {

    /**
     * Request whose f() supplies the URL sent by b().
     */
    protected t d_2;
    /**
     * When true, call() turns an IOException into the value from a(IOException); when false it
     * lets the exception reach the caller.
     */
    protected boolean c_2 = true;

    protected n(@NonNull t request) {
        this.d_2 = request;
    }

    @Override
    public void run() {
        // run() has no return value, so the result is dropped and an IOException is logged and
        // passed to a(IOException) whatever c_2 holds.
        try {
            b();
        } catch (IOException ioe) {
            FyberLogger.e(e(), "An error occurred", ioe);
            a(ioe);
        }
    }

    @Override
    public V call() throws Exception {
        // Exceptions other than IOException are never caught here and always reach the caller.
        V result;
        if (this.c_2) {
            try {
                result = b();
            } catch (IOException ioe) {
                FyberLogger.e(e(), "An error occurred", ioe);
                result = a(ioe);
            }
        } else {
            result = b();
        }
        return result;
    }

    /**
     * Executes the request and parses the response.
     *
     * @return The result of the operation.
     * @throws IOException If any error occurs during the request execution or while parsing the result.
     */
    private V b() throws IOException {
        // Stays null when a() vetoes the request, so callers get null without any network call.
        V result = null;
        if (a()) {
            String url = this.d_2.f();
            FyberLogger.d(e(), "sending request to " + url);
            k response = k.b(url).a();
            result = a(response);
        }
        return result;
    }

    /**
     * Defines if the request should be sent.
     *
     * @return {@code true} if the request should be sent, otherwise {@code false}.
     */
    protected boolean a() {
        return true;
    }

    /**
     * Parses the response.
     *
     * @param response The response of the request.
     * @return The result of the operation.
     * @throws IOException If any error occurs.
     */
    protected abstract V a(k response) throws IOException;

    /**
     * Called after an error on the operation occurs.
     *
     * @param exception The raised exception.
     * @return The object that will be returned by the {@code call} method. Only when
     * {@link #c_2} is set to {@code true}
     */
    protected abstract V a(IOException exception);

    /**
     * Gets the log tag.
     *
     * @return The log tag.
     */
    protected abstract String e();
}
