package com.norbevia.xqe.transformation.ma;

import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWInfoObject;
import com.norbevia.mfw4j.framework.MFWModel;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.ma.MAQuery;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * This transform is for building collection tree before execution
 *
 * The step will look up the parents of the currently processing MACollection in the MFW model
 * and compare them with the sibling MACollections. If a sibling is one of its parents, 
 * the collection is moved under that sibling. 
 * At the same time, reset the MACollection parent name value if found.  
 */
public class BuildMACollectionTree extends Transformation
{
	/**
	 * Constructor for BuildMACollectionTree. 
	 */
	public BuildMACollectionTree() 
	{
		mName = "Build collection tree.";
		mPassNumbers = new int[] { 0 };
		mTypes = new int[] { MANodeTypeEnum.MA_COLLECTION };
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();

		MetadataConnection connection = environment.getMetadataConnection();
		if (null == connection)
		{
			traceNodeCondition(false, "The MA datasource has not been bound.", trace);
			return false;
		}
		
		int parentNodeType = node.getParent().getType();
		// Only collections directly under a query are processed; once moved under another
		// collection they fail this check, so the move happens once.
		if (parentNodeType == MANodeTypeEnum.MA_COLLECTION) 
		{
			traceNodeCondition(false, "The MA collection is already in the collection tree.", trace);
			return false;
		}
		
		// the initial Collection 
		MACollection	collection = (MACollection) node;
		String parentName = collection.getParentName();
		// An empty parent name marks a root collection; apply writes "" when no parent sibling is
		// found, so such collections are not processed again.
		if (parentName != null && parentName.equals(""))
		{
			traceNodeCondition(false, "The MA collection is a root collection node.", trace);
			return false;
		}
		if (collection.getName().equals("namespace"))
		{
			traceNodeCondition(false, "The MA collection is a namespace node.", trace);
			return false;
		}
		
		short resourceId = MFWModelRes.getInstance().getResourceID(collection.getName());

		// -1 means the collection name has no resource in the MFW model, so no parents can be
		// looked up.
		if ( -1 == resourceId )
		{
			traceNodeCondition(false, "The MA collection does not have a resource ID.", trace);
			return false;
		}
		traceNodeCondition(true, "The MA collection is set to the collection tree.", trace);
		return true;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		MACollection	self = (MACollection) node;
		
		short resourceId = MFWModelRes.getInstance().getResourceID( self.getName());
		
		MFWModel mfwModel = MFWModel.getInstance();
		
		MFWInfo	resourceInfo = mfwModel.findInfoByRID(resourceId);
		MFWInfoObject[]	modelParents = resourceInfo.getParents();
		
		
		MAQuery	maQuery = (MAQuery) node.getParent();
		
		List<MACollection>	siblings	= maQuery.getCollectionList();

		String	parentName = new String("");
		boolean	bCopyNode = false;
			
		// is the parent in the sibling list?		
		for (MFWInfoObject	modelParent : modelParents)
		{
			String	modelParentName = modelParent.getName();
			
			for (MACollection	sibling : siblings)
			{
				// bCopyNode limits the move to the first matching parent sibling, taking model
				// parent order first, then sibling order.
				if ( !bCopyNode && sibling .getName().equals(modelParentName) && self != sibling )
				{
					// skip if the sibling is already a descendant of this collection
					MACollection ancestor = sibling .getParentCollection();
					
					boolean bSkip = false;
					
					// Moving under a sibling that is already a descendant would make a cycle in
					// the collection tree.
					while (ancestor != null )
					{
						if ( self == ancestor )
						{
							bSkip = true;
						}
						ancestor = ancestor.getParentCollection();
					}
					if ( !bSkip )
					{
						self.move(sibling);
						parentName = modelParentName;
						bCopyNode = true;
					}
				}
			}
		}
		// Set even when no parent was found; the empty name then marks the collection as a root.
		self.setParentName(parentName);
	}
}
