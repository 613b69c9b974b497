/*
 * Imports PGN data into a folder as a started service. onStartCommand takes a file Uri or shared
 * data from the Intent and runs an Import on one worker thread at a time. The worker starts in the
 * foreground with a progress notification under id 2710 and updates it from the import listener.
 * On finish or failure it posts a separate notification under id 2711 before leaving the
 * foreground. A stop_import action sets stopRequested and calls stop on the running importer, and
 * logged error lines travel to LogActivity as an Intent extra.
 */
package com.garlalia.chessstudio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.garlalia.common.AppUtils;
import com.garlalia.chessstudio.vo.FolderVO;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.evsavex.framework.Factory;
import org.evsavex.framework.ImexEvent;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.ImexListenerAdapter;
import org.evsavex.framework.Import;

public class ImportService extends Service{

	public ImportService() {
	}

	/**
	 * Only one worker runs at a time; a start request while it is alive is refused in
	 * onStartCommand.
	 */
	Thread worker=null;
	Uri sourceUri=null;
	Object sourceData=null;
	String sourceName=null;
	FolderVO folder=null;
	ArrayList<String> logLines=new ArrayList<String>();
	/**
	 * Read only to choose the message when the import ends with an ImexException.
	 */
	boolean stopRequested=false;
	Import importer;
	/**
	 * Uses id 2711, distinct from the progress id, so this message remains after stopForeground
	 * removes the foreground notification.
	 */
	private void showNotification(String msg,boolean showLog){
		String action="com.garlalia.chessstudio.ImportService.done";
		String actionText;
		int icon=R.drawable.chess_studio_s;
		String title="Chess Studio";

		String CHANNEL_ID = "notification_channel_location";// The id of the channel.
		AppUtils.createNotificationChannel(this);
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this,CHANNEL_ID)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(msg)
				.setOngoing(true);
		TaskStackBuilder taskStackBuilder=TaskStackBuilder.create(this);
		PendingIntent actionPendingIntent;
		// With showLog, the action opens LogActivity with the current log lines. Otherwise it
		// opens FolderActivity on the imported folder, with its parent stack built by
		// TaskStackBuilder.
		if(showLog){
			Intent intent =new Intent(this, LogActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("filename", sourceName);
			intent.putExtra("data", logLines);
			actionPendingIntent=PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			actionText="view log";
		}else{
			Intent intent =new Intent(this, FolderActivity.class);
			intent.setAction(action);
			intent.putExtra("folder", folder);
			taskStackBuilder.addParentStack(FolderActivity.class);
			taskStackBuilder.addNextIntent(intent);
			actionPendingIntent=taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			actionText="view in app";
		}

		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText("");
		notification.setStyle(style)
		.addAction(icon, actionText, actionPendingIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(2711, notification.build());
	}

	public void showProgressNotification(int id, boolean update,String msg,boolean ongoing, boolean showViewLog) {

		// The Stop action sends stop_import to StudioRelayService.
		Intent intent=new Intent(this, StudioRelayService.class);
		String action="stop_import";
		intent.setAction(action);
		PendingIntent stopPendingIntent =PendingIntent.getService(this, 0, intent,0);

		int icon=R.drawable.chess_studio_s;
		String title="Chess Studio";

		String CHANNEL_ID = "notification_channel_location";// The id of the channel.
		AppUtils.createNotificationChannel(this);
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this,CHANNEL_ID)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.addAction(R.drawable.close, "Stop", stopPendingIntent)
				.setContentText(msg)
				.setOngoing(ongoing)
				.setProgress(0, 0, true);//indeterminate progress bar

		if(showViewLog){
			intent=new Intent(this, LogActivity.class);
			intent.putExtra("filename", sourceName);
			intent.putExtra("data", logLines);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent actionPendingIntent=PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText("");
			notification.setStyle(style)
			.addAction(icon, "View Log", actionPendingIntent);
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// With update false, this call puts the service in the foreground with this notification;
		// later calls replace it under the same id.
		if(update){notificationManager.notify(id, notification.build());}
		else{
			startForeground(id, notification.build());
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent==null) return START_NOT_STICKY; // a restart after the process died: no job
		if("stop_import".equals(intent.getAction())){
			stopRequested=true;
			if(importer!=null){
				try {
					importer.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return START_STICKY_COMPATIBILITY;
		}
		if(worker != null && worker.isAlive()){
			Toast.makeText(this, "PGN processing service is already busy", Toast.LENGTH_SHORT).show();
			return START_STICKY_COMPATIBILITY;
		}
		// Sets the SAX driver as a process-wide system property before any import is created.
		System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver" );

		Toast.makeText(this, "PGN processing started", Toast.LENGTH_SHORT).show();

		sourceUri=null;
		sourceData=null;
		// A file Uri takes precedence over shared data. sourceName stays "PGN" unless a Uri
		// supplies its path.
		sourceName="PGN";
		sourceUri=(Uri) intent.getParcelableExtra("fileSelected");
		intent.removeExtra("fileSelected");
		sourceData=intent.getSerializableExtra("shared");
		folder=(FolderVO) intent.getSerializableExtra("current_folder");

		worker = new Thread(){

			@Override
			public void run() {
				try {

					String notificationMsg="processing PGN...";
					showProgressNotification(2710, false, notificationMsg, false, false);

					importer = new Factory().createImport("/game_loader.xml");
					if (sourceUri != null) {
						importer.setDataSource(getContentResolver().openInputStream(sourceUri));
						sourceName = sourceUri.getPath();
					} else {
						// Shared text is fed in as a UTF-8 byte stream; any other shared object is
						// passed to the importer unchanged.
						importer.setDataSource(sourceData instanceof String? new ByteArrayInputStream(((String) sourceData).getBytes("UTF-8")):sourceData);
					}
					// The folder comes from the current_folder extra. A null folder throws here
					// and is handled by the generic catch below.
					importer.setParameter("folder_id", folder.getId());
					importer.addImexListener(new ImexListenerAdapter(){
						@Override
						public void onFinished(ImexEvent pe) {
							int num=pe.getNumberOfRecords();
							// The reported count is one less than getNumberOfRecords: 11 records
							// give "Done processing 10 game(s)". A count of 0 posts no
							// notification, but the done broadcast still goes out.
							if(num > 0){
								showNotification("Done processing "+(num-1)+" game(s)",false);
							}
							Intent intent = new Intent("com.garlalia.chessstudio.ImportService.done");
							intent.putExtra("folder_id", folder.getId());
							sendBroadcast(intent);
						}

						@Override
						public void onProgress(ImexEvent pe) {
							// Updates are throttled to every 50. An error adds a log line and
							// refreshes only when the log size reaches 50, 100 and so on. Without
							// an error, it refreshes only when num is a positive multiple of 50;
							// for example, 51 records give num 50. Once any error is logged, the
							// notification offers View Log instead of a count.
							int num=pe.getNumberOfRecords() - 1;
							if(pe.getErrorMessage()!=null){
								logLines.add("line "+pe.getRecordNumber()+" : "+pe.getErrorMessage());
								if(logLines.size() % 50!=0 || logLines.size()<=0)return;
							}else if(num % 50!=0 || num<=0)return;
							if(logLines.size()>0)
								showProgressNotification(2710, true, "", true, true);
							else 
								showProgressNotification(2710, true, "Done processing "+num+" game(s)", true, false);
						}
					});

					// Each run starts with an empty log. The listener reads the field at call
					// time, so it fills this new list.
					logLines = new ArrayList<String>();
					importer.execute();
				} catch (ImexException ie) {
					// An ImexException after stop_import is reported as stopped, and any other as
					// failed; both offer the log.
					showNotification(!stopRequested?"Process Failed.":"Process Stopped.", true);
					ie.printStackTrace();
				} catch (Exception e) {
					showNotification("Process Failed.", true);
					e.printStackTrace();
					// A failure before the import ran: no onFinished, so the done broadcast is sent here.
					sendBroadcast(new Intent("com.garlalia.chessstudio.ImportService.done").putExtra("folder_id", folder == null ? null : folder.getId()));
				}
				// Runs after success or failure and removes the progress notification, while the
				// one under 2711 remains.
				stopForeground(true);
			}
		};
		worker.setPriority(Thread.MAX_PRIORITY);
		worker.start();
		return START_STICKY;
	}
}
