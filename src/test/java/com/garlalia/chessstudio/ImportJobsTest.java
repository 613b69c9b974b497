/*
 * Drives the library's imports the way a user starts them and checks the results. A menu item
 * opens the system picker, the picker's answer is faked, and the started ImportService is built
 * and run by hand. The test then waits for the service's worker thread and checks the list, the
 * notification text, the log screen, the toasts and the database. Backup, restore and reset go
 * through the same pick helper and end in toasts and database checks. Every test starts from the
 * fresh install that LibraryFixture sets up.
 */
package com.garlalia.chessstudio;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Imports into the library (A8-A11) and the database's backup, restore and reset (A12). */
@RunWith(RobolectricTestRunner.class)
public class ImportJobsTest extends LibraryFixture {

    /**
     * Two Cup games with distinct dates, so newest-first order puts Jon - Kim before Hal - Ivy.
     */
    static final String TWO = game("Hal", "Ivy", "Cup", "2021.01.01", "1. e4 c5") + game("Jon", "Kim", "Cup", "2021.02.02", "1. e4 e6");

    /** Android runs the service the screen started, with its intent; the done broadcast reloads the list. */
    void runImport(FolderActivity a) throws Exception {
        // Robolectric records a started service without running it. The service is built from the
        // recorded intent, and startCommand(0, 1) calls onStartCommand with start id 1.
        ImportService service = Robolectric.buildService(ImportService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // Waits up to 10 s for the import thread; the idle and loaded calls after it let the main
        // thread handle the done broadcast and the list reload.
        service.worker.join(10000);
        idle();
        loaded(a);
        // the wait dialog the screen showed is gone
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    String notice() {
        // The text of notification 2711, which these tests read for each import's outcome.
        return notification(2711).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The menu item opens the system's picker, which returns the document the user picked or created. */
    static Intent pick(FolderActivity a, int menuItem, Uri document) {
        // The item starts an activity for a result; answering it with RESULT_OK and the document's
        // URI stands for the user's pick.
        shadowOf(a).clickMenuItem(menuItem);
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
        idle();
        // The request is returned so a caller can check the picker action, as a11 does.
        return request.intent;
    }

    static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The archive has to be closed before toByteArray, because closing writes the entries'
        // directory at the end of the stream.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void a8_importAPgnFileTheLogShowsAnIllegalMoveAndOtherFilesAreRefused() throws Exception {
        FolderActivity a = start();
        // a file that starts with a byte-order mark
        pick(a, R.id.action_add_pgn, document("club.pgn", ("\uFEFF" + TWO + game("Lea", "Max", "Cup", "2021.03.03", "1. d4 Nf6")).getBytes("UTF-8")));
        runImport(a);
        // The leading byte-order mark does not stop the first game from importing; all three
        // appear, newest first.
        assertEquals(asList("Lea - Max", "Jon - Kim", "Hal - Ivy"), screen(a));
        assertEquals("Done processing 3 game(s)", notice());

        // the games before the illegal move are kept; the error is in the log the notification opens
        pick(a, R.id.action_add_pgn, document("more.pgn", (game("Ned", "Oz", "Cup", "2021.04.04", "1. c4 c5")
                + game("Pia", "Quo", "Cup", "2021.05.05", "1. e4 e5 2. Ke3")).getBytes("UTF-8")));
        // Ke3 is illegal after 1. e4 e5, since the king cannot move two squares; Ned - Oz before
        // it is kept and Pia - Quo is not.
        runImport(a);
        assertEquals(asList("Ned - Oz", "Lea - Max", "Jon - Kim", "Hal - Ivy"), screen(a));
        assertEquals("Process Failed.", notice());
        // The log screen is built from the intent saved in the pending intent of the
        // notification's first action.
        LogActivity log = Robolectric.buildActivity(LogActivity.class,
                shadowOf(notification(2711).actions[0].actionIntent).getSavedIntent()).setup().get();
        assertEquals("Importing /more.pgn...", ((TextView) log.findViewById(R.id.file)).getText().toString());
        assertEquals(asList("line 2 : Invalid PGN; Illegal Move:Ke3"), asList(log.listView.getAdapter().getItem(0)));

        // photo.jpg is refused with a toast before any service is started.
        pick(a, R.id.action_add_pgn, document("photo.jpg", new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff}));
        assertEquals("Not a valid PGN file!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // the system restarts the service after its process died, with no intent: there is no job
        ImportService restarted = Robolectric.buildService(ImportService.class).create().get();
        // Without an intent onStartCommand starts no worker and asks not to be restarted.
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 1));
        assertNull(restarted.worker);
    }

