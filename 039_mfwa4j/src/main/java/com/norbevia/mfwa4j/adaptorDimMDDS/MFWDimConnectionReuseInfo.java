/*
 * Builds and compares cache keys for a dimensional metadata source, so callers can tell whether a
 * persisted metadata cache matches a request, is current, and may be shared. The constructor first
 * resolves signon and connection items into the metadata source. It then CRC32-hashes a source
 * identity and a user identity, records the content locales and the root namespace ID, and queries
 * the cube's Last_Schema_Update value. getPersistentPath turns the two digests and that value into
 * a cache path. isCacheUpToDate compares schema dates, and isReusableFor compares source, locales,
 * namespace and user identity, casting the other reuse info to this class.
 */
package com.norbevia.mfwa4j.adaptorDimMDDS;

import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.resourcePool.MFWDSConnectionSpec;
import com.norbevia.mfw4j.resourcePool.MFWDSSelectionCriteria;
import com.norbevia.mfw4j.resourcePool.MFWUserPool;
import com.norbevia.mfw4j.utilities.MFWConfiguration;
import com.norbevia.mfw4j.utilities.MFWConnectionStringParser;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWStringHelper;
import com.norbevia.mfwa4j.v5Bridge.MFWV5Bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.CRC32;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.jaxen.SimpleVariableContext;

public class MFWDimConnectionReuseInfo extends MFWConnectionReuseInfo {
    
    /**
     * CRC32 of the byte string built by digestSourceIdentity; it is the first cache path segment
     * and the first check in isReusableFor.
     */
    private long mDigSourceIdentity;
    /**
     * CRC32 of mUserIdentity; it ends the cache file name and is checked together with the raw
     * bytes.
     */
    private long mDigUserIdentity;
    /**
     * Raw identity bytes are kept beside their checksum so isReusableFor can compare them exactly,
     * since two different identities can share a CRC32 value.
     */
    private byte[] mUserIdentity;
    /**
     * Holds one locale when unlinked, or the project locales of the link parent when linked.
     */
    private ArrayList<String> mLocales = null;
    private String mRootNamespaceID = null;
    /**
     * Compared by plain string equality in isCacheUpToDate, and cleaned for use as part of the
     * cache file name.
     */
    private String mLastSchemaUpdateDate = null;
    /**
     * Created lazily by addRecentUser, so it stays null until an up-to-date check succeeds.
     */
    private ArrayList<String> mRecentUsers;
    
    /**
     * Order matters here: populateConnectionItems must run before the source digest, which reads
     * the signon items it adds, and before the schema query, which connects using them.
     */
    MFWDimConnectionReuseInfo(
            MFWConfiguration.MFWConfigSource aConfigSrc, 
            MFWRequestContextUser aContext, 
            MFWMetadataSource aMetadataSrc, 
            MFWNodeObject aLinkParent) {
        
        // Transfer configurations from config source to metadata source.
        // Then leverage the signon and connection items to compute the source digest
        super(aMetadataSrc);
        
        // Compute user identity digest from the signon
        CRC32 myCRC = new CRC32();
        // Fill CRC value here ...
        mUserIdentity = MFWUserPool.getInstance().getDigestedUserIdentity(aContext);
        myCRC.update(mUserIdentity);
        mDigUserIdentity = myCRC.getValue();
        
        if (aLinkParent == null) {
            // aLinkParent == null means we are not linking to any root namespace
            // (including packages). In this case, we are only bound to one content
            // locale from the request context
            mLocales = new ArrayList<String>(1);
            mLocales.add(aContext.getContentLocale());

        }
        else {
            // We are linking to a root namespace. In this case, we have more than
            // one content locales enlisted for cache ...
            mLocales = MFWDimLocaleHelper.getProjectLocales(aLinkParent);
        }
        
        // Unlinked instances keep a null ID, which isReusableFor treats as matching only another
        // null ID.
        if (aLinkParent != null) {
            // We must have a root namespace ID to tell apart from one link to
            // another link!
            mRootNamespaceID = aLinkParent.getPropertyValue(MFWModelRes.getInstance().RID_ID);
            MFWException.ASSERT(mRootNamespaceID != null, "Expecting an ID property for parent LWM namespace");
        }
        
       /*
        * The caller of MFWConnectionReuseInfo constructor is the only responsible party of collecting
        * signon and connection items. We utilize the connection spec to fill-in signon information.
        */
        populateConnectionItems(aConfigSrc, aContext);
        
        // The same CRC object is reused, so it must be reset, or the source digest would continue
        // from the user identity bytes.
        myCRC.reset();
        // Fill CRC value here ...
        myCRC.update(
                digestSourceIdentity(
                        aContext,
                        this.getMetadataSource()));
        mDigSourceIdentity = myCRC.getValue();
        
        // Store the update date of data source so that we can determine the
        // cache is up-to-date. But we still don't know if we can reuse the
        // cache or not ... The caller may be forced to destroy this object
        // because we know we can't reuse the cache.
        mLastSchemaUpdateDate = queryCubeLastSchemaUpdate(aContext);
        
    }
    

