/*
 * Yields one fixed placeholder object a set number of times, then null. initIterator ignores its
 * argument and only resets the counter, so the same Loop can be restarted.
 */
package org.evsavex.framework.iterators;

import org.evsavex.framework.BaseComponent;
import org.evsavex.framework.Component;
import org.evsavex.framework.DataIterator;

/**
 * DataIterator that loops for a predefined number of times.
 */
public class Loop extends BaseComponent implements DataIterator {

	private int loop = 1;
	private Object obj = new Object();
	private int currentIteration = 0;
	protected Component context = null;

	public Loop() {
	}

	public Component getContext() {
		return context;
	}

	public int getLoop() {
		return loop;
	}

	public void initIterator(Object obj){
		currentIteration = 0;
	}

	public Object next(){
		currentIteration++;
		// With loop 3, calls one to three return obj and the fourth returns null. A loop of 0 or
		// less returns null on the first call.
		if (currentIteration <= loop) return obj;
		return null;
	}

	public void setContext(Component parent) {
		context = parent;
	}

	public void setLoop(int loop) {
		this.loop = loop;
	}

}
