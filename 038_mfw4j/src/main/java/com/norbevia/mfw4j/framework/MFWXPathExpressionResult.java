/*
 * Holds one value produced while evaluating a predicate expression and computes new values from
 * two already-evaluated operands. A type tag in m_resultType marks the result as boolean, int,
 * float, literal string, or a list of strings gathered from a path pattern, and only the field
 * matching the tag is meaningful. Leaf results come from the typed constructors, or from the
 * no-argument constructor followed by addPathPatternValue calls. The operator constructor matches
 * the operator text and calls a private handler that reads both operands' fields and fills in this
 * object. Comparisons yield booleans, arithmetic yields int or float, and many unsupported type
 * pairings raise a RuntimeException through throwUnsupported.
 */
package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.utilities.MFWException;

import java.util.Vector;

/**
 * Fields are private and the only public mutator is addPathPatternValue, so an instance's type and
 * value are fixed once a constructor returns, apart from appending path values.
 */
public final class MFWXPathExpressionResult
{
    /**
     * Type tags stored in m_resultType. The getters below do not check them, so callers read
     * getExpressionResultType first to learn which getter holds the value.
     */
    public final static int		eBoolType		= 0;	// boolean result
    public final static int		eIntType		= 1;	// integer result
    public final static int		eFloatType		= 2;	// float result
    public final static int		eLiteralType	= 3;	// string literal (un-resolved)
    /**
     * Marks a result whose strings live in m_pathPatternValues. Comparisons against such a result
     * succeed as soon as any one of its strings passes the test.
     */
    public final static int		ePathPatternType= 4;	// string literal (resolved from path pattern)

    // XPath expression result 
    // state
    private boolean				m_boolValue;
    private int					m_intValue;
    private float				m_floatValue;
    private String				m_stringValue;
    /**
     * Created on the first addPathPatternValue, so it stays null for a result that never received
     * a value. Every comparison handler treats a null list as no match and leaves its result
     * false.
     */
    private Vector<String>		m_pathPatternValues;
    /**
     * Holds one of the e...Type constants. The operator constructor does not call initializeAll,
     * so until a handler assigns it, this keeps the field default 0, which equals eBoolType.
     */
    private int					m_resultType;
    /**
     * Read from the object being built, not from the operands, and consulted only when a path
     * value is compared with a literal in the equality handlers.
     */
    private boolean m_bCaseSensitive = true;

    public MFWXPathExpressionResult ()
    {
        // Starts an empty path-pattern result. Unlike the other leaf constructors it skips
        // initializeAll, so m_stringValue stays null; values must be appended with
        // addPathPatternValue before this result is compared.
        m_resultType = ePathPatternType;
    }

    public MFWXPathExpressionResult (int value)
    {
        // Resets every scalar field first. initializeAll writes eBoolType, which the next line
        // overwrites.
        initializeAll();
        m_resultType = eIntType;
        m_intValue = value;
    }

