/*
 * Maps objects to string ids "1", "2" and so on, drawn from a static counter. Every access is
 * synchronized on the single instance, so ids stay unique across threads.
 */
package fr.zallavel.glips.core;

import java.util.HashMap;
import java.util.Map;

public class GlipsObjectsStore
{

	private static GlipsObjectsStore store = new GlipsObjectsStore();
	private static int counter = 0;
	private static Map aMap = new HashMap();

	private GlipsObjectsStore()
	{}

	public static String put(Object anObject)
	{
		String id;
		synchronized (store)
		{
			counter++;
			id = Integer.toString(counter);
			aMap.put(id, anObject);
		}
		return id;
	}

	public static Object get(String id)
	{
		synchronized (store)
		{
			return aMap.get(id);
		}
	}

	public static Object remove(String id)
	{
		synchronized (store)
		{
			return aMap.remove(id);
		}
	}
}
