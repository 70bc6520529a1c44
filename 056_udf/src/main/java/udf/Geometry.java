package udf;

import java.awt.Point;

/**
 * This class implements UDF functions for manipulating geometric objects
 */
public class Geometry {

	/**
	 * This scalar function takes an X value and Y value and
	 * will return a Point object
	 * 
	 * Input: Number, Number
	 * Return: Point
	 * 
	 * @param x - Value passed into the UDF
	 * @param y - Value passed into the UDF
	 * @return - A point object constructed by using x and y values
	 */
	public static Point getPoint(Number x, Number y) {
		// intValue() truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2; a null x or y
		// throws NullPointerException.
		return new Point(x.intValue(), y.intValue());
	}
}
