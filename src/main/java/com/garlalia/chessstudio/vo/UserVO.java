package com.garlalia.chessstudio.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A server user as read from finger and list replies. present marks a user who is logged in.
 */
public class UserVO implements Serializable {

	public String name;
	public boolean present;
	public String challenge;
	public String connectionInfo;
	public GameVO currentGame;
	public List<OfferVO> offer = new ArrayList<OfferVO>();
	public List<CategoryVO> ratingCategories = new ArrayList<CategoryVO>();
	public List<CategoryVO> personalScore = new ArrayList<CategoryVO>();
	public List<String> profileMessages = new ArrayList<String>();
	public String formula;

	public UserVO(String name, boolean present) {
		this.name = name;
		this.present = present;
	}

	/**
	 * The user's handle, as sent in commands such as "full_finger".
	 */
	public String toString() {
		return name;
	}
}
