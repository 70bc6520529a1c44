package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.utilities.MFWConfiguration;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.List;

/** 	This class represents a link node in the Model Framework (a node that is a
 *	Described (as opposed to a Defined) object.
 *
 */
public abstract class MFWNodeLink extends MFWNode
{
	private static final String TAG_NOLWM_CLUSTER = "noLWMCluster";

	/// *********************************************************************
	/// Construction and usage.
	/// *********************************************************************

	/** Protected constructor
	 */
	protected MFWNodeLink()
	{
	}

	/**	Gets information about this description namespace.
	 */
	public MFWInfo  getInfo()
	{
		return  MFWModel.getInstance().getLinkNodeInfo();
	}
	public abstract short  getLinkSourceID();
	public abstract short  getLinkChildRID();
	public abstract MFWQuerySpec getQuerySpec();

	/// *********************************************************************
	/// Implementation.
	/// *********************************************************************

	/** Evaluates this link's query spec against the root of the linked cluster
	 *  and adds the matching nodes to outResults.
	 */
	public void getLinkedNodes(MFWCluster sourceCluster,
				   MFWRequestContextUser aContext,
				   MFWQuerySpec aQuerySpec,
				   List<MFWNode> outResults)
	{
		// The spec is shared by every call on this link, so the primary spec set below is cleared
		// in the finally block whatever path is taken.
		MFWQuerySpec  myQuerySpec = getQuerySpec();

		try
		{
			// Checked inside the try so a null spec still reaches the finally block, which then
			// fails on the null spec itself.
			MFWException.ASSERT(myQuerySpec != null, "A valid query spec object is expected for link nodes");
			if (aQuerySpec != null)
			{
				myQuerySpec.setPrimaryQuerySpec(aQuerySpec);
			}

			short  idLinkSrc = getLinkSourceID();

			// If this a link to a cube in the namespace, and we are not using
			// LWM, we need to return an empty result set.
			if ((aContext.getConnectionSpec() != null) && (TAG_NOLWM_CLUSTER.equals (aContext.getConnectionSpec().getName())))
			{
				MFWNodeObject aLinkCont = sourceCluster.getLinkManager().getLinkContainer(idLinkSrc);
				if ((aLinkCont.getNameRID() == MFWModelRes.getInstance().RID_namespace) &&
					(aLinkCont.getBooleanPropertyValue(MFWModelRes.getInstance().getResourceID("isCube"))))
				{
					return;
				}
			}

			// OK. Query the object referenced by the link.
			MFWCluster	aLinkedCluster = null;
			try
			{
				aLinkedCluster = sourceCluster.getLinkedCluster(aContext, idLinkSrc);
			}
			catch(RuntimeException ex) {
        // check if exception is a known error code, otherwise, throw exception
        String errorCode = ex.getMessage();
        boolean knownErrorCode = MFWConfiguration.getInstance().isKnownErrorCode(errorCode);
        if(!knownErrorCode){
          throw ex;
        }
        aLinkedCluster = null;
      }

			// A null cluster, from a known error code or from getLinkedCluster itself, leaves
			// outResults unchanged.
			if (aLinkedCluster != null)
			{
				MFWXPathEvaluator  myEvaluator = new MFWXPathEvaluator(aContext);
				myEvaluator.evaluate(aLinkedCluster.getRootNode(), myQuerySpec, outResults);
			}
		}
		finally
		{
			myQuerySpec.setPrimaryQuerySpec(null);
		}
	}

	/**	Produces a user-readable version of this object.
	 */
	public String toString()
	{
		StringBuilder  outStr = new StringBuilder ("MFWNodeLink: \n");
		outStr.append (getQuerySpec().toString());

		// Descend up the chain to get the ancestry
		outStr.append( "\n\tAncestry: ");
		boolean		bMultiple = false;
		MFWNodeObject	parent = getParentObject();

		// Walks from the nearest parent up to the root, so the output reads child-side first, for
		// example "A->B->Root".
		while (parent != null)
		{
			if (bMultiple)
				outStr.append ("->");
			else
				bMultiple = true;

			outStr.append (parent.getName());
			parent = parent.getParentObject();
		}
		// Indicate the destination info we've got
		outStr.append ("\n\tSource ID: ");
		outStr.append (Integer.toString (getLinkSourceID()));
		outStr.append ("\n");

		return (outStr.toString());
	}

	public void destroy(){
		super.destroy();
	}
}
