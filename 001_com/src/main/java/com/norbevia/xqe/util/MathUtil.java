/*
 * Computes powers of ten for integer exponents. Exponents from -29 to 29 are answered from a fixed
 * table holding positive and negative powers, and exponents outside that range fall back to
 * Math.pow. The table and its bound must agree: row x holds 10^x and 10^-x, and pow10 indexes it
 * only while the exponent's magnitude is below MAX.
 */
package com.norbevia.xqe.util;

/** Simple utility class with mathematic functions.
 */
public class MathUtil {
    
    /**
     * The radix of the number system.
     */
    protected static final int TEN = 10;

    /**
     * Equals the number of rows in POWER_OF_TEN, so it is the first magnitude the table cannot
     * answer; changing one without the other would index past the table or skip valid rows.
     */
    private static final int MAX = 30;

    /**
     * The table of 10^x and 10^-x, 0<=x<MAX.
     * Example of usage:
     * double pow = POWER_OF_TEN[1][0]; // pow is 10.0.
     * double pow_1 = POWER_OF_TEN[1][1]; // pow_1 is 0.1.
     * double pow_2 = POWER_OF_TEN[6][1]; // pow_2 is 0.000001.
     */
    public static final double[][] POWER_OF_TEN =   {{1, 1}, 
                                                     {10, 0.1},
                                                     {100, 0.01},
                                                     {1000, 0.001},
                                                     {10000, 0.0001},
                                                     {100000, 0.00001},
                                                     {1000000, 0.000001},
                                                     {10000000, 0.0000001},
                                                     {100000000, 0.00000001},
                                                     {1000000000, 0.000000001},
                                                     {1E10, 1e-10},
                                                     {1E11, 1e-11},
                                                     {1E12, 1e-12},
                                                     {1E13, 1e-13},
                                                     {1E14, 1e-14},
                                                     {1E15, 1e-15},
                                                     {1E16, 1e-16},
                                                     {1E17, 1e-17},
                                                     {1E18, 1e-18},
                                                     {1E19, 1e-19},
                                                     {1E20, 1e-20},
                                                     {1E21, 1e-21},
                                                     {1E22, 1e-22},
                                                     {1E23, 1e-23},
                                                     {1E24, 1e-24},
                                                     {1E25, 1e-25},
                                                     {1E26, 1e-26},
                                                     {1E27, 1e-27},
                                                     {1E28, 1e-28},
                                                     {1E29, 1e-29}
    };


    /**
     * Calculates 10^power accepting negative values
     * @param power the exponent
     * @return 10 raised to the given power
     */
    public static double pow10(int power ){
        double result = 0;
        if(power>0){
            // From 30 upwards, e.g. pow10(35), there is no row, so Math.pow computes the value.
            if(power >= MAX){
                result = Math.pow( 10, power );
            } else{
                // Column 0 holds the positive power; pow10(6) reads row 6 and returns 1000000.0.
                result = POWER_OF_TEN[power][0];
            }
        } else{ // zero or less
            // Zero also lands in this branch and reads row 0, column 1, which is 1.
            if(power <= (-1)*MAX){
                result = Math.pow( 10, power );
            } else{
                // Negating the exponent picks the row and column 1 holds the reciprocal; pow10(-3)
                // reads row 3 and returns 0.001.
                result = POWER_OF_TEN[power*(-1)][1];
            }
        }
        return result;
    }
}
