package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWMessage;
import com.norbevia.mfw4j.utilities.MFWStringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.jaxen.expr.BinaryExpr;
import org.jaxen.expr.EqualityExpr;
import org.jaxen.expr.Expr;
import org.jaxen.expr.FunctionCallExpr;
import org.jaxen.expr.LiteralExpr;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.NameStep;
import org.jaxen.expr.NumberExpr;
import org.jaxen.expr.Predicate;
import org.jaxen.saxpath.Axis;

/**
 * Evaluates a parsed XPath over the MFW node tree step by step, keeping one query spec per call so
 * that child queries and error messages see the step being run.
 */
public final class MFWXPathEvaluator
{
	private MFWRequestContextUser mContext;
	private MFWQuerySpec	      mQuerySpec;
	
	/**
	 * Constructor
	 * @param aContext the current request context
	 */
	public MFWXPathEvaluator(MFWRequestContextUser aContext)
	{
		mContext= aContext;
	}

	/**
	 * Evaluate the specified xpath expression on the specified element
	 * @param root		  a root node over which to perform the evaluation
	 * @param querySpec contains the xpath query
	 * @param outResults receives the nodes matching the query
	 */
	public void evaluate(MFWNodeObject root, MFWQuerySpec querySpec, List<MFWNode> outResults)
	{		
		// Evaluate root path
		mQuerySpec = querySpec;
		// The root path is walked by MFWXPathNameStep, which folds a '//' marker into the step
		// after it, so each step seen here is a name step with a descendant flag.
		MFWXPathNameStep currentStep = MFWXPathNameStep.getNextStep(querySpec.getRootPath(), null);
		// A one-step path writes straight into outResults and needs no intermediate set.
		if (MFWXPathNameStep.getNextStep(querySpec.getRootPath(), currentStep) == null) {
			evaluatePath(currentStep, root, outResults);
			return;
		}
		// Iterating on the steps of the root location path
		ArrayList<MFWNode> currentSet = new ArrayList<MFWNode>();
		currentSet.add(root);
		while (currentStep != null)
		{
			// Only the last step writes into outResults; earlier steps feed the next current set,
			// so outResults never holds nodes from intermediate levels.
			if (MFWXPathNameStep.getNextStep(querySpec.getRootPath(), currentStep) == null)
			{
				// Current step is the last one, add to the result set
				for (int i = 0; i < currentSet.size(); i++) {
					evaluatePath(currentStep, currentSet.get(i), outResults);
				}
			} else {
				// Current step is not the last one
				ArrayList<MFWNode> resultSet = new ArrayList<MFWNode>();
				for (int i = 0; i < currentSet.size(); i++) {
					evaluatePath(currentStep, currentSet.get(i), resultSet);
				}
				// Put results as new current set for next step in the loop
				currentSet.clear();
				for (int i = 0; i < resultSet.size(); i++) {
					currentSet.add(resultSet.get(i));
				}
			}
			// If a step matches nothing, the current set becomes empty and later steps add
			// nothing, leaving outResults unchanged.
			currentStep = MFWXPathNameStep.getNextStep(querySpec.getRootPath(), currentStep);
		}	
	}
	
	/**
	 * Evaluates a single MFWXPathNameStep, where the resulting set is added to the 'resultSet' argument
	 * @param aStep
	 */
	private void evaluatePath(MFWXPathNameStep aStep, MFWNode element, List<MFWNode> resultSet)
	{
		if (aStep.mIsDescendant == false)
		{
			// Find elements as direct children
			selectAllChildrenWithStepPattern(aStep.mStep, element, resultSet);
		} else 
		{
			// Find all candidates in the metamodel and return elements of a given type in the specified path steps
			selectAllDescendentWithStepPattern(aStep.mStep, element, resultSet);
		}
	}
	
