/*
 * Lets the user edit a game's PGN text in a multiline editor, insert header tags from the options
 * menu and change Result, Date and Time values through dialogs. Every change rebuilds the whole
 * text as a string and passes it to highlightBrackets. That method colours parenthesised
 * variations and brace comments and then replaces the editor content. Tag insertion happens at the
 * start of the cursor's line: getCursorLineStart gives the offset, the tag is spliced in, the
 * cursor is moved there, and showTagEditor reads the quoted value on that line; a confirmed dialog
 * calls back onDialogConfirmed, which splices the picked value into the same line. The Done item
 * parses and stores the text through two framework imports and returns the stored game to the
 * caller.
 */
package com.garlalia.chessstudio;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.chessstudio.vo.FolderVO;
import com.garlalia.chessstudio.vo.GameVO;
import com.garlalia.chessstudio.vo.OpeningVO;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.evsavex.framework.Export;
import org.evsavex.framework.Factory;
import org.evsavex.framework.Import;

/**
 * Receives dialog results through onDialogConfirmed. The cursor must stay on the tag line between
 * opening a dialog and confirming it, because both steps read the line under the cursor.
 */
public class EditPGNActivity extends AppCompatActivity implements NoticeDialogListener{

    /**
     * Game being edited, taken from the launching intent. Its text is the baseline for spotting
     * changes on Done, its result prefills inserted Result tags, and its moves drive the Result
     * dialog and opening lookup.
     */
    GameVO game = null;
    EditText editor = null;

    /**
     * Set to true when a dialog is confirmed or when getCursorLineStart is called before a tag
     * insertion.
     */
    boolean modified = false;

    /**
     * Takes the text from the start of the cursor's line to the end of the document and reads the
     * value between its first two quote marks, so the pair may come from a later line if this one
     * has none. Only Result, Date and Time lines open a dialog; Opening and ECO lines, other tags
     * and text without two quotes do nothing. The Time test includes the trailing space so a
     * TimeControl line does not match.
     */
    private void showTagEditor(){
        Layout layout = editor.getLayout();
        int line = layout.getLineForOffset(editor.getSelectionStart());
        int startPos = layout.getLineStart(line);

        String text = editor.getText().toString().substring(startPos);
        int i0 = text.indexOf('"'); int i1 = text.indexOf('"',i0+1);

        if (i0>=0 && i1>=0) {
            String tagValue = text.substring(i0 + 1, i1);
            System.out.println(tagValue+i0+" ,"+i1);

            // Result matching trims and lowercases the line, while the Date and Time tests only
            // lowercase it.
            if (text.toLowerCase().trim().startsWith("[result")){
                // The Result dialog receives the game's move list along with the current value.
                EditTagDialogFragment dialog = EditTagDialogFragment.newInstance("Result", tagValue, game.legalMoves);
                dialog.show(getFragmentManager(), "Edit Result");
            }
            else if (text.toLowerCase().trim().startsWith("[opening") ||
                    text.toLowerCase().startsWith("[eco ")
            ){
            }
            else if (text.toLowerCase().startsWith("[date"))
            {
                TaggedDatePickerFragment dpd = TaggedDatePickerFragment.newInstance("Date", tagValue);
                dpd.show(this.getFragmentManager(), "Edit Game Date");
            }
            else if (text.toLowerCase().startsWith("[time "))
            {
                TimePickerFragment dpd = TimePickerFragment.newInstance("Time", tagValue);
                dpd.show(this.getFragmentManager(), "Edit Game Time");
            }
        }
    }

