/*
 * Turns a chess game line into either one position image or a slideshow video with optional move
 * sounds, music and commentary. onStartCommand reads the line, game, move limit and VideoOptions
 * from the intent, picks the board side and player names, then starts one worker thread. The
 * worker prepares the tmp folder, loads bitmaps, sets up paints and copies move sounds before
 * rendering. Each position becomes a numbered PNG through renderVideoFrame or renderSmallFrame;
 * createSlideshow turns the PNGs into clips and joins them, and addBackgroundAudio optionally
 * mixes audio in. FFmpeg commands run one at a time through runFFmpeg, and every stage checks the
 * shared errorMessage and stopRequested fields.
 */
package com.garlalia.chessstudio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.FileProvider;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.garlalia.common.AppUtils;
import com.garlalia.chessstudio.board.ChessMove;
import com.garlalia.chessstudio.board.ChessPosition;
import com.garlalia.chessstudio.board.Line;
import com.garlalia.chessstudio.vo.GameVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Used only as a started service, since onBind refuses binding. A start that arrives while the
 * worker is alive gets a busy broadcast instead of a second job.
 */
public class ChessStudioService extends Service {

    /**
     * Edge of the board bitmap in pixels including both margins: 724 in high resolution and 364
     * otherwise. It is also passed as x and y to the frame renderers, which place names and move
     * text right of the board and comments below it.
     */
    int boardSize;
    /**
     * Names drawn beside the board, taken from the game and replaced by "white" or "black" for the
     * opponent when anonymizing; boardTheme picks the felt background in loadBitmaps.
     */
    String whiteName, blackName, boardTheme;
    /**
     * drawCheckStatus reads this line's current position rather than the line handed to the
     * renderers, so check text only matches when the renderers are given gameLine, as the worker
     * does.
     */
    Line gameLine;
    GameVO game;
    /**
     * Built in initPaints: squarePaint fills one square colour and dimPaint the other, labelPaint
     * draws the board frame and coordinates, and arrowPaint draws the yellow last-move line.
     */
    public Paint squarePaint, labelPaint, arrowPaint, dimPaint;
    Typeface chessFont;
    /**
     * Border in pixels around the board; squareOrigin, squareCenter, drawBoard and drawCoordinates
     * all offset by it, and boardSize adds it twice.
     */
    private int margin = 2;
    /**
     * Shift applied to piece bitmaps inside a square, added in the board loop and subtracted for
     * the redrawn destination piece; nothing here sets them away from 0.
     */
    int offsetX = 0, offsetY = 0;
    /**
     * Squares of the last move, with -1 meaning none; drawBoard draws the arrow only when
     * highlightSource is at least 0. They are reset per job before the intro frame is drawn, so
     * the intro slide has no arrow.
     */
    public int highlightSource = -1, highlightDest = -1;
    SharedPreferences audioPrefs = null;
    /**
     * True draws square index 0 at the top left with rank 8 at the top; false mirrors every index
     * as 63 - index to show the board from Black's side.
     */
    public boolean whiteView = true;

    /**
     * Stream for the PNG being written; each render opens a new one on imageFile and closes it
     * after compressing.
     */
    OutputStream imageOutput = null;
    /**
     * Number of moves to render, taken from the intent; positions 1 to maxMoves each get an image
     * and a clip.
     */
    Integer maxMoves;
    /**
     * Piece bitmaps are scaled to one square (90 or 45 px) and the felt and overlay to the full
     * frame size, all in loadBitmaps.
     */
    Bitmap whitePawn, whiteKnight, whiteBishop, whiteRook, whiteQueen, whiteKing,
            blackPawn, blackKnight, blackBishop, blackRook, blackQueen, blackKing,
            feltBitmap, overlayBitmap;

    /**
     * Text paints for the frame; initPaints sets their typefaces, colours and one of two size
     * sets.
     */
    Paint nameTextPaint = new Paint();
    Paint titlePaint = new Paint(),  openingPaint = new Paint(), datePaint = new Paint();
    TextPaint commentPaint = new TextPaint();
    Paint notationPaint = new Paint(),moveTextPaint=new Paint(),checkPaint=new Paint(),imagePaint=new Paint();
    Paint headerPaint = new Paint();

    /**
     * Target of the next render; renderAllPositions and renderPosition set it before each frame
     * because the renderers write to this field rather than to a parameter.
     */
    File imageFile = null;


    /**
     * Root of the tmp work folder and the default music file; every FFmpeg input and output path
     * is built under it.
     */
    static String dataDir = "/data/data/com.garlalia.chessstudio/";
    static String defaultPrefix = "";
    public String filesDirPath;
    /**
     * Name of the finished video under filesDirPath/videos, set per job to the game code plus
     * ".mp4".
     */
    String outputName = "out.mp4";
    String imageName = "";
    /**
     * Null while the job is healthy. A failed FFmpeg step, a slideshow exception or a failed final
     * copy sets it, and its value picks the done or failed notification and the broadcast status.
     */
    String errorMessage = null;
    boolean anonymizePlayers = false;
    /**
     * Copied from options.backgroundAudio; together with commentaryAudio it decides whether
     * out.mp4 is copied straight to videos or goes through the audio mixing step.
     */
    Boolean addBackgroundAudio = true;
    /**
     * Read from options only when audio is added: videoStart sets how long the closing slide
     * lasts, and audioDuration becomes the length passed to the mixing step.
     */
    float videoStart;
    float audioDuration;

    Uri audioUri = null;
/**
 * The single job thread; while it is alive, further starts only get a busy broadcast.
 */
Thread worker=null;
/**
 * Monitor that runFFmpeg waits on and CommandCallback notifies; commandDone is the condition it
 * guards.
 */
Object lock=new Object();
boolean commandDone;
/**
 * FFmpeg wrapper fetched per job in onStartCommand; runFFmpeg blocks after each execute so
 * commands never overlap.
 */
FFmpeg ffmpeg;

    /**
     * Seconds of video before the closing slide: the line's playback time up to the last rendered
     * move, in seconds, plus 2.
     */
    float playbackEnd;
    /**
     * Frame rate of the closing slide, which stays on screen 1 / rate seconds; 0.5 gives 2 s.
     */
    float lastSlideRate = .5f;
    /**
     * Set by a stop_video intent and polled by the worker between FFmpeg steps and loop rounds; a
     * command already running is left to finish.
     */
    boolean stopRequested = false;
    //slideshow preferences
    VideoOptions options;
/**
 * When true each clip carries its move sound and the stream mappings keep audio from the clips;
 * onStartCommand turns it off when music and commentary are both on.
 */
boolean useMoveAudio = false;

    /**
     * Game code used to find commentary at filesDirPath/audio/<code>.mp4 and to name the video and
     * image outputs.
     */
    String gameCode = "";

    //move sound file names
    List moveSounds = null;
    /**
     * Fallback clip rate, 1000 / moveTime, used for the last move and for moves whose next
     * playback time is 0.
     */
    float moveSlideRate = 1;



