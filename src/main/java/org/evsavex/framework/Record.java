/*
 * Maps rows of data to per-row beans and queued update statements, working in two directions that
 * share the same field list and per-row state (currentField, currentData, dataBean, recordNumber).
 * In the import path, addStatements reads items through a DataAdaptor and DataIterator, resets
 * fields from each item, builds a bean, fires actions, queues every UpdateStatement through
 * processGroups and repeats for each detail record with the same item; execute then runs the
 * queued statements. In the export path, fetch runs the SelectStatement (or falls back to cached
 * rows), fills a bean from the out fields of each row, and stores it in a list, in a key map and
 * in every named index. It can also attach the bean to a child list inside its master record's
 * bean. init must run before either path, since it creates the bean factory, default adaptor and
 * iterator, out-field list and logger.
 */
package org.evsavex.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evsavex.framework.field.Computed;
import org.evsavex.framework.field.Field;
import org.evsavex.framework.statement.SelectStatement;
import org.evsavex.framework.statement.UpdateStatement;

public class Record extends ImexComponent {

    /**
     * Attaches the row being fetched to the master record: each implementation looks up the
     * master's bean by the current foreign key and leaves the child list to add to in
     * fetchedCurrentData.
     */
    public static interface ForeignKeyStrategy {
        void updateMaster() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;
    }

    /**
     * Builds one container per row and writes field values into it; createBean receives the source
     * row in fetch and null in addStatements.
     */
    public static interface BeanFactory {
        Object createBean(Object parent) throws ClassNotFoundException, IllegalAccessException, InstantiationException;

        void populateBean(Object bean, Field f, Object value);
    }

    protected String occurs = UNLIMITED;
    public static final String ENDOFRECORDS = "endofrecords";
    public static final String UNLIMITED = "unbounded";
    protected String mappingTable = "";
    protected ArrayList statements = null;
    /**
     * Set to "fetched" to make the fetched row itself serve as the bean instead of a new
     * container.
     */
    protected String dataContainerInstance = "created";
    protected String computeSQLTypes = "true";
    protected ArrayList detailRecords = null;
    protected String masterRecordName = null;
    protected DataAdaptor dataNavigatorInstance = null;
    protected DataIterator dataIteratorInstance = null;
    /**
     * Row source for fetch and next(): the select's result or a CachedResultSet built from cached
     * rows.
     */
    protected DataIterator rs = null;
    protected Object currentData = null;
    protected SelectStatement select = null;

    protected List fetchedData = null;
    protected Object fetchedDataObject = null;
    protected List fetchedCurrentData = null;
    /**
     * Fetched beans keyed by the concatenated values of key fields; a master record's map is what
     * detail records look up with their foreign key.
     */
    protected Hashtable fetchedKeys = null;
    protected String beanclass = null;
    protected String beanmethod = null;
    /**
     * Derived from beanmethod by setBeanmethod, e.g. "setLines" gives "getLines".
     */
    protected String getbeanmethod = null;
    protected Field currentField = null;
    protected List<Filter> filters = null;
    protected String dataContainer = null;
    private Key currentForeignKey = null;
    /**
     * Counts only rows that passed the filters; compared with the batch size to stop early.
     */
    private int recordNumber = 0;

    /**
     * Sum of the counts returned by execute and addStatement of every update statement since the
     * last reset.
     */
    private int updatedRecords = 0;
    private String caching = "false";
    /**
     * True while a fetch is in its fallback after a failed query, whether or not cached rows were
     * found.
     */
    private boolean cachingMode = false;
    boolean sortingRequired = false;
    /**
     * One Index per index name declared by the fields; rebuilt by createIndexes at each fetch.
     */
    private Map<String, Index> indexes = new HashMap<String, Index>();
    /**
     * "list" builds beans row by row; "resultSet" makes fetch hand out an ExportResultSet instead.
     */
    private String rowContainer = "list";
    private String extend = "false";
    /**
     * Out fields in element order; position in this list equals the sequence number set in init.
     */
    private List<Field> outFields = new ArrayList<Field>();
    private ForeignKeyStrategy foreignKeyStrategy = null;
    Record master = null;
    private BeanFactory beanFactory = null;
    Object dataBean = null;
    private Filter dataFilter = null;

    /**
     * A null dataFilter accepts everything; otherwise the filter's verdict is returned. fetch
     * applies it to the built bean, after the row filters.
     */
    private boolean checkDataFilter(Object data) {
        if (dataFilter == null) {
            return true;
        }
        if (dataFilter.accept(data)) {
            return true;
        }
        return false;
    }

