/*
 * Holds one point as a pair of x and y double coordinates.
 */
package com.norbevia.xqe.runtree.olap.mdx.util.math;

public class DataPoint {

    protected double x;
    protected double y;
    
    public DataPoint(double theX, double theY) {
        x = theX;
        y = theY;
    }
}
