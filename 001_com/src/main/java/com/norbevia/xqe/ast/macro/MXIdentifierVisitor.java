/*
 * Walks a macro parse tree and collects one ItemReference for each dotted name it meets, in the
 * order met, so callers can read them from getItems. Each name-parts node creates a reference and
 * hands it down as the visitor data. Its name-part, short-arrow and colon children then append
 * their values to that reference as parts. The previousNode field carries state from one visit to
 * the next: it decides whether a new reference starts out suspect, and a block right after a name
 * marks that name suspect. Apart from the start, code-block and name-parts nodes, no visit walks
 * its children.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.ast.macro.parser.MACArrayInitializer;
import com.norbevia.xqe.ast.macro.parser.MACArrayLiteral;
import com.norbevia.xqe.ast.macro.parser.MACAssignment;
import com.norbevia.xqe.ast.macro.parser.MACBlock;
import com.norbevia.xqe.ast.macro.parser.MACBracketedName;
import com.norbevia.xqe.ast.macro.parser.MACCodeBlock;
import com.norbevia.xqe.ast.macro.parser.MACColon;
import com.norbevia.xqe.ast.macro.parser.MACCopyAsIsChunk;
import com.norbevia.xqe.ast.macro.parser.MACCopyAsIsPieces;
import com.norbevia.xqe.ast.macro.parser.MACDeclaration;
import com.norbevia.xqe.ast.macro.parser.MACExpression;
import com.norbevia.xqe.ast.macro.parser.MACFunction;
import com.norbevia.xqe.ast.macro.parser.MACIdentifier;
import com.norbevia.xqe.ast.macro.parser.MACMacroLiteral;
import com.norbevia.xqe.ast.macro.parser.MACNamePart;
import com.norbevia.xqe.ast.macro.parser.MACNameParts;
import com.norbevia.xqe.ast.macro.parser.MACObjectLiteral;
import com.norbevia.xqe.ast.macro.parser.MACParameter;
import com.norbevia.xqe.ast.macro.parser.MACParameterArray;
import com.norbevia.xqe.ast.macro.parser.MACParameterMapEntry;
import com.norbevia.xqe.ast.macro.parser.MACParameterMapEntryArray;
import com.norbevia.xqe.ast.macro.parser.MACParameterMapRef;
import com.norbevia.xqe.ast.macro.parser.MACPeriod;
import com.norbevia.xqe.ast.macro.parser.MACShortArrow;
import com.norbevia.xqe.ast.macro.parser.MACSimpleCase;
import com.norbevia.xqe.ast.macro.parser.MACSimpleWhen;
import com.norbevia.xqe.ast.macro.parser.MACStart;
import com.norbevia.xqe.ast.macro.parser.MACSyntacticNode;
import com.norbevia.xqe.ast.macro.parser.MACVariableArrayEntry;
import com.norbevia.xqe.ast.macro.parser.MACVariableTerm;
import com.norbevia.xqe.ast.macro.parser.MacroParserVisitor;
import com.norbevia.xqe.ast.macro.parser.SimpleNode;
import com.norbevia.xqe.ast.macro.uniqueName.ItemReference;
import com.norbevia.xqe.ast.macro.uniqueName.ItemScanner;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.ArrayList;
import java.util.List;

public class MXIdentifierVisitor implements MacroParserVisitor
{
    /**
     * Filled in visit order, one entry per name-parts node; getItems hands out this same list, not
     * a copy, so callers see later additions.
     */
    protected List<ItemReference> items = new ArrayList<ItemReference>();

    public List<ItemReference> getItems()
    {
        return items;
    }

    /**
     * scanner for finding names.
     */
    protected ItemScanner scanner;

    /**
     * previous processed node
     */
    protected SimpleNode previousNode = null;

    /**
     * current name under work
     */
    protected ItemReference previousItemReference = null;

    public MXIdentifierVisitor(ItemScanner theScanner)
    {
        this.scanner   = theScanner;
    }

    /**
     * Does nothing in this class; expression, literal, parameter, function, bracketed-name, case
     * and syntactic nodes call it and then return, so none of their children are visited.
     */
    protected void concatResult(SimpleNode node)
    {
    }

    /**
     * Any node whose accept call lands on this generic overload fails with a not-implemented
     * runtime exception, so each new grammar node needs its own visit method here.
     */
    public Object visit(SimpleNode node, Object data)
    {
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL, "MXIdentifierVisitor.visit()");
    }

    public Object visit(MACStart node, Object data)
    {
        // Children get null data; name-parts nodes build their own reference, while the
        // part-adding visits cast the data and so need a name-parts parent.
        node.childrenAccept(this, null);
        return null;
    }

    public Object visit(MACNameParts node, Object data)
    {
        ItemReference item = new ItemReference();
        // A name starts not suspect only when it is the first node seen or directly follows a
        // copy-as-is pieces node; after anything else, for example a period, a block or another
        // name, it starts suspect.
        if (previousNode != null && !(previousNode instanceof MACCopyAsIsPieces))
        {
            item.setIsSuspect(true);
        }
        else
        {
            item.setIsSuspect(false);
        }
        // The new reference is passed as data so child name parts, short arrows and colons append
        // to it in order.
        node.childrenAccept(this, item);

        items.add(item);
        // Set after the children, replacing whatever the last child recorded, so the next sibling
        // sees this name-parts node; visit(MACBlock) relies on that.
        previousNode = node;

        // Assumes at least one child. A trailing period marks the name incomplete: for a.b. the
        // parts become a, b and an empty string, and the reference is suspect whatever the check
        // above chose.
        if (node.jjtGetChild(node.jjtGetNumChildren() - 1) instanceof MACPeriod )
        {
            items.get(items.size()-1).setIsSuspect(true);
            items.get(items.size()-1).addPart("");
        }

        return null;
    }

    public Object visit(MACNamePart node, Object data)
    {
        ItemReference item = (ItemReference)data;
        item.addPart(node.getValue());
        previousNode = node;
        return null;
    }

    /**
     * Periods add no part; they only update previousNode, which makes a name that comes right
     * after them suspect.
     */
    public Object visit(MACPeriod node, Object data)
    {
        previousNode = node;
        return null;
    }

    /**
     * The only node kind that lets the next name start not suspect.
     */
    public Object visit(MACCopyAsIsPieces node, Object data)
    {
        previousNode = node;
        return null;
    }

    public Object visit(MACArrayInitializer node, Object data)
    {
        return null;
    }

    public Object visit(MACArrayLiteral node, Object data)
    {
        return null;
    }

    public Object visit(MACAssignment node, Object data)
    {
        return null;
    }

    /**
     * A block straight after a name marks that name suspect; items is non-empty then, since every
     * name-parts visit adds its entry before setting previousNode.
     */
    public Object visit(MACBlock node, Object data)
    {
        if (previousNode instanceof MACNameParts)
        {
            items.get(items.size()-1).setIsSuspect(true);
        }
        previousNode = node;
        return null;
    }

    /**
     * Unlike the start node, passes the current data through to its children unchanged.
     */
    public Object visit(MACCodeBlock node, Object data)
    {
        node.childrenAccept(this, data);
        return null;
    }

    public Object visit(MACDeclaration node, Object data)
    {
        return null;
    }


    public Object visit(MACExpression node, Object data)
    {
        concatResult(node);
        return null;
    }

    public Object visit(MACObjectLiteral node, Object data)
    {
        return null;
    }

    public Object visit(MACIdentifier node, Object data)
    {
        // No support for identifiers currently
        return null;
    }

    public Object visit(MACMacroLiteral node, Object data)
    {
        concatResult(node);
        return null;
    }

    public Object visit(MACParameterMapRef node, Object data)
    {
        concatResult(node);
        return null;
    }

    public Object visit(MACParameter node, Object data)
    {
        concatResult(node);
        return null;
    }

    public Object visit(MACParameterMapEntry node, Object data)
    {
        concatResult(node);
        return null;
    }

    public Object visit(MACParameterArray node, Object data)
    {
        concatResult(node);
        return null;
    }

    public Object visit(MACVariableArrayEntry node, Object data)
    {
        return null;
    }

    public Object visit(MACParameterMapEntryArray node, Object data)
    {
        concatResult(node);
        return null;
    }

    public Object visit(MACBracketedName node, Object data)
    {
        concatResult(node);
        return null;
    }

    public Object visit(MACFunction node, Object data)
    {
        concatResult(node);
        return null;
    }

    public Object visit(MACSimpleCase node, Object data)
    {
        concatResult(node);
        return null;
    }

    public Object visit(MACSimpleWhen node, Object data)
    {
        concatResult(node);
        return null;
    }

    /**
     * Short-arrow and colon tokens become parts of the current reference just as name parts do;
     * data must be the reference built by the enclosing name-parts visit.
     */
    public Object visit(MACShortArrow node, Object data)
    {
        previousNode = node;
        ItemReference item = (ItemReference)data;
        item.addPart(node.getValue());
        return null;

    }

    public Object visit(MACColon node, Object data)
    {
        previousNode = node;
        ItemReference item = (ItemReference)data;
        item.addPart(node.getValue());
        return null;
    }

    /**
     * Leaves previousNode untouched, so a chunk between two names keeps the earlier node in effect
     * for the suspect check.
     */
    public Object visit(MACCopyAsIsChunk node, Object data)
    {
        return null;
    }

    public Object visit(MACSyntacticNode node, Object data)
    {
        concatResult(node);
        return null;
    }

    public Object visit(MACVariableTerm node, Object data)
    {
        return null;
    }
}
