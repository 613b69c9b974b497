package org.evsavex.framework.field;

import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.adaptors.BindMethod;

/**
 * A field that obtains its value from an object 
 * through a bind method.
 *   
 * @see org.evsavex.framework.adaptors.BindMethod
 */

public class ObjectBound extends Field {

	@Mapping
	private String bindMethod = null;
	
	
	public String getBindMethod() {
		return bindMethod;
	}
	
	
	public DataAdaptor getDefaultDataNavigator() {
        BindMethod bm = new BindMethod();
        bm.setBindMethod(bindMethod);
        return bm;
	}
	
	@Override
	public void init() {
		super.init();
		if (bindMethod == null) throw new RuntimeException("bind method must be set for ObjectBoundField.");
	}
	
	public void setBindMethod(String bindMethod) {
		this.bindMethod = bindMethod;
	}
}
