/*
 * Asks for confirmation and, on OK, hands the request code and extra back to the host activity's
 * onDialogConfirm. Both values travel in the arguments bundle, so they survive recreation of the
 * fragment. Cancel only closes the dialog.
 */
package com.personal.stickers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * 确认对话框：显示requestCode对应的文字，确认时把requestCode和extra交给所在的Activity
 */
public class StickerDialog extends DialogFragment {
    private static final String REQUEST_CODE = "request_code";
    private static final String EXTRA = "extra";

    public interface OnConfirmListener {
        void onDialogConfirm(int requestCode, String extra);
    }

    public static StickerDialog newInstance(int requestCode, String extra) {
        final Bundle args = new Bundle();
        args.putInt(REQUEST_CODE, requestCode);
        args.putString(EXTRA, extra);
        final StickerDialog dialog = new StickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int requestCode = getArguments().getInt(REQUEST_CODE);
        final String extra = getArguments().getString(EXTRA);
        return new AlertDialog.Builder(getActivity())
                .setMessage(requestCode)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnConfirmListener) getActivity()).onDialogConfirm(requestCode, extra);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
