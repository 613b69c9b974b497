/*
 * Lists local folders and games, online offers and games, or saved online accounts, and runs the
 * user's actions on them: opening, sharing, exporting, moving, deleting, importing, backing up and
 * restoring. The launch intent's action sets mode flags in onCreate, and those flags then pick the
 * menus, row layouts and the branch each click and menu handler takes. Local data comes from
 * descriptor-driven Export and Import objects. Online data is raw server text that a bound service
 * returns through ServerMessageHandler while the loader thread waits on the AppSingleton monitor.
 * loadItems fetches on one background thread at a time and posts a new adapter to the list.
 * Results from document pickers and child screens come back through onActivityResult, keyed by the
 * request codes.
 */
package com.garlalia.chessstudio;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.common.AppUtils;
import com.garlalia.common.ImportHelper;
import com.garlalia.chessstudio.vo.AccountVO;
import com.garlalia.chessstudio.vo.DataVO;
import com.garlalia.chessstudio.vo.FolderVO;
import com.garlalia.chessstudio.vo.GameVO;
import com.garlalia.chessstudio.vo.GroupVO;
import com.garlalia.chessstudio.vo.OfferVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringBufferInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.evsavex.framework.Export;
import org.evsavex.framework.Factory;
import org.evsavex.framework.Import;
import org.evsavex.framework.util.Zip;

public class FolderActivity extends AppCompatActivity implements NoticeDialogListener {

    /**
     * Shared static root folder with id "1". It is the default currentFolder, and onKeyDown
     * finishes the screen when the current folder has that id. Being static, one instance serves
     * every FolderActivity in the process.
     */
    public static FolderVO rootFolder = new FolderVO();

    static {
        // Sets the process-wide SAX driver property to the XmlPull SAX2 driver. Being in a static
        // initializer, it runs once when the class loads, before any Factory call made by this
        // class.
        System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
        rootFolder.setId("1");
        rootFolder.setName("My Games");
        rootFolder.setLastModDateTime(new Date());
    }

    /**
     * Default sort field for each kind of listing. "mygames" is the key for local data and the
     * other keys are onlineGamesType values. createSortPopup writes the user's choice back, so the
     * choice carries over to later instances for the life of the process.
     */
    static Hashtable<String, String> sortByMap = new Hashtable();

    static {
        sortByMap.put("mygames", "Date");
        sortByMap.put("offers", "Elo");
        sortByMap.put("online_games", "WhiteElo");
        sortByMap.put("history_games", "Date");
    }

    /**
     * Request codes tell onActivityResult which picker or child screen a result belongs to. Each
     * value tested there differs from the others, which keeps the branches apart.
     */
    public static int gameZipRequestCode = 895;
    private static int pgnRequestCode = 10;
    private static int exportRequestCode = 20;
    private static int moveRequestCode = 100;
    private static int backupRequestCode = 26;
    private static int restoreRequestCode = 27;
    /**
     * Runs the one-minute offers refresh loop. onDestroy sets it to null, and the loop then stops
     * rescheduling itself.
     */
    private Handler uiHandler = new Handler();
    /**
     * Static group ordering flag. sort() flips it between "id" and "games" when the list does not
     * begin with an offer, folder or game, and sends it as the "gorder" parameter.
     */
    static String sortField = "id";
    /**
     * Lets onResume skip the offers reload on the first resume, because onServiceConnected already
     * starts a load for that case.
     */
    private boolean firstResume = true;



