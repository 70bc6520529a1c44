/*
 * Converts the parsed MDX text of a named set or calculation into XQE MDX nodes, binding each
 * multi-part identifier against the metadata of whichever definition is being interpreted. One of
 * the two interpretObject methods records the definition and starts a recursive visit at the root
 * node, and the single visit method dispatches on the node's class. Most grammar nodes just pass
 * their only child's result upward. Composite identifiers, function calls, comparisons, ranges and
 * numeric literals build new nodes, and function nodes reach their argument lists through the
 * visit's data argument. Unknown function names, operators and node shapes end in an
 * InterpreterException.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.mdx.parser.ASTBooleanFactor;
import com.norbevia.xqe.ast.mdx.parser.ASTBooleanPrimary;
import com.norbevia.xqe.ast.mdx.parser.ASTBooleanTerm;
import com.norbevia.xqe.ast.mdx.parser.ASTComposite;
import com.norbevia.xqe.ast.mdx.parser.ASTElement;
import com.norbevia.xqe.ast.mdx.parser.ASTExpression;
import com.norbevia.xqe.ast.mdx.parser.ASTExpressionList;
import com.norbevia.xqe.ast.mdx.parser.ASTFactor;
import com.norbevia.xqe.ast.mdx.parser.ASTInlineNamedSet;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXNode;
import com.norbevia.xqe.ast.mdx.parser.ASTNumericValueExpression;
import com.norbevia.xqe.ast.mdx.parser.ASTSearchCondition;
import com.norbevia.xqe.ast.mdx.parser.ASTSet;
import com.norbevia.xqe.ast.mdx.parser.ASTSet_EOF;
import com.norbevia.xqe.ast.mdx.parser.ASTTerm;
import com.norbevia.xqe.ast.mdx.parser.ASTTuple;
import com.norbevia.xqe.ast.mdx.parser.ASTUnsignedNumericLiteral;
import com.norbevia.xqe.ast.mdx.parser.ASTValueExpressionPrimary;
import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.ast.mdx.parser.SimpleNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXTopBottomFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5exptomdxexp.binding.ExpandNamedSetBoundMultiPartIdentifier;
import com.norbevia.xqe.transformation.v5exptomdxexp.binding.ReplaceBoundMultiPartIdentifier;
import com.norbevia.xqe.transformation.v5exptomdxexp.binding.ReplaceNamedSetBoundMultiPartIdentifier;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Visits the parsed MDX of a named set or calculation definition and
 * converts it into XQE MDX nodes, binding identifiers against the MFW metadata.
 */
class MFWNamedSetParserVisitor extends MDXParserVisitorBase {

    protected static final String PERIOD = ".";
    /**
     * The period is escaped because String.split takes a regular expression, where a bare "."
     * would match every character.
     */
    protected static final String REG_EXPR_PERIOD = "\\.";
	protected static final String SPACE = " ";
    protected static final String ZERO = "0";
	protected static final int NOT_FOUND = -1;


	protected static final String APOSTROPHE           = "'";
	protected static final String MEMBERVALUE          = "MEMBERVALUE";
	protected static final String MEMBER_RANGE         = "MemberRange";
	protected static final String ERR_UNEXPECTED_NUM_CHILDREN = " Unexpected number of children: ";
	protected static final String ERR_UNUNEXPECTED     = " Unexpected. ";
	protected static final String ERR_UNHANDLED        = " Unhandled ";
	protected static final String FAIL_TO_BIND         = " Fail to bind: ";
	protected static final String FAIL_TO_PARSE        = " Fail to parse: ";
	protected static final String LITERAL              = "literal";
	protected static final String UNKNOWN              = "Unknown";
	protected static final String ALLMEMBERS           = "ALLMEMBERS";

	/**
	 * Part count at which an identifier whose full binding fails may fall back to the second level
	 * of a two-level hierarchy, e.g. three parts: dimension, hierarchy and member.
	 */
	protected static final int STD_LEVEL_POSITION = 3;


