package android.support.v4.a;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * Stand-in for the support library's dialog fragment (the obfuscated name BaseDialog extends). It
 * hands on to the framework's DialogFragment under the short names the app calls.
 */
public class l extends DialogFragment {
    /** The dialog. */
    public Dialog a() {
        return getDialog();
    }

    /** Called on create. */
    public void a(Bundle savedState) {
    }

    /** Makes the dialog. */
    public Dialog c(Bundle savedState) {
        return super.onCreateDialog(savedState);
    }

    /** Called on start. */
    public void d() {
    }

    /** The activity. */
    public Activity h() {
        return getActivity();
    }

    /** Shows the dialog. */
    public void a(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        a(savedState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        return c(savedState);
    }

    @Override
    public void onStart() {
        super.onStart();
        d();
    }
}
