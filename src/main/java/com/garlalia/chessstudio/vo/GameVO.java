/*
 * Value object for one chess game, holding PGN-style header fields, the move text, timing lists
 * and folder membership. Getters for optional text fields turn null into an empty string. getTags
 * rebuilds a PGN tag block from the fields, while alltags holds a raw tag block that addFENTag
 * edits in place and getText joins with the moves. getStartingPosition and getCalculatedCode
 * derive a board position and an identifying code from these fields.
 */
package com.garlalia.chessstudio.vo;

import com.garlalia.chessstudio.board.ChessPosition;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class GameVO extends DataVO implements Serializable, Cloneable{
	/**
	 * White and Black start as "white" and "black", so toString and getTags show these values
	 * until real names are set.
	 */
	public String White = "white";
	public String Black = "black";
	public String Result;
	public String Datetime;
	/**
	 * Raw list of per-move times; addMoveTime appends to it and resetMoveTime swaps in a new empty
	 * list.
	 */
	public List<Integer> moveTime = new ArrayList();
	public List<PlaybackVO> playbackVOList = new ArrayList<PlaybackVO>();
	public List<PlaybackVO> clockList = new ArrayList();
	public int duration;
	public int increment;
	public String code;
	public String folderId;
	public String Date;
	/**
	 * Private, unlike the other fields; it is set through setDateTimeStr and read by
	 * getCalculatedCode.
	 */
	private String DateTimeStr;
	public String alltags;
	public String Whiteelo;
	public String Blackelo;
	public String Moves;
	public String legalMoves;
	public String event;
	public String Timecontrol;
	public String Opening;
	public String Eco;
	public String Venu;
	/**
	 * Defaults to "no".
	 */
	public String purchased="no";
	public String nic;
	public String Comment;
	public String FEN;
	public String round;
	public String path;
	@Override
	public GameVO clone() {
		GameVO v = null;
		try{
			v = (GameVO) super.clone();
		}catch (Exception e){
			e.printStackTrace();
		}
		return v;
	}
	public String getFolderId() {
		return folderId;
	}
	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}
	public GameVO(){}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	/**
	 * Builds "White-Black-millis", where millis comes from parsing DateTimeStr with the pattern dd
	 * MMM yyyy HH:mm in the default locale; a null or non-matching DateTimeStr makes it return
	 * null instead of throwing.
	 */
	public String getCalculatedCode(){
		SimpleDateFormat fmt = new SimpleDateFormat("dd MMM yyyy HH:mm");
		try{
			return White+"-"+Black+"-"+fmt.parse(getDateTimeStr()).getTime();
		}catch (Exception e){
		}
		return null;
	}
	
	public String getDatetime() {
		if (Datetime == null){
			return "";
		}
		return Datetime;
	}
	public void setDatetime(String datetime) {
		Datetime = datetime;
	}
	public List<PlaybackVO> getPlaybackVOList() {
		return playbackVOList;
	}
	public void setPlaybackVOList(List<PlaybackVO> playbackVOList) {
		this.playbackVOList = playbackVOList;
	}
	public void setWhite(String white) {
		White = white;
	}
	public String getWhite() {
		if (White == null){
			return "";
		}
		return White;
	}
	public void setBlack(String black) {
		Black = black;
	}
	public String getBlack() {
		if (Black == null){
			return "";
		}
		return Black;
	}
	public void setResult(String result) {
		Result = result;
	}
	public String getResult() {
		if (Result == null){
			return "";
		}
		return Result;
	}
	public void setMoves(String moves) {
		Moves = moves;
	}
	public String getMoves() {
		return Moves;
	}
	public String getLegalMoves() {
		return legalMoves;
	}
	public void setLegalMoves(String legalMoves) {
		this.legalMoves = legalMoves;
	}

	public String toString(){
		return White + " - "+Black+" ["+Datetime+"]";
	}
	public void setDate(String date) {
		Date = date;
	}
	public String getDate() {
		return Date;
	}
	public void setDateTimeStr(String dateTimeStr){
		DateTimeStr = dateTimeStr;
	}
	public String getDateTimeStr(){
		return DateTimeStr;
	}
	public void setWhiteelo(String whiteelo) {
		Whiteelo = whiteelo;
	}
	public String getWhiteelo() {
		if (Whiteelo == null){
			return "";
		}
		return Whiteelo;
	}
	public void setBlackelo(String blackelo) {
		Blackelo = blackelo;
	}
	public String getBlackelo() {
		if (Blackelo == null){
			return "";
		}
		return Blackelo;
	}
	public void setFEN(String fen) {
		FEN = fen;
	}
	public String getFEN() {
		return FEN;
	}
	
	/**
	 * Returns false and leaves the tags alone for a null FEN or one equal to the current FEN;
	 * otherwise it stores the FEN, updates alltags (which must not be null) and returns true.
	 */
	public boolean addFENTag(String fen){
		if (fen != null){
			if (fen.equals(FEN)){
				return false;
			}else{
				FEN = fen;
				String ret = "";
				// Without a FEN tag, a SetUp "1" tag and then the FEN tag are appended on their
				// own lines.
				if (! alltags.contains("[FEN ")){
					alltags = alltags + "[SetUp \"1\"]"+"\n";
					ret = alltags + "[FEN \""+FEN+"\"]"+"\n";
				}else{
					// With a FEN tag present, st+6 points just past the six characters of [FEN "
					// and end points to the next "], so only the quoted value is replaced.
					int st = alltags.indexOf("[FEN \"");
					int end = alltags.indexOf("\"]",st);
					ret = alltags.substring(0,st+6) + FEN + alltags.substring(end);
				}
				alltags = ret;
				return true;
			}
		}
		return false;
	}
	public void setTimecontrol(String timecontrol) {
		Timecontrol = timecontrol;
	}
	public String getTimecontrol() {
		return Timecontrol;
	}
	public void setVenu(String venu) {
		Venu = venu;
	}
	public String getVenu() {
		if (Venu == null){
			return "";
		}
		return Venu;
	}
	public void setOpening(String opening) {
		Opening = opening;
	}
	public String getOpening() {
		return Opening;
	}
	public void setEco(String eco) {
		Eco = eco;
	}
	public String getEco() {
		return Eco;
	}
	public void setEvent(String event) {
		this.event = event;
	}
	public String getEvent() {
		if (event == null){
			return "";
		}
		return event;
	}
	public String getAlltags() {
		return alltags;
	}
	public void setAlltags(String tags) {
		alltags = tags;
	}
	public void setAlltags(StringBuffer alltags) {
		this.alltags = alltags.toString();
	}
	public void setMoves(StringBuffer moves) {
		this.Moves = moves.toString();
	}
	public int getIncrement() {
		return increment;
	}
	public void setIncrement(int increment) {
		this.increment = increment;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public List<PlaybackVO> getClockList() {
		return clockList;
	}
	public void setClockList(List<PlaybackVO> clockList) {
		this.clockList = clockList;
	}
	public void setNic(String nic) {
		this.nic = nic;
	}
	public String getNic() {
		return nic;
	}
	/**
	 * The raw tag block and the move text, each followed by CRLF.
	 */
	public String getText(){
		StringBuffer buf = new StringBuffer();
		buf.append(alltags);
		buf.append("\r\n");
		buf.append(Moves);
		buf.append("\r\n");
		return buf.toString();
	}
	public void setPurchased(String purchased) {
		this.purchased = purchased;
	}
	public String getPurchased() {
		return purchased;
	}
	public void setComment(String comment) {
		Comment = comment;
	}
	public String getComment() {
		return Comment;
	}
	public void setRound(String round) {
		this.round = round;
	}
	public String getRound() {
		if (round == null){
			return "";
		}
		return round;
	}
	/**
	 * With no FEN the result is ChessPosition.START_POS.clone(); otherwise the position is built
	 * from the FEN string.
	 */
	public ChessPosition getStartingPosition(){
		if (FEN == null){
			return ChessPosition.START_POS.clone();
		}else{
			return new ChessPosition(FEN);
		}
	}
	/**
	 * Each field that is set adds one tag line, in a fixed order; Round is always written with an
	 * empty value, and the stored round is not used.
	 */
	public String getTags(){
		StringBuffer tags = new StringBuffer();
		if (event != null){
			tags.append("[Event \""+event+"\"]"+"\n");
		}
		if (Venu != null){
			tags.append("[Site \""+Venu+"\"]"+"\n");
		}
		// Expects Datetime to begin with a 10-character date; that same text is copied into Date
		// as a side effect of building the tags.
		if (Datetime != null){
			tags.append("[Date \""+Datetime.substring(0,10)+"\"]"+"\n");
			this.setDate(Datetime.substring(0,10));
		}
		tags.append("[Round \""+"\"]"+"\n");
		if (White != null){
			tags.append("[White \""+White+"\"]"+"\n");
		}
		if (Black != null){
			tags.append("[Black \""+Black+"\"]"+"\n");
		}
		if (Result != null){
			tags.append("[Result \""+Result+"\"]"+"\n");
		}
		if (Whiteelo != null){
			tags.append("[WhiteElo \""+Whiteelo+"\"]"+"\n");
		}
		if (Blackelo != null){
			tags.append("[BlackElo \""+Blackelo+"\"]"+"\n");
		}
		
		if (Opening != null){
			tags.append("[Opening \""+Opening+"\"]"+"\n");
		}
		if (Eco != null){
			tags.append("[ECO \""+Eco+"\"]"+"\n");
		}
		// Everything from index 11 on is taken as the time; if Datetime has fewer than 11
		// characters the substring throws, the exception is swallowed, and the Time tag is written
		// with an empty value.
		if (Datetime != null){
			tags.append("[Time \"");
			try{
				tags.append(Datetime.substring(11,Datetime.length()));
			}catch (Exception e){
				
			}
			tags.append("\"]"+"\n");
		}

		if (Timecontrol != null){
			tags.append("[TimeControl \""+Timecontrol+"\"]"+"\n");
		}
		if (FEN != null){
			tags.append("[FEN \""+FEN+"\"]"+"\n");
		}
		return tags.toString();
	}
	public void resetMoveTime(){
		this.moveTime = new ArrayList();
	}
	public void addMoveTime(int time){
		this.moveTime.add(time);
	}

}