	/**
	 * Check if present the special predicate: /*[propName1 = 'propValue1'] which can be interpreted as an index lookup
	 * @param nextNameStep
	 * @param sValue return the string value to lookup
	 * @return a MFWInfoProperty if present, null otherwise
	 */
	private MFWInfoProperty isIndexedLookup(final NameStep nextNameStep, StringBuffer sValue)
	{
		// Only a form like "*[prop = 'value']" qualifies: a wildcard name, exactly one predicate,
		// an '=' test, a single-step path with no predicates on the left and a literal on the
		// right.
		if ("*".equals(nextNameStep.getLocalName())
			&& nextNameStep.getPredicates().size() == 1)
		{
			Expr predExpr = ((Predicate)nextNameStep.getPredicates().get(0)).getExpr();
			if (predExpr != null
				&& predExpr instanceof EqualityExpr
				&& "=".equals(((EqualityExpr)predExpr).getOperator()))
			{
				EqualityExpr eqPredExpr = ((EqualityExpr)predExpr);
				Expr predLHS = eqPredExpr.getLHS();
				Expr predRHS = eqPredExpr.getRHS();
				// Make sure LHS expression is a LocationPath
				// Make sure RHS expression is a LiteralValue
				if (predLHS instanceof LocationPath
					&& predRHS instanceof LiteralExpr)
				{
					List lhsSteps = ((LocationPath)predLHS).getSteps();
					if (lhsSteps.size() == 1
						&& lhsSteps.get(0) instanceof NameStep)
					{
						NameStep lhsStep = (NameStep)lhsSteps.get(0);
						if (lhsStep.getPredicates().size() == 0)
						{
							// The left-hand name must resolve to a property the model marks as
							// indexed, otherwise the caller falls back to walking the tree.
							Object aFoundInfo = MFWModel.getInstance().findInfoByRID(MFWModelRes.getInstance().getResourceID(lhsStep.getLocalName()));
							MFWInfoProperty aPropInfo = (aFoundInfo instanceof MFWInfoProperty) ? (MFWInfoProperty)aFoundInfo : null;
							if (aPropInfo != null && aPropInfo.isIndexed())
							{
								String litVal = ((LiteralExpr)predRHS).getLiteral();
								String unescapeVal = MFWStringHelper.unescapeXMLChars(litVal);
								// The value is appended to the caller's buffer, so the buffer must
								// be empty on entry for the lookup key to be exact.
								sValue.append(unescapeVal);
								return aPropInfo;
							}
						}
					}
				}
			}
		}	
		return null;
	}
	
