/*
 * Turns chess move text in PGN style into a Line of ChessMove objects, starting from the line's
 * default position or from a FEN string. read builds a fresh Line, or a LineVariation when parsing
 * a variation, and readPGNGame then scans the text one character at a time. Each whitespace-ended
 * token goes to makeMove, brace comments and $ annotation codes are attached to the current move,
 * and parenthesised text is parsed by a new PGNReader and hung on the current move. makeMove
 * strips check, mate and annotation marks and decodes the move into a piece, an optional origin
 * file or rank, a destination and a promotion piece. It then tries each board square holding that
 * piece until the Line's position accepts the move as legal.
 */
package com.garlalia.chessstudio.board;

import java.util.ArrayList;

public class PGNReader {

    /**
     * When left empty, read builds the Line without a ChessPosition; otherwise the text is handed
     * to the ChessPosition constructor.
     */
    public String fenString = "";
    private String moveText = "";
    String strInitErrorMessage;
    String openingComment;
    /**
     * Parenthesis nesting depth; only at depth zero are characters turned into main-line tokens.
     */
    int inaVariation = 0;
    /**
     * Text of the variation being collected: the outermost parentheses are dropped, but nested
     * ones are kept so the child reader can parse its own sub-variations.
     */
    String currentVariation = "";
    String strCurrentVariation;
    /**
     * When true, a variation that fails to parse is printed and skipped; when false, the failure
     * becomes an "Invalid variation" exception.
     */
    boolean ignoreBadVariations = true;
    Line mainLine = null;
    /**
     * Static counter bumped on every makeMove call, so it is shared by all readers.
     */
    static int index_l = 0;

    public PGNReader(String moveText) {
        this.moveText = moveText;
    }

    public PGNReader(String fenString, String moveText) {
        this.fenString = fenString;
        this.moveText = moveText;
    }

    public static void main(String[] args) {
        PGNReader p = new PGNReader("");
        Line line = p.read();
        System.out.println(line.toLongFormString());
    }

    public static ChessMove makeMove(Line line, String strMove) {
        return makeMove(line, strMove, false, true);
    }