    public MFWXPathExpressionResult (float value)
    {
        initializeAll();
        m_resultType = eFloatType;
        m_floatValue = value;
    }
    public MFWXPathExpressionResult (boolean value)
    {
        initializeAll();
        m_resultType = eBoolType;
        m_boolValue = value;
    }
    public MFWXPathExpressionResult (String value, boolean bCaseSensitive)
    {
        initializeAll();
        m_bCaseSensitive = bCaseSensitive;
        m_resultType = eLiteralType;
        // A null value is kept as null; literal-to-literal equality later handles that case
        // separately.
        m_stringValue = value;
    }
    /**
     * Evaluates leftSide operatorType rightSide into this new object. The operator text must match
     * exactly, so "AND" or " =" falls through to the final branch.
     */
    public MFWXPathExpressionResult (String operatorType,  
                                     MFWXPathExpressionResult leftSide,
                                     MFWXPathExpressionResult rightSide, boolean bCaseSensitive
                                     )
    {
        // Set before dispatch because the equality handlers read this flag from the new object
        // rather than from either operand.
        m_bCaseSensitive = bCaseSensitive; 
        if ( "=".equals(operatorType)) {
            handleOperatorEqual (leftSide, rightSide);
        } 
        else if ("<".equals(operatorType)) {
            handleOperatorLessThan (leftSide, rightSide, false /*not equal*/);
        } 
        else if (">".equals(operatorType)) {
            handleOperatorGreaterThan (leftSide, rightSide, false /*not equal*/);
        }
        else if ("!=".equals(operatorType)) {
            handleOperatorNotEqual (leftSide, rightSide);
        }
        else if ("<=".equals(operatorType)) {
            handleOperatorLessThan (leftSide, rightSide, true /*equal*/);
        }
        else if (">=".equals(operatorType)) {
            handleOperatorGreaterThan (leftSide, rightSide, true /*equal*/);
        }
        else if ("and".equals(operatorType)) {
            // Both operands are already evaluated, so and/or cannot skip the right side. If either
            // operand is not boolean, for example 1 and true, the call throws.
            if ( leftSide.m_resultType == eBoolType &&
                 rightSide.m_resultType == eBoolType ) {
                m_resultType = eBoolType;
                m_boolValue = leftSide.m_boolValue && rightSide.m_boolValue;
            }
            else {
                throwUnsupported("MFWXPathExpressionResult.handleOperatorAnd");
            }
        } 
        else if ("or".equals(operatorType)) {
            if ( leftSide.m_resultType == eBoolType &&
                 rightSide.m_resultType == eBoolType ) {
                m_resultType = eBoolType;
                m_boolValue = leftSide.m_boolValue || rightSide.m_boolValue;
            }
            else {
                throwUnsupported("MFWXPathExpressionResult:eOperatorOr");
            }
        }
        else if ("+".equals(operatorType)) {
            handleOperatorPlus(leftSide, rightSide);
        }
        else if ("-".equals(operatorType)) {
            handleOperatorMinus(leftSide, rightSide);
        }
        else if ("*".equals(operatorType)) {
            handleOperatorMultiply(leftSide, rightSide);
        }
        else if ("div".equals(operatorType)) {
            handleOperatorDivide(leftSide, rightSide);
        }
        else if ("mod".equals(operatorType)) {
            handleOperatorMod(leftSide, rightSide);
        }
        else { 
            // Reached for any operator text not listed above. No handler has run, so the fields
            // still hold Java defaults.
            MFWException.ASSERT ( false, "Unsupported predicate operator:", operatorType);
        }
    }
    
    /**
     * Puts a scalar result into a known state: zero numbers, false, an empty literal and
     * eBoolType. The path list is not touched, which for a new object means it stays null.
     */
    private void initializeAll()
    {
        m_boolValue = false;
        m_intValue = 0;
        m_floatValue = 0;
        m_stringValue = "";
        m_resultType = eBoolType;
    }

    /**
     * Appends one string to a path-pattern result. Duplicates are kept and insertion order is
     * preserved, which is the order the comparison handlers scan when looking for a first match.
     */
    public void addPathPatternValue (String pathPatternValue) 
    {
        if ( m_pathPatternValues == null ) {
            m_pathPatternValues  = new Vector<String>();
        }
        m_pathPatternValues.add(pathPatternValue);
    }

    /**
     * Returns the field itself rather than a copy, or null if nothing was added. The handlers rely
     * on that null to mean no values.
     */
    public Vector<String> getPathPatternValues ()
    {
        return m_pathPatternValues ;
    }

    /**
     * Adds two numeric operands. Both are widened to float; the sum is stored as float if either
     * side is float, otherwise it is cast back to int. For example, 2 + 3.5 gives float 5.5 and 2
     * + 3 gives int 5. Because the int path also passes through float, ints beyond 16777216 in
     * magnitude can be rounded: 16777217 + 0 yields 16777216.
     */
    private void handleOperatorPlus (MFWXPathExpressionResult leftSide, MFWXPathExpressionResult rightSide)
    {
        if ( (leftSide.m_resultType == eFloatType ||
              leftSide.m_resultType == eIntType ) &&
             (rightSide.m_resultType == eFloatType ||
              rightSide.m_resultType == eIntType ) ) 
        {
            // Result is float or integer?
            m_resultType = (leftSide.m_resultType == eFloatType || 
                            rightSide.m_resultType == eFloatType ) ? eFloatType : eIntType;
            // Get left side value
            float leftSideVal = 1.0f;
            // The 1.0f starting values are never used here, because the guard admits only int or
            // float operands and one branch below always assigns each side.
            float rightSideVal = 1.0f;
            if ( leftSide.m_resultType == eIntType ) {
                leftSideVal = leftSide.m_intValue;
            }
            else if (leftSide.m_resultType == eFloatType ) {
                leftSideVal = leftSide.m_floatValue;
            }
            if ( rightSide.m_resultType == eIntType ) {
                rightSideVal = rightSide.m_intValue;
            }
            else if ( rightSide.m_resultType == eFloatType) {
                rightSideVal = rightSide.m_floatValue;
            }
            if ( m_resultType == eFloatType) {
                m_floatValue = leftSideVal + rightSideVal;
            }
            else {
                m_intValue = (int)(leftSideVal + rightSideVal);
            }
        }
        else {
            throwUnsupported("XPathExpressionPart::eOperatorPlus");
        }
    }

