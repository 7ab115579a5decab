/*
 * Shows a crash-report dialog built from a text file in the app's files directory and offers to
 * send it, delete it, or leave it. The file is read once when the dialog is created, and that text
 * is handed to the send listener, which uploads it on a background thread. The file is the shared
 * state: sending deletes it only after a 2xx response, the delete button removes it at once, and
 * the later button leaves it in place.
 */
package org.amnezia.awg.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

public final class CrashReportDialogFragment extends DialogFragment {
    public final String TAG = "SampleVPN_Crash";

    /**
     * Taken from a system property when one is set, otherwise the built-in default; it is read
     * once, when the fragment is constructed.
     */
    public final String ENDPOINT = System.getProperty("cevikvpn.crash_url", "https://vpn-app.example/api/v1/crash_report");

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        File file = new File(requireContext().getFilesDir(), "crash_report.txt");

        String reportText = "";
        // With no file, or on any read error, reportText stays empty and the send button receives
        // empty text.
        if (file.exists()) {
            try {
                // Decodes the file as UTF-8 and loads the whole report into memory as one string.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charsets.UTF_8), 8192);
                String text;
                try {
                    text = TextStreamsKt.readText(bufferedReader);
                } catch (Throwable th) {
                    // On a read failure the reader is closed with the original throwable kept as
                    // the primary error, then rethrown so the outer catch leaves reportText empty.
                    CloseableKt.closeFinally(bufferedReader, th);
                    throw th;
                }
                // Closing before the assignment means that a failing close also leaves reportText
                // empty.
                bufferedReader.close();
                reportText = text;
            } catch (Throwable e) {
                // an unreadable report leaves the text empty
            }
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle("Отчёт о сбое");
        builder.setMessage("Приложение работало некорректно и завершилось аварийно. Нажмите «Отправить отчёт», и он автоматически уйдёт разработчикам. Отчёт содержит техническую информацию об ошибке и логи — без личных данных.");
        // The listener gets the text captured above, so later changes to the file are not sent.
        builder.setPositiveButton("Отправить отчёт", new SendReportListener(file, reportText));
        builder.setNegativeButton("Удалить", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Rebuilds the same path instead of reusing file; a missing file is skipped and
                // the result of delete is ignored.
                File reportFile = new File(requireContext().getFilesDir(), "crash_report.txt");
                if (reportFile.exists()) {
                    reportFile.delete();
                }
            }
        });
        builder.setNeutralButton("Позже", (dialogInterface, which) -> dialogInterface.dismiss());

        return builder.create();
    }

    /**
     * Posts the report text to ENDPOINT on its own thread (text/plain, UTF-8) and deletes the
     * report file once the server answered 2xx; on any other outcome the file stays for later.
     */
    private final class SendReportListener implements DialogInterface.OnClickListener {
        private final File file;
        private final String text;

        SendReportListener(File file, String text) {
            this.file = file;
            this.text = text;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            final String endpoint = ENDPOINT;
            // The upload runs off the main thread because Android rejects network calls there; the
            // click returns at once and the dialog closes without waiting for the result.
            new Thread(() -> {
                HttpURLConnection connection = null;
                try {
                    byte[] body = text.getBytes(StandardCharsets.UTF_8);
                    connection = (HttpURLConnection) new URL(endpoint).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setDoOutput(true);
                    // Content-Length is the byte count, not the character count: for example,
                    // "héllo" is 6 bytes because é takes two bytes in UTF-8.
                    connection.setFixedLengthStreamingMode(body.length);
                    connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                    // This blocks until the server answers; a connect or read timeout throws into
                    // the catch, so the file is kept.
                    int code = connection.getResponseCode();
                    // For example, 204 deletes the file, while 301 or 500 only logs and keeps it.
                    if (code >= 200 && code < 300) {
                        file.delete();
                    } else {
                        Log.w(TAG, "Отчёт не принят, код " + code);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Не удалось отправить отчёт", e);
                } finally {
                    // This is null when URL parsing or openConnection threw, so there is nothing
                    // to disconnect.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }, "CrashReportSender").start();
        }
    }
}
