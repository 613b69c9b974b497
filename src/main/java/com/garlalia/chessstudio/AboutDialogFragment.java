package com.garlalia.chessstudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * The app's name and version.
 */
public class AboutDialogFragment extends DialogFragment {

	public AboutDialogFragment() {
		super();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String version = "";
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		return new AlertDialog.Builder(getActivity()).setTitle("About")
				.setMessage(getString(R.string.app_name) + " " + version)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
