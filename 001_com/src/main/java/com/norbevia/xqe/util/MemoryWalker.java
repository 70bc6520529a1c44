package com.norbevia.xqe.util;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.instrument.Instrumentation;
import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;

/**
 * The <code>MemoryWalker</code> uses java instrumentation
 *  to estimate the memory usage of selected objects.
 *
 */
public class MemoryWalker
{
	/**
	 * The java instrumentation instance is set when the java instrumentation procedure is called.
	 *  If this is null then the sizeof methods in this class will return 0.
	 */
	private static Instrumentation mInstrumentation;

	public static class MemoryStatistics
	{
		public int numObjects = 0;
		public long duration = 0;
		public int numSharedObjects = 0;
		public long totalSize = 0;
		public long objsize = 0;
		public long numNulls = 0;
		public long numSkip = 0;
		public long numSoft = 0;
		public long numWeak = 0;
		public long numPhantom = 0;
		public long numRQ = 0;

		public IdentityHashMap<Object, Object> skip = null;
		public Map<String, Integer> classCounter = null;
		public TreeSet<String> classesToSkip = null;
		public ArrayList<String> packagesToSkip = null;
		public Map<String, Integer> classSizes = null;
		public IdentityHashMap<Object, Object> visited = new IdentityHashMap<Object, Object>();

		/**
		 * Class statistics are collected only after this is called; until then classCounter stays
		 * null and classStatsAsString returns an empty string.
		 */
		public void enableCollectionOfClassStatistics()
		{
			classCounter = new HashMap<String, Integer>();
			classSizes = new HashMap<String, Integer>();
		}

		/**
		 * Matching is by identity, so only this exact instance is skipped, not objects equal to
		 * it.
		 */
		public void skip(Object obj)
		{
			if (skip == null)
				skip = new IdentityHashMap<Object, Object>();
			skip.put(obj, null);
		}

		public void skipClass(String cls)
		{
			if (classesToSkip == null)
				classesToSkip = new TreeSet<String>();
			classesToSkip.add(cls);
		}

		public void skipPackage(String pkg)
		{
			if (packagesToSkip == null)
				packagesToSkip = new ArrayList<String>();
			packagesToSkip.add(pkg);
		}

		public String summaryToString(boolean includeDuration)
		{
			DecimalFormat df = new DecimalFormat();
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setGroupingSeparator(',');
			df.setDecimalFormatSymbols(dfs);
			String ret = "size=" + df.format(objsize)
						 + " numObjects=" + df.format(numObjects)
						 + " totalsize=" + df.format(totalSize)
						 + " nn=" + df.format(numNulls)
						 + " shr=" + df.format(numSharedObjects)
						 + " nskip=" + df.format(numSkip)
						 + " nsoft=" + df.format(numSoft)
						 + " nweak=" + df.format(numWeak)
						 + " nphan=" + df.format(numPhantom)
						 + " nrefq=" + df.format(numRQ);
			if (includeDuration)
			{
				// duration is in nanoseconds; dividing by 1,000,000 gives whole milliseconds, so
				// 2,500,000 ns prints as milli=2.
				ret += " milli=" + df.format(duration / 1000000);
			}
			return ret;
		}

		public String summaryToString()
		{
			return this.summaryToString(false);
		}

		public void printStats(String msg)
		{
			System.out.println("MWS " + msg + " " + this.summaryToString(true));
		}

		/**
		 * With createNewFile false the header and rows are appended to any existing file, so
		 * repeated calls stack several sections in one file.
		 */
		public void writeClassStatsToCSVFile(String fileName, String headerLine, boolean createNewFile)
		{
			if (createNewFile)
			{
				File csvFile = new File(fileName);
				if (csvFile.exists())
					csvFile.delete();
			}
			try
			{
				FileOutputStream stream = new FileOutputStream(fileName, true);
				Writer writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
				writer.write(headerLine);
				writer.append("\n");
				// The column header is separated by semicolons while classStatsAsString separates
				// fields with commas.
				writer.append("num;size;className\n");
				writer.append(this.classStatsAsString());
				writer.close();
			}
			catch (IOException ex)
			{
				throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, ex);
			}
		}

