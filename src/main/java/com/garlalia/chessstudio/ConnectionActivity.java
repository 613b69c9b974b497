/*
 * Runs a text console for OnlineService and turns the service's replies into screen changes. When
 * the activity is started or re-delivered with the "connect" action, it starts and binds the
 * service on a background thread. Once bound, it registers incomingMessenger with messages 81 and
 * 100. Typed commands go out through sendText as message 3 carrying a "command" string.
 * ConnectionHandler receives the replies and either appends console text or opens the chess,
 * folder or user-info screens. The folder taken from the launching intent is passed along to every
 * screen opened from here.
 */
package com.garlalia.chessstudio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.chessstudio.vo.FolderVO;
import com.garlalia.chessstudio.vo.GameVO;
import com.garlalia.chessstudio.vo.UserVO;

public class ConnectionActivity extends AppCompatActivity{
	TextView outputView=null;
	EditText commandInput=null;
	String lastCommand="";
	
	/**
	 * Read from the "folder" extra in onCreate and onNewIntent and forwarded unchanged in each
	 * intent the handler starts; it stays null when the extra is absent.
	 */
	FolderVO folder=null;
	
	/**
	 * Handed to the service as replyTo so that replies reach ConnectionHandler; the handler is
	 * built while the activity is constructed, so it runs on the main thread and may touch the
	 * views.
	 */
	final Messenger incomingMessenger=new Messenger(new ConnectionHandler());
	
	/**
	 * Null until onServiceConnected and again after the service disconnects; sendText skips
	 * sending while it is null.
	 */
	Messenger serviceMessenger=null;
	
	/**
	 * Holds the single announcement sound player; the handler releases any previous player before
	 * it creates a new one.
	 */
	MediaPlayer player=null;
	
	
	 // message codes are the ones understood by OnlineService
	 private ServiceConnection serviceConnection = new ServiceConnection() {
	        // Both messages carry replyTo so the service knows where to answer; if the first send
	        // throws, the second is skipped and the activity stays bound without further
	        // registration.
	        public void onServiceConnected(ComponentName className, IBinder service) {
	        	serviceMessenger = new Messenger(service);
	            try {
	                Message msg = Message.obtain(null, 81); 
	                msg.replyTo = incomingMessenger;
	                serviceMessenger.send(msg);	
	                Message msg2 = Message.obtain(null, 100); 
	                msg2.replyTo = incomingMessenger;
	                serviceMessenger.send(msg2);	
	            }
	            catch (RemoteException e){
	            }
	        }

	        public void onServiceDisconnected(ComponentName className) {
	        	serviceMessenger = null;
	        }
	    };
	    
