package com.ibm.norbevia.tm1;

/** 
* Calculation Type Enumeration.
*
* 
*/
public enum CalculationType
{
    /**
     * Constant order gives the ordinals.
     */
    Simple, Consolidated, Calculated
}
