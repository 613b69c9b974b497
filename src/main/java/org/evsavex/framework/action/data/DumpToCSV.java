/*
 * Writes the export's fetched data to outFile, one line per row, where each row is a List whose
 * values are printed as text.
 */
package org.evsavex.framework.action.data;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.evsavex.framework.Action;
import org.evsavex.framework.Export;
import org.evsavex.framework.ImexException;

public class DumpToCSV extends Action { 

	String outFile = null;
	public void execute(Export ex) {
		
		List l = ex.getFetchedData();
		PrintStream f = null;
		try {
			f = new PrintStream(new FileOutputStream(outFile));
			for (int i = 0; i < l.size(); i++) {
				List values = (List) l.get(i);
				for (int j =0; j < values.size(); j++) {
					// Every value, including the last in a row, is followed by a comma, and a null
					// value is written as "null".
					f.print(values.get(j) + ",");
				}
				f.println();
			}
			f.flush();
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw new ImexException(e.getMessage());
		} 
		finally {
			if (f != null) {
				f.close();
			}
		}
	}
	public String getOutFile() {
		return outFile;
	}
	public void init() {
		super.init();
	}
	public void setOutFile(String outFile) {
		this.outFile = outFile;
	}
}
