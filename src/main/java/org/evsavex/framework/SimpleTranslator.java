package org.evsavex.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * SimpleTranslator maps codes to messages by position
 */
public class SimpleTranslator implements Component, Translator {
	
	/**
	 * codes and messages are parallel lists: the i-th code maps to the i-th message, so both must
	 * be added in the same order.
	 */
	private List<String> codes = new ArrayList<>();

	private List<String> messages = new ArrayList<>();

	private String any = null;

	public SimpleTranslator() {
		super();
	}
	

	/**
	 * do nothing
	 * @see org.evsavex.framework.Translator#add(java.lang.Object, java.lang.Object)
	 */
	@Override
	public void add(Object key, Object name) {
	}

	/**
	 * add code
	 * @param string
	 */
	public void addCode(String string) {
	  codes.add(string);
	}

	/**
	 * add message
	 * @param string
	 */
	public void addMessage(String string) {
       messages.add(string);		
	}

	/**
	 * there is no context for simple translator, it has direct mapping 
	 */
	public Component getContext() {
		return null;
	}

	/**
	 * @return default value returned when no code matches
	 */
	public String getDefault() {
		return any;
	}

	/**
	 * @see org.evsavex.framework.Translator#getTranslatedValue(java.lang.Object)
	 */
	@Override
	public Object getTranslatedValue(Object value) {
		try {
			// Compares via toString, so the value 5 matches code "5"; the first match wins and
			// null never matches.
			for (int i = 0; i < codes.size(); i ++)
				if (value != null && codes.get(i).equals(value.toString())) return messages.get(i);
		} catch (Exception e){
			e.printStackTrace();
		}
		// Unmatched values yield the default if one is set, else the value itself.
		return  any != null ? any : value;
	}


	/**
	 * does nothing
	 * @see org.evsavex.framework.Component#init()
	 */
	@Override
	public void init() {
	}

	/**
	 * add code
	 * @param string
	 */
	public void setCode(String string) {
		codes.add(string);
	}

	/**
	 * DOES NOTHING 
	 * @see org.evsavex.framework.Component#setContext(org.evsavex.framework.Component)
	 */
	@Override
	public void setContext(Component component) {
	}

	/**
	 * set default value returned when no code matches
	 * @param string
	 */
	public void setDefault(String string) {
		any = string;
	}

	/**
	 * set code
	 * @param string
	 */
	public void setFrom(String string) {
		codes.add(string);
	}

	/**
	 * set message
	 * @param string
	 */
	public void setMessage(String string) {
		messages.add(string);
	}

	/**
	 * set message
	 * @param string
	 */
	public void setTo(String string) {
		messages.add(string);
	}

}
