/*
 * Walks the rows of a java.sql.ResultSet that is passed to initIterator. Each next call moves the
 * cursor one row and returns the ResultSet itself, or null once no rows remain. Cast and SQL
 * errors are logged and rethrown as ImexException, with the original kept as the cause.
 */
package org.evsavex.framework.iterators;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.SneakyThrows;

import org.evsavex.framework.BaseComponent;
import org.evsavex.framework.Component;
import org.evsavex.framework.DataIterator;
import org.evsavex.framework.ImexException;

/**
 * DataIterator over the rows of a java.sql.ResultSet.
 */

public class DBResultSet extends BaseComponent implements DataIterator {

	ResultSet iterator = null;
	Component context = null;

	public Component getContext() {
		return context;
	}
	
	@SneakyThrows
	public void initIterator(Object obj){
		try {
			// A source that is not a ResultSet fails here with ClassCastException, which is
			// wrapped like any other error.
			iterator = (ResultSet) obj;
		} catch (Exception e) {
			log.error("", e);
			ImexException ie = new ImexException(e.getMessage());
			ie.initCause(e);
			throw ie;
		}
	}

	@SneakyThrows
	public Object next(){
		try {
			// Every row returns the same ResultSet instance, so a caller must read the row's
			// columns before it calls next again.
			if (iterator.next()) return iterator;
		} catch (SQLException e) {
			log.error("", e);
			ImexException ie = new ImexException(e.getMessage());
			ie.initCause(e);
			throw ie;
		}
		return null;
	}

	public void setContext(Component context) {
		this.context = context;
	}
	
}
