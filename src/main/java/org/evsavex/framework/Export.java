/*
 * Runs one export over a set of Record elements: each execute call checks an optional condition,
 * resets its components, may arm a stop timer and wait, then gets a JDBC connection, fetches every
 * Record, fires the actions and closes list records. Listeners get an ImexEvent when the run
 * starts and again, with end time, status, error text and record count, when it finishes, on
 * success or failure. The connection, error and warning flags and the run data are instance fields
 * shared by these steps, and a connection borrowed from the pool is handed back and cleared at the
 * end of each run.
 */
package org.evsavex.framework;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.apache.commons.logging.LogFactory;
import org.evsavex.framework.action.data.Sort;
import org.evsavex.framework.connection.DataBaseDialect;
import org.evsavex.framework.scheduling.StopTimerTask;

/**
 * Export: contains all the recordsets for this export and
 * threading details
 */

public class Export extends ImexComponent {
    /**
     * Labels set on the run's event: IN_PROGRESS_STATUS at the start, then the result of
     * getCompletionStatus at the finish.
     */
    public static final String COMPLETED_STATUS = "Completed";
    public static final String FAILED_STATUS = "Failed";
    public static final String IN_PROGRESS_STATUS = "In-Progress";
    public static final String WARNING_STATUS = "Warnings";
    /**
     * Static and bumped in the constructor, so successive exports get default ids export1, export2
     * and so on.
     */
    public static int counter = 1;
    protected ConnectionPool connectionPool;
    protected List listeners = null;

    protected long batchSize = 65536;
    protected String errorPath = null; // where to store errors
    protected String errorTxt = "";
    protected boolean running = false;
    protected int recordNum = 0; // number of records exported

    // if true we set the transaction isolation level of the connection to uncommitted read
    protected String readUnCommited = "true";
    protected Object data = null; // parameters

    private String singleton = "false";
    private long threads = -1;
    protected boolean locked = false;

    /**
     * Set when a connection was already present instead of borrowed from the pool; execute and
     * finalizeComponent hand a connection back to the pool only while this is false.
     */
    protected boolean passedConnection = false;
    protected CustomExecutionCondition executionCondition = null;
    /**
     * A count of milliseconds, as text, after which a timer stops the run; null or empty means no
     * limit.
     */
    protected String stopAfter = null;
    protected long waittime = 0; // how long to wait before starting the export

    protected List extend = null;

    public Export() {
        super();
        id = "export" + counter;
        counter++;

        listeners = new ArrayList();
        externalProperties = new DefaultExternalProperties();
    }

    /**
     * Listeners are called in the order they were added; an exception from one skips the remaining
     * listeners and propagates out of execute.
     */
    private void fireFinished(ImexEvent event) {
        for (int i = 0; i < listeners.size(); i++) {
            ImexListener l = (ImexListener) listeners.get(i);

            l.onFinished(event);
        }
    }

    private void fireStarted(ImexEvent event) {
        for (int i = 0; i < listeners.size(); i++) {
            ImexListener l = (ImexListener) listeners.get(i);

            l.onStarted(event);
        }
    }

    /**
     * Checks if we need to set a timer to stop the export
     * after a specific amount of time
     */
    private Timer scheduleTimer() {
        String stopAfter = getStopAfter();
        Timer timer = null;

        if ((stopAfter == null) || "".equals(getStopAfter())) {
            return null;
        }

        try {
            Calendar calendar = Calendar.getInstance();

            // The text is read as milliseconds from now, so "60000" schedules a StopTimerTask one
            // minute ahead on a daemon timer; a non-numeric value fails before the timer exists,
            // is logged, and null is returned, so the run gets no limit.
            calendar.add(Calendar.MILLISECOND, new Integer(getStopAfter()));
            timer = new Timer(true);
            timer.schedule(new StopTimerTask(this), calendar.getTime());
        } catch (Exception e) {
            log.error("", e);
        }

        return timer;
    }

