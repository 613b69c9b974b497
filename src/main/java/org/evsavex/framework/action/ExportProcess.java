/*
 * Runs a named export process from inside another process and passes it parameters read from
 * fields. When the action is attached to a field, one value of the export's fetched data is copied
 * back into that field. execute(ImexComponent) routes fields to execute(Field) and anything else
 * to executeOther, which only runs the export. Both paths resolve processor into a file and
 * process, take locks from the enclosing import or export, build the parameter map and can reuse
 * the caller's connection. init must run before execute(Field) so that resultfield and listIndex
 * hold their defaults.
 */
package org.evsavex.framework.action;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.evsavex.framework.Action;
import org.evsavex.framework.Export;
import org.evsavex.framework.Factory;
import org.evsavex.framework.Imex;
import org.evsavex.framework.ImexComponent;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.QName;
import org.evsavex.framework.Record;
import org.evsavex.framework.Value;
import org.evsavex.framework.field.Field;

public class ExportProcess extends Action implements Value {
	private String processor = null;
	private String record = null;
	/**
	 * Ids of the fields whose values become parameters; paired by position with mapto, which holds
	 * the parameter names.
	 */
	private List param = new ArrayList();
	private String shareConnection = "true";
	private List mapto = new ArrayList();
	private String resultfield = null;
	private String index = null;
	/**
	 * Row of the fetched data to read, parsed from index in init; it stays 0 when index is unset.
	 */
	private int listIndex = 0;

	public ExportProcess() {
	}

	public void execute(ImexComponent c) {
		if (c instanceof Field)
			execute((Field) c);
		else
			executeOther(c);
	}

	public void execute(Field field) {

		try {
			Record r = (Record) field.getParentComponent();
			QName qn = Imex.getQName(processor);
			Export myExport = new Factory()
					.createExport(qn.getFile(), qn.getProcess());

			// Locks come from the import or export above the field's record.
			myExport.setLocks(((ImexComponent) field.getParentComponent()
					.getParentComponent()).getLocks());

			// Hashtable rejects null values, so an empty source field throws here. Fewer mapto
			// entries than param entries also throws. In either case the error is rethrown as
			// ImexException.
			Map parameters = new Hashtable();
			for (int i = 0; i < param.size(); i++) {
				parameters.put(mapto.get(i), Imex.getField(this,
						param.get(i).toString()).getValue());
			}
			// Only the exact string "true" shares the record's connection with the export.
			if ("true".equals(shareConnection)) {
				myExport.setConnection(r.getConnection());
			}
			myExport.execute(parameters);

			if (!(field instanceof Field))
				return;

			List data = myExport.getRecord(qn.getRecord())
					.getFetchedData();

			try {
				// The row is first read as a List, with resultfield parsed as a zero-based
				// position. With the default "1" and listIndex 0, this reads the second column of
				// the first row. The same element is also stored in the inherited value.
				field.setValue(((List) data.get(listIndex))
						.get(new Integer(resultfield)));

				value = ((List) data.get(listIndex)).get(new Integer(
						resultfield));

			} catch (Exception e) {
				// If the row is not a List or resultfield is not a number, resultfield is used as
				// a Map key instead. If that fails as well, the field keeps its earlier value.
				try {
					field.setValue(((Map) data.get(listIndex))
							.get(resultfield));

					value = ((Map) data.get(listIndex)).get(resultfield);
				} catch (Exception e1) {
				}
			}

		} catch (Exception ex) {
			throw new ImexException(ex.getMessage());
		}
	}

	public void executeOther(ImexComponent c) {

		QName qn = Imex.getQName(processor);
		Export myExport = new Factory().createExport(qn.getFile(), qn
				.getProcess());

		// Here the locks come from the component's parent, the import or export above a record.
		myExport.setLocks(((ImexComponent) c.getParentComponent()).getLocks());

		// Unlike in execute(Field), failures in this method are not wrapped in ImexException.
		Map parameters = new Hashtable();
		for (int i = 0; i < param.size(); i++)
			parameters.put(mapto.get(i), Imex.getField(this,
					param.get(i).toString()).getValue());

		if ("true".equals(shareConnection)) {

			myExport.setConnection(c.getConnection());
		}

		log.info(parameters);

		myExport.execute(parameters);

	}

	public String getIndex() {
		return index;
	}

	public String getProcessor() {
		return processor;
	}

	public String getRecord() {
		return record;
	}

	public String getResultfield() {
		return resultfield;
	}

	public String getShareConnection() {
		return shareConnection;
	}

	public void init() {
		if (resultfield == null)
			resultfield = "1";

		if (index != null)
			listIndex = Integer.parseInt(index);
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public void setMapto(String s) {
		mapto.add(s);
	}

	public void setParam(String s) {
		param.add(s);
	}

	public void setProcessor(String processor) {
		this.processor = processor;
	}

	public void setRecord(String record) {
		this.record = record;
	}

	public void setResultfield(String resultfield) {
		this.resultfield = resultfield;
	}

	public void setShareConnection(String shareConnection) {
		this.shareConnection = shareConnection;
	}

}
