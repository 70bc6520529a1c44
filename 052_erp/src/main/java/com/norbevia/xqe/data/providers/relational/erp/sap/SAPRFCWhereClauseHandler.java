/*
 * Turns a WHERE clause over an SAP function into a list of SAPRFCInvocation objects, each holding
 * import parameters and table row filters. The filters list is the only output, and each handle
 * call adds what its node produces. A logical node takes the left child's result, clears the list,
 * takes the right child's, and then replaces the list with their combination. After the root node
 * is handled, getFilters returns the resulting invocations. LIKE, IS NULL and BETWEEN are rejected
 * with ERPException.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap;

import com.norbevia.xqe.ast.sql.SQLBetween;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLIn;
import com.norbevia.xqe.ast.sql.SQLIsNull;
import com.norbevia.xqe.ast.sql.SQLLike;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPLogger;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPLoggerFactory;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPRFCInvocation;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Used for both BAPI and RFC query subjects. TYPE names that catalog in the "operator not
 * supported" errors.
 */
public class SAPRFCWhereClauseHandler extends SAPWhereClauseHandler {

    // Constants
    private static final String TYPE = "RFCs";

    // Instance variables    
    private final List<SAPRFCInvocation> filters = new ArrayList<SAPRFCInvocation>();
    
    // Logger
    private static SAPLogger logger = SAPLoggerFactory.getLogger(SAPRFCWhereClauseHandler.class);   
    
    /**
     * The table name and column metadata go to SAPWhereClauseHandler, and tableName is then used
     * for every invocation built here.
     */
    public SAPRFCWhereClauseHandler(String tabName, List<IMetadata> querySubjectList) {
        super(tabName, querySubjectList);
    }
    
    @Override
    public void handle(SQLLogical logicalExpr) {

        if (logger.isDebug())
            logger.debug("SQLLogical " + logicalExpr);

        // A logical node with a single child, such as a NOT, is rejected with XQERuntimeException.
        // Only children 0 and 1 are read after this.
        if (logicalExpr.getNumberChildren() == 1)
            throw new XQERuntimeException();

        handle((SQLQueryNode) logicalExpr.getChild(0));
        
        // Copying before clear is needed because the right child appends to the same filters list.
        List<SAPRFCInvocation> filtersLeftNode = new ArrayList<SAPRFCInvocation>(filters);
        filters.clear();

        handle((SQLQueryNode) logicalExpr.getChild(1));
        List<SAPRFCInvocation> filtersRightNode = new ArrayList<SAPRFCInvocation>(filters);
        
        // If the operator is "AND" then combine both the results
        // i.e combine the params in each of the lists[list1,list2] to produce
        // [list1list2]
        // else add both the lists i.e combine / merge the lists [list1]+[list2]
        // to produce [list1,list2]. ([list1],[list2] are shown to describe the
        // results of the above operations)        

        String operator = getOperator(logicalExpr.getSubType());

        // Cleared so the list ends up holding only the combined result and not the right child's
        // entries twice.
        filters.clear();

        if (operator.equals("AND"))
            filters.addAll(mergeInvocationLists(filtersLeftNode, filtersRightNode));        
        else {
            filters.addAll(filtersLeftNode);
            filters.addAll(filtersRightNode);
        }
    }

    /**
     * Builds the cross product of the two lists. With left [A1, A2] and right [B] it gives [A1+B,
     * A2+B], each a new invocation carrying both sides' import params and row filters. If either
     * list is empty the result is empty, for example when one side was a non-"=" comparison.
     */
    private List<SAPRFCInvocation> mergeInvocationLists(List<SAPRFCInvocation> list1, List<SAPRFCInvocation> list2) {

        if (logger.isDebug()) {
            logger.debug("Merging invocation lists");
            logger.debug("List-1 " + list1);
            logger.debug("List-2 " + list2);
        }

        List<SAPRFCInvocation> mergedInvList = new ArrayList<SAPRFCInvocation>();

        // Each new invocation is named after this handler's tableName, not after the invocations
        // being merged.
        for (SAPRFCInvocation rfcFunInv1 : list1) {
            for (SAPRFCInvocation rfcFunInv2 : list2) {
                SAPRFCInvocation inv = new SAPRFCInvocation(tableName);
                inv.addImportParams(rfcFunInv1.getImportParams());
                inv.addImportParams(rfcFunInv2.getImportParams());
                inv.addTableRowFilters(rfcFunInv1.getTableParams());
                inv.addTableRowFilters(rfcFunInv2.getTableParams());
                mergedInvList.add(inv);
            }
           
        }

        if (logger.isDebug())
            logger.debug("Merged lists " + mergedInvList);

        return mergedInvList;
    }

