// Stand-in for the Android support library's FragmentActivity: a plain framework Activity.
package android.support.v4.app;

import android.app.Activity;

/**
 * Base for activities that use support features; here just the framework Activity.
 */
public class FragmentActivity extends Activity {
}