    /**
     * Plays strMove on line and returns the move. Returns null when the stripped move text is not
     * 2 to 6 characters long, or a move whose raw text ends in "-err" when no square gives a legal
     * move. With haveLog false the move is still played on the line, but is not added through
     * addMove.
     */
    public static ChessMove makeMove(Line line, String strMove, boolean variationMove, boolean haveLog) {
        index_l++;
        char oPiece_l;
        String strSAN_l = strMove;
        char oPromotionPiece_l;
        char oFile_l;
        char oRank_l;
        int iFromX_l;
        int iFromY_l;
        int iDestPos_l;
        int iTarget_l;
        boolean capturesPiece_l = false;
        // true when both the origin and the destination square are written out
        boolean longForm_l = false;
        String strSuffix = "";
        boolean check = false, mate = false;

        // The order of the tests matters: "Nf3+!" does not end in "+" or "#", so it reaches the
        // "+!" branch, which keeps "!" as the suffix, leaves "Nf3" and sets check.
        if (strSAN_l.endsWith("+")) {
            strSAN_l = strSAN_l.substring(0, strSAN_l.length() - 1);
            check = true;
        } else if (strSAN_l.endsWith("#")) {
            strSAN_l = strSAN_l.substring(0, strSAN_l.length() - 1);
            mate = true;
        } else if ((strSAN_l.endsWith("+!") || strSAN_l.endsWith("+?"))) {
            strSuffix = strSAN_l.substring(strSAN_l.length() - 1, strSAN_l.length());
            strSAN_l = strSAN_l.substring(0, strSAN_l.length() - 2);
            check = true;
        } else if ((strSAN_l.endsWith("+!!") || strSAN_l.endsWith("+!?") || strSAN_l.endsWith("+??") || strSAN_l.endsWith("+?!"))) {
            strSuffix = strSAN_l.substring(strSAN_l.length() - 2, strSAN_l.length());
            strSAN_l = strSAN_l.substring(0, strSAN_l.length() - 3);
            check = true;
        } else if ((strSAN_l.endsWith("!!") || strSAN_l.endsWith("!?") || strSAN_l.endsWith("??") || strSAN_l.endsWith("?!"))) {
            strSuffix = strSAN_l.substring(strSAN_l.length() - 2, strSAN_l.length());
            strSAN_l = strSAN_l.substring(0, strSAN_l.length() - 2);
        } else if ((strSAN_l.endsWith("!") || strSAN_l.endsWith("?"))) {
            strSuffix = strSAN_l.substring(strSAN_l.length() - 1, strSAN_l.length());
            strSAN_l = strSAN_l.substring(0, strSAN_l.length() - 1);
        }
        // A mate sign followed by an annotation, as in "Qxf7#!", is still there once the
        // annotation is taken off.
        if (!strSuffix.equals("") && strSAN_l.endsWith("#")) {
            strSAN_l = strSAN_l.substring(0, strSAN_l.length() - 1);
            mate = true;
        }

        // Assumes at least one character remains after the marks are stripped.
        char last = strSAN_l.charAt(strSAN_l.length() - 1);
        // A trailing letter other than O/o is a promotion piece: "e8=Q" yields 'Q' and drops two
        // characters to leave "e8", while "e8Q" drops just one.
        if (strSAN_l.length() > 1 && Character.isLetter(last) && (last != 'O' && last != 'o')) {
            // e4=Q
            oPromotionPiece_l = strSAN_l.charAt(strSAN_l.length() - 1);
            strSAN_l = strSAN_l.substring(0, strSAN_l.charAt(strSAN_l.length() - 2) == '=' ? strSAN_l.length() - 2 : strSAN_l.length() - 1);
        } else {
            oPromotionPiece_l = '\0';
        }

        // Castling is turned into a king move to g1/g8 or c1/c8; the square scan below finds the
        // king and isLegal decides whether castling is allowed.
        if (strSAN_l.equals("O-O") || strSAN_l.equals("0-0") || strSAN_l.equals("o-o")) {
            // king's destination square
            if (line.currentPosition.isWhitesMove()) {
                strSAN_l = "g1";
                oPiece_l = 'K';
            } else {
                strSAN_l = "g8";
                oPiece_l = 'k';
            }
            oFile_l = '\0';
            oRank_l = '\0';
        } else if (strSAN_l.equals("O-O-O") || strSAN_l.equals("0-0-0") || strSAN_l.equals("o-o-o")) {
            // king's destination square
            if (line.currentPosition.isWhitesMove()) {
                strSAN_l = "c1";
                oPiece_l = 'K';
            } else {
                strSAN_l = "c8";
                oPiece_l = 'k';
            }
            oFile_l = '\0';
            oRank_l = '\0';
        } else {

            // A game result is recorded as a move from square 0 to 0. Character.isUpperCase('-')
            // is false, so it is never flagged as a white move, and it returns before any board
            // lookup.
            if (strSAN_l.equals("1-0") || strSAN_l.equals("0-1") || strSAN_l.equals("1/2-1/2") || strSAN_l.equals("*")) {
                if (strSAN_l.equals("*")) strSAN_l = "...";
                ChessMove move = new ChessMove(0, 0, strSAN_l, oPromotionPiece_l, Character.isUpperCase('-'));
                move.setWhiteMove(Character.isUpperCase('-'));
                if (!strSuffix.equals("")) move.setNag(strSuffix);

                if (haveLog) {
                    line.addMove(move);
                }
                return move;
            }

            // Each length picks a layout. 2 is a pawn push such as "e4". 3 is "Nf3" or a pawn with
            // a file hint such as "ed5". 4 is "exd5", "Nxf3", "Nbd2" or "N1f3". 5 is "e2-e4",
            // "e2xe4", "Ng1f3", "Nbxd2" or "N1xf3". 6 is "Ng1-f3" or "Ng1xf3".
            if (strSAN_l.length() == 2) {
                oFile_l = '\0';
                oRank_l = '\0';
                oPiece_l = 'P';
            } else if (strSAN_l.length() == 3) {
                if (Character.isLowerCase(strSAN_l.charAt(0))) {
                    oFile_l = strSAN_l.charAt(0);
                    oRank_l = '\0';
                    oPiece_l = 'P';
                } else {
                    oPiece_l = strSAN_l.charAt(0);
                    oFile_l = '\0';
                    oRank_l = '\0';
                }
                strSAN_l = strSAN_l.substring(1, 3);
            } else if (strSAN_l.length() == 4) {
                String strRaw_l = strSAN_l.substring(2, 4);
                if (strSAN_l.charAt(1) == 'x') {
                    if (Character.isLowerCase(strSAN_l.charAt(0))) {
                        oFile_l = strSAN_l.charAt(0);
                        oRank_l = '\0';
                        oPiece_l = 'P';
                    } else {
                        oPiece_l = strSAN_l.charAt(0);
                        oFile_l = '\0';
                        oRank_l = '\0';
                    }
                } else {
                    oPiece_l = strSAN_l.charAt(0);
                    if (!Character.isDigit(strSAN_l.charAt(1))) {
                        oFile_l = strSAN_l.charAt(1);
                        oRank_l = '\0';
                    } else {
                        oRank_l = strSAN_l.charAt(1);
                        oFile_l = '\0';
                    }
                }
                strSAN_l = strRaw_l;
            } else if (strSAN_l.length() == 5) {
                if (Character.isLowerCase(strSAN_l.charAt(0)) && (strSAN_l.charAt(2) == '-' || strSAN_l.charAt(2) == 'x')) {
                    oFile_l = strSAN_l.charAt(0);
                    oRank_l = strSAN_l.charAt(1);
                    oPiece_l = 'P';
                    capturesPiece_l = strSAN_l.charAt(2) == 'x';
                    longForm_l = true;
                    strSAN_l = strSAN_l.substring(3, 5);
                } else {
                    oPiece_l = strSAN_l.charAt(0);
                    capturesPiece_l = false;
                    if (!Character.isDigit(strSAN_l.charAt(1))) {
                        oFile_l = strSAN_l.charAt(1);
                        if (strSAN_l.charAt(2) != 'x') {
                            oRank_l = strSAN_l.charAt(2);
                            strSAN_l = strSAN_l.substring(3, 5);
                        } else {
                            oRank_l = '\0';
                            strSAN_l = strSAN_l.substring(3, 5);
                        }
                    } else {
                        oRank_l = strSAN_l.charAt(1);
                        oFile_l = '\0';
                        strSAN_l = strSAN_l.substring(3, 5);
                    }
                }
            } else if (strSAN_l.length() == 6) {
                oPiece_l = strSAN_l.charAt(0);
                capturesPiece_l = false;
                oFile_l = strSAN_l.charAt(1);
                oRank_l = strSAN_l.charAt(2);
                capturesPiece_l = strSAN_l.charAt(3) == 'x';
                longForm_l = true;
                strSAN_l = strSAN_l.substring(4, 6);
            } else {
                return null;
            }
        }

        // Square index runs from a8 = 0 to h1 = 63, with ranks flipped: "e4" gives x = 4, y = -(4
        // - 8) = 4, index 36.
        iFromX_l = strSAN_l.charAt(0) - 'a';
        iFromY_l = -1 * (strSAN_l.charAt(1) - '0' - 8); // flip it
        iDestPos_l = iFromX_l + iFromY_l * 8;

        iTarget_l = iDestPos_l;
        // The position stores black pieces in lower case, so for black the piece letter is lowered
        // before comparing with get(i); for white the letter is used exactly as written in the
        // move.
        oPiece_l = !line.currentPosition.isWhitesMove() ? Character.toLowerCase(oPiece_l) : oPiece_l;

        // The first square holding the piece that passes the file/rank hints and gives a legal
        // move wins.
        for (int i = 0; i < 64; i++) {
            if (oPiece_l == line.currentPosition.get(i)) {
                if (oRank_l != '\0') {
                    if (oFile_l != '\0') {
                        // With both hints the square must match exactly: "g1" gives |1 - 8| * 8 +
                        // 6 = 62.
                        if (i != Math.abs(Character.digit(oRank_l, 10) - 8) * 8 + (oFile_l - 'a')) continue;
                    } else {
                        // With only a rank hint the row is converted back to a rank: i = 62 is row
                        // 7, and (7 - 8) * -1 = 1.
                        if ((i / 8 - 8) * -1 != Character.digit(oRank_l, 10)) continue;
                    }
                } else if (oFile_l != '\0') {
                    if ((oFile_l == 'a' && !ChessPosition.is_a_File(i)) ||
                            (oFile_l == 'b' && !ChessPosition.is_b_File(i)) ||
                            (oFile_l == 'c' && !ChessPosition.is_c_File(i)) ||
                            (oFile_l == 'd' && !ChessPosition.is_d_File(i)) ||
                            (oFile_l == 'e' && !ChessPosition.is_e_File(i)) ||
                            (oFile_l == 'f' && !ChessPosition.is_f_File(i)) ||
                            (oFile_l == 'g' && !ChessPosition.is_g_File(i)) ||
                            (oFile_l == 'h' && !ChessPosition.is_h_File(i))) {
                        continue;
                    }
                }
                ChessMove move = new ChessMove(i, iTarget_l, strMove, oPromotionPiece_l, Character.isUpperCase(oPiece_l));
                // isLegal is given the line's current move, or null when the index is -1 and
                // nothing has been played yet.
                if (line.currentPosition.isLegal(move, line.intCurrentMoveIndex == -1 ? null : line.moves.get(line.intCurrentMoveIndex), line.currentPosition.isWhitesMove())) {
                    // '-' marks an empty square, so any other target content, or an en passant
                    // move, counts as a capture.
                    if (line.currentPosition.get(iTarget_l) != '-' || move.isEnPassent()) capturesPiece_l = true;
                    // moveThePiece plays the move on the line's position and returns its short
                    // text, so the check test further down sees the position after the move.
                    move.setShortForm(line.moveThePiece(move));

                    // short notation for input given in long form
                    String strPrefix_l = "";
                    if (longForm_l) {
                        if (capturesPiece_l) {
                            // For "e2xd3" the prefix is "ex", and for "Ng1xf3" it is "Nx".
                            strPrefix_l = strMove.substring(0, 1) + "x";
                        } else if (oPiece_l != 'P' && oPiece_l != 'p') {
                            strPrefix_l = strPrefix_l + strMove.substring(0, 1);
                        }
                        String strShortSAN_l = strPrefix_l + strSAN_l;

                        if (Character.isLetter(oPromotionPiece_l)) {
                            strShortSAN_l = strShortSAN_l + "=" + oPromotionPiece_l;
                        }

                        if (oPiece_l == 'K' || oPiece_l == 'k') {
                            // 60 to 62 is e1 to g1 and 4 to 6 is e8 to g8; 58 and 2 are c1 and c8.
                            if (i == 60 && iTarget_l == 62 || i == 4 && iTarget_l == 6) {
                                strShortSAN_l = "O-O";
                            } else if (i == 60 && iTarget_l == 58 || i == 4 && iTarget_l == 2) {
                                strShortSAN_l = "O-O-O";
                            }
                        }

                        if (line.currentPosition.isWhiteInCheck() || line.currentPosition.isBlackInCheck()) check = true;

                        if (check) {
                            strShortSAN_l = strShortSAN_l + "+";
                        }
                        if (mate) {
                            strShortSAN_l = strShortSAN_l + "#";
                        }
                        if (!strSuffix.equals("")) strShortSAN_l = strShortSAN_l + strSuffix;
                    }

                    // The colour comes from the case of the piece letter after the adjustment for
                    // black.
                    move.setWhiteMove(Character.isUpperCase(oPiece_l));
                    if (!strSuffix.equals("")) move.setNag(strSuffix);

                    if (haveLog) {
                        line.addMove(move);
                    }
                    return move;
                }
            }
        }
        // No square matched, so a move from square 0 to 0 is returned with "-err" on its raw text;
        // readPGNGame treats that as an illegal move.
        ChessMove m = new ChessMove(0, 0, strMove + "-err", '\0', true);

        if (!strSuffix.equals("")) m.setNag(strSuffix);
        if (haveLog) line.addMove(m);

        return m;
    }

