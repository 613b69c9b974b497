/*
 * Robolectric tests that open ChessActivity from an intent shaped like the folder list's and drive
 * it through its step methods and through touch events on the board. Positions are checked as FEN
 * strings read from the board's current line. open builds and starts the activity, board reads the
 * position, row renders one move-list row, and tap sends a touch down and up at a square's centre.
 */
package com.garlalia.chessstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.garlalia.chessstudio.vo.FolderVO;
import com.garlalia.chessstudio.vo.GameVO;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChessActivityTest {

    /**
     * The folder always gets id "1"; with a null game only the folder extra is set, so the
     * activity starts on an empty board.
     */
    private ChessActivity open(GameVO game) {
        FolderVO folder = new FolderVO();
        folder.setId("1");
        // as FolderActivity opens a game row (and, without "game", starts a new game)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChessActivity.class);
        if (game != null) {
            intent.putExtra("game", game);
            intent.putExtra("onlineMode", false);
            intent.putExtra("which_online_games", "");
        }
        intent.putExtra("folder", folder);
        return Robolectric.buildActivity(ChessActivity.class, intent).setup().get();
    }

    /**
     * FEN of the position at the current point of the line being shown, which can be a variation
     * rather than the main line.
     */
    private String board(ChessActivity activity) {
        return activity.board.getLine().getCurrentPosition().toString();
    }

    /**
     * The adapter builds a new row view each call (no recycled view), so its text colour shows the
     * highlight as it is now.
     */
    private TextView row(ChessActivity activity, int position) {
        return (TextView) activity.moveList.getAdapter().getView(position, null, activity.moveList);
    }

    /**
     * Squares count from a8 as 0 along each rank, so 52 is rank row 6, file 4, that is e2, and 36
     * is e4. Down and up come 50 ms apart at the same point, so the board sees a tap rather than a
     * drag.
     */
    private void tap(ChessActivity activity, int square) {
        Point p = activity.board.squareCenter(square, activity.board.squareSize);
        long now = SystemClock.uptimeMillis();
        activity.board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        activity.board.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    @Test
    public void aGameFromTheFolderListIsSteppedThroughOnTheBoard() {
        GameVO game = new GameVO();
        game.setId("7");
        game.setWhite("Anna");
        game.setBlack("Ben");
        game.setResult("1-0");
        game.setAlltags("[White \"Anna\"]\n[Black \"Ben\"]\n[Result \"1-0\"]\n");
        game.setMoves("1. e4 {open} e5 2. Nf3 Nc6 1-0");
        ChessActivity activity = open(game);
        String start = board(activity);
        // One row per half-move: e4, e5, Nf3, Nc6; the result "1-0" adds no row.
        assertEquals(4, activity.moveList.getAdapter().getCount());

        // Two steps stop after 1... e5, so the FEN has White to move with e6 as the en passant
        // square.
        activity.stepForward(null);
        activity.stepForward(null);
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2", board(activity));
        // the move list lights Black's 1... e5 alone, not White's move of the same number
        assertEquals(Color.WHITE, row(activity, 0).getCurrentTextColor());
        assertEquals(Color.parseColor("#f4dc2a"), row(activity, 1).getCurrentTextColor());
        activity.stepBackward(null);
        // One step back stands on 1. e4, and its comment {open} is the one shown.
        assertEquals("open", ((TextView) activity.findViewById(R.id.comment_text)).getText().toString());
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", board(activity));
        activity.goToEnd(null);
        assertEquals("r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - 2 3", board(activity));
        // a variation started at the end of the game: a step back keeps the game's moves
        int moves = activity.board.getMainLine().getTotalMoves();
        activity.board.startVariation();
        activity.stepBackward(null);
        assertEquals(moves, activity.board.getMainLine().getTotalMoves());
        activity.goToStart(null);
        assertEquals(start, board(activity));
    }

    @Test
    public void aLegalMoveIsPlayedAndAnIllegalOneRefused() {
        // No game extra, so a new game from the start position.
        ChessActivity activity = open(null);
        // e2: the hints are e4 and e3
        tap(activity, 52);
        assertEquals(Arrays.asList(36, 44), activity.board.getLegalSquares());
        tap(activity, 36);
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", board(activity));
        assertEquals("e4", activity.board.getMainLine().getChessMoveAt(0).getShortForm());

        // the e7 pawn cannot take on e4
        tap(activity, 12);
        tap(activity, 36);
        // The refusal shows a toast and leaves the position and the one-move main line as they
        // were, while the earlier legal move has already set modified.
        assertEquals("Illegal move", ShadowToast.getTextOfLatestToast());
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", board(activity));
        assertEquals(1, activity.board.getMainLine().getTotalMoves());
        assertTrue(activity.modified);
    }
}
