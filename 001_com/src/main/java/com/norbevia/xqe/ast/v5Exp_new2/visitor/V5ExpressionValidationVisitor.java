/*
 * Checks the data types of a parsed expression tree against what each operator and function
 * expects, and throws InvalidFunctionParameterTypeException or
 * InvalidFunctionArgumentCountException when a child cannot fit. Most visit methods first send the
 * visitor down to the node's children, so checking runs bottom-up and a nested function has its
 * matched return type set before its parent reads it. Children are checked through
 * processExpressionChild, which accepts equivalent types, tries coerceToExpectedType, and
 * otherwise throws. Generic functions are matched in validateFunctionInFDS, which keeps coercing
 * mismatched arguments and matching again until the match is exact. The constructor settings for
 * interface id, OLAP parameter checking and detail filter context decide which lookup filters,
 * coercions and set comparisons apply.
 */
package com.norbevia.xqe.ast.v5Exp_new2.visitor;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTAddMemberToSetFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTAggregateAtClause;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTAggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTAggregateClause;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTAggregateFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTAggregateTupleClause;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTAggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTAlias;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTBetweenExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTBinarySetSummaryFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTCaseExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTCaseWhenClause;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTCastTarget;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTComparisonExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTContainsExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTCurrentMeasureFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTDateLiteral;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTDescendantsFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTDrilldownMemberFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTEndsWithExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTExtractFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTFloatLiteral;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTFormatFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTHierarchizeFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTIfExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTInExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTInRangeExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTIntegerLiteral;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTInternalHolder;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTIntervalLiteral;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTIsMissingExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTIsNullExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTJsonFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTLikeExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTLiteralNull;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTLiteralPrompt;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTLiteralRange;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTLiteralSpecial;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTLogicalExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTLookupExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTLookupMapElement;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTMemberAnalyticFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTMemberParameter;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTMemberSummaryFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTMovingAndRunningSummaryFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTOLAPSetFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTOption;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTOrderFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTOrderedValueExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTPassThrough;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTPeriodPredicate;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTPeriodValueConstructor;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTRowValueConstructor;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTStartsWithExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTStringFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTStringLiteral;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTTimeLiteral;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTTimeWithTZLiteral;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTTimestampLiteral;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTTimestampWithTZLiteral;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTTrimFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTValueAnalyticFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTValueExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTValueSummaryFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTVariableArgumentList;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTXmlFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.Node;
import com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.transformation.rsapi.RSAPIUtilities;
import com.norbevia.xqe.util.fds.FDSDataTypeEnum;
import com.norbevia.xqe.util.fds.FunctionDefinition;
import com.norbevia.xqe.util.fds.FunctionPool;
import com.norbevia.xqe.util.fds.FunctionPoolNode;
import com.norbevia.xqe.util.fds.IFunctionDefinition;
import com.norbevia.xqe.util.fds.IFunctionParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every visit returns the node it was given, and the data argument is only passed along to child
 * visits, never read here. A child whose FDS type is null is left unchecked by both
 * processExpressionChild overloads, so untyped subtrees pass through without errors.
 */
public class V5ExpressionValidationVisitor implements com.norbevia.xqe.ast.v5Exp_new2.parser.V5ExpressionParserVisitor {
    
    /**
     * Message text for the IllegalArgumentException thrown by the visit overloads for SimpleNode
     * and ASTInternalHolder.
     */
    private static final String VISIT_METHOD = "V5ExpressionParserVisitor.visit()";
    
    /**
     * When non-null it narrows the function lookup and, together with validateOLAPParameters, lets
     * an OLAP argument skip type checking for a function that the interface does not support.
     */
    private String interfaceID;
    /**
     * When false, coerceToExpectedType accepts any pairing that involves an OLAP type, within
     * clauses are not typed and break clauses only need ANY_VALUE; when true the strict coercion
     * table applies and those clauses must hold member sets. It is also passed to every FDS
     * lookup.
     */
    private boolean validateOLAPParameters;
    /**
     * Only read by the comparison visit: in a detail filter, = and <> between two non-value
     * operands are checked as set comparisons instead of value comparisons.
     */
    private boolean detailFilterContext;
    
    /**
     * Native function names, kept lowercase because validateFunctionInFDS lowercases the name
     * before testing it here. A listed function gets no FDS match, so its arguments are not
     * coerced and its node gets no return type from this visitor.
     */
    private final List<String> invalidInFDS = Arrays.asList(
            "decode",
            "greatest",
            "least",
            "translate",
            "varchar");
    
    /**
     * Optional; when present, each vendor function set id of the model becomes a filter on the
     * function lookup, and when null that step is skipped.
     */
    private MetadataConnection metadataConnection;
            
    
    /**
     * Stores the four settings as given; a null interface id or metadata connection is accepted
     * and only drops the matching lookup filter.
     */
    public V5ExpressionValidationVisitor(String theInterfaceID,
                                         boolean shouldValidateOLAPParameters,
                                         boolean inDetailFilterContext,
                                         MetadataConnection mdc) {
        
        this.interfaceID = theInterfaceID;
        this.validateOLAPParameters = shouldValidateOLAPParameters;
        this.detailFilterContext = inDetailFilterContext;
        this.metadataConnection = mdc;
    }
    
    /**
     * A null literal has no children and is returned as is, keeping whatever FDS type it already
     * carries; the other literal and identifier visits behave the same way.
     */
    public Object visit(ASTLiteralNull node, Object data) {
        return node;
    }
    
    public Object visit(ASTLiteralPrompt node, Object data) {
        return node;
    }
    
    /**
     * The parts of a range literal are visited so that nested nodes get checked, but the range
     * itself places no type demand on them.
     */
    public Object visit(ASTLiteralRange node, Object data) {
        
        node.childrenAccept(this, data);
        
        return node;
    }
    
    public Object visit(ASTLiteralSpecial node, Object data) {
        return node;
    }
    
    /**
     * Identifiers are leaves here; this visitor only reads their FDS type when a parent checks
     * them.
     */
    public Object visit(ASTMultiPartIdentifier node, Object data) {
        return node;
    }
    
    public Object visit(ASTMemberParameter node, Object data) {
        return node;
    }
    
    public Object visit(ASTMemberUniqueName node, Object data) {
        return node;
    }
    
    public Object visit(ASTLogicalExpression node, Object data) {
        
        // Visiting the children first matters: a function nested inside gets its matched return
        // type set during that visit, and the loop below reads the child types afterwards.
        node.childrenAccept(this, data);
        
        // All children in a logical expression need to be boolean
        for(int childIdx = 0; childIdx < node.jjtGetNumChildren(); childIdx++) {
            
            // coerceToExpectedType refuses every conversion to or from BOOLEAN, so an operand
            // typed as anything not equivalent to BOOLEAN throws, while an operand with a null
            // type passes.
            processExpressionChild(node, childIdx, FDSDataTypeEnum.BOOLEAN);
        }
        
        return node;
    }
    
