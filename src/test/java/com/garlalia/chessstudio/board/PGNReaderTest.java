/*
 * Reads PGN text with PGNReader into a Line and checks the main line, comments, NAGs, a variation,
 * stepping through positions, the long-form round trip, and repetition draws found by
 * checkForDraw.
 */
package com.garlalia.chessstudio.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PGNReaderTest {

    @Test
    public void gameWithVariationAndCommentsIsReadAndSteppedThrough() {
        Line line = new PGNReader("{Start} 1. e4 {King pawn} e5 (1... c5 {Sicilian} 2. Nf3 d6) 2. Nf3 Nc6 "
                + "3. Bb5 a6 $1 4. Bxc6 dxc6 5. O-O *").read();
        // The plain string keeps only the moves; comments, the NAG, the variation and the "*" are
        // left out.
        assertEquals("1. e4 e5 2. Nf3 Nc6 3. Bb5 a6 4. Bxc6 dxc6 5. O-O ", line.toString());
        assertEquals("Start", line.getComment());
        assertEquals("King pawn", line.getChessMoveAt(0).getComment());
        // Half-moves count from 0, so index 5 is 3... a6.
        assertEquals("$1", line.getChessMoveAt(5).getNag());

        // The variation hangs on e5, index 1, the move it replaces.
        Line sicilian = line.getChessMoveAt(1).getVariations().get(0);
        assertEquals("1. .. c5 2. Nf3 d6 ", sicilian.toString());
        assertEquals("Sicilian", sicilian.getChessMoveAt(0).getComment());
        assertEquals("Variation", sicilian.getDescription());
        // a copy keeps the numbers from 1... c5, and cut at its start it is empty
        Line copy = sicilian.clone();
        assertEquals(2, sicilian.getChessMoveAt(1).getMoveIndex());
        copy.clipLineIncCurr();
        assertEquals(0, copy.getTotalMoves());
        assertEquals("1. .. c5 2. Nf3 d6 ", sicilian.toString());

        // -1 means no move has been made yet: the start position.
        assertEquals(-1, line.getCurrentMoveIndex());
        // Index 8 is 5. O-O, the last move.
        line.gotoPosition(8);
        ChessPosition end = line.getCurrentPosition();
        assertEquals("r1bqkbnr/1pp2ppp/p1p5/4p3/4P3/5N2/PPPP1PPP/RNBQ1RK1 b kq - 1 5", end.toString());
        assertEquals("n", end.getWhiteMI());
        assertEquals("B", end.getBlackMI());
        line.gotoPosition(0);
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", line.getCurrentPosition().toString());

        Line again = new PGNReader(line.toLongFormString()).read();
        // Reading the long form back yields the same long form.
        assertEquals(line.toLongFormString(), again.toLongFormString());
    }

    @Test
    public void repetitionIsFoundThroughThePositionCodes() {
        Line line = new PGNReader("1. Nf3 Nf6 2. Ng1 Ng8 3. Nf3 Nf6 4. Ng1 Ng8").read();
        // Index 7 is the last move, 4... Ng8.
        line.gotoPosition(7);
        assertFalse(line.checkForDraw());
        // makeMove adds each move at the current end of the line, playing the knights round once
        // more.
        for (String move : new String[]{"Nf3", "Nf6", "Ng1", "Ng8"}) PGNReader.makeMove(line, move);
        assertTrue(line.checkForDraw());
    }
}
