/*
 * Shows one player's profile from an online chess service and turns taps on it into text commands
 * for that service. onCreate binds to OnlineService, and onServiceConnected registers
 * replyMessenger with a code-9 message; every command then goes out as a code-3 message carrying
 * "command" and "refresh" entries. Replies come back to IncomingHandler, which swaps in a new
 * user, opens list, message, formula or game screens, or finishes the activity. refreshViews
 * redraws every widget from the shared user field. Commands sent before the connection arrives, or
 * after it drops, are silently discarded.
 */
package com.garlalia.chessstudio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.common.AppUtils;
import com.garlalia.chessstudio.vo.FolderVO;
import com.garlalia.chessstudio.vo.GameVO;
import com.garlalia.chessstudio.vo.OfferVO;
import com.garlalia.chessstudio.vo.UserVO;

import java.io.StringBufferInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.evsavex.framework.Export;
import org.evsavex.framework.Factory;

@SuppressWarnings({"rawtypes","unchecked"})
public class UserInfoActivity extends android.support.v7.app.AppCompatActivity implements NoticeDialogListener {
	// Keyed by the listType string that arrives with code-180 replies; showListDialog appends "
	// List" to the title looked up here, e.g. "notify" gives "Friends List".
	static HashMap<String,String> listTitles = new HashMap<>();
	static {
		listTitles.put("noplay", "No Play");
		listTitles.put("notify", "Friends");
		listTitles.put("censor", "Censored");
	}
	TextView messagesHint;
	TextView challengeUserButton;
	View ratingArea;
	View performanceArea;
	TextView offerText;
	TextView historyText;
	TextView adjournedText;
	View listsArea;
	View listsMgmtArea;
	View userInfoView;
	private android.support.v4.view.GestureDetectorCompat gestureDetector;
	ListView categoriesList;
	ListView performanceList;
	ListView messagesList;
	TextView userId;
	TextView userIdSmall;
	TextView connectionInfo;
	TextView gameOrOffer;
	TextView messagesHeader;
  	// Passed as replyTo on every outgoing message so replies reach IncomingHandler, which runs on
  	// the main thread's looper because the activity is constructed there.
  	final Messenger replyMessenger = new Messenger(new IncomingHandler());
  	// Null until onServiceConnected and again after a disconnect; sendCommand and viewGame check
  	// it and send nothing while it is null.
  	Messenger serviceMessenger = null;
	String selectedList = "";
	FolderVO folder = null;
	// listType and listItems hold the most recent code-180 reply; removeUser and viewProfile index
	// listItems with selectedItem.
	String listType = "";
	List listItems = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,IBinder service) {
        	serviceMessenger = new Messenger(service);
            try {
                // register this activity with the service
                Message msg = Message.obtain(null,9);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {}
        }
        public void onServiceDisconnected(ComponentName className) {
        	serviceMessenger = null;
        }
    };
	UserVO user = null;
	// Lets onResume skip a refresh on the first resume, because onCreate has already drawn the
	// profile from the intent data.
	boolean firstResume = true;
	public String gameXml = "";
	private ProgressBar progressBar = null;
	// A value of -1 means no row has been tapped; each list or offers dialog resets it when it
	// opens.
	int selectedItem = -1,selectedOffer = -1;
	ListView selectionListView = null;
	// Holds the latest formula or list dialog so that cancelDialog, resetFormula and sendFormula
	// can dismiss it; the offers, message and profile-message dialogs use local variables instead.
	Dialog dialog = null;
	int selectedMessage = -1;
	// Set by showFormulaDialog and read later by sendFormula.
	TextView formulaText = null;
	
	@SuppressLint("ClickableViewAccessibility") 
	View.OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v,MotionEvent event) {
			// Returns the detector's result, so the touch counts as consumed only when the
			// detector handles it.
			return gestureDetector.onTouchEvent(event);
		}
	}; 

	// A fling requests a fresh profile only when userInfoView is already scrolled to the top
	// (canScrollVertically(-1) is false), so flinging at the top works as a pull-to-refresh. The
	// progress bar stays visible until a code-110 reply hides it. It returns false, so the fling
	// is not consumed, and any exception, such as a null user, is swallowed.
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent event1,MotionEvent event2,float velocityX,float velocityY) {
			if (!userInfoView.canScrollVertically(-1)) {
				try {
		  			sendCommand("full_finger " + user.name,true);
					progressBar.setVisibility(View.VISIBLE);
				} catch (Exception e) {}
			}
			return false;
		}
	}

	private void sendCommand(String command) throws RemoteException {
		sendCommand(command,false);
	}

	// Packs the command text and the refresh flag into a code-3 message. Callers mostly swallow
	// the RemoteException.
	private void sendCommand(String command,boolean refresh) throws RemoteException {
		if (serviceMessenger != null) {
			Bundle data = new Bundle();
			data.putString("command",command);
			data.putBoolean("refresh",refresh);
			Message msg = Message.obtain(null,3);
			msg.setData(data);
			msg.replyTo = replyMessenger;
			serviceMessenger.send(msg);
		}
	}

	// which is the 0-based row index, while the server slot is which + 1. For example, which 0
	// with text "hi" sends "set 1 hi" and stores " 1: hi". Single-digit slots are padded with a
	// space so they line up with "10: ". The dialog acts only when the profile's name matches
	// OnlineService.username, ignoring case.
	public void editProfileMessage(final int which,final String msg) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			final View dialogView = inflater.inflate(R.layout.message,null);
			final TextView messageField = (TextView)dialogView.findViewById(R.id.multiLine1);
			// The "[Add New]" placeholder row opens with an empty field.
			messageField.setText(msg.equals("[Add New]") ? "" : msg);
			builder.setView(dialogView).setTitle("Profile Message " + (which + 1) + ":")
			.setPositiveButton("Ok",new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					try {
						if (user.name.toLowerCase().equals(OnlineService.username.toLowerCase())) {
							// Line separators become spaces so the whole message stays inside one
							// single-line command.
							String message = messageField.getText().toString().trim().replace(System.getProperty("line.separator")," ");
							sendCommand("set " + (which + 1) + " " + message);
							String nbr = (which + 1) + "";
							if (which < 9) nbr = " " + nbr;
							user.profileMessages.set(which,nbr + ": " + message);
							// Appends a "[Add New]" placeholder only when the last row is
							// non-blank, is not already the placeholder, and the list has fewer
							// than 10 rows. For example, editing the placeholder in a 3-row list
							// makes its last row real, so a fourth placeholder row is added; a
							// 10-row list never gains one.
							if (!user.profileMessages.get(user.profileMessages.size() - 1).trim().equals("") && user.profileMessages.size() < 10 && !user.profileMessages.get(user.profileMessages.size() - 1).trim().equals("[Add New]")) user.profileMessages.add("[Add New]");
							// The adapter is rebuilt through post so the list redraws with the
							// changed row on the UI thread.
							messagesList.post(new Runnable() {
								@Override
								public void run() {
									messagesList.setAdapter(new ArrayAdapter<String>(UserInfoActivity.this,R.layout.simple_list_2,R.id.textView1,user.profileMessages));
								}
					        });
						}
					} catch(Exception ex) {}
				}
			}).setNegativeButton("Cancel",new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
				}
			});
 			Dialog dialog = builder.create();
			dialog.show();
			dialog.setCancelable(true);
		} catch(Exception ex) {ex.printStackTrace();}
	}
	
	@Override
	public void onDialogConfirmed(DialogFragment d) {
		if (d instanceof ChallengeDialogFragment) {
			try {
				sendCommand("challenge " + user.name + " " + ChallengeDialogFragment.timeValue + " " + ChallengeDialogFragment.incrementValue + " " + ChallengeDialogFragment.ratedValue + " " + ChallengeDialogFragment.colourValue);
				Toast.makeText(this,"Issued Challenge to " + user.name,Toast.LENGTH_LONG).show();
			} catch(Exception ex) {}
		}
	}
	
	// Stores both the dialog and its text field in fields, because the layout's buttons call
	// sendFormula and resetFormula, which need them.
	public void showFormulaDialog(String formula) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.formula,null);
			formulaText = (TextView)dialogView.findViewById(R.id.Line1);
			formulaText.setText(formula);
			builder.setView(dialogView).setTitle("Setup Formula");
 			dialog = builder.create();
			dialog.show();
			dialog.setCancelable(true);
		} catch(Exception ex) {ex.printStackTrace();}
	}

	ArrayAdapter listAdapter;
	// Rows come from listItems, not from the list parameter. Each tap records selectedItem for
	// removeUser and viewProfile.
	public void showListDialog(String title,String list) {
		selectedItem = -1;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.list_dialog,null);
			selectionListView = (ListView)dialogView.findViewById(R.id.nag_spinner);
			listAdapter = new UserListAdapter(this,R.layout.pointing_hand_list,listItems,-1);
			selectionListView.setAdapter(listAdapter);
			selectionListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
					selectedItem = position;
					// The adapter takes the highlighted position when it is built, so a new
					// adapter is created for each tap instead of the old one being notified.
					listAdapter = new UserListAdapter(UserInfoActivity.this,R.layout.pointing_hand_list,listItems,position);
					selectionListView.setAdapter(listAdapter);
					// Keeps the tapped row in view after the adapter is replaced.
					selectionListView.setSelection(position);
				}
			});
			builder.setView(dialogView).setTitle(title + " List");
 			dialog = builder.create();
			dialog.show();
			dialog.setCancelable(true);
		} catch(Exception ex) {ex.printStackTrace();}
	}

	// When Remove is pressed with no row tapped, lst.get(-1) throws and the catch swallows it, so
	// no unseek is sent. Otherwise the offer's id is sent, the same index is removed from
	// user.offer, and the screen is redrawn.
	public void showOffersDialog(final List<OfferVO> lst) {
		selectedOffer = -1;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.list,null);
			final ListView offerSelectionListView = (ListView)dialogView.findViewById(R.id.nag_spinner);
			listAdapter = new OfferListAdapter(this,R.layout.pointing_hand_list,lst,-1);
			offerSelectionListView.setAdapter(listAdapter);
			offerSelectionListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
					selectedOffer = position;
					listAdapter = new OfferListAdapter(UserInfoActivity.this,R.layout.pointing_hand_list,lst,position);
					offerSelectionListView.setAdapter(listAdapter);
				}
			});
			builder.setView(dialogView).setTitle("My Offers").setPositiveButton("Remove",new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					try {
						sendCommand("unseek " + lst.get(selectedOffer).getId());
						user.offer.remove(selectedOffer);
						refreshViews();
					} catch(Exception ex) {}
				}
			});
 			Dialog dialog = builder.create();
			dialog.show();
 			dialog.setCancelable(true);
		} catch(Exception ex) {ex.printStackTrace();}
	}
	
	// Unregisters with code 19 before unbinding so the service is told the replyMessenger is
	// leaving; a RemoteException still lets the unbind go ahead.
	void unbindFromService() {
		if (serviceMessenger != null) {
			try {
				// unregister this activity from the service
				Message msg = Message.obtain(null,19);
				msg.replyTo = replyMessenger;
				serviceMessenger.send(msg);
			} catch(RemoteException ex) {}
		}
	    unbindService(serviceConnection);
	}

	// With exactly one offer, the owner of the profile withdraws it with unseek and anyone else
	// requests to play it. Any other count, including zero, opens the offers dialog instead.
	public void acceptOffer(View view) {
		if (user.offer.size() == 1) {
			try {
				if (user.name.toLowerCase().equals(OnlineService.username.toLowerCase())) {
					sendCommand("unseek " + user.offer.get(0).getId());
					user.offer.remove(0);
					refreshViews();
				} else {
					sendCommand("play " + user.offer.get(0).getId());
					Toast.makeText(this,"Issued play request to " + user.name,Toast.LENGTH_LONG).show();
				}
			} catch(Exception ex) {}
		} else showOffersDialog(user.offer);
	} 

	public void addList(View view) {
		try {
			// The view's tag names the list; for example, tag "notify" on user "bob" sends
			// "+notify bob".
			sendCommand("+" + view.getTag() + " " + user.name);
			Toast.makeText(this,"User added to " + view.getTag().toString().toUpperCase() + " List",Toast.LENGTH_LONG).show();
		} catch(Exception ex) {}
	} 

	// selectedMessage is reset on each opening, so a tap from an earlier dialog cannot carry over
	// to Clear.
	public void showMessagesDialog(final List<String> msgs) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.list,null);
			ListView messages = (ListView)dialogView.findViewById(R.id.nag_spinner);
			selectedMessage = -1;
			messages.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
					selectedMessage = position;
				}
			});
			messages.setAdapter(new ArrayAdapter<String>(this,R.layout.simple_list_2,R.id.textView1,msgs));
			builder.setView(dialogView).setTitle("Messages").setPositiveButton("Clear",new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					try {
						// Server message numbers are 1-based: row 0 is sent as "clearmessage 1".
						// With no row tapped since the dialog opened, nothing is cleared.
						if (selectedMessage >= 0) sendCommand("clearmessage " + (selectedMessage + 1));
					} catch(Exception ex) {}
				}
			});
			builder.setNegativeButton("Cancel",new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
				}
			});
 			Dialog dialog = builder.create();
			dialog.show();
 			dialog.setCancelable(true);
		} catch(Exception ex) {ex.printStackTrace();}
	}

	// Dismisses only the dialog held in the field, meaning the last formula or list dialog.
	public void cancelDialog(View view) { dialog.dismiss(); }
	public void challengeUser(View view) {
		// The fragment's confirmation comes back through onDialogConfirmed, which sends the
		// challenge.
		ChallengeDialogFragment.newInstance("").show(getFragmentManager(),"Challenge " + user.name);
	} 

	// Each widget change is posted to a view's queue, so this can be called from any thread, and
	// it reads user only when the posts run. Enabled links are light blue and disabled ones light
	// grey; most links are blocked while OnlineService.hasActiveGame() is true.
	public void refreshViews() {
		connectionInfo.post(new Runnable() {
			@Override
			public void run() {
				connectionInfo.setText(user.connectionInfo); 
				userId.setText(user.name);  
				userIdSmall.setText(user.name);  
				userIdSmall.setEnabled(false);
				userIdSmall.setTextColor(Color.LTGRAY);
				if (!OnlineService.hasActiveGame()) {
					userIdSmall.setEnabled(true);
					userIdSmall.setTextColor(getResources().getColor(R.color.light_blue));
				}

				historyText.setEnabled(false);
				historyText.setTextColor(Color.LTGRAY);
				if (!OnlineService.hasActiveGame()) {
					historyText.setEnabled(true);
					historyText.setTextColor(getResources().getColor(R.color.light_blue));
				}

				// adjournedText is only ever disabled here; nothing in this method enables it
				// again.
				if (OnlineService.hasActiveGame()) {
					adjournedText.setEnabled(false);
					adjournedText.setTextColor(Color.LTGRAY);
				}
				
				gameOrOffer.setEnabled(false);
				gameOrOffer.setTextColor(Color.LTGRAY);
				gameOrOffer.setText("");
				// A current game takes precedence over a pending challenge for the shared
				// gameOrOffer line.
				if (user.currentGame != null) {
					if (!OnlineService.hasActiveGame()) {
						gameOrOffer.setEnabled(true);
						gameOrOffer.setTextColor(getResources().getColor(R.color.light_blue));
					}
					// When gameObservers already holds this game's trimmed id, the link stays
					// disabled and the "(Click to Observe)" suffix is dropped.
					if (OnlineService.gameObservers.get(user.currentGame.getId().trim()) != null) {
						gameOrOffer.setEnabled(false);
						gameOrOffer.setTextColor(Color.LTGRAY);
					}
 
					if (gameOrOffer.isEnabled()) gameOrOffer.setText("Currently playing " + user.currentGame.getWhite() + " vs. " + user.currentGame.getBlack() + " (Click to Observe)"); 
					else gameOrOffer.setText("Currently playing " + user.currentGame.getWhite() + " vs. " + user.currentGame.getBlack()); 
				} else
				if (user.challenge != null) {
					if (!OnlineService.hasActiveGame()) {
						gameOrOffer.setEnabled(true);
						gameOrOffer.setTextColor(getResources().getColor(R.color.light_blue));
					}
					gameOrOffer.setText("" + user.challenge + " (Click to Accept)"); 
				}

				// A single entry collapses the performance area to an invisible 1 px strip;
				// refreshViews never restores it.
				if (user.personalScore.size() == 1) {
					performanceArea.setVisibility(View.INVISIBLE);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)performanceArea.getLayoutParams(); 
					layoutParams.height = 1;
					performanceArea.setLayoutParams(layoutParams);
				}
				
				// With no profile messages, the header and hint are hidden and the list collapses
				// to 1 px.
				if (user.profileMessages == null || user.profileMessages.size() == 0) {
					messagesHeader.setVisibility(View.INVISIBLE);
					messagesHint.setVisibility(View.INVISIBLE);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)messagesList.getLayoutParams(); 
					layoutParams.height = 1;
					messagesList.setLayoutParams(layoutParams);
				}
				
				// With one offer and no active game, the line shows "Offers: <description>" plus
				// Withdraw or Accept. With several offers and no active game, it shows "My Offers
				// (Click to view/remove)". In every other case the line is blank and is collapsed
				// further below.
				if (user.offer == null || user.offer.size() != 1 || OnlineService.hasActiveGame()) {
					if (user.offer != null && user.offer.size() > 1 && !OnlineService.hasActiveGame()) offerText.setText("My Offers (Click to view/remove)");
					else offerText.setText("");
				} else offerText.setText("Offers: " + user.offer.get(0).getDescription() + " (Click to " + (user.name.toLowerCase().equals(OnlineService.username.toLowerCase()) ? "Withdraw" : "Accept") + ")"); 

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)performanceList.getLayoutParams();  
				// The height is 25 dp per entry; for example, 4 entries give 100 dp converted to
				// pixels, so every row fits at once.
				layoutParams.height = AppUtils.dpToPx(UserInfoActivity.this,25.0F) * user.personalScore.size();
				performanceList.setLayoutParams(layoutParams);

				// Like the performance area, a single rating category collapses this area to 1 px.
				if (user.ratingCategories.size() == 1) {
					ratingArea.setVisibility(View.INVISIBLE);
					RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams)ratingArea.getLayoutParams(); 
					layoutParams1.height = 1;
					ratingArea.setLayoutParams(layoutParams1);
				}
				
				// This must run after gameOrOffer's text is decided above; empty rows are
				// collapsed to 1 px, and rows with text get their own height back.
				layoutParams = (RelativeLayout.LayoutParams)gameOrOffer.getLayoutParams(); 
				layoutParams.height = gameOrOffer.getText().toString().equals("") ? 1 : RelativeLayout.LayoutParams.WRAP_CONTENT;
				gameOrOffer.setLayoutParams(layoutParams);

				layoutParams = (RelativeLayout.LayoutParams)offerText.getLayoutParams(); 
				layoutParams.height = offerText.getText().toString().equals("") ? 1 : RelativeLayout.LayoutParams.WRAP_CONTENT;
				offerText.setLayoutParams(layoutParams);
			}
        });
		// Both rating tables reuse RatingTableAdapter with the same row layout and differ only in
		// their data list.
		categoriesList.post(new Runnable() {
			@Override
			public void run() {
				categoriesList.setAdapter(new RatingTableAdapter(UserInfoActivity.this,R.layout.category,user.ratingCategories));
			}
        });
		performanceList.post(new Runnable() {
			@Override
			public void run() {
				performanceList.setAdapter(new RatingTableAdapter(UserInfoActivity.this,R.layout.category,user.personalScore));
			}
        });
		messagesList.post(new Runnable() {
			@Override
			public void run() {
				messagesList.setAdapter(new ArrayAdapter<String>(UserInfoActivity.this,R.layout.simple_list_2,R.id.textView1,user.profileMessages));
			}
        });
	}

	// The activity finishes one second after the request, on a background thread, whether or not a
	// reply has arrived.
	public void refreshProfile() {
		try {
			sendCommand("full_finger " + user.name);
			new Thread(new Runnable() {
				public void run() {
					try {Thread.sleep(1000);} catch(Exception ex) {}
					finish();
				}
			}).start();
		} catch(Exception ex) {}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		bindService(new Intent(this,OnlineService.class),serviceConnection,Context.BIND_AUTO_CREATE);
		this.gestureDetector = new android.support.v4.view.GestureDetectorCompat(this,new GestureListener());

		progressBar = (ProgressBar)findViewById(R.id.progressBar2);
		progressBar.setVisibility(View.INVISIBLE);

		userInfoView = findViewById(R.id.useInfoView);
		userInfoView.setOnTouchListener(touchListener);
		// Saved state comes first, so a profile replaced by a code-110 reply outlives rotation;
		// folder is always taken from the intent.
		user = (savedInstanceState != null) ? (UserVO)savedInstanceState.getSerializable("userInfo") : (UserVO)getIntent().getSerializableExtra("userInfo");
		folder = (FolderVO)getIntent().getSerializableExtra("folder");
		historyText = (TextView)findViewById(R.id.history);
		adjournedText = (TextView)findViewById(R.id.adjourned);
		offerText = (TextView)findViewById(R.id.offer);
		userId = (TextView)findViewById(R.id.userId);  
		userIdSmall = (TextView)findViewById(R.id.userIdSmall);  
		connectionInfo = (TextView)findViewById(R.id.connectionInfo); 
		gameOrOffer = (TextView)findViewById(R.id.game_or_offer); 
		categoriesList = (ListView)findViewById(R.id.ratingCategories);
		performanceList = (ListView)findViewById(R.id.personalPerformance);
		messagesList = (ListView)findViewById(R.id.messages);
		messagesList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
				String msg = user.profileMessages.get(position);
				// Strips the slot prefix: " 3: hello" becomes "hello" after trim. "[Add New]" has
				// no colon, so indexOf gives -1, substring(0) keeps the whole string, and
				// editProfileMessage then opens an empty field.
				try {msg = msg.substring(msg.indexOf(":") + 1,msg.length());} catch(Exception ex) {}
				editProfileMessage(position,msg.trim());
			}
		});
		messagesHeader = (TextView)findViewById(R.id.dumm2);
		messagesHint = (TextView)findViewById(R.id.dumm3);
		challengeUserButton = (TextView)findViewById(R.id.challenge_user);
		if (user.name.toLowerCase().equals(OnlineService.username.toLowerCase())) {
			messagesHint.setText("(Click on a Message to edit)");
			challengeUserButton.setVisibility(View.INVISIBLE);
			adjournedText.setVisibility(View.VISIBLE);
			findViewById(R.id.formula).setVisibility(View.VISIBLE);
		}
 
		ratingArea = findViewById(R.id.ratingArea);
		performanceArea = findViewById(R.id.performanceArea);
		
		listsArea = findViewById(R.id.lists_area);
		listsMgmtArea = findViewById(R.id.lists_mgmt_area);
		// An empty name or the user's own profile swaps the add-to-list area for the list
		// management area.
		if (user.name.equals("") || user.name.toLowerCase().equals(OnlineService.username.toLowerCase())) {
			listsArea.setVisibility(View.INVISIBLE);
			listsMgmtArea.setVisibility(View.VISIBLE);
		}

		// Draws from the intent or saved-state data straight away, without waiting for the
		// service.
		refreshViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_profile,menu);
		return true;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Any Throwable from unregistering or unbinding is caught and printed so onDestroy can
			// finish.
			unbindFromService();
		} catch(Throwable t) {t.printStackTrace();}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the refresh item has an action, but true is returned for every item.
		if (item.getItemId() == R.id.action_refresh) refreshProfile(); 
		return true;
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (!firstResume) {
			try {
				// Later resumes ask for a fresh profile with refresh set, which the first resume
				// skips.
				sendCommand("full_finger " + user.name,true);
			} catch(Exception ex) {}
		}
		firstResume = false;
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The current user is stored before the superclass saves its own state, and onCreate reads
		// it back under the same key.
		savedInstanceState.putSerializable("userInfo",user);
		super.onSaveInstanceState(savedInstanceState);
	}

	public void removeUser(View view) {
		try {
			// The list type and the selected item form the command, e.g. "-notify bob". With
			// selectedItem at -1, get throws before anything is sent or removed.
			sendCommand("-" + listType + " " + listItems.get(selectedItem));
			// The row is removed locally and the existing adapter is reattached so the dialog
			// shows the shorter list.
			listItems.remove(selectedItem);
			selectionListView.setAdapter(listAdapter);
		} catch(Exception ex) {}
	}

	public void resetFormula(View formulaBt) {
		try {
			// Sends "set formula" with no value after it.
			sendCommand("set formula");
			dialog.dismiss();
		} catch(Exception ex) {}
	}
	public void sendFormula(View formulaBt) {
		try {
			// Sends the edited text from the dialog opened by showFormulaDialog, then dismisses
			// that dialog.
			sendCommand("set formula " + formulaText.getText().toString());
			dialog.dismiss();
		} catch(Exception ex) {}
	}

	public void sendMessage() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.message,null);
			TextView messageField = (TextView)dialogView.findViewById(R.id.multiLine1);
			builder.setView(dialogView).setTitle("Message")
			.setPositiveButton("Send",new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					try {
						// On Android the line separator is "\n", so "hi\nthere" sent to bob
						// becomes "message bob hi there".
						sendCommand("message " + user.name + " " + messageField.getText().toString().trim().replace(System.lineSeparator()," "));
					} catch(Exception ex) {}
				}
			}).setNegativeButton("Cancel",new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
				}
			});
 			Dialog dialog = builder.create();
			dialog.show();
			dialog.setCancelable(true);
		} catch(Exception ex) {ex.printStackTrace();}
	}
	
	public void showFormula(View view) {
		try {
			// The formula dialog opens only when a code-181 reply reaches IncomingHandler.
			sendCommand("variables");
		} catch(Exception ex) {}
	}

	public void showList(View view) {
		try {
			// The view's tag picks the list; the matching code-180 reply opens showListDialog.
			sendCommand("=" + view.getTag());
			selectedList = ((TextView)view).getText().toString();
		} catch(Exception ex) {}
	} 
    
	public void showMessages(View view) {
		// The owner fetches their stored messages, which return as a code-180 reply with listType
		// "messages"; for anyone else, the button composes a new message.
		if (user.name.toLowerCase().equals(OnlineService.username.toLowerCase())) {
			try {
				sendCommand("messages");
			} catch(Exception ex) {}
		} else {
			sendMessage();
		}
	}
    
	public void viewAdjourned(View view) {
		// The view is disabled before this activity finishes so a second tap cannot start
		// FolderActivity twice.
		view.setEnabled(false);
		Intent intent = new Intent(this,FolderActivity.class);
		intent.setAction("online"); 
		intent.putExtra("which_online_games","adjourned_games");
		intent.putExtra("folder",folder);
		startActivity(intent);
		finish();
	}

	public void viewGame(View view) {  
		GameVO game = user.currentGame;
		if (serviceMessenger != null) {
			try {
				Bundle data = new Bundle();   
				// A current game is observed by id; otherwise a pending challenge is accepted.
				// With neither, the message is still sent, just without a "command" entry.
				if (game != null) data.putString("command","games " + game.getId()); 
				else if(user.challenge != null) data.putString("command","accept " + user.name); 
				Message msg = Message.obtain(null,3);
				msg.setData(data);
		        msg.replyTo = replyMessenger;
		        // gameXml is cleared before sending; a code-130 reply fills it in again.
		        gameXml = "";
		        serviceMessenger.send(msg);
			} catch (RemoteException e) {
				System.out.println("eeeeeeeeeeeeeeeeeeeeeee");
				e.printStackTrace();
			}
		}
	}

	public void viewHistory(View view) {
		view.setEnabled(false);
		Intent intent = new Intent(this,FolderActivity.class);
		intent.setAction("online"); 
		intent.putExtra("which_online_games","history_games");
		intent.putExtra("folder",folder);
		intent.putExtra("which_user",user.name);
		startActivity(intent);
		finish();
	}

	public void viewGames(View view) {
		Intent intent = new Intent(this,FolderActivity.class);
		HashMap<String,CharSequence> params = new HashMap<String,CharSequence>();
		TextView tv = (TextView)view;
		// The tapped view's text is stored under both "me" and "oponent".
		params.put("me",tv.getText());
		params.put("oponent",tv.getText());
		intent.setAction("player"); 
		intent.putExtra("params",params);
		intent.putExtra("folder",folder);
		startActivity(intent);
	}

	public void viewProfile(View view) {
		// While a game is active, nothing is requested. The code-110 reply replaces user, so this
		// same screen switches to the selected person.
		if (OnlineService.hasActiveGame()) return;
		try {
  			sendCommand("full_finger " + listItems.get(selectedItem));
		} catch(Exception ex) {}
	} 

	// Dispatches service replies by code: 170 closes the screen, 110 replaces the profile, 181
	// shows the formula, 180 shows a list or the messages, and 130 opens a game.
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 170: 
					UserInfoActivity.this.finish();  
					break;
				case 110: // user info received
					progressBar.setVisibility(View.INVISIBLE);
					user = (UserVO)msg.getData().getSerializable("data");
					refreshViews();
					break;
				case 181: // formula received
					showFormulaDialog(msg.getData().getString("data"));
					break;
				case 180: // list received
					// The "messages" branch leaves listType unchanged, so removeUser would still
					// use the previous list's type.
					listItems = (ArrayList)msg.getData().getSerializable("data");
					if (msg.getData().get("listType").equals("messages")) {
						showMessagesDialog(listItems);
						break;
					}
					listType = msg.getData().getString("listType");
					showListDialog(listTitles.get(listType),listType);
					break;
				case 130: // game xml received
					gameXml = msg.getData().getString("data");
					// The reply XML is read with the framework Export built from
					// "/online_game.xml". The first record under "games" is opened in
					// ChessActivity in online mode with the root folder.
					Factory factory = new Factory();
                    Export export = factory.createExport("/online_game.xml");
                    try {
                    	export.execute(new StringBufferInputStream(gameXml));
                        GameVO game = (GameVO)export.getRecord("games").getFetchedData().get(0);
                        game.setAlltags(game.getTags());
						Intent intent = new Intent(UserInfoActivity.this,ChessActivity.class);
						intent.putExtra("game",game);
						intent.putExtra("onlineMode",true);
						intent.putExtra("folder",FolderActivity.rootFolder);
						intent.putExtra("which_online_games","online_games");
						startActivity(intent);
					} catch(Exception ex) {
						System.out.println("eeeeeeeeeeeeeeeeeeeeeee");
						ex.printStackTrace();
					}
                    break;
				default:
					super.handleMessage(msg);
			}
		}
	} 
}