    /**
     * Returns "" for null, the text itself when it fits, otherwise the first maxLength -
     * ellipsis.length() characters plus the ellipsis, so a cut result is exactly maxLength long.
     * Example: a 25-character name with maxLength 20 and ".." keeps 18 characters and adds "..".
     * maxLength must be at least the ellipsis length.
     */
    private String truncateWithEllipsis(String text, int maxLength, String ellipsis) {
        if (text == null) return "";
        return text.length() > maxLength
                ? text.substring(0, maxLength - ellipsis.length()) + ellipsis
                : text;
    }

/**
 * Produces the final video under filesDirPath/videos from tmp/out.mp4. It prepares a faded music
 * track, then muxes it and any commentary with the slideshow; when no audio applies it only copies
 * out.mp4 and returns. duration is in whole seconds and limits both the music input and the mix.
 * FFmpeg failures reach errorMessage through runFFmpeg, while copy failures are only printed.
 */
private void addBackgroundAudio(int duration){


    // Stream mapping for the final mux. With move audio the slideshow's own track (input 0) is
    // mixed with input 1 for as long as the first input lasts; without it the video is paired with
    // input 1's audio only.
    String mixing = "";
    if (useMoveAudio) {
        mixing = "-filter_complex [0:a][1:a]amix=inputs=2:duration=first:dropout_transition=3[a] -map 0:v -map [a] ";
    } else {
        mixing = "-map 0:v:0 -map 1:a:0 ";
    }
    // Commentary recorded for this game. When it exists and music is on, the mapping mixes music
    // (input 1) with commentary (input 2) and leaves out the slideshow's track.
    File audioFile = new File(filesDirPath+"audio/"+gameCode+".mp4");
    if(options.backgroundAudio&&options.commentaryAudio&&audioFile.exists())
     mixing = "-filter_complex [1:a][2:a]amix=inputs=2:duration=first:dropout_transition=3[a] -map 0:v -map [a] ";

        // A preference value of "select" reads music from tmp/audio; any other value uses the
        // default file under dataDir/audio.
        String audioName = getSharedPreferences("audio_preferences", MODE_PRIVATE).getString("pref_audio", "none");

        String audioFileStr = dataDir+"audio/default";
        if (audioName.equals("select")) {
            audioFileStr = dataDir+"tmp/audio";
        }

        if(stopRequested)
            return;
        showNotification(2610, true, "Adding background audio...");
        // Trims the music to duration seconds and fades it out over the last 2 s; with commentary
        // and a negative backgroundVolume, a volume filter lowering it by that many dB joins the
        // same filter chain. Example: duration 60 gives afade=out:st=58:d=2.
        if(options.backgroundAudio) {
            //prepare audio
            String extraOptions = "";
            if (options.commentaryAudio&&audioFile.exists()&&options.backgroundVolume<0) {
                extraOptions = "," + "volume=" + options.backgroundVolume + "dB ";
            } else {
                extraOptions = " ";
            }
            String audioCommand = "-t "+duration+" -i " + audioFileStr + " -filter:a afade=out:st=" + (duration - 2) + ":d=2" + extraOptions + dataDir+"tmp/audio0.mp3 ";
            System.out.println("//////// "+audioCommand);
            if(!stopRequested)
                runFFmpeg(audioCommand, "adding background audio");

        }

        String command = "";
    // Music without commentary: the inputs are the slideshow and the faded music.
    if(options.backgroundAudio&&!(options.commentaryAudio&&audioFile.exists())) {
        command = "-i "+dataDir+"tmp/out.mp4 -t "+duration+" -i "+dataDir+"tmp/audio0.mp3 " + mixing + "-preset:v ultrafast -y -strict experimental "+dataDir+"tmp/outaudio.mp4";
    }
    else if(options.commentaryAudio){
        if(audioFile.exists()) {
            command = "-i " + dataDir+"tmp/out.mp4 ";
            if (options.backgroundAudio)
                command += "-t " + duration + " -i " + dataDir+"tmp/audio0.mp3 ";
            command += "-i " + dataDir+"tmp/comentary.mp4 " + mixing + "-preset:v ultrafast -y -strict experimental "+dataDir+"tmp/outaudio.mp4";
            try {
                AppUtils.copy(new FileInputStream(new File(filesDirPath + "audio/" + gameCode + ".mp4")), new FileOutputStream(new File(dataDir+"tmp/comentary.mp4")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
else{
            try {
                AppUtils.copy(new FileInputStream(new File(dataDir+"tmp/out.mp4")), new FileOutputStream(new File(filesDirPath + "videos/" + outputName)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
    }

    else {
        try {
            AppUtils.copy(new FileInputStream(new File(dataDir+"tmp/out.mp4")), new FileOutputStream(new File(filesDirPath + "videos/" + outputName)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }


    if(!stopRequested)
        runFFmpeg(command, "adding background audio");

// The mixed output becomes the final video; when the mux produced nothing, this copy throws and is
// only printed, and errorMessage keeps whatever runFFmpeg set.
try {
    AppUtils.copy(new FileInputStream(new File(dataDir + "tmp/outaudio.mp4")), new FileOutputStream(new File(filesDirPath + "videos/" + outputName)));
}catch (Exception e){
    System.out.println("///////// "+e.getMessage());
    e.printStackTrace(); }

}

 /**
  * Draws the bitmap for a piece letter with its top left at (x, y): uppercase K Q R B N P are
  * white and lowercase are black. '-' and any other character draw nothing. loadBitmaps must have
  * run first.
  */
 private void drawPiece(Canvas c, char piece, float x, float y) {

        if (piece == '-')
            return;

        Bitmap piece2draw = null;
        Paint mPaint = new Paint();
        switch (piece) {
            case 'K':
                piece2draw = whiteKing;
                break;
            case 'Q':
                piece2draw = whiteQueen;
                break;
            case 'R':
                piece2draw = whiteRook;
                break;
            case 'B':
                piece2draw = whiteBishop;
                break;
            case 'N':
                piece2draw = whiteKnight;
                break;
            case 'P':
                piece2draw = whitePawn;
                break;
            case 'k':
                piece2draw = blackKing;
                break;
            case 'q':
                piece2draw = blackQueen;
                break;
            case 'r':
                piece2draw = blackRook;
                break;
            case 'b':
                piece2draw = blackBishop;
                break;
            case 'n':
                piece2draw = blackKnight;
                break;
            case 'p':
                piece2draw = blackPawn;
                break;
            default:
                return;
        }
        c.drawBitmap(piece2draw, x, y, mPaint);

    }
    //**********************************************
    private void createSlideshow(Line line) {
        // Builds tmp/out.mp4 from the PNGs. Each image becomes a 30 fps H.264 clip whose length is
        // 1 / input frame rate, since one image read at rate r lasts 1/r seconds. Each clip is
        // remuxed to MPEG-TS, and all are joined in order from v0.ts to v(maxMoves+1).ts.
        String command = "";
        if(stopRequested)
            return;
        // With move audio the clips carry sound, so the vs* files are remuxed and audio stream
        // 0:a:0 is kept; otherwise only video is mapped from the v* files.
        String mixing = "";
        if (useMoveAudio) {
            mixing = " -map 0:v:0 -map 0:a:0 ";
        } else {
            mixing = " -map 0:v:0 ";
        }
        String vs = useMoveAudio ? "vs" : "v";

        String msmp = "" + (options.moveTime / 1000);
        showNotification(2610, true, "Creating slideshow...");
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {});
        } catch (FFmpegNotSupportedException | LinkageError e) { // no ffmpeg for this device: the commands below fail
        }
        try {
            //generate silent audio
            String audioCommand = "-f lavfi -i anullsrc=channel_layout=mono -t " + (int) (gameLine.getMaxPlaybackTime(options.moveTime) / 1000) + " " + dataDir+"tmp/silence.mp3";
            if (!stopRequested) {
                runFFmpeg(audioCommand, "create silence");
            }
            List<ChessMove> moves = line.getMoves();

            String fileName = dataDir+"tmp/img0.png";
            // The intro slide lasts the first move's playback time plus 2 s. Example: 1000 ms
            // gives 1000 / 3000 = 0.333 slides/s, so 3 s on screen. An empty move list throws here
            // and ends in the catch.
            float slideRate = 1000f / ((int) moves.get(0).getPlayBackTime() + 2000);
            String conversionCommand = "-framerate " + slideRate + " -i " + fileName + " -c:v libx264 -r 30 -preset:v ultrafast -pix_fmt yuv420p "+dataDir+"tmp/v0.mp4";
            if (!stopRequested) {
                runFFmpeg(conversionCommand, "creating slideshow");
            }

            // Gives the intro a silent audio track so it can be joined with move clips that carry
            // sound.
            conversionCommand = "-i "+dataDir+"tmp/v0.mp4 -f lavfi -i anullsrc=channel_layout=mono -shortest -c:v copy -c:a aac "+dataDir+"tmp/vs0.mp4";
            if (!stopRequested && useMoveAudio) {
                runFFmpeg(conversionCommand, "creating slideshow");
            }
            // Remuxes to MPEG-TS with the Annex B bitstream filter, the form the final concat
            // joins with stream copy.
            conversionCommand="-i "+dataDir+"tmp/"+vs+"0.mp4 -c copy -bsf:v h264_mp4toannexb"+mixing+"-f mpegts "+dataDir+"tmp/v0.ts";
            if (!stopRequested) {
            runFFmpeg(conversionCommand, "creating slideshow");
        }
            // Slide i+1 shows the position after move i. Its rate comes from the next move's
            // playback time as 1000 / ms, so 500 ms gives 2 slides/s, or 0.5 s on screen. A next
            // time of 0, or the last move, falls back to moveSlideRate.
            for (int i = 0; i < maxMoves&&!stopRequested; i++) {

                float frameRate=moveSlideRate;
                if (i == line.getMoves().size() - 1)
                    frameRate=moveSlideRate;
                else
                    frameRate=line.getMoves().get(i+1).getPlayBackTime()==0?moveSlideRate:1000f/line.getMoves().get(i+1).getPlayBackTime();
                // Image i+1 was written by renderPosition for move index i.
                fileName = dataDir+"tmp/img" + (i + 1) + ".png";
                //prepare move audio
                new File(dataDir+"tmp/cmove.mp3").delete();
                // Move sound followed by the silence, so the audio is at least as long as the
                // clip; moveSounds needs an entry for each index below maxMoves.
                conversionCommand ="-i concat:"+dataDir+"tmp/"+moveSounds.get(i)+"|"+dataDir+"tmp/silence.mp3 -codec copy "+dataDir+"tmp/cmove.mp3";
                runFFmpeg(conversionCommand, "creating slideshow");
                //convert position image to video
                conversionCommand ="-framerate " + (frameRate) + " -i " + fileName + " -c:v libx264 -r 30 -preset:v ultrafast -pix_fmt yuv420p "+dataDir+"tmp/v"+(i+1)+".mp4";
                    runFFmpeg(conversionCommand, "creating slideshow");
                // -shortest cuts the padded move sound down to the clip length.
                conversionCommand="-i "+dataDir+"tmp/v"+(i+1)+".mp4 -i "+dataDir+"tmp/cmove.mp3 -map 0:v:0 -map 1:a:0 -preset:v ultrafast -y -strict experimental -shortest "+dataDir+"tmp/vs"+(i+1)+".mp4";
                    if (!stopRequested&&useMoveAudio) {
                    runFFmpeg(conversionCommand, "adding audio to move");
                }
                conversionCommand="-i "+dataDir+"tmp/"+vs+(i+1)+".mp4 -c copy -bsf:v h264_mp4toannexb"+mixing+"-f mpegts "+dataDir+"tmp/v"+(i+1)+".ts";
                if (!stopRequested) {
                    runFFmpeg(conversionCommand, "creating slideshow");
                }


            }
            // The closing slide reuses img<maxMoves>, the last move's picture, at lastSlideRate
            // and becomes clip number maxMoves + 1.
            fileName = dataDir+"tmp/img" + maxMoves + ".png";
            conversionCommand = "-framerate " + lastSlideRate + " -i " + fileName + " -c:v libx264 -r 30 -preset:v ultrafast -pix_fmt yuv420p "+dataDir+"tmp/v" + (maxMoves + 1) + ".mp4";
            if (!stopRequested) {
                runFFmpeg(conversionCommand, "creating slideshow");
            }
            conversionCommand="-i "+dataDir+"tmp/v"+(maxMoves+1)+".mp4 -f lavfi -i anullsrc=channel_layout=mono -shortest -c:v copy -c:a aac "+dataDir+"tmp/vs"+(maxMoves+1)+".mp4";
            if (!stopRequested&&useMoveAudio) {
                runFFmpeg(conversionCommand, "creating slideshow");
            }
            conversionCommand="-i "+dataDir+"tmp/"+vs+(maxMoves+1)+".mp4 -c copy -bsf:v h264_mp4toannexb"+mixing+"-f mpegts "+dataDir+"tmp/v"+(maxMoves+1)+".ts";
            if (!stopRequested) {
                runFFmpeg(conversionCommand, "creating slideshow");
            }
            // List for the concat demuxer: v0.ts, then v1.ts to v(maxMoves+1).ts, which is
            // maxMoves + 2 entries; the order here is the play order.
            FileWriter fileWriter = new FileWriter(dataDir+"tmp/list.txt");
            fileWriter.write("file \'"+dataDir+"tmp/v0.ts\'\r\n");
            for (int i = 0; i <= maxMoves; i++) {
                String fileStr = "file \'"+dataDir+"tmp/v" + (i + 1) + ".ts\'";


                fileWriter.write(fileStr + "\r\n");
                System.out.println(fileStr + "\r\n");
            }

            fileWriter.flush();
            fileWriter.close();
            // -safe 0 permits the absolute paths in list.txt, and aac_adtstoasc converts the TS
            // audio back to the form MP4 stores.
            command = "-f concat -safe 0 -i "+dataDir+"tmp/list.txt -c copy"+mixing+"-bsf:a aac_adtstoasc "+dataDir+"tmp/out.mp4";
            if (!stopRequested)
                runFFmpeg(command, "creating slideshow");


        } catch (Exception e) {
            errorMessage = "Failed to generate slideshow";
            e.printStackTrace();
        }
        return;

    }








    //*****************


private void renderVideoFrame(Line line,GameVO gv,int x,int y,boolean renderComment)throws IOException {

        // High-resolution frame of 1440x960: a 724 px board (eight 90 px squares plus margins)
        // below a 118 px title bar, names and notation to its right, and move text and comment
        // below. x and y both arrive as boardSize and place everything relative to the board.
        Bitmap board=Bitmap.createBitmap(724,724, Bitmap.Config.RGB_565);

    Bitmap middleImage=Bitmap.createBitmap(1440,960, Bitmap.Config.RGB_565);
    ChessMove m;
    Canvas c=new Canvas();
    c.setBitmap(board);

    //highlight last move on the board
    if(renderComment&&line.getCurrentChessMove()!=null){
   highlightSource=line.getCurrentChessMove().getSourceSquare();
highlightDest=line.getCurrentChessMove().getDestSquare();
    }
        // Fills the 724 px bitmap: 8 * 90 plus two margins.
        drawBoard(c,90,line);

        String middleTitle;
        Canvas c1=new Canvas();
        c1.setBitmap(middleImage);
        // dimPaint first, then the felt and, for videos, the overlay on top; both were scaled to
        // the frame in loadBitmaps.
        c1.drawRect(0,0,1440,960,dimPaint);
        c1.drawBitmap(feltBitmap,0,0,imagePaint);
        if(options.createVideo)
        c1.drawBitmap(overlayBitmap,0,0,imagePaint);

        //draw title background
    int titleHeight=118;
    c1.drawRect(0,0,1440,titleHeight,headerPaint);

        // Approximate centring: half the title length times 24 px is taken left of the midpoint
        // 720, so a 30-character title starts at 720 - 15 * 24 = 360.
        middleTitle=joinVenueEvent(gv.getVenu(),gv.getEvent());
        int len=middleTitle.length()/2;
        c1.drawText(middleTitle,720-len*24,50,titlePaint);

        c1.drawText(gv.getOpening()==null?"":gv.getOpening(),10,94,openingPaint);

        c1.drawText(gv.getDateTimeStr()==null?"":gv.getDateTimeStr(),1200,94,datePaint);
    c1.drawBitmap(board,0,titleHeight+1,imagePaint);

    //draw names and notations
    if(whiteView) {
       c1.drawText(truncateWithEllipsis(blackName,20,".."), x+margin, titleHeight+margin+6*12, nameTextPaint);
       notationPaint.setColor(getResources().getColor(R.color.material));
       c1.drawText(line.getCurrentPosition().getBlackMI().toLowerCase(), x + margin, titleHeight + margin + 6 * 12 + 23 * 4, notationPaint);
       notationPaint.setColor(Color.BLACK);
       c1.drawText(line.getCurrentPosition().getWhiteMI().toLowerCase(), x + margin, y + titleHeight - 20 * 4, notationPaint);
       c1.drawText(truncateWithEllipsis(whiteName,20,".."), x + margin, y + titleHeight - 20, nameTextPaint);
   }
    else{
        c1.drawText(truncateWithEllipsis(whiteName,20,".."), x+margin, titleHeight+margin+6*12, nameTextPaint);
        notationPaint.setColor(Color.BLACK);
        c1.drawText(line.getCurrentPosition().getWhiteMI().toLowerCase(), x+margin, titleHeight+margin+6*12+23*4, notationPaint);
        notationPaint.setColor(getResources().getColor(R.color.material));
        c1.drawText(line.getCurrentPosition().getBlackMI().toLowerCase(), x+margin, y+titleHeight-20*4, notationPaint);
        c1.drawText(truncateWithEllipsis(blackName,20,".."), x+margin, y+titleHeight-20, nameTextPaint);

    }

    // Darkens the strip from titleHeight + boardSize + margin (844) to the bottom, where the
    // comment is drawn.
    c1.drawRect(0,titleHeight+x+margin,1440,960,headerPaint);



    String lineText="";

        StaticLayout textLayout=null;

        // A move frame shows "n. move", or "n. .. move" for Black, plus check status and the move
        // comment; the intro frame shows the line's own comment. Comments are cut to 325
        // characters and wrapped to the frame width by StaticLayout.
        if(renderComment)
        {m=line.getCurrentChessMove();
            if(m!=null){
            lineText=m.getMoveIndex()+". ";
            if(!m.isWhiteMove())
            {
                lineText+=".. ";
            }
            lineText+=m.toMediumForm();
            // Move text sits right of the board at half its height below the title: (2 + 724) / 2
            // + 118 = 481.
            c1.drawText(lineText,y+margin+2,(margin+y)/2+titleHeight,moveTextPaint);
            drawCheckStatus(c1);
            lineText="";
            lineText=truncateWithEllipsis(m.getComment(),325,"...");
            textLayout= new StaticLayout(lineText, commentPaint, 1440, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            }
        }
        else{
            lineText=truncateWithEllipsis(line.getComment(),325,"...");
            textLayout= new StaticLayout(lineText, commentPaint, 1440, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        }

    // StaticLayout draws at the origin, so the canvas is moved to the comment strip's top left,
    // indented 10 px.
    c1.translate(10,titleHeight+margin+y);

    if(textLayout!=null)
    textLayout.draw(c1);
    // Writes to whatever imageFile the caller set; PNG is lossless, so the quality value has no
    // effect.
    imageOutput = new FileOutputStream(imageFile);
        middleImage.compress(Bitmap.CompressFormat.PNG, 100, imageOutput);
        imageOutput.flush();
        imageOutput.close();
    }//end method


    /**
     * Same layout as renderVideoFrame at half scale: a 720x480 frame, a 364 px board of 45 px
     * squares, a 58 px title bar and halved text offsets. The comment is translated and drawn
     * inside each branch, so a move frame without a current move gets no comment.
     */
    private void renderSmallFrame(Line line,GameVO gv,int x,int y,boolean renderComment)throws IOException {

        Bitmap board=Bitmap.createBitmap(364,364, Bitmap.Config.RGB_565);

        Bitmap middleImage=Bitmap.createBitmap(720,480, Bitmap.Config.RGB_565);
        ChessMove m;
        Canvas c=new Canvas();
        c.setBitmap(board);

        //highlight last move on the board
        if(renderComment){
            // getCurrentChessMove can be null; the exception is caught and the highlight fields
            // keep their earlier values.
            try{
               highlightSource=line.getCurrentChessMove().getSourceSquare();
                highlightDest=line.getCurrentChessMove().getDestSquare();
            }catch (Exception en){

            }

        }
        drawBoard(c,45,line);

        String middleTitle;
        Canvas c1=new Canvas();
        c1.setBitmap(middleImage);
        c1.drawRect(0,0,720,480,dimPaint);
        c1.drawBitmap(feltBitmap,0,0,imagePaint);
        if(options.createVideo)
        c1.drawBitmap(overlayBitmap,0,0,imagePaint);

        //draw title background
        int titleHeight=58;
        c1.drawRect(0,0,720,titleHeight,headerPaint);

        middleTitle=joinVenueEvent(gv.getVenu(),gv.getEvent());
        int len=middleTitle.length()/2;
        // Title centring uses 12 px per character on half the title length around x = 360, half of
        // the large frame's values.
        c1.drawText(middleTitle,360-len*12,26,titlePaint);

        c1.drawText(gv.getOpening()==null?"":gv.getOpening(),10,48,openingPaint);

        c1.drawText(gv.getDateTimeStr()==null?"":gv.getDateTimeStr(),575,48,datePaint);
        c1.drawBitmap(board,0,titleHeight+1,imagePaint);

        //draw names and notations
        if(whiteView) {
            c1.drawText(truncateWithEllipsis(blackName,20,".."), x+margin, titleHeight+margin+3*12, nameTextPaint);
            notationPaint.setColor(getResources().getColor(R.color.material));
            c1.drawText(line.getCurrentPosition().getBlackMI().toLowerCase(), x + margin, titleHeight + margin + 3 * 12 + 23 * 2, notationPaint);
            notationPaint.setColor(Color.BLACK);
            c1.drawText(line.getCurrentPosition().getWhiteMI().toLowerCase(), x + margin, y + titleHeight - 55, notationPaint);
            c1.drawText(truncateWithEllipsis(whiteName,20,".."), x + margin, y + titleHeight - 10, nameTextPaint);
        }
        else{
            c1.drawText(truncateWithEllipsis(whiteName,20,".."), x+margin, titleHeight+margin+3*12, nameTextPaint);
            notationPaint.setColor(Color.BLACK);
            c1.drawText(line.getCurrentPosition().getWhiteMI().toLowerCase(), x+margin, titleHeight+margin+3*12+23*2, notationPaint);
            notationPaint.setColor(getResources().getColor(R.color.material));
            c1.drawText(line.getCurrentPosition().getBlackMI().toLowerCase(), x+margin, y+titleHeight-55, notationPaint);
            c1.drawText(truncateWithEllipsis(blackName,20,".."), x+margin, y+titleHeight-10, nameTextPaint);

        }

        // Strip below the board, from 58 + 364 + 2 = 424 down to 480.
        c1.drawRect(0,titleHeight+x+margin,720,480,headerPaint);



        String lineText="";

        StaticLayout textLayout;

        if(renderComment)
        {
            m=line.getCurrentChessMove();
            //check if move is not null
            if(m!=null) {
                lineText = m.getMoveIndex() + ". ";
                if (!m.isWhiteMove()) {
                    lineText += ".. ";
                }
                lineText += m.toMediumForm();
                c1.drawText(lineText, y + margin + 2, (margin + y) / 2 + titleHeight, moveTextPaint);
                drawCheckStatus(c1);
                lineText = "";
                lineText = truncateWithEllipsis(m.getComment(), 325, "...");
                textLayout = new StaticLayout(lineText, commentPaint, 700, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                c1.translate(10, titleHeight + margin + y);
                textLayout.draw(c1);
            }
            }
        else{
            lineText=truncateWithEllipsis(line.getComment(),325,"...");
            textLayout= new StaticLayout(lineText, commentPaint, 700, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            c1.translate(10,titleHeight+margin+y);
            textLayout.draw(c1);

        }

        imageOutput = new FileOutputStream(imageFile);
        middleImage.compress(Bitmap.CompressFormat.PNG, 100, imageOutput);
        imageOutput.flush();
        imageOutput.close();
    }

    //******************
    private void deleteFilesWithSuffix(File dir, final String suffix) {
        // Deletes the direct children of dir whose names end in suffix; used to clear the work
        // folder around each job.
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(suffix);
            }
        });

        for (File file : files) {
            file.delete();
        }
    }
    /**
     * Copies until read returns no bytes, flushes, then closes only the input; the caller owns and
     * closes the output.
     */
    private void copyStream(InputStream iStream, OutputStream ofStream) throws IOException {
        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = iStream.read(buf)) > 0) {
            ofStream.write(buf, 0, len);
        }//end while

        ofStream.flush();
        iStream.close();
    }


    /**
     * Writes img0.png for the start of the line with the line comment, then img1 to img<maxMoves>.
     * It fills moveSounds with one sound per rendered move: checkmate when the side to move is in
     * check and has no legal moves, check when in check, take when the move text has an 'x' after
     * its first character, and move otherwise.
     */
    public void renderAllPositions(Line line,GameVO gv)
            throws IOException {
            // Passing false makes this notification the service's foreground notification for the
            // rest of the job.
            showNotification(2610, false, "Creating Positions Images...");
        imageFile = new File(dataDir+"tmp", "img0.png");
        line.gotoPosition(-1);
        // A fresh list per job; createSlideshow reads entry i for move clip i + 1.
        moveSounds = new ArrayList<>();
        //draw position image
        if(options.highResolution)
            renderVideoFrame(line, gv, boardSize, boardSize, false);
        else
            renderSmallFrame(line, gv, boardSize, boardSize, false);


        for (int i = 0; i < maxMoves&&!stopRequested; i++) {

            //draw position image
renderPosition(line,gv,i,boardSize);
            //check for move sound
            if(line.getCurrentPosition().isBlackInCheck()||line.getCurrentPosition().isWhiteInCheck())
            {
                // The side to move is the side in check, so its having no legal moves means mate.
                if (line.getCurrentPosition().isWhitesMove() ? !line.getCurrentPosition().doesWhiteHaveLegalMoves(line.getCurrentMove()) : !line.getCurrentPosition().doesBlackHaveLegalMoves(line.getCurrentMove()))
                    moveSounds.add("checkmate.mp3");
                else
                    moveSounds.add("check.mp3");
                }
            else{
                ChessMove mo=line.getCurrentChessMove();

                if(mo==null)
                    continue;
           // indexOf > 0 catches captures in medium form: "Nxf3" has 'x' at index 1 and plays
           // take.mp3.
           if(mo.toMediumForm().indexOf('x')>0)
               moveSounds.add("take.mp3");
           else
               moveSounds.add("move.mp3");
            }//end else

        }//end for

    }//end method
/**
 * Moves the line to move index i and renders that frame with move text into img(i+1).png; both the
 * image path and renderAllPositions use it, so image numbers match slide numbers.
 */
public void renderPosition(Line line,GameVO gv,int i,int boardSize) throws IOException {
    //draw position image
        imageFile = new File(dataDir+"tmp", "img" + (i + 1) + ".png");
        line.gotoPosition(i);
        if(options.highResolution)
            renderVideoFrame(line, gv, boardSize, boardSize, true);
        else
            renderSmallFrame(line, gv, boardSize, boardSize, true);
}



//***************************************************************************



    public Point squareOrigin(int square, int cellSize) {
        // Black view mirrors the index (square becomes 63 - square, so 0 maps to 63). Example:
        // square = 10 and cellSize 90 give row 1, col 2, origin (182, 92).
        if(!whiteView) {
            square = square - 63;
            square = Math.abs(square);
        }
        // row counts down from the top of the drawn board and col across from the left.
        int row = square / 8;
        int col = square % 8;
        int xoffset = margin +  (cellSize * col);
        int yoffset = margin + (cellSize * row );
        return new Point(xoffset, yoffset);
    }



    /**
     * Decodes the 12 piece images for options.pieceSet ("standard", "classic", else a third set)
     * in the order white pawn, knight, bishop, rook, queen, king, then Black the same, which
     * loadBitmaps relies on. Each is scaled to squareWidth x squareHeight without filtering.
     */
    public Bitmap[] loadPieceBitmaps(int squareWidth, int squareHeight) {
        Bitmap[] rv = new Bitmap[12];
        if (options.pieceSet.equals("standard")) {
            rv[0] = BitmapFactory.decodeResource(getResources(), R.drawable.wpawn);
            rv[1] = BitmapFactory.decodeResource(getResources(), R.drawable.wknight);
            rv[2] = BitmapFactory.decodeResource(getResources(), R.drawable.wbishop);
            rv[3] = BitmapFactory.decodeResource(getResources(), R.drawable.wrook);
            rv[4] = BitmapFactory.decodeResource(getResources(), R.drawable.wqueen);
            rv[5]= BitmapFactory.decodeResource(getResources(), R.drawable.wking);

            rv[6]= BitmapFactory.decodeResource(getResources(), R.drawable.bpawn);
            rv[7]= BitmapFactory.decodeResource(getResources(), R.drawable.bknight);
            rv[8]= BitmapFactory.decodeResource(getResources(), R.drawable.bbishop);
            rv[9]= BitmapFactory.decodeResource(getResources(), R.drawable.brook);
            rv[10]= BitmapFactory.decodeResource(getResources(), R.drawable.bqueen);
            rv[11]=  BitmapFactory.decodeResource(getResources(), R.drawable.bking);

        }
        else if(options.pieceSet.equals("classic")) {
            rv[0] = BitmapFactory.decodeResource(getResources(), R.drawable.cwpawn);
            rv[1] = BitmapFactory.decodeResource(getResources(), R.drawable.cwknight);
            rv[2] = BitmapFactory.decodeResource(getResources(), R.drawable.cwbishop);
            rv[3] = BitmapFactory.decodeResource(getResources(), R.drawable.cwrook);
            rv[4] = BitmapFactory.decodeResource(getResources(), R.drawable.cwqueen);
            rv[5] = BitmapFactory.decodeResource(getResources(), R.drawable.cwking);

            rv[6] = BitmapFactory.decodeResource(getResources(), R.drawable.cbpawn);
            rv[7] = BitmapFactory.decodeResource(getResources(), R.drawable.cbknight);
            rv[8] = BitmapFactory.decodeResource(getResources(), R.drawable.cbbishop);
            rv[9] = BitmapFactory.decodeResource(getResources(), R.drawable.cbrook);
            rv[10] = BitmapFactory.decodeResource(getResources(), R.drawable.cbqueen);
            rv[11] = BitmapFactory.decodeResource(getResources(), R.drawable.cbking);
        }
        else {
            rv[0] = BitmapFactory.decodeResource(getResources(), R.drawable.fwpawn);
            rv[1] = BitmapFactory.decodeResource(getResources(), R.drawable.fwknight);
            rv[2] = BitmapFactory.decodeResource(getResources(), R.drawable.fwbishop);
            rv[3] = BitmapFactory.decodeResource(getResources(), R.drawable.fwrook);
            rv[4] = BitmapFactory.decodeResource(getResources(), R.drawable.fwqueen);
            rv[5] = BitmapFactory.decodeResource(getResources(), R.drawable.fwking);

            rv[6] = BitmapFactory.decodeResource(getResources(), R.drawable.fbpawn);
            rv[7] = BitmapFactory.decodeResource(getResources(), R.drawable.fbknight);
            rv[8] = BitmapFactory.decodeResource(getResources(), R.drawable.fbbishop);
            rv[9] = BitmapFactory.decodeResource(getResources(), R.drawable.fbrook);
            rv[10] = BitmapFactory.decodeResource(getResources(), R.drawable.fbqueen);
            rv[11] = BitmapFactory.decodeResource(getResources(), R.drawable.fbking);

        }
        for (int i = 0; i < rv.length; i++) {
            rv[i]=Bitmap.createScaledBitmap(rv[i],squareWidth,squareHeight,false);
        }

        return rv;
    }
//********************************************************************
// Copies the move sound mp3 files from the assets to the tmp folder.
public void copyAudioAssets() {
    // Each sound keeps its own name in tmp, which the moveSounds entries refer to, so
    // prepareDirectories must have created tmp first. An exception stops the remaining copies and
    // is only printed.
    AssetManager assetManager = getAssets();
    OutputStream out = null;

    try {
        InputStream in = assetManager.open("audio/move.mp3");
        if (in != null) {

            File copiedFile = new File(dataDir+"tmp/", "move.mp3");
            out = new FileOutputStream(copiedFile);
            copyStream(in, out);
        }

        in = assetManager.open("audio/take.mp3");
        if (in != null) {

            File copiedFile = new File(dataDir+"tmp/", "take.mp3");
            out = new FileOutputStream(copiedFile);
            copyStream(in, out);
        }
        in = assetManager.open("audio/check.mp3");
        if (in != null) {

            File copiedFile = new File(dataDir+"tmp/", "check.mp3");
            out = new FileOutputStream(copiedFile);
            copyStream(in, out);
        }
        in = assetManager.open("audio/checkmate.mp3");
        if (in != null) {

            File copiedFile = new File(dataDir+"tmp/", "checkmate.mp3");
            out = new FileOutputStream(copiedFile);
            copyStream(in, out);
        }
    } catch (Exception e) {
        e.printStackTrace();
    } finally {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                // NOOP
            }
        }
    }
}

 /**
  * Shorthand for a progress notification that is not pinned as ongoing.
  */
 public void showNotification(int id,boolean cancellable,String text) {
        showProgressNotification(id, cancellable, text, false);

    }
/**
 * Binding is not offered; the service only works through start intents.
 */
@Override
public IBinder onBind(Intent intent) {
    throw new UnsupportedOperationException("Not Supported yet");
}

/**
 * Builds an indeterminate progress notification whose Stop action starts StudioRelayService with a
 * stop_video intent. With cancellable true it is only posted; with false the service also goes
 * foreground with it.
 */
public void showProgressNotification(int id,boolean cancellable,String text,boolean ongoing){
    Intent notificationIntent = new Intent(this, StudioRelayService.class);
    notificationIntent.setAction("stop_video");
    PendingIntent pendingIntent = PendingIntent.getService(this, 0,
            notificationIntent, 0);

    String CHANNEL_ID="notification_channel_location";
    AppUtils.createNotificationChannel(this);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.chess_studio_s)
            .setContentTitle("Chess Studio")
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .addAction(R.drawable.close,"Stop",pendingIntent)
        .setContentText(text).setOngoing(ongoing).setProgress(0,0,true);
    NotificationManager m=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // Both paths use the same id, so later progress texts replace the text of the foreground
    // notification.
    if(cancellable)
        m.notify(id,builder.build());
    else
        startForeground(id,builder.build());

}
/**
 * Both outcomes mark the command done and wake runFFmpeg. Only a failure sets errorMessage, which
 * the later steps check.
 */
private class CommandCallback extends ExecuteBinaryResponseHandler {
    /**
     * Label used in errorMessage as "Failed while <stage>".
     */
    String stage="";


    public CommandCallback(String stage){
        this.stage=stage;
    }

    /**
     * errorMessage is set before the waiter is woken, so the worker sees the failure as soon as
     * runFFmpeg returns.
     */
    @Override
    public void onFailure(String s) {
        System.out.println("FFmpeg failed with "+s);
        errorMessage="Failed while "+stage;
        synchronized (lock) {
            commandDone=true;
            lock.notifyAll();
        }
    }

    @Override
    public void onSuccess(String s) {

        System.out.println(stage+" stage done");
        synchronized (lock) {
            commandDone=true;
            lock.notifyAll();
        }
    }
}

// Runs an FFmpeg command and blocks until the callback reports completion.
private void runFFmpeg(String command,String stage){
        // Reset before execute so that a callback arriving early still leaves it true, and the
        // wait below then passes at once.
        commandDone=false;
        try {
            // Arguments come from splitting on single spaces, so no path or value in a command may
            // contain a space.
            ffmpeg.execute(command.split(" "), new CommandCallback(stage));
        } catch (FFmpegCommandAlreadyRunningException e) {
            errorMessage="Failed while "+stage+" - already running";
            commandDone=true;
        }catch (Exception e){
            errorMessage="Failed while "+stage;
            commandDone=true;
            e.printStackTrace();
        }

// The worker thread parks here until CommandCallback marks the command done, so FFmpeg steps run
// strictly one after another; a command that did not start is not waited for.
synchronized (lock) {
    try{
            // Loops to survive spurious wakeups; an interrupt ends the wait early and is ignored.
            while(!commandDone)
                lock.wait();
    }catch (Exception e){}
        }
    }



    /**
     * Returns "venue - event", or only the non-blank one; when the venue is blank the event is
     * returned as given, even if it is blank or null.
     */
    private String joinVenueEvent(String venu,String event){
    if(venu==null||venu.toString().trim().equals(""))
    {
        return event;
    }else  if(event==null||event.toString().trim().equals("")) {
        return venu;
    }
    return venu+" - "+event;
    }

    /**
     * Posts the closing notification. Unless stopped, it adds a View action that opens the video
     * through the app's FileProvider authority (package name plus ".provider") with read
     * permission granted, only on API 24 and later.
     */
    private void notifyVideoDone(){


        String contentText = stopRequested ? "Video creation stopped by user" : "Done creating Video.";
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

        File file =null;

            AppUtils.createNotificationChannel(this);
            file = new File(filesDirPath+"videos/"+outputName);
            intent.setDataAndType(FileProvider.getUriForFile(ChessStudioService.this, getApplicationContext().getPackageName()+".provider", file), "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(intent);

        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notification_channel_location")
                .setSmallIcon(R.drawable.chess_studio_s)
                .setContentTitle("Chess Studio")
                .setContentText(contentText)
                .setOngoing(true);
        if(!stopRequested) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(""))
                        .addAction(R.drawable.chess_studio_s, "View", pendingIntent);
            } else {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(""));
            }
        }
        NotificationManager m=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        m.notify(2611,notification);


    }

    /**
     * Shows errorMessage as the text, replaced by a stop message when the user asked to stop,
     * under an id separate from the progress and done notifications.
     */
    private void notifyVideoFailed(){
        String CHANNEL_ID="notification_channel_location";
        AppUtils.createNotificationChannel(this);
        if(stopRequested)
            errorMessage="Video creation stopped by user";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.chess_studio_s)
                .setContentTitle("Chess Studio")
                .setContentText(errorMessage)
                .setOngoing(true);
        NotificationManager m=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        m.notify(2612,notification);

    }

    /**
     * Sets up every paint from options. options.boardColor must be six hex digits, since it is
     * prefixed with "#" for one square colour and "#96" for the other to form valid colour
     * strings. Fonts come from assets, and high-resolution text sizes are exactly double the small
     * ones. Must run before any render.
     */
    private void initPaints(){
        String boardColor=options.boardColor;
        squarePaint = new Paint();
        squarePaint.setColor(Color.parseColor("#"+boardColor));
        dimPaint = new Paint();
        dimPaint.setColor(Color.parseColor("#96"+boardColor));
        chessFont = Typeface.createFromAsset(this.getAssets(), "fonts/ChessAlphaDiagram.otf");
        Typeface figurineFont = Typeface.createFromAsset(this.getAssets(), "fonts/FIG-TN-1.otf");
        Typeface timerFont = Typeface.createFromAsset(this.getAssets(), "fonts/LiberationSerif-Bold.ttf");

        labelPaint = new Paint();
        labelPaint.setColor(Color.BLACK);
        if(options.highResolution) {
            labelPaint.setTypeface(timerFont);
            labelPaint.setTextSize(24);
        }
        else
       labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        arrowPaint = new Paint();
        arrowPaint.setColor(Color.YELLOW);
        arrowPaint.setStrokeWidth(5f);
        // Semi-transparent black, so the felt shows through the title bar and comment strip.
        headerPaint.setColor(Color.parseColor("#80000000"));
        nameTextPaint.setTypeface(timerFont);
        nameTextPaint.setColor(Color.WHITE);
        titlePaint.setTypeface(timerFont);
        titlePaint.setColor(Color.WHITE);
        openingPaint.setTypeface(timerFont);
        openingPaint.setColor(Color.WHITE);
        datePaint.setTypeface(timerFont);
        datePaint.setColor(Color.WHITE);
        commentPaint.setColor(Color.WHITE);
        commentPaint.setTextAlign(Paint.Align.LEFT);

        notationPaint.setTypeface(chessFont);
        moveTextPaint.setTypeface(figurineFont);
        moveTextPaint.setColor(Color.YELLOW);
        checkPaint.setTypeface(timerFont);
        checkPaint.setColor(Color.YELLOW);

        if(options.highResolution) {
            checkPaint.setTextSize(72);
            moveTextPaint.setTextSize(72);
            notationPaint.setTextSize(72);
            commentPaint.setTextSize(28);
            datePaint.setTextSize(28);
            openingPaint.setTextSize(36);
            titlePaint.setTextSize(48);
            nameTextPaint.setTextSize(72);
        }
        else{
            checkPaint.setTextSize(36);
            moveTextPaint.setTextSize(36);
            notationPaint.setTextSize(36);
            commentPaint.setTextSize(14);
            datePaint.setTextSize(14);
            openingPaint.setTextSize(18);
            titlePaint.setTextSize(24);
            nameTextPaint.setTextSize(36);
        }
    }

    /**
     * Creates the files, tmp and videos folders if missing and removes the job's file types from
     * tmp. The worker calls it at the start and again before reporting, so work files do not
     * outlive a job.
     */
    private void prepareDirectories(){
        File path = new File(filesDirPath);
        if(!path.exists())
            path.mkdir();
        path = new File(dataDir+"tmp");
        if(!path.exists())
            path.mkdir();

        deleteFilesWithSuffix(path, ".png");
        deleteFilesWithSuffix(path, ".txt");
        deleteFilesWithSuffix(path, ".mp4");
        deleteFilesWithSuffix(path, ".mp3");
        deleteFilesWithSuffix(path, ".mp");
        deleteFilesWithSuffix(path, ".ts");
        path = new File(filesDirPath+"videos");
        if(!path.exists())
            path.mkdir();

    }

    /**
     * Pieces are scaled to 90 or 45 px to match the squares drawBoard uses. The felt follows
     * boardTheme ("brown", "grey", "blue", else a default), and grey also swaps the overlay; both
     * are scaled to the frame size.
     */
    private void loadBitmaps(){
       int bitmapSize=options.highResolution?90:45;
        Bitmap[] pieceBitmaps = loadPieceBitmaps(bitmapSize,bitmapSize);
        whitePawn = pieceBitmaps[0];
        whiteKnight = pieceBitmaps[1];
        whiteBishop = pieceBitmaps[2];
        whiteRook = pieceBitmaps[3];
        whiteQueen = pieceBitmaps[4];
        whiteKing = pieceBitmaps[5];
        blackPawn = pieceBitmaps[6];
        blackKnight = pieceBitmaps[7];
        blackBishop = pieceBitmaps[8];
        blackRook = pieceBitmaps[9];
        blackQueen = pieceBitmaps[10];
        blackKing = pieceBitmaps[11];
        //load background
        overlayBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.unfelted_vbackground);

        if(boardTheme.equals("brown"))
            feltBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.brownfelt);
        else if(boardTheme.equals("grey")){
            feltBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.greyfelt);
            //override overlay
            overlayBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.unfelted_vbackground_fg);
        }
        else if(boardTheme.equals("blue"))
            feltBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.bluefelt);
        else
            feltBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.background);
        int h=options.highResolution?960:480;
        int w=options.highResolution?1440:720;
        feltBitmap=Bitmap.createScaledBitmap(feltBitmap,w,h,false);
        overlayBitmap=Bitmap.createScaledBitmap(overlayBitmap,w,h,false);
    }

