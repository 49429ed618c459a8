/*
 * On the first call after install, or after app data is cleared, shows a long toast and a dialog
 * with a fixed title and message. It then writes a flag to the "Modded" private preferences so
 * that later calls do nothing. The dialog's neutral button opens a web address through an app
 * chooser, and the positive button has no listener, so it just closes the dialog.
 */
package com.cyretix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

public class Fuck {
    static private String MESSAGE = "FOR MODSITE.EXAMPLE";
    static private String BUTTON_TEXT = "Закрыть";

    public static void ModInfo(Activity context) {
        // The key is missing on a fresh install, so the default of true lets only the first call
        // through.
        boolean isFirstStart = context.getSharedPreferences("Modded", context.MODE_PRIVATE).getBoolean("by SampleModder", true);
        if (isFirstStart) {
            Toast.makeText(context, MESSAGE, Toast.LENGTH_LONG).show();
            // The flag is saved before the dialog is built, so an exception while building or
            // showing it still stops the dialog from appearing again.
            context.getSharedPreferences("Modded", context.MODE_PRIVATE).edit().putBoolean("by SampleModder", false).apply();
            String message = "Rebuild by SampleModder";
            Spanned myMessage = Html.fromHtml(message);
            AlertDialog.Builder ADB = new AlertDialog.Builder(context);
            ADB.setTitle(MESSAGE);
            ADB.setMessage(myMessage);
            // With cancelable off, Back and taps outside the dialog don't close it, so only a
            // button can.
            ADB.setCancelable(false);
            ADB.setPositiveButton(BUTTON_TEXT, null);
            ADB.setNeutralButton("Посетить сайт", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse("https://modsite.example");
                    Intent pda = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(Intent.createChooser(pda, "Welcome!"));
                }
            });
            AlertDialog alert = ADB.create();
            alert.show();
            // The message view can only be found after show(), because the dialog's views are
            // created then; LinkMovementMethod makes links in the HTML-parsed message tappable.
            TextView msgText = alert.findViewById(android.R.id.message);
            msgText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
