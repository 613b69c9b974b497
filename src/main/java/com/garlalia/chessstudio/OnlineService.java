/*
 * Keeps one text session with an online chess server and connects it to the app's screens through
 * Android Messengers. startConnection picks a reader thread for the account's server. That thread
 * logs in through connect and reads the socket line by line. Each line goes to a handler chosen by
 * its prefix or content, to the listing collector handleListLine, or to the console log. A single
 * command thread takes commandQueue one entry at a time; after a listing command it also writes a
 * date command and waits on responseLock until handleListLine sees the date output and calls
 * notifyAll. Both threads and the main-thread IncomingHandler share commandKey, the listing
 * buffers, the listener messengers and the observer map, while writeLock serialises every socket
 * write.
 */
package com.garlalia.chessstudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.garlalia.chessstudio.vo.AccountVO;
import com.garlalia.chessstudio.vo.CategoryVO;
import com.garlalia.chessstudio.vo.ChallengeVO;
import com.garlalia.chessstudio.vo.CommandVO;
import com.garlalia.chessstudio.vo.GameVO;
import com.garlalia.chessstudio.vo.OfferVO;
import com.garlalia.chessstudio.vo.UserVO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Background Service that facilitates play online.
 * Connects to servers, such as FICS or ICC transmitting data received from server, such as move broadcasts etc,
 * to registered listeners. Also listens for various commands from game activity such as issuing server
 * commands, logins etc
 *
 */
public class OnlineService extends Service {
    /**
     * Reader thread built by startConnection; onStartCommand checks whether it is still alive to
     * decide if a new connection is needed.
     */
    Thread connectionThread = null;
    /**
     * Game this user is creating or playing: set by handleCreating from a Creating: line, given
     * its id in handleGameEvent, and cleared by that game's result event or by disconnect. Static
     * so hasActiveGame can read it.
     */
    private static GameVO currentGame;
    /**
     * Login handle, taken from the account in connect and then replaced by the name the server
     * assigns in handleSessionStart. Static, so other classes read the session's current name.
     */
    public static String username = "";
    /**
     * Commands waiting to be written, in arrival order. Its own monitor guards every access and is
     * also what the command thread waits on when the queue is empty; enqueueCommand and disconnect
     * notify it.
     */
    List<CommandVO> commandQueue = new ArrayList<CommandVO>();
    /**
     * sendCommand waits on this after writing a listing command; each end branch of
     * handleListLine, and disconnect, call notifyAll on it so the command thread can go on.
     */
    Object responseLock = new Object();
    /**
     * Counts automatic reconnects started by handleError; connect resets it to zero whenever it
     * opens a socket, so retries stop after three failures in a row.
     */
    int reconnectAttempts = 0;
    /**
     * Copied from the command being processed; when true, a finished finger listing goes to that
     * command's replyTo instead of the console.
     */
    boolean refresh = false;
    /**
     * Copied from the command being processed; set for commands the service issues itself, whose
     * finger result is parsed but sent to no screen.
     */
    boolean internalCommand = false;

    /**
     * Socket streams, replaced on every connect and closed in the reader thread's finally block.
     * Several threads write to writer, always inside writeLock.
     */
    PrintWriter writer = null;
    BufferedReader reader = null;
    Socket socket = null;
    /**
     * Lower-cased text of the command being processed. handleListLine reads its prefix to know
     * which listing a server line belongs to, and each listing's end sets it back to empty so
     * later lines reach the console again.
     */
    String commandKey = "";
    /**
     * The same command in its original case; this is what gets written to the server.
     */
    String currentCommand = "";
    /**
     * Last move text from a client; a short-lived thread writes it straight to the server instead
     * of queueing it.
     */
    String pendingMove = "";
    /**
     * Game id to the Messenger that gets that game's board updates, results and events. Static and
     * touched by the main thread, the command thread and the reader thread.
     */
    public static HashMap<String, Messenger> gameObservers = new HashMap<String, Messenger>();
    /**
     * User named by the current finger command, or the challenger from the last challenge line;
     * parseUserInfo gets it when a finger listing ends.
     */
    String targetUser = "";
    public String password = "";
    /**
     * Read from the default shared preferences in connect and turned into server settings in
     * handleSessionStart.
     */
    private boolean resumeGames = false;
    private boolean noEscape = true;
    /**
     * Command prefixes after which sendCommand also writes the date command, whose time line marks
     * where that command's listing ends. Each reader thread rebuilds it for its server.
     */
    List<String> setupCommands = new ArrayList<String>();

    /**
     * Id of the newest challenge notification. Starting at 3000 keeps these ids apart from the
     * fixed id 2000 of the connection notice; disconnect resets it to 3000.
     */
    public int notificationCounter = 3000;
    /**
     * Every challenge notification id shown, so cancelNotifications can remove them all.
     */
    private List<Integer> notificationIds = new ArrayList<Integer>();
    /**
     * One collector per listing type. handleListLine appends to the matching one while commandKey
     * has that prefix, and swaps in an empty buffer once the listing's end line arrives.
     */
    StringBuffer gamesBuffer = new StringBuffer();
    StringBuffer historyBuffer = new StringBuffer();
    StringBuffer storedBuffer = new StringBuffer();
    StringBuffer movesBuffer = new StringBuffer();
    StringBuffer fingerBuffer = new StringBuffer();
    StringBuffer soughtBuffer = new StringBuffer();
    StringBuffer pendingBuffer = new StringBuffer();
    StringBuffer messagesBuffer = new StringBuffer();
    StringBuffer namesBuffer = new StringBuffer();
    /**
     * Console text since the last notified disconnect; a console that binds later asks for it with
     * message 100.
     */
    StringBuffer consoleLog = new StringBuffer();
    // The chat screen is sent a copy, as the reader thread goes on adding to this list.
    List<String> chatLog = new ArrayList<String>();
    /**
     * True from the end of a successful connect until disconnect. Static and read without a lock
     * by the reader loop, the command thread and enqueueCommand.
     */
    static boolean connected = false;
    /**
     * Guards every println on writer, so lines written from different threads do not interleave.
     */
    Object writeLock = new Object();
    /**
     * List type picked from the last names header of an "=" listing (notify, noplay or censor);
     * set back to null once that listing is sent.
     */
    String listType = null;
    /**
     * Written after each setup command as an end marker. Also compared with commandKey, so the
     * output of a date command the user typed can reach the console.
     */
    String dateKeyword = "date";

    // Server specific texts used when parsing the server output
    String sessionStartText = "**** Starting FICS session as ";
    /**
     * The defaults match FICS. Each reader thread rewrites these fields before connecting, so line
     * matching follows the chosen server.
     */
    String timeLineText = "fics% Local time";
    String promptText = "fics%";
    String invalidPasswordText = "Invalid password!";
    String loginTimeoutText = "**** LOGIN TIMEOUT ****";
    String goodbyeText = "Thank you for using the Free Internet Chess server";
    /**
     * Static settings set by the reader thread; defaultGameType and gameTypes[0] get the fastest
     * category name of the chosen server, and gameTypes is changed in place, not replaced.
     */
    public static String serverName = "fics";
    public static String defaultGameType = "";
    public static String[] gameTypes = new String[]{"lightning", "blitz", "standard"};

    // command prefixes whose output is not echoed to the console
    static final List<String> ignoredPrefixes = new ArrayList<String>();
    // seconds per hour, minute and second
    static int[] timeUnits;
    static{
        // Listing commands whose output handleListLine collects. The command thread waits for the
        // response after any command with one of these prefixes, and unmatched lines that arrive
        // while commandKey has one are kept off the console.
        ignoredPrefixes.add("finger");
        ignoredPrefixes.add("full_finger");
        ignoredPrefixes.add("games");
        ignoredPrefixes.add("sought");
        ignoredPrefixes.add("moves");
        ignoredPrefixes.add("history");
        ignoredPrefixes.add("pending");
        ignoredPrefixes.add("=");
        ignoredPrefixes.add("messages");
        ignoredPrefixes.add("stored");
        ignoredPrefixes.add("smoves");
        ignoredPrefixes.add("variable");
        timeUnits = new int[]{3600, 60, 1};
    }

    /**
     * Called with commandKey, not with server output: true when the key starts with any listed
     * prefix, so "history bob" gives true. Null and blank keys give false, meaning no command is
     * current, nothing waits and output goes to the console.
     */
    private boolean isIgnoredLine(String line){
        if (line == null){
            return false;
        }
        if (line.trim().equals("")){
            return false;
        }
        for(int i=0; i< ignoredPrefixes.size(); i++){
            if (line.startsWith(ignoredPrefixes.get(i))){
                return true;
            }
        }
        return false;
    }
    /**
     * remaining clock time to be reported as h:m:s. Convert to seconds
     * @param timeStr String representation of remaining time as h:m:s
     * @return remaining time in seconds
     */
    private  int parseRemainingTime(String timeStr){
       try{
           // Keeps the text between the first colon and the first dot. For "White Clock :
           // 0:03:25.123" that is "0:03:25", giving the tokens 0, 3 and 25. A line with no dot, or
           // with a field that is not a number, throws, and the method returns 0.
           timeStr = timeStr.substring(timeStr.indexOf(":") + 1, timeStr.indexOf(".")).trim();
           StringTokenizer st = new StringTokenizer(timeStr, ":");
           List<Integer> tokens = new ArrayList<Integer>();
           while(st.hasMoreTokens())
           {
               tokens.add(Integer.parseInt(st.nextToken()));
           }
           int secondsRemaining = 0;
           // Pairs tokens with units from the right, so the last field is always seconds: 25 × 1 +
           // 3 × 60 + 0 × 3600 = 205, and "3:25" also gives 205. Leading tokens beyond three are
           // ignored once unitIndex runs out.
           int unitIndex = timeUnits.length - 1;
           for(int i=tokens.size() - 1; i >= 0 && unitIndex >= 0; i--, unitIndex--){
               secondsRemaining += (((int)tokens.get(i)) * timeUnits[unitIndex]);
           }
           return secondsRemaining;

       }catch(Exception e){
       }
        return 0;
    }

    /**
     * Send a takeback request to client
     * @param takeBackText requested takeback moves
     */
    private void sendTakeback(String takeBackText){
        // Passes the server's takeback line unchanged to the client under key takeback with code
        // 200. Nothing is sent when no client is registered, and send errors are ignored.
        try{
            if (clientMessenger != null) {
                Bundle bundle = new Bundle();
                bundle.putString("takeback",takeBackText);
                Message msg2 = Message.obtain(null, 200);
                msg2.setData(bundle);
                clientMessenger.send(msg2);
            }
        }catch(Exception e){
        }
    }
    /**
     * Right pad a string to a given length
     * @param str string to pad
     * @param n length to pad to
     * @return padded string
     */
    public static String padRight(String str, int n) {
        // Builds a format such as "%1$-5s", so padRight("ab", 5) gives "ab   ". Strings already
        // longer than n come back whole.
        return String.format("%1$-" + n + "s", str);
    }

    /**
     * Swallows interruption, so a caller cannot tell a full delay from one that was cut short.
     */
    private void sleepMillis(int millis){
        try{
            Thread.sleep(millis);
        }catch (Exception e){

        }
    }

