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
     * Maps each SQL node type id to a new empty node of that class. Ids must match each class's
     * getType() and jjtCreate id, e.g. 301012 for SQLNativeSql.
     */
    @Override
    public IXQEQueryNode componentCreateNode(int nodeTypeID)
    {
        switch (nodeTypeID)
        {
            // Ids run 301004 to 301097 with no entries for 301087 to 301089; those and any other
            // unlisted id give null.
            case 301004:
                return new SQLQueryBlock();
            case 301005:
                return new SQLColumn();
            case 301006:
                return new SQLColumnStar();
            case 301007:
                return new SQLRangeVar();
            case 301008:
                return new SQLDistinct();
            case 301009:
                return new SQLFilter();
            case 301010:
                return new SQLGroupBy();
            case 301011:
                return new SQLJoin();
            case 301012:
                return new SQLNativeSql();
            case 301013:
                return new SQLNativeSQLValueExpression();
            case 301014:
                return new SQLProduct();
            case 301015:
                return new SQLProject();
            case 301016:
                return new SQLRelation();
            case 301017:
                return new SQLRowLimit();
            case 301018:
                return new SQLSetOperator();
            case 301019:
                return new SQLSort();
            case 301020:
                return new SQLSortKey();
            case 301021:
                return new SQLSortKeyList();
            case 301022:
                return new SQLWith();
            case 301023:
                return new SQLSelect();
            case 301024:
                return new SQLIsNull();
            case 301025:
                return new SQLValueExpression();
            case 301026:
                return new SQLComparison();
            case 301027:
                return new SQLLogical();
            case 301028:
                return new SQLAlias();
            case 301029:
                return new SQLGroupByList();
            case 301030:
                return new SQLValueList();
            case 301031:
                return new SQLLiteral();
            case 301032:
                return new SQLFid();
            case 301033:
                return new SQLFunction();
            case 301034:
                return new SQLAggregate();
            case 301035:
                return new SQLSimilar();
            case 301036:
                return new SQLMultisetValueConstructor();
            case 301037:
                return new SQLDataType();
            case 301038:
                return new SQLTableFunction();
            case 301039:
                return new SQLTableValueConstructor();
            case 301040:
                return new SQLRowValueConstructor();
            case 301041:
                return new SQLWindow();
            case 301042:
                return new SQLPartition();
            case 301043:
                return new SQLFromClause();
            case 301044:
                return new SQLLike();
            case 301045:
                return new SQLBetween();
            case 301046:
                return new SQLElementRef();
            case 301047:
                return new SQLCast();
            case 301048:
                return new SQLWhen();
            case 301049:
                return new SQLHaving();
            case 301050:
                return new SQLNull();
            case 301051:
                return new SQLParameter();
            case 301052:
                return new SQLFlatten();
            case 301053:
                return new SQLSummaryFilter();
            case 301054:
                return new SQLExists();
            case 301055:
                return new SQLQuantifier();
            case 301056:
                return new SQLRollup();
            case 301057:
                return new SQLCube();
            case 301058:
                return new SQLGroupingSets();
            case 301059:
                return new SQLSubQuery();
            case 301060:
                return new SQLTop();
            case 301061:
                return new SQLCall();
            case 301062:
                return new SQLComputeBreak();
            case 301063:
                return new SQLExtract();
            case 301064:
                return new SQLTrim();
            case 301065:
                return new SQLWindowList();
            case 301066:
                return new SQLOrdinal();
            case 301067:
                return new SQLIdentifier();
            case 301068:
                return new SQLOption();
            case 301069:
                return new SQLUser();
            case 301070:
                return new SQLNullArgument();
            case 301071:
                return new SQLNullIf();
            case 301072:
                return new SQLCoalesce();
            case 301073:
                return new SQLSimpleCase();
            case 301074:
                return new SQLSearchedCase();
            case 301075:
                return new SQLIsDistinctFrom();
            case 301076:
                return new SQLIn();
            case 301077:
                return new SQLOverlaps();
            case 301078:
                return new SQLArrayValueConstructor();
            case 301079:
                return new SQLPeriodValueConstructor();
            case 301080:
                return new SQLLateral();
            case 301081:
                return new SQLOrdinalDecoration();
            case 301082:
                return new SQLXid();
            case 301083:
                return new SQLInsert();
            case 301084:
                return new SQLUpdate();
            case 301085:
                return new SQLDelete();
            case 301086:
                return new SQLMerge();
            case 301090:
                return new SQLFieldRef();
            case 301091:
            	return new SQLSparqlQuery();
            case 301092:
            	return new SQLTableSample();
            case 301093:
            	return new SQLSet();
            case 301094:
                return new SQLParameterMapper();
            case 301095:
                return new SQLPeriodPredicate();
            case 301096:
                return new SQLForSystemTime();
            case 301097:
                return new SQLFormat();
        }

        // Null means the id is not handled here; callers such as createNodeByName check for it
        // before using the node.
        return null;
    }

    /**
     * @return Returns lowest value in range.
     */
    @Override
    public int getLowNodeID() {
        // Lowest id of the range this factory claims; it lies below the first handled id 301004.
        return 301003;
    }

    /**
     * @return Returns highest value in range.
     */
    @Override
    public int getHighNodeID() {
        // Highest id of the claimed range, far above the last handled id 301097, so ids in between
        // still give null.
        return 401003;
    }

    /**
     * @return return node name
     */
    @Override
    public String getNodeTypeName(int value) {
        // Name lookup is left to SQLNodeTypeEnum, which must list the same ids as the switch
        // above.
        return SQLNodeTypeEnum.getNodeTypeName(value);
    }
    
    @Override
    public IXQEQueryNode createNodeByName(String nodeName)
    {
        IXQEQueryNode xNode = null;
        // Unknown names give a null type, and the method returns null instead of throwing.
        Integer type = SQLNodeTypeEnum.getTypeByName(nodeName);
        if (type != null)
        {
            // A name known to SQLNodeTypeEnum whose id has no case above still yields null here.
            xNode = componentCreateNode(type.intValue());
            if (xNode != null)
            {
                // Each named node takes the next id from the shared generator, so ids follow
                // creation order.
                xNode.setNodeId(mIdGenerator.getNextID());
                // Node gets this factory's planning environment before its type is saved.
                xNode.setPlanningEnvironment(environment);
                // Saves the type the node reports, which for a correct mapping equals the
                // looked-up type.
                xNode.saveNodeType(xNode.getType());
            }
        }
        return xNode;
    }
}
