package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.ast.mdx.parser.ASTBooleanFactor;
import com.norbevia.xqe.ast.mdx.parser.ASTBooleanPrimary;
import com.norbevia.xqe.ast.mdx.parser.ASTBooleanTerm;
import com.norbevia.xqe.ast.mdx.parser.ASTCellProperty;
import com.norbevia.xqe.ast.mdx.parser.ASTCellProps;
import com.norbevia.xqe.ast.mdx.parser.ASTElement;
import com.norbevia.xqe.ast.mdx.parser.ASTFactor;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXNode;
import com.norbevia.xqe.ast.mdx.parser.ASTNumericValueExpression;
import com.norbevia.xqe.ast.mdx.parser.ASTSearchCondition;
import com.norbevia.xqe.ast.mdx.parser.ASTStringValueExpression;
import com.norbevia.xqe.ast.mdx.parser.ASTStringValueExpressionPrimary;
import com.norbevia.xqe.ast.mdx.parser.ASTTerm;
import com.norbevia.xqe.ast.mdx.parser.ASTUnsignedNumericLiteral;
import com.norbevia.xqe.ast.mdx.parser.ASTValueExpressionPrimary;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.ast.mdx.parser.Node;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.trace.XQELogger;

/**
 * Visitor over the MDX parse tree. Each process method evaluates one grammar rule and returns its
 * value, which may be a Double, a String, a parse node, a set, an array of sets or a result set.
 */
public class Interpreter extends MDXParserVisitorBase 
{
        private final InterpreterContext interpreterContext;
        private static XQELogger logger = 
            CommonClassesFactory.createXQELogger("MDXEngine");
        
        /* ********* Value Expressions ********** */

        // <NUMERIC VALUE EXPRESSION> ::=
        // <TERM>
        // | <NUMERIC VALUE EXPRESSION> { <SIGN> <TERM> }*
        private Object processNumericValueExpression(
                final ASTNumericValueExpression node,
                final int childCount,
                final Object data)
        throws InterpreterException 
        {
            final String sign = (String) node.getParameter("sign");
            Object term1 = null;
            Object term2 = null;
            // Only a SearchConditionEvaluator is passed down to the operands. Any other data is
            // dropped, so the children see null.
            if ( data instanceof SearchConditionEvaluator) 
            {
                term1 = node.jjtGetChild(0).accept(this, data);
                term2 = node.jjtGetChild(1).accept(this, data);
            }
            else 
            {
                term1 = node.jjtGetChild(0).accept(this, null);
                term2 = node.jjtGetChild(1).accept(this, null);
            }
            
            Dimension[] term1CMdims = null;
            Dimension[] term2CMdims = null;
            // An operand that can be cast to a Set becomes a ResultSet before the operation. Its
            // current-member dimensions are read first, from the Set itself or from the first
            // tuple of a Tuple[]. An empty Tuple[] leaves them null.
            if (Caster.isCastable(term1, Set.class)) {
                if (term1 instanceof Set){
                    term1CMdims = 
                        ((Set) term1).getCurrentMemberDimensions();
                } else if (term1 instanceof Tuple[]) {
                    Tuple[] tuples = (Tuple[]) term1;
                    if (tuples.length>0) {
                        term1CMdims = tuples[0].getCurrentMemberDimensions();
                    }
                }
                // An operand that is already a ResultSet is used as is, and its context is not
                // changed.
                if (!(term1 instanceof ResultSet)) {
                    term1 = setToResultSet((Set)Caster.cast(term1, Set.class));
                    // The context is rebased only when there is at least one current-member
                    // dimension. A null or empty array leaves the new ResultSet as converted.
                    if (term1CMdims != null) {
                        if (term1CMdims.length>0) {
                            ((ResultSet)term1).
                                changeContextCMD(interpreterContext.getContextSet(),
                                                 term1CMdims);
                        }
                    }
                }
            }
            if (Caster.isCastable(term2, Set.class)) {
                if (term2 instanceof Set){
                    term2CMdims = 
                        ((Set) term2).getCurrentMemberDimensions();
                } else if (term2 instanceof Tuple[]) {
                    Tuple[] tuples = (Tuple[]) term2;
                    if (tuples.length>0) {
                        term2CMdims = tuples[0].getCurrentMemberDimensions();
                    }
                }
                if (!(term2 instanceof ResultSet)) {
                    term2 = setToResultSet((Set)Caster.cast(term2, Set.class));
                    if (term2CMdims != null) {
                        if (term2CMdims.length>0) {
                            ((ResultSet)term2).
                                changeContextCMD(interpreterContext.getContextSet(),
                                                 term2CMdims);
                        }
                    }
                }
            }
            
            final ICube cube = getInterpreterContext().getCube();
            
            final Object result;
            // Only "-" keeps the operands in left-to-right order. Every other sign, including a
            // missing one, passes them as term2, term1.
            if ("-".equals(sign)) {
                result = new ResultSetProcessor(cube).performSimpleOp(
                        interpreterContext, term1, term2,
                        22);
            } else {
                result = new ResultSetProcessor(cube).performSimpleOp(
                        interpreterContext, term2, term1,
                        20);
            }
            return result;
        }
        
