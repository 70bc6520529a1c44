package com.norbevia.xqe.runtree.olap.mdx.functions.set;

/**
 * Function : Mtd 
 * 
 * Syntax : Set Mtd([DateDimensionMember]); 
 *  DateDimensionMember : Member 
 *		Optional parameter. The default is the current member of the current
 *			time dimension. 
 * Returns: List of Dates
 * 
 * Returns a set of dates from the beginning of the month to the date specified by the DateDimensionMember parameter. 
 * This function has the same functionality as YTD() except it returns one month instead of one year.
 * If no DateDimensionMember parameter is defined, the current member in the date dimension is assumed. 
 * 
 * Method of execution : 
 * In the execute method, a function is constructed such that when the
 * function is executed for all tuples in the block, the output is in the form
 * (tuple1,tuple2,....., set) in a block
 * 
 * 
 */
public class Mtd extends Ytd  {

    static private final String MTD_FUNCTION_NAME = "Mtd";
    
    @Override
    public String getName(){
        return MTD_FUNCTION_NAME;
    }    
    
    @Override
    public String getLevelType() {
    	return "Month";
    }

        
}