    /**
     * Filters combine with AND: the first filter that rejects ends the check, and an empty list
     * accepts every item.
     */
    private boolean checkFilters(Object data) {
        if (filters.size() == 0) {
            return true;
        }
        for (int i = 0; i < filters.size(); i++) {
            if (!filters.get(i).accept(data)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Picks the factory in a fixed order: no data container gives null beans and ignores all
     * values; a "fetched" instance reuses the parent row; then "bean", "list" or "map". A "bean"
     * container without a beanclass reaches the final else and throws.
     */
    private void createBeanFactory() {
        if (dataContainer == null) {
            beanFactory = new BeanFactory() {
                public Object createBean(Object parent) {
                    return null;
                }

                public void populateBean(Object bean, Field field, Object value) {
                }
            };
            return;
        }
        if ("fetched".equals(dataContainerInstance)) {
            beanFactory = new BeanFactory() {
                public Object createBean(Object parent) {
                    return parent;
                }

                public void populateBean(Object bean, Field field, Object value) {
                }
            };
            return;
        }

        if (("bean".equals(dataContainer)) && (beanclass != null)) {
            beanFactory = new BeanFactory() {

                public Object createBean(Object parent) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
                    return Class.forName(beanclass).newInstance();
                }

                public void populateBean(Object bean, Field field, Object value) {
                    Object args[] = null;
                    Method method = null;
                    if (value != null) {
                        try {
                            // The setter name comes from the field id with its first letter
                            // capitalised, e.g. id "price" becomes "setPrice", looked up with the
                            // value's exact runtime class.
                            bean.getClass().getMethod("set" + field.getId().substring(0, 1).toUpperCase() + field.getId().substring(1), new Class[] {
                                    value.getClass()
                            }).invoke(bean, new Object[] {
                                    value
                            });
                        } catch (Exception e) {
                            // fall back to a setter taking the primitive type or the superclass
                            try {
                                // A wrapper value retries with its primitive, e.g. Integer tries
                                // setPrice(int); any other value retries once with its direct
                                // superclass, e.g. a java.sql.Timestamp tries java.util.Date.
                                if (Record.hasPrimitive(value.getClass())) {
                                    method = bean.getClass().getMethod("set" + field.getId().substring(0, 1).toUpperCase() + field.getId().substring(1), new Class[] {
                                            toPrimitive(value.getClass())
                                    });
                                    args = new Object[] {
                                            value
                                    };
                                } else {
                                    method = bean.getClass().getMethod("set" + field.getId().substring(0, 1).toUpperCase() + field.getId().substring(1), new Class[] {
                                            value.getClass().getSuperclass()
                                    });
                                    args = new Object[] {
                                            value
                                    };
                                }
                                method.invoke(bean, args);
                            } catch (Exception e1) {
                                // If the retry also fails the field stays unset on the bean and
                                // processing continues; null values never reach a setter.
                                log.warn("", e1);
                            }
                        }
                    }
                }
            };
        } else if ("list".equals(dataContainer)) {
            beanFactory = new BeanFactory() {

                public Object createBean(Object parent) {
                    return new ArrayList();
                }

                // Values are appended in the order populateBean is called, so a value's position
                // follows field order; null is stored as an empty string.
                public void populateBean(Object bean, Field field, Object value) {
                    List list = (List) bean;
                    list.add(value == null ? "" : value);
                }
            };
        } else if ("map".equals(dataContainer)) {
            beanFactory = new BeanFactory() {

                public Object createBean(Object parent) {
                    return new HashMap();
                }

                @SuppressWarnings("unchecked")
                public void populateBean(Object bean, Field field, Object value) {
                    Map map = (Map) bean;
                    // Keyed by field id; a null value is stored under its key as null.
                    map.put(field.getId(), value);
                }
            };
        } else {
            throw new RuntimeException("Invalid data container type:" + dataContainer);
        }
    }

    /**
     * Depends on beanFactory, which only exists after init has called createBeanFactory.
     */
    private Object createBeanInstance(Object parent) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        return beanFactory.createBean(parent);
    }

    /**
     * The strategy follows the master record's data container, and any other container leaves
     * foreignKeyStrategy null. Every variant reads the master's key map, so the master must have
     * been fetched first.
     */
    private void createForeignKeyStrategy() {
        if ("bean".equals(master.getDataContainer())) {
            foreignKeyStrategy = new ForeignKeyStrategy() {

                @SuppressWarnings("unchecked")
                public void updateMaster() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
                    Object masterBean = master.getFetchedDataIndex().get(currentForeignKey.value());
                    // The master bean's getter supplies the child list; if it returns null, a new
                    // list is created and handed to the setter named by beanmethod.
                    fetchedCurrentData = (List) masterBean.getClass().getMethod(getbeanmethod).invoke(masterBean);
                    if (fetchedCurrentData == null) {
                        fetchedCurrentData = new ArrayList();
                        masterBean.getClass().getMethod(beanmethod, new Class[] {
                            List.class
                        }).invoke(masterBean, new Object[] {
                            fetchedCurrentData
                        });
                    }
                }
            };
        } else if ("map".equals(master.getDataContainer())) {
            foreignKeyStrategy = new ForeignKeyStrategy() {

                @SuppressWarnings("unchecked")
                public void updateMaster() {
                    Object masterBean = master.getFetchedDataIndex().get(currentForeignKey.value());
                    Map map = (Map) masterBean;
                    // Here beanmethod is the map key under which the master keeps its child list.
                    fetchedCurrentData = (List) map.get(beanmethod);
                    if (fetchedCurrentData == null) {
                        fetchedCurrentData = new ArrayList();
                        map.put(beanmethod, fetchedCurrentData);
                    }
                }
            };
        } else if ("list".equals(master.getDataContainer())) {
            foreignKeyStrategy = new ForeignKeyStrategy() {

                @SuppressWarnings("unchecked")
                public void updateMaster() {
                    Object masterBean = master.getFetchedDataIndex().get(currentForeignKey.value());
                    // Here beanmethod is a position in the master list. With "2" and a master list
                    // of size 2, a new list is appended; with size 3 and a null slot, the slot is
                    // filled. With size 1 only an error is logged and fetchedCurrentData stays
                    // null, so the row is not attached.
                    int index = new Integer(beanmethod);
                    List list = (List) masterBean;
                    if (index < list.size()) {
                        fetchedCurrentData = (List) list.get(index);
                        if (fetchedCurrentData == null) {
                            fetchedCurrentData = new ArrayList();
                            list.set(index, fetchedCurrentData);
                        }
                    } else if (index == list.size()) {
                        fetchedCurrentData = new ArrayList();
                        list.add(fetchedCurrentData);
                    } else {
                        log.error("Invalid master relation: " + index);
                    }
                }
            };
        }
    }

