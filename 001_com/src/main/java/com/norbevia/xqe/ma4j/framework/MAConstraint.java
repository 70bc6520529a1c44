/*
 * Builds a tree of constraint nodes from run-tree constraint nodes. A leaf node, taken from an
 * XMAConstraint or XMAFDSConstraint, keeps its two operands and turns them into an XPath-style
 * query path string for its locale. A block node carries AND or OR and gets its children through
 * appendChild and setParent, which the caller must invoke. The default constructor makes a root
 * node that behaves as an AND block.
 */
package com.norbevia.xqe.ma4j.framework;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.ast.maExp.MAFDSConstraint;
import com.norbevia.xqe.runtree.ma.XMABlockConstraint;
import com.norbevia.xqe.runtree.ma.XMAConstraint;
import com.norbevia.xqe.runtree.ma.XMAFDSConstraint;

import java.util.ArrayList;
import java.util.List;

public class MAConstraint {
    /**
     * Leaf comparisons map to EQUAL, NOT_EQUAL, CONTAINS, STARTS_WITH or ENDS_WITH, and block
     * nodes map to AND or OR; UNKNOWN stays for nodes of other kinds.
     */
    public enum OperationType{
        OPERATION_UNKNOWN,
        OPERATION_AND,
        OPERATION_OR,
        OPERATION_STARTS_WITH,
        OPERATION_CONTAINS,
        OPERATION_ENDS_WITH,
        OPERATION_EQUAL,
        OPERATION_NOT_EQUAL
    }

    /**
     * The locale is spliced into every query path except the linked-source form; it is null for
     * the root node.
     */
    private String effectiveLocale;
	private String firstParam;
	private String secondParam;
	private String type;
	private boolean caseSensitive;
	private String condition;
	private OperationType constrOperation;
	private MAConstraint parent;
	/**
	 * Both constructors create this list, so it is never null and getFirstChild can check its size
	 * safely.
	 */
	private List<MAConstraint> constraintChildren;

	/**
	 * This is set only for leaf nodes; root and block nodes leave it null, and a leaf that matches
	 * no operation or function gets an empty string.
	 */
	private String constraintQueryPath;

	private String constNotEqual;
	private String constAssign;
	private String constStartsWith;
	private String constContains;
	private String constEndsWith;

	private String constConstraint;
	private String constBlockConstraint;
	private String constNocase;
	private String constSlash;
	private String constLocale;
	private String apos;
	private String aposCloseBracket;

	/**
	 * Creates the root of a constraint tree; the defaults are set first and then overridden below
	 * to type "root" and AND.
	 */
	public MAConstraint(){
	    this.effectiveLocale = null;
        this.firstParam = null;
        this.secondParam = null;
        this.type = null;
        this.caseSensitive = true;
        this.condition = null;
        this.constrOperation = OperationType.OPERATION_UNKNOWN;
        this.parent = null;
        this.constraintChildren = null;
        this.constraintQueryPath = null;


        this.constNotEqual = "!=";
        this.constAssign = "=";
        this.constStartsWith = "starts-with";
        this.constContains = "contains";
        this.constEndsWith = "ends-with";

        this.constConstraint = "Constraint";
        this.constBlockConstraint = "Blockconstraint";
        this.constNocase = "-nocase";
        this.constSlash = "/";
        this.constLocale = "[locale=\'";
        this.apos = "\'";
        this.aposCloseBracket = this.apos +"]";

		this.constraintChildren = new ArrayList<MAConstraint>();
		
        this.type = "root";
        this.effectiveLocale = null;

		this.constrOperation = OperationType.OPERATION_AND;
	}
	
	/**
	 * Creates a node from a run-tree node and locale.
	 */
	public MAConstraint(IXQEQueryNode child, String locale){
	    this.effectiveLocale = null;
        this.firstParam = null;
        this.secondParam = null;
        this.type = null;
        this.caseSensitive = true;
        this.condition = null;
        this.constrOperation = OperationType.OPERATION_UNKNOWN;
        this.parent = null;
        this.constraintChildren = null;
        this.constraintQueryPath = null;


        this.constNotEqual = "!=";
        this.constAssign = "=";
        this.constStartsWith = "starts-with";
        this.constContains = "contains";
        this.constEndsWith = "ends-with";

        this.constConstraint = "Constraint";
        this.constBlockConstraint = "Blockconstraint";
        this.constNocase = "-nocase";
        this.constSlash = "/";
        this.constLocale = "[locale=\'";
        this.apos = "\'";
        this.aposCloseBracket = "\']";

		constraintChildren = new ArrayList<MAConstraint>();
		
		// The locale must be stored before extractProperties runs, because the query path is built
		// inside that call and reads it.
		effectiveLocale = locale;
		extractProperties(child);
	}
	