    @Override
    public void handle(SQLLike likeExpr) {
        // Any LIKE inside the WHERE clause aborts the whole translation.
        throw new ERPException(XQEMessageKeys.ERP_OperatorNotSupported, "LIKE", TYPE);
    }

    @Override
    public void handle(SQLIsNull isnullExpr) {
        throw new ERPException(XQEMessageKeys.ERP_OperatorNotSupported, "ISNULL", TYPE);
    }

    /**
     * Expects child 0 to be a column and child 1 a list of literals. Any other node shape throws
     * ClassCastException.
     */
    @Override
    public void handle(SQLIn inExpr) {

        if (logger.isDebug())
            logger.debug("SQLIn " + inExpr.dumpToString());

        SQLColumn column = (SQLColumn) inExpr.getChild(0);

        SQLValueList list = (SQLValueList) inExpr.getChild(1);
        int noOfChildren = list.getNumberChildren();
        List<String> values = new ArrayList<String>(noOfChildren);

        for (int index = 0; index < noOfChildren; index++) {

            SQLLiteral literal = (SQLLiteral) list.getChild(index);
            values.add(literal.getValue().getString());

        }

        String fieldName = column.getName();

        // If it is an import parameter, add them as separate function
        // invocations, else combine them in one invocation as row filters.
        if (fieldName.startsWith("Import")) {
            // For an import parameter, each value becomes its own call. So "Import_X IN ('1','2')"
            // yields two invocations, which an enclosing AND then pairs with every invocation from
            // the other side.
            for (String fieldVal : values) {
                SAPRFCInvocation inv = new SAPRFCInvocation(tableName);
                String fieldValue = removeApostrophe(fieldVal);
                inv.addImportParam(fieldName, fieldValue);
                filters.add(inv);
            }
        } else {
            // For a non-import column, all values go on one invocation as row filters. So "COL IN
            // ('1','2')" yields a single invocation with two filters.
            SAPRFCInvocation inv = new SAPRFCInvocation(tableName);
            for (String fieldVal : values) {
                String colvalueStr = removeApostrophe(fieldVal);
                inv.addRowFilter(fieldName, colvalueStr);
            }
            filters.add(inv);
        }

    }

    @Override
    public void handle(SQLComparison compExpr) {

        if (logger.isDebug())
            logger.debug("SQLComparison " + compExpr);

        String operator = getOperator(compExpr.getSubType());

        // Expects column on the left and literal on the right. A reversed comparison such as "'1'
        // = COL" throws ClassCastException.
        SQLColumn col = (SQLColumn) compExpr.getChild(0);
        SQLLiteral lit = (SQLLiteral) compExpr.getChild(1);

        String fieldname = col.getName();
        String fieldvalue = lit.getValue().getString();

        // Only the = operator produces a filter; other comparisons are ignored.
        if (operator.equals("=")) {

            SAPRFCInvocation inv = new SAPRFCInvocation(tableName);

            // A null column name still adds an empty invocation with no parameters or filters.
            if (fieldname != null) {
                String colvalueStr = removeApostrophe(fieldvalue);

                // If it is an import parameter, then add the filter to import
                // params list of the SAPRFCInvocation.
                if (fieldname.startsWith("Import")) {
                    inv.addImportParam(fieldname, colvalueStr);
                } else {
                    inv.addRowFilter(fieldname, colvalueStr);
                }
            }

            filters.add(inv);
        }

    }

    @Override
    public void handle(SQLBetween betExpr) {
        throw new ERPException(XQEMessageKeys.ERP_OperatorNotSupported, "BETWEEN", TYPE);
    }

    public List<SAPRFCInvocation> getFilters() {
        // Returns the live list, not a copy, so later handle calls change what the caller holds.
        return filters;
    }
}
