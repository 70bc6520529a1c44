/*
 * Declares the callbacks through which a walker over a parsed SQL tree hands an ERP provider the
 * select list, grouping, HAVING, DISTINCT, sort keys and target table, then asks it for the native
 * SQL text; WHERE predicates go instead to the handler it returns.
 */
package com.norbevia.xqe.data.providers.relational.erp;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLColumnStar;
import com.norbevia.xqe.ast.sql.SQLDistinct;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLHaving;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;

public interface IERPQueryParser {
     public String getNativeSQL();
     /**
      * Overloaded by node type, so the caller's static type of each select-list entry picks the
      * overload.
      */
     public void setSelectables(SQLAlias node);
     public void setSelectables(SQLColumn node);
     public void setSelectables(SQLColumnStar node);
     public void setSelectables(SQLAbstractFunction node);
     public void setHavingNode(SQLHaving node);
     public void setGroupBy(SQLGroupBy node);
     public void setGroupByList(SQLGroupByList node);
     public void setDistinct(SQLDistinct node);
     public void setSortNode(SQLSort sort);
     public void setSortkeyList(SQLSortKeyList list);
     public void setTableName(String name);
     public void setTableAlias(String name);
     public void setTableCatalog(String name);
     public void setTableSchema(String name);
     public IERPWhereClauseHandler getWhereClauseHandler(); 
}
