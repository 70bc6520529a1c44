/*
 * Collects twelve class objects into one public array for other code to read.
 */
package com.norbevia.xqe.function.set.regression;

public abstract class RegressionFunctions
{
	/**
	 * Class literals here load the listed classes but do not initialize them.
	 */
	public static final Class<?>[] CLASSES = {Corr.class, CovarPop.class, CovarSamp.class, RegrAvgX.class, RegrAvgY.class,
		RegrCount.class, RegrIntercept.class, RegrR2.class, RegrSlope.class, RegrSXX.class, RegrSXY.class, RegrSYY.class};
}
