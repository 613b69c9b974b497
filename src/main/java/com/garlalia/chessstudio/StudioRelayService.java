/*
 * Relays actions from incoming intents to other services, one action per intent, on the
 * IntentService worker thread. stop_video goes to ChessStudioService and stop_import to
 * ImportService. view_info, decline_offer and accept_offer go to OnlineService with the "user"
 * extra copied over; decline and accept first cancel the notification whose id comes in the
 * "notification" extra. connect cancels notification 2000 and then starts OnlineService from a new
 * thread. A null intent or an unknown action does nothing.
 */
package com.garlalia.chessstudio;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public class StudioRelayService extends IntentService {

    public StudioRelayService() {
        // The name given to super names the worker thread that handles the intents.
        super("VideoStopService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if ("stop_video".equals(intent.getAction())) {
                final Intent stopVideoIntent = new Intent(this, ChessStudioService.class);
                stopVideoIntent.setAction("stop_video");
                startService(stopVideoIntent);
            }
            else if ("stop_import".equals(intent.getAction())) {
                final Intent stopImportIntent = new Intent(this, ImportService.class);
                stopImportIntent.setAction("stop_import");
                startService(stopImportIntent);
            }
            else if ("view_info".equals(intent.getAction())) {
                final Intent viewInfoIntent = new Intent(this, OnlineService.class);
                viewInfoIntent.setAction("view_info");
                viewInfoIntent.putExtra("user", intent.getStringExtra("user"));
                startService(viewInfoIntent);
            }
            else if ("decline_offer".equals(intent.getAction())) {
                NotificationManager notificationManager =
                        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                // When the "notification" extra is missing, id 0 is cancelled.
                notificationManager.cancel(intent.getIntExtra("notification", 0));
                final Intent declineOfferIntent = new Intent(this, OnlineService.class);
                declineOfferIntent.setAction("decline_offer");
                declineOfferIntent.putExtra("user", intent.getStringExtra("user"));
                startService(declineOfferIntent);
            }
            else if ("accept_offer".equals(intent.getAction())) {
                NotificationManager notificationManager =
                        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.cancel(intent.getIntExtra("notification", 0));
                final Intent acceptOfferIntent = new Intent(this, OnlineService.class);
                acceptOfferIntent.setAction("accept_offer");
                acceptOfferIntent.putExtra("user", intent.getStringExtra("user"));
                startService(acceptOfferIntent);
            }
            else if ("connect".equals(intent.getAction())) {
                NotificationManager notificationManager =
                        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                // connect always cancels the fixed notification id 2000, not an id taken from the
                // intent.
                notificationManager.cancel(2000);
                (new Thread(new Runnable() {
                    public void run() {
                        final Intent connectIntent = new Intent(StudioRelayService.this, OnlineService.class);
                        connectIntent.setAction("connect");
                        startService(connectIntent);
                    }
                })).start();
            }
        }
    }
}
