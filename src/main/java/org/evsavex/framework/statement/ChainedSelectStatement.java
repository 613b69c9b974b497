/*
 * Gets its rows by running a second, named export: fetch builds that Export through Factory from
 * the processor name, runs it over the current data of the context Record, and loads the export's
 * fetched data into a fresh ListData iterator. Every call therefore runs the export again and
 * returns a new iterator.
 */
package org.evsavex.framework.statement;

import org.evsavex.framework.Component;
import org.evsavex.framework.DataIterator;
import org.evsavex.framework.Export;
import org.evsavex.framework.Factory;
import org.evsavex.framework.ImexComponent;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.Record;
import org.evsavex.framework.iterators.ListData;

public class ChainedSelectStatement extends SelectStatement {

	private String processor=null;
	public ChainedSelectStatement() {
	}
	public DataIterator fetch() {
        try {
            Export export = new Factory().createExport(this.processor);
            export.execute(((Record)context).getCurrentData());
            DataIterator di = new ListData();
            di.initIterator(export.getFetchedData());
            return di;
        }catch(Exception e) {
			if (e instanceof ImexException) {
				throw (ImexException)e;
			} else {
				ImexException ie = new ImexException(e.getMessage());
				ie.initCause(e);
				throw ie;
			}
		}
	}
	public String getProcessor() {
		return processor;
	}
	public void init() {

	}
	public void setContext(Component ic) {
		this.context = (ImexComponent) ic;
	}
	/**
	 * The name handed to Factory.createExport at each fetch.
	 */
	public void setProcessor(String processor) {
		this.processor = processor;
	}
}
