/*
 * Seek offer from the online service, with every value held as a string. toOfferString renders a
 * line padded to at least 75 columns, taking the category from the offer or computing it from time
 * and increment, and the rating from the offer or from the current user's profile. getDescription
 * and getLongDescription produce readable summaries.
 */
package com.garlalia.chessstudio.vo;

import com.garlalia.chessstudio.OnlineService;

import java.io.Serializable;

public class OfferVO extends DataVO implements Serializable{

	public String user;
	public String time;
	public String increment;
	public String rated;
	public String category;
	public String color;
	public String eloFrom;
	public String eloTo;
	public String elo;

	public OfferVO() {
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getIncrement() {
		return increment;
	}

	public void setIncrement(String increment) {
		this.increment = increment;
	}

	public String getRated() {
		return rated;
	}

	public void setRated(String rated) {
		this.rated = rated;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getEloFrom() {
		return eloFrom;
	}

	public void setEloFrom(String eloFrom) {
		this.eloFrom = eloFrom;
	}

	public String getEloTo() {
		return eloTo;
	}

	public void setEloTo(String eloTo) {
		this.eloTo = eloTo;
	}

	public String getElo() {
		return elo;
	}

	public void setElo(String elo) {
		this.elo = elo;
	}

	/**
	 * Scans the current user's rating categories for one whose lowercased name equals categoryKey
	 * and returns its current rating; it returns "++++" when there is no user or no match.
	 */
	private String getProfileElo(String categoryKey){
		if (OnlineService.currentUser != null){
			for (int t = 0; t < OnlineService.currentUser.ratingCategories.size(); t++){
				if (OnlineService.currentUser.ratingCategories.get(t).category != null && categoryKey.equals(OnlineService.currentUser.ratingCategories.get(t).category.toLowerCase())){
					return OnlineService.currentUser.ratingCategories.get(t).currentRating;
				}
			}
		}
		return "++++";
	}
	/**
	 * Estimates total seconds as minutes times 60 plus increment times 40, then picks gameTypes[0]
	 * under 180, gameTypes[1] under 900 and gameTypes[2] otherwise; for example, 5 and 3 give 300
	 * + 120 = 420, so gameTypes[1]. time and increment must hold integers, or parseInt throws.
	 */
	private String calculateCategory(){
		int time = Integer.parseInt(this.time.trim());
		int increment = Integer.parseInt(this.increment.trim());
		int secs = (time * 60) + (increment * 40);
		if (secs < 3 * 60){
			return OnlineService.gameTypes[0];
		}else if (secs < 15 * 60){
			return OnlineService.gameTypes[1];
		}else{
			return OnlineService.gameTypes[2];
		}
	}
	
	public String toOfferString() {
		String categoryKey = null;
		if (category == null){
			categoryKey = calculateCategory();
		}else{
			categoryKey = category.toLowerCase();
		}
		// Columns are Id right-aligned in 3, rating in 4, user left-aligned in 17, time and
		// increment right-aligned in 3, rated in 7 and category in 10, then an optional [color]
		// tag; format widths are minimums, so longer values push later columns to the right.
		return rpad(lpad(Id.trim(),3) + " " + lpad(elo == null ? getProfileElo(categoryKey) : elo, 4) + " " + rpad(user, 17) + " " + lpad(time, 3) + " " + lpad(increment, 3) + " " + rpad(rated.toLowerCase(), 7) + " " + rpad(categoryKey, 10) + " " + (color.equals("") ? "" : "[" + color.toLowerCase() + "] "),75);
	}

	/**
	 * Left-justifies in a field of len characters, e.g. rpad("ab", 4) gives "ab  "; lpad
	 * right-justifies the same way, e.g. lpad("5", 3) gives "  5".
	 */
	public String rpad(String str, int len) {
		return String.format("%1$-" + len + "s", str);
	}

	public String lpad(String str, int len) {
		return String.format("%1$" + len + "s", str);
	}

	public String getDescription() {
		// For example, rated "Rated", category "blitz", time "5", increment "2" and a blank color
		// give "rated blitz 5 min + 2"; a null category leaves two spaces.
		return rated.toLowerCase() + " " + (category == null ? "" : category) + " " + time + " min + " + increment + (color.trim().equals("") ? "" :" as " + color.toLowerCase());
	}
	
	public String getLongDescription() {
		// Like getDescription but adds the eloFrom-eloTo range, and only an exactly empty color
		// drops the suffix, since color is not trimmed here.
		return rated.toLowerCase() + " " + (category == null ? "" : category) + " " + time + " min + " + increment + " " + eloFrom + "-" + eloTo + (color.equals("") ? "" :" as " + color.toLowerCase());
	}

	public String toString(){
		return user + " (" + elo + ") ";
	}
}
