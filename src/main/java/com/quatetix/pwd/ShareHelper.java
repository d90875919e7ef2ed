/*
 * Offers one dialog of share targets for a file URI and builds an ACTION_SEND intent for the
 * chosen target. PDFs are shared by the URI they come with, while an SDF file is first turned into
 * a content URI through FileProvider under the app's package name plus ".provider". Every send
 * intent carries a read grant for the URI. The two app-specific targets address a fixed package
 * and fall back to the generic chooser when no activity in that package handles the intent.
 */
package com.quatetix.pwd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Handles sharing PDF/SDF via Email, WhatsApp, Telegram and general share sheet.
 */
public class ShareHelper {

    /**
     * Package names passed to setPackage so the send intent goes straight to that app.
     */
    private static final String TELEGRAM_PACKAGE = "org.telegram.messenger";
    private static final String WHATSAPP_PACKAGE = "com.whatsapp";

    /**
     * Share a PDF file URI to user-chosen app.
     *
     * Shows a share-picker with options: Any App / Email / WhatsApp / Telegram / Copy URI
     */
    public static void sharePdf(Activity activity, Uri fileUri, String fileName) {
        showShareDialog(activity, fileUri, fileName, "application/pdf");
    }

    public static void shareSdf(Activity activity, File sdfFile, String originalName) {
        // FileProvider throws IllegalArgumentException when the file is outside the paths
        // configured for this authority. The dialog then shows the file's own name, not
        // originalName.
        Uri uri = FileProvider.getUriForFile(
            activity,
            activity.getPackageName() + ".provider",
            sdfFile
        );
        showShareDialog(activity, uri, sdfFile.getName(), "application/octet-stream");
    }

    private static void showShareDialog(Activity activity, Uri uri, String fileName, String mime) {
        String[] options = {
            "Share via Any App",
            "Share via Email",
            "Share via WhatsApp",
            "Share via Telegram",
            "Copy path / URI"
        };

        new AlertDialog.Builder(activity)
            .setTitle("Share: " + fileName)
            .setItems(options, (dialog, which) -> {
                // which is the tapped row's index in options, so these case numbers must stay in
                // step with the order of that array.
                switch (which) {
                    case 0: shareGeneric(activity, uri, fileName, mime); break;
                    case 1: shareEmail(activity, uri, fileName, mime); break;
                    case 2: shareWhatsApp(activity, uri, fileName, mime); break;
                    case 3: shareTelegram(activity, uri, fileName, mime); break;
                    // Copies only the URI string, not the file's contents.
                    case 4: copyToClipboard(activity, uri.toString()); break;
                }
            })
            .show();
    }

    private static void shareGeneric(Activity activity, Uri uri, String fileName, String mime) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Completed Form: " + fileName);
        intent.putExtra(Intent.EXTRA_TEXT, "Please find the completed form attached: " + fileName);
        // The grant lets the receiving app read a content URI it would otherwise have no
        // permission to open.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Wrapping the intent in a chooser shows the app list on every share instead of going to a
        // remembered default.
        activity.startActivity(Intent.createChooser(intent, "Share " + fileName));
    }

    private static void shareEmail(Activity activity, Uri uri, String fileName, String mime) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The rfc822 type narrows the candidates to mail apps, in place of the file's own MIME
        // type.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Completed Form: " + fileName);
        // The body text is fixed; the file name appears only in the subject.
        intent.putExtra(Intent.EXTRA_TEXT,
            "Please find the completed and signed form attached.\n\nSent via QUATETIX PWD.");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "Send Email"));
    }

    private static void shareWhatsApp(Activity activity, Uri uri, String fileName, String mime) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // setPackage limits resolution to that one app, so startActivity throws
        // ActivityNotFoundException when it is not installed or cannot take this intent.
        intent.setPackage(WHATSAPP_PACKAGE);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, "Completed Form: " + fileName);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // WhatsApp not installed → fallback to generic share
            shareGeneric(activity, uri, fileName, mime);
        }
    }

    private static void shareTelegram(Activity activity, Uri uri, String fileName, String mime) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(TELEGRAM_PACKAGE);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, "Completed Form: " + fileName);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Same fallback as the other app-specific target: the generic chooser, which also adds
            // a subject line.
            shareGeneric(activity, uri, fileName, mime);
        }
    }

    private static void copyToClipboard(Activity activity, String text) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null; then nothing is copied and no toast appears.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("File URI", text));
            Toast.makeText(activity, "Copied to clipboard", Toast.LENGTH_SHORT).show();
        }
    }
}