    /**
     * A detail is linked to its master by id at the moment it is added, so the master must already
     * be an element; if getElementById yields null, addChildRecord throws a NullPointerException.
     */
    public void addElement(ImexComponent el) {
        super.addElement(el);

        if (el instanceof Record) {
            Record rec = (Record) el;

            if ((rec.getMasterRecord() != null)
                    && !rec.getMasterRecord().trim().equals("")) {
                // find the master record and add this entry to the
                // detailEntries

                Record parent = ((Record) getElementById(rec.getMasterRecord()));

                parent.addChildRecord(rec);
            }
        }
    }

    /**
     * Goes straight to the parent's addElement, skipping the master/detail linking done above.
     */
    public void addExtension(ImexComponent comp) {
        super.addElement(comp);
    }

    public void addImexListener(ImexListener l) {
        listeners.add(l);
    }

    /**
     * Every element is cast to Record, and only records whose row container is "list" are closed.
     */
    public void close() throws ImexException {
        for (int i = 0; i < elements.size(); i++) {
            if (((Record) elements.get(i)).getRowContainer().equals("list")) {
                ((Record) elements.get(i)).close();
            }
        }
    }

    public void execute(Object data) {
        execute(data, false);
    }

    /**
     * dummy is only passed on to process; execute(data) uses false.
     */
    public void execute(Object data, boolean dummy) {
        try {
            // A refusing condition returns before any event is made, so listeners hear nothing of
            // a skipped run.
            if ((executionCondition != null) && !executionCondition.canExecute()) {
                return;
            }

            log.debug("start executing");

            reinitComps();

            Timer t = scheduleTimer();

            try {
                // waittime is in milliseconds and the stop timer is already armed, so the wait
                // counts against stopAfter; an interrupted wait is logged and the run goes on.
                Thread.sleep(waittime); // block for some time if
            } catch (Exception e) { // we need to wait
                log.fatal("", e);
            }

            // fire an event
            ImexEvent event = new ImexEvent(this);

            try {
                lock();
                event.setName(getId());
                event.setStatus(IN_PROGRESS_STATUS);
                event.setStartTime(new Date());
                fireStarted(event);
                this.data = data;
                running = true;

                // No pool and no connection fails; a connection already set is kept as passed,
                // with or without a pool; only a pool with no connection leads to borrowing.
                if (connectionPool == null) {
                    // connection still might have been defined as recordset attr
                    if (getConnection() == null) {
                        throw new RuntimeException(
                                "Please provide a JDBC connection");
                    } else {
                        passedConnection = true;
                    }
                } else if (getConnection() == null) {
                    connection = connectionPool.getConnection();
                } else {
                    passedConnection = true;
                }

                // Isolation is lowered only when readUnCommited is exactly "true"; a driver that
                // refuses is ignored.
                if (readUnCommited.equals("true") && (connection != null)) {
                    try {
                        connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                    } catch (Exception e) {
                        ;
                    }
                }

                // Initializers and property actions run after the connection and this.data are in
                // place and before process fetches the records.
                fireInitializers();
                firePropertyActions();
                process(data, dummy);
            } catch (Exception e) {
                // error is set here so the finally block reports FAILED_STATUS; an ImexException
                // is rethrown as it is, anything else is logged and wrapped with the original as
                // its cause.
                errorTxt = e.getMessage();

                error = true;

                if (e instanceof ImexException) {
                    event.setException(e);
                    throw (ImexException) e;
                } else {
                    log.error("", e);

                    ImexException ex = new ImexException(e.getMessage());

                    ex.initCause(e);
                    event.setException(ex);
                    throw ex;
                }
            } finally {

                // fire an event
                event.setEndTime(new Date());
                // This block runs on success and failure alike, so listeners get a finished event
                // with end time, status, error text and record count either way.
                event.setStatus(getCompletionStatus());
                event.setErrorMessage(errorTxt);
                event.setNumberOfRecords(getNumberOfRecords());

                // Set back to read-committed on whatever connection is held, even if it was never
                // lowered above.
                if (connection != null) {
                    try {
                        connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                    } catch (Exception e) {
                        ;
                    }
                }

                // A commit failing on freeing is thrown once the run has ended.
                RuntimeException freeFailure = null;
                if (!passedConnection && (connectionPool != null)) {
                    try {
                        connectionPool.freeConnection(connection);
                    } catch (RuntimeException e) {
                        freeFailure = e;
                    }
                    // Dropped once freed, so the next run takes a connection from the pool again.
                    connection = null;
                }

                if ("true".equals(verbose)) {
                    log.info(event);
                }

                // The lock is released before listeners hear the finish, and running is cleared
                // only after they return.
                unlock();
                fireFinished(event);
                running = false;

                if (t != null) {
                    t.cancel();
                }
                // Thrown last, after the timer is cancelled; if the run had already thrown, this
                // exception replaces that one.
                if (freeFailure != null) {
                    throw freeFailure;
                }
            }
        } catch (Throwable th) {
            // Lets checked and unchecked throwables leave unchanged although execute declares
            // none.
            throw rethrow(th);
        }
    }