    @Override
    public void destroy() {
        // mRecentUsers may still be null because it is created only on demand, hence the guard;
        // mLocales gets no guard because the constructor assigns it on both branches.
        super.destroy();
        
        if (mRecentUsers != null) {
            mRecentUsers.clear();
        }
        
        mLocales.clear();
    }


    long getSourceIdentityDigest() {
        return mDigSourceIdentity;
    }
    
    long getUserIendityDigest() {
        return mDigUserIdentity;
    }

    ArrayList<String> getLocales() {
        return mLocales;
    }
    
    String getRootNamespaceID() {
        return mRootNamespaceID;
    }

    /**
     * For example, PMC directory D, source digest 42, cleaned date S and user digest 7 give
     * D/42/S-7. One directory is shared by all users of a source, and each user gets one file per
     * schema date.
     */
    public StringBuffer getPersistentPath() {
        // Build the full path name
        StringBuffer path = new StringBuffer(MFWConfiguration.getInstance().getPMCDirectoryPath());
        path.append("/");
        path.append(Long.toString(mDigSourceIdentity));
        path.append("/");
        path.append(MFWStringHelper.cleanupFileName(mLastSchemaUpdateDate));
        path.append("-");
        path.append(Long.toString(mDigUserIdentity));
        return path;
    }


    // I can only say this cache is up-to-date. But not necessarily resuable
    protected boolean isCacheUpToDate(
            MFWRequestContextUser aContext, 
            MFWConnectionReuseInfo thatReuseInfo) {
        MFWDimAdaptor.debugTrace("Is cache up-to-date?", this);
        MFWDimAdaptor.debugTrace("Last Schema update date (cache):", null);
        MFWDimAdaptor.debugTrace(mLastSchemaUpdateDate, null);

        MFWDimConnectionReuseInfo thatDimReuseInfo = (MFWDimConnectionReuseInfo) thatReuseInfo;
        MFWDimAdaptor.debugTrace("Last Schema update date (source):", null);
        MFWDimAdaptor.debugTrace(thatDimReuseInfo.mLastSchemaUpdateDate, null);
        // Equality is called on this side's date, so it must be non-null; a null date on the other
        // side simply yields false.
        boolean isUptodate = mLastSchemaUpdateDate.equals(thatDimReuseInfo.mLastSchemaUpdateDate);
        if (isUptodate) {
            // Only a successful check records the requesting user's passport.
            addRecentUser(aContext);
        }
        return isUptodate;
                
    }

