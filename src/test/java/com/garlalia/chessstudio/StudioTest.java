/*
 * Opens ChessActivity on a stored game passed in its intent, picks its image, video and audio menu
 * items, and checks the results: the files written, the share chooser, the failure notice and
 * toast, and the audio chosen for videos. The activity only starts a ChessStudioService job.
 * runStudioJob builds that service from the started intent and drives the main looper until the
 * service's worker thread has ended. Both tests point the static dataDir of ChessStudioService and
 * AudioPlayback at a temporary folder, and the fields are set back after each test.
 */
package com.garlalia.chessstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import com.garlalia.chessstudio.vo.FolderVO;
import com.garlalia.chessstudio.vo.GameVO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** A17 and A18 from the game screen of a stored game. */
@RunWith(RobolectricTestRunner.class)
public class StudioTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ChessActivity chess;

    @Before
    public void openAStoredGame() {
        // the app's data folder
        ChessStudioService.dataDir = AudioPlayback.dataDir = tmp.getRoot().getPath() + "/";
        // The code also serves as the base name of files made from the game, as the image check
        // below shows.
        GameVO game = new GameVO();
        game.setId("1");
        game.setCode("Anna-Ben-1704153600000");
        game.setWhite("Anna");
        game.setBlack("Ben");
        game.setAlltags("[White \"Anna\"]\n[Black \"Ben\"]\n");
        game.setMoves("1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7# 1-0");
        FolderVO folder = new FolderVO();
        folder.setId("1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChessActivity.class)
                .putExtra("game", game).putExtra("folder", folder).putExtra("which_online_games", "");
        // setup() takes the activity through create, start and resume, so its menu is ready for
        // clickMenuItem.
        chess = Robolectric.buildActivity(ChessActivity.class, intent).setup().get();
    }

    @After
    public void backToTheDevicesFolder() {
        // dataDir is static, so it is set back to the device's data folder; otherwise later tests
        // would write into a temporary folder that has already been deleted.
        ChessStudioService.dataDir = AudioPlayback.dataDir = "/data/data/com.garlalia.chessstudio/";
    }

    /**
     * Runs the job ChessActivity started, as the system would, until its worker ends; with
     * reportFirst the library reports its first command's end before the worker waits for it.
     */
    private ChessStudioService runStudioJob(boolean reportFirst) throws Exception {
        // Takes the intent of the service start the activity asked for, so the next call finds the
        // following one.
        Intent job = shadowOf(chess).getNextStartedService();
        ChessStudioService service = Robolectric.buildService(ChessStudioService.class, job).create().get();
        // With reportFirst, the test holds service.lock through the start and the idling below, so
        // any code on the worker that synchronizes on that lock waits until the loop ends.
        // Otherwise a new object is locked, which no other thread can contend for.
        synchronized (reportFirst ? service.lock : new Object()) {
            service.onStartCommand(job, 0, 1);
            // At most 600 rounds, each moving the main looper's clock on by 50 ms and sleeping 10
            // ms of real time; the loop ends early once errorMessage is set.
            for (int i = 0; i < 600 && reportFirst && service.errorMessage == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
        }
        // Same bound: the worker gets at least 6 s of real time and 30 s of looper time to end.
        for (int i = 0; i < 600 && service.worker.isAlive(); i++) {
            // the library reports each command's end on the main thread
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // A worker still alive after every round fails the test here.
        assertFalse(service.worker.isAlive());
        // Runs what the worker posted last, such as the share or the notice, before the checks
        // read it.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private String notice(int id) {
        NotificationManager manager = (NotificationManager) chess.getSystemService(Context.NOTIFICATION_SERVICE);
        // "android.text" is the key of a notification's text, Notification.EXTRA_TEXT.
        return shadowOf(manager).getNotification(id).extras.getCharSequence("android.text").toString();
    }

    @Test
    public void anImageIsMadeAndAVideoFailsCleanlyWithoutFfmpeg() throws Exception {
        // Goes to the final position, so the first image shows the mated board.
        chess.goToEnd(null);
        // opened before any job: the ffmpeg library's start clears the app's flags, after which
        // Robolectric finds no installed package to start a screen from
        shadowOf(chess).clickMenuItem(R.id.action_settings);
        // The settings screen is kept so its check box can be ticked later in the test.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(chess).getNextStartedActivity()).setup().get();
        shadowOf(chess).clickMenuItem(R.id.action_image);
        runStudioJob(false);
        File image = new File(chess.getFilesDir(), "Anna-Ben-1704153600000.png");
        // The standard image is 720 by 480 pixels.
        assertEquals("720x480", ImageIO.read(image).getWidth() + "x" + ImageIO.read(image).getHeight());
        Intent share = shadowOf(chess).getNextStartedActivity();
        // The finished image is offered through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // high resolution, ticked in the settings, doubles the image
        ((CheckBoxPreference) settings.findPreference("pref_highResolution")).setChecked(true);
        chess.goToStart(null);
        shadowOf(chess).clickMenuItem(R.id.action_image);
        runStudioJob(false);
        // With high resolution ticked, the same image doubles in both directions: 720 × 2 by 480 ×
        // 2.
        assertEquals("1440x960", ImageIO.read(image).getWidth() + "x" + ImageIO.read(image).getHeight());

        shadowOf(chess).clickMenuItem(R.id.action_video);
        // peek leaves the intent in place for runStudioJob to take.
        VideoOptions options = (VideoOptions) shadowOf(chess).peekNextStartedService().getSerializableExtra("options");
        assertTrue(options.createVideo);
        runStudioJob(true);
        // the frames were drawn and the first ffmpeg step failed: the failed notice, the broadcast
        assertEquals("Failed while creating slideshow", notice(2612));
        assertEquals("Video failed", ShadowToast.getTextOfLatestToast());
        // No frame files are left in tmp after the failure.
        assertEquals(0, new File(tmp.getRoot(), "tmp").list((dir, name) -> name.endsWith(".png")).length);

        // the system restarts the service after its process died, with no intent: there is no job
        ChessStudioService restarted = Robolectric.buildService(ChessStudioService.class).create().get();
        // A null intent gives START_NOT_STICKY, and no worker is made.
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 1));
        assertEquals(null, restarted.worker);
    }

    @Test
    public void theChosenAudioFileBecomesTheVideosBackground() throws Exception {
        File song = tmp.newFile("my song.mp3");
        // The asset is copied to a file whose name holds a space, giving a file uri like the one a
        // picker returns.
        try (InputStream in = chess.getAssets().open("audio/Fur_Elise_by_Beethoven.mp3"); FileOutputStream out = new FileOutputStream(song)) {
            in.transferTo(out);
        }
        Uri uri = Uri.fromFile(song);
        // the device's decoder: a track of 95 s
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chess, uri), new ShadowMediaPlayer.MediaInfo(95000, 0));

        shadowOf(chess).clickMenuItem(R.id.action_audio);
        Intent intent = shadowOf(chess).getNextStartedActivity();
        ActivityController<AudioPlayback> controller = Robolectric.buildActivity(AudioPlayback.class, intent).setup();
        AudioPlayback audio = controller.get();
        audio.findViewById(R.id.select).performClick();
        // The select button starts a GET_CONTENT pick that expects a result.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(audio).getNextStartedActivityForResult().intent.getAction());
        // The pick's result is handed straight to onActivityResult with request code 987 and the
        // song's uri.
        audio.onActivityResult(987, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("my song.mp3", ((TextView) audio.findViewById(R.id.file_name)).getText().toString());
        // The registered duration of 95000 ms is 95 s, that is 1 min 35 s, shown as "01:35".
        assertEquals("01:35", ((TextView) audio.findViewById(R.id.duration)).getText().toString());
        // The chosen file is copied whole to tmp/audio in the data folder.
        assertEquals(song.length(), new File(tmp.getRoot(), "tmp/audio").length());
        controller.pause().stop().destroy();
        // the closed screen's progress updates end with it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of looper time nothing is scheduled any more, so no update runs for the
        // destroyed screen.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // The choice is saved as "select" in audio_preferences.
        assertEquals("select", chess.getSharedPreferences("audio_preferences", Context.MODE_PRIVATE).getString("pref_audio", null));

        shadowOf(chess).clickMenuItem(R.id.action_video);
        VideoOptions options = (VideoOptions) shadowOf(chess).getNextStartedService().getSerializableExtra("options");
        // With an audio file chosen, the video job asks for background audio.
        assertTrue(options.backgroundAudio);
    }
}
