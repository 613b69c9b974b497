/*
 * Plain accessor-based holder for one opening entry: its ECO code, name, move text, FEN and legal
 * moves, with no logic beyond toString returning the opening name.
 */
package com.garlalia.chessstudio.vo;

public class OpeningVO {

	public String eco;
	public String opening;
	public String moves;
	public String FEN;
	public String legalMoves;

	public String getEco() {
		return eco;
	}

	public void setEco(String eco) {
		this.eco = eco;
	}

	public String getOpening() {
		return opening;
	}

	public void setOpening(String opening) {
		this.opening = opening;
	}

	public String getMoves() {
		return moves;
	}

	public void setMoves(String moves) {
		this.moves = moves;
	}

	public String getFEN() {
		return FEN;
	}

	public void setFEN(String fen) {
		FEN = fen;
	}

	public String toString(){
		return opening;
	}

	public String getLegalMoves() {
		return legalMoves;
	}

	public void setLegalMoves(String legalMoves) {
		this.legalMoves = legalMoves;
	}

}
