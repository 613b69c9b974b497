/*
 * Holds the configuration shared by every statement kind: column list, target table, script or
 * script file, error handling, delay, order and the placeholder delimiters. A static initializer
 * reads the default type, mode and delimiter style through Imex.getParam before any instance
 * exists, and the constructors copy those defaults into each new statement. Subclasses read
 * orderedFields, mappingTable, type, logError and errorTranslator to build and run their SQL, and
 * use the context component as their Record and connection source.
 */
package org.evsavex.framework.statement;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.evsavex.framework.BaseComponent;
import org.evsavex.framework.Component;
import org.evsavex.framework.Handler;
import org.evsavex.framework.Imex;
import org.evsavex.framework.ImexComponent;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.Record;
import org.evsavex.framework.Translator;

public class BaseStatement extends BaseComponent {
	/**
	 * Delimiter style from the script.params.delimiter parameter ("bracket" by default); the
	 * constructors read it to choose def_pd1 and def_pd2.
	 */
	protected static String def_delimiter;
	public static String DEF_MODE = "batch";

	public static String DEF_TYPE="prepared";

	// CONFIGURABLE
	// Name of (comma separeted) Fields to be included in this statement
	protected String list = null;
	// Table this statement is built against
	protected String mappingTable = null;
	// flag to make this statement reporort or not error in logs
	protected String logError = "true";
	// Error message
	protected String message = "Statement Failed";
	// statement mode ?
	protected String mode = "batch";
	// full sql script to executre
	protected String script = null;
	// file scotaining the sql to executre
	protected String scriptFile = null;
	// Prepared or Immediate ?
	protected String type = "prepared";
	// translator for messages sent to logs
	protected Translator errorTranslator = null;
	// Error Handler to handle error
	protected Handler errorHandler=null;
	// Time Lapsed to submit statements
	protected long delay = 0;
	// order for this statement
	protected int order=1;

	/**
	 * Opening and closing marks around script parameters; brackets unless the delimiter style is
	 * "brace".
	 */
	protected String def_pd1 = "[";
	protected String def_pd2 = "]";
	protected String delimiter = null;
	// statement error code
	protected String errorCode = ImexException.ERROR_CODE_SQL;

	/**
	 * Field ids parsed from list, in their given order; subclasses walk it to build column lists,
	 * and getSize reports its length.
	 */
	protected ArrayList orderedFields = new ArrayList();
	protected String deg_pd1_i = "";
	protected String deg_pd2_i = "";
	/**
	 * Reads the same logError flag as getLogError, so both names refer to one setting.
	 */
	public String getCanFailTransaction() {
		return logError;
	}
	public Record getContextRecord() {
		return (Record) this.context;
	}

	public long getDelay() {
		return delay;
	}
	public String getDelimiter() {
		return delimiter;
	}

	public String getErrorCode() {
		return errorCode;
	}
	public Handler getErrorHandler() {
		return errorHandler;
	}
	public Translator getErrorTranslator() {
		return errorTranslator;
	}
	/**
	 * Without an explicit id the id comes from the order, e.g. order 3 gives "update3".
	 */
	public String getId(){
		if (id==null){
			return "update"+order;
		} else {
			return id;
		}
	}
	public String getList() {
		return list;
	}
	public String getLogError() {
		return logError;
	}
	public String getMappingTable() {
		return mappingTable;
	}

	public String getMessage() {
		return message;
	}

	public String getMode() {
		return mode;
	}
	public int getOrder(){
		return order;
	}
	public String getScript() {
		return script;
	}
	public String getScriptFile() {
		return scriptFile;
	}
	public int getSize() {
		return this.orderedFields.size();
	}
	public Translator getTranslator() {
		return errorTranslator;
	}
	public String getType() {
		return type;
	}
	public void setCanFailTransaction(String value) {
		logError = value;
	}
	/**
	 * The cast means any context that is not an ImexComponent fails here with ClassCastException.
	 */
	public void setContext(Component context) {
		this.context = (ImexComponent) context;
	}
	public void setDelay(long delay) {
		this.delay = delay;
	}
	/**
	 * Only "bracket" and "brace" change the marks; any other value is stored but leaves the
	 * current pair as it is.
	 */
	public void setDelimiter(String pDelimiter) {
		this.delimiter = pDelimiter;
		if (pDelimiter.equals("bracket") ) {
			this.def_pd1 = "[";
			this.def_pd2 = "]";
		}else if (pDelimiter.equals("brace")) {
			this.def_pd1 = "{";
			this.def_pd2 = "}";
		}
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public void setErrorHandler(Handler errorHandler) {
		this.errorHandler = errorHandler;
	}
	public void setErrorTranslator(Translator translator) {
		this.errorTranslator = translator;
	}
	/**
	 * Splits on commas and trims each token, so "a, b ,c" adds a, b and c; tokens are appended, so
	 * a second call adds to the fields already held.
	 */
	public void setList(String list) {
		this.list = list;
		if (this.list != null) {
			StringTokenizer fields = new StringTokenizer(this.list,",");
			while (fields.hasMoreTokens()) {
				orderedFields.add(fields.nextToken().trim());
			}
		}
	}
	public void setLogError(String value) {
		logError = value;
	}
	public void setMappingTable(String mappingTable) {
		this.mappingTable = mappingTable;
	}
	public void setMessage(String message) {
		this.message = message;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
	public void setOrder(int order){
		this.order = order;
	}
	public void setScript(String pScript) {
		this.script = pScript;
	}
	public void setScriptFile(String scriptFile) {
		this.scriptFile = scriptFile;
	}
	public void setTranslator(Translator translator) {
		errorTranslator = translator;
	}
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * Starts from the defaults read by the static initializer, then picks the marks from
	 * def_delimiter the same way setDelimiter does.
	 */
	public BaseStatement() {

		type = BaseStatement.DEF_TYPE;
		mode = BaseStatement.DEF_MODE;
		if (def_delimiter.equals("bracket")){
			def_pd1 = "[";
			def_pd2 = "]";
		} else if (def_delimiter.equals("brace")){
			def_pd1 = "{";
			def_pd2 = "}";
		}
	}
	/**
	 * The list is parsed before the defaults are applied, so orderedFields is filled even though
	 * type and mode are set afterwards.
	 */
	public BaseStatement(String pList) {
		setList(pList);
		type = BaseStatement.DEF_TYPE;
		mode = BaseStatement.DEF_MODE;
		if (def_delimiter.equals("bracket")){
			def_pd1 = "[";
			def_pd2 = "]";
		} else if (def_delimiter.equals("brace")){
			def_pd1 = "{";
			def_pd2 = "}";
		}
	}
	static {
		// A failure while reading parameters is swallowed, leaving the values already assigned in
		// place.
		try {
			BaseStatement.DEF_TYPE = Imex.getParam(
					"update.type", "prepared");
			BaseStatement.DEF_MODE = Imex.getParam(
					"update.mode", "batch");
			BaseStatement.def_delimiter = Imex.getParam("script.params.delimiter", "bracket");
		} catch (Exception e) {
		}}
}
