package com.norbevia.xqe.metadata.provider.mfw4j;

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
 * Visitor over the MDX parse tree of a named set definition which builds the
 * corresponding XQE MDX node structure, binding identifiers to metadata of an
 * MFWCalculation.
 */
public class MFWNamedSetParserVisitor extends MDXParserVisitorBase{

	/* Constants used by this class */
	protected static final String PERIOD = ".";
	protected static final String REG_EXPR_PERIOD = "\\.";
	protected static final String SPACE = " ";
	protected static final String ZERO = "0";
	protected static final int NOT_FOUND = -1;
	protected static final String APOSTROPHE = "'";
	protected static final String MEMBERVALUE = "MEMBERVALUE";
	protected static final String MEMBER_RANGE = "MemberRange";
	protected static final String ERR_UNEXPECTED_NUM_CHILDREN = " Unexpected number of children: ";
	protected static final String ERR_UNUNEXPECTED = " Unexpected. ";
	protected static final String ERR_UNHANDLED = " Unhandled ";
	protected static final String FAIL_TO_BIND = " Fail to bind: ";
	protected static final String FAIL_TO_PARSE = " Fail to parse: ";
	protected static final String LITERAL = "literal";
	protected static final String UNKNOWN = "Unknown";
	protected static final String ALLMEMBERS = "ALLMEMBERS";
	protected static final int STD_LEVEL_POSITION = 3;
	
	/* Variables used/referenced by subclasses */
	protected IXQENodeFactory nodeFactory;
	protected PlanningEnvironment planningEnvironment;
	protected MetadataConnection metadataConnection;
	protected MFWCalculation calculation;
	protected String originalMDX;
	protected MDXQuery query;
	
	
	/* 
	 * A Map containing MDX's functions (identified by function-names) as 
	 * keys and their corresponding XQE node types as values.
	 *
	 * The function names are assumed to be in upper-case.
	*/
	protected static final Map<String, Integer> MDX_FUNTION_TO_XQE_NODE_MAP;
	protected static final Map<String, Integer> COMPARISON_OPERATOR_TO_XQE_SUBTYPE_MAP;
	
	/* Static initializer to construct the function and comparison operator maps */
	static {	
		String[] functionNames = { "MEMBERS", 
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
				                   "EXCEPT"
		};
		
		// Parallel to functionNames: the type at index i is mapped to the name at index i, so a
		// new function needs its name and its type added at the same position. The loop runs over
		// functionNames.length, so a shorter nodeTypes array fails class initialisation and a
		// longer one has its extra entries ignored.
		Integer[] nodeTypes = {	XQEIntegerPool.getInteger(1040),
				                XQEIntegerPool.getInteger(1077),
                   	  	        XQEIntegerPool.getInteger(1076), 
                                XQEIntegerPool.getInteger(1041),
                                XQEIntegerPool.getInteger(1041),
                                XQEIntegerPool.getInteger(1041),
                                XQEIntegerPool.getInteger(1041), 
                                XQEIntegerPool.getInteger(1041),
                                XQEIntegerPool.getInteger(1041),
                                XQEIntegerPool.getInteger(1042),
                                XQEIntegerPool.getInteger(1042),
                                XQEIntegerPool.getInteger(1052),
                                XQEIntegerPool.getInteger(1053), 
                                XQEIntegerPool.getInteger(1048),
                                XQEIntegerPool.getInteger(1051),
                                XQEIntegerPool.getInteger(1038),
                                XQEIntegerPool.getInteger(1057),
                                XQEIntegerPool.getInteger(1037),
                                XQEIntegerPool.getInteger(1047),
                                XQEIntegerPool.getInteger(1128),
                                XQEIntegerPool.getInteger(1032)
		};
		
		
		Map<String, Integer> mdxFuntionToClass = new HashMap<String, Integer>();
		for (int i=0; i<(functionNames.length); i++) {
		  mdxFuntionToClass.put(functionNames[i], nodeTypes[i]);
		}
		MDX_FUNTION_TO_XQE_NODE_MAP = Collections.unmodifiableMap(mdxFuntionToClass);	
		
		String[] operatorNames = { "=", 
				                 "<>", 
				                  ">", 
				                  "<", 
				                 "<=",
				                 ">=",		                 
		};
		
		// Parallel to operatorNames by index, like nodeTypes above. Lookups are exact string
		// matches, so only these six spellings produce a comparison operator.
		Integer[] operatorNodeTypes = {	XQEIntegerPool.getInteger(1),
				                        XQEIntegerPool.getInteger(2),
                   	  	                XQEIntegerPool.getInteger(3), 
                                        XQEIntegerPool.getInteger(4),
                                        XQEIntegerPool.getInteger(5),
                                        XQEIntegerPool.getInteger(6)
		};
		
		Map<String, Integer> comparisonOperatorToType = new HashMap<String, Integer>();
		for (int i=0; i<(operatorNames.length); i++) {
			comparisonOperatorToType.put(operatorNames[i], operatorNodeTypes[i]);
		}
		COMPARISON_OPERATOR_TO_XQE_SUBTYPE_MAP = Collections.unmodifiableMap(comparisonOperatorToType);
	}		
	