	/**
	 * Match child and return the list of all matching paths by applying descendent relation on the specified step patter
	 * ie: "//Type_A" or "//*" or "//Type_A[predicate1]"
	 * @param nextNameStep the name step to apply to each relation
	 * @param element the starting element when applying the step pattern
	 * @param resultSet receives the matching MFWNodeObject or MFWNodeProperty instances
	 */
	private void selectAllDescendentWithStepPattern(NameStep nextNameStep, MFWNode element, List<MFWNode> resultSet)
	{		
		// A '//' step is only valid from an object node; property nodes cannot be descended into.
		MFWException.ASSERT(element instanceof MFWNodeObject, "Descendant query expects a valid object node");
		MFWNodeObject objectNode = (MFWNodeObject)element;
		// The current step is set before the index check and the target lookup, because
		// getCurrentStepPatternRID reads it.
		mQuerySpec.setCurrentStep(nextNameStep);
		StringBuffer sPropValue = new StringBuffer();
		MFWInfoProperty indexedPropInfo = isIndexedLookup(nextNameStep, sPropValue);
		if (indexedPropInfo != null)
		{
			// This is an index lookup query
			// We can call MFWNodeObject.lookup to put at most 1 nodes in the resultSet
			MFWNodeObject pObjNode = objectNode.getCluster().lookup(indexedPropInfo, sPropValue.toString(), mContext, null);
			if (pObjNode != null)
			{
				resultSet.add(pObjNode);
			}
		} else 
		{			
			// Recursively descend to lower levels
			ArrayList<MFWInfo> vIntermediateInfo = new ArrayList<MFWInfo>();
			// Get all possible paths that could potentially lead to our target
			ArrayList<MFWInfo> possibleTargets = MFWModel.getInstance().findAllInfoByRID(mQuerySpec.getCurrentStepPatternRID());
			for (int idx = 0; idx < possibleTargets.size(); idx++)
			{
				MFWInfo anInfo = possibleTargets.get(idx);
				// canLeadTo fills the list with the intermediate types on the way to anInfo; it is
				// cleared so paths from one candidate do not leak into the next.
				vIntermediateInfo.clear();
				boolean bResult = MFWModel.getInstance().canLeadTo(anInfo, objectNode.getObjectInfo(), vIntermediateInfo);
				if (bResult){
					// There exists at least 1 relation from aObject instance class to anInfo object/property instance class
					// Do not apply predicates during the recursion
					if (nextNameStep.getPredicates().size() == 0)
					{
						matchPathRecursively(objectNode, anInfo, vIntermediateInfo, resultSet, mQuerySpec.getRetrievalDepth());
					} else
					{
						ArrayList<MFWNode> vChildNodes = new ArrayList<MFWNode>();
						// Predicates are applied to the full set gathered for this candidate, so
						// positional predicates count over that set and not over each subtree.
						matchPathRecursively(objectNode, anInfo, vIntermediateInfo, vChildNodes, mQuerySpec.getRetrievalDepth());
						// Apply predicates now on set of raw results
						applyPredicate(nextNameStep, vChildNodes, resultSet);
					}
				}
			}
		}
	}

	/**
	 * Recursive path matcher, for a given parent object
	 * @param objParent the parent object
	 * @param infoDescendant the descendant object to locate
	 * @param vPathInfo the specific path possibilities between parent and descendant info objects MFWInfo (ie: Type_A/Type_B)
	 * @param outResults
	 * @param depth triggers the maximum allowed retrieval depth
	 */
	private void matchPathRecursively(MFWNodeObject objParent, MFWInfo infoDescendant, ArrayList<MFWInfo> vPathInfo, List<MFWNode> outResults, int depth)
	{
		// The depth budget bounds the recursion; a depth of 0 returns nothing, so a retrieval
		// depth of 2 reaches children and grandchildren only.
		if (depth == 0)
		{
			return;
		}	
		depth--;
		final int newDepth = depth;
		MFWInfoObjectImpl infoParent = (MFWInfoObjectImpl)objParent.getInfo();
		// The capacity is only a sizing hint of five slots per child type of the parent.
		ArrayList<MFWNode> vChildren = new ArrayList<MFWNode>(infoParent.getChildrenSize()*5);
		objParent.queryAllChildren(mContext, vChildren);						
		for (int idx = 0; idx < vChildren.size(); idx++)
		{			
			MFWNode aChild = vChildren.get(idx);
			// A node matching the target type is collected and may still be recursed into, so
			// nested matches of the same type are found too.
			if (aChild.getInfo() == infoDescendant)
			{
				outResults.add(aChild);
			}
			// Node type 2 denotes an object node
			if (aChild.getInfo().getNodeType() == MFWInfo.NODE_TYPE_OBJECT
				&& vPathInfo.contains(aChild.getInfo()))
			{								
				matchPathRecursively((MFWNodeObject)aChild, infoDescendant, vPathInfo, outResults, newDepth);
			}
		}
	}
	
