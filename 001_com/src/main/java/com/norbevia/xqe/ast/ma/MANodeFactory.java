package com.norbevia.xqe.ast.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MAConstraint;
import com.norbevia.xqe.ast.maExp.MAFDSConstraint;
import com.norbevia.xqe.ast.maExp.MAGlobalProperty;
import com.norbevia.xqe.ast.maExp.MAInternalProperty;
import com.norbevia.xqe.ast.maExp.MAPlainProperty;
import com.norbevia.xqe.ast.maExp.MAProperty;
import com.norbevia.xqe.ast.maExp.MAQueryHint;
import com.norbevia.xqe.ast.maExp.MAStartAt;

/**
 * Class used to manage and create MA specific IXQEQueryNode instances.
 */
public class MANodeFactory extends XQENodeFactory
{
	public MANodeFactory()
	{
		super();
	}

	/**
	 * Maps a type ID to a new MA node; unknown IDs, including MA_TNODE_RESTRICTION and MA_QUERY,
	 * yield null.
	 */
	protected IXQEQueryNode componentCreateNode(int type)
	{
		IXQEQueryNode xNode = null;
		
		switch (type)
		{
			case MANodeTypeEnum.MA_REQUEST:
				xNode = new MARequest();
				break;
			case MANodeTypeEnum.MA_METADATA_QUERY:
				xNode = new MAMetadataQuery();
				break;
			case MANodeTypeEnum.MA_FUNCTIONS_QUERY:
				xNode = new MAFunctionsQuery();
				break;
			case MANodeTypeEnum.MA_ACTIONS_QUERY:
				xNode = new MAActionsQuery();
				break;
			case MANodeTypeEnum.MA_BLOCK_CONSTRAINT:
				xNode = new MABlockConstraint();
				break;
			case MANodeTypeEnum.MA_COLLECTION:        
				xNode = new MACollection();
				break;
			case MANodeTypeEnum.MA_PROPERTY:
				xNode = new MAProperty();
				break;
			case MANodeTypeEnum.MA_CONSTRAINT:
				xNode = new MAConstraint();
				break;
			case MANodeTypeEnum.MA_FDS_CONSTRAINT:
				xNode = new MAFDSConstraint();
				break;
			case MANodeTypeEnum.MA_QUERY_HINT:
				xNode = new MAQueryHint();
				break;
			case MANodeTypeEnum.MA_PLAIN_PROPERTY:
				xNode = new MAPlainProperty();
				break;
			case MANodeTypeEnum.MA_INTERNAL_PROPERTY:
				xNode = new MAInternalProperty();
				break;
			case MANodeTypeEnum.MA_GLOBAL_PROPERTY:
				xNode = new MAGlobalProperty();
				break;
			case MANodeTypeEnum.MA_START_AT:
				xNode = new MAStartAt();
				break;
			case MANodeTypeEnum.MA_MUN_QUERY:
				xNode = new MAMunQuery();
				break;
			case MANodeTypeEnum.MA_MUN_VALIDATION_QUERY:
				xNode = new MAMunValidationQuery();
				break;
			default:
				break;		
		}

		return xNode;
	}
	
    /**
     * Returns the lowest type ID number for a query node in the derived
     * instance.
     * 
     * @return The int for the lowest type ID for a node.
     */
    public int getLowNodeID()
    {
        return MANodeTypeEnum.MA_NODE_START;
    }

    /**
     * Returns the highest type ID number for a query node in the derived
     * instance.
     * 
     * @return The int for the highest type ID for a node.
     */
    public int getHighNodeID()
    {
        // Upper bound of the MA node ID range, well above the last type constant (MA_NODE_START +
        // 19 = 1101030), so the range reserves room for more types.
        return 1201011;
    }
    
    /**
     * @see com.norbevia.xqe.ast.XQENodeFactory#createNodeByName
     */
    public IXQEQueryNode createNodeByName(String name) 
    {
    	IXQEQueryNode xNode = null;
        
        // Names not in the type map, or types the factory does not build, yield null without using
        // up a node ID.
        Integer type = MANodeTypeEnum.getTypeByName(name);
        if (type != null) {
            xNode = componentCreateNode(type.intValue());
            if (xNode != null) {
                // Each created node gets the next generated ID, the factory's planning environment
                // and its recorded type.
                xNode.setNodeId(mIdGenerator.getNextID());
                xNode.setPlanningEnvironment(this.environment);
                xNode.saveNodeType(xNode.getType());
            }            
        } 
        return xNode;
    }
}