    /**
     * Rebuilds the line under the cursor as [tag "value"] from the confirmed dialog's tag and
     * value. It keeps the text before the line and everything after the closing quote plus the one
     * character that follows it. For example, on the line [Date ""] the quotes sit at 6 and 7, so
     * text.substring(9) resumes right after the ]. Only the three dialog types handled here change
     * the text; any other dialog only sets modified.
     */
    @Override
    public void onDialogConfirmed(DialogFragment aDialog) {
        Layout layout = editor.getLayout();
        int line = layout.getLineForOffset(editor.getSelectionStart());
        int startPos = layout.getLineStart(line);

        modified = true;

        if (aDialog instanceof EditTagDialogFragment){
            String text = editor.getText().toString().substring(startPos);

            int i0 = text.indexOf('"'); int i1 = text.indexOf('"',i0+1);

            if (i0>=0 && i1>=0) {
                String tagValue = text.substring(i0 + 1, i1);
                highlightBrackets(
                        editor.getText().toString().substring(0,startPos) +
                                "[" + ((EditTagDialogFragment)aDialog).tag + " \""
                                + ((EditTagDialogFragment)aDialog).result + "\"]" +
                                text.substring(i1+2));
            }
        }
        else if (aDialog instanceof TaggedDatePickerFragment) {
            String text = editor.getText().toString().substring(startPos);

            int i0 = text.indexOf('"'); int i1 = text.indexOf('"',i0+1);

            if (i0>=0 && i1>=0) {
                String tagValue = text.substring(i0 + 1, i1);
                highlightBrackets(
                        editor.getText().toString().substring(0, startPos) +
                                "[" + ((TaggedDatePickerFragment)aDialog).tag + " \""
                                + ((TaggedDatePickerFragment)aDialog).pickedDate + "\"]" +
                        text.substring(i1+2));
            }
        }
        else if (aDialog instanceof TimePickerFragment) {
            String text = editor.getText().toString().substring(startPos);

            int i0 = text.indexOf('"'); int i1 = text.indexOf('"',i0+1);

            if (i0>=0 && i1>=0) {
                String tagValue = text.substring(i0 + 1, i1);
                highlightBrackets(
                        editor.getText().toString().substring(0, startPos) +
                                "[" + ((TimePickerFragment)aDialog).tag + " \""
                                + ((TimePickerFragment)aDialog).time + "\"]" +
                        text.substring(i1+2));
            }
        }
    }

    /**
     * Bracket Style
     * depth: 1=opening bracket, -1=closing bracket, 0=not inside brackets
     * color: text color inside brackets
     */
    private static class BracketStyle {
        public int depth;
        public int color;
        /**
         * The label is used only by toString.
         */
        public String label;

        public BracketStyle(int depth, int color, String label) {
            this.depth = depth;
            this.color = color;
            this.label = label;
        }

        @Override
        public String toString() {
            return "///// "+label;
        }
    }

    /**
     * Style for text outside any bracket pair. It sits at the bottom of the stack in
     * highlightBrackets and is never popped, so unmatched closing brackets fall back to it.
     */
    static BracketStyle plainStyle = new BracketStyle(0, Color.WHITE, "black");

    /**
     * Maps each bracket character to its style. In PGN movetext, parentheses enclose variations
     * and braces enclose comments, so each kind gets its own colour.
     */
    static HashMap<String, BracketStyle> bracketStyles = new HashMap<>();

    static {
        bracketStyles.put("(", new BracketStyle(1, Color.GRAY, "gray"));
        bracketStyles.put(")", new BracketStyle(-1, Color.GRAY, "gray"));
        bracketStyles.put("{", new BracketStyle(1, Color.rgb(0,255,238), "blue"));
        bracketStyles.put("}", new BracketStyle(-1, Color.rgb(0,255,238), "blue"));
    }

    /**
     * One contiguous slice of the text in a single colour; its length is filled in when the slice
     * ends.
     */
    private class TextRun {

        public int length, color;

        public TextRun(int color) {
            this.color = color;
        }

        public void setLength(int length) {
            this.length = length;
        }

        @Override
        public String toString() {
            return "length = "+length+", color = "+color;
        }
    }

