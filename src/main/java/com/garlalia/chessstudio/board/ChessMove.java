/*
 * One half-move on a board numbered from a8 as 0 to h1 as 63, with the annotations a game record
 * keeps: comment, NAG, short notation, score, timings and side variations. Squares come either as
 * numbers or from a long string such as "e2e4", and getUCIform turns them back into that form.
 * Line fills in the move number, half-move index and position code when it adds the move. The text
 * forms build PGN-style output, with nested variations rendered through Line.toLongFormString.
 */
package com.garlalia.chessstudio.board;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChessMove implements Serializable, Cloneable {

    public int enPassentSquare = -1;
    /**
     * Position code stored by Line when the move is added; Line.checkForDraw compares these
     * strings to count repetitions.
     */
    public String position = "";
    public String rawmove = null;
    public long playBackTime = 0;
    /**
     * Per-move time that Line sums in getWhiteThinkingTime and getBlackThinkingTime.
     */
    public int thinkingTime = 1;
    /**
     * Alternative lines for this move, attached through addVariation and printed in parentheses by
     * toLongForm.
     */
    public List<Line> variations = new ArrayList<Line>();
    private int _nDest;
    private boolean _bIsEnPassent;
    private boolean whiteMove;
    private int _nSource;
    private String _strComment;
    private char _promotionChar = 0;
    private int destRank = -1;
    private int moveIndex;
    private int halfNoveIndex;
    private String nag = "";
    private float score = 0;
    private String shortForm;
    private AnalysisVariation sugestedVariation = null;

    public ChessMove(int nSource, int nDest, char promotionChar, boolean whiteMove) {
        this.whiteMove = whiteMove;
        _nSource = nSource;
        _nDest = nDest;
        _promotionChar = promotionChar;
        _bIsEnPassent = false;
        _strComment = "";
        // Rank 1 to 8 of the destination: square 36 gives |36-63| = 27, 27/8 = 3, so rank 4;
        // square 0 (a8) gives rank 8.
        destRank = (Math.abs(_nDest - 63) / 8) + 1;
        int nSrcFile = _nSource % 8;
        int nSrcRank = Math.abs(_nSource - 63) / 8;
        int nDestFile = _nDest % 8;
    }

    public ChessMove(int nSource, int nDest, String rawMove, char promotionChar, boolean whiteMove) {
        this.whiteMove = whiteMove;
        _nSource = nSource;
        _nDest = nDest;
        this.rawmove = rawMove;
        _promotionChar = promotionChar;
        _bIsEnPassent = false;
        _strComment = "";
        destRank = (Math.abs(_nDest - 63) / 8) + 1;
    }

    /**
     * Parses a long-algebraic string: letters a-h become files 0-7 and the rank digit d becomes
     * row 8-d, so "e2e4" gives source 6*8+4 = 52 and destination 4*8+4 = 36. Unlike the numeric
     * constructors, this one leaves destRank at -1 and the comment null.
     */
    public ChessMove(String strLong, boolean whiteMove) {
        this.whiteMove = whiteMove;
        int nSrcFile = strLong.charAt(0) - 97;
        int nSrcRank = 8 - new Integer(strLong.substring(1, 2)).intValue();
        int nDestFile = strLong.charAt(2) - 97;
        int nDestRank = 8 - new Integer(strLong.substring(3, 4)).intValue();
        _nSource = (nSrcRank * 8) + nSrcFile;
        _nDest = (nDestRank * 8) + nDestFile;

        // A fifth character is read as the promotion piece. For a four-character string charAt
        // throws, the exception is swallowed and the promotion stays 0.
        try {
            _promotionChar = strLong.charAt(4);
        } catch (Exception e) {
        }
    }

    /**
     * Attaches the line only if it was not attached before and its first move is by the same side
     * as this move, so it stands as an alternative to this move. The line's added flag then keeps
     * it from being attached anywhere else. An empty line makes getChessMoveAt(0) throw.
     */
    public boolean addVariation(Line line) {
        if (!line.added) {
            if ((line.getChessMoveAt(0).isWhiteMove() && isWhiteMove()) ||
                    (!line.getChessMoveAt(0).isWhiteMove() && !isWhiteMove())) {
                variations.add(line);
                line.added = true;
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * True when the line opens with the other side's move, so it could follow this move rather
     * than replace it.
     */
    public boolean canAddContinuation(Line line) {
        if ((line.getChessMoveAt(0).isWhiteMove() && !isWhiteMove()))
            return true;
        else if (!line.getChessMoveAt(0).isWhiteMove() && isWhiteMove())
            return true;
        else
            return false;

    }

    /**
     * @return the comment
     */
    public String getComment() {
        return _strComment;
    }

    public int getDestRank() {
        return destRank;
    }

    /**
     * @return the destination square
     */
    public int getDestSquare() {
        return _nDest;
    }

    /**
     * @return the half-move index
     */
    public int getHalfNoveIndex() {
        return halfNoveIndex;
    }

    /**
     * @param moveIndex the half-move index to set
     */
    public void setHalfNoveIndex(int moveIndex) {
        this.halfNoveIndex = moveIndex;
    }

    /**
     * @return the moveIndex
     */
    public int getMoveIndex() {
        return moveIndex;
    }

    /**
     * @param moveIndex the moveIndex to set
     */
    public void setMoveIndex(int moveIndex) {
        this.moveIndex = moveIndex;
    }

    /**
     * @return the nag
     */
    public String getNag() {
        return nag;
    }

    /**
     * @param nag the nag to set
     */
    public void setNag(String nag) {
        this.nag = nag;
    }

    public long getPlayBackTime() {
        return playBackTime;
    }

    public void setPlayBackTime(long playBackTime) {
        this.playBackTime = playBackTime;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * get method for _promotionChar
     *
     * @return the _promotionChar
     */
    public char getPromotionChar() {
        return _promotionChar;
    }

    public void setPromotionChar(char promotionChar) {
        _promotionChar = promotionChar;
    }

    /**
     * @return the score
     */
    public float getScore() {
        return score;
    }

    /**
     * @param score the score to set
     */
    public void setScore(float score) {
        this.score = score;
    }

    public String getShortForm() {
        return shortForm;
    }

    public void setShortForm(String shortForm) {
        this.shortForm = shortForm;
    }

    /**
     * get method for _nSource
     *
     * @return the _nSource
     */
    public int getSourceSquare() {
        return _nSource;
    }

    public AnalysisVariation getSugestedVariation() {
        return sugestedVariation;
    }

    public void setSugestedVariation(AnalysisVariation sugestedVariation) {
        this.sugestedVariation = sugestedVariation;
    }

    public int getThinkingTime() {
        return thinkingTime;
    }

    public void setThinkingTime(int thinkingTime) {
        this.thinkingTime = thinkingTime;
    }

    /**
     * Example: source 52 and destination 36 give "e2e4". A promotion is appended as a lowercase
     * letter, as in "e7e8q".
     */
    public String getUCIform() {
        String strReturn = "";
        int nSrcFile = _nSource % 8;
        int nSrcRank = Math.abs(_nSource - 63) / 8;
        strReturn += (char) (nSrcFile + 97);
        strReturn += (char) (nSrcRank + 49);

        int nDestFile = _nDest % 8;
        int nDestRank = Math.abs(_nDest - 63) / 8;
        strReturn += (char) (nDestFile + 97);
        strReturn += (char) (nDestRank + 49);

        if (Character.isLetter(_promotionChar))
            strReturn += Character.toLowerCase(_promotionChar);

        return strReturn;
    }

    public List<Line> getVariations() {
        return variations;
    }

    public void setVariations(List<Line> variations) {
        this.variations = variations;
    }

    /**
     * get method for _bIsEnPassent
     *
     * @return the _bIsEnPassent
     */
    public boolean isEnPassent() {
        return _bIsEnPassent;
    }

    public void setEnPassent() {
        _bIsEnPassent = true;
    }

    public boolean isWhiteMove() {
        return whiteMove;
    }

    public void setWhiteMove(boolean whiteMove) {
        this.whiteMove = whiteMove;
    }

    public void setComment(String comment) {
        _strComment = comment;
    }

    /**
     * Builds the PGN-style text of this move. A symbolic NAG is joined to the move ("e4!") while a
     * numeric one is set apart ("e4 $1"). Then come the trimmed comment in braces and each
     * variation in parentheses, each part ending in a space. shortForm must be set first, since
     * the StringBuffer is built from it.
     */
    public String toLongForm() {

        StringBuffer printIt = new StringBuffer(shortForm);
        printIt.append((nag.equals("")) ? " " : ((nag.startsWith("$") ? " " : "") + nag + " "));

        if ((_strComment != null) && !(_strComment.trim().equals(""))) {
            printIt.append("{" + _strComment.trim() + "} ");
        }

        for (int i = 0; i < variations.size(); i++) {
            printIt.append("(" + variations.get(i).toLongFormString() + ") ");
        }

        return printIt.toString();
    }

    /**
     * Keeps symbolic NAGs such as "!?" and drops numeric ones starting with "$".
     */
    public String toMediumForm() {
        if (!nag.startsWith("$"))
            return shortForm + nag;
        else
            return shortForm;
    }

    @Override
    public String toString() {
        return shortForm;
    }
}
