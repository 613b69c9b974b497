package org.evsavex.framework.iterators;

import java.util.Iterator;

import lombok.SneakyThrows;

import org.evsavex.framework.BaseComponent;
import org.evsavex.framework.Component;
import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.DataIterator;
import org.evsavex.framework.ImexException;

/**
 * Component acts as a DataIterator on an Iterable of objects. 
 */
@SuppressWarnings("unchecked")
public class ListData extends BaseComponent implements DataIterator {

	protected Iterator iterator  = null;
	protected Component context = null;
	protected DataAdaptor dv =  new org.evsavex.framework.adaptors.Default(); 
		
	public ListData() {
	}

	public Component getContext() {
		return context;
	}
	
	public DataAdaptor getDataAdaptor() {
		return dv;
	}

	@SneakyThrows
	public void initIterator(Object obj){
		try {
			Object data = dv.get(obj);
			if (data == null) return;
			iterator = ((Iterable)data).iterator();
		} catch (Exception e) {
			if ( e instanceof ImexException ) {
				throw (ImexException) e;
			} else {
				log.error("", e);
				ImexException ie = new ImexException(e.getMessage());
				ie.initCause(e);
				throw ie;
			}
		}
	}
	
	public Object next(){
		try {
			return iterator.next();
		} catch (Exception e) {
			return null;
		}
	}

	public void setContext(Component parent) {
		context = parent;
	}

	/**
	 * Sets a DataAdaptor that knows how to obtain
	 * an Iterable from the data source passed 
	 * to initIterator 
	 * @param dv
	 */
	public void setDataAdaptor(DataAdaptor dv) {
		this.dv = dv;
	}

}
