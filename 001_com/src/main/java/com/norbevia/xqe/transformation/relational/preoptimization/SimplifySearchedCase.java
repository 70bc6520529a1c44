/*
 * Rewrites a searched CASE node whose WHEN conditions are literals, with child 0 holding the list
 * of when clauses (condition at child 0, result at child 1) and an optional child 1 holding the
 * ELSE expression. passesNodeCondition lets the rule fire when at least one condition is a boolean
 * literal and the CASE type is not variant. apply then walks the when clauses in order: the first
 * true literal cuts off itself and every later clause, and each false literal drops its own
 * clause. Whenever the CASE is reduced to a bare NULL, that NULL is wrapped in a cast to the
 * CASE's type.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.CharType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.VarcharType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Class that simplifies search case expressions.
 */
public class SimplifySearchedCase extends RQETransformation {

    /**
     * Constructor.
     * 
     * @param passNumbers
     *            definition of this rule
     */
    public SimplifySearchedCase(int[] passNumbers) {
        mName = "Simplify searched case expression."; //$NON-NLS-1$
        mPassNumbers = passNumbers;
        // Only searched-case nodes are offered to this rule.
        mTypes = new int[] { SQLNodeTypeEnum.SQLSEARCHEDCASE };
    }

    /**
     * @see com.norbevia.xqe.transformation.relational.RQETransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.IPlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
        IXQENodeFactory factory = environment.getNodeFactory();
        IXQEQueryNode vList = node.getChild(0);
        // This array is taken before any clause is detached, so later indexes stay valid while
        // clauses are removed from vList.
        IXQEQueryNode[] whenClauses = vList.getChildren();
        IDataType dataType = ((SQLQueryNode) node).getDataType();

        for (int i = 0; i < whenClauses.length; i++) {
            IXQEQueryNode whenClause = whenClauses[i];
            // Clauses whose condition is not a literal are kept, and the loop moves on to the next
            // clause.
            if (whenClause.getChild(0).getType() == SQLNodeTypeEnum.SQLLITERAL) {
                Value value = ((SQLLiteral) whenClause.getChild(0)).getValue();
                boolean bValue = value.getBoolean();
                if (bValue) {
                    /* when clause is always true */
                    for (int j = i; j < whenClauses.length; j++) {
                        /* remove this when clause and all the ones after it */
                        whenClauses[j].detach();
                    }
                    // No earlier clause survived, so the true branch is the only possible result.
                    // For example, CASE WHEN TRUE THEN a END becomes just a.
                    if (vList.getNumberChildren() == 0) {
                        /* no when clauses before this one either so simplify */
                        IXQEQueryNode exprNode = whenClause.getChild(1).detach();
                        if (exprNode.getType() == SQLNodeTypeEnum.SQLNULL) {
                            /*
                             * This must be cast to the output type
                             * corresponding to the case branches
                             */
                            exprNode = buildCastNode(environment, exprNode, dataType);
                        }
                        node.exchange(exprNode);
                    } else {
                        // Earlier non-literal clauses remain, so the true branch becomes the ELSE
                        // and replaces any existing ELSE. For example, CASE WHEN x THEN a WHEN
                        // TRUE THEN b ELSE c becomes CASE WHEN x THEN a ELSE b.
                        if (node.getNumberChildren() == 2) {
                            node.getChild(1).detach();
                        }
                        node.addChild(whenClause.getChild(1));
                    }
                    // Any clauses after a true one were already removed, so the walk ends here.
                    return;
                }

                /*
                 * when clause is always false so simplify it by removing the
                 * branch
                 */
                whenClause.detach();
                // An empty list means every clause was a false literal, so the result is the ELSE,
                // or NULL when there is no ELSE. For example, CASE WHEN FALSE THEN 'x' END becomes
                // CAST(NULL AS the case type).
                if (vList.getNumberChildren() == 0) {
                    /* no when clauses left so simplify */
                    IXQEQueryNode exprNode;
                    if (node.getNumberChildren() == 2) {
                        exprNode = node.getChild(1).detach();
                    } else {
                        exprNode = factory.createNode(SQLNodeTypeEnum.SQLNULL);
                    }
                    if (exprNode.getType() == SQLNodeTypeEnum.SQLNULL) {
                        /*
                         * This must be cast to the output type corresponding to
                         * the case branches
                         */
                        if (whenClause.getChild(1).getType() == SQLNodeTypeEnum.SQLLITERAL
                                && (dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEEXTERNALBUFFER
                                        || dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPENCHAR
                                        || dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPENVARCHAR)) {
                            // For external buffer, nchar and nvarchar types with a precision of 0,
                            // a length-1 type of the same kind replaces the cast target when the
                            // dropped branch's result was a literal.
                            int precision = dataType.getPrecision();
                            if (precision == 0) {
                                if (dataType instanceof CharType) {
                                    dataType = DataTypeFactory.getCharType(1);
                                } else if (dataType instanceof VarcharType) {
                                    dataType = DataTypeFactory.getVarcharType(1);
                                } else {
                                    dataType = DataTypeFactory.getDataType(dataType.getCCLTypeCode(), 1, 0);
                                }
                            }
                        }
                        exprNode = buildCastNode(environment, exprNode, dataType);
                    }
                    node.exchange(exprNode);
                    return;
                }
            }
        }
    }

    /**
     * Builds a CAST node with the expression as child 0 and a data-type node as child 1.
     */
    private IXQEQueryNode buildCastNode(IPlanningEnvironment environment, IXQEQueryNode exprNode, IDataType dataType) {
        IXQENodeFactory factory = environment.getNodeFactory();
        SQLDataType dTypeNode = (SQLDataType) factory.createNode(SQLNodeTypeEnum.SQLDATATYPE);
        dTypeNode.setDataType(dataType);
        IXQEQueryNode castNode = factory.createNode(SQLNodeTypeEnum.SQLCAST);
        castNode.addChild(exprNode);
        castNode.addChild(dTypeNode);
        return castNode;
    }

    /**
     * @see com.norbevia.xqe.transformation.relational.RQETransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.IPlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();

        boolean status = false;

        // Only the when-clause list is examined here; the ELSE branch plays no part in the check.
        IXQEQueryNode[] whenClauses = node.getChild(0).getChildren();

        for (int i = 0; i < whenClauses.length; i++) {
            IXQEQueryNode whenClause = whenClauses[i];
            // Unlike apply, this check also requires the literal to be boolean-typed, and one
            // matching clause is enough to let the rule fire.
            if (whenClause.getChild(0).getType() == SQLNodeTypeEnum.SQLLITERAL
                    && ((SQLLiteral) whenClause.getChild(0)).getDataType().isBoolean()) {
                // A CASE of variant type is left alone even when its conditions are constant, so
                // the rule never fires for it.
                if (((SQLQueryNode) node).getDataType().getCCLTypeCode() != DataTypeCode.CCLDTYPEVARIANT) {
                    /*
                     * we can turn the search case into a case, or just replace
                     * it with the THEN expression thus eliminating the need for
                     * the CASE
                     */
                    status = true;
                    break;
                }
            }
        }

        // The trace records the outcome either way, so a rule that did not fire can still be seen.
        if (status) {
            traceQueryCondition(status, "Searched case expression can be simplified.", trace); //$NON-NLS-1$
        } else {
            traceQueryCondition(status, "Searched case expression cannot be simplified.", trace); //$NON-NLS-1$
        }

        return status;
    }
}
