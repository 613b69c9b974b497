/*
 * A Line that carries an engine evaluation (search depth, score and a mate flag), which sets the
 * text and colour shown for it. A negative depth marks an opening book line. When only moves are
 * given, depth is the move count.
 */
package com.garlalia.chessstudio.board;

import android.graphics.Color;

import java.util.List;

public class AnalysisVariation extends Line {

    private int depth = 1;
    private boolean isMate = false;
    private float score = 0;


    public AnalysisVariation(ChessPosition currPos, List<ChessMove> moves, int depth, float score, boolean mate) {
        super(currPos, moves);
        this.depth = depth;
        this.score = score;
        this.isMate = mate;
    }


    public AnalysisVariation(List<ChessMove> moves) {
        super(moves);
        depth = moves.size();
    }

    public int getDepth() {
        return depth;
    }

    @Override
    public String getDescription() {
        String description;

        // Depth below zero is checked before the mate flag. The mate count is the number of
        // half-moves held, so four moves give "mate in 4".
        if (getDepth() < 0) {
            description = "Opening Book";
        } else {
            if (!isMate())
                description = "Variation Score " + getScore();
            else
                description = "Variation mate in " + getMoves().size();
        }
        return description;
    }

    @Override
    public int getPresentationColor() {
        if (getScore() < 0)
            return Color.RED;
        return Color.WHITE;
    }

    public float getScore() {
        return score;
    }

    public boolean isMate() {
        return isMate;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setMate(boolean mate) {
        isMate = mate;
    }

    public void setScore(int score) {
        this.score = score;
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