    /**
     * Groups fields by the index names each declares: a field listing "byA" and "ab" plus another
     * listing "ab" give "byA" with one field and "ab" with both.
     */
    private void createIndexes() {
        // Built afresh for each fetch, so no field or row is indexed twice.
        indexes = new HashMap<String, Index>();
        for (int i = 0; i < elements.size(); i++) {
            List list = ((Field) elements.get(i)).getCreateIndexList();
            for (int j = 0; j < list.size(); j++) {
                Index index = indexes.get(list.get(j).toString());
                if (index == null) {
                    index = new Index();
                    indexes.put(list.get(j).toString(), index);
                }
                index.addField((Field) elements.get(i));
            }
        }
    }

    /**
     * Maps each wrapper class to its primitive type, used when a bean setter takes a primitive.
     */
    private static final HashMap<Class<?>, Class<?>> WRAPPER_TO_PRIMITIVES = new HashMap<Class<?>, Class<?>>();

    static {
        WRAPPER_TO_PRIMITIVES.put(Boolean.class, Boolean.TYPE);
        WRAPPER_TO_PRIMITIVES.put(Byte.class, Byte.TYPE);
        WRAPPER_TO_PRIMITIVES.put(Character.class, Character.TYPE);
        WRAPPER_TO_PRIMITIVES.put(Double.class, Double.TYPE);
        WRAPPER_TO_PRIMITIVES.put(Float.class, Float.TYPE);
        WRAPPER_TO_PRIMITIVES.put(Integer.class, Integer.TYPE);
        WRAPPER_TO_PRIMITIVES.put(Long.class, Long.TYPE);
        WRAPPER_TO_PRIMITIVES.put(Short.class, Short.TYPE);
        WRAPPER_TO_PRIMITIVES.put(Void.class, Void.TYPE);
    }

    /**
     * True only for the nine wrapper classes put into the map, including Void.
     */
    public static <T> boolean hasPrimitive(Class<T> klass) {
        return WRAPPER_TO_PRIMITIVES.containsKey(klass);
    }

    @SuppressWarnings("unchecked")
    public static <T> Class<T> toPrimitive(Class<T> klass) {
        // Classes that are not wrappers come back unchanged, e.g. String.class.
        return hasPrimitive(klass) ? (Class<T>) WRAPPER_TO_PRIMITIVES.get(klass) : klass;
    }

