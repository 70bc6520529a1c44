package com.norbevia.xqe.runtree.olap.mdx.interpreter;
import com.norbevia.xqe.ast.mdx.parser.ASTAxisSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTBooleanFactor;
import com.norbevia.xqe.ast.mdx.parser.ASTBooleanPrimary;
import com.norbevia.xqe.ast.mdx.parser.ASTBooleanTerm;
import com.norbevia.xqe.ast.mdx.parser.ASTCellProperty;
import com.norbevia.xqe.ast.mdx.parser.ASTCellProps;
import com.norbevia.xqe.ast.mdx.parser.ASTCharacterStringLiteral;
import com.norbevia.xqe.ast.mdx.parser.ASTComposite;
import com.norbevia.xqe.ast.mdx.parser.ASTConditionalExpression;
import com.norbevia.xqe.ast.mdx.parser.ASTCreateFormulaStatement;
import com.norbevia.xqe.ast.mdx.parser.ASTCubeName;
import com.norbevia.xqe.ast.mdx.parser.ASTCubeSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTDimProps;
import com.norbevia.xqe.ast.mdx.parser.ASTDropFormulaStatement;
import com.norbevia.xqe.ast.mdx.parser.ASTElement;
import com.norbevia.xqe.ast.mdx.parser.ASTExpression;
import com.norbevia.xqe.ast.mdx.parser.ASTExpressionList;
import com.norbevia.xqe.ast.mdx.parser.ASTFactor;
import com.norbevia.xqe.ast.mdx.parser.ASTIfExpression;
import com.norbevia.xqe.ast.mdx.parser.ASTInlineNamedSet;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXNode;
import com.norbevia.xqe.ast.mdx.parser.ASTMandatoryProperty;
import com.norbevia.xqe.ast.mdx.parser.ASTMemberName;
import com.norbevia.xqe.ast.mdx.parser.ASTMemberPropertyDefinition;
import com.norbevia.xqe.ast.mdx.parser.ASTMemberSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTNumericValueExpression;
import com.norbevia.xqe.ast.mdx.parser.ASTProperty;
import com.norbevia.xqe.ast.mdx.parser.ASTSearchCondition;
import com.norbevia.xqe.ast.mdx.parser.ASTSelectStatement;
import com.norbevia.xqe.ast.mdx.parser.ASTSet;
import com.norbevia.xqe.ast.mdx.parser.ASTSetSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTSlicerSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTStringValueExpression;
import com.norbevia.xqe.ast.mdx.parser.ASTStringValueExpressionPrimary;
import com.norbevia.xqe.ast.mdx.parser.ASTTerm;
import com.norbevia.xqe.ast.mdx.parser.ASTTuple;
import com.norbevia.xqe.ast.mdx.parser.ASTUnsignedNumericLiteral;
import com.norbevia.xqe.ast.mdx.parser.ASTUserDefinedProperty;
import com.norbevia.xqe.ast.mdx.parser.ASTValueExpressionPrimary;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.ast.mdx.parser.SimpleNode;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

// Visits MDX parse nodes and dispatches each kind to its handler; also holds
// quote-unescaping and set-union helpers.
public class Interpreter extends MDXParserVisitorBase {
    private static XQELogger logger = CommonClassesFactory.createXQELogger("MDXEngine");
    private int depth;
    private final InterpreterContext interpreterContext;

    /**
     * Resets the trace indent depth so each run starts at the left margin, then writes the profile
     * once the whole tree has been evaluated.
     */
    public Object interpretCalculation() throws InterpreterException {
        depth = 0;
        Object result = getRootNode().accept(this, null);
        outputProfile();
        return result;
    }

    /**
     * Same as interpretCalculation but without writing the profile.
     */
    public Object interpretObject() throws InterpreterException {
        depth = 0;
        return getRootNode().accept(this, null);
    }

