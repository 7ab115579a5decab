package org.amnezia.awg.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import kotlin.ResultKt;
import kotlin.text.Charsets;

public final class CrashReportDialogFragment extends DialogFragment {
    public final String TAG = "SampleVPN_Crash";

    public final String ENDPOINT = "https://vpn-app.example/api/v1/crash_report";

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        // The report lives in the app's private files directory; the Delete handler rebuilds the
        // same path, so both names must stay equal.
        File file = new File(requireContext().getFilesDir(), "crash_report.txt");

        String str = "";
        // With no file, or on any read error, str stays empty and the send button receives empty
        // text.
        if (file.exists()) {
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), Charsets.UTF_8);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                String text;
                try {
                    text = ResultKt.readText(bufferedReader);
                } catch (Throwable th) {
                    // The reader is closed with the read error attached, then rethrown so the
                    // outer catch handles it.
                    ResultKt.closeFinally(bufferedReader, th);
                    throw th;
                }
                bufferedReader.close();
                str = text;
            } catch (Throwable th2) {
                // an unreadable report leaves the text empty
            }
        }

        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(requireContext());
        AlertController.AlertParams alertParams = (AlertController.AlertParams) materialAlertDialogBuilder.P;
        alertParams.mTitle = "Отчёт о сбое";
        alertParams.mMessage = "Приложение работало некорректно и завершилось аварийно. Нажмите «Отправить отчёт», и он автоматически уйдёт разработчикам. Отчёт содержит техническую информацию об ошибке и логи — без личных данных.";
        // The report text is captured once, when the dialog is built; later file changes are not
        // seen.
        materialAlertDialogBuilder.setPositiveButton("Отправить отчёт", new ActivationDialogFragment$$ExternalSyntheticLambda3(this, 1, str));
        final CrashReportDialogFragment crashReportDialogFragment = this;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                File file2 = new File(crashReportDialogFragment.requireContext().getFilesDir(), "crash_report.txt");
                // A file already gone is not an error; Delete then does nothing.
                if (file2.exists()) {
                    file2.delete();
                }
            }
        };
        AlertController.AlertParams alertParams2 = (AlertController.AlertParams) materialAlertDialogBuilder.P;
        alertParams2.mNegativeButtonText = "Удалить";
        alertParams2.mNegativeButtonListener = onClickListener;
        materialAlertDialogBuilder.setNeutralButton("Позже", new AppListDialogFragment$$ExternalSyntheticLambda1(1));

        return materialAlertDialogBuilder.create();
    }
}