		public String classStatsAsString()
		{
			StringBuilder sb = new StringBuilder();
			if (classCounter != null)
			{
				// Copying the keys into a TreeSet sorts the rows by class name so output order is
				// stable between runs.
				TreeSet<String> keys = new TreeSet<String>(classCounter.keySet());
				String cn;
				for (Iterator<String> it = keys.iterator(); it.hasNext(); )
				{
					cn = it.next();
					sb.append(String.valueOf(classCounter.get(cn)));
					sb.append(',');
					sb.append(String.valueOf(classSizes.get(cn)));
					sb.append(',');
					sb.append(cn);
					sb.append('\n');
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Calculate the memory used by the passed in object and all objects that
	 *  are referenced by that object.
	 * 
	 * @param obj The object for which the deep memory usage is being requested
	 * @param stats The statistics object to populate
	 */
	public static void deepSizeof(Object obj, MemoryStatistics stats)
	{
		if (mInstrumentation == null)
			return;
		// objsize is the shallow size of the root alone; totalSize accumulates the deep size
		// across the walk below.
		stats.objsize = mInstrumentation.getObjectSize(obj);
		// duration holds the start time in nanoseconds until the walk ends, then is replaced by
		// the elapsed time.
		stats.duration = System.nanoTime();
		Stack<Object> stack = new Stack<Object>();
		stack.push(obj);
		// An explicit stack instead of recursion so deep object graphs such as long linked lists
		// do not overflow the thread stack.
		do
		{
			// Repeated calls with the same stats object keep adding to totalSize and reuse the
			// visited map, so objects seen in an earlier call are not counted again.
			stats.totalSize += sizeofInternal(stack.pop(), stack, stats);
		}
		while (!stack.isEmpty());
		// numObjects is the size of the visited map, which also holds each distinct Soft, Weak,
		// Phantom reference and ReferenceQueue that was met, even though none of these add to
		// totalSize.
		stats.numObjects = stats.visited.size();
		stats.duration = System.nanoTime() - stats.duration;
	}

	/**
	 * Set up the java instrumentation for the memory walker.
	 * 
	 * @param agentArgs Not used
	 * @param instrumentation The instrumentation instance that provides access to java instrumentation
	 */
	public static void premain(String agentArgs, Instrumentation instrumentation)
	{
		// Called by the JVM when this class is given as a -javaagent; without that, sizeof and
		// deepSizeof report 0.
		mInstrumentation = instrumentation;
	}

	/**
	 * The memory used by the passed in object, excluding any child object references.
	 * 
	 * @param obj The object for which the memory usage is being requested
	 * @return The amount of memory used by the passed in object, excluding any child object references.
	 */
	public static long sizeof(Object obj)
	{
		if (mInstrumentation == null)
			return 0;
		return mInstrumentation.getObjectSize(obj);
	}

	/**
	 * Calculate the memory used by the passed in object and all objects that
	 *  are referenced by that object.
	 * 
	 * @param obj The object for which the deep memory usage is being requested
	 * @return The amount of memory used by the passed in object and all objects referenced.
	 */
	public static long deepSizeof(Object obj)
	{
		MemoryStatistics stats = new MemoryStatistics();
		MemoryWalker.deepSizeof(obj, stats);
		return stats.totalSize;
	}

	/**
	 * Calculate the memory statistics for the passed in object and all objects that
	 *  are referenced by that object.
	 * 
	 * @param obj The object for which the deep memory usage is being requested
	 * @return An object containing statistics for the deep memory usage request.
	 */
	public static MemoryStatistics deepStatistics(Object obj)
	{
		MemoryStatistics stats = new MemoryStatistics();
		MemoryWalker.deepSizeof(obj, stats);
		return stats;
	}

	/**
	 * Returns <code>true</code> if the passed in object is a shared enum, interned string, or cached boxed primitive.
	 *
	 * @param obj An object to check for a type which would not have to be counted since it would only be 1 instance.
	 * @return <code>true</code> if the passed in object is a shared enum, interned string, or cached boxed primitive.
	 */
	private static boolean isSharedFlyweight(Object obj)
	{
		if (obj instanceof Comparable)
		{
			if (obj instanceof Enum)
				return true;
			// A String counts as shared only when it is the interned instance, so "abc" literals
			// are skipped but new String("abc") is sized.
			if (obj instanceof String)
				return obj == new String((String) obj).intern();
			if (obj instanceof Boolean)
				return ((obj == Boolean.TRUE) || (obj == Boolean.FALSE));
			// valueOf returns the cached instance only inside the box cache range, so for example
			// Integer 100 from autoboxing is skipped while a separately allocated Integer 100000
			// is sized.
			if (obj instanceof Integer)
				return obj == Integer.valueOf(((Integer) obj).intValue());
			if (obj instanceof Short)
				return obj == Short.valueOf(((Short) obj).shortValue());
			if (obj instanceof Byte)
				return obj == Byte.valueOf(((Byte) obj).byteValue());
			if (obj instanceof Long)
				return obj == Long.valueOf(((Long) obj).longValue());
			if (obj instanceof Character)
				return obj == Character.valueOf(((Character) obj).charValue());
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if the passed in object is not counted in the deep memory usage request.
	 *
	 * @param obj The object for which the deep memory usage is being requested
	 * @param stats An object containing statistics for the deep memory usage request.
	 * @return <code>true</code> if the passed in object is not included in deep memory usage request.
	 */
	private static boolean skipObject(Object obj, MemoryStatistics stats)
	{
		if (obj == null)
		{
			stats.numNulls++;
			return true;
		}
		else
		if (stats.skip != null && stats.skip.containsKey(obj))
		{
			stats.numSkip++;
			return true;
		}
		else
		if (isSharedFlyweight(obj))
		{
			stats.numSharedObjects++;
			return true;
		}
		else
		{
			boolean skipReferences = true;    // should this check be made configurable?
			boolean countUniqueReferences = true;  // should this check be made configurable?
			if (skipReferences)
			{
				if (obj instanceof SoftReference)
				{
					if (countUniqueReferences)
					{
						// Both branches increment numSoft, so it counts every encounter of a soft
						// reference, not distinct ones; only the visited map records uniqueness.
						if (!stats.visited.containsKey(obj))
						{
							stats.visited.put(obj, null);
							stats.numSoft++;
						}
						else
						{
							stats.numSoft++;
						}
					}
					return true;
				}
				else
				if (obj instanceof WeakReference)
				{
					if (countUniqueReferences)
					{
						if (!stats.visited.containsKey(obj))
						{
							stats.visited.put(obj, null);
							stats.numWeak++;
						}
						else
						{
							stats.numWeak++;
						}
					}
					return true;
				}
				else
				if (obj instanceof PhantomReference)
				{
					if (countUniqueReferences)
					{
						if (!stats.visited.containsKey(obj))
						{
							stats.visited.put(obj, null);
							stats.numPhantom++;
						}
						else
						{
							stats.numPhantom++;
						}
					}
					return true;
				}
				else
				if (obj instanceof ReferenceQueue)
				{
					if (countUniqueReferences)
					{
						if (!stats.visited.containsKey(obj))
						{
							stats.visited.put(obj, null);
							stats.numRQ++;
						}
						else
						{
							stats.numRQ++;
						}
					}
					return true;
				}
				else
				if (stats.visited.containsKey(obj))
				{
					return true;
				}
			}
			else
			{
				if (stats.visited.containsKey(obj))
					return true;
			}
		}
		// Class and package filters run only after the visited check, so an object reached first
		// by some other path is sized even if its class is later filtered out.
		if (stats.classesToSkip != null || stats.packagesToSkip != null)
		{
			String className = obj.getClass().getName();
			if (stats.classesToSkip != null)
			{
				if (stats.classesToSkip.contains(className))
				{
					return true;
				}
			}
			if (stats.packagesToSkip != null)
			{
				for (String pkg : stats.packagesToSkip)
				{
					// Plain prefix match on the class name: "com.foo" also matches "com.foobar.X",
					// so include the trailing dot to limit the match to one package.
					if (className.startsWith(pkg))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * The internal method that uses java instrumentation to get the shallow memory usage of the passed in object.
	 *  This method also walks the tree of objects referenced by the passed in object pushing the unique referenced
	 *  object onto the stack for traversal later.
	 *
	 * @param obj The object for which the memory usage is being requested
	 * @param st The stack of objects still to be traversed
	 * @param stats An object containing statistics for the deep memory usage request.
	 * @return The shallow memory usage of the passed in object, or 0 if it is skipped.
	 */
	private static long sizeofInternal(Object obj, Stack<Object> st, MemoryStatistics stats)
	{
		// Returns before the object is marked visited, so a skipped object never enters the
		// visited map and is never sized.
		if (skipObject(obj, stats))
		{
			return 0;
		}
		else
		{
			// ok.. we are going to size this object
			Class<?> objClass = obj.getClass();
			if (objClass.isArray())
			{
				// push each element that has not been visited or skipped onto the stack
				if (!objClass.getComponentType().isPrimitive())
				{
					int length = Array.getLength(obj);
					Object obj2;
					for (int i = 0; i < length; i++)
					{
						obj2 = Array.get(obj, i);
						// The visited check comes first so an already counted child is not passed
						// to skipObject, which would bump the null, skip or reference counters
						// again.
						if (!(stats.visited.containsKey(obj2) || skipObject(obj2, stats)))
							st.add(obj2);
					}
				}
			}
			else
			{
				Field[] fields;
				Object obj2;
				// walk from the object's own class up through its superclasses
				while (objClass != null)
				{
					// walk the fields of the object adding non visited and non skipped objects to the stack
					fields = objClass.getDeclaredFields();
						for (Field field : fields)
					{
						// ignore primitive types and static class members
						if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive())
						{
							// Needed to read private and protected fields; without it field.get
							// throws IllegalAccessException for most fields.
							field.setAccessible(true);
							try
							{
								obj2 = field.get(obj);
								if (!(stats.visited.containsKey(obj2) || skipObject(obj2, stats)))
									st.add(obj2);
							}
							catch (IllegalAccessException ex)
							{
								throw new RuntimeException(ex);
							}
						}
					}
					objClass = objClass.getSuperclass();
				}
			}
		}
		// now we mark the object as visited because we are counting it..
		stats.visited.put(obj, null);    // it is now visited
		long mySize = sizeof(obj);
		if (stats.classCounter != null || stats.classSizes != null)
		{
			Class<?> objClass = obj.getClass();
			if (objClass != null)
			{
				String cn = objClass.getName();
				if (stats.classCounter != null)
				{
					Integer ii = stats.classCounter.get(cn);
					if (ii != null)
						stats.classCounter.put(cn, XQEIntegerPool.getInteger(ii.intValue() + 1));
					else
						stats.classCounter.put(cn, XQEIntegerPool.getInteger(1));
				}
				if (stats.classSizes != null)
				{
					Integer ii = stats.classSizes.get(cn);
					if (ii != null)
					{
						// The new total is computed as an int and autoboxed without the pool, and
						// the (int) cast truncates any object size above Integer.MAX_VALUE.
						stats.classSizes.put(cn, XQEIntegerPool.getInteger((int)mySize).intValue() + ii.intValue());
					}
					else
						stats.classSizes.put(cn, XQEIntegerPool.getInteger((int)mySize));
				}
			}
		}
		return mySize;
	}

	/**
	 * Get the java instrumentation instance that the memory walker class was initialised with.
	 * 
	 * @return the java instrumentation instance that the memory walker class was initialised with.
	 */
	public static Instrumentation getInstrumentation()
	{
		return MemoryWalker.mInstrumentation;
	}
}
