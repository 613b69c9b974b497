/*
 * Mirrors another field that Imex.getField locates by the name in field. Its value, type and SQL
 * type all come from that target on each call, and it adds no default validations.
 */
package org.evsavex.framework.field;

import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.Imex;

/**
 * The foreigfield is a view on a field defined in another record.
 */
public class ForeignField extends Field
{
	@Mapping
	protected String field = null;

	public void addDefaultValidations(){}

	public DataAdaptor getDefaultDataNavigator(){
		return new DataAdaptor(){
			public Object get(Object in){
				// The target is looked up during each reset, so it must already hold the current
				// value at that point.
				return Imex.getField(ForeignField.this, field ).getValue();
			}
		};
	}

	public String getField(){
		return field;
	}

    public int getSqlType(){
        return Imex.getField(this, field ).getSqlType();
	}

    public String getType(){
        return Imex.getField(this, field ).getType();
	}

	public void init(){
		super.init();
	}

	public void setField(String field){
		this.field = field;
	}		
}