    /**
     * Plays the move without adding it through addMove.
     */
    public static ChessMove makeMove2(Line line, String strMove) {
        return makeMove(line, strMove, false, false);
    }

    private void readPGNGame() {
        // The trailing space makes sure the last token is flushed, because tokens are only handled
        // when whitespace is reached.
        moveText = moveText.trim() + " ";

        StringBuffer sbMove = new StringBuffer("");
        String strComment = "";
        boolean inComment = false;

        for (int i = 0; i < moveText.length(); i++) {

            if (inaVariation == 0) {
                if (Character.isWhitespace(moveText.charAt(i))) { // it's a space here

                    // A token is played only when it holds no '}' or ')' and is outside a comment.
                    // It must also start with a letter, be "0-0" or "0-0-0", or be a result, and
                    // be longer than one character unless it is "*".
                    if (sbMove.length() > 0 && sbMove.toString().indexOf('}') == -1 && sbMove.toString().indexOf(')') == -1 && inComment == false && (Character.isLetter(sbMove.charAt(0)) || (sbMove.toString().equals("0-0") || sbMove.toString().equals("0-0-0")) || (sbMove.toString().equals("1-0") || sbMove.toString().equals("0-1") || sbMove.toString().equals("1/2-1/2") || sbMove.toString().equals("*"))) && (
                            (sbMove.length() > 1) || sbMove.toString().equals("*"))) {
                        String lastMove = sbMove.toString();
                        ChessMove played = PGNReader.makeMove(mainLine, lastMove);
                        // sneakyThrow lets this checked exception escape readPGNGame and read
                        // without a throws clause.
                        if (played == null || played.rawmove.endsWith("-err"))
                            throw sneakyThrow(new Exception("Illegal Move:" + lastMove));

                    } else if (inComment == true) {
                        // Whitespace is caught before comment text is added, so each whitespace
                        // character inside a comment becomes one space. Leading whitespace is
                        // dropped: on an empty comment both sides are -1, which takes the continue
                        // branch.
                        if (strComment.lastIndexOf('\n') != strComment.length() - 1) {
                            strComment = strComment + " ";
                            if (strComment.lastIndexOf('\n') != -1) {
                                strComment = strComment.substring(
                                        strComment.lastIndexOf('\n') + 1, strComment.length());
                            } else {
                                strComment = strComment.substring(0, strComment.length());
                            }
                        } else {
                            continue;
                        }
                    } else if (sbMove.length() > 1 && sbMove.charAt(0) == '$') {
                        int nag = 0;
                        try {
                            nag = Integer.parseInt(sbMove.substring(1, sbMove.length()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (nag < 140)
                            mainLine.getChessMoveAt(mainLine.getCurrentMoveIndex()).setNag("$" + nag);
                    }

                    sbMove = new StringBuffer("");
                    continue;
                }
                else if (moveText.charAt(i) == '{') {
                    inComment = true;
                    continue;
                } else if (moveText.charAt(i) == '}') {
                    // The comment is put in front of any existing one: existing "x" plus new "y"
                    // gives "y - x". Before the first move it becomes the opening comment and the
                    // line's comment.
                    if (strComment.length() > 0) {
                        if (mainLine.getCurrentMoveIndex() >= 0) {

                            ChessMove lastMove = mainLine.getChessMoveAt(mainLine.getCurrentMoveIndex());
                            lastMove.setComment(strComment + (lastMove.getComment().length() > 0 ? " - " : "") + lastMove.getComment());
                        } else {
                            openingComment = strComment;
                            mainLine.setComment(strComment);

                        }

                    }
                    strComment = "";
                    inComment = false;
                    continue;
                } else if (inComment == true) {
                    strComment = strComment + moveText.charAt(i);
                    continue;
                } else if (moveText.charAt(i) == '.') {
                    sbMove = new StringBuffer();
                    continue;
                } else {
                    sbMove.append(moveText.charAt(i));
                }
            }

            // At depth zero the '(' has also been added to the token buffer above, and the letter
            // test at the next whitespace keeps it from being played.
            if (moveText.charAt(i) == '(') {
                if (!inComment) {
                    if (inaVariation > 0)
                        currentVariation = currentVariation + moveText.charAt(i);

                    inaVariation++;
                }
            } else if (moveText.charAt(i) == ')') {
                if (inComment == false) {
                    inaVariation--;
                    if (inaVariation > 0)
                        currentVariation = currentVariation + moveText.charAt(i);
                }

                if (inComment == false && inaVariation == 0) {
                    // The child reader is seeded with the FEN text of the main line's last-move
                    // position and the collected variation text.
                    PGNReader r = new PGNReader(mainLine.getLastMovePosition().toString(), currentVariation);

                    try {

                        System.out.println("about to parse a variation " + currentVariation);
                        // read(true) makes the child build a LineVariation, which is then hung on
                        // the current main-line move.
                        Line line = r.read(true);

                        mainLine.getChessMoveAt(mainLine.getCurrentMoveIndex()).addVariation(line);


                    } catch (Exception e) {
                        // Any failure in the child, including an illegal move thrown by its
                        // makeMove, ends up here.
                        e.printStackTrace();
                        if (!ignoreBadVariations) {
                            throw sneakyThrow(new Exception("Invalid variation"));
                        }
                    }
                    currentVariation = "";
                }
            }
            else {
                // Every character inside a variation, apart from the outermost parentheses, is
                // passed on untouched to the child reader.
                if (inaVariation > 0) currentVariation += moveText.charAt(i);


            }

        } // for
    }

    public Line read() {
        return read(false);
    }

    /**
     * Each call replaces mainLine, parses the move text, and rewinds with gotoPosition(-1) before
     * returning the line.
     */
    public Line read(boolean variationMove) {
        long startTime = System.currentTimeMillis();
        // Four cases: no FEN with Line or LineVariation, or a FEN-built ChessPosition with Line or
        // LineVariation.
        mainLine = fenString.equals("") ? !variationMove ? new Line(new ArrayList<>()) : new LineVariation(new ArrayList<>()) : !variationMove ? new Line(new ChessPosition(fenString), new ArrayList<>()) : new LineVariation(new ChessPosition(fenString), new ArrayList<>());

        readPGNGame();
        mainLine.gotoPosition(-1);
        long stopTime = System.currentTimeMillis();
        return mainLine;
    }

    public void setIgnoreBadVariations(boolean ignoreBadVariations) {
        this.ignoreBadVariations = ignoreBadVariations;
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so no checked exception is declared; the RuntimeException
        // return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

}
