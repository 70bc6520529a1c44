/*
 * Stops planning as soon as a native SQL value expression is reached. The rule is registered for
 * pass 3 in indexed mode on that node type only. apply never returns normally: it throws an
 * XQERuntimeException for every node it receives.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNativeSQLValueExpression;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This transformation rule throws an exception if it finds 
 * a Native SQL expression.
 */
public class GenerateExceptionOnNativeSQLExpression extends RQETransformation {
    public GenerateExceptionOnNativeSQLExpression() {

        mName        = "Generate exception on Native SQL expression.";

        mPassNumbers      = new int[] {3};
        mTypes            = new int[] {SQLNodeTypeEnum.SQLNATIVESQLVALUEEXPRESSION};
        mMode             = QTEAbstractTransformation.Mode.INDEXED;
    }
    
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
        SQLNativeSQLValueExpression nsve = (SQLNativeSQLValueExpression) node;
        
        // The message carries the expression's SQL text wrapped in braces, so "SELECT 1" is
        // reported as "{SELECT 1}", and the offending node is attached to it.
        XQEMessage message = new XQEMessage(
                    XQEMessageKeys.PLN_UnsupportedNativeSQLExpression,
                    '{' + nsve.getSqlString() + '}',
                    nsve);
        
        throw new XQERuntimeException(message);
    }
}
