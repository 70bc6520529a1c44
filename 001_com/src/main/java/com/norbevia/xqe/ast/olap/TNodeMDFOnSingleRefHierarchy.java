package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;

/**
 * TNodeMDFOnSingleRefHierarchy nodes represent a measure's detail filter where 
 * the filter expression references a single hierarchy. The first child (child(0)) 
 * is a CogMDXIn. The optional second child (child(1)) is a set.
 */
public final class TNodeMDFOnSingleRefHierarchy extends TNodeAbstractDetailFilter {

    @Override
    public int getType() {
        return OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY;
    }

    @Override
    public boolean isOfCategory(int typeCategory) {
        if (typeCategory == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY) {
            return true;
        }
        
        return super.isOfCategory(typeCategory);
    }

    @Override
    public int getMinimumNumberChildren() {
        return 1;
    }

    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int i) {
        // Child 0 must be the CogMDXIn (1029), and the optional child 1 must be a set (1021).
        if (i == 0) {
            return new int[] {OLAPNodeTypeEnum.COGMDX_IN};
        }
        else if (i == 1) {
            return new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
        }
        else {
            return new int[0];
        }
    }
    
    /**
     * Method returns the detail filter hierarchy.
     * @return IHierarchy - the detail filter hierarchy
     */
    public IHierarchy getMDFHierarchy() {
        
        throwOnInvalidChildCategories();
        
        CogMDXIn mdfIn = (CogMDXIn) getChild(0);
        
        // The hierarchy is only read after normalization, when the IN's first child is its set.
        if (!mdfIn.isNormalized()) {
            throwInternalError("CogMDXIn has not been normalized.");
        }
        
        AbstractMDXSet mdfSet   = (AbstractMDXSet) mdfIn.getChild(0);
        MDXHierInfo hierInfo    = mdfSet.getHierarchyInfo();
        
        // This node requires exactly one projected hierarchy; zero or several hierarchies are an
        // internal error.
        if (hierInfo.getNumProjectedHierarchies() != 1) {
            mdfSet.throwInternalError("CogMDXIn does not reference one hierarchy.");
        }
        
        return hierInfo.getProjectedHierarchy(0);
    }
}
