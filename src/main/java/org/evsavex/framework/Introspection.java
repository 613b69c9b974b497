/*
 * Contract for assigning a value or a component to a parent object through a setter named by the
 * caller.
 */
package org.evsavex.framework;

public interface Introspection {
	
	public void setValue(Object parentObj,Object value,String setterName);
	
	public void setComponent(Object parentObj,Object value,String setterName);
		
}
