package org.evsavex.framework.field;

/**
 * A field whose value is not taken from 
 * the data passed to reset.
 */
public class ValueField extends Field {
	
	/**
	 * Does nothing. A ValueField is always ready to compute
	 * its value, no need to reset before.
	 */
	public void reset(Object d) {}
}
