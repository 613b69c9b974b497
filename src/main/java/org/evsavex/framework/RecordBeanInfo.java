/*
 * Tells the JavaBeans introspector which Record properties to expose, each found by its accessor
 * names on Record. A missing accessor makes the descriptor constructor throw, the trace is printed
 * and null is returned, so introspection falls back to reflecting on the public accessors.
 */
package org.evsavex.framework;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class RecordBeanInfo extends SimpleBeanInfo {
	

		@Override
		public PropertyDescriptor[] getPropertyDescriptors(){
			
			try{
				
				return new PropertyDescriptor[]{
						new PropertyDescriptor("masterRecord",Record.class),
						new PropertyDescriptor("dataContainer",Record.class),	
						new PropertyDescriptor("masterRelation",Record.class),
						new PropertyDescriptor("dataAdaptor",Record.class),	
						new PropertyDescriptor("dataIterator",Record.class),	
						new PropertyDescriptor("filter",Record.class),	
						new PropertyDescriptor("dataFilter",Record.class),	
						new PropertyDescriptor("beanclass",Record.class),	
						new PropertyDescriptor("caching",Record.class),	
						new PropertyDescriptor("verbose",Record.class),	
						new PropertyDescriptor("rowContainer",Record.class),
						new PropertyDescriptor("extend",Record.class),
						new PropertyDescriptor("dataContainerInstance",Record.class)	
											
				};
				
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
		}
}