	/**
	 * Constructor for MFWNamedSetParserVisitor.
	 * @param p 				- parser passed on to MDXParserVisitorBase.
	 * @param environment 		- reference to the planning environment.
	 * @param mdConnection 		- metadata connection.
	 * @param mdxQuery 			- query the built nodes belong to.
	 * @param namedsetDef 		- original MDX text of the named set definition.
	 */	
	public MFWNamedSetParserVisitor(MDXParser p, PlanningEnvironment environment, MetadataConnection mdConnection, MDXQuery mdxQuery, String namedsetDef){
		super(p);
		nodeFactory = environment.getNodeFactory();
		planningEnvironment = environment;
		metadataConnection = mdConnection;
		calculation = null;
		originalMDX = namedsetDef;
		query = mdxQuery;
	}
	
	/**
	 * Interprets the parse tree starting at its root node.
	 * @param metadata - calculation used to bind identifiers to metadata.
	 * @return the node built from the root of the parse tree.
	 */
	public Object interpretObject(MFWCalculation metadata) throws InterpreterException{
      // Must be set before traversal, because bind() resolves every name through this calculation.
      // It stays null until this method is called.
      this.calculation = metadata;
      /* Start traversal */
      return getRootNode().accept(this, null);
	}	
	
	/**
	 * Builds the XQE node for the given parse tree node, visiting its children as needed.
	 */
	@Override
	public Object visit(SimpleNode node, Object data) throws InterpreterException{

		Object result = null;
		
		int numChildren = node.jjtGetNumChildren();
		if(node instanceof ASTSet_EOF){
			// A single child is returned as is. Several children are collected into one set node.
			if (numChildren == 1) {
				/* No Expression-Set explicitly stated */
				result = node.jjtGetChild(0).accept(this, data); 
					
			} else if(numChildren > 1){
				result = buildSet(node,data, 1039);								
			}
		} else if(node instanceof ASTInlineNamedSet){
			validateMaxNumchildren(node, 1);
			result = node.jjtGetChild(0).accept(this, data);
		} else if(node instanceof ASTSet){
			validateMaxNumchildren(node, 1);
			result = node.jjtGetChild(0).accept(this, data);
		} else if(node instanceof ASTTuple){					
			// A tuple without a keyword must wrap exactly one expression.
			if(node.getKeyword() == null){
				
				if(numChildren != 1){
					throw new InterpreterException(ERR_UNUNEXPECTED);
				}
				/* body-metadata-expression */
				result = node.jjtGetChild(0).accept(this, data);
			} else if(node.getKeyword().equals(MEMBER_RANGE)){
				
				// A member range needs exactly two endpoints, which become the children of the
				// range set.
				if(numChildren != 2){
					throw new InterpreterException(ERR_UNUNEXPECTED);
				}
				/* Build the set representing a member range */
				result = buildSet(node,data, 1147);
				
			} else {
				StringBuffer errMsg = new StringBuffer();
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
					
		} else if(node instanceof ASTComposite){
			
			AbstractMDXNode abstractMDXNode = null;
			StringBuffer errMsg = new StringBuffer();
			String orgIdentifier = null;
			List<String> partList = new ArrayList<String>();
			for(int i=0; i<numChildren; i++){
				
				Object o = node.jjtGetChild(i).accept(this, data);					
				
				// A non-String child is accepted only when it is the sole child. It is then used
				// as the node directly and no name parts are collected.
				if(!(o instanceof String) && numChildren == 1){
					abstractMDXNode = (AbstractMDXNode)o;
					break;
				} else if(!(o instanceof String) && numChildren > 1){
					errMsg.append(ERR_UNHANDLED);
					errMsg.append(APOSTROPHE);
					errMsg.append(node.getClass().toString());
					errMsg.append(APOSTROPHE);
					errMsg.append(PERIOD);
					throw new InterpreterException(errMsg.toString());
				}			
				String currPart = (String)o;
				// The regex must escape the period, because a bare "." matches every character.
				// For example, "[Time].[Year]" becomes two parts. String.split also drops trailing
				// empty strings.
				String[] divByPeriod = currPart.split(REG_EXPR_PERIOD);
				/* 
				 * See if the Metadata-name can be sub-divided and it treat it as separate parts.
				 * Ultimately passed down to UniqueNameGenerator.
				 */
				if (null != divByPeriod && divByPeriod.length > 1) {			
				  for (int j=0; j<divByPeriod.length; j++) {
				    partList.add(divByPeriod[j]);
				  }
			    } else {
				  partList.add(currPart);
		        }
			}
			
			if(abstractMDXNode == null){
				
				// numParts counts all parts, including any function name. It is used later both as
				// the index of the last part and as the original part count.
				int numParts = partList.size();
				String[] parts = partList.toArray(new String[0]);
				// Built from every part, including a trailing function name. It is the text used
				// in the binding error messages.
				orgIdentifier = UniqueNameGenerator.createUniqueName(parts);
			
				/*
				 * Check if we may be working with a level and its mdx-function 
				 * specifying as last element of a Name (for ex. [Time].[Year].CHILDREN).
				 */
				String lastPart = (String)partList.get(numParts - 1);
				
				AbstractMDXNode mdxFunction = null;
				
				// The last part is tried as a function name. For example, in
				// [Time].[Year].CHILDREN, CHILDREN is removed before binding and only
				// [Time].[Year] is bound.
				mdxFunction = buildMDXFuntion(lastPart.toUpperCase());
				if ( null != mdxFunction) {
					// check if the last part is a valid function
					partList.remove(numParts - 1);  // remove function from part list
					parts = partList.toArray(new String[0]);
				} 
				
				/*  Try to bind to the Name. */
				IMetadata metadata = bind(parts, errMsg);
				
				// Because && binds tighter than ||, a last part equal to ALLMEMBERS
				// (case-sensitive) always ends in this exception, whatever the binding returned.
				// The first clause only fails when a function was stripped, nothing bound and the
				// bind reported an error.
				if ( (null == metadata) && (null != mdxFunction) && (errMsg.length() != 0) ||
						    (ALLMEMBERS.equals(lastPart)) ) {
					
					throw new InterpreterException(FAIL_TO_BIND + orgIdentifier);		
				}
				
				// Retry binding without the last part
				if ( (null == metadata) && (null == mdxFunction)) {
					// strip the last part, which might be 'special'
					partList.remove(numParts - 1);  // remove last part from part list
					parts = partList.toArray(new String[0]);
					// Fresh buffer, so the error text from the first bind attempt cannot make the
					// check below fail on its own.
					errMsg = new StringBuffer();
					metadata = bind(parts, errMsg);
					
					if (metadata instanceof IHierarchy) {
					  // A hierarchy reached by dropping the last part is accepted only if it has
					  // exactly two levels and the identifier had three parts. For example, a
					  // three-part name binds its hierarchy from the first two parts, and the
					  // level at index 1 is used.
					  List<ILevel> levels = ((IHierarchy)metadata).getLevels();
					  
					  // standard chain has a dummy root
					  if ((2 != levels.size()) || (STD_LEVEL_POSITION != numParts)) {
					    throw new InterpreterException(ERR_UNUNEXPECTED);
					  }
					  
					  metadata = (ILevel) levels.get(1);					
					}
					
					// A null bind with no error text is not rejected here; it leaves
					// abstractMDXNode null and is reported by the check further down.
					if ( (null == metadata) && (errMsg.length() != 0)) {
						throw new InterpreterException(FAIL_TO_BIND + orgIdentifier);		
					}				
				}
				
				/* Construction of abstractMDXNode is finished below*/
			
				if(metadata != null) {
					if(mdxFunction != null){
						
						/* Try each binding helper in turn to build the node for the bound metadata. */
					    abstractMDXNode = ReplaceBoundMultiPartIdentifier.createAbstractMDXNodeFromMetadata(planningEnvironment, metadata, query);
						if(abstractMDXNode == null) {
							abstractMDXNode = ExpandNamedSetBoundMultiPartIdentifier.createAbstractMDXNodeFromMetadata(planningEnvironment, metadata, query);
							if (abstractMDXNode == null) {
								abstractMDXNode = ReplaceNamedSetBoundMultiPartIdentifier.createAbstractMDXNodeFromMetadata(planningEnvironment, metadata, query);
							}
						}
						ReplaceBoundMultiPartIdentifier.throwOnFailure(metadata, (null == abstractMDXNode));
																
						// The function wraps the bound node as its child, and the function itself
						// becomes the result. For example, [Time].[Year].CHILDREN yields CHILDREN
						// over the node bound to [Time].[Year].
						mdxFunction.addChild(abstractMDXNode);	
						abstractMDXNode = mdxFunction;
					} else if (metadata instanceof ILevel){
						// The '&' prefix is restored from the original MDX text before the member
						// expression is built.
						orgIdentifier = addMissingAmpersand(parts, orgIdentifier);
						abstractMDXNode = MDXBuilder.buildMDXBaseMemberExpr(nodeFactory, orgIdentifier, (ILevel)metadata);
					} else if (metadata instanceof IMeasure){
							abstractMDXNode = (AbstractMDXNode)nodeFactory.createNode(1067);
							((BaseMember)abstractMDXNode).bind((IMeasure)metadata);
					} else {
						errMsg = new StringBuffer(ERR_UNHANDLED);
						errMsg.append(APOSTROPHE);
						errMsg.append(orgIdentifier);
						errMsg.append(APOSTROPHE);
						errMsg.append(PERIOD);
						throw new InterpreterException(errMsg.toString());
					}
				}
				
				if(abstractMDXNode == null){
					errMsg = new StringBuffer(ERR_UNHANDLED);
					errMsg.append(APOSTROPHE);
					errMsg.append(orgIdentifier);
					errMsg.append(APOSTROPHE);
					errMsg.append(PERIOD);
					throw new InterpreterException(errMsg.toString());	
				}
			}
			result = abstractMDXNode;
		} else if(node instanceof ASTElement){						
		
			validateMaxNumchildren(node, 2);
			if(numChildren == 2){
				String functionName = (String)node.jjtGetChild(0).accept(this, data);		
				AbstractMDXNode mdxFunction = buildMDXFuntion(functionName.toUpperCase());
				if(mdxFunction == null){
					StringBuffer errMsg = new StringBuffer(ERR_UNHANDLED);
					errMsg.append(APOSTROPHE);
					errMsg.append(functionName);
					errMsg.append(APOSTROPHE);
					errMsg.append(PERIOD);
					throw new InterpreterException(errMsg.toString());	
				}
				// The function node is passed as data, so the ASTExpressionList below receives it
				// as the parent that its arguments are attached to.
				result = node.jjtGetChild(1).accept(this, mdxFunction);
			} else {	
				result = node.jjtGetChild(0).accept(this, data);
			}				
				
		} else if(node instanceof ASTMDXNode){
			
			validateMaxNumchildren(node, 0);			
			String identifier = ((ASTMDXNode)node).getText();
			result = identifier;
		} else if(node instanceof ASTExpressionList){
			
			// data must be the parent node built by the caller. Children are added in order, so
			// index i matches the child just added when the required category is checked.
			AbstractMDXNode parent = (AbstractMDXNode)data;
			for(int i=0; i<numChildren; i++){
				AbstractMDXNode child = (AbstractMDXNode)node.jjtGetChild(i).accept(this, data);
				parent.addChild(child);	
				/* 
				 * Fail when the parent requires a string constant at this position
				 * and the child is not one.
				 */
				if(parent.getRequiredCategoriesForChildAtIndex(i).length == 1 && 
				   parent.getRequiredCategoriesForChildAtIndex(i)[0] == 1021 &&
				   !child.isOfCategory(1021)){
					
					throw new InterpreterException(FAIL_TO_PARSE);
				} 			
			}
			result = parent;
		} else if(node instanceof ASTSearchCondition){
			
			validateMaxNumchildren(node, 1);
			result = node.jjtGetChild(0).accept(this, data);
						
		} else if(node instanceof ASTBooleanTerm){
			
			validateMaxNumchildren(node, 1);
			result = node.jjtGetChild(0).accept(this, data);
			
		} else if(node instanceof ASTBooleanFactor){
			
			validateMaxNumchildren(node, 1);
			result = node.jjtGetChild(0).accept(this, data);
			
		} else if(node instanceof ASTBooleanPrimary){
			
			validateMaxNumchildren(node, 2);
			if(numChildren == 2){
				
				// A null or unknown operator string has no entry in the map and yields no operator
				// node.
				String operator = node.getParameter("operator");
				AbstractMDXNode mdxComparisonOperator = buildMDXComparisonOperator(operator);
				
				AbstractMDXNode op1 = (AbstractMDXNode)node.jjtGetChild(0).accept(this, data);
				
				mdxComparisonOperator.addChild(op1);
				
				AbstractMDXNode op2 = (AbstractMDXNode)node.jjtGetChild(1).accept(this, data);
				
				mdxComparisonOperator.addChild(op2);
				
				result = mdxComparisonOperator;
				
			} else {
				
				result = node.jjtGetChild(0).accept(this, data);
				
			}
			
		} else if(node instanceof ASTNumericValueExpression){
			
			validateMaxNumchildren(node, 1);
			result = node.jjtGetChild(0).accept(this, data);
			
		} else if(node instanceof ASTTerm){
			
			validateMaxNumchildren(node, 1);
			result = node.jjtGetChild(0).accept(this, data);
			
		} else if(node instanceof ASTFactor){
			
			validateMaxNumchildren(node, 1);
			result = node.jjtGetChild(0).accept(this, data);				
			
		} else if(node instanceof ASTValueExpressionPrimary){
			
			validateMaxNumchildren(node, 1);
			result = node.jjtGetChild(0).accept(this, data);				
			
		} else if(node instanceof ASTExpression){
			
			validateMaxNumchildren(node, 1);
			result = node.jjtGetChild(0).accept(this, data);				
			
		} else if(node instanceof ASTUnsignedNumericLiteral){
			
			
			validateMaxNumchildren(node, 0);
			String sLiteral = (String)node.getParameter(LITERAL);
			Object oLiteral = null;						
			// A literal containing a period is parsed as a Double, otherwise as an Integer. For
			// example, "2.5" gives 2.5 and "10" gives 10. An integer literal outside the int range
			// throws NumberFormatException.
			if(sLiteral.indexOf(PERIOD) != NOT_FOUND){
				
				oLiteral = new Double(sLiteral);
				
			} else {
				
				oLiteral = new Integer(sLiteral);						
				
			}
			
			result = MDXBuilder.buildMDXNumericConstant(nodeFactory, oLiteral);
			
		}				
		
		// Reached for any node class not handled above, and for branches that produce nothing,
		// such as an ASTSet_EOF with no children.
		if(result == null){
			StringBuffer errMsg = new StringBuffer(ERR_UNHANDLED);
			errMsg.append(APOSTROPHE);
			errMsg.append(node.getClass().toString());
			errMsg.append(APOSTROPHE);
			errMsg.append(PERIOD);
			throw new InterpreterException(errMsg.toString());
		}
		
		return result;
	}
	
	
	/**
	 * Method hides some of the functionality needed to build an MDX-Set from current xqe-MDX-Node structure.
	 * Be aware that this method does not set binding-values.
	 * @param node		 						- node to use for construction.
	 * @param data 								- data passed on to the children's visits.
	 * @param setType 							- node type of the MDX set to build.
	 * @return AbstractMDXSet					- reference to the constructed AbstractMDXSet.
	 * @throws InterpreterException   			- when the set type is unhandled or a child cannot be interpreted.
	 */
	protected AbstractMDXSet buildSet(SimpleNode node, Object data, int setType) throws InterpreterException{
		
		// Only the two set types produced by visit() are accepted, and any other value is rejected
		// before a node is created.
		if((setType != 1039) &&
		   (setType != 1147)){
			StringBuffer errMsg = new StringBuffer(ERR_UNHANDLED);
			errMsg.append(APOSTROPHE);
			errMsg.append(setType);
			errMsg.append(APOSTROPHE);
			errMsg.append(PERIOD);
			throw new InterpreterException(errMsg.toString());
		}
	
		int numChildren = node.jjtGetNumChildren();
		AbstractMDXSet abstractMDXSet = (AbstractMDXSet)nodeFactory.createNode(setType);
		// Children are added in parse order, so the set keeps the order written in the MDX.
		for(int i=0; i<numChildren; i++){
			AbstractMDXNode abstractMDXNode = (AbstractMDXNode)node.jjtGetChild(i).accept(this, data);
			abstractMDXSet.addChild(abstractMDXNode);					
		}		
		return abstractMDXSet;
	}
	
	/** 
	 * Is called when an identifier refers to a level, but the '&' missing.
	 * 
	 * @param levelParts a String array containing the level name parts
	 * @param orgIdentifier - uniqueName of the level in MFW format
	 * @return String		- containing the fixed identifier
	 */
	private String addMissingAmpersand(String[] levelParts, String orgIdentifier) throws InterpreterException{
		String lastIdentifier = null;
		try{
			// The last identifier is parsed and then re-wrapped, so it can be compared against the
			// raw pieces of the original MDX text.
			lastIdentifier = UniqueNameParser.parseLastIdentifier(orgIdentifier);
			lastIdentifier = UniqueNameGenerator.createUniqueName(lastIdentifier);
		} catch(Exception e){
			throw new InterpreterException(FAIL_TO_PARSE + orgIdentifier, e);
		}
		
		String secondLastIdentifier = UniqueNameGenerator.createUniqueName(levelParts[levelParts.length - 1]);
		
		// Both strings are split on periods, so a period inside a bracketed name also splits it. A
		// match is located by piece position rather than by full parsing.
		String[] originalMDXParts = originalMDX.split(REG_EXPR_PERIOD);
		String[] orgIdentifierParts = orgIdentifier.split(REG_EXPR_PERIOD);
		for(int i=0; i<originalMDXParts.length; i++){
			int pos = originalMDXParts[i].indexOf(lastIdentifier);
			// A match needs the last identifier to appear after a prefix (pos greater than 0),
			// with the preceding piece equal to the wrapped second-last name. The prefix is then
			// inserted before the last part. A later match overwrites an earlier one.
			if(pos != NOT_FOUND && pos != 0 && i > 0 && originalMDXParts[i-1].equals(secondLastIdentifier)){
				StringBuffer newIdentifier = new StringBuffer();
				for(int j=0; j<orgIdentifierParts.length; j++){
					if(j != orgIdentifierParts.length - 1){
						newIdentifier.append(orgIdentifierParts[j]);
						newIdentifier.append(PERIOD);
					} else {
						// The text in front of the identifier, such as '&', is the part missing
						// from orgIdentifier.
						String missingPart = originalMDXParts[i].substring(0, pos);
						newIdentifier.append(missingPart);
						newIdentifier.append(orgIdentifierParts[j]);
					}
				}
				orgIdentifier = newIdentifier.toString();	
			}
		}
		return orgIdentifier;
	}
	
	private IMetadata bind(String[] parts, StringBuffer errMsg) {
		
		IMetadata metadata = null;
		String identifier = UniqueNameGenerator.createUniqueName(parts);
		
		// Every binding request is timed under the "mfwRequest" metric.
		MetricsService.startCollectingMetric(planningEnvironment.getRequestEnvironment(), "mfwRequest");
		try{
			
			metadata = calculation.bindMetadataToExternalNameInExpression(identifier);
			
		} catch(Throwable e){
			errMsg.append(SPACE);
			errMsg.append(e.getLocalizedMessage());							
		}
		MetricsService.endCollectingMetric(planningEnvironment.getRequestEnvironment(), "mfwRequest");
		
		return metadata;
		
	}
	
	/**
	 * Convenience-method to check the parse-tree for malformed MDX by making sure that 
	 * node X does not have more children than are realistically expected.
	 * @param node 	- to be checked for number of children.
	 * @param maxNumChildren - maximum number of children allowed for node.
	 * @throws InterpreterException
	 */
	protected void validateMaxNumchildren(SimpleNode node, int maxNumChildren) throws InterpreterException{
		int numChildren = node.jjtGetNumChildren();
		// The pooled Integer is used only to format the error message.
		Integer iNumChildren = XQEIntegerPool.getInteger(numChildren);
		if (numChildren > maxNumChildren) {
			StringBuffer errMsg = new StringBuffer(ERR_UNEXPECTED_NUM_CHILDREN);
			errMsg.append(APOSTROPHE);
			errMsg.append(iNumChildren.toString());
			errMsg.append(APOSTROPHE);		
			throw new InterpreterException(errMsg.toString());
		}
	}

	/**
	 * Convenience-method to insert the right XQE-class in your MDX-tree based on the MDX-function-String.
	 * Function-names can be added in the static-initializer.
	 * @param functionName - the name of the function to be interpreted.
	 * @return the node for the function, or null if the function is not supported.
	 */
	protected AbstractMDXNode buildMDXFuntion(String functionName) {
		// The name is upper-cased again here, so the lookup is case-insensitive even for callers
		// that pass mixed case.
		String key = functionName.toUpperCase();
		Integer type = MDX_FUNTION_TO_XQE_NODE_MAP.get(key);
		AbstractMDXNode mdxFunction = null;
		if(type != null){
			mdxFunction = (AbstractMDXNode)nodeFactory.createNode(type.intValue());
			// Both top/bottom types cover several MDX functions. The node is told which one
			// through the name as passed in.
			if ((type.intValue() == 1041) || (type.intValue() == 1042))
			{
				((MDXTopBottomFunction)mdxFunction).setOperatorType(functionName);
			}
		}
		return mdxFunction;
	}
	
	protected AbstractMDXNode buildMDXComparisonOperator(String operatorName) {
		Integer operatorType = COMPARISON_OPERATOR_TO_XQE_SUBTYPE_MAP.get(operatorName);
		MDXComparisonOperator mdxComparisonOperator = null;
		if(operatorType != null){
			// Every operator shares one node type, and the specific comparison is carried by the
			// subtype from the map. An unmapped name returns null.
			mdxComparisonOperator = (MDXComparisonOperator)nodeFactory.createNode(1070);
			mdxComparisonOperator.setOperatorType(operatorType);
		}
		return mdxComparisonOperator;
	}	
	
}
