/*
 * Stand-in for the support library's AppCompatActivity (not served by any registry here): the
 * framework Activity, with the support action bar being the framework one.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
