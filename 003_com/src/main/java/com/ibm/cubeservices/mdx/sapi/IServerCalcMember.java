package com.ibm.cubeservices.mdx.sapi;

/**
 * A calculated member seen as a measure, so it can be listed and looked up alongside stored
 * measures.
 */
public interface IServerCalcMember extends IServerMeasure {
	/**
	 * The WITH spec will include all the parts of the
	 * calculated measure definition.
	 * 
	 * For example,
	 * 
	 *  WITH aCalcMember [Member Name] AS <expression> SOLVE_ORDER=3 FORMAT_STRING='#.00'
	 */
    String getCSWithSpec();
    
    /**
     * Solve order ranks this member against other calculations when they overlap in one cell.
     */
    int getSolveOrder();
    
    String getCSMemberExpression();
    
    String getCSExpression();
    
    boolean hasCSTupleValueExpression();
    
    int getCSAggrType();

}