    /**
     * Subtracts rightSide from leftSide using the same int/float promotion as handleOperatorPlus.
     * For example, 5 - 7.5 gives float -2.5 and 5 - 7 gives int -2.
     */
    private void handleOperatorMinus (MFWXPathExpressionResult leftSide, MFWXPathExpressionResult rightSide)
    {
        if ( (leftSide.m_resultType == eFloatType ||
              leftSide.m_resultType == eIntType ) &&
             (rightSide.m_resultType == eFloatType ||
              rightSide.m_resultType == eIntType ) ) 
        {
            // Result is float or integer?
            m_resultType = (leftSide.m_resultType == eFloatType || 
                            rightSide.m_resultType == eFloatType ) ? eFloatType : eIntType;
            // Get left side value
            float leftSideVal = 1.0f;
            float rightSideVal = 1.0f;
            if ( leftSide.m_resultType == eIntType ) {
                leftSideVal = leftSide.m_intValue;
            }
            else if (leftSide.m_resultType == eFloatType ) {
                leftSideVal = leftSide.m_floatValue;
            }
            if ( rightSide.m_resultType == eIntType ) {
                rightSideVal = rightSide.m_intValue;
            }
            else if ( rightSide.m_resultType == eFloatType) {
                rightSideVal = rightSide.m_floatValue;
            }
            if ( m_resultType == eFloatType) {
                m_floatValue = leftSideVal - rightSideVal;
            }
            else {
                m_intValue = (int)(leftSideVal - rightSideVal);
            }
        }
        else {
            throwUnsupported("MFWXPathExpressionResult:eOperatorMinus");
        }
    }

    /**
     * Multiplies using the same promotion. For two ints the product is formed in float before the
     * cast, so 3 * 4 gives int 12, while 100000 * 100000 becomes 1e10f and the narrowing cast
     * clamps it to 2147483647.
     */
    private void handleOperatorMultiply (MFWXPathExpressionResult leftSide, MFWXPathExpressionResult rightSide)
    {
        if ( (leftSide.m_resultType == eFloatType ||
              leftSide.m_resultType == eIntType ) &&
             (rightSide.m_resultType == eFloatType ||
              rightSide.m_resultType == eIntType ) ) 
        {
            // Result is float or integer?
            m_resultType = (leftSide.m_resultType == eFloatType || 
                            rightSide.m_resultType == eFloatType ) ? eFloatType : eIntType;
            // Get left side value
            float leftSideVal = 1.0f;
            float rightSideVal = 1.0f;
            if ( leftSide.m_resultType == eIntType ) {
                leftSideVal = leftSide.m_intValue;
            }
            else if (leftSide.m_resultType == eFloatType ) {
                leftSideVal = leftSide.m_floatValue;
            }
            if ( rightSide.m_resultType == eIntType ) {
                rightSideVal = rightSide.m_intValue;
            }
            else if ( rightSide.m_resultType == eFloatType) {
                rightSideVal = rightSide.m_floatValue;
            }
            if ( m_resultType == eFloatType) {
                m_floatValue = leftSideVal * rightSideVal;
            }
            else {
                m_intValue = (int)(leftSideVal * rightSideVal);
            }
        }
        else {
            throwUnsupported("MFWXPathExpressionResult:eOperatorMult");
        }
    }

    /**
     * Divides using the same promotion. Two int operands are divided in float and then truncated
     * toward zero, so 7 div 2 gives int 3 and -7 div 2 gives int -3, while 7 div 2.0 gives float
     * 3.5.
     */
    private void handleOperatorDivide (MFWXPathExpressionResult leftSide, MFWXPathExpressionResult rightSide)
    {
        if ( (leftSide.m_resultType == eFloatType ||
              leftSide.m_resultType == eIntType ) &&
             (rightSide.m_resultType == eFloatType ||
              rightSide.m_resultType == eIntType ) ) 
        {
            // Result is float or integer?
            m_resultType = (leftSide.m_resultType == eFloatType || 
                            rightSide.m_resultType == eFloatType ) ? eFloatType : eIntType;
            // Get left side value
            float leftSideVal = 1.0f;
            float rightSideVal = 1.0f;
            if ( leftSide.m_resultType == eIntType ) {
                leftSideVal = leftSide.m_intValue;
            }
            else if (leftSide.m_resultType == eFloatType ) {
                leftSideVal = leftSide.m_floatValue;
            }
            if ( rightSide.m_resultType == eIntType ) {
                rightSideVal = rightSide.m_intValue;
            }
            else if ( rightSide.m_resultType == eFloatType) {
                rightSideVal = rightSide.m_floatValue;
            }
            if ( m_resultType == eFloatType) {
                // With a float result, a zero divisor stores Infinity, -Infinity or NaN as
                // computed.
                m_floatValue = leftSideVal / rightSideVal;
            }
            else {
                // A zero divisor does not throw here. 5 div 0 gives Infinity, which the cast turns
                // into 2147483647; -5 div 0 gives Integer.MIN_VALUE; 0 div 0 gives NaN, which
                // becomes 0.
                m_intValue = (int)(leftSideVal / rightSideVal);
            }
        }
        else {
            throwUnsupported("MFWXPathExpressionResult:eOperatorDiv");
        }
    }