	    /**
	     * Records the text in lastCommand even when nothing is sent; with no bound service, or
	     * when the send fails, the command is dropped silently.
	     */
	    public void sendText(String s){
			lastCommand=s;

	                if (serviceMessenger != null) {
	                    try {
	                    	Bundle bundle = new Bundle();
	                        bundle.putString("command", lastCommand);
	                        Message msg = Message.obtain(null, 3);
	                        msg.setData(bundle);
	                        msg.replyTo = incomingMessenger;
	                        serviceMessenger.send(msg);
	                    } catch (RemoteException e) {
	                    }
	                }
		}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_connection);
		
		System.out.println("////////////////////// connection activity on create called");

		Toolbar toolbar = (Toolbar) findViewById(R.id.mtoolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_back);
		
	
	
		outputView = (TextView) findViewById(R.id.multiLine1);
		outputView.setTypeface(Typeface.MONOSPACE);
		outputView.setText("connecting...");
		commandInput= (EditText) findViewById(R.id.command);
		outputView.setMovementMethod(new ScrollingMovementMethod());
		
		commandInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	sendCommand(null);
		            return true;
		        }
		        return false;
		    }
		});
		
		
		folder=(FolderVO)getIntent().getSerializableExtra("folder");
		
        // Binding runs on a new thread, and the action is then cleared so that getIntent() in this
        // activity no longer reports "connect".
        if(getIntent().getAction().equals("connect")){

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    Intent serviceIntent = new Intent(ConnectionActivity.this, OnlineService.class);
                    startService(serviceIntent);
                    bindService(new Intent(ConnectionActivity.this, OnlineService.class), serviceConnection, Context.BIND_AUTO_CREATE);
                }
            });
            t.start();
            Intent intent=getIntent();
            intent.setAction("");
            setIntent(intent);
        }
	    
        
		
	}
	
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * stores the folder of the new intent and connects when its action is "connect"
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		System.out.println("////////////////////// on new intent called");
		setIntent(intent);
		
		folder=(FolderVO)getIntent().getSerializableExtra("folder");
		
        // Same start-and-bind sequence as onCreate, taken only when the new intent asks to
        // connect; the folder is replaced even when it does not.
        if(intent.getAction().equals("connect")){

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                  Intent serviceIntent = new Intent(ConnectionActivity.this, OnlineService.class);
                  startService(serviceIntent);
                  bindService(new Intent(ConnectionActivity.this, OnlineService.class), serviceConnection, Context.BIND_AUTO_CREATE);
                }
            });
            t.start();

            intent.setAction("");
            setIntent(intent);
        }
		
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		// Connect only starts the service with the "connect" action and does not bind here; every
		// branch, unknown ids included, returns true, so no item reaches the superclass.
		if (id == R.id.action_connect) {
			outputView.setText("connecting...");
			Intent intent = new Intent(this, OnlineService.class);
			intent.setAction("connect");
			startService(intent);
			return true;
		}
		else if(id==R.id.action_time){
			sendText("time");
			return true;
		}
		else if(id==R.id.action_settings){
			startActivity(new Intent(this,SettingsActivity.class));
			return true;
		}
		else if (id==android.R.id.home){
			finish();
			return true;
		}
		else if (id==R.id.action_disconnect){
			sendText("quit");
			return true;
		}
		else return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Makes onCreateOptionsMenu run again each time the activity returns to the foreground.
		invalidateOptionsMenu();
	}
	

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
	}
	
	/**
	 * The view argument is never read, which lets the editor listener pass null; clearing the
	 * field is posted to the input's queue so it runs after the current event has finished.
	 */
	public void sendCommand(View view){
		sendText(commandInput.getText().toString());
		commandInput.post(new Runnable(){
			@Override
			public void run() {
				commandInput.setText("");
				
			}
		});
		
	}


	
    class ConnectionHandler extends Handler{
    	
       @Override
       public void handleMessage(Message msg) {
          switch (msg.what) {
          case 100:
        	  // text for the console
        	  Bundle b = msg.getData();
              String s=b.getString("data");
              
              try{
            	  // If appending throws, the console is emptied instead.
            	  outputView.append(s);
              }
              catch(Exception e){
            	  outputView.setText("");
              }
              break;
         case 170:
            // Resets the console to the same "connecting..." text shown at startup.
            outputView.setText("connecting...");
            break;
         case 160:
      	 //a new game: announce it if wanted and open it in the chess activity
   		   b = msg.getData();
   		   GameVO g=(GameVO)b.getSerializable("game");
   		   
   			   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ConnectionActivity.this);
   			   boolean autoAccept=prefs.getBoolean("pref_autoAccept", false);
   			   boolean announce=prefs.getBoolean("pref_announce_game", true);
   			   // The sound plays only when both preferences are on; with the defaults (autoAccept
   			   // false, announce true) nothing plays, and the game screen opens in every case.
   			   if(autoAccept && announce){
   				try {
   	
   		            if(player!=null){
   		                player.stop();
   		                player.release();
   		                player=null;
   		            }
   		            player = new MediaPlayer();
   		            // A missing file or a failed prepare lands in the catch below, so a broken
   		            // sound never blocks opening the game.
   		            player.setDataSource("/data/data/com.garlalia.chessstudio/audio/gamestarted.mp3");
   		            player.prepare();
   		            player.start();
   		        } catch (Exception e) {
   		        	//release the player on any failure
   		            if(player!=null){
   		                try{
   		                	player.stop();
   		                }
   		                catch(Exception e2){
   		               
   		                }
   		                try{
   		                	player.release();   
   		                }
   		                catch(Exception e2){
   		                	
   		                }
   		                player=null;
   		            }
   		        }
   			   }
   		   
   		   
   		   
   		   
   		  Intent intent = new Intent();
          intent.setClass(ConnectionActivity.this, ChessActivity.class);
          // Each game screen receives the game, the folder, online mode and a "which_online_games"
          // tag; this one is tagged "new_game".
          intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
          intent.putExtra("game", g);
          intent.putExtra("folder", folder);
          intent.putExtra("onlineMode", true);
          intent.putExtra("which_online_games", "new_game"); 
          startActivity(intent);	
      	break;
          
        case 135:
              b = msg.getData();
              String comment=b.getString("comment");
              // Every comment is shown at the top of the screen; only one starting with "Connected
              // as" also opens FolderActivity with the "online" action and the "offers" tag.
              Toast toast=Toast.makeText(ConnectionActivity.this,comment,Toast.LENGTH_LONG);
              toast.setGravity(Gravity.TOP, 0, 0);
              toast.show();
            	  if(comment.startsWith("Connected as")){
            		 //go to the offer screen once logged in
            		  
            		 Intent intent2 = new Intent(ConnectionActivity.this, FolderActivity.class);
                     intent2.setAction("online"); 
                     intent2.putExtra("which_online_games", "offers"); 
                     intent2.putExtra("folder", folder);
                     startActivity(intent2);	 
            	  }
      	break;
          case 210:
        	  b = msg.getData();
       		  GameVO g2=(GameVO)b.getSerializable("game");
       		  // Same launch as a new game, but tagged "online_games", with "examine" set and
       		  // without any sound.
       		  Intent intent2 = new Intent();
              intent2.setClass(ConnectionActivity.this, ChessActivity.class);
              intent2.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
              intent2.putExtra("game", g2);
              intent2.putExtra("folder", folder);
              intent2.putExtra("onlineMode", true);
              
              intent2.putExtra("which_online_games", "online_games"); 
              intent2.putExtra("examine", true); 
              startActivity(intent2);	
        	
        	
        	
        break;
          case 110:
          	 //show the user info that was asked for
   		b = msg.getData();
   		UserVO u=(UserVO)b.getSerializable("data");
   		// Reuses the intent variable declared under case 160, since all cases of a switch share
   		// one scope.
   		intent = new Intent(ConnectionActivity.this, UserInfoActivity.class);
		intent.putExtra("userInfo", u);
		intent.putExtra("folder", folder);
		startActivity(intent);
          	break;
          default:
        	  // Codes not listed fall to the default Handler handling.
        	  super.handleMessage(msg);

        	  
          }
       }
    }



}
