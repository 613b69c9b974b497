/*
 * Draws a chess position as text, one font glyph per square, in an 8 by 8 grid. setPosition stores
 * the position, recomputes the board size from cellSize and resizes the view. onDraw then walks
 * all 64 squares through drawBoard, which hands each piece letter to drawPiece. A position must be
 * set before the first draw, since drawBoard reads from it.
 */
package com.garlalia.chessstudio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.garlalia.chessstudio.board.ChessPosition;

public class PositionView extends View {

	public ChessPosition position=null;
	/**
	 * Field initializers run before the constructor reads the cellSize attribute. So cellHeight,
	 * boardWidth and boardHeight start from 8 (8*8+1*2 = 66 px) and follow the attribute only
	 * after setPosition.
	 */
	int cellSize = 8;
	int cellHeight = cellSize;
	int margin = 1;
	private int squaresPerSide=8;
	public int boardWidth = cellSize*8+margin*2;
	public int boardHeight = cellHeight*squaresPerSide+margin*2;
	int offsetX;
	int offsetY;
    /**
     * When false, drawBoard reads squares from 63 down to 0, turning the board half a turn;
     * setPosition sets it back to true.
     */
    public boolean whiteAtBottom = true;
    Typeface pieceFont;

    public PositionView(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.pieceFont = Typeface.createFromAsset(context.getAssets(), "fonts/ChessAlphaDiagram.otf");
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Position, 0, 0);
		try {
			// The cell size in pixels, used for both square size and glyph size.
			cellSize = ta.getInteger(R.styleable.Position_cellSize, 8);
		}
		finally {
			ta.recycle();
		}
	}

	/**
	 * Creates a new Paint on each call, sized by cellHeight. The whiteSquare flag selects one of
	 * two glyph tables. Without the flag, '-' and any unknown character draw nothing; with it, '-'
	 * still draws a glyph and only unknown characters are skipped.
	 */
	private void drawPiece(Canvas canvas, char piece, float x, float y, boolean whiteSquare) {
	    String square;
		Paint textPaint = new Paint();
        textPaint.setTypeface(this.pieceFont);
        textPaint.setTextSize(cellHeight);
	    if(!whiteSquare){
            switch (piece) {
                case 'P':
                    square = "P";
                    break;
                case 'p':
                    square = "p";
                    break;
                case 'N':
                    square = "N";
                    break;
                case 'n':
                    square = "n";
                    break;
                case 'B':
                    square = "B";
                    break;
                case 'b':
                    square = "b";
                    break;
                case 'R':
                    square = "R";
                    break;
                case 'r':
                    square = "r";
                    break;
                case 'Q':
                    square = "Q";
                    break;
                case 'q':
                    square = "q";
                    break;
                case 'k':
                    square = "k";
                    break;
                case 'K':
                    square = "K";
                    break;
                case '-':
                    return;
                default:
                    return;
            }
        }else {
            switch (piece) {
                case 'P':
                    square = "O";
                    break;
                case 'p':
                    square = "o";
                    break;
                case 'N':
                    square = "M";
                    break;
                case 'n':
                    square = "m";
                    break;
                case 'B':
                    square = "A";
                    break;
                case 'b':
                    square = "a";
                    break;
                case 'R':
                    square = "S";
                    break;
                case 'r':
                    square = "s";
                    break;
                case 'Q':
                    square = "L";
                    break;
                case 'q':
                    square = "l";
                    break;
                case 'k':
                    square = "j";
                    break;
                case 'K':
                    square = "J";
                    break;
                case '-':
                    square = "Z";
                    break;
                default:
                    return;
            }
        }
        // y+cellHeight puts the baseline at the bottom of the cell.
        canvas.drawText(square, x, y+cellHeight, textPaint);
	}

	public void drawBoard(Canvas canvas, int cellSize) {
		int x = margin;
		int y = margin;
		int xInc = cellSize;
		int yInc = cellSize;
		int row = 1;
		int col = 1;
        ChessPosition ce = position;
        // Index i goes row by row from the top-left cell: col runs from 1 to 8, and row steps up
        // after col 8. For example, i = 9 is row 2, col 2, drawn at x = y = 1 + 8 = 9 with
        // cellSize 8 (plus offsetX and offsetY), and (2+2)%2 = 0 gives whiteSquare false.
        for (int i = 0; i < squaresPerSide*8; i++) {
			// Spacing uses the cellSize argument while glyph size uses cellHeight; the two match
			// only after setPosition.
			x = margin + (col-1) * xInc;
			y = margin + (row-1) * yInc;
			int square = whiteAtBottom ? i : 63 - i;
			drawPiece(canvas, whiteAtBottom ? ce.get(i) : ce.get(63-i), x + offsetX, y + offsetY, (col + row)%2!=0);
			if (col == 8) {
				col = 1;
				row++;
			} else {
				col++;
			}
		}
	}

	/**
	 * Always resets to white at the bottom. Sizes follow the current cellSize, e.g. 40 gives 40*8+2
	 * = 322 px per side.
	 */
	public void setPosition(ChessPosition position) {
		this.position = position;
		whiteAtBottom = true;
		// getLayoutParams is null until the view has layout params. The size fields are assigned
		// before that call, so they stay updated even when the catch runs.
		try{
			cellHeight = cellSize;
			margin = 1;
			boardWidth = cellSize*8+margin*2;
			boardHeight = cellHeight*squaresPerSide+margin*2;
            getLayoutParams().width=boardWidth;
            getLayoutParams().height=boardHeight;
		}catch (Exception e) {
			e.printStackTrace();
		}
		// requestLayout applies the new size, and invalidate schedules onDraw with the new
		// position.
		requestLayout();
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBoard(canvas, cellSize);
	}
	
}
