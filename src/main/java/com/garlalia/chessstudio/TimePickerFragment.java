package com.garlalia.chessstudio;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Set from the host activity in onAttach, so the host must implement NoticeDialogListener.
     */
    NoticeDialogListener listener;
	
	String tag;
	String value;
    String time;

	/**
	 * timeFilter is the starting time as "HH:mm:ss"; both strings are kept in the arguments.
	 */
	public static TimePickerFragment newInstance(String tag, String timeFilter) {
		TimePickerFragment f = new TimePickerFragment();
		Bundle args = new Bundle();
		args.putSerializable("tag", tag);
		args.putSerializable("value", timeFilter);
		f.setArguments(args);
	
		return f;
	}
	    
    /**
     * Used for both parsing and formatting; the fixed date part only pads a time to this full
     * pattern.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	
    // Override the Fragment.onAttach() method to instantiate the NoticeDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            listener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }	    

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation, tag and value come from the saved state. On first show, the arguments
        // are read in its place.
        if (savedInstanceState != null) {
        	tag = (String) savedInstanceState.getSerializable("tag");
        } else {
        	tag = (String) this.getArguments().getSerializable("tag");
            savedInstanceState = this.getArguments();
        }

        value = (String) savedInstanceState.getSerializable("value");

        // Start from the given time, or the current time if it can't be parsed
        final Calendar c = Calendar.getInstance();
        try {
			// For example, value "14:30:00" becomes "2000.01.01 14:30:00", which opens the picker
			// at 14:30. A null or unparsable value keeps the current time.
			c.setTime(timeFormat.parse("2000.01.01 " + value));
		} catch (Exception e) {
		}
        
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("tag", tag);
        outState.putSerializable("value", value);
        super.onSaveInstanceState(outState);
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Keep only the HH:mm:ss part of the chosen time and notify the listener
    	Calendar c = Calendar.getInstance();
    	c.set(Calendar.HOUR_OF_DAY, hourOfDay); 
    	c.set(Calendar.MINUTE, minute);
    	c.set(Calendar.SECOND, 0);
    	String time = timeFormat.format(c.getTime());
        // The formatted text is 19 characters long. Dropping the first 11 (the date and the space)
        // leaves "HH:mm:ss" with seconds always "00", for example "09:05:00".
        this.time = time.substring(11);
    	// The listener reads the chosen time from this fragment's time field.
    	listener.onDialogConfirmed(this);
    }
}
