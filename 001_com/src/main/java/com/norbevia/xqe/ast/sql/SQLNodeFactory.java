/*
 * Builds SQL query-tree nodes from the numeric type ids in SQLNodeTypeEnum, mapping each id to a
 * new instance of its node class and returning null for an id with no case. componentCreateNode
 * only constructs the object. createNodeByName first turns a name into an id through
 * SQLNodeTypeEnum, then completes a built node with the next id from the inherited mIdGenerator,
 * the inherited planning environment and its own type. getLowNodeID and getHighNodeID report the
 * fixed range 301003 to 401003, and getNodeTypeName hands name lookup to SQLNodeTypeEnum.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;

/**
 * Class is used to create query nodes. The XQENodeFactory already has an id
 * generator for free.
 * 
 */
public class SQLNodeFactory extends XQENodeFactory
{

    /**
     * Only constructs the node: no node id, environment or saved type is set here, so a direct
     * caller gets a bare object that createNodeByName would otherwise complete. Each call creates
     * a new object, so two calls with the same id never share a node.
     */
    @Override
    public IXQEQueryNode componentCreateNode(int nodeTypeID)
    {
        switch (nodeTypeID)
        {
            // Every case returns at once, so there is no fall-through and the order of cases does
            // not change the result. A new node type needs its own case here, and for
            // createNodeByName it also needs a name known to SQLNodeTypeEnum.
            case SQLNodeTypeEnum.SQLQUERYBLOCK:
                return new SQLQueryBlock();
            case SQLNodeTypeEnum.SQLCOLUMN:
                return new SQLColumn();
            case SQLNodeTypeEnum.SQLCOLUMNSTAR:
                return new SQLColumnStar();
            case SQLNodeTypeEnum.SQLRANGEVAR:
                return new SQLRangeVar();
            case SQLNodeTypeEnum.SQLDISTINCT:
                return new SQLDistinct();
            case SQLNodeTypeEnum.SQLFILTER:
                return new SQLFilter();
            case SQLNodeTypeEnum.SQLGROUPBY:
                return new SQLGroupBy();
            case SQLNodeTypeEnum.SQLJOIN:
                return new SQLJoin();
            case SQLNodeTypeEnum.SQLNATIVESQL:
                // SQLNativeSql reports SQLNATIVESQL from getType, so a node built by name through
                // this case has that same id recorded by saveNodeType.
                return new SQLNativeSql();
            case SQLNodeTypeEnum.SQLNATIVESQLVALUEEXPRESSION:
                return new SQLNativeSQLValueExpression();
            case SQLNodeTypeEnum.SQLPRODUCT:
                return new SQLProduct();
            case SQLNodeTypeEnum.SQLPROJECT:
                return new SQLProject();
            case SQLNodeTypeEnum.SQLRELATION:
                // The base relation type maps to SQLRelation itself, which is also the class
                // SQLNativeSql extends.
                return new SQLRelation();
            case SQLNodeTypeEnum.SQLROWLIMIT:
                return new SQLRowLimit();
            case SQLNodeTypeEnum.SQLSETOPERATOR:
                return new SQLSetOperator();
            case SQLNodeTypeEnum.SQLSORT:
                return new SQLSort();
            case SQLNodeTypeEnum.SQLSORTKEY:
                return new SQLSortKey();
            case SQLNodeTypeEnum.SQLSORTKEYLIST:
                return new SQLSortKeyList();
            case SQLNodeTypeEnum.SQLWITH:
                return new SQLWith();
            case SQLNodeTypeEnum.SQLSELECT:
                return new SQLSelect();
            case SQLNodeTypeEnum.SQLISNULL:
                return new SQLIsNull();
            case SQLNodeTypeEnum.SQLVALUEEXPRESSION:
                return new SQLValueExpression();
            case SQLNodeTypeEnum.SQLCOMPARISON:
                return new SQLComparison();
            case SQLNodeTypeEnum.SQLLOGICAL:
                return new SQLLogical();
            case SQLNodeTypeEnum.SQLALIAS:
                return new SQLAlias();
            case SQLNodeTypeEnum.SQLGROUPBYLIST:
                return new SQLGroupByList();
            case SQLNodeTypeEnum.SQLVALUELIST:
                return new SQLValueList();
            case SQLNodeTypeEnum.SQLLITERAL:
                return new SQLLiteral();
            case SQLNodeTypeEnum.SQLFID:
                return new SQLFid();
            case SQLNodeTypeEnum.SQLFUNCTION:
                return new SQLFunction();
            case SQLNodeTypeEnum.SQLAGGREGATE:
                return new SQLAggregate();
            case SQLNodeTypeEnum.SQLSIMILAR:
                return new SQLSimilar();
            case SQLNodeTypeEnum.SQLMULTISETVALUECONSTRUCTOR:
                return new SQLMultisetValueConstructor();
            case SQLNodeTypeEnum.SQLDATATYPE:
                return new SQLDataType();
            case SQLNodeTypeEnum.SQLTABLEFUNCTION:
                return new SQLTableFunction();
            case SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR:
                return new SQLTableValueConstructor();
            case SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR:
                return new SQLRowValueConstructor();
            case SQLNodeTypeEnum.SQLWINDOW:
                return new SQLWindow();
            case SQLNodeTypeEnum.SQLPARTITION:
                return new SQLPartition();
            case SQLNodeTypeEnum.SQLFROMCLAUSE:
                return new SQLFromClause();
            case SQLNodeTypeEnum.SQLLIKE:
                return new SQLLike();
            case SQLNodeTypeEnum.SQLBETWEEN:
                return new SQLBetween();
            case SQLNodeTypeEnum.SQLELEMENTREF:
                return new SQLElementRef();
            case SQLNodeTypeEnum.SQLCAST:
                return new SQLCast();
            case SQLNodeTypeEnum.SQLWHEN:
                return new SQLWhen();
            case SQLNodeTypeEnum.SQLHAVING:
                return new SQLHaving();
            case SQLNodeTypeEnum.SQLNULL:
                return new SQLNull();
            case SQLNodeTypeEnum.SQLPARAMETER:
                return new SQLParameter();
            case SQLNodeTypeEnum.SQLFLATTEN:
                return new SQLFlatten();
            case SQLNodeTypeEnum.SQLSUMMARYFILTER:
                return new SQLSummaryFilter();
            case SQLNodeTypeEnum.SQLEXISTS:
                return new SQLExists();
            case SQLNodeTypeEnum.SQLQUANTIFIER:
                return new SQLQuantifier();
            case SQLNodeTypeEnum.SQLROLLUP:
                return new SQLRollup();
            case SQLNodeTypeEnum.SQLCUBE:
                return new SQLCube();
            case SQLNodeTypeEnum.SQLGROUPINGSETS:
                return new SQLGroupingSets();
            case SQLNodeTypeEnum.SQLSUBQUERY:
                return new SQLSubQuery();
            case SQLNodeTypeEnum.SQLTOP:
                return new SQLTop();
            case SQLNodeTypeEnum.SQLCALL:
                return new SQLCall();
            case SQLNodeTypeEnum.SQLCOMPUTEBREAK:
                return new SQLComputeBreak();
            case SQLNodeTypeEnum.SQLEXTRACT:
                return new SQLExtract();
            case SQLNodeTypeEnum.SQLTRIM:
                return new SQLTrim();
            case SQLNodeTypeEnum.SQLWINDOWLIST:
                return new SQLWindowList();
            case SQLNodeTypeEnum.SQLORDINAL:
                return new SQLOrdinal();
            case SQLNodeTypeEnum.SQLIDENTIFIER:
                return new SQLIdentifier();
            case SQLNodeTypeEnum.SQLOPTION:
                return new SQLOption();
            case SQLNodeTypeEnum.SQLUSER:
                return new SQLUser();
            case SQLNodeTypeEnum.SQLNULLARGUMENT:
                return new SQLNullArgument();
            case SQLNodeTypeEnum.SQLNULLIF:
                return new SQLNullIf();
            case SQLNodeTypeEnum.SQLCOALESCE:
                return new SQLCoalesce();
            case SQLNodeTypeEnum.SQLSIMPLECASE:
                return new SQLSimpleCase();
            case SQLNodeTypeEnum.SQLSEARCHEDCASE:
                return new SQLSearchedCase();
            case SQLNodeTypeEnum.SQLISDISTINCTFROM:
                return new SQLIsDistinctFrom();
            case SQLNodeTypeEnum.SQLIN:
                return new SQLIn();
            case SQLNodeTypeEnum.SQLOVERLAPS:
                return new SQLOverlaps();
            case SQLNodeTypeEnum.SQLARRAYVALUECONSTRUCTOR:
                return new SQLArrayValueConstructor();
            case SQLNodeTypeEnum.SQLPERIODVALUECONSTRUCTOR:
                return new SQLPeriodValueConstructor();
            case SQLNodeTypeEnum.SQLLATERAL:
                return new SQLLateral();
            case SQLNodeTypeEnum.SQLORDINALDECORATION:
                return new SQLOrdinalDecoration();
            case SQLNodeTypeEnum.SQLXID:
                return new SQLXid();
            case SQLNodeTypeEnum.SQLINSERT:
                return new SQLInsert();
            case SQLNodeTypeEnum.SQLUPDATE:
                return new SQLUpdate();
            case SQLNodeTypeEnum.SQLDELETE:
                return new SQLDelete();
            case SQLNodeTypeEnum.SQLMERGE:
                return new SQLMerge();
            case SQLNodeTypeEnum.SQLFIELDREF:
                return new SQLFieldRef();
            case SQLNodeTypeEnum.SQLSPARQLQUERY:
            	return new SQLSparqlQuery();
            case SQLNodeTypeEnum.SQLTABLESAMPLE:
            	return new SQLTableSample();
            case SQLNodeTypeEnum.SQLSET:
            	return new SQLSet();
            case SQLNodeTypeEnum.SQLPARAMETERMAPPER:
                return new SQLParameterMapper();
            case SQLNodeTypeEnum.SQLPERIODPREDICATE:
                return new SQLPeriodPredicate();
            case SQLNodeTypeEnum.SQLFORSYSTEMTIME:
                return new SQLForSystemTime();
            case SQLNodeTypeEnum.SQLFORMAT:
                return new SQLFormat();
        }

        // Reached for any id without a case, including ids outside the listed constants. Callers
        // must handle the null, as createNodeByName does before it touches the node.
        return null;
    }

