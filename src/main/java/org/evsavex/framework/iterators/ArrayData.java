package org.evsavex.framework.iterators;

import java.lang.reflect.Array;

import org.evsavex.framework.Component;
import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.DataIterator;

/**
 * Component acts as a DataIterator on an array of objects. 
 */
public class ArrayData implements Component, DataIterator {

	protected Object data = null;
	protected int index = 0;
	protected DataAdaptor dv =  new org.evsavex.framework.adaptors.Default(); 
		
	public ArrayData() {
	}

	/**
	 * Does nothing, returns null. Since ArrayData is a self-running
	 * Component, it does not need a parent.
	 */
	public Component getContext() {
		return null;
	}
	
	public DataAdaptor getDataAdaptor() {
		return dv;
	}

	/**
	 * Nothing to do.
	 */
	public void init() {
	}
	
	/**
	 * Sets the array obtained from the data source by the 
	 * DataAdaptor as the data array.
	 * At each invocation of initIterator, the index is reset.
	 * @param source Raw data source.
	 */
	public void initIterator(Object source) {
		data = dv.get(source);
		index = 0;
	}
	
	public Object next() {
		try {
			return Array.get(data, index++);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Does nothing.
	 * @param parent
	 */
	public void setContext(Component parent) {
	}

	/**
	 * Sets a DataAdaptor that knows how to obtain
	 * an array from the data source passed to initIterator 
	 * @param dv
	 */
	public void setDataAdaptor(DataAdaptor dv) {
		this.dv = dv;
	}

}
