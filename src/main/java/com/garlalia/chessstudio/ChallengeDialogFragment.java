/*
 * Shows a challenge form with duration, rated and colour spinners plus an increment text field,
 * pre-filled from the static values kept from the last confirmed challenge. On confirm, the chosen
 * values are written back into those static fields and the host activity, which must implement
 * NoticeDialogListener, is notified with this fragment. The choice leaves the dialog only through
 * the static fields. Because they are static, every instance shares them and they last as long as
 * the process does.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

public class ChallengeDialogFragment extends DialogFragment {

	NoticeDialogListener listener;
	Spinner durationSpinner;
	Spinner ratedSpinner;
	Spinner colourSpinner;
	EditText incrementField;

	ArrayAdapter<CharSequence> durationAdapter;
	ArrayAdapter<CharSequence> ratedAdapter;
	ArrayAdapter<CharSequence> colourAdapter;

	/**
	 * These defaults apply only until the first confirm; each confirm overwrites them, so the next
	 * dialog opens showing the previous choice.
	 */
	static String timeValue = "5";
	static String incrementValue = "0";
	/**
	 * After a confirm with "Auto" chosen, this holds "" rather than "Auto", so on the next opening
	 * indexOfValue finds no match and the colour spinner falls back to position 0.
	 */
	static String colourValue = "Auto";
	static String ratedValue = "Rated";

	/**
	 * Linear, case-sensitive exact match over the adapter's entries. It returns the first matching
	 * position, or 0 when nothing matches, so an unknown or empty value selects the first entry
	 * instead of failing.
	 */
	private int indexOfValue(ArrayAdapter<CharSequence> adapter, String value) {
		for (int i = 0; i < adapter.getCount(); i++) {
			String thisVal = adapter.getItem(i).toString();
			if (thisVal.equals(value)) {
				return i;
			}
		}
		return 0;
	}

	public static ChallengeDialogFragment newInstance(String value) {
		ChallengeDialogFragment frag = new ChallengeDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable("title", value);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host is cast once on attach. A host without the interface fails here with a
			// descriptive ClassCastException rather than later, on confirm.
			listener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.challenge, null);
		durationSpinner = (Spinner) view.findViewById(R.id.duration);
		durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> spin, View view, int pos, long id) {

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		ratedSpinner = (Spinner) view.findViewById(R.id.rated);
		colourSpinner = (Spinner) view.findViewById(R.id.colour);
		incrementField = (EditText) view.findViewById(R.id.inc);
		durationAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.duration,
				android.R.layout.simple_spinner_item);
		ratedAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.rated,
				android.R.layout.simple_spinner_item);
		colourAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.coulour,
				android.R.layout.simple_spinner_item);
		durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ratedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		colourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		durationSpinner.setAdapter(durationAdapter);
		colourSpinner.setAdapter(colourAdapter);
		ratedSpinner.setAdapter(ratedAdapter);
		// The selections are applied after setAdapter, because setSelection works on adapter
		// positions and each position is resolved against that spinner's own entries.
		durationSpinner.setSelection(indexOfValue(durationAdapter, timeValue));
		colourSpinner.setSelection(indexOfValue(colourAdapter, colourValue));
		ratedSpinner.setSelection(indexOfValue(ratedAdapter, ratedValue));
		incrementField.setText(incrementValue);
		builder.setView(view).setTitle("Challenge User").setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Positive button: copies every widget value into the static fields before
						// the listener runs, so the listener sees the new choice.
						timeValue = durationSpinner.getSelectedItem().toString();
						// "Auto" is stored as an empty string; any other colour is stored as its
						// spinner text.
						colourValue = colourSpinner.getSelectedItem().toString().equals("Auto") ? ""
								: colourSpinner.getSelectedItem().toString();
						ratedValue = ratedSpinner.getSelectedItem().toString();
						incrementValue = incrementField.getText().toString();
						// A blank or whitespace-only increment becomes "0". Any other text,
						// including non-numeric text, is kept exactly as typed.
						if (incrementValue.trim().equals("")) {
							incrementValue = "0";
						}
						listener.onDialogConfirmed(ChallengeDialogFragment.this);
						ChallengeDialogFragment.this.getDialog().cancel();
					}

				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Negative button: closes the dialog without touching the static fields,
						// so the previous values stay in place.
						ChallengeDialogFragment.this.getDialog().cancel();
					}
				});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
