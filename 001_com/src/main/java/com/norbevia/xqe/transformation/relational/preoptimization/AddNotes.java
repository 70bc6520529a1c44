/*
 * Stores the rendered SQL text of selected SQL nodes as each node's "note" property, so a later
 * reader of the tree can see the SQL a node stands for. passesNodeCondition gates apply: notes
 * must be switched on in the configuration, the node's enclosing query block must not be foreign,
 * and the node must not already carry a note, so each node is noted at most once. The
 * configuration check is cached in a static field, so it is read from the first environment that
 * asks and then reused by every instance.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.util.SQLPlainQueryFormatter;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.relational.SQLCapabilities;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Stores the Norbevia SQL of specific RQE nodes as a note on each node, when
 * notes and tracing are enabled in the configuration.
 */
public final class AddNotes extends RQETransformation {

    /**
     * Null means the configuration has not been read yet; once set, the value is shared by all
     * instances and never re-read.
     */
    private static Boolean enabledInConfig = null;
    
    public AddNotes() {
        mName = "Generate node notes.";
        mPassNumbers = new int[] { 27 };
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        // Only nodes of these SQL types are visited; query blocks and other node types get no
        // note.
        mTypes =
            new int[] { SQLNodeTypeEnum.SQLSORT, SQLNodeTypeEnum.SQLPROJECT, SQLNodeTypeEnum.SQLGROUPBY, SQLNodeTypeEnum.SQLGROUPBYLIST, SQLNodeTypeEnum.SQLFILTER, SQLNodeTypeEnum.SQLAGGREGATE,
                SQLNodeTypeEnum.SQLFUNCTION, SQLNodeTypeEnum.SQLVALUEEXPRESSION, SQLNodeTypeEnum.SQLLOGICAL, SQLNodeTypeEnum.SQLCOMPARISON, SQLNodeTypeEnum.SQLBETWEEN, SQLNodeTypeEnum.SQLNULLIF, SQLNodeTypeEnum.SQLCOALESCE,
                SQLNodeTypeEnum.SQLSIMPLECASE, SQLNodeTypeEnum.SQLSEARCHEDCASE, SQLNodeTypeEnum.SQLLIKE, SQLNodeTypeEnum.SQLCAST };
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
        // The note is rendered with the generic SQL capabilities and a plain formatter, so it
        // shows Norbevia SQL rather than the data source's native dialect.
        IDataSourceCapabilities capabilities = SQLCapabilities.getInstance();
        SQLQueryNode qNode = (SQLQueryNode)node;
        QueryFormatter qFormatter = new SQLPlainQueryFormatter();
        // The SQL text is written into the formatter rather than returned, so the note is taken
        // from the formatter's buffer afterwards.
        qNode.getNorbeviaSQL(capabilities, qFormatter);
		qNode.setPropertyValue("note", qFormatter.getBuffer());
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       IPlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();
        // The check on an existing note stops a later visit from rendering the same node again;
        // the configuration check comes first so the node casts are skipped when notes are off.
        boolean status = notesEnabledInConfig(environment) &&
            !((SQLQueryNode)node).getParentQueryBlock().isForeign() && 
                node.getPropertyValue("note") == null;
        if (status) {
            traceQueryCondition(status, "Note can be added.", trace);
        } else {
            traceQueryCondition(status, "Note cannot be added.", trace);
        }
        return status;
    }

    private boolean notesEnabledInConfig(IPlanningEnvironment environment) {
        if (enabledInConfig == null) {
            MultiRequestContext multiRequestContext =
                environment.getMultiRequestContext();

            // Both flags must be true and both default to false; for example traceEnabled true
            // with no notes setting gives false.
            boolean enabled =
                multiRequestContext.fetchBooleanConfiguration("queryPlanning[@traceEnabled]",
                                                              false) &&
                multiRequestContext.fetchBooleanConfiguration("queryPlanning.notes[@enabled]",
                                                              Boolean.FALSE);
            enabledInConfig = enabled;
        }
        return enabledInConfig;
    }
}