	public String getConstraintType(){
		return this.type;
	}
	
	public List<MAConstraint> getChildren(){
		return constraintChildren;
	}
	
	/**
	 * Returns null for a node with no children instead of throwing.
	 */
	public MAConstraint getFirstChild(){
		if(constraintChildren.size() == 0)
		{
			return null;
		}
		return constraintChildren.get(0);
	}
	
	public String getCondition(){
		return condition;
	}
	
	public String getFirstParameter(){
		return firstParam;
	}
	
	public String getSecondParameter(){
		return secondParam;
	}
	
	/**
	 * For example, firstParam "Name", locale "en", subString "=" and secondParam "Abc" give
	 * "/Name[locale='en' and  __Value='Abc']".
	 */
	private void buildQueryPathForEqualTypeOperation(StringBuilder queryPath, final String locale,final String subString){
	    // A match anywhere in firstParam chooses the form without a locale.
	    if(this.firstParam.contains("isFromLinkedSource")){
	        // Example format: "/Measure[__Value='Revenue']"
            queryPath.append(this.constSlash);
            queryPath.append(this.firstParam);
            queryPath.append("[__Value");
            queryPath.append(subString);	    
            queryPath.append(this.apos);
            queryPath.append(this.secondParam);
            queryPath.append(this.aposCloseBracket);
	    }else {
	        // Example: /queryItem[locale='<locale>' and  __Value='<value>']
	        queryPath.append(this.constSlash);
	        queryPath.append(this.firstParam);
	        queryPath.append(this.constLocale);
	        queryPath.append(locale);
	        queryPath.append("\' and  __Value");
	        queryPath.append(subString);
	        queryPath.append(this.apos);
	        queryPath.append(this.secondParam);
	        queryPath.append(this.aposCloseBracket);
	    }
	}
	
	/**
	 * For example, functionName "contains-nocase" with firstParam "Name", locale "en" and
	 * secondParam "Ab" gives "/Name[locale='en' and contains-nocase(__Value,'Ab')]".
	 */
	private void buildQueryPathForFunctionType(StringBuilder queryPath, final String locale, final String functionName){
        //  Example Pattern: /queryItem[locale='<locale>' and contains(__Value,'<value>')]
	    queryPath.append(this.constSlash);
        queryPath.append(this.firstParam);
        queryPath.append(this.constLocale);
        queryPath.append(locale);
        queryPath.append("\' and ");
        queryPath.append(functionName);
        queryPath.append("(");
        queryPath.append("__Value");
        queryPath.append(",\'");
        queryPath.append(this.secondParam);
        queryPath.append("\')]");
	}
	
	public String getConstraintQueryPath(){
	    return (this.constraintQueryPath);
	}
	
	public OperationType getOperation(){
		return (constrOperation);
	}
	
