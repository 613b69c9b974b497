/*
 * Builds SQL inserts and updates from configured fields or scripts and runs them over the
 * context's JDBC connection, either at once or as a batch. addStatement picks the SQL source and
 * builds a SQL value. prepareStatement opens the shared generatedStatement on first use and binds
 * field values. executeImediate then runs it or adds it to the batch, and in batch mode execute()
 * later flushes the batch and sums the counts. generatedStatement persists across calls until
 * reset() or close(). SQL errors go to the error handler and are rethrown as ImexException when
 * logError is "true"; otherwise they are logged as warnings.
 */
package org.evsavex.framework.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import lombok.SneakyThrows;

import org.apache.commons.logging.LogFactory;
import org.evsavex.framework.Component;
import org.evsavex.framework.Handler;
import org.evsavex.framework.Imex;
import org.evsavex.framework.ImexComponent;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.Import;
import org.evsavex.framework.Record;
import org.evsavex.framework.SqlTrace;
import org.evsavex.framework.Translator;
import org.evsavex.framework.field.Field;
import org.evsavex.framework.field.OutField;

public class UpdateStatement extends BaseStatement {
    
    /**
     * Holds the template as written, the final text with markers replaced, and params. For script
     * SQL, params are the marker names; for a generated insert, they are field ids.
     * prepareStatement resolves both through Imex.getField.
     */
    public static class SQL {
	public String statement = null;
	String rawStatement = null;
	Object[] params = null;
	public SQL (String rs , String s, Object[] p) {
	    rawStatement = rs;
	    statement = s;
	    params = p;
	}
    }
    
    public static String DEF_TYPE;

    public static String DEF_MODE;

    protected String message = "Update Failed";

    protected SQL generatedSQL = null;

    protected Statement generatedStatement = null;

    protected ImexComponent context = null;

    protected int updateStatus = 0;

    protected int[] batchUpdateStatus = null;

    protected String reportStatus = "true";

    protected String updateResultField = null; //Id of Field

    protected Translator errorTranslator = null;

    protected Handler errorHandler = null;

    /**
     * Like reportStatus, this flag acts only when it equals the string "true".
     */
    protected String failIfNoRecordsAffected = "false";
    
    protected String deg_pd1_i = ""; //def. params delimeter inner

    protected String deg_pd2_i = "";
    
    protected List<OutField> resultFields = new ArrayList<OutField>();
    
    static {
	// Set before the try so these defaults remain if Imex.getParam throws.
	DEF_MODE = "batch";
	DEF_TYPE = "prepared";
	try {
	    DEF_TYPE = Imex.getParam("update.type", "prepared");
	    DEF_MODE = Imex.getParam("update.mode", "batch");
	    def_delimiter = Imex.getParam("script.params.delimiter", "bracket");
	}
	catch (Exception ex) {
	}
    }

    /**
     * Maps the delimiter name to marker characters; any other name leaves def_pd1/def_pd2 as
     * inherited.
     */
    public UpdateStatement() {
	type = DEF_TYPE;
	mode = DEF_MODE;
	if (def_delimiter.equals("bracket")) {
	    def_pd1 = "[";
	    def_pd2 = "]" ;
	}
	else if (def_delimiter.equals("brace")) {
	    def_pd1 = "{";
	    def_pd2 = "}" ;
	}
    }

    public UpdateStatement(String list) {
	super();
	setList(list);
	type = DEF_TYPE;
	mode = DEF_MODE;
	if (def_delimiter.equals("bracket")) {
	    def_pd1 = "[";
	    def_pd2 = "]" ;
	}
	else if (def_delimiter.equals("brace")) {
	    def_pd1 = "{";
	    def_pd2 = "}" ;
	}
    }