    protected IXQENodeFactory                  nodeFactory;
    protected PlanningEnvironment              planningEnvironment;
    protected MetadataConnection               metadataConnection;
    /**
     * At most one of calculation and namedSet is set by an interpretObject call, and bind picks
     * calculation first whenever it is non-null.
     */
    protected MFWCalculation                   calculation;
    protected MFWHierarchyNamedSet             namedSet;
    /**
     * The unparsed definition text, searched by addMissingAmpersand to restore identifier text
     * lost in parsing.
     */
    protected String                           originalMDX;
    protected MDXQuery                         query;


    /**
     * Read-only map from an upper-case MDX function name to the node type created for it; lookups
     * only match upper-case keys.
     */
    static  final protected Map<String, Integer> MDX_FUNTION_TO_XQE_NODE_MAP;
    
    //put functions here to deal in an easy way - used to build functions,
    //that are received in the conversion visitor.
    //use XQEIntegerPool.getInteger(...) to get Integers of node types!
    static {
        // Parallel to mdxExtractionNodeTypes: the name at index i maps to the type at index i, so
        // both arrays must stay the same length and order.
        String mdxExtractionFuncs[] = {
            "MEMBERS", 
            "DEFAULTMEMBER", 
            "CURRENTMEMBER", 
            "TOPCOUNT", 
            "TOPSUM", 
            "TOPPERCENT",
            "BOTTOMCOUNT", 
            "BOTTOMSUM", 
            "BOTTOMPERCENT", 
            "HEAD", 
            "TAIL", 
            "DESCENDANTS",
            "FILTER", 
            "CHILDREN",
            "SIBLINGS", 
            "INTERSECT", 
            "GENERATE", 
            "HIERARCHIZE", 
            "COUSIN",
            "EXISTS",
            "EXCEPT",

        };

        // The six TOP/BOTTOM names share one node type and HEAD/TAIL share another;
        // buildMDXFuntion tells them apart by passing the name to setOperatorType.
        Integer mdxExtractionNodeTypes[] = { 
        		XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_MEMBERS),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_CURRENTMEMBER),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_DESCENDANTS),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_FILTER),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_CHILDREN),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_SIBLINGS),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_INTERSECT),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_GENERATE),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_HIERARCHIZE),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_COUSIN),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_EXISTS),
                XQEIntegerPool.getInteger(OLAPNodeTypeEnum.MDX_EXCEPT),
        };

        Map<String, Integer> mdxFuntionToClass = new HashMap<String, Integer>();
        // Iterates over the names, so a types array shorter than the names fails class
        // initialisation with an index error, while extra types are ignored.
        for (int i = 0; i < mdxExtractionFuncs.length; i++) {
            String key = mdxExtractionFuncs[i];
            mdxFuntionToClass.put(key, mdxExtractionNodeTypes[i]);
        }
        // Wrapped as unmodifiable because the map is static and shared by every visitor instance.
        MDX_FUNTION_TO_XQE_NODE_MAP = Collections.unmodifiableMap(mdxFuntionToClass);
    }

    static final protected Map<String, Integer> COMPARISON_OPERATOR_TO_XQE_SUBTYPE_MAP;

    //put operator here to deal in an easy way - used to build operator,
    //that are received in the conversion visitor.
    //use XQEIntegerPool.getInteger(...) to get Integers of node types!
    static {

        // Matched by exact string against the parser's "operator" parameter; "=" maps to subtype 1
        // and so on through ">=" to 6, following array order.
        String comparisonOperators[] = {
        		"=",
                "<>",
                ">",
                "<",
                "<=",
                ">=",
        };
        Integer comparisonOperatorNodeTypes[] = {
        		XQEIntegerPool.getInteger(1),
        		XQEIntegerPool.getInteger(2),
        		XQEIntegerPool.getInteger(3),
        		XQEIntegerPool.getInteger(4),
        		XQEIntegerPool.getInteger(5),
        		XQEIntegerPool.getInteger(6),
        };

        Map<String, Integer> comparisonOperatorToType = new HashMap<String, Integer>();
        // As with the function map, the operator and subtype arrays are paired by index.
        for (int i = 0; i < comparisonOperators.length; i++) {
            String key = comparisonOperators[i];
            comparisonOperatorToType.put(key, comparisonOperatorNodeTypes[i]);
        }
        COMPARISON_OPERATOR_TO_XQE_SUBTYPE_MAP = Collections.unmodifiableMap(comparisonOperatorToType);
    }


    MFWNamedSetParserVisitor(MDXParser p, 
                               PlanningEnvironment environment,
                               MetadataConnection mdConnection,
                               MDXQuery mdxQuery, String namedsetDef) {
        super(p);
        this.nodeFactory                   = environment.getNodeFactory();
        this.planningEnvironment           = environment;
        this.metadataConnection            = mdConnection;
        // Both definitions start unset; the interpretObject overloads fill in one of them before
        // any binding happens.
        this.calculation                   = null;
        this.namedSet                      = null;
        this.originalMDX                   = namedsetDef;
        this.query                         = mdxQuery;
    }


    /**
     * Main access to invoke Interpreter.
     * 
     * @param metadata metadata
     */
    public Object interpretObject(MFWHierarchyNamedSet metadata) throws InterpreterException {
        // Neither overload clears the other field, so on a visitor that earlier interpreted a
        // calculation, bind still resolves against that calculation.
        this.namedSet = metadata;
        return getRootNode().accept(this, null);
    }

    /**
     * Main access to invoke Interpreter.
     * 
     * @param metadata metadata
     */
    public Object interpretObject(MFWCalculation metadata) throws InterpreterException {
        // The visit starts with null data; only function calls pass a non-null node down, as the
        // parent for their argument list.
        this.calculation = metadata;
        return getRootNode().accept(this, null);
    }

    /*************************************************************************
     * Methods to convert nodes
     */
    
    /**
     * Default implementation.
     */
    @Override
    public Object visit(SimpleNode node, Object data) throws InterpreterException  {
        Object result = null;
        int numChildren = node.jjtGetNumChildren();

        // A whole set expression: one child is returned as is, several children are wrapped in a
        // new MDX_SET in child order, and zero children leave result null so the final check
        // throws.
        if (node instanceof ASTSet_EOF) {
        	if (numChildren == 1){
                result = node.jjtGetChild(0).accept(this, data);
    		}else if (numChildren > 1){
    	        result = buildSet(node, data, OLAPNodeTypeEnum.MDX_SET);
    		}
        }else if (node instanceof ASTInlineNamedSet) {
        	// Only an upper bound is checked here, so the child count must be exactly one for
        	// jjtGetChild(0) to succeed.
        	validateMaxNumchildren(node, 1);
            result = node.jjtGetChild(0).accept(this, data);
        } else if (node instanceof ASTSet) {
        	validateMaxNumchildren(node, 1);
            result = node.jjtGetChild(0).accept(this, data);
        }else if (node instanceof ASTTuple){
        	// A tuple without a keyword must have exactly one child; with the MemberRange keyword
        	// it must have exactly two, the range ends, which become the children of an
        	// MDX_RANGE_SET.
        	if (node.getKeyword() == null){
        		if (numChildren != 1){
                	throw new InterpreterException(ERR_UNUNEXPECTED);
        		}
        		result = node.jjtGetChild(0).accept(this, data);/*TODO: Tuple can have more children*/
        	}else if (node.getKeyword().equals(MEMBER_RANGE)){
                if (numChildren != 2){
                	throw new InterpreterException(ERR_UNUNEXPECTED);
        		}
    	        result = buildSet(node, data, OLAPNodeTypeEnum.MDX_RANGE_SET);
	        }else  {
	        	// Any other tuple keyword is rejected, with the node class and keyword quoted in
	        	// the message.
	        	StringBuilder errMsg = new StringBuilder();
	        	errMsg.append(ERR_UNHANDLED);
	        	errMsg.append(APOSTROPHE);
	        	errMsg.append(node.getClass().toString());
	        	errMsg.append(APOSTROPHE);
	        	errMsg.append(SPACE);
	        	errMsg.append(APOSTROPHE);
	        	errMsg.append(node.getKeyword());
	        	errMsg.append(APOSTROPHE);
	        	errMsg.append(PERIOD);
		        throw new InterpreterException(errMsg.toString());
	        }

        }else if (node instanceof ASTComposite){
			// Builds a node from a dotted identifier, with or without a trailing function. Each
			// child is either a String part or, when it is the only child, an already built node
			// that is returned directly.
			AbstractMDXNode abstractMDXNode = null;
			StringBuilder errMsg = new StringBuilder();
    		String orgIdentifier = null;
    		List<String> partList = new ArrayList<String>();
			for (int i = 0; i < numChildren; i++) {
				Object o = node.jjtGetChild(i).accept(this, data);
		    	// A non-String result is accepted only from a single child; among several children
		    	// it cannot be joined into an identifier and is rejected.
		    	if (!(o instanceof String) && numChildren == 1){
		    		abstractMDXNode = (AbstractMDXNode)o;
		            break;
		    	}else if (!(o instanceof String) && numChildren > 1){
		        	errMsg.append(ERR_UNHANDLED);
		        	errMsg.append(APOSTROPHE);
		        	errMsg.append(node.getClass().toString());
		        	errMsg.append(APOSTROPHE);
		        	errMsg.append(PERIOD);
			        throw new InterpreterException(errMsg.toString());
		    	}
		    	String currPart = (String)o;

		    	// Each child's text is split again on periods, so a child "[Product].Children"
		    	// adds two parts, "[Product]" and "Children", to partList.
		    	String [] divByPeriod = currPart.split(REG_EXPR_PERIOD);
		    	if (divByPeriod != null && divByPeriod.length > 1){
		    		for (int j = 0; j < divByPeriod.length; j++) {
		    			partList.add(divByPeriod[j]);
					}
		    	}else {
		    		partList.add(currPart);
		    	}
			}

			// Only reached for identifiers made of String parts; an empty partList would make the
			// next get(numParts - 1) throw IndexOutOfBoundsException.
			if (abstractMDXNode == null){
				int numParts = partList.size();
	        	String [] parts =        partList.toArray(new String [0]);
	    		// orgIdentifier is built from all parts, including any trailing function or member
	    		// part, and is used in error messages and in the member expression for a level.
	    		orgIdentifier = UniqueNameGenerator.createUniqueName(parts);
	    		IMetadata metadata = null;
	    		/**
				 * e.g. DimensionName.[Hierarchy1].[Level1].Children
				 * 
				 * The last part may be an MDX function; if so it is removed
				 * before binding the remaining identifier.
				 */
				String lastPart = partList.get(numParts - 1);
				AbstractMDXNode mdxFunction = null;
				// A null result means the last part is not a known function and stays part of the
				// identifier to bind.
				mdxFunction = buildMDXFuntion(lastPart.toUpperCase());
	        	
				if(mdxFunction != null){
					partList.remove(numParts - 1);
					parts = partList.toArray(new String [0]);
				}
				
	            // bind signals a thrown binding error by appending to errMsg and returning null; a
	            // null result with errMsg still empty means nothing bound without an error.
	            metadata = bind(parts, errMsg);
	    		// With the usual && over || precedence this throws when a function's base
	    		// identifier failed to bind with an error, or when the last part equals ALLMEMBERS
	    		// exactly as written, whatever the binding result.
	    		if(metadata == null && mdxFunction != null && errMsg.length() != 0 
					|| ALLMEMBERS.equals(lastPart)) {// ALLMEMBERS is not supported
					throw new InterpreterException(FAIL_TO_BIND + orgIdentifier);
				}else if(metadata == null && mdxFunction == null){
					partList.remove(numParts - 1);
					parts = partList.toArray(new String [0]);
					errMsg = new StringBuilder();
					metadata = bind(parts, errMsg);
					// Example: [Dim].[Hier].[Member] fails to bind, [Dim].[Hier] binds to a
					// hierarchy with two levels, numParts is 3, so the member is looked up on
					// levels.get(1); other hierarchy shapes are rejected.
					if(metadata instanceof IHierarchy){
						List<ILevel> levels = ((IHierarchy)metadata).getLevels();
			            if(levels.size() == 2 && numParts == STD_LEVEL_POSITION){ /* works only for Standard Hierarchy*/
							metadata = levels.get(1);//set metadata on second level of standard hierarchy
			            }else{
			            	throw new InterpreterException(ERR_UNUNEXPECTED);
			            }
					}
					// A null result without an error message falls through to the final null check
					// below and fails there with an "Unhandled" message instead.
					if(metadata == null && errMsg.length() != 0) {//binding failed AND errMsg occures
						throw new InterpreterException(FAIL_TO_BIND + orgIdentifier);
				    }
				}
				// For a function, the bound metadata becomes the function's first child and the
				// function node becomes the result.
				if (metadata != null){
					if (mdxFunction != null){
			            // Three node builders are tried in order and the first non-null result
			            // wins; throwOnFailure is given whether all three returned null.
			            abstractMDXNode = ReplaceBoundMultiPartIdentifier.createAbstractMDXNodeFromMetadata(planningEnvironment, metadata, this.query);
			            if (abstractMDXNode == null){
			            	abstractMDXNode = ExpandNamedSetBoundMultiPartIdentifier.createAbstractMDXNodeFromMetadata(planningEnvironment, metadata, this.query);
			    			if (abstractMDXNode == null){
			    				abstractMDXNode = ReplaceNamedSetBoundMultiPartIdentifier.createAbstractMDXNodeFromMetadata(planningEnvironment, metadata, this.query);
			    			}
			            }
			            ReplaceBoundMultiPartIdentifier.throwOnFailure(metadata, abstractMDXNode == null);			    			
			            mdxFunction.addChild(abstractMDXNode);
						abstractMDXNode = mdxFunction;
					}else if (metadata instanceof ILevel){
						// parts here lacks the member part, so its last element is the identifier
						// that precedes the member in the original text.
						orgIdentifier = addMissingAmpersand(parts, orgIdentifier);
						abstractMDXNode = MDXBuilder.buildMDXBaseMemberExpr(nodeFactory, orgIdentifier, (ILevel)metadata);
					}else if (metadata instanceof IMeasure){
						abstractMDXNode = (AbstractMDXNode)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_MEMBER);
	                	((BaseMember)abstractMDXNode).bind((IMeasure)metadata);
					}else {
			        	errMsg = new StringBuilder(ERR_UNHANDLED);
			        	errMsg.append(APOSTROPHE);
			        	errMsg.append(orgIdentifier);
			        	errMsg.append(APOSTROPHE);
			        	errMsg.append(PERIOD);
				        throw new InterpreterException(errMsg.toString());
					}
				}
				// Catches every remaining path that produced no node, including a null binding
				// with no recorded error.
				if (abstractMDXNode == null){
		        	errMsg = new StringBuilder(ERR_UNHANDLED);
		        	errMsg.append(APOSTROPHE);
		        	errMsg.append(orgIdentifier);
		        	errMsg.append(APOSTROPHE);
		        	errMsg.append(PERIOD);
			        throw new InterpreterException(errMsg.toString());
	            }
		    }
			result = abstractMDXNode;
        }else if (node instanceof ASTElement){
        	// Two children form a function call: the first yields the function name and the
        	// second, the argument list, is visited with the new function node as data so its
        	// arguments are attached to it.
        	validateMaxNumchildren(node, 2);
        	if (numChildren == 2){
				// The cast assumes the first child is a name node whose visit returns its text.
				String functionName = (String)node.jjtGetChild(0).accept(this, data);
				AbstractMDXNode mdxFunction = buildMDXFuntion(functionName.toUpperCase());
				if(mdxFunction != null){
					result = node.jjtGetChild(1).accept(this, mdxFunction);
				}else {
					StringBuilder errMsg = new StringBuilder(ERR_UNHANDLED);
					errMsg.append(APOSTROPHE);
					errMsg.append(functionName);
					errMsg.append(APOSTROPHE);
					errMsg.append(PERIOD);
			        throw new InterpreterException(errMsg.toString());
				}
        	}else{
        		// One child is passed through; a childless element leaves result null and fails
        		// the final check.
        		result = node.jjtGetChild(0).accept(this, data);
        	}
        }else if (node instanceof ASTMDXNode){
        	validateMaxNumchildren(node, 0);
			// Leaf identifiers and function names return their raw text, which the composite and
			// element branches above consume as String.
			String identifier = ((ASTMDXNode)node).getText();
			result = identifier;
        }else if (node instanceof ASTExpressionList){
        	// data must be the function node created by the enclosing element; each argument is
        	// appended as its child in source order.
        	AbstractMDXNode parent = (AbstractMDXNode)data;
			for (int i = 0; i < numChildren; i++) {
				AbstractMDXNode child = (AbstractMDXNode)node.jjtGetChild(i).accept(this, data);
				parent.addChild(child);
				// The check runs after the child is added, using the category the parent requires
				// at the same index i, so an argument in a position that requires only category
				// 1021 must itself be an MDX set.
				if (parent.getRequiredCategoriesForChildAtIndex(i).length == 1 && 
						parent.getRequiredCategoriesForChildAtIndex(i)[0] == 1021
							&& !child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)){
					throw new InterpreterException(FAIL_TO_PARSE);
				}
			}
			result = parent;
        }else if (node instanceof ASTSearchCondition){
        	validateMaxNumchildren(node, 1);
		    result = node.jjtGetChild(0).accept(this, data);
        }else if (node instanceof ASTBooleanTerm){
        	validateMaxNumchildren(node, 1);
			result = node.jjtGetChild(0).accept(this, data);
        }else if (node instanceof ASTBooleanFactor){
        	validateMaxNumchildren(node, 1);
			result = node.jjtGetChild(0).accept(this, data);
        }else if (node instanceof ASTBooleanPrimary){
    		validateMaxNumchildren(node, 2);
    	    // Two children form a comparison; the operator node is created before the operands, so
    	    // an operator outside the subtype map yields null there.
    	    if (numChildren == 2){
    	        String operator = node.getParameter("operator");

    	        AbstractMDXNode mdxComparisonOperator = buildMDXComparisonOperator(operator);
    	        // The left operand is added first so that child 0 is the left side and child 1 the
    	        // right side.
    	        AbstractMDXNode op1 = (AbstractMDXNode)node.jjtGetChild(0).accept(this, data);

    	        mdxComparisonOperator.addChild(op1); 
    	        AbstractMDXNode op2 = (AbstractMDXNode)node.jjtGetChild(1).accept(this, data);
    			mdxComparisonOperator.addChild(op2); 
    	        result = mdxComparisonOperator;
    			
    	    }else{
    		    result = node.jjtGetChild(0).accept(this, data);
    	    }
        }else if (node instanceof ASTNumericValueExpression){
        	validateMaxNumchildren(node, 1);
		    result = node.jjtGetChild(0).accept(this, data);
        }else if (node instanceof ASTTerm){
        	validateMaxNumchildren(node, 1);
			result = node.jjtGetChild(0).accept(this, data);
        }else if (node instanceof ASTFactor){
        	validateMaxNumchildren(node, 1);
			result = node.jjtGetChild(0).accept(this, data);
        }else if (node instanceof ASTValueExpressionPrimary){
        	validateMaxNumchildren(node, 1);
			result = node.jjtGetChild(0).accept(this, data);
        }else if (node instanceof ASTExpression){
        	validateMaxNumchildren(node, 1);
			result = node.jjtGetChild(0).accept(this, data);
        }else if (node instanceof ASTUnsignedNumericLiteral){
        	validateMaxNumchildren(node, 0);
    		// Example: "2.5" contains a period and becomes Double 2.5, while "10" becomes Integer
    		// 10; a whole number past the int range makes the Integer constructor throw
    		// NumberFormatException.
    		String sLiteral = node.getParameter(LITERAL);
    		Object oLiteral = null;
    		if(sLiteral.indexOf(PERIOD) != NOT_FOUND){
        		oLiteral = new Double(sLiteral);
    		}else{
        		oLiteral = new Integer(sLiteral);
	        }
			result = MDXBuilder.buildMDXNumericConstant(nodeFactory, oLiteral);
        }
        // Every branch that handles a node sets result, so null here means an unhandled node class
        // or a shape those branches did not cover.
        if (result == null){
            StringBuilder errMsg = new StringBuilder(ERR_UNHANDLED);
        	errMsg.append(APOSTROPHE);
        	errMsg.append(node.getClass().toString());
        	errMsg.append(APOSTROPHE);
        	errMsg.append(PERIOD);
	        throw new InterpreterException(errMsg.toString());
        }
        return result;
    }


    /**
     * Creates the set node through the factory and adds each child's visit result in order; only
     * MDX_SET and MDX_RANGE_SET are accepted as types.
     */
    protected AbstractMDXSet buildSet(SimpleNode node, Object data, int setType) throws InterpreterException  {
    	switch(setType) {
	    	case OLAPNodeTypeEnum.MDX_SET: 
	    	case OLAPNodeTypeEnum.MDX_RANGE_SET: break;
	    	default: //build an error message
	    		StringBuilder errMsg = new StringBuilder(ERR_UNHANDLED);
	        	errMsg.append(APOSTROPHE);
	        	errMsg.append(setType);
	        	errMsg.append(APOSTROPHE);
	        	errMsg.append(PERIOD);
		        throw new InterpreterException(errMsg.toString());
    	}
    	
    	
        int numChildren = node.jjtGetNumChildren();
        // The cast holds only for the two set types allowed by the switch above.
        AbstractMDXSet abstractMDXSet = (AbstractMDXSet)nodeFactory.createNode(setType);
        
        for (int i = 0; i < numChildren; i++) {
        	AbstractMDXNode abstractMDXNode = (AbstractMDXNode)node.jjtGetChild(i).accept(this, data);
        	abstractMDXSet.addChild(abstractMDXNode);
        }
        return abstractMDXSet;
    }
    

   /**
    * Restores the part of the last identifier that was lost in the parsed
    * identifier, e.g.
    * [Caracteristics].[Container].CONTAINER.Children --> [Caracteristics]..[Container].[CONTAINER].Children
    * 
    * The original MDX is searched for the part containing the last identifier
    * preceded by the second last identifier; the text in front of the last
    * identifier in that part is inserted into the unique name.
	*/
	private String addMissingAmpersand(String[] levelParts, String orgIdentifier) throws InterpreterException {
		// Splits orgIdentifier and the original text on periods and, for each original segment
		// that holds the last identifier at a position after 0 right after a segment equal to the
		// second-last identifier, prefixes the text before that position to the last part.
		String  lastIdentifier = null;
		try {
			// Parse errors are wrapped with the identifier, so a malformed unique name fails as an
			// InterpreterException.
			lastIdentifier = UniqueNameParser.parseLastIdentifier(orgIdentifier);
			lastIdentifier = UniqueNameGenerator.createUniqueName(lastIdentifier);
		} catch (Exception e) {
			throw new InterpreterException(FAIL_TO_PARSE  + orgIdentifier, e);
		}
		// levelParts comes from the level binding without the member part, so its last element is
		// the identifier right in front of the member.
		String secondLastIdentifier = UniqueNameGenerator.createUniqueName(levelParts[levelParts.length - 1]);
		String [] originalMDXParts = this.originalMDX.split(REG_EXPR_PERIOD);
		String [] orgIdentifierParts = orgIdentifier.split(REG_EXPR_PERIOD);
		// orgIdentifierParts is split once before this loop, so each match rebuilds from the
		// original parts and the last matching segment decides the result; with no match
		// orgIdentifier is returned unchanged.
		for (int i = 0; i < originalMDXParts.length; i++) {
			int pos = originalMDXParts [i].indexOf(lastIdentifier);
			// pos != 0 skips a segment that begins with the identifier, since no text would be
			// missing in front of it.
			if (i > 0 && pos != NOT_FOUND && pos != 0 && originalMDXParts[i - 1].equals(secondLastIdentifier)){
				StringBuilder newIdentifier = new StringBuilder();
				for (int j = 0; j < orgIdentifierParts.length; j++) {
					if (j != orgIdentifierParts.length - 1){
						newIdentifier.append(orgIdentifierParts [j]).append(PERIOD);
					}else{
						// Example: if the matching segment has two characters before the last
						// identifier, pos is 2 and those two characters go in front of the last
						// part.
						String missingPart = originalMDXParts [i].substring(0, pos);
						newIdentifier.append(missingPart).append(orgIdentifierParts [j]);
					}
				}
				orgIdentifier = newIdentifier.toString();
			}
		}
		return orgIdentifier;
	}
	
	
	/**
	 * Resolves the joined unique name against the calculation if one is set, else the named set; a
	 * non-null namedSet is needed when no calculation is set.
	 */
	private IMetadata bind(String[] parts, StringBuilder errMsg){
		IMetadata metadata = null;
		String identifier = UniqueNameGenerator.createUniqueName(parts);
		// The binding time is recorded under the "mfwRequest" metric, started before and ended
		// after the lookup.
		MetricsService.startCollectingMetric(planningEnvironment.getRequestEnvironment(), "mfwRequest");
		try{
			if(this.calculation != null){
				metadata = calculation.bindMetadataToExternalNameInExpression(identifier);
			}else {
				metadata = namedSet.bindMetadataToExternalNameInExpression(identifier);
			}
		}catch (Throwable e) {
			// Every Throwable is caught so the metric is always ended; the caller learns of the
			// failure only through errMsg and a null result.
			errMsg.append(SPACE).append(e.getLocalizedMessage());
		}
		MetricsService.endCollectingMetric(planningEnvironment.getRequestEnvironment() , "mfwRequest");
		return metadata;
	}	
	
    /**
     * Only an upper bound is enforced; callers that read child 0 rely on the parser to supply at
     * least one child.
     */
    protected void validateMaxNumchildren(SimpleNode node, int maxNumChildren) throws InterpreterException {
    	int numChildren = node.jjtGetNumChildren();
    	Integer iNumChildren = XQEIntegerPool.getInteger(numChildren);
    	if (numChildren > maxNumChildren) {
    		StringBuilder errMsg = new StringBuilder(ERR_UNEXPECTED_NUM_CHILDREN);
    		errMsg.append(APOSTROPHE);
    		errMsg.append(iNumChildren.toString());
    		errMsg.append(APOSTROPHE);
	        throw new InterpreterException(errMsg.toString());
        }
    }

    /**
     * Returns null for a name missing from the map, which callers use to tell a function from an
     * ordinary identifier part.
     */
    protected AbstractMDXNode buildMDXFuntion(String functionName) {
        String key = functionName.toUpperCase();
        Integer type = MDX_FUNTION_TO_XQE_NODE_MAP.get(key);
        AbstractMDXNode mdxFunction = null;
        if (type != null) {
            mdxFunction = (AbstractMDXNode)nodeFactory.createNode(type.intValue());
            // TOP/BOTTOM and HEAD/TAIL nodes also record the name as given; callers pass it
            // upper-cased, e.g. "TOPCOUNT".
            if ( (type.intValue()== OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION)||
            			(type.intValue()== OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION)){
                ((MDXTopBottomFunction)mdxFunction).setOperatorType(functionName);
            }
        }
        return mdxFunction;
    }

    protected AbstractMDXNode buildMDXComparisonOperator(String operatorName) {
        // Lookup is by exact operator text; an operator not in the map leaves the result null.
        Integer operatorType = COMPARISON_OPERATOR_TO_XQE_SUBTYPE_MAP.get(operatorName);
        
        MDXComparisonOperator mdxComparisonOperator = null;
        if (operatorType != null) {
            mdxComparisonOperator = (MDXComparisonOperator)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR);
            mdxComparisonOperator.setOperatorType(operatorType);
        }
        return mdxComparisonOperator;
    }
    
}
