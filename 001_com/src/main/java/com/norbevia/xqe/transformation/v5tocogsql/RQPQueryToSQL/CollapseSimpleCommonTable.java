package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLColumnStar;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This transformation looks for <b>Simple Common Tables<b> in sql query.
 * Simple Common Tables in sql query:
 * 1. SELECT * FROM S
 * 2. SELECT col1, col2 AS alias1, ... FROM S
 * 3. No group by, order by, where clause, limit clause
 * Simple Common Tables can be safely merged. After 
 * transformation, the node count will be less. 
 * 
 * 
 * This transformation will be applied when there is at least one 
 * Simple Common Table present in WITH clause.
 *
 */
public class CollapseSimpleCommonTable extends RQPTransformation {

    public CollapseSimpleCommonTable() {
        mName          = "Collapse Simple Common Table";
        mPassNumbers   = new int[] {65};
        mTypes         = new int[] {SQLNodeTypeEnum.SQLWITH};
    }
    
    
    /**
     * Merge Simple Common Table with users queries or decorrelated queries.
     * Then remove all simple common table nodes.
     * 
     * Simple common tables will not affect result when merging in users
     * queries or decorrelated queries.
     * 
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment env ) {

        XQENodeFactory nodeFactory = env.getNodeFactory();

        // Step 1. Find out simple common tables to be removed in WITH clause
        ArrayList<IXQEQueryNode> nodeToRemoved = new ArrayList<IXQEQueryNode>();
        // Only later siblings are rewritten, so a common table must come before the queries that
        // reference it; a reference placed before its definition is left unchanged.
        IXQEQueryNode[] children = node.getChildren();
        for (int i = 0; i < children.length; i++) {
            IXQEQueryNode child = children[i];
            if (isSimpleCommonTable(child)) {
                nodeToRemoved.add(child);
                
                // Step 2. Replace all tabAlias and SQLColumn
                for (int j = i + 1; j < children.length; j++) {
                    // Runs before any detach, so the source table is still whole while it is
                    // copied into each later sibling.
                    replaceSQLRelationAndSQLColumn(nodeFactory, child, children[j]);
                }
            }
        }

        // Step 3. Remove all simple common tables
        for (IXQEQueryNode del : nodeToRemoved) {
            // Detaching happens after the loop so that the children array indexed above stays
            // valid during replacement.
            del.detach();
        }
        
        // Step 4. For safe, if union only has one lhs, extract it.
        if (node.getNumberChildren() == 1) {
            // With one child left, the WITH node is replaced by that child so no one-branch
            // wrapper stays in the tree.
            node.extract();
        }
    }

   
    /**
     * Replace common table nodes in following nodes.
     * 
     * For case:
     *   - SELECT * FROM LT1 ...
     *   - SELECT col1 AS XXX1 FROM LT1 ...
     *   - SELECT col2 AS XXX2 FROM LT1 ...
     *   
     * Replace all <tabAlias> as following:   
     * <tabAlias name="LT1">
     *     <xxx/>
     *     <SQLRange name="LT1" reusable="False">
     *         <xxx/>
     *     </SQLRange>
     * </tabAlias>
     *   
     * with following:   
     * <tabAlias name="LT1" refid="...">
     *        <xxx/>
     *        <SQLRange name="LT1" reusable="False">
     *             <xxx/>
     *        </SQLRange>
     * </tabAlias>
     *        
     * 
     * Replace all <SQLColumn name=XXX1> expr and type, where table name == "LT1"
     * with following:
     *  <SQLAlias name="col1__as__XXX1">
     *        <xxx/>
     *        <SQLColumn name="col1__as__XXX1" tableName="LT1" expr="..."/>
     *  </SQLAlias>
     *  
     *  
     * Replace * with columns in common table "LT1"
     *   
     * 
     * @param nodeFactory used to copy node
     * @param sqlRangeVar common table user want merge in
     * @param node users query
     */
    protected void replaceSQLRelationAndSQLColumn(
            XQENodeFactory nodeFactory, 
            IXQEQueryNode sqlRangeVar, 
            IXQEQueryNode node) {
        
        // Step 1. Find out info belongs to common table.
        IXQEQueryNode[] srcRelations = sqlRangeVar.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false);
        // Takes the first relation only; isSimpleCommonTable has already required exactly one
        // relation under the single range variable.
        SQLRelation srcSQLRelation = (SQLRelation)srcRelations[0];
        IXQEQueryNode[] alias = sqlRangeVar.getDescendantsOfType(SQLNodeTypeEnum.SQLALIAS, false);
        String sqlVarName = ((SQLRangeVar)sqlRangeVar).getName();
        
