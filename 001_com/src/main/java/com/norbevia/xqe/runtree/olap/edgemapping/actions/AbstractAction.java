package com.norbevia.xqe.runtree.olap.edgemapping.actions;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPEdgeElement;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.io.StringWriter;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * The Class AbstractAction.
 */
public class AbstractAction implements IEdgeElementMappingAction {

    /** The Constant ATTRIBUTE_TARGET_UNIQUE_NAME. */
    public static final String ATTRIBUTE_TARGET_UNIQUE_NAME = "targetUniqueName";

    /** The Constant INVALID_CALL. */
    public static final String INVALID_CALL = "Invalid call";

    /** The target unique name. */
    protected String targetUniqueName = null;

    /** The owner. */
    AbstractOLAPEdgeElement owner = null;

    /**
     * Links this action to the edge element that holds it; nothing here checks for null or
     * replaces an existing owner.
     */
    public void setOwner(AbstractOLAPEdgeElement anOwner) {
        owner = anOwner;
    }

    /**
     * Base versions of capture, dump, getName, getType and validate always throw, so every
     * concrete action must override any of them that gets called.
     */
    public void capture(PlanningEnvironment penv, Element actions, int edgeOrdinal) {
        throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, INVALID_CALL);
    }

    public void dump(XQETrace trace) {
        throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, INVALID_CALL);
    }

    public String getName() {
        throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, INVALID_CALL);
    }

    public int getType() {
        throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, INVALID_CALL);
    }

    public void validate() {
        throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, INVALID_CALL);
    }

    /**
     * A negative precedence marks the base class; concrete actions return one of the
     * ActionTypeEnum precedence constants.
     */
    @Override
    public int getPrecedence() {
        return -1;
    }

    /**
     * Dump to string.
     * 
     * @return the string
     */
    public String dumpToString() {
        // Builds a throwaway trace that captures every level with single-space indents and writes
        // into a string, so dump output can be compared as text.
        XQETrace trace = new XQETrace();

        trace.setNodeIDGenerator(null);

        trace.setTraceLevelAll();

        trace.setIndentString(" ");

        StringWriter traceStream = new StringWriter();

        trace.addStream(traceStream);

        dump(trace);

        return traceStream.toString();
    }

    /**
     * Copy.
     * 
     * @param edgeElementFactory
     *            the edge element factory
     * @return the i edge element mapping action
     */
    public IEdgeElementMappingAction copy(EdgeElementFactory edgeElementFactory) {
        // copy starts by validating, so an action that cannot validate is never copied; the base
        // validate always throws.
        validate();
        AbstractAction newAction;

        ActionFactory actionFactory = edgeElementFactory.getActionFactory();

        // The copy is a fresh instance of the same type with default state; targetUniqueName and
        // owner are not carried over, so subclasses must copy their own fields.
        newAction = (AbstractAction) actionFactory.createActionByType(getType());

        return newAction;
    }

    /**
     * Defaults to copy; subclasses with state that copy skips override this.
     */
    public IEdgeElementMappingAction exactCopy(EdgeElementFactory edgeElementFactory) {
        return copy(edgeElementFactory);
    }

    /**
     * Gets the target unique name.
     * 
     * @return the targetUniqueName
     */
    public String getTargetUniqueName() {
        return targetUniqueName;
    }

    /**
     * Sets the target unique name.
     * 
     * @param aUniqueName
     *            the targetUniqueName to set
     */
    public void setTargetUniqueName(String aUniqueName) {
        targetUniqueName = aUniqueName;
    }

    @Override
    public void reset() {
    }

    /**
     * A TreeMap keeps keys sorted, so the checksum input does not depend on insertion order. A
     * null target name is left out rather than stored as a value.
     */
    public SortedMap<String, String> getCheckSumPropertiesMap() {
        SortedMap<String, String> propertiesMap = new TreeMap<String, String>();

        if (getTargetUniqueName() != null) {
            propertiesMap.put(ATTRIBUTE_TARGET_UNIQUE_NAME, getTargetUniqueName());
        }

        return propertiesMap;
    }

    /**
     * Persist to xqpf.
     * 
     * @param ctx
     *            the ctx
     */
    public void persist(XQEPersistContext ctx, String optionalName) {
        // beginElement returns false when nothing should be written, such as an object already
        // persisted, so the properties are written only inside a new element.
        if (ctx.beginElement(this, optionalName, -1)) {
            persistAttributeProperties(ctx);
            persistElementProperties(ctx);
            ctx.endElement();
        }
    }

    /**
     * Persist attribute properties.
     * 
     * @param ctx
     *            the ctx
     */
    public void persistAttributeProperties(XQEPersistContext ctx) {
        ctx.property(ATTRIBUTE_TARGET_UNIQUE_NAME, targetUniqueName);
    }

    /**
     * Persist element properties.
     * 
     * @param ctx
     *            the ctx
     */
    public void persistElementProperties(XQEPersistContext ctx) {
    }

    /**
     * Restore from xqpf.
     * 
     * @param ctx
     *            the ctx
     * @param node
     *            the node
     */
    @Override
    public void restore(XQERestoreContext ctx, Element node) {
        // Attributes are restored before child elements, so restoreElementProperty in a subclass
        // can rely on attribute state already being set.
        restoreAttributes(ctx, node);
        restoreChildren(ctx, node);
    }

    /**
     * Restore attributes.
     * 
     * @param ctx
     *            the ctx
     * @param node
     *            the node
     */
    public void restoreAttributes(XQERestoreContext ctx, Element node) {
        //
        // Restore the attributes
        //
        int size = node.attributeCount();
        Attribute att;
        for (int i = 0; i < size; i++) {
            att = node.attribute(i);
            restoreAttributeProperty(ctx, att, node);
        }
    }

    /**
     * Restore attribute property.
     * 
     * @param ctx
     *            the ctx
     * @param att
     *            the att
     * @param node
     *            the node
     */
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node) {
        String attName = att.getName();

        // Attribute names other than targetUniqueName are ignored here; subclasses override this
        // method to handle their own.
        if (attName.equals(ATTRIBUTE_TARGET_UNIQUE_NAME)) {
            Object val = ctx.attributeValue(att);
            targetUniqueName = (String) val;
        }
    }

    /**
     * Restore children.
     * 
     * @param ctx
     *            the ctx
     * @param node
     *            the node
     */
    protected void restoreChildren(XQERestoreContext ctx, Element node) {
        List<Element> childList = node.elements();
        int nChildren = childList.size();
        Element child;
        for (int i = 0; i < nChildren; i++) {
            child = childList.get(i);

            // Only children with a non-empty namespace URI are passed on; children without a
            // namespace are skipped.
            if (!child.getNamespace().getURI().isEmpty()) {
                restoreElementProperty(ctx, child, node);
            }
        }
    }

    /**
     * Restore element property.
     * 
     * @param ctx
     *            the ctx
     * @param node
     *            the node
     * @param inputNode
     *            the input node
     */
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
    }

}