    /**
     * Splits the text into runs. Each opening bracket starts a run in its own colour, and each
     * closing bracket ends its run and starts one in the colour of whatever bracket is now on top
     * of the stack. It then applies one colour span per run and replaces the editor text. Every
     * character lands in exactly one run: the opening bracket in the run it starts, the closing
     * one in the run it ends. So the run lengths add up to text.length(); for "1.e4 (1.d4) e5"
     * they are 5 plain, 6 grey and 3 plain.
     */
    public void highlightBrackets(String text) {
        // text to manipulate/apply color spans depending on brackets, get stripped copy of text
        List<TextRun> textRuns = new ArrayList<TextRun>(); // for example: (1, black), ((3, gray), (1, black));
        // the first run starts outside any brackets
        textRuns.add(new TextRun(plainStyle.color));
        // the default initial value, color is for when brackets are closed
        BracketStyle bracketStyle = plainStyle;
        List<BracketStyle> bracketStyleStack = new ArrayList<BracketStyle>();
        // push "plain" on empty stack (just in case)
        bracketStyleStack.add(bracketStyle);

        // inefficient algorithm
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            // find out if the current character is a bracket
            String key = String.valueOf(text.charAt(i));
            // Both bracket kinds share one stack, so any closing bracket pops whatever was pushed
            // last. In "(a {b} c)" the brace pair gets the brace colour, and " c)" is grey again
            // because popping the brace leaves the parenthesis on top.
            BracketStyle newStyle = bracketStyles.get(key);
            if (newStyle != null) { // if bracket
                if (newStyle.depth > 0) { // if open bracket (nesting 1 levels deeper than previous)
                    // push the current bracket style on stack
                    bracketStyleStack.add(newStyle);
                    // set the length of the run at run before last
                    textRuns.get(textRuns.size()-1).setLength(count);
                    // start a new piece of run
                    textRuns.add(new TextRun(newStyle.color));
                    // reset count
                    count = 1;
                } else if (newStyle.depth < 0) { // else if close bracket (nesting 1 levels higher than previous)
                    // remove from stack, adjust (must be closing the last pushed); keep "plain" at the bottom
                    if (bracketStyleStack.size() > 1) {
                        bracketStyleStack.remove(bracketStyleStack.size()-1);
                    }
                    // set the length of run at before last
                    textRuns.get(textRuns.size()-1).setLength(++count);
                    // update to the new color (the parent color)
                    bracketStyle = bracketStyleStack.get(bracketStyleStack.size()-1);
                    // start a new piece of run
                    textRuns.add(new TextRun(bracketStyle.color));
                    // leaving bracket
                    count = 0;
                }
            } else {
                // continue to increase count of current run length
                count++;
            }
        }
        // set length of the last run
        textRuns.get(textRuns.size()-1).setLength(count);

