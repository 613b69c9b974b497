/*
 * Collects a whole tree of records by running one Export over and over: get builds the export
 * named by processor and takes the start value from the starting adaptor, then findChildren runs
 * the export on each node and recurses into every fetched child. foundList and level are instance
 * state that get resets. findChildren and getListFromSource use exp, which only get sets, so get
 * must run first.
 */
package org.evsavex.framework.adaptors;

import java.util.ArrayList;
import java.util.List;

import org.evsavex.framework.BaseComponent;
import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.Export;
import org.evsavex.framework.Factory;
import org.evsavex.framework.Imex;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.QName;

public class RecursiveExport extends BaseComponent  implements DataAdaptor {
	private ChildrenFoundListener childrenFoundListener;
	private String processor;
	/**
	 * Compared with "true" exactly; any other value, "TRUE" included, leaves the export's
	 * connection unset here.
	 */
	private String shareConnection = "true";
	
	protected DataAdaptor  dataNavigatorInstance  = new Default();
	private List foundList;
	private int level = 0;
	
	//reuse export
	Export exp = null;

	
	public static interface ChildrenFoundListener {
		void onChildrenFound(int level, Object parent, List children);
	}
	
	
	/**
	 * process methods
	 */
	public void findChildren(Object parent) {
		List children = getListFromSource(parent);
		// Children are appended before the recursion, so root R with children A and B, where A has
		// child C, gives [R, A, B, C].
		foundList.addAll(children);
		// level is raised only around the recursion, so the listener receives the root's own
		// children at level 0.
		level++;
		for (int i = 0; i < children.size();i++) {
			findChildren(children.get(i));
		}
		level--;
		
	}
	
	public Object get(Object datasource) {
		QName qname = Imex.getQName(processor);
		Factory fac = new Factory();
		// A new export is built on each get and then reused for every node of that traversal.
		exp = fac.createExport(qname.getFile(), qname.getProcess());
		if ("true".equals(shareConnection)) {
			exp.setConnection(this.getContextRecord().getConnection());
		}
		
			//Starting data
			Object startValue = dataNavigatorInstance.get(datasource);
			foundList = new ArrayList();
			level = 0;
			foundList.add(startValue);
			findChildren(startValue);
			return foundList;

	}
	
	public ChildrenFoundListener getChildrenFoundListener() {
		return childrenFoundListener;
	}
	
	public List getListFromSource(Object datasource) {
		try {
			exp.execute(datasource);
			List list = exp.getFetchedData();
			
			if (childrenFoundListener != null) {
				childrenFoundListener.onChildrenFound(level, datasource, list);
			}
			log.debug("found "+list.size() + " children for " + datasource + " at level " + level);
			return list;

		} catch (Exception e) {
			log.error(e);
			// exp.getId() names the export that failed, and the original exception is kept as the
			// cause.
			ImexException ie = new ImexException("Failed to execute export: " + exp.getId());
			ie.initCause(e);
			throw ie;
		} 
		
	}

	public String getProcessor() {
		return processor;
	}


	public String getShareConnection() {
		return shareConnection;
	}

	
	public DataAdaptor getStartingData() {
		return dataNavigatorInstance;
	}

	public void setChildrenFoundListener(
			ChildrenFoundListener childrenFoundListener) {
		this.childrenFoundListener = childrenFoundListener;
	}

	public void setProcessor(String processor) {
		this.processor = processor;
	}

	public void setShareConnection(String shareConnection) {
		this.shareConnection = shareConnection;
	}


	public void setStartingData(DataAdaptor instance) {
		this.dataNavigatorInstance = instance;
	}

}
