/*
 * Measures heap use around repeated garbage collection and estimates an object's size by building
 * many instances and dividing the change in used memory. The before and after readings are shared
 * static fields, so setMemUsedBefore must run before setMemUsedAfter for getMemUsedDifference to
 * mean anything. Results are logged only when system statistics are enabled.
 */
package com.zalnenex.mdx.util;

import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.executors.QueryCommon;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.lang.reflect.Constructor;

public class MemStats {
	
	private static final int NUMBER_OF_TIMES_TO_TRY_GC = 10;
	private static long memUsedBefore = 0;
	private static long memUsedAfter = 0;
	private static Runtime runtime = Runtime.getRuntime();
	private static final int NUMBER_OF_OBJECT_ALLOCATIONS = 60001;
	
	public static void runGC() {
		// Up to ten rounds of up to ten collection attempts each, so at most 100 gc calls.
		for (int i = 0; i < NUMBER_OF_TIMES_TO_TRY_GC; i++) {
			runGarbageCollection();
		}
	}
	
	private static void runGarbageCollection() {
		long initialMemory = getUsedMemory();
		
		for (int i = 0; i < NUMBER_OF_TIMES_TO_TRY_GC; i++) {
			runtime.runFinalization();
			runtime.gc();
			Thread.currentThread();
			Thread.yield();
			
			// A round stops early once used memory falls below its starting value.
			if (initialMemory > getUsedMemory()) {
				break;
			}
		}
	}

	private static long getUsedMemory() {
		// Used memory is the allocated heap minus its free part.
		return runtime.totalMemory() - runtime.freeMemory();
	}
	
	public static long setMemUsedBefore() {
		runGC();
		memUsedBefore = getUsedMemory();
		return memUsedBefore;
	}
	
	public static long setMemUsedAfter() {
		runGC();
		memUsedAfter = getUsedMemory();
		return memUsedAfter;
	}
	
	public static long getMemUsedDifference() {
		return memUsedAfter - memUsedBefore;
	}

	/**
	 * Returns -1 when the public constructor cannot be found or any construction throws; the size
	 * is logged in both cases.
	 */
	public static int sizeObject(Class clazz, Class[] constructorParameterTypes, Object[] constructorParameters) {
		
		Constructor constructor = null;
		Object[] objects = null;
		int approximateObjectSize = -1;
	
		runGC();
		long startingUsedMemory = getUsedMemory();
		
		objects = new Object[NUMBER_OF_OBJECT_ALLOCATIONS];
		
	 	try {
			constructor = clazz.getConstructor(constructorParameterTypes);
			setMemUsedBefore();
			Object object = null;
			for (int i = 0; i < NUMBER_OF_OBJECT_ALLOCATIONS; i++) {				
				object = constructor.newInstance(constructorParameters);
				// The first instance is dropped and the baseline is measured again, so costs of
				// the first construction are left out of the count.
				if (i > 0) {
					objects[i] = object;
				} else {
					object = null;
					setMemUsedBefore();
				}
			}
			setMemUsedAfter();
			// For example a rise of 960016 bytes gives 960016 / 60001 = 16 per object.
			approximateObjectSize = Math.round(getMemUsedDifference() / (float)NUMBER_OF_OBJECT_ALLOCATIONS);
			logObjectSize(clazz, approximateObjectSize);
		} catch(Exception exception) {
			approximateObjectSize = -1;
			logObjectSize(clazz, approximateObjectSize);
		} finally {
			// The array is allocated before the try, so this loop always has something to clear
			// before the final collection.
			for (int i = 0; i < NUMBER_OF_OBJECT_ALLOCATIONS; i++) {
				objects[i] = null;
			}
			objects = null;
			runGC();
		}
	 			
		return approximateObjectSize;
	}
	
	private static void logObjectSize(Class clazz, int approximateObjectSize) {
		if (systemStatsEnabled()) {
			Common.getInstance().getLog().printASCII(94, "size_object_" + clazz);
			Common.getInstance().getLog().printASCII(105, approximateObjectSize);
		}
	}
	
	public static boolean systemStatsEnabled() {
		return Common.getInstance().getQuery().isSystemStatsEnabled();
	}
}
