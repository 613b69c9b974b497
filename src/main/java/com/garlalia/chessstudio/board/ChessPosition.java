package com.garlalia.chessstudio.board;

import java.io.Serializable;

/**
 * A board position read from and written as FEN. Squares are indexed 0..63 as in ChessMove: 0 is
 * a8, 7 is h8, 56 is a1 and 63 is h1. White pieces are "PNBRQK", Black pieces "pnbrqk" and an
 * empty square is '-'. moveThePiece plays a move without turning the side; sideTurn does that.
 */
public class ChessPosition implements Serializable, Cloneable {

    public static final ChessPosition START_POS = new ChessPosition("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");

    private static final int[][] KNIGHT = {{-2, -1}, {-2, 1}, {-1, -2}, {-1, 2}, {1, -2}, {1, 2}, {2, -1}, {2, 1}};
    // Diagonal steps have both parts non-zero; the other four are straight.
    private static final int[][] KING = {{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};

    /**
     * Full-move number; sideTurn raises it when White is to move again.
     */
    public int moveIndex = 1;
    public boolean bIsWhitesMove = true;
    private char[] board;
    /**
     * Castling rights as the FEN letters still held, e.g. "KQkq"; empty for none.
     */
    private String castling;
    /**
     * The square passed by the last double pawn step, or -1.
     */
    private int epSquare;
    private int halfMoves;

    /**
     * Reads all six FEN fields; missing trailing fields default to White to move, no castling, no
     * en-passant square, half-move clock 0 and move 1.
     */
    public ChessPosition(String fen) {
        String[] fields = fen.trim().split("\\s+");
        StringBuilder squares = new StringBuilder();
        for (char c : fields[0].toCharArray()) {
            if (Character.isDigit(c)) {
                for (int n = c - '0'; n > 0; n--) squares.append('-');
            } else if (c != '/') {
                squares.append(c);
            }
        }
        if (squares.length() != 64) throw new IllegalArgumentException("Bad FEN: " + fen);
        board = squares.toString().toCharArray();
        bIsWhitesMove = fields.length < 2 || !fields[1].equals("b");
        castling = fields.length < 3 || fields[2].equals("-") ? "" : fields[2];
        epSquare = fields.length < 4 || fields[3].equals("-") ? -1 : (8 - (fields[3].charAt(1) - '0')) * 8 + fields[3].charAt(0) - 'a';
        halfMoves = fields.length < 5 ? 0 : Integer.parseInt(fields[4]);
        moveIndex = fields.length < 6 ? 1 : Integer.parseInt(fields[5]);
    }

    public static boolean is_a_File(int sq) {
        return sq % 8 == 0;
    }

    public static boolean is_b_File(int sq) {
        return sq % 8 == 1;
    }

    public static boolean is_c_File(int sq) {
        return sq % 8 == 2;
    }

    public static boolean is_d_File(int sq) {
        return sq % 8 == 3;
    }

    public static boolean is_e_File(int sq) {
        return sq % 8 == 4;
    }

    public static boolean is_f_File(int sq) {
        return sq % 8 == 5;
    }

    public static boolean is_g_File(int sq) {
        return sq % 8 == 6;
    }

    public static boolean is_h_File(int sq) {
        return sq % 8 == 7;
    }

    private static String squareName(int sq) {
        return "" + (char) ('a' + sq % 8) + (8 - sq / 8);
    }

    private static boolean isWhite(char piece) {
        return Character.isUpperCase(piece);
    }

    /**
     * The piece at row r (0 is rank 8) and column c, or 0 off the board.
     */
    private static char at(char[] b, int r, int c) {
        return r < 0 || r > 7 || c < 0 || c > 7 ? 0 : b[r * 8 + c];
    }

    private static boolean isAttacked(char[] b, int sq, boolean byWhite) {
        int r = sq / 8, c = sq % 8;
        // A White pawn attacks from the row below (higher index), a Black one from the row above.
        int pawnRow = byWhite ? r + 1 : r - 1;
        char pawn = byWhite ? 'P' : 'p';
        if (at(b, pawnRow, c - 1) == pawn || at(b, pawnRow, c + 1) == pawn) return true;
        for (int[] d : KNIGHT) {
            if (at(b, r + d[0], c + d[1]) == (byWhite ? 'N' : 'n')) return true;
        }
        for (int[] d : KING) {
            if (at(b, r + d[0], c + d[1]) == (byWhite ? 'K' : 'k')) return true;
            char slider = d[0] != 0 && d[1] != 0 ? 'B' : 'R';
            for (int rr = r + d[0], cc = c + d[1]; at(b, rr, cc) != 0; rr += d[0], cc += d[1]) {
                char p = b[rr * 8 + cc];
                if (p == '-') continue;
                if (isWhite(p) == byWhite && (Character.toUpperCase(p) == 'Q' || Character.toUpperCase(p) == slider)) return true;
                break;
            }
        }
        return false;
    }

    private static boolean isKingAttacked(char[] b, boolean white) {
        for (int i = 0; i < 64; i++) {
            if (b[i] == (white ? 'K' : 'k')) return isAttacked(b, i, !white);
        }
        return false;
    }

    /**
     * Moves the piece on b: takes the pawn passed by an en-passant capture, brings the rook along
     * on a castle and puts promo (when not 0) on the destination.
     */
    private static void play(char[] b, int from, int to, char promo) {
        char p = b[from];
        if (Character.toUpperCase(p) == 'P' && from % 8 != to % 8 && b[to] == '-') b[from / 8 * 8 + to % 8] = '-';
        if (Character.toUpperCase(p) == 'K' && Math.abs(to - from) == 2) {
            int rook = to > from ? from + 3 : from - 4;
            b[(from + to) / 2] = b[rook];
            b[rook] = '-';
        }
        b[to] = promo != 0 ? promo : p;
        b[from] = '-';
    }

    @Override
    public ChessPosition clone() {
        try {
            ChessPosition copy = (ChessPosition) super.clone();
            copy.board = board.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public char get(int square) {
        return board[square];
    }

    public char[] getPosition() {
        return board;
    }

    /**
     * The first four FEN fields (board, side, castling, en passant): equal codes are the same
     * position for repetition.
     */
    public String getCode() {
        String fen = toString();
        return fen.substring(0, fen.lastIndexOf(' ', fen.lastIndexOf(' ') - 1));
    }

    public String getWhiteMI() {
        return new Material(true, this).calculateInbalance(new Material(false, this));
    }

    public String getBlackMI() {
        return new Material(false, this).calculateInbalance(new Material(true, this));
    }

    public boolean isWhitesMove() {
        return bIsWhitesMove;
    }

    public void sideTurn() {
        bIsWhitesMove = !bIsWhitesMove;
        if (bIsWhitesMove) moveIndex++;
    }

    public boolean isWhiteInCheck() {
        return isKingAttacked(board, true);
    }

    public boolean isBlackInCheck() {
        return isKingAttacked(board, false);
    }

    public boolean doesWhiteHaveLegalMoves(ChessMove lastMove) {
        return hasLegalMoves(true, lastMove);
    }

    public boolean doesBlackHaveLegalMoves(ChessMove lastMove) {
        return hasLegalMoves(false, lastMove);
    }

    private boolean hasLegalMoves(boolean white, ChessMove lastMove) {
        for (int from = 0; from < 64; from++) {
            if (board[from] == '-' || isWhite(board[from]) != white) continue;
            for (int to = 0; to < 64; to++) {
                if (isLegal(new ChessMove(from, to, '\0', white), lastMove, white)) return true;
            }
        }
        return false;
    }

    /**
     * The en-passant target: from lastMove when it is a double pawn step, else (at the start of a
     * line) the one read from the FEN or left by the last moveThePiece.
     */
    private int enPassantSquare(ChessMove lastMove) {
        if (lastMove == null) return epSquare;
        int s = lastMove.getSourceSquare(), d = lastMove.getDestSquare();
        return Character.toUpperCase(board[d]) == 'P' && Math.abs(s - d) == 16 ? (s + d) / 2 : -1;
    }

    /**
     * Whether the piece on from may go to to by its own movement, ignoring checks and castling.
     */
    private boolean canReach(int from, int to, int ep) {
        char p = board[from], target = board[to];
        boolean white = isWhite(p);
        if (from == to || (target != '-' && isWhite(target) == white)) return false;
        int dr = to / 8 - from / 8, dc = to % 8 - from % 8;
        switch (Character.toUpperCase(p)) {
            case 'P':
                int dir = white ? -1 : 1;
                if (dc == 0) {
                    return target == '-' && (dr == dir || (dr == 2 * dir && from / 8 == (white ? 6 : 1) && board[from + 8 * dir] == '-'));
                }
                return Math.abs(dc) == 1 && dr == dir && (target != '-' || (to == ep && board[from / 8 * 8 + to % 8] == (white ? 'p' : 'P')));
            case 'N':
                return Math.abs(dr * dc) == 2;
            case 'K':
                return Math.abs(dr) <= 1 && Math.abs(dc) <= 1;
            case 'B':
                if (Math.abs(dr) != Math.abs(dc)) return false;
                break;
            case 'R':
                if (dr != 0 && dc != 0) return false;
                break;
            case 'Q':
                if (dr != 0 && dc != 0 && Math.abs(dr) != Math.abs(dc)) return false;
                break;
            default:
                return false;
        }
        int step = Integer.signum(dr) * 8 + Integer.signum(dc);
        for (int s = from + step; s != to; s += step) {
            if (board[s] != '-') return false;
        }
        return true;
    }

    /**
     * A castle is the king's two-square step from e1 or e8: it needs the right, the rook in its
     * corner, empty squares between, and neither the king's square nor the one it crosses attacked
     * (the destination is checked with every other move).
     */
    private boolean canCastle(int from, int to) {
        boolean white = from == 60;
        boolean kingSide = to > from;
        char right = white ? (kingSide ? 'K' : 'Q') : (kingSide ? 'k' : 'q');
        int rook = kingSide ? from + 3 : from - 4;
        if (castling.indexOf(right) < 0 || board[rook] != (white ? 'R' : 'r')) return false;
        for (int s = Math.min(from, rook) + 1; s < Math.max(from, rook); s++) {
            if (board[s] != '-') return false;
        }
        return !isAttacked(board, from, !white) && !isAttacked(board, (from + to) / 2, !white);
    }

    /**
     * Full legality of move for the side whiteToMove, including castling, en passant (reported by
     * move.setEnPassent()) and promotion; a move that leaves one's own king attacked is refused.
     * lastMove is the move that led here, or null at the start of a line.
     */
    public boolean isLegal(ChessMove move, ChessMove lastMove, boolean whiteToMove) {
        int from = move.getSourceSquare(), to = move.getDestSquare();
        char p = board[from];
        if (p == '-' || isWhite(p) != whiteToMove) return false;
        int ep = enPassantSquare(lastMove);
        if (Character.toUpperCase(p) == 'K' && Math.abs(to - from) == 2 && from == (whiteToMove ? 60 : 4)) {
            if (!canCastle(from, to)) return false;
        } else if (!canReach(from, to, ep)) {
            return false;
        }
        char[] after = board.clone();
        play(after, from, to, '\0');
        if (isKingAttacked(after, whiteToMove)) return false;
        if (Character.toUpperCase(p) == 'P' && from % 8 != to % 8 && to == ep && board[to] == '-') move.setEnPassent();
        return true;
    }

    /**
     * "" when no other piece of the kind can go to the same square; otherwise the file, else the
     * rank, else both.
     */
    private String disambiguation(int from, int to) {
        boolean other = false, sameFile = false, sameRank = false;
        boolean white = isWhite(board[from]);
        for (int s = 0; s < 64; s++) {
            if (s != from && board[s] == board[from] && isLegal(new ChessMove(s, to, '\0', white), null, white)) {
                other = true;
                sameFile |= s % 8 == from % 8;
                sameRank |= s / 8 == from / 8;
            }
        }
        String square = squareName(from);
        if (!other) return "";
        if (!sameFile) return square.substring(0, 1);
        if (!sameRank) return square.substring(1);
        return square;
    }

    /**
     * Plays move (castle, en passant and promotion included; a pawn reaching the last rank without
     * a promotion letter becomes a queen) and returns its SAN with "+" or "#". The side to move is
     * left as it was.
     */
    public String moveThePiece(ChessMove move) {
        int from = move.getSourceSquare(), to = move.getDestSquare();
        char p = board[from];
        boolean white = isWhite(p);
        char kind = Character.toUpperCase(p);
        boolean capture = board[to] != '-' || (kind == 'P' && from % 8 != to % 8);
        char promo = 0;
        if (kind == 'P' && (to < 8 || to > 55)) {
            promo = Character.isLetter(move.getPromotionChar()) ? move.getPromotionChar() : 'Q';
            promo = white ? Character.toUpperCase(promo) : Character.toLowerCase(promo);
        }

        String san;
        if (kind == 'K' && Math.abs(to - from) == 2) {
            san = to > from ? "O-O" : "O-O-O";
        } else {
            san = kind == 'P' ? (capture ? squareName(from).substring(0, 1) : "") : kind + disambiguation(from, to);
            san += (capture ? "x" : "") + squareName(to) + (promo != 0 ? "=" + Character.toUpperCase(promo) : "");
        }

        play(board, from, to, promo);
        if (kind == 'K') castling = castling.replaceAll(white ? "[KQ]" : "[kq]", "");
        for (int s : new int[]{from, to}) {
            if (s == 63) castling = castling.replace("K", "");
            if (s == 56) castling = castling.replace("Q", "");
            if (s == 7) castling = castling.replace("k", "");
            if (s == 0) castling = castling.replace("q", "");
        }
        epSquare = kind == 'P' && Math.abs(to - from) == 16 ? (from + to) / 2 : -1;
        halfMoves = kind == 'P' || capture ? 0 : halfMoves + 1;

        if (isKingAttacked(board, !white)) san += hasLegalMoves(!white, null) ? "+" : "#";
        return san;
    }

    /**
     * The position as FEN.
     */
    @Override
    public String toString() {
        StringBuilder fen = new StringBuilder();
        for (int r = 0; r < 8; r++) {
            int empty = 0;
            for (int c = 0; c < 8; c++) {
                char p = board[r * 8 + c];
                if (p == '-') {
                    empty++;
                    continue;
                }
                if (empty > 0) fen.append(empty);
                empty = 0;
                fen.append(p);
            }
            if (empty > 0) fen.append(empty);
            if (r < 7) fen.append('/');
        }
        fen.append(bIsWhitesMove ? " w " : " b ").append(castling.isEmpty() ? "-" : castling);
        fen.append(' ').append(epSquare < 0 ? "-" : squareName(epSquare));
        return fen.append(' ').append(halfMoves).append(' ').append(moveIndex).toString();
    }
}
