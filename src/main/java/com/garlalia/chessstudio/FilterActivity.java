/*
 * Collects game-search criteria from text fields, spinners and check boxes and hands them to
 * FolderActivity as a map. The static searchParams map outlives each instance: onCreate fills the
 * widgets from it, and the done menu item replaces it with a fresh map built from what the user
 * entered. Date fields are filled through DatePickerFragment dialogs whose tags route the result
 * back in onDialogConfirmed. A move sequence comes from ChessActivity through startPos and
 * onActivityResult with request code 1. The opening, event and site spinner lists are loaded from
 * an Export definition before the layout is set.
 */
package com.garlalia.chessstudio;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.evsavex.framework.Export;
import org.evsavex.framework.Factory;

public class FilterActivity extends android.support.v7.app.AppCompatActivity implements NoticeDialogListener {

	/**
	 * Shared by all instances and kept after finish(), so reopening the screen shows the last
	 * submitted filter. Values are Strings, except openning_id, site_id and event_id, which are
	 * Longs holding spinner positions.
	 */
	static HashMap searchParams = new HashMap();
	
	List items = null; 
	Export export = null;
	
	EditText dateFromInput;
	EditText dateToInput;
	EditText opponentInput;
	EditText playerInput;
	EditText eloFromInput;
	EditText eloToInput;
	Spinner openingSpinner;
	Spinner eventSpinner;
	Spinner siteSpinner;
	Spinner resultSpinner;
	CheckBox oppositeCastlingCheckBox;
	CheckBox specificMoveSequenceCheckBox;
	CheckBox promotionMinorPieceCheckBox;
	CheckBox commentaryCheckBox;
	 
	/**
	 * Static field, rebound to the current layout's view in every onCreate; it holds the move
	 * sequence text that onSaveInstanceState saves and the done item submits as move_sequence.
	 */
	static TextView moveSequenceText;
	
