/*
 * Runs end-to-end online play tests. A server runs in a daemon thread for the whole class. Each
 * test builds a fresh OnlineService bound to the application, saves accounts to the files
 * directory, starts ConnectionActivity to log in, then drives activities and checks listings,
 * dialogs and notifications. Every wait goes through until, which idles the main looper, hands
 * queued service starts over by hand and polls a condition for up to 60 s. Extra clients join over
 * plain sockets through player, and send writes to the newest of them, so player must come before
 * send.
 */
package com.garlalia.chessstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garlalia.chessstudio.board.ChessMove;
import com.garlalia.chessstudio.board.ChessPosition;
import com.garlalia.chessstudio.vo.AccountVO;
import com.garlalia.chessstudio.vo.CommandVO;
import com.garlalia.chessstudio.vo.DataVO;
import com.garlalia.chessstudio.vo.GameVO;
import com.garlalia.chessstudio.vo.OfferVO;
import com.garlalia.chessstudio.vo.UserVO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Jobs A19-A28: online play through the app's activities and OnlineService against the stand-in
 * server (standin.ChessServer), started here on port 23; the host names reach it through the
 * hosts file surefire names. The test stands in for Android where Robolectric does not: it hands
 * the started services their intents and launches the activities the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlayTest {
    /**
     * Thread that runs the server's main for the whole class; as a daemon it cannot keep the JVM
     * alive after the tests.
     */
    static Thread server;
    /**
     * First client socket, opened once the server accepts; stopServer closes it so the server can
     * idle out.
     */
    static Socket keepAlive;

    /**
     * The Robolectric application; its shadow queues the services and activities the app starts,
     * and its files directory holds the saved accounts.
     */
    Application app;
    /**
     * Built fresh for each test; until and startConsole call its onStartCommand directly, and
     * every bind from an activity reaches this same instance.
     */
    OnlineService service;
    /**
     * Sockets opened by player in the current test, closed in tearDown.
     */
    List<Socket> sockets = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Exceptions from the server are only printed, so a failed start shows up as the connect
        // loop below running out of tries.
        server = new Thread(() -> {
            try {
                standin.ChessServer.main(new String[]{"23", "5", "stubs/standin/users.txt"});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();
        // Retries every 100 ms until the server accepts; the failure on try 100 is rethrown after
        // 100 sleeps (about 10 s), which fails the class setup.
        for (int i = 0; keepAlive == null; i++) {
            try {
                keepAlive = new Socket("freechess.org", 23);
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
        // a blank line now and then keeps the server from its idle stop while Robolectric loads
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    // The loop ends only when write throws, for example once stopServer has closed
                    // keepAlive; the exception is swallowed so the thread just ends.
                    keepAlive.getOutputStream().write('\n');
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Closing the socket makes the writer thread's next write throw, so the blank lines stop
        // and the server's idle timer can run out.
        keepAlive.close();
        // join does not fail if the time runs out; the daemon server thread is then left running.
        server.join(20000); // it stops 5 s after the last line from a client
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(OnlineService.class).create().get();
        // Routes every bindService for OnlineService to this instance's binder, so activities and
        // the test share one service and its static state.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OnlineService.class), service.onBind(null));
    }

    @After
    public void tearDown() throws IOException {
        // Sockets are closed before the quit so the player reader threads reach end of stream and
        // stop.
        for (Socket s : sockets) s.close();
        // The condition also holds when the test never connected and connectionThread is still
        // null.
        service.enqueueCommand(new CommandVO("quit"));
        until("logged out", () -> service.connectionThread == null || !service.connectionThread.isAlive());
    }

    // ------------------------------------------------------------------ A19 connect

    @Test
    public void a19GuestConnectsUnderAGuestName() throws Exception {
        connect("guest", "");
        // The guest name is the server-assigned one: Guest followed by exactly four capital
        // letters.
        assertTrue(OnlineService.username, OnlineService.username.matches("Guest[A-Z]{4}"));
    }

    @Test
    public void a19RegisteredUserLogsInAndIsFingered() throws Exception {
        connect("alice", "alice123");
        assertEquals("Connected as alice", ShadowToast.getTextOfLatestToast());
        // the user is set before its finger rows are parsed: a blank row, Blitz, Standard, Lightning
        until("own finger", () -> OnlineService.currentUser != null && OnlineService.currentUser.name.equals("alice")
                && OnlineService.currentUser.ratingCategories.size() == 4);
    }

    @Test
    public void a19WrongPasswordIsRefusedWithoutRetry() throws Exception {
        saveAccounts(account("alice", "secret", true));
        startConsole();
        // Captured before waiting so the later identity check can prove that no new connection
        // thread was started.
        Thread login = service.connectionThread;
        until("refused", () -> "Invalid password!".equals(ShadowToast.getTextOfLatestToast()));
        until("disconnected", () -> !login.isAlive());
        long later = System.currentTimeMillis() + 1500; // a retry would come 1 s after the failure
        until("no retry", () -> System.currentTimeMillis() > later);
        assertFalse(OnlineService.isConnected());
        // Same object means no reconnect replaced the thread after the refusal.
        assertTrue(login == service.connectionThread);
        assertFalse(new File(app.getFilesDir(), "errors").exists()); // a refusal is no error
    }

    // ------------------------------------------------------------------ A20 listings

    @Test
    public void a20ListingsOfOffersGamesHistoryAndAdjournedGamesWithTheFilter() throws Exception {
        ConnectionActivity console = connect("alice", "alice123");
        FolderActivity offers = launch(FolderActivity.class, started(FolderActivity.class));
        // the drawer marks the listing's entry, which the screen picks by its position in the menu
        assertTrue(offers.navigationView.getMenu().findItem(R.id.action_offers).isChecked());
        // Launching the offers listing starts its first load; row then finds the bot's seek by its
        // user name.
        OfferVO seek = (OfferVO) row(loaded(offers, null), "RoboRook(C)");
        assertEquals("5 0 rated blitz", seek.time + " " + seek.increment + " " + seek.rated + " " + seek.category);
        // the filter without blitz games
        List<DataVO> filtered = loaded(offers, () -> {
            // Opens the filter dialog; unchecking blitz and pressing OK is the trigger whose
            // reload loaded waits for.
            offers.refreshNoFolder(null);
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((CheckBox) dialog.findViewById(R.id.blitz)).setChecked(false);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        });
        assertEquals(null, row(filtered, "RoboRook(C)"));
        // Clears the saved filter so the game listings later in this test are not filtered.
        app.getSharedPreferences("online_filter_preferences", Context.MODE_PRIVATE).edit().clear().commit();

        // a game resigned and one adjourned
        console.sendText("challenge RoboRook 5 0");
        // The game extra records who played white, needed to work out the expected result below.
        GameVO resigned = (GameVO) started(ChessActivity.class).getSerializableExtra("game");
        console.sendText("resign");
        console.sendText("challenge RoboRook 5 0");
        started(ChessActivity.class);
        console.sendText("adjourn");

        GameVO game = null; // the newest of alice's games, the one resigned here
        for (DataVO row : loaded(launch(FolderActivity.class, listing("history_games").putExtra("which_user", "alice")), null)) {
            // Compares Ids as numbers, so "12" beats "3" where string order would not; parseInt
            // throws on an Id that is not numeric.
            if (game == null || Integer.parseInt(row.Id) > Integer.parseInt(game.Id)) game = (GameVO) row;
        }
        // alice resigned, so she lost: if she was white the result is 0-1, otherwise 1-0; the
        // listed white name goes through OnlineService.toHandle before it is compared.
        assertEquals(resigned.getWhite() + " " + (resigned.getWhite().equals("alice") ? "0-1" : "1-0"), OnlineService.toHandle(game.getWhite()) + " " + game.getResult());
        assertEquals("FICS rated Blitz game", game.event);

        // The adjourned listing is found by the bot's name; alice must be one of its two players.
        GameVO adjourned = (GameVO) row(loaded(launch(FolderActivity.class, listing("adjourned_games")), null), "RoboRook(C)");
        assertTrue(adjourned.getWhite() + adjourned.getBlack(), (adjourned.getWhite() + adjourned.getBlack()).contains("alice"));

        FolderActivity games = launch(FolderActivity.class, listing("online_games"));
        // As with offers, the drawer entry marked is picked from the listing type passed in the
        // intent.
        assertTrue(games.navigationView.getMenu().findItem(R.id.action_observe).isChecked());
        GameVO demo = (GameVO) row(loaded(games, null), "DemoOne(C)");
        assertTrue(demo.getWhite() + demo.getBlack(), (demo.getWhite() + demo.getBlack()).contains("DemoTwo(C)"));
    }

    @Test
    public void a20TheSecondSitesOffersListing() throws Exception {
        AccountVO account = account("alice", "alice123", true);
        // The second site is chosen only through the account's site; the assertion checks the
        // service's serverName.
        account.setSite("chessclub.com");
        saveAccounts(account);
        startConsole();
        until("logged in", () -> service.loggedIn);
        assertEquals("icc", OnlineService.serverName);
        OfferVO seek = (OfferVO) row(loaded(launch(FolderActivity.class, started(FolderActivity.class)), null), "RoboRook(C)");
        assertEquals("5 0 rated blitz", seek.time + " " + seek.increment + " " + seek.rated + " " + seek.category);
    }

    // ------------------------------------------------------------------ A21 seek

    @Test
    public void a21SeekFromTheOfferDialogIsListedAndTaken() throws Exception {
        // Saved before connecting so the service already reads it when alice's seek is taken.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_autoAccept", true).commit();
        connect("alice", "alice123");
        FolderActivity offers = launch(FolderActivity.class, started(FolderActivity.class));
        loaded(offers, null);
        // startNewGame opens the offer dialog; OK posts alice's seek, and the reload that follows
        // lists it.
        List<DataVO> rows = loaded(offers, () -> {
            offers.startNewGame(null);
            idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        });
        OfferVO mine = (OfferVO) row(rows, "alice");
        // bob becomes the last player, so the following send lines come from bob's socket.
        StringBuffer bob = player("bob", "bob123");
        // bob accepts alice's seek by the Id shown in the listing.
        send("play " + mine.Id);
        GameVO game = (GameVO) started(ChessActivity.class).getSerializableExtra("game");
        // Puts alice first whatever her color, so the check holds with alice as white or as black.
        assertEquals("alice bob", game.getWhite().equals("alice") ? "alice " + game.getBlack() : game.getBlack() + " " + game.getWhite());
        until("bob plays", () -> bob.indexOf("Creating: ") >= 0);
    }

    // ------------------------------------------------------------------ A22 challenges

    @Test
    public void a22ChallengesDeclinedProfiledAndAcceptedFromTheirNotifications() throws Exception {
        connect("alice", "alice123");
        StringBuffer bob = player("bob", "bob123");
        send("challenge alice 5 0");
        // Waits until the service has posted a notification whose text starts with bob's
        // challenge.
        Notification fromBob = notification("bob");
        // the service names its sound by number
        assertEquals("android.resource://com.garlalia.chessstudio/" + R.raw.notification_sound, fromBob.sound.toString());
        // carol logs in with an empty password line and becomes the last player, so the next send
        // is hers.
        StringBuffer carol = player("carol", "");
        send("challenge alice 2 12");
        Notification fromCarol = notification("carol");

        fromBob.actions[2].actionIntent.send(); // Decline
        until("bob declined", () -> bob.indexOf("alice declines the challenge.") >= 0);
        fromCarol.actions[0].actionIntent.send(); // Profile
        UserVO profile = (UserVO) started(UserInfoActivity.class).getSerializableExtra("userInfo");
        assertEquals("carol", profile.name);
        assertTrue(profile.challenge, profile.challenge.startsWith("Challenge: carol (++++) alice"));
        fromCarol.actions[1].actionIntent.send(); // Accept
        until("carol plays", () -> carol.indexOf("Creating: ") >= 0);
        started(ChessActivity.class);
        // After the decline and the accept no notification of any kind is left.
        assertEquals(0, shadowOf(notificationManager()).size()); // the challenges' notifications are gone
    }

    // ------------------------------------------------------------------ A23 play and observe

    @Test
    public void a23PlayTheBotWithClocksTakebackAndResult() throws Exception {
        ConnectionActivity console = connect("alice", "alice123");
        console.sendText("challenge RoboRook 5 0 unrated");
        ChessActivity chess = launch(ChessActivity.class, started(ChessActivity.class));
        // Waits for alice's turn; if the bot has white this is after its first move.
        until("my move", () -> chess.board.canAcceptManualMoves);
        int before = chess.board.getMainLine().getTotalMoves();
        // Side to move at alice's turn, so this is alice's color.
        boolean white = chess.board.getMainLine().getCurrentPosition().isWhitesMove();
        playAnyMove(chess);
        // Two more moves: alice's own and the bot's reply.
        until("bot answers", () -> chess.board.getMainLine().getTotalMoves() == before + 2);
        assertTrue(chess.board.canAcceptManualMoves);
        // A 5 minute clock a few seconds into play reads 04:xx or 05:xx.
        assertTrue(((TextView) chess.findViewById(R.id.white_clock)).getText().toString().matches("0[45]:[0-5][0-9]"));

        shadowOf(chess).clickMenuItem(R.id.action_takeback);
        // The takeback is seen as any change of the move count from before + 2.
        until("bot takes back", () -> chess.board.getMainLine().getTotalMoves() != before + 2);
        shadowOf(chess).clickMenuItem(R.id.action_resign);
        until("result", () -> !"*".equals(chess.game.getResult()));
        // alice resigned, so white loses with 0-1 and black with 1-0.
        assertEquals(white ? "0-1" : "1-0", chess.game.getResult());
        assertFalse(chess.board.canAcceptManualMoves);
    }

    @Test
    public void a23ObserveTheDemoGameFromTheGamesListing() throws Exception {
        connect("alice", "alice123");
        FolderActivity games = launch(FolderActivity.class, listing("online_games"));
        List<DataVO> rows = loaded(games, null);
        ListView list = games.listView;
        // Clicks the demo row at the position it has in the loaded rows.
        list.performItemClick(list, rows.indexOf(row(rows, "DemoOne(C)")), 0);
        Intent observe = started(ChessActivity.class);
        assertEquals("online_games", observe.getStringExtra("which_online_games"));
        ChessActivity chess = launch(ChessActivity.class, observe);
        int moves = chess.board.getMainLine().getTotalMoves();
        // Waits for at least one move beyond the count at launch, and for at least one move in
        // all.
        until("a demo move", () -> chess.board.getMainLine().getTotalMoves() > Math.max(moves, 0));
        assertFalse(chess.board.canAcceptManualMoves);
        // The observed game's Id is registered with the service's observers.
        assertTrue(OnlineService.gameObservers.containsKey(((GameVO) observe.getSerializableExtra("game")).getId()));
    }

    // ------------------------------------------------------------------ A24 chat, A25 console

    @Test
    public void a24ChatShowsWholeMessages() throws Exception {
        ConnectionActivity console = connect("alice", "alice123");
        ChatActivity chat = launch(ChatActivity.class, new Intent(app, ChatActivity.class));
        chat.sendChatText("anyone there?");
        // The adapter is null until the first message arrives.
        until("the own line", () -> chat.listView.getAdapter() != null && chat.listView.getAdapter().getCount() >= 1);
        console.sendText("challenge RoboRook 5 0");
        started(ChessActivity.class);
        chat.sendChatText("good luck and have fun");
        // a new game starts a new chat log (the bot may still answer the first line, said to alice's last opponent)
        until("the bot's answer", () -> chat.listView.getAdapter().getCount() == 2
                && chat.listView.getAdapter().getItem(0).equals("alice: good luck and have fun"));
        assertEquals("RoboRook: I read you, alice: good luck and have fun", chat.listView.getAdapter().getItem(1));
    }

    @Test
    public void a25ConsoleSendsCommandsAndShowsReplies() throws Exception {
        connect("alice", "alice123");
        ConsoleActivity console = launch(ConsoleActivity.class, new Intent(app, ConsoleActivity.class));
        console.sendText("date");
        // Waits for the server's reply text in the console output.
        until("the date", () -> console.outputView.getText().toString().contains("Local time     - "));
        console.sendText("shout hello");
        until("the reply", () -> console.outputView.getText().toString().contains("shout: Command not found."));
    }

    // ------------------------------------------------------------------ A26 profile

    @Test
    public void a26OwnProfileWithRatingsNotesMessagesFormulaAndLists() throws Exception {
        // bob leaves two messages before alice connects, so her profile finds them waiting.
        player("bob", "bob123");
        send("message alice hello from bob");
        send("message alice see you later");
        ConnectionActivity console = connect("alice", "alice123");
        // Sets the first note, the formula and bob on alice's notify list through the console.
        console.sendText("set 1 Plays the Sicilian");
        console.sendText("set formula blitz & !abuser");
        console.sendText("+notify bob");
        FolderActivity offers = launch(FolderActivity.class, started(FolderActivity.class));
        // viewMyProfile starts UserInfoActivity, which is then launched from the intent started
        // catches.
        offers.viewMyProfile(null);
        UserInfoActivity info = launch(UserInfoActivity.class, started(UserInfoActivity.class));
        // Four rows: a header row and three rating categories, as the finger rows in a19 show.
        assertEquals(4, info.categoriesList.getAdapter().getCount());
        // a row the list hands back for reuse shows its own category: the header's row reused for the first one
        View reused = info.categoriesList.getAdapter().getView(1, info.categoriesList.getAdapter().getView(0, null, info.categoriesList), info.categoriesList);
        assertEquals(info.user.ratingCategories.get(1).category, ((TextView) reused.findViewById(R.id.category)).getText().toString());
        // The note line followed by the add entry.
        assertEquals(Arrays.asList(" 1: Plays the Sicilian", "[Add New]"), info.user.profileMessages);

        info.showMessages(null);
        // listItems stays null until the messages reply has been parsed.
        until("messages", () -> info.listItems != null);
        assertEquals(2, info.listItems.size());
        assertTrue(info.listItems.get(1).toString(), info.listItems.get(1).toString().endsWith("see you later"));
        // the first message tapped and cleared; opened again, Clear with no row tapped clears nothing
        AlertDialog messages = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message list uses the view with id nag_spinner.
        ListView rows = (ListView) messages.findViewById(R.id.nag_spinner);
        // Tapping row 0 picks the first message; OK then sends the clear for it.
        rows.performItemClick(rows, 0, 0);
        messages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The server's confirmation shows up in the service's console log.
        until("the clear", () -> service.consoleLog.toString().contains("Message 1 cleared."));
        for (int i = 0; i < 2; i++) {
            // A reference to the old list, so the wait below only ends once a reload put a new
            // list in its place.
            List<?> before = info.listItems;
            info.showMessages(null);
            until("messages again", () -> info.listItems != before);
            assertEquals(1, info.listItems.size());
            assertTrue(info.listItems.get(0).toString(), info.listItems.get(0).toString().endsWith("see you later"));
            // OK with no row tapped; both rounds must still find the one message left.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        info.showFormula(null);
        until("formula", () -> info.formulaText != null);
        assertEquals("blitz & !abuser", info.formulaText.getText().toString());
        // showList picks the list from the tag of the view passed in.
        info.showList(info.findViewById(R.id.lists_mgmt_area).findViewWithTag("notify"));
        until("notify list", () -> "notify".equals(info.listType));
        assertEquals("[bob]", info.listItems.toString());
    }

    @Test
    public void a26ProfileDialogShowsAnotherPlayerWhoIsChallenged() throws Exception {
        connect("alice", "alice123");
        FolderActivity offers = launch(FolderActivity.class, started(FolderActivity.class));
        shadowOf(offers).clickMenuItem(R.id.action_profile);
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("RoboRook");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The controller is kept so the profile can be paused and resumed after the challenge.
        ActivityController<UserInfoActivity> profile = Robolectric.buildActivity(UserInfoActivity.class, started(UserInfoActivity.class)).setup();
        UserInfoActivity info = profile.get();
        idle();
        assertEquals("RoboRook", info.user.name);
        assertEquals(1, info.gameOrOffer.getLayoutParams().height); // no game yet: the line is collapsed
        assertEquals(4, info.user.ratingCategories.size());
        assertEquals(7, info.user.personalScore.size()); // a blank row and /pw, /pb for each category

        // challengeUser opens the challenge dialog; OK sends it and the game starts against the
        // bot.
        info.challengeUser(null);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameVO game = (GameVO) started(ChessActivity.class).getSerializableExtra("game");
        // Either color order is accepted.
        assertTrue(game.getWhite() + game.getBlack(), (game.getWhite() + game.getBlack()).equals("aliceRoboRook") || (game.getWhite() + game.getBlack()).equals("RoboRookalice"));
        // back on the profile, its refreshed reply shows the game on a line of its own height
        profile.pause().resume();
        until("the game line", () -> info.gameOrOffer.getText().toString().startsWith("Currently playing"));
        // Once the game line is shown its height is WRAP_CONTENT again instead of the collapsed 1.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, info.gameOrOffer.getLayoutParams().height);
    }

    // ------------------------------------------------------------------ A27 accounts

    @Test
    public void a27AccountsAddedEditedDeletedAndTheDefaultOneConnects() throws Exception {
        // Starts with a guest account as the only default.
        saveAccounts(account("guest", "", true));
        FolderActivity accounts = launch(FolderActivity.class, new Intent(app, FolderActivity.class).setAction("accounts"));
        // A new account is added through the same startNewGame dialog that posts seeks in the
        // online listings.
        editAccount(accounts, () -> accounts.startNewGame(null), "alice", "secret", false);
        editAccount(accounts, () -> accounts.startNewGame(null), "bob", "bob123", true);
        // Saving bob as default took the star from guest.
        assertEquals("guest alice bob*", names());
        // Tapping row 1 opens alice for editing; saving her as default moves the star from bob.
        editAccount(accounts, () -> accounts.listView.performItemClick(accounts.listView, 1, 0), "alice", "alice123", true);
        assertEquals("guest alice* bob", names());

        // A long press on row 0, the guest account, starts selection; row 1, the default alice, is
        // marked as well.
        accounts.listView.getOnItemLongClickListener().onItemLongClick(accounts.listView, null, 0, 0);
        accounts.items.get(1).selected = true;
        accounts.updateSelectionState();
        // Delete through the action mode's menu removes guest but keeps alice.
        accounts.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        assertEquals("alice* bob", names()); // the default account stays

        // With no account passed in, the console connects the default account.
        startConsole();
        until("logged in", () -> service.loggedIn);
        assertEquals("alice", OnlineService.username);
    }

    // ------------------------------------------------------------------ A28 disconnect, reconnect

    @Test
    public void a28DisconnectThenReconnectFromTheNotification() throws Exception {
        connect("alice", "alice123");
        FolderActivity offers = launch(FolderActivity.class, started(FolderActivity.class));
        shadowOf(offers).clickMenuItem(R.id.action_disconnect);
        // The logged-out notification is looked up by id 2000 once the connection thread has
        // ended.
        until("logged out", () -> !service.connectionThread.isAlive() && shadowOf(notificationManager()).getNotification(2000) != null);
        assertTrue(offers.isFinishing());
        Notification loggedOut = shadowOf(notificationManager()).getNotification(2000);
        assertEquals("You Logged out", loggedOut.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The notification's first action reconnects with the saved account.
        loggedOut.actions[0].actionIntent.send(); // Reconnect
        started(FolderActivity.class); // "Connected as alice" opens the offers again
        assertTrue(OnlineService.isConnected());
        // The logged-out notification is cancelled after the reconnect.
        assertEquals(null, shadowOf(notificationManager()).getNotification(2000));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Runs the main looper and hands started services their intents until done() holds. Robolectric
     * also lists each bindService as a start: OnlineService intents without an action are binds,
     * except the one ConnectionActivity starts (startConsole delivers that).
     */
    void until(String what, BooleanSupplier done) {
        // One deadline for the whole wait; fail names the awaited step.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            Intent intent;
            // Drains the whole queue; intents for other classes and OnlineService binds without an
            // action are dropped unseen.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(OnlineService.class.getName()) && intent.getAction() != null) {
                    // The start id 1 is passed each time.
                    service.onStartCommand(intent, 0, 1);
                } else if (intent.getComponent().getClassName().equals(StudioRelayService.class.getName())) {
                    // A new StudioRelayService is built for each intent and its onHandleIntent
                    // runs on the test thread.
                    Robolectric.buildIntentService(StudioRelayService.class).create().get().onHandleIntent(intent);
                }
            }
            // Runs whatever these deliveries posted to the main looper before the condition is
            // checked.
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // Polls every 20 ms so socket and load threads can progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void idle() {
        // Runs every task queued on the main looper, including the delayed ones now due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next started activity of the given class (others started meanwhile are passed over). */
    Intent started(Class<? extends Activity> type) {
        // One-slot array so the lambda can store its find.
        Intent[] found = new Intent[1];
        until(type.getSimpleName(), () -> {
            Intent intent;
            // Checks found[0] first so it stops at the first match; activities of other classes
            // taken off before it are lost.
            while (found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume before the looper is idled.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    ConnectionActivity startConsole() throws InterruptedException {
        // A connect action with the root folder as extra is what ConnectionActivity starts the
        // service with.
        Intent intent = new Intent(app, ConnectionActivity.class).setAction("connect").putExtra("folder", FolderActivity.rootFolder);
        ConnectionActivity console = Robolectric.buildActivity(ConnectionActivity.class, intent).setup().get();
        // the console registers before the service is told to connect
        long end = System.currentTimeMillis() + 10000;
        // No failure if the messenger is still null after 10 s; the start is delivered anyway.
        while (console.serviceMessenger == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // The next queued start is the connect one, delivered directly because it has no action
        // and until would drop it.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        return console;
    }

    ConnectionActivity connect(String user, String password) throws Exception {
        saveAccounts(account(user, password, true));
        ConnectionActivity console = startConsole();
        // loggedIn is the service flag tests wait on before using the connection.
        until("offers opened", () -> service.loggedIn);
        return console;
    }

    AccountVO account(String user, String password, boolean isDefault) {
        AccountVO account = new AccountVO();
        // Every test account is on the first site unless a test changes it.
        account.setSite("freechess.org");
        account.setUser(user);
        account.setPassword(password);
        account.setDefaultInd(isDefault);
        return account;
    }

    void saveAccounts(AccountVO... accounts) throws IOException {
        // Overwrites the saved accounts file with exactly these accounts, in the given order.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(app.getFilesDir() + "/accounts.obj"))) {
            out.writeObject(new ArrayList<>(Arrays.asList(accounts)));
        }
    }

    Intent listing(String type) {
        // The same online action and root folder with the listing type the activity reads.
        return new Intent(app, FolderActivity.class).setAction("online").putExtra("which_online_games", type).putExtra("folder", FolderActivity.rootFolder);
    }

    /**
     * The rows of an online listing after its first load (it may end while the activity is
     * launched), or after the load that trigger starts.
     */
    List<DataVO> loaded(FolderActivity folder, Runnable trigger) {
        // With a trigger, waits first for the running load to end so before is the settled list,
        // not one about to be replaced.
        if (trigger != null) until("idle listing", () -> folder.items != null && (folder.loadThread == null || !folder.loadThread.isAlive()));
        // Without a trigger before is null, so any non-null list from a finished load ends the
        // wait.
        List<DataVO> before = trigger == null ? null : folder.items;
        if (trigger != null) trigger.run();
        // Compares by identity: only a load that puts a new list in place counts.
        until("listing", () -> folder.items != before && folder.items != null && !folder.loadThread.isAlive());
        return folder.items;
    }

    /**
     * First row whose offer user or either game player equals name; null if none does.
     */
    DataVO row(List<DataVO> rows, String name) {
        for (DataVO row : rows) {
            if (row instanceof OfferVO && name.equals(((OfferVO) row).user)) return row;
            if (row instanceof GameVO && (name.equals(((GameVO) row).getWhite()) || name.equals(((GameVO) row).getBlack()))) return row;
        }
        return null;
    }

    /**
     * Writer of the newest player socket; send writes through it.
     */
    PrintWriter lastWriter;

    /** A second client on a plain socket; returns what it has read so far. */
    StringBuffer player(String name, String password) throws IOException {
        Socket socket = new Socket("freechess.org", 23);
        sockets.add(socket);
        StringBuffer seen = new StringBuffer();
        // Appends every line the server sends until the socket closes; StringBuffer methods are
        // synchronized, so the test thread reads it while the reader appends.
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                for (String line; (line = in.readLine()) != null; ) seen.append(line).append('\n');
            } catch (IOException e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Autoflush makes each println reach the server at once.
        lastWriter = new PrintWriter(socket.getOutputStream(), true);
        // The login sends the name, then the password line, which is empty for unregistered names
        // such as carol.
        send(name);
        send(password);
        // Waits for the server's session start line, so the player is logged in when this returns.
        until(name + " logged in", () -> seen.indexOf("**** Starting FICS session as ") >= 0);
        return seen;
    }

    /** A line from the last player. */
    void send(String line) {
        lastWriter.println(line);
    }

    NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    Notification notification(String challenger) {
        Notification[] found = new Notification[1];
        until("challenge from " + challenger, () -> {
            // Scans all posted notifications; the space after the name keeps bob from also
            // matching longer names that start with bob.
            for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
                CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (text != null && text.toString().startsWith("Challenge: " + challenger + " ")) found[0] = n;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The first legal move that is no promotion, played as a tap on the board would. */
    void playAnyMove(ChessActivity chess) {
        ChessPosition position = chess.board.getMainLine().getCurrentPosition();
        boolean white = position.isWhitesMove();
        for (int from = 0; from < 64; from++) {
            char piece = position.get(from);
            // Targets run from 8 to 55, skipping the first and last 8 squares, so no move can need
            // a promotion; only squares holding the mover's pieces are tried, with '-' as empty
            // and upper case as white.
            for (int to = 8; to < 56 && piece != '-' && Character.isUpperCase(piece) == white; to++) {
                // Legality is checked against the position and the current move before the tap is
                // played.
                if (position.isLegal(new ChessMove(from, to, '\0', white), chess.board.getMainLine().getCurrentChessMove(), white)) {
                    // '\0' marks no promotion, the same value used for the legality check.
                    chess.playMove(from, to, '\0');
                    return;
                }
            }
        }
        fail("no legal move");
    }

    void editAccount(FolderActivity accounts, Runnable open, String user, String password, boolean isDefault) {
        // Kept so the assertion can prove the save replaced the listing's items.
        List<DataVO> before = accounts.items;
        open.run();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.user)).setText(user);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        ((CheckBox) dialog.findViewById(R.id.isdefault)).setChecked(isDefault);
        // OK saves the account, and the listing rebuilds its items.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(accounts.items != before);
    }

    /** The saved accounts, the default one starred. */
    String names() throws Exception {
        StringBuilder names = new StringBuilder();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(app.getFilesDir() + "/accounts.obj"))) {
            for (Object a : (List<?>) in.readObject()) {
                // Space-separated names in saved order, with * after the default one, e.g. "guest
                // alice bob*".
                names.append(names.length() > 0 ? " " : "").append(((AccountVO) a).getUser()).append(((AccountVO) a).isDefaultInd() ? "*" : "");
            }
        }
        return names.toString();
    }
}
