/*
 * Lets the user add or edit one saved login for a chess site. The whole list of accounts lives in
 * a static list that is serialized to accounts.obj in the app's files directory. newInstance
 * stores the index of the account to edit, or a negative value for a new one, in the arguments.
 * onCreateDialog reloads the list from disk and fills the form, and the positive button builds an
 * AccountVO, applies the default-account rules, writes the list back and calls onDialogConfirmed
 * on the host activity, which onAttach requires to implement NoticeDialogListener.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.garlalia.chessstudio.vo.AccountVO;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class AccountDialog extends DialogFragment 
{
	NoticeDialogListener listener;
	Spinner siteSpinner;
	EditText userField;
	EditText passwordField;
	CheckBox defaultCheckBox;
	/**
	 * Shared by every instance of the dialog; when the file can't be read it keeps whatever it
	 * held before, which is empty on first use in the process.
	 */
	static ArrayList<AccountVO> accounts = new ArrayList<AccountVO>();
	ArrayAdapter<CharSequence> siteAdapter;
	
	/**
	 * Index into accounts of the entry being edited; a negative value means a new account is being
	 * added.
	 */
	int accountIndex = -1;
	
	public static AccountDialog newInstance(int account) 
	{
		AccountDialog frag = new AccountDialog();
		Bundle args = new Bundle();
		args.putInt("account", account);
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
		catch (ClassCastException e) 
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
		
		// Reading happens before the form is filled so that accountIndex refers to the freshly
		// loaded list; a missing or unreadable file only prints the stack trace.
		try
		{
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(getActivity().getFilesDir() + "/accounts.obj"));
			accounts = (ArrayList)ois.readObject();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.account, null);
		siteSpinner = (Spinner)view.findViewById(R.id.site);
		userField = (EditText)view.findViewById(R.id.user);
		passwordField = (EditText)view.findViewById(R.id.password);
		defaultCheckBox = (CheckBox)view.findViewById(R.id.isdefault);
		
		siteAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.supported_sites, android.R.layout.simple_spinner_item);
		siteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		siteSpinner.setAdapter(siteAdapter);
		siteSpinner.setSelection(0);
		
		accountIndex = getArguments().getInt("account");
		
		// Editing requires accountIndex to be a valid position in the loaded list. The spinner
		// stays on position 0 for freechess.org and moves to position 1 for any other site.
		if(accountIndex >= 0)
		{
			userField.setText(accounts.get(accountIndex).getUser());
			passwordField.setText(accounts.get(accountIndex).getPassword());
			defaultCheckBox.setChecked(accounts.get(accountIndex).isDefaultInd());
			
			if(!accounts.get(accountIndex).getSite().equals("freechess.org"))
				siteSpinner.setSelection(1);
		}
		
		// Set the layout for the dialog
		builder.setView(view)
		// Add action buttons
		.setTitle(accountIndex >= 0 ? "Edit Account" : "Add Account")
		.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						AccountVO acc = new AccountVO();
						acc.setSite(siteSpinner.getSelectedItem().toString());
						
						// A blank user name, after trimming, saves nothing but still notifies the
						// host and closes the dialog.
						if("".equals(userField.getText().toString().trim()))
						{
							listener.onDialogConfirmed(AccountDialog.this);
							getDialog().cancel();
							return;
						}
						
						acc.setUser(userField.getText().toString().trim());
						acc.setPassword(passwordField.getText().toString());
						
						// Checking the box clears the flag on every stored account first, so at
						// most one account is default once acc is stored.
						if(defaultCheckBox.isChecked())
						{
							for(int i = 0; i < accounts.size(); i++)
								accounts.get(i).setDefaultInd(false);
						}
						
						acc.setDefaultInd(defaultCheckBox.isChecked());
						
						// A new account is appended only if no stored account has the same site
						// and user; a matching entry means acc is not added.
						if(accountIndex < 0)
						{
							boolean exists = false;
							
							for(int i = 0; i < accounts.size(); i++)
							{
								if(acc.getSite().equals(accounts.get(i).getSite()) && acc.getUser().equals(accounts.get(i).getUser()))
								{
									exists = true;
									break;
								}
							}
							
							if(!exists)
								accounts.add(acc);
						}
						else
						{
							// When the edited account is the only one, it is forced to be default
							// so the list is not left without one.
							if(accounts.size() == 1 && !acc.isDefaultInd())
								acc.setDefaultInd(true);
							
							// An edit that clears the default flag is kept only when some other
							// account is still default. Example: with two accounts where index 1
							// is default, editing index 0 with the box unchecked replaces it; if
							// index 0 was the only default, the edit is discarded.
							if(acc.isDefaultInd())
								accounts.set(accountIndex, acc);
							else
							{
								// Only accept the edit if another account stays the default
								boolean hasDefaultAccount = false;

								for(int i = 0; i < accounts.size(); i++)
								{
									if(accounts.get(i).isDefaultInd() && i != accountIndex)
										hasDefaultAccount = true;
								}
								
								if(hasDefaultAccount)
									accounts.set(accountIndex, acc);
							}
						}
						
						// The whole list is rewritten on every confirm with a non-blank user;
						// write errors are only printed and the host is still notified.
						ObjectOutputStream outStream = null;
			    		
			    		try
			    		{
			    		    outStream = new ObjectOutputStream(new FileOutputStream(getActivity().getFilesDir() + "/accounts.obj"));
			    		    outStream.writeObject(accounts);
			    		    outStream.flush();
			    		}
			    		catch(Exception ex)
			    		{
			    			ex.printStackTrace();
			    		}
			    		finally
			    		{
			    			try{outStream.close();} catch(Exception ex2){}
			    		}	
			    		
						listener.onDialogConfirmed(AccountDialog.this);
						getDialog().cancel();
					}
				})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() 
						{
					@Override
					public void onClick(DialogInterface dialog, int which) 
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