/**
 * Same mapping as squareOrigin, moved half a cell: square = 10 and cellSize 90 give (227, 137).
 */
public Point squareCenter(int square, int cellSize) {
    if(!whiteView) {
        square = square - 63;
        square = Math.abs(square);
    }
    int row = square / 8;
    int col = square % 8;
    int xoffset = margin + (cellSize * col)+cellSize/2;
    int yoffset = margin + (cellSize * row )+cellSize/2;
    return new Point(xoffset, yoffset);
}
/**
 * Writes check or checkmate text right of the board, one line (72 or 36 px) below the move text,
 * from gameLine's current position; mate means the checked side has no legal moves. Example at
 * high resolution: (724 + 2) / 2 + 118 + 72 = 553.
 */
public void drawCheckStatus(Canvas c1){
    int lineHeight=72,y=118;
    if(!options.highResolution){
        lineHeight=36;
        y=59;
    }
    if (gameLine.getCurrentPosition().isWhiteInCheck()) {
//Draw Check attributes if either king is in Check
        if (!gameLine.getCurrentPosition().doesWhiteHaveLegalMoves(gameLine.getCurrentMove())) {
            c1.drawText("White Checkmated", boardSize + margin + 2, (boardSize + margin) / 2+y+lineHeight , checkPaint);
        } else {
            c1.drawText("White in Check", boardSize + margin + 2, (boardSize + margin) / 2+y+lineHeight , checkPaint);
        }
    }
    if (gameLine.getCurrentPosition().isBlackInCheck()) {
        if (!gameLine.getCurrentPosition().doesBlackHaveLegalMoves(gameLine.getCurrentMove())) {
            c1.drawText("Black Checkmated", boardSize + margin + 2, y+lineHeight+ (boardSize + margin) / 2, checkPaint);
        } else {
            c1.drawText("Black in Check", boardSize + margin + 2, y+lineHeight+ (boardSize + margin) / 2, checkPaint);
        }
    }
}
/**
 * Letters go along the bottom row of squares and digits at the left edge of each rank, reversed in
 * Black's view (H to A, 1 to 8). Example: cellSize 90 and i = 2 put "C" at x = 2 + 180 + 2 = 184
 * in White's view.
 */