	/**
	 * Match child and return the list of all matching children instance (MFWNode),
	 * @param nameStep the name step to apply
	 * @param element the starting element when applying the step pattern, could be an MFWNodeObject or MFWNodeProperty
	 * @param resultSet receives the matching MFWNodeObject or MFWNodeProperty instances
	 */
	private void selectAllChildrenWithStepPattern(NameStep nameStep, MFWNode element, List<MFWNode> resultSet)
	{
		// Property nodes have no children, so any step from them gives no results rather than an
		// error.
		if (element.isObject() == false)
		{
			// Return empty results
			return;
		}
		
		MFWNodeObject objectNode = (MFWNodeObject)element;
		switch(nameStep.getAxis()){
			// Any axis other than self, parent and child is rejected with an exception.
			default:
				throwUnsupported("MFW_CMN_COMPLEX_STEP_PATTERNS_NOT_SUPPORTED");
				break;
				
			case Axis.SELF:
				resultSet.add(element);
				break;
			
			case Axis.PARENT:
				if (element.getParentObject() != null) {
					resultSet.add(element.getParentObject());
				} else {
					// Asking for the parent of a node that has none raises an error instead of
					// giving an empty set.
					throwUnsupported("MFW_CMN_NODE_HAS_NO_PARENT");
				}
				break;
				
			case Axis.CHILD:
				if ("*".equals(nameStep.getLocalName())){
					// Match everything
					matchWithWildCardStepPattern(nameStep, objectNode, resultSet);
				} else {
					// Match only when child name is equal
					matchWithSimpleStepPattern(nameStep, objectNode, resultSet);
				}
				break;
		}			
	}
	
	/**
	 * Convenience method when applying a step pattern matcher:
	 *   "*" or "*[predicate1]"
	 * @param nameStep
	 * @param objectNode
	 * @param 'resultSet' list of selected terminal objects
	 */
	private void matchWithWildCardStepPattern(NameStep nameStep, MFWNodeObject objectNode, List<MFWNode> resultSet){
		// The query spec carries the current step to queryAllChildren, so it must be set before
		// the query.
		mQuerySpec.setCurrentStep(nameStep);
		if (nameStep.getPredicates().size() == 0)
		{
			objectNode.queryAllChildren(mContext, mQuerySpec, resultSet);
		} else 
		{
			ArrayList<MFWNode> vChildNodes = new ArrayList<MFWNode>();
			objectNode.queryAllChildren(mContext, mQuerySpec, vChildNodes);
			// Apply predicates now on set of raw results
			applyPredicate(nameStep, vChildNodes, resultSet);
		}
	}
	
	/**
	 * Convenience method when applying a step pattern matcher to a specified child name
	 *   ie: MatchMe or MatchMe[predicate1=11]
	 * @param nameStep
	 * @param objectNode
	 * @param 'resultSet' list of selected terminal objects
	 */
	private void matchWithSimpleStepPattern(NameStep nameStep, MFWNodeObject objectNode, List<MFWNode> resultSet){
		// queryChild reads the child name from the current step in the spec, so it is set first.
		mQuerySpec.setCurrentStep(nameStep);
		if (nameStep.getPredicates().size() == 0)
		{
			objectNode.queryChild(mContext, mQuerySpec, resultSet);
		} else 
		{
			ArrayList<MFWNode> vChildNodes = new ArrayList<MFWNode>();
			objectNode.queryChild(mContext, mQuerySpec, vChildNodes);
			// Apply predicates now on set of raw results
			applyPredicate(nameStep, vChildNodes, resultSet);
		}
	}
	
