package com.garlalia.chessstudio.imex;

import java.text.SimpleDateFormat;

import com.garlalia.chessstudio.vo.GameVO;

import org.evsavex.framework.iterators.SequentialFile;

/**
 * Splits a PGN stream into games: each next() returns one GameVO with the tags copied to it, the
 * tag section in alltags and the movetext in moves, and null after the last game.<br/>
 * A game ends at a blank line after its movetext or at the next tag line.
 */
public class PGNIterator extends SequentialFile {

	/**
	 * A tag line read past the end of a game; it starts the next one.
	 */
	private String nextLine = null;

	@Override
	public void initIterator(Object source) {
		nextLine = null;
		super.initIterator(source);
	}

	@Override
	public Object next() {
		StringBuffer tags = new StringBuffer();
		StringBuffer moves = new StringBuffer();
		GameVO game = new GameVO();
		String date = null, time = null;
		String line = nextLine != null ? nextLine : (String) super.next();
		nextLine = null;
		for (; line != null; line = (String) super.next()) {
			line = line.replace("\uFEFF", "").trim();
			if (line.startsWith("[") && moves.length() == 0) {
				tags.append(line).append("\n");
				int quote = line.indexOf('"');
				if (line.indexOf(' ') < 0 || quote < 0) continue;
				String name = line.substring(1, line.indexOf(' ')).toLowerCase();
				String value = line.substring(quote + 1, Math.max(quote + 1, line.lastIndexOf('"')));
				if (name.equals("event")) game.setEvent(value);
				else if (name.equals("site")) game.setVenu(value);
				else if (name.equals("date")) game.setDate(date = value);
				else if (name.equals("time")) time = value;
				else if (name.equals("round")) game.setRound(value);
				else if (name.equals("white")) game.setWhite(value);
				else if (name.equals("black")) game.setBlack(value);
				else if (name.equals("result")) game.setResult(value);
				else if (name.equals("whiteelo")) game.setWhiteelo(value);
				else if (name.equals("blackelo")) game.setBlackelo(value);
				else if (name.equals("timecontrol")) game.setTimecontrol(value);
				else if (name.equals("opening")) game.setOpening(value);
				else if (name.equals("eco")) game.setEco(value);
				else if (name.equals("fen")) game.setFEN(value);
			} else if (line.startsWith("[")) {
				nextLine = line;
				break;
			} else if (line.length() > 0) {
				moves.append(line).append("\n");
			} else if (moves.length() > 0) {
				break;
			}
		}
		if (tags.length() == 0 && moves.length() == 0) return null;
		game.setAlltags(tags);
		game.setMoves(moves);
		// Datetime as the online games store it ("yyyy.MM.dd HH:mm:ss"), and its display form for
		// GameVO.getCalculatedCode(); an unknown date ("????.??.??") leaves both unset.
		try {
			java.util.Date d = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").parse(date + " " + (time == null ? "00:00:00" : time));
			game.setDatetime(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(d));
			game.setDateTimeStr(new SimpleDateFormat("dd MMM yyyy HH:mm").format(d));
		} catch (Exception e) {
		}
		return game;
	}
}
