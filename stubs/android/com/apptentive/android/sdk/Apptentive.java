// Stand-in for com.apptentive.android.sdk.Apptentive (Apptentive feedback SDK): no rating prompt
// is shown; the message center is a plain message box whose sent messages are kept in memory and
// sent nowhere.
package com.apptentive.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Apptentive {

    private static final List<String> sentMessages = new ArrayList<String>();

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    /** No interaction is configured, so nothing is shown. */
    public static boolean engage(Activity activity, String event) {
        return false;
    }

    /** A box to write a message in; Send keeps a non-blank message in memory. */
    public static void showMessageCenter(final Activity activity) {
        final EditText message = new EditText(activity);
        message.setHint("Your message");
        new AlertDialog.Builder(activity)
                .setTitle("Feedback")
                .setView(message)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = message.getText().toString().trim();
                        if (text.length() > 0) {
                            sentMessages.add(text);
                            Toast.makeText(activity, "Thanks for your message.", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
