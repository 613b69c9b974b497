/*
 * Collects the settings for a game offer (duration, colour, rated or not, increment and rating
 * range) and remembers them in two ways. Static fields hold the last confirmed values for the life
 * of the process. A HashMap keyed by duration text, serialized to offers.obj, holds the last
 * OfferVO confirmed for each duration. onCreateDialog loads the map and fills the form from the
 * static fields, and picking a duration refills the other fields from that duration's saved offer.
 * The positive button copies the form into the static fields and a new OfferVO, stores and writes
 * the map, then calls onDialogConfirmed on the host, which onAttach requires to implement
 * NoticeDialogListener.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.garlalia.chessstudio.vo.OfferVO;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class OfferDialog extends DialogFragment
{
	Spinner durationSpinner;
	Spinner ratedSpinner;
	Spinner colourSpinner;
	EditText incrementField;
	EditText eloFromField;
	EditText eloToField;
	CheckBox useFormulaBox;
	ArrayAdapter<CharSequence> durationAdapter;
	ArrayAdapter<CharSequence> ratedAdapter;
	ArrayAdapter<CharSequence> colourAdapter;
	/**
	 * Last confirmed choices, shared by all instances and used to prefill the next dialog; the
	 * initial values here match the defaults substituted for blank fields on confirm.
	 */
	static String colour = "Auto";
	static String time = "5";
	static String increment = "0";
	static String rated = "Rated";
	static String eloFrom = "0000";
	static String eloTo = "9999";
	static boolean useFormula = true;
	/**
	 * Finds the position whose text equals value exactly; any value not in the adapter falls back
	 * to position 0.
	 */
	private int indexOf(ArrayAdapter<CharSequence> spinnerAdapter, String value)
	{
		for(int i = 0; i < spinnerAdapter.getCount(); i++)
		{
			if(spinnerAdapter.getItem(i).toString().equals(value))
				return i;
		}
		
		return 0;
	}
	/**
	 * Maps trimmed duration text to the last OfferVO confirmed with that duration; a later offer
	 * for the same duration replaces the earlier one.
	 */
	static HashMap offers = new HashMap();
	NoticeDialogListener listener;

	public static OfferDialog newInstance(String title)
	{
		OfferDialog frag = new OfferDialog();
		Bundle args = new Bundle();
		args.putSerializable("title", title);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try
		{
			// Keep the NoticeDialogListener so we can send events to
			// the host
			listener = (NoticeDialogListener) activity;
		}
		catch(ClassCastException e)
		{
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// If the file is missing or unreadable, the trace is printed and the map keeps its earlier
		// contents.
		try
		{
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
					getActivity().getFilesDir() + "/offers.obj"));
			offers = (HashMap) ois.readObject();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.seek, null);
		durationSpinner = (Spinner) view.findViewById(R.id.duration);
		durationSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					// This listener uses colourSpinner, the text fields and the adapters, which
					// are assigned further down, so it relies on selection events arriving only
					// after onCreateDialog has set them. When the spinner reports its initial
					// selection, a saved offer for that duration overrides the values filled from
					// the static fields.
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id)
					{
						// Restore the last offer saved for this duration
						OfferVO vo = (OfferVO) offers.get(durationAdapter
								.getItem(pos).toString().trim());

						// With no saved offer for the duration, the other fields keep their
						// current values.
						if(vo != null)
						{
							colourSpinner.setSelection(indexOf(colourAdapter,vo.color));
							ratedSpinner.setSelection(indexOf(ratedAdapter,vo.rated));
							incrementField.setText(vo.increment);
							eloFromField.setText(vo.eloFrom);
							eloToField.setText(vo.eloTo);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{

					}
				});
		ratedSpinner = (Spinner) view.findViewById(R.id.rated);
		colourSpinner = (Spinner) view.findViewById(R.id.colour);
		incrementField = (EditText) view.findViewById(R.id.inc);
		eloFromField = (EditText) view.findViewById(R.id.elo_from);
		eloToField = (EditText) view.findViewById(R.id.elo_to);
		useFormulaBox = (CheckBox)view.findViewById(R.id.useFromula);

		durationAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.duration, android.R.layout.simple_spinner_item);
		ratedAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.rated, android.R.layout.simple_spinner_item);
		colourAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.coulour, android.R.layout.simple_spinner_item);

		durationAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ratedAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		colourAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		durationSpinner.setAdapter(durationAdapter);
		colourSpinner.setAdapter(colourAdapter);
		ratedSpinner.setAdapter(ratedAdapter);

		// Selections are matched by text, so a stored value not found in the resource arrays
		// selects position 0.
		durationSpinner.setSelection(indexOf(durationAdapter,time));
		colourSpinner.setSelection(indexOf(colourAdapter,colour));
		ratedSpinner.setSelection(indexOf(ratedAdapter,rated));
		incrementField.setText(increment);
		eloFromField.setText(eloFrom);
		eloToField.setText(eloTo);

		// Set the layout for the dialog
		builder.setView(view)
				// Add action buttons
				.setTitle("Play")
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								time = durationSpinner.getSelectedItem()
										.toString().trim();
								
								// Choosing Auto stores an empty colour in both the static field
								// and the OfferVO, so the next dialog's lookup for it falls back
								// to position 0.
								colour = colourSpinner.getSelectedItem().toString().equals("Auto") ? "" : 
									    colourSpinner.getSelectedItem().toString();
								
								rated = ratedSpinner.getSelectedItem().toString();
								increment = incrementField.getText().toString();
								
								// Blank fields fall back to defaults of increment 0, lower rating
								// 0000 and upper rating 9999; for example, an empty upper field
								// with 1200 in the lower one gives a range of 1200 to 9999.
								if(increment.trim().equals(""))
									increment = "0";
								
								eloFrom = eloFromField.getText().toString();
								
								if(eloFrom.trim().equals(""))
									eloFrom = "0000";
								
								eloTo = eloToField.getText().toString();
								
								if(eloTo.trim().equals(""))
									eloTo = "9999";
								
								useFormula = useFormulaBox.isChecked();

								OfferVO vo = new OfferVO();
								vo.setColor(colour);
								vo.setTime(time);
								vo.setIncrement(increment);
								vo.setEloFrom(eloFrom);
								vo.setEloTo(eloTo);
								vo.setRated(rated);

								// Keyed by the trimmed duration text, the same key the duration
								// listener uses for its lookup.
								offers.put(time, vo);

								ObjectOutputStream oos = null;

								try
								{
									// The whole map is rewritten on each confirm; write errors are
									// only printed and the host is still notified.
									oos = new ObjectOutputStream(
											new FileOutputStream(
													getActivity()
															.getFilesDir()
															+ "/offers.obj"));
									oos.writeObject(offers);
									oos.flush();

								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
								finally
								{
									try
									{
										oos.close();
									}
									catch(Exception ex2)
									{
									}
								}

								listener.onDialogConfirmed(OfferDialog.this);
								getDialog().cancel();
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								getDialog().cancel();
							}
						});
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle data)
	{
		super.onSaveInstanceState(data);
	}
}