    public void fetch(Object parameter, long elapsedtime) {
        for (int i = 0; i < elements.size(); i++) {
            ((Record) elements.get(i)).fetch(parameter, elapsedtime);
        }
    }

    /**
     * close failures are ignored, then a connection still held that was borrowed from the pool is
     * handed back.
     */
    public void finalizeComponent() {
        try {
            close();
        } catch (Exception e) {
            ;
        }

        if ((connection != null) && !passedConnection &&
                (connectionPool != null)) {
            connectionPool.freeConnection(connection);
        }
    }

    public long getBatchSize() {
        return batchSize;
    }

    public String getCompletionStatus() {
        String status = COMPLETED_STATUS;

        // error outranks warning, so a run with both reports FAILED_STATUS.
        if (error == true) {
            status = FAILED_STATUS;
        } else if (warning == true) {
            status = WARNING_STATUS;
        }

        return status;
    }

    public ConnectionPool getConnectionPool() {
        return connectionPool;
    }

    public Object getData() {
        return data;
    }

    public String getErrorPath() {
        return errorPath;
    }

    public CustomExecutionCondition getExecutionCondition() {
        return executionCondition;
    }

    /**
     * Returns null; the values given to setExtend are read through getExtendList.
     */
    public String getExtend() {
        return null;
    }

    public List getExtendList() {
        return extend;
    }

    /**
     * Reads from the first element only, which must be a Record; getFetchedDataObject below does
     * the same.
     */
    public List getFetchedData() {
        return ((Record) getElementByIndex(0)).getFetchedData();
    }

    public Object getFetchedDataObject() {
        return ((Record) getElementByIndex(0)).getFetchedDataObject();
    }

    /**
     * Sums the retrieved counts of all records: records with 3 and 5 give 8.
     */
    public int getNumberOfRecords() {
        int count = 0;

        // loop through elements
        for (int i = 0; i < elements.size(); i++) {
            count += ((Record) elements.get(i)).getRetrievedRecords();
        }

        return count;
    }

    /**
     * Returns the same run data as getData.
     */
    public Object getParams() {
        return data;
    }

    public String getReadUnCommited() {
        return readUnCommited;
    }

    public Record getRecord(String name) {
        return (Record) getElementById(name);
    }

    public Record getRecordByName(String name) {
        return (Record) getElementById(name);
    }

    public String getSingleton() {
        return singleton;
    }

    public String getStopAfter() {
        return stopAfter;
    }

    public long getThreads() {
        return threads;
    }

    public long getWaittime() {
        return waittime;
    }

