/*
 * Accepts only objects whose runtime class is exactly the one named by beanclass; subclasses are
 * rejected, and a null object throws NullPointerException.
 */
package org.evsavex.framework;

public class InstanceFilter implements Filter,Component {
	
	private Class instance;
	
	public boolean accept(Object o){
		if(o.getClass().equals(instance))	
			return true;
		else
			return false;
	}

	public void init() {
		
	}
	
	public String getBeanclass(){
		return instance.getName();
	}

	public void setBeanclass(String beanclass) throws ClassNotFoundException{
		instance = Class.forName(beanclass);
	}

	public void setContext(Component parent) {
		// do nothing		
	}

	public Component getContext() {
		// do nothing		
		return null;
	}
}
