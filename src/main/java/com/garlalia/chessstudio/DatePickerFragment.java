package com.garlalia.chessstudio;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Picks a date and hands it to the listener in pickedDate, formatted as a four-digit year and
 * two-digit month and day separated by dots.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	String value;
	String pickedDate;
	NoticeDialogListener listener;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

	public static DatePickerFragment newInstance(String value) {
		DatePickerFragment frag = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putSerializable("value", value);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the given date, or the current date if it cannot be parsed, as the default date in the picker
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		value = (String) savedInstanceState.getSerializable("value");
		final Calendar c = Calendar.getInstance();
		try {
			// A null or unparseable value leaves the calendar at the current date.
			c.setTime(dateFormat.parse(value));
		} catch (Exception pe) {
		}
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, which is what DatePickerDialog takes, so no conversion is
		// needed.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {

		// Starts from now, but only the date part reaches the formatted string.
		final Calendar c2 = Calendar.getInstance();
		c2.set(Calendar.YEAR, year);
		c2.set(Calendar.MONTH, month);
		c2.set(Calendar.DAY_OF_MONTH, day);
		this.pickedDate = dateFormat.format(c2.getTime());

		// Do something with the date chosen by the user
		listener.onDialogConfirmed(DatePickerFragment.this);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

	}

}
