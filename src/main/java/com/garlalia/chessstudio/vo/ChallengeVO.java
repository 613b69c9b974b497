/*
 * Plain holder pairing a challenging user and message text with a notification id.
 */
package com.garlalia.chessstudio.vo;

public class ChallengeVO {

	public String user;
	public String text;
	public int notificationId;
	
}
