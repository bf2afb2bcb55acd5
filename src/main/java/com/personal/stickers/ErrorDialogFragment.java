/*
 * Shows a message from a string resource with a single OK button. When finishActivity is set, any
 * dismissal of the dialog also ends the hosting activity.
 */
package com.personal.stickers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * 错误提示对话框；finishActivity为true时关闭对话框也关闭所在的Activity
 */
public class ErrorDialogFragment extends DialogFragment {
    private static final String MESSAGE = "message";
    private static final String FINISH_ACTIVITY = "finish_activity";

    /**
     * Both values go into the arguments bundle rather than fields, so they come back when the
     * system recreates the fragment from saved state.
     */
    public static ErrorDialogFragment newInstance(int messageResId, boolean finishActivity) {
        final Bundle args = new Bundle();
        args.putInt(MESSAGE, messageResId);
        args.putBoolean(FINISH_ACTIVITY, finishActivity);
        final ErrorDialogFragment dialog = new ErrorDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt(MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // onDismiss runs for OK, back and outside taps alike. The null check covers a dismissal
        // that arrives after the fragment has left its activity.
        if (getArguments().getBoolean(FINISH_ACTIVITY) && getActivity() != null) {
            getActivity().finish();
        }
    }
}
