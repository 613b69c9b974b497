package com.garlalia.chessstudio.vo;

/**
 * A numeric annotation glyph: its number is the id, with a description and the symbol shown on the
 * board.
 */
public class NagVO extends DataVO {

	public String description;
	public String symbol;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}
}
