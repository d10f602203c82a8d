// Stand-in for the Facebook SDK (sign-in): hands activity results to the SDK part that asked for them.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    /** Reads the activity results; LoginManager.registerCallback sets the login's reader. */
    public interface ResultReader {
        void read(int requestCode, int resultCode, Intent data);
    }

    public ResultReader reader;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        reader.read(requestCode, resultCode, data);
    }
}