    /**
     * Loads a SQL dialect for a DefaultConnectionPool, rejects Sort actions on master records,
     * then switches to a logger named after this export.
     */
    public void init() {
        try {

            if ((connectionPool != null) &&
                    (connectionPool instanceof DefaultConnectionPool)) {
                try {
                    // The class name comes from the pool's dialect. "Oracle" loads
                    // org.evsavex.framework.connection.OracleDialect. Failure is only logged and
                    // the dialect stays unchanged.
                    dialect = (DataBaseDialect) Class.forName("org.evsavex.framework.connection." +
                            ((DefaultConnectionPool) connectionPool).getDialect() +
                            "Dialect").newInstance();
                } catch (Exception ce) {
                    log.warn(ce.getMessage());
                }
            }

            // we cant allow adding a sort action to a record (report) with parent child records
            for (int i = 0; i < elements.size(); i++) {
                Record r = (Record) elements.get(i);

                // A record with detail records and any Sort action makes init throw, and rethrow
                // passes that ImexException out unchanged.
                if (r.detailRecords.size() > 0) {
                    for (int j = 0; j < r.getActions().size(); j++) {
                        if (r.getActions().get(j) instanceof Sort) {
                            throw new ImexException(
                                    "Can not add a Sort action to a Record that has child records.");
                        }
                    }
                }
            }

            // Set last, so the dialect warning above still goes to the earlier logger; the name is
            // "imex.export." plus the qualified name.
            log = LogFactory.getLog("imex.export." + getQualifiedName());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * True as soon as one record has caching set to exactly "true".
     */
    public boolean isCaching() {
        for (int i = 0; i < elements.size(); i++) {
            if ("true".equals(((Record) elements.get(i)).getCaching())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fetch comes before the actions, and close runs in finally so list records are closed even
     * when fetching or an action fails.
     */
    protected void process(Object arg, boolean dummy) throws ImexException {
        String threadid = "" + new Date().getTime();

        try {
            fetch(arg, elapsedTime);
            fireActions();
        } catch (Exception e) {
            error = true;
            errorTxt = e.getMessage();

            throw e;
        } finally {
            close();
        }
    }

    public void removeListeners() {
        listeners = new ArrayList();
    }

    /**
     * Clears the results of the last run; the connection and passedConnection are left as they
     * are.
     */
    public void reset() {
        super.reset();
        error = false;
        warning = false;
        errorTxt = "";
        running = false;
        recordNum = 0;
    }

    public void setBatchSize(long size) {
        batchSize = size;
    }

    /**
     * Sets the connectionPool attribute of the Export object
     *
     * @param pool The new connectionPool value
     */
    public void setConnectionPool(ConnectionPool pool) {
        this.connectionPool = pool;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setErrorPath(String path) {
        errorPath = path;
    }

    public void setExecutionCondition(CustomExecutionCondition executionCondition) {
        this.executionCondition = executionCondition;
    }

    /**
     * Each call appends, creating the list on first use.
     */
    public void setExtend(String ext) {
        if (extend == null) {
            extend = new ArrayList();
        }

        extend.add(ext);
    }

    /**
     * Sets the imexListener attribute of the Export object
     *
     * @param l The new imexListener value
     */
    public void setImexListener(ImexListener l) {
        // Appends exactly as addImexListener does.
        listeners.add(l);
    }

    public void setReadUnCommited(String readUnCommited) {
        this.readUnCommited = readUnCommited;
    }

    /**
     * Any value, "false" included, sets threads to 1.
     */
    public void setSingleton(String singleton) {
        this.singleton = singleton;
        this.threads = Long.valueOf("1");
    }

    public void setStopAfter(String time) {
        this.stopAfter = time;
    }

    public void setThreads(long threads) {
        this.threads = threads;
    }

    public void setWaittime(long waittime) {
        this.waittime = waittime;
    }

    /**
     * After the parent stops, list records are closed just as in close.
     */
    public void stop() throws ImexException {
        super.stop();
        close();
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException where this is called, so nothing needs declaring, and
        // the cast is erased at runtime, so the original throwable is thrown unchanged; the return
        // type only lets callers write throw rethrow(t), as it never returns.
        throw (T) thrown;
    }
}
