/*
 * Collects a tree of ids with one SQL query per node: get builds a query selecting idField from
 * table where selfRefField equals a bound parameter, starts from the value of the field named by
 * field, and findChildren queries each node's children and recurses into them. foundList, level
 * and the sql string are instance state that get resets or rebuilds, and getListFromSource depends
 * on sql, so get must run first.
 */
package org.evsavex.framework.adaptors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.evsavex.framework.BaseComponent;
import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.Imex;
import org.evsavex.framework.ImexException;

public class SimpleRecursiveList extends BaseComponent  implements DataAdaptor {
	private ChildrenFoundListener childrenFoundListener;


	//sql
	private String idField;
	private String field;
	private String selfRefField;
	private String table;
	private String sql;
	
	private List foundList;
	private int level = 0;
	

	public static interface ChildrenFoundListener {
		void onChildrenFound(int level, Object parent, List children);
	}
	
	
	/**
	 * process methods
	 */
	public void findChildren(Object parent) {
		List children = getListFromSource(parent);
		// Children are appended before the recursion, so root 1 with children 2 and 3, where 2 has
		// child 4, gives [1, 2, 3, 4].
		foundList.addAll(children);
		level++;
		for (int i = 0; i < children.size();i++) {
			findChildren(children.get(i));
		}
		level--;
		
	}
	
	public Object get(Object datasource) {
		// Column and table names are concatenated into the text; only the parent value is bound,
		// as the single parameter.
		sql = "SELECT " + idField + " from " + table + 
			" where " + selfRefField + " = ? ";
		foundList = new ArrayList();	
		// The start value comes from the field named by field, resolved through Imex.getField, and
		// is placed first in the result.
		Object startValue = Imex.getField(this, field).getValue();
		foundList.add(startValue);
		
		level = 0;
		findChildren(startValue);
		
		log.info(foundList);
		return foundList;

	}
	
	public ChildrenFoundListener getChildrenFoundListener() {
		return childrenFoundListener;
	}
	
	
	public String getField() {
		return field;
	}
	public String getIdField() {
		return idField;
	}
	
	public List getListFromSource(Object parent) {
		// The connection comes from the context record and is not closed here; only the statement
		// is.
		Connection con = this.getContextRecord().getConnection();
		PreparedStatement ps = null;
		
		try {
			// The statement is prepared even for a null parent, which then returns an empty list
			// without querying and without notifying the listener.
			ps = con.prepareStatement(sql);
			List list = new ArrayList();
			//for now don't ask for parents
			if (parent == null) return list;

			ps.setObject(1, parent);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				list.add(rs.getObject(1));
			}
			
			// The listener receives the depth before it is raised, so the start value's children
			// arrive at level 0.
			if (childrenFoundListener != null) {
				childrenFoundListener.onChildrenFound(level, parent, list);
			}
			return list;

		} catch (Exception e) {
			log.error(e);
			ImexException ie = new ImexException("Failed to execute query: " + sql);
			ie.initCause(e);
			throw ie;
		} finally {
			try {
				// Under JDBC, closing the statement also closes its result set; a failure while
				// closing is ignored.
				if (ps!= null) ps.close();
			} catch (Exception e) {
				
			}			
		}	
	}

	public String getSelfRefField() {
		return selfRefField;
	}

	public String getTable() {
		return table;
	}

	public void setChildrenFoundListener(
			ChildrenFoundListener childrenFoundListener) {
		this.childrenFoundListener = childrenFoundListener;
	}

	public void setField(String field) {
		this.field = field;
	}

	public void setIdField(String idField) {
		this.idField = idField;
	}

	public void setSelfRefField(String selfRefField) {
		this.selfRefField = selfRefField;
	}

	public void setTable(String table) {
		this.table = table;
	}

}
