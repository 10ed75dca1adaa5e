/*
 * Builds and shows AlertDialogs on the context given to the constructor, returning the builder
 * that was used. showMessageDialog has one button that closes the dialog. In showActionDialog
 * every way out (either button or cancel) finishes the context as an Activity, and the confirm
 * button first starts the given intent.
 */
package net.galtevan.bluelight.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public class DialogHelper {

    /**
     * Must be an Activity for showActionDialog, whose handlers cast it; any other Context throws
     * ClassCastException there.
     */
    Context context = null;

    public DialogHelper(Context context) {
        this.context = context;
    }

    public AlertDialog.Builder showMessageDialog(String title, String message, String confirmButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message)
                .setPositiveButton(confirmButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // dismiss closes the dialog, and the following cancel also fires
                                // the cancel listener set below.
                                dialog.dismiss();
                                dialog.cancel();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                    }
                });
        if (builder != null) {
            // builder.show() creates and shows a new dialog each time, so calling show on the
            // returned builder opens another copy.
            builder.show();
        }
        return builder;
    }

    public AlertDialog.Builder showActionDialog(String title, String message, String confirmButton,
                                                String cancelButton, final Intent intent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message)
                .setPositiveButton(confirmButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The activity is started before the current one finishes, so the
                                // new screen opens in its place.
                                context.startActivity(intent);
                                ((Activity) context).finish();
                            }
                        })
                .setNegativeButton(cancelButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ((Activity) context).finish();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        ((Activity) context).finish();
                    }
                });
        if (builder != null) {
            builder.show();
        }
        return builder;
    }

}