    /**
     * Computes a remainder after truncating both operands to int, so fractional parts are dropped
     * before the %. For example, 7.9 mod 2.5 becomes 7 % 2 = 1, stored as float 1.0 because one
     * side was float. The sign follows the left operand, so -7 mod 3 gives -1.
     */
    private void handleOperatorMod (MFWXPathExpressionResult leftSide, MFWXPathExpressionResult rightSide)
    {
        if ( (leftSide.m_resultType == eFloatType ||
              leftSide.m_resultType == eIntType ) &&
             (rightSide.m_resultType == eFloatType ||
              rightSide.m_resultType == eIntType ) ) 
        {
            // Result is float or integer?
            m_resultType = (leftSide.m_resultType == eFloatType || 
                            rightSide.m_resultType == eFloatType ) ? eFloatType : eIntType;
            // Get left side value
            float leftSideVal = 1.0f;
            float rightSideVal = 1.0f;
            if ( leftSide.m_resultType == eIntType ) {
                leftSideVal = leftSide.m_intValue;
            }
            else if (leftSide.m_resultType == eFloatType ) {
                leftSideVal = leftSide.m_floatValue;
            }
            if ( rightSide.m_resultType == eIntType ) {
                rightSideVal = rightSide.m_intValue;
            }
            else if ( rightSide.m_resultType == eFloatType) {
                rightSideVal = rightSide.m_floatValue;
            }
            // Integer %, so a right operand that truncates to 0, such as 0 or 0.5, raises
            // ArithmeticException instead of reaching throwUnsupported.
            int modVal = (((int)leftSideVal) % ((int)rightSideVal));
            if ( m_resultType == eFloatType) {
                m_floatValue = modVal;
            }
            else {
                m_intValue = modVal;
            }
        }
        else {
            throwUnsupported("MFWXPathExpressionResult:eOperatorMod");
        }
    }

