/*
 * Drives the folder list through Robolectric the way a user would, starting from the launcher
 * through LibraryFixture's start() or library(), and checks three things after each step: the rows
 * on screen, the breadcrumb text and the database rows read over JDBC. The helpers back, tapCrumb,
 * tapBreadcrumb, popupPick and folderDialog each end with loaded(a), so the list's loader thread
 * has finished and its posted results are shown before any assertion runs. select does not wait,
 * because starting a selection loads nothing. The last two tests skip the screens: they create the
 * schema from /ddl.xml and call the framework's Export and Import descriptors directly.
 */
package com.garlalia.chessstudio;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.garlalia.chessstudio.vo.AccountVO;
import com.garlalia.chessstudio.vo.GameVO;
import com.garlalia.chessstudio.vo.GroupVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.evsavex.framework.Export;
import org.evsavex.framework.Factory;
import org.evsavex.framework.Import;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The folder list's jobs (A1-A7, A13), run from the app's start as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class FolderJobsTest extends LibraryFixture {

    /**
     * Calls onKeyDown directly with a back key-down event instead of dispatching it, then waits
     * for any reload this starts. At the top of a list this finishes the activity, as a2's last
     * step checks.
     */
    static void back(FolderActivity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        loaded(a);
    }

    /** A long press on the first row starts the selection; taps add the others. */
    static void select(FolderActivity a, int first, int... more) {
        // The long-click listener is called directly with the row as both position and id, which
        // opens the action mode; performItemClick then adds each further row, as a4's "2 selected"
        // title shows.
        a.listView.getOnItemLongClickListener().onItemLongClick(a.listView, null, first, first);
        for (int row : more) a.listView.performItemClick(null, row, row);
    }

    /** A tap in the middle of a crumb of the laid-out breadcrumb: where its layout puts that crumb's middle letter. */
    static void tapCrumb(FolderActivity a, String crumb) {
        String text = a.breadcrumbView.getText().toString();
        float x = 0;
        while (a.breadcrumbView.getLayout().getOffsetForHorizontal(0, x) < text.indexOf(crumb) + crumb.length() / 2) x++;
        tapBreadcrumb(a, x);
    }

    static void tapBreadcrumb(FolderActivity a, float x) {
        // Down and up share the same down time and y = 5, and the up comes 50 ms later, so the
        // breadcrumb view sees one short tap at x.
        long now = SystemClock.uptimeMillis();
        a.breadcrumbView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        a.breadcrumbView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
        loaded(a);
    }

    /**
     * The popup's list with id sort serves both the sort popup and the view toggle's popup; a2 and
     * a7 pick position 4 of the toggle's list to group by Black.
     */
    static void popupPick(FolderActivity a, int position) {
        ((ListView) a.popupWindow.getContentView().findViewById(R.id.sort)).performItemClick(null, position, position);
        loaded(a);
    }

    /**
     * Clicks the menu item, idles so the dialog fragment is shown, and finds it by its tag. It
     * then types the name and presses the positive button. executePendingTransactions lets the
     * fragment's removal and the list reload run before loaded waits on them.
     */
    static void folderDialog(FolderActivity a, int menuItem, String tag, String name) {
        shadowOf(a).clickMenuItem(menuItem);
        idle();
        AlertDialog dialog = (AlertDialog) ((FolderDialog) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
        ((EditText) dialog.findViewById(R.id.folderName)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        a.getFragmentManager().executePendingTransactions();
        loaded(a);
    }

    @Test
    public void a1_aFreshInstallOpensAnEmptyListAndAnOlderDatabaseIsMigrated() throws Exception {
        // The first start on a fresh install makes one folder with id 1, shows no rows and copies
        // move.mp3 into the data folder.
        FolderActivity first = start();
        assertEquals(asList("1 My Games"), rows("select id || ' ' || name from folder"));
        assertEquals(asList(), screen(first));
        assertEquals(" | My Games", first.breadcrumbView.getText().toString());
        assertTrue(new File(DATA + "audio/move.mp3").exists());
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(app.getFilesDir(), "accounts.obj")))) {
            AccountVO account = ((List<AccountVO>) in.readObject()).get(0);
            assertEquals("guest@freechess.org", account.getUser() + "@" + account.getSite());
        }
        // games stored without the app's move sequence (one's moves do not parse) and a folder;
        // 120 more in it, past the 100 a migration pass takes
        sql("insert into folder (id, parent_id, name) values (2, 1, 'Club')",
                "insert into game (folder_id, white, black, moves) values (1, 'Ann', 'Bob', '1. e4 e5'), (1, 'Cid', 'Dan', '1. d4 Ke7')",
                "with recursive n(i) as (select 1 union all select i + 1 from n where i < 120) insert into game (folder_id, moves) select 2, '1. c4' from n");
        // The second start runs the migration; the Club folder is listed before the two top-level
        // games.
        assertEquals(asList("Club", "Ann - Bob", "Cid - Dan"), screen(start()));
        // A parsed game gets legal_moves in the dotted form ".e4 e5"; the game whose moves do not
        // parse (Ke7) is left with an empty value.
        assertEquals(asList(".e4 e5", ""), rows("select legal_moves from game where folder_id = 1 order by id"));
        // Grouping by legal_moves gives a single row with a count of 120, so every Club game was
        // migrated and not only the first pass's share.
        assertEquals(asList(".c4 120"), rows("select legal_moves || ' ' || count(*) from game where folder_id = 2 group by legal_moves"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a text layout with real widths, for a tap on a crumb
    public void a2_browseFoldersTheFlatListGroupsAndSortOrders() throws Exception {
        // The default sort is Date, set by the fixture. Folders come first, then games newest
        // first: Cid - Ann (2024.03.04) before Ann - Bob (2024.01.02).
        FolderActivity a = library();
        assertEquals(asList("Club", "Cid - Ann", "Ann - Bob"), screen(a));
        // Row 0 is the Club folder; a tap opens it and the breadcrumb gains its crumb.
        a.listView.performItemClick(null, 0, 0);
        loaded(a);
        assertEquals(asList("Juniors", "Eve - Fay"), screen(a));
        assertEquals(" | My Games | Club", a.breadcrumbView.getText().toString());
        // into Juniors, and back to Club by its crumb
        a.listView.performItemClick(null, 0, 0);
        loaded(a);
        tapCrumb(a, "Club");
        assertEquals(asList("Juniors", "Eve - Fay"), screen(a));
        assertEquals(" | My Games | Club", a.breadcrumbView.getText().toString());
        // a tap on the very left edge: the first crumb
        tapBreadcrumb(a, 0);
        assertEquals(asList("Club", "Cid - Ann", "Ann - Bob"), screen(a));
        assertEquals(" | My Games", a.breadcrumbView.getText().toString());
        a.listView.performItemClick(null, 0, 0);
        loaded(a);
        // Back from Club returns to My Games without finishing the activity, since a parent folder
        // remains.
        back(a);
        assertEquals(asList("Club", "Cid - Ann", "Ann - Bob"), screen(a));
        assertEquals(" | My Games", a.breadcrumbView.getText().toString());

        // the flat list: every game of the tree, newest first; and back to folders
        a.refreshNoFolder(null);
        loaded(a);
        assertEquals(asList("Cid - Ann", "Ann - Bob", "Eve - Fay", "Gus - Ann"), screen(a));
        // The second call toggles back from the flat list to the folder view.
        a.refreshNoFolder(null);
        loaded(a);
        // sort by White, the order box unticked (ascending)
        a.sort(null);
        ((CheckBox) a.popupWindow.getContentView().findViewById(R.id.asc)).setChecked(false);
        popupPick(a, 1);
        // White in ascending order puts Ann before Cid; the Club folder still heads the list.
        assertEquals(asList("Club", "Ann - Bob", "Cid - Ann"), screen(a));

        // group by Black: a row per player of the tree; sort puts the most games first
        a.viewToggleButton.performLongClick();
        popupPick(a, 4);
        // Bob, Ann, Fay and Ann play Black in the tree, so the list shows one row per distinct
        // name.
        assertEquals(asList("Ann", "Bob", "Fay"), screen(a));
        a.sort(null);
        loaded(a);
        // items holds the list's value objects; the group row's getContentSummary counts its
        // games, and Ann has two.
        assertEquals("Ann 2 Game(s)", a.items.get(0).toString() + " " + ((com.garlalia.chessstudio.vo.GroupVO) a.items.get(0)).getContentSummary());
        a.listView.performItemClick(null, 0, 0);
        // A tap on a group row starts another FolderActivity; open() builds that activity from the
        // started intent and shows only the group's games.
        assertEquals(asList("Gus - Ann", "Cid - Ann"), screen(open(shadowOf(a).getNextStartedActivity())));
        back(a);
        // Back from the grouped view, where there is no folder to climb to, finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void a3_addAndRenameAFolderButNotWithAnEmptyName() throws Exception {
        FolderActivity a = library();
        // A name of only blanks adds nothing: the list on the next check has just the one new
        // folder.
        folderDialog(a, R.id.action_add_folder, "Add Folder", "  ");
        folderDialog(a, R.id.action_add_folder, "Add Folder", "Openings");
        assertEquals(asList("Club", "Openings", "Cid - Ann", "Ann - Bob"), screen(a));
        a.listView.performItemClick(null, 0, 0);
        loaded(a);
        // Edit Folder renames the folder on screen, so the breadcrumb's last crumb changes with
        // it.
        folderDialog(a, R.id.action_edit_folder, "Edit Folder", "Chess Club");
        assertEquals(" | My Games | Chess Club", a.breadcrumbView.getText().toString());
        // Openings was added with parent 1 and got id 4; the renamed Club keeps id 2, and Juniors
        // is still under it.
        assertEquals(asList("1 null My Games", "2 1 Chess Club", "3 2 Juniors", "4 1 Openings"),
                rows("select id || ' ' || ifnull(parent_id, 'null') || ' ' || name from folder order by id"));
    }

    @Test
    public void a4_deleteAFolderWithItsTreeAndAGame() throws Exception {
        FolderActivity a = library();
        // Rows 0 and 1 are the Club folder and the game Cid - Ann.
        select(a, 0, 1);
        assertEquals("2 selected", a.actionMode.getTitle().toString());
        // Deleting Club takes Juniors and the games in both folders with it, so only Ann - Bob is
        // left in the game table.
        a.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        loaded(a);
        assertNull(a.actionMode);
        assertEquals(asList("Ann - Bob"), screen(a));
        assertEquals(asList("1"), rows("select id from folder"));
        assertEquals(asList("Ann"), rows("select white from game"));
    }

    @Test
    public void a5_moveAFolderAndAGameIntoAnotherFolder() throws Exception {
        FolderActivity a = library();
        // Archive is inserted behind the app's back, so the refresh button has to reload the list
        // before rows are picked.
        sql("insert into folder (id, parent_id, name) values (4, 1, 'Archive')");
        a.refreshButton.performClick();
        loaded(a);
        // After the refresh the rows are Archive, Club, Cid - Ann and Ann - Bob; rows 1 and 3
        // select Club and Ann - Bob.
        select(a, 1, 3);
        a.actionMode.getMenu().performIdentifierAction(R.id.action_move, 0);
        // Move opens a second FolderActivity for a result; the target is built from that request's
        // intent.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        FolderActivity target = open(request.intent);
        // the moving folder is not offered as a place to move to
        assertEquals(asList("Archive", "Cid - Ann", "Ann - Bob"), screen(target));
        // Row 0 of the target is Archive; Done finishes the target with the chosen folder as its
        // result.
        target.listView.performItemClick(null, 0, 0);
        loaded(target);
        shadowOf(target).clickMenuItem(R.id.action_done);
        assertTrue(target.isFinishing());
        // The target's result code and intent are handed back to the first activity as Android
        // would.
        shadowOf(a).receiveResult(request.intent, shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
        loaded(a);
        // After the move the first list shows Archive with the moved folder and game in it.
        assertEquals(" | My Games | Archive", a.breadcrumbView.getText().toString());
        assertEquals(asList("Club", "Ann - Bob"), screen(a));
        // Club's parent is now Archive (4); Juniors keeps Club (2) as its parent, so the subtree
        // moved whole.
        assertEquals(asList("Club 4", "Juniors 2"), rows("select name || ' ' || parent_id from folder where id > 1 and id < 4"));
    }

    @Test
    public void a6_shareAGameAndAFolderAsPgnText() throws Exception {
        FolderActivity a = library();
        // Rows 0 and 2 are the Club folder and the game Ann - Bob.
        select(a, 0, 2);
        a.actionMode.getMenu().performIdentifierAction(R.id.action_share, 0);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The split's length minus one counts the "[White " headers: Ann - Bob plus Eve - Fay and
        // Gus - Ann from Club's tree.
        assertEquals(3, text.split("\\[White ").length - 1);
        assertTrue(text.contains("[White \"Gus\"]") && text.contains("[White \"Eve\"]") && text.contains("1. e4 e5 *"));
    }

    @Test
    public void a7_exportAGroupOfGamesToAPgnFile() throws Exception {
        FolderActivity a = library();
        // Groups by Black as in a2; row 0 is the Ann group.
        a.viewToggleButton.performLongClick();
        popupPick(a, 4);
        select(a, 0);
        a.actionMode.getMenu().performIdentifierAction(R.id.action_export_clip, 0);
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        // Export asks the system to create a document, with the folder's name as the suggested
        // title.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("My Games", request.intent.getStringExtra(Intent.EXTRA_TITLE));
        // the picker creates the document, empty, and returns it
        Uri file = document("My Games.pgn", new byte[0]);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file));
        // Lets the main-thread work that follows the returned result write the file before it is
        // read.
        idle();
        String pgn = read(file);
        // Both of Ann's games as Black are exported, Cid - Ann (1. d4 d5) and Gus - Ann (1. Nf3
        // d5), and no game with Bob.
        assertEquals(2, pgn.split("\\[Black \"Ann\"\\]").length - 1);
        assertTrue(pgn.contains("1. d4 d5 *") && pgn.contains("1. Nf3 d5 *") && !pgn.contains("Bob"));
    }

    @Test
    public void a13_searchGamesByPlayerEventAndCommentary() throws Exception {
        FolderActivity a = library();
        // Gus - Ann came with a commentary ZIP, which stored its clock
        sql("insert into game_moves_clock (game_id, ply, time) values (4, 1, 1000)");
        // The filter menu item starts FilterActivity; each form below is built from that same
        // intent.
        shadowOf(a).clickMenuItem(R.id.action_filter);
        Intent search = shadowOf(a).getNextStartedActivity();
        FilterActivity f = Robolectric.buildActivity(FilterActivity.class, search).setup().get();
        // nothing set: Search only closes the form
        shadowOf(f).clickMenuItem(R.id.action_done);
        assertTrue(f.isFinishing());
        assertNull(shadowOf(f).getNextStartedActivity());

        f = Robolectric.buildActivity(FilterActivity.class, search).setup().get();
        List<String> events = new ArrayList<String>();
        for (int i = 0; i < f.eventSpinner.getCount(); i++) events.add(f.eventSpinner.getItemAtPosition(i).toString());
        // The event spinner lists a blank first entry, then the distinct events of the stored
        // games.
        assertEquals(asList("", "Blitz", "Open"), events);
        f.playerInput.setText("Ann");
        // Position 2 is Open, so Cid - Ann, played in Blitz, drops out of Ann's games.
        f.eventSpinner.setSelection(2);
        shadowOf(f).clickMenuItem(R.id.action_done);
        FolderActivity found = open(shadowOf(f).getNextStartedActivity());
        assertEquals(asList("Ann - Bob", "Gus - Ann"), screen(found));

        // the form keeps the last search; now only games with audio commentary
        f = Robolectric.buildActivity(FilterActivity.class, search).setup().get();
        // The player is restored from FilterActivity's static searchParams, which the fixture
        // clears before each test.
        assertEquals("Ann", f.playerInput.getText().toString());
        f.commentaryCheckBox.setChecked(true);
        shadowOf(f).clickMenuItem(R.id.action_done);
        // Only Gus - Ann has a game_moves_clock row, so only it passes the commentary filter.
        assertEquals(asList("Gus - Ann"), screen(open(shadowOf(f).getNextStartedActivity())));
    }

    /**
     * Always searches folder 1 unless a pair overrides the key "folder". Arguments come in key and
     * value pairs; an odd count throws ArrayIndexOutOfBoundsException. The result is the White
     * name of each game the flat export fetches, in the export's order.
     */
    static List<String> search(Object... keysAndValues) {
        HashMap<Object, Object> params = new HashMap<Object, Object>();
        params.put("folder", "1");
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        Export export = new Factory().createExport("/flat_games_export.xml");
        export.execute(params);
        List<String> found = new ArrayList<String>();
        for (Object game : export.getFetchedData()) found.add(((GameVO) game).getWhite());
        return found;
    }

    /**
     * Builds a PGN game with White, Elo, Black and Date headers but no Event or Result tag; the
     * moves end in " *" and a blank line.
     */
    static String rated(String white, String whiteElo, String black, String blackElo, String date, String moves) {
        return "[White \"" + white + "\"]\n[WhiteElo \"" + whiteElo + "\"]\n[Black \"" + black + "\"]\n[BlackElo \""
                + blackElo + "\"]\n[Date \"" + date + "\"]\n\n" + moves + " *\n\n";
    }

    @Test
    public void searchKeysMatchAPlayerTheOpponentsEloDatesMovesCastlingAndPromotion() throws Exception {
        // Creates the schema straight from the descriptor, with no app start and therefore no
        // splash or migration.
        new Factory().createImport("/ddl.xml").execute();
        games("1", rated("Ann", "2100", "Bob", "1800", "2024.01.02",
                "1. e4 e5 2. Nf3 Nc6 3. Bc4 Bc5 4. O-O Nf6 5. d3 d6 6. Nc3 Be6 7. Be3 Qd7 8. a3 O-O-O")
                + rated("Cid", "1500", "Ann", "2150", "2023.06.07", "1. d4 d5 2. c4 e6 3. Nc3 Nf6 4. e3 Be7 5. Nf3 O-O")
                + rated("Eve", "1900", "Fay", "2000", "2022.01.01", "1. a4 h5 2. a5 h4 3. a6 h3 4. axb7 hxg2 5. bxa8=N gxh1=Q"));
        assertEquals(asList("Cid", "Ann"), search("me", "Ann"));
        // the Elo range is the opponent's: Bob's 1800 with me = Ann, not Ann's own
        assertEquals(asList("Ann"), search("me", "Ann", "oponent_elo", "1700", "oponent_elo2", "1900"));
        assertEquals(asList("Eve"), search("oponent_elo", "1900", "oponent_elo2", "2000"));
        // The date range is inclusive at its lower end: Cid's game on 2023.06.07 is found.
        assertEquals(asList("Cid"), search("date", "2023.06.07", "dateTo", "2023.12.31"));
        // The sequence uses the dotted legal_moves form; only Ann's game opens 1. e4 e5 2. Nf3.
        assertEquals(asList("Ann"), search("move_sequence", ".e4 e5.Nf3"));
        // Only Ann's game has White castling short (O-O) and Black castling long (O-O-O).
        assertEquals(asList("Ann"), search("opposite_side_castling", "yes"));
        // Eve's game has bxa8=N, a promotion to a knight; the other two games have no promotion.
        assertEquals(asList("Eve"), search("promotion_minor_piece", "yes"));
    }

    @Test
    public void deletingAGroupRowTakesItsGamesFromTheFolderOnScreenAndItsSubfoldersOnly() throws Exception {
        new Factory().createImport("/ddl.xml").execute();
        // Folder 3 sits under 2, which sits under 1, so deleting from folder 2 reaches folders 2
        // and 3 but not 1.
        sql("insert into folder (id, parent_id, name) values (2, 1, 'Club'), (3, 2, 'Juniors')");
        games("1", game("Cid", "Ann", "Blitz", "2024.03.04", "1. d4 d5"));
        games("2", game("Eve", "Ann", "Open", "2023.05.06", "1. c4 e5") + game("Fay", "Bob", "Open", "2023.05.06", "1. c4 e5"));
        games("3", game("Gus", "Ann", "Open", "2022.07.08", "1. Nf3 d5"));
        // The group row is Ann in the black grouping, the same kind of row a7 selects.
        GroupVO ann = new GroupVO();
        ann.setId("Ann");
        ann.setGroupCode("black");
        Import delete = new Factory().createImport("/delete_game.xml");
        delete.setParameter("folder_id", "2");
        delete.setDataSource(asList(ann));
        delete.execute();
        // Eve - Ann (folder 2) and Gus - Ann (folder 3) are deleted. Cid - Ann in folder 1 stays,
        // and so does Fay - Bob, where Ann is not Black.
        assertEquals(asList("Cid", "Fay"), rows("select white from game order by white"));
    }
}
