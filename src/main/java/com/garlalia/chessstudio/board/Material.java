/*
 * Counts one side's pawns, knights, bishops, rooks and queens on a position and reports the piece
 * types where that side has more than another Material. The tallies sit in the same order for both
 * colours, so index i always compares like pieces.
 */
package com.garlalia.chessstudio.board;

import java.util.ArrayList;
import java.util.List;

public class Material
{

    private List<PieceTally> materials = new ArrayList<PieceTally>();
    private boolean isWhite = true;

    public Material(boolean isWhite, ChessPosition position)
    {

        this.isWhite = isWhite;
        if (isWhite)
        {
            materials.add(new PieceTally('P'));
            materials.add(new PieceTally('N'));
            materials.add(new PieceTally('B'));
            materials.add(new PieceTally('R'));
            materials.add(new PieceTally('Q'));
        }
        else
        {
            materials.add(new PieceTally('p'));
            materials.add(new PieceTally('n'));
            materials.add(new PieceTally('b'));
            materials.add(new PieceTally('r'));
            materials.add(new PieceTally('q'));
        }

        // Scans all 64 squares of the position against the five piece letters; kings are not
        // counted.
        for (int i = 0; i < 64; i++)
        {
            for (int j = 0; j < 5; j++)
            {
                if (materials.get(j).piece == position.getPosition()[i])
                { // enlist material in lists
                    materials.get(j).increment();
                }
            }
        }
    }

    /**
     * Lists only this side's surplus, storing each tally's difference. A surplus of 1 gives the
     * letter, 2 gives the letter twice, and more puts the count before it. For white, two extra
     * pawns and one extra rook give "PPR", returned as "ppr"; black's result is uppercased.
     */
    public String calculateInbalance(Material mat)
    {
        String inbalances = "";
        for (int i = 0; i < 5; i++)
        {
            materials.get(i).difference = materials.get(i).count - mat.materials.get(i).count;

            if (materials.get(i).difference > 0)
            {
                inbalances = inbalances + ((materials.get(i).difference == 1) ? "" : (materials.get(i).difference == 2) ? "" + materials.get(i).piece : "" + materials.get(i).difference) + materials.get(i).piece;
            }
        }

        return (isWhite) ? inbalances.toLowerCase() : inbalances.toUpperCase();
    }

    private class PieceTally
    {

        public int difference;
        public Character piece;
        public int count = 0;

        public PieceTally(Character piece)
        {

            this.piece = piece;
        }

        public void increment()
        {
            count++;
        }

    }
}
