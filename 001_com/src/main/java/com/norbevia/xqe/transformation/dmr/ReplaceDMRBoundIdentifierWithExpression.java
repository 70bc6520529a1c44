package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.data.types.BooleanType;
import com.norbevia.xqe.data.types.DateType;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.FloatType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.data.types.LongType;
import com.norbevia.xqe.data.types.NumericType;
import com.norbevia.xqe.data.types.SmallintType;
import com.norbevia.xqe.data.types.TimeType;
import com.norbevia.xqe.data.types.TimeWithTZType;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.data.types.TimestampWithTZType;
import com.norbevia.xqe.data.types.TinyintType;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.shell.ShellHierarchy;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;

/*
 * When the guard condition returns true
 * the apply() replaces the DMR level within the expression with a query item.
 */
public class ReplaceDMRBoundIdentifierWithExpression extends Transformation
{
	/**
	 * Property key used to read the expression of measures and properties from their metadata.
	 */
	private static final String STRING_EXPRESSION = "expression";
	
	public ReplaceDMRBoundIdentifierWithExpression() {
		mName = "Replaces a DMR level within an expression with a query item";
		mPassNumbers = new int[] {8};
		mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER};
	}
	
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// go back toward the root of the V5_Query in order to determine which type of key should be kept
		V5BoundToMetadata v5BoundId = (V5BoundToMetadata)node;
		// This call may extract wrapper parents of the node from the tree, so it has to run before
		// the node is exchanged.
		String roleType = resolveRoleType(v5BoundId);
		
		// try to convert the level into a query item or to a cast of its member caption.
		String expr = getModelIdentifierExpression(environment, v5BoundId, roleType);
		// A null expression means no query item matched the role, so the level falls back to the
		// root caption or root MUN key.
		if ( expr != null ){
			IXQEQueryNode tree = RQPUtilities.createV5ValueExpressionMetadata(expr, environment, null,
					DMRUtilities.getWrapped(v5BoundId.getMetadata()));
			MetadataContext.flagMetadataObjectIfRequired(v5BoundId.getMetadata(), tree);
			node.exchange(tree);
		}
		else {
			// no expression found: fall back to the root caption or root MUN key
			DMRUtilities.convertAllLevelToRootCaptionOrRootMUNKey(v5BoundId, environment, roleType);
		}
	}
	
	/**
	 * Deduce the role to retrieve from the context node.
	 * Defaults to the business key within a detail filter and to the member caption otherwise.
	 * @param v5BoundId
	 */
	public static String resolveRoleType(V5BoundToMetadata v5BoundId) {

		// go back toward the root of the V5_Query in order to determine which type of key should be kept
		String roleType = getRoleTypeFromContextAndExtractParents(v5BoundId);

		// With no role given by the context, a detail filter (101008) gets the business key and
		// any other place gets the member caption.
		if (roleType==null){
			if (v5BoundId.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER)!=null){
				roleType = RoleTypeEnum.BUSINESS_KEY.toV5Keyword();
			}
			else{
				roleType = RoleTypeEnum.MEMBER_CAPTION.toV5Keyword();
			}
		}
		return roleType;
	}
	
	/**
	 * Wrapper of getModelIdentifierExpression for code where no cast is to be injected 
	 */
	public static String getModelIdentifierExpression(PlanningEnvironment environment, V5BoundToMetadata v5BoundId, String roleType) {
		// This overload passes false so no varchar cast is added.
		return getModelIdentifierExpression(environment, v5BoundId, roleType, false);
	}
	
	public static String getModelIdentifierExpression(PlanningEnvironment environment, V5BoundToMetadata v5BoundId, String roleType, boolean bDataTypeMatch) {
		IMetadata metadata = v5BoundId.getMetadata();
		return getModelIdentifierExpressionFromMetadata(environment, metadata, roleType, bDataTypeMatch);
	}
	
	/**
	 * Wrapper of getModelIdentifierExpressionFromMetadata for code where no cast is to be injected 
	 */
	public static String getModelIdentifierExpressionFromMetadata(PlanningEnvironment environment, IMetadata metadata, String roleType) {
		return getModelIdentifierExpressionFromMetadata(environment, metadata, roleType, false);
	}
	
	/**
	  Check on a metadata object whether an expression could be deduced. This is the case for measures, properties or query items. 
	  With levels the query item corresponding to the role type is searched.
      @param environment
      @param metadata
      @return  a valid sql fragment (<code>String</code>) if an identifier could be found otherwise <code>null</code>
	 */
	public static String getModelIdentifierExpressionFromMetadata(PlanningEnvironment environment, IMetadata metadata, String roleType, boolean bDataTypeMatch) {
		IQueryItem queryItem = null;
		String expr = null;
		
		if(metadata instanceof IQueryItem){
			// Query items carry their expression directly; measures and properties keep it under
			// the "expression" property.
			expr =((IQueryItem)metadata).getExpressionOrExternalName(); 
		}else if ((metadata instanceof IMeasure) || (metadata instanceof IProperty)){
			expr = (String)metadata.getProperty( STRING_EXPRESSION ); 
			// A measure wrapper without an expression falls back to its unique ID.
			if (expr==null && metadata instanceof MeasureWrapper){
				expr = ((MeasureWrapper)metadata).getUniqueID();
			}
		}
		else{
			// Any other metadata is treated as a level, and the query item with the requested role
			// is looked up on it.
			queryItem = DMRLevel.getQueryItemWithRole(metadata, roleType, true);
			if (queryItem!=null){
				expr = queryItem.getExpressionOrExternalName();
				// The cast is added only when the caller asks for matching data types and the role
				// is the member caption. A non text caption is then cast to varchar so it can be
				// compared with strings.
				if (bDataTypeMatch && RoleTypeEnum.MEMBER_CAPTION.toV5Keyword().equalsIgnoreCase(roleType)){
					IDataType dt = queryItem.getDataType();
					if (dt!=null && !dt.isTextType()){
						// cast required
						expr = "cast("+expr+" as varchar("+getTextSize(dt)+"))";
					}
				}
			}
		}
		
		if (expr!=null)
		{   // expressions are stored as model strings
			// Runs for every branch, so the measure unique ID fallback also goes through model
			// string extraction.
			expr = MetadataUtil.extractExpressionFromModelString(expr, environment);
		}
		
		return expr;
	}

	/**
	* Returns the size of a varchar that can contain any value of given datatype as String.
	* @return String representation of the calculated size.
	*/
	public static String getTextSize(IDataType dt)
	{
		// Stays -1 for any type not listed, giving "varchar(-1)" in the cast.
		int maxPrecision = -1;
		if (dt instanceof IntegerType)
			maxPrecision = 13;
		else if (dt instanceof LongType)
			maxPrecision = 22;
		else if (dt instanceof SmallintType)
			maxPrecision = 8;
		else if (dt instanceof TinyintType)
			maxPrecision = 6;
		else if (dt instanceof BooleanType)
			maxPrecision = 6;
		else if (dt instanceof DateType)
			maxPrecision = 12;
		else if (dt instanceof TimeType)
			maxPrecision = 21;
		else if (dt instanceof TimeWithTZType)
			maxPrecision = 27;
		else if (dt instanceof TimestampType)
			maxPrecision = 32;
		else if (dt instanceof TimestampWithTZType)
			maxPrecision = 38;
		else if (dt instanceof IntervalDayTimeType)
			maxPrecision = 31;
		else if (dt instanceof IntervalYearMonthType)
			maxPrecision = 15;
		else if (dt instanceof DecimalType)
		{
			DecimalType decimalTp = (DecimalType) dt; 
			// Precision plus room for sign, decimal point and extra characters; for example,
			// precision 10 gives a size of 14.
			maxPrecision = decimalTp.getPrecision() + 4;
		}
		else if (dt instanceof DoubleType || dt instanceof NumericType)
			maxPrecision = 18;
		else if (dt instanceof FloatType)
			maxPrecision = 10;
		return String.valueOf(maxPrecision);
	}	
	
	
	/**
	 * Besides returning the role, this mutates the tree: 201086, 201050 and 201098 wrappers above
	 * the identifier are extracted, and an optional 101003 node between them is skipped.
	 */
	public static String getRoleTypeFromContextAndExtractParents(V5BoundToMetadata v5BoundId) {
		String roleType = null;
		// go back toward the root of the V5_Query in order to determine which type of key should be kept
		IXQEQueryNode parentNode = v5BoundId.getParent();
		if (parentNode.getType() == V5NodeTypeEnum.DATAITEM){
			parentNode = parentNode.getParent();
		}
		if (parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN){
			parentNode.extract();
		}
		
		// Reads the parent again, since the first extraction may have changed what sits directly
		// above the identifier.
		parentNode = v5BoundId.getParent();
		if (parentNode.getType() == V5NodeTypeEnum.DATAITEM){
			parentNode = parentNode.getParent();
		}
		// A 201050 wrapper forces the member caption role.
		if (parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN){
			roleType = RoleTypeEnum.MEMBER_CAPTION.toV5Keyword();
			parentNode.extract();
		}
		// If a 201050 node was already extracted, this check still reads the type of that detached
		// node.
		if (parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN){ // first child holds the role name as a literal
			V5LiteralValue literalString = (V5LiteralValue)parentNode.getChild(0);
			// The role literal is read before the literal and its parent are removed.
			roleType =  literalString.getValue().getString(); 
			parentNode.getChild(0).extract();
			parentNode.extract();
		}
		return roleType;
	}

	/*
	 * test if the metadata object could be converted to a relational expression
	 */
	public static boolean isConvertibleToRelational (IMetadata metadata){
		if ((metadata instanceof IMeasure)||(metadata instanceof IProperty)){
			return true;
		}

		if (metadata instanceof ShellHierarchy){
			return false;
		}
		else{
			// A level is convertible when its member caption query item has an expression; a level
			// without that query item counts only if it is the all level.
			IQueryItem queryItem = DMRLevel.getQueryItemWithRole(metadata, RoleTypeEnum.MEMBER_CAPTION.toV5Keyword(), true);
			if (queryItem != null){
				return (queryItem.getExpressionOrExternalName()) != null;
			}
		}
		// use the uniquename for the alllevel
		return DMRUtilities.isAllLevel(metadata);
	}
	
	public static boolean isConvertibleToRelational (PlanningEnvironment environment, IMetadata metadata, String roleType){
		if (getModelIdentifierExpressionFromMetadata(environment, metadata, roleType) != null){
			return true;
		}
		
		return DMRUtilities.isAllLevel(metadata);
	}
	// guard condition
	/*
	 * TRUE IFF the node is inside a DMR query manageable by RQP,
	 * its metadata is DMR within the query context and it is convertible to a relational expression
	 */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
    	XQETrace trace = environment.getTrace();
    	
    	// Only identifiers under a 101004 or 101008 node are rewritten.
    	IXQEQueryNode v5node = node.getAncestorOfTypes(new int[] {V5NodeTypeEnum.EXPRESSION, V5NodeTypeEnum.DETAILFILTER});
    	if (v5node == null)
    	{
    		return false;
    	}
    	
    	// The cast assumes a 101006 query ancestor exists above that node.
    	V5Query query = (V5Query)v5node.getAncestorOfType(V5NodeTypeEnum.QUERY);
    	if (!query.isDMRtoRQP()){
    		traceNodeCondition(false, "Expression belongs to a  DMR query not manageable by RQP.", trace);
    		return false;
    	}
    	
		IMetadata metadata = ((V5BoundToMetadata)node).getMetadata();
		
		if (metadata != null && metadata.isDMR() && query.isDMRInQueryContext(metadata)){
			// The guard always tests the member caption role, so apply may still fall back when
			// the resolved role differs.
			if ( !isConvertibleToRelational(environment, metadata, RoleTypeEnum.MEMBER_CAPTION.toV5Keyword()) ){
	            traceNodeCondition(false, "Could not determine query item or query item expression for the node.", trace);
				return false;
			}
			traceNodeCondition(true, "Level will be replaced with a query item.", trace);
			return true;
		}
		
        traceNodeCondition(false, "Identifier is not a DMR expression.", trace);
		return false;
    }
}
