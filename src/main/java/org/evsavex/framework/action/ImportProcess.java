/*
 * Runs a named import whose data source is the data of the export it is attached to, so export
 * output becomes import input. The export's locks are always passed on, and its connection only
 * when shareConnection is "true". The parameters are only the configured key and value pairs,
 * paired by position; none are inherited from the export. When run for a record, it runs the
 * import for that record's export.
 */
package org.evsavex.framework.action;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.evsavex.framework.Action;
import org.evsavex.framework.Export;
import org.evsavex.framework.Factory;
import org.evsavex.framework.Imex;
import org.evsavex.framework.Import;
import org.evsavex.framework.QName;
import org.evsavex.framework.Record;

public class ImportProcess extends Action {

	private String processor = "";

	private String shareConnection = "true";

	/**
	 * Each setParamKey call appends here. Keys pair with paramValues by index, and a key with no
	 * matching value makes execute throw.
	 */
	private List paramKeys = new ArrayList();

	private List paramValues = new ArrayList();

	private String paramKey = null;
	private String paramValue = null;

	public ImportProcess() {
		setCanCallAtEachRecord(true);
	}

	public void execute(Export exportProcess) {
		Factory imexFactory = new Factory();
		QName qn = Imex.getQName(processor);

		Import imp = imexFactory.createImport(qn.getFile(), qn.getProcess());
		imp.setLocks(exportProcess.getLocks());
		// The data source is always the export's data, unlike the connection, which depends on
		// shareConnection.
		imp.setDataSource(exportProcess.getData());

		if ("true".equals(shareConnection))
			imp.setConnection(exportProcess.getConnection());

		Hashtable parameters = new Hashtable();
		for (int i = 0; i < paramKeys.size(); i++) {
			parameters.put(paramKeys.get(i), paramValues.get(i));
		}

		imp.setParameters(parameters);
		imp.execute();
	}

	public void execute(Record record) {
		// The record's parent must be an Export; otherwise the cast throws.
		Export exportProcess = (Export) record.getParentComponent();
		execute(exportProcess);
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
}
