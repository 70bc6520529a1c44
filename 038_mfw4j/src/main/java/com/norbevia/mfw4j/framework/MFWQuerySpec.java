package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWMessage;

import java.util.List;

import org.jaxen.JaxenHandler;
import org.jaxen.expr.Expr;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.NameStep;
import org.jaxen.expr.Step;
import org.jaxen.saxpath.SAXPathException;
import org.jaxen.saxpath.XPathReader;
import org.jaxen.saxpath.helpers.XPathReaderFactory;

/**
 * This class holds all of the query atributes specified for Object Expansion
 * operation.
 * It also wraps the details of the query path itself, holding a path in
 * XPath-compliant notation.
 *
 */
 public final class MFWQuerySpec
{
	/// *********************************************************************
	/// *	Construction and usage.
	/// *********************************************************************
	static public MFWQuerySpec create(String aQueryPath) {
	  return new MFWQuerySpec(aQueryPath);
  }


	/**
	 * Instances are made only through create. The path is not parsed until first needed.
	 */
	private MFWQuerySpec(String queryPath)
	{
		mXPathQuery = queryPath;
		mCurrentStep = null;
		mCurrentStepRID = -1;
		m_suppressLogging = false;
	}

	/**	Gets the original query string.
	 */
	public String  getXPathQuery()
	{
		return  mXPathQuery;
	}

	public void suppressActionLogging(Object player) {
	  // Logging suppression is requested by any caller except the script-player class named here,
	  // whose calls leave the flag unchanged.
	  if (!"com.norbevia.mfwa4j.testApps.MFWScriptPlayer".equals(player.getClass().getName())) {
      m_suppressLogging = true;
	  }
	}

	public boolean isSuppressActionLogging() {
	  return m_suppressLogging;
	}

	/**	expands the query to its root notation and does the query verification
	 * if necessary and throws exception upon error.
	 */
	LocationPath  getRootPath()
	{
		// Lazy parsing: an invalid path first throws here, not in create.
		if (mRootPath == null)
			parse();
		return  mRootPath;
	}

	void	setCurrentStep(NameStep aStep)
	{
		mCurrentStep = aStep;
		// getStepRID throws for a step name the resource model does not know, so the step is
		// stored but the RID is not updated.
		mCurrentStepRID = getStepRID(aStep);
	}

	/**	Used for sub-query evaluation - returns the currently analyzed step.
	 */
	public Step	getCurrentStepPattern()
	{
		ensureCurrentIsSet();
		return  mCurrentStep;
  }

	public short getCurrentStepPatternRID()
	{
		ensureCurrentIsSet();
		return  mCurrentStepRID;
	}

	/**
	 * MFWNodeLink.getLinkedNodes sets this for the length of one evaluation and resets it to null
	 * afterwards.
	 */
	public void setPrimaryQuerySpec(MFWQuerySpec  aQuery)
	{
		mMainQuerySpec = aQuery;
	}
	public MFWQuerySpec getPrimaryQuerySpec()
	{
		return mMainQuerySpec;
  }

	public void setRetrievalDepth(int depth)
	{
		mRetrievalDepth = depth;
	}
	public int getRetrievalDepth()
	{
		return mRetrievalDepth;
	}

	public void setRetrievalStartIndex(int startIdx)
	{
		mRetrievalStartIndex = startIdx;
	}
	public int getRetrievalStartIndex()
	{
		return mRetrievalStartIndex;
	}

	public void setRetrievalCount(int count)
	{
		mRetrievalCount = count;
	}
	public int getRetrievalCount()
	{
		return mRetrievalCount;
	}

	public String toString()
	{
		StringBuffer  outStr = new StringBuffer ("MFWQuerySpec: ");

		outStr.append ("\n\tRetrieval Depth: ");
		outStr.append (Integer.toString (mRetrievalDepth));
		outStr.append ("\n\tRetrieval Start Index: ");
		outStr.append (Integer.toString (mRetrievalStartIndex));
		outStr.append ("\n\tRetrieval Count: ");
		outStr.append (Integer.toString (mRetrievalCount));
		outStr.append ("\n\t");

		outStr.append (mXPathQuery);

		return (outStr.toString());
	}

	/// *********************************************************************
	/// *	Implementation.
	/// *********************************************************************
	/**	Internal to query spec method - parses the XPath query into a usable
	 *	object.
	 */
	private void  parse()
	{
		try
		{
			// Get the parsed notation of the XPath path.
			XPathReader xpathReader = XPathReaderFactory.createReader();
			JaxenHandler myHandler = new JaxenHandler();
			xpathReader.setXPathHandler(myHandler);
			xpathReader.parse(mXPathQuery);

			// Save it.
			Expr	xExpr = myHandler.getXPathExpr().getRootExpr();
			MFWException.ASSERT(xExpr instanceof LocationPath,
					"Unable tp parse XPath query:", mXPathQuery);
			mRootPath = (LocationPath)xExpr;
		}
		catch (SAXPathException pe)
		{
			// Parse errors are rethrown unchecked, with the original as the cause.
			throw new RuntimeException(pe.getMessage(), pe);
		}
	}

	private void ensureCurrentIsSet()
	{
		// See what was the latest step we've done. If we have some, that becomes our current one.
		if (mCurrentStep == null)
		{
			// Make sure we have the root path filled out.
			if (mRootPath == null)
			{
				parse();
			}
			MFWException.ASSERT(mRootPath != null,
					 "Invalid root path when trying to get current step:");

			List  steps = mRootPath.getSteps();
			// If the first step is not a NameStep, the current step stays null and the getters
			// return null and -1.
			if ((steps != null) && (steps.size() > 0) &&
				(steps.get(0) instanceof NameStep))
			{
				setCurrentStep((NameStep)steps.get(0));
			}
		}
	}

	static public short getStepRID(Step aStep)
	{
		short  outRID = -1;

		// Get the step's name.
		String  stepName = ((NameStep)aStep).getLocalName();

		// Is this the parent that we're talking about here?
		if ("*".equals(stepName) || ".".equals(stepName) || "..".equals(stepName))
		{
			// Nothing to retieve now.
			outRID = -1;
		}
		else
		{
			// We're talking children here.
			outRID = MFWModelRes.getInstance().getResourceID (stepName);
			// -1 here means the name is unknown, which is an error, unlike the wildcard case
			// above.
			if (outRID == -1)
			{
				MFWMessage msg = new MFWMessage("mfw4j",
												   "XPH_PRS_INVALID_STEP_PATTERN",
												   new String[] {((NameStep)aStep).getLocalName()});
				MFWException e = new MFWException();
				e.addMessage(msg);
				throw e;

			}
		}

		return  outRID;
	}

	/// *********************************************************************
	/// *	Implementation.
	/// *********************************************************************
	String    mXPathQuery;		// The XPath query that we parse/process.
	/**
	 * -1 marks the depth as unset. The start index and count default to 0.
	 */
	private int		mRetrievalDepth = -1;		// Initially unset.
	private int		mRetrievalStartIndex = 0;
	private int		mRetrievalCount = 0;
	private LocationPath mRootPath = null;		// Internal structure holding the root level path of the query.

	private Step   mCurrentStep;	// This is used only for path evaluation, where
										// we keep "on the side" track of the last step
										// that we've done.
	private short	   mCurrentStepRID;	// The RID of the current step (that is, if
										// the current step has as a name the RID of
										// a child, as opposed to something else).
	private boolean		m_suppressLogging;
	private MFWQuerySpec mMainQuerySpec = null;
}
