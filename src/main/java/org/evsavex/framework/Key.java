package org.evsavex.framework;

/**
 * A key is a container of values which identifies a row in a table.
 * The idea is that in memory you should be able to make the difference between an object and its values.
 * 
 * <h1>Purpose</h1>
 * <p>
 * It allows to keep a flat structure in memory while being able to compare an object with another based on its values.
 * </p>
 */
public class Key {

	//it holds the value of a Key
	private StringBuffer value=new StringBuffer("");
	
	public Key(){
		
	}
	
	public Key(String value){
		this.value.append(value);
	}
	
	/**
	 * Values are appended with no separator, and a null appends "null".
	 */
	public void addValue(Object value){
		this.value.append(value);
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so hash-based collections still compare Keys
	 * by identity.
	 */
	public boolean equals(Key key){
		return value.toString().equals(key.value());
	}
	
	public String toString(){
		return value.toString();
	}
	
	public String value(){
		return value.toString();
	}
	
}
