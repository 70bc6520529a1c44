package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPNameGenerator;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <pre>
 * XQE Transformation - CreateAliasListToAvoidDuplicateColumnNames
 * This transformation removes any duplicate column names from a select statement
 * when the data source capabilities specify that it is not supported.
 *
 * If the transformation conditions are met, and if the valueList node is already
 * has an alias list, this transformation is not required as this query must already
 * have had alias name set, thus, no duplicate column names exist in the select list.
 *
 * If there are no duplicate column names detected, this transformation is not needed
 *
 * The below query:
 *  SELECT 
 *      RRAND_VALUEList
 *      FID "PRODUCT_NUMBER", 
 *      FID "PRODUCT_NUMBER", 
 *      FID "PRODUCT_NUMBER"  
 * FROM 
 *      "GET_PRD_DETAILS_ON_NBR" 
 * </pre>
 * 
 * will change to 
 * 
 *  <pre>
 *  SELECT  
 *      RRAND 
 *      VALUELIST
 *          RVALUEALIASLIST
 *          ALIAS
 *          RCNAME "VLTABLE1.PRODUCT_NUMBER" 
 *          RQUALNAME "PRODUCT_NUMBER" 
 *          ALIAS 
 *          RCNAME "VLTABLE1.PRODUCT_NUMBER1" 
 *          RQUALNAME "PRODUCT_NUMBER1" 
 *          ALIAS 
 *          RCNAME "VLTABLE1.PRODUCT_NUMBER2" 
 *          RQUALNAME "PRODUCT_NUMBER2" 
 *          RVALUEALIASLIST
 *      FID "PRODUCT_NUMBER", 
 *      FID "PRODUCT_NUMBER", 
 *      FID "PRODUCT_NUMBER" 
 *  FROM  
 *      "GET_PRD_DETAILS_ON_NBR"
* </pre>
 * 
 * 
 * 
 */
public class CreateAliasListToAvoidDuplicateColumnNames extends RQETransformation {
    public CreateAliasListToAvoidDuplicateColumnNames() {
        mName = "Create alias list to avoid duplicate column names";
        mPassNumbers = new int[] {3};
        mTypes = new int[] {SQLNodeTypeEnum.SQLPROJECT};
    }

    /**
     * Create alias list to avoid duplicate column name.
     * 
     * @param pNode: The node to which the transformation can be applied.
     * @param pEnv:  Planning environment
     */
    @Override
    public void apply(IXQEQueryNode pNode, IPlanningEnvironment pEnv) {
        // Generated names are kept within the source's maximum column name length.
        int maxColumnNameLength = RQPUtilities.getMaxColumnNameLength((PlanningEnvironment)pEnv);
        SQLProject pSQLProject = (SQLProject)pNode;
        SQLValueList valueList = pSQLProject.getOutputList();

        // only consider if the list node has no alias list
        Set<String> aliasNames = new HashSet<String>(valueList.getNumberChildren());
        List<SQLAlias> aliasList = new ArrayList<SQLAlias>();
        for(int i = 0; i < valueList.getNumberChildren(); i++) {
            IXQEQueryNode childNode = valueList.getChild(i);
            String aliasName;

            // Applied rule: if there are duplicate column names after remove alias, then create alias with column name and a counter
            if (childNode.getType() == SQLNodeTypeEnum.SQLFID) {
                String colName = ((SQLFid) childNode).getName();
                // Column references keep their own name as the base; other expressions use "C".
                // For example, three PRODUCT_NUMBER columns become PRODUCT_NUMBER, PRODUCT_NUMBER1
                // and PRODUCT_NUMBER2.
                aliasName = RQPNameGenerator.generateUniqueAliasName(aliasNames, colName, maxColumnNameLength);
            }
            else {
                aliasName = RQPNameGenerator.generateUniqueAliasName(aliasNames, "C", maxColumnNameLength);
            }

            SQLAlias alias = new SQLAlias();
            alias.setName(aliasName);
            aliasList.add(alias);
            // Names are stored in upper case, so uniqueness is judged without regard to case.
            aliasNames.add(aliasName.toUpperCase());
        }
        // Every output gets an alias, not only the repeated ones, so the alias list lines up with
        // the outputs by position.
        valueList.setAliasList(aliasList);
    }

    /**
     * This checks for any duplicate column name in the select list if duplicate name 
     * which are supported is not turned on.
     * 
     * @param pNode: The node to which the transformation can be applied.
     * @param pEnv:  Planning environment
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode pNode, IPlanningEnvironment pEnv) {
        boolean status = false;

        // 1. The query block must already be set up to be foreign
        SQLQueryBlock qBlock = (SQLQueryBlock)pNode.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        if (qBlock != null && qBlock.isForeign()) {
            // 2. Check data source capabilities
            if (!qBlock.getDataSource().getCapabilities().getBooleanValue("supports.duplicateColumnNamesInSelectList")) {
                // 3. The valueList node must not already have an alias list
                SQLProject pSQLProject = (SQLProject)pNode;
                SQLValueList valueList = pSQLProject.getOutputList();
                List<SQLAlias> aliasList = valueList.getAliasList();
                // An existing alias list means the names are already set, so nothing is done.
                if (aliasList == null) {
                    // 4. Look for duplicate column names in the select list
                    Set<String> columnNameList = new HashSet<String>();
                    for (int i = 0; i < valueList.getNumberChildren(); i++) {
                        IXQEQueryNode childNode = valueList.getChild(i);
                        if (childNode.getType() == SQLNodeTypeEnum.SQLFID) {
                            String colName = ((SQLFid)childNode).getName();
                            // A null name is kept as null, and two null names count as a
                            // duplicate.
                            if (colName != null) {
                                colName = colName.toUpperCase();
                            }
                            // Only column references are compared; an expression never makes a
                            // duplicate, so a list of only expressions never triggers the rewrite.
                            if (columnNameList.contains(colName)) {
                                status = true;
                                break;
                            }
                            else {
                                columnNameList.add(colName);
                            }
                        }
                    }
                }
            }
        }
        return status;
    }
}