	@Override
	public void onDialogConfirmed(DialogFragment dialog) {
		// The tag set when the picker was shown decides the target: "picker1" fills the from date,
		// and any other tag fills the to date. The dialog must be a DatePickerFragment for the
		// cast below.
		EditText input=(dialog.getTag().equals("picker1")?dateFromInput:dateToInput);
		input.setText(((DatePickerFragment) dialog).pickedDate);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one startPos uses when opening ChessActivity. A result without
		// data leaves the current sequence and check box untouched.
		if (requestCode == 1 && data != null) {
			String line = (String) data.getSerializableExtra("line");
			moveSequenceText.setText(line);
			// A non-empty line ticks the move-sequence box; null or empty unticks it and clears
			// the text, so the box and the text stay in step.
			if(line != null && !line.equals(""))
				specificMoveSequenceCheckBox.setChecked(true);
			else{
				specificMoveSequenceCheckBox.setChecked(false);
				moveSequenceText.setText("");
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A local Export, separate from the field of the same name. If execute throws, the trace
		// is printed and the record lookups below still run.
		Export export=new Factory().createExport("/opening_event_site_list.xml");
		try {
			export.execute(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// These three lists back the opening, event and site spinners; positions in them are what
		// gets stored as openning_id, event_id and site_id.
		List openings = export.getRecord("opening").getFetchedData();
		List events = export.getRecord("event").getFetchedData();
		List sites = export.getRecord("site").getFetchedData();

		setContentView(R.layout.filter_dialog);
		Toolbar toolbar = findViewById(R.id.mtoolbar);
		setSupportActionBar(toolbar);
		android.support.v7.app.ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeAsUpIndicator(R.drawable.ic_back);
		// Loaded from the app assets and applied only to the move sequence text.
		Typeface chessFont = Typeface.createFromAsset(getAssets(), "fonts/FIG-TN-1.otf");
		moveSequenceText = (TextView) this.findViewById(R.id.line );
		moveSequenceText.setTypeface(chessFont);
		
		dateFromInput = (EditText)this.findViewById(R.id.dateFrom);
		dateToInput = (EditText)this.findViewById(R.id.dateTo);
		opponentInput = (EditText)this.findViewById(R.id.oponent);
		playerInput = (EditText)this.findViewById(R.id.player);
		eloFromInput = (EditText)this.findViewById(R.id.eloFrom);
		eloToInput = (EditText)this.findViewById(R.id.eloTo);
		openingSpinner = (Spinner)this.findViewById(R.id.opening_spinner);
		eventSpinner = (Spinner)this.findViewById(R.id.event_spinner);
		siteSpinner = (Spinner)this.findViewById(R.id.site_spinner);
		resultSpinner = (Spinner)this.findViewById(R.id.result_spinner);
		oppositeCastlingCheckBox = (CheckBox)this.findViewById(R.id.opposite_castling_checkbox);
		promotionMinorPieceCheckBox = (CheckBox)this.findViewById(R.id.promotion_minor_piece);
		commentaryCheckBox = (CheckBox)this.findViewById(R.id.show_commentary_checkbox);
		specificMoveSequenceCheckBox = (CheckBox)this.findViewById(R.id.specific_move_sequence);
		
		ArrayAdapter openingAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, openings);
		ArrayAdapter eventAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, events);
		ArrayAdapter siteAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, sites);
		ArrayAdapter sortbyAdapter= ArrayAdapter.createFromResource(this, R.array.sortby_array, android.R.layout.simple_spinner_item);
		ArrayAdapter resultAdapter= ArrayAdapter.createFromResource(this, R.array.result, android.R.layout.simple_spinner_item);
		sortbyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		resultAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		resultSpinner.setAdapter(resultAdapter);
		
		openingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		eventAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		siteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		openingSpinner.setAdapter(openingAdapter);
		eventSpinner.setAdapter(eventAdapter);
		siteSpinner.setAdapter(siteAdapter);
		
		// Restores the text fields from the last submitted filter. A key that was never set gives
		// null, which a TextView shows as empty.
		opponentInput.setText((String)searchParams.get("oponent"));
		dateFromInput.setText((String)searchParams.get("date"));
		dateToInput.setText((String)searchParams.get("dateTo"));
		eloFromInput.setText((String)searchParams.get("oponent_elo"));
		eloToInput.setText((String)searchParams.get("oponent_elo2"));
		playerInput.setText((String)searchParams.get("me"));
		moveSequenceText.setText((String)searchParams.get("move_sequence"));
		// After a configuration change, the saved text wins over searchParams. It was stored with
		// putString, and a String reads back through getSerializable.
		if(savedInstanceState!=null) moveSequenceText.setText((String)savedInstanceState.getSerializable("move_sequence"));
		// Runs after the spinner adapters are attached, because it selects spinner positions from
		// the stored ids.
		updateUICheckBoxes();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.filter_menu, menu);
		return true;
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		// Builds a fresh map so that criteria left empty this time do not carry over from an
		// earlier search. An empty field, or a spinner entry whose text is empty, adds no key.
		if (id == R.id.action_done) {
			searchParams = new HashMap();
			if(!"".equals(opponentInput.getText().toString()))searchParams.put("oponent", opponentInput.getText().toString());
			if(!"".equals(dateFromInput.getText().toString()))searchParams.put("date", dateFromInput.getText().toString());
			if(!"".equals(dateToInput.getText().toString()))searchParams.put("dateTo", dateToInput.getText().toString());
			if(!"".equals(openingSpinner.getSelectedItem().toString())){
				searchParams.put("openning", openingSpinner.getSelectedItem().toString());
				// For an ArrayAdapter the item id is the position, so this Long can be fed back to
				// setSelection in updateUICheckBoxes; for example, the third opening in the list
				// is stored as 2.
				searchParams.put("openning_id", new Long(openingSpinner.getSelectedItemId()));
			}
			if(!"".equals(eloFromInput.getText().toString()))searchParams.put("oponent_elo", eloFromInput.getText().toString());
			if(!"".equals(eloToInput.getText().toString()))searchParams.put("oponent_elo2", eloToInput.getText().toString());
			if(!"".equals(siteSpinner.getSelectedItem().toString())){
				searchParams.put("site", siteSpinner.getSelectedItem().toString());
				searchParams.put("site_id", new Long(siteSpinner.getSelectedItemId()));
			}
			if(!"".equals(eventSpinner.getSelectedItem().toString())){
				searchParams.put("event", eventSpinner.getSelectedItem().toString());
				searchParams.put("event_id", new Long(eventSpinner.getSelectedItemId()));
			}
			if(!"".equals(playerInput.getText().toString()))searchParams.put("me", playerInput.getText().toString());
			// The sequence is trimmed and stored only while its check box is ticked, even if text
			// is present.
			if(specificMoveSequenceCheckBox.isChecked()){
				if(specificMoveSequenceCheckBox.isChecked()){//sanity check
					searchParams.put("move_sequence", moveSequenceText.getText().toString().trim());
				}
			}
			if(oppositeCastlingCheckBox.isChecked())searchParams.put("opposite_side_castling", "yes");
			if(promotionMinorPieceCheckBox.isChecked())searchParams.put("promotion_minor_piece", "yes");
			if(commentaryCheckBox.isChecked())searchParams.put("games_with_audio_commentary", "yes");
			if(!"".equals(resultSpinner.getSelectedItem().toString()))searchParams.put("result", resultSpinner.getSelectedItem().toString());
			// Only a non-empty map opens FolderActivity, carrying the map, the folder this screen
			// was given, and the action "filter". With no criteria the screen just closes.
			if(!searchParams.equals(new HashMap())){//only when some filter is set
				Intent intent = new Intent(this, FolderActivity.class); 
				intent.putExtra("params", searchParams);
				intent.putExtra("folder", getIntent().getSerializableExtra("folder"));
				intent.setAction("filter");
				startActivity(intent);
			}
			// There is no return after finish(), so control continues through the checks below and
			// ends in super.onOptionsItemSelected.
			finish();
		}
		// Clears the shared map as well as the widgets, so a later visit also starts empty. The
		// opening, site and event spinners go back to position 0.
		if (id == R.id.action_clear) { 
			searchParams = new HashMap();
			opponentInput.setText("");
			dateFromInput.setText("");
			dateToInput.setText("");
			eloFromInput.setText("");
			eloToInput.setText("");
			playerInput.setText("");
			moveSequenceText.setText("");
			openingSpinner.setSelection(0);
			siteSpinner.setSelection(0);
			eventSpinner.setSelection(0);
			specificMoveSequenceCheckBox.setChecked(false);
			oppositeCastlingCheckBox.setChecked(false);
			promotionMinorPieceCheckBox.setChecked(false);
			commentaryCheckBox.setChecked(false);
			
			return true;
		} else if (id == R.id.action_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			return true;
		} else if (id == R.id.action_help) {
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			return true;
		} else if (id == R.id.action_about) {
			AboutDialogFragment about = new AboutDialogFragment();
			about.show(getFragmentManager(), "About");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the move sequence is saved here; onCreate reads it back under the same key.
		savedInstanceState.putString("move_sequence", moveSequenceText.getText().toString());
		super.onSaveInstanceState(savedInstanceState);
    }	 
    
	/**
	 * Called from the layout. The current text is handed to DatePickerFragment.newInstance, and
	 * the tag "picker1" routes the picked date back to the from field.
	 */
	public void showDatePicker1Dialog(View view) {
		String currentDate=dateFromInput.getText().toString();
		DialogFragment picker=DatePickerFragment.newInstance(currentDate);
		picker.show(getFragmentManager(), "picker1");
	}

	/**
	 * Same as the first picker, except that the tag "picker2" sends the result to the to-date
	 * field.
	 */
	public void showDatePicker2Dialog(View view) {
		String currentDate=dateToInput.getText().toString();
		DialogFragment picker=DatePickerFragment.newInstance(currentDate);
		picker.show(getFragmentManager(), "picker2");
	}

	/**
	 * From the check box, ChessActivity opens only when the box has just been ticked and no
	 * sequence exists yet. Unticking it, or ticking it with text already present, does nothing
	 * here. Any other view always opens ChessActivity, whose result arrives in onActivityResult
	 * under request code 1.
	 */
	public void startPos(View view) {
		if(view instanceof CheckBox){
			if(!((CheckBox) view).isChecked() || !moveSequenceText.getText().toString().equals("")){
				return;
			}
		}
		Intent intent = new Intent(this, ChessActivity.class);
		intent.putExtra("search", "search");
		this.startActivityForResult(intent, 1);
	}
	
	 /**
	  * Sets the check boxes from "yes" flags and the spinners from stored positions, so it must
	  * run after the adapters are attached.
	  */
	 private void updateUICheckBoxes() {
			commentaryCheckBox.setChecked("yes".equals(searchParams.get("games_with_audio_commentary")));
			oppositeCastlingCheckBox.setChecked("yes".equals(searchParams.get("opposite_side_castling")));
			promotionMinorPieceCheckBox.setChecked("yes".equals(searchParams.get("promotion_minor_piece")));
			// A missing id makes intValue fail on null. The exception is caught, so the spinner
			// keeps its default. Only this block prints the trace; the two below are silent.
			try{
				openingSpinner.setSelection(((Long)searchParams.get("openning_id")).intValue());
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				siteSpinner.setSelection(((Long)searchParams.get("site_id")).intValue());
			}catch (Exception e) {
			}
			try{
				eventSpinner.setSelection(((Long)searchParams.get("event_id")).intValue());
			}catch (Exception e) {
			}
			// Ticked whenever the key exists, whatever its text.
			specificMoveSequenceCheckBox.setChecked(searchParams.get("move_sequence")!=null);
	    }

}
