package com.norbevia.xqe.ast.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.rsapi.RSAPIDataset;

/**
 * @exclude This class provides the implementation to create nodes for
 *            the RSAPI Query AST.
 */
public final class RSAPINodeFactory extends XQENodeFactory {

    /**
     * {@inheritDoc}
     * 
     * @see com.norbevia.xqe.ast.XQENodeFactory#componentCreateNode(int)
     */
    @Override
    public IXQEQueryNode componentCreateNode(int type) {

        // Only DATASET is built here; its ID 401005 lies inside the range 401004..501004 reported
        // below.
        switch (type) {
        case RSAPINodeTypeEnum.DATASET:
            return new RSAPIDataset();

        // Returning null tells createNodeByName to skip ID assignment and environment setup.
        default:
            // Either a generic query node or a type
            // that is being handled by the factory
            // before this routine is called.
            return null;
        }

    }

    /**
     * {@inheritDoc}
     * 
     * @see com.norbevia.xqe.ast.XQENodeFactory#getLowNodeID()
     */
    @Override
    public int getLowNodeID() {
        // Return the first ID of the nodes of this factory
        return 401004;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.norbevia.xqe.ast.XQENodeFactory#getHighNodeID()
     */
    @Override
    public int getHighNodeID() {
        // Return the last ID of the nodes of this factory
        return 501004;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.norbevia.xqe.ast.XQENodeFactory#createNodeByName(java.lang.String)
     */
    @Override
    public IXQEQueryNode createNodeByName(String name) {
        // Stays null when the name is unknown or the type has no node class here.
        IXQEQueryNode xNode = null;
        Integer type = RSAPINodeTypeEnum.getTypeByName(name);

        if (type != null) {
            xNode = componentCreateNode(type.intValue());
            if (xNode != null) {
                // The ID is drawn from the shared generator only after a node exists, so unknown
                // names consume no IDs.
                xNode.setNodeId(mIdGenerator.getNextID());
                xNode.setPlanningEnvironment(environment);

                // Tell the node to serialize parser properties
                xNode.saveNodeType(xNode.getType());
            }
        }
        // Null for an unregistered name, including a null name.
        return xNode;
    }
}