    public Object visit(ASTLikeExpression node, Object data) {
        
        node.childrenAccept(this, data);
        
        // Both operands must fit STRING; a failure is reported with the 1-based position, so a bad
        // pattern is argument 2. Contains, starts with and ends with apply the same rule.
        processExpressionChild(node, 0, FDSDataTypeEnum.STRING);
        processExpressionChild(node, 1, FDSDataTypeEnum.STRING);
        
        return node;
    }
    
    public Object visit(ASTContainsExpression node, Object data) {
        
        node.childrenAccept(this, data);
        
        processExpressionChild(node, 0, FDSDataTypeEnum.STRING);
        processExpressionChild(node, 1, FDSDataTypeEnum.STRING);
        
        return node;
    }
    
    public Object visit(ASTStartsWithExpression node, Object data) {
        
        node.childrenAccept(this, data);
        
        processExpressionChild(node, 0, FDSDataTypeEnum.STRING);
        processExpressionChild(node, 1, FDSDataTypeEnum.STRING);
        
        return node;
    }
    
    public Object visit(ASTEndsWithExpression node, Object data) {
        
        node.childrenAccept(this, data);
        
        processExpressionChild(node, 0, FDSDataTypeEnum.STRING);
        processExpressionChild(node, 1, FDSDataTypeEnum.STRING);
        
        return node;
    }
    
    /**
     * If either of the first two children has a null type nothing is checked. If either is a value
     * type, every child must fit ANY_VALUE; otherwise the tested expression must fit MEMBERSET and
     * every bound MEMBER. Example: a LEVEL tested expression can pass in the member branch,
     * because the coercion table maps LEVEL to MEMBERSET.
     */
    public Object visit(ASTBetweenExpression node, Object data) {
        
        node.childrenAccept(this, data);
        
        SimpleNode firstChild = (SimpleNode) node.jjtGetChild(0);
        SimpleNode secondChild = (SimpleNode) node.jjtGetChild(1);
        
        FDSDataTypeEnum firstChildDataType = firstChild.getFDSDataType();
        FDSDataTypeEnum secondChildDataType = secondChild.getFDSDataType(); 
        
        if(firstChildDataType != null && secondChildDataType != null) {
            
            // One value-typed side is enough to switch the whole expression to value checking,
            // including any bounds beyond the second child.
            if(firstChildDataType.isValueType() ||
               secondChildDataType.isValueType()) {
        
                // All children in a between expression on values need to be any_value
                for(int i = 0; i < node.jjtGetNumChildren(); i++) {
                    
                    processExpressionChild(node, i, FDSDataTypeEnum.ANY_VALUE);
                }
                
            }
            else {
             
                // Not on values so the first child is a member set
                processExpressionChild(node, 0, FDSDataTypeEnum.MEMBERSET);
                
                // All other children in a between expression need to be members
                for(int i = 1; i < node.jjtGetNumChildren(); i++) {
                    
                    processExpressionChild(node, i, FDSDataTypeEnum.MEMBER);
                }
            }
        }
        
        return node;
    }
    
    public Object visit(ASTIsMissingExpression node, Object data) {
        
        node.childrenAccept(this, data);
        
        // The first and only child can be any type
        processExpressionChild(node, 0, FDSDataTypeEnum.ANY_VALUE);
        
        return node;
    }
    
    public Object visit(ASTIsNullExpression node, Object data) {
        
        node.childrenAccept(this, data);
        
        // The first and only child can be any type
        processExpressionChild(node, 0, FDSDataTypeEnum.ANY_VALUE);
        
        return node;
    }
    
    /**
     * Chooses between a value membership test and a member membership test from the left operand.
     * A measure identifier counts as a value even when its FDS type is not a value type, and a
     * left side typed ANY is also treated as a value; a null type on either of the first two
     * children skips checking.
     */
    public Object visit(ASTInExpression node, Object data) {
        
        node.childrenAccept(this, data);
                
        SimpleNode lhsNode = (SimpleNode) node.jjtGetChild(0);
        SimpleNode rhsNode = (SimpleNode) node.jjtGetChild(1);
        
        FDSDataTypeEnum lhsDataType = lhsNode.getFDSDataType();
        FDSDataTypeEnum rhsDataType = rhsNode.getFDSDataType();
        
        if(lhsDataType != null && rhsDataType != null) {
        
        	// Only an identifier flagged as a measure counts here; any other node is judged by its
        	// FDS type alone.
        	boolean lhsIsMeasure = (lhsNode instanceof ASTMultiPartIdentifier &&
        			                ((ASTMultiPartIdentifier)lhsNode).isMeasure());
        	
        	boolean lhsIsValue = (lhsDataType.isValueType() || lhsIsMeasure);
        	
            if(lhsIsValue || 
               lhsDataType == FDSDataTypeEnum.ANY) {
                
                // Left hand side is any_value because it is on a measure or value
                for(int i = 0; i < node.jjtGetNumChildren(); i++) {
                    
                    processExpressionChild(node, i, FDSDataTypeEnum.ANY_VALUE);
                }
            }
            else {
                
                // Not on a value so first child is a member set
                processExpressionChild(node, 0, FDSDataTypeEnum.MEMBERSET);
                
                // Exactly two children means a single right-hand operand, which may be a member or
                // a whole set; with more children each listed item must be a single member.
                // Example: a level tested against three members has four children, so children 1
                // to 3 are each checked as MEMBER.
                if(node.jjtGetNumChildren() == 2) {
                    
                    // The second child can be a member or a member set
                    ArrayList<FDSDataTypeEnum> types = new ArrayList<FDSDataTypeEnum>();
                    types.add(FDSDataTypeEnum.MEMBER);
                    types.add(FDSDataTypeEnum.MEMBERSET);
                    
                    // The list overload tries equivalence with MEMBER, then MEMBERSET, and only
                    // attempts coercion when the child type or one of these types is OLAP.
                    processExpressionChild(node, 1, types);
                }
                else {
                    
                    // All children greater than 1 need to be members
                    for(int i = 1; i < node.jjtGetNumChildren(); i++) {
                        
                        processExpressionChild(node, i, FDSDataTypeEnum.MEMBER);
                    }
                }
            }
        }
        
        return node;
    }
    
    /**
     * The remaining children are only visited, so they are not constrained here.
     */
    public Object visit(ASTInRangeExpression node, Object data) {
        
        node.childrenAccept(this, data);
        
        // Only the first child is typed
        processExpressionChild(node, 0, FDSDataTypeEnum.ANY_VALUE);
        
        return node;
    }
    
