/*
 * Represents the within clause of an aggregate as a node whose subtype picks one of three forms:
 * set, detail or aggregate. The node reports itself as an OLAP construct. Its name comes from a
 * stored native name when one is present, and otherwise from the subtype. Setting the subtype
 * always discards the stored name.
 */
package com.norbevia.xqe.ast.v5Exp;

public class V5AggregateWithinClause extends V5SimpleNode
{
    public static final String NODE_TYPE_NAME = "V5AggregateWithinClause";
    
    public static final int SUBTYPE_WITHIN_SET = 0;
    public static final int SUBTYPE_WITHIN_DETAIL = 1;
    public static final int SUBTYPE_WITHIN_AGGREGATE = 2;
    
    public static final String SUBTYPE_WITHIN_SET_NAME = "within set";
    public static final String SUBTYPE_WITHIN_DETAIL_NAME = "within detail";
    public static final String SUBTYPE_WITHIN_AGGREGATE_NAME = "within aggregate";

    public static final String WITHIN_DETAIL_REF_DATA_ITEM_NAME = "refDataItemName";
    public static final String PROP_ERROR_CELL_UPDATE_DECO_APPLIED = "errorCellUpdateDecoApplied";
    public static final String EXPLICIT_DETAILPATHS = "detailPaths";
    
    @Override
    public boolean isOfCategory(int nodeCategory)
    {
        if (nodeCategory == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE) {
            return true;
        }
        else {
            return super.isOfCategory(nodeCategory);
        } 
    }
     
    @Override
    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE; 
    } 
    
    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }
    
    /**
     * Reads the inherited mSubtype field directly, giving one of the three SUBTYPE_WITHIN_
     * constants when the subtype was set to one of them.
     */
    public int getWithinClauseType()
    {
        return mSubtype;
    }

    @Override
    public String getNativeName() {
        String name = super.getNativeName();
        if (name != null)
        {
           return name;
        }
        return getSubTypeName();
    }

    @Override
    public void setSubType(int subtype) {
        super.setSubType(subtype);
        // V5AggregateFunction keeps the native name for UDF subtypes, but this method removes it
        // for every subtype, so after any change getNativeName reports the new subtype's name.
        this.removeProperty("nativeName");
    }

    private String getSubTypeName() {
        String name = null ;
        switch(getSubType())
        {
        
        case SUBTYPE_WITHIN_SET:
            name = SUBTYPE_WITHIN_SET_NAME ;
            break ;
            
        case SUBTYPE_WITHIN_DETAIL:
            name =  SUBTYPE_WITHIN_DETAIL_NAME ;
            break ;
        
        case SUBTYPE_WITHIN_AGGREGATE:
            name =  SUBTYPE_WITHIN_AGGREGATE_NAME ;
            break ;
            
        // Any other subtype leaves name null, so getNativeName then returns null, for example for
        // subtype 3.
        default:
            break ;
        }
        return name ;
    }

    @Override
    public boolean isOLAPConstruct()
    {
        return true;
    }
    
}
