/*
 * Runs a select through the statement prepared by its parent class, with the query timeout
 * applied, and wraps the JDBC ResultSet in a DBResultSet iterator. The constructor sets the
 * default statement type and timeout and gives the statement the id "select".
 */
package org.evsavex.framework.statement;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.evsavex.framework.DataIterator;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.iterators.DBResultSet;

public class ExecutableSelectStatement extends SelectStatement {


	public ExecutableSelectStatement() {

		statementtype = BaseStatement.DEF_TYPE;
		deftimeout=DEF_TIME_OUT;
		actualTimeout = deftimeout;
		id="select";
	}
	public DataIterator executeImediate(String pSql) {

		if (generatedStatement != null) {
			try {
				DataIterator di = new DBResultSet();
				// Applies actualTimeout, which starts out as the default timeout, before the
				// optional delay and the execution.
				generatedStatement.setQueryTimeout(actualTimeout);
				try {
					Thread.sleep(delay);
				} catch (Exception e) {
				}

				log.info("executing");
				// A prepared statement runs with its bound parameters; otherwise the pSql text is
				// executed directly.
				if (statementtype.equals("prepared")) {
					((PreparedStatement)generatedStatement).execute();
				} else {
					generatedStatement.execute(pSql);
				}
				ResultSet rs = generatedStatement.
						getResultSet();
				log.info("done");
				di.initIterator(rs);
				return di;
			} catch (Exception e) {
				// With logError "true" the error is thrown, carrying the configured message when
				// there is one; otherwise it is only logged and null is returned, as it is when no
				// statement exists.
				if (logError.equals("true")) {
					log.error("",e);
					ImexException ie;
					if (getMessage()!=null) {
						ie = new ImexException(getMessage());
					} else {
						ie = new ImexException(e.getMessage());
					}
					ie.initCause(e);
					throw ie;
				} else {
					log.warn("",e);
					return null;
				}
			}
		} else {
			return null;
		}

	}
}
