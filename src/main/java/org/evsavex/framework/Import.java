/*
 * Runs one data import. execute checks the execution condition, optionally schedules a stop timer,
 * waits, locks, picks a JDBC connection and calls process. process walks the data iterator and
 * hands each accepted object that is not an empty string to the record whose turn it is. At each
 * batch boundary and at the end it executes every record's statements and commits, or rolls back
 * once an error is flagged. The error flag, record cursor, SQL trace and importEvent are shared
 * between these methods; init must have set up the logger first. Listeners get started, progress
 * and finished events along the way.
 */
package org.evsavex.framework;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import lombok.SneakyThrows;

import org.apache.commons.logging.LogFactory;
import org.evsavex.framework.connection.DataBaseDialect;
import org.evsavex.framework.iterators.Default;
import org.evsavex.framework.scheduling.StopTimerTask;

/**
 * An import object is the instance that maps to a &lt;import&gt; directive. It
 * is responsible at runtime for executing the import.
 * <ul>
 * <li>It iterates through the source data and hands each accepted data object
 * to its records.
 * <li>It executes the records' statements against the target data source and
 * commits or rolls back the work.
 * </ul>
 */
public class Import extends ImexComponent implements SqlTrace {
	/**
	 * When set, addStatements skips any source object whose text starts with this prefix, after
	 * the record cursor has already advanced; the object is cast to String for the check.
	 */
	protected String eof = null;
	
	public static final String COMPLETED_STATUS = "Completed";

	public static final String FAILED_STATUS = "Failed";
	
	public static final String IN_PROGRESS_STATUS = "In-Progress";
	
	public static final String WARNING_STATUS = "Warnings";

	/**
	 * Shared by all instances; each constructor reads it and then increments it to build a default
	 * id.
	 */
	public static int counter = 1;
	
	protected Object dataSource = null;

	protected String errorPath=null;
	
	protected String errorTxt = "";
	
	protected ConnectionPool connectionPool = null;

	protected DataIterator dataIteratorInstance = new Default();

	protected Filter filterInstance = new DefaultFilter();
	
	protected String singleton = "false";
	
	protected Long threads = -1l;
	
	/**
	 * Milliseconds that execute sleeps after scheduling the stop timer, so the wait counts against
	 * stopAfter.
	 */
	protected long waittime = 0;

	/**
	 * True when the connection came from outside rather than from the pool; such a connection is
	 * never freed back to the pool, and finalizeComponent does not roll it back.
	 */
	protected boolean passedConnection = false;

	/**
	 * Milliseconds, as a decimal string, before a StopTimerTask fires; null or empty schedules
	 * nothing.
	 */
	protected String stopAfter = null;
	
	/**
	 * Cursor for addStatements: the element index and record now receiving objects, and a 1-based
	 * count that is reset only by reset().
	 */
	protected int currentRecordIndex = 0;
	
	protected int currentCount = 1;
	
	protected Record currentRecord = null;
	
	
	/**
	 * Default sqlTracing for every new instance, read once at class load from the sql.tracing
	 * parameter; any failure there keeps "false".
	 */
	protected static String SQL_TRACING = "false";
	
	static{
		try{
			SQL_TRACING = Imex.getParam("sql.tracing", SQL_TRACING);
		}catch(Exception e){
			
		}
	}
	
	@Override
	public List getSqlTrace() {
		return executedSQLs;
	}
	
	private String extend = null;
	
	/**
	 * reset replaces this with a new list, so a list obtained from getSqlTrace earlier keeps the
	 * previous run's entries.
	 */
	protected List<String> executedSQLs = new ArrayList<String>();

	protected String sqlTracing=SQL_TRACING;


	/**
	 * Tracing is off only for the exact string "false". A commit or rollback is dropped when it
	 * would be the first entry or would follow another commit or rollback, so the repeated
	 * transaction ends in process and execute show up once. Example: after "insert x", the calls
	 * commit;, commit;, rollback; leave [insert x;, commit;].
	 */
	@Override
	public void addSql(String sql){
		if (sqlTracing.equals("false"))
			return;
		
		if(sql==null)
			return;
		
		sql = sql.trim();
		
		int size = executedSQLs.size();
		
		if(size>0 && executedSQLs.get(size-1).equals("commit;") && sql.equals("commit;"))
			return;
		if(size>0 && executedSQLs.get(size-1).equals("rollback;") && sql.equals("rollback;"))
			return;
		if(size>0 && executedSQLs.get(size-1).equals("commit;") && sql.equals("rollback;"))
			return;
		if(size>0 && executedSQLs.get(size-1).equals("rollback;") && sql.equals("commit;"))
			return;
		
		if(size==0 && (sql.equals("commit;") || sql.equals("rollback;")))
			return;
		
		// Input is trimmed first, and every stored entry ends with one semicolon.
		if(sql.endsWith(";"))
			executedSQLs.add(sql);
		else
			executedSQLs.add(sql + ";");	
	}
	
