/*
 * Represents a field identifier in the SQL tree, holding its data type, context, source, column
 * and virtual column numbers, nullability and uniqueness in the node's property map. A node with
 * children is a field reference into a complex value: child 0 is another SQLFid, and the chain
 * ends at a leaf that has no children. getSourceNo, getColumnNo, setVirtualColumnNo and incidence
 * walk this chain and act on the leaf, so a nested reference reports the source and column of its
 * root field. The node also answers planning queries by adding itself to projectable-expression
 * and field-identifier lists, and it decides vectorization from its data type.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.INodeCondition;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;

import java.util.BitSet;
import java.util.List;

public class SQLFid extends SQLIdentifier 
{
    /**
     * This capability specifies whether field references which correspond to
     * complex data types are supported in the select list.
     */
    private static final String SUPPORTS_FIELDS_OF_COMPLEX_TYPE_IN_SELECT_LIST = "supports.fieldsOfComplexTypeInSelectList";

	public static final String PROP_OBJECT_DATATYPE = "dataType";
	public static final String PROP_INTEGER_CONTEXTNO = "contextNo";
	public static final String PROP_INTEGER_SOURCENO = "sourceNo";
	public static final String PROP_INTEGER_COLUMNNO = "columnNo";
    public static final String PROP_INTEGER_VCOLUMNNO = "vColumnNo";
	public static final String PROP_BOOLEAN_ISNULLABLE = "isNullable";
	public static final String PROP_BOOLEAN_ISUNIQUE = "isUnique";
	
	
	public SQLFid()
	{
	}

    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities)
    {
    	visitor.visit(this, capabilities);
    }

	public IDataType getDataType()
	{
		return (IDataType)getPropertyValue(PROP_OBJECT_DATATYPE);
	}

	public void setDataType(IDataType dataType)
	{
		setPropertyValue(PROP_OBJECT_DATATYPE, dataType);
	}

	public IDataType getBaseDataType()
	{
		return getDataType().getBaseDataType();
	}

	public int getContextNo()
	{
		// The context number must have been set beforehand; the cast and unboxing give no default
		// for an absent value.
		return ((Integer)getPropertyValue(PROP_INTEGER_CONTEXTNO)).intValue();
	}

	public void setContextNo(int contextNo)
	{
		setPropertyValue(PROP_INTEGER_CONTEXTNO, contextNo);
	}

	public void setSourceNo(int sourceNo)
	{
		setPropertyValue(PROP_INTEGER_SOURCENO, sourceNo);
	}

	public int getSourceNo()
	{
        // Follows child 0 down to the leaf, so for a reference a.b the source number stored on a
        // is returned; that leaf must have its source number set.
        SQLFid currentFid = this;
        while(currentFid.isFieldRef()){
            currentFid = (SQLFid) currentFid.getChild(0);
        }
		return ((Integer)currentFid.getPropertyValue(PROP_INTEGER_SOURCENO)).intValue();
	}

	public void setColumnNo(int columnNo) {
		setPropertyValue(PROP_INTEGER_COLUMNNO, columnNo);
	}

	public void setVirtualColumnNo(int columnNo) {
        // The value is written to the leaf of a reference chain, not to this node, while
        // getVirtualColumnNo reads the property of whichever node it is called on.
        SQLFid currentFid = this;
        while(currentFid.isFieldRef()){
            currentFid = (SQLFid) currentFid.getChild(0);
        }       
        currentFid.setPropertyValue(PROP_INTEGER_VCOLUMNNO, columnNo);
	}

	public int getColumnNo() {
		SQLFid currentFid = this;
		while(currentFid.isFieldRef()){
			currentFid = (SQLFid) currentFid.getChild(0);
		}
		Integer columnNo = (Integer)currentFid.getPropertyValue(PROP_INTEGER_COLUMNNO);
		// -1 stands for a column number that was never assigned.
		if (columnNo != null) {
			return columnNo.intValue();
		} else {
			return -1;
		}
	}
	
    public int getVirtualColumnNo() {      
        Integer columnNo = (Integer)getPropertyValue(PROP_INTEGER_VCOLUMNNO);
        if (columnNo != null) {
            return columnNo.intValue();
        } else {
            return -1;
        }
    }

	public boolean isNullable() {
		Object isNullable = getPropertyValue(PROP_BOOLEAN_ISNULLABLE);
		// An unset flag means nullable, while an unset uniqueness flag in isUnique means not
		// unique.
		if(null == isNullable) {
			return true;
		} else {
			return ((Boolean)isNullable).booleanValue();
		}
	}

	public void setIsNullable(boolean isNullable) {
		setPropertyValue(PROP_BOOLEAN_ISNULLABLE, isNullable);
	}

	public boolean isUnique() {
		Object isUnique = getPropertyValue(PROP_BOOLEAN_ISUNIQUE);
		if(null == isUnique) {
			return false;
		} else {
			return ((Boolean)isUnique).booleanValue();
		}
	}

	public void setIsUnique(boolean isUnique) {
		setPropertyValue(PROP_BOOLEAN_ISUNIQUE, isUnique);
	}

	public int getType()
	{
		return SQLNodeTypeEnum.SQLFID;
	}
    
    public boolean isProjectable() {
        return true; 
    }
    
    /**
     * Returns false when this field reference is a query column of a project
     * node and the data source does not support fields of complex types in
     * the select list.
     */
    @Override
    protected boolean isSupportedImpl(IDataSource dataSource, List<String> ul) {
        IDataSourceCapabilities capabilities = dataSource.getCapabilities();
        // Only a reference chain used directly as a select-list item, that is inside a value list
        // whose parent is a project node, depends on the capability. Every other placement, and
        // every plain field, is supported.
        if (isFieldRef()) {
            IXQEQueryNode parent = getParent();
            if ((parent.getType() == SQLNodeTypeEnum.SQLVALUELIST) && 
                    (parent.getParent().getType() == SQLNodeTypeEnum.SQLPROJECT)) {
                if (capabilities
                        .getBooleanValue(
                                SUPPORTS_FIELDS_OF_COMPLEX_TYPE_IN_SELECT_LIST)) {
                    return true;
                } else {
                    return false;
                }

            }
        }
        return true;
    }
    
    @Override
    public boolean isSupported( IDataSource dataSource, SQLJoin.SubType jType, int sourceNo)
    {
        // The join type and source number are not consulted, so a field identifier is accepted in
        // any join placement.
        return true;
    }
     
    @Override
    public int isValidPlannedQuery() {
        return -1;      
    }
   
    public void getProjectableExpressions( IDataSourceCapabilities capabilities, List<SQLQueryNode> exprNodeList)
    {
        exprNodeList.add(this);
    }

	protected void getProjectableExpressions( IDataSourceCapabilities capabilities, List<IXQEQueryNode> exprNodeList, 
			IXQEQueryNode anchorNode, int sourceNo) {
		// Only fields whose root source matches sourceNo are collected, because getSourceNo
		// follows the reference chain first.
		if ( sourceNo == this.getSourceNo() )
			exprNodeList.add(this);
	}
	
    protected void getFieldIdentifiers(List<SQLFid> fidList)
    {
        fidList.add(this);
    }

    protected void getFieldIdentifiers(List<SQLFid> fidList, IXQEQueryNode anchorNode, BitSet mask) {
               // The bit tested is the root source number, so a nested reference is kept when its
               // base field's source is set in mask.
               if (mask.get(this.getSourceNo())) fidList.add( this);
    }

	/**
	 * Adds this SQLFid to fidList.
	 */
	protected void getFieldIdentifiers(List<SQLFid> fidList, int[] anchorTypes) {
		fidList.add( this);
	}

	/**
	 * Adds this SQLFid to fidList.
	 */
	protected void getFieldIdentifiers(List<SQLFid> fidList, INodeCondition anchorCondition) {
			fidList.add( this);
	}

	/**
	 * Compares two SQLFid expressions using the virtual column number.
	 * The structure of the children expressions are compared as well. 
	 */
	public boolean isSameExpression( IXQEQueryNode node, boolean compareCalcDefiniton)
	{
        if( this == node ){
            return true;
        }
       
        if( !( node instanceof SQLFid )){
            return false;
        }
        
        SQLFid fidNode = (SQLFid) node;
        
        // A difference in child count means one side is a nested reference that the other lacks,
        // so the two cannot match.
        if( getNumberChildren() != fidNode.getNumberChildren()){
            return false;
        }
        
        for( int i = 0; i < getNumberChildren(); i++) {
            // Children are compared pairwise and recursively, so every level of a reference chain
            // must match.
            if( !getChild( i).isSameExpression( fidNode.getChild( i), compareCalcDefiniton)){
                return false;
            }
        }
        
        // The final test uses each node's own virtual column number; two nodes where it was never
        // set both give -1 and compare equal.
        return  (getVirtualColumnNo() == fidNode.getVirtualColumnNo()); 
	 } 

    public BitMask incidence(BitMask mask) {
        SQLFid currentFid = this;
        while (currentFid.isFieldRef()) {
            currentFid = (SQLFid) currentFid.getChild(0);
        }
        // Marks the root field's source in the caller's mask and returns that same mask, so the
        // caller can keep accumulating into it.
        mask.set(currentFid.getSourceNo());
        return mask;
    }

	public boolean isFieldRef(){ 
		// Having any child at all makes this node a reference into a complex field.
		return getNumberChildren() > 0;
	}
		
	public String getJSONPathExpression(){
		// Starts from this node's name and prepends each deeper name while walking down child 0. A
		// node c whose child is b, whose own child is a, gives "a.b.c" and then "$.a.b.c"; a plain
		// field x gives "$.x".
		StringBuilder b = new StringBuilder(this.getName());
		if (this.isFieldRef()){
			SQLFid child = this;
			do{
				child = (SQLFid)child.getChild(0);
				b.insert(0, ".").insert(0, child.getName());
			}
			while (child.getNumberChildren() > 0);
		}
		b.insert(0, "$.");
		return b.toString();
	}



	/**
   * Add the node itself if this is not a fieldRef (i.e., this is a simple FID) or the data source
   * supports fields of complex types in the select list; otherwise descend the tree to fetch the
   * terminal leaf of the tree, which is a 'SQLFid' node.
   * @param node
   * @param capabilities
   * @param exprNodeList
   */
  protected void addNodeToList(IXQEQueryNode node,
        IDataSourceCapabilities capabilities,
        List<IXQEQueryNode> exprNodeList) {
      SQLFid fidToAdd = this;
      if (this.isFieldRef() && !capabilities.getBooleanValue(SUPPORTS_FIELDS_OF_COMPLEX_TYPE_IN_SELECT_LIST)) {
          while (fidToAdd.isFieldRef()) {
              fidToAdd = (SQLFid) fidToAdd.getChild(0);
          }
      }
      exprNodeList.add(fidToAdd);
  }

    @Override
    public boolean isVectorizable(List<String> ul) {
        IDataType dType = getDataType();
        
        // Large objects and variant, binary and array types rule out vectorization; any other type
        // is accepted.
        boolean result = !(dType.isBlob() || dType.isClob() ||
            dType.getCCLTypeCode() == DataTypeCode.CCLDTYPEVARIANT ||
            dType.getCCLTypeCode() == DataTypeCode.CCLDTYPEBINARY ||   
            dType.getCCLTypeCode() == DataTypeCode.CCLDTYPEARRAY);
        
        if (!result) {
            this.addUnsupportedReasonForVQE(ul, "Unsupported data type: " + dType.getTypeName());
        }
        return result;
    }
}
