/*
 * Tells the JavaBeans introspector which Import properties to expose, each resolved by name to its
 * accessors on Import or its superclasses. If any name lacks them, the descriptor constructor
 * throws, the stack trace is printed and null is returned, which makes the introspector fall back
 * to plain reflection.
 */
package org.evsavex.framework;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ImportBeanInfo extends SimpleBeanInfo {
	

		@Override
		public PropertyDescriptor[] getPropertyDescriptors(){
			
			try{
				
				// Each name needs a getter (or an is-method for booleans) and a setter; for
				// example, "stopAfter" uses getStopAfter and setStopAfter.
				return new PropertyDescriptor[]{	new PropertyDescriptor("connectionPool",Import.class),
														new PropertyDescriptor("dataIterator",Import.class),
														new PropertyDescriptor("filter",Import.class),
													
														new PropertyDescriptor("externalProperties",Import.class),
														new PropertyDescriptor("waittime",Import.class),
														new PropertyDescriptor("lock",Import.class),
														new PropertyDescriptor("commitBatch",Import.class),
														new PropertyDescriptor("verbose",Import.class),
														new PropertyDescriptor("batchSize",Import.class),
														new PropertyDescriptor("properties",Import.class),
														new PropertyDescriptor("executionCondition",Import.class),
														new PropertyDescriptor("component",Import.class),
														new PropertyDescriptor("stopAfter",Import.class),
														new PropertyDescriptor("sqlTracing",Import.class)
				};
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
			
		}
}
