/*
 * Walks any Iterable handed to initIterator, one element per next call, and wraps every failure in
 * ImexException.
 */
package org.evsavex.framework;

import java.util.Iterator;

public class CachedResultSet extends BaseComponent implements DataIterator {
	Iterator iterator = null;
	Component context = null;
	public void init() {
		
	}

	public void initIterator(Object source) {
		try {
			// A source that is not Iterable fails the cast and surfaces as ImexException.
			iterator = ((Iterable)source).iterator();
		} catch(Exception e) {
			log.error("", e);
			ImexException ie = new ImexException(e.getMessage());
			ie.initCause(e);
			throw ie;
		}
	}

	/**
	 * Return null if at the end
	 * Return the next element otherwise
	 */
	public Object next() {
		try {
			if(iterator.hasNext()) {
				return iterator.next();
			}
			// Null marks the end, so a null element inside the source also looks like the end.
			return null;
		} catch(Exception e) {
			log.error("", e);
			ImexException ie = new ImexException(e.getMessage());
			ie.initCause(e);
			throw ie;
		}
	}

	public void setContext(Component context) {
		this.context = context;		
	}

	public Component getContext() {
		return context;
	}
}
