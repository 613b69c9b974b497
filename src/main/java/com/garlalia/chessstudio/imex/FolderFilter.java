/*
 * Filter component that accepts an object only when it is a FolderVO and rejects everything else,
 * null included; it keeps no context, so getContext returns null and init and setContext do
 * nothing.
 */
package com.garlalia.chessstudio.imex;

import com.garlalia.chessstudio.vo.FolderVO;

import org.evsavex.framework.Component;
import org.evsavex.framework.Filter;

public class FolderFilter implements Component, Filter {

	public Component getContext() {
		return null;
	}

	public void init() {
		
	}

	public void setContext(Component component) {
		
	}

	public boolean accept(Object object) {
		if (object instanceof FolderVO){
			return true;
		}else{
			return false;
		}
	}

}
