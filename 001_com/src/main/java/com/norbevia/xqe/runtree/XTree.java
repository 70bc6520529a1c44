/*
 * Root of the runtime tree, which delegates execution and its elapsed and CPU times to its single
 * child 0. For a dataset it wraps the child's hybrid result in an RSAPIResultSet. During capture
 * it reads the context number and model path, records the model path in the request environment,
 * and opens a metadata connection if the planning environment has none. hasDQPostProcessing and
 * getJDBCTabularResultSet both look through any chain of value-decoration nodes to test whether
 * the first other node is an XSql. The model path is traced and persisted; open and close do
 * nothing.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIResultSet;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Represents the root node of the runtime tree.
 */
public class XTree extends XNode implements IXRunnableTree, IXExpression
{

    private static final long serialVersionUID = 23472835723L;

    private static final String ATTRIBUTE_CONTEXTNO = "contextNo";

    private static final String ATTRIBUTE_MODELPATH = "modelPath";

    private String modelPath;

    public XTree()
    {
    }

    /**
     * Nothing to prepare at the root; the child does the work when execute is called.
     */
    @Override
    public void open(XDataContext context, IRowsetInfo rowsetInfo)
    {

    }

    @Override
    protected IValue executeImpl(XDataContext context)
    {
        return ((IExecutable) getChild(0)).execute(context);
    }

    @Override
    public void close(XDataContext context)
    {

    }

    /**
     * Given XTree → XVALUEDECORATION → XVALUEDECORATION → XSql, the loop reaches the XSql and
     * returns false; any other first non-decoration node returns true.
     */
    @Override
    public boolean hasDQPostProcessing()
    {
        // skip concats
        IXQEQueryNode child = getChild(0);
        while (child.getType() == XNodeTypeEnum.XVALUEDECORATION)
        {
            child = child.getChild(0);
        }
        return child.getType() != XNodeTypeEnum.XSQL;
    }

    @Override
    public IValue getJDBCTabularResultSet(XDataContext context)
    {
        // skip concats
        IXQEQueryNode child = getChild(0);
        while (child.getType() == XNodeTypeEnum.XVALUEDECORATION)
        {
            child = child.getChild(0);
        }

        // Only an XSql child can supply a JDBC result set; for any other node the caller receives
        // null.
        if (child.getType() == XNodeTypeEnum.XSQL)
        {
            return ((XSql) child).getJDBCTabularResultSet(context);
        }

        return null;
    }

    /**
     * setCurrentCubeName reports whether this call set the cube name, so the finally block removes
     * it only in that case and always runs, even when execution throws.
     */
    @Override
    public RSAPIResultSet execute(XDataContext context, RSAPIDataset dataset) throws XQERuntimeException
    {
        RSAPIResultSet result = null;
        boolean needToRemoveCubeName = false;
        try
        { 
            needToRemoveCubeName = ROLAPContext.setCurrentCubeName( this.getPlanningEnvironment() );
            IHybridResultSet hResult = (IHybridResultSet) execute(context);
            // A null child result gives a null RSAPIResultSet rather than an empty one.
            if (hResult != null)
            {
                result = new RSAPIResultSet(dataset, context, hResult);
            }
            return result;
        }
        finally
        {
            ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
        }
    }

    /**
     * Get the context number for this tree, as read from the contextNo attribute in
     * {@link #capture(PlanningEnvironment, Element)}.
     * 
     * @return The context number for this tree.
     */
    @Override
    public int getContextNo()
    {
        return contextNo;
    }

    /**
     * Set the context number for this tree.
     * 
     * @param theContextNo
     *            The context number of this tree.
     */
    @Override
    public void setContextNo(int theContextNo)
    {
        this.contextNo = theContextNo;
    }

    /**
     * Get the model path for this tree, if there is one.
     * 
     * @return Returns the modelPath.
     */
    public String getModelPath()
    {
        return modelPath;
    }

    /**
     * Set the model path for this tree.
     * 
     * @param theModelPath
     *            The modelPath to set.
     */
    public void setModelPath(String theModelPath)
    {
        this.modelPath = theModelPath;
    }

    @Override
    public int getType()
    {
        return XNodeTypeEnum.XTREE;
    }

    @Override
    public IDataType getDataType()
    {
        return DataTypeFactory.getMultisetType();
    }

    @Override
    public IDataType getDataType(IRowsetInfo rowsetInfo, int index)
    {
        // The index is ignored; every position has a multiset of the rowset's data type.
        return DataTypeFactory.getMultisetType(rowsetInfo.getDataType());
    }

    @Override
    public String getName(IRowsetInfo rowsetInfo, int index)
    {
        // Index 3 gives the name "Multiset3".
        return "Multiset" + index;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        // The model path is traced even when it is null.
        trace.attribute(ATTRIBUTE_MODELPATH, modelPath);

        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // The context number is optional; a non-numeric value throws NumberFormatException.
        Attribute contextNo = inputNode.attribute(ATTRIBUTE_CONTEXTNO);
        if (contextNo != null)
        {
            setContextNo(Integer.valueOf(contextNo.getValue()));
        }
        // attributeValue returns null when the attribute is absent, so a null model path is still
        // passed to the request environment.
        modelPath = inputNode.attributeValue(ATTRIBUTE_MODELPATH);

        // connect to the metadata model, if necessary
        env.getRequestEnvironment().setModelPath(modelPath);
        // An existing metadata connection is kept, and no connection is opened without a model
        // path.
        if (env.getMetadataConnection() == null && modelPath != null)
        {
            env.setMetdataConnection(MetadataService.getInstance().getConnection(
                "MFW4J", modelPath, env.getExecutionEnvironment(), true));
        }

        super.capture(env, inputNode);
    }

    @Override
    public long getTotalElapsedTime()
    {
        return ((XNode) getChild(0)).getTotalElapsedTime();
    }

    @Override
    public long getOwnElapsedTime()
    {
        // The root spends no time of its own; all elapsed and CPU time is reported through child
        // 0.
        return 0;
    }

    @Override
    public long getTotalCPUTime()
    {
        return ((XNode) getChild(0)).getTotalCPUTime();
    }

    @Override
    public long getOwnCPUTime()
    {
        return 0;
    }

    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx)
    {
        super.persistAttributeProperties(ctx);
        // Unlike the sampling settings of other nodes, the model path is written unconditionally,
        // including when it is null.
        ctx.property(ATTRIBUTE_MODELPATH, modelPath);
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode)
    {
        // Only the model path is handled here; every other attribute is restored by the
        // superclass.
        String attname = att.getName();
        if (attname.equals(ATTRIBUTE_MODELPATH))
        {
            Object val;
            val = ctx.attributeValue(att);
            modelPath = (String) val;
        }
        else
        {
            super.restoreAttributeProperty(ctx, att, inputNode);
        }
    }

}
