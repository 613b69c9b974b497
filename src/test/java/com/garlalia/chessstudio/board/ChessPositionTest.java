/*
 * Checks ChessPosition on FEN strings: reading and printing them, move legality for castling, en
 * passant, promotion and pins, check, mate and stalemate, and the short notation moveThePiece
 * returns. The helpers build a position from a FEN and make the move for the side to move.
 * Positions reached through PGNReader and Line are checked the same way.
 */
package com.garlalia.chessstudio.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChessPositionTest {

    /**
     * No last move is passed, and the side to move comes from the FEN for both the move and the
     * check.
     */
    private static boolean legal(String fen, String move) {
        ChessPosition p = new ChessPosition(fen);
        return p.isLegal(new ChessMove(move, p.isWhitesMove()), null, p.isWhitesMove());
    }

    private static String san(String fen, String move) {
        ChessPosition p = new ChessPosition(fen);
        return p.moveThePiece(new ChessMove(move, p.isWhitesMove()));
    }

    @Test
    public void fenRoundTripsAndFollowsTheMoves() {
        String fen = "r3k2r/8/8/3pP3/8/8/8/R3K2R w Kq d6 3 17";
        assertEquals(fen, new ChessPosition(fen).toString());
        // Squares count from a8 = 0 along each rank: e5 is row 3 from the top and file 4, so 3 × 8
        // + 4 = 28.
        assertEquals('P', new ChessPosition(fen).get(28));

        Line line = new PGNReader("1. e4 c5 2. Nf3").read();
        // Position 2 is the third half-move, 2. Nf3, since counting starts at 0.
        line.gotoPosition(2);
        assertEquals("rnbqkbnr/pp1ppppp/8/2p5/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2", line.getCurrentPosition().toString());
        // This is the position before the current move: after 1... c5, with c6 as the en-passant
        // square.
        assertEquals("rnbqkbnr/pp1ppppp/8/2p5/4P3/8/PPPP1PPP/RNBQKBNR w KQkq c6 0 2", line.getLastMovePosition().toString());
        assertEquals(ChessPosition.START_POS.toString(), line.startingPosition.toString());
    }

    @Test
    public void legalityOfCastlingEnPassantPromotionAndPins() {
        assertTrue(legal("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1", "e1g1"));
        assertTrue(legal("r3k2r/8/8/8/8/8/8/R3K2R b KQkq - 0 1", "e8c8"));
        assertFalse(legal("r3k2r/8/8/8/8/8/8/R3K2R w Qkq - 0 1", "e1g1"));       // no right
        assertFalse(legal("4kr2/8/8/8/8/8/8/R3K2R w KQ - 0 1", "e1g1"));         // through check
        assertFalse(legal("4k1r1/8/8/8/8/8/8/R3K2R w KQ - 0 1", "e1g1"));        // into check
        assertFalse(legal("4k3/4r3/8/8/8/8/8/R3K2R w KQ - 0 1", "e1c1"));        // out of check
        assertFalse(legal("4k3/8/8/8/8/8/8/RN2K2R w KQ - 0 1", "e1c1"));         // blocked
        ChessPosition rook = new ChessPosition("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        // Capturing on h8 moves the h1 rook, so White loses K and Black loses k, leaving "Qq"; the
        // side to move and the clocks stay as they were.
        rook.moveThePiece(new ChessMove("h1h8", true));
        assertEquals("r3k2R/8/8/8/8/8/8/R3K3 w Qq - 0 1", rook.toString());

        ChessPosition ep = new ChessPosition("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 2");
        ChessMove exd6 = new ChessMove("e5d6", true);
        assertTrue(ep.isLegal(exd6, null, true));
        assertTrue(exd6.isEnPassent());
        // With d6d5 passed as the last move, the capture is refused even though the FEN still
        // names d6.
        assertFalse(ep.isLegal(new ChessMove("e5d6", true), new ChessMove("d6d5", false), true));
        assertEquals("exd6", ep.moveThePiece(exd6));
        // The captured pawn on d5 is gone; as after h1h8, the side to move and the clocks are
        // unchanged.
        assertEquals("4k3/8/3P4/8/8/8/8/4K3 w - - 0 2", ep.toString());

        assertTrue(legal("4k3/P7/8/8/8/8/8/4K3 w - - 0 1", "a7a8q"));
        // A knight on a8 blocks the promotion square.
        assertFalse(legal("n3k3/P7/8/8/8/8/8/4K3 w - - 0 1", "a7a8q"));
        ChessPosition black = new ChessPosition("4k3/8/8/8/8/8/p7/4K3 b - - 0 1");
        ChessMove promo = new ChessMove("a2a1", false);
        promo.setPromotionChar('N');
        assertEquals("a1=N", black.moveThePiece(promo));
        // Black's piece is stored in lower case, on a1 = 7 × 8 + 0 = 56.
        assertEquals('n', black.get(56));
        // the long form a server or an engine takes, read back as the same move
        assertEquals("a2a1n", promo.getUCIform());
        assertEquals('n', new ChessMove(promo.getUCIform(), false).getPromotionChar());

        // The knight stands between the e7 rook and its king, so it may not leave the file.
        assertFalse(legal("4k3/4r3/8/8/8/8/4N3/4K3 w - - 0 1", "e2c3"));         // pinned
        assertTrue(legal("4k3/4r3/8/8/8/8/4N3/4K3 w - - 0 1", "e1d1"));
        assertFalse(legal("4k3/4r3/8/8/8/8/8/3K4 w - - 0 1", "d1e1"));           // into check
    }

    @Test
    public void checkMateAndStalemate() {
        // The h1 rook checks along the first rank, yet the king can still step off it.
        ChessPosition check = new ChessPosition("4k3/8/8/8/8/8/8/4K2r w - - 0 1");
        assertTrue(check.isWhiteInCheck());
        assertFalse(check.isBlackInCheck());
        assertTrue(check.doesWhiteHaveLegalMoves(null));

        Line mate = new PGNReader("1. f3 e5 2. g4 Qh4#").read();
        mate.gotoPosition(3);
        // Index 3 is the fourth half-move, Black's Qh4.
        assertEquals("Qh4#", mate.getCurrentMove().getShortForm());
        assertTrue(mate.getCurrentPosition().isWhiteInCheck());
        assertFalse(mate.getCurrentPosition().doesWhiteHaveLegalMoves(mate.getCurrentMove()));
        Line annotated = new PGNReader("1. f3 e5 2. g4 Qh4#!").read();
        assertEquals("Qh4#", annotated.getChessMoveAt(3).getShortForm());
        // The "!" after "#" is split off as the NAG, and the move keeps "Qh4#".
        assertEquals("!", annotated.getChessMoveAt(3).getNag());

        // Black's king on h8 has no move and is not in check.
        ChessPosition stalemate = new ChessPosition("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1");
        assertFalse(stalemate.isBlackInCheck());
        assertFalse(stalemate.doesBlackHaveLegalMoves(null));
        // b2-b4 checks; the en-passant capture c4xb3 is the only way out
        assertTrue(new ChessPosition("8/8/7R/k7/1Pp5/P1N5/8/7K b - b3 0 1").doesBlackHaveLegalMoves(null));
        ChessPosition noEp = new ChessPosition("8/8/7R/k7/1Pp5/P1N5/8/7K b - - 0 1");
        assertTrue(noEp.isBlackInCheck());
        // Without the en-passant square, the same check is mate.
        assertFalse(noEp.doesBlackHaveLegalMoves(null));
    }

    @Test
    public void sanFromMoveThePiece() {
        // Knights on b1 and f1 both reach d2, so the file tells them apart.
        assertEquals("Nbd2", san("4k3/8/8/8/8/8/8/1N2KN2 w - - 0 1", "b1d2"));
        assertEquals("Nd2", san("4k3/8/8/8/8/8/8/1N2KN1r w - - 0 1", "b1d2"));  // f1 knight is pinned
        // Both rooks are on the a-file, so the rank tells them apart.
        assertEquals("R1a3", san("4k3/8/8/R7/8/8/8/R3K3 w - - 0 1", "a1a3"));
        // Queens on a1, a3 and c1 all reach b2, and neither file nor rank alone singles out a1, so
        // both are given.
        assertEquals("Qa1b2", san("4k3/8/8/8/8/Q7/8/Q1Q1K3 w - - 0 1", "a1b2"));
        assertEquals("exd5", san("4k3/8/8/3p4/4P3/8/8/4K3 w - - 0 1", "e4d5"));
        assertEquals("Nxe5", san("4k3/8/8/4p3/8/5N2/8/4K3 w - - 0 1", "f3e5"));
        // The new queen on e8 checks the king on d8.
        assertEquals("e8=Q+", san("3k4/4P3/8/8/8/8/8/4K3 w - - 0 1", "e7e8q"));
        assertEquals("O-O", san("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1", "e1g1"));
        // The rook lands on d8 and checks the king on d1.
        assertEquals("O-O-O+", san("r3k3/8/8/8/8/8/8/3K4 b q - 0 1", "e8c8"));
        assertEquals("Ra8#", san("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1", "a1a8"));
    }
}
