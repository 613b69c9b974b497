/*
 * Runs a plain command console over OnlineService. It binds in onCreate, registers
 * incomingMessenger with messages 4 and 100, sends typed commands as message 3 and appends the
 * text replies that ConsoleHandler receives. On destroy it sends message 7 and unbinds. Leaving by
 * back, the home arrow or the disconnect item each ends in onDestroy and so in that disconnect.
 */
package com.garlalia.chessstudio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class ConsoleActivity extends AppCompatActivity{
	TextView outputView=null;
	EditText commandInput=null;

	String lastCommand="";
	
	/**
	 * Passed as replyTo on every message so the service answers ConsoleHandler, which runs on the
	 * main thread where it was created.
	 */
	final Messenger incomingMessenger=new Messenger(new ConsoleHandler());
	
	Messenger serviceMessenger=null;
	
	
	 // message codes are the ones understood by OnlineService
	 private ServiceConnection serviceConnection = new ServiceConnection() {
	        // Registers with message 4 where the connection screen uses 81; a failed first send
	        // skips the second.
	        public void onServiceConnected(ComponentName className, IBinder service) {
	        	serviceMessenger = new Messenger(service);
	            try {
	                Message msg = Message.obtain(null, 4);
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
	     * Message 7 goes out only while a service messenger exists; unbinding is attempted
	     * regardless, and the exception unbindService throws when nothing is bound is swallowed.
	     */
	    private void disconnect(){
	    	
	    	if(serviceMessenger!=null){
    			try{
    				Message msg = Message.obtain(null, 7);
                    msg.replyTo = incomingMessenger;
                    serviceMessenger.send(msg);	
    			}
    			catch (RemoteException e){
    			}
        	}
    		
    		try{
    			unbindService(serviceConnection);
    			
    		}
    		catch(Exception e){
    			
    		}
	    	
	    	
            
            
	    }
	 
	 
	    
	    
	    /**
	     * The command is dropped without notice when the service is not bound or the send fails.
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
		

		Toolbar toolbar = (Toolbar) findViewById(R.id.mtoolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_back);
		
	
	
		outputView = (TextView) findViewById(R.id.multiLine1);
		outputView.setTypeface(Typeface.MONOSPACE);
		// Starts empty, unlike the connection screen, which shows "connecting...".
		outputView.setText("");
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
		
		
		// Bound on the main thread without calling startService, so BIND_AUTO_CREATE creates the
		// service if needed.
		bindService(new Intent(this, OnlineService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		
	}
	
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super; disconnect uses only the messenger and the binding, not the views.
		disconnect();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		if(id==R.id.action_settings){
			startActivity(new Intent(this,SettingsActivity.class));
			return true;
		}
		else if (id==android.R.id.home){
				finish();
			
			return true;	
		}
		else if(id==R.id.action_disconnect){
			// Sends "quit" before finishing; onDestroy then sends message 7 and unbinds.
			sendText("quit");
			ConsoleActivity.this.finish();
			return true;
		}
		else if (id==R.id.action_connect) { 
			// The console is cleared before the service is asked to connect again.
			outputView.setText("");
			
			Intent intent = new Intent(this, OnlineService.class);
			intent.setAction("connect");
			startService(intent);
			return true;
		}
		else if(id==R.id.action_time){
			sendText("time");
			return true;
		}
		else
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	

	
	/**
	 * The view argument is unused, so the editor listener can pass null; clearing the field is
	 * posted to run after the current event.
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


	
    class ConsoleHandler extends Handler{
    	
       @Override
       public void handleMessage(Message msg) {
          switch (msg.what) {
          case 100:
        	  // text for the console
        	  Bundle b = msg.getData();
              String s=b.getString("data");
              try{
            	  outputView.append(s);
              }
              catch(Exception e){
            	  // A failing append empties the console.
            	  outputView.setText("");
              }
             
              break;
          default:
        	  // Every code other than 100 is left to the default Handler handling.
        	  super.handleMessage(msg);
          }
          
       }
    }


}
