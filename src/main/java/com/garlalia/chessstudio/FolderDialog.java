/*
 * Adds a folder under a given parent, or edits an existing folder's name and description, by
 * running an Import built by Factory from an XML definition and fed a map of values. A non-null
 * folder argument selects edit mode and a null one selects add mode. Both FolderVO objects travel
 * in the argument bundle and are saved again in onSaveInstanceState, so a recreated dialog finds
 * them. On a non-blank confirm, the host activity, which onAttach requires to implement
 * NoticeDialogListener, gets onDialogConfirmed even when the import throws.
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
import android.widget.EditText;
import android.widget.Toast;

import com.garlalia.chessstudio.vo.FolderVO;

import java.util.HashMap;

import org.evsavex.framework.Factory;
import org.evsavex.framework.Import;

public class FolderDialog extends DialogFragment {
	NoticeDialogListener listener;
	/**
	 * Folder being edited, or null when adding.
	 */
	FolderVO folder = null;
	/**
	 * Folder under which a new folder is created; in edit mode, null marks a top-level folder
	 * whose name can't be changed.
	 */
	FolderVO parent = null;
	String folderName = null;

	public static FolderDialog newInstance(FolderVO folder, FolderVO parent) {
		FolderDialog frag = new FolderDialog();
		Bundle args = new Bundle();
		args.putSerializable("folder", folder);
		args.putSerializable("parent", parent);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Keep the NoticeDialogListener so we can send events to
			// the host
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
		
		// A restored state bundle holds both objects written by onSaveInstanceState; otherwise the
		// arguments are used, and reassigning savedInstanceState lets the parent lookup below read
		// from whichever bundle applies.
		if (savedInstanceState != null) {
			
			folder = (FolderVO) savedInstanceState.getSerializable("folder");
			
		} else {
		
			folder = (FolderVO) getArguments().getSerializable("folder");
			savedInstanceState = getArguments();
			
		}

		parent = (FolderVO) savedInstanceState.getSerializable("parent");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.add_folder_dialog, null);
		final EditText desc = (EditText) v.findViewById(R.id.descMultiLine);
		final EditText folderNameView = (EditText) v.findViewById(R.id.folderName);

		folderNameView.setEnabled(true);

		if (folder != null) {
			
			desc.setText(folder.description);
			folderNameView.setText(folder.name);

			// For a folder without a parent, only the description is editable.
			if (parent == null)
				folderNameView.setEnabled(false);
		}

		// Set the layout for the dialog
		builder.setView(v)
				// Add action buttons
				.setTitle(folder == null ? "Add Folder" : "Edit Folder")
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								folderName = folderNameView.getText().toString()
										.trim();

								// A blank name does nothing: no import runs and the host is not
								// notified.
								if ("".equals(folderName))
									return;

								Factory factory = new Factory();
								if (folder == null) {

									// Add mode needs a non-null parent, whose id links the new
									// folder to it in the datasource.
									Import imp = factory.createImport("/add_folder.xml");
									final HashMap<String, Object> datasource = new HashMap<String, Object>();
									datasource.put("name", folderName);
									datasource.put("desc", desc.getText().toString());
									System.out.println("parent id is " + parent.getId());
									datasource.put("parent", parent.getId());
									imp.setDataSource(datasource);
									try {
										imp.execute();
									} catch (Exception e) {
										// Add failures are shown to the user as a toast on the
										// host activity, which is the listener cast back to
										// Activity.
										Toast.makeText((Activity) listener, e.getMessage(), Toast.LENGTH_LONG).show();
										e.printStackTrace();
									}

								} else {

									Import imp = factory.createImport("/update_folder.xml");
									final HashMap<String, Object> datasource = new HashMap<String, Object>();
									datasource.put("name", folderName);
									datasource.put("desc", desc.getText().toString());
									datasource.put("id", folder.getId());
									imp.setDataSource(datasource);
									try {
										imp.execute();

										// The in-memory FolderVO is updated only after the import
										// succeeds, so a caller holding it sees the new name and
										// description; update failures are only printed.
										folder.setName(folderName);
										folder.setDescription(desc.getText().toString());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								listener.onDialogConfirmed(FolderDialog.this);
								getDialog().cancel();
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getDialog().cancel();
							}
						});
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle data) {
		// Both objects are stored here because onCreateDialog reads them back from this bundle
		// instead of the arguments when the dialog is recreated.
		data.putSerializable("folder", folder);
		data.putSerializable("parent", parent);
		super.onSaveInstanceState(data);
	}
}
