package com.norbevia.xqe.metadata;

public interface IQueryItemFolder extends IFolder {
    /**
     * Relationship cardinalities of the folder: how many of the parent side there are and how many
     * of this folder.
     */
    public IRelationship.Cardinality getParentCardinality();
    public IRelationship.Cardinality getCardinality();
    public IQuerySubject getQuerySubject();
    /** 
     * Indicates if this folder is hidden or not.  Being hidden implies that this folder
     * should not be displayed in the UI, but is still available for query processing
     * 
     * @return true if this folder is a hidden attribute
     */    
    @Override
	public boolean isHidden();
}
