/*
 * Returns one token of the string that an inner DataAdaptor reads from the data source. The inner
 * adaptor is a Default unless setDataAdaptor replaces it. The string is split on the delimiter
 * characters, and the token at the 1-based position order is returned.
 */
package org.evsavex.framework.adaptors;

import java.util.StringTokenizer;

import lombok.SneakyThrows;

import org.evsavex.framework.BaseComponent;
import org.evsavex.framework.Component;
import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.ImexException;

public class SpaceDelimited extends BaseComponent implements DataAdaptor {
    protected int order = 1;
    protected String delimiter = " ";

    protected DataAdaptor dataNavigatorInstance = new Default();

    public SpaceDelimited() {
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @SneakyThrows
    public Object get(Object datasource) {
        try {

            String s = (String) dataNavigatorInstance.get(datasource);
            // StringTokenizer treats each character of delimiter as a separator, so runs of
            // separators yield no empty tokens.
            StringTokenizer st = new StringTokenizer(s, delimiter);

            String token = null;
            int i = 0;
            // For "a b c": order 2 gives "b", order 5 gives the last token "c", and order 0 or an
            // empty string gives null.
            while (st.hasMoreTokens() && i < order) {
                token = st.nextToken();
                i++;
            }

            return token;
        } catch (Exception e) {
            log.error("", e);
            // Any failure is logged and rethrown as ImexException, including a ClassCastException
            // when the inner adaptor returns something other than a String.
            throw new ImexException(e.getMessage());
        }
    }

    public Component getContext() {
        return null;
    }

    public DataAdaptor getDataAdaptor() {
        return this.dataNavigatorInstance;
    }

    public String getDelimiter() {
        return this.delimiter;
    }

    public int getOrder() {
        return this.order;
    }

    public void setContext(Component component) {
    }

    public void setDataAdaptor(DataAdaptor instance) {
        this.dataNavigatorInstance = instance;
    }

    public void setDelimiter(String string) {
        delimiter = string;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
