package com.norbevia.xqe.ast.macro.uniqueName;

import com.norbevia.xqe.ast.macro.MXIdentifierVisitor;
import com.norbevia.xqe.ast.macro.MacroException;
import com.norbevia.xqe.ast.macro.RebuildExpressionVisitor;
import com.norbevia.xqe.ast.macro.parser.MACCopyAsIsChunk;
import com.norbevia.xqe.ast.macro.parser.MACCopyAsIsPieces;
import com.norbevia.xqe.ast.macro.parser.MACNamePart;
import com.norbevia.xqe.ast.macro.parser.MACNameParts;
import com.norbevia.xqe.ast.macro.parser.MACStart;
import com.norbevia.xqe.ast.macro.parser.MacroParser;
import com.norbevia.xqe.ast.macro.parser.MacroParserNodeSerializer;
import com.norbevia.xqe.ast.macro.parser.Node;
import com.norbevia.xqe.ast.macro.parser.ParseException;
import com.norbevia.xqe.ast.macro.parser.SimpleNode;
import com.norbevia.xqe.ast.macro.parser.Token;
import com.norbevia.xqe.ast.util.BoundedStringReader;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Scans an expression to extract the item references it contains.
 */
public class ItemScanner {
    public static final String PARSING_ERROR_MSG = "ItemScanner - a parsing error was encountered in the expression text.";

    /**
     * Return the item references that are in an expression.
     */
    public List<ItemReference> extract(final String stringToBeParsed) {
        /**
         * Parse the input.
         */
        SimpleNode n = parse(stringToBeParsed);

        /**
         * Grab the item references.
         */
        MXIdentifierVisitor identifierVisitor = new MXIdentifierVisitor(this);
        n.jjtAccept(identifierVisitor, null);
        return identifierVisitor.getItems();
    }

    /**
     * Return the item references that are in an expression using a specific identifierVisitor.
     */
    public List<ItemReference> extract(final String stringToBeParsed, MXIdentifierVisitor identifierVisitor) {
        /**
         * Parse the input.
         */
        SimpleNode n = parse(stringToBeParsed);

        /**
         * Grab the item references.
         */
        n.jjtAccept(identifierVisitor, null);
        return identifierVisitor.getItems();
    }

    public String rebuild(final String stringToBeParsed) {

        /**
         * Parse the input.
         */
        SimpleNode n = parse(stringToBeParsed);

        RebuildExpressionVisitor rebuilder = new RebuildExpressionVisitor(this);
        String rebuiltExpression = rebuilder.getText(n);

        return rebuiltExpression;
    }

    /**
     * @return root node of parsed expression
     */
    public MACStart parse(String expression) {
        // The parser is built on an empty reader and then re-initialised with the expression, so
        // the lexer state switch and save apply to the real input.
        MacroParser np = new MacroParser(new BoundedStringReader(""));
        np.ReInit(new BoundedStringReader(expression));
        // Lexer state 2 is the one this scanner parses in; saveLexerState records it so the parser
        // can restore it later.
        np.token_source.SwitchTo(2);
        np.saveLexerState();

        MACStart n = null;
        try {
            // Start() is cast to MACStart, so the grammar's start rule must produce that node
            // type.
            n = (MACStart) np.Start();
        } catch (ParseException ex) {
            // Parse failures surface as MacroException carrying PARSING_ERROR_MSG, with the
            // ParseException kept as the cause.
            throw new MacroException(PARSING_ERROR_MSG, ex);
        }

        if (null != n) {
            // A null result means nothing needed cleaning, so the original root is kept.
            MACStart cleaned = cleanBogusMACNameParts(n);
            if (null != cleaned) {
                n = cleaned;
            }
        }

        return n;
    }

    /**
     * Returns a new root where each top-level MACNameParts with no MACNamePart child is replaced
     * by a copy-as-is node holding its serialized text; returns null when no such child exists.
     * Only direct children of the root are examined.
     */
    private MACStart cleanBogusMACNameParts(MACStart rootNode) {
        LinkedHashMap<Integer, MACCopyAsIsPieces> bogusNamePartsReplacementMap = new LinkedHashMap<Integer, MACCopyAsIsPieces>();

        //  First pass : Find all childNodes that are of type MACNameParts containing no MACNamePart children
        for (int childNodeIdx = 0; childNodeIdx < rootNode.jjtGetNumChildren(); childNodeIdx++) {
            Node child = rootNode.jjtGetChild(childNodeIdx);
            if (child instanceof MACNameParts) {
                MACNameParts namePartsNode = (MACNameParts) child;

                // Search immediate MACNameParts children for a MACNamePart
                boolean namePartFound = false;
                // Stops at the first MACNamePart found; one is enough to keep the node.
                for (int namePartsChildIdx = 0; !namePartFound && namePartsChildIdx < namePartsNode.jjtGetNumChildren(); namePartsChildIdx++) {
                    Node macNamePartsChild = namePartsNode.jjtGetChild(namePartsChildIdx);
                    if (macNamePartsChild instanceof MACNamePart) {
                        namePartFound = true;
                    }
                }

                if (!namePartFound) {
                    /** MACNameParts node not containing a MACNamePart child has been identified
                     *  Replace node with a corresponding MACCopyAsIs node
                     */
                    MACCopyAsIsPieces replacementNode = new MACCopyAsIsPieces(8);

                    //  Use Serializer to build value string for MACCopyAsIsPieces
                    MacroParserNodeSerializer macroParserNodeSerializer = new MacroParserNodeSerializer();
                    String serializedValue = macroParserNodeSerializer.serializeNode(namePartsNode);
                    replacementNode.setValue(serializedValue);

                    //  Create single MACCopyAsIs chunk with full text copy of MACNameParts node as a token value
                    MACCopyAsIsChunk convertedChunk = new MACCopyAsIsChunk(9);
                    // The chunk carries the text through a synthetic token image, so later
                    // rebuilding emits the original name-parts text unchanged.
                    convertedChunk.myToken = new Token();
                    convertedChunk.myToken.image = serializedValue;

                    //  If the MACNameParts node had a copy as is token stashed as a leading, copy it over to the new node
                    String leadingTokenText = namePartsNode.getLeadingTokenText();
                    // Leading text is attached only when non-empty, so a null or empty value
                    // leaves specialToken unset.
                    if (null != leadingTokenText && 0 < leadingTokenText.length()) {
                        convertedChunk.myToken.specialToken = new Token();
                        convertedChunk.myToken.specialToken.image = leadingTokenText;
                    }

                    replacementNode.jjtAddChild(convertedChunk, 0);

                    // Add to list of replacement nodes
                    bogusNamePartsReplacementMap.put(childNodeIdx, replacementNode);
                }
            }
        }

        //  If any bogus namePartsNode replacements have been identified, build the new cleaned up rootNode
        MACStart cleanedRootNode = null;
        if (bogusNamePartsReplacementMap.size() > 0) {
            // A fresh root is built instead of editing the original in place, so the parsed tree
            // is left untouched.
            cleanedRootNode = new MACStart(16);

            //  copy any children, substituting converted nodes
            for (int childNodeIdx = 0 ; childNodeIdx < rootNode.jjtGetNumChildren() ; childNodeIdx++) {
                Node childNode = bogusNamePartsReplacementMap.get(childNodeIdx);
                if (null == childNode) {
                    childNode = rootNode.jjtGetChild(childNodeIdx);
                }
                // Appending at the current child count keeps the original child order, with each
                // replacement sitting at its old position.
                cleanedRootNode.jjtAddChild(childNode, cleanedRootNode.jjtGetNumChildren());
            }
        }

        return cleanedRootNode;
    }
}
