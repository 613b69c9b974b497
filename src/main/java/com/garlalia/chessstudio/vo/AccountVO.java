package com.garlalia.chessstudio.vo;

/**
 * A saved online account: the server's host name, the user and the password. At most one account
 * is the default, the one OnlineService logs in with.
 */
public class AccountVO extends DataVO {

	public String site;
	public String user;
	public String password;
	public boolean defaultInd;

	public AccountVO() {
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isDefaultInd() {
		return defaultInd;
	}

	public void setDefaultInd(boolean defaultInd) {
		this.defaultInd = defaultInd;
	}
}
