/*
 * Lists files with a FileSearcher when initIterator is called, then hands them out one at a time
 * from next. If a content iterator is set, next returns the items that iterator yields from each
 * file's content instead of the File objects. A file is opened as a stream only when its turn
 * comes, and the stream is closed once its content runs out. The files list, index, currentFile
 * and currentStream carry state between calls, so initIterator must run before next. filter, root,
 * includeSubFolders and the two modified dates fall back to Imex.getBoundPropertyValue when they
 * have not been set.
 */
package org.evsavex.framework.iterators;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.evsavex.framework.Component;
import org.evsavex.framework.DataIterator;
import org.evsavex.framework.Imex;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.util.FileSearcher;

/**
 * DataIterator over the files found by a FileSearcher. If a content iterator
 * is set, the contents of each file are iterated instead of the files.
 */

@SuppressWarnings("unchecked")
public class Files implements Component, DataIterator {

	private DataIterator contentIterator = null;
    private String filter = null;
    private String root = null;
    private String contains = null;
    private Date modifiedSince = null;
    private Date modifiedBefore = null;
    private String contentType = "plain";
    /**
     * setExcludePath adds absolute paths as keys here, each mapped to a fresh placeholder object.
     */
    private Map excludeMap = new HashMap();
    private String includeSubFolders = null;
    private String showFolders = "false";
    private List files = null;
    /**
     * index is the position of the next file to open. It moves forward once a file has been opened
     * or skipped.
     */
    private int index = 0;
    /**
     * A null currentFile means no file is active, so the next call opens the file at index.
     */
    private File currentFile = null;
    private FileInputStream currentStream = null;
    private Component context = null;
    
    
	public String getContains() {
		return contains;
	}

	public DataIterator getContentIterator() {
		return contentIterator;
	}

	public String getContentType() {
		return contentType;
	}

	public Component getContext() {
		return context;
	}

	public String getFilter() {
		// The property name passed here matches the field name, and the other fallback getters
		// follow the same pattern.
		if (filter == null) return (String)Imex.getBoundPropertyValue(this, "filter");
		return filter;
	}

	public String getIncludeSubFolders() {
		if (includeSubFolders == null) 
			return (String)Imex.getBoundPropertyValue(this, "includeSubFolders");
		return includeSubFolders;
	}

	public Date getModifiedBefore() {
		if (modifiedBefore == null) 
			return (Date)Imex.getBoundPropertyValue(this, "modifiedBefore");
		return modifiedBefore;
	}

	public Date getModifiedSince() {
		if (modifiedSince == null) 
			return (Date)Imex.getBoundPropertyValue(this, "modifiedSince");
		return modifiedSince;
	}

	public String getRoot() {
		if (root == null) 
			return (String)Imex.getBoundPropertyValue(this, "root");
		return root;
	}

	public String getShowFolders() {
		return showFolders;
	}

	public void init() {
	}
	
	@SneakyThrows
	public void initIterator(Object obj){
		FileSearcher fs = new FileSearcher();
		fs.setFilter(getFilter());
		fs.setModifiedBefore(getModifiedBefore());
		fs.setModifiedSince(getModifiedSince());
		// contains goes to the searcher as is, with no bound-property fallback.
		fs.setToken(contains);
		fs.setExcludeMap(excludeMap);
		fs.setRoot(getRoot());
		// Only the exact string "true" turns on subfolder search. Any other value leaves the
		// searcher's own default.
		if ("true".equals(getIncludeSubFolders())) fs.setIncludeSubFolders(true);
		fs.setShowFolders(showFolders);
		try {
			fs.processFiles();
			files = fs.getFiles();
			index = 0;
			currentFile = null;
		} catch (Exception e) {
			// Search errors are rethrown as ImexException carrying only the message.
			e.printStackTrace();
			throw new ImexException(e.getMessage());
		}
	}
	
	@SneakyThrows
	public Object next(){
		try {
			if (currentFile == null) {
				// Once index reaches files.size(), no file is opened and null comes back, which
				// ends the iteration.
				if (index < files.size()) {
					currentFile = (File)files.get(index);
					try {
	    				if (contentIterator != null) {
	    					// With "plain" the content iterator gets the open stream; with
	    					// "object" it gets the single object read from that stream.
	    					if (contentType.equals("plain")) {
	    						contentIterator.initIterator(currentStream = new FileInputStream(currentFile));
	    					}
	    					else if (contentType.equals("object")) {
	    						contentIterator.initIterator(new ObjectInputStream(currentStream = new FileInputStream(currentFile)).readObject());
	    					}
	    					else if (contentType.equals("zip")) {
	    						
	    					}
	    				}
					}
					catch (Exception ex) {
						// A file that cannot be opened or read is skipped: the stream is closed,
						// index moves on and next recurses to the following file.
						ex.printStackTrace();
						// skip files whose content cannot be read
						if (currentStream != null) currentStream.close();
						currentFile = null;
						index++;
						return next();
					}
					// index moves past the current file while its content is still being read, so
					// the check below sees how many files remain.
					index++;
				}
			}
			Object o = null;
			if (contentIterator != null) {
				o = contentIterator.next();
				// the content of the current file is done, so its stream is closed
				if (o == null && currentStream != null) currentStream.close();
				// If the content runs out while files remain, the next one is opened. For example,
				// with two files and a first file yielding three items, the fourth call finds
				// index 1 < 2 and moves on to the second file.
				if (o == null && index < files.size()) {
					currentFile = null;
					return next();
				}
			}
			else {
				// Without a content iterator, each call returns one File and clears currentFile,
				// so the following call takes the next entry.
				o = currentFile;
				currentFile = null;
			}
			return o;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ImexException(e.getMessage());
		}
	}

	public void setContains(String contains) {
		this.contains = contains;
	}

	public void setContentIterator(DataIterator contentIterator) {
		this.contentIterator = contentIterator;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setContext(Component context) {
		this.context = context;
	}

	public void setExcludePath(String s) {
		// Converting to an absolute path gives relative and absolute spellings of the same path
		// the same key.
		excludeMap.put(new File(s).getAbsoluteFile().toString(), new Object());
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public void setIncludeSubFolders(String includeSubFolders) {
		this.includeSubFolders = includeSubFolders;
	}

	public void setModifiedBefore(Date modifiedBefore) {
		this.modifiedBefore = modifiedBefore;
	}

	public void setModifiedSince(Date modifiedSince) {
		this.modifiedSince = modifiedSince;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public void setShowFolders(String showFolders) {
		this.showFolders = showFolders;
	}
}