    protected boolean isReusableFor(MFWConnectionReuseInfo thatReuseInfo) {
        MFWDimAdaptor.debugTrace("Can cache be reused?", this);
        MFWDimConnectionReuseInfo thatDimReuseInfo = (MFWDimConnectionReuseInfo) thatReuseInfo;
        // Cheapest test first: the source digest covers connection, scope, signon (minus ticket)
        // and alias items.
        if (thatDimReuseInfo.getSourceIdentityDigest() != mDigSourceIdentity) {
            // Source mismatched. We know we can't reuse it
            MFWDimAdaptor.debugTrace("No ... Source mismatch", null);
            return false;
        }
        
        // The other locales must form a subset of ours. With ours [en, fr], a request for [fr]
        // passes, while [fr, de] fails on de.
        ArrayList vThatLocales = thatDimReuseInfo.getLocales();
        for (int idx=0; idx < vThatLocales.size(); idx++) {
            if (! mLocales.contains((String) vThatLocales.get(idx))) {
                // We have a locale mismatch. We know we can't reuse it
                MFWDimAdaptor.debugTrace("No ... locale mismatch", null);
                return false;
            }
        }
        
        // IDs match only when both are null or both are equal. Ours null with theirs X fails the
        // second clause, and ours X with theirs null fails the first.
        if (( mRootNamespaceID != null && ! mRootNamespaceID.equals(thatDimReuseInfo.getRootNamespaceID()) ) ||
            ( thatDimReuseInfo.getRootNamespaceID() != null && ! thatDimReuseInfo.getRootNamespaceID().equals(mRootNamespaceID) ) ) {
            MFWDimAdaptor.debugTrace("No ... root namespace ID mismatch", null);
            return false;
        }
        
        // The checksum is compared first, then the full identity bytes, so equal CRCs from
        // different users still fail.
        if (mDigUserIdentity != thatDimReuseInfo.getUserIendityDigest()
                || !Arrays.equals(mUserIdentity, thatDimReuseInfo.mUserIdentity)) {
            MFWDimAdaptor.debugTrace("No ... user identity mismatch", null);
            return false;
        }
        
        // all checks are good. we can reuse it
        MFWDimAdaptor.debugTrace("Yes ... all reuse criteria are met!", null);
        return true;
    }

    void addRecentUser(MFWRequestContextUser aContext) {
        if (mRecentUsers==null) {
            mRecentUsers = new ArrayList<String>();
        }
        // No duplicate check is made, so the same passport is appended on every successful
        // up-to-date check.
        mRecentUsers.add(aContext.getUserPassport());
    }
    
    /**
     * Keys and values are concatenated without separators, in each map's iteration order. The same
     * content iterated in a different order therefore gives a different digest and a different
     * cache directory.
     */
    private byte[] digestSourceIdentity(MFWRequestContextUser aContext, MFWMetadataSource aMetadataSrc) {
        StringBuilder myDigest = new StringBuilder();
        Iterator connItr;
        Iterator scopeItr;
        Iterator signonItr;
        Iterator aliasItr;
        
        // Dump all the config entities into the digest with the exception of user identity
        connItr = aMetadataSrc.getConnectionInfo().entrySet().iterator();
        while (connItr.hasNext()) {
            Map.Entry aPair = (Map.Entry) connItr.next();
            myDigest.append((String)aPair.getKey());
            myDigest.append((String)aPair.getValue());
        }
        
        scopeItr = aMetadataSrc.getScopeInfo().entrySet().iterator();
        while (scopeItr.hasNext()) {
            Map.Entry aPair = (Map.Entry) scopeItr.next();
            myDigest.append((String)aPair.getKey());
            myDigest.append((String)aPair.getValue());
        }
      
        signonItr = aMetadataSrc.getSignonInfo().entrySet().iterator();
        while (signonItr.hasNext()) {
            Map.Entry aPair = (Map.Entry) signonItr.next();
            if ("ASTicket".equals((String)aPair.getKey())) {
                // The ticket belongs to the user identity, not the source identity
                continue;
            }
            myDigest.append((String)aPair.getKey());
            myDigest.append((String)aPair.getValue());
        }
        
        aliasItr = aMetadataSrc.getAliasInfo().entrySet().iterator();
        while (aliasItr.hasNext()) {
            Map.Entry aPair = (Map.Entry) aliasItr.next();
            myDigest.append((String)aPair.getKey());
            myDigest.append((String)aPair.getValue());
        }
        
        // After the maps, the request's connection spec values for this data source are appended
        // in a fixed order, each only when non-empty. The namespace value is not included.
        String sCmDataSrc = (String)aMetadataSrc.getConnectionItem("cmDataSource");
        Element elmConnSpec = aContext.getConnectionSpec();
        
        String searchPathStr = getConnectionValueFor(elmConnSpec, sCmDataSrc, "searchPath");
        if (searchPathStr != null && searchPathStr.length() > 0) { 
            myDigest.append(searchPathStr);
        }
        
        String userNameStr = getConnectionValueFor(elmConnSpec, sCmDataSrc, "username");
        if (userNameStr != null && userNameStr.length() > 0) { 
            myDigest.append(userNameStr);
        }

        String passwordStr = getConnectionValueFor(elmConnSpec, sCmDataSrc, "password");
        if (passwordStr != null && passwordStr.length() > 0) { 
            myDigest.append(passwordStr);
        }

        String cubePasswordStr = getConnectionValueFor(elmConnSpec, sCmDataSrc, "cubePassword");
        if (cubePasswordStr != null && cubePasswordStr.length() > 0) { 
            myDigest.append(cubePasswordStr);
        }
        
        // getBytes uses the platform default charset, so the same string can hash differently
        // under different JVM charsets.
        return myDigest.toString().getBytes();
    }
    