    @Test
    public void a9_importFromTheClipboardIntoTheFolderOnScreenButNotText() throws Exception {
        FolderActivity a = library();
        // Row 0 is Club, so the clipboard import goes into folder 2.
        a.listView.performItemClick(null, 0, 0);
        loaded(a);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("pgn", TWO));
        shadowOf(a).clickMenuItem(R.id.action_load);
        runImport(a);
        assertEquals(asList("Juniors", "Eve - Fay", "Jon - Kim", "Hal - Ivy"), screen(a));
        // Both Cup games carry folder_id 2, the folder that was on screen.
        assertEquals(asList("2", "2"), rows("select folder_id from game where event = 'Cup'"));

        clipboard.setPrimaryClip(ClipData.newPlainText("note", "Dear friend,\nhere are my notes.\n"));
        shadowOf(a).clickMenuItem(R.id.action_load);
        runImport(a);
        assertEquals("Process Failed.", notice());
        // The library's four games plus the two from the clipboard make six; the note text added
        // none.
        assertEquals(asList("6"), rows("select count(*) from game"));
    }

    @Test
    public void a10_pgnTextSharedFromAnotherAppGoesToMyGames() throws Exception {
        // The first start creates the database and My Games before the share arrives.
        start();
        FolderActivity a = open(new Intent(app, FolderActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, TWO));
        runImport(a);
        assertEquals(asList("Jon - Kim", "Hal - Ivy"), screen(a));
        // The shared text is removed from the activity's intent once the import is handed on, so
        // reading the intent again finds nothing.
        assertNull(a.getIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void a11_aGameCommentaryZipBringsTheGameItsClockAndItsVoiceOver() throws Exception {
        FolderActivity a = start();
        // The archive carries the PGN, one clock time per line, and the voice-over file.
        Intent request = pick(a, R.id.action_add_commentary, document("lesson.zip", zip("pgn.txt", TWO,
                "playback.txt", "1500\n2500\n", "voice_over.mp4", "voice")));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // This import does not go through the service here: waiting for the list's loader is
        // enough.
        loaded(a);
        assertEquals(asList("Jon - Kim", "Hal - Ivy"), screen(a));
        // Each line of playback.txt becomes the time of the next ply of game 1: 1500 for ply 1 and
        // 2500 for ply 2.
        assertEquals(asList("1 1500", "2 2500"), rows("select ply || ' ' || time from game_moves_clock where game_id = 1 order by ply"));
        // The voice-over is stored under the audio folder, named after the game's code column.
        File voice = new File(app.getFilesDir(), "audio/" + rows("select code from game where id = 1").get(0) + ".mp4");
        assertEquals("voice", new String(Files.readAllBytes(voice.toPath()), "UTF-8"));

        // an archive with an entry outside its folder is refused before anything is imported
        pick(a, R.id.action_add_commentary, document("evil.zip", zip("../pgn.txt", TWO)));
        assertEquals("Invalid or corrupted game commentary", ShadowToast.getTextOfLatestToast());
        // Still only the two games from lesson.zip: the archive with the ../ entry was refused
        // before anything was imported.
        assertEquals(asList("2"), rows("select count(*) from game"));
    }

    @Test
    public void a12_backUpRestoreButNotFromAnotherFileAndReset() throws Exception {
        FolderActivity a = library();
        Uri backup = document("ChessStudio.db", new byte[0]);
        // The backup is written into the empty document created for it; the next check compares
        // its bytes with the database file.
        pick(a, R.id.backup_to_file, backup);
        assertEquals("Successfully backed up the data", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(DB.toPath()), Files.readAllBytes(new File(Documents.dir, "ChessStudio.db").toPath()));
        sql("delete from game");

        // A file that is not a database is refused, and the games deleted just before stay
        // deleted.
        pick(a, R.id.resore_from_file, document("notes.txt", "[Event \"Cup\"]".getBytes("UTF-8")));
        assertEquals("Not a valid Chess Studio data file, no changes made!", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("0"), rows("select count(*) from game"));
        // a picked document that is gone before it is read leaves the database as it was
        Uri gone = document("gone.db", new byte[0]);
        new File(Documents.dir, "gone.db").delete();
        pick(a, R.id.resore_from_file, gone);
        assertEquals("Failed to restore the data", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("0"), rows("select count(*) from game"));

        // Restoring the backup brings back the library's folders and games.
        pick(a, R.id.resore_from_file, backup);
        loaded(a);
        assertEquals(asList("Club", "Cid - Ann", "Ann - Bob"), screen(a));
        // the app restarts from its launcher
        assertEquals(SplashScreen.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Reset asks for confirmation first; the positive button clears the data back to a fresh
        // install's single My Games folder.
        a.resetDb(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        loaded(a);
        assertEquals(asList(), screen(a));
        assertEquals(asList("1 My Games"), rows("select id || ' ' || name from folder"));
        assertEquals(asList("0"), rows("select count(*) from game"));
    }
}
