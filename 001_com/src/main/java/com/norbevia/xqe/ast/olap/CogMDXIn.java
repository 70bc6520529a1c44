package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class represents the Boolean IN operator
 * 
 *
 */
public class CogMDXIn extends AbstractMDXBooleanExpression
{
    /**
     * Name constants for expression reductions.
     */
	protected final static String ERR_MSG_INVALID_COGMDX_IN_EXPRESSION = "Invalid CogMDXIn expression.";
	protected static final String NODE_CUSTOM_PROPERTY_NORMALIZED = "normalized";
	private final static String DO_CORRELATE = "doCorrelate";

	/**
	 * Constructor.
	 */
	public CogMDXIn()
	{
	}
	
	/**
	 * @see IXQEQueryNode#getType()
	 */
	public int getType()
	{
		return OLAPNodeTypeEnum.COGMDX_IN;
	}

	public boolean isOfCategory(final int category)
	{
		if (category == OLAPNodeTypeEnum.COGMDX_IN)
		{
			return true;
		}
		else
		{
			return super.isOfCategory(category);
		}
	}	
	
	public void setNormalized()
	{
		setPropertyValue(NODE_CUSTOM_PROPERTY_NORMALIZED, Boolean.TRUE);
	}
	
	/*
	 * Has this been expanded into a detail or aggregate clause
	 */
	
	public boolean isNormalized()
	{
		// Compared by identity with Boolean.TRUE, so only a property stored as that constant
		// counts as normalized.
		if(this.getPropertyValue(NODE_CUSTOM_PROPERTY_NORMALIZED) == Boolean.TRUE)
			return true;
		else return false;
	}
	
    /** Records a hierarchy that the filter condition correlates on
     * 
     * @param aHierarchy
     */
	
	public void addCorrelatedHierarchy(IHierarchy aHierarchy)
	{
    	// Each call stores the list again; a null hierarchy still creates and stores an empty
    	// list. Duplicates are not filtered.
    	@SuppressWarnings("unchecked")
		List<IHierarchy> hierachyList = (List<IHierarchy>) this.getPropertyValue(DO_CORRELATE);

    	if (hierachyList == null)
		{
			hierachyList = new ArrayList<IHierarchy>();
		}
    	
		if (aHierarchy != null)
		{
			hierachyList.add(aHierarchy);
		}
		setPropertyValue(DO_CORRELATE, hierachyList);
	}
	
    /** Does this filter authoring condition need to correlate on this hierarchy
     * 
     * @param aHierarchy
     * @return
     */
	
	public boolean doCorrelate(IHierarchy aHierarchy)
	{		
		@SuppressWarnings("unchecked")
		List<IHierarchy> hierachyList = (List<IHierarchy>) this.getPropertyValue(DO_CORRELATE);
		// A missing or empty list means no hierarchy is correlated.
		if (hierachyList == null || hierachyList.isEmpty())
		{
			return false;
		}
		else
		{
			return hierachyList.contains(aHierarchy);
		}
	}
	
    /** Returns the hierarchies the filter condition correlates on
     * 
     * @return List<IHierarchy>
     */
	
	public List<IHierarchy> getCorrelatedHierarchies()
	{    	
		@SuppressWarnings("unchecked")
		List<IHierarchy> hierachyList = (List<IHierarchy>) this.getPropertyValue(DO_CORRELATE);
		// May be null when no hierarchy was ever added; the stored list itself is returned.
		return hierachyList;
	}
    
    /**
     * This node cannot be written as MDX.
     */
    public void writeFormattedText(final StringBuilder buffer)
    {
        /* NOT A MDX operation.
         */
        this.throwInternalError("CogMDXIn is not a valid MDX operator!");
    }

    /** Get the minimum number of children required for the binary operator.
     *  @return int
     */
	public int getMinimumNumberChildren()
	{
		return 2;
	}

   /** Get the required catgories of the children of this Boolean operator
	 */
	public int[] getRequiredCategoriesForChildAtIndex(final int index)
	{
		final int required[];

		if (index == 0 || index == 1 )
		{
			// Both operands must be sets (category 1021); any third child gets an empty category
			// list and fails validation.
			required = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
		}
		else
		{
			// don't allow anythings else!
			required = new int[0];
		}
		return required;
	}
	
    /***
     * Get the lowest referenced level. Once normalized, only the set on the
     * right-hand side is considered.
     */
    public ILevel getLowestReferencedLevel(final IHierarchy hier)
    {
    	if (!isNormalized())
        return super.getLowestReferencedLevel(hier);
    	
    	this.throwOnInvalidChildCategories();
    	
    	// After normalization the left operand is ignored and only child 1, the right-hand set,
    	// supplies the level.
    	final ILevel reflevel1 = ((AbstractMDXSet)this.getChild(1)).getLowestReferencedLevel(hier);
        return reflevel1;
    }

    /***
     * Get the highest referenced level. Once normalized, only the set on the
     * right-hand side is considered.
     */
    public ILevel getHighestReferencedLevel(final IHierarchy hier)
    {
    	if (!isNormalized()) 
    		return super.getHighestReferencedLevel(hier);
    	
     	this.throwOnInvalidChildCategories();

     	final ILevel reflevel1 = ((AbstractMDXSet)this.getChild(1)).getHighestReferencedLevel(hier);
        return reflevel1;
    }   
}
