/*
 * Turns comparisons, logical operators, casts, CASE forms, IN lists and other scalar expressions
 * into XScalarFunction run-tree nodes, working bottom up in pass 7. passesQueryCondition skips
 * nodes when the enclosing query set is vectorizable, unless they sit inside a row value
 * constructor. passesNodeCondition skips quantified comparisons and IN over a subquery, which are
 * the cases GenerateXQuantifiedPredicate and GenerateXSearch take. apply strips structural
 * children, resolves the function from the name and argument types, validates it, and replaces the
 * node with a typed XScalarFunction.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IScalarFunction;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XScalarFunction;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

public final class GenerateXScalarFunction extends RQETransformation {
    public GenerateXScalarFunction() {
        mName = "Generate XScalarFunction node.";
        // Bottom-up order means the operands are visited before the expression that uses them.
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mPassNumbers = new int[] {7};
        mTypes = new int[] {
            SQLNodeTypeEnum.SQLCOMPARISON,
            SQLNodeTypeEnum.SQLLOGICAL,
            SQLNodeTypeEnum.SQLVALUEEXPRESSION,
            SQLNodeTypeEnum.SQLCAST,
            SQLNodeTypeEnum.SQLBETWEEN,
            SQLNodeTypeEnum.SQLFUNCTION,
            SQLNodeTypeEnum.SQLISNULL,
            SQLNodeTypeEnum.SQLTRIM,
            SQLNodeTypeEnum.SQLEXTRACT,
            SQLNodeTypeEnum.SQLLIKE,
            SQLNodeTypeEnum.SQLSIMILAR,
            SQLNodeTypeEnum.SQLNULLIF,
            SQLNodeTypeEnum.SQLCOALESCE,
            SQLNodeTypeEnum.SQLSIMPLECASE,
            SQLNodeTypeEnum.SQLSEARCHEDCASE,
            SQLNodeTypeEnum.SQLISDISTINCTFROM, //IsDistinctFromFunction
            SQLNodeTypeEnum.SQLIN,
            SQLNodeTypeEnum.SQLOVERLAPS,
            SQLNodeTypeEnum.SQLPERIODPREDICATE,
            SQLNodeTypeEnum.SQLELEMENTREF,
            };
    }


    public void apply(final IXQEQueryNode node, final IPlanningEnvironment planningEnvironment) {
        IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
        SQLAbstractFunction fNode = (SQLAbstractFunction)node;
        // The argument types are captured before any child is extracted, so they still reflect the
        // full argument list.
        IDataType[] argumentTypes = fNode.getParameterTypes();
        IXQEQueryNode[] children = fNode.getChildrenOfType(SQLNodeTypeEnum.SQLVALUELIST);

        // Value-list and WHEN children are removed because they are structural groupings rather
        // than operands of the run-tree node.
        for (IXQEQueryNode child : children) {
            child.extract();
        }

        children = fNode.getChildrenOfType(SQLNodeTypeEnum.SQLWHEN);

        for (IXQEQueryNode child : children) {
            child.extract();
        }

        //Check for not allowed BLOB in argument for IsDistinctFromFunction.
        if (node.getType() == SQLNodeTypeEnum.SQLISDISTINCTFROM) {
            // A single BLOB argument in any position is enough to abort planning with a runtime
            // exception, before any function lookup.
            for (int i = 0; i < argumentTypes.length; i++) {
                if (argumentTypes[i].isBlob()) {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_BlobNotAllowedIsDistinctFrom);
                }
            }
        }   

        //For these functions and XMLSERIALIZE, remove the first child of type 301037.
        if (node.getType() == SQLNodeTypeEnum.SQLCAST ||
            ((node.getType() == SQLNodeTypeEnum.SQLFUNCTION) && (    
           (((SQLFunction)node).getSubType() == SQLFunction.SubType.XMLSERIALIZE)))) 
        {        	   
           // The SQLDATATYPE child gives the cast or XMLSERIALIZE target, which is no longer
           // needed as a child once the argument types are known.
           IXQEQueryNode xmlPayloadNode = node.getFirstChildByType(SQLNodeTypeEnum.SQLDATATYPE);
           xmlPayloadNode.extract();
        }

        // The context list carries the offending node so the unsupported-function message can
        // point at it.
        List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();
        messageContext.add(node);
        // Resolution uses the function name, the argument types and the UDF flag, so an overload
        // missing for these exact types also returns null.
        IScalarFunction function = (IScalarFunction)FunctionManager.getFunction(fNode.getFunctionName(), argumentTypes, fNode.isUdf());

        if (null == function) {
            XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedFunction,
                                                fNode.getFunctionName(), messageContext);
            throw new XQEOlapUnsupportedQueryException(message);
        }

        // Basic validation always runs, but the detailed check is skipped when any argument is
        // variant.
        function.validateArgumentTypes(argumentTypes);
        if( ! hasVariantArguments(argumentTypes)){
            // if there are variant arguments we won't be able to validate much more
            function.validateArgumentTypesImpl(argumentTypes);
        }

        XScalarFunction xNode = (XScalarFunction)nodeFactory.createXNode(XNodeTypeEnum.XSCALARFUNCTION);
        xNode.setFunction(function);
        // The result type comes from the resolved function applied to the same argument types used
        // for lookup.
        xNode.setDataType(function.getResultDataType(argumentTypes));

        //set the onErrorPolicy from the original node
        if (fNode.getType() == SQLNodeTypeEnum.SQLCAST ||
        	fNode.getType() == SQLNodeTypeEnum.SQLFUNCTION)
        {
        	// Only casts and generic functions carry an error policy on the source node, so other
        	// kinds keep the run-tree default.
        	xNode.setOnErrorPolicy(fNode.getOnErrorPolicy());
        }

        // The exchange is done last, after every check that can throw, so a failure leaves the
        // query tree unchanged.
        node.exchange(xNode, true);
    }

    /**
     * Returns true if any argument has the variant type code, stopping at the first match. For
     * types integer, variant, string the loop ends after index 1 with true. An empty array yields
     * false.
     */
    private static boolean hasVariantArguments(IDataType[] argumentTypes)
    {
        boolean result = false;
        for(int i = 0; i < argumentTypes.length && !result; i++){
            result = argumentTypes[i].getCCLTypeCode() == DataTypeCode.CCLDTYPEVARIANT;
        }
        return result;
    }

    /**
     *      Passes unless the query set is vectorizable and the node is not inside a row value constructor.
     */
    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment planningEnvironment) {
        XQETrace trace = planningEnvironment.getTrace();
        V5QuerySet querySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);   

        // With no query set, or with the vectorizable property absent (default false), the node
        // passes. A vectorizable query set passes only inside a row value constructor.
        boolean status = querySet == null || !querySet.getBooleanPropertyValue("vectorizable", Boolean.valueOf(false))
                         || node.getAncestorOfType(SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR) != null;

        if (status) {
            this.traceQueryCondition(status, "Vectorized query execution is not applicable.", trace);
        } else {
            this.traceQueryCondition(status, "Vectorized query execution is applicable.", trace);
        }

        return status;
    }


    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment planningEnvironment) {
        XQETrace trace = planningEnvironment.getTrace();
        // Both tests must hold. A comparison with a quantifier child is rejected, and so is an IN
        // whose second child is a subquery.
        boolean status = node.getFirstChildByType(SQLNodeTypeEnum.SQLQUANTIFIER) == null && 
        ! (node.getType() == SQLNodeTypeEnum.SQLIN && node.getChild(1).getType() == SQLNodeTypeEnum.SQLSUBQUERY);      
        if (status) {
            this.traceQueryCondition(status, "Node is not a quantified predicate", trace);
        } else {
            this.traceQueryCondition(status, "Node is a quantified predicate.", trace);
        }

        return status;
    }
}
