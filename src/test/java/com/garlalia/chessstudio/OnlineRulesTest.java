/*
 * Tests of how OnlineService turns server text into value objects and replies, and how the online
 * listing configs turn listing rows into GameVO and OfferVO objects. A Messenger named screen
 * records every reply sent to it. register sends the service the same registration an activity
 * would, and last runs the main looper and returns the newest recorded reply of a given kind. The
 * static fields of OnlineService and OnlineFilterDialog are shared by every test, so setUp sets
 * the service's fields again and the last test puts the filter flag back.
 */
package com.garlalia.chessstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.garlalia.chessstudio.vo.GameVO;
import com.garlalia.chessstudio.vo.OfferVO;
import com.garlalia.chessstudio.vo.UserVO;

import org.evsavex.framework.Export;
import org.evsavex.framework.Factory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.StringBufferInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules online play rests on: what OnlineService reads from the server's lines and where it
 * sends it, and what the online configs make of the listing rows (layouts as the stand-in server's).
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineRulesTest {
    OnlineService service;
    /**
     * Copies of every message delivered to screen, oldest first; last searches them from the end.
     */
    final List<Message> received = new ArrayList<>();
    final Messenger screen = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a message once handleMessage returns, so a copy is kept; storing
            // msg itself would leave fields that change under the test.
            received.add(Message.obtain(msg));
        }
    });

    @Before
    public void setUp() {
        // create() runs onCreate, so incomingMessenger and the files folder are ready before a
        // test uses them.
        service = Robolectric.buildService(OnlineService.class).create().get();
        // These fields are static, so each test sets them again rather than keeping what an
        // earlier test left; a null currentUser is the state before the user's own finger has been
        // read.
        OnlineService.username = "alice";
        OnlineService.currentUser = null;
        OnlineService.defaultGameType = "lightning";
    }

    /** Registers the screen with the service as an activity does. */
    void register(int what) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.replyTo = screen;
        service.incomingMessenger.send(msg);
        // Runs what the send left queued on the main looper, so the registration has been handled
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Message last(int what) {
        // Replies reach screen through its main-looper Handler, so they are recorded only once the
        // looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).what == what) return received.get(i);
        }
        // Failing with the kind that was asked for shows which reply never came.
        throw new AssertionError("no message " + what);
    }

    @Test
    public void fingerKeepsReadingPastShortLines() {
        // The text has a blank line after its heading, a short "ok" line between the score row and
        // the notes, and a note split over two lines, the second starting with a backslash.
        String finger = "Finger of bob:\n\nOn for: 3 mins   Idle: 4 secs\n(playing game 7: bob vs. RoboRook)\n\n"
                + "          rating     RD      win    loss    draw   total   best\n"
                + "Blitz       1516    169.7       1       0       0       1 1516 (17-Dec-2026)\n"
                + "Standard    ----    350.0       0       0       0       0\n"
                + "W bob blitz vs alice 1 0 2\n"
                + "ok\n"
                + " 1: Plays the\n\\ Sicilian\n"
                + "10: Last note";
        // The notes after the short line still come out below, so parseUserInfo reads past it to
        // the end.
        UserVO bob = service.parseUserInfo(finger, "bob");
        assertTrue(bob.present);
        assertEquals("On for: 3 mins   Idle: 4 secs", bob.connectionInfo);
        // The id and both players come from the "(playing game 7: ...)" line.
        assertEquals("7 bob RoboRook", bob.currentGame.getId() + " " + bob.currentGame.getWhite() + " " + bob.currentGame.getBlack());
        assertEquals(3, bob.ratingCategories.size());
        // The Blitz row is the second of three entries, and the date of the best rating is kept
        // without its parentheses.
        assertEquals("Blitz 1516 169.7 1 17-Dec-2026", bob.ratingCategories.get(1).category + " " + bob.ratingCategories.get(1).currentRating + " "
                + bob.ratingCategories.get(1).rd + " " + bob.ratingCategories.get(1).winGames + " " + bob.ratingCategories.get(1).bestAchievedOn);
        assertEquals("W blitz 1 0 2", bob.personalScore.get(1).color + " " + bob.personalScore.get(1).category + " "
                + bob.personalScore.get(1).winGames + " " + bob.personalScore.get(1).lossGames + " " + bob.personalScore.get(1).drawnGames);
        // The backslash line is joined to the note above it with one space, and the leading space
        // of " 1:" is kept.
        assertEquals(Arrays.asList(" 1: Plays the Sicilian", "10: Last note"), bob.profileMessages);
    }

    @Test
    public void chatKeepsTheWholeTextForTheChatOrElseTheGame() throws Exception {
        register(0); // the chat screen
        service.handleChat("bob[7] says: good luck, have fun");
        // On the chat screen the sender keeps its name but loses the "[7]" and the "says", giving
        // "name: text".
        assertEquals(Arrays.asList("bob: good luck, have fun"), last(230).getData().getSerializable("data"));
        register(-1);
        register(1); // the game screen
        service.handleChat("bob[7] says: well played");
        // With the game screen registered, the same kind of line yields only the text after "says:
        // ".
        assertEquals("well played", last(190).getData().getString("message"));
    }

    @Test
    public void listingsEndAtTheDateLineWithOneEntryALine() {
        // Setting replyMessenger and commandKey by hand puts the service where a sent listing
        // command leaves it, with no server.
        service.replyMessenger = screen;
        service.commandKey = "messages";
        for (String line : new String[]{"1. bob at Thu Dec 17, 09:06 GMT 2026: hello there", "2. carol at Thu Dec 17, 09:07 GMT 2026: see you", "fics% Local time     - now"}) {
            // handleListLine returns true for each of these lines, the closing "Local time" line
            // included.
            assertTrue(service.handleListLine(line));
        }
        // Two message lines give two entries; the closing line ends the listing and adds none.
        assertEquals(2, ((List<?>) last(180).getData().getSerializable("data")).size());

        service.commandKey = "=notify";
        // The heading line gives no name, and the names on one line are split at spaces.
        for (String line : new String[]{"-- notify list: 2 names --", "bob carol", "fics% Local time     - now"}) {
            service.handleListLine(line);
        }
        // The listType comes out as "notify", without the "=" of the command key.
        assertEquals("notify [bob, carol]", last(180).getData().getString("listType") + " " + last(180).getData().getSerializable("data"));

        // the formula before the own finger has set currentUser
        service.commandKey = "variables";
        for (String line : new String[]{"Variable settings of alice:", "time=5", "Formula: blitz & !abuser", "fics% Local time     - now"}) {
            service.handleListLine(line);
        }
        // The text after "Formula: " is sent on its own even though currentUser is still null.
        assertEquals("blitz & !abuser", last(181).getData().getString("data"));
    }

    @Test
    public void clocksGoToTheGameAndTheLogWithoutAConsole() throws Exception {
        register(1); // the game screen
        register(4); // the log, no console
        service.notifyClock("White Clock : 4:32.000", "white");
        // 4:32.000 is 4 × 60 + 32 = 272 seconds remaining.
        assertEquals("white 272", last(220).getData().getString("color") + " " + last(220).getData().getInt("remaining"));
        // The log gets the clock line itself, with a newline put before it.
        assertEquals("\nWhite Clock : 4:32.000", last(100).getData().getString("data"));
    }

    @Test
    public void aLostConnectionLeavesItsTraceInTheErrorsFolder() {
        service.handleError(new Exception("Connection reset"));
        File[] traces = new File(service.getFilesDir(), "errors").listFiles();
        // One error gives exactly one trace file in the "errors" folder under the app's files
        // folder.
        assertEquals(1, traces.length);
    }

    @Test
    public void movelistsGiveMovesAndSecondsPerMove() {
        String[] moves = OnlineService.splitMoveList("  1.  e4      (0:00)     e5      (0:02)\n  2.  Qh5     (1:05)     Nc6     (0:01)\n      {alice resigns} 0-1\n");
        // The moves keep their numbers but lose their clock times; the closing comment and result
        // stay, after two spaces.
        assertEquals("1. e4 e5 2. Qh5 Nc6  {alice resigns} 0-1", moves[0]);
        // One entry per move, each followed by a comma: 0:00, 0:02, 1:05 and 0:01 give 0, 2, 65
        // and 1.
        assertEquals("0,2,65,1,", moves[1]);
    }

    List<?> rows(String config, String text) throws Exception {
        // History rows name only the opponent, so the user's name in the results below comes from
        // the "user" parameter.
        Export export = new Factory().createExport(config);
        export.setParameter("user", "alice");
        export.execute(new StringBufferInputStream(text));
        return export.getRecord("games").getFetchedData();
    }

    @Test
    public void historyRowsPlaceThePlayerByColour() throws Exception {
        // The fields of one history row: number, result sign, the user's rating and colour, the
        // opponent's rating and name, type and rated letters, time, increment, end reason and
        // date.
        String row = "%2d: %c %4s %c %4s %-13s [ %c%c%3d %3d] --- %-3s %s\n";
        List<?> games = rows("/history_games_fics.xml", String.format(row, 0, '+', "1500", 'W', "----", "RoboRook(C)", 'b', 'r', 5, 0, "Mat", "Thu Dec 17, 09:06 GMT 2026")
                + String.format(row, 1, '+', "1516", 'B', "1484", "bob", 's', 'u', 15, 0, "Res", "Thu Dec 17, 10:06 GMT 2026")
                + String.format(row, 2, '=', "1516", 'B', "1484", "bob", 'l', 'u', 1, 0, "Agr", "Thu Dec 17, 11:06 GMT 2026"));
        List<String> seen = new ArrayList<>();
        for (Object o : games) {
            GameVO g = (GameVO) o;
            seen.add(g.Id + " " + g.getWhite() + " " + g.getWhiteelo() + " " + g.getBlack() + " " + g.getBlackelo() + " " + g.getResult() + " " + g.event + " " + g.getDatetime());
        }
        // Sorting on the leading id makes the check independent of the order in which the rows are
        // fetched.
        seen.sort(null);
        // "+" with W gives 1-0 with the user as White, "+" with B gives 0-1 with the user as
        // Black, and "=" gives 1/2-1/2. The letters b, s and l become Blitz, Standard and
        // Lightning, and r and u become rated and unrated. The date turns into year.month.day
        // hour:minute, and a "----" rating is kept as it is.
        assertEquals(Arrays.asList("0 alice 1500 RoboRook(C) ---- 1-0 FICS rated Blitz game 2026.12.17 09:06",
                "1 bob 1484 alice 1516 0-1 FICS unrated Standard game 2026.12.17 10:06",
                "2 bob 1484 alice 1516 1/2-1/2 FICS unrated Lightning game 2026.12.17 11:06"), seen);
    }

    @Test
    public void gameAndOfferRowsPassTheOnlineFilter() throws Exception {
        // One games-list row: id, White's rating and name, Black's rating and name cut to 11
        // characters, type and rated letters, time and increment, then clocks and material.
        String game = "%3d %4s %-11.11s %4s %-11.11s [ %c%c%3d %3d]   5:00 -   5:00 (39-39) W:  1\n";
        String text = String.format(game, 1, "1500", "DemoOne(C)", "1500", "DemoTwo(C)", 'b', 'r', 5, 0)
                + String.format(game, 2, "1484", "alice", "++++", "carol", 'l', 'u', 1, 0);
        String offer = "%-75s\n";
        // The offer line is padded to 75 characters, and "[black] " is the colour asked for.
        String offers = String.format(offer, String.format("%3d %4s %-17s %3d %3d %-7s %-10s %s", 4, "1516", "bob", 2, 12, "unrated", "blitz", "[black] "));
        // With filterComputer false, the row whose two players both end in "(C)" is left out
        // below, leaving one game.
        OnlineFilterDialog.filterComputer = false;
        try {
            List<?> humans = rows("/online_games_fics.xml", text);
            assertEquals(1, humans.size());
            // A running game gets "*" as its result.
            assertEquals("2 alice carol FICS unrated Lightning game *", ((GameVO) humans.get(0)).Id + " " + ((GameVO) humans.get(0)).getWhite() + " "
                    + ((GameVO) humans.get(0)).getBlack() + " " + ((GameVO) humans.get(0)).event + " " + ((GameVO) humans.get(0)).getResult());
            OfferVO bob = (OfferVO) rows("/offers_fics.xml", offers).get(0);
            // The numbers 2 and 12 come out as time and increment, and the bracketed colour loses
            // its brackets.
            assertEquals("4 1516 bob 2 12 unrated blitz black", bob.Id + " " + bob.elo + " " + bob.user + " " + bob.time + " " + bob.increment + " "
                    + bob.rated + " " + bob.category + " " + bob.color);
        } finally {
            // filterComputer is static, so finally sets it back even when an assertion fails, so
            // that it does not carry into other tests.
            OnlineFilterDialog.filterComputer = true;
        }
    }
}
