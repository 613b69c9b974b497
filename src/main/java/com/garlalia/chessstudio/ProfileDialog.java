/*
 * Shows a single-line text field prefilled from the "user" argument. Only OK stores the trimmed
 * text in the static user field and then calls the attached activity's onDialogConfirmed.
 */
package com.garlalia.chessstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Asks for a user name whose profile is looked up. On confirm the name is left in user and the
 * host (a NoticeDialogListener) sends the request.
 */
public class ProfileDialog extends DialogFragment {
	/**
	 * Static, so the last confirmed name is shared by every instance and outlives the fragment.
	 */
	static String user = "";
	NoticeDialogListener listener;

	public static ProfileDialog newInstance(String user) {
		ProfileDialog frag = new ProfileDialog();
		Bundle args = new Bundle();
		// Kept in the arguments bundle so the prefill survives the fragment being recreated.
		args.putString("user", user);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			// Fails at attach time, naming the activity, rather than later when OK is pressed.
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText input = new EditText(getActivity());
		input.setSingleLine();
		input.setText(getArguments().getString("user"));
		return new AlertDialog.Builder(getActivity()).setTitle("User Profile").setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Stored before the listener call so onDialogConfirmed sees the new name;
						// Cancel leaves user unchanged.
						user = input.getText().toString().trim();
						listener.onDialogConfirmed(ProfileDialog.this);
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
	}
}
