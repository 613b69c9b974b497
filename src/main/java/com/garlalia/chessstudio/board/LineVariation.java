/*
 * A Line that labels itself "Variation" and is always drawn in white, for side lines under a move.
 * It is built the same way as Line.
 */
package com.garlalia.chessstudio.board;

import android.graphics.Color;

import java.util.List;

public class LineVariation extends Line
{

    public LineVariation()
    {
        super();
    }

    public LineVariation(ChessPosition currentPos, List<ChessMove> moves)
    {
        super(currentPos, moves);
    }

    public LineVariation(List<ChessMove> moves)
    {
        super(moves);
    }

    @Override
    public String getDescription()
    {
        return "Variation";
    }

    @Override
    public int getPresentationColor()
    {
        return Color.WHITE;
    }

}