    /**
     * A null type on either operand skips checking. Otherwise the comparison is a set comparison
     * only in a detail filter, with = or <>, and with neither operand a value type; every other
     * case checks both operands against ANY_VALUE.
     */
    public Object visit(ASTComparisonExpression node, Object data) {
        
        node.childrenAccept(this, data);
        
        SimpleNode lhsNode = (SimpleNode) node.jjtGetChild(0);
        SimpleNode rhsNode = (SimpleNode) node.jjtGetChild(1);
        
        FDSDataTypeEnum lhsDataType = lhsNode.getFDSDataType();
        FDSDataTypeEnum rhsDataType = rhsNode.getFDSDataType();
        
        if(lhsDataType != null && rhsDataType != null) {
            
            boolean lhsIsValue = lhsDataType.isValueType();
            boolean rhsIsValue = rhsDataType.isValueType();
            
            // The subtype test limits set comparisons to equality and inequality; an operator such
            // as < falls back to value checking even between two members.
            boolean setComparison = (!lhsIsValue && !rhsIsValue && detailFilterContext &&
                                     (node.getSubType() == ASTComparisonExpression.SUBTYPE_EQUAL ||
                                      node.getSubType() == ASTComparisonExpression.SUBTYPE_NOTEQUAL));
            
            // In a set comparison the left side must fit MEMBERSET and the right side may fit
            // MEMBER or MEMBERSET.
            if(setComparison) {
                
                // Only on member sets or members
                processExpressionChild(node, 0, FDSDataTypeEnum.MEMBERSET);
                
                ArrayList<FDSDataTypeEnum> types = new ArrayList<FDSDataTypeEnum>();
                types.add(FDSDataTypeEnum.MEMBER);
                types.add(FDSDataTypeEnum.MEMBERSET);
                
                processExpressionChild(node, 1, types);
            }
            else {
                
                // Both children need to be any value             
                processExpressionChild(node, 0, FDSDataTypeEnum.ANY_VALUE);
                processExpressionChild(node, 1, FDSDataTypeEnum.ANY_VALUE);
            }
        
        
        }
        
        return node;
    }
    
    /**
     * Every operand of a value expression must fit ANY_VALUE; a MEMBER or TUPLE operand can still
     * pass where coercion is attempted, via the coercion table.
     */
    public Object visit(ASTValueExpression node, Object data) {
        
        node.childrenAccept(this, data);
        
        // All children need to be any value
        for(int i = 0; i < node.jjtGetNumChildren(); i++) {
            
            processExpressionChild(node, i, FDSDataTypeEnum.ANY_VALUE);
        }
        
        return node;
    }
    
    /**
     * Pass-through nodes are not descended into, so nothing beneath them is checked.
     */
    public Object visit(ASTPassThrough node, Object data) {
        
        return node;
    }
    
    /**
     * Runs two passes. The first walks the when clauses in order, checking searched-case
     * conditions as BOOLEAN and asking canConditionBeCollapsed whether each condition only
     * compares literals or prompts; it stops at the first that does not. The second pass runs only
     * when foundMacro ends false and checks when values, then-branches, search value and else
     * branch against ANY_VALUE. Example: case ?p? when 'a' then x when 'b' then y else z end
     * compares a prompt with string literals, so x, y and z are left unchecked.
     */
    public Object visit(ASTCaseExpression node, Object data) {
        
        node.childrenAccept(this, data);
        
        // If every when condition only compares literals or prompts,
        // the branches are left untyped.
        boolean foundMacro = false;
        // Holds the simple-case search value once child 0 is seen; in a searched case it stays
        // null and only the single-argument collapse check is used.
        SimpleNode lhsNode = null;
        
        for(int childIdx = 0; childIdx < node.jjtGetNumChildren(); childIdx++) {
            
            SimpleNode child = (SimpleNode) node.jjtGetChild(childIdx);
            
            if(child instanceof ASTCaseWhenClause) {
                
                // The first child of a when clause is its condition in a searched case, or its
                // comparison value in a simple case.
                SimpleNode grandChild = (SimpleNode) child.jjtGetChild(0);
                // Searched case: the when expression is a condition
                if (node.getSubType() == ASTCaseExpression.SUBTYPE_SEARCH_CASE) {
                    processExpressionChild(child, 0, FDSDataTypeEnum.BOOLEAN);
                    foundMacro = canConditionBeCollapsed(grandChild);
                } else {
                    // Each when value is paired with the search value, so a prompt search value
                    // with literal when values is collapsible.
                    foundMacro = canConditionBeCollapsed(lhsNode, grandChild);
                }
            }
            else if(childIdx == 0 && node.getSubType() == ASTCaseExpression.SUBTYPE_SIMPLE_CASE) {
                
                // Simple case: This is the search value. It can be any type.
                lhsNode = child;
                // The continue skips the stop test below, since foundMacro is still false when the
                // search value is reached.
                continue;
            }
            
            // Any child reached with foundMacro false ends the first pass, including an else
            // branch met before any collapsible when clause.
            if(!foundMacro) {
                break;
            }
        }
        
        // This pass also runs when the case has no when clause at all, since foundMacro starts as
        // false.
        if(!foundMacro) {
            
            for(int childIdx = 0; childIdx < node.jjtGetNumChildren(); childIdx++) {
                
                SimpleNode child = (SimpleNode) node.jjtGetChild(childIdx);
                
                if(child instanceof ASTCaseWhenClause) {
                    
                    // The first child is the when expression which can be any type. For a searched case it was already checked as boolean
                    if (node.getSubType() != ASTCaseExpression.SUBTYPE_SEARCH_CASE) {
                        processExpressionChild(child, 0, FDSDataTypeEnum.ANY_VALUE);
                    }
                    
                    // The second child is the Then expression which can be any type
                    processExpressionChild(child, 1, FDSDataTypeEnum.ANY_VALUE);
                }
                else {
                    
                    // The search value or else expression which can be any type
                    processExpressionChild(node, childIdx, FDSDataTypeEnum.ANY_VALUE);
                }
            }
        }
        
        return node;
    }
    
    /**
     * The when clause's condition and result are typed by the enclosing case visit, which knows
     * whether the case is simple or searched.
     */
    public Object visit(ASTCaseWhenClause node, Object data) {
        
        node.childrenAccept(this, data);
        
        return node;
    }
    
    /**
     * The condition is checked as BOOLEAN first; the branches are checked against ANY_VALUE only
     * when the condition is not collapsible. Example: if (?p? = 'x') then a else b leaves a and b
     * unchecked.
     */
    public Object visit(ASTIfExpression node, Object data) {
        
        node.childrenAccept(this, data);
        
        for(int childIdx = 0; childIdx < node.jjtGetNumChildren(); childIdx++) {
            
            FDSDataTypeEnum expectedDataType = null;
            
            if(childIdx == 0) {
                
                // The condition needs to be boolean
                expectedDataType = FDSDataTypeEnum.BOOLEAN;
            }
            else {
                
                // The other expressions can be any type
                expectedDataType = FDSDataTypeEnum.ANY_VALUE;
            }
            
            // processExpressionChild reports the condition as argument 1 and the branches from
            // argument 2 onwards.
            processExpressionChild(node, childIdx, expectedDataType);
            
            // Stop when the condition only compares literals or prompts
            if(childIdx == 0) {
                
                SimpleNode child = (SimpleNode) node.jjtGetChild(0);
                
                if(canConditionBeCollapsed(child)) {
                    
                    // Breaking here skips the branch checks, after the condition itself has
                    // already been type-checked at index 0.
                    break;
                }
            }
        }
        
        return node;
    }
    
    /**
     * Every child except a map element must fit ANY_VALUE.
     */
    public Object visit(ASTLookupExpression node, Object data) {
        
        node.childrenAccept(this, data);
        
        for(int childIdx = 0; childIdx < node.jjtGetNumChildren(); childIdx++) {
            
            SimpleNode child = (SimpleNode) node.jjtGetChild(childIdx);
            
            // We don't need to type ASTLookupMapElements as the 
            // ASTLookupMapElement sub-tree is typed on its own because its children are validated.
            if(!(child instanceof ASTLookupMapElement)) {
            
                processExpressionChild(node, childIdx, FDSDataTypeEnum.ANY_VALUE);
            }
        }
        
        return node;
    }
    