    /**
     * Sleeps for delay ms first. The SQL source is chosen in this order: a cached prepared SQL,
     * then script, then scriptFile, then an insert built from the listed fields.
     */
    @SneakyThrows
    public int addStatement() {
	try {
	    Thread.sleep(delay); // put in a delay 

	    // Only prepared SQL is reused, because its values are rebound on each call; other types
	    // inline values into the text, so it is rebuilt. A generated insert also sets
	    // generatedSQL, so later prepared calls take this path.
	    if (generatedSQL != null && type.equals("prepared")) {
		prepareStatement(generatedSQL);
		return executeImediate(generatedSQL);
	    }

	    if (script != null) { // if script
		generatedSQL = buildStatement(script);
		prepareStatement(generatedSQL);
		return executeImediate(generatedSQL);
	    }

	    if (scriptFile != null) { //if scriptFile
		generatedSQL = buildStatement(context.loadScript(scriptFile));
		prepareStatement(generatedSQL);
		return executeImediate(generatedSQL);
	    }
	    // Fields whose mapto is null or blank are skipped. Example: a→COL_A, b without mapto,
	    // c→COL_C, prepared, table T gives "insert into T( COL_A,COL_C ) values ( ?,? ) " with
	    // params [a, c].
	    ArrayList ids = new ArrayList();
	    String values = "";
	    int count = 0;
	    String fields = "";
	    for (int i = 0; i < orderedFields.size(); i++) {
		Field se = ((Field) context.getElementById(orderedFields.get(i).toString()));
		String p = "";
		if (se.getMapto() != null && !"".equals(se.getMapto().trim())) { // if not db, mapto is empty
		    p = count > 0 ? "," : "";
		    fields = fields + p + se.getMapto();
		    ids.add(se.getId());
		    if (type.equals("prepared") || type.equals("callable")) {
			values = values + p + "?";
		    }
		    else {
			values = values + p + " " + stringify(se.getValue());
		    }
		    count++;
		}
	    }
	    String table = mappingTable;
	    // With no mappingTable or no mapped fields, nothing runs and 0 is returned.
	    if (table != null && fields.length() > 0) {
		String s = "insert into " + table + "( " + fields + " ) values ( " + values + " ) ";
		generatedSQL = new SQL(s, s, ids.toArray());

		prepareStatement(generatedSQL);
		return executeImediate(generatedSQL);
	    }
	}
	catch (Exception ex) {
	    // An ImexException passes through unchanged; any other exception is wrapped with this
	    // statement's errorCode.
	    if(ex instanceof ImexException)
		throw (ImexException) ex;
	    log.error("", ex);
	    ImexException iex = new ImexException(errorCode, ex.getMessage());
	    iex.initCause(ex);
	    throw iex;
	}
	return 0;
    }

    /**
     * Each marker's name is the text between def_pd1 and the next def_pd2. If the text before it
     * ends in "?", it is a bind slot; otherwise the field's raw value is inlined. Example,
     * prepared: "set x = ?[a] where y = [b]" with b = 5 gives "set x = ?  where y = 5" and params
     * [a].
     */
    protected SQL buildStatement(String statement) {
	StringBuffer rsb = new StringBuffer();
	ArrayList params = new ArrayList();
	int osi = 0;
	int csi = 0;
	int ssi = 0;
	while (osi >= 0) {// not end
	    osi = statement.indexOf(def_pd1, ssi);
	    csi = statement.indexOf(def_pd2, ssi);
	    if (osi >= 0) {// section found -
		String current = statement.substring(ssi, osi);
		String param = statement.substring(osi + 1, csi);
		Field se = Imex.getField(this, param);

		if (current.endsWith("?")) {
		    rsb.append(current + " ");
		    // please do not change with preparedStatement

		    if (type.equals("prepared") || type.equals("callable")) {
			// The "?" stays in the text and the name is bound later in prepareStatement, in marker
			// order.
			params.add(param);
		    }
		    else {
			// rsb ends "...? ", so length-2 is the marker's "?". For "statement" it becomes a
			// space before the dialect-quoted value; other types keep the "?" and append the value
			// after it.
			if (type.equals("statement"))
			    rsb.setCharAt(rsb.length() - 2, ' '); // the ? of the marker, not one in a value
			rsb.append(stringify(se.getValue()));
		    }
		}
		else {
		    rsb.append(current);
		    rsb.append(se.getValue());
		}
		ssi = csi + 1;
	    }
	}
	// Appends the text after the last marker, or the whole statement if it has none.
	rsb.append(statement.substring(ssi, statement.length()));
	return new SQL(statement, rsb.toString(), params.toArray());
    }

    @SneakyThrows
    public void close() {
	
	if (generatedStatement != null) {
	    try {
		// Cancel errors are ignored so that close still runs; a close failure is rethrown with
		// ERROR_CODE_DB.
		generatedStatement.cancel();
	    }
	    catch (Exception ex) {
	    }
	    try {
		generatedStatement.close();
	    }
	    catch (Exception ex) {
		ImexException e = new ImexException(
			ImexException.ERROR_CODE_DB,
			ex.getLocalizedMessage() );
		e.initCause(ex);
		throw e ;
	    }
	}
    }