    /**
     * Assigned in init, with category "imex.record." followed by the qualified name.
     */
    private Log log = null;

    /**
     * Creates the lists that other methods use without null checks; fetch later replaces
     * fetchedData.
     */
    public Record() {
        super();
        statements = new ArrayList();
        filters = new ArrayList<Filter>();
        detailRecords = new ArrayList();
        fetchedData = new ArrayList();
    }

    /**
     * Each detail record is run by addStatements once for every parent item accepted.
     */
    public void addChildRecord(Record r) {
        detailRecords.add(r);
    }

    public void addExtension(ImexComponent extension) {
        super.addElement(extension);
    }

    /**
     * Works through the whole input in one call. A field, action or statement-action error stops
     * it after the current item, and the item's bean is then neither stored nor passed to update
     * statements or detail records.
     */
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public void addStatements(Object data) {
        Object dataobject = null;
        Object item = null;
        ImexException deferredException = null;

        try {
            // The adaptor picks the data out of the input and the iterator walks it; a first null
            // item means there is nothing to import and no action fires.
            dataobject = getDataAdaptor().get(data);
            getDataIterator().initIterator(dataobject);

            item = getDataIterator().next();
            if (item == null) {
                return;
            }

            do {
                if (checkFilters(item)) {
                    this.currentData = item;
                    recordNumber++;
                    Object bean = null;
                    // A null parent is passed, so a "fetched" instance yields a null bean and
                    // nothing is added to fetchedData.
                    bean = createBeanInstance(null);
                    dataBean = bean;
                    // Every field is reset even after one fails, and only the first error is kept.
                    for (int i = 0; i < elements.size(); i++) {
                        try {
                            resetField(i, item, bean);
                        } catch (ImexException ie) {
                            if (deferredException == null) {
                                deferredException = ie;
                            }
                        }
                    }
                    try {
                        fireActions();
                    } catch (ImexException ie) {
                        // a field error takes precedence over an action error
                        if (deferredException == null) {
                            deferredException = ie;
                        }
                    }
                    // On error the statement actions still run, their own exceptions are dropped,
                    // and then the first stored error is thrown.
                    if (deferredException != null) {
                        try {
                            fireStmtActions();
                        } catch (Exception e) {
                        }
                        throw deferredException;
                    }

                    if (bean != null) {
                        fetchedData.add(bean);
                    }
                    try {
                        // Update statements are queued before the detail records run; resetting
                        // each detail's count makes its rows count from 1 for every parent item.
                        processGroups();
                        for (int i = 0; i < detailRecords.size(); i++) {
                            Record detailRecord = (Record) detailRecords.get(i);
                            detailRecord.resetRecordNumber();
                            detailRecord.addStatements(item);
                        }
                    } finally {
                        // Runs after each accepted item even when a statement or detail record
                        // throws.
                        fireStmtActions();
                    }
                }
                item = getDataIterator().next();
            } while (item != null);
        } catch (Exception e) {
            // Other exceptions are wrapped with their message and cause; SneakyThrows lets the
            // checked ImexException leave without a throws clause.
            if (e instanceof ImexException) {
                throw (ImexException) e;
            } else {
                log.error("", e);
                ImexException ie = new ImexException(e.getMessage());
                ie.initCause(e);
                throw ie;
            }
        }
    }