    /**
     * Sets a boolean telling whether leftSide is greater than rightSide, or at least equal to it
     * when orEqual is set. When one side is a path list, the test succeeds as soon as any value
     * passes: {"2","9"} > 5 is true because of 9. Path values are parsed to match the numeric
     * operand, so non-numeric text raises NumberFormatException unless an earlier value already
     * matched.
     */
    private void handleOperatorGreaterThan (
                    MFWXPathExpressionResult leftSide, 
                    MFWXPathExpressionResult rightSide, 
                    boolean orEqual)
    {
        // Starts false so that every early return, and every path-list pairing with no branch
        // below (such as path list > literal), leaves false instead of throwing.
        m_resultType = eBoolType;
        m_boolValue = false;

        if ( leftSide.m_resultType == ePathPatternType ) {
            Vector<String> pathPatternValues = leftSide.getPathPatternValues();
            if ( pathPatternValues == null ) {
                return;
            }
            // parseInt rejects decimals, so a path value "2.5" compared with an int throws even
            // though parseFloat would accept it.
            if ( rightSide.m_resultType == eIntType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    int parsedNum = Integer.parseInt(pathPatternValues.elementAt(i).toString());
                    // && binds tighter than ||, so this reads parsed > value, or (orEqual and
                    // parsed == value).
                    if ( parsedNum > rightSide.m_intValue ||
                         orEqual && parsedNum == rightSide.m_intValue) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
            else if (rightSide.m_resultType == eFloatType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    float parsedNum = Float.parseFloat(pathPatternValues.elementAt(i).toString());
                    if ( parsedNum > rightSide.m_floatValue ||
                         orEqual && parsedNum == rightSide.m_floatValue) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
            else if ( rightSide.m_resultType == ePathPatternType ) {
                // Path list against path list compares strings lexicographically with compareTo,
                // not numerically. "10" > "9" is false because '1' sorts before '9'.
                Vector<String> rightPatternValues = rightSide.getPathPatternValues();
                // A null right list makes the loop condition false at once, so the result stays
                // false.
                for ( int i=0; 
                      rightPatternValues != null && i<pathPatternValues.size(); 
                      i++) {
                    for ( int j=0; j<rightPatternValues.size(); j++) {
                        int compareToVal = pathPatternValues.get(i).toString().compareTo(rightPatternValues.get(j).toString());
                        if ( compareToVal > 0 ||
                             orEqual && compareToVal == 0) {
                            m_boolValue = true;
                            // break leaves only the inner loop. The outer loop keeps running, but
                            // nothing resets the true result.
                            break;
                        }
                    }
                }
            }
        }
        else if (rightSide.m_resultType == ePathPatternType ) {
            // Mirror case with the path list on the right, checking left > each parsed value. A
            // left operand that is neither int nor float, such as a literal, fits no branch and
            // the result stays false.
            Vector<String> pathPatternValues = rightSide.getPathPatternValues();
            if ( pathPatternValues == null ) {
                return;
            }
            if ( leftSide.m_resultType == eIntType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    int parsedNum = Integer.parseInt(pathPatternValues.get(i).toString());
                    if ( leftSide.m_intValue > parsedNum ||
                         orEqual && leftSide.m_intValue == parsedNum) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
            else if (leftSide.m_resultType == eFloatType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    float parsedNum = Float.parseFloat(pathPatternValues.get(i).toString());
                    if ( leftSide.m_floatValue > parsedNum ||
                         orEqual && leftSide.m_floatValue == parsedNum) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
        }
        else {
            // Neither side is a path list, so both must be numeric. Otherwise throwUnsupported
            // throws before the 1.0f defaults could be compared.
            float leftSideVal = 1.0f;
            float rightSideVal = 1.0f;
            if ( leftSide.m_resultType == eIntType ) {
                leftSideVal = leftSide.m_intValue;
            }
            else if (leftSide.m_resultType == eFloatType ) {
                leftSideVal = leftSide.m_floatValue;
            }
            else {
                throwUnsupported("MFWXPathExpressionResult::handleOperatorGreaterThan");
            }
                
            if ( rightSide.m_resultType == eIntType ) {
                rightSideVal = rightSide.m_intValue;
            }
            else if ( rightSide.m_resultType == eFloatType) {
                rightSideVal = rightSide.m_floatValue;
            }
            else {
                throwUnsupported("MFWXPathExpressionResult::handleOperatorGreaterThan");
            }
     
            // Example: 3 >= 3.0 with orEqual true. Both become 3.0f; > fails but equality holds,
            // so the result is true.
            m_boolValue = leftSideVal > rightSideVal ||
                          orEqual && leftSideVal == rightSideVal;
        }


    }

    /**
     * Counterpart of handleOperatorGreaterThan with < in place of >. It keeps the same any-match
     * rule for path lists, the same parsing and the same false default.
     */
    private void handleOperatorLessThan (
                    MFWXPathExpressionResult leftSide, 
                    MFWXPathExpressionResult rightSide, 
                    boolean orEqual)
    {
        m_resultType = eBoolType;
        m_boolValue = false;
        
        if ( leftSide.m_resultType == ePathPatternType ) {
            Vector<String> pathPatternValues = leftSide.getPathPatternValues();
            if ( pathPatternValues == null ) {
                return;
            }

            if ( rightSide.m_resultType == eIntType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    int parsedNum = Integer.parseInt(pathPatternValues.get(i).toString());
                    if ( parsedNum < rightSide.m_intValue ||
                         orEqual && parsedNum == rightSide.m_intValue) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
            else if (rightSide.m_resultType == eFloatType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    float parsedNum = Float.parseFloat(pathPatternValues.get(i).toString());
                    if ( parsedNum < rightSide.m_floatValue ||
                         orEqual && parsedNum == rightSide.m_floatValue) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
            else if ( rightSide.m_resultType == ePathPatternType ) {
                // String order again: "10" < "9" is true here because '1' sorts before '9'.
                Vector<String> rightPatternValues = rightSide.getPathPatternValues();
                for ( int i=0;
                      rightPatternValues != null && i<pathPatternValues.size(); 
                      i++) {
                    for ( int j=0; j<rightPatternValues.size(); j++) {
                        int compareToVal = pathPatternValues.get(i).toString().compareTo(rightPatternValues.get(j).toString());
                        if ( compareToVal < 0 ||
                             orEqual && compareToVal == 0) {
                            m_boolValue = true;
                            // Only the inner loop ends here; once set, true persists through the
                            // remaining outer iterations.
                            break;
                        }
                    }
                }
            }
        }
        else if (rightSide.m_resultType == ePathPatternType ) {
            Vector<String> pathPatternValues = rightSide.getPathPatternValues();
            if ( pathPatternValues == null ) {
                return;
            }
            if ( leftSide.m_resultType == eIntType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    // elementAt and get return the same element. The int parse again rejects text
                    // such as "4.0".
                    int parsedNum = Integer.parseInt(pathPatternValues.elementAt(i));
                    if ( leftSide.m_intValue < parsedNum ||
                         orEqual && leftSide.m_intValue == parsedNum) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
            else if (leftSide.m_resultType == eFloatType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    float parsedNum = Float.parseFloat(pathPatternValues.elementAt(i));
                    if ( leftSide.m_floatValue < parsedNum ||
                         orEqual && leftSide.m_floatValue == parsedNum) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
        }
        else {
            float leftSideVal = 1.0f;
            float rightSideVal = 1.0f;
            if ( leftSide.m_resultType == eIntType ) {
                leftSideVal = leftSide.m_intValue;
            }
            else if (leftSide.m_resultType == eFloatType ) {
                leftSideVal = leftSide.m_floatValue;
            }
            else {
                throwUnsupported("MFWXPathExpressionResult::handleOperatorGreaterThan");
            }

            if ( rightSide.m_resultType == eIntType ) {
                rightSideVal = rightSide.m_intValue;
            }
            else if ( rightSide.m_resultType == eFloatType) {
                rightSideVal = rightSide.m_floatValue;
            }
            else {
                throwUnsupported("MFWXPathExpressionResult::handleOperatorGreaterThan");
            }
     
            // Example: 2 < 2 gives false with orEqual false and true with orEqual true, which is
            // the <= case.
            m_boolValue = leftSideVal < rightSideVal ||
                          orEqual && leftSideVal == rightSideVal;
        }

    }

    /**
     * Sets a boolean for !=. With a path list the result is true if any value differs from the
     * other operand, so {"3","5"} != 3 is true even though one value equals 3; a null list gives
     * false. Without a path list, numbers, literals and booleans are compared pairwise, and mixed
     * kinds such as a literal against a number throw.
     */
    private void handleOperatorNotEqual (MFWXPathExpressionResult leftSide, MFWXPathExpressionResult rightSide)
    {
        if ( leftSide.m_resultType == ePathPatternType ) {
            m_resultType = eBoolType;
            m_boolValue = false;
            Vector<String> pathPatternValues = leftSide.getPathPatternValues();
            if ( pathPatternValues == null ) {
                return;
            }
            if ( rightSide.m_resultType == eIntType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    int parsedNum = Integer.parseInt(pathPatternValues.elementAt(i));
                    if ( parsedNum != rightSide.m_intValue) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
            else if (rightSide.m_resultType == eFloatType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    float parsedNum = Float.parseFloat(pathPatternValues.elementAt(i));
                    if ( parsedNum != rightSide.m_floatValue ) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
            else if ( rightSide.m_resultType == eLiteralType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    // Uses the case flag of the object being built. With the flag false, "ABC" and
                    // "abc" count as equal, so that pair does not make the result true.
                    if ( m_bCaseSensitive?
                         !pathPatternValues.elementAt(i).equals(rightSide.m_stringValue):
                         !pathPatternValues.elementAt(i).equalsIgnoreCase(rightSide.m_stringValue)
                         ) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
            else if ( rightSide.m_resultType == ePathPatternType ) {
                Vector<String> rightPatternValues = rightSide.getPathPatternValues();
                for ( int i=0; 
                      rightPatternValues != null && i<pathPatternValues.size(); 
                      i++) {
                    for ( int j=0; j<rightPatternValues.size(); j++) {
                        // Path list against path list uses case-sensitive equals whatever
                        // m_bCaseSensitive holds. Any unequal pair among all i, j combinations
                        // sets true.
                        if ( !pathPatternValues.elementAt(i).equals(rightPatternValues.elementAt(j)) ) {
                            m_boolValue = true;
                            break;
                        }
                    }
                }
            }
                   
        }
        else if (rightSide.m_resultType == ePathPatternType ) {
            // Here the path list is on the right. A path-list-versus-path-list pairing never
            // reaches this branch because the first branch already took it.
            m_resultType = eBoolType;
            m_boolValue = false;
            Vector<String> pathPatternValues = rightSide.getPathPatternValues();
            if ( pathPatternValues == null ) {
                return;
            }
            if ( leftSide.m_resultType == eIntType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    int parsedNum = Integer.parseInt(pathPatternValues.elementAt(i).toString());
                    if ( parsedNum != leftSide.m_intValue) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
            else if (leftSide.m_resultType == eFloatType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    float parsedNum = Float.parseFloat(pathPatternValues.elementAt(i).toString());
                    if ( parsedNum != leftSide.m_floatValue) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
            else if ( leftSide.m_resultType == eLiteralType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    if ( m_bCaseSensitive?
                         !pathPatternValues.elementAt(i).equals(leftSide.m_stringValue):
                         !pathPatternValues.elementAt(i).equalsIgnoreCase(leftSide.m_stringValue)
                         ) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
                   
        }
        else if ( (leftSide.m_resultType == eFloatType ||
                   leftSide.m_resultType == eIntType ) &&
                  (rightSide.m_resultType == eFloatType ||
                   rightSide.m_resultType == eIntType ) ) {
                   
            // Int and float mix by widening both to float, so 2 != 2.0 is false.
            m_resultType = eBoolType;
            float leftSideVal = 1.0f;
            float rightSideVal = 1.0f;
            if ( leftSide.m_resultType == eIntType ) {
                leftSideVal = leftSide.m_intValue;
            }
            else if (leftSide.m_resultType == eFloatType ) {
                leftSideVal = leftSide.m_floatValue;
            }
            if ( rightSide.m_resultType == eIntType ) {
                rightSideVal = rightSide.m_intValue;
            }
            else if ( rightSide.m_resultType == eFloatType) {
                rightSideVal = rightSide.m_floatValue;
            }
            m_boolValue = leftSideVal != rightSideVal;
        }
        else if ( leftSide.m_resultType == eLiteralType &&
                  rightSide.m_resultType == eLiteralType ) {
            m_resultType = eBoolType;
            // Literal against literal: a null left string differs from any non-null right string.
            // This comparison uses equals and so is always case-sensitive.
            if ( leftSide.m_stringValue == null ) {
                m_boolValue = (rightSide.m_stringValue != null);
            }
            else {
                m_boolValue = !leftSide.m_stringValue.equals(
                            rightSide.m_stringValue);
            }
        }
        else if ( leftSide.m_resultType == eBoolType &&
                  rightSide.m_resultType == eBoolType ) {
            m_resultType = eBoolType;
            // true != false gives true; two equal booleans give false.
            m_boolValue = (leftSide.m_boolValue != rightSide.m_boolValue);
        }
        else  {
            // Reached for pairings such as literal against number or boolean against literal.
            throwUnsupported("MFWXPathExpressionResult::handleOperatorNotEqual");
        }
    }

    /**
     * Sets a boolean for =, the counterpart of handleOperatorNotEqual. With a path list the result
     * is true if any value equals the other operand, so {"3","5"} = 5 is true; a null list gives
     * false. The same operand pairings are accepted or rejected as in the not-equal handler.
     */
    private void handleOperatorEqual (MFWXPathExpressionResult leftSide, MFWXPathExpressionResult rightSide)
    {
        if ( leftSide.m_resultType == ePathPatternType ) {
            m_resultType = eBoolType;
            m_boolValue = false;
            Vector<String> pathPatternValues = leftSide.getPathPatternValues();
            if ( pathPatternValues == null ) {
                return;
            }
            if ( rightSide.m_resultType == eIntType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    // Each value is parsed before it is compared. Non-numeric text such as "abc"
                    // throws NumberFormatException instead of simply not matching, unless an
                    // earlier value already matched and returned.
                    int parsedNum = Integer.parseInt(pathPatternValues.elementAt(i));
                    if ( parsedNum == rightSide.m_intValue ) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
            else if (rightSide.m_resultType == eFloatType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    float parsedNum = Float.parseFloat(pathPatternValues.elementAt(i));
                    if ( parsedNum == rightSide.m_floatValue ) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
            else if ( rightSide.m_resultType == eLiteralType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    // With the case flag false, the path value "Yes" equals the literal "yes".
                    if ( m_bCaseSensitive?
                         pathPatternValues.elementAt(i).equals(rightSide.m_stringValue):
                         pathPatternValues.elementAt(i).equalsIgnoreCase(rightSide.m_stringValue)
                         ) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
            else if ( rightSide.m_resultType == ePathPatternType ) {
                // Exact, case-sensitive match between any left value and any right value; once
                // true it stays true.
                Vector<String> rightPatternValues = rightSide.getPathPatternValues();
                for ( int i=0; 
                      rightPatternValues != null && i<pathPatternValues.size(); 
                      i++) {
                    for ( int j=0; j<rightPatternValues.size(); j++) {
                        if ( pathPatternValues.elementAt(i).equals(rightPatternValues.elementAt(j)) ) {
                            m_boolValue = true;
                            break;
                        }
                    }
                }
            }
                   
        }
        else if (rightSide.m_resultType == ePathPatternType ) {
            m_resultType = eBoolType;
            m_boolValue = false;
            Vector<String> pathPatternValues = rightSide.getPathPatternValues();
            if ( pathPatternValues == null ) {
                return;
            }

            // A number on the left is checked against each parsed right-hand value. A boolean left
            // operand fits no branch, so the result stays false.
            if ( leftSide.m_resultType == eIntType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    int parsedNum = Integer.parseInt(pathPatternValues.elementAt(i).toString());
                    if ( parsedNum == leftSide.m_intValue) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
            else if (leftSide.m_resultType == eFloatType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    float parsedNum = Float.parseFloat(pathPatternValues.elementAt(i).toString());
                    if ( parsedNum == leftSide.m_floatValue) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
            else if ( leftSide.m_resultType == eLiteralType ) {
                for ( int i=0; i<pathPatternValues.size(); i++) {
                    if ( m_bCaseSensitive?
                         pathPatternValues.elementAt(i).equals(leftSide.m_stringValue):
                         pathPatternValues.elementAt(i).equalsIgnoreCase(leftSide.m_stringValue)
                         ) {
                        m_boolValue = true;
                        return;
                    }
                }
            }
                   
        }
        else if ( (leftSide.m_resultType == eFloatType ||
                   leftSide.m_resultType == eIntType ) &&
                  (rightSide.m_resultType == eFloatType ||
                   rightSide.m_resultType == eIntType ) ) {
                   
            m_resultType = eBoolType;
            float leftSideVal = 1.0f;
            float rightSideVal = 1.0f;
            if ( leftSide.m_resultType == eIntType ) {
                leftSideVal = leftSide.m_intValue;
            }
            else if (leftSide.m_resultType == eFloatType ) {
                leftSideVal = leftSide.m_floatValue;
            }
            if ( rightSide.m_resultType == eIntType ) {
                rightSideVal = rightSide.m_intValue;
            }
            else if ( rightSide.m_resultType == eFloatType) {
                rightSideVal = rightSide.m_floatValue;
            }
            // Float comparison of widened values, so 4 = 4.0 is true.
            m_boolValue = leftSideVal == rightSideVal;
        }
        else if ( leftSide.m_resultType == eLiteralType &&
                  rightSide.m_resultType == eLiteralType ) {
            m_resultType = eBoolType;
            // Two null strings compare equal; a null left string with a non-null right string
            // gives false.
            if ( leftSide.m_stringValue == null ) {
                m_boolValue = (leftSide.m_stringValue == 
                            rightSide.m_stringValue);
            }
            else {
                m_boolValue =  leftSide.m_stringValue.equals(
                            rightSide.m_stringValue);
            }
        }
        else if ( leftSide.m_resultType == eBoolType &&
                  rightSide.m_resultType == eBoolType ) {
            m_resultType = eBoolType;
            m_boolValue = (leftSide.m_boolValue == rightSide.m_boolValue);
        }
        else  {
            throwUnsupported("MFWXPathExpressionResult::handleOperatorEqual");
        }
    }

    // get expression evaluation results
    public boolean getBoolResult ()
    {
        // Returned whatever the type tag is. For a non-boolean result this is false, left either
        // by initializeAll or by the Java default.
        return m_boolValue;
    }
    public int getIntResult ()
    {
        return m_intValue;
    }
    public float getFloatResult ()
    {
        return m_floatValue;
    }
    public String getStringResult ()
    {
        // null for path-pattern and operator results, which never set this field. Literal results
        // hold the string passed to their constructor.
        return m_stringValue;
    }
    public int getExpressionResultType ()
    {
        // Path-pattern results keep ePathPatternType. Every operator result whose handler returns
        // without throwing is eBoolType, eIntType or eFloatType.
        return m_resultType;
    }
    
    private void throwUnsupported (String location)
    {
        // Unchecked, so it escapes the constructor without a throws clause. The message carries
        // only the location string passed in, with no operand details.
        throw new java.lang.RuntimeException(location);
    }
}
