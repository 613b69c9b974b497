/*
 * Lets the user choose which online games to show by type, by opponent kind and by rated status,
 * using seven checkboxes. The public static flags hold the current choice for the rest of the app.
 * onCreateDialog reloads the flags from the "online_filter_preferences" file and ticks the boxes
 * to match. Confirming copies the boxes back into the flags, saves them, tells the host activity
 * through NoticeDialogListener, and then closes the dialog. Cancelling closes it with no change.
 * The dialog must be built with newInstance, since setTitle reads the title from the arguments,
 * and the host activity must implement the listener.
 */
package com.garlalia.chessstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

/**
 * The dialog fragment class for selecting the online game filters
 */

public class OnlineFilterDialog extends DialogFragment {

    /**
     * All filters start enabled, and stay so until the dialog is first created and reads the
     * stored values.
     */
    public static boolean filterStandard = true;
    public static boolean filterBlitz = true;
    public static boolean filterLightning = true;
    public static boolean filterHuman = true;
    public static boolean filterComputer = true;
    public static boolean filterRated = true;
    public static boolean filterUnrated = true;

    // Use this instance of the interface to deliver action events
    NoticeDialogListener listener;

    /**
     * The title goes into the fragment arguments, which the framework keeps when it recreates the
     * fragment, so the title is not lost when the fragment is rebuilt.
     */
    public static OnlineFilterDialog newInstance(String title) {
        OnlineFilterDialog dialog = new OnlineFilterDialog();
        Bundle args = new Bundle();
        args.putSerializable("title", title);
        dialog.setArguments(args);
        return dialog;
    }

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
        super.onCreate(savedInstanceState);

        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.online_filter, null);

        // Missing keys default to true, so on the first run every box is checked.
        final SharedPreferences settings = getActivity().getSharedPreferences("online_filter_preferences", Context.MODE_PRIVATE);
        filterStandard = settings.getBoolean("pref_standard", true);
        filterBlitz = settings.getBoolean("pref_blitz", true);
        filterLightning = settings.getBoolean("pref_lightning", true);
        filterHuman = settings.getBoolean("pref_human", true);
        filterComputer = settings.getBoolean("pref_computer", true);
        filterRated = settings.getBoolean("pref_rated", true);
        filterUnrated = settings.getBoolean("pref_unrated", true);

        // The boxes are final so that the confirm listener can read their state when it is
        // clicked.
        final CheckBox standardBox = (CheckBox) view.findViewById(R.id.standard);
        standardBox.setChecked(filterStandard);

        final CheckBox blitzBox = (CheckBox) view.findViewById(R.id.blitz);
        blitzBox.setChecked(filterBlitz);

        final CheckBox lightningBox = (CheckBox) view.findViewById(R.id.lightning);
        lightningBox.setChecked(filterLightning);

        final CheckBox humanBox = (CheckBox) view.findViewById(R.id.human);
        humanBox.setChecked(filterHuman);

        final CheckBox computerBox = (CheckBox) view.findViewById(R.id.computer);
        computerBox.setChecked(filterComputer);

        final CheckBox ratedBox = (CheckBox) view.findViewById(R.id.rated);
        ratedBox.setChecked(filterRated);

        final CheckBox unratedBox = (CheckBox) view.findViewById(R.id.unrated);
        unratedBox.setChecked(filterUnrated);

        builder.setView(view)
                .setTitle(getArguments().getSerializable("title").toString())
                // Add action buttons
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The flags are updated before the listener is called, so the host sees
                        // the new choice as soon as onDialogConfirmed runs.
                        filterStandard = standardBox.isChecked();
                        filterBlitz = blitzBox.isChecked();
                        filterLightning = lightningBox.isChecked();

                        filterHuman = humanBox.isChecked();
                        filterComputer = computerBox.isChecked();

                        filterRated = ratedBox.isChecked();
                        filterUnrated = unratedBox.isChecked();

                        // STORE SETTINGS
                        final SharedPreferences settings = getActivity().getSharedPreferences("online_filter_preferences", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = settings.edit();

                        editor.putBoolean("pref_standard",filterStandard);
                        editor.putBoolean("pref_blitz",filterBlitz);
                        editor.putBoolean("pref_lightning",filterLightning);
                        editor.putBoolean("pref_human",filterHuman);
                        editor.putBoolean("pref_computer",filterComputer);
                        editor.putBoolean("pref_rated",filterRated);
                        editor.putBoolean("pref_unrated",filterUnrated);

                        // apply writes to disk in the background, but the stored values and the
                        // static flags already match in memory.
                        editor.apply();

                        listener.onDialogConfirmed(OnlineFilterDialog.this);
                        OnlineFilterDialog.this.getDialog().cancel();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The flags and the preferences are left as they were loaded, so the
                        // previous choice still holds.
                        OnlineFilterDialog.this.getDialog().cancel();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Nothing extra is saved, because the filter state lives in the static flags and the
        // preferences rather than in the bundle.
        super.onSaveInstanceState(savedState);
    }
}