    public void addUpdateStatement(UpdateStatement p) {
        statements.add(p);
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Closes every update statement and then the select, if one is set.
     */
    public void close() throws ImexException {
        int i;
        for (i = 0; i < statements.size(); i++) {
            UpdateStatement p = (UpdateStatement) statements.get(i);
            p.close();
        }
        if (select != null) {
            select.close();
        }
    }

    /**
     * Runs the statements in list order; at the first failure the loop ends, and counts from
     * earlier statements stay in updatedRecords.
     */
    @SneakyThrows
    public void execute() {
        int i;
        try {
            for (i = 0; i < statements.size(); i++) {
                UpdateStatement p = (UpdateStatement) statements.get(i);
                updatedRecords += p.execute();
            }
        } catch (Exception e) {
            if (e instanceof ImexException) {
                throw (ImexException) e;
            } else {
                log.error("", e);
                ImexException ie = new ImexException(e.getMessage());
                ie.initCause(e);
                throw ie;
            }
        }
    }

    @SneakyThrows
    @SuppressWarnings("unchecked")
    public void fetch(Object data, long timeUsed) {
        int i;
        Object bean = null;
        Object row = null;
        // Without a select nothing happens and the data of any previous fetch is left in place.
        if (select == null) {
            return;
        }
        try {
            // Statement actions fire once before the query.
            fireStmtActions();
            currentData = getDataAdaptor().get(data);
            // The cache key is the qualified name followed by the values of non-out fields marked
            // as cache keys, e.g. "exp.orders" with a customer value of 42 gives "exp.orders42".
            StringBuffer cacheKeyBuffer = new StringBuffer(getQualifiedName());
            for (i = 0; i < elements.size(); i++) {
                currentField = (Field) getElementByIndex(i);
                // Non-out fields take their values from the input, which the select can use as
                // parameters.
                if (!currentField.isOut()) {
                    currentField.reset(currentData);
                    if (currentField.getCachekey().equals("true")) {
                        cacheKeyBuffer.append(currentField.getValue());
                    }
                }
            }
            createIndexes();
            fetchedKeys = new Hashtable();
            fetchedData = new ArrayList();
            fetchedCurrentData = null;
            if (select.getTimeout() > 0) {
                // Timeout is in seconds, so the remaining time is (timeout * 1000 - timeUsed) /
                // 1000; a 30 s timeout with 12500 ms used gives 17500 / 1000 = 17.
                select.setActualTimeout(new Long((select.getTimeout() * 1000 - timeUsed)).intValue() / 1000);
            }
            cachingMode = false;
            rs = null;
            recordNumber = 0;

            try {
                select.reset();
                rs = select.fetch();

                // In resultSet mode the rows are read later through next(), so this returns with
                // fetchedData empty and no keys or indexes filled.
                if ("resultSet".equals(rowContainer)) {
                    fetchedDataObject = new ExportResultSet(this);
                    return;
                }
            } catch (Exception e) {
                // A failed query falls back to the cache only when caching is "true" and rows are
                // lists; otherwise the error is rethrown.
                if (("true".equals(caching)) && ("list".equals(rowContainer))) {
                    cachingMode = true;
                    List cacheData = (List) CacheManager.getInstance().get(cacheKeyBuffer.toString());
                    if (cacheData != null) {
                        log.info("cachedRowCount:" + cacheData.size());
                        rs = new CachedResultSet();
                        rs.initIterator(cacheData);
                    }
                } else {
                    throw e;
                }
            }

            currentForeignKey = new Key();
            // A negative batch size means no limit.
            long totalRows = ((Export) getParentComponent()).getBatchSize();
            if ((masterRecordName != null) && (!masterRecordName.equals(""))) {
                // The master is found by name among the parent component's elements.
                master = getMasterRecordObject();
                createForeignKeyStrategy();
            }

            while ((row = rs.next()) != null) {
                // The limit is checked before the filters, so the row read when the limit is
                // reached is dropped.
                if ((totalRows >= 0) && (recordNumber >= totalRows)) {
                    break;
                }
                // stop is an inherited flag set from outside; the exception for it is thrown after
                // the loop.
                if (stop) {
                    break;
                }
                if (!checkFilters(row)) {
                    continue;
                }
                recordNumber++;
                if (getVerbose().equals("true")) {
                    log.info("RowCount:" + recordNumber + "/" + totalRows);
                }

                bean = createBeanInstance(row);
                dataBean = bean;
                StringBuffer keyBuffer = new StringBuffer("");
                // A fresh key per row, so foreign-key values never carry over from the previous
                // row.
                currentForeignKey = new Key();
                for (i = 0; i < elements.size(); i++) {
                    currentField = (Field) getElementByIndex(i);
                    if (currentField.isOut()) {
                        currentField.reset(row);

                        // Key field values are concatenated without a separator, e.g. 7 and "A"
                        // give "7A".
                        if (currentField.getKey().equals("true")) {
                            keyBuffer.append(currentField.getValue());
                        }
                        // Any field whose foreignkey attribute is not "false" adds to the foreign
                        // key, in element order.
                        if (!(currentField.getForeignkey().equals("false"))) {
                            currentForeignKey.addValue(currentField.getValue());
                        }
                        try {
                            // Only fields included in the result set reach the bean; a failure
                            // here aborts the whole fetch.
                            if (currentField.getIncludeInResultSet().equals("true")) {
                                populateBeanInstance(bean, currentField, currentField.getValue());
                            }
                        } catch (Exception e) {
                            log.error("", e);
                            ImexException ie = new ImexException(e.getMessage());
                            ie.initCause(e);
                            throw ie;
                        }
                    }
                }
                // Cleared so that a row whose master lookup fails is not added to the previous
                // row's child list.
                fetchedCurrentData = null;
                try {
                    if (master != null) {
                        // Errors from the lookup are swallowed; the row is still stored but stays
                        // detached from any master.
                        foreignKeyStrategy.updateMaster();
                    }
                } catch (Exception e) {
                }

                // A bean the data filter rejects is not stored, indexed or acted on, although
                // recordNumber already counted it.
                if (checkDataFilter(bean)) {
                    fetchedData.add(bean);
                    // Without a data container the bean is null, which a Hashtable does not take.
                    if (bean != null) {
                        // A repeated key replaces the earlier bean in the map, while fetchedData
                        // keeps both.
                        fetchedKeys.put(keyBuffer.toString(), bean);
                    }
                    if (fetchedCurrentData != null) {
                        fetchedCurrentData.add(bean);
                    }
                    Iterator<String> it = indexes.keySet().iterator();
                    while (it.hasNext()) {
                        indexes.get(it.next()).add(bean);
                    }
                    fireActions();
                }
            }
            // Raised only after the loop, so the beans read before the stop stay in fetchedData.
            if (stop) {
                log.info("Process stopped externally.");
                throw new ImexException("Process stopped externally.");
            }
            fetchedDataObject = fetchedData;
            // The complete list is cached under the same key used for the fallback, including when
            // the rows came from the cache.
            if (caching.equals("true")) {
                log.info(cacheKeyBuffer);
                CacheManager.getInstance().put(cacheKeyBuffer.toString(), fetchedData);
            }
            if (getVerbose().equals("true")) {
                log.info("RowCount:" + recordNumber + "/" + totalRows);
            }
        } catch (Exception e) {
            // When the parent export is caching, any error is only logged and fetch returns with
            // whatever was collected.
            if (!((Export) getParentComponent()).isCaching()) {
                if (e instanceof ImexException) {
                    throw (ImexException) e;
                } else {
                    log.error("", e);
                    ImexException ie = new ImexException(e.getMessage());
                    ie.initCause(e);
                    throw ie;
                }
            } else {
                log.warn("", e);
            }
        }
    }

    /**
     * Runs every statement action even after one fails. Only the first failure of an action marked
     * canFailImport sets the error flag and is thrown once all have run; failures of other actions
     * are ignored.
     */
    @SneakyThrows
    public void fireStmtActions() {
        Action eAction = null;
        ImexException deferredException = null;

        for (int i = 0; i < stmtActions.size(); i++) {
            eAction = stmtActions.get(i);
            try {
                eAction.execute(this);
            } catch (Exception e) {
                if (deferredException == null) {
                    if (eAction.getCanFailImport().equalsIgnoreCase("true")) {
                        error = true;
                        if (e instanceof ImexException) {
                            deferredException = (ImexException) e;
                        } else {
                            deferredException = new ImexException(e.getMessage());
                            deferredException.initCause(e);
                        }
                    }
                }
            }
        }
        if (deferredException != null) {
            throw deferredException;
        }
    }

    public String getBeanclass() {
        return beanclass;
    }

    public String getBeanmethod() {
        return beanmethod;
    }

    public String getCaching() {
        return caching;
    }

    public String getComputeSQLTypes() {
        return computeSQLTypes;
    }

    public Object getCurrentBean() {
        return dataBean;
    }

    public Object getCurrentData() {
        return currentData;
    }

    /**
     * Resolves the master record by name again and returns its bean for the current foreign key,
     * so the master must have been fetched.
     */
    public Object getCurrentMasterData() {
        return getMasterRecordObject().getFetchedDataIndex().get(currentForeignKey.value());
    }

    public DataAdaptor getDataAdaptor() {
        return dataNavigatorInstance;
    }

    public String getDataContainer() {
        return dataContainer;
    }

    public String getDataContainerInstance() {
        return dataContainerInstance;
    }

    public Filter getDataFilter() {
        return null;
    }

    public DataIterator getDataIterator() {
        return dataIteratorInstance;
    }

    public List getExportDataObject() {
        return fetchedData;
    }

    public String getExtend() {
        return extend;
    }

    public List getFetchedData() {
        return fetchedData;
    }

    public Map getFetchedDataIndex() {
        return fetchedKeys;
    }

    /**
     * Gives the grouped data of one named index; an unknown name throws a RuntimeException.
     */
    public Map<String, List> getFetchedDataIndex(String indexName) {
        Index index = indexes.get(indexName);
        if (index == null) {
            throw new RuntimeException("Unknown index name:" + indexName);
        }
        return index.getData();
    }

    public Map getFetchedDataKey() {
        return fetchedKeys;
    }

    public Object getFetchedDataObject() {
        return fetchedDataObject;
    }

    public Field getField(String id) {
        return (Field) getElementById(id);
    }

    public Field getFieldByName(String p) {
        return (Field) getElementById(p);
    }

    public Filter getFilter() {
        return null;
    }

    public String getMappingTable() {
        return mappingTable;
    }

    public String getMasterRecord() {
        return masterRecordName;
    }

    /**
     * Looks the master up by name among the parent's elements; a missing name gives null.
     */
    public Record getMasterRecordObject() {
        return (Record) ((ImexComponent) getParentComponent()).getElementById(masterRecordName);
    }

    public String getMasterRelation() {
        return beanmethod;
    }

    public String getOccurs() {
        return occurs;
    }

    /**
     * The index is the sequence number init gave the field.
     */
    public Field getOutField(int index) {
        return outFields.get(index);
    }

    public int getOutFieldCount() {
        return outFields.size();
    }

    public int getRecordNumber() {
        return recordNumber;
    }

    public int getRetrievedRecords() {
        // Reports zero when fetchedData has been set to null.
        return getFetchedData() == null ? 0 : getFetchedData().size();
    }

    public String getRowContainer() {
        return rowContainer;
    }

    public SelectStatement getSelectStatement() {
        return select;
    }

    public ArrayList<UpdateStatement> getStatements() {
        return statements;
    }

    public UpdateStatement getUpdateStatement(int i) {
        return (UpdateStatement) statements.get(i);
    }

    public int getUpdatedRecords() {
        return updatedRecords;
    }

    /**
     * Must run after configuration and before import or export, since it depends on dataContainer,
     * beanclass and the configured statements.
     */
    public void init() {
        UpdateStatement p;
        String fieldList = "";
        int sequence = 0;
        for (int i = 0; i < elements.size(); i++) {
            // Builds a comma-separated id list with a trailing comma, e.g. "id,name,".
            fieldList = fieldList + ((Field) elements.get(i)).getId() + ",";
            if (((Field) elements.get(i)).isOut()) {
                ((Field) elements.get(i)).setSequence(sequence++);
                outFields.add((Field) elements.get(i));
            }
        }
        // A record with fields but no configured statement gets one default statement over all
        // fields.
        if ((statements.size() == 0) && (elements.size() > 0)) {
            p = new UpdateStatement(fieldList);
            p.setParentComponent(this);
            p.init();
            addUpdateStatement(p);
        }
        // Statements without their own field list or mapping table take the record's; order is
        // 1-based.
        for (int i = 0; i < statements.size(); i++) {
            p = (UpdateStatement) statements.get(i);
            if (p.getList() == null) {
                p.setList(fieldList);
            }
            if (p.getMappingTable() == null) {
                p.setMappingTable(mappingTable);
            }
            p.setContext(this);
            p.setContextRoot(getContextRoot());
            p.setParentComponent(this);
            p.setOrder(i + 1);
        }
        if (select != null) {
            select.setContext(this);
            select.setParentComponent(this);
            select.setContextRoot(getContextRoot());
        }
        // Default adaptor and iterator are used only when none was set.
        if (dataNavigatorInstance == null) {
            dataNavigatorInstance = new org.evsavex.framework.adaptors.Default();
        }
        if (dataIteratorInstance == null) {
            dataIteratorInstance = new org.evsavex.framework.iterators.Default();
        }
        // The factory is chosen from the settings as they are now; changing the data container
        // later has no effect until init runs again.
        createBeanFactory();

        log = LogFactory.getLog("imex.record." + getQualifiedName());
    }

    public boolean isCachingMode() {
        return cachingMode;
    }

    public boolean isSortingRequired() {
        return sortingRequired;
    }

    /**
     * Cursor-style reading of rs after a fetch in resultSet mode. Each call skips filtered rows,
     * resets the out fields from the next accepted row and fires actions, without building a bean.
     * It returns false when rows run out or the batch limit is reached, and true for each accepted
     * row.
     */
    @SneakyThrows
    public boolean next() {
        Object bean = null;
        long totalRows = 0;
        try {
            totalRows = ((Export) getParentComponent()).getBatchSize();
            while (true) {
                bean = rs.next();
                if (bean == null) {
                    return false;
                }
                if ((totalRows >= 0) && (recordNumber >= totalRows)) {
                    return false;
                }
                if (!checkFilters(bean)) {
                    continue;
                }
                recordNumber++;
                for (int i = 0; i < elements.size(); i++) {
                    currentField = (Field) getElementByIndex(i);
                    if (currentField.isOut()) {
                        currentField.reset(bean);
                    }
                }
                fireActions();
                return true;
            }
        } catch (Exception e) {
            if (e instanceof ImexException) {
                throw (ImexException) e;
            } else {
                log.error("", e);
                ImexException ie = new ImexException(e.getMessage());
                ie.initCause(e);
                throw ie;
            }
        }
    }

    public void populateBeanInstance(Object bean, Field field, Object value) {
        beanFactory.populateBean(bean, field, value);
    }

    /**
     * Queues one batch entry per update statement and adds the returned counts to updatedRecords.
     */
    protected void processGroups() {
        for (int i = 0; i < statements.size(); i++) {
            UpdateStatement p = (UpdateStatement) statements.get(i);
            updatedRecords += p.addStatement();
        }
    }

    /**
     * Clears the stop flag and the per-run counts so the record can run again; fetched data and
     * keys are kept.
     */
    public void reset() {
        super.reset();
        stop = false;
        currentField = null;

        for (int i = 0; i < statements.size(); i++) {
            ((UpdateStatement) statements.get(i)).reset();
        }

        if (select != null) {
            select.reset();
        }
        updatedRecords = 0;
    }

    /**
     * Computed and out fields keep their values; other fields are read from the item. A value
     * reaches the bean when the field is included in the result set or is a key, unlike fetch,
     * which checks inclusion only.
     */
    protected void resetField(int i, Object item, Object bean) {
        currentField = (Field) getElementByIndex(i);
        if (!(currentField instanceof Computed)) {
            if (!currentField.isOut()) {
                currentField.reset(item);
            }
        }
        if ((currentField.getIncludeInResultSet().equals("true")) || currentField.getKey().equals("true")) {
            populateBeanInstance(bean, currentField, currentField.getValue());
        }
    }

    protected void resetRecordNumber() {
        recordNumber = 0;
    }

    public void setBeanclass(String p) {
        beanclass = p;
    }

    /**
     * A name starting with "set" also gives the getter name, e.g. "setLines" gives "getLines"; any
     * other name leaves getbeanmethod as it was.
     */
    public void setBeanmethod(String p) {
        beanmethod = p;
        if ((p != null) && (p.startsWith("set"))) {
            getbeanmethod = "get";
            try {
                getbeanmethod += (p.substring(3));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setCaching(String s) {
        caching = s;
    }

    public void setComputeSQLTypes(String p) {
        computeSQLTypes = p;
    }

    public void setCurrentData(Object data) {
        currentData = data;
    }

    public void setDataAdaptor(DataAdaptor dataNavigatorInstance) {
        this.dataNavigatorInstance = dataNavigatorInstance;
    }

    /**
     * null and the empty string keep the current container; names other than list, map and bean
     * throw.
     */
    public void setDataContainer(String p) {
        if (p == null) {
            return;
        }
        if (!(p.equals("list") || p.equals("map") || p.equals("bean") || p.equals(""))) {
            throw new RuntimeException("Invalid data container type:" + p);
        }
        if (!p.equals("")) {
            dataContainer = p;
        }
    }

    public void setDataContainerInstance(String p) {
        dataContainerInstance = p;
    }

    public void setDataFilter(Filter dataFilter) {
        this.dataFilter = dataFilter;
    }

    public void setDataIterator(DataIterator dataIteratorInstance) {
        this.dataIteratorInstance = dataIteratorInstance;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    @SuppressWarnings("unchecked")
    public void setFetchedData(List fetchedData) {
        this.fetchedData = fetchedData;
        this.fetchedDataObject = fetchedData;
    }

    public void setFetchedDataObject(Object fetchedDataObject) {
        this.fetchedDataObject = fetchedDataObject;
    }

    public void setFetchedKeys(Hashtable fetchedKeys) {
        this.fetchedKeys = fetchedKeys;
    }

    /**
     * Adds to the list of filters rather than replacing it; every added filter must accept an
     * item.
     */
    public void setFilter(Filter f) {
        filters.add(f);
    }

    public void setMappingTable(String aMappingTable) {
        mappingTable = aMappingTable;
    }

    public void setMasterRecord(String aMasterRecord) {
        masterRecordName = aMasterRecord;
    }

    /**
     * The relation is stored as beanmethod, so it also sets the getter name used for bean masters.
     */
    public void setMasterRelation(String p) {
        this.setBeanmethod(p);
    }

    /**
     * Stored in lower case so that comparisons with UNLIMITED ignore case.
     */
    public void setOccurs(String aOccurs) {
        occurs = aOccurs.toLowerCase();
    }

    public void setRowContainer(String rowContainer) {
        this.rowContainer = rowContainer;
    }

    public void setSelectStatement(SelectStatement p) {
        select = p;
    }

}
