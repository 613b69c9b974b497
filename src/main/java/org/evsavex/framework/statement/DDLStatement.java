/*
 * Runs a DDL script taken inline from script or loaded through the context from scriptFile, built
 * with buildStatement and executed through one plain JDBC Statement that is created on first use
 * and then reused. Errors are turned into ImexException, or only logged when logError is not
 * "true".
 */
package org.evsavex.framework.statement;

import java.sql.SQLException;

import org.evsavex.framework.ImexException;

public class DDLStatement extends UpdateStatement {



	public DDLStatement(String pList) {
		super.type=BaseStatement.DEF_TYPE;
	}

	public DDLStatement() {

		super.type=BaseStatement.DEF_TYPE;
	}

	public int addStatement() {
		try {

			Thread.sleep(delay);

			// An inline script takes precedence over a script file; with neither set, nothing is
			// run and 0 is returned.
			if (script != null) {


				generatedSQL = buildStatement(script);
				this.prepareStatement(generatedSQL);
				return(executeImediate(generatedSQL));
			} else if (scriptFile != null){

				generatedSQL = buildStatement(context.loadScript(scriptFile));
				this.prepareStatement(generatedSQL);
				return(executeImediate(generatedSQL));
			} else {
				return 0;
			}
		} catch (Exception e) {
			if (e instanceof ImexException) {
				throw (ImexException)e;
			} else {
				log.error("",e);
				ImexException ie = new ImexException(e.getMessage());
				ie.initCause(e);
				throw ie;
			}
		}
	}

	/**
	 * Runs the text of the generatedSQL field, set by addStatement just before, and returns 0 on
	 * success or when no statement exists. A failure throws with the translated, configured or
	 * driver message when logError is "true", and otherwise is logged as a warning with 0
	 * returned.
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

  	public String getMode(){
  		return "execute";
  	}

  	/**
  	 * A failure while checking verbosity is ignored, so logging cannot stop the statement from
  	 * being created and run.
  	 */
  	protected void prepareStatement(SQL pSQL) throws SQLException {
  		try {
  		if (context.getVerbose().equals("true")) {
  			log.info(pSQL.statement);
  		}
  		}catch(Exception e) {

  		}
  		if (generatedStatement == null) {
			generatedStatement =context.getConnection().createStatement();
		}
	}
}
