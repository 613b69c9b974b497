/*
 * Runs a second import as a step of a running import. The chained import gets the parent's locks
 * and parameters and, when configured, its connection and data source. execute builds and runs the
 * chained import and can hand one record's export data back to the parent as a chained result. The
 * chained import is held in imp only while execute runs, so that stop can reach it.
 */
package org.evsavex.framework.action;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.evsavex.framework.Action;
import org.evsavex.framework.Factory;
import org.evsavex.framework.Imex;
import org.evsavex.framework.Import;
import org.evsavex.framework.QName;

public class ImportChain extends Action {
	private String processor = "";

	private String shareConnection = "true";

	private String shareDataSource = "false";

	/**
	 * Id of the chained import's record whose export data goes back to the parent; a blank value
	 * means nothing is returned.
	 */
	private String forResult = "";

	/**
	 * Paired by position with paramValues; each setParamKey or setParamValue call appends one
	 * entry.
	 */
	private List paramKeys = new ArrayList();

	private List paramValues = new ArrayList();

	private String paramKey = null;
	private String paramValue = null;

	private Import imp = null;

	public ImportChain() {
		setCanCallAtEachRecord(true);
	}

	public void execute(Import importProcess) {
		// A parent import that is already in error starts no chained import.
		if (importProcess.isError()) {
			return;
		}
		Factory imexFactory = new Factory();
		QName qn = Imex.getQName(processor);

		imp = imexFactory.createImport(qn.getFile(), qn.getProcess());
		imp.setLocks(importProcess.getLocks());

		if ("true".equals(shareConnection)) {
			imp.setConnection(importProcess.getConnection());
		}
		Hashtable parameters = new Hashtable();
		// The parent's parameters are copied first, so a configured key with the same name
		// overrides the parent's value.
		parameters.putAll(importProcess.getParameters());
		for (int i = 0; i < paramKeys.size(); i++) {
			parameters.put(paramKeys.get(i), paramValues.get(i));
		}

		imp.setParameters(parameters);

		if ("true".equals(shareDataSource)) {
			imp.setDataSource(importProcess.getDataSource());
		}

		imp.execute();

		if (forResult != null && !forResult.trim().equals("")) {
			importProcess.setChainedResult(forResult, imp.getRecord(forResult).getExportDataObject());
		}
		// Cleared so that a later stop does not reach a finished import.
		imp = null;
	}

	public String getForResult() {
		return forResult;
	}

	public String getParamKey() {
		return null;
	}

	public String getParamValue() {
		return null;
	}

	public String getProcessor() {
		return processor;
	}

	public String getShareConnection() {
		return shareConnection;
	}

	public String getShareDataSource() {
		return shareDataSource;
	}

	public void setForResult(String forResult) {
		this.forResult = forResult;
	}

	public void setParamKey(String paramKey) {
		paramKeys.add(paramKey);
	}

	public void setParamValue(String paramValue) {
		paramValues.add(paramValue);
	}

	public void setProcessor(String processor) {
		this.processor = processor;
	}

	public void setShareConnection(String shareConnection) {
		this.shareConnection = shareConnection;
	}

	public void setShareDataSource(String shareDataSource) {
		this.shareDataSource = shareDataSource;
	}

	
	/** override  */
	public void stop(){
		// When no chained import is running, imp is null; the exception from this call is logged,
		// not thrown.
		stop = true;
		try{
			imp.stop();
		}catch ( Exception e){
			log.error("", e);
		}
	}
}