        // <TERM> ::=
        // <FACTOR>
        // | <TERM> { <ASTERISK> <FACTOR> }*
        // | <TERM> { <SOLIDUS> <FACTOR> }*
        private Object processTerm(
                final ASTTerm node,
                final int childCount,
                final Object data)
        throws InterpreterException 
        {
            Object result = new Object();
            
            Object factor1 = null;
            Object factor2 = null;
            if (data instanceof SearchConditionEvaluator) 
            {
                factor1 = node.jjtGetChild(0).accept(this, data);
                factor2 = node.jjtGetChild(1).accept(this, data);
            }
            else 
            {
                factor1 = node.jjtGetChild(0).accept(this, null);
                factor2 = node.jjtGetChild(1).accept(this, null);
            }
            
            final String sign = (String) node.getParameter("sign");
            // Multiplying where either side is a Set or a Set[] is a crossjoin of sets, not
            // arithmetic on cells.
            if (("*".equals(sign)) &&
                    (factor1 instanceof Set[] || factor1 instanceof Set ||
                            factor2 instanceof Set[] || factor2 instanceof Set)) 
            {
                final Set[] s1 = (Set[]) Caster.cast(factor1, Set[].class);
                final Set[] s2 = (Set[]) Caster.cast(factor2, Set[].class);
                // Every pair is crossjoined, and the result is stored row-major by s1. For
                // example, with 2 sets in s1 and 3 in s2 the array holds 6 entries, and s1[1] x
                // s2[2] lands at index 1*3+2 = 5.
                final ISet[] sets = new Set[s1.length * s2.length];
                for (int j = 0; j < s1.length; j++) 
                {
                    for (int k = 0; k < s2.length; k++) 
                    {
                        sets[j * s2.length + k] = s1[j].crossjoin(s2[k]);
                    }
                }
                result = sets;
            } 
            else 
            {
                Dimension[] factor1CMdims = null;
                Dimension[] factor2CMdims = null;
                // This is the same conversion as for numeric value expressions. Here, though, the
                // context is rebased whenever the dimension array is non-null, even if it is
                // empty.
                if (Caster.isCastable(factor1, Set.class)) {
                    if (factor1 instanceof Set){
                        factor1CMdims = 
                            ((Set) factor1).getCurrentMemberDimensions();
                    } else if (factor1 instanceof Tuple[]) {
                        Tuple[] tuples = (Tuple[]) factor1;
                        if (tuples.length>0) {
                            factor1CMdims = tuples[0].getCurrentMemberDimensions();
                        }
                    }
                    if (!(factor1 instanceof ResultSet)) {
                        factor1 = setToResultSet((Set)Caster.cast(factor1, Set.class));
                        if (factor1CMdims != null) {
                            ((ResultSet)factor1).
                                changeContextCMD(interpreterContext.getContextSet(),
                                                 factor1CMdims);
                        }
                    }
                }
                if (Caster.isCastable(factor2, Set.class)) {
                    if (factor2 instanceof Set){
                        factor2CMdims = 
                            ((Set) factor2).getCurrentMemberDimensions();
                    } else if (factor2 instanceof Tuple[]) {
                        Tuple[] tuples = (Tuple[]) factor2;
                        if (tuples.length>0) {
                            factor2CMdims = tuples[0].getCurrentMemberDimensions();
                        }
                    }
                    if (!(factor2 instanceof ResultSet)) {
                        factor2 = setToResultSet((Set)Caster.cast(factor2, Set.class));
                        if (factor2CMdims != null) {
                            ((ResultSet)factor2).
                                changeContextCMD(interpreterContext.getContextSet(),
                                                 factor2CMdims);
                        }
                    }
                }
                
                final ICube cube = getInterpreterContext().getCube();
                
                if ("*".equals(sign)) 
                {
                    result = new ResultSetProcessor(cube).performSimpleOp(
                            interpreterContext, factor1, factor2,
                            26);
                } 
                else if ("/".equals(sign)) 
                {
                    result = new ResultSetProcessor(cube).performSimpleOp(
                            interpreterContext, factor1, factor2,
                            24);
                } 
                else if ("%".equals(sign)) 
                {
                    result = new ResultSetProcessor(cube).performSimpleOp(
                            interpreterContext, factor1, factor2,
                            28);
                }
            }
            return result;
        }
        
