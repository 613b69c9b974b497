/*
 * Base for named groups of games whose description and last-modified members do nothing, so
 * subclasses such as FolderVO override them. The games value is an Object and can hold a boxed
 * count.
 */
package com.garlalia.chessstudio.vo;

public class GroupVO extends DataVO{

	public String description;
	public Object games;
	public String groupKey;
	public String name;
	public Object lastModDateTime;
	public String groupCode;

	public void setGroupKey(String groupKey) {
		this.groupKey = groupKey;
	}

	public String getGroupKey() {
		return groupKey;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Ignores the value; together with getLast_mod_date_time returning "" and the empty
	 * description methods, this base class stores neither field.
	 */
	public void setLastModDateTime(Object lastModDateTime) {
	}

	public Object getLast_mod_date_time() {
		return "";
	}

	public void setGames(Object games) {
		this.games = games;
	}


	/**
	 * Boxes the count so that getContentSummary can render it; for example, 3 gives "3 Game(s)".
	 */
	public void setGames(int games) {
		this.games = new Integer(games);
	}

	public Object getGames() {
		return games;
	}
	
	public String getContentSummary(){
		return this.getGames().toString() +" "+"Game(s)";
	}

	public void setDescription(String description) {
		
	}

	public String getDescription() {
		return "";
	}

	public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public String getGroupCode() {
        return groupCode;
    }
}
