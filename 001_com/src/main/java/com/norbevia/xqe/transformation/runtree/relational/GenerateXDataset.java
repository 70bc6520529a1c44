/*
 * Replaces a foreign SQL query block over a columnar data source with an XDataset node that reads
 * the data directly. The node records the file or directory location, dataset name, format, column
 * numbers and an optional filter predicate. The location comes from the data source's connection
 * URL, which is borrowed from the pool only long enough to read it. Columns in the projection come
 * first, followed by any other columns used below it. Blocks containing SQL functions are refused
 * with an exception rather than skipped.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLExpression;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.dataset.XDataset;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ConnectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class GenerateXDataset extends RQETransformation {
    public GenerateXDataset() {
        mName = "Generate XDataset node.";
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLQUERYBLOCK };
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env) {

        // Any SQLFunction below the block makes apply throw; the first one in tree order names the
        // unsupported function in the message.
        List<IXQEQueryNode> sqlFuncs = node.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFUNCTION, false);
        if (!sqlFuncs.isEmpty()) {
            // Find the SQLFunction node.
            SQLFunction fnc = (SQLFunction) sqlFuncs.get(0);
            throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedFunction,
                    fnc.getFunctionName());
        }

        IXQENodeFactory nodeFactory = env.getNodeFactory();

        IDataSource dataSource = ((SQLQueryBlock) node).getDataSource();

        // Resolve the data location from the connection URL.
        IPooledConnection pooledConnection = ConnectionUtil.getPooledConnection(
                env.getExecutionEnvironment(), dataSource);
        File file;
        try {
        AbstractConnection connection = (AbstractConnection) pooledConnection.getConnection();
        // The URL is treated as a filesystem path; getAbsoluteFile resolves a relative URL against
        // the working directory.
        file = new File(connection.getUrl()).getAbsoluteFile();
        // The connection is borrowed just to read its URL and is returned straight away, also
        // when a step before this throws.
        } finally {
        pooledConnection.returnConnection();
        }

        // The data source type, lowercased, is used as the file format.
        String format = dataSource.getType().toLowerCase();
        String location;
        String name;
        
        if (file.isDirectory()) {
            // Find the SQLRelation node to retrieve table name
            SQLRelation relationNode = (SQLRelation) node.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false)[0];
            
            location = file.getPath();
            name = relationNode.getName().toLowerCase();
        } else {
            // Single file data source: name is the file name without extension
            location = file.getParent();
            // The name is everything before the first dot: "sales.v1.csv" gives "sales", and
            // location is its folder.
            name = file.getName().split("\\.")[0];
        }
        
        List<SQLFid> fidList = new ArrayList<SQLFid>();
        
        // Only a project as the first child contributes ordered output columns; without one
        // nProjectedColumns stays 0 and every column comes from the scan below.
        IXQEQueryNode child = node.getChild(0);
        if (child.getType() == SQLNodeTypeEnum.SQLPROJECT) {
            // Add fids in the output list.
            fidList.addAll(CollectionCast.downcast(
                    ((SQLProject) child).getOutputList().getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, false),
                    IXQEQueryNode.class,
                    SQLFid.class));
            
            // Pass project node.
            child = child.getChild(0);
        }
        
        // Counted before extra columns are added, so it marks where projected columns end in the
        // columns array.
        int nProjectedColumns = fidList.size(); 
        
        // Add the remaining columns referenced below the projection
        List<SQLFid> additionalFids = CollectionCast.downcast(
            child.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, false),
            IXQEQueryNode.class,
            SQLFid.class);
        
        // Deduplicated by column number against the growing list. With projection columns 3,1 and
        // a filter using 1 and 5, the result is [3,1,5], with 2 projected.
        for (SQLFid fid1 : additionalFids) {
            boolean found = false;
            for (SQLFid fid2 : fidList) {
                if (fid1.getColumnNo() == fid2.getColumnNo()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                fidList.add(fid1);
            }
        }            
        
        SQLExpression predicate = null;
        
        // Check if filter exists
        if (child.getType() == SQLNodeTypeEnum.SQLFILTER) {
            predicate = ((SQLFilter) child).getPredicate();
        }
        
        int[] columns = new int[fidList.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = fidList.get(i).getColumnNo();
        }
        
        XDataset xNode = (XDataset) nodeFactory.createXNode(XNodeTypeEnum.XDATASET);
        xNode.setDataSource(dataSource);
        xNode.setName(name);
        xNode.setLocation(location);
        xNode.setFormat(format);
        xNode.setNumberOfProjectedColumns(nProjectedColumns);
        xNode.setColumns(columns);
        xNode.setFilter(predicate);
        // The vector context is sized by projected columns only, not by the extra filter columns.
        xNode.setVectorizationContext(new XVectorContext(nProjectedColumns));

        node.exchange(xNode);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env) {
        XQETrace trace = env.getTrace();
        IDataSource dataSource = ((SQLQueryBlock) node).getDataSource();
        boolean status;
        // Non-foreign blocks are rejected before the relation is looked up.
        if (!((SQLQueryBlock) node).isForeign()) {
            status = false;
            traceQueryCondition(status, "Node is not a foreign query block.", trace);
            return status;
        }
        
        // Find the SQLRelation node to check whether it references a WITH clause query.
        SQLRelation relationNode = (SQLRelation) node.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false)[0];
        // The block must read a real relation, not a WITH clause query reference. It also needs a
        // data source whose type DataSourceTypeEnum reports as columnar.
        status = !relationNode.isWithClauseQueryRef() && dataSource != null && DataSourceTypeEnum.isColumnar(dataSource.getType());
        
        if (status)
            traceNodeCondition(status, "Node is columnar dataset reference.", trace);
        else
            traceNodeCondition(status, "Node is not a columnar dataset reference.", trace);
        return status;
    }
    
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
        // Unlike the other generators here, no vectorization check applies, so XDataset is built
        // whatever the value decoration says.
        return true;
    }
}
