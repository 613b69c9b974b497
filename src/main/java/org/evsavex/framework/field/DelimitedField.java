package org.evsavex.framework.field;

import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.adaptors.Delimited;

/**
 * A Delimited input field value is represented by specifying the order of the field.
 *
 * @setDelimiter Defaults to a comma
 * @order Defaults to one
 *
 */
public class DelimitedField extends Field
{
	@Mapping
	protected int order = 1;
	protected String delimiter = ",";
	
	/**
	 * The adaptor copies delimiter and order when it is built, which init does only if no adaptor
	 * was set, so later setter calls do not reach it.
	 */
	public DataAdaptor getDefaultDataNavigator(){
		Delimited delimited = new Delimited();
		delimited.setDelimiter(delimiter);
		delimited.setOrder(order);
		return delimited;
	}
	
	public String getDelimiter(){
		return delimiter; 
	}
	
	public int getOrder()
	{
		return	order;
	}
	
	public void init(){
		super.init();
	}
		
	public void setDelimiter(String delimiter){
		this.delimiter = delimiter;
	}
		
	public void setOrder(int order)
	{
		this.order = order;
	}
}
