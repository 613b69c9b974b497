/*
 * Lets the user choose a new value for a named tag from the pgn_result string array shown in a
 * spinner. The tag, its current value and moves come from the arguments, or after recreation from
 * the state that onSaveInstanceState writes. On confirm, the chosen entry is stored in the public
 * field result and the host, which must implement NoticeDialogListener, is notified with this
 * fragment.
 */
package com.garlalia.chessstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class EditTagDialogFragment extends DialogFragment {

	/**
	 * Holds the chosen spinner entry by the time onDialogConfirmed is called; it stays "" if the
	 * user never confirms.
	 */
	public String result = "";
	String value;
	/**
	 * Carried through both the arguments and the saved state together with tag and value.
	 */
	String moves;
	String tag;
	NoticeDialogListener listener;

	public static EditTagDialogFragment newInstance(String tag, String value, String moves) {
		EditTagDialogFragment frag = new EditTagDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable("tag", tag);
		args.putSerializable("value", value);
		args.putSerializable("moves", moves);
		frag.setArguments(args);
		return frag;
	}

	public EditTagDialogFragment() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation, tag and value come from the saved state; otherwise they come from the
		// arguments, which then also stand in as the bundle that moves is read from.
		if (savedInstanceState != null) {
			tag = (String) savedInstanceState.getSerializable("tag");
			value = (String) savedInstanceState.getSerializable("value");
		} else {
			tag = (String) getArguments().getSerializable("tag");
			value = (String) getArguments().getSerializable("value");
			savedInstanceState = getArguments();
		}
		moves = (String) savedInstanceState.getSerializable("moves");
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.edit_tag_dialog, null);
		final Spinner tagSpinner = (Spinner) view.findViewById(R.id.tagName);
		List<String> theMoves = new ArrayList();

		final ArrayAdapter<CharSequence> tagAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.pgn_result,
				android.R.layout.simple_spinner_item);

		tagAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tagSpinner.setAdapter(tagAdapter);

		// The match is case-insensitive. Each entry is lowercased and trimmed but value is only
		// lowercased, so a value with surrounding spaces matches nothing. A null value throws
		// NullPointerException. When no entry matches, i ends equal to getCount().
		int i = 0;
		for (; i < tagAdapter.getCount(); i++) {
			String thisVal = tagAdapter.getItem(i).toString();
			if (thisVal.toLowerCase().trim().equals(value.toLowerCase())) {
				break;
			}
		}

		// Without a match (an empty or unknown value) the spinner keeps its current selection: a
		// position past the end throws only later, when the spinner lays it out.
		try {
			if (i < tagAdapter.getCount()) tagSpinner.setSelection(i);
		} catch (Exception ex) {
		}
		builder.setView(view).setTitle("Edit " + tag).setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The result is set before the listener is called, so the listener can
						// read it from the fragment.
						result = tagSpinner.getSelectedItem().toString();
						listener.onDialogConfirmed(EditTagDialogFragment.this);
						EditTagDialogFragment.this.getDialog().cancel();
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						EditTagDialogFragment.this.getDialog().cancel();
					}
				});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the three fields so that the restore branch in onCreateDialog finds them after
		// recreation.
		outState.putSerializable("tag", tag);
		outState.putSerializable("value", value);
		outState.putSerializable("moves", moves);
		super.onSaveInstanceState(outState);
	}

}
