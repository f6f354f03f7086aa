/*
 * Stand-in for the support library's FragmentActivity: the base of the app's screens, handing the
 * object a screen keeps across a configuration change through onRetainCustomNonConfigurationInstance.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