    /**
     * Every child of a map entry must fit ANY_VALUE.
     */
    public Object visit(ASTLookupMapElement node, Object data) {
        
        node.childrenAccept(this, data);
        
        for(int childIdx = 0; childIdx < node.jjtGetNumChildren(); childIdx++) {
            
            processExpressionChild(node, childIdx, FDSDataTypeEnum.ANY_VALUE);
        }
        
        return node;
    }
    
    /**
     * Each aggregate visit works the same way: visit the children, then processAggregateChildren
     * checks the aggregated expressions and leaves the aggregate clauses to their own visits.
     */
    public Object visit(ASTMemberSummaryFunction node, Object data) {
        
        node.childrenAccept(this, data);
        
        processAggregateChildren(node);
        
        return node;
    }
    
    public Object visit(ASTValueSummaryFunction node, Object data) {
        
        node.childrenAccept(this, data);
        
        processAggregateChildren(node);
        
        return node;
    }
    
    public Object visit(ASTMovingAndRunningSummaryFunction node, Object data) {
        
        node.childrenAccept(this, data);
        
        processAggregateChildren(node);
        
        return node;
    }
    
    public Object visit(ASTBinarySetSummaryFunction node, Object data) {
        
        node.childrenAccept(this, data);
        
        processAggregateChildren(node);
        
        return node;
    }
    
    public Object visit(ASTMemberAnalyticFunction node, Object data) {
        
        node.childrenAccept(this, data);
        
        processAggregateChildren(node);
        
        return node;
    }
    
    public Object visit(ASTValueAnalyticFunction node, Object data) {
        
        node.childrenAccept(this, data);
        
        processAggregateChildren(node);
        
        return node;
    }
    
    /**
     * Passing this node as the parent lets processExpressionChild name the enclosing node instead
     * of this one when the value does not fit.
     */
    public Object visit(ASTOrderedValueExpression node, Object data) {
        
        node.childrenAccept(this, data);
        
        // The parent node is responsible for making sure this is 
        // called in the correct context ie: order function
        
        processExpressionChild(node, 0, FDSDataTypeEnum.ANY_VALUE);
        
        return node;
    }

    public Object visit(ASTAggregateTupleClause node, Object data) {
        node.childrenAccept(this, data);
        
        // All children need to be members
        for(int childIdx = 0; childIdx < node.jjtGetNumChildren(); childIdx++) {
            
            processExpressionChild(node, childIdx, FDSDataTypeEnum.MEMBER);
        } 
        
        return node;
    }
    
    /**
     * The clause is typed only when OLAP parameters are validated and it is the within-set form;
     * any other within clause just has its children visited.
     */
    public Object visit(ASTAggregateWithinClause node, Object data) {
        
        node.childrenAccept(this, data);
        
        if(validateOLAPParameters && node.getSubType() == ASTAggregateWithinClause.SUBTYPE_WITHIN_SET) {
            
            // All expressions in a within clause are member sets (except explicit properties)
            processOLAPAggregateChildren(node);
        }
        
        return node;
    }
    
    public Object visit(ASTAggregateAtClause node, Object data) {
        
        node.childrenAccept(this, data);
        
        // All children need to be any value
        for(int childIdx = 0; childIdx < node.jjtGetNumChildren(); childIdx++) {
            
            processExpressionChild(node, childIdx, FDSDataTypeEnum.ANY_VALUE);
        } 
        
        return node;
    }
    
    /**
     * With OLAP validation each break expression must fit MEMBERSET, except explicit property
     * identifiers; without it every break expression only needs to fit ANY_VALUE.
     */
    public Object visit(ASTAggregateBreakClause node, Object data) {

        node.childrenAccept(this, data);
        
        if(validateOLAPParameters) {
            
            // All expressions in a by clause are member sets (except explicit properties)
            processOLAPAggregateChildren(node);
        }
        else {
            
            // All expressions in a break clause are any value
            for(int childIdx = 0; childIdx < node.jjtGetNumChildren(); childIdx++) {
                
                processExpressionChild(node, childIdx, FDSDataTypeEnum.ANY_VALUE);
            }
        }
        
        return node;
    }
    
    /**
     * Collects one type per argument, substituting ANY for untyped ones, and asks
     * validateFunctionInFDS for an exact match. The same parameterTypes list is updated there with
     * coerced types, so a return type tied to an argument position reflects the coerced argument.
     * When there is no match, including functions listed in invalidInFDS, the node's type and
     * usage are left as they were.
     */
    public Object visit(ASTFunction node, Object data) {
        
        node.childrenAccept(this, data);
        
        // Filled in child order so that position i describes child i.
        ArrayList<FDSDataTypeEnum> parameterTypes = new ArrayList<FDSDataTypeEnum>();
        
        for(int i = 0; i < node.jjtGetNumChildren(); i++) {
            
            SimpleNode child = (SimpleNode) node.jjtGetChild(i);
            FDSDataTypeEnum childDataType = child.getFDSDataType();
            
            if(childDataType == null) {
                
                // ANY keeps positions aligned with the children when a child has no type yet.
                parameterTypes.add(FDSDataTypeEnum.ANY);
            }
            else {
                
                parameterTypes.add(childDataType);
            }
        }
        
        // Any coercion failure, count mismatch or top/bottom argument error comes out of this call
        // as an exception.
        IFunctionDefinition.MatchedFunction matches = validateFunctionInFDS(node, parameterTypes);

        if (matches != null) {
          FDSDataTypeEnum returnType = matches.getFunctionNode().getReturnType();
          if (returnType != null) {

            // Set the return type for this node if it is returning the type that was
            // passed in.
            if (returnType.getParameterDataTypePosition() != -1) {
              // The parameter position is 1-based: a return type pointing at position 2 takes
              // parameterTypes.get(1), the type of the second argument.
              returnType = parameterTypes.get(returnType.getParameterDataTypePosition() - 1);
            }

            // Setting the type on the node is what lets the enclosing expression check this
            // function call as a typed child.
            node.setFDSDataType(returnType);
          }
          String usageStr = matches.getFunctionNode().getUsage(); 
          // An empty usage string leaves the node's existing usage unchanged.
          if(usageStr.length() > 0) {
            node.setFDSUsage(usageStr); 
          }
        }
        
        return node;
    }
    
    
    