    @SneakyThrows
    public int execute() {
	// Acts only in batch mode with an open statement; otherwise returns 0.
	if (getMode().equals("batch")) {
	    if (generatedStatement != null) {
		try {
		    updateStatus = 0;
		    log.debug("batch executing");
		    batchUpdateStatus = generatedStatement.executeBatch();
		    // Clearing lets the same statement collect the next batch.
		    generatedStatement.clearBatch();
		    log.debug("done");

		    // Per-statement counts are summed as returned. Example: [1, 0, 2] gives 3.
		    for (int i = 0; batchUpdateStatus != null && i < batchUpdateStatus.length; i++) {
			updateStatus += batchUpdateStatus[i];
		    }
		    if (updateStatus == 0 && failIfNoRecordsAffected.equals("true")) {
			// Thrown inside the try, so it goes through the same handler and translation path as a
			// driver error.
			throw new SQLException("0 Records Affected.", "", 0);
		    }
		    // updateStatus keeps the real count for getUpdateStatus even when 0 is returned.
		    return reportStatus.equals("true") ? updateStatus : 0;
		}
		catch (SQLException e) {
		    if (errorHandler != null) {
			errorHandler.execute(e.getErrorCode());
		    }
		    if (logError.equals("true")) {
			String eMessage = null;
			if (errorTranslator != null) {
			    // The message comes from the translator keyed by the vendor error code, then from
			    // message, then from the exception's own text.
			    eMessage = (String) errorTranslator.getTranslatedValue("" + e.getErrorCode());
			}
			if (eMessage == null) {
			    eMessage = getMessage();
			}
			if (eMessage == null) {
			    eMessage = e.getMessage();
			}
			log.error("", e);
			ImexException iex = new ImexException(ImexException.ERROR_CODE_SQL, eMessage);
			iex.initCause(e);
			throw iex;
		    }
		    log.warn("", e);
		    return 0;
		}
	    }
	}
	return 0;
    }

    @SneakyThrows
    public int executeImediate(SQL sql) {
	// executes at once in execute mode, otherwise adds to the batch
	if (generatedStatement == null) {
	    return 0;
	}
	try {
	    if (getMode().equals("execute")) {
		updateStatus = 0;
		log.debug("executing");
		if (type.equals("prepared")) {
		    updateStatus = ((PreparedStatement) generatedStatement).executeUpdate();
		    log.debug("done");

		    if (updateStatus == 0 && failIfNoRecordsAffected.equals("true")) {
			throw new SQLException("0 Records Affected.", "", 0);
		    }
		}
		else if (type.equals("callable")) {
		    ((PreparedStatement) generatedStatement).execute();
		    log.debug("done");
		}
		else {
		    // Runs generatedSQL's text, not the sql argument, and records it in the root's
		    // SqlTrace.
		    updateStatus = generatedStatement.executeUpdate(generatedSQL.statement);
		    log.debug("done");

		    if (updateStatus == 0 && failIfNoRecordsAffected.equals("true")) {
			throw new SQLException("0 Records Affected.", "", 0);
		    }
		    ((SqlTrace) getContextRoot()).addSql(generatedSQL.statement);
		}
		// Writes the count into the named field; failures there are printed and do not stop the
		// call.
		if (updateResultField != null) {
		    try {
			((Field) context.getElementById(updateResultField)).setValue(new Integer(updateStatus));
		    }
		    catch (Exception ex) {
			ex.printStackTrace();
		    }
		}
		for (int i = 0; i < resultFields.size(); i++) {
		    OutField f = resultFields.get(i);
		    // OUT values are read by each field's index; this needs a CallableStatement, and
		    // resultFields holds only OutFields seen in prepareStatement.
		    Object val = ((CallableStatement) generatedStatement).getObject(
			    f.getIndex() );
		    f.reset(val);
		}
		return reportStatus.equals("true") ? updateStatus : 0;
	    }
	    else {
		// Batch mode: prepared and callable add the current bound values; plain statements add
		// their SQL text. The counts come later from execute(), so this returns 0.
		if (type.equals("prepared") || type.equals("callable")) {
		    ((PreparedStatement) generatedStatement).addBatch();
		}
		else {
		    generatedStatement.addBatch(sql.statement);
		    ((SqlTrace) getContextRoot()).addSql(sql.statement);
		}
	    }
	}
	catch (SQLException e) {
	    if (errorHandler != null) {
		errorHandler.execute(e.getErrorCode());
	    }
	    if (logError.equals("true")) {
		String eMessage = null;
		if (errorTranslator != null) {
		    eMessage = (String) errorTranslator.getTranslatedValue("" + e.getErrorCode());
		}
		if (eMessage == null) {
		    eMessage = getMessage();
		}
		if (eMessage == null) {
		    eMessage = e.getMessage();
		}
		log.error("", e);
		// Uses this statement's errorCode, whereas execute() uses ERROR_CODE_SQL.
		ImexException iex = new ImexException(errorCode, eMessage);
		iex.initCause(e);
		throw iex;
	    }

	    log.warn("", e);
	}
	return 0;
    }

    public int[] getBatchUpdateStaus() {
	return batchUpdateStatus;
    }

