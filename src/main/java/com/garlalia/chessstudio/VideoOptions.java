package com.garlalia.chessstudio;

import java.io.Serializable;

/**
 * What ChessStudioService renders: a video or one position image, its look and its sound. Passed
 * as the "options" extra.
 */
public class VideoOptions implements Serializable {

    public boolean createVideo;
    public boolean backgroundAudio;
    public boolean commentaryAudio;
    public boolean moveAudio;
    public boolean highResolution;
    public boolean showCoordinates;
    public boolean anonymizePlayers;
    /** background track level under the commentary, in dB; only values below 0 are applied */
    public int backgroundVolume;
    /** playback time of a move without its own time, in ms */
    public int moveTime = 1000;
    /** the position rendered when no video is made */
    public int positionIndex;
    /** seconds: where the last slide ends (the chosen pause position), and how much background track is used */
    public float videoStart;
    public float audioDuration;
    /** "standard", "classic", or any other value for the fancy set */
    public String pieceSet = "standard";
    /** square colour, six hex digits without '#' */
    public String boardColor = "c26d33";
    /** "brown", "grey", "blue", or any other value for the plain background */
    public String boardTheme = "brown";
    /** a player name; that player's side is drawn at the bottom */
    public String viewerName = "";
}
