/*
 * Reads a value through an inner adaptor, which by default passes the input through, then calls on
 * it the public no-argument method named by bindMethod and returns the result. A null input or a
 * null inner result gives null; any reflection failure is logged and rethrown as an ImexException
 * carrying the cause's message.
 */
package org.evsavex.framework.adaptors;

import org.evsavex.framework.BaseComponent;
import org.evsavex.framework.Component;
import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.ImexException;

/**
 * 
 * Call method on the passed object
 */
public class BindMethod extends BaseComponent  implements DataAdaptor {
	private String bindMethod = null;
	//default should read passed value
	protected DataAdaptor dataNavigatorInstance = new Default();
	
	public BindMethod() {
		
	}
	
	public BindMethod(String bindMethod) {
		this.bindMethod = bindMethod;
	}

	public Object get(Object datasource) {
		if (datasource == null) return null;
		try {
			
			Object raw = dataNavigatorInstance.get(datasource);
			if (raw != null) {
				// Null parameter types and arguments select a method with no parameters; the
				// method is looked up on each call against the value's runtime class.
				return raw.getClass().getMethod(bindMethod,null).invoke(raw, null);
			} else {
				return null;
			}
			
		} catch (Exception e) {
			log.error("",e);
			throw new ImexException(e.getMessage());
		}
   }

	public String getBindMethod() {
		return bindMethod;
	}

	public Component getContext() {
		
		return null;
	}


	public DataAdaptor getDataAdaptor() {
		return dataNavigatorInstance;
	}
	
	
	public void init() {
		super.init();
		// The method name is required; without it getMethod would throw on every get.
		if (bindMethod == null) {
			throw new RuntimeException("bind method must be set for BindMethodDataNavigator.");
		}
	}
	

	public void setBindMethod(String bindMethod) {
		this.bindMethod = bindMethod;
	}

	public void setContext(Component component) {
		
		
	}

	public void setDataAdaptor(DataAdaptor instance) {
		this.dataNavigatorInstance = instance;
	}


}
