/*
 * An ordered list of half-moves played from a starting position, with a cursor
 * (intCurrentMoveIndex, -1 before the first move) and a working position replayed up to that
 * cursor. gotoPosition moves the cursor by applying moves to a clone of the start, and move
 * numbers come from the start position's move index and side to move. The move list is the
 * caller's ArrayList, not a copy, and the text forms render it as numbered movetext with comments
 * and variations. getKey caches a hash of that text until a move is added or removed.
 */
package com.garlalia.chessstudio.board;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Line implements Serializable, Cloneable
{

    public ChessPosition startingPosition = null;
    /**
     * Position as it stood before the most recently applied move, saved by moveThePiece; null at
     * the start.
     */
    public ChessPosition lastMovePosition = null;
    /**
     * Set by ChessMove.addVariation so the same line is attached as a variation only once.
     */
    public boolean added = false;
    protected ChessPosition currentPosition;
    protected ArrayList<ChessMove> moves;
    /**
     * Move number given to moves appended through addMove; it goes up after each black move.
     */
    private int lastMoveIndex = 1;
    private boolean active = false;
    private String comment = null;
    private int hashCode;
    public int intCurrentMoveIndex = -1;
    /**
     * Marks the cached hashCode as stale; only addMove, addManualMove and removeLastMove set it.
     */
    boolean keyChanged = true;

    public Line()
    {
        currentPosition = ChessPosition.START_POS.clone();
        startingPosition = ChessPosition.START_POS.clone();
        lastMovePosition = null;
        moves = new ArrayList<ChessMove>();
        intCurrentMoveIndex = -1;
        findLastMoveIndex();
    }

    public Line(ChessPosition currentPos, List<ChessMove> moves)
    {
        currentPosition = currentPos.clone();
        startingPosition = currentPos.clone();
        lastMovePosition = null;
        lastMoveIndex = startingPosition.moveIndex;
        // The list must be an ArrayList and is kept as given, so the caller's later changes show
        // in this line. findLastMoveIndex then renumbers its moves from the start position.
        this.moves = (ArrayList<ChessMove>) moves;
        intCurrentMoveIndex = -1;
        findLastMoveIndex();
    }

    public Line(List<ChessMove> moves)
    {
        currentPosition = ChessPosition.START_POS.clone();
        startingPosition = ChessPosition.START_POS.clone();
        lastMovePosition = null;
        this.moves = (ArrayList<ChessMove>) moves;
        intCurrentMoveIndex = -1;
        findLastMoveIndex();
    }

    public void addContinuation(List<ChessMove> continuation)
    {

    }

    /**
     * Numbers the move with findMoveIndex before adding it, so it gets the number of the next ply,
     * and stores the code of the current position. currentPosition and the side to move are not
     * advanced; only the cursor jumps to the new last move.
     */
    public void addManualMove(ChessMove chessMove)
    {
        int moveIndex = findMoveIndex();
        moves.add(chessMove);
        chessMove.setMoveIndex(moveIndex);
        chessMove.setHalfNoveIndex(moves.size() - 1);
        chessMove.setPosition(currentPosition.getCode());
        keyChanged = true;
        intCurrentMoveIndex = moves.size() - 1;
    }

    protected void addMove(ChessMove chessMove)
    {
        // Moves without short notation are ignored. The position code is stored and the side to
        // move flipped, but no piece is moved on currentPosition.
        if (chessMove.toString() != null) {
            moves.add(chessMove);
            chessMove.setMoveIndex(lastMoveIndex);
            chessMove.setHalfNoveIndex(moves.size() - 1);
            chessMove.setPosition(currentPosition.getCode());
            keyChanged = true;
            if (!currentPosition.isWhitesMove())
            {
                lastMoveIndex++;
            }
            currentPosition.sideTurn();
            intCurrentMoveIndex += 1;
        }
    }

    /**
     * The cursor is sent to the old last move, so an empty line returns it to the start. The
     * appended moves keep whatever move numbers they already had.
     */
    public void appendMoves(List<ChessMove> moves)
    {
        int curPos = this.moves.size() - 1;// last move of this line
        for (int i = 0; i < moves.size(); i++)
        {
            this.moves.add(moves.get(i));
        }
        gotoPosition(curPos);
    }

    /**
     * Counts earlier moves whose stored position code equals that of the last move; two matches
     * plus the last move make three occurrences and give true. For example, equal codes at indices
     * 1, 5 and 9 in a ten-move line give reps = 2. Lines of two moves or fewer return false, and
     * an empty line makes get(-1) throw.
     */
    public boolean checkForDraw()
    {
        boolean draw = false;

        ChessMove lastMove = moves.get(moves.size() - 1);

        int reps = 0;
        if (moves.size() > 2)
        {
            for (int i = 0; i <= moves.size() - 2; i++)
            {

                if (lastMove.getPosition().equals(moves.get(i).getPosition()))
                    reps++;
            }
        }

        if (reps >= 2)
            draw = true;

        return draw;
    }

    /**
     * Removes the current move and every later one, or every move at the starting position.
     * intCurrentMoveIndex is left unchanged.
     */
    public boolean clipLineIncCurr()
    {
        for (int i = moves.size() - 1; i >= Math.max(intCurrentMoveIndex, 0); i--)
        {
            moves.remove(i);
        }

        return true;
    }

    /**
     * Removes every move after the cursor and returns whether there were any. With the cursor at
     * the end, including -1 on an empty line, nothing changes and false is returned.
     */
    public boolean clipLineStartingNext()
    {
        boolean modified = intCurrentMoveIndex != moves.size() - 1;

        for (int i = moves.size() - 1; i > intCurrentMoveIndex; i--)
        {
            moves.remove(i);
        }

        return modified;
    }

    @Override
    public Line clone()
    {
        // ArrayList.clone is shallow, so both lines share the same ChessMove objects; the
        // constructor numbers them from this line's own start. The fields below overwrite what the
        // constructor set.
        Line clone = new Line(this.startingPosition, (List<ChessMove>) moves.clone());
        clone.currentPosition = this.currentPosition.clone();
        clone.startingPosition = this.startingPosition.clone();
        clone.lastMovePosition = (this.lastMovePosition == null) ? null : this.lastMovePosition.clone();
        clone.lastMoveIndex = this.lastMoveIndex;
        clone.active = this.active;
        clone.comment = this.comment;
        clone.hashCode = this.hashCode;
        clone.intCurrentMoveIndex = this.intCurrentMoveIndex;
        clone.keyChanged = this.keyChanged;
        return clone;
    }

    /**
     * Writes move numbers into every move: each move gets the running number, which goes up after
     * a black move. From white at move 1, moves 0 and 1 both get 1 and move 2 gets 2. An empty
     * list leaves lastMoveIndex as it was.
     */
    public void findLastMoveIndex()
    {
        boolean whiteSideMovesNext = startingPosition.bIsWhitesMove;
        int moveIndex = startingPosition.moveIndex;
        for (int i = 0; i < moves.size(); i++)
        {
            // update move indexes
            moves.get(i).setMoveIndex(moveIndex);

            // for black start generate number. for white delay
            if (i == 0)
            {
                if (!whiteSideMovesNext)
                    moveIndex++;
            }
            else if (i > 0)
            {
                if (!whiteSideMovesNext)
                    moveIndex++; // number gets
                // incremented only
                // after black move
                // was generated
            }

            // switch side to move
            if (!whiteSideMovesNext)
                whiteSideMovesNext = true;
            else
                whiteSideMovesNext = false;
            lastMoveIndex = moveIndex - 1;
        }
    }

    /**
     * Runs the same count as findLastMoveIndex without writing anything and returns the number the
     * next move will carry. From white at move 1, three moves give 2, since black's reply still
     * belongs to move 2.
     */
    public int findMoveIndex()
    {
        // Finding Last Move number is done to give the next PLY number
        boolean whiteSideMovesNext = startingPosition.bIsWhitesMove;
        int moveIndex = startingPosition.moveIndex;
        for (int i = 0; i < moves.size(); i++)
        {

            // for black start generate number. for white delay
            if (i == 0)
            {
                if (!whiteSideMovesNext)
                    moveIndex++;
            }
            else if (i > 0)
            {
                if (!whiteSideMovesNext)
                    moveIndex++; // number gets incremented only after black
                // move was generated
            }

            // switch side to move
            if (!whiteSideMovesNext)
                whiteSideMovesNext = true;
            else
                whiteSideMovesNext = false;
        }
        return moveIndex;
    }

    /**
     * Walks the odd indices (black's moves when the line starts with white) up to moveIndex
     * inclusive, or the whole line when moveIndex is negative. It sums the thinking times and
     * credits the increment for every such move after the first, returning increment credit minus
     * time used. With increment 2 and times 3, 4 and 5 at indices 1, 3 and 5, it returns 4 - 12 =
     * -8.
     */
    public int getBlackThinkingTime(int increment, int moveIndex)
    {
        int time = 0;
        int incr = 0;

        if (moveIndex < 0)
            moveIndex = moves.size() - 1;

        for (int i = 1; i <= moveIndex; i += 2)
        {
            if (i > 1)
            {
                incr += increment;
            }
            time += moves.get(i).thinkingTime;
        }
        return incr - time;
    }

    public ChessMove getChessMoveAt(int intIndex)
    {
        return moves.get(intIndex);
    }

    public String getComment()
    {
        return comment;
    }

    public ChessMove getCurrentChessMove()
    {
        if (intCurrentMoveIndex < 0)
            return null;
        else
            return moves.get(intCurrentMoveIndex);
    }

    /**
     * Unlike getCurrentChessMove, this also returns null when the cursor lies past the end, as
     * after clipLineIncCurr.
     */
    public ChessMove getCurrentMove()
    {
        if ((intCurrentMoveIndex < 0) || (intCurrentMoveIndex >= moves.size()))
            return null;
        else
            return moves.get(intCurrentMoveIndex);
    }

    public int getCurrentMoveIndex()
    {
        return intCurrentMoveIndex;
    }

    public ChessPosition getCurrentPosition()
    {
        return currentPosition;
    }

    public String getDescription()
    {
        return "Main Line";
    }

    public int getFirstMoveIndex()
    {
        return startingPosition.moveIndex;
    }

    public int getKey()
    {
        if (keyChanged)
        {
            keyChanged = false;
            hashCode = toString().hashCode();
        }
        return hashCode;
    }

    /**
     * Move before the cursor, or null while the cursor is at 0 or -1.
     */
    public ChessMove getLastMove()
    {
        if (intCurrentMoveIndex < 1)
        {
            return null;
        }
        else
        {
            return moves.get(intCurrentMoveIndex - 1);
        }

    }

    public ChessPosition getLastMovePosition()
    {
        return lastMovePosition;
    }

    public String getLine()
    {
        return toString();
    }

    /**
     * Largest playback time stored on any move; wmtime is returned when every move has 0 or the
     * line is empty.
     */
    public long getMaxPlaybackTime(int wmtime)
    {
        long time = 0;
        for (int i = 0; i < moves.size(); i++)
        {
            if (moves.get(i).getPlayBackTime() > time)
                time = moves.get(i).getPlayBackTime();
        }
        return (time == 0) ? wmtime : time;
    }

    public List<ChessMove> getMoves()
    {
        return moves;
    }

    public ChessMove getNextMove()
    {
        if (intCurrentMoveIndex + 1 > moves.size() - 1)
        {
            return null;
        }
        else
        {
            return moves.get(intCurrentMoveIndex + 1);
        }

    }

    /**
     * Total playback time, counting wmtime for each move whose own time is 0: wmtime 1000 and
     * times 0 and 500 give 1500.
     */
    public int getPlaybackTime(int wmtime)
    {
        int time = 0;
        for (int i = 0; i < moves.size(); i++)
        {
            time += (moves.get(i).playBackTime == 0) ? wmtime : moves.get(i).playBackTime;
        }
        return time;
    }

    public int getPlaybackTime(int endIndex, int wmtime)
    {
        int time = 0;
        for (int i = 0; i <= endIndex; i++)
        {
            time += (moves.get(i).playBackTime == 0) ? wmtime : moves.get(i).playBackTime;
        }
        return time;
    }

    public int getPresentationColor()
    {
        return Color.WHITE;
    }

    public int getTotalMoves()
    {
        return moves.size();
    }

    public int getWhiteThinkingTime(int increment, int moveIndex)
    {
        int time = 0;
        int incr = 0;

        if (moveIndex < 0)
            moveIndex = moves.size() - 1;

        for (int i = 0; i <= moveIndex; i += 2)
        {
            if (i > 0)
            {
                incr += increment;
            }
            time += moves.get(i).thinkingTime;
        }
        return incr - time;
    }

    /**
     * Moving forward applies moves from the current cursor; moving back replays from a clone of
     * the start, since moves are not undone. A negative index resets to the start and an index
     * equal to the cursor changes nothing. An index past the end throws once the list runs out,
     * after the cursor has already advanced.
     */
    public void gotoPosition(int i)
    {

        if (i < 0)
        {

            currentPosition = startingPosition.clone();
            lastMovePosition = null;
            intCurrentMoveIndex = -1;
            return;
        }

        if (i > intCurrentMoveIndex)
        {
            while (intCurrentMoveIndex < i)
            {
                intCurrentMoveIndex++;
                ChessMove move = moves.get(intCurrentMoveIndex);
                moveThePiece(move);
                sideTurn();
            }
        }
        else if (i < intCurrentMoveIndex)
        {
            currentPosition = startingPosition.clone();
            intCurrentMoveIndex = -1;
            while (intCurrentMoveIndex < i)
            {
                intCurrentMoveIndex++;
                ChessMove move = moves.get(intCurrentMoveIndex);
                moveThePiece(move);
                sideTurn();
            }
        }
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean _active)
    {
        active = _active;
    }

    /**
     * Saves a clone of the position before the move so getLastMovePosition can show it, then
     * returns what ChessPosition.moveThePiece returns.
     */
    public String moveThePiece(ChessMove move)
    {
        lastMovePosition = currentPosition.clone();

        return currentPosition.moveThePiece(move);
    }

    /**
     * Neither the cursor nor currentPosition is adjusted, and an empty line throws.
     */
    public void removeLastMove()
    {

        moves.remove(moves.size() - 1);
        keyChanged = true;
    }

    public void setChessMoveAt(int intIndex, ChessMove move)
    {
        moves.set(intIndex, move);
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public void setCurrentPosition(ChessPosition currentPosition)
    {
        this.currentPosition = currentPosition;
    }

    public void setLastMovePosition(ChessPosition lastMovePosition)
    {
        this.lastMovePosition = lastMovePosition;
    }

    public void setMoves(List<ChessMove> moves)
    {
        this.moves = (ArrayList<ChessMove>) moves;
    }

    /**
     * Copies times onto moves by index. An entry with no matching move throws inside the try, is
     * printed and skipped, and the loop goes on.
     */
    public void setThinkgTime(List<Integer> piecesMovesTime)
    {
        if (piecesMovesTime == null)
            return;

        for (int i = 0; i < piecesMovesTime.size(); i++)
        {

            try
            {
                moves.get(i).thinkingTime = piecesMovesTime.get(i).intValue();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void sideTurn()
    {
        currentPosition.sideTurn();
    }

    /**
     * Renders movetext: a non-blank line comment in braces, then a number before each white move,
     * or "N. .. " when the line opens with black. A line break follows every ten half-moves, and
     * each move's toLongForm adds its NAG, comment and nested variations.
     */
    public String toLongFormString()
    {
        boolean whiteSideMovesNext = startingPosition.bIsWhitesMove;
        int moveIndex = startingPosition.moveIndex;
        StringBuffer strbufLine = new StringBuffer();

        if ((comment != null) && !"".equals(comment.trim()))
            strbufLine.append("{" + comment + "} ");

        for (int i = 0; i < moves.size(); i++)
        {

            if ((i % 10 == 0) && (i > 0))
            {
                strbufLine.append("\n");
            }

            // for black start generate number. for white delay
            if (i == 0)
            {
                if (!whiteSideMovesNext)
                {
                    strbufLine.append(moveIndex + ". .. ");
                    moveIndex++;
                }
                else
                {
                    strbufLine.append(moveIndex + ". ");
                }
            }
            else if (i > 0)
            {
                if (whiteSideMovesNext)
                {
                    strbufLine.append(moveIndex + ". ");
                }
                else
                {
                    moveIndex++; // number gets incremented only after black
                    // move was generated
                }

            }

            // switch side to move
            if (!whiteSideMovesNext)
                whiteSideMovesNext = true;
            else
                whiteSideMovesNext = false;

            strbufLine.append(moves.get(i).toLongForm());

        }

        return strbufLine.toString();
    }

    /**
     * Compact form with "." before white moves and a space before black ones, as in ".e4 e5.Nf3".
     */
    public String toMoveSequenceString()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < moves.size(); i++)
        {
            sb.append((moves.get(i).isWhiteMove()) ? "." : " ");
            sb.append(moves.get(i).toString());
        }
        return sb.toString();
    }

    /**
     * Same numbering as toLongFormString, without comments or breaks. From white at move 1, e4 e5
     * Nf3 gives "1. e4 e5 2. Nf3 "; from black at move 5, e5 Nf3 gives "5. .. e5 6. Nf3 ".
     */
    @Override
    public String toString()
    {
        boolean whiteSideMovesNext = startingPosition.bIsWhitesMove;
        int moveIndex = startingPosition.moveIndex;
        StringBuffer strbufLine = new StringBuffer();
        for (int i = 0; i < moves.size(); i++)
        {
            // for black start generate number. for white delay
            if (i == 0)
            {
                if (!whiteSideMovesNext)
                {
                    strbufLine.append(moveIndex + ". .. ");
                    moveIndex++;
                }
                else
                {
                    strbufLine.append(moveIndex + ". ");
                }
            }
            else if (i > 0)
            {
                if (whiteSideMovesNext)
                {
                    strbufLine.append(moveIndex + ". ");
                }
                else
                {
                    moveIndex++; // number gets incremented only after black
                    // move was generated
                }

            }

            // switch side to move
            if (!whiteSideMovesNext)
                whiteSideMovesNext = true;
            else
                whiteSideMovesNext = false;

            strbufLine.append(moves.get(i).toString() + " ");

        }
        return strbufLine.toString();
    }

}