    /**
     * Returns the exact match, or null when the function is skipped or nothing matches by name. A
     * name-and-count match with mismatched argument types coerces those arguments, writes them
     * back into parameterTypes, and looks up again; a name-only match throws
     * InvalidFunctionArgumentCountException with the count from the match. parameterTypes must
     * hold one entry per child of the function, since mismatch positions index both.
     */
    IFunctionDefinition.MatchedFunction validateFunctionInFDS(ASTFunction function,
                                                              List<FDSDataTypeEnum> parameterTypes) {
        
        String name = function.getNativeName();
        
        // Some functions are not validated in the FDS so neither are their parameters.
        if(invalidInFDS.contains(name.toLowerCase())) {
            // A skipped function returns before any filter or lookup work.
            return null;
        }
        
        // The definition is obtained and configured on each call, with the fixed filters below and
        // then the optional interface id and vendor function set filters.
        IFunctionDefinition functionDefinition = IFunctionDefinition.Factory.createFDAllLocales();
        functionDefinition.addContextFiltersForCQE();
        functionDefinition.showHidden();
        functionDefinition.addTypeFilter("function");
        
        // Without an interface id the lookup is not narrowed to a datasource interface.
        if(interfaceID != null) {
            
            functionDefinition.addModelDatasourceInterfaceIDFilter(interfaceID);
        }
        
        // Add a filter for the functions that are in the vendor functions sets within the model
        if(metadataConnection != null) {
            
            List<String> vendorIDList = metadataConnection.getModelFunctionSetVendorIDs();
            // Each vendor id adds its own filter; an empty list adds none.
            for(String vendorID : vendorIDList) {
                    
                functionDefinition.addVendorFunctionSetFilter(vendorID);
            }
        }
        
        // Null until the first lookup; the loop condition treats null like a non-exact match, so
        // the first lookup always runs.
        IFunctionDefinition.MatchedFunction matches = null;
        
        // Keep trying to match until we can get an exact match
        while(matches == null || matches.getMatchType() != IFunctionDefinition.MatchTypeEnum.EXACT) {
        
            // On later rounds the argument types passed here include the coercions made in the
            // previous round.
            matches = functionDefinition.findFuncListByNameAndParameterTypes(function, 
                                                                             name, 
                                                                             parameterTypes,
                                                                             validateOLAPParameters);
        
            // No match of any kind ends validation with null and no error; the caller then leaves
            // the node untyped.
            if(!matches.hasMatch()) {
                
                return null;
            }

            // For top/bottom functions with three arguments, explicit property arguments get extra
            // checks before any coercion, and the exceptions thrown have logging disabled.
            if(isTopBottomFunction(function)) {
                if (function.jjtGetNumChildren() == 3) {
                  // An explicit property as the second argument is rejected outright, reported
                  // with the expected types of parameter index 1 of the matched definition.
                  if ((function.jjtGetChild(1) instanceof ASTMultiPartIdentifier) && (((ASTMultiPartIdentifier)function.jjtGetChild(1)).isExplicitProperty())) {
                    // An explicit property is not accepted at this position of a top/bottom function.
                    List<FDSDataTypeEnum> expectedDataTypes = matches.getFunctionNode().getParameters().get(1).getTypes();
                    InvalidFunctionParameterTypeException ex = new InvalidFunctionParameterTypeException(
                        function.getNativeName(), 1, expectedDataTypes);
                    ex.setLoggingAllowed(false);
                    throw ex;
                  }
                  if ((function.jjtGetChild(2) instanceof ASTMultiPartIdentifier) && (((ASTMultiPartIdentifier)function.jjtGetChild(2)).isExplicitProperty())) {
                    // An explicit property at this position is only accepted when its query item has a hierarchy.
                    Object metadata = (((ASTMultiPartIdentifier)function.jjtGetChild(2)).getPropertyValue("metadata"));
                    // The third argument may be an explicit property unless its metadata is an
                    // IQueryItem without a hierarchy; metadata of any other kind, or none, is let
                    // through.
                    if((metadata instanceof IQueryItem) && ((IQueryItem)metadata).getHierarchy() == null) {
                      List<FDSDataTypeEnum> expectedDataTypes = matches.getFunctionNode().getParameters().get(2).getTypes();
                      InvalidFunctionParameterTypeException ex = new InvalidFunctionParameterTypeException(
                          function.getNativeName(), 2, expectedDataTypes);
                      ex.setLoggingAllowed(false);
                      throw ex;
                    }
                  }
                }
            }
        
            // Each mismatched argument is either accepted as its first expected type or run
            // through processExpressionChild, which throws if none of the expected types fit.
            if(matches.getMatchType() == IFunctionDefinition.MatchTypeEnum.NAME_COUNT) {
            
                for(IFunctionDefinition.ParameterMismatch mismatch: matches.getParameterMismatches()) {
                
                    List<FDSDataTypeEnum> types = mismatch.getExpectedParameter().getTypes();
                    
                    boolean allowMismatch = false;
                    
                    // Both OLAP validation and an interface id are required before a mismatch can
                    // be waved through.
                    if(validateOLAPParameters && interfaceID != null) {
                        
                        // Reads the argument's current type, which may already be a type coerced
                        // in an earlier round.
                        if(parameterTypes.get(mismatch.getPosition()).isOLAP()) {
                            
                            // An OLAP parameter is allowed when the function doesn't
                            // support the interface id of the model.
                            allowMismatch = !matches.getFunctionNode().isSupportedByModelDatasourceInterfaceID(interfaceID);
                        }
                    }
                    
                    FDSDataTypeEnum coercedDataType = null;
                    
                    // A waved-through argument skips processExpressionChild and takes the first
                    // expected type without any coercion check.
                    if(allowMismatch) {
                        
                        // Coerce to the first expected type of the parameter
                        coercedDataType = types.get(0);
                    }
                    else {
                    
                        // For an untyped child this returns null, since the list overload returns
                        // the child's own FDS type unchanged.
                        coercedDataType = processExpressionChild(function, mismatch.getPosition(), types);
                    }
                    
                    // Writing the type back changes what the next lookup sees and, in the caller,
                    // what a position-based return type resolves to.
                    parameterTypes.set(mismatch.getPosition(), coercedDataType);
                }
                
                // Go back through the loop and get the matches
                continue;
            }
            else if(matches.getMatchType() == IFunctionDefinition.MatchTypeEnum.NAME) {
            
                // The name matched but no definition takes this many arguments.
                throw new InvalidFunctionArgumentCountException(name, matches.getParameterCount());
            }
        }

        // Reached only once the loop condition sees an EXACT match.
        return matches;
    }
    
    /**
     * XML and JSON functions are not matched in the FDS; only their children are visited.
     */
    public Object visit(ASTXmlFunction node, Object data) {
        
        node.childrenAccept(this, data);
        
        return node;
    }
    
    public Object visit(ASTJsonFunction node, Object data) {
        
        node.childrenAccept(this, data);
        
        return node;
    }
    
    /**
     * The cast selects the ASTFunction overload, which visits the children again before matching
     * the function in the FDS.
     */
    public Object visit(ASTStringFunction node, Object data) {

        node.childrenAccept(this, data);

        return visit((ASTFunction) node, data);
    }

    /**
     * Delegates entirely to the ASTFunction path, including the child visits.
     */
    public Object visit(ASTAddMemberToSetFunction node, Object data) {
        
        return visit((ASTFunction) node, data);
    }
    
    /**
     * Cast target children are visited but not typed.
     */
    public Object visit(ASTCastTarget node, Object data) {
        
        node.childrenAccept(this, data);
        
        return node;
    }
    
    /**
     * Has no children to check and is returned untouched.
     */
    public Object visit(ASTCurrentMeasureFunction node, Object data) {
        
        return node;
    }
    
