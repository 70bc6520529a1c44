package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.powercube.ResetIsNoMemberPropOnMDXDefaultMemberWhenNotRequired;

import java.util.Iterator;

/**
 * Represents a DefaultMember or NoMember operator in the MDX Query Model.
 * This node represents the DEFAULTMEMBER or NOMEMBER operator and accompanying
 * function of the same name.
 */
public final class MDXDefaultMember extends AbstractMDXMember {

    /** Identifies this member is associated with a <code>noMember</code> operator */
    public final static String PROP_IS_NO_MEMBER = "isNoMember"; //$NON-NLS-1$
    
    /**
     * Construct an instance of MDXDefaultMember that represents a NOMEMBER.
     */
    public MDXDefaultMember() {
        // A node built with no arguments starts as NOMEMBER; call setPropertyIsNoMember(false) to
        // get a DEFAULTMEMBER.
        setPropertyIsNoMember(true);
    }
    
    /**
     * {@inheritDoc}
     */
    public int getType() {
        return OLAPNodeTypeEnum.MDX_DEFAULTMEMBER;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isOfCategory(int category) {
        if (category == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER) {
            return true;
        }
        return super.isOfCategory(category);
    }

    /**
     * {@inheritDoc}
     */
    public void writeFormattedText(StringBuilder buffer) {
        // With no child the output still begins with the dot, as in ".NOMEMBER".
        if (getNumberChildren() > 0) {
            getChild(0).writeFormattedText(buffer);
        }
        buffer.append("."); //$NON-NLS-1$
        if (getPropertyIsNoMember()) {
            buffer.append("NOMEMBER"); //$NON-NLS-1$
        }
        else {
            buffer.append("DEFAULTMEMBER"); //$NON-NLS-1$
        }
    }

    /**
     * {@inheritDoc}
     */
    public void dumpFormattedXMLQuery(XQETrace trace) {
        trace.beginElement("apply", -1); //$NON-NLS-1$
        if (getPropertyIsNoMember()) {
            trace.beginElement("noMember", -1); //$NON-NLS-1$
        }
        else {
            trace.beginElement("defaultMember", -1); //$NON-NLS-1$
        }
        // The operator element is closed before the child is written, so the child becomes a
        // sibling of the operator inside apply.
        trace.endElement(); // operator
        if (getNumberChildren() > 0) {
            getChild(0).dumpFormattedXMLQuery(trace);
        }
        trace.endElement(); // apply
    }

    /**
	 * {@inheritDoc}
     */
    public int getMinimumNumberChildren() {
    	return 1;
    }
    
    /**
     * {@inheritDoc}
     */
    public int[] getRequiredCategoriesForChildAtIndex(int index) {
        int[] categories = null;
        if (index == 0) {
            // Only index 0 takes a child, and it must be of category 1072; callers cast it to
            // AbstractMDXHierarchy.
            categories = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY};
        }
        else {
            categories = new int[0];
        }
        return categories;
    }

	/**
	 * {@inheritDoc}
	 */
    public MDXHierInfo getHierarchyInfo() {
        // Validating child categories first makes the cast of child 0 below fail with this check
        // rather than a ClassCastException.
        throwOnInvalidChildCategories();
        return ((AbstractMDXHierarchy)getChild(0)).getHierarchyInfo();
    }
    
    /**
	 * {@inheritDoc}
     */
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
		throwOnInvalidChildCategories();
	    MDXLevelInfo mdxLevelInfo = new MDXLevelInfo();
		MDXHierInfo hierInfo = ((AbstractMDXHierarchy)getChild(0)).getHierarchyInfo();
		IHierarchy projHierarchy = hierInfo.getProjectedHierarchy(0);
		if(hierarchy != null){
			// When a hierarchy is given and it is not the one projected by the child, the result
			// is empty level info rather than null.
			if(!projHierarchy.equals(hierarchy))
				return mdxLevelInfo;
		}
			
