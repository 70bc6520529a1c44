/*
 * Represents a logical OR of two boolean MDX expressions, written as "a OR b" in text and as an
 * apply element with an or marker in the XML trace. Nested OR nodes are handled as one flattened
 * associative list. getAssociativeOperands climbs to the outermost OR ancestor and collects its
 * operands left to right, optionally including the OR nodes themselves. That list backs checks for
 * a logically equivalent operand before or after a given one, and OR-to-OR equivalence compares
 * the flattened operand lists in both directions.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MDXOr extends AbstractMDXBooleanExpression {

    public MDXOr() {
        super();
    }

    // ----------------------------------------------------------------//
    // Overrides from IXQENode and subclasses                          //
    // ----------------------------------------------------------------//

    @Override
    public int getType() {
        return OLAPNodeTypeEnum.MDX_OR;
    }

    @Override
    public boolean isOfCategory(int category) {
        if (category == OLAPNodeTypeEnum.MDX_OR)
            return true;

        return super.isOfCategory(category);
    }

    @Override
    public void writeFormattedText(StringBuilder buffer) {
        // No parentheses are added, so children a and b give "a OR b" and any grouping comes from
        // the children's own text.
        getChild(0).writeFormattedText(buffer);
        buffer.append(" ");
        buffer.append("OR");
        buffer.append(" ");
        getChild(1).writeFormattedText(buffer);
    }

    @Override
    public void dumpFormattedXMLQuery(XQETrace trace) {
        // <apply>
        //     <or/>
        //     operand
        //     operand
        trace.beginElement("apply", -1);
        trace.beginElement("or", -1);
        trace.endElement();


        // Every child present is dumped after the or marker, in child order.
        for (Iterator<IXQEQueryNode> childIterator = getChildrenIterator(); childIterator.hasNext();) {
            IXQEQueryNode child = childIterator.next();
            child.dumpFormattedXMLQuery(trace);
        }

        trace.endElement();
    }

    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int index) {
        // Both operands must be boolean expressions; any other index accepts nothing.
        if (index == 0 || index == 1) {
            return new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION};
        }
        else {
            return new int[0];
        }
    }

    @Override
    public int getMinimumNumberChildren() {
        // Every MDXOr expression node should have at least two operands.
        return 2;
    }

    @Override
    public boolean isConditionsOnValueExpressions() {
        throwOnInvalidChildCategories();

        // This OR counts as a condition on value expressions only when both sides do.
        return (((AbstractMDXBooleanExpression)(getChild(0))).isConditionsOnValueExpressions() &&
                ((AbstractMDXBooleanExpression)(getChild(1))).isConditionsOnValueExpressions());
    }

    @Override
    public List<AbstractMDXValueExpression> getContextDependentValueExpressionConditionOperands() {
        throwOnInvalidChildCategories();
        // The right child's operands are appended with addAll to the list returned by the left
        // child, so that list is extended in place rather than copied.
        List<AbstractMDXValueExpression> result;

        // Pick the first child and recursively call this function
        result = ((AbstractMDXBooleanExpression)(getChild(0))).getContextDependentValueExpressionConditionOperands();
        // Add to it the result from the second child
        result.addAll(((AbstractMDXBooleanExpression)(getChild(1))).getContextDependentValueExpressionConditionOperands());
        return result;
    }

    /**
     * Returns true if a logically equivalent operand precedes the given operand
     * among the associative operands.
     */
    public boolean isOperandRedundant(IXQEQueryNode operand) {
        // The operand must be a direct child of this node; otherwise a runtime exception is
        // thrown.
        if (this.getPositionOfChild(operand) == -1) {
            throw new XQERuntimeException();
        }

        // The operand's position is located by identity in the flattened chain including OR nodes,
        // so it reflects its place in the whole outermost OR, not just in this node.
        AbstractMDXBooleanExpression[] conds = getAssociativeOperands(true);
        int operandPos = -1;
        for(int i = 0; i < conds.length; i++) {
            if(conds[i] == operand) {
                operandPos = i;
                break;
            }
        }
        if (operandPos == -1) {
            throw new XQERuntimeException();
        }
        
        for (int i = 0; i < operandPos; i++) {
	        // Entries that contain the operand or sit inside it are skipped. For (a OR b) OR a
	        // with the right a as operand, the list is [a, inner OR, b, outer OR, a]; the outer OR
	        // is skipped as an ancestor, and the result is true if the first a is logically
	        // equivalent.
	        if (!operand.isAncestor(conds[i]) && !conds[i].isAncestor(operand)) {
	            if (conds[i].isLogicallyEquivalent((AbstractMDXBooleanExpression) operand)) {
	                return true;
	            }
	        }
        }
        return false;
    }

    /**
     * Returns true if a logically equivalent operand follows the given operand
     * among the associative operands.
     */
    public boolean isOperandRepeated(IXQEQueryNode operand) {
        if (this.getPositionOfChild(operand) == -1) {
            throw new XQERuntimeException();
        }

        AbstractMDXBooleanExpression[] conds = getAssociativeOperands(true);
        int operandPos = -1;
        for(int i = 0; i < conds.length; i++) {
            if(conds[i] == operand) {
                operandPos = i;
                break;
            }
        }
        if (operandPos == -1) {
            throw new XQERuntimeException();
        }

        // Mirrors isOperandRedundant but scans only the entries after the operand's position.
        for (int i = operandPos + 1; i < conds.length; i++) {
            if (!operand.isAncestor(conds[i]) && !conds[i].isAncestor(operand)) {
                if (conds[i].isLogicallyEquivalent((AbstractMDXBooleanExpression) operand)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param includeOROperands  if true, diffrent parts of the OR conjunction need
     * to consider as diffrent conditions.
     */
    @Override
    public AbstractMDXBooleanExpression[] getAssociativeOperands(boolean includeOROperands) {
        // Virtually collapse all Or's into a single list. Go all the up the top-most MDXOr node.
        MDXOr outermostMDXOrNode = this;
        // Climbs while the parent is also an OR, so every node of a nested chain works on the same
        // flattened list; a non-OR or missing parent stops the climb.
        IXQEQueryNode parent = getParent();
        while (parent != null && parent.getType() == OLAPNodeTypeEnum.MDX_OR) {
            outermostMDXOrNode = (MDXOr)parent;
            parent = parent.getParent();
        }

        List<AbstractMDXBooleanExpression> operands = outermostMDXOrNode.getAssociativeOperandsInSubtree(includeOROperands);
        return operands.toArray(new AbstractMDXBooleanExpression[operands.size()]);
    }

    /**
     * @param includeOROperands  if true MDXOr nodes should be added to the array-list
     * which is being created or appended.
     */
    public List<AbstractMDXBooleanExpression> getAssociativeOperandsInSubtree(boolean includeOROperands) {
        // Traversal is in order: left operands, then this node if requested, then right operands.
        // For (a OR b) OR c this gives [a, inner, b, outer, c] with includeOROperands true and [a,
        // b, c] with false.
        List<AbstractMDXBooleanExpression> result = new ArrayList<>();

        throwOnInvalidChildCategories();

        // First recursively collect operands of the left-child
        if (getChild(0).getType() == OLAPNodeTypeEnum.MDX_OR) {
            result.addAll(((MDXOr)(getChild(0))).getAssociativeOperandsInSubtree(includeOROperands));
        }
        else {
            result.add((AbstractMDXBooleanExpression)(getChild(0)));
        }

        // Add me
        if(includeOROperands) {
            result.add(this);
        }

        // Then, recursively collect operands of the right-child
        if (getChild(1).getType() == OLAPNodeTypeEnum.MDX_OR) {
            result.addAll(((MDXOr)(getChild(1))).getAssociativeOperandsInSubtree(includeOROperands));
        }
        else {
            result.add((AbstractMDXBooleanExpression)(getChild(1)));
        }

        return result;
    }

    
    @Override
    public boolean isLogicallyEquivalent(AbstractMDXBooleanExpression node) {

        // Only another OR node can be equivalent.
        if(node.getType() != OLAPNodeTypeEnum.MDX_OR) {
            return false;
        }
        
        // After the isSameExpression shortcut, each flattened operand on one side needs a
        // logically equivalent partner on the other, checked both ways. Order and duplicates
        // therefore do not matter: a OR b matches b OR a OR a when the a and b operands match.
        if(isSameExpression(node, false)) {
            return true;
        }
        
        // Lets see if the operands are contained within the two expressions
        List<AbstractMDXBooleanExpression> ordOperands1 = getAssociativeOperandsInSubtree(false);
        List<AbstractMDXBooleanExpression> ordOperands2 = ((MDXOr)node).getAssociativeOperandsInSubtree(false);
        
        for (Iterator<AbstractMDXBooleanExpression> it = ordOperands1.iterator(); it.hasNext();) {
            AbstractMDXBooleanExpression boolExpr1 = it.next();
            boolean foundEquivalentSubExpr = false;
            
            for (Iterator<AbstractMDXBooleanExpression> it2 = ordOperands2.iterator(); it2.hasNext();) {
                AbstractMDXBooleanExpression boolExpr2 = it2.next();
                if(boolExpr1.isLogicallyEquivalent(boolExpr2)) {
                    foundEquivalentSubExpr = true;
                    break;
                }
            }

            if(!foundEquivalentSubExpr) {
                return false;
            }
        }
        
        // The reverse pass catches extra operands on the other side; a OR b against a OR b OR c
        // fails here because c has no partner.
        for (Iterator<AbstractMDXBooleanExpression> it = ordOperands2.iterator(); it.hasNext();) {
            AbstractMDXBooleanExpression boolExpr2 = it.next();
            boolean foundEquivalentSubExpr = false;
                
            for (Iterator<AbstractMDXBooleanExpression> it1 = ordOperands1.iterator(); it1.hasNext();) {
                AbstractMDXBooleanExpression boolExpr1 = it1.next();
                if(boolExpr2.isLogicallyEquivalent(boolExpr1)) {
                    foundEquivalentSubExpr = true;
                    break;
                }
            }
    
            if(!foundEquivalentSubExpr) {
                return false;
            }
        }
 
        return true;
    }
    
}
