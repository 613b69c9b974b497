package org.evsavex.framework.field;

import org.evsavex.framework.DataAdaptor;

/**
 * A Constant field always returns its constantValue and 
 * may be used for constant mapping into a target.
 */
public class Constant extends Field
{
	@Mapping
	private String constantValue = "";
    /**
     * Get the constantValue which is the constant value returned by the field
     */
	public String getConstantValue()
	{ 
		return constantValue; 
	}
	
	public DataAdaptor getDefaultDataNavigator(){
		return new DataAdaptor(){
			public Object get(Object in){
				// The input is ignored; every record gets the same value.
				return constantValue;
			}
		};
	}

    /**
     * Set the constantValue a string that this field will return.  
     */
	public void setConstantValue(String constantValue)
	{ 
		this.constantValue = constantValue; 
	}		
}
