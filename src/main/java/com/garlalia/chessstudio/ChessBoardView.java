/*
 * Draws a chess position on an Android View and walks a game tree kept as a stack of lines: index
 * 0 is the main line read from PGN, and each later entry is a variation branched from the line
 * below it. setGame parses a GameVO into a fresh main line. initBoard runs once, sizing squares
 * from the display and loading scaled piece bitmaps. onDraw rereads the piece-set, theme, hint and
 * notation preferences before drawBoard paints squares, hints, pieces and overlays. The navigation
 * methods move the top line's current move index and set sourceSquare and destSquare for the
 * last-move arrow. startVariation, commitVariation and cancelVariation bracket a variation and
 * report to the BoardCallback supplied by the hosting Context.
 */
package com.garlalia.chessstudio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.garlalia.chessstudio.board.ChessMove;
import com.garlalia.chessstudio.board.ChessPosition;
import com.garlalia.chessstudio.board.Line;
import com.garlalia.chessstudio.board.LineVariation;
import com.garlalia.chessstudio.board.PGNReader;
import com.garlalia.chessstudio.vo.GameVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the board from a stack of lines, main line first and the current variation last. Pieces,
 * hints and the last move are in position-index order, mapped to the screen through whiteAtBottom.
 */
public class ChessBoardView extends View {
    /**
     * These paints are created only in initBoard and recoloured in onDraw, so drawing relies on
     * initBoard having run first.
     */
    public Paint darkSquarePaint;
    public Paint lightSquarePaint;
    public Paint legalLightSquarePaint;
    public Paint lastMovePaint;
    public Paint labelPaint;
    public Paint premovePaint;
    public Paint selectionPaint;
    public Paint hintPaint;
    /**
     * Drawn on every frame at the label point of destSquare; an empty string leaves nothing
     * visible.
     */
    public String premoveText = "";
    /**
     * Filled from loadPieceBitmaps in its fixed order, white pawn through king and then black;
     * serviceHand is drawn for the '+' marker.
     */
    Bitmap whitePawn;
    Bitmap whiteKnight;
    Bitmap whiteBishop;
    Bitmap whiteRook;
    Bitmap whiteQueen;
    Bitmap whiteKing;
    Bitmap blackPawn;
    Bitmap blackKnight;
    Bitmap blackBishop;
    Bitmap blackRook;
    Bitmap blackQueen;
    Bitmap blackKing;
    Bitmap serviceHand;
    int pieceOffsetX;
    int pieceOffsetY;
    /**
     * Starts at 120 and is replaced in initBoard by a size derived from the display; squareAt also
     * uses it for hit testing.
     */
    int squareSize = 120;
    int squareHeight = 120;
    int margin = 2;
    /**
     * Computed from the field defaults at construction, 120 * 8 + 2 * 2 = 964, and recomputed in
     * initBoard.
     */
    public int boardPixelWidth = squareSize * 8 + margin * 2;
    public int boardPixelHeight = squareHeight * 8 + margin * 2;
    /**
     * Name of the piece set whose bitmaps are loaded; onDraw compares it with the preference and
     * reloads when they differ.
     */
    String pieceSet = "";
    int lastInitIndex;
    /**
     * Refreshed from the pref_showHints preference at the start of every onDraw.
     */
    boolean showHints = true;
    private boolean coloredLightSquares = true;
    private boolean showCoordinates = true;
    private boolean showNotations = true;
    private boolean compactLayout = true;
    /**
     * Number of board rows drawn; a value of 2 also switches onDraw to a fixed dark-square colour.
     */
    private int boardRows = 8;
    /**
     * Taken from the constructor's Context, so the hosting context has to implement BoardCallback
     * or the constructor throws ClassCastException.
     */
    private BoardCallback callback = null;
    Typeface chessFont;
    public boolean canAcceptManualMoves = true;

    /**
     * True between startVariation and the end of that variation; finishMove and stepBackward act
     * differently while it is set.
     */
    public boolean inVariation = false;

    /**
     * Reads the ChessBoard styled attributes, using defaults when they are absent, and seeds the
     * line stack so getLine and getMainLine have an entry before any game is set.
     */
    public ChessBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        chessFont = Typeface.createFromAsset(context.getAssets(), "fonts/ChessAlphaDiagram.otf");
        callback = (BoardCallback) context;