        // <FACTOR> ::=
        // [ <SIGN> ] <VALUE EXPRESSION PRIMARY>
        private Object processFactor(
                final ASTFactor node,
                final int childCount,
                final Object data)
        throws InterpreterException
        {
            Object result = null;
            // Any sign other than "-" leaves the factor at 1.0.
            double factor = 1.0;
            final String sign = (String) node.getParameter("sign");
            if (sign != null) 
            {
                if ("-".equals(sign)) 
                {
                    factor = -1.0d;
                }
            }
            final Object o = node.jjtGetChild(0).accept(this, data);
            // Only Double values are negated. For example, "-3" yields 3.0 from the child and
            // returns -3.0. Sets and strings are returned unchanged, even when a "-" is present.
            if (o instanceof Double) 
            {
                final Double d = (Double) o;
                result = new Double(d.doubleValue() * factor);
            }
            else 
            {
                result = o;
            }
            return result;
        }
        
        
        
        // <VALUE EXPRESSION PRIMARY> ::= {
        // <UNSIGNED VALUE SPECIFICATION> |
        // <SET FUNCTION SPECIFICATION> |
        // <EXISTS SUBQUERY> |
        // <UNIQUENAME> |
        // <SUBQUERY> |
        // LEFT_PAREN <NUMERIC VALUE EXPRESSION> RIGHT_PAREN
        // }*
        private Object processValueExpressionPrimary(
                final ASTValueExpressionPrimary node,
                final int childCount,
                final Object data)
        throws InterpreterException 
        {
            final Node subNode = node.jjtGetChild(0);
            final Object o;
            if (subNode instanceof ASTMDXNode) 
            {
                o = ((ASTMDXNode) subNode).getText();
            } 
            else 
            {
                o = subNode.accept(this, data);
            }
            
            Object result = o;
                        
            // With several children, each child is evaluated in order. The running value is left
            // in the "composite" parameter so the next child can apply to it, and the last child's
            // value becomes the result.
            if (childCount > 1) 
            {
                node.setParameterObject("composite", result);
                
                // Process ID/functions
                for (int j = 0; j < childCount; j++) 
                {
                    result = node.jjtGetChild(j).accept(this, data);
                    node.setParameterObject("composite", result);
                }
                
                // Clean up
                node.setParameterObject("composite", null);
            }
            
            return result;
        }
        
        // <STRING VALUE EXPRESSION PRIMARY> ::=
        // <STRING VALUE SPECIFICATION> |
        // <MEMBER UNIQUENAME> |
        // LEFT_PAREN <STRING VALUE EXPRESSION> RIGHT_PAREN
        private Object processStringValueExpressionPrimary(
                final ASTStringValueExpressionPrimary node,
                final int childCount,
                final Object data)
        throws InterpreterException 
        {
            final Node subNode = node.jjtGetChild(0);
            final Object o;
            if (subNode instanceof ASTMDXNode) 
            {
                // The literal text is expected to include its enclosing quotes. Text shorter than
                // two characters makes substring throw StringIndexOutOfBoundsException.
                String s = ((ASTMDXNode) subNode).getText();
                // Chop off the quotes around the literal.
                s = s.substring(1, s.length() - 1);
                o = s;
            } 
            else 
            {
                o = node.jjtGetChild(0).accept(this, data);
            }
            return o;
        }
        
        private Object processUnsignedNumericLiteral(
                final ASTUnsignedNumericLiteral node
                , final int childCount
                , final Object data)
        throws InterpreterException 
        {
            final String literal = (String) node.getParameter("literal");
            // A malformed literal throws NumberFormatException, and a null literal throws
            // NullPointerException. Neither is wrapped in InterpreterException.
            return (new Double(literal));
        }
        
        // <STRING VALUE EXPRESSION> ::=
        // <STRING VALUE EXPRESSION PRIMARY>
        private Object processStringValueExpression(
                final ASTStringValueExpression node
                , final int childCount
                , final Object data)
        throws InterpreterException 
        {
            final Node subNode = node.jjtGetChild(0);
            Object result = subNode.accept(this, data);
            
            if (result instanceof String) 
            {
                final String str = (String) result;
                
                // Single-quoted strings are unescaped with unescapeQuotes2,
                // all others with unescapeQuotes.
                if (!(str.trim().startsWith("\'") && str.trim().endsWith("\'")))
                {
                    result = unescapeQuotes(((String) result));
                } 
                else if (str.trim().startsWith("\'")
                        || (str.trim().endsWith("\'") && str.length() > 2))
                {
                    result = unescapeQuotes2(((String) result));
                }
            }
            
            return result;
        }
        
        
        // <SEARCH CONDITION> ::=
        // <BOOLEAN TERM>
        // | <SEARCH CONDITION> OR <BOOLEAN TERM>
        private Object processSearchCondition(
                final ASTSearchCondition node
                , final int childCount
                , final Object data)
        throws InterpreterException
        {
            return null;
        }
        
