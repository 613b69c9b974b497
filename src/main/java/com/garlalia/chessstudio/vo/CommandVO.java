/*
 * Serializable command message: the command string given at construction, an optional Messenger
 * for replies, two flags and an optional offer or examined game date.
 */
package com.garlalia.chessstudio.vo;

import android.os.Messenger;

import java.io.Serializable;

public class CommandVO implements Serializable{

	public String command;
	public Messenger replyTo;
	public boolean internal;
	public boolean refresh;
	public OfferVO offer;
	public String examinedGameDate;
	
	public CommandVO(String command){
		this.command = command;
	}
}
