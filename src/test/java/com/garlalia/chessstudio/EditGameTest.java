/*
 * Robolectric tests over a throwaway SQLite library. Before each test the DDL import builds the
 * tables, the game loader imports two PGN games into folder 1, and the folder list is started and
 * polled until both rows show. Each test follows the activities the app starts, drives them with
 * taps, menu items and dialog buttons, and checks the outcome with SQL on the same database file.
 * The database url is a global Imex parameter set before the imports are built and removed after
 * each test.
 */
package com.garlalia.chessstudio;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.evsavex.framework.Factory;
import org.evsavex.framework.Imex;
import org.evsavex.framework.Import;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A15, A16 and A29 from the folder list, on a library of two imported games. */
@RunWith(RobolectricTestRunner.class)
public class EditGameTest {
    /**
     * A new directory per test, so every test starts from the same two-game library.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String db;
    private ActivityController<FolderActivity> folder;

    @Before
    public void libraryOfTwoGames() throws Exception {
        db = new File(tmp.getRoot(), "games.db3").getPath();
        // Set before either import is created; the tests then read this same file with rows and
        // expect the app's saves to be found there.
        Imex.setParam("games.db.url", "jdbc:sqlite:" + db);
        // The DDL runs first because the loader writes into the tables it creates.
        new Factory().createImport("/ddl.xml").execute();
        Import load = new Factory().createImport("/game_loader.xml");
        // Two games in one stream: Anna–Ben first, Carl–Dora second, so they get ids 1 and 2 in
        // that order.
        load.setDataSource(new ByteArrayInputStream(("[Event \"Club\"]\n[Date \"2024.01.02\"]\n[White \"Anna\"]\n[Black \"Ben\"]\n"
                + "[Result \"1-0\"]\n\n1. e4 e5 2. Nf3 Nc6 3. Bb5 a6 1-0\n\n"
                + "[Date \"2024.02.03\"]\n[White \"Carl\"]\n[Black \"Dora\"]\n[Result \"0-1\"]\n\n1. d4 d5 0-1\n").getBytes("UTF-8")));
        load.setParameter("folder_id", "1");
        load.execute();
        folder = Robolectric.buildActivity(FolderActivity.class).setup();
        // The list fills in after setup, so it is polled rather than read at once.
        waitFor(() -> list().getCount() == 2);
    }

    @After
    public void forgetDb() {
        // Removing the url keeps later tests from reaching a file that the temporary folder has
        // already deleted.
        Imex.runtimeConfig.remove("games.db.url");
    }

    interface Condition {
        boolean met();
    }

    /**
     * Up to 100 rounds of 100 ms looper time plus 20 ms real sleep for background threads; the
     * final assertion turns a timeout into a test failure.
     */
    private void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 100 && !condition.met(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.met());
    }

    private ListView list() {
        return (ListView) folder.get().findViewById(R.id.listView1);
    }

    /**
     * Opens its own connection and returns column 1 of every row as text, in the query's order.
     */
    private List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) rows.add(rs.getString(1));
        }
        return rows;
    }

    /**
     * Takes the next intent the given activity started and builds that class with it; the caller
     * must have just triggered a start.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Clicks each row whose text begins with the given white player; the library has one such row
     * per name, and the activity its click starts is returned.
     */
    private ChessActivity openRow(String white) {
        for (int i = 0; i < list().getCount(); i++) {
            if (list().getAdapter().getItem(i).toString().startsWith(white)) {
                list().performItemClick(list().getChildAt(i), i, i);
            }
        }
        return started(folder.get());
    }

    /**
     * Same square numbering as a8 = 0: 25 is b5 and 32 is a4.
     */
    private void tap(ChessActivity activity, int... squares) {
        for (int square : squares) {
            Point p = activity.board.squareCenter(square, activity.board.squareSize);
            long now = SystemClock.uptimeMillis();
            activity.board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
            activity.board.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        }
    }

    @Test
    public void aGameIsEditedAsPgnAndSavedBackToItsRow() throws Exception {
        ChessActivity chess = openRow("Anna");
        // 4. Ba4 played on the board before editing: the opening is named from the board's moves
        chess.goToEnd(null);
        // After 3... a6 the bishop goes b5 to a4, making 4. Ba4.
        tap(chess, 25, 32);
        shadowOf(chess).clickMenuItem(R.id.action_edit);
        EditPGNActivity edit = started(chess);
        EditText editor = edit.editor;
        // The cursor is placed on the White tag before the opening is added there.
        editor.setSelection(editor.getText().toString().indexOf("[White"));
        shadowOf(edit).clickMenuItem(R.id.add_opening);
        // an empty Result value: its editor opens on the first result
        editor.setText(editor.getText().toString().replace("[Result \"1-0\"]", "[Result \"\"]").replace("\"Anna\"", "\"Anna K\""));
        shadowOf(Looper.getMainLooper()).idle();
        editor.setSelection(editor.getText().toString().indexOf("[Result"));
        shadowOf(edit).clickMenuItem(R.id.action_edit_tag);
        shadowOf(Looper.getMainLooper()).idle();
        // The tag editor is a dialog fragment found by its tag "Edit Result".
        AlertDialog dialog = (AlertDialog) ((DialogFragment) edit.getFragmentManager().findFragmentByTag("Edit Result")).getDialog();
        // Accepting without a choice keeps the first result, and the stored row below shows it as
        // 1-0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // a variation with an illegal move is refused, and the editor stays open with the text
        String edited = editor.getText().toString();
        // A king move to e3 is illegal for Black, so the variation is refused.
        editor.setText(edited.replace("Nc6", "Nc6 (2... Ke3)"));
        shadowOf(edit).clickMenuItem(R.id.action_done);
        assertEquals("Invalid PGN; Invalid variation", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // The accepted text is the edit without the bad variation.
        editor.setText(edited);
        shadowOf(edit).clickMenuItem(R.id.action_done);

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The edit's result is passed to the chess screen directly.
        chess.onActivityResult(ChessActivity.EDIT_REQUEST, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("Anna K - Ben   1-0", ((TextView) chess.findViewById(R.id.players)).getText().toString());
        // Only game 1 changes: new white name, result, the opening and ECO named from the moves,
        // while game 2 stays as imported; the last 14 characters of code are dropped before
        // comparing.
        assertEquals(asList("1|Anna K|1-0|Ruy Lopez|C70|Anna-Ben", "2|Carl|0-1|||Carl-Dora"), rows("select id || '|' || white || '|' || result"
                + " || '|' || ifnull(opening, '') || '|' || ifnull(eco, '') || '|' || substr(code, 1, length(code) - 14) from game order by id"));
        // Pause and resume make the list reload, and the wait checks that the renamed game shows.
        folder.pause().resume();
        waitFor(() -> list().getCount() == 2 && list().getAdapter().getItem(1).toString().startsWith("Anna K - Ben"));
    }

    @Test
    public void aNewGameIsAnnotatedOnTheBoardAndSavedAsANewRow() throws Exception {
        folder.get().startNewGame(null);
        ChessActivity chess = started(folder.get());
        // 52 to 36 is e2–e4, 12 to 28 is e7–e5, 62 to 45 is g1–f3.
        tap(chess, 52, 36, 12, 28, 62, 45);
        // 2. d4 instead of 2. Nf3: a variation of it, kept
        chess.stepBackward(null);
        // After stepping back before 2. Nf3, d2–d4 is played from 51 to 35 and committed as a
        // variation.
        tap(chess, 51, 35);
        shadowOf(chess).clickMenuItem(R.id.action_commit);
        chess.goToStart(null);
        chess.stepBackward(null);
        // a comment and a NAG on 1. e4
        chess.goToStart(null);
        chess.stepForward(null);
        shadowOf(chess).clickMenuItem(R.id.action_comment);
        shadowOf(Looper.getMainLooper()).idle();
        // The comment editor is the fragment placed in the activity's fragment container.
        CommentFragment comment = (CommentFragment) chess.getFragmentManager().findFragmentById(R.id.fragment_container);
        comment.rootView.findViewById(R.id.comment).performClick();
        ((EditText) comment.editDialog.findViewById(R.id.comment)).setText("best by test");
        ((AlertDialog) comment.editDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(chess).clickMenuItem(R.id.action_nag);
        // Item 1 of the NAG list; the saved moves show it as "!" after 1. e4.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // 2. d4 becomes the main line
        chess.stepForward(null);
        shadowOf(chess).clickMenuItem(R.id.action_variations);
        shadowOf(Looper.getMainLooper()).idle();
        VariationFragment variations = (VariationFragment) chess.getFragmentManager().findFragmentById(R.id.fragment_container);
        variations.rootView.findViewById(R.id.promote_to_main).performClick();
        shadowOf(chess).clickMenuItem(R.id.action_save);

        // Carriage returns are stripped before comparing; legal_moves and folder_id are checked in
        // the same row.
        assertEquals(asList("1. e4! {best by test} e5 2. d4 (2. Nf3 )  *\n|.e4 e5.d4|1"),
                rows("select replace(moves, char(13), '') || '|' || legal_moves || '|' || folder_id from game where id = 3"));
        // Id 3 because the two imported games hold ids 1 and 2; the date pattern checks the format
        // without a fixed time.
        assertEquals(1, rows("select id from game where datetime like '____.__.__ __:__:__' and id = 3").size());
    }

    /**
     * Clicks the preference row with the given key; an item of 0 or more then picks from the list
     * dialog it opens, while -1 only clicks the row.
     */
    private void choose(PreferenceActivity settings, String key, int item) {
        ListView rows = settings.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (item >= 0) {
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void settingsChangeTheBoardAndHelpAndAboutOpen() throws Exception {
        shadowOf(folder.get()).clickMenuItem(R.id.action_settings);
        PreferenceActivity settings = started(folder.get());
        // The first two pick list entries; the last two only click their rows.
        choose(settings, "board_pieces", 1);
        choose(settings, "board_theme", 2);
        choose(settings, "pref_showHints", -1);
        choose(settings, "pref_showNotations", -1);

        ChessActivity chess = openRow("Carl");
        tap(chess, 52);
        // The bitmap is as large as the board's pixel size, so the whole board is drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(chess.board.boardPixelWidth, chess.board.boardPixelHeight, Bitmap.Config.ARGB_8888));
        chess.board.draw(canvas);
        assertEquals("classic", chess.board.pieceSet);
        assertEquals(0xff4b73a8, chess.board.lightSquarePaint.getColor());
        assertEquals(false, chess.board.showHints);
        // no coordinates: the (empty) premove text is the only text drawn
        assertEquals(1, shadowOf(canvas).getTextHistoryCount());

        // Help opens as its own activity, while About only shows a dialog.
        shadowOf(folder.get()).clickMenuItem(R.id.action_help);
        assertTrue(started(folder.get()) instanceof HelpActivity);
        shadowOf(folder.get()).clickMenuItem(R.id.action_about);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
