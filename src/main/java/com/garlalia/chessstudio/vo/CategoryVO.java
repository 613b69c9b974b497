/*
 * Serializable holder for one rating category of a user: current and best rating, when the best
 * was reached, win, loss and draw counts, plus color and rd.
 */
package com.garlalia.chessstudio.vo;

import java.io.Serializable;

public class CategoryVO implements Serializable{

	public String category;	
	public String currentRating;
	public String bestRating;
	public String bestAchievedOn;
	public int winGames;
	public int lossGames;
	public int drawnGames;
	public String color;
	public double rd;

	/**
	 * Space-separated summary in which color and rd are left out.
	 */
	public String toString(){
		return category +" "+ currentRating + " " +bestRating+ " "+winGames+" "+lossGames+" "+ drawnGames+" "+bestAchievedOn;
	}

}
