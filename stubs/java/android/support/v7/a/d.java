package android.support.v7.a;

import android.app.Activity;
import android.app.FragmentManager;

/**
 * Stand-in for the support library's activity (the obfuscated name the app extends). It hands on
 * to the framework's Activity; f() is its fragment manager.
 */
public class d extends Activity {
    public FragmentManager f() {
        return getFragmentManager();
    }
}
