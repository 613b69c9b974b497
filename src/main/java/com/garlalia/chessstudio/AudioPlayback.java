/*
 * Picks and positions a soundtrack for playing back a chess game: the user chooses an audio file,
 * and the player is parked at a suggested pause position worked out from the game's move count and
 * playback speed. A chosen file is copied into the app's data folder as tmp/audio, and its name is
 * saved in the "audio_preferences" store so onCreate can reload it later. The static savedPosition
 * and gameKey carry the last position across activity instances, and position is dropped whenever
 * the game key or the file name changes. A 250 ms loop on the handler keeps the seek bar and time
 * label in step with the player until onDestroy stops it.
 */
package com.garlalia.chessstudio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.common.AppUtils;
import com.garlalia.chessstudio.board.Line;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class AudioPlayback extends android.support.v7.app.AppCompatActivity {

	MediaPlayer mediaPlayer;
	SeekBar seekBar = null;
	private Handler handler = new Handler();
	DecimalFormat timeFormat = new DecimalFormat("00");
	TextView pauseText = null, infoText = null, durationText = null;
	ImageView iconView = null;
	TextView fileNameText = null;
	CheckBox lastMoveBox = null, optionBox = null;;
	boolean loaded = false;
	static String NO_FILE_LABEL = "(None)";
	Uri selectedUri = null;
	View fileOptions = null;
	/**
	 * Position in ms to restore on the next load; -1 means none, so the suggested pause position
	 * is used instead. Being static, it outlives this activity.
	 */
	public static int savedPosition = -1;
	public static String gameKey = "";
	boolean addCommentary = false;
	Line mainLine = null;
	PopupWindow infoPopup;
	/**
	 * Milliseconds per move, read from the "playback_speed" setting; computePausePosition
	 * multiplies it by the move count.
	 */
	int playbackSpeed = 1 * 1000;
	AudioManager audioManager = null;
	private static int REQUEST_AUDIO_FILE = 987;
	/**
	 * Length passed in through the "mediaDuration" intent extra; it is only used when commentary
	 * is added.
	 */
	int mediaDuration = 0;
	static String dataDir = "/data/data/com.garlalia.chessstudio/";
	SharedPreferences preferences = null;

	/**
	 * Needs a prepared mediaPlayer with its data source set. Call it after setDataSource and
	 * prepare, as loadAudio and onCreate do.
	 */
	private void initPlayback () {
		// The seek bar works in whole seconds, so every seek from it is multiplied back by 1000.
		int timeInSeconds = mediaPlayer.getDuration() / 1000;
		seekBar.setMax(timeInSeconds);

		try {
			mediaPlayer.start();;
			// A displayed name that differs from the stored pref_fileName marks a newly chosen
			// file, so the old saved position no longer applies.
			if (!fileNameText.getText().toString().equals(preferences.getString("pref_fileName", NO_FILE_LABEL))) {
				savedPosition = -1;
				lastMoveBox.setChecked(true);
			}

			// The player is started, moved and paused so that it rests at the target with playback
			// stopped. The position the player actually reports becomes savedPosition.
			if (savedPosition == -1) {
				mediaPlayer.seekTo (computePausePosition());
				mediaPlayer.pause();
				savedPosition = mediaPlayer.getCurrentPosition();
				lastMoveBox.setChecked(true);
			} else {
				mediaPlayer.seekTo (savedPosition);
				mediaPlayer.pause();
				// The "last move" box stays ticked only while the restored position is exactly the
				// suggested one.
				if (savedPosition != computePausePosition())
					lastMoveBox.setChecked(false);
				else
					lastMoveBox.setChecked(true);
			}
			// Formats the length as mm:ss; for example, 125 s gives "02:05".
			if (!fileNameText.getText().toString().equals(NO_FILE_LABEL)) {
				durationText.setText(timeFormat.format(timeInSeconds / 60)
						+ ":" + timeFormat.format(timeInSeconds % 60));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Pause position in ms: a 4 second lead plus the time needed to play back the moves,
	// capped at the length of the audio
	private int computePausePosition () {
		int pausePosition = 0;
		// Without commentary, each move takes playbackSpeed ms. For example, 30 moves at 1000 ms
		// give 4000 + 30000 = 34000 ms.
		if (!addCommentary)
			pausePosition = 4000 + playbackSpeed * mainLine.getMoves().size();
		else {
			// With commentary, the Line works out the playback time itself, and a larger
			// mediaDuration from the intent replaces the result.
			pausePosition = 4000 + mainLine.getPlaybackTime(playbackSpeed);
			if (mediaDuration > pausePosition)
				pausePosition = mediaDuration;
		}
		if (mediaPlayer != null && pausePosition > mediaPlayer.getDuration())
			pausePosition = mediaPlayer.getDuration();
		
		return pausePosition;
	}

	/**
	 * Opens the file, copies it to tmp/audio for later launches, shows its name and parks the
	 * player. On failure it shows a toast and rethrows.
	 */
	public void loadAudio (Uri selectedUri) throws IOException {
		try {
			// The new player is prepared before the old one is stopped. If setDataSource or
			// prepare throws, the current player is still in place.
			MediaPlayer mPlayer = new MediaPlayer();
			mPlayer.setDataSource(getApplicationContext(), selectedUri);
			mPlayer.prepare();
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = mPlayer;

			// The copy at dataDir/tmp/audio is what onCreate opens when a file name was saved.
			File tmpDir = new File (dataDir + "tmp");
			if (!tmpDir.exists())
				tmpDir.mkdir();
			File tmpFile = new File(dataDir + "tmp/", "audio");
			FileOutputStream os = new FileOutputStream(tmpFile);
			InputStream is = getContentResolver().openInputStream(selectedUri);
			AppUtils.copyStream(is, os);
			// The name must be set before initPlayback, which compares it with the stored
			// pref_fileName.
			fileNameText.setText("" + getDisplayName(selectedUri));
			initPlayback();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Unable to open the selected file", Toast.LENGTH_SHORT).show();
			throw e;
		}
	}

	/**
	 * Uses the provider's DISPLAY_NAME for content URIs and falls back to the last path segment.
	 * For example, "/music/game.mp3" gives "game.mp3".
	 */
	public String getDisplayName (Uri contentUri) {
		String fileName = null;
		if (contentUri.getScheme().equals("content")) {
			Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst())
					fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		if (fileName == null) {
			fileName = contentUri.getPath();
			int cut = fileName.lastIndexOf('/');
			if (cut != -1)
				fileName = fileName.substring(cut + 1);
		}
		return fileName;
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent resultIntent) {
		// Only a successful pick with data loads audio. Errors from loadAudio have already shown a
		// toast, so they are only logged here.
		if (requestCode == REQUEST_AUDIO_FILE && resultCode == RESULT_OK && resultIntent != null) {
			selectedUri = resultIntent.getData();
			try {
				loadAudio (selectedUri);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_playback);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		seekBar = (SeekBar) findViewById(R.id.seek); 
		pauseText = (TextView)findViewById(R.id.mp3_pause);
		lastMoveBox = (CheckBox)findViewById(R.id.lastMove);
		fileNameText = (TextView)findViewById(R.id.file_name);
		durationText = (TextView)findViewById(R.id.duration);
		fileOptions = findViewById(R.id.file_options);
		RadioGroup audioOptions = (RadioGroup)findViewById(R.id.audio_options);

		// The stored "pref_audio" value picks the radio button, and only "select" shows the file
		// options.
		preferences = getSharedPreferences("audio_preferences", Context.MODE_PRIVATE);
		String pref_audio = preferences.getString("pref_audio", "none");
		if (pref_audio.equals("none")) {
			((RadioButton)findViewById(R.id.none)).setChecked(true);
			fileOptions.setVisibility(View.INVISIBLE);
		} else if (pref_audio.equals("classic")) {
			((RadioButton)findViewById(R.id.classic)).setChecked(true);
			fileOptions.setVisibility(View.INVISIBLE);
		}
		else if (pref_audio.equals("select")) {
			((RadioButton)findViewById(R.id.select)).setChecked(true);
			fileOptions.setVisibility(View.VISIBLE);
		}

		mediaPlayer = new MediaPlayer();
		fileNameText.setText(preferences.getString("pref_fileName", NO_FILE_LABEL));
		mainLine = (Line)getIntent().getSerializableExtra("mainline");
		String newGameKey = (String)getIntent().getSerializableExtra("gamekey");
		mediaDuration = (Integer)getIntent().getSerializableExtra("mediaDuration");
		// A different game key means another game, so its position is dropped. A kept position
		// means the player is off the suggested spot, so the box starts unticked.
		if (!newGameKey.equals(gameKey))
			savedPosition = -1;
		if (savedPosition >= 0)
			lastMoveBox.setChecked(false);
		gameKey = newGameKey;

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this); 
		// The speed setting is stored as a string; its default is "1000".
		playbackSpeed = Integer.parseInt(sharedPref.getString("playback_speed", 1*1000+""));
		addCommentary = sharedPref.getBoolean("addCommentary", false);
		try {
			if (!fileNameText.getText().toString().equals(NO_FILE_LABEL)) {
				// Reopens the copy made by loadAudio, but only when a file name other than the
				// "(None)" label was saved.
				mediaPlayer.setDataSource(dataDir + "tmp/audio");
				mediaPlayer.prepare();
				initPlayback();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user seek the player; progress changes made by the update loop
				// are ignored.
				if (mediaPlayer != null && fromUser && ! fileNameText.getText().toString().equals(NO_FILE_LABEL)) {
					if (!mediaPlayer.isPlaying())
						mediaPlayer.start();
					// Progress is in seconds, so it is scaled to ms. Moving away from the
					// suggested spot unticks the box.
					mediaPlayer.seekTo(progress * 1000);
					lastMoveBox.setChecked(false);
				}
			}
		}); 

		// Called on the UI thread, this runs at once and then re-posts itself every 250 ms to keep
		// the bar and time label in step with the player, until onDestroy removes it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() { 
				if (mediaPlayer != null && ! fileNameText.getText().toString().equals(NO_FILE_LABEL)) {
					// Whole seconds, matching the seek bar's range and the mm:ss label.
					int mCurrentPosition = mediaPlayer.getCurrentPosition() / 1000;
					seekBar.setProgress(mCurrentPosition);
					pauseText.setText(timeFormat.format(mCurrentPosition / 60) + ":" + timeFormat.format(mCurrentPosition % 60));
				}
				handler.postDelayed(this, 250); 
			}
		});
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.common_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the 250 ms update loop before the player is released and set to null.
		handler.removeCallbacksAndMessages(null);

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		RadioGroup audioOptions = (RadioGroup)findViewById(R.id.audio_options);
		SharedPreferences settings = getSharedPreferences("audio_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		RadioButton rb = (RadioButton)findViewById(audioOptions.getCheckedRadioButtonId());

		// The checked button's tag ("none", "classic" or "select") is saved, so the next onCreate
		// can restore the choice.
		editor.putString("pref_audio", rb.getTag().toString());
		if (rb.getTag().toString().equals("select") && fileNameText.getText().equals(NO_FILE_LABEL))
			editor.putString("pref_audio", "none");
		// Saving the shown name lets initPlayback tell later whether the file has changed.
		editor.putString("pref_fileName", fileNameText.getText().toString());
		editor.apply();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}	
		else if (id == R.id.action_help) {
			startActivity(new Intent(this, HelpActivity.class));
			return true;
		}
		else if (id == R.id.action_about) {
			(new AboutDialogFragment()).show(getFragmentManager(), "About");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this); 
		// When speed or commentary changed in settings, the suggested pause position changes too.
		// The box is ticked so that resetToDefault moves the player.
		if (Integer.parseInt(sharedPref.getString("playback_speed", 1*1000+"")) != playbackSpeed
		|| sharedPref.getBoolean("addCommentary", false) != addCommentary) {
			playbackSpeed = Integer.parseInt(sharedPref.getString("playback_speed", 1*1000+""));
			addCommentary = sharedPref.getBoolean("addCommentary", false);
			lastMoveBox.setChecked(true);
			System.out.println ("///////////////////////// 88");
			resetToDefault (lastMoveBox);
		}
	}

	/**
	 * Toggles playback. On pause, the position is taken from the seek bar, so it is stored rounded
	 * down to a whole second.
	 */
	public void pauseMusic (View view) {
		if (mediaPlayer != null && !fileNameText.getText().toString().equals(NO_FILE_LABEL)) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				savedPosition = seekBar.getProgress() * 1000;
			} else {
				// Resumes only if the bar position lies before the end of the audio.
				if (seekBar.getProgress() * 1000 < mediaPlayer.getDuration()) {
					mediaPlayer.start();
					mediaPlayer.seekTo(seekBar.getProgress() * 1000);
					lastMoveBox.setChecked(false);
				}
			}
		}
	}

	/**
	 * Acts only when the box has just been ticked. It parks the player at the suggested pause
	 * position and records that as savedPosition.
	 */
	public void resetToDefault (View view) {
		if (!((CheckBox)view).isChecked())
			return;
		if (mediaPlayer != null) {
			if (!mediaPlayer.isPlaying())
				mediaPlayer.start();
			mediaPlayer.seekTo(computePausePosition());
			mediaPlayer.pause();
			savedPosition = mediaPlayer.getCurrentPosition();
		}
	}

	public void selectAudio (View view) {
	 	// The picked URI comes back through onActivityResult under REQUEST_AUDIO_FILE.
	 	Intent audioFileSelectIntent = new Intent(Intent.ACTION_GET_CONTENT);
		audioFileSelectIntent.setType("audio/*"); 
		startActivityForResult(audioFileSelectIntent, REQUEST_AUDIO_FILE);		
	}

	public void selectYourOwn (View view) {
		// Picking "select" shows the file options and opens the picker at once if no file has been
		// chosen yet. Any other button hides them.
		if (((RadioButton)view).isChecked() && view.getTag().equals("select")) {
			fileOptions.setVisibility(View.VISIBLE);
			if (fileNameText.getText().toString().equals(NO_FILE_LABEL))
				selectAudio (null);
		} else {
			fileOptions.setVisibility(View.INVISIBLE);
		}
	}

	public void showInfo (View view) {
		infoPopup = AppUtils.createInfoPopup(this, "The suggested pause position is where the audio will be faded out based on the number of"
				+ " moves in the game and the moves playback speed."
				+ " Select a different suitable position using the Seek Bar.");
		// The popup drops down under the duration label.
		infoPopup.showAsDropDown(durationText, 0, 0);
	}
}
