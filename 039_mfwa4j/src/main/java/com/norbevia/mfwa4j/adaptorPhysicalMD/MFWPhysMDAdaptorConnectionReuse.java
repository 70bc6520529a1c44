package com.norbevia.mfwa4j.adaptorPhysicalMD;

import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.CheckString;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.MFWPhysMDLog;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.StringUtils;

/**
 * Reuse info for a physical metadata load. It records the model source, package identifier and
 * timestamp, and the link parent node that decide whether a cache can be shared.
 */
public final class MFWPhysMDAdaptorConnectionReuse extends MFWConnectionReuseInfo {
	private MFWPhysMDLog mLogEvent = MFWPhysMDLog.getInstance();

	private enum eModelSource {
		/**
		 * Pseudo-source of cache that was not loaded with/for an actual source yet.
		 */
		Unknown,
		
		/**
		 * The source info was extracted from Framework Manager model in Content Manager.
		 */
		ContentManager,
		
		/**
		 * The source info was extracted from the Framework Manager model filesystem file.
		 */
		Filesystem
	}
	
	/**
	 * Source of the physical metadata Cache that this reuse info is associated with
	 */
	private eModelSource mFmModelSource = eModelSource.Unknown;
	
	private String mFmModelPackageIdentifier = null;
	private String mFmModelTimeStamp = null;
	private String mFmModelPath = null;

	/**
	 * Parent node of the link to this physical metadata.
	 * Used to compare loads that reference the same physical metadata from different parents.
	 */
	private MFWNodeObject mLinkNodeParent = null;
	
	MFWPhysMDAdaptorConnectionReuse(MFWRequestContextUser aContext, MFWMetadataSource aMetadataSrc, MFWNodeObject aLinkParent) {
		super(aMetadataSrc);
		
		MFWException.ASSERT(aLinkParent!=null, "Expecting a valid link parent node when creating reuse info for physical metadata");
		mLinkNodeParent = aLinkParent;
		
		MFWException.ASSERT("modelPhysical".equals(aMetadataSrc.getType()), "Invalid physical metadata source for connection reuse info");

		//...get the fm model's content manager path
		//..always get the cmSearchPath first, then modelFilePath
		mFmModelPath  = (String) aMetadataSrc.getConnectionItem("cmSearchPath");
		// Content Manager is preferred. The file path is used only when no cmSearchPath is set,
		// and the source kind is recorded so that later up-to-date checks know which rule applies.
		mFmModelSource = eModelSource.ContentManager;
		if (!CheckString.exists(mFmModelPath)) {
			mFmModelPath  = (String) aMetadataSrc.getConnectionItem("modelFilePath");
			mFmModelSource = eModelSource.Filesystem;
		}
		// If neither connection item is present the path is null and construction fails here
		// rather than later during comparison.
		MFWException.ASSERT(mFmModelPath != null, "The published model must have a path where it is stored");

		//...setup the unique factors that will be compared for on/off cache compatibility
		String sFmModelPMCPath = aLinkParent.getCluster().getConnection().getReuseInfo().getPersistentClusterFilePath();
		MFWException.ASSERT(sFmModelPMCPath!=null, "Expecting a valid persistent cluster file path for parent of the physical metadata cluster");

        //...split the PMC path (packageIdentifier/timestamp.pmc) into its parts and store 
        //...the parts that make up the persistence directory if its contents are reusable as cache:
        //...these factors are used to judge cache reusability, then transformed back into a persistence directory path...
        //.(1). fm model package's identifier should match
        //.(2). fm model package modification timestamp should match (same version loaded)
		int lastSlash = sFmModelPMCPath.lastIndexOf('/');
		// For a PMC path such as "pkgA/20200101.pmc", the identifier becomes "pkgA" and the
		// timestamp becomes "20200101". If no '/' exists, lastIndexOf returns -1 and substring(0,
		// -1) throws. A missing ".pmc" makes indexOf return -1 and also throws.
		mFmModelPackageIdentifier = sFmModelPMCPath.substring(0, lastSlash);
		mFmModelTimeStamp = sFmModelPMCPath.substring(lastSlash+1, sFmModelPMCPath.indexOf(".pmc"));
		MFWException.ASSERT(mFmModelPackageIdentifier!=null && mFmModelTimeStamp!=null, 
				"Unable to extract reuse factors for physical metadata connection from PMC path:", sFmModelPMCPath);
	}
	
	@Override
	public void destroy() {
		// Only the reference is cleared. After destroy, isReusableFor returns false for this
		// instance because the parent is null.
		mLinkNodeParent=null;	//..don't destroy as it wasn't created/owned by this wrapper (reference only)
		mFmModelSource = eModelSource.Unknown;
		super.destroy();
	}
	
