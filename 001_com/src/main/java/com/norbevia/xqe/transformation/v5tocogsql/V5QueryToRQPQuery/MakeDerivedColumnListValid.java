package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.GenerateCTEInWithClauseForRQPSubQuery;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPNameGenerator;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * Since the derived column list would be used to create the alias of the sql query, it
 * should only contains valid sql identifiers. This transformation will make the derived
 * column list becomes valid sql identifiers if it is not already valid. 
 * This transformation only applies to range variables holding a set operator.
 */
public class MakeDerivedColumnListValid extends RQPTransformation {
	public MakeDerivedColumnListValid() {

            mPassNumbers = new int[] { 60 };
            mTypes = new int[] { SQLNodeTypeEnum.SQLRANGEVAR };
            mName = "Make valid sql identifier for dervied column list";

        }

    /**
     * Rewrites each derived column into a valid, unique alias in list order and then renames the
     * matching columns that read from this range variable, so the alias list and its references
     * stay in step.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        int maxColumnNameLength = RQPUtilities.getMaxColumnNameLength(environment);
        SQLRangeVar rangeVar = (SQLRangeVar) node;
        List<String> dcList = rangeVar.getDerivedColumnList();

        Set<String> aliases = new HashSet<String>();
        List<String> temp = new ArrayList<String>(dcList.size());

        for (int i = 0; i < dcList.size(); i++) {
            String derivedColumn = dcList.get(i);
            String aliasName = RQPNameGenerator.makeValidSqlIdentifier(derivedColumn);
            // Uniqueness is checked against upper-cased names already taken, so two columns
            // differing only in case still get distinct aliases within the maximum column name
            // length.
            aliasName = RQPNameGenerator.generateUniqueAliasName(aliases, aliasName, maxColumnNameLength);
            temp.add(i, aliasName);
            // Upper-casing here must match the lookup in generateUniqueAliasName, or case-variant
            // duplicates would slip through.
            aliases.add(aliasName.toUpperCase());
        }
        // Columns are renamed only when the alias differs, which leaves references to already
        // valid names untouched. Renaming from the last column backwards keeps a reference that
        // was just given an alias from being renamed again by a later column of that name.
        for (int i = dcList.size() - 1; i >= 0; i--) {
            if (!temp.get(i).equals(dcList.get(i))) {
                updateSQLColumns(rangeVar, dcList.get(i), temp.get(i));
            }
        }
        rangeVar.setDerivedColumnList(temp);
        // A range variable that received a moved detail filter gets its own copy of the new list,
        // so later changes to one list do not reach the other.
        if (null != rangeVar.getPropertyValue("refSQLRangeVarHavingMovedDetailFilter")) {
            SQLRangeVar refRangeVar = (SQLRangeVar)rangeVar.getPropertyValue("refSQLRangeVarHavingMovedDetailFilter");
            refRangeVar.setDerivedColumnList(new ArrayList<String>(rangeVar.getDerivedColumnList()));
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        SQLRangeVar rangeVar = (SQLRangeVar) node;
        List<String> dcList = rangeVar.getDerivedColumnList();
        if (dcList == null || dcList.size() == 0) {
            return false;
        }
        // Range variables referencing non-relational expressions are not processed here.
        if (rangeVar.getPropertyValue(CONTAINS_NON_RELATIONAL_REFERENCE) != null) {
            return false;
        }

        int maxColumnNameLength = RQPUtilities.getMaxColumnNameLength(environment);
        // Skipping lists that are already valid keeps the transformation from firing again on its
        // own output.
        if (allValidIdentifiers(dcList, maxColumnNameLength)) {
            return false;
        }

        IXQEQueryNode setOperator = rangeVar.getFirstChildByType(SQLNodeTypeEnum.SQLSETOPERATOR);
        if (setOperator == null) {
            return false;
        }
        if (!setOperator.hasChildOfType(SQLNodeTypeEnum.SQLPROJECT) && !setOperator.hasChildOfType(RQPNodeTypeEnum.RQPQUERY)) {
            // Only set operators with a SQLQuery or RQPQuery operand are processed.
            return false;
        }

        return true;
    }

    /**
     * Mirrors the loop in apply without changing anything: returns false as soon as one name would
     * be rewritten, either to become a valid identifier or to become unique.
     */
    private boolean allValidIdentifiers(List<String> derivedColumns, int maxColumnNameLength) {
        Set<String> aliases = new HashSet<String>();
        for (String columnName : derivedColumns) {
            String aliasName = RQPNameGenerator.makeValidSqlIdentifier(columnName);
            if (!aliasName.equals(columnName)) {
                return false;
            } else {
                aliasName = RQPNameGenerator.generateUniqueAliasName(aliases, aliasName, maxColumnNameLength);
                if (!aliasName.equals(columnName)) {
                    return false;
                }
            }
            aliases.add(aliasName.toUpperCase());
        }
        return true;
    }

