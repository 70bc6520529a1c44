/*
 * Returns the sign of a double or long as -1, 0 or 1; a double NaN gives -1.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

public class MathUtil {
    public static int sign(double v) {
    	if (v == 0.0)
    		return 0;
    	else if (v > 0.0)
    		return 1;
    	else
    		return -1;
    }
    public static int sign(long v) {
    	if (v == 0)
    		return 0;
    	else if (v > 0)
    		return 1;
    	else
    		return -1;
    }
}
