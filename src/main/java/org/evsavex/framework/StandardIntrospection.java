/*
 * Sets a named property on an object through JavaBeans introspection. setComponent hands the value
 * as it is to the property's write method. setValue converts the value's text with the
 * PropertyEditor for the property's type, or else falls back to a setXxx(Object) method. The
 * strict flag decides whether a name matching no property raises an error, and every failure is
 * rethrown unchecked.
 */
package org.evsavex.framework;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;

/**
 * CAn only update bean tyse properties 
 */
public class StandardIntrospection implements Introspection {

	/**
	 * Read once when the class loads; if reading the parameter fails, the flag stays false.
	 */
	private static boolean strict = false;
	
	static {
		try {
			if ("true".equals(Imex.getParam("imex.strict.parsing", "false")))strict = true;
		} catch (Exception e){}
	}

	public StandardIntrospection() {
		super();
	}

	
	/**
	 * only bean properties can be set
	 * @see org.evsavex.framework.Introspection#setComponent(java.lang.Object, java.lang.Object, java.lang.String)
	 */
	@Override
	public void setComponent(Object basic, Object value, String name) {
	   try {
		   BeanInfo info = Introspector.getBeanInfo(basic.getClass());
		   boolean done = false;
		   for (int i = 0 ; i < info.getPropertyDescriptors().length; i ++) {
			   // Matches bean property names exactly and case-sensitively, e.g. "firstName" for
			   // getFirstName/setFirstName.
			   if (info.getPropertyDescriptors()[i].getName().equals(name)) {
				   // A read-only property throws even when strict is off.
				   if (info.getPropertyDescriptors()[i].getWriteMethod() == null)
				      throw new Exception("Write Method not found for " + name + " on " + basic.getClass());
				   info.getPropertyDescriptors()[i].getWriteMethod().invoke(basic, new Object[]{value});
				   done = true;
				   break;
			   }
		   }
		   // An unknown name is ignored unless strict is on and the value is not null.
		   if (! done && value != null && strict) throw new Exception("Property " + name + " not found on:" + basic.getClass());
	   } catch (Throwable e){
		   throw sneakyThrow(e);
	   }
	}

	/**
	 * @see org.evsavex.framework.Introspection#setValue(java.lang.Object, java.lang.Object, java.lang.String)
	 */
	@Override
	public void setValue(Object basic, Object value, String name) {
	   try {
		   
		   BeanInfo info = Introspector.getBeanInfo(basic.getClass());
		   boolean done = false;
		   // A null value skips the loop, so nothing is set and no error is raised.
		   for (int i = 0 ; value != null && i < info.getPropertyDescriptors().length; i ++) {
			   if (info.getPropertyDescriptors()[i].getName().equals(name)) {
				   done = true;
				   // For an int property and value "42", the editor's setAsText followed by
				   // getValue yields 42 for the write method.
				   PropertyEditor editor = PropertyEditorManager.findEditor(info.getPropertyDescriptors()[i].getPropertyType());
				   if (editor == null) {
					  //try to find set method that accepts object
					  String ucname = name;
					  try {
					     ucname =  name.substring(0, 1).toUpperCase() + name.substring(1);
					     // For the name "name" this looks for setName(Object); if it fails, the
					     // exception below is thrown.
					     basic.getClass().getMethod("set" + ucname, new Class[]{Object.class}).invoke(basic, value);
					     break;
					  } catch (Exception er) {}
					  throw new Exception("Property Editor not found for " + ucname + " on " + basic.getClass());
				   } else {
				      // Text the editor cannot parse makes setAsText throw, and that error
				      // propagates.
				      editor.setAsText(value.toString());
				      if (info.getPropertyDescriptors()[i].getWriteMethod() == null)
					      throw new Exception("Write Method not found for " + name + " on " + basic.getClass());
				      info.getPropertyDescriptors()[i].getWriteMethod().invoke(basic, new Object[]{editor.getValue()});
				      break;
				   }
			   }
		   }
		   // done is set as soon as a name matches, so this fires only when no property matched.
		   if (! done && value != null && strict) throw new Exception("Property " + name + " not found on:" + basic.getClass());
	   } catch (Throwable e){
		   throw sneakyThrow(e);
	   }
	}

	/**
	 * rethrows any throwable, checked ones included, without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at run time, so a checked exception passes through unchanged; the
		// return type lets callers write "throw".
		throw (T) thrown;
	}

}