void drawCoordinates(Canvas canvas, int cellSize) {

    int size = 8;
    for (int i = 0; i < size; i++) {
        char file='A';
        char rank='1';
        if (whiteView) {
            file = (char) ('A' + i);
            rank = (char) ('8' - i);
        } else {
            file = (char) ('H' - i);
            rank = (char) ('1' + i);
        }
        canvas.drawText(file+"", margin + (cellSize * i) + 2, margin  + (cellSize * size) - 2, labelPaint);
        canvas.drawText(rank+"", margin, margin + (cellSize * i) + (cellSize / 4), labelPaint);
        }
    }

/**
 * Draws the frame, the 64 squares with pieces, optional coordinates and the last-move arrow. The
 * loop walks squares in reading order: row counts across (x) and col counts down (y), both from 1,
 * and square colours alternate on the parity of row + col.
 */
public void drawBoard(Canvas c, int cellSize, Line line) {
    int size = cellSize * 8;
    int row = 1, col = 1;
    Paint paint;
    // labelPaint fills the outer frame, then white fills the inner area that the squares cover
    // next.
    c.drawRect(0, 0, (2 * margin) + size, (2 * margin) + size, labelPaint);
    paint = new Paint();
    paint.setColor(Color.WHITE);
    c.drawRect(margin, margin, size + margin, size + margin, paint);
    for (int i = 0; i < 64; i++) {

        int xoffset = margin + (cellSize * (row - 1));
        int yoffset = margin + (cellSize * (col - 1));
        Integer index = new Integer(whiteView ? i : 63 - i);
        if ((row + col) % 2 != 0)
            c.drawRect(xoffset, yoffset, xoffset + cellSize, yoffset + cellSize, squarePaint);
        else
            c.drawRect(xoffset, yoffset, xoffset + cellSize, yoffset + cellSize, dimPaint);

        ChessPosition cp = line.getCurrentPosition();
        // Black's view reads square 63 - i, which turns the board around.
        char piece = whiteView?cp.get(i):cp.get(63 - i);
        drawPiece(c, piece, xoffset + offsetX, yoffset + offsetY);

            if (row == 8) {
            row = 1;
            col+=1;
        } else
            row+= 1;

    }
        if(options.showCoordinates)
    drawCoordinates(c, cellSize);
    ChessPosition cp = line.getCurrentPosition();




    // The arrow runs between square centres, then the destination piece is drawn again so it sits
    // above the line.
    if (highlightSource >= 0) {
        Point srcXy = squareCenter(highlightSource, cellSize);
        Point destXy = squareCenter(highlightDest, cellSize);
        c.drawLine(srcXy.x, srcXy.y, destXy.x, destXy.y, arrowPaint);
        Point highlightedOrigin = squareOrigin(highlightDest, cellSize);
        // cp.get takes the unmirrored index while squareOrigin mirrors it for Black's view, so the
        // redraw lands on the destination square as drawn.
        char piece = cp.get(highlightDest);
        drawPiece(c, piece, highlightedOrigin.x - offsetX,
                highlightedOrigin.y - offsetY);
    }


}//end method

    //**************************************************************

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the intent checks so every later path built from it is ready.
        filesDirPath = getFilesDir()+"/";
        if (intent == null) return START_NOT_STICKY; // a restart after the process died: no job

        // A stop only raises the flag; the worker sees it at its next check and ends through
        // notifyVideoDone or notifyVideoFailed, both of which show a stopped text when the flag is
        // set.
        if ("stop_video".equals(intent.getAction())) {
            stopRequested = true;
            errorMessage = null;
            showNotification(2610, true, "Attempting to stop video creation...");
            return START_STICKY_COMPATIBILITY;
        }

        // One job at a time. The busy broadcast reads the options field, which still holds the
        // running job's options, not the new intent's.
        if(worker!=null&&worker.isAlive()){
            Intent broadcastIntent = new Intent("com.garlalia.chessstudio.ChessStudioService.done");
            broadcastIntent.putExtra("status", "busy");
            broadcastIntent.putExtra("video", options.createVideo);
            sendBroadcast(broadcastIntent);
            return START_STICKY_COMPATIBILITY;
        }

        stopRequested = false;
        // line, game, maxmoves and options are read as Serializable extras and game is used at
        // once; audioUri is a Parcelable extra.
        gameLine = (Line) intent.getSerializableExtra("line");

        game = (GameVO) intent.getSerializableExtra("game");
        maxMoves = (Integer) intent.getSerializableExtra("maxmoves");
        options = (VideoOptions) intent.getSerializableExtra("options");
