package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.QuerySubjectSQLGenerator;

/**
 * Rewrites trivial SELECT * FROM <table-name> statements so that <table-name> becomes a
 * data-source relation after this transform occurs.
 * 
 * Example:
 * 
 * SELECT CA1 AS q1i1, CA2 AS q1i2 .... FROM (select * from table1) AS query1 would be translated to... SELECT CA1 AS
 * q1i1, CA2 AS q1i2 .... FROM table1 as query1rename
 */
public class CollapseSqlStarInDBQS extends RQPTransformation {
    public CollapseSqlStarInDBQS() {
        mName = "Collapse the select * from T statement in the inner query";
        mPassNumbers = new int[] { 6 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLRANGEVAR };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        SQLRangeVar sqlRangeVar = (SQLRangeVar) node;
        SQLProject sqlProject = getSQLProject(sqlRangeVar);
        // Case for a star column directly under a project: the project's second child is dropped
        // and the project is flattened. The range variable is extracted too when it is then nested
        // under another range variable.
        if (sqlRangeVar.getParent() == sqlProject && sqlRangeVar.getChild(0).getType() == SQLNodeTypeEnum.SQLTABLESAMPLE) {
            sqlProject.detachChild(1);
            sqlProject.extract();
            if (sqlRangeVar.getParent().getType() == SQLNodeTypeEnum.SQLRANGEVAR) {
                sqlRangeVar.extract();
            }
        } else {
            // Otherwise the project is replaced by its relation, either directly or through a
            // nested range variable. This assumes at least one such child exists.
            IXQEQueryNode[] children = sqlProject.getChildrenOfTypes(new int[] { SQLNodeTypeEnum.SQLRELATION,
                    SQLNodeTypeEnum.SQLRANGEVAR });
            // range var of V5 Query
            if (children[0].getType() == SQLNodeTypeEnum.SQLRELATION) {
                sqlProject.exchange(children[0]);
            } else { // range var of a nested subQuery
                IXQEQueryNode[] sqlRelation = children[0].getChildrenOfType(SQLNodeTypeEnum.SQLRELATION);
                sqlProject.exchange(sqlRelation[0]);
            }
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace xqeTrace = environment.getTrace();
        SQLRangeVar sqlRangeVar = (SQLRangeVar) node;
        // detect a trivial query - there should be a data source under us somewhere in the correct position...
        if (!QuerySubjectSQLGenerator.isTrivialSql(sqlRangeVar)) {
            traceNodeCondition(false, "The SQLRangeVar node is not the root of a trivial SQL statement.", xqeTrace);
            return false;
        } else {
            traceNodeCondition(true, "The SQLRangeVar node is the root of a trivial SQL statement.", xqeTrace);
            return true;
        }
    }

    /**
     * Returns null when neither shape matches; apply relies on isTrivialSql having ruled that out.
     */
    private SQLProject getSQLProject(SQLRangeVar sqlRangeVar) {
        if (sqlRangeVar.getChild(0).getType() == SQLNodeTypeEnum.SQLPROJECT) {
            return (SQLProject) sqlRangeVar.getChild(0);
        } // Range var holding a star column directly under a project.
        if (sqlRangeVar.getParent().getType() == SQLNodeTypeEnum.SQLPROJECT
                && sqlRangeVar.getChild(0).getType() == SQLNodeTypeEnum.SQLTABLESAMPLE) {
            return (SQLProject) sqlRangeVar.getParent();
        }

        return null;
    }

}
