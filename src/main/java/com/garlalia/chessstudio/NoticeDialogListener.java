/*
 * Callback that the dialog fragments invoke with themselves when the user confirms, so the host
 * can read the result fields from the fragment it receives.
 */
package com.garlalia.chessstudio;

import android.app.DialogFragment;

/**
 * The Interface NoticeDialogListener.
 */
public interface NoticeDialogListener {
	public void onDialogConfirmed(DialogFragment dialog);
}