    private void updateSQLColumns(SQLRangeVar rangeVar, String oldName, String newName) {
        String rangeVarName = rangeVar.getName();
        IXQEQueryNode parent = rangeVar.getParent();
        // Outside a WITH clause the references sit in the enclosing query; inside one they can
        // only be in CTEs that come after this one.
        if (parent.getType()!= SQLNodeTypeEnum.SQLWITH) {
            updateSQLColumnsWithinParentQuery(rangeVar, oldName, newName);
        } else {
            int nbCTEs = parent.getNumberChildren();
            int ctePositionInWithClause = GenerateCTEInWithClauseForRQPSubQuery.getCtePositionInWithClause(rangeVar);
            // Update the columns of the later CTEs that reference this range variable.
            int i;
            // Only later CTEs are scanned, since an earlier one cannot reference this range
            // variable.
            for (i = ctePositionInWithClause + 1; i < nbCTEs; i++) {
                IXQEQueryNode cte = parent.getChild(i);
                boolean found = false;
                List<IXQEQueryNode> relations = cte.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLRELATION, false);
                for (IXQEQueryNode r : relations) {
                    SQLRelation relation = (SQLRelation) r;
                    // A single matching relation is enough to mark the whole CTE for renaming.
                    if (relation.getName().equals(rangeVarName)) {
                        found = true;
                    }
                }
                if (found) {
                    List<IXQEQueryNode> columns = cte.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLCOLUMN, false);
                    updateSqlColumnName(rangeVar.getName(), oldName, newName, columns);

                    // When the set operator is owned by an SQS query node, the referencing CTE is updated as well.
                    if (rangeVar.getChild(0).getType() ==  SQLNodeTypeEnum.SQLSETOPERATOR && rangeVar.getChild(0).getPropertyValue("sqsOwner") != null) {
                        // Recurses with the referencing CTE as the range variable, so its own
                        // later references are renamed as well.
                        updateSQLColumns((SQLRangeVar)cte, oldName, newName);
                    }
                }
            }
        }
    }

    private void updateSQLColumnsWithinParentQuery(SQLRangeVar rangeVar, String oldColumnName, String newColumnName) {
        int[] types = { SQLNodeTypeEnum.SQLRANGEVAR, SQLNodeTypeEnum.SQLGROUPBY, SQLNodeTypeEnum.SQLPROJECT, 
                SQLNodeTypeEnum.SQLIN, SQLNodeTypeEnum.SQLSORT, RQPNodeTypeEnum.RQPQUERY };
        IXQEQueryNode parent = rangeVar.getParent();
        // Climbs to the nearest enclosing query-level node; the column search below is not guarded
        // against reaching the root without a match.
        while (parent != null && (!parent.isOfTypes(types))) {
            parent = parent.getParent();
        }
        // The search stops at nested nodes of the range variable's type, so columns inside other
        // range variables are left alone.
        List<IXQEQueryNode> columns = parent.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLCOLUMN, SQLNodeTypeEnum.SQLRANGEVAR);
        updateSqlColumnName(rangeVar.getName(), oldColumnName, newColumnName, columns);
    }

    private void updateSqlColumnName(String rangeVarName, String oldColumnName, String newColumnName, List<IXQEQueryNode> columns) {
        for (IXQEQueryNode c : columns) {
            SQLColumn column = (SQLColumn) c;
            String tableName = column.getTableName();
            // The name matches only when the table name equals this range variable, so same-named
            // columns of other tables keep their names.
            if (tableName != null && tableName.equals(rangeVarName) && column.getName().equals(oldColumnName)) {
                column.setName(newColumnName);
            }
        }
    }
    
    public static final String CONTAINS_NON_RELATIONAL_REFERENCE = "containsNonRelationalReference";
}