    /**
     * Disconnect from server. Clear previous data
     * @param notify true if listeners should be notified of disconnect event
     */
    private void disconnect(boolean notify){
        // Order matters: notifications go first, then every observer and listener is told and
        // dropped by its clear method (observers get 160, the listener lists 170), and only then
        // is session state reset.
        cancelNotifications();
        cancelConnectionNotification();
        notificationCounter = 3000;
        clearGameObservers();
        clearGameListeners();
        clearHistoryListeners();
        clearGeneralListeners();
        currentGame = null;
        connected = false;
        loggedIn = false;
        challenges = new HashMap<String,ChallengeVO>();
        knownUsers = new HashMap<String,UserVO>();
        offers = new HashMap<String,OfferVO>();
        chatLog = new ArrayList<String>();
        // Emptying the queue drops commands meant for the old session; the woken command thread
        // finds it empty and waits again.
        synchronized (commandQueue) {
            commandQueue.clear();
            commandQueue.notifyAll();
        }
        // Releases a command thread blocked in sendCommand on a listing that can no longer finish.
        synchronized (responseLock) {
            responseLock.notifyAll();
        }
        if (notify){
            try {
                // The console gets 170 and the stored log starts over. With no console registered
                // the send throws and is ignored, but the log has already been reset.
                consoleLog = new StringBuffer();
                Message msg = Message.obtain(null, 170);
                consoleMessenger.send(msg);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Notify user that connection to server has been lost through local notification
     * @param logout true if user logged out from server
     */
    private void showConnectionNotification(boolean logout) {
        // Uses the fixed id 2000, so a new connection notice replaces the previous one and
        // cancelConnectionNotification can remove it.
        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels are required from Android O on; the channel is created only if
            // it does not exist yet.
            if (notificationManager.getNotificationChannel("chess_studio_fics") == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel("chess_studio_fics", "Play Online", importance);
                notificationChannel.setDescription("Play Online");
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "chess_studio_fics")
                .setSmallIcon(R.drawable.chess_studio_s)
                .setContentTitle("Play Online")
                .setContentText(logout ? "You Logged out" : "Connection Lost")
                .setColor(logout?Color.rgb(0,113,14):Color.RED)
                .setOngoing(true);
        // The Reconnect action starts StudioRelayService with action connect, not this service
        // directly.
        Intent connectIntent = new Intent(this, StudioRelayService.class);
        connectIntent.setAction("connect");
        PendingIntent reconnectIntent = PendingIntent.getService(this, 0, connectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(logout?"You Logged out":"Connection Lost"))
                .addAction(R.drawable.empty, "Reconnect", reconnectIntent);
        Notification notification = notificationBuilder.build();
        notification.sound = Uri.parse("android.resource://"
                + this.getPackageName() + "/2131623936");
        notification.defaults = Notification.DEFAULT_LIGHTS;
        notificationManager.notify(2000, notification);
    }
    //Accepts a move list as sent by the server, returns formatted move list and move times in an array
    public static String[] splitMoveList(String moveList) {
        // Reads a move listing line by line. A line such as "  1.  e4  (0:00)  e5  (0:01)" adds
        // "1. e4 e5 " to the moves and "0,1," to the times, and a line containing "{", the result
        // line, is added trimmed to the moves. Element 0 holds the moves and element 1
        // comma-terminated seconds.
        BufferedReader br = new BufferedReader(new StringReader(moveList));
        String line;
        StringBuffer movesbuf = new StringBuffer();
        StringBuffer timesbuf = new StringBuffer();
        try {
            while ((line = br.readLine()) != null) {
                if (line.indexOf("{") < 0) {
                    StringTokenizer st = new StringTokenizer(line, " ");
                    try {
                        // A line with too few tokens or a third token that is no clock, such as a
                        // header, throws inside this block. Its remaining tokens are skipped,
                        // while text already appended from it stays.
                        movesbuf.append(st.nextToken() + " " + st.nextToken());
                        timesbuf.append(parseClockTime(st.nextToken()) + ",");
                        if (st.hasMoreTokens()) {
                            movesbuf.append(" " + st.nextToken() + " ");
                            timesbuf.append(parseClockTime(st.nextToken()) + ",");
                        }
                    } catch (Exception e) {

                    }
                } else {
                    movesbuf.append(" " + line.trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] parts = new String[2];
        parts[0] = movesbuf.toString();
        parts[1] = timesbuf.toString();
        return parts;
    }
    //convert a string in the form {m:s} to seconds
    public static int parseClockTime(String timeStr) {
        // Drops the first and last characters whatever they are, then reads minutes and seconds:
        // "(1:05)" gives 65. There is no hours field, and a missing field throws to the caller.
        String inner = timeStr.substring(1, timeStr.length() - 1);
        StringTokenizer st = new StringTokenizer(inner, ":");
        return Integer.parseInt(st.nextToken()) * 60 + Integer.parseInt(st.nextToken());
    }
    /**
     * Display a challenge or seek as a notification to the user
     * @param text offer description
     * @param challengerUser user initiating challenge or seek
     */
    private void showChallengeNotification(String text, String challengerUser) {
        // Each challenge gets a new id, used both as the notification id and as the PendingIntent
        // request code, so FLAG_UPDATE_CURRENT does not overwrite the intents of older challenge
        // notifications.
        notificationCounter++;
        notificationIds.add(notificationCounter);
        ChallengeVO vo = new ChallengeVO();
        vo.user = challengerUser;
        vo.text = text;
        vo.notificationId = notificationCounter;
        // Keyed by targetUser, which handleChallenge sets to the same challenger name, so
        // handleChallengeRemoved can find the notification by that user.
        challenges.put(targetUser, vo);
        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("chess_studio_fics") == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel("chess_studio_fics", "Play Online", importance);
                notificationChannel.setDescription("Play Online");
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "chess_studio_fics")
                .setSmallIcon(R.drawable.chess_studio_s)
                .setContentTitle("Play Online")
                .setContentText(text)
                .setColor(Color.rgb(0,113,14))
                .setLights(Color.argb(0, 255, 0,0), 1000, 1000)
                .setOngoing(true);
        // The three actions share one request code but differ in intent action, so they remain
        // separate PendingIntents; each carries the user and the notification id to
        // StudioRelayService.
        Intent viewIntent = new Intent(this, StudioRelayService.class);
        viewIntent.setAction("view_info");
        viewIntent.putExtra("user", challengerUser);
        viewIntent.putExtra("challenge", text);
        viewIntent.putExtra("notification", notificationCounter);
        PendingIntent viewPendingIntent = PendingIntent.getService(this, notificationCounter, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent acceptIntent = new Intent(this, StudioRelayService.class);
        acceptIntent.setAction("accept_offer");
        acceptIntent.putExtra("user", challengerUser);
        acceptIntent.putExtra("notification", notificationCounter);
        PendingIntent acceptPendingIntent = PendingIntent.getService(this, notificationCounter, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent declineIntent = new Intent(this, StudioRelayService.class);
        declineIntent.setAction("decline_offer");
        declineIntent.putExtra("user", challengerUser);
        declineIntent.putExtra("notification", notificationCounter);
        PendingIntent declinePendingIntent = PendingIntent.getService(this, notificationCounter, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text).setSummaryText("Received Challenge"))
                .addAction(R.drawable.empty, "Profile", viewPendingIntent)
                .addAction(R.drawable.empty, "Acccept", acceptPendingIntent)
                .addAction(R.drawable.empty, "Decline", declinePendingIntent);
        Notification notification = notificationBuilder.build();
        notification.sound = Uri.parse("android.resource://"
                + this.getPackageName() + "/2131623936");
        notification.defaults = Notification.DEFAULT_LIGHTS;
        notificationManager.notify(notificationCounter, notification);
    }
    public static boolean isConnected(){
        return connected;

    }
    //split a line of text into tokens and add to a list
    public static ArrayList<String> splitTokens(String data) {
        // Splits on spaces, treating runs of spaces as one; a style 12 board line becomes the
        // token list that handleBoardUpdate and parseGameList index into.
        StringTokenizer st = new StringTokenizer(data, " ");
        ArrayList<String> list = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            list.add(st.nextToken().trim());
        }
        return list;
    }
    /**
     * True only once handleGameEvent has given the created game its id, not right after the
     * Creating: line.
     */
    public static boolean hasActiveGame(){
        return currentGame != null && currentGame.Id != null;
    }

    /**
     * Strip a trailing (C) suffix from a user name if found
     * @param name name to be stripped
     * @return username with no suffix
     */
    public static String stripCopyright(String name){
        // "Bot(C)" and "Bot(c)" both give "Bot"; any other suffix is kept.
        name = name.trim();
        if (name.toLowerCase().endsWith("(c)")){
            return name.substring(0,name.length() - 3);
        }else{
            return name;
        }
    }
    /**
     * Turn a user name as listed by the server into its handle by dropping the title suffixes,
     * e.g. "RandomBot(C)" or "GuestABCD(U)"
     * @param name listed name
     * @return handle to use in commands
     */
    public static String toHandle(String name){
        // Cuts at the first parenthesis: "GuestABCD(U)" gives "GuestABCD". A name that starts with
        // "(" has index 0 and comes back whole.
        name = name.trim();
        int index = name.indexOf('(');
        return index > 0 ? name.substring(0, index) : name;
    }
    /**
     * Loads the default account and builds a reader thread for its site. Each thread sets the
     * server's match texts and setupCommands, calls connect, then reads until end of stream,
     * logout or an exception. The thread is started only when no connection is up.
     */
    private void startConnection() {
        final AccountVO account = loadDefaultAccount();
        if (account == null){
            Toast.makeText(this, "No Default Acoount found!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The FICS host gets the first thread; any other site gets the second.
        connectionThread = account.getSite().equals("freechess.org")?new Thread() {
            @Override
            public void run() {
                sessionStartText = "**** Starting FICS session as ";
                timeLineText = "fics% Local time";
                promptText = "fics%";
                invalidPasswordText = "Invalid password!";
                loginTimeoutText = "**** LOGIN TIMEOUT ****";
                goodbyeText = "Thank you for using the Free Internet Chess server";
                serverName = "fics";
                defaultGameType = "lightning";
                gameTypes[0] = "lightning";
                // FICS listing commands that get a trailing date command.
                setupCommands = new ArrayList<String>();
                setupCommands.add("finger");
                setupCommands.add("history");
                setupCommands.add("pending");
                setupCommands.add("=");
                setupCommands.add("messages");
                setupCommands.add("stored");
                setupCommands.add("variable");
                try {
                    // False means a connection was already up, so the read loop below does not
                    // run.
                    boolean connected = connect(account);
                    // Only when logging in as exactly "guest", an empty line is written five
                    // seconds after connecting, under writeLock and only if a writer exists.
                    Thread guestConfirmThread = new Thread(new Runnable() {//send an empty line after a short delay
                        @Override
                        public void run() {
                            sleepMillis(5000);
                            synchronized(writeLock) {
                                if (writer != null) {
                                    writer.println("\n");
                                }
                            }

                        }
                    });
                    if (connected && OnlineService.connected && username.toLowerCase().equals("guest")) {
                        guestConfirmThread.start();
                    }

                    // Lines are tested in this order and the first match wins, so a line that fits
                    // an earlier pattern, such as a chat line during a listing, never reaches
                    // handleListLine.
                    while (connected && OnlineService.connected) {
                        String data = null;

                        // Blocks until a line arrives; the socket timeout set in connect makes
                        // this throw after an hour of silence, and the session then ends through
                        // handleError.
                        data = reader.readLine();
                        if (data == null) {
                            break;
                        }
                        System.out.println("yyyy" + data);
                        // Style 12 board lines; handleSessionStart asks the server for this
                        // format.
                        if (data.startsWith("<12>")) {
                            handleBoardUpdate(data);
                        } else if (data.startsWith("Creating:")) {
                            handleCreating(data);
                        } else if (data.startsWith("Game")) {
                            // Result lines such as "Game 12: GuestA resigns 0-1". Lines beginning
                            // "{Game " start with a brace and pass this test by.
                            handleGameResult(data);
                        } else if (data.startsWith("{Game ")) {
                            handleGameEvent(data);
                        } else if (data.startsWith("Challenge:")) {
                            handleChallenge(data);
                        } else if (data.startsWith("Challenge") && data.endsWith("removed.")) {
                            handleChallengeRemoved(data);
                        } else if (data.indexOf("offers you a draw") > 0) {
                            handleDrawOffer(data);
                        } else if (data.indexOf("would like to abort the game") > 0) {
                            handleAbortRequest(data);
                        } else if (data.indexOf("would like to take back") > 0) {
                            sendTakeback(data);
                        } else if (data.indexOf("would like to adjourn the game") > 0) {
                                handleAdjournRequest(data);
                        } else if (data.startsWith("White Clock : ") && commandKey.equals("time")) {
                            // Clock lines are used only while a time command is current.
                            notifyClock(data, "white");
                        } else if (data.startsWith("Black Clock : ") && commandKey.equals("time")) {
                            notifyClock(data, "black");
                        } else if (data.indexOf(" is a registered name.") > 0) {
                            // The server asked for the password of a registered name.
                            synchronized (writeLock) {
                                writer.println(password);
                            }
                        } else if (data.indexOf(" is not a registered name.") > 0) {
                            handleNotRegistered(data);
                        } else if (data.indexOf(sessionStartText) >= 0) {
                            handleSessionStart(data, true);
                        } else if (data.indexOf(invalidPasswordText) >= 0 || data.indexOf(loginTimeoutText) >= 0) {
                            handleLoginFailed(data);
                        } else if (data.toLowerCase().indexOf(" says:") > 0) {
                            handleChat(data);
                        } else if (data.startsWith(goodbyeText)) {
                            appendToConsole(data);
                            // The goodbye line ends the loop through handleError, which treats the
                            // Logout message as a user logout and does not reconnect.
                            throw new Exception("Logout");
                        } else if (data.startsWith("Present company includes:")) {
                            handlePresentCompany(data);
                        } else if (data.startsWith("Notification:")) {
                            handleNotification(data);
                        } else if (data.indexOf("Your seek has been posted with index") >= 0) {
                            handleSeekPosted(data);
                        } else if (data.indexOf("Your seek ") >= 0 && data.indexOf("has been removed.") >= 0) {
                            handleSeekRemoved(data);
                        }else if(data.indexOf(" rating adjustment: ") >= 0 && data.indexOf(" --> ") > 0){
                            handleRatingAdjustment(data);
                        }else if (handleListLine(data)) {
                            // consumed as part of a command listing
                        } else if (data.trim().equals("") || data.indexOf(timeLineText) >= 0 || data.startsWith("Server time") || data.startsWith("GMT ") || data.trim().equals(promptText) || commandKey.equals(dateKeyword)) {
                            // Blank lines, time lines, bare prompts, and every line while
                            // commandKey is exactly "date" stop here. Of these, only a time line
                            // during a date command the user typed reaches the console, with the
                            // prompt removed.
                            if (!data.trim().equals("") && !data.trim().equals(promptText) && (data.indexOf(timeLineText) >= 0 || data.startsWith("Server time") || data.startsWith("GMT ") || data.trim().equals(promptText)) && commandKey.equals("date")) {
                                if (data.startsWith(promptText)){
                                    // Drops the prompt and the space after it: "fics% text"
                                    // becomes "text".
                                    data = data.substring(promptText.length() + 1);
                                }
                                appendToConsole(data);
                            }
                        } else {
                            // Leftover lines while a listing command is current are dropped;
                            // anything else goes to the console.
                            if (isIgnoredLine(commandKey)) {

                            }else{
                                if (data.startsWith(promptText)){
                                    data = data.substring(promptText.length() + 1);
                                }
                                appendToConsole(data);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Exceptions, including the Logout and Login failed signals thrown above, go
                    // to handleError.
                    handleError(e);
                } finally {
                    // Each close has its own try, so a failing close does not skip the others.
                    try {
                        if (writer != null) {
                            writer.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } : new Thread() {
            // The thread for any other site uses that server's texts and passes false to
            // handleSessionStart. It sends no delayed guest line and shows a removed seek as a
            // toast. It also adds sought and games to the commands that get a trailing date.
            @Override
            public void run() {
                sessionStartText = "Your name for this session will be";
                timeLineText = "  (New York time)";
                promptText = "aics%";
                invalidPasswordText = "Invalid password!";
                loginTimeoutText = "**** LOGIN TIMEOUT ****";
                goodbyeText = " ***           Goodbye!  Thanks for visiting ICC!              ***";
                serverName = "icc";
                defaultGameType = "bullet";
                gameTypes[0] = "bullet";
                setupCommands = new ArrayList<String>();
                setupCommands.add("finger");
                setupCommands.add("history");
                setupCommands.add("pending");
                setupCommands.add("sought");
                setupCommands.add("games");
                setupCommands.add("=");
                setupCommands.add("messages");
                setupCommands.add("stored");
                setupCommands.add("variable");
                try {
                    // As in the first thread, false means a connection was already up.
                    boolean connected = connect(account);

                    while (connected && OnlineService.connected) {
                        String data = null;

                        data = reader.readLine();
                        if (data == null) {
                            break;
                        }
                        System.out.println("xxxx" + data);
                        if (data.startsWith("<12>")) {
                            handleBoardUpdate(data);
                        } else if (data.startsWith("Creating:")) {
                            handleCreating(data);
                        } else if (data.startsWith("Game")) {
                            handleGameResult(data);
                        } else if (data.startsWith("{Game ")) {
                            handleGameEvent(data);
                        } else if (data.startsWith("Challenge:")) {
                            handleChallenge(data);
                        } else if (data.startsWith("Challenge") && data.endsWith("removed.")) {
                            handleChallengeRemoved(data);
                        } else if (data.indexOf("offers you a draw") > 0) {
                            handleDrawOffer(data);
                        } else if (data.indexOf("would like to abort the game") > 0) {
                            handleAbortRequest(data);
                        } else if (data.indexOf("would like to take back") > 0) {
                            sendTakeback(data);
                        } else if (data.indexOf("would like to adjourn the game") > 0) {
                            handleAdjournRequest(data);
                        } else if (data.startsWith("White Clock : ") && commandKey.equals("time")) {
                            notifyClock(data, "white");
                        } else if (data.startsWith("Black Clock : ") && commandKey.equals("time")) {
                            notifyClock(data, "black");
                        } else if (data.indexOf(" is a registered name.") > 0) {
                            synchronized (writeLock) {
                                writer.println(password);
                            }
                        } else if (data.indexOf(" is not a registered name.") > 0) {
                            handleNotRegistered(data);
                        } else if (data.indexOf(sessionStartText) >= 0) {
                            handleSessionStart(data, false);
                        } else if (data.indexOf(invalidPasswordText) >= 0 || data.indexOf(loginTimeoutText) >= 0) {
                            handleLoginFailed(data);
                        } else if (data.toLowerCase().indexOf(" says:") > 0) {
                            handleChat(data);
                        } else if (data.startsWith(goodbyeText)) {
                            appendToConsole(data);
                            throw new Exception("Logout");
                        } else if (data.startsWith("Present company includes:")) {
                            handlePresentCompany(data);
                        } else if (data.startsWith("Notification:")) {
                            handleNotification(data);
                        } else if (data.indexOf("Your seek has been posted with index") >= 0) {
                            handleSeekPosted(data);
                        } else if (data.indexOf("Your seek ") >= 0 && data.indexOf("has been removed.") >= 0) {
                            // toasts must be shown from the main thread
                            final String seekText = data;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(OnlineService.this, seekText, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }else if(data.indexOf(" rating adjustment: ") >= 0 && data.indexOf(" --> ") > 0){
                            handleRatingAdjustment(data);
                        }else if (handleListLine(data)) {
                            // consumed as part of a command listing
                        } else if (data.trim().equals("") || data.indexOf(timeLineText) >= 0  || data.trim().equals(promptText) || commandKey.equals(dateKeyword)) {
                            // Unlike the first thread, Server time and GMT lines are not counted
                            // as time lines here.
                            if (!data.trim().equals("") && !data.trim().equals(promptText) && (data.indexOf(timeLineText) >= 0   || data.trim().equals(promptText)) && commandKey.equals("date")) {
                                if (data.startsWith(promptText)){
                                    data = data.substring(promptText.length() + 1);
                                }
                                appendToConsole(data);
                            }
                        } else {
                            // Leftover lines of a listing in progress are dropped; all others go
                            // to the console.
                            if (isIgnoredLine(commandKey)){

                            }else{
                                if (data.startsWith(promptText)){
                                    data = data.substring(promptText.length() + 1);
                                }
                                appendToConsole(data);
                            }
                        }
                    }
                } catch (Exception e) {
                    handleError(e);
                } finally {
                    try {
                        if (writer != null) {
                            writer.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };
        // Daemon, so this thread does not keep the process alive.
        connectionThread.setPriority(Thread.MAX_PRIORITY);
        connectionThread.setDaemon(true);
        // Uses the same lock as connect, so a thread starts only while no connection is up;
        // otherwise the thread built above is never started.
        synchronized (ConnectionLock.getInstance()) {
            if (!connected) {
                Toast.makeText(this, "Connecting to " + account.getSite(), Toast.LENGTH_SHORT).show();
                connectionThread.start();
            }

        }
    }

    /**
     * Notify listeners that they are no longer observing any games
     */
    private void clearGameObservers(){
        // Sends 160 to every observer, ignoring failed sends so one closed client does not stop
        // the rest. Then gameObservers and moveBuffers are both replaced with new maps.
        if (gameObservers.size() > 0) {
            Object[] keys = gameObservers.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                Messenger v = gameObservers.get(keys[i]);
                try {
                    Message msg = Message.obtain(null, 160);
                    v.send(msg);
                } catch (Exception e) {
                }

            }
        }
        gameObservers = new HashMap<String, Messenger>();
        moveBuffers = new HashMap<String, List>();
    }

    /**
     * Remove all history listeners and notify them that they have been disconnected
     */
    private void clearHistoryListeners(){
        // Each history listener gets 170 before the list is replaced.
        for(int i=0; i< historyListeners.size(); i++){
            Messenger v = historyListeners.get(i);
            try {
                Message msg = Message.obtain(null, 170);
                v.send(msg);
            } catch (Exception e) {
            }
        }
        historyListeners = new ArrayList<Messenger>();
    }

    /**
     * Remove all game listeners and notify them that they have been disconnected
     */
    private void clearGameListeners(){
        // Each game listener gets 170 before the list is replaced.
        for(int i=0; i< gameListeners.size(); i++){
            Messenger v = gameListeners.get(i);
            try {
                Message msg = Message.obtain(null, 170);
                v.send(msg);
            } catch (Exception e) {
            }
        }
        gameListeners = new ArrayList<Messenger>();
    }

    /**
     * Remove all general listeners and notify them that they have been disconnected
     */
    private void clearGeneralListeners(){
        // Each general listener gets 170 before the list is replaced.
        for(int i=0; i< generalListeners.size(); i++){
            Messenger v = generalListeners.get(i);
            try {
                Message msg = Message.obtain(null, 170);
                v.send(msg);
            } catch (Exception e) {
            }
        }
        generalListeners = new ArrayList<Messenger>();
    }
    /**
     * Turns the space-separated names of a list into users, reusing the entry from knownUsers when
     * the name is known so its presence flag is kept. Unknown names get a new user marked not
     * present.
     */
    private ArrayList<UserVO> parseUserList(String str){
        ArrayList<UserVO> list = new ArrayList<UserVO>();
        StringTokenizer st = new StringTokenizer(str, " ");
        while (st.hasMoreTokens()){
            String user = st.nextToken();
            UserVO vo = knownUsers.get(user);
            if (vo == null){
                vo = new UserVO(user,false);
            }
            list.add(vo);
        }
        return list;
    }

    /**
     * Splits on line breaks; the messages listing uses it.
     */
    private ArrayList<String> splitLines(String text) {
        ArrayList<String> list = new ArrayList<String>();
        BufferedReader br = new BufferedReader(new StringReader(text));
        String line;
        try {
            while ((line = br.readLine()) != null) {
                list.add(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
    /**
     * Every line is kept in consoleLog even when no console is bound. The same bundle goes as code
     * 100 to the console and to the log; a missing or failing console send is ignored and does not
     * stop the log send.
     */
    private void appendToConsole(String data){
        consoleLog.append("\n" + data);
         if (consoleMessenger != null || logMessenger != null){ // the log also without a registered console
             Bundle bundle = new Bundle();
             bundle.putString("data","\n" + data);
             Message msg = Message.obtain(null, 100);
             msg.setData(bundle);
            try{
                consoleMessenger.send(msg);
            }catch (Exception ex ){
            }
            if (logMessenger != null){
                Message msgLog = Message.obtain(null, 100);
                msgLog.setData(bundle);
                try{
                    logMessenger.send(msgLog);
                }catch (Exception e){
                }
            }

        }
    }

    /**
     * The single command thread, made by the first connect and kept for the life of the service.
     */
    Thread commandThread = null;
    /**
     * Listener lists filled through IncomingHandler; listings for history, stored, sought and
     * smoves go to the most recently added history listener.
     */
    List<Messenger> historyListeners = new ArrayList<Messenger>();
    List<Messenger> gameListeners = new ArrayList<Messenger>();
    /**
     * Console and log screens receive every console line through appendToConsole.
     */
    Messenger consoleMessenger =null;
    Messenger logMessenger = null;
    List<Messenger> generalListeners = new ArrayList<Messenger>();
    /**
     * replyTo of the command being processed; games, "=" lists, messages, variable and refresh
     * fingers are answered there.
     */
    Messenger replyMessenger = null;
    /**
     * onBind hands out this messenger. Its handler is built with the field initialiser, so its
     * messages run on the service's main thread.
     */
    final Messenger incomingMessenger = new Messenger(new IncomingHandler());
    /**
     * Game screen registered with message 1; it gets board updates, clocks, draw, abort and
     * adjourn requests, moves listings, and chat when no chat screen is registered.
     */
    Messenger clientMessenger = null;
    Messenger chatMessenger = null;
    /**
     * Board updates for a game with no observer yet, keyed by game id. A game only has a buffer
     * after it is observed, its moves are requested, or it is created; updates for other
     * unobserved games are dropped. clearGameObservers replaces the map object.
     */
    public HashMap<String, List> moveBuffers = new HashMap<String, List>();


    /**
     * Parse FICS game details
     * @param data details of game as sent by the server when a game is created
     * @return populated an instance of GameVO with relevant details
     */
    public GameVO parseGameLine(String data) {
        // Reads a Creating: line by position: skip the first token, then white, white rating,
        // black, black rating, two event words, minutes and increment. "Creating: A (1500) B
        // (1400) rated blitz 5 0" gives event "FICS rated blitz game", duration 300 and time
        // control "300+0".
        GameVO vo = new GameVO();
        try {
            StringTokenizer st = new StringTokenizer(data, " ");
            //skip leading token
            st.nextToken();
            //Player data===================================
            //white
            vo.setVenu("FICS");
            vo.setWhite(st.nextToken());
            // Takes characters 1 to 4, dropping the opening parenthesis; a token shorter than five
            // characters throws, and the method returns null.
            vo.setWhiteelo(st.nextToken().substring(1, 5));
            //black
            vo.setBlack(st.nextToken());
            vo.setBlackelo(st.nextToken().substring(1, 5));
            vo.setEvent("FICS " + st.nextToken() + " " + st.nextToken() + " game");
            int minutes = Integer.parseInt(st.nextToken());
            int increment = Integer.parseInt(st.nextToken());
            int seconds = minutes * 60;
            vo.duration = seconds;
            vo.increment = increment;

            vo.setTimecontrol("" + seconds + "+" + increment);
            // The game is dated now; the first ten characters of the formatted value are its date
            // part.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            String date = sf.format(new Date());

            vo.setDate(date.substring(0, 10));
            vo.setDatetime(date);
            vo.setDateTimeStr(date);
            vo.setResult("*");
            vo.setAlltags(vo.getTags());
            return vo;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Parse FICS game details
     * @param tokens game details as list of tokens as sent as part of a movement update
     * @param gameId associated game id
     * @return populated GameVO instance
     */
    public GameVO parseGameList(ArrayList<String> tokens, String gameId) {
        // Builds a game from style 12 tokens when a game is examined: positions 17 and 18 hold the
        // names, 20 and 21 the minutes and increment. Ratings are not in these tokens and stay
        // null.
        GameVO vo = new GameVO();
        try {
            vo.setId(gameId);
            vo.setVenu("FICS");
            vo.setWhite(tokens.get(17));
            vo.setWhiteelo(null);
            vo.setBlack(tokens.get(18));
            vo.setBlackelo(null);
            vo.setEvent("FICS game");
            int minutes = Integer.parseInt(tokens.get(20));
            int increment = Integer.parseInt(tokens.get(21));
            int seconds = minutes * 60;
            vo.duration = seconds;
            vo.increment = increment;
            vo.setTimecontrol("" + seconds + "+" + increment);
            SimpleDateFormat sf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            Date date = new Date();
            // A set sessionDate replaces the current time; if it fails to parse, the whole method
            // returns null.
            if (sessionDate != null) {
                date = sf.parse(sessionDate);
            }
            String dateStr = sf.format(date);
            vo.setDate(dateStr.substring(0, 10));
            vo.setDatetime(dateStr);
            vo.setDateTimeStr(dateStr);
            vo.setResult("*");
            vo.setAlltags(vo.getTags());
            return vo;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Encapsulates user information from finger
     * @param info user details as string
     * @param username FICS user
     * @return populated UserVO instance
     */
    public UserVO parseUserInfo(String info, String username) {
        // Builds a user from finger output line by line. The user starts with one empty rating
        // category, one personal score with a blank colour and ten blank profile message slots.
        // Recognised lines add to these and other lines are skipped.
        BufferedReader br = new BufferedReader(new StringReader(info));
        String line = null;
        int currentMsgIndex = 0;
        UserVO vo = new UserVO(username,false);
        // A challenge already received from this user is attached to the result.
        if (challenges.get(username) != null){
            vo.challenge = challenges.get(username).text;
        }
        // For the logged-in user the result becomes currentUser and carries every own seek. For
        // anyone else, only a pending offer whose user starts with this name is attached.
        if (username.trim().toLowerCase().equals(OnlineService.username.toLowerCase())){
            currentUser = vo;
            Collection<OfferVO> offersList = offers.values();
            Iterator<OfferVO> it = offersList.iterator();
            while(it.hasNext()){
                OfferVO offerVO = it.next();
                vo.offer.add(offerVO);
            }
        }else if (pendingOffer != null && !username.trim().equals("") && pendingOffer.getUser().trim().toLowerCase().startsWith( username.trim().toLowerCase())){
            vo.offer.add(pendingOffer);
        }

        vo.ratingCategories.add(new CategoryVO()); //empty category
        CategoryVO personalCategory = new CategoryVO();
        personalCategory.color = "";
        vo.personalScore.add(personalCategory);
        for (int i = 0; i < 10; i++) {
            vo.profileMessages.add("");
        }
        try {
            while ((line = br.readLine()) != null) {
                if (!line.trim().equals("")) {

                    // Personal score lines start with w or b and the name; tokens 0, 2, 5, 6 and 7
                    // are colour, category, wins, losses and draws.
                    if (line.toLowerCase().startsWith("w " + username.toLowerCase()) || line.toLowerCase().startsWith("b " + username.toLowerCase())) {
                        CategoryVO category = new CategoryVO();
                        vo.personalScore.add(category);
                        StringTokenizer st = new StringTokenizer(line, " ");
                        int count = 0;
                        while (st.hasMoreTokens()) {
                            String token = st.nextToken();
                            if (count == 0) {
                                category.color = token;
                            }
                            if (count == 2) {
                                category.category = token;
                            }
                            if (count == 5) {
                                category.winGames = Integer.parseInt(token.trim());
                            }
                            if (count == 6) {
                                category.lossGames = Integer.parseInt(token.trim());
                            }
                            if (count == 7) {
                                category.drawnGames = Integer.parseInt(token.trim());
                            }
                            count++;
                        }
                    }else if (line.startsWith("Last") || line.indexOf("Idle:") >= 0){
                        // A Last or Idle line is kept as connection info; only an Idle line marks
                        // the user present.
                        vo.connectionInfo = line.trim();
                        if (line.indexOf("Idle:") >= 0){
                            vo.present = true;
                        }
                    }
                   else if (line.startsWith("(playing game")){
                        // For "(playing game 12: A vs. B)" tokens 2, 3 and 5 give id "12", white
                        // "A" and black "B", with the trailing colon and parenthesis removed. A
                        // user in a game gets a null offer list.
                        GameVO current = new GameVO();
                        vo.currentGame = current;
                        vo.offer = null;
                        StringTokenizer st = new StringTokenizer(line, " ");
                        int count = 0;
                        while(st.hasMoreTokens()){
                            String token = st.nextToken();
                            if (count == 2){
                                current.setId(token.substring(0, token.length()-1));
                            }
                            if (count ==3){
                                current.setWhite(token);
                            }
                            if (count == 5){
                                current.setBlack(token.substring(0, token.length()-1));
                            }
                            count ++;
                        }
                    } else if (line.startsWith("Blitz") || line.startsWith("Standard") || line.startsWith("Lightning")) {
                        // Rating lines map tokens 0 to 5 to category, rating, RD, wins, losses and
                        // draws. Token 6 is skipped, 7 is the best rating, and characters 1 to 11
                        // of token 8 say when it was reached.
                        CategoryVO category = new CategoryVO();
                        vo.ratingCategories.add(category);
                        StringTokenizer st = new StringTokenizer(line, " ");
                        int count = 0;
                        while (st.hasMoreTokens()) {
                            String token = st.nextToken();
                            if (count == 0) {
                                category.category = token;
                            }
                            if (count == 1) {
                                category.currentRating = token;
                            }
                            if (count == 2) {
                                category.rd = Double.parseDouble(token.trim());
                            }
                            if (count == 3) {
                                category.winGames = Integer.parseInt(token.trim());
                            }
                            if (count == 4) {
                                category.lossGames = Integer.parseInt(token.trim());
                            }
                            if (count == 5) {
                                category.drawnGames = Integer.parseInt(token.trim());
                            }
                            if (count == 7) {
                                category.bestRating = token;
                            }
                            if (count == 8) {
                                category.bestAchievedOn = token.substring(1, 12);
                            }
                            count++;
                        }

                    }else if(line.length() > 2 && line.charAt(2) == ':'){ //numbered profile message line
                        // For " 3: text" the number 3 selects slot 2 and the whole line is stored.
                        // A number outside 1 to 10 fails quietly.
                        StringTokenizer st = new StringTokenizer(line, ":");
                        try {
                            currentMsgIndex = Integer.parseInt(st.nextToken().trim()) - 1;
                            vo.profileMessages.set(currentMsgIndex, line); //space 1 - 1 i.e. 0 based
                        } catch (Exception e) {
                        }
                    }else if (line.startsWith("\\")){ //continue message from last line
                        // A line starting with a backslash continues the last numbered message,
                        // with the backslash removed.
                        StringBuffer curLine = new StringBuffer(vo.profileMessages.get(currentMsgIndex));
                        curLine.append(line.substring(1));
                        vo.profileMessages.set(currentMsgIndex, curLine.toString());
                    }
                }
            }
        } catch (Exception e) {
            // An error stops reading, but what was parsed so far is kept.
            e.printStackTrace();
        }
        // Walks down from slot 9 so removals do not shift slots still to check; only filled
        // messages stay.
        for (int i = 9; i >= 0; i--) {
            if (vo.profileMessages.get(i).equals("")) {
                vo.profileMessages.remove(i);
            }
        }
        // The user's own profile gets an "[Add New]" entry while it has fewer than ten messages.
        if (vo.name.toLowerCase().equals(OnlineService.username.toLowerCase()) && vo.profileMessages.size() < 10) {
            vo.profileMessages.add("[Add New]");
        }
        // Guest profiles never show messages.
        if (vo.name.toLowerCase().startsWith("guest")){
            vo.profileMessages = new ArrayList<String>();
        }
        // Only users already in knownUsers are updated.
        if (knownUsers.containsKey(vo.name)){
            knownUsers.put(vo.name,vo);
        }
        return vo;
    }

    /**
     * Remove all notifications for pending offers etc.
     */
    public void cancelNotifications() {
        // Cancels every challenge notification shown; the connection notice, id 2000, has its own
        // cancel method.
        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        for(int i=0; i< notificationIds.size(); i++) {
            try {
                notificationManager.cancel(notificationIds.get(i));
            }catch (Exception e){
            }
        }
        notificationIds = new ArrayList<Integer>();
    }

    /**
     * Place command in queue to be sent to server.
     * @param command command to be issued to server
     */
    public void enqueueCommand(CommandVO command) {
        // Commands sent while disconnected are dropped without notice; notifyAll wakes the command
        // thread if it is waiting on an empty queue.
        if (connected) {
            synchronized (commandQueue) {
                commandQueue.add(command);
                commandQueue.notifyAll();
            }
        }
    }

    /**
     * Handle error thrown while reading from the server. Retry three times.
     * @param e exeption thrown whle handling listings. Usually IOexception from underlying stream
     */
    public void handleError(final Exception e) {
        // The reader thread comes here when it stops through an exception. It always disconnects
        // first without telling the console; messages starting with Log are then taken as signals,
        // and other errors are saved to a file and retried.
        System.out.println("eeeeeeeeeeeeeeee");
        e.printStackTrace();
        disconnect(false);
        // Logout shows the logged-out notice. Login failed also starts with Log and ends here with
        // no notice and no retry.
        if (e.getMessage() != null && e.getMessage().startsWith("Log")){ //pass logout as an exception to signal this event
            if (e.getMessage().equals("Logout")){
                showConnectionNotification(true);
            }
        }else{
            try{
                // Each stack trace goes to its own file under errors in the app's files, named by
                // the current time in milliseconds.
                File f = new File(getFilesDir() + "/errors/" + new Date().getTime() + ".txt");
                f.getParentFile().mkdirs();
                f.createNewFile();
                PrintStream out = new PrintStream(f);
                e.printStackTrace(out);
            }catch(Exception e2){
                e.printStackTrace();
            }
            // Up to three reconnects, each after one second, through StudioRelayService; connect
            // resets the count when it opens a socket. Past the third, the connection-lost notice
            // with its Reconnect action is shown.
            if (reconnectAttempts < 3) {
                reconnectAttempts++;
                sleepMillis(1000);
                System.out.println("//////////////////// trying to reconnect " + reconnectAttempts);
                Intent connectIntent = new Intent(this, StudioRelayService.class);
                connectIntent.setAction("connect");
                startService(connectIntent);
            }else{
                showConnectionNotification(false);
            }
        }
    }
    /**
     * When set, parseGameList dates examined games with it instead of the current time.
     */
    String sessionDate = null;
    /**
     * Handler for session start events, triggered by receiving sessionStartText from server
     */
    public void handleSessionStart(String line, boolean fics) {
        // Runs when the server confirms the session. For FICS, "**** Starting FICS session as
        // GuestABCD(U) ****" gives the username "GuestABCD". For the other server the name changes
        // only when the text holds "guest" after its first character, by dropping the first
        // character and the last two. A parse error keeps the account's name.
        loggedIn = true;
        String sessionText = line.substring(sessionStartText.length()).trim();
        try {
            if (fics) {
                username = sessionText.substring(0, sessionText.indexOf("("));
            } else if (sessionText.indexOf("guest") > 0) {
                username = sessionText.substring(1, sessionText.length() - 2);
            }
        } catch (Exception e) {
        }
        if (consoleMessenger != null) {
            Bundle bundle = new Bundle();
            bundle.putString("comment", "Connected as " + username);
            Message msg = Message.obtain(null, 135);
            msg.setData(bundle);
            try {
                consoleMessenger.send(msg);
            } catch (Exception e) {
            }
        }
        // Session settings are written before any queued command; style 12 makes board updates
        // arrive as the <12> lines handleBoardUpdate reads, and resume is sent only when that
        // preference is on.
        synchronized (writeLock) {
            writer.println("set seek 0");
            writer.println("set style 12");
            writer.println("set noescape " + (noEscape?"on":"off"));
            writer.println("set autoflag 1");
            if (fics){
                writer.println("set chanoff 1");//turn off channels
            }
            writer.println("set automail off");
            writer.println("set unobserve 0");
            if (resumeGames) {
                writer.println("resume");

            }
        }
        // Three seconds later an internal finger of the user's own name is queued; parseUserInfo
        // then fills currentUser, and nothing is shown because the command is internal.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sleepMillis(3000);
                CommandVO command = new CommandVO("finger " + username);
                command.internal = true;
                enqueueCommand(command);
            }
        }).start();
    }

    /**
     * Connect to the server of the given account
     * @param account account to log in with
     * @return true if a new connection was made
     * @throws IOException
     */
    public boolean connect(AccountVO account) throws IOException {
        // Opens a session only if none is up, under the lock startConnection also uses; otherwise
        // returns false. It resets all state through disconnect, opens a socket on port 23 and
        // writes the user name as the first line. The reader loop sends the password later, when
        // the server asks for it.
        synchronized (ConnectionLock.getInstance()) {
            if (!connected) {
                System.out.println("////////////////// Thread " + Thread.currentThread().getId() + " is connecting");
                disconnect(true);
                username = account.getUser().trim();
                password = account.getPassword().trim();
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                resumeGames = myPrefs.getBoolean("pref_resume", false);
                noEscape = myPrefs.getBoolean("pref_no_escape", true);
                // A failure here throws to the reader thread and so ends in handleError, which may
                // retry.
                socket = new Socket(account.getSite(), 23);
                socket.setKeepAlive(true);
                // 1000 × 60 × 60 = 3,600,000 ms, so one hour with no line makes readLine throw.
                socket.setSoTimeout(1000 * 60 * 60);
                // Autoflush is on, so each println reaches the socket at once.
                writer = new PrintWriter(socket.getOutputStream(), true);
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                synchronized(writeLock) {
                    if (writer != null){
                        writer.println(username);
                    }
                }


                reconnectAttempts = 0;
                // The command thread is made once and serves every later connection.
                if (commandThread == null) {
                    commandThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (true) {
                                // Each pass takes the head of the queue while i grows, so with
                                // four commands queued a pass handles two and stops. The wait
                                // below is skipped while the queue is not empty, so the next pass
                                // goes on.
                                for (int i = 0; i < commandQueue.size() && connected; i++) {
                                    synchronized (commandQueue) {
                                        try {
                                            // The command's fields are copied into shared fields
                                            // that sendCommand and the reader thread read. A
                                            // seek's offer becomes seekOffer, and any other
                                            // command's offer becomes pendingOffer.
                                            CommandVO command = commandQueue.get(0);
                                            currentCommand = command.command;
                                            System.out.println("///////////////////// now processing " + currentCommand);
                                            commandKey = currentCommand.toLowerCase();
                                            refresh = command.refresh;
                                            internalCommand = command.internal;
                                            replyMessenger = command.replyTo;
                                            if (commandKey.startsWith("seek")){
                                                seekOffer = command.offer;
                                            }else if (command.offer != null){
                                                pendingOffer = command.offer;
                                            }
                                            commandQueue.remove(0);
                                        } catch (Exception e) {
                                        }
                                    }
                                    // Runs outside the queue lock, so screens can queue commands
                                    // while this one waits for its listing.
                                    sendCommand(isIgnoredLine(commandKey));
                                }
                                try {
                                    synchronized (commandQueue) {
                                        // Waits only on an empty queue; a notify that comes while
                                        // the thread is busy is not lost, since this check then
                                        // sees queued commands.
                                        if (commandQueue.isEmpty()) {
                                            commandQueue.wait();
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                    commandThread.setPriority(Thread.MAX_PRIORITY);
                    commandThread.setDaemon(true);
                    commandThread.start();
                }
                // Set last, once the streams and the command thread exist.
                connected = true;

                return true;
            }
        }
        return false;
    }

    public void cancelConnectionNotification() {
        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(2000);
    }

    /**
     * Notify client of clock movents as transmitted from server
     * @param line text transmitted from server on clock movements
     * @param color color affected by clock
     */
    public void notifyClock(String line,String color){
        // Sends the remaining seconds for one colour to the client as code 220, then echoes the
        // line to the console even when no client is registered.
        try{
            if (clientMessenger != null){
                Bundle bundle = new Bundle();
                bundle.putString("color", color);
                bundle.putInt("remaining", parseRemainingTime(line));
                Message msg = Message.obtain(null, 220);
                msg.setData(bundle);
                clientMessenger.send(msg);
            }
        }catch(Exception e){}
        appendToConsole(line);
    }

    /**
     * retrieve default account from the stored accounts.
     * @return default account if found
     */
    public AccountVO loadDefaultAccount() {
        // Reads the serialized account list from accounts.obj in the app's files and returns the
        // first one flagged as default. A missing file or any read error gives null.
        AccountVO accountVO = null;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(getFilesDir() + "/accounts.obj"));
            List<AccountVO> accountList = (ArrayList<AccountVO>) ois.readObject();
            for(int i=0; i< accountList.size(); i++){
                if (accountList.get(i).isDefaultInd()){ //default account
                    accountVO = accountList.get(i);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if (ois != null){
                try{ois.close();}catch(Exception e){}
            }
        }
        return accountVO;
    }
    /**
     * Token 16 of a style 12 line is the game id; a short line throws and is ignored.
     */
    public void handleBoardUpdate(String data){
        try{
            ArrayList<String> tokens = splitTokens(data);
            String gameId = tokens.get(16);
            // While a command starting with ex is current, the update becomes a game sent to the
            // console as 210, and commandKey is cleared, so only the first update after examining
            // is used this way.
            if (commandKey.startsWith("ex")) {
                GameVO game = parseGameList(tokens, gameId);
                commandKey = "";
                offers = new HashMap<String, OfferVO>();
                Bundle bundle = new Bundle();
                bundle.putSerializable("game", game);
                Message msg = Message.obtain(null, 210);
                msg.setData(bundle);
                consoleMessenger.send(msg);
            }else {
                // With no observer yet the tokens are kept for replay when the client registers.
                // If the game has no buffer the lookup gives null, the exception is swallowed and
                // the update is dropped.
                if (gameObservers.get(gameId) == null) { //no listener registered for this game yet
                    System.out.println("/////////////// buffering moves");
                    synchronized (moveBuffers) {
                        try {
                            //buffer data until move broadcast listener is activated
                            moveBuffers.get(gameId).add(tokens);
                        } catch (Exception e) {
                        }
                    }
                    return;
                }else{
                    // The observer gets the tokens as code 120.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", tokens);
                    Message msg = Message.obtain(null, 120);
                    msg.setData(bundle);
                    gameObservers.get(gameId).send(msg);
                }
            }
        }catch(Exception e){}
    }

    /**
     * Store details of a newly created game
     * @param data details game ID aong other info sent by server
     */
    public void handleCreating(String data){
        // Keeps the parsed game as currentGame until handleGameEvent gives it an id, starts a
        // fresh chat log, and clears the pending offer.
        try {
            currentGame = parseGameLine(data);
            chatLog = new ArrayList<String>();
            if (pendingOffer != null) {
                pendingOffer.getUser().trim().toLowerCase().equals(username.trim().toLowerCase());
            }
            pendingOffer = null;
        }catch (Exception e){}
    }
    /**
     * Notify listeners of game outcome
     * @param data game result, preceded by game ID
     */
    public void handleGameResult(String data){
        // The result comes from the end of the line: "Game 12: GuestA resigns 0-1" sends the
        // observer of game 12 result "0-1" and comment "GuestA resigns" as 135. Unknown endings
        // send nothing, and a game with no observer fails quietly.
        try{
            String result = data.trim();
            if (result.endsWith("1-0")) {
                result = "1-0";
            } else if (result.endsWith("0-1")) {
                result = "0-1";
            } else if (result.endsWith("1/2-1/2")) {
                result = "1/2-1/2";
            }else if (result.endsWith("*")){
                result = "*";
            }else{
                result = null;
            }
            if (result != null) {
                String gameIdStr = data.trim().substring(4, data.trim().indexOf(":")).trim();
                String comment = data.trim().substring(data.trim().indexOf(":") + 1, data.trim().length() - result.length()).trim();
                Message msg = Message.obtain(null, 135);
                Bundle bundle = new Bundle();
                bundle.putString("comment", comment);
                bundle.putString("result", result);
                msg.setData(bundle);
                gameObservers.get(gameIdStr).send(msg);
            }
        }catch(Exception e){
        }
    }
    /**
     * Notify listeners of game events, e.g. disconnect, abort
     * @param data message text with reason attached
     */
    public void handleGameEvent(String data){
        // "{Game 12 (A vs. B) Creating rated blitz match.}" gives id "12" from after "{Game " up
        // to the parenthesis, the comment from after ")" to "}", and the event as the trimmed text
        // after "}".
        try{
            String comment = data.substring(data.indexOf(")") + 1, data.indexOf("}"));
            String event = data.substring(data.indexOf("}") + 1).trim();
            String gameIdStr = data.substring(5, data.indexOf("(")).trim();
            Message msg = null;
            // A created or continued game after a Creating: line: old notifications, observers and
            // offers are dropped, and an empty buffer opens for the new id so board updates wait
            // until the game screen registers. The console gets the game as 160.
            if ((data.indexOf("Creating") > 0 || data.indexOf("Continuing") > 0) && currentGame != null){
                cancelNotifications();
                clearGameObservers();
                offers = new HashMap<String, OfferVO>();
                synchronized (moveBuffers){
                    moveBuffers.clear();
                    moveBuffers.put(gameIdStr,new ArrayList<List>());
                }
                currentGame.Id = gameIdStr;
                Bundle bundle = new Bundle();
                bundle.putSerializable("game", currentGame);
                msg = Message.obtain(null, 160);
                msg.setData(bundle);
                if (consoleMessenger == null) return;
                consoleMessenger.send(msg);
            }else {
                // Other events go only to that game's observer as 135; a non-empty event, such as
                // a result, also ends currentGame.
                if (gameObservers.get(gameIdStr) == null) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("comment", comment);
                if (!event.trim().equals("")) {
                    bundle.putString("result", event.trim());
                    currentGame = null;
                }
                msg = Message.obtain(null, 135);
                msg.setData(bundle);
                gameObservers.get(gameIdStr).send(msg);
            }
        }catch(Exception e){
        }
    }

    /**
     * Handler for challenge offers
     * @param data challenge text
     */
    public void handleChallenge(String data){
        // The second token is the challenger; the line goes to the console and to a notification
        // with profile, accept and decline actions.
        try {
            appendToConsole(data);
            StringTokenizer st = new StringTokenizer(data, " ");
            st.nextToken();
            targetUser = st.nextToken();
            showChallengeNotification(data, targetUser);
        }catch(Exception e){
        }
    }
    /**
     * Cancel local notifications for challenges that have just been removed
     * @param data details of challenge including user requesting offer
     */
    public void handleChallengeRemoved(String data){
        // The third token is the user looked up in challenges; a known challenge has its
        // notification cancelled and its entry removed.
        try{
            StringTokenizer st = new StringTokenizer(data, " ");
            st.nextToken();
            st.nextToken();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            ChallengeVO challenge = challenges.get(st.nextToken());
            if (challenge != null){
                notificationManager.cancel(challenge.notificationId);
                challenges.remove(challenge.user);
            }

        }catch(Exception e){}
    }
    /**
     * Notify client of draw offers
     * @param data draw offer text
     */
    public void handleDrawOffer(String data){
        // Sends the whole line to the client as a 135 comment.
        try{
            if (clientMessenger != null) {
                Bundle bundle = new Bundle();
                bundle.putString("comment", data);
                Message msg2 = Message.obtain(null, 135);
                msg2.setData(bundle);
                clientMessenger.send(msg2);
            }
        }catch(Exception e){
        }
    }
    /**
     * Sends only the text before the first semicolon; a line without one throws and nothing is
     * sent.
     */
    public void handleAbortRequest(String data){
        try{
            String comment = data.substring(0, data.indexOf(";") ); //text before the ;
            if (clientMessenger != null) {
                Bundle bundle = new Bundle();
                bundle.putString("comment", comment);
                Message msg2 = Message.obtain(null, 135);
                msg2.setData(bundle);
                clientMessenger.send(msg2);
            }
        }catch(Exception e){
        }
    }
    /**
     * Same as handleAbortRequest: the text before the first semicolon goes to the client as 135.
     */
    public void handleAdjournRequest(String data){
        try{
            String comment = data.substring(0, data.indexOf(";") ); //text before the ;
            if (clientMessenger != null) {
                Bundle bundle = new Bundle();
                bundle.putString("comment", comment);
                Message msg2 = Message.obtain(null, 135);
                msg2.setData(bundle);
                clientMessenger.send(msg2);
            }
        }catch(Exception e){
        }
    }
    /**
     * Only the invalid password case tells the console. Both cases end the session by throwing,
     * and handleError treats Login failed as a signal, with no retry.
     */
    public void handleLoginFailed(String data) throws Exception {
        loggedIn = false;
        if (consoleMessenger != null && data.indexOf(invalidPasswordText) >= 0){
            Bundle bundle = new Bundle();
            bundle.putString("comment", invalidPasswordText);
            Message msg = Message.obtain(null, 135);
            msg.setData(bundle);
            try {
                consoleMessenger.send(msg);
            } catch (Exception e) {
            }
        }
        throw new Exception("Login failed");
    }
    /**
     * Bound screens reach the service only through the message codes handled in IncomingHandler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return incomingMessenger.getBinder();
    }

    /**
     * The three notification actions queue full_finger, decline or accept for the user in the
     * intent, and a missing user becomes an empty name. Since enqueueCommand drops commands while
     * disconnected, these do nothing without a session.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       String action = intent == null ? null : intent.getAction();
       if ("view_info".equals(action)) {
           viewUser = intent.getStringExtra("user");
           if (viewUser == null){
               viewUser ="";
           }
           enqueueCommand(new CommandVO("full_finger " + stripCopyright(viewUser))); //finger user
        }else if ("decline_offer".equals(action)) {
           viewUser = intent.getStringExtra("user");
           if (viewUser == null){
               viewUser ="";
           }
           enqueueCommand(new CommandVO("decline " + viewUser)); //decline offer
        }else if ("accept_offer".equals(action)) {
           viewUser = intent.getStringExtra("user");
           if (viewUser == null){
               viewUser ="";
           }
           enqueueCommand(new CommandVO("accept " + viewUser)); //accept offer
        }else{
           // Any other intent, including a null one after a sticky restart, starts a connection
           // when the reader thread is gone or the service is not connected.
           if (connectionThread == null || !connectionThread.isAlive() || !connected){
               System.out.println("/////////////////// connecting...");
               startConnection();
               return START_STICKY;
           }
       }
        return START_STICKY_COMPATIBILITY;
    }
    /**
     * For "GuestA[12] says: hello" the name is the text before "[" and the message is all text
     * after "says:", trimmed: "hello". A name without "[" throws and the line is ignored.
     */
    public void handleChat(String data) {
        try {
            StringTokenizer st = new StringTokenizer(data, " ");
            String name = st.nextToken();
            name = name.substring(0, name.indexOf("["));
            st.nextToken();
            String value = st.nextToken("").trim();
            Bundle bundle = new Bundle();
            bundle.putString("message", value);
            // A registered chat screen gets a copy of the whole log as 230; failing that, the game
            // screen gets only the new message as 190.
            chatLog.add(name.trim() + ": " + value);
            if (chatMessenger != null){
                Bundle bundle2 = new Bundle();
                bundle2.putSerializable("data", new ArrayList<String>(chatLog));
                Message msg = Message.obtain(null, 230);
                msg.setData(bundle2);
                chatMessenger.send(msg);
            }else if (clientMessenger != null){
                Message msg = Message.obtain(null, 190);
                msg.setData(bundle);
                clientMessenger.send(msg);
            }
        } catch (Exception e) {}
    }



    /**
     * Record a seek that has just been posted and notify listeners
     * @param data server text announcing the posted seek
     */
    public void handleSeekPosted(String data){
        // For "Your seek has been posted with index 7." the id is the text between "index" and the
        // last character: "7". The last seek's offer is stored under that id, the line is echoed
        // through handleSeekRemoved, and the last history listener gets 135 to refresh its offers.
        try{
            if (data.startsWith(promptText)) {
                data = data.substring(promptText.length() + 1);
            }
            String id = data.substring(data.indexOf("index") + 5, data.length() - 1).trim();
            System.out.println("//////////////////// seek id = " + id);
            seekOffer.setId(id.trim());
            offers.put(seekOffer.getId(),seekOffer);
            handleSeekRemoved(data);
            if (historyListeners.size() > 0){
                Message msg2 = Message.obtain(null, 135); //ensure refresh of offer listing is triggered
                historyListeners.get(historyListeners.size() - 1).send(msg2);
            }

        }catch(Exception e){}
    }
    /**
     * handle broadcast from server of rating changes
     * @param data details of changes
     */
    public void handleRatingAdjustment(String data){
        // The first token names the category and the last token is the new rating: "Blitz rating
        // adjustment: 1500 --> 1510" sets the Blitz rating of currentUser to "1510". Comparison
        // ignores case.
        try{
            handleSeekRemoved(data); //show on console

            List<String> tokens = new ArrayList<String>();
            StringTokenizer st = new StringTokenizer(data," ");
            while(st.hasMoreTokens()){
                tokens.add(st.nextToken().toLowerCase());
            }
            if (currentUser != null){
                for(int i=0; i< currentUser.ratingCategories.size(); i++){
                    if (currentUser.ratingCategories.get(i).category != null && tokens.get(0).equals(currentUser.ratingCategories.get(i).category.toLowerCase())){
                        currentUser.ratingCategories.get(i).currentRating = tokens.get(tokens.size() - 1);
                    }
                }
            }


        }catch(Exception e){
        }
    }
    /**
     * User named by the last notification action.
     */
    String viewUser = "";
    /**
     * True from session start until disconnect or a failed login; sendCommand writes commands only
     * while it is true.
     */
    boolean loggedIn = false;

    /**
     * Collects the output of the listing named by commandKey. Each listing has a collecting branch
     * and an end branch, and the end branch sends the buffer, clears commandKey and the buffer,
     * then calls notifyAll on responseLock to free the command thread. Returns true when it took
     * the line.
     */
    public boolean handleListLine(String data){
        // Move lines have a dot at index 3 and a clock in parentheses, as in "  1.  e4 (0:00)";
        // the line with "}" ends the listing, which goes to the client as 140 without that line.
        if (commandKey.startsWith("moves") && data.indexOf(".") == 3 && data.indexOf("(") > 0 && !data.trim().equals(promptText) && !data.trim().equals("")) {
            movesBuffer.append(data + "\n");
        }else if (commandKey.startsWith("moves") && data.indexOf("}") >= 0) {
            commandKey = "";
            if (clientMessenger != null) {
                Bundle bundle = new Bundle();
                bundle.putString("data", movesBuffer.toString());
                Message msg = Message.obtain(null, 140);
                msg.setData(bundle);
                try {
                    clientMessenger.send(msg);
                } catch (Exception e) {
                }
            }
            movesBuffer = new StringBuffer();
            synchronized (responseLock) {
                responseLock.notifyAll();
            }
        } else if (commandKey.startsWith("pending") && data.indexOf(timeLineText) < 0 && data.indexOf(":") == 4  && !data.trim().equals(promptText) && !data.trim().equals("")){
            // Pending lines have a colon at index 4; the time line from the trailing date ends the
            // listing, which goes to the client as 150.
            pendingBuffer.append(data + "\n");
        }else if (commandKey.startsWith("pending") && data.indexOf(timeLineText) >= 0) {
            commandKey = "";
            if (clientMessenger != null) {
                Bundle bundle = new Bundle();
                bundle.putString("data", pendingBuffer.toString());
                Message msg = Message.obtain(null, 150);
                msg.setData(bundle);
                try {
                    clientMessenger.send(msg);
                } catch (Exception e) {
                }
            }
            pendingBuffer = new StringBuffer();
            synchronized (responseLock) {
                responseLock.notifyAll();
            }
        } else if (commandKey.startsWith("smoves") && data.indexOf(".") == 3 && data.indexOf("(") > 0 && !data.trim().equals(promptText) && !data.trim().equals("")) {
            // smoves also keeps its closing line and goes to the last history listener instead of
            // the client.
            movesBuffer.append(data + "\n");
        }else if (commandKey.startsWith("smoves") && data.indexOf("}") >= 0) {
            commandKey = "";
            movesBuffer.append(data + "\n");
            if (historyListeners.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putString("data", movesBuffer.toString());
                Message msg = Message.obtain(null, 140);
                msg.setData(bundle);
                try {
                    historyListeners.get(historyListeners.size() - 1).send(msg);
                } catch (Exception e) {
                }
            }
            movesBuffer = new StringBuffer();
            synchronized (responseLock) {
                responseLock.notifyAll();
            }
        }else if (commandKey.startsWith("history") && data.indexOf("History for") < 0 && data.indexOf(":") == 2 && data.indexOf(timeLineText) < 0 && !data.trim().equals(promptText) && !data.trim().equals("")) {
            // History lines have a colon at index 2 and the header is skipped; the time line ends
            // the listing, sent to the last history listener as 130, and with no listener the send
            // fails quietly.
            historyBuffer.append(data + "\n");
        }else if (commandKey.startsWith("history") && data.indexOf(timeLineText) >= 0) {
            commandKey = "";
            Message msg2 = Message.obtain(null, 130);
            Bundle bundle = new Bundle();
            bundle.putString("data", historyBuffer.toString());
            msg2.setData(bundle);
            try {
                historyListeners.get(historyListeners.size() - 1).send(msg2);
            } catch (Exception e) {
            }
            historyBuffer = new StringBuffer();
            synchronized (responseLock) {
                responseLock.notifyAll();
            }
        } else if (commandKey.startsWith("stored") && data.indexOf("Stored games for") < 0 && data.indexOf(":") == 2 && data.indexOf(timeLineText) < 0 && !data.trim().equals(promptText) && !data.trim().equals("")) {
            // Stored games follow the same rules as history.
            storedBuffer.append(data + "\n");
        }else if (commandKey.startsWith("stored") && data.indexOf(timeLineText) >= 0) {
            commandKey = "";
            Message msg2 = Message.obtain(null, 130);
            Bundle bundle = new Bundle();
            bundle.putString("data", storedBuffer.toString());
            msg2.setData(bundle);
            try {
                historyListeners.get(historyListeners.size() - 1).send(msg2);
            } catch (Exception e) {
            }
            storedBuffer = new StringBuffer();
            synchronized (responseLock) {
                responseLock.notifyAll();
            }
        }else if (commandKey.startsWith("games") && data.indexOf("Exam.") < 0 && data.indexOf(" displayed") < 0  && !data.trim().equals(promptText) && !data.trim().equals("")) {
            // Games lines exclude examined games and the count line; a line starting with the
            // prompt loses it and the next two characters. The count line ends the listing, sent
            // to the command's replyTo as 130.
            if (data.startsWith(promptText)){
                gamesBuffer.append(data.substring(promptText.length() + 2) + "\n");
            }else{
                gamesBuffer.append(data + "\n");
            }
        }else if (commandKey.startsWith("games") && data.indexOf(" displayed") > 0) {
            commandKey = "";
            Message msg = Message.obtain(null, 130);
            Bundle bundle = new Bundle();
            bundle.putString("data", gamesBuffer.toString());
            msg.setData(bundle);
            try {
                replyMessenger.send(msg);
            } catch (Exception e) {
            }
            gamesBuffer = new StringBuffer();
            synchronized (responseLock) {
                responseLock.notifyAll();
            }
        }else if (commandKey.startsWith("finger") && !data.startsWith(timeLineText)){
            // Every line is kept until one starts with the time line.
            fingerBuffer.append("\n" + data);
        }else if (commandKey.startsWith("finger") && data.startsWith(timeLineText)) {
            // The collected text is parsed for targetUser and sent as 110: to replyTo for refresh
            // commands, else to the console, and to no one for internal commands. parseUserInfo
            // still updates currentUser and knownUsers either way.
            commandKey = "";
            Message msg = Message.obtain(null, 110);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", parseUserInfo(fingerBuffer.toString(), targetUser));
            msg.setData(bundle);
            if (!internalCommand) {
                try {
                    if (refresh){
                        replyMessenger.send(msg);
                    }else if (consoleMessenger != null) {
                        consoleMessenger.send(msg);
                    }
                } catch (Exception e) {
                }
            }
            fingerBuffer = new StringBuffer();
            synchronized (responseLock) {
                responseLock.notifyAll();
            }
        } else if (commandKey.startsWith("sought") && data.indexOf(" displayed") < 0 && !data.endsWith(timeLineText) && !data.trim().equals("") && !data.trim().equals(promptText)) {
            // Sought lines are padded to 75 characters, after dropping a leading prompt and the
            // next two characters.
            if (data.startsWith(promptText)) {
                soughtBuffer.append(padRight(data.substring(promptText.length() + 2), 75) + "\n");
            }else {
                soughtBuffer.append(padRight(data, 75) + "\n");
            }
        }else if (commandKey.startsWith("sought") && (data.indexOf(" displayed") > 0 || data.endsWith(timeLineText) || data.trim().equals(promptText))) {
            // Ends on the count line, a line ending in the time text, or a bare prompt. The user's
            // own seeks are added as offer strings before everything goes to the last history
            // listener.
            commandKey = "";
            Collection<OfferVO> offersList = offers.values();
            Iterator<OfferVO> it = offersList.iterator();
            while(it.hasNext()){
                OfferVO offerVO = it.next();
                soughtBuffer.append(offerVO.toOfferString() + "\n");
            }
            Bundle bundle = new Bundle();
            bundle.putString("data", soughtBuffer.toString());
            Message msg2 = Message.obtain(null, 130);
            msg2.setData(bundle);
            try {
                historyListeners.get(historyListeners.size() - 1).send(msg2);
            } catch (Exception e) {
            }
            soughtBuffer = new StringBuffer();
            synchronized (responseLock) {
                responseLock.notifyAll();
            }
        }else if (commandKey.startsWith("=") && !data.startsWith(timeLineText) && !data.trim().equals("") && data.indexOf("names --") > 0) {
            // A names header picks the list type and restarts the names buffer; a header for any
            // other list is taken but leaves listType as it was.
            namesBuffer = new StringBuffer();
            if (data.indexOf("notify") > 0){
                listType = "notify";
            }else if (data.indexOf("noplay")  > 0){
                listType = "noplay";
            }else if (data.indexOf("censor")  > 0){
                listType = "censor";
            }else{
                return true;
            }
        }else if (commandKey.startsWith("=") && !data.startsWith(timeLineText) && !data.trim().equals("")){
            // Other non-empty lines are added to the names.
            namesBuffer.append(data + " ");
        }else if (commandKey.startsWith("=") && listType != null && !data.trim().equals("") && data.indexOf(timeLineText) >= 0) {
            // The time line ends the listing only once a list type is known, and sends the names
            // as users to replyTo as 180.
            commandKey = "";
            Message msg2 = Message.obtain(null, 180);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", parseUserList(namesBuffer.toString()));
            bundle.putString("listType",listType);
            msg2.setData(bundle);
            try {
                replyMessenger.send(msg2);
            } catch (Exception e) {
            }
            listType = null;
            synchronized (responseLock) {
                responseLock.notifyAll();
            }
        }else if (commandKey.startsWith("messages") && !data.trim().equals("") && data.indexOf(timeLineText) < 0 && data.indexOf(" Messages:") < 0){
            // Message lines starting with the prompt lose its five characters; the time line ends
            // the listing and sends the lines to replyTo under type messages.
            if (data.startsWith(promptText)){
                messagesBuffer.append(data.substring(5) + "\n");
            }else{
                messagesBuffer.append(data + "\n");
            }
        }else if (commandKey.startsWith("messages") && data.indexOf(timeLineText) >= 0){
            commandKey = "";
            Message msg2 = Message.obtain(null, 180);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", splitLines(messagesBuffer.toString()));
            bundle.putString("listType","messages");
            msg2.setData(bundle);
            try {
                replyMessenger.send(msg2);
            } catch (Exception e) {
            }
            messagesBuffer = new StringBuffer();
            synchronized (responseLock) {
                responseLock.notifyAll();
            }
        }else if (commandKey.startsWith("variable") && !data.trim().equals("") && data.indexOf(timeLineText) < 0){
            // Variable lines are echoed to the console. Each line first clears the formula, and a
            // line starting "Formula: " sets it to the rest, after its nine characters.
            appendToConsole(data);
            if (currentUser == null) currentUser = new UserVO(username, true);
            currentUser.formula = "";
            if (data.startsWith("Formula: ")){
                currentUser.formula = data.substring(9).trim();
            }
        }else if (commandKey.startsWith("variable") && data.indexOf(timeLineText) >= 0){
            // The time line sends the formula to replyTo as 181.
            commandKey = "";
            Message msg2 = Message.obtain(null, 181);
            Bundle bundle = new Bundle();
            bundle.putString("data", currentUser.formula);
            msg2.setData(bundle);
            try {
                replyMessenger.send(msg2);
            } catch (Exception e) {
            }
            synchronized (responseLock) {
                responseLock.notifyAll();
            }
        }else{
            // Lines outside every listing state are left to the caller.
            return false;
        }
        return true;
    }
    /**
     * Profile of the logged-in user, from the internal finger at login; rating adjustments change
     * it in place.
     */
    public static UserVO currentUser = null;
    /**
     * Challenges received, keyed by challenger name.
     */
    private HashMap<String,ChallengeVO>  challenges = new HashMap<String,ChallengeVO>();

    /**
     * Offer from the last non-seek command that had one; shown on the matching user's finger and
     * cleared when a game is created.
     */
    private OfferVO pendingOffer = null;
    /**
     * Offer from the last seek command, stored in offers once the server reports its index.
     */
    private OfferVO seekOffer = null;
    /**
     * The user's own posted seeks, keyed by server index; unseek without an index, a new game and
     * examining all clear it.
     */
    private HashMap<String,OfferVO>  offers = new HashMap<String,OfferVO>();
    /**
     * Presence of users from arrival notifications and present company lines.
     */
    private HashMap<String,UserVO> knownUsers = new HashMap<String,UserVO>();

    /**
     * Runs on the command thread and holds responseLock. It does local setup for the command in
     * commandKey, writes it while logged in, and when wait is true blocks on responseLock; the
     * wait releases the lock until handleListLine or disconnect calls notifyAll.
     */
    public void sendCommand(final boolean wait) {
        synchronized (responseLock) {
        // The Runnable is run inline with run(), not on a new thread, so all of it finishes before
        // the wait below.
        new Runnable() {
            @Override
            public void run() {
                if (commandKey != null && writer != null) {
                    // A moves request opens a buffer for the game and makes the current client its
                    // observer: "moves 42" uses id "42".
                    if (commandKey.startsWith("moves")) {
                        movesBuffer = new StringBuffer();
                        BufferedReader br = new BufferedReader(new StringReader(commandKey));
                        String line;
                        try {
                            line = br.readLine();
                            String gameIdStr = line.substring(5).trim();
                            synchronized (moveBuffers) {
                                moveBuffers.put(gameIdStr, new ArrayList<List>());
                            }
                            if (clientMessenger != null) {
                                gameObservers.put(gameIdStr, clientMessenger);
                            }
                        } catch (Exception e) {
                        }
                    } else if (commandKey.startsWith("unobserve")) {
                        // "unobserve 42" drops the observer and the buffer of game 42.
                        String gameIdStr = commandKey.substring(9).trim();
                        gameObservers.remove(gameIdStr);
                        synchronized (moveBuffers) {
                            moveBuffers.remove(gameIdStr);
                        }
                    } else if (commandKey.startsWith("observe")) {
                        // "observe 42" opens a buffer and registers the current client, as moves
                        // does.
                        String gameIdStr = commandKey.substring(7).trim();
                        synchronized (moveBuffers) {
                            moveBuffers.put(gameIdStr, new ArrayList<List>());
                        }
                        if (clientMessenger != null) {
                            gameObservers.put(gameIdStr, clientMessenger);
                        }

                    } else if (commandKey.startsWith("finger")) {
                        // The finger target is the text after "finger", or empty for a plain
                        // finger.
                        fingerBuffer = new StringBuffer();
                         targetUser = currentCommand.substring(6).trim();
                    }else if (commandKey.startsWith("full_finger")) {
                        // full_finger becomes a plain finger: "full_finger bob" turns into "finger
                        // bob" with target "bob". For another non-guest user, six pstat requests,
                        // as white and as black in three categories, are written before the
                        // finger.
                        commandKey = commandKey.substring(5);
                        currentCommand = currentCommand.substring(5);
                        fingerBuffer = new StringBuffer();
                        targetUser = "";
                        try {
                            targetUser = currentCommand.substring(6).trim();
                            System.out.println("/////////////// finger " + targetUser);
                            if (!targetUser.equals("") && !targetUser.toLowerCase().startsWith("guest") && !targetUser.toLowerCase().equals(username.toLowerCase())){
                                synchronized (writeLock){ //request stats between the two players
                                    writer.println("pstat " + username + " " + targetUser + " /pw /b standard");
                                    writer.println("pstat " + username + " " + targetUser + " /pb /b standard");
                                    writer.println("pstat " + username + " " + targetUser + " /pw /b blitz");
                                    writer.println("pstat " + username + " " + targetUser + " /pb /b blitz");
                                    writer.println("pstat " + username + " " + targetUser + " /pw /b lightning");
                                    writer.println("pstat " + username + " " + targetUser + " /pb /b lightning");
                                }
                            }
                        }catch(Exception e){
                            connected = false;
                        }
                    }else if (commandKey.startsWith("ex")) {
                        // Any command starting with ex first sends unex.
                        synchronized (writeLock) {
                            writer.println("unex");
                        }
                    }else if (commandKey.startsWith("quit") || commandKey.startsWith("logout")) {
                        // quit and logout disconnect locally, send quit and show the logged-out
                        // notice; disconnect clears loggedIn, so the command is not written again
                        // below.
                        disconnect(false);
                        synchronized (writeLock) {
                            try {
                                writer.println("quit");
                            } catch (Exception e) {
                            }
                        }
                        showConnectionNotification(true);
                    }else if (commandKey.startsWith("unseek")){
                        // "unseek 7" forgets seek 7; a bare unseek forgets all own seeks.
                        try {
                            String id = commandKey.substring(6).trim();
                            System.out.println("////////////////// unseek id = " + id);
                            if (id.equals("")){
                                offers = new HashMap<String, OfferVO>();
                            }else{
                                offers.remove(id);
                            }
                        }catch(Exception e){}
                    }
                    // The user's own chat line is added to the log and sent to the chat screen
                    // before it goes to the server.
                    if (commandKey.startsWith("say ")) {
                        chatLog.add(username + ": " + currentCommand.substring(4).trim());
                        if (chatMessenger != null){
                            Bundle bundle2 = new Bundle();
                            bundle2.putSerializable("data", new ArrayList<String>(chatLog));
                            Message msg = Message.obtain(null, 230);
                            msg.setData(bundle2);
                            try {
                                chatMessenger.send(msg);
                            } catch (Exception e) {
                            }
                        }
                    }
                    // Commands are written only after session start. A command with a setup prefix
                    // is followed by date, whose time line lets handleListLine find the end of the
                    // listing. A write failure marks the connection down.
                    if (loggedIn) {
                        synchronized (writeLock) {
                            try {
                                writer.println(currentCommand);
                                for (int i = 0; i < setupCommands.size(); i++) {
                                    if (commandKey.startsWith(setupCommands.get(i))) {
                                        writer.println(dateKeyword);
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                connected = false;
                            }
                        }
                    }
                }
            }
        }.run();
        // Only listing commands wait, and the wait has no timeout, so it ends only on a notifyAll.
        if (wait){
            try {
                System.out.println("////////////// waiting for results ");
                responseLock.wait();
            }catch (Exception e){}
        }
        }
    }
    /**
     * The text after the 13-character "Notification:" gives the name, then "has", then a word:
     * "arrived." marks the user present, and any other word marks them absent.
     */
    public void handleNotification(String data){
        try{
            StringTokenizer st = new StringTokenizer(data.substring(13), " ");
            String name = st.nextToken(); //name
            if (st.hasMoreTokens()) {
                st.nextToken(); //has
            }
            if (st.hasMoreTokens()){
                if (st.nextToken().equals("arrived.")){
                    knownUsers.put(name,new UserVO(name,true));
                }else{
                    knownUsers.put(name,new UserVO(name,false));
                }
            }

        }catch(Exception e){

        }
    }

    /**
     * Answers the server with an empty line and tells the console the name can be used for unrated
     * games.
     */
    public void handleNotRegistered(String data){
        synchronized(writeLock) {
            writer.println("\n");
        }
        if (consoleMessenger != null) {
            Bundle bundle = new Bundle();
            bundle.putString("comment", username + " is not a registered name.\nYou may use this name to play unrated games.");
            Message msg = Message.obtain(null, 135);
            msg.setData(bundle);
            try {
                consoleMessenger.send(msg);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each name after the 25-character "Present company includes:" prefix, final character
     * dropped, is recorded as present.
     */
    public void handlePresentCompany(String data){
        try {
            StringTokenizer st = new StringTokenizer(data.substring(25, data.length() - 1), " ");
            while (st.hasMoreTokens()) {
                UserVO vo = new UserVO(st.nextToken(), true);
                knownUsers.put(vo.name, vo);
            }
        }catch(Exception e){}

    }
    /**
     * Shows the line, without a leading prompt, as a 135 comment on the console; other handlers
     * also call it just to echo a line.
     */
    public void handleSeekRemoved(String data) {
        if (data.startsWith(promptText)) {
            data = data.substring(promptText.length() + 1);
        }
        if (consoleMessenger != null) {
            Bundle bundle = new Bundle();
            bundle.putString("comment", data);
            Message msg = Message.obtain(null, 135);
            msg.setData(bundle);
            try {
                consoleMessenger.send(msg);
            } catch (Exception e) {
            }
        }
    }
    /**
     * Decodes requests from bound screens by message code; each registration stores msg.replyTo as
     * the messenger that gets later replies.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:{ // process command or move
                    // Moves skip the queue and go to the server on a new thread, so they are not
                    // held behind a listing that is waiting for its response, and no network write
                    // runs on the main thread.
                    if (msg.getData().getBoolean("move", false)){
                        pendingMove = msg.getData().getString("command").trim();
                        System.out.println("////////////////////// received move " + pendingMove);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized(writeLock) {
                                    writer.println(pendingMove);
                                }
                            }
                        }).start();
                    }else {
                        // Other commands are queued with the options the screen sent, and their
                        // replies go to its replyTo.
                        CommandVO command = new CommandVO(msg.getData().getString("command").trim());
                        command.refresh = msg.getData().getBoolean("refresh", false);
                        command.internal = false;
                        command.examinedGameDate = msg.getData().getString("date");
                        command.replyTo = msg.replyTo;
                        command.offer = (OfferVO)msg.getData().getSerializable("offer");
                        enqueueCommand(command);
                    }
                    break;
                }
                case 1:{ // register move listener
                    // Registering also makes this the current client. Buffered updates for the
                    // game are replayed in order as 120, the buffer is emptied, and the client
                    // becomes the observer. Without a buffer, an examined game registers an
                    // observer, and any other adds a game listener.
                    clientMessenger = msg.replyTo;
                    String gameIdStr = msg.getData().getString("gameId");
                    System.out.println("///////////////////// gameid = " + gameIdStr);
                    boolean examine = msg.getData().getBoolean("examine");
                    if (gameIdStr != null){
                        if (moveBuffers.get(gameIdStr) != null){
                            synchronized (moveBuffers){
                                List buffered = moveBuffers.get(gameIdStr);
                                for(int i=0; buffered != null && i< buffered.size(); i++){
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("data", (ArrayList<String>) buffered.get(i));
                                    Message msg2 = Message.obtain(null, 120);
                                    msg2.setData(bundle);
                                    try {
                                        clientMessenger.send(msg2);
                                    } catch (Exception e) {
                                    }
                                }
                                buffered.clear();
                                gameObservers.put(gameIdStr, clientMessenger);
                            }
                        }else {
                            if (examine) {
                                gameObservers.put(gameIdStr, clientMessenger);
                            }else {
                                gameListeners.add(clientMessenger);
                            }
                        }
                    }
                    break;
                }
                case 2:{ // unregister move listener
                    // Clears the current client but leaves its entries in gameObservers.
                    clientMessenger = null;
                    break;
                }

                case 81: // register console
                    consoleMessenger = msg.replyTo;
                    break;
                case 80: // unregister console
                    consoleMessenger = null;
                    break;
                case 4: // register log
                    logMessenger = msg.replyTo;
                    break;
                case 7: // unregister log
                    logMessenger = null;
                    break;
                // Replies with the whole console log so a newly bound console can catch up.
                case 100:{ // send console log
                    Message msg2 = Message.obtain(null, 100);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("data", consoleLog.toString());
                    msg2.setData(bundle2);
                    try{
                        msg.replyTo.send(msg2);
                    }catch (Exception e){
                    }
                    break;
                }
               case 9: { // register general listener
                   generalListeners.add(msg.replyTo);
                   break;
               }
               case 19: { // unregister general listener
                   // Removes only the first matching registration.
                   for (int i = 0; i < generalListeners.size(); i++) {
                       if (generalListeners.get(i).equals(msg.replyTo)) {
                           generalListeners.remove(i);
                           break;
                       }
                   }
                   break;
               }
               case 5:{ // register history listener
                   historyListeners.add(msg.replyTo);
                   break;
               }
               case 6: { // unregister history listener
                   // Removes only the first matching registration.
                   for (int i = 0; i < historyListeners.size(); i++) {
                       if (historyListeners.get(i).equals(msg.replyTo)) {
                           historyListeners.remove(i);
                           break;
                       }
                   }
                   break;
               }
                case 0: { // register chat listener
                    chatMessenger = msg.replyTo;
                    break;
                }
                case -1: { // unregister chat listener
                    chatMessenger = null;
                    break;
                }
                // Replies with a copy of the chat log, since the reader thread keeps adding to the
                // original.
                case 230: { // send chat log
                    Bundle bundle2 = new Bundle();
                    bundle2.putSerializable("data", new ArrayList<String>(chatLog));
                    Message msg2 = Message.obtain(null, 230);
                    msg2.setData(bundle2);
                    try {
                        msg.replyTo.send(msg2);
                    } catch (Exception e) {
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
            }

        }
    }

}
