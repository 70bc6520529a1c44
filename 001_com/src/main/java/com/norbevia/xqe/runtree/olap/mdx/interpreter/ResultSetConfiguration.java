/*
 * Holds five result-set behaviour flags, of which only incrementalContextCells starts false and
 * the rest start true. The copy constructor copies all five. Each setter returns the previous
 * value so a caller can change a flag and restore it, e.g. boolean old =
 * config.setOrdinalsRequired(false); then later config.setOrdinalsRequired(old).
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

public class ResultSetConfiguration {
	private boolean incrementalContextCells = false;
	private boolean supportPipelineProcessing = true;
	private boolean supportRandomCellOrder = true;
	private boolean allowDuplicateCells = true;
	private boolean ordinalsRequired = true;
	
	public ResultSetConfiguration(){
		
	}
	
	/**
	 * Copies every flag from toClone; afterwards the two objects change independently.
	 */
	public ResultSetConfiguration(ResultSetConfiguration toClone){
		this.allowDuplicateCells = toClone.allowDuplicateCells;
		this.incrementalContextCells = toClone.incrementalContextCells;
		this.ordinalsRequired = toClone.ordinalsRequired;
		this.supportPipelineProcessing = toClone.supportPipelineProcessing;
		this.supportRandomCellOrder = toClone.supportRandomCellOrder;
		
	}
	
	public boolean isIncrementalContextCells() {
		return incrementalContextCells;
	}
	
	/**
	 * Returns the old value rather than this object, so setter calls cannot be chained.
	 */
	public boolean setIncrementalContextCells(boolean incrementalContextCells) {
		boolean tmp = this.incrementalContextCells;
		this.incrementalContextCells = incrementalContextCells;
		return tmp;
	}
	
	public boolean isSupportPipelineProcessing() {
		return supportPipelineProcessing;
	}
	
	public boolean setSupportPipelineProcessing(boolean supportPipelineProcessing) {
		boolean tmp = this.supportPipelineProcessing;
		this.supportPipelineProcessing = supportPipelineProcessing;
		return tmp;
	}
	
	public boolean isSupportRandomCellOrder() {
		return supportRandomCellOrder;
	}
	
	public boolean setSupportRandomCellOrder(boolean supportRandomCellOrder) {
		boolean tmp = this.supportRandomCellOrder;
		this.supportRandomCellOrder = supportRandomCellOrder;
		return tmp;
	}
	
	public boolean isAllowDuplicateCells() {
		return allowDuplicateCells;
	}
	
	public boolean setAllowDuplicateCells(boolean allowDuplicateCells) {
		boolean tmp = this.allowDuplicateCells;
		this.allowDuplicateCells = allowDuplicateCells;
		return tmp;
	}
	
	public boolean isOrdinalsRequired() {
		return ordinalsRequired;
	}
	
	public boolean setOrdinalsRequired(boolean ordinalsRequired) {
		boolean tmp = this.ordinalsRequired;
		this.ordinalsRequired = ordinalsRequired;
		return tmp;
	}
	
	
}
