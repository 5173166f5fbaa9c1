/*
 * Builds a quit-confirmation alert whose title, message and cancel label switch between Japanese
 * and English by the default locale. OK logs a "stop" status and finishes the host activity;
 * cancel only dismisses.
 */
package jp.co.solritec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import jp.co.solritec.QUI.QUILog;
import jp.co.solritec.quattro.R;

/**
 * 終了確認ダイアログ
 */
public class ConfirmDialog extends DialogFragment {

    public @Override
    Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(isJa() ? "確認" : "Confirm");
        builder.setMessage(isJa() ? this.getString(R.string.app_name) + "を終了しますか？" : "Are you sure you want to quit " + this.getString(R.string.app_name) + "?");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                QUILog.getInstance(getActivity()).saveStatusLog("stop");
                getActivity().finish();
            }
        });
        // A null listener means this button just closes the dialog with no other action.
        builder.setNegativeButton(isJa() ? "キャンセル" : "CANCEL", null);

        return builder.create();
    }

    private boolean isJa() {
        // Only exact ja_JP or bare ja match, so a locale such as ja_US gets the English text.
        return Locale.getDefault().equals(Locale.JAPAN) || Locale.getDefault().equals(Locale.JAPANESE);
    }
}
