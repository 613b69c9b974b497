package org.evsavex.framework.util;

import java.util.List;
import java.util.Map;

/**
 * Every method works in place on a list of Map rows. A null list does nothing. A row that is not a
 * Map, or whose fields are missing or not Numbers, is skipped silently, and the other rows are
 * still processed.
 */
public class DataFunctions
{

	/**
	 * Add data list items
	 * @param list
	 * @param token1
	 * @param token2
	 * @param target
	 */
	static public void add(List list, String token1, String token2, String target)
	{
		int i = 0;
		while ((list != null) && (i < list.size()))
		{
			// Any exception on a row leaves that row unchanged. The target is always stored as a
			// Double, even when both inputs are Integers.
			try
			{
				((Map)list.get(i)).put(target, new Double(((Number)
					((Map)list.get(i)).get(token1)).doubleValue() +
					((Number)((Map)list.get(i)).get(token2)).doubleValue()));
			}
			catch (Exception e)
			{
			}
			i++;
		}
	}

	/**
	 * Cast data items
	 * @param list
	 * @param key
	 * @param objectClass
	 */
	static public void castNumberAs(List list, String key, Class objectClass)
	{
		int i = 0;
		while ((list != null) && (i < list.size()))
		{
			try
			{
				// Only Integer, Long and Double are handled; any other class leaves the value as
				// it is. Narrowing truncates, so 2.9 becomes 2 for Integer.
				if (objectClass.equals(Integer.class))
				{
					((Map)list.get(i)).put(key, new Integer(((Number)((Map)list.get(i)).get(key)).intValue()));
				}
				else if (objectClass.equals(Long.class))
				{
					((Map)list.get(i)).put(key, new Long(((Number)((Map)list.get(i)).get(key)).longValue()));
				}
				else if (objectClass.equals(Double.class))
				{
					((Map)list.get(i)).put(key, new Double(((Number)((Map)list.get(i)).get(key)).doubleValue()));
				}
			}
			catch (Exception e)
			{
			}
			i++;
		}
	}

	/**
	 * Diff data items
	 * @param list
	 * @param token1
	 * @param token2
	 * @param target
	 */
	static public void diff(List list, String token1, String token2, String target)
	{
		int i = 0;
		while ((list != null) && (i < list.size()))
		{
			try
			{
				((Map)list.get(i)).put(target, new Double(((Number)
					((Map)list.get(i)).get(token1)).doubleValue() -
					((Number)((Map)list.get(i)).get(token2)).doubleValue()));
			}
			catch (Exception e)
			{
			}
			i++;
		}
	}

	/**
	 * Divide data items
	 * @param list
	 * @param token1
	 * @param token2
	 * @param target
	 */
	static public void div(List list, String token1, String token2, String target)
	{
		int i = 0;
		while ((list != null) && (i < list.size()))
		{
			// Double division never throws on zero, so the target becomes Infinity or NaN. For
			// example, 1/0 gives Infinity and 0/0 gives NaN.
			try
			{
				( (Map) list.get(i)).put(target,new Double(( (Number)
					( (Map) list.get(i)).get(token1)).doubleValue() /
					( (Number) ( (Map) list.get(i)).get(token2)).doubleValue()));
			}
			catch (Exception e)
			{
			}
			i++;
		}
	}

	/**
	 * Multiply data items
	 * @param list
	 * @param token1
	 * @param token2
	 * @param target
	 */
	static public void multiply(List list, String token1, String token2, String target)
	{
		int i = 0;
		while ((list != null) && (i < list.size()))
		{
			try
			{
				((Map)list.get(i)).put(target,new Double(((Number)
					((Map)list.get(i)).get(token1)).doubleValue() *
					((Number)((Map)list.get(i)).get(token2)).doubleValue()));
			}
			catch (Exception e)
			{
			}
			i++;
		}

	}

	/**
	 * Round data items
	 * @param list
	 * @param key
	 * @param precision
	 */
	static public void round(List list, String key, double precision)
	{
		double temp;
		int i = 0;
		while ((list != null) && (i < list.size()))
		{
			try
			{
				// Precision is a multiplier, not a digit count. With 100, 3.14159 becomes 314.159,
				// rounds to 314 and is stored as 3.14. A precision of 0 stores NaN.
				temp = Math.round(((Number)((Map)list.get(i)).get(key)).doubleValue()*precision);
				((Map)list.get(i)).put(key, new Double(temp/precision));
			}
			catch (Exception e) {}
			i++;
		}
	}

	/**
	 * Calculate sum
	 * @param list
	 * @param key
	 * @return
	 */
	static public Number sum(List list, String key)
	{
		// Rows that fail are left out of the total. A null or empty list returns 0.0.
		double temp = 0;
		int i = 0;
		while ((list != null) && (i < list.size()))
		{
			try
			{
				temp = temp + ((Number)((Map)list.get(i)).get(key)).doubleValue();
			}
			catch (Exception e) {}
			i++;
		}
		return new Double(temp);
	}

}