    /**
     * All population currently goes through the V5 path.
     */
    private void populateConnectionItems(MFWConfiguration.MFWConfigSource aConfigSrc, MFWRequestContextUser aContext) {
        populateConnectionItemsForV5 (aConfigSrc, aContext);
    }
    
    private void populateConnectionItemsForV5(
            MFWConfiguration.MFWConfigSource aConfigSrc, 
            MFWRequestContextUser aContext)
    {
        String sCmDataSrc = (String)getMetadataSource().getConnectionItem("cmDataSource");
        // Without a cmDataSource name no selection can be built, so no signon or connection items
        // are added. The source digest then covers only what the metadata source already held.
        if ((sCmDataSrc == null) || (sCmDataSrc.length() == 0))
        {
            return;
        }
        MFWDSSelectionCriteria dsSelection = new MFWDSSelectionCriteria(sCmDataSrc);
        String dataSourceConnection = "";
        // Retrieve the connection spec
        Element connectionSpec = aContext.getConnectionSpec();
        // With no connection spec, selection relies on the data source name alone.
        if (connectionSpec != null)
        {
            // Retrieve searchPath - if specified
            String searchPathStr = getConnectionValueFor(connectionSpec, sCmDataSrc, "searchPath");
            // getConnectionValueFor returns an empty string rather than null when the data source
            // or property is absent, so these length checks treat absent and empty alike.
            if (searchPathStr.length() > 0)
            {
                dsSelection.setCMConnectionPath(searchPathStr);
                // add cmConnectionName here
                if(searchPathStr.contains("dataSourceConnection")){
                    String connectionStr = searchPathStr.substring(searchPathStr
                            .indexOf("dataSourceConnection"));
                    String[] tokens1 = connectionStr.split("name=");
                    if(tokens1.length >=2){
                        String[] tokens2 = tokens1[1].split("'");
                        if(tokens2.length >=2){
                            dataSourceConnection = tokens2[1];
                            dsSelection.setCMConnectionName(dataSourceConnection);                       
                        }
                    }
                }
            }
            // Retrieve username - if specified
            String uidSignon = getConnectionValueFor(connectionSpec, sCmDataSrc, "username");
            if (uidSignon.length() > 0)
            {
                dsSelection.setSignonUserID(uidSignon);
            }
            // Retrieve password - if specified
            String pwdSignon = getConnectionValueFor(connectionSpec, sCmDataSrc, "password");
            if (pwdSignon.length() > 0)
            {
                dsSelection.setSignonPassword(pwdSignon);
            }
            // Retrieve namespace - if specified
            String namespace = getConnectionValueFor(connectionSpec, sCmDataSrc, "namespace");
            if (namespace.length() > 0)
            {
                dsSelection.setCubeAuthenticationNamespace(namespace);
            }
            // Retrieve cube password - if specified
            String cubePass = getConnectionValueFor(connectionSpec, sCmDataSrc, "cubePassword");
            if (cubePass.length() > 0)
            {
                dsSelection.setCubeAuthenticationPassword(cubePass);
            }
        }

        // Resolve the data source connection spec ...
        MFWDSConnectionSpec myResolvedSpec = MFWUserPool.getInstance().getConnectionSpec(aContext, dsSelection);
        // Add to signOnItems
        
        boolean isUnix = ("/".equals(System.getProperty("file.separator")));
        
        // Crypto handle is used only on non-Unix
        if ((isUnix == false) && (myResolvedSpec.getCryptoHandle() != null))
        {
            getMetadataSource().addSignon("SSODelegationHandle", myResolvedSpec.getCryptoHandle());
        }
        // Cube authentication name space is a must if specified
        if (myResolvedSpec.getCubeAuthenticationNamespace() != null)
        {
            getMetadataSource().addSignon("namespace", myResolvedSpec.getCubeAuthenticationNamespace());
        }
        if (myResolvedSpec.getTicket() != null)
        {
            // Stored under ASTicket, which digestSourceIdentity skips, so a ticket does not change
            // the source digest.
            getMetadataSource().addSignon("ASTicket", myResolvedSpec.getTicket());
        }
        if (myResolvedSpec.getConnectionSearchPath() != null)
        {
            getMetadataSource().addSignon("searchPath", myResolvedSpec.getConnectionSearchPath());
        }
        // Add cube authentication password (if given)
        String cubePasswordStr = getConnectionValueFor(connectionSpec, sCmDataSrc, "cubePassword");
        if ((cubePasswordStr != null) && (cubePasswordStr.length() > 0) )
        {
            getMetadataSource().addSignon("cubePassword", cubePasswordStr);
        }
        // Specifies the username to use for authentication
        if (myResolvedSpec.getSignonUserID() != null)
        {
            getMetadataSource().addSignon("username", myResolvedSpec.getSignonUserID());
        }
        // Specifies the password to use for authentication
        if (myResolvedSpec.getSignonUserPWD() != null)
        {
            getMetadataSource().addSignon("password", myResolvedSpec.getSignonUserPWD());
        }
        // Parse the connection string
        MFWConnectionStringParser myConnParser = new MFWConnectionStringParser(myResolvedSpec.getConnectionString());
        
        // Read and pass down database connection
        Map mapConfigConnItems = aConfigSrc.getConnectionItems();
        Map.Entry aPair;
        Iterator keyValuePairs =  mapConfigConnItems.entrySet().iterator();
        while (keyValuePairs.hasNext()) {
            aPair = (Map.Entry) keyValuePairs.next();
            String itemKey = (String) aPair.getKey();
            String itemValue = (String) aPair.getValue();
            String sConnItem = myConnParser.getValue(itemKey);
            if ( sConnItem != null &&
                 sConnItem.length() != 0 )
            {
                // Each configured key is looked up in the connection string and stored under the
                // configured value, or under the key when the value is empty. For example, config
                // Server to srv with Server=abc in the string adds srv=abc; an absent or empty
                // result adds nothing.
                getMetadataSource().addConnectionItem(
                        ( itemValue != null && itemValue.length() != 0 ) ? itemValue : itemKey,
                        sConnItem);
            }
        }
        
        
    }
    
