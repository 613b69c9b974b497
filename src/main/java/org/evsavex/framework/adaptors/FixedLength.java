/*
 * Cuts size elements, starting at the 1-based beginIndex, out of the value from an inner adaptor:
 * a byte array is copied, and anything else is cast to String and passed to substring.
 */
package org.evsavex.framework.adaptors;

import java.util.Arrays;

import org.evsavex.framework.BaseComponent;
import org.evsavex.framework.Component;
import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.ImexException;

public class FixedLength extends BaseComponent  implements DataAdaptor {
	//TODO parameterize
	protected int beginIndex = 1;
	/**
	 * With the default of 0, get returns an empty array or an empty string.
	 */
	protected int size = 0;

	//Starting data
	protected DataAdaptor  dataNavigatorInstance  = new Default();

	public Object get(Object datasource) {
		try {
			Object raw = dataNavigatorInstance.get(datasource);
			if (raw instanceof byte[]) {
				// With beginIndex 3 and size 4 this takes indices 2 to 5; copyOfRange pads with
				// zero bytes past the array's end, while substring throws, so on short input only
				// strings fail.
				return Arrays.copyOfRange((byte[])raw, beginIndex - 1, beginIndex + getSize() - 1);
			} else  {
				//TODO: document that string is asupported
				return ((String)raw).substring(beginIndex - 1, beginIndex + getSize() - 1);
			} 
			
			
		} catch (Exception e) {
			// Range and cast failures are logged and rethrown as an ImexException carrying the
			// cause's message.
			log.error("",e);
			throw new ImexException(e.getMessage());
		}
	}

	public int getBeginIndex() {
		return beginIndex;
	}

	public Component getContext() {

		return null;
	}

	public DataAdaptor getDataAdaptor() {
		return dataNavigatorInstance;
	}

	public int getSize() {
		return size;
	}

	public void setBeginIndex(int beginIndex) {
		this.beginIndex = beginIndex;
	}

	public void setContext(Component component) {


	}

	public void setDataAdaptor(DataAdaptor instance) {
		this.dataNavigatorInstance = instance;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