	/**
	 * Apply the predicate of the name step to the raw results
	 * @param nameStep
	 * @param vRawResults
	 * @param vFinalResults
	 */
	private void applyPredicate(NameStep nameStep, List<MFWNode> vRawResults, List<MFWNode> vFinalResults)
	{
		// More than one predicate raises an error; this also covers the no-predicate case, though
		// callers only reach this with a predicate present.
		if (nameStep.getPredicates().size() != 1)
		{
			// Support 1 predicate only so far!
			throwUnsupported("MFW_CMN_MULTIPLE_PREDICATES_NOT_SUPPORTED");
		}

		Expr predExpr = ((Predicate)nameStep.getPredicates().get(0)).getExpr();
		// The position counter starts at 0 and counts every raw result, matched or not, so "[0]"
		// picks the first raw node rather than using XPath's 1-based positions.
		int matchedStepIndex = 0;
		for (int i = 0; i < vRawResults.size(); i++)
		{							
			MFWXPathExpressionResult result = getExpressionResult(predExpr, vRawResults.get(i));
			switch (result.getExpressionResultType()) {
				// The result type codes are 0 for boolean, 1 for integer index and 4 for path
				// values; any other type, such as a float or plain string, raises an error.
				case 0:
					// Boolean result
					if (result.getBoolResult() == true){
						vFinalResults.add(vRawResults.get(i));
					}
					break;
				case 1:
					// Index result
					if (result.getIntResult() == matchedStepIndex){
						vFinalResults.add(vRawResults.get(i));
					}
					break;
				case 4:
					// Path pattern values result
					if (result.getPathPatternValues()!= null && result.getPathPatternValues().size() > 0){
						vFinalResults.add(vRawResults.get(i));
					}
					break;
				default:
					throwUnsupported("MFW_CMN_PREDICATE_VALUE_NOT_SUPPORTED");
					break;
			}
			matchedStepIndex++;
		}
	}
	
	/**
	 * Compute the string value of a function argument
	 * @param currNode the context node. There could be only 1
	 * @param funcArgExpr could be an expression of kind LocationPath or LiteralExpr
	 * @return the string value of the argument
	 */
	private String calcFunctionArgument(MFWNode currNode, Expr funcArgExpr) {
		// Any argument that is neither a literal nor a location path returns null, which the
		// caller reports as a bad argument.
		String outValue = null;
		if (funcArgExpr instanceof LiteralExpr){
			outValue = MFWStringHelper.unescapeXMLChars(((LiteralExpr)funcArgExpr).getLiteral());
		} else if (funcArgExpr instanceof LocationPath) {
			MFWXPathExpressionResult exprResult = new MFWXPathExpressionResult();
			ArrayList<MFWNode> currentSet = new ArrayList<MFWNode>();
			currentSet.add(currNode);
			MFWXPathNameStep currStep = MFWXPathNameStep.getNextStep((LocationPath)funcArgExpr, null);
			while (currStep != null)
			{
				ArrayList<MFWNode> intermediateResults = new ArrayList<MFWNode>();
				for (int idx = 0; idx < currentSet.size(); idx++){
					evaluatePath(currStep, currentSet.get(idx), intermediateResults);
				}
				currStep = MFWXPathNameStep.getNextStep((LocationPath)funcArgExpr, currStep);
				// Only the last step's nodes are turned into values, and each must be a property;
				// an object node there raises an error.
				if (currStep == null){
					for (int i = 0; i < intermediateResults.size(); i++){
						if (intermediateResults.get(i).isProperty()){
							MFWNodeProperty pNode = (MFWNodeProperty)intermediateResults.get(i);
							exprResult.addPathPatternValue(pNode.getValue());
						} else 
						{
							throwUnsupported("MFW_CMN_FUNCTION_EXPECTED_PROPERTY_ARG");
						}
					}
				} else {
					currentSet = intermediateResults;
				}
			}
			Vector<String> values = exprResult.getPathPatternValues();
			// The path must give exactly one value; zero or several values raise an error instead
			// of choosing one.
			if (values.size() == 1){
				outValue = values.get(0);
			} else {
				throwUnsupported("MFW_CMN_FUNCTION_XPATH_TO_EVAL_TO_SINGLE_OBJECT");
			}
		}
		return outValue;
	}
	
	
	/**
	 * Evaluate arguments in function call 'func-name(arg1,arg2)'
	 * @param currNode
	 * @param arglist
	 * @return
	 */
	private List<String> evaluateArguments(MFWNode currNode, List arglist) {
		// Every supported function except local-name takes exactly two arguments.
		if (arglist == null || arglist.size() != 2){
			throwUnsupported("MFW_CMN_FUNCTION_WRONG_NUMBER_ARGUMENTS");
		}
		ArrayList<String> outArgValues = new ArrayList<String>(2);
		String arg1Val = calcFunctionArgument(currNode, (Expr)arglist.get(0));
		if (arg1Val == null) {
			throwUnsupported("MFW_CMN_FUNCTION_FIRST_ARGUMENT_WRONG");
		} else {
			outArgValues.add(arg1Val);
		}
		String arg2Val = calcFunctionArgument(currNode, (Expr)arglist.get(1));
		if (arg2Val == null) {
			throwUnsupported("MFW_CMN_FUNCTION_SECOND_ARGUMENT_WRONG");
		} else {
			outArgValues.add(arg2Val);
		}			
		return outArgValues;
	}
	
