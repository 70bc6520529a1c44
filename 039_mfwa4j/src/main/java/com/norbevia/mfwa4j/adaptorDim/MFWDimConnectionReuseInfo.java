/*
 * Builds the record that decides whether a cached dimensional connection and its persisted cache
 * can serve a request. The constructor works in a fixed order. It sets the schema-update retain
 * period and takes a CRC32 digest of the user identity. It then picks the locales and root
 * namespace ID, digests the source identity, and looks up the cube's last schema update date
 * through a shared pool entry. isReusableFor compares the source and user digests, isCacheUpToDate
 * compares the schema update dates, and getPersistentPath joins the digests and the date into a
 * cache path.
 */
package com.norbevia.mfwa4j.adaptorDim;

import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.framework.log.MFWLogDimAdaptorTraceEvent;
import com.norbevia.mfw4j.resourcePool.MFWGenericEntry;
import com.norbevia.mfw4j.resourcePool.MFWUserPool;
import com.norbevia.mfw4j.utilities.MFWConfiguration;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWStringHelper;
import com.norbevia.mfwa4j.toolBox.MFWSharedContentHelper;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.metadata.record.CubeRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class MFWDimConnectionReuseInfo extends MFWConnectionReuseInfo
{
	/**
	 * Locales that feed the source digest; the first one is used for the metadata request.
	 */
	private ArrayList<String> mLocales = null;
		
	/**
	 * Schema update date as a model string; it names part of the persistent path and decides
	 * isCacheUpToDate.
	 */
	private String mLastSchemaUpdateDate = null;
	
    private long mDigSourceIdentity;
    
    /**
     * CRC32 of mUserIdentity, compared first in isReusableFor as a quick check.
     */
    private long mDigUserIdentity;
    
    /**
     * Full digested user identity, compared byte by byte so two users whose CRC32 values collide
     * are not treated as the same.
     */
    private byte[] mUserIdentity;
    
    /**
     * Set only when a link parent is given; it then becomes part of the source digest.
     */
    private String mRootNamespaceID = null;
    
    /**
     * Retain period of the shared schema-update cache entry.
     */
    private int mCubeSchemaUpdateRetainPeriod = 30000; // in millis
    
    MFWDimConnectionReuseInfo(MFWConfiguration.MFWConfigSource aConfigSrc, MFWRequestContextUser aContext, MFWMetadataSource aMetadataSrc, MFWNodeObject aLinkParent)
    {
        super(aMetadataSrc);
        String maxRetain = aConfigSrc.getCapability("schemaUpdateRetainPeriod");
        if (maxRetain != null && maxRetain.length() > 0)
        {
            // The capability is given in seconds, so a value of "45" becomes 45000 ms; an absent
            // or empty value keeps the 30-second default.
            mCubeSchemaUpdateRetainPeriod = Integer.parseInt(maxRetain) * 1000;
        }
        
        CRC32 myCRC = new java.util.zip.CRC32();
        
        MFWLogDimAdaptorTraceEvent logEvent = new MFWLogDimAdaptorTraceEvent();
        logEvent.log(new String[]{"\n***New MFWDimConnectionReuseInfo", Integer.toString(this.hashCode())});
        
        List<String> vUserMems = MFWSharedContentHelper.getUserIdentity(aContext);
        logEvent.log(new String[]{"\t******User Membership:"});
        for(String usrMem : vUserMems)
        {
            logEvent.log(new String[]{usrMem});
        }
        
        // The CRC is still fresh here, so mDigUserIdentity is the CRC32 of the user identity bytes
        // alone.
        mUserIdentity = MFWSharedContentHelper.getDigestedUserIdentity(aContext);
        myCRC.update(mUserIdentity);
        mDigUserIdentity = myCRC.getValue();       
        logEvent.log(new String[]{ "\t******User Membership digest:", Long.toString(mDigUserIdentity)});
        
        // Without a link parent only the context's content locale is used; otherwise the parent
        // project's locales are used, and that list must not be empty because mLocales.get(0) is
        // read below.
        if (aLinkParent == null)
        {// single project, only current locale
        	mLocales = new ArrayList<String>(1);
        	mLocales.add(aContext.getContentLocale());
        }
        else
        {
            mLocales = MFWDimLocaleHelper.getProjectLocales(aLinkParent);
        }
        
        // The root namespace ID must be set before digestSourceIdentity runs, because that method
        // reads it.
        if (aLinkParent != null)
        {
            mRootNamespaceID = aLinkParent.getPropertyValue(MFWModelRes.getInstance().RID_ID);
            MFWException.ASSERT(mRootNamespaceID != null, "Expecting an ID property for parent LWM namespace");
        }
        
        // Reset so the source digest does not include the user identity bytes fed in earlier.
        myCRC.reset();
        MFWMetadataRequest odpReq = null;
        try
        {
        	// The request uses the first locale, and the finally block destroys it whether the
        	// digest and date lookup succeed or throw.
        	odpReq = new MFWMetadataRequest(aMetadataSrc, mLocales.get(0), aContext);
        
	        String resolvedConnectionStr = odpReq.getResolvedConnectionStr();
	        myCRC.update(digestSourceIdentity(resolvedConnectionStr, logEvent, aContext, getMetadataSource()));
	        mDigSourceIdentity = myCRC.getValue();       
	        logEvent.log(new String[]{ "\t******Source digest:", Long.toString(mDigSourceIdentity)});
	        
	        mLastSchemaUpdateDate = queryCubeLastSchemaUpdate(aMetadataSrc, resolvedConnectionStr, odpReq, aContext, aLinkParent);
	        logEvent.log(new String[]{ "\t******Last Schema Update Date:", mLastSchemaUpdateDate});
        }
        finally
        {
        	if (odpReq != null)
        	{
        		odpReq.destroy();
        	}
        }
    }
    
    public void destroy()
    {
    	super.destroy();
    	// getLocales hands out this same list, so anyone holding it sees it emptied after destroy.
    	this.mLocales.clear();
    }
    
    long getSourceIdentityDigest()
    {
    	return mDigSourceIdentity;
    }
    
    long getUserIendityDigest()
    {
    	return mDigUserIdentity;
    }
    
    ArrayList<String> getLocales()
    {
    	return mLocales;
    }
    
    String getRootNamespaceID()
    {
    	return mRootNamespaceID;
    }
    
    /**
     * Example: with PMC directory /pmc, source digest 123 and user digest 456, the path is
     * /pmc/123/<cleaned date>-456, so a new schema update date gives a new path.
     */
    public StringBuffer getPersistentPath()
    {
        // <PMC dir>/<source digest>/<schema update date>-<user digest>
    	StringBuffer path = new StringBuffer(MFWConfiguration.getInstance().getPMCDirectoryPath());
        path.append("/");
        path.append(Long.toString(mDigSourceIdentity));
        path.append("/");
        path.append(MFWStringHelper.cleanupFileName(this.mLastSchemaUpdateDate));
        
        path.append("-");
        path.append(Long.toString(this.mDigUserIdentity));
        
        return path;
    }
    
    protected boolean isCacheUpToDate(MFWRequestContextUser aContext, MFWConnectionReuseInfo thatReuseInfo) 
    {
    	MFWDimConnectionReuseInfo thatDimReuseInfo = (MFWDimConnectionReuseInfo)thatReuseInfo;
    	// This calls equals on this record's own date, so that date must not be null; on a match
    	// the context is also passed to addRecentUser.
    	boolean isUptodate = mLastSchemaUpdateDate.equals(thatDimReuseInfo.mLastSchemaUpdateDate);
        MFWLogDimAdaptorTraceEvent logEvent = new MFWLogDimAdaptorTraceEvent();
        logEvent.log(new String[]{"\n===MFWDimConnectionReuseInfo isCacheUpToDate:", Integer.toString(this.hashCode()), "is up-to-date for:", Integer.toString(thatReuseInfo.hashCode())});
        logEvent.log(new String[]{ "\t======this schemaUpdate:", mLastSchemaUpdateDate, "that schemaUpdate:", thatDimReuseInfo.mLastSchemaUpdateDate, isUptodate ? "YES" : "NO"});
    
        if (isUptodate)
    	{
    		addRecentUser(aContext);
    	}
    	
    	return isUptodate;
    }

    protected boolean isReusableFor(MFWConnectionReuseInfo thatReuseInfo) 
    {
    	MFWDimConnectionReuseInfo thatDimReuseInfo = (MFWDimConnectionReuseInfo)thatReuseInfo;
        MFWLogDimAdaptorTraceEvent logEvent = new MFWLogDimAdaptorTraceEvent();
        logEvent.log(new String[]{ "\n===MFWDimConnectionReuseInfo isReusableFor:", Integer.toString(this.hashCode()), "can be reused for:", Integer.toString(thatReuseInfo.hashCode())});
    	logEvent.log(new String[]{ "\t======this sourceDigest:", Long.toString(mDigSourceIdentity), "that sourceDigest:", Long.toString(thatDimReuseInfo.mDigSourceIdentity)});
    	
    	// A different source rules out reuse before the user identity is checked.
    	if (thatDimReuseInfo.mDigSourceIdentity != mDigSourceIdentity)
    	{
    		return false;
    	}
    	
      	logEvent.log(new String[]{ "\t======this userIdentityDigest:", Long.toString(mDigUserIdentity), "that userIdentityDigest:", Long.toString(thatDimReuseInfo.mDigUserIdentity)});
       	
      	// Both the CRC and the full bytes must match; a differing CRC skips the array comparison.
      	if (mDigUserIdentity != thatDimReuseInfo.mDigUserIdentity
      	        || !Arrays.equals(mUserIdentity, thatDimReuseInfo.mUserIdentity))
    	{
    		return false;
    	}
    	
       	logEvent.log(new String[]{ "\t======YES ... it is reuseable"});
    	return true;
    }
    
    void addRecentUser(MFWRequestContextUser aContext)
    {
    	// not implemented
    }

    private byte[] digestSourceIdentity(String resolvedConnectionStr, MFWLogDimAdaptorTraceEvent logEvent, MFWRequestContextUser aContext, MFWMetadataSource aMetadataSrc)
    {
        // The digest input is a plain concatenation: the root namespace ID, each locale in list
        // order, the resolved connection string, then labelled optional items and alias entries.
        StringBuilder myDigest = new StringBuilder();
        
        // for the sources in lwm namespace, the root namespace id is a part of the identity
        if (mRootNamespaceID != null)
        {
            myDigest.append(mRootNamespaceID);
            logEvent.log(new String[] {"\t******RootNamespaceID:", mRootNamespaceID});
        }
        
        logEvent.log(new String[]{"\t******Model Locales:"});
    	for (String desLocale : mLocales)
        {
            myDigest.append(desLocale);
            logEvent.log(new String[]{ desLocale});
        }
        
        myDigest.append(resolvedConnectionStr);
        logEvent.log(new String[]{ "\t******Resolved Connection String:", resolvedConnectionStr});
        
     	String tempValue = (String) aMetadataSrc.getConnectionItem("attribute");
     	// Only the value "dimension" adds to the digest; any other attribute value leaves it
     	// unchanged.
     	if("dimension".equals(tempValue)){
     		
    		myDigest.append("attribute");
       		myDigest.append("dimension");
            logEvent.log(new String[]{ "\t******attribute:", "dimension"});
     	}
    	   	
    	String sItem = (String) aMetadataSrc.getScope("catalog");
    	// Each scope item follows its label, so the same text given as catalog or as schema yields
    	// different digest input; null or empty items are skipped.
    	if (sItem != null && sItem.length() > 0){
    		myDigest.append("catalog");
    		myDigest.append(sItem);
            logEvent.log(new String[]{ "\t******Catalog:", sItem});
    	}
    	// schema
    	sItem = (String) aMetadataSrc.getScope("schema");
    	if (sItem != null && sItem.length() > 0){
    		myDigest.append("schema");
           	myDigest.append(sItem);
           	logEvent.log(new String[]{ "\t******Schema:", sItem});

    	}
    	sItem = (String) aMetadataSrc.getScope("cube");
    	if (sItem != null && sItem.length() > 0){
    		myDigest.append("cube");
          	myDigest.append(sItem);
          	logEvent.log(new String[]{ "\t******Cube:", sItem});
    	}

    	sItem = (String) aMetadataSrc.getConnectionItem("cmDataSource");
    	if (sItem != null && sItem.length() > 0){
       		myDigest.append("cmDataSource");
            myDigest.append(sItem);
         	logEvent.log(new String[]{ "\t******cmDataSource:", sItem});
    	}

    	// Each alias entry adds its key, then its value; the value is cast to String, so a
    	// non-string value throws ClassCastException.
    	Iterator<Map.Entry<String, Object>> iter = aMetadataSrc.getAliasInfo().entrySet().iterator();
    	while (iter.hasNext()){
    		Map.Entry<String, Object> aPair = iter.next();
    		myDigest.append(aPair.getKey());
    		myDigest.append((String) aPair.getValue());
         	logEvent.log(new String[]{ "\t******Alias Info:", aPair.getKey(), ",", (String) aPair.getValue()});
    	}
    	
        // getBytes without a charset uses the platform default encoding.
        return myDigest.toString().getBytes();
    }
    
    
    private String queryCubeLastSchemaUpdate(MFWMetadataSource aMetadataSrc, String resolvedConnectionStr, MFWMetadataRequest aOdpReq, MFWRequestContextUser aContext, MFWNodeObject aLinkParent)
    {
        // The key joins the connection string with the catalog, schema and cube scopes;
        // StringBuilder appends a null scope as the text "null".
        StringBuilder cubeKey = new StringBuilder("CUBE_KEY");
        cubeKey.append(resolvedConnectionStr);
        cubeKey.append((String) aMetadataSrc.getScope("catalog"));
        // schema
        cubeKey.append((String) aMetadataSrc.getScope("schema"));
        cubeKey.append((String) aMetadataSrc.getScope("cube"));
        
        String strCubeKey = cubeKey.toString();
        
    	String outUpdateDate = null;
        // The entry comes from the user pool by key, so records with the same cube key can share
        // one date within the retain period; the context may ask to ignore that period.
        MFWGenericEntry cachedEntry = MFWUserPool.getInstance().findOrAddGenericCacheItem(strCubeKey, mCubeSchemaUpdateRetainPeriod, aContext.getIgnoreUpdateRetainPeriod());
        // The cube is queried when the entry reports it needs a value, or when its stored value is
        // null.
        if (cachedEntry.doesValueNeedSetting())
        {
            outUpdateDate = getSchemaUpdateDateFromCube(aMetadataSrc, aOdpReq, aContext, aLinkParent, outUpdateDate, cachedEntry);
        }
        else
        {
            outUpdateDate = (String)cachedEntry.getValue();
            if (outUpdateDate == null)
            {
                outUpdateDate = getSchemaUpdateDateFromCube(aMetadataSrc, aOdpReq, aContext, aLinkParent, outUpdateDate, cachedEntry);
            }
        }
        
        return outUpdateDate;
    }

    private String getSchemaUpdateDateFromCube(MFWMetadataSource aMetadataSrc, MFWMetadataRequest aCubeReq, MFWRequestContextUser aContext,
            MFWNodeObject aLinkParent, String outUpdateDate, MFWGenericEntry cachedEntry)
    {
        try
        {
            Map<String, ? extends Object> aliasInfo = null;
            // For TMR and TM sources, the cube's alias tables are gathered through a locale
            // helper; other types pass null alias info.
            if ("TMR".equals(aMetadataSrc.getType()) || "TM".equals(aMetadataSrc.getType()))
            {
                MFWDimLocaleHelper aHlprLocale = new MFWDimLocaleHelper(aMetadataSrc);
                aHlprLocale.setupLocales(aContext, null, aLinkParent, false);
                aliasInfo = aHlprLocale.getAliasTables(MFWModelRes.getInstance().RID_cube, aMetadataSrc, null);
            }
            CubeRecord cubeResponse = aCubeReq.doCubeRequest(aContext, aMetadataSrc, aliasInfo);
            DateTimeValue dtValue = cubeResponse.getSchemaUpdateDate();
            outUpdateDate = MFWMetadataResponse.toModelString(dtValue);
            // Storing the date on the entry lets later lookups with the same key read it without a
            // cube request.
            cachedEntry.setValue(outUpdateDate);
        }
        catch (Throwable th)
        {
            // The failure is recorded on the shared entry, and the exception thrown is the one the
            // entry returns.
            cachedEntry.setValueFailed(th);
            throw cachedEntry.getSetException();
        }
        return outUpdateDate;
    }
}
