/*
 * Returns the field at position order, counting from 1, of the string produced by an inner
 * adaptor, scanning forward with indexOf on delimiter. The scan position is kept in lastIndex,
 * which is reset at the start of each get and exposed afterwards by getEndIndex.
 */
package org.evsavex.framework.adaptors;

import org.evsavex.framework.BaseComponent;
import org.evsavex.framework.Component;
import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.ImexException;

/**
 * 
 * get a delimited field
 *
 */
public class Delimited  extends BaseComponent implements DataAdaptor {
	//TODO parameterize
	protected int order = 1;
	protected int lastIndex = 0;
	protected String delimiter="";

	//Starting data
	protected DataAdaptor  dataNavigatorInstance  = new Default();

	public Object get(Object datasource) {
		try {
			Object raw = dataNavigatorInstance.get(datasource);

			int i = 0;
			lastIndex = 0;
			Object bind = null;
			// An order of 0 or less skips the loop and returns null.
			while (i < order) {
				// Past the last field there is no field of this order, and null is returned.
				if (i > 0 && lastIndex == 0) return null;
				int j =((String)raw).indexOf(delimiter,lastIndex);
				bind = j>= 0 ? 
						((String)raw).substring(lastIndex, j) : 
							((String)raw).substring(lastIndex, ((String)raw).length()) ;
						// When no delimiter is left, j is -1 and lastIndex becomes 0, the marker
						// tested at the loop head. With "a;b;c" and ";": order 2 gives "b" with
						// lastIndex 4, order 3 gives "c" with lastIndex 0, and order 4 returns
						// null.
						lastIndex = j + 1;
						i++;
			}

			return bind;

		} catch (Exception e) {
			log.error("",e);
			// A raw value that is not a String fails the cast, and like any other failure is
			// logged and rethrown as an ImexException.
			throw new ImexException(e.getMessage());
		}
	}

	public Component getContext() {

		return null;
	}

	
	//TODO: move getters and setter to interface
	public DataAdaptor getDataAdaptor() {
		return dataNavigatorInstance;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public int getEndIndex() {
		return lastIndex;
	}

	public int getOrder() {
		return order;
	}

	public void setContext(Component component) {


	}

	public void setDataAdaptor(DataAdaptor instance) {
		this.dataNavigatorInstance = instance;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public void setOrder(int order) {
		this.order = order;
	}
	@Override
	public Object clone() throws CloneNotSupportedException {
		
		return super.clone();
	}

}