    /**
     * Runs the availability descriptor against a dummy data source and reports whether it ran
     * without throwing. onCreate uses it at startup, and the restore path uses it to validate a
     * copied database file before it keeps that file.
     */
    private boolean isDbAvailable() {
        try {
            Import impt = new Factory().createImport("/check_db_availability.xml");
            impt.setDataSource(new Object());
            impt.execute();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The rows currently shown. Each load replaces the whole list, and the selected flag on each
     * element is the source from which updateSelectionState builds selectedItems.
     */
    public List<DataVO> items = null;
    /**
     * Only set in move mode: the folders among the items being moved. loadItems passes them to the
     * export as "moving_folder_id" when there is at least one.
     */
    public List<FolderVO> movingFolders = null;
    private ProgressBar progressBar = null;
    ActionMode actionMode = null;
    /**
     * Normally rebuilt from the items' selected flags. In move mode it holds the selection passed
     * in the intent instead, and updateSelectionState returns early there so the passed selection
     * is not overwritten.
     */
    List<DataVO> selectedItems = null;
    /**
     * Export parameters. Each load overwrites its own keys but never clears the map, so keys from
     * earlier loads remain. The map is saved across recreation and is cloned when the user opens a
     * group in a new screen.
     */
    HashMap queryParams = new HashMap();
    BreadcrumbView breadcrumbView = null;
    View headerView = null;
    /**
     * Path of folders shown in the breadcrumb view, with the root first and the current folder
     * last.
     */
    List<FolderVO> breadcrumbStack = new ArrayList<FolderVO>();
    /**
     * Raw server text for the pending online listing. It is emptied before each request and filled
     * by the code 130 case of ServerMessageHandler.
     */
    String onlineData = "";
    /**
     * Set when a click starts another screen or a server request, so later clicks are ignored.
     * onResume clears it.
     */
    boolean clickLocked = false;
    ImageView viewToggleButton = null;
    ImageView refreshButton = null;
    ImageView sortButton = null;
    TextView onlineInfoView = null;
    private FolderVO currentFolder = rootFolder;
    /**
     * Local listings start sorted by Date in descending order and grouped by Folder.
     */
    private String sortBy = sortByMap.get("mygames"), groupBy = "Folder", sortOrder = "desc";
    private ProgressDialog loadingDialog;

    private DrawerLayout drawerLayout;
    private android.support.v4.view.GestureDetectorCompat gestureDetector;


    /**
     * Locks orientation at once so a rotation does not recreate the screen mid-load. The view
     * changes are posted to the progress bar so that this method and hideProgress work from any
     * thread.
     */
    private void showProgress() {
        ImportHelper.lockOrientation(this);
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                breadcrumbView.setEnabled(false);
                refreshButton.setEnabled(false);
                viewToggleButton.setEnabled(false);
                sortButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called from the loader thread's finally block. Posting makes the re-enabling of the controls
     * happen on the UI thread.
     */
    private void hideProgress() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                breadcrumbView.setEnabled(true);
                refreshButton.setEnabled(true);
                viewToggleButton.setEnabled(true);
                sortButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Shows a modal, non-cancelable spinner while ImportService runs. ImportDoneReceiver closes it
     * when the done broadcast arrives.
     */
    private void showWaitDialog() {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.getWindow().setGravity(Gravity.CENTER);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage("Please wait...");
        ImportHelper.lockOrientation(this);
        loadingDialog.show();

    }

    /**
     * The null check covers a call made before any wait dialog was created.
     */
    private void hideWaitDialog() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    /**
     * Contextual bar for multi-selection. While it is open, the header buttons are hidden, the
     * breadcrumb is disabled and the action bar is hidden. Closing it restores them and clears
     * every row's selected flag.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            ImportHelper.lockOrientation(FolderActivity.this);
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            // The account list gets its own context menu; all other listings share one.
            inflater.inflate(accountsMode ? R.menu.accounts_context_menu : R.menu.context_menu, menu);
            // Stored so updateSelectionState can set the title, and so a row click toggles
            // selection instead of opening the row.
            actionMode = mode;
            refreshButton.setVisibility(View.INVISIBLE);
            viewToggleButton.setVisibility(View.INVISIBLE);
            sortButton.setVisibility(View.INVISIBLE);
            breadcrumbView.setEnabled(false);
            getSupportActionBar().hide();
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            // Returning false tells the framework the menu was left unchanged.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_share:
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // Builds one text of concatenated PGN. A game adds its own text. Any other row
                    // is cast to GroupVO, and all its games in the current folder are fetched
                    // through the flat export keyed by the group's code. A failed fetch for one
                    // group is skipped, so the share still goes out with whatever was gathered.
                    StringBuffer pgn = new StringBuffer();

                    for (int i = 0; i < selectedItems.size(); i++) {
                        if (selectedItems.get(i) instanceof GameVO) {
                            pgn.append(((GameVO) selectedItems.get(i)).getText());
                        } else {
                            Export exp = new Factory().createExport("/flat_games_export.xml");
                            HashMap parameters = new HashMap();
                            parameters.put("folder", currentFolder.getId());
                            parameters.put(((GroupVO) selectedItems.get(i)).getGroupCode(), selectedItems.get(i).getId());
                            try {
                                exp.execute(parameters);
                                List r = exp.getFetchedData();
                                for (int k = 0; k < r.size(); k++) {
                                    pgn.append(((GameVO) r.get(k)).getText());
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                    sendIntent.putExtra(Intent.EXTRA_TEXT, pgn.toString());
                    sendIntent.setType("text/plain");
                    try {
                        // Wrapped because starting the share can throw, for example when no app
                        // accepts ACTION_SEND; the error is only logged.
                        startActivity(sendIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.action_delete:
                    // Local rows are deleted through the delete descriptor, using the current
                    // folder id and the selection, and the list is reloaded. On failure the
                    // exception's message is shown and the list is left as it was.
                    if (!accountsMode) {
                        Import imp = new Factory().createImport("/delete_game.xml");
                        imp.setParameter("folder_id", currentFolder.getId());
                        imp.setDataSource(selectedItems);
                        try {
                            imp.execute();
                            loadItems(currentFolder);
                        } catch (Exception e) {
                            Toast.makeText(FolderActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Removes every account that matches a selected one by site and user,
                        // except those marked default. j-- makes the loop look again at the index
                        // the next element shifted into. For example, in [A, B, C], removing B at
                        // j=1 sets j to 0, the loop raises it to 1, and C is checked next.
                        for (int i = 0; i < selectedItems.size(); i++) {
                            for (int j = 0; j < items.size(); j++) {
                                if (((AccountVO) selectedItems.get(i)).getSite().equals(((AccountVO) items.get(j)).getSite())
                                        &&
                                        ((AccountVO) selectedItems.get(i)).getUser().equals(((AccountVO) items.get(j)).getUser())
                                        &&
                                        !((AccountVO) items.get(j)).isDefaultInd()
                                        ) {
                                    items.remove(j--);
                                }
                            }
                        }
                        // Writes the whole remaining list back to accounts.obj, the file loadItems
                        // reads in accounts mode. A write failure is only logged, while the
                        // in-memory list has already lost the removed entries.
                        ObjectOutputStream os = null;
                        try {
                            os = new ObjectOutputStream(new FileOutputStream(getFilesDir() + "/accounts.obj"));
                            os.writeObject(items);
                            os.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.action_selectall:
                    // Toggles: when every row is already selected, all flags are cleared;
                    // otherwise all are set and a new adapter is attached. updateSelectionState
                    // then either updates the count in the title or closes the bar when nothing is
                    // left selected.
                    if (selectedItems.size() == items.size()) {
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).selected) {
                                items.get(i).selected = false;
                            }
                        }
                    } else {
                        for (int i = 0; i < items.size(); i++) {
                            items.get(i).selected = true;
                        }
                        listView.setAdapter(new DataListAdapter(FolderActivity.this, R.layout.data_layout, items));
                        listView.invalidate();
                    }
                    updateSelectionState();
                    return true;
                case R.id.action_move:
                    // Opens another instance of this screen in move mode and passes the selection
                    // as a serializable ArrayList. The chosen destination comes back under
                    // moveRequestCode, where the list is reloaded at that folder.
                    Intent intent = new Intent(FolderActivity.this, FolderActivity.class);
                    intent.setAction("move");
                    intent.putExtra("selection", (ArrayList) selectedItems);
                    startActivityForResult(intent, moveRequestCode);
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.action_export_clip:
                    // exportPgnToFile closes the action mode itself after gathering the text.
                    exportPgnToFile();
                    return true;
                default:
                    return false;
            }
        }


        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears every selected flag and notifies the adapter so the checkboxes redraw.
            // Setting actionMode to null lets the next long press start a new bar.
            ImportHelper.unlockOrientation(FolderActivity.this);
            refreshButton.setVisibility(View.VISIBLE);
            viewToggleButton.setVisibility(View.VISIBLE);
            sortButton.setVisibility(View.VISIBLE);
            breadcrumbView.setEnabled(true);
            for (int i = 0; i < items.size(); i++) {
                items.get(i).selected = false;
            }
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            actionMode = null;
            getSupportActionBar().show();
        }
    };

    ListView listView;

    PopupWindow popupWindow;

    /**
     * onCreate sets these from the intent action; onlineMode, accountsMode and moveMode each come
     * from a different action. onlineGamesType names the online listing and forms both the export
     * descriptor name and the command sent. A null historyUser means the connected user's own
     * history.
     */
    private boolean moveMode = false;
    private boolean onlineMode = false, accountsMode = false, filterMode = false;
    private String onlineGamesType = "", historyUser = null;


    /**
     * Registered just before ImportService starts, so the done broadcast finds it. It unregisters
     * itself once it receives the broadcast, and onDestroy tries again, ignoring the error when it
     * is already gone.
     */
    ImportDoneReceiver importReceiver = null;
    private Menu optionsMenu;


    /**
     * Permission request codes. They come back through onRequestPermissionsResult, not
     * onActivityResult.
     */
    int storageExportRequestCode = 100;
    int storagePermissionRequestCode = 200;

    /**
     * App files directory with a trailing slash. Audio taken from commentary zips is stored under
     * its audio folder.
     */
    public String filesPath;

    /**
     * Set as replyTo on every message sent to the service, so replies reach ServerMessageHandler.
     * That handler is created with the activity and runs on the thread that created it.
     */
    final Messenger replyMessenger = new Messenger(new ServerMessageHandler());

    /**
     * Null until the service is bound and again after it disconnects. Every send checks it first.
     */
    Messenger serverMessenger = null;
    /**
     * On connect in online mode, sends a code 5 message with the reply messenger, then either
     * starts the offers refresh loop or loads the list once. Accounts mode also binds here but
     * sends nothing.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serverMessenger = new Messenger(service);
            try {
                Message msg = null;
                if (onlineMode) {
                    msg = Message.obtain(null, 5);
                    msg.replyTo = replyMessenger;
                    serverMessenger.send(msg);
                    if (onlineGamesType.equals("offers")) {
                        // refresh the offers every minute while the activity is visible
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!paused) {
                                    if (onlineGamesType.equals("offers")) {
                                        loadItems(currentFolder);
                                    }
                                }
                                if (uiHandler != null) uiHandler.postDelayed(this, 60000);
                            }
                        });
                    } else {
                        loadItems(currentFolder);
                    }
                }
            } catch (RemoteException e) {

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serverMessenger = null;
        }
    };

    NavigationView navigationView = null;
    GameVO selectedGame = null;

    /**
     * Handles a confirmed dialog according to its type. The offer, profile and filter dialogs hand
     * over their inputs through static fields that are read here.
     */
    @Override
    public void onDialogConfirmed(DialogFragment dialog) {
        if (dialog instanceof AccountDialog) {
            loadItems(currentFolder);
            return;
        } else if (dialog instanceof OfferDialog) {
            try {
                if (serverMessenger == null) {
                    return;
                }
                Bundle bundle = new Bundle();
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                OfferVO offer = new OfferVO();
                offer.setTime(OfferDialog.time);
                offer.setIncrement(OfferDialog.increment);
                offer.setRated(OfferDialog.rated);
                offer.setColor(OfferDialog.colour);
                offer.setUser(OnlineService.username);
                offer.setEloFrom(OfferDialog.eloFrom);
                offer.setEloTo(OfferDialog.eloTo);
                // The command is "seek", then time, increment, rated and colour, then "m " when
                // the pref_autoAccept setting is off and "f " when useFormula is set, then the
                // rating range joined by a dash. For example, with the setting off and the formula
                // on, the command ends in "m f 1200-1800".
                bundle.putString("command", "seek " + OfferDialog.time + " " + OfferDialog.increment + " " + OfferDialog.rated + " "
                        + OfferDialog.colour + " " + (sharedPref.getBoolean("pref_autoAccept", false) ? "" : "m ") + (OfferDialog.useFormula ? "f " : "")
                        + OfferDialog.eloFrom + "-" + OfferDialog.eloTo);
                bundle.putSerializable("offer", offer);
                Message msg = Message.obtain(null, 3);
                msg.setData(bundle);
                msg.replyTo = replyMessenger;
                serverMessenger.send(msg);
            } catch (RemoteException e) {

            }
        } else if (dialog instanceof FolderDialog) {
            // When the dialog holds a folder, the screen moves to it and rebuilds the breadcrumb;
            // in every case the list is reloaded.
            FolderDialog fd = (FolderDialog) dialog;
            if (fd.folder != null) {
                currentFolder = fd.folder;
                updateBreadcrumb(currentFolder);
            }
            loadItems(currentFolder);
        } else if (dialog instanceof OnlineFilterDialog) {
            loadItems(currentFolder);
        } else if (dialog instanceof ProfileDialog) {
            try {
                if (serverMessenger == null) {
                    return;
                }
                Bundle bundle = new Bundle();
                // Asks the server for the profile of the user entered in the dialog. The reply
                // arrives through replyMessenger.
                String command = "full_finger " + ProfileDialog.user;
                System.out.println("///////////////////////////" + command);
                bundle.putString("command", command);
                Message msg = Message.obtain(null, 3);
                msg.setData(bundle);
                msg.replyTo = replyMessenger;
                serverMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * Rebuilds the breadcrumb from the parentFolder chain, reversed so the root comes first. For
     * example, for C with parent B and B with parent A, parentFolders is [B, A], and A, B, then C
     * are pushed. A null node leaves the breadcrumb unchanged.
     */
    public void updateBreadcrumb(FolderVO node) {
        if (node == null) {
            return;
        }
        breadcrumbStack = new ArrayList<FolderVO>();
        List<FolderVO> parentFolders = new ArrayList<FolderVO>();
        FolderVO current = node;
        while (current.parentFolder != null) {
            parentFolders.add(current.parentFolder);
            current = current.parentFolder;
        }
        for (int i = parentFolders.size(); i > 0; i--) {
            pushBreadcrumb(parentFolders.get(i - 1));
        }
        pushBreadcrumb(node);
        breadcrumbView.setBreadcrumbStack(breadcrumbStack);
    }

    /**
     * Accounts mode reads accounts.obj on the caller's thread, copies it into a new items list and
     * posts the adapter; a missing or unreadable file is only logged, and items stays as it was.
     * Every other mode runs one background loader, guarded by loadLock. A call made while a load
     * is still running is dropped, not queued.
     */
    public void loadItems(final GroupVO parentFolder) {
        // Cleared here so that onResume reloads only if another screen sets the flag again after
        // this load.
        FolderVO.dirtyFlag = false;
        if (accountsMode) {
            ObjectInputStream is = null;
            try {
                is = new ObjectInputStream(new FileInputStream(getFilesDir() + "/accounts.obj"));
                List accounts = (ArrayList) is.readObject();
                items = new ArrayList<DataVO>();
                for (int i = 0; i < accounts.size(); i++) {
                    ((List) items).add(accounts.get(i));
                }
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setAdapter(new DataListAdapter(FolderActivity.this, R.layout.data_layout, items));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {

                    }
                }
            }
            return;
        }
        synchronized (loadLock) {
            if (loadThread != null && loadThread.isAlive()) {
                return;
            }
            showProgress();
            // Empties the list before the fetch starts, so the old rows disappear while the new
            // data loads.
            listView.setAdapter(new DataListAdapter(this, R.layout.data_layout, new ArrayList<DataVO>()));

            // Captured as a final local so the loader thread can read it.
            final String FolderId = parentFolder.getId();
            loadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Object source = null;
                    Factory factory = new Factory();
                    Export ex = null;
                    if (onlineMode) {
                        System.out.println("////////////////////// about to retrieve " + onlineGamesType);
                        // The online descriptor is chosen by listing type and server name. The
                        // command depends on the type: "history" with the user for history_games,
                        // "stored" for adjourned_games, "sought" for offers, and "games /bsl"
                        // otherwise. onlineData is emptied before the send so that text from an
                        // earlier reply is not parsed.
                        ex = factory.createExport("/" + onlineGamesType + "_" + OnlineService.serverName + ".xml");
                        if (serverMessenger != null) {
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("command", onlineGamesType.equals("history_games") ?
                                        (historyUser == null ? "history " + OnlineService.username : "history " + historyUser) : onlineGamesType.equals("adjourned_games") ? "stored" :
                                                onlineGamesType.equals("offers") ? "sought" : "games /bsl");
                                Message msg = Message.obtain(null, 3);
                                msg.setData(bundle);
                                msg.replyTo = replyMessenger;
                                onlineData = "";
                                serverMessenger.send(msg);
                            } catch (RemoteException e) {

                            }
                        }

                        // Waits up to 10 s on the AppSingleton monitor. The code 130 case of
                        // ServerMessageHandler calls notifyAll on it, which ends the wait early.
                        // After a timeout, parsing goes ahead with whatever onlineData holds.
                        if (OnlineService.isConnected()) { // wait for data to arrive
                            try {
                                synchronized (AppSingleton.getInstance()) {
                                    AppSingleton.getInstance().wait(10000);
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    } else {
                        String exportFile;
                        // The flat view reads the flat games export whatever the grouping. The
                        // folder view uses the folder export when grouped by Folder and the group
                        // export for any other grouping.
                        if (groupBy.equals("Folder")) {
                            exportFile = folderView ? "/folder_export.xml" : "/flat_games_export.xml";
                        } else {
                            exportFile = folderView ? "/group_export.xml" : "/flat_games_export.xml";
                        }
                        ex = factory.createExport(exportFile);
                    }
                    // The parent's group code is the key for its id, so a folder and a group both
                    // filter by the right column name. These keys stay in queryParams for later
                    // loads.
                    queryParams.put("group", groupBy);
                    queryParams.put(parentFolder.getGroupCode(), FolderId);
                    queryParams.put("orderby", sortBy);
                    queryParams.put("asc", sortOrder);
                    if (moveMode && movingFolders.size() > 0) {
                        queryParams.put("moving_folder_id", movingFolders);
                    }
                    try {
                        if (!onlineMode) {
                            ex.execute(queryParams);
                        } else {
                            if (onlineMode) {
                                try {
                                    // Online sorting sets the order on the games record's field
                                    // named by sortBy in lower case, so "WhiteElo" looks up
                                    // "whiteelo". A lookup that throws is logged, and the text is
                                    // parsed in its default order.
                                    ex.getRecord("games").getField(sortBy.toLowerCase()).setOrderby(sortOrder);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                ex.setParameter("user", historyUser == null ? OnlineService.username : historyUser);
                                // Wraps the server's text as the stream the export parses.
                                source = new StringBufferInputStream(onlineData);
                            }
                            ex.execute(source);
                        }
                        // In the folder view, folders come first and their games follow in the
                        // same list.
                        if (folderView) {
                            items = ex.getRecord("folder").getFetchedData();
                            items.addAll(ex.getRecord("games").getFetchedData());
                        } else {
                            items = ex.getRecord("games").getFetchedData();
                        }

                        // Move and online listings use a row layout with no checkbox, because
                        // neither offers selection.
                        if (moveMode || onlineMode) {
                            itemLayout = R.layout.data_layout_no_checkbox;
                        } else {
                            itemLayout = R.layout.data_layout;
                        }
                        // The loader runs off the UI thread, so the adapter is set through a post.
                        // The runnable reads the itemLayout field that was set just above.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.setAdapter(new DataListAdapter(FolderActivity.this, itemLayout, items));
                            }
                        });
                    } catch (Exception e) {
                        System.out.println("eeeeeeeeeeeeeeeeeee ");
                        e.printStackTrace();
                    } finally {
                        // In the finally block, so the controls come back even when the fetch or
                        // parse fails.
                        hideProgress();
                    }
                }
            });
            loadThread.start();
        }
    }

    /**
     * loadThread is the running loader, if any. loadLock makes the alive check and the thread
     * start in loadItems one step, and onKeyDown also ignores Back while the thread is alive.
     */
    Thread loadThread = null;
    Object loadLock = new Object();
    int itemLayout = R.layout.data_layout;

    /**
     * Receives the ImportService done broadcast. It reloads only when the broadcast's folder_id is
     * the folder on screen, and it unregisters itself, so each registration serves one import.
     */
    private class ImportDoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                hideWaitDialog();
                if (currentFolder.getId().equals(intent.getStringExtra("folder_id"))) {
                    System.out.println("now about to call filldata from broadcast receiver");
                    loadItems(currentFolder);
                }
                unregisterReceiver(importReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Switched by refreshNoFolder, and saved and restored across recreation.
     */
    boolean folderView = true; // if false, complete tree is flattened

    /**
     * Sends a code 3 message carrying the command in its bundle. Nothing happens when the service
     * is not bound, and a RemoteException is ignored.
     */
    public void sendServerCommand(String command) {
            if (serverMessenger != null) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("command", command);
                    Message msg = Message.obtain(null, 3);
                    msg.setData(bundle);
                    msg.replyTo = replyMessenger;
                    serverMessenger.send(msg);
                } catch (RemoteException e) {

                }
            }

    }

    /**
     * Set in onPause and cleared in onResume; the offers loop skips reloading while it is true.
     */
    private boolean paused = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the toolbar, the drawer, the header buttons and the list, then sets the mode from
        // the intent's action and starts the first load. In online mode the load starts once the
        // service connects.
        super.onCreate(savedInstanceState);

        System.out.println("/////////////////////////// folder activity");

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.mtoolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_menu);

