/*
 * Rebuilds macro source text from a parsed macro tree. getText starts the walk, and each visit
 * overload appends its node's leading token text plus its token text or value to a shared string,
 * descending into children where that node type does so. Container nodes add no text of their own,
 * while several node types add nothing and skip their children. A node that dispatches to the
 * SimpleNode overload fails. The text lives in an instance field, so one visitor must not run two
 * getText calls at once.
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
import com.norbevia.xqe.ast.macro.uniqueName.ItemScanner;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

public class RebuildExpressionVisitor implements MacroParserVisitor {
    ItemScanner scanner;
    SimpleNode startNode;
    /**
     * Collects output during one walk and is reset at the start of each getText call.
     */
    String resultText;
    public  String  resText;

    public RebuildExpressionVisitor(ItemScanner theScanner) {
        scanner = theScanner;
    }

    /**
     * Clearing the buffer first lets one instance rebuild several trees in turn; jjtAccept
     * dispatches to the overload matching the root's class, and the text gathered over the whole
     * walk is returned.
     */
    public String getText(SimpleNode topNode) {
        startNode = topNode;
        resultText = new String();
        topNode.jjtAccept(this, null);
        return resultText;
    }

    /**
     * Catch-all for nodes that reach the base overload, so such a node stops the rebuild with an
     * error instead of losing its text without notice.
     */
    public Object visit(SimpleNode node, Object data) {
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
                "RebuildExpressionVisitor.visit()");
    }

    /**
     * Leaf handling: appends the leading text and value and does not visit children.
     */
    public Object visit(MACPeriod node, Object data) {
        resultText += node.getLeadingTokenText() + node.getValue();
        return null;
    }

    /**
     * Container only: contributes no text and passes the same data down; Assignment, Block,
     * Declaration, Expression and NameParts below behave the same way.
     */
    public Object visit(MACStart node, Object data) {
        node.childrenAccept(this, data);
        return null;
    }

    /**
     * Returns without text or recursion, so this whole subtree is missing from the rebuilt string;
     * each other empty overload, such as array literals, object literals, bracketed names and map
     * references, does the same.
     */
    public Object visit(MACArrayInitializer node, Object data) {
        return null;
    }

    public Object visit(MACArrayLiteral node, Object data) {
        return null;
    }

    public Object visit(MACAssignment node, Object data) {
        node.childrenAccept(this, data);
        return null;
    }

    public Object visit(MACBlock node, Object data) {
        node.childrenAccept(this, data);
        return null;
    }

    public Object visit(MACDeclaration node, Object data) {
        node.childrenAccept(this, data);
        return null;
    }

    public Object visit(MACExpression node, Object data) {
        node.childrenAccept(this, data);
        return null;
    }

    public Object visit(MACNamePart node, Object data) {
        resultText += node.getLeadingTokenText() + node.getValue();
        return null;
    }

    public Object visit(MACNameParts node, Object data) {
        node.childrenAccept(this, data);
        return null;
    }

    /**
     * Appends the node's own value before its children, so a parameter with leading text " " and
     * value "p" adds " p" ahead of anything its children add.
     */
    public Object visit(MACParameter node, Object data) {
        resultText += node.getLeadingTokenText() + node.getValue();
        node.childrenAccept(this, data);
        return null;
    }

    public Object visit(MACParameterMapEntry node, Object data) {
        resultText += node.getLeadingTokenText() + node.getValue();
        node.childrenAccept(this, data);
        return null;
    }

    public Object visit(MACParameterArray node, Object data) {
        return null;
    }

    public Object visit(MACParameterMapEntryArray node, Object data) {
        return null;
    }

    public Object visit(MACBracketedName node, Object data) {
        return null;
    }

    /**
     * Uses the token text rather than a value; because the append comes before childrenAccept, the
     * function's own text comes before its children's text.
     */
    public Object visit(MACFunction node, Object data) {
        resultText += node.getLeadingTokenText() + node.getTokenText();
        node.childrenAccept(this, data);
        return null;
    }

    public Object visit(MACObjectLiteral node, Object data) {
        return null;
    }

    public Object visit(MACIdentifier node, Object data) {
        resultText += node.getLeadingTokenText() + node.getTokenText();
        node.childrenAccept(this, data);
        return null;
    }

    public Object visit(MACSimpleCase node, Object data) {
        resultText += node.getLeadingTokenText() + node.getTokenText();
        node.childrenAccept(this, data);
        return null;
    }

    public Object visit(MACSimpleWhen node, Object data) {
        resultText += node.getLeadingTokenText() + node.getTokenText();
        node.childrenAccept(this, data);
        return null;
    }

    public Object visit(MACParameterMapRef node, Object data) {
        return null;
    }

    public Object visit(MACMacroLiteral node, Object data) {
        resultText += node.getLeadingTokenText() + node.getTokenText();
        return null;
    }

    /**
     * Gives the same result as the one-line form used elsewhere, split into two appends.
     */
    public Object visit(MACCopyAsIsPieces node, Object data) {
        resultText += node.getLeadingTokenText();
        resultText += node.getValue();
        return null;
    }

    /**
     * The single-token nodes from here down append their text and ignore any children.
     */
    public Object visit(MACShortArrow node, Object data) {
        resultText += node.getLeadingTokenText() + node.getTokenText();
        return null;
    }

    public Object visit(MACCodeBlock node, Object data) {
        resultText += node.getLeadingTokenText() + node.getTokenText();
        return null;
    }

    public Object visit(MACColon node, Object data) {
        resultText += node.getLeadingTokenText() + node.getTokenText();
        return null;
    }

    /**
     * Unlike copy-as-is pieces, a chunk contributes no text and its children are not visited.
     */
    public Object visit(MACCopyAsIsChunk node, Object data) {
        return null;
    }

    public Object visit(MACSyntacticNode node, Object data) {
        resultText += node.getLeadingTokenText() + node.getTokenText();
        return null;
    }

    public Object visit(MACVariableTerm node, Object data) {
        resultText += node.getLeadingTokenText() + node.getTokenText();
        return null;
    }

    /**
     * Variable array entries are left out, while plain variable terms above are written out.
     */
    public Object visit(MACVariableArrayEntry node, Object data) {
        return null;
    }

}