    @Override
    public Object visit(SimpleNode node, Object data) throws InterpreterException {
        // Cancellation is checked before every node, so a long evaluation stops at the next node
        // visited.
        interpreterContext.exceptIfCanceled();
        startProfile();
        String stringIndent = "";
        String params = "";
        String otherData = "";
        if (logger.isOn(LogLevel.TRACE)) {
            // The trace indent is one space per level of depth, which only grows while tracing is
            // on.
            depth++;
            char indent[] = new char[depth];
            Arrays.fill(indent, ' ');
            stringIndent = new String(indent);
            String params2[] = node.getParameterNames();
            if (params2.length > 0) {
                // params is still empty here, so this just opens the parenthesis.
                params = "(" + params;
                for (int i = 0; i < params2.length; i++) {
                    if (i > 0) {
                        params += ", ";
                    }
                    params += params2[i] + " = " + node.getParameterObject(params2[i]);
                }
                params += ")";
            }
            if (data != null) {
                otherData = "data = " + data.getClass().getName();
            }
            logger.log(stringIndent + node.getClass().getName() + " " + params + " " + otherData);
        }
        Object result = null;
        // Create and Drop statements leave the result null; they act on the context only.
        try {

            int childCount = node.jjtGetNumChildren();

            if (node instanceof ASTCreateFormulaStatement) {
                processCreate((ASTCreateFormulaStatement) node);
            } else if (node instanceof ASTDropFormulaStatement) {
                processDrop((ASTDropFormulaStatement) node);
            } else if (node instanceof ASTSelectStatement) {
                result = processSelect((ASTSelectStatement) node, childCount, data);
            } else if (node instanceof ASTCubeName) {
                result = processCubeName((ASTCubeName) node, childCount, data);
            } else if (node instanceof ASTCubeSpecification) {
                result = processCubeSpecification((ASTCubeSpecification) node, childCount, data);
            } else if (node instanceof ASTSlicerSpecification) {
                result = node.jjtGetChild(0).accept(this, data);
            } else if (node instanceof ASTDimProps) {
                result = processDimProps((ASTDimProps) node, childCount, data);
            } else if (node instanceof ASTProperty) {
                result = node.jjtGetChild(0).accept(this, data);
            } else if (node instanceof ASTConditionalExpression) {
                result = node.jjtGetChild(0).accept(this, data);
            } else if (node instanceof ASTMandatoryProperty) {
                result = new Property(node.getKeyword());
            } else if (node instanceof ASTUserDefinedProperty) {
                result = processPropertyIdentifier(node);
            } else if (node instanceof ASTAxisSpecification) {
                result = processAxisSpecification((ASTAxisSpecification) node, childCount, data);
            } else if (node instanceof ASTCreateFormulaStatement) {
                logger.log("Create Query");
            } else if (node instanceof ASTMemberSpecification) {
                result = processMemberSpecification((ASTMemberSpecification) node, childCount, data);
            } else if (node instanceof ASTSetSpecification) {
                result = processSetSpecification((ASTSetSpecification) node, childCount, data);
            } else if (node instanceof ASTMemberPropertyDefinition) {
                // Yields a two-element array holding the results of child 0 and child 1, in that
                // order.
                result = new Object[]{node.jjtGetChild(0).accept(this, data), node.jjtGetChild(1).accept(this, data)};
            } else if (node instanceof ASTCharacterStringLiteral) {
                result = node.getParameter("literal");
            } else if (node instanceof ASTMemberName) {
                result =  processMemberName((ASTMemberName) node, childCount, data);
            } else if (node instanceof ASTSearchCondition) {
                result = processSearchCondition((ASTSearchCondition) node, childCount, data);
            } else if (node instanceof ASTBooleanTerm) {
                result = processBooleanTerm((ASTBooleanTerm) node, childCount, data);
            } else if (node instanceof ASTBooleanFactor) {
                result = processBooleanFactor((ASTBooleanFactor) node, childCount, data);
            } else if (node instanceof ASTBooleanPrimary) {
                result = processBooleanPrimary((ASTBooleanPrimary) node, childCount, data);

            //Sets
            } else if (node instanceof ASTInlineNamedSet) {
                result = processInlineNamedSet((ASTInlineNamedSet) node, childCount, data);
            } else if (node instanceof ASTSet) {
                result = processSet((ASTSet) node, childCount, data);
            } else if (node instanceof ASTTuple) {
                result = processTuple((ASTTuple) node, childCount, data);
            } else if (node instanceof ASTComposite) {
                result = processComposite((ASTComposite) node, childCount, data);
            } else if (node instanceof ASTElement) {
                result = processElement((ASTElement) node, childCount, data);
            } else if (node instanceof ASTExpressionList) {
                result = processExpressionList((ASTExpressionList) node, childCount, data);

            //Expressions
            } else if (node instanceof ASTExpression) {
                result = processExpression((ASTExpression) node, childCount, data);
            } else if (node instanceof ASTIfExpression) {
                result = processIfExpression((ASTIfExpression) node, childCount, data);
            } else if (node instanceof ASTNumericValueExpression) {
                result = processNumericValueExpression((ASTNumericValueExpression) node, childCount, data);
            } else if (node instanceof ASTTerm) {
                result = processTerm((ASTTerm) node, childCount, data);
            } else if (node instanceof ASTFactor) {
                result = processFactor((ASTFactor) node, childCount, data);
            } else if (node instanceof ASTValueExpressionPrimary) {
                result = processValueExpressionPrimary((ASTValueExpressionPrimary) node, childCount, data);
            } else if (node instanceof ASTStringValueExpressionPrimary) {
                result = processStringValueExpressionPrimary((ASTStringValueExpressionPrimary) node, childCount, data);
            } else if (node instanceof ASTUnsignedNumericLiteral) {
                result = processUnsignedNumericLiteral((ASTUnsignedNumericLiteral) node, childCount, data);
            } else if (node instanceof ASTStringValueExpression) {
                result = processStringValueExpression((ASTStringValueExpression) node, childCount, data);
            } else if (node instanceof ASTMDXNode) {
                result = processMDXNode((ASTMDXNode) node, childCount, data);
            } else if (node instanceof ASTCellProps) {
                result = processCellProps((ASTCellProps) node, childCount, data);
            } else if (node instanceof ASTCellProperty) {
                result = processCellProperty((ASTCellProperty) node, childCount, data);
            }

            else { // Attempt to visit all children
                for (int i = 0; i < childCount; i++) {
                    node.jjtGetChild(i).accept(this, data);
                }
            }
        } finally {
            // In a finally block so profiling stops for this node even when a handler throws.
            stopProfile(node);
        }

        return result;
    }