        // Set behavior of Navigation drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Brings the navigation view to the front and relayouts, so the open drawer is
                // drawn above the list.
                navigationView.bringToFront();
                drawerLayout.requestLayout();
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }
        });

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {

                        // Only the three online listing items are checked. An item for the listing
                        // already shown does nothing. Otherwise the item is disabled, and when
                        // connected this instance finishes and a new online instance starts for
                        // that listing.
                        if (menuItem.getItemId() == R.id.action_offers || menuItem.getItemId() == R.id.action_observe
                                ||
                                menuItem.getItemId() == R.id.action_recent_games
                                ) {
                            menuItem.setChecked(true);
                        }
                        if (menuItem.getItemId() == R.id.action_offers) {

                            if (!"offers".equals(onlineGamesType)) {
                                menuItem.setEnabled(false);
                                if (OnlineService.isConnected()) {
                                    FolderActivity.this.finish();
                                    Intent intent = new Intent(FolderActivity.this, FolderActivity.class);
                                    intent.setAction("online");
                                    intent.putExtra("which_online_games", "offers");
                                    intent.putExtra("folder", currentFolder);
                                    startActivity(intent);
                                }
                            }
                        } else if (menuItem.getItemId() == R.id.action_observe) {
                            if (!"online_games".equals(onlineGamesType)) {
                                menuItem.setEnabled(false);
                                if (OnlineService.isConnected()) {
                                    FolderActivity.this.finish();
                                    Intent intent = new Intent(FolderActivity.this, FolderActivity.class);
                                    intent.setAction("online");
                                    intent.putExtra("which_online_games", "online_games");
                                    intent.putExtra("folder", currentFolder);
                                    startActivity(intent);
                                }
                            }
                        } else if (menuItem.getItemId() == R.id.action_recent_games) {
                            if (!"history_games".equals(onlineGamesType)) {
                                menuItem.setEnabled(false);
                                if (OnlineService.isConnected()) {
                                    FolderActivity.this.finish();
                                    Intent intent = new Intent(FolderActivity.this, FolderActivity.class);
                                    intent.setAction("online");
                                    intent.putExtra("which_online_games", "history_games");
                                    intent.putExtra("folder", currentFolder);
                                    intent.putExtra("which_user", OnlineService.username);
                                    startActivity(intent);
                                }
                            }
                        } else if (menuItem.getItemId() == R.id.action_accounts) {
                            // Opens the account list in a new instance. An online instance
                            // finishes itself, while a local one stays under the new screen.
                            if(!accountsMode) {
                                Intent intent = new Intent(FolderActivity.this, FolderActivity.class);
                                intent.setAction("accounts");
                                startActivity(intent);
                                if(onlineMode){
                                    FolderActivity.this.finish();
                                }
                            }
                        }else if (menuItem.getItemId() == R.id.action_settings) {
                            Intent intent = new Intent(FolderActivity.this, SettingsActivity.class);
                            startActivity(intent);
                        } else if (menuItem.getItemId() == R.id.action_disconnect) {
                            // Sends quit to the server. The accounts screen keeps running and
                            // switches its drawer back to the common menu; other screens finish.
                            sendServerCommand("quit");
                            if(!accountsMode) {
                                FolderActivity.this.finish(); // quit from this activity
                            }else{
                                navigationView.getMenu().clear();
                                navigationView.inflateMenu(R.menu.common_menu);
                            }
                        } else if (menuItem.getItemId() == R.id.action_help) {
                            if (!onlineMode) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/home")));
                            } else {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/home/online-play")));
                            }
                        } else if (menuItem.getItemId() == R.id.action_register) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.freechess.org/Regsiter/inde.html")));
                        }
                        drawerLayout.closeDrawers();
                        return true;
                    }
                });

        // getFilesDir has no trailing separator, so one is added for the paths built from this
        // later.
        filesPath = getFilesDir() + "/";

        progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        progressBar.setVisibility(View.INVISIBLE);
        breadcrumbView = (BreadcrumbView) findViewById(R.id.breadcrumb);
        // Tapping a crumb makes that folder current and reloads the list.
        breadcrumbView.setBreadcrumbListener(new BreadcrumbView.BreadcrumbListener() {
            @Override
            public void onCrumbSelected(Object crumb) {
                currentFolder = (FolderVO) crumb;
                loadItems(currentFolder);
            }

        });


        onlineInfoView = (TextView) findViewById(R.id.onlineInfo);
        headerView = findViewById(R.id.hs);
        refreshButton = (ImageView) findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadItems(currentFolder);
            }
        });

        viewToggleButton = (ImageView) findViewById(R.id.list_view);

        if (viewToggleButton != null) {
            // A long press opens the grouping popup below the sort button. It is not offered in
            // online mode.
            viewToggleButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (onlineMode) return true;
                    popupWindow = createGroupPopup(null);
                    popupWindow.showAsDropDown(sortButton, 0, 0);
                    return true;
                }
            });
        }
        sortButton = (ImageView) findViewById(R.id.sort);
        listView = (ListView) findViewById(R.id.listView1);


        // Flings on the list reach FlingListener through touchListener.
        gestureDetector = new android.support.v4.view.GestureDetectorCompat(this, new FlingListener());
        listView.setItemsCanFocus(true);
        listView.setOnTouchListener(touchListener);

        sortBy = sortByMap.get("mygames");

        try {

            // A failed database check is reported; no import runs whose done broadcast would close
            // a wait dialog.
            if (!isDbAvailable()) {
                Toast.makeText(this, "The games database could not be opened", Toast.LENGTH_LONG).show();
            }

            // The root is the default; the action branches below may replace it.
            currentFolder = rootFolder;
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();

            viewToggleButton.setVisibility(View.VISIBLE);

            // Text shared into the app is imported into the root folder. The receiver is
            // registered before the service starts, so the done broadcast is not lost. Removing
            // EXTRA_TEXT stops the same intent from importing again when the screen is recreated.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
                        Intent i = new Intent(this, ImportService.class);
                        i.putExtra("shared", intent.getStringExtra(Intent.EXTRA_TEXT));
                        i.putExtra("current_folder", rootFolder);
                        IntentFilter intentFilter = new IntentFilter("com.garlalia.chessstudio.ImportService.done");
                        importReceiver = new ImportDoneReceiver();
                        registerReceiver(importReceiver, intentFilter);
                        startService(i);
                        showWaitDialog();
                        intent.removeExtra(Intent.EXTRA_TEXT);
                    }
                }
            } else if ("player".equals(action)) {
                // Flat list of one player's local games. The info label replaces the header, and
                // the "me" parameter must be present in the passed map.
                queryParams = (HashMap) intent.getSerializableExtra("params");
                filterMode = false;
                folderView = false;
                currentFolder = rootFolder;
                this.headerView.setVisibility(View.INVISIBLE);
                onlineInfoView.setVisibility(View.VISIBLE);
                onlineInfoView.setText(" " + queryParams.get("me").toString() + ": locally saved games");
            } else if ("group".equals(action)) {
                // A group opened from onItemClick arrives with the cloned parameters plus the
                // group's key, shown flat.
                queryParams = (HashMap) intent.getSerializableExtra("params");
                filterMode = false;
                folderView = false;
                currentFolder = (FolderVO) intent.getSerializableExtra("folder");
            } else if ("filter".equals(action)) {
                // filterMode makes onCreateOptionsMenu use the filtered menu. The filter action
                // then finishes this screen and returns to the one beneath.
                queryParams = (HashMap) intent.getSerializableExtra("params");
                filterMode = true;
                folderView = false;
                currentFolder = (FolderVO) intent.getSerializableExtra("folder");
            } else if ("online".equals(action)) {
                // Sets up an online listing. The sort comes from sortByMap for the type, the
                // drawer switches to the online menu, and items 0, 1 and 2 are checked for offers,
                // online_games and history_games. Binding OnlineService leads to the first load in
                // onServiceConnected.
                queryParams = new HashMap();
                filterMode = false;
                folderView = false;
                currentFolder = (FolderVO) intent.getSerializableExtra("folder");
                onlineMode = true;
                onlineGamesType = intent.getStringExtra("which_online_games");
                if (onlineGamesType != null) {
                    sortBy = sortByMap.get(onlineGamesType);
                }
                historyUser = intent.getStringExtra("which_user");
                this.headerView.setVisibility(View.INVISIBLE);
                onlineInfoView.setVisibility(View.VISIBLE);
                navigationView.getMenu().clear();
                navigationView.inflateMenu(R.menu.nav_online_folder_menu);
                if ("offers".equals(onlineGamesType)) {
                    navigationView.getMenu().getItem(0).setChecked(true);
                    onlineInfoView.setText(" Current Offers");
                }


                if ("online_games".equals(onlineGamesType)) {
                    navigationView.getMenu().getItem(1).setChecked(true);
                    onlineInfoView.setText(" Current Online Games");
                }
                if ("history_games".equals(onlineGamesType)) {
                    navigationView.getMenu().getItem(2).setChecked(true);
                    onlineInfoView.setText((historyUser == null || historyUser.trim().equals("")) ? " " + OnlineService.username + ": Recent Games" : " " + historyUser.trim() + ": Recent Games");
                }
                if ("adjourned_games".equals(onlineGamesType)) {
                    onlineInfoView.setText(" " + OnlineService.username + ": Adjourned Games");
                }
                try {
                    Intent serviceIntent = new Intent(this, OnlineService.class);
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {

                }
                // The online filter flags are restored from their preferences. Each defaults to
                // true, so everything is shown until the user turns a category off.
                SharedPreferences sharedPref = getSharedPreferences("online_filter_preferences", Context.MODE_PRIVATE);
                OnlineFilterDialog.filterStandard = sharedPref.getBoolean("pref_standard", true);
                OnlineFilterDialog.filterBlitz = sharedPref.getBoolean("pref_blitz", true);
                OnlineFilterDialog.filterLightning = sharedPref.getBoolean("pref_lightning", true);
                OnlineFilterDialog.filterHuman = sharedPref.getBoolean("pref_human", true);
                OnlineFilterDialog.filterComputer = sharedPref.getBoolean("pref_computer", true);
                OnlineFilterDialog.filterRated = sharedPref.getBoolean("pref_rated", true);
                OnlineFilterDialog.filterUnrated = sharedPref.getBoolean("pref_unrated", true);
                ((TextView) navigationView.getHeaderView(0).findViewById(R.id.userId)).setText(OnlineService.username);
            } else if ("accounts".equals(action)) {
                // Account list. The data and folder bars are hidden and the add-account control is
                // shown. The service is bound only when already connected, so that server commands
                // from the drawer can be sent.
                queryParams = new HashMap();
                currentFolder = rootFolder;
                filterMode = false;
                folderView = false;
                this.headerView.setVisibility(View.INVISIBLE);
                onlineInfoView.setVisibility(View.VISIBLE);
                onlineInfoView.setText(" Online Accounts");
                if(OnlineService.isConnected()) { // switch to the online menu
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.nav_online_folder_menu);
                }
                ((TextView) navigationView.getHeaderView(0).findViewById(R.id.userId)).setText(OnlineService.username);
                accountsMode = true;

                findViewById(R.id.dataBar).setVisibility(View.INVISIBLE);
                findViewById(R.id.folderbar).setVisibility(View.INVISIBLE);

                findViewById(R.id.add_account).setVisibility(View.VISIBLE);
                if(OnlineService.isConnected()) {
                    try {
                        Intent serviceIntent = new Intent(this, OnlineService.class);
                        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                    } catch (Exception e) {

                    }
                }

            } else if ("move".equals(action)) {
                // Picks a destination for the selection passed in. Orientation stays locked for
                // the whole session and is released by the done and cancel actions. Selected
                // folders are collected for the export, as listed in movingFolders.
                moveMode = true;
                ImportHelper.lockOrientation(this);
                groupBy = "Folder";
                viewToggleButton.setVisibility(View.INVISIBLE);
                refreshButton.setVisibility(View.INVISIBLE);
                findViewById(R.id.folderbar).setVisibility(View.INVISIBLE);
                sortButton.setVisibility(View.INVISIBLE);
                selectedItems = (List<DataVO>) intent.getSerializableExtra("selection");
                movingFolders = new ArrayList<FolderVO>();
                for (int i = 0; i < selectedItems.size(); i++) {
                    if (selectedItems.get(i) instanceof FolderVO) {
                        movingFolders.add((FolderVO) selectedItems.get(i));
                    }
                }
                currentFolder = rootFolder;
            } else if ("com.garlalia.chessstudio.ImportService.done".equals(action)) {
                // Opened with the import done action, the screen starts at the folder carried in
                // the intent.
                currentFolder = (FolderVO) intent.getSerializableExtra("folder");
            }

            // After recreation, the parameters, the view type and the current folder come from the
            // saved state, and onResume rebuilds the breadcrumb from that folder.
            if (savedInstanceState != null) {
                queryParams = ((HashMap) savedInstanceState.getSerializable("params"));
                folderView = savedInstanceState.getBoolean("folderView");
                currentFolder = (FolderVO) savedInstanceState.getSerializable("current_folder");
                if (!onlineMode) {
                    loadItems(currentFolder);
                }
            } else {
                updateBreadcrumb(currentFolder);
                if (!onlineMode) {
                    loadItems(currentFolder);
                }
            }

            Bitmap bmp = null;

            // The toggle shows the view it switches to: the list icon in the folder view and the
            // folders icon in the flat view. Online listings show the filter icon instead.
            if (!onlineMode) {
                if (folderView) {
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.list_view);
                    viewToggleButton.setImageBitmap(bmp);
                } else {
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.folders);
                    viewToggleButton.setImageBitmap(bmp);
                }
            } else {
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.filter_green_felt);
                viewToggleButton.setImageBitmap(bmp);
            }


            // A long press starts the selection bar and selects the row pressed. It does nothing
            // in online or move mode.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (onlineMode) {
                        return true;
                    }
                    if (moveMode) {
                        return true;
                    }
                    FolderActivity.this.startActionMode(actionModeCallback);
                    items.get(i).selected = true;
                    updateSelectionState();
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    return true;
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                        long id) {
                    // A pending click blocks further clicks. While the selection bar is open, a
                    // click toggles the row's selection instead of opening it.
                    if (clickLocked) return;
                    if (actionMode != null) {
                        items.get(position).selected = !items.get(position).selected;
                        updateSelectionState();
                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        return;
                    }
                    HashMap parameters = new HashMap();
                    if (items.get(position) instanceof AccountVO) {
                        // Opens the account editor for the account at this position.
                        AccountDialog.newInstance(position).show(getFragmentManager(), "Account");
                    } else if (items.get(position) instanceof OfferVO) {
                        // For an offer, the offer's user profile is requested with the offer
                        // attached to the message. Clicks stay locked until onResume.
                        clickLocked = true;
                        OfferVO offer = (OfferVO) items.get(position);
                        if (serverMessenger != null) {
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("command", "full_finger " + OnlineService.toHandle(offer.getUser()));
                                bundle.putSerializable("offer", offer);
                                Message msg = Message.obtain(null, 3);
                                msg.setData(bundle);
                                msg.replyTo = replyMessenger;
                                serverMessenger.send(msg);
                            } catch (Exception e) {

                            }
                        }
                    } else if (items.get(position) instanceof FolderVO) {
                        try {
                            // A folder opens in place. Its parent is set to the folder it was
                            // opened from, which is what onKeyDown and updateBreadcrumb walk
                            // later.
                            FolderVO tempFolder = currentFolder;
                            currentFolder = (FolderVO) items.get(position);
                            currentFolder.setParentFolder(tempFolder);
                            FolderActivity.this.pushBreadcrumb(currentFolder);
                            FolderActivity.this.breadcrumbView.setBreadcrumbStack(FolderActivity.this.breadcrumbStack);
                            loadItems((GroupVO) items.get(position));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (items.get(position) instanceof GroupVO) {
                        // A group opens in a new instance with action "group". The current
                        // parameters are cloned and the group's code is added with its id as the
                        // value, so this screen's map is not changed.
                        Intent intent = new Intent(FolderActivity.this, FolderActivity.class);
                        HashMap params = new HashMap();
                        params = (HashMap) queryParams.clone();
                        params.put(((GroupVO) items.get(position)).getGroupCode(), ((GroupVO) items.get(position)).getId());
                        intent.putExtra("params", params);
                        intent.putExtra("folder", currentFolder);
                        intent.setAction("group");
                        startActivity(intent);
                    } else {
                        // In move mode only folders can be opened; clicking a game does nothing.
                        if (moveMode) { // ignore click

                        } else {
                            clickLocked = true;
                            if (onlineMode) {
                                // selectedGame is kept so the code 140 case of
                                // ServerMessageHandler can add moves to it. History games are
                                // requested with "smoves". Adjourned games send "examine" with
                                // both players and the date, and the screen finishes after about a
                                // second. Other games open on the board at once.
                                selectedGame = (GameVO) items.get(position);
                                selectedGame.setAlltags(selectedGame.getTags());
                                if (serverMessenger != null) {
                                    try {
                                        if (onlineGamesType.equals("history_games")) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("command", "smoves" + " " + (historyUser == null ? OnlineService.username : historyUser) + " " + selectedGame.Id);
                                            Message msg = Message.obtain(null, 3);
                                            msg.setData(bundle);
                                            msg.replyTo = replyMessenger;
                                            serverMessenger.send(msg);
                                        } else if (onlineGamesType.equals("adjourned_games")) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("command", "examine " + selectedGame.getWhite() + " " + selectedGame.getBlack());
                                            bundle.putString("date", selectedGame.getDatetime());
                                            Message msg = Message.obtain(null, 3);
                                            msg.setData(bundle);
                                            msg.replyTo = replyMessenger;
                                            serverMessenger.send(msg);
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Thread.sleep(1000);
                                                    } catch (Exception e) {
                                                    }
                                                    FolderActivity.this.finish();
                                                }
                                            }).start();
                                        } else {
                                            Intent intent = new Intent(FolderActivity.this, ChessActivity.class);
                                            intent.putExtra("game", selectedGame);
                                            intent.putExtra("onlineMode", true);
                                            intent.putExtra("folder", currentFolder);
                                            intent.putExtra("which_online_games", onlineGamesType);
                                            startActivity(intent);
                                        }
                                    } catch (RemoteException e) {

                                    }
                                }
                            } else {
                                // A local game opens on the board together with its folder.
                                Intent intent = new Intent(FolderActivity.this, ChessActivity.class);
                                intent.putExtra("game", (GameVO) items.get(position));
                                intent.putExtra("onlineMode", false);
                                intent.putExtra("folder", currentFolder);
                                intent.putExtra("which_online_games", onlineGamesType);
                                startActivity(intent);
                            }
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Holds the exported text between exportPgnToFile and the picker's result, because the text is
     * written only after the user picks a file.
     */
    StringBuffer pgnBuffer = null;

    /**
     * Gathers PGN for the selection the same way sharing does, except that fetch failures are
     * logged. It then closes the selection bar and asks where to save.
     */
    private void exportPgnToFile() {
        pgnBuffer = new StringBuffer();
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.get(i) instanceof GameVO) {
                pgnBuffer.append(((GameVO) selectedItems.get(i)).getText());
            } else {
                Export exp = new Factory().createExport("/flat_games_export.xml");
                HashMap parameters = new HashMap();
                parameters.put("folder", currentFolder.getId());
                parameters.put(((GroupVO) selectedItems.get(i)).getGroupCode(), selectedItems.get(i).getId());
                try {
                    exp.execute(parameters);
                    List r = exp.getFetchedData();
                    for (int k = 0; k < r.size(); k++) {
                        pgnBuffer.append(((GameVO) r.get(k)).getText());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        actionMode.finish();
        // Without permission, the request is made and the export resumes in
        // onRequestPermissionsResult under storageExportRequestCode. From API 33 on that
        // permission is never granted; the document picker needs none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !ensureStoragePermission(storageExportRequestCode)) {
            return;
        }
        // The save picker suggests the current folder's name as the file title.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, currentFolder.getName());
        startActivityForResult(intent, exportRequestCode);
    }

    /**
     * Builds the sort popup. The options depend on the listing type. A checked box means
     * descending. Picking an option stores the field and order, records the field in sortByMap
     * under the current listing's key, and reloads.
     */
    public PopupWindow createSortPopup(List list) {
        // initialize a pop up window type
        PopupWindow popupWindow = new PopupWindow(this);

        View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sort_dialog, null);

        ListView lv = (ListView) layout.findViewById(R.id.sort);

        final CheckBox ascCheck = (CheckBox) layout.findViewById(R.id.asc);
        ascCheck.setChecked(sortOrder.equals("desc"));

        ((TextView) layout.findViewById(R.id.gi2)).setText(sortBy);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the sortOptions field, which is set when the popup is built.
                sortBy = sortOptions.get(position).toString();
                sortOrder = ascCheck.isChecked() ? "desc" : "asc";
                sortByMap.put(onlineMode ? onlineGamesType : "mygames", sortBy);
                // Dismisses the popupWindow field, which sort() set to this popup before showing
                // it.
                FolderActivity.this.popupWindow.dismiss();
                loadItems(currentFolder);
            }
        });

        String[] arr = getResources().getStringArray(R.array.sortby_array);

        if (onlineMode) {
            if ("history_games".equals(onlineGamesType)) {
                arr = getResources().getStringArray(R.array.sortby_array_history_games);
            } else if ("online_games".equals(onlineGamesType)) {
                arr = getResources().getStringArray(R.array.sortby_array_online_games);
            } else if ("offers".equals(onlineGamesType)) {
                arr = getResources().getStringArray(R.array.sortby_array_online_offers);
            }
        }


        sortOptions = Arrays.asList(arr);

        lv.setAdapter(new ArrayAdapter(this, R.layout.simple_list_1, R.id.textView1, sortOptions));

        // make window focusable
        popupWindow.setFocusable(true);
        // set a pop up width
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // set pop up window layout
        popupWindow.setContentView(layout);

        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.backtransparent));

        return popupWindow;
    }


    List<String> sortOptions = null;
    /**
     * Builds the grouping popup. Picking an option changes groupBy, blanks the stored group_id and
     * reloads the current folder.
     */
    public PopupWindow createGroupPopup(List list) {
        // initialize a pop up window type
        PopupWindow popupWindow = new PopupWindow(this);
        View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.group_dialog, null);
        ListView lv = (ListView) layout.findViewById(R.id.sort);
        ((TextView) layout.findViewById(R.id.gi2)).setText(groupBy);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                groupBy = groupOptions.get(position).toString();
                FolderActivity.this.popupWindow.dismiss();
                queryParams.put("group_id", "");
                loadItems(currentFolder);
            }
        });
        groupOptions = Arrays.asList(getResources().getStringArray(R.array.groupby_array));
        lv.setAdapter(new ArrayAdapter(this, R.layout.simple_list_1, R.id.textView1, groupOptions));
        popupWindow.setFocusable(true);
        // set a pop up width
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(layout);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.backtransparent));
        return popupWindow;
    }

    List<String> groupOptions = null;

    /**
     * Appends the folder unless it equals the last crumb, using FolderVO.equals. An empty stack
     * always accepts it, so opening the same folder twice adds no second crumb.
     */
    public void pushBreadcrumb(FolderVO node) {
        if ((breadcrumbStack.size() > 0 && !breadcrumbStack.get(breadcrumbStack.size() - 1).equals(node)) || breadcrumbStack.size() == 0) {
            breadcrumbStack.add(node);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the import receiver and sends a code 6 message to the service if it is
        // bound, then unbinds. Unbinding throws when the service was never bound, and that is
        // ignored. Setting uiHandler to null ends the offers loop.
        super.onDestroy();
        if (importReceiver != null) {
            try {
                unregisterReceiver(importReceiver);
            } catch (Exception e) {

            }
        }
        if (serverMessenger != null) { // onlinemode
            try {
                Message msg = Message.obtain(null, 6);
                msg.replyTo = replyMessenger;
                serverMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {

        }
        uiHandler = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is ignored while a load runs. At the root, or at a folder with no parent id, the
        // screen finishes. Otherwise the screen moves to the parent folder, drops the last crumb
        // and reloads.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (loadThread != null && loadThread.isAlive()) {
                return false;
            }
            if (currentFolder.getId().equals("1") || currentFolder.getParentId() == null) {
                finish();
            } else {
                currentFolder = currentFolder.getParentFolder();
                breadcrumbStack.remove(breadcrumbStack.size() - 1);
                breadcrumbView.setBreadcrumbStack(breadcrumbStack);
                try {
                    loadItems(currentFolder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (!accountsMode) {
            if (onlineMode && !"offers".equals(onlineGamesType)) {
                getMenuInflater().inflate(R.menu.online_folder_menu, menu);
            } else if (onlineMode) {
                getMenuInflater().inflate(R.menu.online_connection_menu, menu);
            } else if (filterMode) {
                getMenuInflater().inflate(R.menu.filtered_folder_menu, menu);
            } else if (moveMode) {
                getMenuInflater().inflate(R.menu.ok_cancel_menu, menu);
            } else {
                getMenuInflater().inflate(R.menu.folder_menu, menu);
            }
        }else{
            getMenuInflater().inflate(R.menu.accounts_menu, menu);
        }
        optionsMenu = menu;
        return true;
    }

    /**
     * Returns true when storage write permission is already granted. Otherwise it requests the
     * permission and returns false, and the answer arrives in onRequestPermissionsResult under
     * reqCode.
     */
    public boolean ensureStoragePermission(int reqCode) {
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    reqCode);
            return false;
        }
        return true;
    }


    /**
     * Asks where to save the backup; the database is copied to the chosen file in
     * onActivityResult.
     */
    public void dumpDb(View v) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/octet-stream");
        i.putExtra(Intent.EXTRA_TITLE, "ChessStudio.db");
        startActivityForResult(i, backupRequestCode);

    }

    /**
     * Rebuilds selectedItems from the flags. It opens the bar when needed and titles it with the
     * count, for example "3 selected" for three rows. With nothing selected, the bar closes.
     */
    public void updateSelectionState() {
        if (moveMode) return;
        selectedItems = new ArrayList<DataVO>();
        for (int i = 0; items != null && i < items.size(); i++) {
            if (items.get(i).selected) {
                selectedItems.add(items.get(i));
            }
        }
        if (selectedItems.size() > 0) {
            if (actionMode == null) {
                startActionMode(actionModeCallback);
            }
            actionMode.setTitle(selectedItems.size() + " selected");
        } else {
            if (actionMode != null) actionMode.finish();
        }

    }

    /**
     * Canonical paths resolve ".." segments, so an entry is accepted only when it resolves to the
     * base itself or to a path under the base followed by a separator. For example, with base
     * /x/game, the entry "../pgn.txt" resolves to /x/pgn.txt and throws before anything is
     * extracted. The separator keeps /x/gameother from passing as a prefix match.
     */
    private static void checkZipEntries(File zipFile, String destDir) throws IOException {
        File base = new File(destDir).getCanonicalFile();
        ZipFile zf = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                File target = new File(base, entries.nextElement().getName()).getCanonicalFile();
                if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
                    throw new IOException("Invalid zip entry");
                }
            }
        } finally {
            zf.close();
        }
    }

    /**
     * Overwrites games.db3 in the app's database directory with the copy bundled in the assets.
     */
    public void copyDbFromAssets() throws IOException {
        InputStream is = getAssets().open("games.db3");
        File f = new File("/data/data/com.garlalia.chessstudio/databases/", "games.db3");
        AppUtils.copyStream(is, new FileOutputStream(f));
    }


    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent resultData) {
        // Backup: reads up to 1024 bytes of the chosen file to see whether it already has content.
        // A file with content needs confirmation before it is overwritten, while an empty one is
        // written at once. Either way games.db3 is copied into it.
        if (requestCode == backupRequestCode && resultCode == RESULT_OK) {
            if (resultData != null) {
                final Uri uri;
                uri = resultData.getData();
                InputStream is = null;
                try {
                    is = getContentResolver().openInputStream(uri);
                    if (is != null) {
                        byte buf[] = new byte[1024];
                        int cnt = is.read(buf);
                        if (cnt > 0) {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ImportHelper.lockOrientation(FolderActivity.this);
                                        try {
                                            AppUtils.copyStream(new FileInputStream(new File("/data/data/com.garlalia.chessstudio/databases/", "games.db3")), getContentResolver().openOutputStream(uri));
                                            Toast.makeText(FolderActivity.this, "Successfully backed up the data", Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            Toast.makeText(FolderActivity.this, "Failed to backup the data", Toast.LENGTH_LONG).show();
                                            e.printStackTrace();
                                        }
                                        // Move mode keeps orientation locked for its whole
                                        // session, so it is unlocked here only outside that mode.
                                        if (!moveMode) {
                                            ImportHelper.unlockOrientation(FolderActivity.this);
                                        }
                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Backup data to file").setMessage("Overwrite existing file?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();

                        }else {
                            ImportHelper.lockOrientation(FolderActivity.this);
                            try {
                                AppUtils.copyStream(new FileInputStream(new File("/data/data/com.garlalia.chessstudio/databases/", "games.db3")), getContentResolver().openOutputStream(uri));
                                Toast.makeText(FolderActivity.this, "Successfully backed up the data", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Toast.makeText(FolderActivity.this, "Failed to backup the data", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                            if (!moveMode) {
                                ImportHelper.unlockOrientation(FolderActivity.this);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        } else if (requestCode == restoreRequestCode && resultCode == RESULT_OK) {
            // Restore: the current database is renamed to games_0.db3 and the chosen file is
            // copied in its place, then checked with isDbAvailable. A valid file replaces the old
            // one, the list reloads and the app is relaunched. An invalid file is deleted and the
            // saved database is renamed back.
            if (resultData != null) {
                final Uri uri = resultData.getData();
                ImportHelper.lockOrientation(this);
                try {
                    File dbFile_0 = new File("/data/data/com.garlalia.chessstudio/databases/", "games.db3");
                    dbFile_0.renameTo(new File("/data/data/com.garlalia.chessstudio/databases/", "games_0.db3"));
                    InputStream is = getContentResolver().openInputStream(uri);
                    File dbFile = new File("/data/data/com.garlalia.chessstudio/databases/", "games.db3");
                    AppUtils.copyStream(is, new FileOutputStream(dbFile));
                    if (isDbAvailable()) {
                        dbFile_0 = new File("/data/data/com.garlalia.chessstudio/databases/", "games_0.db3");
                        dbFile_0.delete();
                        updateBreadcrumb(rootFolder);
                        loadItems(rootFolder);
                        Toast.makeText(FolderActivity.this, "Successfully restored the data\nRestarting the application ...", Toast.LENGTH_LONG).show();
                        if (!moveMode) {
                            ImportHelper.unlockOrientation(FolderActivity.this);
                        }
                        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mStartActivity);
                    } else {
                        dbFile = new File("/data/data/com.garlalia.chessstudio/databases/", "games.db3");
                        dbFile.delete();
                        dbFile_0 = new File("/data/data/com.garlalia.chessstudio/databases/", "games_0.db3");
                        dbFile_0.renameTo(new File("/data/data/com.garlalia.chessstudio/databases/", "games.db3"));
                        Toast.makeText(FolderActivity.this, "Not a valid Chess Studio data file, no changes made!", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // A copy that failed leaves the previous database to be put back, as for an
                    // invalid file.
                    File dbFile_0 = new File("/data/data/com.garlalia.chessstudio/databases/", "games_0.db3");
                    if (dbFile_0.exists()) {
                        new File("/data/data/com.garlalia.chessstudio/databases/", "games.db3").delete();
                        dbFile_0.renameTo(new File("/data/data/com.garlalia.chessstudio/databases/", "games.db3"));
                    }
                    Toast.makeText(FolderActivity.this, "Failed to restore the data", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                if (!moveMode) {
                    ImportHelper.unlockOrientation(FolderActivity.this);
                }
            }
        }
        if (requestCode == pgnRequestCode && resultCode == RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                // A file is accepted when any column of any row returned by the query contains
                // ".pgn", ".txt" or "text/". For example, a display name of games.pgn passes. A
                // null cell throws inside the try and is skipped. The break leaves only the column
                // loop, but allowed stays true once set.
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                boolean allowed = false;
                while (cursor.moveToNext()) {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        try {
                            if (cursor.getString(i).indexOf(".pgn") >= 0 || cursor.getString(i).indexOf(".txt") >= 0 || cursor.getString(i).indexOf("text/") >= 0) {
                                allowed = true;
                                break;
                            }
                        } catch (Exception e) {

                        }
                    }
                }
                if (!allowed) {
                    Toast.makeText(this, "Not a valid PGN file!", Toast.LENGTH_LONG).show();
                } else {
                    // The import runs in ImportService into the current folder. The wait dialog
                    // stays up until ImportDoneReceiver gets the done broadcast.
                    Intent intent = new Intent(FolderActivity.this, ImportService.class);
                    intent.putExtra("fileSelected", uri);
                    intent.putExtra("current_folder", currentFolder);
                    IntentFilter intentFilter = new IntentFilter("com.garlalia.chessstudio.ImportService.done");
                    importReceiver = new ImportDoneReceiver();
                    registerReceiver(importReceiver, intentFilter);
                    startService(intent);
                    showWaitDialog();
                }

            }
        } else if (requestCode == gameZipRequestCode && resultCode == RESULT_OK) {
            if (resultData != null) {
                // Commentary zip: it is copied into comment/game.zip, its entries are checked, and
                // it is extracted. pgn.txt is loaded into the current folder and the first game
                // record is taken. That game's clock data is erased and reloaded from playback.txt
                // with a default playback of 1000, and voice_over.mp4 becomes audio/<code>.mp4.
                // Clock failures are only logged; any other failure shows the invalid-commentary
                // message.
                final Uri uri = resultData.getData();
                ImportHelper.lockOrientation(FolderActivity.this);
                try {
                    InputStream is = getContentResolver().openInputStream(uri);
                    new File("/data/data/com.garlalia.chessstudio/comment/").mkdirs();
                    AppUtils.copyStream(is, new FileOutputStream("/data/data/com.garlalia.chessstudio/comment/game.zip"));
                    Zip z = new Zip();
                    checkZipEntries(new File("/data/data/com.garlalia.chessstudio/comment/game.zip"), "/data/data/com.garlalia.chessstudio/comment/game");
                    z.extract(new File("/data/data/com.garlalia.chessstudio/comment/game.zip"), "/data/data/com.garlalia.chessstudio/comment/game");
                    Import imp = new Factory().createImport("/game_loader.xml");
                    imp.setParameter("folder_id", currentFolder.getId());
                    imp.setDataSource(new FileInputStream("/data/data/com.garlalia.chessstudio/comment/game/pgn.txt"));
                    imp.execute();
                    GameVO game = (GameVO) imp.getRecord("game").getExportDataObject().get(0);
                    Import imptx = new Factory().createImport("/erase_game_moves_clock.xml");
                    imptx.setParameter("game_id", game.getId());
                    try {
                        imptx.execute();
                        imptx = new Factory().createImport("/load_game_moves_clock_fcom.xml");
                        imptx.setParameter("game_id", game.getId());
                        imptx.setParameter("default_playback", 1000);
                        imptx.setDataSource(new FileInputStream("/data/data/com.garlalia.chessstudio/comment/game/playback.txt"));
                        try {
                            imptx.execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    new File(filesPath + "audio/").mkdirs();
                    AppUtils.copyStream(new FileInputStream("/data/data/com.garlalia.chessstudio/comment/game/voice_over.mp4"), new FileOutputStream(filesPath + "audio/" + game.getCode() + ".mp4"));
                    loadItems(currentFolder);
                } catch (Exception e) {

                    Toast.makeText(FolderActivity.this, "Invalid or corrupted game commentary", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                if (!moveMode) {
                    ImportHelper.unlockOrientation(FolderActivity.this);
                }
            }
        } else if (requestCode == moveRequestCode && resultCode == RESULT_OK) {
            // The destination folder chosen in the move screen becomes current, and the breadcrumb
            // and list are rebuilt for it.
            currentFolder = (FolderVO) resultData.getSerializableExtra("folder");
            updateBreadcrumb(currentFolder);
            loadItems(currentFolder);
        } else if (requestCode == exportRequestCode && resultCode == RESULT_OK) {
            // Export: the same overwrite check as backup, with confirmation when the chosen file
            // already has content. pgnBuffer is written with getBytes, which uses the platform's
            // default charset.
            if (resultData != null) {
                final Uri uri;
                OutputStream os = null;
                uri = resultData.getData();
                InputStream is = null;
                try {
                    is = getContentResolver().openInputStream(uri);
                    if (is != null) {
                        byte buf[] = new byte[1024];
                        int cnt = is.read(buf);
                        if (cnt > 0) {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        OutputStream os2 = null;
                                        try {
                                            os2 = getContentResolver().openOutputStream(uri);
                                            os2.write(pgnBuffer.toString().getBytes());
                                            os2.flush();
                                            Toast.makeText(FolderActivity.this, "PGN(s) exported to file", Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            if (os2 != null) {
                                                try {
                                                    os2.close();
                                                } catch (Exception e) {

                                                }
                                            }
                                        }
                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Export PGN(s) to file").setMessage("Overwrite existing file?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();

                        } else {
                            try {
                                os = getContentResolver().openOutputStream(uri);
                                os.write(pgnBuffer.toString().getBytes());
                                os.flush();
                                Toast.makeText(FolderActivity.this, "PGN(s) exported to file", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (os != null) {
                                    try {
                                        os.close();
                                    } catch (Exception e) {

                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the option menu items. Each handled item returns true; anything else goes to the
        // superclass.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }

        if (id == R.id.action_register) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.freechess.org/Regsiter/inde.html")));
            return true;
        }

        if (id == R.id.action_profile) {
            ProfileDialog.newInstance("").show(getFragmentManager(),
                    "Profile");
            return true;
        }

        if (id == R.id.play_online) {
            // Menu item 0 stays disabled until onResume enables it again. When connected, the
            // offers listing opens; otherwise the connection screen opens first. The account list
            // finishes itself afterwards.
            optionsMenu.getItem(0).setEnabled(false);
            Intent intent = null;
            if (OnlineService.isConnected()) {
                intent = new Intent(FolderActivity.this, FolderActivity.class);
                intent.setAction("online");
                intent.putExtra("which_online_games", "offers");
                intent.putExtra("folder", currentFolder);
            } else {
                intent = new Intent(FolderActivity.this, ConnectionActivity.class);
                intent.putExtra("folder", currentFolder);
                intent.setAction("connect");
            }
            startActivity(intent);
            if(accountsMode) FolderActivity.this.finish();
            return true;
        }
        if (id == R.id.console) {
            Intent intent = new Intent(FolderActivity.this, ConsoleActivity.class);
            intent.putExtra("folder", currentFolder);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_disconnect) {
            // Sends quit to the server and closes this screen.
            sendServerCommand("quit");
            FolderActivity.this.finish();
            return true;
        }
        if (id == R.id.action_observe) {
            if (OnlineService.isConnected()) {
                Intent intent = new Intent(FolderActivity.this, FolderActivity.class);
                intent.setAction("online");
                intent.putExtra("which_online_games", "online_games");
                intent.putExtra("folder", currentFolder);
                startActivity(intent);
            }
            return true;
        }
        if (id == R.id.action_add_pgn) {
            // Any type may be picked, because the result is checked by name and type in
            // onActivityResult.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, pgnRequestCode);
            return true;
        }
        if (id == R.id.action_add_commentary) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/zip");
            startActivityForResult(intent, gameZipRequestCode);
            return true;
        }
        if (id == R.id.action_add_folder) {
            FolderDialog.newInstance(null, currentFolder).show(getFragmentManager(),
                    "Add Folder");
            return true;
        }
        if (id == R.id.action_edit_folder) {
            FolderDialog.newInstance(currentFolder, currentFolder.getParentFolder()).show(getFragmentManager(), "Edit Folder");
            return true;
        }
        if (id == R.id.backup_to_file) {
            dumpDb(null);
            return true;
        }
        if (id == R.id.resore_from_file) {
            restoreDb(null);
            return true;
        }

        // Imports PGN text from the clipboard into the current folder through ImportService. The
        // receiver is registered before the service starts, and an empty clipboard does nothing.
        if (id == R.id.action_load) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            Intent i = new Intent(this, ImportService.class);
            if (clipboard.getText() != null) {
                i.putExtra("shared", clipboard.getText().toString());
                i.putExtra("current_folder", currentFolder);
                IntentFilter intentFilter = new IntentFilter("com.garlalia.chessstudio.ImportService.done");
                importReceiver = new ImportDoneReceiver();
                registerReceiver(importReceiver, intentFilter);
                startService(i);
                showWaitDialog();
            }
            return true;
        }

        if (id == R.id.action_cancel) {
            ImportHelper.unlockOrientation(FolderActivity.this);
            FolderActivity.this.finish();
            return true;
        }
        if (id == R.id.action_done) {
            System.out.println("move here");
            // Moves the selection into the current folder through the move descriptor. A failure
            // shows its message, yet RESULT_OK is still returned with the folder, and the caller
            // reloads that folder.
            Import imp = new Factory().createImport("/move_game.xml");
            imp.setParameter("folder_id", currentFolder.getId());
            imp.setDataSource(selectedItems);
            try {
                imp.execute();
            } catch (Exception e) {
                Toast.makeText(FolderActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
            Intent intent = new Intent();
            intent.putExtra("folder", currentFolder);
            FolderActivity.this.setResult(RESULT_OK, intent);
            ImportHelper.unlockOrientation(FolderActivity.this);
            FolderActivity.this.finish();
            return true;
        }

        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_about) {
            DialogFragment dialog = new AboutDialogFragment();
            dialog.show(getFragmentManager(), "About");
            return true;
        }

        if (id == R.id.action_filter) {

            // Online listings open the filter dialog, a filter result screen finishes back to its
            // caller, and the local view opens FilterActivity for the current folder.
            if (onlineMode) {
                String text = "Filter Games";
                if ("offers".equals(onlineGamesType)) {
                    text = "Filter Offers";
                }
                OnlineFilterDialog.newInstance(text).show(getFragmentManager(), text);
            } else if (filterMode) {
                finish();
            } else {
                Intent intent = new Intent(this, FilterActivity.class);
                intent.putExtra("folder", currentFolder);
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Online, this opens the filter dialog. Otherwise it flips between the folder view and the
     * flat view and reloads. The icon is set for the state after the flip, which matches onCreate:
     * the folders icon for the flat view and the list icon for the folder view.
     */
    public void refreshNoFolder(View v) {
        if (onlineMode) {
            String text = "Filter Games";
            if ("offers".equals(onlineGamesType)) {
                text = "Filter Offers";
            }
            OnlineFilterDialog.newInstance(text).show(getFragmentManager(), text);
        } else {
            if (!onlineMode) {
                if (folderView) {
                    viewToggleButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.folders));
                } else {
                    viewToggleButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.list_view));
                }
            } else {
                viewToggleButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.filter_green_felt));
            }
            folderView = !folderView;
            loadItems(currentFolder);
        }
    }

    public void resetDb(View v) {
        // After confirmation, the database is replaced by the bundled asset and the ddl descriptor
        // is run on it. Errors are ignored, and in that case the list is not reloaded.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {

                    try {
                        // The bundled asset is copied over games.db3 and gets the schema, as at
                        // start. Errors are ignored, and in that case the list is not reloaded.
                        FolderActivity.this.copyDbFromAssets();
                        new Factory().createImport("/ddl.xml").execute();
                        updateBreadcrumb(rootFolder);
                        loadItems(rootFolder);
                    } catch (Exception e) {

                    }

                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Clear all data").setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();

    }


    /**
     * Asks for a backup file; onActivityResult validates it and restores it.
     */
    public void restoreDb(View v) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/octet-stream");
        startActivityForResult(i, restoreRequestCode);
    }

    public void sort(View v) {
        // When the first row is an offer, folder or game, the sort popup opens. Otherwise,
        // including when the list is empty, the group order flips between "id" and "games" and the
        // list reloads.
        if (
                (
                        (items.size() > 0 && items.get(0) instanceof OfferVO) ||
                                (items.size() > 0 && (items.get(0) instanceof FolderVO || items.get(0) instanceof GameVO))
                )
                ) {
            popupWindow = createSortPopup(null);
            popupWindow.showAsDropDown(sortButton, 0, 0);
        } else {
            sortField = sortField.equals("id") ? "games" : "id";
            queryParams.put("gorder", sortField);
            loadItems(currentFolder);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the offers loop from reloading while the screen is not visible.
        paused = true;
        System.out.println("/////////////////// on pause called");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, because each request asks for one permission. A storage
        // export grant continues exportPgnToFile by opening the save picker for the text already
        // gathered.
        if (requestCode == storagePermissionRequestCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else {
                Toast.makeText(this, "This feature need access to the device's storage. Please turn on the permission from the device's settings.", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == storageExportRequestCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // This continues exportPgnToFile after the grant.
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TITLE, currentFolder.getName());
                startActivityForResult(i, exportRequestCode);
            } else {
                Toast.makeText(this, "This feature need access to the device's storage. Please turn on the permission from the device's settings.", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void rate(View v) {
        drawerLayout.closeDrawers();
        // Opens the app's store page through the market scheme.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.garlalia.chessstudio")));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables menu item 0 and clicks, and rebuilds the breadcrumb from the current folder.
        // An online offers listing reloads on every resume after the first.
        paused = false;
        if (optionsMenu != null) optionsMenu.getItem(0).setEnabled(true);
        clickLocked = false;
        updateBreadcrumb(currentFolder);
        breadcrumbView.setBreadcrumbStack(breadcrumbStack);
        if (onlineMode && !firstResume) {
            if ("offers".equals(onlineGamesType)) {
                loadItems(currentFolder);
            }
        }
        firstResume = false;
        // a game stored on another screen since the last load
        if (FolderVO.dirtyFlag && !onlineMode) loadItems(currentFolder);
    }

    public void startNewGame(View v) {

        // The add button depends on the mode: a new account (index -1), a new seek in online mode,
        // or a new game in the current folder. The last is guarded by clickLocked so the board
        // screen opens only once.
        if (accountsMode) {
            AccountDialog.newInstance(-1).show(getFragmentManager(), "Account");
            return;
        }

        if (onlineMode) {
            OfferDialog.newInstance("").show(getFragmentManager(), "Play");
            return;
        }

        if (clickLocked) return;
        clickLocked = true;
        Intent intent = new Intent(FolderActivity.this, ChessActivity.class);
        intent.putExtra("folder", currentFolder);
        startActivity(intent);
    }

    public void viewMyProfile(View v) {
        if (OnlineService.isConnected()) {
            // Asks the server for the connected user's own profile. It does nothing when not
            // connected.
            sendServerCommand("full_finger " + OnlineService.username);
            drawerLayout.closeDrawers();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These values are what onCreate reads back after recreation; the breadcrumb stack is
        // stored as an ArrayList so it can be serialized.
        savedInstanceState.putSerializable("params", queryParams);
        savedInstanceState.putSerializable("stack", (ArrayList) breadcrumbStack);
        savedInstanceState.putSerializable("current_folder", currentFolder);
        savedInstanceState.putBoolean("folderView", folderView);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * A fling while the list is at the top reloads it. A fling at the bottom shows the row count,
     * for example "showing 25 record(s)". Returning false leaves the fling to the list.
     */
    class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!listView.canScrollVertically(-1)) {
                loadItems(currentFolder);
            } else if (!listView.canScrollVertically(1)) {
                Toast.makeText(FolderActivity.this, "showing " + items.size() + " record(s)", Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns the detector's result, so the list handles any touch the detector does not
            // consume.
            return gestureDetector.onTouchEvent(event);
        }
    };

    /**
     * Created on the activity's thread, so its cases run there and can reach views directly.
     */
    class ServerMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 130:
                    // data for the pending listing request; wake up the loading thread
                    onlineData = msg.getData().getString("data");
                    // Notifies on the same AppSingleton monitor that the loader thread waits on,
                    // which ends that wait early.
                    synchronized (AppSingleton.getInstance()) {
                        AppSingleton.getInstance().notifyAll();
                    }
                    break;
                case 135:
                    // Only an offers listing reloads on this message.
                    if ("offers".equals(onlineGamesType)) {
                        loadItems(currentFolder);
                    }
                    break;
                case 170:
                    // This code closes every screen except the account list.
                    if(!accountsMode) {
                        FolderActivity.this.finish();
                    }
                    break;
                case 140:
                    String data = msg.getData().getString("data");
                    // In the splitMoveList result, index 0 holds the moves and index 1 holds
                    // comma-separated move times. For example, "12,5,30" adds 12, 5 and 30 to
                    // moveTime. A non-numeric token throws NumberFormatException.
                    String[] presult = OnlineService.splitMoveList(data);
                    selectedGame.setMoves(OnlineService.splitMoveList(data)[0]);
                    StringTokenizer st = new StringTokenizer(presult[1], ",");
                    while (st.hasMoreTokens()) {
                        selectedGame.moveTime.add(Integer.parseInt(st.nextToken()));
                    }
                    // Tags are copied again after the moves are set, so the board screen gets the
                    // updated game.
                    selectedGame.setAlltags(selectedGame.getTags());
                    Intent intent = new Intent(FolderActivity.this, ChessActivity.class);
                    intent.putExtra("game", selectedGame);
                    intent.putExtra("onlineMode", true);
                    intent.putExtra("which_online_games", onlineGamesType);
                    intent.putExtra("folder", currentFolder);
                    startActivity(intent);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }


}