	/**
	 * Apply function call:
	 * <li> 1) Call is applied to parameters: param1Path, param2Path
	 */
	private MFWXPathExpressionResult handleFunction(MFWNode currNode, String functionName, List argList) {
		MFWXPathExpressionResult outResult = null;
		// local-name ignores its arguments and gives the node type's name as a string, using the
		// connection's case sensitivity for later comparisons.
		if ("local-name".equals(functionName)){
			boolean bCaseSensitive = currNode.getCluster().getConnection().isCaseSensitive();
			outResult = new MFWXPathExpressionResult(currNode.getInfo().getName(), bCaseSensitive);
		} else {
			List<String> argValues = evaluateArguments(currNode, argList);
			String arg1Value = argValues.get(0);
			String arg2Value = argValues.get(1);
			if ("starts-with".equals(functionName)) {
				outResult = new MFWXPathExpressionResult((arg1Value.startsWith(arg2Value)));
			} else if ( "starts-with-nocase".equals(functionName)) {				
				// The -nocase variants lowercase both strings with the default locale before
				// comparing.
				outResult = new MFWXPathExpressionResult((arg1Value.toLowerCase().startsWith(arg2Value.toLowerCase())));
			} else if ( "ends-with".equals(functionName)) {
				outResult = new MFWXPathExpressionResult((arg1Value.endsWith(arg2Value)));
			} else if ( "ends-with-nocase".equals(functionName)) {
				outResult = new MFWXPathExpressionResult((arg1Value.toLowerCase().endsWith(arg2Value.toLowerCase())));
			} else if ( "contains".equals(functionName)) {
				outResult = new MFWXPathExpressionResult((arg1Value.contains(arg2Value)));
			} else if ( "contains-nocase".equals(functionName)) {
				outResult = new MFWXPathExpressionResult((arg1Value.toLowerCase().contains(arg2Value.toLowerCase())));
			} else {
				// An unknown function name throws here, so a null result is never returned to the
				// caller.
				throwUnsupported("XPH_PRS_FUNCTIONS_NOT_SUPPORTED");
			}					
		}
		return outResult;
	}
	
