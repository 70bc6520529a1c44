/*
 * Builds the root of a metadata request tree. capture copies the element's attributes into
 * properties. It then turns each Metadata, Functions, Actions or MUN child element into a query
 * node made by the planning environment's node factory, and has that node capture its own element.
 * hasMemberQueries later asks each of these child queries whether it requests members. The model
 * path and metadata connection are values held only for callers to set and read.
 */
package com.norbevia.xqe.ast.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * This class represents the root node of a Metadata request XML.
 * 
 */

public class MARequest extends MAQuery {

    private String mMetadata = "Metadata";
    private String mFunctions = "Functions";
    private String mActions = "Actions";
    private String mMUN = "MUN";
    private static String INTENT = "intent";
    private static String MUN_VALIDATION = "mun-validation";

    private String modelPath;

    private MetadataConnection metadataConnection = null;

    /**
     * Get the type of this node
     * 
     * @return node type
     */

    @Override
    public int getType() {
        return MANodeTypeEnum.MA_REQUEST;
    }

    /**
     * Build the subtree for this element.
     * 
     * @param env
     *            metadata plan environment being used
     * @param inputNode
     *            rooted at the searchObjects
     * 
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {

        XQENodeFactory factory = env.getNodeFactory();
        addToIndex();

        int size = inputNode.attributeCount();
        for (int i = 0; i < size; i++) {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            setPropertyValue(attname, att.getValue());
        }

        List<Element> children = inputNode.elements();
        for (Element child : children) {
            MAQueryNode node = null;
            String childName = child.getName();

            // Only these four element names create a child node; any other child element is
            // skipped without error.
            if (childName.equals(mMetadata) || childName.equals(mFunctions) || 
                childName.equals(mActions) || childName.equals(mMUN)) {
                
                if (childName.equals(mMetadata)) {
                    //check for mun-validator
                    Attribute intentAttr = child.attribute(INTENT);
                    // Only an intent attribute equal to "mun-validation" selects the MUN
                    // validation query; a missing attribute or any other value gives an ordinary
                    // metadata query.
                    if ((intentAttr != null) && MUN_VALIDATION.equals(intentAttr.getStringValue())) {
                        node = (MAQueryNode) factory.createNode(MANodeTypeEnum.MA_MUN_VALIDATION_QUERY);
                    }
                    else {
                    node = (MAQueryNode) factory.createNode(MANodeTypeEnum.MA_METADATA_QUERY);
                    }
                }
                else if (childName.equals(mFunctions)) {
                    node = (MAQueryNode) factory.createNode(MANodeTypeEnum.MA_FUNCTIONS_QUERY);
                }
                else if (childName.equals(mActions)) {
                    node = (MAQueryNode) factory.createNode(MANodeTypeEnum.MA_ACTIONS_QUERY);
                }
                else if (childName.equals(mMUN)) {
                    node = (MAQueryNode) factory.createNode(MANodeTypeEnum.MA_MUN_QUERY);
                }
                
                // Children are added in the order their elements appear in the input, and
                // hasMemberQueries walks them in that order.
                addChild(node);
                if (node != null) {
                    node.capture(env, child);
                }
            }
        }
    }

    
    /**
     * Determine if the current query tree has any members queries
     * 
     * @return true if there is one or more member queries found, I not, false
     */
    public boolean hasMemberQueries() {
        IXQEQueryNode[] queries = getChildren();
        
        for (IXQEQueryNode query : queries) {
            // Stops at the first child whose isMemberQuery returns true. The MAQuery version is
            // true when a child is a RootMembers hint, or when a collection child has a descendant
            // collection named member.
            if  (((MAQuery)query).isMemberQuery()) {
                return true;
            }
        }
        
        return false;
    }
    
    
    /**
     * This private field is separate from the one in MAQuery, so both get and set are overridden
     * to keep the connection in MARequest's own field.
     */
    @Override
    public void setMetadataConnection(MetadataConnection metadataConnection) {
        this.metadataConnection = metadataConnection;
    }

    @Override
    public MetadataConnection getMetadataConnection() {
        return metadataConnection;
    }

    public String getModelPath()  {
        return modelPath;
    }
    
    public void setModelPath(String theModelPath)  {
        modelPath = theModelPath;
    }
}
