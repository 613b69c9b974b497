/*
 * Filter component that accepts an object only when it is a GameVO and rejects everything else,
 * null included; it keeps no context, so getContext returns null and init and setContext do
 * nothing.
 */
package com.garlalia.chessstudio.imex;

import com.garlalia.chessstudio.vo.GameVO;

import org.evsavex.framework.Component;
import org.evsavex.framework.Filter;

public class GameFilter implements Component, Filter {

	public Component getContext() {
		return null;
	}

	public void init() {
		
	}

	public void setContext(Component component) {
		
	}

	public boolean accept(Object object) {
		if (object instanceof GameVO){
			return true;
		}else{
			return false;
		}
	}

}