    /**
     * Descendants, order and extract functions are matched in the FDS like any generic function.
     */
    public Object visit(ASTDescendantsFunction node, Object data) {

        return visit((ASTFunction) node, data);
    }
    
    public Object visit(ASTExtractFunction node, Object data) {

        node.childrenAccept(this, data);
        
        return visit((ASTFunction) node, data);
    }
    
    /**
     * Format functions are not matched in the FDS; only their children are visited.
     */
    public Object visit(ASTFormatFunction node, Object data) {
        
        node.childrenAccept(this, data);
        
        return node;
    }
    
    public Object visit(ASTOrderFunction node, Object data) {
        
        return visit((ASTFunction) node, data);
    }
    
    /**
     * Every trim argument must fit STRING, reported by 1-based position.
     */
    public Object visit(ASTTrimFunction node, Object data) {
        
        node.childrenAccept(this, data);
        
        // All children need to be strings
        for(int childIdx = 0; childIdx < node.jjtGetNumChildren(); childIdx++) {
            
            processExpressionChild(node, childIdx, FDSDataTypeEnum.STRING);
        }
        
        return node;
    }
    
    /**
     * Numeric, string, date, time and interval literals are leaves and are returned unchanged.
     */
    public Object visit(ASTIntegerLiteral node, Object data) {
        
        return node;
    }
    
    public Object visit(ASTFloatLiteral node, Object data) {
        
        return node;
    }
    
    public Object visit(ASTStringLiteral node, Object data) {
        
        return node;
    }
    
    public Object visit(ASTDateLiteral node, Object data) {
        
        return node;
    }
    
    public Object visit(ASTTimeLiteral node, Object data) {
        
        return node;
    }
    
    public Object visit(ASTTimestampLiteral node, Object data) {
        
        return node;
    }
    
    public Object visit(ASTTimeWithTZLiteral node, Object data) {
        
        return node;
    }
    
    public Object visit(ASTTimestampWithTZLiteral node, Object data) {
        
        return node;
    }
    
    public Object visit(ASTIntervalLiteral node, Object data) {
        
        return node;
    }
    
    /**
     * Argument lists, aliases and options only pass the visitor on to their children.
     */
    public Object visit(ASTVariableArgumentList node, Object data) {
        
        node.childrenAccept(this, data);
        
        return node;
    }
    
    public Object visit(ASTAlias node, Object data) {
        
        node.childrenAccept(this, data);
        
        return node;
    }
    
    public Object visit(ASTOption node, Object data) {
        
        node.childrenAccept(this, data);
        
        return node;
    }
    
    /**
     * OLAP set, hierarchize and drilldown functions are matched in the FDS exactly like generic
     * functions.
     */
    @Override
    public Object visit(ASTOLAPSetFunction node, Object data) {
        
        return visit((ASTFunction) node, data);
    }
    
    /**
     * Reaching this generic overload throws instead of returning a node.
     */
    @Override
    public Object visit(SimpleNode node, Object data) {
        
        throw new IllegalArgumentException(VISIT_METHOD);
    }
    
    /**
     * Internal holder nodes are refused the same way.
     */
    @Override
    public Object visit(ASTInternalHolder node, Object data) {
        
        throw new IllegalArgumentException(VISIT_METHOD);
    }
    
    /**
     * Row value constructors, period value constructors and period predicates visit their children
     * without constraining their types.
     */
    @Override
    public Object visit(ASTRowValueConstructor node, Object data) {
        
        node.childrenAccept(this, data);
        
        return node;
    }
    
    @Override
    public Object visit(ASTPeriodValueConstructor node, Object data) {
        
        node.childrenAccept(this, data);
        
        return node;
    }
    
    @Override
    public Object visit(ASTPeriodPredicate node, Object data) {
        
        node.childrenAccept(this, data);
        
        return node;
    }
    
    /**
     * Called by the within and break clause visits when OLAP parameters are validated; each child
     * must fit MEMBERSET unless it is an explicit property identifier. Example: a LEVEL child can
     * pass, since the coercion table maps LEVEL to MEMBERSET.
     */
    private void processOLAPAggregateChildren(SimpleNode parent) {
        
        // All expressions in an OLAP aggregate clause are member sets
        // except explicit properties
        for(int childIdx = 0; childIdx < parent.jjtGetNumChildren(); childIdx++) {
            
            SimpleNode child = (SimpleNode) parent.jjtGetChild(childIdx);
            boolean isExplicitProperty = false;
            
            if(child instanceof ASTMultiPartIdentifier) {
                
                // Explicit properties are the one kind of identifier exempt from the member-set
                // rule.
                isExplicitProperty = ((ASTMultiPartIdentifier)child).isExplicitProperty();
            }
            
            if(!isExplicitProperty) {
            
                processExpressionChild(parent,
                                       childIdx,
                                       FDSDataTypeEnum.MEMBERSET);
            }
        }
    }
    
    /**
     * A null child type is returned unchanged and never fails; an equivalent type is returned as
     * is; otherwise coercion is attempted unless both types are value types, and the expected type
     * is returned on success. The child node's own type is not changed here. Example: a MEMBER
     * child expected as ANY_VALUE, when the guard allows the attempt, comes back as ANY_VALUE.
     */
    private FDSDataTypeEnum processExpressionChild(SimpleNode parent,
                                                   int childIdx,
                                                   FDSDataTypeEnum expectedDataType) {
        
        SimpleNode child = (SimpleNode) parent.jjtGetChild(childIdx);
        FDSDataTypeEnum childDataType = child.getFDSDataType();
        
        // Coerce a type if it makes sense
        if(childDataType != null && !childDataType.isEquivalent(expectedDataType)) {
            
            // Wrapped in a list only because the exception takes a list of expected types.
            ArrayList<FDSDataTypeEnum> types = new ArrayList<FDSDataTypeEnum>();
            types.add(expectedDataType);
            boolean childIsValid = false;
            
            // Do not coerce from a value to a value
            if(!childDataType.isValueType() || !expectedDataType.isValueType()) {
            
                // coerceToExpectedType decides from the type pair alone, not from the child node.
                if(coerceToExpectedType(childDataType, expectedDataType)) {
                    
                    childDataType = expectedDataType;
                    childIsValid = true;
                }
            }
            
            // childIsValid stays false both when the value-to-value guard skips coercion and when
            // the table refuses it.
            if(!childIsValid) {
            
                // For an ordered value expression refer to its parent in the error
                if(parent instanceof ASTOrderedValueExpression &&
                   parent.jjtGetParent() != null) {
                    
                    // The ordered value expression visit passes itself as parent, so this
                    // redirects the error to the node that encloses it.
                    parent = (SimpleNode)parent.jjtGetParent();
                }
                
                // Positions in the message are 1-based, so child index 0 is reported as argument
                // 1.
                throw new InvalidFunctionParameterTypeException(parent.getNativeName(), (childIdx + 1), types);
            }
        }
        
        return childDataType;
    }
    