	public String getSqlTracing() {
		return sqlTracing;
	}
	
	public void setSqlTracing(String sqlTracing) {
		this.sqlTracing = sqlTracing;
	}
	
	/**
	 * Created empty by the constructor and replaced by removeListeners; the fire methods call
	 * listeners in the order they were added.
	 */
	protected List listeners = null;

	private void fireFinished(final ImexEvent event) {
		for (int i = 0; i < listeners.size(); i++) {
			((ImexListener) listeners.get(i)).onFinished(event);
		}
	}

	private void fireProgress(final ImexEvent event) {
		for (int i = 0; i < listeners.size(); i++) {
			((ImexListener) listeners.get(i)).onProgress(event);
		}
	}

	private void fireStarted(final ImexEvent event) {
		for (int i = 0; i < listeners.size(); i++) {
			((ImexListener) listeners.get(i)).onStarted(event);
		}
	}

	/**
	 * Counts every object read in the current run, including empty and filtered ones, and drives
	 * the batch boundaries in process.
	 */
	protected int recordNum = 0;

	/**
	 * For stopAfter "5000", the task fires five seconds from now on a daemon timer. A non-numeric
	 * value is logged and gives null, like an unset value, so execute cancels only a timer that
	 * exists.
	 */
	private Timer scheduleTimer() {
		java.util.Timer timer = null;
		if (getStopAfter() != null && !"".equals(getStopAfter())) {
			try {

				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.MILLISECOND, new Integer(getStopAfter())
						.intValue());

				timer = new java.util.Timer(true);
				timer.schedule(new StopTimerTask(this), calendar.getTime());
			} catch (Exception e) {
				log.error("",e);
			}
		}
		return timer;
	}

	/**
	 * Constructor.
	 */
	public Import() {
		super();
		// Post-increment, so the first instance gets the id import1.
		this.id = "import" + Import.counter++;
		listeners = new ArrayList();
		externalProperties = new DefaultExternalProperties();
	}

	/**
	 * Only the exact string "true" allows the batch, final and end commits; rollbacks happen
	 * regardless of this value.
	 */
	protected String commitBatch = "true";

	public int getBatchSize() {
		return batchSize;
	}

	public String getCommitBatch() {
		return commitBatch;
	}

	/**
	 * Gets the completion status of an import. The completion status is
	 * determined using the following rules:
	 * <ul>
	 * <li>The import is <b>Failed</b> if it has encountered an error <li>The
	 * import is <b>Warnings</b> if it has encountered at least one warning
	 * <li>The import is <b>Completed</b> otherwise
	 * </ul>
	 * 
	 * @return String - a status as described above.
	 */
	public String getCompletionStatus() {
		String status = Import.COMPLETED_STATUS;
		if (error) {
			status = Import.FAILED_STATUS;
		} else {
			if (warning) {
				status = Import.WARNING_STATUS;
			}
		}
		return status;
	}

	public ConnectionPool getConnectionPool() {
		return this.connectionPool;
	}

	public DataIterator getDataIterator() {
		return dataIteratorInstance;
	}

	public Object getDataSource() {
		return dataSource;
	}

	public String getErrorMessage() {
		return errorTxt;
	}

	public String getErrorPath() {
		return errorPath;
	}

	protected CustomExecutionCondition executionCondition = null;

	public CustomExecutionCondition getExecutionCondition() {
		return this.executionCondition;
	}

	public String getExtend() {
		return extend;
	}

	public Filter getFilter() {
		return filterInstance;
	}

	public ImexListener getImexListener(ImexListener listener) {
		return null;
	}

	public ImexListener getImportListener() {
		return null;
	}

	/**
	 * Sums getUpdatedRecords over every element, each cast to Record.
	 */
	public int getNumberOfRecords() {
		int count = 0;
		for (int i = 0; i < this.elements.size(); i++) {
			count += ((Record) this.elements.get(i)).getUpdatedRecords();
		}
		return count;
	}

	public Record getRecord(String id) {
		return (Record) getElementById(id);
	}

	/**
	 * Looks up by id, just like getRecord.
	 */
	public Record getRecordByName(String name) {
		return (Record) getElementById(name);
	}

	public int getRecordNumber() {
		return recordNum;
	}

	public String getStopAfter() {
		return stopAfter;
	}
	
	public Long getThreads() {
		return threads;
	}

	public long getWaittime() {
		return waittime;
	}

	@Override
	public void init() {
		// The dialect class name is built from the pool's dialect, so "Foo" loads
		// org.evsavex.framework.connection.FooDialect. Any failure leaves dialect unchanged.
		if(this.connectionPool!=null && this.connectionPool instanceof DefaultConnectionPool){
			try{
				dialect = (DataBaseDialect) Class.forName("org.evsavex.framework.connection."+((DefaultConnectionPool)this.connectionPool).getDialect() + "Dialect").newInstance();
			}catch (Exception e) {
				//nothing really
			}
		}
		// process calls initIterator on this instance, so a run without one is refused here.
		if(this.dataIteratorInstance==null)
			throw new RuntimeException("Please set a DataIterator");
		// execute and process write to this logger, named imex.import. followed by the qualified
		// name.
		log = LogFactory.getLog("imex.import." +
				this.getQualifiedName());
	}

	/**
	 * True from just before the connection is chosen until execute's finally block.
	 */
	protected boolean running = false;

	public boolean isRunning() {
		return running;
	}

	protected String processErrorTxt = "";

	/**
	 * Created anew by each execute and updated by process with record number, counts and error
	 * message; process relies on execute having created it.
	 */
	ImexEvent importEvent = null;

	/**
	 * Lists stored by chain name; setChainedResult under an existing name replaces the earlier
	 * list.
	 */
	private Map<String,List> chainedResults = new HashMap<String,List>();

	/**
	 * This method iterates through the source data, hands the accepted data
	 * objects to the records and executes their statements against the target
	 * data source.
	 */
	@SneakyThrows
	protected void process() {

		String key = getId() + "_" + (new Date()).getTime();

		try {
			setConnection(getConnection());
			
			// Clears flags, counters, trace and record cursor before initializers fire, so each
			// run starts at the first record.
			reset();
			this.fireInitializers(true);
			
			//we set the data from the data source
			this.getDataIterator().initIterator(this.getDataSource());
			
			//while more data let's go through it
			recordNum = 0; // start at 1
			Object o = null;
			while ((o = this.getDataIterator().next()) != null && !this.stop) {
				// Cleared for each object so that a progress event carries only that object's
				// error.
				importEvent.setErrorMessage(null);
				try {
					recordNum++;
					importEvent.setRecordNumber(recordNum);
					//if we reached the end of record  or if the filter 
					//doesn't accept the object, we don't add any statements
					if(!o.equals("") && filterInstance.accept(o))			
						addStatements(o);
						
					importEvent.setNumberOfRecords(getNumberOfRecords());
				} catch (ImexException e) {
					// A record error marks the run failed but reading goes on; after that, every
					// batch boundary rolls back instead of executing.
					log.error("", e);
					errorTxt = e.getMessage();
					importEvent.setErrorMessage(errorTxt);
					this.error = true;
				}

				// With batchSize 3, objects 3, 6 and 9 trigger execution and commit; a batchSize
				// of 0 throws ArithmeticException here.
				if (recordNum % this.getBatchSize() == 0) {
					try {
						if (this.error == false) {
							this.executeStatements();
							if (this.getConnection() != null && "true".equals(commitBatch)) {
								this.getConnection().commit();
								addSql("commit;"); 
							}
						} else {
							if (this.getConnection() != null) {
								this.getConnection().rollback();
								addSql("rollback;");
							}
						}
				
					} catch (Exception e) {
						// ImexExceptions are not logged here; other exceptions are.
						if (!(e instanceof ImexException))
							log.error("", e);
						this.error = true;
						errorTxt = e.getMessage();
						importEvent.setErrorMessage(errorTxt);
						try {
							if (this.getConnection() != null){
								this.getConnection().rollback();
								addSql("rollback;");
							}
						} catch (Exception ex) {
							log.fatal("", ex);
						}
					}
				}

				importEvent.setNumberOfRecords(getNumberOfRecords());
				this.fireProgress(importEvent);

			}
			
			// A stop skips the remaining statement execution; the outer catch marks the run failed
			// and the finally block rolls back.
			if (this.stop) {
				log.info("Process stopped externally.");
				throw new ImexException("Process stopped externally.");
			}

			
			
			// Flushes a last partial batch, such as objects 7 and 8 when batchSize is 3.
			try {
				if (this.error == false) {
					this.executeStatements();
					if (this.getConnection() != null && "true".equals(commitBatch)){
						this.getConnection().commit();
						addSql("commit;");
					}
				} else {
					if (this.getConnection() != null){
						this.getConnection().rollback();
						addSql("rollback;");
					}
				}
			} catch (Exception e) {
				if (!(e instanceof ImexException))
					log.error("", e);
				this.error = true;
				errorTxt = e.getMessage();
				importEvent.setErrorMessage(errorTxt);
				try {
					if (this.getConnection() != null)
						this.getConnection().rollback();
					addSql("rollback;");
				} catch (Exception ex) {
					log.fatal("", ex);
				}
			}

			// Each record with occurs "endofrecords" receives one placeholder object after all the
			// data and executes at once, so its statements come after the body.
			try {
				if (this.error == false) {
					this.executeEndStatements(new Object());
					if (this.getConnection() != null && "true".equals(commitBatch)){
						this.getConnection().commit();
						addSql("commit;");
					}
				} else {
					if (this.getConnection() != null){
						this.getConnection().rollback();
						addSql("rollback;");
					}
				}
			} catch (Exception e) {
				if (!(e instanceof ImexException))
					log.error("", e);
				this.error = true;
				errorTxt = e.getMessage();
				importEvent.setErrorMessage(errorTxt);
				try {
					if (this.getConnection() != null)
						this.getConnection().rollback();
					addSql("rollback;");
				} catch (Exception ex) {
					log.fatal("", ex);
				}
			}
			// Actions fire whether or not there was an error; only after them does an error become
			// an exception.
			this.fireActions();
			if (this.error == true) {
				throw new ImexException(errorTxt);
			} else {
				if (this.getConnection() != null && "true".equals(commitBatch)){
					this.getConnection().commit();
					addSql("commit;");
				}
			}
		} catch (Exception e) {
			// Every failure leaves as an ImexException; any other exception is wrapped, with the
			// original kept as its cause.
			errorTxt = e.getMessage();
			importEvent.setErrorMessage(errorTxt);
			// General process error
			this.error = true;
			if(e instanceof ImexException)
				throw (ImexException)e;
			else{
				log.error("", e);				
				ImexException ex = null;
				ex = new ImexException(e.getMessage());

				ex.initCause(e);
				throw ex;
			}
		} finally {

			// On every exit path, an error rolls back and every record is closed; failures here
			// are only logged.
			try {
				if (this.error == true) {
					try {
						if (this.getConnection() != null)
							this.getConnection().rollback();
						addSql("rollback;");
					} catch (Exception ex) {
						log.fatal("", ex);
					}
				}

				this.close();
			} catch (Exception e) {
				log.fatal("", e);
			}
		}
	}

	public void removeListeners() {
		listeners = new ArrayList();
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public void setConnectionPool(final ConnectionPool connectionPool) {
		this.connectionPool = connectionPool;
	}

	public void setDataIterator(final DataIterator dataIterator) {
		this.dataIteratorInstance = dataIterator;
	}

	public void setDataSource(final Object dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Returns its argument unchanged.
	 */
	public String setErrorMessage(final String error) {
		this.errorTxt = error;
		return error;
	}

	public void setErrorPath(final String errorPath) {
		this.errorPath = errorPath;
	}

	public void setExecutionCondition(
			final CustomExecutionCondition executionCondition) {
		this.executionCondition = executionCondition;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public void setFilter(Filter filter) {
		this.filterInstance = filter;
	}

	/**
	 * Neither adder checks for duplicates, so a listener added twice is notified twice.
	 */
	public void setImexListener(final ImexListener listener) {
		listeners.add(listener);
	}

	public void addImexListener(final ImexListener listener) {
		System.out.println("added listener " + listener);
		listeners.add(listener);
	}

	public void setCommitBatch(String commitBatch) {
		this.commitBatch = commitBatch;
	}

	public void setStopAfter(String stopAfter) {
		this.stopAfter = stopAfter;
	}
	
	public void setThreads(Long threads) {
		this.threads = threads;
	}
	
	public void setWaittime(long waittime) {
		this.waittime = waittime;
	}

	/**
	 * Returns silently when the execution condition refuses. It then runs, in order: reinitComps,
	 * the timer, the wait, lock, started event, connection choice, auto-commit off, property
	 * actions, process and a final commit. Any failure rolls back and is rethrown as
	 * ImexException.
	 */
	@SneakyThrows
	public final void execute() {

		if (executionCondition != null && !executionCondition.canExecute()) {
			return;
		}

		log.debug("start executing");
		
		reinitComps();

		java.util.Timer timer = scheduleTimer();
		//let's wait a bit
		try {
			Thread.sleep(waittime);
		} catch (Exception e) {
			log.fatal("",e);
		}

		importEvent = new ImexEvent(this);
			try {
				this.lock();
				
				importEvent.setName(getId());
				importEvent.setStatus(Import.IN_PROGRESS_STATUS);
				
				importEvent.setStartTime(new Date());
				this.fireStarted(importEvent);
				
				this.running = true;

				// Without a pool, a preset connection is required. With a pool, a preset
				// connection is kept and marked as passed in; otherwise one is borrowed.
				if (this.connectionPool == null) {
					if (this.getConnection() == null) {
						throw new RuntimeException(
								"Please provide a JDBC connection.");
					}
					passedConnection = true;
				} else {
					if (this.getConnection() == null) {
						this.setConnection(this.connectionPool.getConnection());
					} else
						passedConnection = true;
				}

				// Auto-commit is turned off so that the commits and rollbacks in process decide
				// what persists.
				if(this.getConnection()!=null)
					this.getConnection().setAutoCommit(false);
				// Initializers fire inside process, after reset.
				this.firePropertyActions();

				this.process();

				
				// addSql drops this commit from the trace when process already ended it with one.
				if (!this.error) {
					if (this.getConnection() != null && "true".equals(commitBatch))
						this.getConnection().commit();
					addSql("commit;");
				}
	
			} catch (Exception e) {
				e.printStackTrace();
				
				//reporting the error to the application
				errorTxt = e.getMessage();
				this.error = true;
				
				// A null or empty message becomes "Unknown error." for the event.
				if(errorTxt==null || errorTxt.equals(""))
					errorTxt="Unknown error.";
				
				try {
					if (this.getConnection() != null)
						this.getConnection().rollback();
					addSql("rollback;");
				} catch (Exception ex) {
					log.fatal("",ex);
				}
				if (e instanceof ImexException) {
					importEvent.setException(e);
					throw (ImexException) e;
				} else {

					log.error("", e);
					ImexException exc = new ImexException(errorTxt);

					exc.initCause(e);
					importEvent.setException(exc);
					throw exc;
				}

			} finally {
				// The event is filled in before onFinished, so listeners see the end time, final
				// status, message and count.
				importEvent.setEndTime(new Date());
			
				importEvent.setStatus(this.getCompletionStatus());
				importEvent.setErrorMessage(errorTxt);
				importEvent.setNumberOfRecords(this.getNumberOfRecords());
				// the connection is only freed if it was taken from the pool; a commit failing there
				// is thrown once the run has ended
				RuntimeException freeFailure = null;
				if (!passedConnection && this.connectionPool != null) {
					try {
						this.connectionPool.freeConnection(this.getConnection());
					} catch (RuntimeException e) {
						freeFailure = e;
					}
					// dropped once freed, so the next run takes a connection from the pool again
					this.setConnection(null);
				}
				this.running = false;
				
				log.info(importEvent);
				
				this.unlock();
				
				this.fireFinished(importEvent);
				
				if (timer != null) {
					timer.cancel();
				}
				if (freeFailure != null)
					throw freeFailure;
			}

		}

	
	/**
	 * The number of source data objects processed between two executions of
	 * the records' statements.
	 */
	protected int batchSize = 1;

	/**
	 * Clears per-run state: error and warning flags, message, count, SQL trace and the record
	 * cursor.
	 */
	@Override
	public void reset() {
		super.reset();
		error = false;
		warning = false;
		errorTxt = "";
		recordNum = 0;
		executedSQLs = new ArrayList();
		
		currentRecordIndex = 0;
		currentRecord = null;
		currentCount =1;
	}

	/**
	 * Records are used in element order. An "endofrecords" record is stepped over; an "unbounded"
	 * one keeps every further object. A numeric occurs moves the cursor on once currentCount,
	 * which is not reset on advance, exceeds it. Example with header(1) and line(unbounded):
	 * object 1 goes to header, object 2 sees count 2 > 1 and goes to line, and later objects stay
	 * there. Returns null for an eof object, otherwise an empty string.
	 */
	public Object addStatements(Object o) throws ImexException {
		
		//initialization of the currentRecord
		if(currentRecord==null){
			currentRecord = (Record)elements.get(currentRecordIndex);
		} 
		
		//if it is endofrecords, we take the next record in the list
		if (currentRecord.getOccurs().equals("endofrecords")) {
			try {
				currentRecord = (Record)elements.get(++currentRecordIndex);
			} catch (Exception e) {
				log.error("",e);
				// Running past the last element ends the run with this error.
				throw new ImexException("Data Source iteration Error: more data found in the data source but no record available to process it.");
			}
		} 
		
		//if the record is not repeatable (unbounded) and the maxOccurrence is reached, 
		//then we take the next record in the list
		if(!currentRecord.getOccurs().equals("unbounded") && currentCount > Integer.parseInt(currentRecord.getOccurs())) {
			try {
				currentRecord = (Record)elements.get(++currentRecordIndex);
			} catch (Exception e) {
				log.error("",e);
				throw new ImexException("Data Source iteration Error: more data found in the data source but no record available to process it.");
			}
		} 
		
		//we increment the currentCount 
		currentCount++;
		
		//checking if we reached the end of the records list, if so, resetting the index
		if(currentRecordIndex == elements.size()) {
			currentRecordIndex =0;
			currentRecord = null;
			currentCount = 1;
		}
		
		if (eof != null && ((String) o).startsWith(eof))
			return null;
		
		currentRecord.addStatements(o);
		return "";
	}
	
	/**
	 * Closes every element as a Record, in element order.
	 */
	public void close() throws ImexException {
		Iterator iter = this.elements.iterator();
		while (iter.hasNext()) {
			((Record) iter.next()).close();
		}
		
	}
	
	/**
	 * Only "endofrecords" records receive o, and each one executes right away; always returns an
	 * empty string.
	 */
	public Object executeEndStatements(Object o){
		Iterator iter = this.elements.iterator();
		while (iter.hasNext()) {
			Record tmp = ((Record) iter.next());
			if (tmp.getOccurs().equals("endofrecords")) {
				 tmp.addStatements(o);
				 tmp.execute();
			}
		}
		
		return "";
	}
	
	/**
	 * Executes every record in element order, whatever its occurs value.
	 */
	public void executeStatements() {
		Iterator iter = this.elements.iterator();
		while (iter.hasNext()) {
			((Record) iter.next()).execute();
		}
		
	}
	
	/**
	 * Rolls back and frees only a connection this import borrowed; rollback and close failures are
	 * swallowed, but a free failure propagates.
	 */
	@Override
	public void finalizeComponent() {
		if (this.connection != null) {
			if (!passedConnection) {
				try {
					this.connection.rollback();
					addSql("rollback;");
				} catch (Exception e) {
					// NOthin really
				}
			}
		}

		try {
			this.close();
		} catch (Exception sqle) {
			// Nothin really
		}
		// the connection is only freed if it was taken from the pool
		if (this.connection != null && !passedConnection && this.connectionPool != null)
			this.connectionPool.freeConnection(this.connection);
	}
	
	/**
	 * The master is looked up by id at the moment the child is added, so it must already be an
	 * element.
	 */
	@Override
	public void addElement(ImexComponent element) {
		super.addElement(element);
		
		if(element instanceof Record){
			Record record = (Record)element;
			if(record.getMasterRecord()!=null 
					&&!record.getMasterRecord().equals("")){
				((Record) this.getElementById(record.getMasterRecord()))
						.addChildRecord(record);
			}
				
		}
	}
	
	/**
	 * Adds an extension to the import
	 * @param extension
	 */
	public void addExtension(ImexComponent extension){
		// Added as an element without master wiring, and still visited by close and the execute
		// loops.
		super.addElement(extension);
	}
	
	public void setChainedResult(String chainName, List data) {
		chainedResults.put(chainName,data);
	}
	
	public List getChainedResult(String chainName) {
		return chainedResults.get(chainName);
	}
	
	/**
	 * Afterwards init throws until setDataIterator supplies a new iterator.
	 */
	public void flushData() {
		dataIteratorInstance = null;
	}

}
