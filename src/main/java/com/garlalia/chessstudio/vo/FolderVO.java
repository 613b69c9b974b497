/*
 * Folder node in a tree of game folders, built on GroupVO: it links to a parent folder or parent
 * id and holds its games and child folders. Unlike GroupVO it actually stores description and
 * last-modified time. As a DataAdaptor it takes its Id from a map row.
 */
package com.garlalia.chessstudio.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.Id;

public class FolderVO extends GroupVO implements Serializable, DataAdaptor,Id{
	
	/**
	 * Static, so one flag is shared by every folder.
	 */
	public static boolean dirtyFlag = false;
	public String folderId;
	public FolderVO getParentFolder() {
		return parentFolder;
	}
	public void setParentFolder(FolderVO parentFolder) {
		this.parentFolder = parentFolder;
	}
	public Object getParentId() {
		return parentId;
	}
	public void setParentId(Object parentId) {
		this.parentId = parentId;
	}
	public FolderVO parentFolder;
	public Object parentId;
	public Object subfolders;
	/**
	 * Starts as an empty list, while folderList stays null until set.
	 */
	public List<GameVO> gameList = new ArrayList<GameVO>();
	public List<FolderVO> folderList;
	public Object current;
	
	public String getFolderIdKey() {
		return folderId;
	}
	public void setFolderIdKey(String folderId) {
		this.folderId = folderId;
	}

	public String toString(){
		return name;
	}
	/**
	 * Uses the value of folderId as the map key, not a fixed key name; for example, with folderId
	 * "fid" the Id becomes map.get("fid"). Non-map sources leave Id untouched, and the folder
	 * itself is returned either way.
	 */
	public Object get(Object source) {
		if (source instanceof Map){
			setId((String) ((Map)source).get(folderId));
		}
		return this;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return description;
	}
	public void setLastModDateTime(Object lastModDateTime) {
		this.lastModDateTime = lastModDateTime;
	}
	public Object getLast_mod_date_time() {
		return lastModDateTime;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public List<GameVO> getGameList() {
		return gameList;
	}
	public void setGameList(List<GameVO> gameList) {
		this.gameList = gameList;
	}
	public Object getSubfolders() {
		return subfolders;
	}
	public void setSubfolders(Object subfolders) {
		this.subfolders = subfolders;
	}
	public List<FolderVO> getFolderList() {
		return folderList;
	}
	public void setFolderList(List<FolderVO> folderList) {
		this.folderList = folderList;
	}
	public Object getCurrent() {
		return current;
	}
	public void setCurrent(Object current) {
		this.current = current;
	}
	/**
	 * Always "folder", whatever the groupCode field inherited from GroupVO holds.
	 */
	public String getGroupCode() {
		return "folder";
	}
	/**
	 * Produces text such as "12 Games/3 Folders" from the games and subfolders values; both must
	 * be set, since toString is called on each.
	 */
	public String getContentSummary(){
		return this.getGames().toString() +" Games"+"/"+this.getSubfolders().toString()+" Folders";
	}
}