	/**
	 * Dispatches on the node's runtime class; a node of any other class leaves the type null and
	 * the operation UNKNOWN.
	 */
	private void extractProperties(IXQEQueryNode child){
		
		if(child instanceof XMAConstraint){
		    StringBuilder queryPath = new StringBuilder();
			XMAConstraint xConstraint = (XMAConstraint)child;
			firstParam = xConstraint.getLeftOperand();
			// Drops the first character; a null or empty operand throws.
			firstParam = firstParam.substring(1);
			secondParam = xConstraint.getRightOperand();
			if (secondParam != null) {
				// Drops the first and last characters, so "'abc'" becomes "abc"; a two-character
				// value becomes empty and a one-character value throws.
				secondParam = secondParam.substring(1, secondParam.length() - 1);
			}
			type = constConstraint;
			caseSensitive = xConstraint.isCaseSensitivity();

			com.norbevia.xqe.ast.maExp.MAConstraint.Operation constraintOperation = xConstraint.getOperation();
			if(constraintOperation == com.norbevia.xqe.ast.maExp.MAConstraint.Operation.EQUAL){
			    constrOperation = OperationType.OPERATION_EQUAL;
			    this.buildQueryPathForEqualTypeOperation(queryPath, this.effectiveLocale, this.constAssign);
			}else if (constraintOperation == com.norbevia.xqe.ast.maExp.MAConstraint.Operation.NOT_EQUAL ){
			    constrOperation = OperationType.OPERATION_NOT_EQUAL;
			    this.buildQueryPathForEqualTypeOperation(queryPath, this.effectiveLocale, this.constNotEqual);
			}
			// When matching is case-insensitive, the suffix is added to the function name, for
			// example "contains" + "-nocase".
			String casePostfix = "";
			
			if (!caseSensitive) {
				casePostfix = this.constNocase;
			}
			// The function is checked after the operation. If both are set, both fragments are
			// appended in order and the function's operation type replaces the earlier one.
			com.norbevia.xqe.ast.maExp.MAConstraint.Function func = xConstraint.getFunction();
			if(func == com.norbevia.xqe.ast.maExp.MAConstraint.Function.CONTAINS){
			    constrOperation = OperationType.OPERATION_CONTAINS;
			    String functionName = this.constContains + casePostfix;
			    buildQueryPathForFunctionType(queryPath, this.effectiveLocale, functionName);
			}else if(func == com.norbevia.xqe.ast.maExp.MAConstraint.Function.ENDS_WITH){
			    constrOperation = OperationType.OPERATION_ENDS_WITH;
			    String functionName = this.constEndsWith + casePostfix;
			    buildQueryPathForFunctionType(queryPath, this.effectiveLocale, functionName);
			}else if(func == com.norbevia.xqe.ast.maExp.MAConstraint.Function.STARTS_WITH){
			    constrOperation = OperationType.OPERATION_STARTS_WITH;
			    String functionName = this.constStartsWith + casePostfix;
                buildQueryPathForFunctionType(queryPath, this.effectiveLocale, functionName);
			}
			this.constraintQueryPath = queryPath.toString();
		}else if(child instanceof XMAFDSConstraint){
			
		    StringBuilder queryPath = new StringBuilder();
		    XMAFDSConstraint xConstraint = (XMAFDSConstraint)child;
			firstParam = xConstraint.getConstraint();
			// This path has no case-sensitivity or function handling, so only EQUAL and NOT_EQUAL
			// produce a query path.
			firstParam = firstParam.substring(1);
			secondParam = xConstraint.getValue();
			if (secondParam != null) {
				secondParam = secondParam.substring(1, secondParam.length() - 1);
			}
			type = constConstraint;
			MAFDSConstraint.Operation oper = xConstraint.getOperation();
			if(oper == MAFDSConstraint.Operation.EQUAL){
			    constrOperation = OperationType.OPERATION_EQUAL;
	            this.buildQueryPathForEqualTypeOperation(queryPath, this.effectiveLocale, this.constAssign);
			}else if(oper == MAFDSConstraint.Operation.NOT_EQUAL){
			    constrOperation = OperationType.OPERATION_NOT_EQUAL;
                this.buildQueryPathForEqualTypeOperation(queryPath, this.effectiveLocale, this.constNotEqual);
			}
			this.constraintQueryPath = queryPath.toString();
		}else if(child instanceof XMABlockConstraint){
			// Block nodes keep no operands and no query path; only their operation and type are
			// set.
			XMABlockConstraint xConstraint = (XMABlockConstraint)child;
			MABlockConstraint.Operation oper = xConstraint.getOperation();
			if(oper == MABlockConstraint.Operation.AND){
			    constrOperation = OperationType.OPERATION_AND;
			}else if(oper == MABlockConstraint.Operation.OR){
			    constrOperation = OperationType.OPERATION_OR;
			}
			type = constBlockConstraint;
		}
	}
	
	/**
	 * Setting the parent does not add this node to the parent's children, so the caller must also
	 * call appendChild on the parent.
	 */
	public void setParent(MAConstraint cons){
		parent = cons;
	}
	
	public MAConstraint getParent(){
		return (parent == null) ? null : parent;
	}
	
	/**
	 * Children keep insertion order; duplicates and nulls are not rejected, and the child's parent
	 * is not set.
	 */
	public void appendChild(MAConstraint cons)
	{
		constraintChildren.add(cons);
		
	}

}
