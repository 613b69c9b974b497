package org.evsavex.framework.field;

import java.util.Map;

import org.evsavex.framework.DataAdaptor;

/**
 * This field is only applicable to web applications which use imex. In this case this field
 * returns the value of the HTTP (post or get) Request parameter that is specified by the 
 * attribute parameterName.
 *
 */
public class HTTPRequestParameterField extends Field
{
	private String parameterName = null; // the name of the property in the request

	public DataAdaptor getDefaultDataNavigator(){
		return new DataAdaptor(){
			public Object get(Object in) {
				try{
					Map paramValues = (Map)in;
				   // Only the first value of a parameter sent several times is used.
				   return( ((String[])paramValues.get(parameterName))[0]);
				}catch(Exception e){ e.printStackTrace(); return null; }
			}
		};
	}

	public String getParameterName(){
		return( parameterName );
	}

	public void init(){
		super.init();
		// Checked after super.init, so the default adaptor already exists when this fails.
		if(parameterName==null) throw new RuntimeException("parameterName must be set for HTTPRequestParametersField.");
	}

	public void setParameterName(String property){
		parameterName = property; 
	}
}
