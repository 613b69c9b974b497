/*
 * Runs a SELECT on the connection of its context component and returns the rows as a DataIterator.
 * fetch takes the SQL from the first source it finds: an already built SQL, the inline script, a
 * loaded script file, or a column list built from the ordered fields' mapto values and
 * mappingTable. buildStatement replaces delimited field names in the script with bind markers or
 * with literal values, depending on the statement type. prepareStatement creates the JDBC
 * statement once and binds parameters, and executeImediate runs it and can add output fields to
 * the context record from the result metadata. generatedSQL and generatedStatement persist across
 * fetch calls until reset.
 */
package org.evsavex.framework.statement;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.commons.logging.LogFactory;
import org.evsavex.framework.DataIterator;
import org.evsavex.framework.Export;
import org.evsavex.framework.Handler;
import org.evsavex.framework.Imex;
import org.evsavex.framework.ImexComponent;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.Record;
import org.evsavex.framework.field.Field;
import org.evsavex.framework.iterators.DBResultSet;

public class SelectStatement
    extends BaseStatement
{

    protected String message = "Select Failed";
    /**
     * Once built, fetch reuses this SQL and does not reread the script or script file; reset
     * clears it.
     */
    protected SQL generatedSQL = null;
    /**
     * Created by the first prepareStatement call and reused by every later one, so its SQL text is
     * fixed from that first call.
     */
    protected Statement generatedStatement = null;

    /**
     * The code checks for "prepared", "callable" and "statement"; any other value still gets a
     * plain Statement, with values written inline.
     */
    protected String statementtype = "statement";
    protected int deftimeout = 0;

    /**
     * This value, not deftimeout, is passed to setQueryTimeout; setTimeout sets both,
     * setActualTimeout sets only this one.
     */
    protected int actualTimeout = 0;

    /**
     * Only the exact string "true" turns on adding fields from result metadata.
     */
    protected String autoCreateFieldsFromSql = "false";

    public static String DEF_TYPE = "statement";
    public static int DEF_TIME_OUT = 0;

    /**
     * "bracket" selects [ ] as parameter delimiters and "brace" selects { }; any other name leaves
     * def_pd1 and def_pd2 unchanged.
     */
    public SelectStatement() {
        statementtype = DEF_TYPE;
        deftimeout = DEF_TIME_OUT;
        actualTimeout = deftimeout;
        id = "select";
        if (def_delimiter.equals("bracket")) {
            def_pd1 = "[";
            def_pd2 = "]";
        }
        else if (def_delimiter.equals("brace")) {
            def_pd1 = "{";
            def_pd2 = "}";
        }
    }

    /**
     * setList runs first and appends the comma-separated ids to orderedFields.
     */
    public SelectStatement(String list) {
        setList(list);
        statementtype = DEF_TYPE;
        deftimeout = DEF_TIME_OUT;
        actualTimeout = deftimeout;
        id = "select";
        if (def_delimiter.equals("bracket")) {
            def_pd1 = "[";
            def_pd2 = "]";
        }
        else if (def_delimiter.equals("brace")) {
            def_pd1 = "{";
            def_pd2 = "}";
        }
    }

    static {
        // Runs once at class load. If the timeout is not numeric, parseInt throws, DEF_TIME_OUT
        // stays 0, and the delimiter parameter is never read.
        try {
            DEF_TYPE = Imex.getParam("select.type", "statement");
            DEF_TIME_OUT = Integer.parseInt(Imex.getParam("select.timeout", "0"));
            def_delimiter = Imex.getParam("script.params.delimiter", "bracket");
        }
        catch (Exception _ex) { }

    }

    /**
     * Turns a column name into camel case: "ORDER_ID" becomes "order id", then "order" plus "Id",
     * giving "orderId". Repeated underscores produce no empty tokens. An empty or all-underscore
     * name makes the first nextToken throw NoSuchElementException.
     */
    public static String toJavaFieldName(String s)
    {
        s = s.replace("_", " ").toLowerCase();
        StringTokenizer tokenizer = new StringTokenizer(s, " ");
        StringBuffer ret = new StringBuffer("");
        String token = tokenizer.nextToken();
        ret.append(token);
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            ret.append(token.substring(0, 1).toUpperCase());
            ret.append(token.substring(1));
        }

        return ret.toString();
    }

    /**
     * Scans the script for delimited field names and returns the rewritten text plus the names to
     * bind. For example, "where id = ?[orderId]" gives "where id = ? " with params ["orderId"]
     * when prepared; inline, it gives the stringified value in place of the "?".
     */
    protected SQL buildStatement(String s)
    {
        StringBuffer statement = new StringBuffer();
        int pos1 = 0;
        int pos2 = 0;
        int index = 0;
        List params = new ArrayList();
        String param = null;
        do {
            pos1 = s.indexOf(def_pd1, index);
            pos2 = s.indexOf(def_pd2, index);
            if (pos1 >= 0) {
                String current = s.substring(index, pos1);
                // Both delimiters are searched from the same index, and each is one character
                // long, so the name lies between pos1 + 1 and the first closing delimiter.
                param = s.substring(pos1 + 1, pos2);
                Field f = Imex.getField(this, param);
                if (current.endsWith("?")) {
                    // The "?" stays as a JDBC bind marker, and the name is recorded in marker
                    // order for prepareStatement to bind.
                    if (statementtype.equals("prepared") || statementtype.equals("callable")) {
                        statement.append(current + " ");
                        params.add(param);
                    }
                    else {
                        statement.append(current + " ");
                        if (statementtype.equals("statement")) {
                            statement.setCharAt(statement.length() - 2, ' '); // the ? of the marker, not one in a value
                        }
                        // The parent Export component's database dialect formats the value as an
                        // SQL literal.
                        statement.append(((Export) ((ImexComponent) context).getParentComponent()).getDataBaseDialect().stringify(f.getValue()));
                    }
                }
                else {
                    // With no "?" before it, the value's string form is spliced in unquoted, e.g.
                    // "from [tbl]" becomes "from orders".
                    statement.append(current);
                    statement.append(f.getValue());
                }
                // Scanning resumes after the closing delimiter. The loop stops when no further
                // opening delimiter is found.
                index = pos2 + 1;
            }
        }
        while (pos1 >= 0);

        // Appends the text after the last marker, or the whole script if there were no markers.
        statement.append(s.substring(index, s.length()));
        return new SQL(statement.toString(), params.toArray());
    }

    public void close()
        throws ImexException
    {
        // A failed cancel is ignored so that close is still attempted. A close failure is rethrown
        // as a DB error.
        if (generatedStatement != null) {
            try {
                generatedStatement.cancel();
            }
            catch (Exception _ex) { }
            try {
                generatedStatement.close();
            }
            catch (Exception e) {
                throw new ImexException(ImexException.ERROR_CODE_DB, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Builds one ResultSet field per result column, numbered from 1 as JDBC requires. mapto holds
     * the raw column name, and the id holds its camel-case form.
     */
    @SneakyThrows
    public List createFields(ResultSet resultSet) {
        ResultSetMetaData meta = resultSet.getMetaData();
        List<Field> result = new ArrayList<Field>();
        for (int cnt = 1; cnt <= meta.getColumnCount(); cnt++) {

            Field f = new org.evsavex.framework.field.ResultSet();
            f.setMapto(meta.getColumnName(cnt));
            f.setId(toJavaFieldName(meta.getColumnName(cnt)));
            f.init();

            result.add(f);
        }

        return result;
    }

    /**
     * For prepared and callable types, the statement argument is ignored and the SQL prepared
     * earlier runs. The method returns null if no statement was prepared, or if a failure is only
     * logged as a warning.
     */
    @SneakyThrows
    public DataIterator executeImediate(String statement) {
        if (generatedStatement != null) {
            try {
                DataIterator iterator = new DBResultSet();
                generatedStatement.setQueryTimeout(actualTimeout);
                // The configured delay is slept before each query runs.
                Thread.sleep(delay);
                log.debug("executing");

                ResultSet rs = null;
                if (statementtype.equals("prepared") || statementtype.equals("callable")) {
                    rs = ((PreparedStatement) generatedStatement).executeQuery();
                }
                else {
                    rs = generatedStatement.executeQuery(statement);
                }

                if (autoCreateFieldsFromSql.equals("true")) {
                    List afields = createFields(rs);

                    Record context = this.getContextRecord();

                    Method[] methods = null;
                    Map bmethods = null;
                    try {
                        // Instantiates the bean class only to list its public method names. Any
                        // failure, such as no bean class or no no-arg constructor, leaves bmethods
                        // null, so every new field is added.
                        methods = Class.forName(context.getBeanclass()).newInstance().getClass().getMethods();
                        bmethods = new HashMap();
                        for (int i = 0; i < methods.length; i++) {// collect the names of all bean methods
                            bmethods.put(methods[i].getName(), new Object());
                        }
                    }
                    catch (Exception _ex) {
                        bmethods = null;
                    }

                    for (int r = 0; r < afields.size(); r++) {
                        // If a field with the same id exists as an input, the method throws; if it
                        // is an output, the existing field is kept and the auto field is dropped.
                        if ( context.contains(((Field)afields.get(r)).getId()) ) {
                            if (((Field) context.getElementById(((Field)afields.get(r)).getId())).isOut() == false) {
                                throw new RuntimeException("auto created output field " +
                                    ((Field)afields.get(r)).getId() + " is conflicintg with another input field name in record " + context.getId());
                            }
                        }
                        else {
                            Field f = (Field)afields.get(r);

                            if (bmethods != null) { // if there are associated bean methods then we add output field only if there exists a setter method for it
                                // Adds the field only if the bean has a matching setter, e.g. id
                                // "orderId" requires "setOrderId".
                                if (bmethods.get("set" + f.getId().substring(0, 1).toUpperCase() + f.getId().substring(1)) != null) {
                                    context.addElement((ImexComponent) afields.get(r));
                                }
                            }
                            else {
                                context.addElement((ImexComponent) afields.get(r));
                            }
                        }

                    }
                }

                log.debug("done");

                iterator.initIterator(rs);
                return iterator;
            }
            catch (Exception e) {
                // The vendor error code goes to the handler before the failure is reported.
                if (errorHandler != null && e instanceof SQLException) {
                    errorHandler.execute(((SQLException) e).getErrorCode());
                }
                if (logError.equals("true")) {
                    log.error("", e);
                    ImexException ex = null;
                    // message defaults to "Select Failed", so the exception's own text is used
                    // only when the message was set to null.
                    if (getMessage() == null) {
                        ex = new ImexException(errorCode, e.getMessage());
                    }
                    else {
                        ex = new ImexException(errorCode, getMessage());
                    }
                    ex.initCause(e);
                    throw ex;
                }
                else {
                    log.warn("", e);
                }
            }
        }
        return null;
    }

    @SneakyThrows
    public DataIterator fetch() {
        try {
            if (generatedSQL != null) {
                prepareStatement(generatedSQL);
                return executeImediate(generatedSQL.statement);
            }
            else {
                if (script != null) {
                    generatedSQL = buildStatement(script);
                    prepareStatement(generatedSQL);
                    return executeImediate(generatedSQL.statement);
                }
                else if (scriptFile != null) {
                    generatedSQL = buildStatement( ((ImexComponent) context).loadScript(scriptFile) );
                    prepareStatement(generatedSQL);
                    return executeImediate(generatedSQL.statement);
                }
                else {
                    String fields = "";
                    List<String> values = new ArrayList();
                    String comma = "";
                    // cursor counts only the included columns, so commas fall only between them.
                    // Ids a (mapto A), b (blank) and c (mapto C) give "select A,C from" plus the
                    // table.
                    for (int i = 0, cursor = 0; i < orderedFields.size(); i++) {
                        String id = orderedFields.get(i).toString();
                        Field f = (Field)((ImexComponent)context).getElementById(id);
                        comma = "";
                        if (f.getMapto() != null && !"".equals(f.getMapto().trim())) {
                            if(cursor > 0) {
                                comma = ",";
                            }
                            fields += comma + f.getMapto();
                            cursor++;
                        }
                    }
                    String table = mappingTable;
                    if (table != null && fields.length() > 0) {
                        generatedSQL = new SQL("select " + fields + " from " + table, values.toArray());
                        prepareStatement(generatedSQL);
                        return executeImediate(generatedSQL.statement);
                    }
                }
            }
            return null;
        }
        catch (Exception e) {
            // ImexExceptions pass through unchanged; any other failure is logged and wrapped.
            if (e instanceof ImexException) {
                throw (ImexException) e;
            }
            log.error("", e);
            ImexException ex = new ImexException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    public String getAutoCreateFieldsFromSql() {
        return this.autoCreateFieldsFromSql;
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

    public String getList() {
        return list;
    }

    public String getLogError() {
        return this.logError;
    }

    public String getMappingTable() {
        return this.mappingTable;
    }

    public String getMessage() {
        return this.message;
    }

    public String getScript() {
        return this.script;
    }

    public String getScriptFile() {
        return this.scriptFile;
    }

    /**
     * Returns the number of field ids collected by setList.
     */
    public int getSize() {
        return orderedFields.size();
    }

    public String getStatementType() { return statementtype; }

    /**
     * Returns the configured timeout, not actualTimeout, which setActualTimeout may have changed.
     */
    public int getTimeout() { return deftimeout; }
    public String getType() { return statementtype; }

    /**
     * Names the logger after this statement's qualified name; log is used by every later method.
     */
    public void init() {
        log = LogFactory.getLog("imex.select." + getQualifiedName());
    }

    protected void prepareStatement(SQL sql)
        throws SQLException
    {
        try {
            // A missing verbose setting or other failure here is ignored, so logging never stops
            // execution.
            if (((ImexComponent) context).getVerbose().equals("true")) {
                log.info(sql.statement);
            }
        }
        catch (Exception _ex) { }
        if (generatedStatement == null) {
            generatedStatement = statementtype.equals("prepared")
                ? ((ImexComponent) context).getConnection().prepareStatement(sql.statement)
                : statementtype.equals("callable")
                    ? ((ImexComponent) context).getConnection().prepareCall(sql.statement)
                    : ((ImexComponent) context).getConnection().createStatement();
        }
        // Runs on every call, rebinding the current field values to 1-based positions in marker
        // order.
        if (statementtype.equals("prepared") || statementtype.equals("callable")) {
            for (int index = 0; index < sql.params.length; index++) {
                Field f = Imex.getField(this, sql.params[index].toString());
                f.update((PreparedStatement) generatedStatement, index + 1);
            }
        }
    }

    /**
     * Drops the cached SQL and statement without closing them, so the next fetch rebuilds both.
     */
    public void reset() {
        generatedStatement = null;
        generatedSQL = null;
    }

    /**
     * Doubles each single quote, so "O'Brien" becomes "O''Brien".
     */
    protected String scanForSpecChar(String value)
    {
        Pattern pattern = Pattern.compile("'");
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            value = matcher.replaceAll("''");
        }
        return value;
    }

    public void setActualTimeout(int actualTimeout) {
        this.actualTimeout = actualTimeout;
    }

    public void setAutoCreateFieldsFromSql(String _autoCreateFieldsFromSql) {
        this.autoCreateFieldsFromSql = _autoCreateFieldsFromSql;
    }

    public void setDelay(long d) {
        delay = d;
    }

    /**
     * Stores the name and switches the delimiter characters. Names other than "bracket" and
     * "brace" leave them as they were.
     */
    public void setDelimiter(String d) {
        delimiter = d;
        if (d.equals("bracket")) {
            def_pd1 = "[";
            def_pd2 = "]";
        }
        else if (d.equals("brace")) {
            def_pd1 = "{";
            def_pd2 = "}";
        }
    }

    public void setErrorCode(String errcode) {
        errorCode = errcode;
    }

    public void setErrorHandler(Handler _errorHandler) {
        errorHandler = _errorHandler;
    }

    /**
     * Appends to orderedFields without clearing it, trimming each token: " a, b" adds "a" and "b".
     * Empty tokens between commas are skipped.
     */
    public void setList(String val) {
        list = val;
        StringTokenizer st = null;
        if (list != null) {
            st = new StringTokenizer(list, ",");
            while (true) {
                if (st.hasMoreTokens()) {
                    orderedFields.add(st.nextToken().trim());
                    continue;
                }
                break;
            }
        }
    }

    public void setLogError(String _logError) {
        this.logError = _logError;
    }

    public void setMappingTable(String _mappingTable) {
        this.mappingTable = _mappingTable;
    }

    public void setMessage(String _message) {
        this.message = _message;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public void setScriptFile(String filename) {
        this.scriptFile = filename;
    }

    public void setStatementType(String val) {
        statementtype = val;
    }

    /**
     * Setting the timeout also resets the value used for the next query.
     */
    public void setTimeout(int val) {
        deftimeout = val;
        actualTimeout = deftimeout;
    }

    public void setType(String val) {
        statementtype = val;
    }

    /**
     * Holds the SQL text and the field names bound to its "?" markers, in order.
     */
    public static class SQL
    {

        String statement = null;
        Object params[] = null;

        public SQL(String statement, Object params[]) {
            this.statement = null;
            this.params = null;
            this.statement = statement;
            this.params = params;
        }
    }
}
