/*
 * Base for the relational query nodes. It keeps the relational model under the property key
 * relModel, and its default accept throws UnsupportedOperationException. Each subclass that is
 * emitted therefore overrides accept to call its own visit overload on the emitter.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.api.model.physical.rel.IRelModel;
import com.ibm.cognos.aurora.core.expert.ast.XQEQueryNode;
import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;

/**
 * SQLQueryNode is the root of SQL query tree nodes
 */
public abstract class SQLQueryNode extends XQEQueryNode implements ISQLQueryNode
{
    protected SQLQueryNode()
    {
        super();
    }

    public void accept(SQLEmitter sqlEmitter)
    {
        throw new UnsupportedOperationException();
    }

    public IRelModel getRelModel()
    {
        return (IRelModel)getPropertyValue("relModel");
    }

    public void setRelModel(IRelModel model)
    {
        setPropertyValue("relModel", model);
    }
}
