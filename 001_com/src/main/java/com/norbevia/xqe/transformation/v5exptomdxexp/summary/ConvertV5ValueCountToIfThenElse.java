package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXIsEmpty;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.MDXNumericIIF;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.MDXValue;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.summary.ValidateV5ValueSummaryFunction;

/**
 * 
 * <br>Transformation name: ConvertV5ValueCountToIfThenElse
 *
 * <br>Purpose: Convert the V5 Value Summary Function (count) when having a numeric value expression as single argument to an if-then-else.
 * 
 * Transformation categories:
 *   <ul>
 *   <li>V5 Expression Tree
 *   </ul>
 */
public final class ConvertV5ValueCountToIfThenElse extends Transformation
{
	public ConvertV5ValueCountToIfThenElse()
	{
		mName = "Convert the V5 Value Summary Function (count) when having a numeric value expression as single argument to an if-then-else.";
		mPassNumbers = new int[]{3};
		mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN};
	}
	
	/**
	 * Do the transformation.
	 * The transformation converts 
     * <br>    v5ValueCount(a:numExpr, 'count')
     * <br> into
     * <br>    mdxNumericIIF
     * <br>    |-- mdxIsEmpty(op1)
     * <br>    |-- mdxNumConstant(0)
     * <br>    |-- mdxNumConstant(1)
	 * 
	 * @param   node
	 *          Node on which to operate.
	 * @param   env
	 *          PlanningEnvironment to use.
	 */
	@Override public void apply( IXQEQueryNode node, PlanningEnvironment env )
	{
		XQENodeFactory xqeNodeFactory = env.getNodeFactory();
		
        // detach the value expression of the count
        AbstractMDXValueExpression valueExpr = (AbstractMDXValueExpression)node.getChild( 0 ).detach();
        
        // This builds mdxIsEmpty(valueEpxr)
        MDXIsEmpty isEmptyExpr = MDXBuilder.buildMDXIsEmptyExpr( xqeNodeFactory, valueExpr );
        
        // build the one and zero literals
        MDXNumericConstant nc0 = MDXBuilder.buildMDXNumericConstant( xqeNodeFactory, 1 );
        MDXNumericConstant nc1 = MDXBuilder.buildMDXNumericConstant( xqeNodeFactory, 0 );
        
        // This builds the MDXIIF numeric node.
        MDXNumericIIF ifThenElse = MDXBuilder.buildMDXNumericIIFExpr(xqeNodeFactory, isEmptyExpr, nc1, nc0);
        
        // Now replace the count node with the if then else.
        node.exchange( ifThenElse );		
	}
	
	/**
	 *<br>This function determines if a count summary is requested on a measure that the provider can rollup itself
	 * 
	 * @param v5ValueSummaryFunction
	 *          The count summary function to check
	 * @return true If count is requested on support measure
	 */
	public static boolean isValidCountMeasure(V5ValueSummaryFunction v5ValueSummaryFunction)
	{
		int v5SummaryType = v5ValueSummaryFunction.getSubType();
		//only drill on count summary, and count non empty summary
		if ((v5SummaryType != V5AggregateFunctionSubtype.SUBTYPE_COUNT)
				&& !(v5SummaryType == V5AggregateFunctionSubtype.SUBTYPE_COUNTALL))
		{
			return false;
		}

		//check if expression under value summary is just a combination of summarizable measures (in which case
		//sum is always produced, which we must not convert to count drill even though we have count summary).
		Boolean useCollapsedMeasure = v5ValueSummaryFunction.getBooleanPropertyValue("ChildV5ValueSummaryFunctionCollapsed");
		// Reference comparison with Boolean.TRUE avoids unboxing a null. A null or freshly
		// allocated true value does not match here.
		if (useCollapsedMeasure == Boolean.TRUE) //avoid auto unboxing
		{
			return false;
			
		}

		IXQEQueryNode childNode = v5ValueSummaryFunction.getChild(0);
		MDXSummaryFunctionTypeEnum mdxSummaryType = MDXSummaryFunctionTypeEnum.
			convertV5SummaryFunctionTypeToMDXSummaryFunctionType(v5SummaryType);

		//figure out whether the measure (or simple expression that only references the measure) 
		//is valid to have a count summary.
		if (childNode.getType() == OLAPNodeTypeEnum.MDX_VALUE
				&& ((MDXValue) childNode).containsOnlyMeasure())	
		{
			// Only a value whose grandchild is a member of type 1067 is looked up as a metadata
			// measure. Any other shape is converted locally.
			if (childNode.getChild(0).getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER)
			{
				// Find the underlying metadata measure
				IMeasure measure = (IMeasure)((BaseMember)childNode.getChild(0).getChild(0)).getMember();
				if (ValidateV5ValueSummaryFunction.isSummaryTypeValidForMeasure(v5SummaryType, mdxSummaryType, measure))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	

	/**
      * Validate the v5ValueSummaryFunction node before the transformation
      * 
     * @param   node
     *          Node on which to operate.
     * @param   env
     *          PlanningEnvironment to use.
     * @return  true if this node is suitable for transformation.
     */
    @Override public boolean passesNodeCondition( IXQEQueryNode node, 
                                                  PlanningEnvironment env )
	{	 
	    XQETrace trace = env.getTrace();
		if( node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY ) == null )
		{
	          traceQueryCondition( false, "The target V5ValueSummaryFunction node is not a descendant of an MDXQuery node.", trace );

			return false;
		}
	    
		// When the V5ValueSummaryFunction is under a detail filter that is pushed to the provider,
		// skip the conversion of count to IIF which is only applicable for local processing.
		CogMDXDetailFilter mdxDetailFilter = (CogMDXDetailFilter)node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
		// Filters pushed to relational planning keep the count unchanged, because the IIF form
		// only applies to local processing.
		if ((mdxDetailFilter != null) && mdxDetailFilter.pushDetailFilterToRelationalProvider())
		{
			traceNodeCondition(false, "Not applicable to detail filter expression pushed to relational planning.",env.getTrace());
			return false;
		}
		
		// Exactly one child is required, and it must be an MDX value expression (category 1061). A
		// count with a FOR clause has two children and is handled by
		// ConvertV5ValueCountFunctionToMDXCount.
		if( ( node.getNumberChildren() == 1)  &&
			( node.getChild( 0 ).isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION ) ) )
		{
			switch( ((V5ValueSummaryFunction) node).getSubType() ) 
			{
             case V5AggregateFunctionSubtype.SUBTYPE_COUNTALL:
             case V5AggregateFunctionSubtype.SUBTYPE_COUNT:
            	//Check if count summary is applicable to push to the provider
            	if (isValidCountMeasure((V5ValueSummaryFunction) node))
            	{
            		// A count the provider can roll up for this measure is kept as a count rather
            		// than being replaced by the IIF.
            		traceNodeCondition(false, "Count summary function is valid to push to the provider based on measure.", trace );
            		return false;
            	}
				// OK, this count needs to be replaced.
                  traceNodeCondition(true, "The target V5ValueSummaryFunction node is a count.", trace );

				return true;
				
			default:
                  traceNodeCondition(false, "The target V5ValueSummaryFunction node is not a count.", trace );

				return false;
			}
		}
          traceNodeCondition(false, "The target V5ValueSummaryFunction node has more than one argument or it's child is not an MDX value expression.", trace );

		return false;
	}
}
