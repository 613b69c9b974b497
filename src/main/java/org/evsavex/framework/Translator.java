package org.evsavex.framework;

/**
 * Translator component to convert any input value to internal
 * component code.
 */
public interface Translator  {
	
    /** 
     * add any object as value
     * @param key
     * @param name
     */
    public void add(Object key, Object name);
    
    /**
     * returns translated value for name
     * @param name
     */
    public Object getTranslatedValue(Object name);

}