    /**
     * @return Returns lowest value in range.
     */
    @Override
    public int getLowNodeID() {
        // A hard-coded bound returned as is; nothing in this class checks that the switch
        // constants fall between this value and getHighNodeID.
        return 301003;
    }

    /**
     * @return Returns highest value in range.
     */
    @Override
    public int getHighNodeID() {
        // The upper end of the range, paired with getLowNodeID's 301003 to give 301003 to 401003.
        return 401003;
    }

    /**
     * @return return node name
     */
    @Override
    public String getNodeTypeName(int value) {
        // Name lookup is entirely SQLNodeTypeEnum's, so this factory adds no names of its own.
        return SQLNodeTypeEnum.getNodeTypeName(value);
    }
    
    @Override
    public IXQEQueryNode createNodeByName(String nodeName)
    {
        IXQEQueryNode xNode = null;
        // An unknown name gives a null Integer, so the method returns null without building a node
        // or touching the id generator.
        Integer type = SQLNodeTypeEnum.getTypeByName(nodeName);
        if (type != null)
        {
            xNode = componentCreateNode(type.intValue());
            // A name known to SQLNodeTypeEnum but with no case in componentCreateNode yields null
            // here and is returned as null, again without consuming an id.
            if (xNode != null)
            {
                // Each successful build takes the next value from the inherited mIdGenerator, so
                // ids are consumed only by nodes that were actually created.
                xNode.setNodeId(mIdGenerator.getNextID());
                xNode.setPlanningEnvironment(environment);
                // The type comes from the node's own getType rather than from the looked-up value,
                // so what is saved is whatever the constructed class reports.
                xNode.saveNodeType(xNode.getType());
            }
        }
        return xNode;
    }
}
