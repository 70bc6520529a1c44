/*
 * Runs a child plan, then writes its tabular result out as a named dataset through a builder
 * chosen by storage format. The name, location and format come from the setters or from the XML
 * element read in capture, and dumpExtraInfo echoes them to the trace. At execution the child's
 * result set is produced first, a DatasetBuilder is looked up for the format, and the builder
 * consumes the rows under the stored name. The result set is always released, whether creation
 * succeeds or fails.
 */
package com.norbevia.xqe.runtree.relational.dataset;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.datasets.DatasetBuilder;
import com.norbevia.xqe.util.datasets.DatasetBuilderFactory;

import java.io.IOException;

import org.dom4j.Attribute;
import org.dom4j.Element;

@Deprecated
public class XCreateDataset extends XNode {
    private static final long serialVersionUID = 1L;
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_LOCATION = "location";
    private static final String ATTRIBUTE_FORMAT = "format";

    private String location;
    private String name;
    private String format;
    protected static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE,
        "XQE", "Exception", LogLevel.ERROR);

    /**
     * {@inheritDoc}
     */
    @Override
    protected IValue executeImpl(XDataContext context) {
        // Child 0 must be an IExecutable whose result is an ITabularResultSet, or the casts throw
        // ClassCastException. The set is obtained before the try, so only failures after this
        // point reach the finally release.
        ITabularResultSet iResultSet = (ITabularResultSet) ((IExecutable) getChild(0)).execute(context);
        // TODO need not find dataset, we should call from core.
        // Ancestor of the dataset node type
        RSAPIDataset dataset = (RSAPIDataset) getAncestorOfType(RSAPINodeTypeEnum.DATASET);

        try {
            DatasetBuilder builder = DatasetBuilderFactory.getBuilder(format, context.getEnvironment());

            // No builder for the format means an IllegalArgumentException carrying the format
            // text; the finally block still releases the result set.
            if (builder == null) {
                throw new IllegalArgumentException(format);
            }

            builder.createDataset(iResultSet, this.name);

        } catch (IOException e) {
            // Only IOException is wrapped; runtime exceptions from the builder propagate unchanged
            // after the release.
            throw new XQERuntimeException(e);
        } finally {
            iResultSet.release();
        }

        // TRUE is reached only when createDataset returned without throwing.
        return BooleanValue.TRUE;
    }

    public void setName(String tableName) {
        this.name = tableName;
    }

    public void setFormat(String storageFormat) {
        // The format is lowercased here, and a null argument throws NullPointerException.
        this.format = storageFormat.toLowerCase();
    }

    public void setLocation(String storageLocation) {
        this.location = storageLocation;
    }

    @Override
    public int getType() {
        // Relational create dataset node type
        return XNodeTypeEnum.XCREATEDATASET;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // dom4j returns null for an absent attribute, so any of these three fields may be null;
        // the format is stored as written, without the lowercasing done by setFormat.
        this.name = inputNode.attributeValue(ATTRIBUTE_NAME);
        this.location = inputNode.attributeValue(ATTRIBUTE_LOCATION);
        this.format = inputNode.attributeValue(ATTRIBUTE_FORMAT);
        super.capture(env, inputNode, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // The name is always emitted, even if null, while location and format are emitted only
        // when set.
        trace.attribute(ATTRIBUTE_NAME, this.name);

        if (this.location != null) {
            trace.attribute(ATTRIBUTE_LOCATION, location);
        }

        if (this.format != null) {
            trace.attribute(ATTRIBUTE_FORMAT, this.format);
        }
    }

    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx) {
        super.persistAttributeProperties(ctx);
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
        super.restoreAttributeProperty(ctx, att, inputNode);
    }


}
