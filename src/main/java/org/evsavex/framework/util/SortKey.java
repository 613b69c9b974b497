package org.evsavex.framework.util;

import java.io.Serializable;

/**
 * The SortKey class represents a sort key and its direction.
 */
public class SortKey implements Serializable
{

	/**
	 * name is used for Map keys and getters, and index for List elements. Each constructor sets
	 * only one of them.
	 */
	String name = "";
	int index = 0;
	// 1 = ascending, 2 = descending
	int direction = 1;

	/**
	 * Constructor
	 * @param name
	 * @param direction
	 */
	public SortKey(String name, String direction)
	{
		this.name = name;
		// Any value other than exactly "desc", including null or "DESC", keeps ascending order.
		if ("desc".equals(direction)) this.direction = 2;
	}

	/**
	 * Constructor
	 * @param index
	 * @param direction
	 */
	public SortKey(int index, String direction)
	{
		this.index = index;
		if ("desc".equals(direction)) this.direction = 2;
	}
	

}