        // <BOOLEAN TERM> ::=
        // <BOOLEAN FACTOR>
        // | <BOOLEAN TERM> AND <BOOLEAN FACTOR>
        private Object processBooleanTerm(
                final ASTBooleanTerm node
                , final int childCount
                , final Object data)
        throws InterpreterException
        {
            return null;
        }
        
        // <BOOLEAN FACTOR> ::=
        // [ NOT ] <BOOLEAN PRIMARY>
        private Object processBooleanFactor(
                final ASTBooleanFactor node
                , final int childCount
                , final Object data)
        throws InterpreterException
        {
            return null;
        }
        
        // <BOOLEAN PRIMARY> ::=
        // LEFT_PAREN <SEARCH CONDITION> RIGHT_PAREN
        // | <NUMERIC VALUE EXPRESSION> <COMPARATOR> <NUMERIC VALUE EXPRESSION> |
        // | <STRING VALUE EXPRESSION> IS <STRING VALUE EXPRESSION> |
        private Object processBooleanPrimary(
                final ASTBooleanPrimary node
                , final int childCount
                , final Object data)
        throws InterpreterException
        {
            return null;
        }
        
        
        
        private Object processMDXNode(final ASTMDXNode node, final int childCount, final Object data)
        throws InterpreterException 
        {
            final Object result;
            // Under an ASTElement the node itself is returned, so the parent can use the node
            // rather than only its text.
            if (node.getParent() instanceof ASTElement) {
                result = node;
            } else {
                result = node.getText();
            }
            
            return result;
        }
        
        private Object processCellProps(final ASTCellProps node,
                final int childCount, final Object data)
        throws InterpreterException
        {
            // Children are visited for their side effect: each cell property registers itself on
            // the query. The return value is always null.
            for (int j=0; j<childCount; j++) 
            {
                node.jjtGetChild(j).accept(this, data);
            }
            
            return null;
        }
        
        private Object processCellProperty(final ASTCellProperty node, final int childCount,
                final Object data)
        throws InterpreterException 
        {
            final Object result = node.jjtGetChild(0).accept(this, data);
            // The child must yield a String. Any other value throws ClassCastException here.
            final String cellPropertyName = (String) result;
            logger.log("Cell Property:" + cellPropertyName);
            // This requires the current query to be a SelectQuery.
            final SelectQuery sq = (SelectQuery) getQuery();
            // The name is stored upper-cased, while the value returned keeps its original case.
            sq.addCellProperty(cellPropertyName.toUpperCase());
            return result;
        }
        
        /**
         * Tracks the hierarchies of a list of members and answers whether
         * all of them belong to the same hierarchy.
         */
        private static class HierarchyInfo 
        {
            private IHierarchy hierForAllMembersInList = null;
            private boolean hasMultipleHierarchies = false;
            
            public void track(final IHierarchy hier) 
            {
                // If the first value tracked is null, the reference stays null, and the next
                // hierarchy tracked is taken as the first.
                if (hierForAllMembersInList == null) 
                {
                    hierForAllMembersInList = hier;
                } 
                else if (!hierForAllMembersInList.equals(hier)) 
                {
                    hasMultipleHierarchies = true;
                }
            }
            
            /**
             * Tracks the hierarchy of an implied (unspecified) member belonging to this 
             * dimension.
             */
            public void track(final IDimension dim) 
            {
                // Only a dimension with exactly one hierarchy can be tied to it. A dimension with
                // zero hierarchies also marks the list as mixed.
                if (dim.getHierarchyCount() == 1) 
                {
                    track(dim.getHierarchy(0));
                } 
                else 
                {
                    // A dimension with several hierarchies cannot be tied to one.
                    hasMultipleHierarchies = true;
                }
            }
            
            public IHierarchy getHierarchy() 
            {
                // This returns null both when nothing was tracked and when the members span more
                // than one hierarchy.
                if (hasMultipleHierarchies) 
                {
                    return null;
                } else 
                {
                    return hierForAllMembersInList;
                }
            }
        }
    
}
