package com.garlalia.chessstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /** Inflates the layout and checks each (id, class) pair the code looks up and casts. */
    private View check(int layout, Object... idsAndTypes) {
        View root = LayoutInflater.from(context).inflate(layout, null);
        for (int i = 0; i < idsAndTypes.length; i += 2) {
            View v = root.findViewById((Integer) idsAndTypes[i]);
            String name = context.getResources().getResourceName(layout) + " / " + context.getResources().getResourceEntryName((Integer) idsAndTypes[i]);
            assertNotNull(name, v);
            assertTrue(name + " is " + v.getClass(), ((Class<?>) idsAndTypes[i + 1]).isInstance(v));
        }
        return root;
    }

    @Test
    public void screensHoldTheViewsTheActivitiesCast() {
        View main = check(R.layout.activity_main, R.id.drawer_layout, DrawerLayout.class, R.id.nav_view, NavigationView.class,
                R.id.mtoolbar, Toolbar.class, R.id.progressBar2, ProgressBar.class, R.id.breadcrumb, BreadcrumbView.class,
                R.id.onlineInfo, TextView.class, R.id.refresh, ImageView.class, R.id.list_view, ImageView.class,
                R.id.sort, ImageView.class, R.id.listView1, ListView.class, R.id.hs, View.class, R.id.dataBar, View.class,
                R.id.folderbar, View.class, R.id.add_account, View.class);
        assertTrue(main.findViewById(R.id.breadcrumb).getParent() instanceof HorizontalScrollView);
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertTrue(header.findViewById(R.id.userId) instanceof TextView);

        check(R.layout.activity_splash_screen);
        check(R.layout.activity_log, R.id.listView, ListView.class, R.id.file, TextView.class);
        View audio = check(R.layout.activity_audio_playback, R.id.seek, SeekBar.class, R.id.mp3_pause, TextView.class,
                R.id.lastMove, CheckBox.class, R.id.file_name, TextView.class, R.id.duration, TextView.class,
                R.id.file_options, View.class, R.id.audio_options, RadioGroup.class,
                R.id.none, RadioButton.class, R.id.classic, RadioButton.class, R.id.select, RadioButton.class);
        RadioGroup options = audio.findViewById(R.id.audio_options);
        assertEquals("none", audio.findViewById(options.getCheckedRadioButtonId()).getTag());
        assertEquals("classic", audio.findViewById(R.id.classic).getTag());
        assertEquals("select", audio.findViewById(R.id.select).getTag());
        check(R.layout.activity_chat, R.id.mtoolbar, Toolbar.class, R.id.listView, ListView.class, R.id.command, EditText.class);
        check(R.layout.activity_connection, R.id.mtoolbar, Toolbar.class, R.id.multiLine1, TextView.class, R.id.command, EditText.class);
        View user = check(R.layout.activity_user_info, R.id.progressBar2, ProgressBar.class, R.id.useInfoView, View.class,
                R.id.history, TextView.class, R.id.adjourned, TextView.class, R.id.offer, TextView.class, R.id.userId, TextView.class,
                R.id.userIdSmall, TextView.class, R.id.connectionInfo, TextView.class, R.id.game_or_offer, TextView.class,
                R.id.ratingCategories, ListView.class, R.id.personalPerformance, ListView.class, R.id.messages, ListView.class,
                R.id.dumm2, TextView.class, R.id.dumm3, TextView.class, R.id.challenge_user, TextView.class, R.id.formula, View.class,
                R.id.ratingArea, View.class, R.id.performanceArea, View.class, R.id.lists_area, View.class, R.id.lists_mgmt_area, View.class);
        for (int id : new int[] {R.id.performanceArea, R.id.messages, R.id.personalPerformance, R.id.ratingArea, R.id.game_or_offer, R.id.offer}) {
            assertTrue(user.findViewById(id).getParent() instanceof RelativeLayout);
        }
        check(R.layout.filter_dialog, R.id.mtoolbar, Toolbar.class, R.id.line, TextView.class, R.id.dateFrom, EditText.class,
                R.id.dateTo, EditText.class, R.id.oponent, EditText.class, R.id.player, EditText.class, R.id.eloFrom, EditText.class,
                R.id.eloTo, EditText.class, R.id.opening_spinner, Spinner.class, R.id.event_spinner, Spinner.class,
                R.id.site_spinner, Spinner.class, R.id.result_spinner, Spinner.class, R.id.opposite_castling_checkbox, CheckBox.class,
                R.id.promotion_minor_piece, CheckBox.class, R.id.show_commentary_checkbox, CheckBox.class, R.id.specific_move_sequence, CheckBox.class);
        check(R.layout.edit_dialog, R.id.mtoolbar, Toolbar.class, R.id.multiLine1, EditText.class);
    }

    @Test
    public void dialogsFragmentsAndRowsHoldTheViewsTheirCodeCasts() {
        check(R.layout.account, R.id.site, Spinner.class, R.id.user, EditText.class, R.id.password, EditText.class, R.id.isdefault, CheckBox.class);
        check(R.layout.challenge, R.id.duration, Spinner.class, R.id.rated, Spinner.class, R.id.colour, Spinner.class, R.id.inc, EditText.class);
        check(R.layout.seek, R.id.duration, Spinner.class, R.id.rated, Spinner.class, R.id.colour, Spinner.class, R.id.inc, EditText.class,
                R.id.elo_from, EditText.class, R.id.elo_to, EditText.class, R.id.useFromula, CheckBox.class);
        check(R.layout.online_filter, R.id.standard, CheckBox.class, R.id.blitz, CheckBox.class, R.id.lightning, CheckBox.class,
                R.id.human, CheckBox.class, R.id.computer, CheckBox.class, R.id.rated, CheckBox.class, R.id.unrated, CheckBox.class);
        check(R.layout.add_folder_dialog, R.id.descMultiLine, EditText.class, R.id.folderName, EditText.class);
        check(R.layout.edit_tag_dialog, R.id.tagName, Spinner.class);
        check(R.layout.comment_dialog, R.id.comment, EditText.class);
        check(R.layout.message, R.id.multiLine1, EditText.class);
        check(R.layout.formula, R.id.Line1, EditText.class);
        check(R.layout.list_dialog, R.id.nag_spinner, ListView.class);
        check(R.layout.list, R.id.nag_spinner, ListView.class);
        check(R.layout.sort_dialog, R.id.sort, ListView.class, R.id.asc, CheckBox.class, R.id.gi2, TextView.class);
        check(R.layout.group_dialog, R.id.sort, ListView.class, R.id.gi2, TextView.class);
        check(R.layout.fragment_comment, R.id.line, TextView.class, R.id.delete, ImageView.class, R.id.comment, ImageView.class,
                R.id.cancel_comment, ImageView.class);
        check(R.layout.fragment_variation, R.id.ana, TextView.class, R.id.index, TextView.class, R.id.line, TextView.class,
                R.id.delete, ImageView.class, R.id.comment, ImageView.class, R.id.promote_to_main, ImageView.class,
                R.id.forward, ImageView.class, R.id.backward, ImageView.class, R.id.cancel_comment, ImageView.class);
        Object[] row = {R.id.textView1, TextView.class, R.id.textView2, TextView.class, R.id.textView3, TextView.class,
                R.id.textView4, TextView.class, R.id.index, TextView.class};
        View data = check(R.layout.data_layout, row);
        // DataListAdapter reads the row's tag through the box's parent
        View box = data.findViewById(R.id.selected);
        assertTrue(box instanceof CheckBox);
        assertEquals(data, box.getParent());
        check(R.layout.data_layout_no_checkbox, row);
        for (int layout : new int[] {R.layout.simple_list_1, R.layout.simple_list_2, R.layout.log_data_layout}) {
            check(layout, R.id.textView1, TextView.class);
        }
        check(R.layout.listitem, R.id.image, ImageView.class, R.id.check, CheckedTextView.class);
        check(R.layout.pointing_hand_list, R.id.textView1, TextView.class, R.id.imgView1, ImageView.class);
        check(R.layout.category, R.id.category, TextView.class, R.id.rating, TextView.class, R.id.performance, TextView.class,
                R.id.games, TextView.class, R.id.best, TextView.class, R.id.achievedon, TextView.class, R.id.rd, TextView.class);
    }

    private int itemId(int menu, int position) {
        PopupMenu popup = new PopupMenu(context, new View(context));
        popup.getMenuInflater().inflate(menu, popup.getMenu());
        return popup.getMenu().getItem(position).getItemId();
    }

    @Test
    public void menusArraysAndPinnedValuesAreWhereTheCodeReadsThemByPosition() {
        for (int menu : new int[] {R.menu.folder_menu, R.menu.accounts_menu, R.menu.online_folder_menu}) {
            assertEquals(R.id.play_online, itemId(menu, 0));
        }
        itemId(R.menu.filtered_folder_menu, 0);
        itemId(R.menu.ok_cancel_menu, 0);
        itemId(R.menu.online_connection_menu, 0);
        assertEquals(R.id.action_offers, itemId(R.menu.nav_online_folder_menu, 0));
        assertEquals(R.id.action_observe, itemId(R.menu.nav_online_folder_menu, 1));
        assertEquals(R.id.action_recent_games, itemId(R.menu.nav_online_folder_menu, 2));

        List<String> sites = Arrays.asList(context.getResources().getStringArray(R.array.supported_sites));
        assertEquals(Arrays.asList("freechess.org", "chessclub.com"), sites);
        assertEquals("", context.getResources().getStringArray(R.array.result)[0]);
        assertEquals("Folder", context.getResources().getStringArray(R.array.groupby_array)[0]);
        assertTrue(Arrays.asList(context.getResources().getStringArray(R.array.duration)).contains("5"));
        assertTrue(Arrays.asList(context.getResources().getStringArray(R.array.rated)).contains("Rated"));
        assertTrue(Arrays.asList(context.getResources().getStringArray(R.array.coulour)).contains("Auto"));

        // OnlineService plays android.resource://<package>/2131623936
        assertEquals(2131623936, R.raw.notification_sound);
        assertEquals("raw", context.getResources().getResourceTypeName(2131623936));
        // ChessBoardView reads indices 0..3 as compactLayout, coloredLightSquares, showCoordinates, boardRows
        assertArrayEquals(new int[] {R.attr.compactLayout, R.attr.coloredLightSquares, R.attr.showCoordinates, R.attr.boardRows},
                R.styleable.ChessBoard);
        assertEquals(1, R.styleable.Position.length);
        assertEquals(1, R.styleable.ImageListPreference.length);
    }
}