	/**
	 * Evaluate a predicate expression on the given node
	 * @param predExpr
	 * @return
	 */
	private MFWXPathExpressionResult getExpressionResult(Expr predExpr, MFWNode currNode)
	{
		MFWXPathExpressionResult outResult = null;
		if (predExpr instanceof FunctionCallExpr){
			FunctionCallExpr predFuncCall = (FunctionCallExpr)predExpr;
			outResult = handleFunction(currNode, predFuncCall.getFunctionName(), predFuncCall.getParameters());
		} else if (predExpr instanceof NumberExpr){
			// NumericExpr
			Number predNum = ((NumberExpr)predExpr).getNumber();
			// Integer-like numbers and doubles are truncated to an int for position tests, so
			// "[1.9]" acts as index 1.
			if (predNum instanceof Integer || predNum instanceof Short || predNum instanceof Double)
			{
				outResult = new MFWXPathExpressionResult(predNum.intValue());
			} else
			{
				// Float(default)
				outResult = new MFWXPathExpressionResult(predNum.floatValue());
			}
		} else if (predExpr instanceof LiteralExpr) {
			// String
			String sLiteral = ((LiteralExpr)predExpr).getLiteral();
			String unescapeVal = MFWStringHelper.unescapeXMLChars(sLiteral);
			boolean bCaseSensitive = currNode.getCluster().getConnection().isCaseSensitive();
			outResult = new MFWXPathExpressionResult(unescapeVal, bCaseSensitive);
		} else if (predExpr instanceof LocationPath) {
			// MFWNode instances List (resulting from XPath)
			outResult = getLocationPathExpressionResult((LocationPath)predExpr, currNode);
		} else if (predExpr instanceof BinaryExpr) {
			// LHS oper RHS, let the result object combine both terms
			BinaryExpr predExprBin = ((BinaryExpr)predExpr);
			// Get the results then assemble expression value
			MFWXPathExpressionResult leftExpressionResult = getExpressionResult(predExprBin.getLHS(), currNode);
			MFWXPathExpressionResult rightExpressionResult = getExpressionResult(predExprBin.getRHS(), currNode);
			boolean bCaseSensitive = currNode.getCluster().getConnection().isCaseSensitive();
			outResult = new MFWXPathExpressionResult(predExprBin.getOperator(), leftExpressionResult, rightExpressionResult, bCaseSensitive);
		} else {
			// The assert is expected to throw for any other expression type, so a null result does
			// not reach applyPredicate.
			MFWException.ASSERT(false, "Unexpected predicate expression type", predExpr.getText());
		}
		return outResult;
	}	

	/**
	 * Apply a XPath pattern to a given node
	 * @param predLocPathExpr
	 * @param currNode
	 * @return
	 */
	private MFWXPathExpressionResult getLocationPathExpressionResult(LocationPath predLocPathExpr, MFWNode currNode)
	{
		MFWXPathExpressionResult outResult = new MFWXPathExpressionResult();
		
		ArrayList<MFWNode> currentSet = new ArrayList<MFWNode>();
		currentSet.add(currNode);
		MFWXPathNameStep currStep = MFWXPathNameStep.getNextStep(predLocPathExpr, null);
		while (currStep != null) {
			ArrayList<MFWNode> intermediateResults = new ArrayList<MFWNode>();
			for (int idx = 0; idx < currentSet.size(); idx++) {
				// Property nodes cannot be stepped into, so they pass through unchanged to the
				// next step instead of giving nothing.
				if (currentSet.get(idx).isProperty()){
					// Add current node
					intermediateResults.add(currentSet.get(idx));
				} else {
					evaluatePath(currStep, currentSet.get(idx), intermediateResults);
				}
			}
			currStep = MFWXPathNameStep.getNextStep(predLocPathExpr, currStep);
			if (currStep == null) {
				for (int i = 0; i < intermediateResults.size(); i++){
					if (intermediateResults.get(i).isProperty()) {
						MFWNodeProperty pNode = (MFWNodeProperty)intermediateResults.get(i);
						outResult.addPathPatternValue(pNode.getValue());
					} else {
						MFWNodeObject pNode = (MFWNodeObject)intermediateResults.get(i);
						outResult.addPathPatternValue(pNode.getName());
					}
				}
			} else {
				currentSet = intermediateResults;
			}
		}
		return outResult;
	}

	/**
	 * Throws an exception with the specified error code and current step pattern as parameters
	 * @param errorCode
	 */
	private void throwUnsupported(String errorCode) {
		// Throw an exception
		MFWMessage errorMsg = new MFWMessage("mfw4j", errorCode, new Object[] {mQuerySpec.getXPathQuery()});
		MFWException exc = new MFWException();
		exc.addMessage(errorMsg);
		throw exc;
	}	
}