    /**
     * Reads the same logError flag as getLogError.
     */
    public String getCanFailTransaction() {
	return logError;
    }

    public Record getContextRecord() {
	return (Record) context;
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

    public String getFailIfNoRecordsAffected() {
	return failIfNoRecordsAffected;
    }

    public String getId() {
	// Example: with no id and order 3, this returns "update3".
	if(id ==  null)
	    return "update" + order ;
	return id;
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

    public int getOrder() {
	return order;
    }

    public String getReportStatus() {
	return reportStatus;
    }

    public String getScript() {
	return script;
    }

    public String getScriptFile() {
	return scriptFile;
    }

    public int getSize() {
	return orderedFields.size();
    }

    public Translator getTranslator() {
	return errorTranslator;
    }

    public String getType() {
	return type;
    }

    public String getUpdateResultField() {
	return updateResultField;
    }

    public int getUpdateStatus() {
	return updateStatus;
    }

    public void init() {
	// Logger name is "imex.update." plus the qualified name.
	log = LogFactory.getLog("imex.update." + getQualifiedName());
    }

    protected void prepareStatement(SQL sql) throws SQLException  {
	try {
	    // Exceptions from the verbose check, such as a null value, are ignored.
	    if (context.getVerbose().equals("true")) { // verbose is true
		log.info(sql.statement);
	    }
	}
	catch (Exception ex) {
	}
	// The statement is created only once, so the SQL text of the first call fixes it until
	// reset(); later calls only rebind values.
	if (generatedStatement == null) { // For Batch mode the statement is opened in the first cycle
	    generatedStatement = type.equals("prepared") ? context.getConnection().prepareStatement(sql.statement)
		    : type.equals("callable") ? context.getConnection().prepareCall(sql.statement) : context.getConnection().createStatement();
	}
	if (type.equals("prepared") || type.equals("callable")) {
	    // Binds with 1-based indexes in params order; each Field binds its own value through
	    // update.
	    for (int i = 0; i < sql.params.length; i++) {
		Field se = Imex.getField(this, sql.params[i].toString());
		se.update((PreparedStatement) generatedStatement, i + 1);
		if(se instanceof OutField){
		    resultFields.add((OutField) se) ;
		}
	    }
	}
    }

    public void reset() {
	// Drops the reference without closing it; the next prepareStatement opens a new statement.
	this.generatedStatement = null;
    }

    public void setCanFailTransaction(String value) {
	logError = value;
    }

    public void setContext(Component cp) {
	context = (ImexComponent) cp;
    }

    public void setDelay(long dl) {
	delay = dl;
    }

    public void setDelimiter(String value) {
	delimiter = value;
	// Affects only later buildStatement calls; unknown names keep the current markers.
	if (delimiter.equals("bracket")) {
	    def_pd1 = "[";
	    def_pd2 = "]" ;
	}
	else if (delimiter.equals("brace")) {
	    def_pd1 = "{";
	    def_pd2 = "}" ;
	}
    }

    public void setErrorCode(String errorCode) {
	this.errorCode = errorCode;
    }

    public void setErrorHandler(Handler errorHandler) {
	this.errorHandler = errorHandler;
    }

    public void setErrorTranslator(Translator errorTranslator) {
	this.errorTranslator = errorTranslator;
    }

    public void setFailIfNoRecordsAffected(String value) {
	failIfNoRecordsAffected = value;
    }

    public void setList(String str) {
	list = str;
	if (list == null)
	    return;
	// Tokens are trimmed and appended to the existing orderedFields; empty tokens are skipped, so
	// "a,,b" adds a and b.
	StringTokenizer stk = new StringTokenizer(list, ",");
	while (stk.hasMoreTokens()) {
	    orderedFields.add(stk.nextToken().trim());
	}
    }

    public void setLogError(String value) {
	logError = value;
    }

    public void setMappingTable(String value) {
	mappingTable = value;
    }

    public void setMessage(String message) {
	this.message = message;
    }

    public void setMode(String value) {
	mode = value;
    }

    public void setOrder(int or) {
	order = or;
    }

    public void setReportStatus(String value) {
	reportStatus = value;
    }

    public void setScript(String script) {
	this.script = script;
    }

    public void setScriptFile(String scriptFile) {
	this.scriptFile = scriptFile;
    }

    public void setTranslator(Translator value) {
	errorTranslator = value;
    }

    public void setType(String value) {
	type = value;
    }

    public void setUpdateResultField(String updateResultField) {
	this.updateResultField = updateResultField;
    }

    protected String stringify(Object o) {

	// Requires the context's parent component to be an Import; quoting follows its database
	// dialect.
	return ((Import) context.getParentComponent()).getDataBaseDialect().stringify(o);

    }
}
