/*
 * Base node for the MA query tree, holding defaults a subclass can override: an empty capture, the
 * abstract type code, a null metadata query and false for member queries. The metadata connection
 * is kept in the inherited property store under a fixed key rather than in a field.
 */
package com.norbevia.xqe.ast.ma;

import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import org.dom4j.Element;

public class MAQueryNode extends XQEQueryNode {
    private static final String PROP_OBJECT_METADATA_CONNECTION = "metadataConnection";

    public MAQueryNode() {
        super();
    }

    public void capture(PlanningEnvironment env, Element inputNode) {
    }

    /**
     * Falls back to the Java class name, prefixed with "Class:", when there is no node type name,
     * so the result is never null.
     */
    public String getElementName() {
        String result = getNodeTypeName();
        if (result == null) {
            result = "Class:" + getClass().getName();
        }
        return result;
    }

    @Override
    public int getType() {
        return MANodeTypeEnum.MA_ABSTRACT_NODE;
    }

    public MetadataConnection getMetadataConnection() {
        return (MetadataConnection) getPropertyValue(PROP_OBJECT_METADATA_CONNECTION);
    }

    public void setMetadataConnection(MetadataConnection mdConnection) {
        setPropertyValue(PROP_OBJECT_METADATA_CONNECTION, mdConnection);
    }

    public boolean isMemberQuery() {
        return false;
    }

    public MAMetadataQuery getMAMetadataQuery() {
        return null;
    }

    @Override
    public int isValidPlannedQuery() {
        return getId();
    }
}
