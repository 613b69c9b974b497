package org.evsavex.framework.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>QuickSort</code> class is an implementation of the ubiquitous
 * Quicksort algorithm by C.A.R. Hoare.
 * <p>
 * Modified to make it run for any type of lists, even with support for more
 * than one key. Note that it's capable of handling a list of maps, a list of
 * lists, and a list of objects (compared through their getter methods).
 *
 * @see List
 */
public class QuickSort
{

	/**
	 * Set per sort() call and read by every check().
	 */
	private SortKey[] keys = null;
	private int direction = 1;
	private Log logger = LogFactory.getLog("imex.util.quicksort");
	// 0 = objects, 1 = lists, 2 = maps
	private int containerType = 0;

	/**
	 * Check two list items
	 * @param a
	 * @param b
	 * @return
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	private boolean check(Object a, Object b)
	throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		// Returns true only when a must come strictly before b. Keys are tried in order and the
		// first unequal key decides. Direction 1 is ascending and anything else is descending.
		// Full ties return false.
		int eq = 0;
		for (int x=0; x < keys.length; x++)
		{
			eq = compare(getBeanValue(a, keys[x].name), getBeanValue(b, keys[x].name));
			if (keys[x].direction == 1)
			{
				if (eq < 0)
				{
					return true;
				}
				else if (eq > 0)
				{
					return false;
				}
			}
			else
			{
				if (eq > 0)
				{
					return true;
				}
				else if (eq < 0)
				{
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Check two list items
	 * @param a 
	 * @param b
	 * @return
	 */
	private boolean check(List a, List b)
	{
		int eq = 0;
		for (int x=0; x < keys.length; x++)
		{
			eq = compare(a.get(keys[x].index), b.get(keys[x].index));
			if (keys[x].direction == 1)
			{
				if (eq < 0)
				{
					return true;
				}
				else if (eq > 0)
				{
					return false;
				}
			}
			else
			{
				if (eq > 0)
				{
					return true;
				}
				else if (eq < 0)
				{
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Check two map items
	 * @param a
	 * @param b
	 * @return
	 */
	private boolean check(Map a, Map b)
	{
		int eq = 0;
		for (int x=0; x < keys.length; x++)
		{
			eq = compare(a.get(keys[x].name), b.get(keys[x].name));
			if (keys[x].direction == 1)
			{
				if (eq < 0)
				{
					return true;
				}
				else if (eq > 0)
				{
					return false;
				}
			}
			else
			{
				if (eq > 0)
				{
					return true;
				}
				else if (eq < 0)
				{
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Compare two objects
	 * This method determines the type of object need to compare
	 * and calls the fitting comparison method.
	 * It also takes care for the null check.
	 * @param a
	 * @param b
	 * @return
	 */
	private int compare(Object a, Object b)
	{
		// Nulls come before non-null values in ascending order. The type is taken from a alone, so
		// a b of another class throws ClassCastException. Numbers are compared as doubles, so
		// Integer 2 equals Double 2.0. Unknown types compare as 0.
		if ((b == null) && (a == null))
		{
			return 0;
		}
		else if (b == null)
		{
			return 1;
		}
		else if (a == null)
		{
			return -1;
		}
		else if (a instanceof String)
		{
			return ( (String) a).compareTo((String) b);
		}
		else if (a instanceof Date)
		{
			return ( (Date) a).compareTo((Date) b);
		}
		else if (a instanceof Number)
		{
			if (( (Number) a).doubleValue() > ( (Number) b).doubleValue())
			{
				return 1;
			}
			else if (( (Number) a).doubleValue() < ( (Number) b).doubleValue())
			{
				return -1;
			}
			else
			{
				return 0;
			}
		}
		if (a instanceof Boolean)
		{
			if (((Boolean)a).booleanValue() == true && ((Boolean)b).booleanValue() == false)
			{
				return 1;
			}
			else if (((Boolean)a).booleanValue() == false && ((Boolean)b).booleanValue() == true)
			{
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Exchange two list items
	 * @param x
	 * @param a
	 * @param b
	 */
	private void exch(List x, int a, int b)
	{
		Object t = x.get(a);
		x.set(a, x.get(b));
		x.set(b, t);
	}

	/**
	 * Get the bean value
	 * @param bean
	 * @param property
	 * @return
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	private Object getBeanValue(Object bean, String property)
	throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		// A property named "name" calls getName(). Only public no-argument get methods are found;
		// "is" getters are not. An empty property name throws.
		Method m = bean.getClass().getMethod("get" + 
			property.substring(0,1).toUpperCase() + property.substring(1));
		return m.invoke(bean);
	}
	/**
	 * Partition when list items are instances of List
	 * @param list
	 * @param l
	 * @param r
	 * @return
	 */
	private int partitionL(List list, int l, int r)
	{
		// The pivot is the element at r. i stops at the first element not before the pivot, and
		// the i < r guard stops it at the pivot at the latest. j stops at the first element not
		// after the pivot.
		int i = l - 1, j = r;
		while (true)
		{
			while (i < r && check((List)list.get(++i), (List)list.get(r)))
			{
			}
			// --j runs before the j != l test, so j goes no lower than l and never reads outside
			// the range.
			while (check((List)list.get(r), (List)list.get(--j)) && j != l)
			{
			}
			if (i >= j)
			{
				break;
			}
			exch(list, i, j);
		}
		exch(list, i, r);
		return i;
	}

	/**
	 * Partition when list items are instances of Map
	 * @param list
	 * @param l
	 * @param r
	 * @return
	 */
	private int partitionM(List list, int l, int r)
	{
		int i = l - 1, j = r;
		while (true)
		{
			while (i < r && check( (Map) list.get(++i), (Map) list.get(r)))
			{
			}
			while (
				check(
					(Map) list.get(r), 
					(Map) list.get(--j)
				) && (j != l)
			)
			{
			}
			if (i >= j)
			{
				break;
			}
			exch(list, i, j);
		}
		exch(list, i, r);
		return i;
	}

	/**
	 * Partition when list items are instances of Object
	 * @param list
	 * @param l
	 * @param r
	 * @return
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	private int partitionO(List list, int l, int r)
	throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		int i = l - 1, j = r;
		while (true)
		{
			while (i < r && check(list.get(++i), list.get(r)))
			{
			}
			while (check(list.get(r), list.get(--j)) && j != l)
			{
			}
			if (i >= j)
			{
				break;
			}
			exch(list, i, j);
		}
		exch(list, i, r);
		return i;
	}

	/**
	 * Recursive quicksort
	 * @param list
	 * @param l 
	 * @param r
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	private void quicksort(List list, int l, int r)
	throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		// Recursion depth can reach the list length for unlucky splits. The shuffle makes this
		// unlikely for any fixed input order.
		if (r <= l)
		{
			return;
		}
		int i = 0;
		if (containerType == 2)
		{
			i = partitionM(list, l, r);
		}
		else if (containerType == 1)
		{
			i = partitionL(list, l, r);
		}
		else if (containerType == 0)
		{
			i = partitionO(list, l, r);
		}
		quicksort(list, l, i - 1);
		quicksort(list, i + 1, r);
	}

	/**
	 * Shuffle list
	 * Randomly permutes the list so that the pivot choice does not depend
	 * on the input order.
	 * @param list
	 */
	private void shuffle(List list)
	{
		int n = list.size();
		for (int i = 0; i < n; i++)
		{
			// Each position is swapped with a random index from i to n-1. Math.random() is below
			// 1, so the index never reaches n.
			exch(list,i,i + (int)(Math.random()*(n - i)));
		}
	}
	
	/**
	 * Sorts given list
	 * @param list
	 * @param keys
	 */
	public void sort(List list, SortKey[] keys)
	{
		if ((list == null) || (keys == null))
		{
			return; // Null check
		}
		if (list.size() == 0)
		{
			return; // Empty list
		}
		// The container type comes from the first element only, so every element must be of the
		// same kind. An element that is both a List and a Map is treated as a Map.
		this.containerType = 0;
		if (list.get(0) instanceof List)
		{
			this.containerType = 1;
		}
		if (list.get(0) instanceof Map)
		{
			this.containerType = 2;
		}
		long start = System.currentTimeMillis();
		this.keys = keys;
		// Shuffle
		shuffle(list);
		// Reflection or cast errors are only printed. The list is then left shuffled and partly
		// sorted, and the caller is not told.
		try 
		{
			quicksort(list, 0, list.size() - 1);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		long end = System.currentTimeMillis();
	}

}