        // Step 2. Prepare for replacement in users query.
        boolean bReplaced = false;
        ArrayList<SQLColumnStar> columnStars = new ArrayList<SQLColumnStar>();
        
        // Step 3. Replace <TabAlias>'s <SQLRelation>
        IXQEQueryNode [] targetRelations = node.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false);
        for (IXQEQueryNode r : targetRelations) {
            SQLRelation targetRelation = (SQLRelation)r;
            // Only derived relations whose name matches the common table are rewritten; database
            // tables with the same name are skipped.
            if (!targetRelation.isDatabaseTable() && 
                sqlVarName.equals(targetRelation.getName())) {
                
                // Flag found simple common table
                bReplaced = true;

                // Replace "*" with columns in simple common table
                SQLColumnStar sqlColumnStar = getSQLColumnStar(targetRelation);
                // The star is only recorded here and expanded after the column pass, so the copied
                // aliases are not rewritten again as references.
                if (sqlColumnStar != null) {
                    columnStars.add(sqlColumnStar);
                }
                
                // Replace <TabAlias>'s <SQLRelation>
                srcSQLRelation.copyPropertiesTo(targetRelation);
                
                // Add <SQLRange name="LT1" reusable="False"/>
                IXQEQueryNode newTabAlias = nodeFactory.copyNode(sqlRangeVar);
                // A fresh copy is inserted for each match, because one node cannot have several
                // parents.
                targetRelation.insertParent(newTabAlias);
            }
        }
        
        // Not found 
        if (!bReplaced) {
            // Without a matching relation, the column and star passes are skipped, so unrelated
            // queries stay as they are.
            return;
        }
        
        // Step 4. Replace columns <SQLCloumn name=XXX1 .../>.
        // Why need to replace columns: *,LT1,a,b ==> a,b
        HashMap<String,SQLColumn> lookUpMap = new HashMap<String,SQLColumn>();
        for (IXQEQueryNode a : alias) {
            SQLAlias sqlAlias = (SQLAlias)a;
            // Keyed by alias name, which is the column name seen by outer queries; a duplicate
            // alias keeps the last one.
            lookUpMap.put(sqlAlias.getName(), (SQLColumn)sqlAlias.getChild(0));
        }

        // Replace columns all with the same String name, column has tableName
        IXQEQueryNode[] targetColumns = node.getDescendantsOfType(SQLNodeTypeEnum.SQLCOLUMN, false);
        for (IXQEQueryNode c : targetColumns) {
            SQLColumn targetColumn = (SQLColumn)c;
            if (sqlVarName.equals(targetColumn.getTableName())) {
                
                // Replace <SQLColumn name=XXX1 .../>
                String colName = targetColumn.getName();
                SQLColumn srcCol = lookUpMap.get(colName);
                // Assumes every column that refers to the table names an alias of it; a name
                // missing from the map gives a null here and a NullPointerException.
                srcCol.copyPropertiesTo(targetColumn);
                // Restores the table name overwritten by the copied properties, so the column
                // still points at the merged range variable.
                targetColumn.setTableName(sqlVarName);
            }
        }
        
        // Step 5. Replace "*" with columns in simple common table
        // Start from inner query, for * from outer query will be detach because
        // there is another <table alias>'s SQLRelation in outer query.
        for (SQLColumnStar cStar : columnStars) {
            // The parent is read before detach, because afterwards the star no longer has one.
            IXQEQueryNode parent = cStar.getParent();
            
            // Remove "*"
            cStar.detach();
            
            // Insert columns in simple common table
            for (IXQEQueryNode a : alias) {
                SQLAlias sqlAlias = (SQLAlias)a;
                IXQEQueryNode newSQLAlias = nodeFactory.deepCopyNode(sqlAlias);
                // Deep copies keep the source aliases unshared, so the same table can be expanded
                // into several queries.
                parent.addChild(newSQLAlias);
                
                // Replace only table name of columns 
                SQLColumn targetColumn = (SQLColumn)newSQLAlias.getChild(0);
                targetColumn.setTableName(sqlVarName);
            }
        }
    }

    /**
     * If select * from common table.
     * Return <SQLColumnStar/>
     * @param relation - relation from common table
     * @return SQLSColumnStar, else null
     */
    protected SQLColumnStar getSQLColumnStar(SQLRelation relation) {
        // One alias node, one column node <SQLColumnStar/>
        IXQEQueryNode[] vlist = relation.
                getParent().
                getParent().
                getChildrenOfType(SQLNodeTypeEnum.SQLVALUELIST);
        
        // A star is accepted only when the parent holds exactly one value list containing only the
        // star; otherwise null means there is nothing to expand.
        if (vlist.length != 1) {
            return null;
        }
        
        IXQEQueryNode[] children = vlist[0].getChildren();
        if ((children.length == 1) && (children[0].getType() == SQLNodeTypeEnum.SQLCOLUMNSTAR)) {
            return (SQLColumnStar)children[0];
        }
        
        return null;
    }

    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment env ) {
        // If no simple common table at all.
        boolean bHasSimpleCommonTable = false;
        IXQEQueryNode[] children = node.getChildren();
        for (IXQEQueryNode child : children) {
            // Stops at the first simple table; the result matches what apply needs, since a single
            // match is enough work to do.
            bHasSimpleCommonTable = isSimpleCommonTable(child);
            if (bHasSimpleCommonTable) {
                break;
            }
        }
        
        XQETrace trace = env.getTrace();
        if (bHasSimpleCommonTable) {
            traceQueryCondition(true, 
                    "At least one Simple Common Table in WITH clause.", trace);
            
        } else {
            traceQueryCondition(false, 
                    "No Simple Common Table in WITH clause.", trace);
        }

        return bHasSimpleCommonTable;
    }

    /**
     * <pre> 
     * Check common table is simple one or not.
     * For example:
     *   Simple Common Tables:
     *   1. SELECT * FROM S
     *   2. SELECT col1, col2 AS alias1, ... FROM S
     *   3. No group by, order by, where clause, limit clause
     * </pre>
     * @param node - child node of sql tree.
     * @return true if is simple common table else false
     */
    protected static boolean isSimpleCommonTable(IXQEQueryNode node) {
        
        // Common table option
        int type = node.getType();
        // Only range variables without a reusable query qualify; the others are left for other
        // transformations.
        if ((type == SQLNodeTypeEnum.SQLRANGEVAR) && 
            (((SQLRangeVar)node).getReusableQuery() == null)) {

            // Structure check
            IXQEQueryNode[] children = node.getChildren();
            if (children.length == 1 &&
                children[0].getType() == SQLNodeTypeEnum.SQLPROJECT) {

                // Select * from table
                IXQEQueryNode proj = children[0];
                IXQEQueryNode[] var = proj.getChildrenOfType(SQLNodeTypeEnum.SQLRANGEVAR);
                if (var.length != 1) {
                    return false;
                }
                
                // From operation
                IXQEQueryNode[] relation = var[0].getChildren();
                if((relation.length == 1) && 
                   (relation[0].getType() == SQLNodeTypeEnum.SQLRELATION)) {
                    // Check bassic table
                    if (!((SQLRelation)relation[0]).isDatabaseTable()) {
                        // The inner source must be a database table; nesting a derived relation
                        // would need another round of rewriting.
                        return false;
                    }
                    
                    // Check Value list
                    IXQEQueryNode[] vList = proj.getChildrenOfType(SQLNodeTypeEnum.SQLVALUELIST);
                    if (vList.length != 1) {
                        return false;
                    }
                    
                    IXQEQueryNode[] alias = vList[0].getChildren();
                    for (IXQEQueryNode a : alias) {
                        // Every select item must be an alias wrapping exactly one plain column;
                        // any expression disqualifies the table, so the copied properties in
                        // replace stay simple.
                        if (a.getType() != SQLNodeTypeEnum.SQLALIAS) {
                            return false;
                        }
                        IXQEQueryNode[] col = a.getChildren();
                        if ((col.length != 1) || 
                            (col[0].getType() != SQLNodeTypeEnum.SQLCOLUMN)) {
                            return false;
                        }
                    }
                    // An empty value list also passes this loop, so it counts as simple.
                    return true;
                }
            }
        }
        return false;
    }
    
}
