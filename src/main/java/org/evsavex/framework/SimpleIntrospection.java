package org.evsavex.framework;

import java.lang.reflect.Method;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * SimpleIntrospection is a simple implemntation of Introspection
 * it add feature to set property whose name matches setXxx i.e. has prefix "set"
 * and optionally uppercase first letter of property name
 * 
 * in case of value is not null 
 * we try to parse value according to formatters
 * NumberFormat.int
 * NumberFormat.long
 * NumberFormat.double 
 * SimpleDateFormat
 * and Object value
 */
public class SimpleIntrospection implements Introspection {
	
	/**
	 * classes and formats are parallel: entry i of one pairs with entry i of the other, and this
	 * order is the order setValue tries types in.
	 */
	private static Class[] classes = new Class[] {int.class, 
		long.class,
		double.class,
		String.class,  //date as string we hope before setting property it will be converted to Date/Timestamp
		Date.class,
		java.lang.Integer.class,
		java.lang.Long.class,
		java.lang.Double.class};

	private static Format[] formats = new Format[]{NumberFormat.getInstance(), 
		NumberFormat.getInstance(),
		NumberFormat.getInstance(),
		null,  //format for string does not exist
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
		NumberFormat.getInstance(),
		NumberFormat.getInstance(),
		NumberFormat.getInstance()
	};
	
	
	/**
	 * setValue
	 * @see org.evsavex.framework.Introspection#setValue(java.lang.Object, java.lang.Object, java.lang.String)
	 */
	@Override
	public void setValue(Object basic, Object value, String name) {
		try {
			// name must be non-empty; only the first letter is uppercased, so "price" looks up
			// setPrice.
			String ucname =  name.substring(0, 1).toUpperCase() + name.substring(1);
			// A null value sets nothing and returns without error.
			if (value != null) {
		    	try {
		    		// The first type that both parses and has a matching setter wins; any failure
		    		// falls through to the next type. For example, "42" on a bean with only
		    		// setAmount(long) fails the int step, then succeeds as long.
		    		Object parsed = formats[0] !=  null ? formats[0].parseObject(value.toString()) : value;
		           basic.getClass().getMethod("set" + ucname, classes[0]).invoke(basic, ((Number) parsed).intValue());
		           return ; //int
		        } catch (Exception e) {
		           try {
		        	   Object parsed = formats[1] !=  null ? formats[1].parseObject(value.toString()) : value;
				       basic.getClass().getMethod("set" + ucname, classes[1]).invoke(basic, ((Number) parsed).longValue());
				       return ; //long
				   } catch (Exception e1) {
				      try {
				    	  Object parsed = formats[2] !=  null ? formats[2].parseObject(value.toString()) : value;
					      basic.getClass().getMethod("set" + ucname, classes[2]).invoke(basic, ((Number) parsed).doubleValue());
					      return ; //double
					  } catch (Exception e2) {
						 try {
							 // The String setter gets the original object, so a non-String value
							 // fails here and moves on.
							 basic.getClass().getMethod("set" + ucname, classes[3]).invoke(basic, value);
							 return ; //string
						 } catch (Exception e3){
							try {
					    	  // Dates must look like "2020-01-31 10:15:00" to parse with this
					    	  // pattern; a Date is passed as it is.
					    	  Object parsed = formats[4] !=  null && !(value instanceof Date) ? formats[4].parseObject(value.toString()) : value;
						      basic.getClass().getMethod("set" + ucname, classes[4]).invoke(basic, parsed);
						      return ; //java.util.Date
						    } catch (Exception e4) {
                              try {
	 						      Object parsed = formats[5] !=  null ? formats[5].parseObject(value.toString()) : value;
	 						      basic.getClass().getMethod("set" + ucname, classes[5]).invoke(basic, ((Number) parsed).intValue());
	 						      return ; //java.lang.Integer
	 						    } catch (Exception e5) {
                                  try {
		 						      Object parsed = formats[6] !=  null ? formats[6].parseObject(value.toString()) : value;
		 						      basic.getClass().getMethod("set" + ucname, classes[6]).invoke(basic, parsed);
		 						      return ; //java.lang.Long
		 						    } catch (Exception e6) {
                                      try {
			 						      Object parsed = formats[7] !=  null ? formats[7].parseObject(value.toString()) : value;
			 						      basic.getClass().getMethod("set" + ucname, classes[7]).invoke(basic, ((Number) parsed).doubleValue());
			 						      return ; //java.lang.Double
			 						    } catch (Exception e7) {
			 						       try {
			 						         // Last resort: a setter taking Object gets the raw
			 						         // value.
			 						         basic.getClass().getMethod("set" + ucname, new Class[]{Object.class}).invoke(basic, value);
			 						         return ; //Object
			 						        } catch (Exception e8) {}
			 						       // Reached only when no overload accepted the value.
			 						       throw new Exception("Property " + ucname + " not found on:" + basic.getClass());
			 						}
			 					}
			 				}
			 			}
			 		}
                }
             }
			} 
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}


	
	/**
	 * sets property of Object basic
	 * @see org.evsavex.framework.Introspection#setComponent(java.lang.Object, java.lang.Object, java.lang.String)
	 */
	@Override
	public void setComponent(Object basic, Object value, String name)  {
		try {
			String ucname =  name.substring(0, 1).toUpperCase() + name.substring(1);
			boolean done = false;
			// Takes the first public method named setX, whatever its parameter type; among
			// overloads, getMethods order decides which one that is.
			Method[] methods = basic.getClass().getMethods();
			for (int i = 0 ; i < methods.length ; i ++)
			   if (methods[i].getName().equals("set" + ucname)) {
				   methods[i].invoke(basic, new Object[]{value});
				   done = true;
				   break;
			   }
			// A null value with no matching setter is silently ignored.
			if (! done && value != null) throw new Exception("Property " + ucname + " not found on:" + basic.getClass());
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
	   }
	}

	/**
	 * rethrows any throwable, checked ones included, without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so checked exceptions pass
		// undeclared; the return type lets callers write "throw".
		throw (T) thrown;
	}

}