		MDXLevelInfo.LevelInfo levelInfo = null;
		// A static check on this node decides no-member status; it returns 0 when it reads the
		// node as a no-member, which need not match the isNoMember property.
		boolean isNoMemeber = ResetIsNoMemberPropOnMDXDefaultMemberWhenNotRequired.isNoMemberDefaultMember(this) == 0;
		ILevel level = projHierarchy.getLevel(0);
			
		if (isNoMemeber) {
		         // A no-member projects the hierarchy's first level as a special level only,
		         // marked as not carrying a real member.
		         levelInfo = mdxLevelInfo.new LevelInfo(level, false, false, true);//specialLevel param
		}else{
				// the default member may belong to a level other than the first one
				IMember defaultMember = getDefaultMember();
				if(defaultMember != null){
					level = defaultMember.getLevel();
				}
				// The level falls back to the hierarchy's first level when the hierarchy has no
				// default member.
				levelInfo = mdxLevelInfo.new LevelInfo(level, true, false, false);

		}
		
		mdxLevelInfo.addProjectedHierarchy(levelInfo);
	
		return mdxLevelInfo;
    }
   
    /**
     * {@inheritDoc}
     */
    public ILevel getLowestReferencedLevel(IHierarchy hierarchy) {
    	return getLevelInfo(hierarchy).getLowestProjectedLevel(hierarchy);

    }

    public ILevel getHighestReferencedLevel(IHierarchy hierarchy)
    {
    	return getLevelInfo(hierarchy).getHighestProjectedLevel(hierarchy);
    }

    /**
     * Sets the isNoMember property of this node which indicates whether this node is the result of NOMEMBER operator (true) or a DEFAULTMEMBER (false).
     * @param isNoMember The new value of the isNoMember property.
     */
    public void setPropertyIsNoMember(boolean isNoMember) {
        setPropertyValue(PROP_IS_NO_MEMBER, isNoMember);
    }
    
    /**
     * Returns the isNoMember property of this node.
     * @return The value of the isNoMember property, or false if it is not set.
     */
    public boolean getPropertyIsNoMember() {
        // An unset property reads as false, so a node whose property map lacks this key is treated
        // as DEFAULTMEMBER.
        Boolean val = (Boolean)getPropertyValue(PROP_IS_NO_MEMBER);
        if (val == null) {
        	return false;
        }
        else {
            return val.booleanValue();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean couldResolveToEmptyMember() {
        // Both operators always resolve to a member, so this node never contributes an empty
        // member.
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    public void copyContentTo(IXQENodeFactory nodeFactory, IXQEQueryNode node) {
        // Only properties are copied; the hierarchy child is not carried over by this method.
        Iterator<String> keys = getProperties().keySet().iterator();
        while(keys.hasNext()) {
            final String key = keys.next();
            final Object value = getPropertyValue(key);
            node.setPropertyValue(key, value);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public IHierarchy getHierarchy() {
        throwOnInvalidChildCategories();
        AbstractMDXHierarchy hiearchy = (AbstractMDXHierarchy)getChild(0);
        return hiearchy.getHierarchy();
    }
    
    /**
     * Returns the default member of the hierarchy this node applies to.
     * @return The default member of the child hierarchy.
     */
    public IMember getDefaultMember() {
        throwOnInvalidChildCategories();
        return getHierarchy().getDefaultMember();
    }
    
    /**
     * {@inheritDoc}
     */
    public MDXOOMInfo computeOOM(MDXOOMContext context) {
        final MDXLevelInfo lvlInfo = getLevelInfo();
        // A single known member can be claimed only when exactly one non-measure hierarchy
        // projects exactly one level, for example a DEFAULTMEMBER on one hierarchy; otherwise the
        // order of magnitude stays unknown.
        if (lvlInfo.getHierarchyInfo().getNumberOfNonMeasureHierarchiesProjected() == 1 && 
                lvlInfo.getNumProjectedLevels(lvlInfo.getHierarchyInfo().getProjectedHierarchy(0)) == 1) {
            return MDXOOMInfo.oneMemberFromLevel(lvlInfo.getProjectedLevels(lvlInfo.getHierarchyInfo().getProjectedHierarchy(0)).get(0));
        }
        return MDXOOMInfo.unkownOOM();
    }
}