        // make a spannable for the text to perform coloring upon
        Spannable spannable = new SpannableString(text);
        // start offset of the current span
        int position = 0;
        // go through text runs in order and the style calculated. Apply those to the spannable
        for (int i = 0; i < textRuns.size(); i++) {
            int value = textRuns.get(i).length;
            // Spans are exclusive at both ends, so text typed later at a run boundary does not
            // pick up that run's colour.
            spannable.setSpan(new ForegroundColorSpan(textRuns.get(i).color), position, position+value, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            position += value; // move to the start of the next color span
        }
        // Callers that need the cursor on the line they just inserted call setSelection after
        // this.
        editor.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    /**
     * Case-sensitive search of the whole text. On a hit it shows a toast and returns true, and
     * each add-tag menu branch then returns without inserting.
     */
    public boolean checkTagExists(String tag){
        String pgn = editor.getText().toString();
        // The tag name is followed by the space before its value, so an existing "[WhiteElo" does
        // not count as "White", nor "[TimeControl" as "Time".
        if (pgn.indexOf("["+tag+" ")>=0) {
            Toast.makeText(this,tag + " tag already exist", Toast.LENGTH_SHORT).show();
            return true;
        }
        else
            return false;
    }

    /**
     * Returns the offset where the cursor's layout line begins; with line wrapping this is the
     * start of the visual line, which may fall inside a longer text line. It also sets modified,
     * since each caller in the menu handler inserts text at this offset right after.
     */
    public int getCursorLineStart(){
        Layout layout = editor.getLayout();
        int line = layout.getLineForOffset(editor.getSelectionStart());
        int start = layout.getLineStart(line);
        modified = true;
        return start;
    }

    /**
     * Expects a serialised GameVO under the "game" extra; its text fills the editor through
     * highlightBrackets. The IME Done action recolours the edited text, and other editor actions
     * return false so default handling applies.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_dialog);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.mtoolbar);
        setSupportActionBar(myToolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_back);
        game = (GameVO)getIntent().getSerializableExtra("game");
        editor = (EditText) findViewById(R.id.multiLine1);
        editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    highlightBrackets(editor.getText().toString());
                    return true;
                }
                return false;
            }
        });
        highlightBrackets(game.getText());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_pgn_menu, menu);
        return true;
    }

    /**
     * Up finishes the activity without saving or setting a result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        else if (id == R.id.add_all) {
            // Skips checkTagExists and inserts the full tag block at the cursor line; only Result
            // is prefilled, from the game.
            int start = getCursorLineStart();
            highlightBrackets(editor.getText().toString().substring(0, start) +
                    "[Event \"\"]\r\n" + "[Site \"\"]\r\n" + "[Date \"\"]\r\n" +
                    "[Round \"\"]\r\n" + "[White \"\"]\r\n" + "[Black \"\"]\r\n" +
                    "[Result \""+game.getResult()+"\"]\r\n" +
                    "[WhiteElo \"\"]\r\n" + "[BlackElo \"\"]\r\n" +
                    "[Opening \"\"]\r\n" + "[Time \"\"]\r\n" +
                    "[TimeControl \"\"]\r\n" +
                    editor.getText().toString().substring(start));
            return true;
        }
        else if (id == R.id.add_result) {
            if (checkTagExists("Result")) return true;
            int start = getCursorLineStart();
            highlightBrackets(editor.getText().toString().substring(0, start) +
                    "[Result \""+game.getResult()+"\"]\r\n" +
                    editor.getText().toString().substring(start));
            editor.setSelection(start);
            // With the cursor on the new line, showTagEditor opens the Result dialog, and
            // onDialogConfirmed later rewrites that same line.
            showTagEditor();
            return true;
        }
        else if (id == R.id.add_opening) {
            if (checkTagExists("Opening")) return true;
            int start = getCursorLineStart();

            // Loads the stored openings through a framework export and keeps one whose move list
            // is a prefix of the game's moves. The loop never stops early, so the last match in
            // list order wins.
            Export e = new Factory().createExport("/select_openings.xml");
            try {
                e.execute(null);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }

            List openings = e.getRecord("opening").getFetchedData();
            OpeningVO matchedOpening = null;
            for (int i=0; i<openings.size(); i++) {
                if (game.legalMoves.trim().startsWith(((OpeningVO) openings.get(i)).getLegalMoves())) {
                    matchedOpening = (OpeningVO) openings.get(i);
                }
            }

            // Without a match, empty Opening and ECO tags are still inserted. No editor is opened,
            // since showTagEditor takes no action on these lines.
            highlightBrackets(editor.getText().toString().substring(0, start) +
                    (matchedOpening!=null?"[Opening \"" + matchedOpening.opening + "\"]\r\n[ECO \"" + matchedOpening.eco + "\"]\r\n":"[Opening \"\"]\r\n[ECO \"\"]\r\n")
                    + editor.getText().toString().substring(start));
            editor.setSelection(start);
            return true;
        }
        else if (id == R.id.add_site) {
            if (checkTagExists("Site")) return true;
            int start = getCursorLineStart();
            highlightBrackets(editor.getText().toString().substring(0, start) +
                    "[Site \"\"]\r\n" +
                    editor.getText().toString().substring(start));
            editor.setSelection(start);
            // For Site, Event, TimeControl, White, WhiteElo, Black and BlackElo, showTagEditor
            // opens no dialog, so the user types the value directly; the Date and Time branches
            // get their pickers.
            showTagEditor();
            return true;
        }
        else if (id == R.id.add_event) {
            if (checkTagExists("Event")) return true;
            int start = getCursorLineStart();
            highlightBrackets(editor.getText().toString().substring(0, start) +
                    "[Event \"\"]\r\n" +
                    editor.getText().toString().substring(start));
            editor.setSelection(start);
            showTagEditor();
            return true;
        }
        else if (id == R.id.add_date) {
            if (checkTagExists("Date")) return true;
            int start = getCursorLineStart();
            highlightBrackets(editor.getText().toString().substring(0, start) +
                    "[Date \"\"]\r\n" +
                    editor.getText().toString().substring(start));
            editor.setSelection(start);
            showTagEditor();
            return true;
        }
        else if (id == R.id.add_time) {
            if (checkTagExists("Time")) return true;
            int start = getCursorLineStart();
            highlightBrackets(editor.getText().toString().substring(0, start) +
                    "[Time \"\"]\r\n" +
                    editor.getText().toString().substring(start));
            editor.setSelection(start);
            showTagEditor();
            return true;
        }
        else if (id == R.id.add_timecontrol) {
            if (checkTagExists("TimeControl")) return true;
            int start = getCursorLineStart();
            highlightBrackets(editor.getText().toString().substring(0, start) +
                    "[TimeControl \"\"]\r\n" +
                    editor.getText().toString().substring(start));
            editor.setSelection(start);
            showTagEditor();
            return true;
        }
        else if (id == R.id.add_white) {
            if (checkTagExists("White")) return true;
            int start = getCursorLineStart();
            highlightBrackets(editor.getText().toString().substring(0, start) +
                    "[White \"\"]\r\n" +
                    editor.getText().toString().substring(start));
            editor.setSelection(start);
            showTagEditor();
            return true;
        }
        else if (id == R.id.add_whiteelo) {
            if (checkTagExists("WhiteElo")) return true;
            int start = getCursorLineStart();
            highlightBrackets(editor.getText().toString().substring(0, start) +
                    "[WhiteElo \"\"]\r\n" +
                    editor.getText().toString().substring(start));
            editor.setSelection(start);
            showTagEditor();
            return true;
        }
        else if (id == R.id.add_black) {
            if (checkTagExists("Black")) return true;
            int start = getCursorLineStart();
            highlightBrackets(editor.getText().toString().substring(0, start) +
                    "[Black \"\"]\r\n" +
                    editor.getText().toString().substring(start));
            editor.setSelection(start);
            showTagEditor();
            return true;
        }
        else if (id == R.id.add_blackelo) {
            if (checkTagExists("BlackElo")) return true;
            int start = getCursorLineStart();
            highlightBrackets(editor.getText().toString().substring(0, start) +
                    "[BlackElo \"\"]\r\n" +
                    editor.getText().toString().substring(start));
            editor.setSelection(start);
            showTagEditor();
            return true;
        }
        else if (id == R.id.action_edit_tag) {
            // Works on whatever tag line the cursor is on, not only a freshly inserted one.
            showTagEditor();
            return true;
        }
        else if (id == R.id.action_about) {
          AboutDialogFragment dialog = new AboutDialogFragment();
          dialog.show(getFragmentManager(), "About");
          return true;
        }
        else if (id == R.id.action_settings) {
            Intent r = new Intent(this, SettingsActivity.class);
            startActivity(r);
            return true;
        }
        else if (id == R.id.action_help) {
            Intent r = new Intent(this, HelpActivity.class);
            startActivity(r);
            return true;
        }
        else if (id == R.id.action_remove_tags) {
            try {
                // Keeps only the text after the last "] pair, dropping every line up to and
                // including the last tag. The plain setText removes the colour spans until the
                // next highlight, and modified is not set.
                int startPos = editor.getText().toString().lastIndexOf("\"]");
                if (startPos>=0) {
                    String str = editor.getText().toString().substring(startPos + 2);
                    editor.setText(str);
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            return true;
        }
        // Unchanged text finishes with no result set. Otherwise the text first goes through the
        // game_parse import; only if that does not throw is it stored by game_add_update under the
        // same id and folder.
        if (id == R.id.action_done) {
            highlightBrackets(editor.getText().toString());
            if (editor.getText().toString().equals(game.getText())) {
                this.finish();
                return true;
            } else {
                Import i = new Factory().createImport("/game_parse.xml");
                i.setParameter("id", game.getId());
                i.setParameter("folder_id", game.folderId);
                i.setParameter("ignoreBadVariations", "no");

                try {
                    i.setDataSource(new ByteArrayInputStream(editor.getText().toString().getBytes("UTF-8")));
                    i.execute();

                    i = new Factory().createImport("/game_add_update.xml");
                    i.setDataSource(new ByteArrayInputStream(editor.getText().toString().getBytes("UTF-8")));
                    i.setParameter("id", game.getId());
                    i.setParameter("folder_id", game.folderId);
                    i.execute();

                    // The stored game comes back as the first exported object. The folder dirty
                    // flag is raised and the game is returned to the caller with RESULT_OK.
                    game = (GameVO) i.getRecord("game").getExportDataObject().get(0);
                    FolderVO.dirtyFlag = true;
                    Intent sendedIntent = new Intent();
                    sendedIntent.putExtra("game", game);
                    setResult(Activity.RESULT_OK, sendedIntent);
                    this.finish();
                } catch (Exception e) {
                    System.out.println("????????????"); e.printStackTrace();
                    Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();
                    return false;
                }

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
