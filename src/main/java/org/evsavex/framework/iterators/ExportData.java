/*
 * Runs a named export process and iterates the list of data fetched by one of its records.
 * setContext stores an Import or a Record, and that choice decides where initIterator gets the
 * locks, the optional shared connection and the execute argument. initIterator parses processor
 * into a QName, creates the Export through Factory, executes it, and takes an iterator over the
 * fetched list. ListData.next then walks that list.
 */
package org.evsavex.framework.iterators;

import java.util.List;

import lombok.SneakyThrows;

import org.evsavex.framework.Component;
import org.evsavex.framework.Export;
import org.evsavex.framework.Factory;
import org.evsavex.framework.Imex;
import org.evsavex.framework.ImexComponent;
import org.evsavex.framework.Import;
import org.evsavex.framework.QName;
import org.evsavex.framework.Record;

/**
 * ExportData iterates over the data fetched by a record of an export process.
 */
public class ExportData extends ListData {

	private Import imp = null;
	private Export  exp = null;
	private Record rec = null;	
	private String processor = null;
	private String record = null;
	private String shareConnection = "false";
	
	public Component getContext() {
		return null;
	}
	
	public Export getExport() {
		return exp;
	}

	public String getProcessor() {
		return processor;
	}

	public String getRecord() {
		return record;
	}

	public String getShareConnection() {
		return shareConnection;
	}

	@Override
	@SneakyThrows
	public void initIterator(Object obj) {
			QName qn = Imex.getQName(processor);
			exp = new Factory().createExport(qn.getFile(), qn.getProcess());
			// With an Import context, the export gets the import's locks, and the import's
			// parameters are passed to execute instead of obj. The connection is reused only when
			// shareConnection is exactly "true".
			if (imp != null) {
				exp.setLocks(imp.getLocks());
				if ("true".equals(shareConnection)) exp.setConnection(imp.getConnection());
				exp.execute(imp.getParameters());
			}
			else if (rec != null) {
				// With a Record context, the locks come from the record's parent component, which
				// must be an ImexComponent.
				exp.setLocks(((ImexComponent)rec.getParentComponent()).getLocks());
				if ("true".equals(shareConnection)) exp.setConnection(rec.getConnection());
				exp.execute(obj);
			}
			else
				exp.execute(obj);
			// The record name comes from the QName part of processor, not from the record
			// property.
			List data = exp.getRecord(qn.getRecord()).getFetchedData();
			if (data != null) iterator = data.iterator();
	}
	
	// context is either an import or a record
	public void setContext(Component comp) {
		// A failed cast to Import falls through to a cast to Record. A component of any other type
		// leaves both fields unchanged.
		try {
			imp = (Import)comp;
		}
		catch (Exception e) {
			try {
				rec = (Record)comp;
			}
			catch (Exception f) {}
		}
	}
	
	public void setProcessor(String processor) {
		this.processor = processor;
	}
	public void setRecord(String record) {
		this.record = record;
	}
	public void setShareConnection(String shareConnection) {
		this.shareConnection = shareConnection;
	}
}