	/**
	 * Answers to whether two cache connection infos represent compatible cache contents
	 * that can be reused interchangeably.  
	 * The FM model metadata cache is considered compatible
	 * for reuse if <u><b>both</b></u>:<br>
	 * <ul>
	 * 	<li>Just the location of the Framework Manager Model tree package matches (ignoring timestamp and the packages contents)</li>
	 *  <li>
	 *  	The parent of the FM Model metadata cluster Links from/to the FM model matches.
	 *  </li>
	 * </ul>
	 */
	protected boolean isReusableFor(MFWConnectionReuseInfo targetReuseInfo) {
	    mLogEvent.logStart();
	    
	    mLogEvent.log("Can cache be reused?");
	    mLogEvent.log("ReuseInfo cache  hashCode=%d", this.hashCode());
	    mLogEvent.log("ReuseInfo target hashCode=%d", targetReuseInfo.hashCode());
	    mLogEvent.log("Cache's  fm metadata source:  %s", mFmModelPath);
	    
	    // The target is asked for the same kind of connection item that this cache came from. The
	    // result is used only for logging, not for the match decision.
	    String sConnectionItem = (mFmModelSource == eModelSource.ContentManager? "cmSearchPath" : "modelFilePath");
	    sConnectionItem = (String) targetReuseInfo.getMetadataSource().getConnectionItem(sConnectionItem);
	    mLogEvent.log("Target's fm metadata source:  %s", StringUtils.null2NA(sConnectionItem));
	    
	    // The cast assumes the target is also physical metadata reuse info. Any other type throws
	    // ClassCastException.
	    MFWPhysMDAdaptorConnectionReuse thatReuseInfo = (MFWPhysMDAdaptorConnectionReuse) targetReuseInfo;
	    // The timestamp is deliberately ignored here. Staleness is judged separately in
	    // isCacheUpToDate, so a republished package still counts as reusable. It may then be
	    // rejected as out of date.
	    boolean bMatch = mFmModelPackageIdentifier.equals(thatReuseInfo.mFmModelPackageIdentifier) &&
	    					(mLinkNodeParent != null && thatReuseInfo.mLinkNodeParent != null &&
	    					 mLinkNodeParent.equals(thatReuseInfo.mLinkNodeParent));
	    if (bMatch) {
	        mLogEvent.log("Cache is reusable...all reuse criteria passed.");
	    } else {
	        mLogEvent.log("Cache is not reusable...mismatched fm model sources.");
	    }
	    mLogEvent.logEnd();
	    return bMatch;
	}

	/**
	 * Returns the persistent metadata path of this cache, built from the fm model package
	 * identifier and timestamp.
	 * 
	 * @return the persistent path
	 */
	public StringBuffer getPersistentPath() {
	    //..the reuse info encapsulates all the information necessary to construct its own private metadata path.
	    //..for physical metadata, the path is split up so that certain attributes of this reuse info can
	    //..be quickly compared...the attributes simply need to be reassembled as they were kept apart
	    //..when creating this reuse info as part of connection loading
		StringBuffer path = new StringBuffer(mFmModelPackageIdentifier);
		// This reverses the split made in the constructor. For example, "pkgA" and "20200101" give
		// "pkgA/20200101_MD".
		path.append("/");
		path.append(mFmModelTimeStamp);
		path.append("_MD");
		return path;
	}
	
	/**
	 * Used to ensure that the instance is up-to-date with respect the fm model load...if the fm model load
	 * is taken from CM, then the physical metadata load could be cached beyond the point that the fm model is 
	 * re-published in CM.
	 */
	protected boolean isCacheUpToDate(MFWRequestContextUser aContext, MFWConnectionReuseInfo targetReuseInfo) {
		boolean bMatch=false;
		
	    mLogEvent.logStart();
	    mLogEvent.log("Is cache up-to-date?");
	    mLogEvent.log("ReuseInfo cache  hashCode=%d", this.hashCode());
	    
		
		//...cm model sources are up-to-date only if the timestamps of cache and target match
		if (mFmModelSource == eModelSource.ContentManager) {
		    
		    mLogEvent.log("Last FM model update date (cache):  %s", mFmModelTimeStamp);
		    
		    // Only the target's timestamp is compared, not its source kind. The cast has the same
		    // type assumption as in isReusableFor.
		    String targetTimeStamp = ((MFWPhysMDAdaptorConnectionReuse)targetReuseInfo).mFmModelTimeStamp;
		    mLogEvent.log("Last FM model update date (target):  %s", targetTimeStamp);
		    
            bMatch = mFmModelTimeStamp.equals(targetTimeStamp);
            if (bMatch) {
                mLogEvent.log("Yes...content manager model has not been updated");
            } else {
                mLogEvent.log("No...content manager model was updated");
            }
		} else {
		    mLogEvent.log("Yes...the source model does not reside in content manager");
			// Filesystem and Unknown sources are always treated as current. No timestamp check is
			// made for them.
			bMatch = true;
		}
		
		mLogEvent.logEnd();
		
		return bMatch;
	}

	public MFWNodeObject getLinkNodeParent() {
		return mLinkNodeParent;
	}
}
