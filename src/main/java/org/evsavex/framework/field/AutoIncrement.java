package org.evsavex.framework.field;

import org.evsavex.framework.DataAdaptor;

/**
 * An AutoIncrement field generates numbers in a sequence. 
 * The basic use case for this field is to generate unique numbers. 
 * 
 */
public class AutoIncrement extends Field
{

	/**
	 * Next value handed out; the first value is the seed, or 1 without one.
	 */
	private long inc = 1L;
    /**
     * Specify the initial value of the increment for this field.
     */
	private Long seed = null;

	public void addDefaultValidations(){}

	public DataAdaptor getDefaultDataNavigator(){
		return new DataAdaptor(){
			public Object get(Object obj){
				// Post-increment: with seed 5, calls return 5, 6, 7.
				return new Long(inc++);
			}
		};
	}

	public Long getSeed(){
		return seed;
	}

	public void init(){
		super.init();
		// init restarts the sequence, so a field initialised twice repeats its numbers.
		inc = seed!=null? seed.longValue() : 1L;
	}

	public void setSeed(Long seed){
	   this.seed = seed;
	   // A null seed leaves the current counter unchanged.
	   if (seed!=null) inc = seed.longValue();
	}
}
