/*
 * Creates the mapping table from the statement's fields: each field with a non-blank mapto becomes
 * a column definition supplied by the database dialect of the parent Import, and the resulting
 * create table text is run once through a plain JDBC Statement. The built SQL is kept in
 * generatedSQL, so later calls with type "prepared" run that same text again instead of rebuilding
 * it.
 */
package org.evsavex.framework.statement;

import java.sql.SQLException;
import java.util.ArrayList;

import org.evsavex.framework.ImexException;
import org.evsavex.framework.Import;
import org.evsavex.framework.connection.DataBaseDialect;
import org.evsavex.framework.field.Field;

public class CreateTableStatement extends UpdateStatement{

	public int addStatement() {
		try {

			// Pauses for delay milliseconds before any work; zero means no pause.
			Thread.sleep(delay);
			// When SQL was already built and the type is "prepared", it is reused and the fields
			// are not read again.
			if (generatedSQL != null && type.equals("prepared") ) {
				this.prepareStatement(generatedSQL);

				return(executeImediate(generatedSQL));
			} else {

				// The parent component must be an Import, since it is the source of the dialect
				// that turns a Field into a column definition.
				DataBaseDialect dbDialect = ((Import)context.getParentComponent()).getDataBaseDialect();


				ArrayList params = new ArrayList();
				String colsStr = "";
				String sep = "";

				String sql="";
				Field f;
				int ignored = 0;
				for (int i = 0; i < orderedFields.size(); i++) {
					f = (Field) context.getElementById(orderedFields.get(i).toString());
					sep = "";

					if (f.getMapto() != null && !"".equals(f.getMapto().trim()) ) {
						// A comma is added only after an earlier field was included. With fields a
						// (blank mapto), b and c, a is counted as ignored, b sees 1-1=0 and gets
						// no comma, and c sees 2-1=1 and gets one, giving "defB,defC".
						if (i - ignored > 0) {
							sep = ",";
						}
						colsStr = colsStr + sep  + dbDialect.fieldDefinition(f);

					} else {
						ignored++;
					}
				}
				String mapto = this.mappingTable;

				// Without a table name or any mapped column nothing is run and 0 is returned.
				if (mapto != null && colsStr.length() > 0) {
					sql =  "create table " + mapto + "( " + colsStr + " ) ";
					generatedSQL =  new SQL(sql, sql, new Object[0] );
					this.prepareStatement(generatedSQL);
					return (executeImediate(generatedSQL));
				} else {
					return 0;
				}

			}
		} catch (Exception e) {
			if (e instanceof ImexException) {
				throw (ImexException)e;
			} else {
				log.error("",e);
				ImexException ie = new ImexException(this.errorCode, e.getMessage());
				ie.initCause(e);
				throw ie;
			}
		}
	}

	/**
	 * Runs generatedSQL, which addStatement sets before this call, and returns 0 on success. On an
	 * SQLException with logError "true" the message comes from the translator by vendor error
	 * code, then the configured message, then the exception text, and is thrown; otherwise the
	 * error is only logged as a warning.
	 */
	public int executeImediate(SQL pSQL) {
		if (generatedStatement != null) {
			try {
				generatedStatement.execute(generatedSQL.statement);
				if (context.getVerbose().equals("true")) {
					log.info("done executing");
				}
				return 0;
			} catch (SQLException e) {
				if (logError.equals("true")) {
					String msg = null;
					if (errorTranslator != null) {
						msg = (String) errorTranslator.getTranslatedValue("" + e.getErrorCode());
					}
					if (msg == null) {
						msg = getMessage();
					}
					if (msg == null) {
						msg = e.getMessage();
					}
					log.error("",e);
					ImexException ie = new ImexException(msg);
					ie.initCause(e);
					throw ie;
				} else {
					log.warn("",e);
					return 0;
				}
			}
		} else {
			return 0;
		}

	}

  	/**
  	 * Always reports execute mode, whatever setMode stored.
  	 */
  	public String getMode(){
  		return "execute";
  	}

  	protected void prepareStatement(SQL pSQL) throws SQLException {
  		try {
  		if (context.getVerbose().equals("true")) {
  			log.info(pSQL.statement);
  		}
  		}catch(Exception e) {

  		}
  		if (generatedStatement == null) {
			generatedStatement = context.getConnection().createStatement();
		}
	}

}