    /**
     * Equivalence with any listed type succeeds first. Coercion is attempted only when the child
     * type or any listed type is OLAP, and it tries the list in order, so the first coercible type
     * wins. Example: with ANY_VALUE listed before MEMBERSET, a MEMBER child that reaches coercion
     * is returned as ANY_VALUE.
     */
    private FDSDataTypeEnum processExpressionChild(SimpleNode parent,
                                                   int childIdx,
                                                   List<FDSDataTypeEnum> expectedDataTypes) {
        
        SimpleNode child = (SimpleNode) parent.jjtGetChild(childIdx);
        FDSDataTypeEnum childDataType = child.getFDSDataType();
      
        // An untyped child skips all checks and null is returned.
        if (childDataType != null) {
            boolean childIsValid = false;
            
            boolean expectedOLAPType = false;
            for (FDSDataTypeEnum expectedDataType : expectedDataTypes) {

                if (childDataType.isEquivalent(expectedDataType)) {
                    childIsValid = true;
                    break;
                }
                if (expectedDataType.isOLAP()) {
                    expectedOLAPType = true;
                }
            }

            // A non-equivalent child gets no coercion attempt when neither it nor any listed type
            // is OLAP, and fails directly.
            if (!childIsValid && (childDataType.isOLAP() || expectedOLAPType)) {
                for (FDSDataTypeEnum expectedDataType : expectedDataTypes) {

                    if (coerceToExpectedType(childDataType, expectedDataType)) {
                        // A member set is not accepted for a count distinct child, or for
                        // a measure passed to a top/bottom function; the child stays invalid.
                        if (FDSDataTypeEnum.MEMBERSET.equals(expectedDataType) &&
                                (FunctionDefinition.hasCountDistinct(child) || (parent instanceof ASTFunction) && (isTopBottomFunction((ASTFunction) parent) && isMeasure(child)))) {
                            // The break ends the search, so types listed after MEMBERSET are not
                            // tried for this child and it fails.
                            break;
                        }

                        childDataType = expectedDataType;
                        childIsValid = true;

                        break;
                    }
                }
            }

            if (!childIsValid) {
                // For an ordered value expression refer to its parent in the error
                if (parent instanceof ASTOrderedValueExpression && parent.jjtGetParent() != null) {

                    parent = (SimpleNode) parent.jjtGetParent();
                }

                // The full list of accepted types goes into the error, with the 1-based position.
                throw new InvalidFunctionParameterTypeException(parent.getNativeName(), (childIdx + 1), expectedDataTypes);
            }
        }

        // The child node itself is not retyped; callers keep the result where needed, as
        // validateFunctionInFDS does in parameterTypes.
        return childDataType;
    }

