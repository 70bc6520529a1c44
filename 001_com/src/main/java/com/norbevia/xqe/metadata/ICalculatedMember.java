package com.norbevia.xqe.metadata;

/**
 * A member that also carries a solve order and a V5 expression.
 */
public interface ICalculatedMember extends IMember {
	
	/**
	 * Gets the solve order of the calculated member
	 * @return the order
	 */
	public int getSolverOrder();
	
	/**
	 * Gets the expression for the calculated member
	 * @return the expression String
	 */
	public String getV5Expression();

}
