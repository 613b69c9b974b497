/*
 * Base class for the screen tests: it gives each test a fresh install and helpers that drive the
 * app the way Android would. Before each test it deletes the database file, resets the activities'
 * static choices and points the fake document provider at a new temporary folder. start() goes
 * through the splash screen, and loaded() waits for the list's loader thread and runs the main
 * looper before any row is read. rows() and sql() open the app's database file over JDBC, while
 * games() stores PGN through the same framework import the app uses.
 */
package com.garlalia.chessstudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.evsavex.framework.Factory;
import org.evsavex.framework.Import;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A fresh install of the app for each test: its data folder as Android makes it, no database
 * file, and the screens and services driven the way Android drives them.
 */
public abstract class LibraryFixture {
    static final String DATA = "/data/data/com.garlalia.chessstudio/";
    /**
     * The app's database file; rows() and sql() open this same file with the SQLite JDBC driver.
     */
    static final File DB = new File(DATA + "databases/games.db3");

    @Rule
    public TemporaryFolder documents = new TemporaryFolder();
    Application app;

    @Before
    public void freshInstall() {
        // The databases folder must exist, and the previous test's file must be gone, so the first
        // start() behaves as on a fresh install.
        new File(DATA + "databases").mkdirs();
        DB.delete();
        app = RuntimeEnvironment.getApplication();
        // a fresh process: the list's sort and group choices and the last search are forgotten
        FolderActivity.sortByMap.put("mygames", "Date");
        FolderActivity.sortField = "id";
        FilterActivity.searchParams.clear();
        Documents.dir = documents.getRoot();
        Robolectric.setupContentProvider(Documents.class, "documents");
    }

    /** A document the user picks (or creates) in the system's file picker, read and written as a file. */
    Uri document(String name, byte[] content) throws IOException {
        // The content is written to a real file, and each open of the URI returns a new stream on
        // it; the output stream truncates the file.
        final File file = new File(Documents.dir, name);
        Files.write(file.toPath(), content);
        Uri uri = Uri.parse("content://documents/" + name);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    static String read(Uri document) throws IOException {
        // The document's last path segment is its file name in Documents.dir.
        return new String(Files.readAllBytes(new File(Documents.dir, document.getLastPathSegment()).toPath()), "UTF-8");
    }

    /** The picker's document provider: the name and size of content://documents/NAME. */
    public static class Documents extends ContentProvider {
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row for any URI; File.length() gives 0 for a missing file, so no query
            // fails.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            File file = new File(dir, uri.getLastPathSegment());
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void idle() {
        // Runs every task already due on the main looper, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher screen, its 3 s start-up, and the folder list it opens. */
    FolderActivity start() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Moves the clock 3 s forward so the splash's delayed start of the folder list fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return open(shadowOf(splash).getNextStartedActivity());
    }

    FolderActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume before waiting for its first
        // load.
        FolderActivity activity = Robolectric.buildActivity(FolderActivity.class, intent).setup().get();
        loaded(activity);
        return activity;
    }

    /** Waits for the list's loader thread and shows what it posted. */
    static void loaded(FolderActivity activity) {
        try {
            // The join gives up after 10 s without an error, so a hung loader makes the next
            // assertion fail rather than stall the test.
            if (activity.loadThread != null) activity.loadThread.join(10000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        idle();
    }

    /** The first line of each row, as the list shows it. */
    static List<String> screen(FolderActivity activity) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = activity.listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with no view to reuse builds a fresh row each time; textView1 holds the
            // row's first line.
            rows.add(((TextView) adapter.getView(i, null, activity.listView).findViewById(R.id.textView1)).getText().toString());
        }
        return rows;
    }

    static List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<String>();
        // A new connection for each call; each result is column 1 read as a String.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + DB.getPath());
                ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) rows.add(rs.getString(1));
        }
        return rows;
    }

    static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + DB.getPath())) {
            // The statements run in order on one connection, which JDBC leaves in auto-commit
            // mode, so each takes effect at once.
            for (String s : statements) c.createStatement().execute(s);
        }
    }

    /** Games stored the way the app's PGN import stores them. */
    static void games(String folderId, String pgn) {
        Import imp = new Factory().createImport("/game_loader.xml");
        imp.setDataSource(new ByteArrayInputStream(pgn.getBytes(StandardCharsets.UTF_8)));
        // folder_id chooses the folder the parsed games are stored in.
        imp.setParameter("folder_id", folderId);
        imp.execute();
    }

    /** A started app with Club (Juniors inside it) and four games, two at the top. */
    FolderActivity library() throws Exception {
        // The first start creates the database; the second reopens the list so it shows the rows
        // added in between. The games get ids 1 to 4 in insert order, which is how a13 finds Gus -
        // Ann as game 4.
        start();
        sql("insert into folder (id, parent_id, name) values (2, 1, 'Club'), (3, 2, 'Juniors')");
        games("1", game("Ann", "Bob", "Open", "2024.01.02", "1. e4 e5") + game("Cid", "Ann", "Blitz", "2024.03.04", "1. d4 d5"));
        games("2", game("Eve", "Fay", "Open", "2023.05.06", "1. c4 e5"));
        games("3", game("Gus", "Ann", "Open", "2022.07.08", "1. Nf3 d5"));
        return start();
    }

    static String game(String white, String black, String event, String date, String moves) {
        // Each game carries Event, Date, White, Black and a "*" Result, then its moves ending in "
        // *" and a blank line, so games can be joined into one PGN text.
        return "[Event \"" + event + "\"]\n[Date \"" + date + "\"]\n[White \"" + white + "\"]\n[Black \"" + black
                + "\"]\n[Result \"*\"]\n\n" + moves + " *\n\n";
    }
}
