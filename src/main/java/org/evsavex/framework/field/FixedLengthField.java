package org.evsavex.framework.field;

import org.evsavex.framework.DataAdaptor;
import org.evsavex.framework.adaptors.FixedLength;

/**
 * The value of this field is represented as a fixed length part of the inputstream. 
 * The attributes that specify the beginning position and length bound this. 
 */
public class FixedLengthField extends Field
{
	@Mapping
	protected int beginIndex = 1;
	
	public int getBeginIndex(){
		return beginIndex; 
	}
	
	/**
	 * Begin index and size are copied when the adaptor is built, which init does only if no
	 * adaptor was set, so later setter calls do not reach it.
	 */
	public DataAdaptor getDefaultDataNavigator(){
		FixedLength fixedLength = new FixedLength();
		fixedLength.setBeginIndex(beginIndex);
		fixedLength.setSize(size);
		return fixedLength;
	}
	
	public int getSize(){
		return size;
	}
	
	public void init(){
		super.init();
	}
	
	public void setBeginIndex(int beginIndex){
		this.beginIndex = beginIndex;
	}
	
	public void setSize(int size){
		this.size = size;
	}
}