audioUri= intent.getParcelableExtra("audioUri");
gameCode=game.getCode();
outputName=game.getCode()+".mp4";
        imageName=game.getCode()+".png";
        audioPrefs = getSharedPreferences("audio_preferences", MODE_PRIVATE);
        String viewerName = options.viewerName;
        anonymizePlayers = options.anonymizePlayers;

            addBackgroundAudio = options.backgroundAudio;
            useMoveAudio = options.moveAudio;
            // Move sounds are dropped when music and commentary are both on, because the final mix
            // then maps only inputs 1 and 2.
            if(useMoveAudio&&options.backgroundAudio)
                if(options.commentaryAudio)
                useMoveAudio = false;

            boardTheme = options.boardTheme;
            // moveTime 2000 ms gives 0.5 slides/s, which is 2 s per move.
            moveSlideRate = 1000f / options.moveTime;
            lastSlideRate = .5f;
            // A non-blank viewerName that contains a player's name shows the board from that side
            // and anonymizes only the opponent when requested. Black is tested first, and a blank
            // player name never matches.
            if (!"".equals(viewerName.trim())) {
                if (viewerName.indexOf(game.getBlack()) >= 0 && !game.getBlack().trim().equals("")) {
                    whiteView = false;
                    blackName = game.getBlack();
                    whiteName = anonymizePlayers ? "white" : game.getWhite();
                } else if (viewerName.indexOf(game.getWhite()) >= 0 && !game.getWhite().trim().equals("")) {
                    whiteView = true;
                    whiteName = game.getWhite();
                    blackName = anonymizePlayers ? "black" : game.getBlack();

                } else {
                    whiteView = true;
                    whiteName = game.getWhite();
                    blackName = game.getBlack();
                }
            } else {
                whiteView = true;
                whiteName = game.getWhite();
                blackName = game.getBlack();
            }

            // Per-job reset of fields left over from the previous run.
            errorMessage = null;
            highlightSource = -1;
            highlightDest = -1;
            ffmpeg = FFmpeg.getInstance(this);