        TypedArray array = context.getTheme().obtainStyledAttributes(attrs,R.styleable.ChessBoard,0,0);

        try {
            boardRows = array.getInteger(R.styleable.ChessBoard_boardRows,8);
            coloredLightSquares = array.getBoolean(R.styleable.ChessBoard_coloredLightSquares,true);
            showCoordinates = array.getBoolean(R.styleable.ChessBoard_showCoordinates,true);
            compactLayout = array.getBoolean(R.styleable.ChessBoard_compactLayout,true);
        } finally {
            // Recycling in finally returns the TypedArray even if one of the reads throws.
            array.recycle();
        }

       // The empty main line keeps lines non-empty until setGame or setMainLine replaces the
       // stack.
       addLine(new Line(new ArrayList<ChessMove>()));
    }

    String pendingText = "";

    /**
     * Maps a position character to its bitmap, uppercase for white and lowercase for black, and
     * draws it with its top-left corner at (x, y). '-' and any unmapped character draw nothing.
     */
    private void drawPiece(Canvas canvas, char piece, float x, float y) {
        Bitmap bitmap;
        if (piece == '-') {
            return;
        }

        Paint paint = new Paint();

        switch (piece) {
            case 'P':
                bitmap = whitePawn;
                break;
            case 'N':
                bitmap = whiteKnight;
                break;
            case 'B':
                bitmap = whiteBishop;
                break;
            case 'R':
                bitmap = whiteRook;
                break;
            case 'Q':
                bitmap = whiteQueen;
                break;
            case 'K':
                bitmap = whiteKing;
                break;
            case 'p':
                bitmap = blackPawn;
                break;
            case 'n':
                bitmap = blackKnight;
                break;
            case 'b':
                bitmap = blackBishop;
                break;
            case 'r':
                bitmap = blackRook;
                break;
            case 'q':
                bitmap = blackQueen;
                break;
            case 'k':
                bitmap = blackKing;
                break;
            case '+':
                bitmap = serviceHand;
                break;
            default:
                return;
        }


        canvas.drawBitmap(bitmap, x, y, paint);
    }

    public boolean whiteAtBottom = true;
    /**
     * Board indices, in position order, to highlight as legal targets; null turns the hints off.
     */
    List legalSquares = null;
    boolean needsRedraw = true;

    public Point squareCenter(int square, int squareSize) {
        if (!whiteAtBottom) {
            // With black at the bottom the index is mirrored, 63 - square, so index 0 lands
            // bottom-right. With white at the bottom index 0 is top-left, labelled A8. With margin 2
            // and size 100, square 10 then centers at (252, 152).
            square = Math.abs(square - 63);
        }

        // Column is index mod 8 and row is index div 8, with row 0 along the top edge.
        int x = square % 8;
        int y = square / 8;

        return new Point((margin + x * squareSize) + (squareSize / 2), (margin + y * squareSize) + (squareSize / 2));
    }

    /**
     * -1 means no selection; any index from 0 upward gets a red outline in drawBoard.
     */
    int selectedSquare = -1;

    /**
     * Paints one frame in layers. First come the border and background, then each cell's colour,
     * hint and piece. After that come the coordinates, the premove text, the last-move arrow with
     * its destination piece redrawn on top, and the selection outline. x and y are the 1-based
     * column and row of the cell being drawn.
     */
    public void drawBoard(Canvas c, int size) {
        int x = 1;
        int y = 1;

        int squareSize = squareSize = size;

        int boardPixelWidth = squareSize * 8;
        int boardPixelHeight = squareSize * (boardRows);
        // labelPaint is black, so this full-size rectangle forms the margin border; the white
        // rectangle after it fills the area inside.
        c.drawRect(0, 0, boardPixelWidth + (margin * 2), boardPixelHeight + (margin * 2), labelPaint);
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        c.drawRect(margin, margin, boardPixelWidth + (margin), boardPixelHeight + (margin), p);
        ChessPosition position = getLine().getCurrentPosition();

        for (int i = 0; i < 8 * boardRows; i++) {
            int sx = margin + ((x - 1) * squareSize);
            int sy = margin + ((y - 1) * squareSize);
            // The index is boxed so that List.contains matches Integer entries by equals. With
            // black at the bottom, cell i shows index 63 - i, so the top-left cell shows 63.
            Integer square = new Integer(whiteAtBottom ? i : 63 - i);

            Paint paint = null;
            // The top-left cell has x = 1 and y = 1, an even sum, so it takes darkSquarePaint;
            // cells with an odd sum take the light paint.
            if ((x + y) % 2 != 0) {
                // A legal light cell is filled with the translucent themed paint instead of the
                // opaque one; dark cells get only the hintPaint overlay below.
                if(legalSquares != null  && legalSquares.contains(square) && showHints)
                {
                    paint = legalLightSquarePaint;
                }
                else {
                    paint = lightSquarePaint;
                }
            } else {
                paint = darkSquarePaint;
            }

            c.drawRect(sx, sy, sx + squareSize, sy + squareSize, paint);
            if (legalSquares != null && legalSquares.contains(square) && showHints) {
                c.drawRect(sx, sy, sx + squareSize, sy + squareSize, hintPaint);
            }
            drawPiece(c, whiteAtBottom ? position.get(i) : position.get(63 - i), sx + pieceOffsetX, sy + pieceOffsetY);

            // After column 8 the walk wraps to column 1 of the next row, so cells are visited row
            // by row from the top.
            if (x == 8) {
                y++;
                x = 1;
            } else {
                x++;
            }
        }

        // Coordinates need both the showCoordinates attribute and the pref_showNotations
        // preference.
        if (showCoordinates) {
            if (showNotations) drawCoordinates(c, squareSize);
        }

        drawPremoveText(c, squareSize, premoveText, destSquare);

        //Draw last move
        if (sourceSquare >= 0) {
            // The arrow runs from the centre of the source square to the centre of the destination
            // square, using the same mirroring as the cells.
            Point src = squareCenter(sourceSquare, squareSize);
            Point dst = squareCenter(destSquare, squareSize);

            c.drawLine(src.x, src.y, dst.x, dst.y, lastMovePaint);

            // The destination piece is drawn again after the arrow so the line does not cover it.
            Point sp = squareOrigin(destSquare, squareSize);
            drawPiece(c, position.get(destSquare),  sp.x - pieceOffsetX,sp.y - pieceOffsetY);

        }


        if (selectedSquare >= 0) {
            // The outline's top-left corner is the square centre minus half a square.
            Point center = squareCenter(selectedSquare,squareSize);
            drawSquareOutline(c,squareSize, center.x-(squareSize/2), center.y-(squareSize/2));

        }
    }

    /**
     * Draws the four edges of a size-by-size square whose top-left corner is (sx, sy), using the
     * red selectionPaint.
     */
    void drawSquareOutline(Canvas c, int size, float sx, float sy) {
        c.drawLine(sx,sy, sx + size,sy, selectionPaint);
        c.drawLine(sx,sy, sx,sy + size, selectionPaint);
        c.drawLine(sx + size,sy, sx + size,sy + size,selectionPaint);
        c.drawLine(sx,sy + size, sx + size,sy + size, selectionPaint);
    }

    /**
     * Anchors the text at the labelPoint of the given square, so it follows board flips like the
     * pieces do.
     */
    void drawPremoveText(Canvas c, int size, String text, int square) {
        Point p = labelPoint(square,size);
        c.drawText(text, p.x,p.y, premovePaint);
    }

    /**
     * Index 0 is the main line and the last entry is the line being shown and edited; getLine and
     * getMainLine read these two ends.
     */
    ArrayList<Line> lines = new ArrayList<>();

    public void addLine(Line line) {
        lines.add(line);
    }

    /**
     * Replaces the board's game only when both the game and its Moves are non-null. Parsing starts
     * from the game's FEN when one is present and otherwise from the standard start. Parse errors
     * are printed and swallowed, and the highlight is cleared and a redraw requested in every
     * case.
     */
    public void setGame(GameVO game) {
        try {
            if (game != null && game.Moves != null) {
                this.game = game;
                PGNReader reader = null;

                if (game.getFEN() == null) {
                    reader = new PGNReader(game.Moves);
                } else {
                    reader = new PGNReader(game.getFEN(), game.Moves);
                }

                // The stack is reset to hold only the new main line, dropping any open variations.
                lines = new ArrayList<>();
                Line main = reader.read();
                main.setThinkgTime(game.moveTime);
                addLine(main);
                inVariation = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Only the first call sizes the board and loads bitmaps; later calls return at once.
        initBoard();

        sourceSquare = -1;
        destSquare = -1;

        invalidate();
    }

    public GameVO game = null;

    /**
     * Does nothing outside a variation, and the callback is not notified in that case.
     */
    public void finishMove(boolean commit) {
        if(inVariation) {
            commitVariation(commit);
        }
    }

    /**
     * Attaches the current variation to the parent line's next move and notifies the callback.
     */
    private void commitVariation(boolean commited) {
        Line variation = getLine();
        // The flag is cleared before any branch, so every exit leaves the view out of variation
        // mode.
        inVariation = false;
        try {
            // A variation started at the end of the main line pushed no line, so the top line is
            // the main line and there is nothing to attach.
            if (variation == getMainLine()) {
                callback.onMoveFinished(commited, false);
                return;
            }

            // The parent is the line directly below the variation on the stack.
            Line parentLine = lines.get(lines.size() - 2);


            // An empty variation skips the attach and falls through to the not-committed report.
            if (variation.getMoves().size() > 0) {
                try {
                    // The variation hangs on the move after the parent's current index, the move
                    // it branches from. If the parent is at index 4, it is added to move 5.
                    int currentIndex = parentLine.getCurrentMoveIndex();
                    parentLine.getChessMoveAt(currentIndex + 1).addVariation(variation);
                    callback.onMoveFinished(commited, true);
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }catch (Exception ex) {

        }

        // Reached on an empty variation or on any failure, and reports nothing committed and no
        // variation added.
        callback.onMoveFinished(false,false);
    }

    public boolean getCanAcceptManualMoves() {
        return canAcceptManualMoves;
    }

    /**
     * Returns the top-left corner of a square with the same mirroring as squareCenter. With margin
     * 2 and size 100, square 10 gives (202, 102).
     */
    public Point squareOrigin(int square, int squareSize) {
        if (!whiteAtBottom) {
            square = Math.abs(square - 63);
        }

        int x = square % 8;
        int y = square / 8;

        return new Point(margin + x * squareSize, margin + y * squareSize);
    }

    boolean initialized = false;

    public void initBoard() {
        // The guard makes setup run once; paints, sizes and bitmaps from the first call are kept.
        if (initialized) {
            return;
        }

        initialized = true;
        sourceSquare = -1;
        destSquare = -1;

        darkSquarePaint = new Paint();
        lightSquarePaint = new Paint();
        legalLightSquarePaint = new Paint();
        labelPaint = new Paint();
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);

        premovePaint = new Paint();
        premovePaint.setColor(Color.YELLOW);
        premovePaint.setTypeface(Typeface.DEFAULT_BOLD);

        lastMovePaint = new Paint();
        lastMovePaint.setColor(Color.YELLOW);
        lastMovePaint.setStrokeWidth(5.f);

        selectionPaint = new Paint();
        selectionPaint.setColor(Color.RED);
        selectionPaint.setStrokeWidth(3.f);

        hintPaint = new Paint();
        hintPaint.setColor(Color.parseColor( "#32f4dc2a"));
        hintPaint.setShadowLayer(15.f, 0,0, Color.YELLOW);


        // hintPaint's shadow layer is drawn on rectangles, which hardware-accelerated canvases do
        // not render on older platform levels, so this view draws in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        try {
            // This needs the context to be an Activity. Any exception here is printed, leaving the
            // default square sizes and no piece bitmaps.
            Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);

            // The layout is first stretched to the full display so that the comparison below can
            // find the shorter side.
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = dm.widthPixels;
            params.height = dm.heightPixels;
            setLayoutParams(params);

            int actionBarHeight = 0;
            // The status bar height is multiplied by the density cast to int, which truncates, so
            // a density of 2.75 multiplies by 2. Then 30 more pixels are added.
            int resourceId = getResources().getIdentifier("status_bar_height","dimen", "android");

            if (resourceId > 0) {
                actionBarHeight = getResources().getDimensionPixelSize(resourceId);
                actionBarHeight = (int) dm.density * actionBarHeight;
                actionBarHeight += 30;
            }

            // In landscape the height minus the bar allowance limits the board; in portrait the
            // full width does.
            int minDimension = getLayoutParams().width > getLayoutParams().height ? getLayoutParams().height - actionBarHeight : getLayoutParams().width;
            int offsetPixels = compactLayout ? 80 : 120;
            // For example, a portrait width of 1080 in compact layout gives (1080 - 80) / 8 = 125,
            // so the board is 125 * 8 + 4 = 1004 pixels wide and, with 8 rows, 1004 high.
            int squarePixelSize = (minDimension - offsetPixels) / 8;

            squareSize = squarePixelSize;
            squareHeight = squarePixelSize;
            margin = 2;

            boardPixelWidth = squareSize * 8 + (margin * 2);
            boardPixelHeight = squareHeight * boardRows + (margin * 2);

            getLayoutParams().width = boardPixelWidth;
            getLayoutParams().height = boardPixelHeight;

            int squareWidth = squarePixelSize;
            int squareHeight = squarePixelSize;

            // Pieces are scaled to exactly one square; the service hand bitmap below keeps its
            // resource size.
            Bitmap[] bitmaps = loadPieceBitmaps(squareWidth, squareHeight);


            this.whitePawn = bitmaps[0];
            this.whiteKnight = bitmaps[1];
            this.whiteBishop = bitmaps[2];
            this.whiteRook = bitmaps[3];
            this.whiteQueen = bitmaps[4];
            this.whiteKing = bitmaps[5];
            this.blackPawn = bitmaps[6];
            this.blackKnight = bitmaps[7];
            this.blackBishop = bitmaps[8];
            this.blackRook = bitmaps[9];
            this.blackQueen = bitmaps[10];
            this.blackKing = bitmaps[11];
            this.serviceHand = BitmapFactory.decodeResource(getResources(), R.drawable.service_hand);



            // With 125-pixel squares, label text is 31 pixels and premove text is 41 pixels.
            labelPaint.setTextSize(squareSize / 4);
            premovePaint.setTextSize(squareSize / 3);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        lastInitIndex = -1;
    }

    /**
     * Writes file letters along the bottom edge and rank digits down the left edge. At i = 0 with
     * white at the bottom these are 'A' and '8'; with black at the bottom they are 'H' and '1'.
     * The letters sit just above the bottom of the eighth row.
     */
    void drawCoordinates(Canvas c, int squareSize) {
        for (int i = 0; i < 8 ;i++) {
            char horizontalLetter;
            char verticalLetter;
            if (whiteAtBottom) {
                horizontalLetter = (char) ('A' + i);
                verticalLetter = (char) ('1' + 7 - i);
            } else {
                horizontalLetter = (char) ('H' - i);
                verticalLetter = (char) ('1' + i);
            }
            String horizontalText = "" + horizontalLetter;
            String verticalText = "" + verticalLetter;

            c.drawText(horizontalText,margin + (squareSize * i) + 2, (margin + (squareSize  * 8)) - 2, labelPaint);
            c.drawText(verticalText,margin, margin + (squareSize * i) + squareSize/4, labelPaint);
        }
    }

    /**
     * Returns the text baseline point 20% across and 60% down a square. With margin 2 and size
     * 100, square 10 gives (222, 162).
     */
    public Point labelPoint(int square, int squareSize) {
        if (!whiteAtBottom) {
            square = Math.abs(square - 63);
        }

        int x = square % 8;
        int y = square / 8;

        Double textX = new Double(margin + x * squareSize + (squareSize * 0.2));
        Double textY = new Double((margin + (y * squareSize) + (squareSize * 0.6)));


        return new Point(textX.intValue(),textY.intValue());
    }


    /**
     * Moves one step only while a later move exists, since index -1 is the start position and
     * getTotalMoves() - 1 is the last move. Unlike advance, it leaves the highlight unchanged and
     * does not invalidate, so the caller must request the redraw.
     */
    public boolean stepForward() {
        if (getLine().getCurrentMoveIndex() < getLine().getTotalMoves() - 1) {
            setLegalSquares(null);
            needsRedraw = true;
            getLine().gotoPosition(getLine().getCurrentMoveIndex() + 1);
            return true;
        }

        return false;
    }

    public int squareAt(int x, int y) {
        // Converts a touch point to a board index, or -1 outside the board. For example, margin 2,
        // size 125 and (260, 140) give column 2, row 1, index 10; with black at the bottom this is 53.
        if (x < margin || x > margin + (squareSize * 8) || y < margin || y > margin + (squareHeight * 8)) {
            return -1;
        }

        int indexX = (x - margin) / squareSize;
        int indexY = ((y - margin) / squareHeight);

        int square = (8 * indexY) + indexX;

        return whiteAtBottom ? square : 63 - square;
    }

    /**
     * Moves one move forward and highlights it. At the end of a variation it drops back to the
     * parent line and ends the variation. It returns false only at the end of the main line.
     */
    public boolean advance() {
        int index = getLine().getCurrentMoveIndex();

        // Check if we have other moves
        if (index < getLine().getTotalMoves() - 1) {
            needsRedraw = true;
            getLine().gotoPosition(getLine().getCurrentMoveIndex() + 1);

            // Highlighting last square
            ChessMove move = getLine().getCurrentChessMove();
            sourceSquare = move.getSourceSquare();
            destSquare = move.getDestSquare();
            setLegalSquares(null);
        } else {
            if (getLine() == getMainLine()) {
                return false;
            }

            // The parent line keeps its own current index, so the board shows the position where
            // the variation branched off; cancelVariation then reports (false, false).
            popLine();
            sourceSquare = -1;
            destSquare = -1;
            setLegalSquares(null);
            cancelVariation();
        }

        invalidate();
        return true;
    }

    public boolean stepBackward() {
        if (getLine().getCurrentMoveIndex() > -1) {
            getLine().gotoPosition(getLine().getCurrentMoveIndex() - 1);
            // After stepping back, the undone move sits at the new index + 1, so stepping back
            // from index 3 to 2 highlights move 3.
            ChessMove move = getLine().getChessMoveAt(getLine().getCurrentMoveIndex() + 1);
            sourceSquare = move.getSourceSquare();
            destSquare = move.getDestSquare();
            setLegalSquares(null);
            if (inVariation && getLine() != getMainLine()) {
               // Stepping back inside a variation deletes the move just undone, so the variation
               // cannot be replayed forward. Once it has no moves left, it is popped and
               // cancelled. A variation started at the end of the main line pushes no line,
               // and there stepping back only steps back.
               getLine().removeLastMove();
               if(getLine().getMoves().size() == 0) {
                   popLine();
                   cancelVariation();
                   sourceSquare = -1;
                   destSquare = -1;
                   setLegalSquares(null);
               }
               else {
                    invalidate();
                    return true;
                }
            }
            else {
                invalidate();
                return true;
            }
        } else {
            // At the start of a variation line, stepping back leaves the variation entirely and
            // returns to the parent line.
            if (getLine() == getMainLine()) {
                return false;
            }

            popLine();
            sourceSquare = -1;
            destSquare = -1;
            setLegalSquares(null);
            cancelVariation();
        }

        invalidate();
        return true;
    }


    /**
     * Chooses the set from the board_pieces preference: "standard" and "classic" pick their own
     * resources, and any other value loads the fancy set. pieceSet records the choice. The
     * returned array always has 12 bitmaps in the white-then-black order the callers index.
     */
    public Bitmap[] loadPieceBitmaps(int squareWidth, int squareHeight) {
        Bitmap bitmap[] = null;
        String pieces = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("board_pieces", "standard");

        if (pieces.equals("standard")) {
            pieceSet = "standard";
            bitmap = new Bitmap[] {
                    BitmapFactory.decodeResource(getResources(), R.drawable.wpawn),
                    BitmapFactory.decodeResource(getResources(), R.drawable.wknight),
                    BitmapFactory.decodeResource(getResources(), R.drawable.wbishop),
                    BitmapFactory.decodeResource(getResources(), R.drawable.wrook),
                    BitmapFactory.decodeResource(getResources(), R.drawable.wqueen),
                    BitmapFactory.decodeResource(getResources(), R.drawable.wking),
                    BitmapFactory.decodeResource(getResources(), R.drawable.bpawn),
                    BitmapFactory.decodeResource(getResources(), R.drawable.bknight),
                    BitmapFactory.decodeResource(getResources(), R.drawable.bbishop),
                    BitmapFactory.decodeResource(getResources(), R.drawable.brook),
                    BitmapFactory.decodeResource(getResources(), R.drawable.bqueen),
                    BitmapFactory.decodeResource(getResources(), R.drawable.bking)
            };
        } else if (pieces.equals("classic")) {
            pieceSet = "classic";
            bitmap = new Bitmap[] {
                    BitmapFactory.decodeResource(getResources(), R.drawable.cwpawn),
                    BitmapFactory.decodeResource(getResources(), R.drawable.cwknight),
                    BitmapFactory.decodeResource(getResources(), R.drawable.cwbishop),
                    BitmapFactory.decodeResource(getResources(), R.drawable.cwrook),
                    BitmapFactory.decodeResource(getResources(), R.drawable.cwqueen),
                    BitmapFactory.decodeResource(getResources(), R.drawable.cwking),
                    BitmapFactory.decodeResource(getResources(), R.drawable.cbpawn),
                    BitmapFactory.decodeResource(getResources(), R.drawable.cbknight),
                    BitmapFactory.decodeResource(getResources(), R.drawable.cbbishop),
                    BitmapFactory.decodeResource(getResources(), R.drawable.cbrook),
                    BitmapFactory.decodeResource(getResources(), R.drawable.cbqueen),
                    BitmapFactory.decodeResource(getResources(), R.drawable.cbking)
            };
        } else {
            pieceSet = "fancy";
            bitmap = new Bitmap[] {
                    BitmapFactory.decodeResource(getResources(), R.drawable.fwpawn),
                    BitmapFactory.decodeResource(getResources(), R.drawable.fwknight),
                    BitmapFactory.decodeResource(getResources(), R.drawable.fwbishop),
                    BitmapFactory.decodeResource(getResources(), R.drawable.fwrook),
                    BitmapFactory.decodeResource(getResources(), R.drawable.fwqueen),
                    BitmapFactory.decodeResource(getResources(), R.drawable.fwking),
                    BitmapFactory.decodeResource(getResources(), R.drawable.fbpawn),
                    BitmapFactory.decodeResource(getResources(), R.drawable.fbknight),
                    BitmapFactory.decodeResource(getResources(), R.drawable.fbbishop),
                    BitmapFactory.decodeResource(getResources(), R.drawable.fbrook),
                    BitmapFactory.decodeResource(getResources(), R.drawable.fbqueen),
                    BitmapFactory.decodeResource(getResources(), R.drawable.fbking)
            };
        }

        for (int i = 0; i < 12; i++) {
            // Scaling is done without filtering and replaces each decoded bitmap in the array.
            bitmap[i] = Bitmap.createScaledBitmap(bitmap[i], squareWidth, squareHeight, false);
        }

        return bitmap;
    }

    public boolean goToStart() {
        // Index -1 is the position before the first move. Clearing sourceSquare alone hides the
        // arrow, since drawBoard draws it only while sourceSquare is non-negative.
        getLine().gotoPosition(-1);
        sourceSquare = -1;
        setLegalSquares(null);
        invalidate();
        return true;
    }

    /**
     * Only the screen mapping changes; the position, the move indices and the last-move squares
     * keep their position-order values.
     */
    public void flipBoard() {
        whiteAtBottom = !whiteAtBottom;
        needsRedraw = false;
        setLegalSquares(null);
        invalidate();
    }

    public ChessMove getCurrentMove() {
        return getLine().getCurrentChessMove();
    }

    /**
     * Returns 1 on the main line and 2 inside one nested variation.
     */
    public int getDepth() {
        return lines.size();
    }

    public List getLegalSquares() {
        return legalSquares;
    }

    public Line getLine() {
        return lines.get(lines.size() - 1);
    }

    public Line getMainLine() {
        return lines.get(0);
    }

    /**
     * Never removes the main line; it returns false when only that line is left.
     */
    public boolean popLine() {
        if (lines.size() == 1)return false;
        lines.remove(lines.size() - 1);
        return true;
    }

    /**
     * On the first call, notifies the callback and then pushes a LineVariation starting at the
     * current position. The push happens only when the current line has a move after its current
     * index. Otherwise the probe fails, the push is skipped, and the top line stays the same.
     */
    public boolean startVariation() {
        if (!inVariation) {
            callback.onVariationStart();
            int currentIndex = getLine().getCurrentMoveIndex();

            if (getLine().getMoves().size() > 0) {
                try {
                    getLine().getChessMoveAt(currentIndex + 1);
                    addLine(new LineVariation(getLine().getCurrentPosition(), new ArrayList<>()));
                } catch (Exception ex) {
                }
            }
            inVariation = true;
        }

        return inVariation;
    }
    /**
     * Commits through finishMove, so nothing happens unless a variation is open.
     */
    public void commitVariation() {
        finishMove(true);
    }

    public boolean isInVariation() {
        return inVariation;
    }
    /**
     * Only clears the flag and reports (false, false); the variation line is popped by advance and
     * stepBackward before they call this.
     */
    public void cancelVariation() {
        inVariation = false;
        callback.onMoveFinished(false, false);
    }

    /**
     * True when the top line's current index is its last move. An empty line at index -1 also
     * counts as at the end, since 0 - 1 = -1. Any exception gives false.
     */
    public boolean isAtEnd() {
        try {
            Line currentLine = lines.get(lines.size() - 1);
            if (currentLine.getCurrentMoveIndex() == currentLine.getMoves().size() - 1) {
                return true;
            }
        } catch (Exception ex) {

        }

        return false;
    }

    /**
     * Jumps to the last move of the top line and leaves the last-move highlight as it was.
     */
    public void goToEnd() {
        getLine().gotoPosition(getLine().getMoves().size() - 1);
        invalidate();
    }

    /**
     * Rereads the preferences on every frame, so changes made elsewhere show up on the next redraw
     * without further calls.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        String selectedPieces =  sharedPref.getString("board_pieces","standard");
        showHints = sharedPref.getBoolean("pref_showHints", true);

        if (!pieceSet.equals(selectedPieces)) {
            // Reloading uses the current squareSize, so new bitmaps match the size fixed in
            // initBoard.
            Bitmap bitmaps[] = loadPieceBitmaps(squareSize, squareHeight);


            this.whitePawn = bitmaps[0];
            this.whiteKnight = bitmaps[1];
            this.whiteBishop = bitmaps[2];
            this.whiteRook = bitmaps[3];
            this.whiteQueen = bitmaps[4];
            this.whiteKing = bitmaps[5];
            this.blackPawn = bitmaps[6];
            this.blackKnight = bitmaps[7];
            this.blackBishop = bitmaps[8];
            this.blackRook = bitmaps[9];
            this.blackQueen = bitmaps[10];
            this.blackKing = bitmaps[11];
        }

        // The theme is six hex digits prefixed with '#'. For "c26d33" the light paint is "#c26d33"
        // and opaque. The legal-light paint is "#64c26d33", with alpha 0x64 (100 of 255), and the
        // dark paint is "#96c26d33", with alpha 0x96 (150 of 255).
        String selectedBoard = sharedPref.getString("board_theme", "c26d33");
        showNotations = sharedPref.getBoolean("pref_showNotations", true);
        lightSquarePaint.setColor(Color.parseColor("#"+selectedBoard));


        legalLightSquarePaint.setColor(Color.parseColor("#64"+selectedBoard));


        if (boardRows == 2) {
            darkSquarePaint.setColor(Color.parseColor("#96"+"316c07"));
        }
        else {
            // darkSquarePaint fills a8 and the other light squares; without colored light squares
            // they stay white.
            darkSquarePaint.setColor(coloredLightSquares ? Color.parseColor("#96"+selectedBoard) : Color.WHITE);
        }

        drawBoard(canvas,squareSize);
    }

    public void setCanAcceptManualMoves(boolean canAcceptManualMoves) {
        this.canAcceptManualMoves = canAcceptManualMoves;
    }

    /**
     * Expects Integer board indices in position order; null hides all hints.
     */
    public void setLegalSquares(List list) {
        this.legalSquares = list;
    }

    /**
     * Resets the stack to this single line, dropping variations; inVariation is left unchanged.
     */
    public void setMainLine(Line mainLine) {
        lines = new ArrayList<>();
        lines.add(mainLine);
    }

    public void setPremoveText(String text) {
        premoveText  = text;
    }

    /**
     * onVariationStart fires before any line is pushed. onMoveFinished gets (committed, true) when
     * a variation is attached to its parent and (committed, false) when the variation sat on the
     * main line. It gets (false, false) on a cancel, an empty variation or a failure.
     */
    public interface BoardCallback {
        void onMoveFinished(boolean committed, boolean variationAdded);
        void onVariationStart();
    }

    /**
     * Both start at 0 until initBoard or setGame sets them to -1; -1 in sourceSquare means there
     * is no last move to draw.
     */
    public int sourceSquare;
    public int destSquare;

}