    private ResultSet setToResultSet(Set componentSet) throws InterpreterException {
        IDimension[] dims = componentSet.getDimensions();
        // The context set drops the component set's own dimensions, so the component is evaluated
        // only against the remaining context.
        ISet s = interpreterContext.getContextSet();

        s = s.removeDimensions(dims, false);
        SetEvaluator se = new SetEvaluator(interpreterContext);
        // Pipeline processing is switched off while the set results are built,
        // then restored to its previous state.
        ResultSetConfiguration config = interpreterContext.getResultSetConfiguration();
        boolean pipeEnable = config.setSupportPipelineProcessing(false);

        IResultSet rs = se.getSetResults(componentSet, s);
        config.setSupportPipelineProcessing(pipeEnable);

        IDimension[] cmdDims = componentSet.getCurrentMemberDimensions();
        rs.addCurrentMemberDimensions(cmdDims);

        // The cast assumes getSetResults hands back a ResultSet implementation.
        return (ResultSet)rs;
    }

    /**
     * Collapses doubled quotes: "a''b" becomes "a'b" and "a\"\"b" becomes "a\"b". A run of three
     * gives two, because the flag clears after each skipped quote. A quote resets only its own
     * flag; any other character resets both.
     */
    public static String unescapeQuotes(String input) {
        StringBuilder buff = new StringBuilder();
        boolean justSeenQuote = false;
        boolean justSeenDoubleQuote = false;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '\'') {
                if (!justSeenQuote) {
                    buff.append(c);
                    justSeenQuote = true;
                } else {
                    justSeenQuote = false;
                }
            } else if (c == '"') {
                if (!justSeenDoubleQuote) {
                    buff.append(c);
                    justSeenDoubleQuote = true;
                } else {
                    justSeenDoubleQuote = false;
                }
            } else {
                buff.append(c);
                justSeenDoubleQuote = justSeenQuote = false;
            }
        }
        return buff.toString();
    }

    /**
     * Like unescapeQuotes, with two differences. A single quote at index 1 is always kept, so
     * "''x" stays "''x". A doubled double quote collapses only inside square brackets, so
     * "[a\"\"b]" becomes "[a\"b]" while "a\"\"b" is left as is.
     */
    public static String unescapeQuotes2(String input) {
        StringBuilder buff = new StringBuilder();
        boolean justSeenQuote = false;
        boolean justSeenDoubleQuote = false;
        boolean sqBracketSeen = false;
        // Written out in place of the skipped second double quote outside brackets, which keeps
        // the pair intact.
        final char dummyC = '"';

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '\'') {
                if (!justSeenQuote || i == 1) {
                    buff.append(c);
                    justSeenQuote = true;
                } else {
                    justSeenQuote = false;
                }
            } else if (c == '"') {
                if (!justSeenDoubleQuote) {
                    buff.append(c);
                    justSeenDoubleQuote = true;
                } else {
                    justSeenDoubleQuote = false;
                    if (!sqBracketSeen) {
                        buff.append(dummyC);
                    }
                }
                // A double quote ends any pending single quote, so "'\"'" keeps both single
                // quotes.
                if (justSeenQuote) justSeenQuote = false;
            } else {
                // Brackets are tracked with one flag, not a count, so the first ']' ends the
                // bracketed region even when brackets are nested.
                if (c == '[') sqBracketSeen = true;
                else if (c == ']') sqBracketSeen = false;
                buff.append(c);
                justSeenDoubleQuote = justSeenQuote = false;
            }
        }
        return buff.toString();
    }

    /**
     * Unions two arrays of sets pair by pair, one result set per context tuple. Each array must be
     * indexed by the ordinal of a tuple of the context extracted on the current-member dimensions
     * of its first element. Every set in an array is taken to share those dimensions.
     */
    private Set[] unionSets(Set[] sets1, Set[] sets2) throws InterpreterException {
        // Both empty or null gives a single empty set. One empty gives the other array back as the
        // same instance.
        if(sets1 == null || sets1.length == 0) {
            if(sets2  == null || sets2.length == 0) {
                return new Set[]{new Set(new Tuple[]{})};
            } else {
                return sets2;
            }
        } else if(sets2 == null || sets2.length == 0) {
            return sets1;
        } else {
            Set currentContextSet = interpreterContext.getContextSet();

            Dimension[] sets1Cmd = sets1[0].getCurrentMemberDimensions();
            Dimension[] sets2Cmd = sets2[0].getCurrentMemberDimensions();

            // The union of both sides' current-member dimensions, so the loop covers every
            // combination either side depends on.
            HashSet<IDimension> commonDims = new HashSet<IDimension>();
            commonDims.addAll(Arrays.asList(sets1Cmd));
            commonDims.addAll(Arrays.asList(sets2Cmd));

            Set workingContextSet = currentContextSet.extract(commonDims.toArray(new Dimension[]{}), false);
            Set workingCtxSet1 = workingContextSet.extract(sets1Cmd, false);
            Set workingCtxSet2 = workingContextSet.extract(sets2Cmd, false);

            ArrayList<Set> unionedSets = new ArrayList<Set>();

            // Example: sets1 keyed by dimension A with 2 members, sets2 by B with 3. The working
            // context holds up to 6 tuples. The tuple with A ordinal 1 and B ordinal 2 unions
            // sets1[1] with sets2[2].
            for(IIterator workingCtxSetIter = workingContextSet.iterator(); workingCtxSetIter.hasNext();) {
                Tuple workingContextTuple = (Tuple) workingCtxSetIter.next();
                // Only one tuple is looked up, so only element 0 of the ordinals is used. The
                // ordinal is cast to int and used directly as the array index.
                long[] workinCtxOrds = workingCtxSet1.getOrdinals(workingContextTuple.retain(sets1Cmd), false);
                long workingCtxSet1Ord = workinCtxOrds[0];
                workinCtxOrds = workingCtxSet2.getOrdinals(workingContextTuple.retain(sets2Cmd), false);
                long workingCtxSet2Ord = workinCtxOrds[0];

                unionedSets.add(Set.union(new Set[]{sets1[(int)workingCtxSet1Ord], sets2[(int)workingCtxSet2Ord]}, true));
            }
            return unionedSets.toArray(new Set[]{});
        }
    }
}