    /**
     * Anything other than an identifier gives false. An identifier counts when it is flagged as a
     * measure, when its metadata is an IMeasure, a hierarchy of a measures dimension or resolves
     * to FACT usage, or, without metadata, when its referenced data item's first child is an
     * expression of FACT usage.
     */
    public static boolean isMeasure(Node child) {
        if (child instanceof ASTMultiPartIdentifier) {
            if (((ASTMultiPartIdentifier) child).isMeasure()) {
                return true;
            }

            // Try to get metadata ref
            IMetadata metadata = (IMetadata) ((ASTMultiPartIdentifier) child).getPropertyValue("metadata");

            // Without resolved metadata, look at the referenced data item
            // to see whether it is a fact calculation.
            if (metadata != null) {
                // IMeasure metadata counts as a measure whatever its usage.
                if (metadata instanceof IMeasure) {
                    return true;
                }
                if (metadata instanceof IHierarchy) {
                    if (((IHierarchy) metadata).getDimension().isMeasuresDimension()) {
                        return true;
                    }
                }
                // Any other metadata is judged by its resolved usage, with FACT meaning a measure.
                RSAPIUsage usage = RSAPIUtilities.resolveMetadataUsage(metadata);
                if (RSAPIUsage.FACT == usage) {
                    return true;
                }
            } else {
                // The refDataItem property is consulted; a missing data item or first child yields
                // false.
                V5DataItem di = (V5DataItem) ((ASTMultiPartIdentifier) child).getPropertyValue("refDataItem");
                if (di != null) {
                    IXQEQueryNode diChild = di.getChild(0);
                    if (diChild != null) {

                        // Only expression children are resolved for usage; other node kinds fall
                        // through to false.
                        if (diChild.getType() == V5NodeTypeEnum.EXPRESSION) {
                            RSAPIUsage usage = RSAPIUtilities.resolveExpressionUsage(diChild, false);
                            if (RSAPIUsage.FACT == usage) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when the native name is non-empty, the function pool finds exactly one node under
     * that name, and that node's id is one of the top/bottom ids. Example: a name registered by
     * two pool nodes gives false even if one of them is a top count.
     */
    public static boolean isTopBottomFunction(ASTFunction function) {
        if (function.getNativeName() != null && !function.getNativeName().isEmpty()) {
          FunctionPool pool = FunctionPool.getInstance();
          ArrayList<FunctionPoolNode> poolNodes = pool.findByName(function.getNativeName());
          // Zero or several pool nodes under the name both give false.
          if (poolNodes.size() == 1) {
            return isTopBottomFunction(poolNodes.get(0));
          }
        }
        return false;
    }
  
    /**
     * Compares the pool node id by exact, case-sensitive equality against six fixed ids.
     */
    private static boolean isTopBottomFunction(FunctionPoolNode poolNode) {  
        String functionId = poolNode.getId(); 
        String[] dontTakeMesureSetInFirstArgument = { 
            "olap_topcount", 
            "olap_bottomcount",   
            "olap_toppercent",    
            "olap_bottompercent", 
            "olap_topsum",    
            "olap_bottomsum"  };

        boolean contains = Arrays.stream(dontTakeMesureSetInFirstArgument).anyMatch(functionId::equals);
        return contains;
    }
      
    /**
     * Boolean never converts in either direction, even in the lenient mode. Without OLAP
     * validation any OLAP type on either side converts. Otherwise ANY converts to any non-boolean
     * type; MEMBER and TUPLE convert to ANY_VALUE or numeric types; LEVEL, HIERARCHY, DIMENSION,
     * TUPLE, MEMBER and SET convert to MEMBERSET; MEMBER converts to TUPLE. Example: SET to TUPLE
     * gives false, LEVEL to MEMBERSET gives true.
     */
    private boolean coerceToExpectedType(FDSDataTypeEnum childDataType,
                                         FDSDataTypeEnum expectedDataType) {
        
        boolean canBeCoerced = false;
        
        // Don't coerce from boolean to anything or vice versa
        if(childDataType != FDSDataTypeEnum.BOOLEAN &&
           expectedDataType != FDSDataTypeEnum.BOOLEAN) {
        
            // When OLAP parameters are not validated, OLAP types always coerce.
            if(!validateOLAPParameters &&
               (childDataType.isOLAP() || expectedDataType.isOLAP())) {
                
                // This early return comes after the boolean test, which is why boolean stays
                // strict here.
                return true;
            }
            
            // FDSDataTypeEnum.ANY can coerce
            if(childDataType == FDSDataTypeEnum.ANY) {
                
                canBeCoerced = true;
            }
            else if(expectedDataType == FDSDataTypeEnum.ANY_VALUE ||
                    expectedDataType.isNumeric()) {
                
                // A member or a tuple can coerce to a number or any value
                if(childDataType == FDSDataTypeEnum.MEMBER ||
                   childDataType == FDSDataTypeEnum.TUPLE) {
                    
                    canBeCoerced = true;
                }
            }
            else if(expectedDataType == FDSDataTypeEnum.MEMBERSET) {
                
                // Levels, hierarchies, dimensions, tuples, members and sets
                // can be coerced to a member set
                if(childDataType == FDSDataTypeEnum.LEVEL ||
                   childDataType == FDSDataTypeEnum.HIERARCHY ||
                   childDataType == FDSDataTypeEnum.DIMENSION ||
                   childDataType == FDSDataTypeEnum.TUPLE ||
                   childDataType == FDSDataTypeEnum.MEMBER ||
                   childDataType == FDSDataTypeEnum.SET) {
                    
                    canBeCoerced = true;
                }
            }
            else if(expectedDataType == FDSDataTypeEnum.TUPLE) {
                
                // A member can be coerced to a tuple
                if(childDataType == FDSDataTypeEnum.MEMBER) {
                    
                    canBeCoerced = true;
                }
            }
        }
        
        return canBeCoerced;
    }
    
    /**
     * Decides whether a condition only compares literals or prompts. NOT recurses into its
     * operand; any other logical operator, and comparisons other than = and <>, are not
     * collapsible, nor is any other node kind. An IN is collapsible when each listed item pairs
     * with the tested value. Example: ?p? <> 'x' is collapsible, ?p? < 'x' is not.
     */
    private boolean canConditionBeCollapsed(SimpleNode conditionNode) {
        
        if(conditionNode instanceof ASTLogicalExpression) {
            
            // If the operator is collapsible we need to inspect the
            // first operand below
            if(conditionNode.getSubType() == ASTLogicalExpression.SUBTYPE_NOT) {
                
                // NOT takes the collapse result of its single operand, so not (?p? = 'a')
                // collapses.
                return canConditionBeCollapsed((SimpleNode) conditionNode.jjtGetChild(0));
            }
        }
        else if(conditionNode instanceof ASTComparisonExpression) {
            
            // If the operator is collapsible we need to inspect the operands
            // to see if they are collapsible
            if(conditionNode.getSubType() == ASTComparisonExpression.SUBTYPE_EQUAL ||
               conditionNode.getSubType() == ASTComparisonExpression.SUBTYPE_NOTEQUAL) {
                
                SimpleNode lhsNode = (SimpleNode) conditionNode.jjtGetChild(0);
                SimpleNode rhsNode = (SimpleNode) conditionNode.jjtGetChild(1);
                
                // Only the first two operands are compared.
                return canConditionBeCollapsed(lhsNode, rhsNode);
            }
        }
        else if(conditionNode instanceof ASTIsNullExpression) {
            
            // An is null expression has no second operand
            SimpleNode lhsNode = (SimpleNode) conditionNode.jjtGetChild(0);
            
            return canConditionBeCollapsed(lhsNode, null);
        }
        else if(conditionNode instanceof ASTInExpression) {
            
            // The first child is the search value.
            SimpleNode lhsNode = (SimpleNode) conditionNode.jjtGetChild(0);
            
            // All other children must be collapsible against it.
            for(int childIdx = 1; childIdx < conditionNode.jjtGetNumChildren(); childIdx++) {
                
                SimpleNode rhsNode = (SimpleNode) conditionNode.jjtGetChild(childIdx);
                
                // One non-collapsible item makes the whole IN non-collapsible.
                if(!canConditionBeCollapsed(lhsNode, rhsNode)) {
                    
                    return false;
                }
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Both sides must be one of the listed literal kinds or a prompt; a null node counts as
     * neither, since instanceof is false for null. Example: 5 = 'a' pairs two literals and
     * collapses, while an identifier against a literal does not.
     */
    private boolean canConditionBeCollapsed(SimpleNode lhsNode, SimpleNode rhsNode) {
        
        boolean lhsIsLiteral = 
            (lhsNode instanceof ASTDateLiteral ||
             lhsNode instanceof ASTFloatLiteral ||
             lhsNode instanceof ASTIntegerLiteral ||
             lhsNode instanceof ASTIntervalLiteral ||
             lhsNode instanceof ASTLiteralNull ||
             lhsNode instanceof ASTStringLiteral ||
             lhsNode instanceof ASTTimeLiteral ||
             lhsNode instanceof ASTTimestampLiteral ||
             lhsNode instanceof ASTTimestampWithTZLiteral ||
             lhsNode instanceof ASTTimeWithTZLiteral);
        boolean rhsIsLiteral =
            (rhsNode instanceof ASTDateLiteral ||
             rhsNode instanceof ASTFloatLiteral ||
             rhsNode instanceof ASTIntegerLiteral ||
             rhsNode instanceof ASTIntervalLiteral ||
             rhsNode instanceof ASTLiteralNull ||
             rhsNode instanceof ASTStringLiteral ||
             rhsNode instanceof ASTTimeLiteral ||
             rhsNode instanceof ASTTimestampLiteral ||
             rhsNode instanceof ASTTimestampWithTZLiteral ||
             rhsNode instanceof ASTTimeWithTZLiteral);
        
        boolean lhsIsPrompt = lhsNode instanceof ASTLiteralPrompt;
        boolean rhsIsPrompt = rhsNode instanceof ASTLiteralPrompt;
        
        // A literal or prompt can be collapsed with another literal or prompt
        if((lhsIsLiteral || lhsIsPrompt) &&
           (rhsIsLiteral || rhsIsPrompt)) {
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Aggregated expressions must fit ANY_VALUE, and count and running count also accept a member
     * set. The check uses the list overload, so coercion is attempted only when OLAP types are
     * involved.
     */
    private void processAggregateChildren(ASTAggregateFunction aggregateNode) {
        
        List<FDSDataTypeEnum> types = new ArrayList<FDSDataTypeEnum>();
        types.add(FDSDataTypeEnum.ANY_VALUE);
        
        // For these subtypes a member set is also allowed.
        if (aggregateNode.getSubType() == ASTAggregateFunction.SUBTYPE_COUNT ||
            aggregateNode.getSubType() == ASTAggregateFunction.SUBTYPE_RUNNING_COUNT) {
            
            // For a count, a child that is not equivalent to ANY_VALUE may still pass as MEMBERSET
            // when coercion is attempted.
            types.add(FDSDataTypeEnum.MEMBERSET);
        }
        
        for(int childIdx = 0; childIdx < aggregateNode.jjtGetNumChildren(); childIdx++) {
            
            SimpleNode child = (SimpleNode) aggregateNode.jjtGetChild(childIdx);
            
            // Aggregate clause children, such as at, within or break clauses, were already checked
            // by their own visits during childrenAccept.
            if(!(child instanceof ASTAggregateClause)) {
                            
                processExpressionChild(aggregateNode, childIdx, types);
            }
        }
    }

    @Override
    public Object visit(ASTHierarchizeFunction node, Object data) {
        return visit((ASTFunction) node, data);
    }

    @Override
    public Object visit(ASTDrilldownMemberFunction node, Object data) {
        return visit((ASTFunction) node, data);
    }
}