    private String getConnectionValueFor(
            Element elmConn, 
            String sCMDataSrc, 
            String sPropName) {
        String sPropValue = "";
        // A null spec short-circuits to the empty string, the same result as an unmatched data
        // source.
        if (elmConn==null) {
            return sPropValue;
        }
        // The data source name is bound as an XPath variable, not spliced into the expression
        XPath dataSourcePath = DocumentHelper.createXPath("//connection/dataSource[@value=$dataSource]");
        SimpleVariableContext xpathVariables = new SimpleVariableContext();
        // String.valueOf turns a null name into the text null, which then matches only a
        // dataSource whose value attribute is literally null.
        xpathVariables.setVariableValue("dataSource", String.valueOf(sCMDataSrc));
        dataSourcePath.setVariableContext(xpathVariables);
        Node nodeProp = dataSourcePath.selectSingleNode(elmConn);
        if (nodeProp != null && nodeProp instanceof Element) {
            // The property is a sibling of the matched dataSource element under the same
            // connection element, read from its value attribute. Only the first matching data
            // source and the first matching property are used.
            Node searchPath = nodeProp.getParent().selectSingleNode(sPropName);
            if ( searchPath != null ) {
                sPropValue = ((Element) searchPath).attributeValue("value");
            }
        }
        return sPropValue;
    }
    /**
     * Queries the cube's Last_Schema_Update property from the data source.
     */
    String queryCubeLastSchemaUpdate(MFWRequestContextUser aContext) {
        MFWOLAPSchema.DimObjectSpec cubeSpec;
        ArrayList<MFWOLAPSchema.DimObjectSpec> specs = (new MFWOLAPSchema()).getObjectSpecs(MFWModelRes.getInstance().RID_dataSource);
        // The data source object class is looked up by resource ID, and exactly one spec is
        // required to pick the request class.
        MFWException.ASSERT(specs.size() == 1, "Expecting exactly one OLAP object spec for \'data source'");
        cubeSpec = specs.get(0);
        MFWMetadataRequest cubeReq = new MFWMetadataRequest(cubeSpec.getOLAPMetadataClass(), 0, 0, 0);
        // The connection is set up on the request before the property and constraints are added.
        MFWDimConnection.makeConnection (
                aContext, 
                cubeReq, 
                this.getMetadataSource(),
                aContext.getContentLocale(),
                MFWConfiguration.getInstance().getConfigInfoFor(this.getMetadataSource().getType()) );
      
        // Request the Last_Schema_Update property
        cubeReq.addProperty("Last_Schema_Update");

        // Constrain the request by whatever scope is given
        String scopeItem = (String)getMetadataSource().getScope("catalog");
        // Each scope level, from catalog to schema to cube, narrows the query only when configured
        // and non-empty. Without scope, the first returned entity decides the date.
        if (scopeItem != null && scopeItem.length() > 0) {
            cubeReq.addConstraint("Catalog_Name", scopeItem);
        }
        scopeItem = (String)getMetadataSource().getScope("schema");
        if (scopeItem != null && scopeItem.length() > 0) {
            cubeReq.addConstraint("Schema_Name", scopeItem);
        }
        scopeItem = (String)getMetadataSource().getScope("cube");
        if (scopeItem != null && scopeItem.length() > 0) {
            cubeReq.addConstraint("Cube_Name", scopeItem);
        }
        
        // A bridge is created for this single request and terminated as soon as the response
        // arrives.
        MFWV5Bridge myV5Bridge = MFWV5Bridge.create(aContext);             
        
        MFWMetadataResponse cubeResp = MFWMetadataRequest.doMetadataRequest(
                                            aContext.getContentLocale(),
                                            this.getMetadataSource(),
                                            cubeReq,
                                            myV5Bridge );
        
        myV5Bridge.terminate();
        Element firstEntry = cubeResp.getFirstEntity();
        
        // An empty response fails the assertion, so construction of this object fails when the
        // cube cannot be found.
        MFWException.ASSERT(firstEntry != null, "Expecting a response entry in response to a cube properties");
        
        // The returned value becomes mLastSchemaUpdateDate, which feeds both the cache path and
        // the up-to-date comparison.
        return MFWMetadataResponse.getPropertyValue(firstEntry, "Last_Schema_Update");
                               
        
    }
}
