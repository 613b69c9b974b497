/*
 * Splash activity that prepares the app's local data before opening the folder screen. onCreate
 * shows the splash layout, copies bundled assets into the app's data directories, starts the ads
 * SDK, and writes a default account list if none is saved yet. Three seconds later, on the UI
 * thread, it runs the schema import and then repeats the data migration until a pass reports no
 * records. It then starts FolderActivity and finishes itself, so Back does not return to the
 * splash.
 */
package com.garlalia.chessstudio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.garlalia.common.AppUtils;
import com.garlalia.common.ImportHelper;
import com.garlalia.chessstudio.vo.AccountVO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.evsavex.framework.Factory;
import org.evsavex.framework.Import;

public class SplashScreen extends android.support.v7.app.AppCompatActivity {

    // Use the XmlPull SAX2 driver for SAX parsing
    static {
        // This is set in a static block so that it is in place when the class loads, before the
        // imports in the delayed task parse any XML; the property is process-wide, so it affects
        // every SAX reader created through XMLReaderFactory.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
    }

    /**
     * Serializes a one-element ArrayList<AccountVO> to accounts.obj in the files directory, but
     * only when that file does not exist yet, so saved accounts are never overwritten. Every error
     * is printed and swallowed, so startup goes on even if the write fails.
     */
    private void saveDefaultAccounts() {
        ObjectOutputStream out = null;
        try {
            File f = new File(this.getFilesDir()+"/accounts.obj");
            if (!f.exists()) {
                ArrayList<AccountVO> accounts = new ArrayList<AccountVO>();
                AccountVO vo = new AccountVO();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // If reading a preference throws, the account is still written with whatever
                // fields were set before the failure.
                try {
                    vo.setSite("freechess.org");
                    vo.setUser(preferences.getString("pref_user", "guest").trim());
                    vo.setPassword(preferences.getString("pref_password", ""));
                    vo.setDefaultInd(true);
                } catch (Exception e) {
                    // ignore if pref options don't exist
                }
                accounts.add(vo);
                try {
                    // The path matches the existence check above, so later launches skip this
                    // write.
                    out = new ObjectOutputStream(new FileOutputStream(this.getFilesDir()+"/accounts.obj"));
                    out.writeObject(accounts);
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // out stays null when the file already existed or the stream could not be opened;
            // otherwise it is closed here, whether or not the write succeeded.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Copies games.db3 and the audio files into fixed paths under the package's data directory.
     * The database, the shutter click and the default tune are copied only when absent, so user
     * data and the chosen tune survive later launches; the move, take, check, checkmate and
     * game-start sounds are overwritten on every call. The first IOException stops the remaining
     * copies and goes to the caller.
     */
    public void copyAssets() throws IOException {
        {
            InputStream fromStream = getAssets().open("games.db3");

            File dir = new File("/data/data/com.garlalia.chessstudio/databases/");
            if (!dir.exists()) {
                // mkdir creates only the last directory level, so the parent path must already
                // exist.
                dir.mkdir();
            }

            File file = new File("/data/data/com.garlalia.chessstudio/databases/", "games.db3");
            if (!file.exists()) {
                AppUtils.copyStream(fromStream, new FileOutputStream(file));
            }
        }
        {
            File dir = new File("/data/data/com.garlalia.chessstudio/audio/");
            if (!dir.exists()) {
                dir.mkdir();
            }

            {
                InputStream fromStream = getAssets().open("audio/camera-shutter-click-01.mp3");
                File file = new File("/data/data/com.garlalia.chessstudio/audio/", "camera-shutter-click-01.mp3");
                if (!file.exists()) {
                    AppUtils.copyStream(fromStream, new FileOutputStream(file));
                }
            }

            {
                InputStream fromStream = getAssets().open("audio/move.mp3");
                File file = new File("/data/data/com.garlalia.chessstudio/audio/", "move.mp3");
                // Unlike the database and the default tune, this file and the next four are
                // rewritten on every launch.
                AppUtils.copyStream(fromStream, new FileOutputStream(file));
            }

            {
                InputStream fromStream = getAssets().open("audio/take.mp3");
                File file = new File("/data/data/com.garlalia.chessstudio/audio/", "take.mp3");
                AppUtils.copyStream(fromStream, new FileOutputStream(file));
            }

            {
                InputStream fromStream = getAssets().open("audio/check.mp3");
                File file = new File("/data/data/com.garlalia.chessstudio/audio/", "check.mp3");
                AppUtils.copyStream(fromStream, new FileOutputStream(file));
            }

            {
                InputStream fromStream = getAssets().open("audio/checkmate.mp3");
                File file = new File("/data/data/com.garlalia.chessstudio/audio/", "checkmate.mp3");
                AppUtils.copyStream(fromStream, new FileOutputStream(file));
            }

            {
                InputStream fromStream = getAssets().open("audio/gamestarted.mp3");
                File file = new File("/data/data/com.garlalia.chessstudio/audio/", "gamestarted.mp3");
                AppUtils.copyStream(fromStream, new FileOutputStream(file));
            }

            {
                InputStream fromStream = getAssets().open("audio/Fur_Elise_by_Beethoven.mp3");
                // The tune is stored under the fixed name "default", not under its asset name.
                File file = new File("/data/data/com.garlalia.chessstudio/audio/", "default");
                if (!file.exists()) {
                    AppUtils.copyStream(fromStream, new FileOutputStream(file));
                }
            }
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Checked for null because the framework action bar is absent under some themes.
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        // A failed copy is shown as a toast, but startup continues with whatever files were
        // copied.
        try {
            copyAssets();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        try {
            // Ads initialization failures are swallowed so they cannot stop startup.
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        } catch (Exception e) {
        }

        saveDefaultAccounts();

        // The Handler is created on the main thread, so this Runnable and the whole import run on
        // the UI thread after a 3000 ms delay.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // prepareImport and finishImport bracket both imports; finishImport still runs
                // when an import throws, because the catch below handles the exception.
                ImportHelper.prepareImport(SplashScreen.this);
                try {
                    // The schema import runs once, before any migration pass. An exception from
                    // either stops the sequence and is shown as a toast.
                    new Factory().createImport("/ddl.xml").execute();
                    // Repeat the migration until no records are left to migrate
                    Import imp = null;
                    do {
                        imp = new Factory().createImport("/data_migration.xml");
                        imp.execute();
                    } while (imp.getNumberOfRecords() > 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SplashScreen.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                ImportHelper.finishImport(SplashScreen.this);

                // finish() comes after startActivity so the splash is removed from the back stack,
                // and overridePendingTransition after finish applies the fade animations to this
                // switch.
                Intent intent = new Intent(SplashScreen.this, FolderActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.animator.activityfadein, R.animator.splashfadeout);
            }

        }, 3000);
    }

}
