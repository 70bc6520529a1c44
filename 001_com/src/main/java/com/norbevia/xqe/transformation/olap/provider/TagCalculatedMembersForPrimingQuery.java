package com.norbevia.xqe.transformation.olap.provider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXNamedSetDefinition;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashMap;
import java.util.Map;

/**
 *  Determine whether a calculation can be primed.
 *  Tag expressions as one of the categories.
 *  NOT_PRIMABLE - Cannot be primed.
 *  PRIME_WRONG_MEMBERS - Can be primed with data in order to provide the correct set of members.
 *  PRIME_WRONG_VALUES - Can be primed with data in order to provide correct data values (for some cases),
 *                       but cannot be primed to provide the correct set of members.
 *  PRIMABLE - Can be primed correctly.
 */
public final class TagCalculatedMembersForPrimingQuery extends
        Transformation {
    
	/**
	 * The numeric order of the categories matters: callers combine modes with min and "<" tests,
	 * so a lower value always means a weaker guarantee.
	 */
	private static final int NOT_PRIMABLE = 0;
	private static final int PRIME_WRONG_MEMBERS = 1;
	private static final int PRIME_WRONG_VALUES = 2;
	private static final int PRIMABLE = 3;
	private static final String PRIMING_TAG = "primingTag";
	private static final String NEW_LINE = "\n";
	
	private static final String NOT_PRIMABLE_STRING = "NOT_PRIMABLE";
	private static final String PRIME_WRONG_MEMBERS_STRING = "PRIME_WRONG_MEMBERS";
	private static final String PRIME_WRONG_VALUES_STRING = "PRIME_WRONG_VALUES";
	private static final String PRIMABLE_STRING = "PRIMABLE";
	
    /**
     * Defaults to ERROR, so logPrimingMode builds its text only when TRACE has been turned on.
     */
    private static XQELogger queryPrimeLogger = 
        XQELog.getLogger( 
            ServiceEnumeration.XQE, "XQE", "PrimingQuery", LogLevel.ERROR ); 
	
    public TagCalculatedMembersForPrimingQuery()
    { 
        
        mName = "Tag each calculated member with a priming mode.";
        mPassNumbers = new int[] { 53 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };
    }

    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
		// The cast holds because mTypes limits this transformation to the node type 1002.
		MDXQuery mdxQuery = (MDXQuery) node;
		// named set definitions
		IXQEQueryNode[] namedSets = mdxQuery.getDescendantsOfType( OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION, false );
		int numNamedSets = namedSets.length;
		// Named sets are tagged before any calculation, so a named set reference met in
		// getPrimingMode already finds its tag.
		for( int i = 0; i < numNamedSets; i++) {
			tagNamedSet( mdxQuery, namedSets[i] );
		}

        // calculated member definitions
        IXQEQueryNode[] calcDefs = mdxQuery.getDescendantsOfType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION, false );
		Map<String, Integer> calcToMembersMap = new HashMap<>();
    	for( int i = 0; i < calcDefs.length; i++) {
			// Only the first child of each definition is classified.
			int primingLevel = getPrimingMode( calcDefs[i].getChild(0) );
            // NOT_PRIMABLE (0) entries are left out, so a calculation missing from the map means
            // it is not primed.
            if ( primingLevel > 0) {
    			calcToMembersMap.put( ((MDXCalculatedMemberDefinition)calcDefs[i]).getUniqueName(), 
							      primingLevel );
			}
			logPrimingMode( mdxQuery, calcDefs[i], primingLevel );
    	}
		// Setting a non-null map is also what stops passesNodeCondition from running this pass
		// again on the same query.
		mdxQuery.setCalcToPrimingModeMap( calcToMembersMap );
		environment.setTreeHasBeenModified();
    }

	// Each named set is tagged with one of the priming categories: NOT_PRIMABLE or PRIMABLE.
	// Since named sets can have dependency amongst each other, tag them recursively.
	// Return the priming category of the given named set so that it can be used when tagging
	// other namedset's which refer to this named set.
	private int tagNamedSet( MDXQuery mdxQuery, IXQEQueryNode namedSet ) {

		// The tag acts as a memo, so a named set referenced from several places is classified only
		// once.
		if ( namedSet.getPropertyValue( PRIMING_TAG ) != null ) {
			// Already tagged.
			return ((Integer)namedSet.getPropertyValue( PRIMING_TAG )).intValue();
		}
		
		// A named set that refers to a calculated member is not primed.
		IXQEQueryNode[] childCalcs = namedSet.getDescendantsOfType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false );
		int namedSetPrimingType = NOT_PRIMABLE;
		// Any calculated member reference anywhere below the set makes it NOT_PRIMABLE at once,
		// and its referenced sets are then not tagged from here.
		if ( childCalcs.length > 0 ) {
			namedSet.setPropertyValue( PRIMING_TAG, namedSetPrimingType );
			return namedSetPrimingType;
		}
		
		// named set references
		IXQEQueryNode[] childNamedSets = namedSet.getDescendantsOfType( OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE, false );
		// Referenced definitions are tagged first, because getPrimingMode reads their tag and
		// unboxes it.
		for ( int i = 0; i < childNamedSets.length; i++ ) {
			tagNamedSet( mdxQuery, ((MDXNamedSetReference)childNamedSets[i]).getDefinition() );
		}

		// Named sets only ever get NOT_PRIMABLE or PRIMABLE; the two middle modes count as
		// NOT_PRIMABLE here.
		if ( getPrimingMode( namedSet ) == PRIMABLE ) {
			namedSetPrimingType = PRIMABLE;
		}
		namedSet.setPropertyValue( PRIMING_TAG, namedSetPrimingType );
		return namedSetPrimingType;
	}

	private int getPrimingMode( IXQEQueryNode node ) {
	
        // Each branch below handles a node type whose mode is not simply the lowest mode of its
        // children.
        if ( node.getType() == OLAPNodeTypeEnum.MDX_VALUE ) {
            // Tuples are primed only with wrong values.
			int tuplePrimingType = getPrimingMode( node.getChild(0) );
			if (tuplePrimingType < PRIME_WRONG_VALUES) {
				// If the tuple() contains any set that cannot be primed with wrong values,
				// tag as not primeable.
				return NOT_PRIMABLE;
			}
			else {
				// Since tuple of set and value becomes a single primeable member return prime wrong values
				return PRIME_WRONG_VALUES;
			}
        }	
        else if ( node.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE || node.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION ) {
			// These node types are never primed, whatever they contain.
			return NOT_PRIMABLE;
        }	
        else if ( node.getType() == OLAPNodeTypeEnum.MDX_NUMERIC_IIF ){
        	// Determine the priming mode of the condition. If it is not PRIMABLE we cannot prime
        	// correctly. This is because either the condition is not primeable or the condition
        	// was originally intended to prune members of the set.
        	// Otherwise the result is the lower priming mode of the two child expressions.
        	int conditionPrimingType = getPrimingMode( node.getChild(0) );
        	if (conditionPrimingType == NOT_PRIMABLE) {
				return NOT_PRIMABLE;
			}
			if (conditionPrimingType < PRIMABLE) {
				// If the condition does not prime all members, it means prime wrong members or wrong values.
				// Either way the semantics of the condition has been violated. This should be executed
				// since it prunes members.
				return NOT_PRIMABLE;
			}
			int firstChildPrimingType = getPrimingMode( node.getChild(1) );
			int secondChildPrimingType = getPrimingMode( node.getChild(2) );
			// Both branches must be primable; for example PRIMABLE and PRIME_WRONG_VALUES give
			// min(3, 2) = 2.
			return java.lang.Math.min( firstChildPrimingType, secondChildPrimingType );
        }
        else if ( node.getType() == OLAPNodeTypeEnum.MDX_FILTER ) {
			int setPrimingType = getPrimingMode( node.getChild(0) );
			// we cannot prime correctly if the expression on which the case is specified is not 
			// primeable or the case was originally intended to prune members of the set. If the condition does not 
			// prime all members, it means prime wrong members or wrong values. Either way the semantics of the condition
			// has been violated. This should be executed since it prunes members.
			if (setPrimingType < PRIMABLE) {
				return NOT_PRIMABLE;
			}
			// The condition is checked only after the set has already passed as PRIMABLE.
			int conditionPrimingType = getPrimingMode( node.getChild(1) );
			if (conditionPrimingType == NOT_PRIMABLE) {
				return NOT_PRIMABLE;
			}
			if (conditionPrimingType < PRIMABLE) {
				// If the condition does not prime all members, it means prime wrong members or wrong values.
				// Either way the semantics of the condition has been violated. This should be executed
				// since it prunes members.
				return NOT_PRIMABLE;
			}
			return PRIMABLE;
        }
		else if ( node.getType() == OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION ) {
			int setPrimingType = getPrimingMode( node.getChild(0) );
			// A set weaker than PRIME_WRONG_VALUES cannot be ordered at all.
			if ( setPrimingType < PRIME_WRONG_VALUES ) {
				return NOT_PRIMABLE;
			}
			// The sequence has to order both primeable and non-primeable members, so it is
			// PRIMABLE only when both the set and the value expression are PRIMABLE.
			if ( node.getNumberChildren() > 2 ) {
				int valuePrimingType = getPrimingMode( node.getChild(2) );
				if ( valuePrimingType == PRIMABLE && setPrimingType == PRIMABLE ) {
					return PRIMABLE;
				}
			}
			return NOT_PRIMABLE;
		}
 		else if ( node.getType() == OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE ) {
 			// The referenced set has been tagged before getPrimingMode is called.
			int namedSetPrimingType = ((Integer)((MDXNamedSetReference)node).getDefinition().getPropertyValue(PRIMING_TAG)).intValue();
			// This unboxes the tag without a null check, so it relies on tagNamedSet having run
			// first for the referenced definition.
			return namedSetPrimingType;
        }
        else if ( node.getType() == OLAPNodeTypeEnum.MDX_COUNT ){
        	// A count that excludes empty members is not primed.
        	if ( !((MDXCount)node).includeEmpty() ) {
        		return NOT_PRIMABLE;
        	}
			// Once empty members are included, any set at least PRIME_WRONG_VALUES gives a count
			// that is fully PRIMABLE.
			int setPrimingType = getPrimingMode( node.getChild(0) );
			if ( setPrimingType < PRIME_WRONG_VALUES ) {
				return NOT_PRIMABLE;
			}
			else {
				return PRIMABLE;
			}    
       }        
        
        // For all other nodes, the priming mode is the lowest
        // priming mode of the children.
        
        int minPrimingType = PRIMABLE;
        IXQEQueryNode[] children = node.getChildren();
        for ( int i = 0; i < children.length; i++ )
        {
        	int primingType = getPrimingMode( children[i] );
        	// Stops at the first NOT_PRIMABLE child, since nothing can raise the minimum again.
        	if (primingType == NOT_PRIMABLE) {
				return NOT_PRIMABLE;
			}
			else {
				if ( primingType < minPrimingType ) {
				minPrimingType = primingType;
				}
			}        
        }
        return minPrimingType;
    }
	
	private void logPrimingMode(MDXQuery mdxQuery, IXQEQueryNode node, int mode) {
		if (queryPrimeLogger.isOn( LogLevel.TRACE ) && mdxQuery != null) {
			StringBuilder buffer = new StringBuilder(NEW_LINE);
			buffer.append("QueryName: ");
			String queryName = mdxQuery.getRefQueryProperty();
			buffer.append(queryName);
			if (node != null) {
				if (node.getType() == OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION) {
					buffer.append(", Nameset Name: ");
					buffer.append(((MDXNamedSetDefinition)node).getUniqueName());
				}
				else if (node.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION) {
					buffer.append(", Calculation Name: ");
					buffer.append(((MDXCalculatedMemberDefinition)node).getUniqueName());
				}
				buffer.append(", Prime mode: ");
				switch (mode) {
					case NOT_PRIMABLE:
						buffer.append(NOT_PRIMABLE_STRING);
						break;
					case PRIME_WRONG_MEMBERS:
						buffer.append(PRIME_WRONG_MEMBERS_STRING);
						break;
					case PRIME_WRONG_VALUES:
						buffer.append(PRIME_WRONG_VALUES_STRING);
						break;
					case PRIMABLE:
						buffer.append(PRIMABLE_STRING);
						break;
					default:
						buffer.append(NOT_PRIMABLE_STRING);
						break;
				}
				buffer.append(NEW_LINE);
				buffer.append(NEW_LINE);
				buffer.append("Expression:");
				buffer.append(NEW_LINE);
				buffer.append(node.dumpToString());
			}
			else {
				// A null node means priming is turned off for this query, not that an expression
				// was classified.
				buffer.append(", PRIMING MODE NOT ENABLE");
			}
			queryPrimeLogger.log( LogLevel.TRACE, buffer.toString() );
        }
    }	

    private boolean primingEnabled( PlanningEnvironment environment, MDXQuery mdxQuery ) {
		//if use remote query processing then do not add priming query

        if ( !mdxQuery.getUseLocalQueryProcessing() ) {
        	return false;
        }

		if (!("execute".equals(environment.getRequestEnvironment().getOperationName()))) {
			traceNodeCondition( false, "Priming calculations is enable for mdx request only", environment.getTrace() );
			return false;
		}

		IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();
        if (capabilities == null) {
		  return false;
        }	

        // if the current cube supports mdx.suppression.beforeEvaluatingExpressions
        // then do not prime
        if ( capabilities.getBooleanValue
            (
				"mdx.suppression.beforeEvaluatingExpressions",
				Boolean.FALSE.booleanValue()
            )
        ) {
        	return false;
        }    	

        /**	Disable priming if planning subquery
        */

		if (capabilities.getBooleanValue(
            	"v5.planSubQueryForLocalOLAP",
                Boolean.FALSE.booleanValue()
            )
        ) {
			return false;
        }     	
    	
        /** primingEnabled property would turn priming on
        */
        if ( capabilities.getBooleanValue(
                "primingEnabled",
                Boolean.FALSE.booleanValue()
            ) 
        ) {
            return true;
        }        	
		boolean bPrimingQueryFromConfigFile = environment.getMultiRequestContext().
											fetchBooleanConfiguration( "queryPlanning.primingQuery[@enabled]", false );

        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // The advanced property falls back to the global config flag, so either one turns priming
        // on.
        boolean bPrimingAdvanceProperty = configuration.getBooleanProperty( "qsEnablePrimingQuery", bPrimingQueryFromConfigFile);
		
		String datasource = mdxQuery.getDataSourceType();

        if ( bPrimingAdvanceProperty ) {
           return true;	
        }
        // if not turned on via advanced property check config file
        if (bPrimingQueryFromConfigFile) {
            StringBuffer doPrimingEnable = new StringBuffer( "queryPlanning.primingQuery");
            doPrimingEnable.append(".");
            doPrimingEnable.append(datasource);
            doPrimingEnable.append("[@enabled]");
            if ( environment.getMultiRequestContext().fetchBooleanConfiguration
                (
                    doPrimingEnable.toString(),
                    false
                )
            ) {
                return true;
            }
        }
        logPrimingMode(mdxQuery, null, NOT_PRIMABLE);
        return false;
	
     }

    @Override
    public boolean passesNodeCondition( IXQEQueryNode node,
        PlanningEnvironment environment )
    {
        XQETrace trace = environment.getTrace();
        MDXQuery mdxQuery = (MDXQuery) node;
        // A map already present means the tagging pass has run on this query.
        if ( mdxQuery.getCalcToPrimingModeMap() != null) {
            traceQueryCondition( false, "Priming mode map has already been added.", trace);
            return false;
        }
        if ( !primingEnabled( environment, mdxQuery ) ) {
            traceQueryCondition( false, "Priming calculations is not enabled.", trace );
            return false;
        }
        traceQueryCondition( true, "Priming mode map needs to be created.", trace );
        return true; 
    }	
}