// 724 or 364 px: eight 90 or 45 px squares plus two margins.
boardSize=options.highResolution?margin*2+720:margin*2+360;
            worker=new Thread(){
                // Order matters: folders before sounds are copied into tmp, bitmaps and paints
                // before anything is rendered.
                public void run(){
                    prepareDirectories();
                    loadBitmaps();
                    initPaints();
                    copyAudioAssets();

                    // Image mode renders only options.positionIndex and copies it to
                    // filesDir/<code>.png, replacing an older copy.
                    if(!options.createVideo){
                        try {
renderPosition(gameLine,game,options.positionIndex,boardSize);
                            File file =new File(getFilesDir()+"/"+imageName);
                            if(file.exists())
                                file.delete();
                            AppUtils.copy(new FileInputStream(new File(dataDir+"tmp/img"+(options.positionIndex+1)+".png")),new FileOutputStream(new File(getFilesDir()+"/"+imageName)));


                        } catch (Exception e) {
                            System.out.println("///////// "+e.getMessage());
                            errorMessage = "Failed to create image";
                            e.printStackTrace(); }
                    }else {
                        try {
                            // Render failures are printed here without setting errorMessage.
                            renderAllPositions(gameLine, game);
                        } catch (Exception e) {
                            System.out.println("///////// " + e.getMessage());
                            e.printStackTrace();
                        }
                        if (addBackgroundAudio || options.commentaryAudio) {
                            //the last slide fills the time left after the moves
                            videoStart = options.videoStart;
                            audioDuration = options.audioDuration;
                            // Example: 40 s of playback up to the last move gives playbackEnd 42;
                            // with videoStart 50 the rate is 1/8, an 8 s closing slide. When
                            // videoStart is before playbackEnd the rate is negative and falls back
                            // to 0.5, a 2 s slide.
                            playbackEnd = ((gameLine.getPlaybackTime(maxMoves - 1, options.moveTime)) / 1000f) + 2;
                            lastSlideRate = 1f / (videoStart - playbackEnd);
                            if (lastSlideRate <= 0)
                                lastSlideRate = 0.5f;

                        }

                        // Video mode: slideshow, then either a plain copy of out.mp4 or the audio
                        // step, then the done or failed notification.
                        createSlideshow(gameLine);
                        if (errorMessage == null) {
                            if (!addBackgroundAudio&&!options.commentaryAudio) {
                                try {
                                    AppUtils.copy(new FileInputStream(new File(dataDir+"tmp/out.mp4")), new FileOutputStream(new File(filesDirPath + "videos/" + outputName)));
                                notifyVideoDone();
                            } catch (Exception e) {
                                System.out.println("///////// " + e.getMessage());
                                errorMessage = e.getMessage();
                                notifyVideoFailed();
                            }
                        } else {
                                // audioDuration is cut to whole seconds for the music trim and
                                // fade.
                                addBackgroundAudio((int)audioDuration);

                                if (errorMessage == null) {
                                    notifyVideoDone();

                                } else {
                                    notifyVideoFailed();
                                }

                            }

                        } else {

                            notifyVideoFailed();
                        }


                    }
            prepareDirectories();
            // Status is success or failed from errorMessage, and the video extra tells whether a
            // video or an image was requested.
            Intent broadcastIntent = new Intent("com.garlalia.chessstudio.ChessStudioService.done");
            broadcastIntent.putExtra("status", errorMessage == null ? "success" : "failed");
            broadcastIntent.putExtra("video", options.createVideo);
                    sendBroadcast(broadcastIntent);
                    // Removes the foreground progress notification; the done or failed
                    // notification uses its own id and stays.
                    ChessStudioService.this.stopForeground(true);

                    }
            };
            // Started only after every field is set, so run sees this job's values.
            worker.setPriority(Thread.MAX_PRIORITY);
            worker.start();
            return START_STICKY;

    }

}
