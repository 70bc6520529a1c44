package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.AbstractV5BooleanExpression;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5IsNullExpression;
import com.norbevia.xqe.ast.v5Exp.V5LiteralNull;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.util.Iterator;

/**
 * In the case a DMR query has a predicate that references one or multiple members of a
 * level, replace the bound member unique name with a literal value holding the
 * business key of the member.
 * 
 * If the member key is empty, the literal is flagged as null and the empty value is
 * treated either as null or as empty-or-null, depending on the governor settings.
 */
public final class ReplaceDMRMemberWithRelationalLiteral 
    extends Transformation {

    public ReplaceDMRMemberWithRelationalLiteral() { 
    	mName = "Update bound member unique name with literal value."; 
        mPassNumbers = new int[] { 7 };
    	mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME };
    }

    /**
     * Replace the bound member unique name node with a literal value
     * holding the business key of the member.
     * 
     * @param node
     *            (V5BoundMemberUniqueName)
     * @param planningEnv
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnv) {
        V5BoundMemberUniqueName v5BoundId = (V5BoundMemberUniqueName)node;

        replaceMemberWithItsBusinessKeyValue(v5BoundId, planningEnv);
    } //apply    

    /**
     * Replace the bound member unique name node with a literal value
     * holding the business key of the member.
     * 
     * @param v5BoundId bound member unique name
     * @param planningEnv planning environment
     */
    static public void replaceMemberWithItsBusinessKeyValue(V5BoundMemberUniqueName v5BoundId, 
    		PlanningEnvironment planningEnv) {
    	validateMUN(v5BoundId);
 
    	Governors gv = null;
        // Governors are read from the enclosing V5 query, or from the V5 query referenced by an
        // enclosing MDX query; gv stays null when neither exists.
        V5Query v5Query = (V5Query) v5BoundId.getAncestorOfType(V5NodeTypeEnum.QUERY);
        if (v5Query == null) {
            MDXQuery mdxQuery = (MDXQuery) v5BoundId.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            if (mdxQuery != null) {
            	v5Query = mdxQuery.getRefV5Query();
            }
        }
        if (v5Query != null) {
        	gv = v5Query.getGovernors();
        }

        V5LiteralValue v5LiteralValue = getBusinessKeyValueOfMember(v5BoundId, planningEnv);

        // The bound member is swapped for the literal before the wrappers are removed, so the
        // unwrapping below walks up from the literal's new position.
        v5BoundId.exchange(v5LiteralValue);  

        // remove wrapping nodes between the literal and the predicate
        if (v5LiteralValue.getParent().getType() == V5NodeTypeEnum.DATAITEM) {
        	// The unwrapping order is fixed: each test looks at the literal's current parent after
        	// the previous extraction, so one literal can shed several wrapper layers in this
        	// sequence.
        	v5LiteralValue.getParent().extract(); 
        }
        if (v5LiteralValue.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN) {
        	v5LiteralValue.getParent().extract(); 
        }
        if (v5LiteralValue.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN) {
        	// For this wrapper the first child is extracted before the wrapper itself, so the
        	// literal takes the wrapper's place in the predicate.
        	v5LiteralValue.getParent().getChild(0).extract(); 
        	v5LiteralValue.getParent().extract(); 
        }
        if (v5LiteralValue.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN) {
        	v5LiteralValue.getParent().extract(); 
        }
       
        // Only a literal built from an empty member key carries the null flag; any other literal
        // is already the final replacement.
        if (Boolean.TRUE != v5LiteralValue.getPropertyValue("null")) {
        	// Replacement is done, no need to perform the following.
        	return;
        }
        
        XQENodeFactory nodeFactory = planningEnv.getNodeFactory();
        // The local setting on the bound member wins over the governor; without either the
        // treatment is ASNULL.
        Governors.DMREmptyMUNTreatment emptyTreatment = getDMREmptyMUNTreatment(v5BoundId, gv);
        if (emptyTreatment == Governors.DMREmptyMUNTreatment.ASNULL) {
        	treatEmptyAsNull(nodeFactory, v5LiteralValue);
        }
        else if (emptyTreatment == Governors.DMREmptyMUNTreatment.EMPTY_OR_NULL) {
        	treatEmptyAsEmptyOrNull(nodeFactory, v5LiteralValue);
        }
    }

    private static Governors.DMREmptyMUNTreatment getDMREmptyMUNTreatment(V5BoundMemberUniqueName v5BoundId, Governors gv) {
    	// Check if there is a local indication for treating empty DMR MUN
    	Governors.DMREmptyMUNTreatment rt = v5BoundId.getDMREmptyMUNTreatment();
    	if (rt != null) {
    		return rt;
    	}
    	// Retrieve default value from governor
    	rt = Governors.DMREmptyMUNTreatment.ASNULL;
    	if (gv != null) {
    		rt = gv.getTreatEmptyDMRMUN();
    	}

    	return rt;
    }

	private static AbstractV5BooleanExpression createComparisonForNull(XQENodeFactory nodeFactory, 
			V5ComparisonExpression cmp, V5LiteralValue v5LiteralValue) {
    	// Case 1:  Equal operator   $MUN = '' ===>> isNull($other)
    	// Case 2:  Not Equal operator     $MUN <> '' ===>>  not(isNull($other))
    	int subType = cmp.getSubType(); 
    	// Only subtypes 2 and 3 are rewritten, matching the equal and not-equal cases above; other
    	// operators keep the literal unchanged.
    	if(subType != V5ComparisonExpression.SUBTYPE_EQUAL && subType != V5ComparisonExpression.SUBTYPE_NOTEQUAL) {
    		// no rewriting needed for other operators.
    		return null;
    	}
    	// The first child that is not the literal is taken as the other operand; null is returned
    	// when the comparison has no other child.
    	IXQEQueryNode sibling = null;
    	Iterator<IXQEQueryNode> itChildren = cmp.getChildrenIterator();
		while (itChildren.hasNext()) {
			sibling = itChildren.next();
			if (sibling != v5LiteralValue) {
				break;
			}
		}
		if (sibling == null) {
			return null;
		}
	    V5IsNullExpression isNull = (V5IsNullExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP);
	    // The operand is deep-copied because the original stays attached to the comparison until
	    // the caller exchanges it.
	    isNull.addChild(nodeFactory.deepCopyNode(sibling));
	    
	    if ( subType == V5ComparisonExpression.SUBTYPE_EQUAL) {
	    	return isNull;
	    } 
	    else {
		    V5LogicalExpression notNode = (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
		    notNode.setSubType(V5LogicalExpression.SUBTYPE_NOT);
		    notNode.addChild(isNull);
		    return notNode;
	    }
	} 
    
    public static void treatEmptyAsNull(XQENodeFactory nodeFactory, V5LiteralValue v5LiteralValue) {
        IXQEQueryNode parentNode = v5LiteralValue.getParent();
        int tp = parentNode.getType();
        if (tp == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP) {
        	V5ComparisonExpression cmp = (V5ComparisonExpression)parentNode;
        	AbstractV5BooleanExpression cmpNull = createComparisonForNull(nodeFactory, cmp, v5LiteralValue);
        	if (cmpNull != null) {
	    		// When no rewrite applies, the literal is left as it is and only the comparison is
	    		// replaced when a rewrite was built.
	    		cmp.exchange(cmpNull);	    		
        	}
        }
        else {
	        /////////////////////////////////////////
	        // Go for the default behavior of empty
	        //     to null
	        /////////////////////////////////////////
	        V5LiteralNull v5LiteralNull = (V5LiteralNull)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL);    
	        v5LiteralValue.exchange(v5LiteralNull);        	
        }
    }

    public static void treatEmptyAsEmptyOrNull(XQENodeFactory nodeFactory, V5LiteralValue v5LiteralValue) {
    	// The empty-or-null rule only applies to text; for other types an empty key cannot be a
    	// stored value, so null handling is used instead.
    	if(!v5LiteralValue.getDataType().isTextType()) {
    		treatEmptyAsNull(nodeFactory, v5LiteralValue);
    		return;
    	}
        IXQEQueryNode parentNode = v5LiteralValue.getParent();
        int tp = parentNode.getType();
        if (tp == V5ExpNodeTypeEnum.V5_EXP_IN_EXP) {
            /////////////////////////////////////////////
            // Add explicit Null(...) to the IN clause
        	//  rewrite [x] in ('' ...) ===>> [x] in ('', ..., Null)
            /////////////////////////////////////////////
        	V5LiteralNull v5LiteralNull = (V5LiteralNull)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL);
        	// The empty text literal stays in the IN list and a null entry is appended so both
        	// forms match.
        	parentNode.addChild(v5LiteralNull);
        }
        else if (tp == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP) {
        	V5ComparisonExpression cmp = (V5ComparisonExpression)parentNode;
        	AbstractV5BooleanExpression cmpNull = createComparisonForNull(nodeFactory, cmp, v5LiteralValue);
        	if (cmpNull != null) {
	    		// For equal, the result is cmp OR isNull(x); for not equal, cmp AND
	    		// not(isNull(x)), so rows with either empty or null text are covered.
	    		V5LogicalExpression orAnd = (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
	    		int subType = cmp.getSubType(); 
	    		// equal becomes an OR, not equal becomes an AND
	    		if ( subType == V5ComparisonExpression.SUBTYPE_EQUAL) {
		    		orAnd.setSubType(V5LogicalExpression.SUBTYPE_OR);
	    		}
	    		else {
		    		orAnd.setSubType(V5LogicalExpression.SUBTYPE_AND);	    			
	    		}
		    	// Insert the Logical Connector
		    	parentNode.insertParent(orAnd);
		    	orAnd.addChild(cmpNull);
        	}
        	else {
		        /////////////////////////////////////////
		        // Go for the default behavior of empty
		        //     to null
		        /////////////////////////////////////////
		        V5LiteralNull v5LiteralNull = (V5LiteralNull)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL);    
		        v5LiteralValue.exchange(v5LiteralNull);
        	}
        }
        else {
	        /////////////////////////////////////////
	        // Go for the default behavior of empty
	        //     to null
	        /////////////////////////////////////////
	        V5LiteralNull v5LiteralNull = (V5LiteralNull)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL);    
	        v5LiteralValue.exchange(v5LiteralNull);         	
        }
    }

    /**
     * Find the business key value of the member.
     * 
     * @param v5BoundId
     * @param planningEnv
     * @return the generated literal value node
     */
    static public V5LiteralValue getBusinessKeyValueOfMember(V5BoundMemberUniqueName v5BoundId, 
    		PlanningEnvironment planningEnv) {

        // get the member key part of the identifier
        String memberKey = null; 
    	try {
    		// The key is the last part of the external unique name with escaped square brackets
    		// restored; a parse failure is rethrown as a runtime exception.
    		memberKey = UniqueNameParser.parseLastIdentifier(v5BoundId.getExternalMemberUniqueName());
			memberKey = UniqueNameParser.undoEscapedSquareBracket(memberKey);
		} catch (UniqueNameParserException e) {
			throw new XQERuntimeException(e);
		}

        // create an instance of V5LiteralValue node to hold the member
        // key value
        ILevel levelOfMember = v5BoundId.getLevel();
        IQueryItem key = DMRLevel.getQueryItemWithRole(levelOfMember, RoleTypeEnum.BUSINESS_KEY.toV5Keyword(), true);
        return createV5LiteralValue(planningEnv.getNodeFactory(), key, memberKey, DMRUtilities.isAllLevel(v5BoundId.getMetadata()));       
    }

    /**
     * Creates a v5 literal value node using the key and memberKey provided.
     * 
     * @param nodeFactory the node factory
     * @param key the metadata to get the data type
     * @param memberKey the string value
     * @param allLevel whether the member belongs to the all level
     * 
     * @return the v5 literal value
     */
    public static V5LiteralValue createV5LiteralValue(XQENodeFactory nodeFactory, IMetadata key, 
    		String memberKey, boolean allLevel) {

        V5LiteralValue v5LiteralValue = (V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);     

        IDataType dType = null;
        if (key != null) {
	        // Text and variant keys get a varchar sized to the key; a three-character key gives a
	        // varchar of length 3.
	        if (key.getDataType().isTextType() || key.getDataType().getTypeName() == "variant") {
	        	dType = DataTypeFactory.getVarcharType(memberKey.length());
	        }
	        else {
	        	dType = DataTypeFactory.getType(key.getDataType().toString());
	        }
        }
        else if (allLevel) {
    	   // With no business key item, only an all-level member gets a type; otherwise the data
    	   // type stays null.
    	   dType = DataTypeFactory.getVarcharType(memberKey.length());
        }
        v5LiteralValue.setDataType(dType);

        /////////////////////////////////////////////////////// 
        // An empty member key is kept as an empty text value or a
        //   null value of the key type, and the literal is flagged
        //   as null so that the empty treatment can be applied.
        ///////////////////////////////////////////////////////
        if (memberKey.length() == 0) {
        	// This branch assumes a non-null key, since it reads the key's data type.
        	if (key.getDataType().isTextType()) {
        		v5LiteralValue.setValue(memberKey);
        	}
        	else {
	            /////////////////////////
	            // set literal with NULL
	            /////////////////////////
        		v5LiteralValue.setValue((Value) dType.createValue());
        	}
        	/////////////////////////
            // flag literal as NULL
        	/////////////////////////
        	v5LiteralValue.setPropertyValue("null", Boolean.TRUE);
        } 
        else {
        	//////////////////////////
        	// Set Literal with value
        	/////////////////////////
        	v5LiteralValue.setValue(memberKey);
        }
        return v5LiteralValue;
    } //createV5LiteralValue

    public static void validateMUN(V5BoundMemberUniqueName v5BoundMUN) {
    	ILevel level = v5BoundMUN.getLevel();
    	if (level != null) {
        	int indexLevel = level.getIndex();

        	String logical = v5BoundMUN.getLogical(); 
        	if (logical != null) {
        		String[] parts = null;
            	try {
            		// Limit -1 asks the parser for every part of the logical name.
            		parts = UniqueNameParser.parse(logical, -1);
        		} catch (UniqueNameParserException e) {
        			throw new XQERuntimeException(e);
        		}
        		// A member on level index n must have n+1 name parts; a mismatch means the member
        		// does not belong to its bound level.
        		if (parts.length != indexLevel+1) {
                	throw new XQERuntimeException(XQEMessageKeys.PLN_IncompatibleMembers, 
               		    v5BoundMUN.getNativeName(), (level.getV5UniqueName())); 
        		}
        	}
    	}
    }
    
    @Override
    public boolean passesNodeCondition(
            IXQEQueryNode node, PlanningEnvironment planningEnv) {    
    	
    	XQETrace trace = planningEnv.getTrace();
    	
        IXQEQueryNode filterNode = node.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);
        if (filterNode == null) {
            traceNodeCondition(false, "The bound identifier is not within a detail filter." , trace);
            return false;
        }
       
        // The flag only has to be present; its boolean value is not checked.
        if (node.getBooleanPropertyValue("updatedInDMRMemberFilter") == null) {
            traceNodeCondition(false, "This MUN is not part of a detail filter." , trace);
            return false;
        	
        }
        
        IMetadata metadata = ((V5BoundToMetadata)node).getMetadata();
        if (metadata == null || !metadata.isDMR()) {
            traceNodeCondition(false, "Identifier is not a DMR expression." , trace);
            return false;
        }
        // skip wrapping nodes to reach the predicate
        IXQEQueryNode parentNode = node.getParent();
        // Wrappers are skipped in a different order from the one used in replacement; each test
        // only moves up when that type is the current parent.
        if (parentNode.getType() == V5NodeTypeEnum.DATAITEM) {
        	parentNode = parentNode.getParent();
        }
        if (parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN) {
        	parentNode = parentNode.getParent();
        }
        if (parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN) {
        	parentNode = parentNode.getParent();
        }
        if (parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN) {
        	parentNode = parentNode.getParent();
        }
        
        // Only IN and comparison predicates qualify, since these are the only parents the
        // empty-key rewrites handle.
        if (parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_IN_EXP ||
        	parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP) {
            traceNodeCondition(true, "The bound identifier is for a member to be converted simply to literal value." , trace);
        	return true;
        }
        traceNodeCondition(false, "The bound identifier is not a member to be converted simply to literal value", trace);
        return false;
    }

}
