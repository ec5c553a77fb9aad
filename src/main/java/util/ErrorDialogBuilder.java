/*
 * Presets the system alert icon on an AlertDialog.Builder; callers add the title, message and
 * buttons as usual.
 */
package util;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds the alert dialogs that report errors to the user.
 */
public class ErrorDialogBuilder extends AlertDialog.Builder {
    public ErrorDialogBuilder(Context context) {
        super(context);
        setIcon(android.R.drawable.ic_dialog_alert);
    }
}
