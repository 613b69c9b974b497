/*
 * Date picker for a named tag. It opens on the value parsed as "yyyy.MM.dd", or on today when
 * parsing fails, and stores the picked day in pickedDate using the same pattern before notifying
 * the host's NoticeDialogListener. Tag and the initial value survive recreation through
 * onSaveInstanceState.
 */
package com.garlalia.chessstudio;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TaggedDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	String tag;
	String value;
	String pickedDate;
	NoticeDialogListener listener;
	/**
	 * One pattern both parses value and formats pickedDate, so a result passed back in as value
	 * parses to the same day.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

	public static TaggedDatePickerFragment newInstance(String tag, String value) {
		TaggedDatePickerFragment frag = new TaggedDatePickerFragment();
		Bundle args = new Bundle();
		args.putSerializable("tag", tag);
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
		if (savedInstanceState != null) {
			tag = (String) savedInstanceState.getSerializable("tag");
		} else {
			tag = (String) getArguments().getSerializable("tag");
			savedInstanceState = getArguments();
		}
		value = (String) savedInstanceState.getSerializable("value");
		final Calendar c = Calendar.getInstance();
		// Any parse failure, including a null value, is swallowed and leaves c at the current
		// date.
		try {
			c.setTime(dateFormat.parse(value));
		} catch (Exception pe) {
		}
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, the same convention DatePickerDialog expects, so it is
		// passed through unchanged.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {

		// The calendar starts at the current time of day and only the date fields are replaced;
		// the format pattern drops the time anyway.
		final Calendar c2 = Calendar.getInstance();
		c2.set(Calendar.YEAR, year);
		c2.set(Calendar.MONTH, month);
		c2.set(Calendar.DAY_OF_MONTH, day);
		this.pickedDate = dateFormat.format(c2.getTime());

		// Do something with the date chosen by the user
		listener.onDialogConfirmed(TaggedDatePickerFragment.this);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putSerializable("tag", tag);
		// This is the initial value, not pickedDate, so a recreated dialog reopens on the original
		// date.
		outState.putSerializable("value", value);
		super.onSaveInstanceState(outState);

	}

}
