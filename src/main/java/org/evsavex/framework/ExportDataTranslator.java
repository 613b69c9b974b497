/*
 * Translates values through a table built once in init: it drains a DataIterator of Map rows and
 * maps each row's field column to its key column, and getTranslatedValue looks a value up in that
 * table.
 */
package org.evsavex.framework;

import java.util.Hashtable;
import java.util.Map;

public class ExportDataTranslator implements Component, Translator {
    private String field = "";
    private String key = "";
    private Hashtable cache = null;
    private DataIterator dataIterator = null;
    private Component context = null;

    /**
     * The value comes first and the key second; init must have run, since cache is null until
     * then.
     */
    public void add(Object value, Object key) {
        cache.put(key, value);
    }

    public Component getContext() {
        return null;
    }

    public DataIterator getDataIterator() {
        return dataIterator;
    }

    public String getField() {
        return field;
    }

    public String getKey() {
        return key;
    }

    /**
     * Null for an unknown value; before init the null cache makes this throw a
     * NullPointerException.
     */
    public Object getTranslatedValue(Object obj) {
        return cache.get(obj);
    }

    public void init() {
        try {
            // The context is the field action holding this translator, three parent levels below
            // an Import, whose parameters drive the iterator. Any failure retries with null
            // parameters.
            dataIterator.initIterator(((Import) ((BaseComponent) context).getParentComponent()
                                                                         .getParentComponent()
                                                                         .getParentComponent()).getParameters()); // initialise iterator/query
        } catch (Exception e) {
            e.printStackTrace();
            dataIterator.initIterator(null);
        }

        cache = new Hashtable();

        // The iterator signals the end with null; a later row with the same field value overwrites
        // the earlier one, a missing key column is stored as "", and a null field value makes
        // Hashtable throw.
        while (true) {
            Map data = (Map) dataIterator.next(); // advance the iterator

            if (data == null) {
                break;
            }

            // look for the key and value
            cache.put(data.get(field), (data.get(key) == null) ? ""
                                                               : data.get(key));
        }
    }

    public void setContext(Component context) {
        this.context = context;
    }

    public void setDataIterator(DataIterator dataIterator) {
        this.dataIterator = dataIterator;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
