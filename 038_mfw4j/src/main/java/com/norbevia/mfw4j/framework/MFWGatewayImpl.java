/*
 * Answers node queries, property reads, reference lookups and node-key lookups for one request
 * context against one cluster's node tree. Most public methods follow one pattern: when gateway
 * logging is configured they create a log entry, they time the work with the wall clock, cast the
 * handle to the concrete node type and delegate to the node, the XPath evaluator or the cluster
 * lookup, then copy the result nodes into a handle array. On success they end the log and report
 * the elapsed milliseconds to the usage indicator service, if the context supplied one. setCluster
 * must run before any method that reads the cluster root, index or lookup, since those dereference
 * the cluster without a null check; isStale and destroy tolerate a null cluster. destroy
 * unregisters the gateway from the cluster's adaptor, destroys the context and then clears both
 * references.
 */
package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.framework.log.MFWLogCrnIdResolution;
import com.norbevia.mfw4j.framework.log.MFWLogFindChildObjects;
import com.norbevia.mfw4j.framework.log.MFWLogGateway;
import com.norbevia.mfw4j.framework.log.MFWLogGetAllChildren;
import com.norbevia.mfw4j.framework.log.MFWLogGetAssociatedMetadataSource;
import com.norbevia.mfw4j.framework.log.MFWLogGetChildrenRID;
import com.norbevia.mfw4j.framework.log.MFWLogGetPropertyValue;
import com.norbevia.mfw4j.framework.log.MFWLogGetValue;
import com.norbevia.mfw4j.framework.log.MFWLogQuery;
import com.norbevia.mfw4j.framework.nodeKey.MFWNodeKey;
import com.norbevia.mfw4j.framework.nodeKey.MFWNodeKeyIndexed;
import com.norbevia.mfw4j.framework.nodeKey.MFWNodeKeyXPath;
import com.norbevia.mfw4j.utilities.IMFWUsageIndicator;
import com.norbevia.mfw4j.utilities.MFWConfiguration;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.ArrayList;
import java.util.List;

/**
 * Package-private and final; it also acts as a cluster owner, which is the role in which destroy
 * unregisters it from the connection's adaptor.
 */
final class MFWGatewayImpl extends MFWGateway implements MFWClusterOwner
{
    /**
     * Read once when the class loads; when false no log object is ever created, so every later use
     * of a local log variable is guarded by this same flag to avoid a null dereference.
     */
    private static final boolean API_Logging_Enabled = MFWConfiguration.getInstance().isGatewayLoggingenabled() ;

    /**
     * Measurement keys passed to the usage indicator service, one per timed operation; each key
     * names the method that reports under it.
     */
    private static final String TAG_QUERY = "MFW4j/MFWGatewayImpl/query";
    private static final String TAG_GET_PROPERTY_VALUE = "MFW4j/MFWGatewayImpl/getPropertyValue";
    private static final String TAG_GET_BOOLEAN_PROPERTY_VALUE = "MFW4j/MFWGatewayImpl/getBooleanPropertyValue";
    private static final String TAG_GET_ENUM_PROPERTY_VALUE = "MFW4j/MFWGatewayImpl/getEnumPropertyValue";
    private static final String TAG_GET_REFERENCED_PROPERTY_VALUE = "MFW4j/MFWGatewayImpl/getReferencePropertyValue";
    private static final String TAG_QUERY_OBJECT = "MFW4j/MFWGatewayImpl/queryObject";
    private static final String TAG_GET_OBJECT_CHILDREN = "MFW4j/MFWGatewayImpl/getObjectChildren";
    private static final String TAG_GET_ALL_OBJECT_CHILDREN = "MFW4j/MFWGatewayImpl/getAllObjectChildren";
    private static final String TAG_FIND_CHILD_OBJECTS = "MFW4j/MFWGatewayImpl/findChildObjects";
    private static final String TAG_GET_OBJECT_PROPERTY_VALUES = "MFW4j/MFWGatewayImpl/getObjectPropertyValues";
    private static final String TAG_GET_OBJECT_PROPERTY_VALUE = "MFW4j/MFWGatewayImpl/getObjectPropertyValue";
    private static final String TAG_GET_OBJECT_BOOLEAN_PROPERTY_VALUE = "MFW4j/MFWGatewayImpl/getObjectBooleanPropertyValue";
    private static final String TAG_GET_OBJECT_ENUM_PROPERTY_VALUE = "MFW4j/MFWGatewayImpl/getObjectEnumPropertyValue";
    private static final String TAG_GET_OBJECT_REFERENCED_PROPERTY_VALUE = "MFW4j/MFWGatewayImpl/getObjectReferencePropertyValue";
    private static final String TAG_GET_ASSOSIATED_METADATA_SERVICE = "MFW4j/MFWGatewayImpl/getAssociatedMetadataSource";
    private static final String TAG_RESOLVE_CRN_ID = "MFW4j/MFWGatewayImpl/resolveCrnID";
    private static final String TAG_GET_NODE_BY_KEY = "MFW4j/MFWGatewayImpl/getNodeByKey";
    private static final String TAG_GET_REUSE_INDICATOR = "MFW4j/MFWGatewayImpl/getReuseIndicator";
    private static final String TAG_LOOKUP_OBJECTS_BY_TYPE = "MFW4j/MFWGatewayImpl/lookupObjectsByType";

    /**
     * Instance name built in the constructor from the caller's ID plus this object's hash code,
     * used in log entries and getStringRepresentation.
     */
    private String mID;
    /**
     * Shared by every node query and cluster lookup below; destroy sets it to null.
     */
    private MFWRequestContextUser mContext;
    /**
     * Null until setCluster is called; isStale and destroy check it, the query and lookup methods
     * do not.
     */
    private MFWCluster mCluster = null;
    /**
     * Optional; when the context returns null here, no method reports timings.
     */
    private IMFWUsageIndicator mXQEUsageIndicatorService = null;

    MFWGatewayImpl(String anID,MFWRequestContextUser aContext) {
        mContext = aContext;

        // Construct a unique instance name for this particular Gateway
        StringBuilder temp  = new StringBuilder(anID);
        // For example, an ID of "GW" and a hash code of 12345 give the name "GW12345".
        temp.append(Integer.toString(hashCode()));
        mID = temp.toString();

        // Fetched once from the context, so aContext must be non-null on construction.
        mXQEUsageIndicatorService = aContext.getXQEUsageIndicatorService();
    }

    void destroy() {
        // Created without checking the API logging flag, unlike the log objects in the query
        // methods.
        MFWLogGateway log = new MFWLogGateway("GW:destroy", mID, mCluster);
        
        try {
            // Disconnect the owner from the cluster
            if (mCluster != null) {
                // The owner is unregistered while the context still exists, because the adaptor
                // receives that context as an argument.
                mCluster.getConnection().getAdaptor().unregisterOwner(this, mCluster, mContext);
            }

            if (mContext != null) {
                // Destroyed only after unregistration, for the reason given above.
                mContext.destroy();
            }

            // Both references are cleared only when the steps above succeed; on a runtime
            // exception they keep their values, the failure is logged and rethrown.
            mContext = null;
            mCluster = null;
        } catch (RuntimeException t) {
                log.logEnd(t);
                throw t;
        }

        log.logEnd();
    }

    /**
     * Always reports not stale, without consulting the cluster.
     */
    public boolean isStale(boolean ignoreRetainPeriod) {
        return false;
    }
    
    public boolean isStale(boolean ignoreRetainPeriod, MFWMetadataSource metadataSrc) {
        // Treats the check as a non-metadata request.
        return isStale(ignoreRetainPeriod, metadataSrc, false);
    }

    public boolean isStale(boolean ignoreRetainPeriod, MFWMetadataSource metadataSrc, boolean isMetadataRequest) {
        // The cluster's staleness check reads these flags from the shared context, so they must be
        // set before the call.
        mContext.setIgnoreMetadataUpdateRetainPeriod(ignoreRetainPeriod);
        mContext.setMetadataRequest(isMetadataRequest);

        try {
            if (mCluster == null) {
                // With no cluster yet the gateway is reported fresh; the finally block still
                // resets the retain-period flag.
                return false;
            }
            return mCluster.isStale(mContext, metadataSrc);
        } finally {
            // Only the retain-period flag is restored; the metadata-request flag keeps the value
            // set above until the next call to this method.
            mContext.setIgnoreMetadataUpdateRetainPeriod(false);
        }
    }

    /**
    * @description
    *    Build a string representation of this gateway
    *
    * @return the String
    */
    public String getStringRepresentation() {
        // For example, an instance name "GW12345" yields "Gateway: GW12345".
        StringBuilder msg = new StringBuilder("Gateway: ");
        msg.append(mID);

        return msg.toString();
    }

    /**
     * Returns the same object as getContext, typed as the user context for callers inside the
     * package.
     */
    MFWRequestContextUser getRequestContext() {
        return mContext;
    }

    /**
     * Must be called before query, the reference lookups, resolveCrnID, getNodeByKey,
     * getReuseIndicator and lookupObjectsByType.
     */
    void setCluster(MFWCluster aCluster) {
        mCluster = aCluster;
    }

    public MFWRequestContext getContext() {
        return mContext;
    }

    public String getID() {
        return mID;
    }

    /**
     * Evaluates the query spec from the cluster's root node and returns every match as a handle,
     * in the order the evaluator added them.
     */
    public MFWNodeHandle[] query(MFWQuerySpec aQuerySpec) {
        ArrayList<MFWNode> outResult = new ArrayList<MFWNode>();
        MFWLogQuery log = null;
       
        if (API_Logging_Enabled) {
            // queryObject builds the same kind of log entry with 0 as its first argument and the
            // starting object instead of null.
            log = new MFWLogQuery(1,"GW:query(aQuerySpec)", this,aQuerySpec,null);
        }
        MFWNodeHandle[] outHandles = null;
        long executionTime = 0L;

        try {
            long runTime = System.currentTimeMillis();
            MFWXPathEvaluator evaluator = new MFWXPathEvaluator(mContext);
            // The evaluator appends its matches to outResult; mCluster must already be set here.
            evaluator.evaluate(mCluster.getRootNode(), aQuerySpec, outResult);

            outHandles = issueNodeHandles(outResult);

            // The elapsed time is computed only on success, and it is reported after the log entry
            // has ended.
            executionTime  = System.currentTimeMillis() - runTime;

            if (API_Logging_Enabled) {
                log.setResultHandles(outHandles);
            }
        } catch (RuntimeException t) {
            if (API_Logging_Enabled) {
                log.logEnd(t);
            }
            throw t;
        }

        if (API_Logging_Enabled) {
            log.logEnd();
        }
        if (mXQEUsageIndicatorService != null) {
            mXQEUsageIndicatorService.logMeasurements(TAG_QUERY, executionTime);
        }

        return outHandles;
    }

    public String getPropertyValue(MFWNodeHandle handleProp) {
        // Runs before the log entry exists and outside the try block, so a non-property handle is
        // never recorded on the log.
        MFWException.ASSERT(handleProp.isProperty(), "Expecting a valid handle to an property node");

        MFWLogGetValue log = null;

        if (API_Logging_Enabled) {
                log = new MFWLogGetValue("GW:getPropertyValue", this, handleProp);
        }
        String outValue = null;
        long executionTime = 0L;

        try {
            long runTime = System.currentTimeMillis();
            MFWNodeHandle handleParent = handleProp.getParent();
            // The parent is required to exist even though its value is not used afterwards.
            MFWException.ASSERT(handleParent != null, "getPropertyValue expects a valid parent object");

            // The cast relies on property handles being MFWNodeProperty instances; any other class
            // raises ClassCastException, which is logged and rethrown.
            MFWNodeProperty propNode = (MFWNodeProperty)handleProp;

            outValue = propNode.getValue();
            executionTime  = System.currentTimeMillis() - runTime;
        } catch (RuntimeException rt) {
            if (API_Logging_Enabled) {
                log.logEnd(rt);
            }
            throw rt;
        }

        if (API_Logging_Enabled) {
            // The log receives the raw string value before its entry ends.
            log.setResult(outValue);
            log.logEnd();
        }

        if (mXQEUsageIndicatorService != null) {
            mXQEUsageIndicatorService.logMeasurements(TAG_GET_PROPERTY_VALUE , executionTime);
        }

        return outValue;
    }
    
    /**
     * Same flow as getPropertyValue, with the value read as a boolean.
     */
    public boolean getBooleanPropertyValue(MFWNodeHandle handleProp) {
        MFWException.ASSERT(handleProp.isProperty(), "Expecting a valid handle to an property node");

        MFWLogGetValue log = null;

        if (API_Logging_Enabled) {
                log = new MFWLogGetValue("GW:getBooleanPropertyValue", this, handleProp);
        }
        boolean outValue = false;
        long executionTime = 0L;

        try {
            long runTime = System.currentTimeMillis();
            MFWNodeHandle handleParent = handleProp.getParent();
            MFWException.ASSERT(handleParent != null, "getPropertyValue expects a valid parent object");

            MFWNodeProperty propNode = (MFWNodeProperty)handleProp;

            outValue = propNode.getBooleanValue();
            executionTime  = System.currentTimeMillis() - runTime;
        } catch (RuntimeException rt) {
            if (API_Logging_Enabled) {
                log.logEnd(rt);
            }
            throw rt;
        }

        if (API_Logging_Enabled) {
            // The boolean is logged as the text "true" or "false".
            log.setResult( outValue ? "true" : "false");
            log.logEnd();
        }

        if (mXQEUsageIndicatorService != null) {
            mXQEUsageIndicatorService.logMeasurements(TAG_GET_BOOLEAN_PROPERTY_VALUE , executionTime);
        }

        return outValue;
    }
    
    /**
     * Same flow as getPropertyValue, with the value read as an enum integer.
     */
    public int getEnumPropertyValue(MFWNodeHandle handleProp) {
        MFWException.ASSERT(handleProp.isProperty(), "Expecting a valid handle to an property node");

        MFWLogGetValue log = null;

        if (API_Logging_Enabled) {
                log = new MFWLogGetValue("GW:getEnumPropertyValue", this, handleProp);
        }
        int outValue = 0;
        long executionTime = 0L;

        try {
            long runTime = System.currentTimeMillis();
            MFWNodeHandle handleParent = handleProp.getParent();
            MFWException.ASSERT(handleParent != null, "getPropertyValue expects a valid parent object");

            MFWNodeProperty propNode = (MFWNodeProperty)handleProp;

            outValue = propNode.getEnumValue();
            executionTime  = System.currentTimeMillis() - runTime;
        } catch (RuntimeException rt) {
            if (API_Logging_Enabled) {
                log.logEnd(rt);
            }
            throw rt;
        }

        if (API_Logging_Enabled) {
            // The integer is logged in decimal text form.
            log.setResult(Integer.toString(outValue));
            log.logEnd();
        }

        if (mXQEUsageIndicatorService != null) {
            mXQEUsageIndicatorService.logMeasurements(TAG_GET_ENUM_PROPERTY_VALUE , executionTime);
        }

        return outValue;
    }

    /**
     * Reads the property's string value as an object ID and returns the node the cluster finds for
     * it.
     */
    public MFWNodeHandle getReferencePropertyValue(MFWNodeHandle handleProp) {
        MFWException.ASSERT(handleProp.isProperty(), "Expecting a valid handle to an property node");

        MFWLogGetValue log = null;
        long executionTime = 0L;

        if (API_Logging_Enabled) {
                log = new MFWLogGetValue("GW:getReferencePropertyValue", this, handleProp);
        }

        MFWNodeHandle outValue = null;
        String refValue = null;
        try {
            long runTime = System.currentTimeMillis();
            MFWNodeHandle handleParent = handleProp.getParent();
            MFWException.ASSERT(handleParent != null, "getPropertyValue expects a valid parent object");

            MFWNodeProperty propNode = (MFWNodeProperty)handleProp;
            
            // Resolve the reference
            refValue = propNode.getValue();
            // The ID is resolved through the model's ID property info; passing null as the last
            // argument asks for no ancestor chain, unlike resolveCrnID.
            outValue = mCluster.lookup(MFWModel.getInstance().getIDPropertyInfo(),
                                       refValue,
                                       mContext,
                                       null);
            executionTime  = System.currentTimeMillis() - runTime;
        } catch (RuntimeException rt) {
            if (API_Logging_Enabled) {
                log.logEnd(rt);
            }
            throw rt;
        }

        if (API_Logging_Enabled) {
            // The log records the raw reference string, not the resolved handle.
            log.setResult(refValue);
            log.logEnd();
        }

        if (mXQEUsageIndicatorService != null) {
            mXQEUsageIndicatorService.logMeasurements(TAG_GET_REFERENCED_PROPERTY_VALUE , executionTime);
        }

        return outValue;
    }

    /**
     * Like query, but evaluation starts at the given object node rather than the cluster root, so
     * this method does not read mCluster.
     */
    public MFWNodeHandle[] queryObject(MFWNodeHandle handleObj, MFWQuerySpec aQuerySpec) {
        MFWException.ASSERT(handleObj.isObject(), "Expecting a valid handle to an object node");
        MFWNodeHandle[] outHandles = null;
        ArrayList<MFWNode> outResult = new ArrayList<MFWNode>();
        long executionTime = 0L;

        MFWLogQuery  lq = null;
        
        if (API_Logging_Enabled) {
            lq = new MFWLogQuery( 0 , "GW:queryObject(handleObj, aQuerySpec)",
                                  this, aQuerySpec, handleObj);
        }

        try {
            long runTime = System.currentTimeMillis();
            // The object check above makes this cast expect an MFWNodeObject; other node classes
            // raise ClassCastException.
            MFWNodeObject parentObj = (MFWNodeObject)handleObj; 
            MFWXPathEvaluator evaluator = new MFWXPathEvaluator(mContext);
            evaluator.evaluate(parentObj, aQuerySpec, outResult);

            outHandles = issueNodeHandles(outResult);

            executionTime  = System.currentTimeMillis() - runTime;

            if (API_Logging_Enabled) {
                    lq.setResultHandles(outHandles);
            }
        } catch (RuntimeException t) {
                if (API_Logging_Enabled) {
                    lq.logEnd(t);
                }
                throw t;
        }

        if (API_Logging_Enabled) {
            lq.logEnd();
        }

        if (mXQEUsageIndicatorService != null) {
            mXQEUsageIndicatorService.logMeasurements(TAG_QUERY_OBJECT , executionTime);
        }

        return outHandles;
    }

    /**
     * Returns the children of the given object that match the short child-name ID, as handles in
     * the order the node supplied them.
     */
    public MFWNodeHandle[] getObjectChildren(MFWNodeHandle handleObj, short ridChildName) {
        MFWException.ASSERT(handleObj.isObject(), "Expecting a valid handle to an object node");
        ArrayList<MFWNode> outResult = new ArrayList<MFWNode>();
        MFWNodeHandle[] outHandles = null;

        MFWLogGetChildrenRID log = null;
        if (API_Logging_Enabled) {
                log = new MFWLogGetChildrenRID("GW:GetObjectChildren(handleObj, ridChildName)",
                                               this, ridChildName, handleObj);
        }
        long executionTime = 0L;
        
        try {
            long runTime = System.currentTimeMillis();
            // The object check sits before the log is created, so a wrong handle type fails
            // without a log entry.
            getObjectChildrenInternal((MFWNodeObject)handleObj, ridChildName, outResult);

            // Issue the node handles
            outHandles = issueNodeHandles(outResult);
            executionTime  = System.currentTimeMillis() - runTime;

            if (API_Logging_Enabled) {
                log.setResultHandles(outHandles);
            }
        } catch (RuntimeException t) {
                if (API_Logging_Enabled) {
                    log.logEnd(t);
                }
                throw t;
        }

        if (API_Logging_Enabled) {
            log.logEnd();
        }
        if (mXQEUsageIndicatorService != null) {
            mXQEUsageIndicatorService.logMeasurements(TAG_GET_OBJECT_CHILDREN , executionTime);
        }

        return outHandles;
    }

    /**
     * Returns every child of the object regardless of name.
     */
    public MFWNodeHandle[] getAllObjectChildren(MFWNodeHandle handleObj) {
        MFWNodeHandle[] outHandles = null ;
        ArrayList<MFWNode> outResult = new ArrayList<MFWNode>();

        MFWLogGetAllChildren log = null;
        if (API_Logging_Enabled) {
                log = new MFWLogGetAllChildren("GW:getAllObjectChildren(handleObj)",
                                               this, handleObj);
        }
        long executionTime = 0L;

        try {
            long runTime = System.currentTimeMillis();
            // Here the object check runs inside the try block, after the log entry is created.
            MFWException.ASSERT(handleObj.isObject(), "Expecting a valid handle to an object node");

            MFWNodeObject parentObj = (MFWNodeObject)handleObj;
            parentObj.queryAllChildren(mContext, outResult);

            outHandles = issueNodeHandles(outResult);
            executionTime  = System.currentTimeMillis() - runTime;

            if (API_Logging_Enabled) {
                log.setResultHandles(outHandles);
            }
        } catch (RuntimeException t) {
                if (API_Logging_Enabled) {
                    log.logEnd(t);
                }
                throw t;
        }

        if (API_Logging_Enabled) {
            log.logEnd();
        }
        if (mXQEUsageIndicatorService != null) {
            mXQEUsageIndicatorService.logMeasurements(TAG_GET_ALL_OBJECT_CHILDREN , executionTime);
        }
        return outHandles;
    }

    /**
     * Returns the children named ridChildObjName whose ridPropName property exists and, when
     * aPropValue is non-null, equals it.
     */
    public MFWNodeHandle[] findChildObjects(MFWNodeHandle handleObj,
                                            short ridChildObjName,
                                            short ridPropName,
                                            String aPropValue) {
        ArrayList<MFWNode> outResults = new ArrayList<MFWNode>();
        MFWException.ASSERT(handleObj.isObject(), "Expecting a valid handle to an object node");
        // -1 is rejected as the filter property ID; the child-name ID is not checked.
        MFWException.ASSERT(ridPropName != -1, "findChildObjects method expects a valid filter property");

        MFWNodeHandle[] outHandles = null;

        MFWLogFindChildObjects log = null;
        if (API_Logging_Enabled) {
                log = new MFWLogFindChildObjects("GW:findChildObjects(handleObj, ricChildObjName, ridPropName, aPropValue)",
                                                 this, handleObj, ridChildObjName, ridPropName, aPropValue);
        }
        long executionTime = 0L;

        try {
            long runTime = System.currentTimeMillis();
            ArrayList<MFWNode> vObjs = new ArrayList<MFWNode>();

            // First collects the candidate child objects, then filters them one by one below.
            getObjectChildrenInternal((MFWNodeObject)handleObj, ridChildObjName, vObjs);

            for (int idx=0; idx < vObjs.size(); idx++) {
                MFWNodeObject anObj = (MFWNodeObject) vObjs.get(idx);

                // Get the filter property of the child object
                ArrayList<MFWNode> vProps = new ArrayList<MFWNode>();
                // A fresh list per candidate keeps one object's properties from leaking into the
                // next check.
                getObjectChildrenInternal(anObj, ridPropName, vProps);

                // Candidates without the filter property are dropped, even when aPropValue is
                // null.
                if( ! vProps.isEmpty() )
                {
                    // A null aPropValue turns the filter into a presence test.
                    if( aPropValue == null )
                    {
                        outResults.add(vObjs.get(idx));
                    }
                    else
                    {
                        // Only the first matching property is compared; for example, an object
                        // whose filter property holds "a" then "b" is not returned for aPropValue
                        // "b".
                        MFWNodeProperty aProp = (MFWNodeProperty)vProps.get(0);
                        // Calling equals on aPropValue keeps a null property value from throwing;
                        // it simply does not match.
                        if( aPropValue.equals(aProp.getValue()) )
                        {
                            outResults.add(vObjs.get(idx));
                        }
                    }
                }
            }

            // Issue the Node handles
            outHandles = issueNodeHandles(outResults);
            executionTime  = System.currentTimeMillis() - runTime;

            if(API_Logging_Enabled) {
                log.setResultHandles(outHandles);
            }
        } catch (RuntimeException t) {
                // With logging enabled, a runtime failure here is recorded on the log; the failure
                // is then passed on to the caller.
                if (API_Logging_Enabled) {
                    log.logEnd(t);
                }
                throw t;
        }

        if (API_Logging_Enabled) {
            log.logEnd();
        }
        if (mXQEUsageIndicatorService != null) {
            mXQEUsageIndicatorService.logMeasurements(TAG_FIND_CHILD_OBJECTS , executionTime);
        }
        return outHandles;
    }

    /**
     * Collects the string value of each property node with the given name on the object.
     */
    public List<String> getObjectPropertyValues(MFWNodeHandle handleObj, short ridPropName) {
        // Stays null when the object has no such property, so callers get null rather than an
        // empty list.
        List<String> outList = null;

        MFWLogGetPropertyValue log = null;
        if (API_Logging_Enabled) {
                log = new MFWLogGetPropertyValue("queryProperties",
                                                 "GW:getObjectPropertyValues",
                                                 this, handleObj, ridPropName);
        }
        long executionTime = 0L;
        try {
            long runTime = System.currentTimeMillis();
            ArrayList<MFWNode> vPropNodes = new ArrayList<MFWNode>();

            // Get the property nodes with the given name
            getObjectChildrenInternal((MFWNodeObject)handleObj, ridPropName, vPropNodes);
            if (!vPropNodes.isEmpty()) {
                outList = new ArrayList<String>(vPropNodes.size());

                for (MFWNode  aNode : vPropNodes) {
                    // Every node returned for a property name is cast as a property; a
                    // non-property child with that name would raise ClassCastException.
                    outList.add( ((MFWNodeProperty)aNode).getValue());
                }
            }
            executionTime  = System.currentTimeMillis() - runTime;
        } catch (RuntimeException rt) {
            if (API_Logging_Enabled) {
                log.logEnd(rt);
            }
            throw rt;
        }

        if (API_Logging_Enabled) {
                log.setResult(outList);
                log.logEnd();
        }

        if (mXQEUsageIndicatorService != null) {
            mXQEUsageIndicatorService.logMeasurements(TAG_GET_OBJECT_PROPERTY_VALUES , executionTime);
        }
        return outList;
    }

    /**
     * Reads one named property of the object through querySingleChild and returns its string
     * value.
     */
    public String getObjectPropertyValue(MFWNodeHandle handleObj, short ridPropName) {
        String outValue = null;

        MFWLogGetPropertyValue log = null;
        if (API_Logging_Enabled) {
                log = new MFWLogGetPropertyValue("queryProperty",
                                                 "GW:getObjectPropertyValue",
                                                 this, handleObj, ridPropName);
        }
        long executionTime = 0L;
        try {
            long runTime = System.currentTimeMillis();
            MFWNode outNode = getObjectSingleChild(handleObj, ridPropName, (short) 1);

            // A missing property yields null instead of an exception.
            if (outNode != null) {
                outValue = ((MFWNodeProperty)outNode).getValue();
            }
            executionTime  = System.currentTimeMillis() - runTime;
        } catch (RuntimeException rt) {
            if (API_Logging_Enabled) {
                log.logEnd(rt);
            }
            throw rt;
        }

        if (API_Logging_Enabled) {
                log.setResult(outValue);
                log.logEnd();
        }

        if (mXQEUsageIndicatorService != null) {
            mXQEUsageIndicatorService.logMeasurements(TAG_GET_OBJECT_PROPERTY_VALUE , executionTime);
        }
        return outValue;
    }
    
    public boolean getObjectBooleanPropertyValue(MFWNodeHandle handleObj, short ridPropName) {
        // False is returned when the object has no such property.
        boolean outValue = false;

        MFWLogGetPropertyValue log = null;
        if (API_Logging_Enabled) {
                log = new MFWLogGetPropertyValue("queryProperty",
                                                 "GW:getObjectBooleanPropertyValue",
                                                 this, handleObj, ridPropName);
        }
        long executionTime = 0L;
        try {
            long runTime = System.currentTimeMillis();
            MFWNode outNode = getObjectSingleChild(handleObj, ridPropName, (short) 1);

            if (outNode != null) {
                outValue = ((MFWNodeProperty)outNode).getBooleanValue();
            }
            executionTime  = System.currentTimeMillis() - runTime;
        } catch (RuntimeException rt) {
            if (API_Logging_Enabled) {
                log.logEnd(rt);
            }
            throw rt;
        }

        if (API_Logging_Enabled) {
                log.setResult(outValue);
                log.logEnd();
        }

        if (mXQEUsageIndicatorService != null) {
            mXQEUsageIndicatorService.logMeasurements(TAG_GET_OBJECT_BOOLEAN_PROPERTY_VALUE , executionTime);
        }
        return outValue;
    }
    
    public int getObjectEnumPropertyValue(MFWNodeHandle handleObj, short ridPropName) {
        // -1 is returned when the object has no such property, so it stands apart from any value
        // the property can hold only if enum values are never -1.
        int outValue = -1;

        MFWLogGetPropertyValue log = null;
        if (API_Logging_Enabled) {
                log = new MFWLogGetPropertyValue("queryProperty",
                                                 "GW:getObjectEnumPropertyValue",
                                                 this, handleObj, ridPropName);
        }
        long executionTime = 0L;
        try {
            long runTime = System.currentTimeMillis();
            MFWNode outNode = getObjectSingleChild(handleObj, ridPropName, (short) 1);

            if (outNode != null) {
                outValue = ((MFWNodeProperty)outNode).getEnumValue();
            }
            executionTime  = System.currentTimeMillis() - runTime;
        } catch (RuntimeException rt) {
            if (API_Logging_Enabled) {
                log.logEnd(rt);
            }
            throw rt;
        }

        if (API_Logging_Enabled) {
            log.setResult(outValue);
            log.logEnd();
        }

        if (mXQEUsageIndicatorService != null) {
            mXQEUsageIndicatorService.logMeasurements(TAG_GET_OBJECT_ENUM_PROPERTY_VALUE , executionTime);
        }
        return outValue;
    }
    
    /**
     * Reads one named property of the object and resolves its value as an object ID in this
     * gateway's cluster.
     */
    public MFWNodeHandle getObjectReferencePropertyValue(MFWNodeHandle handleObj, short ridPropName) {
        MFWNodeHandle outValue = null;
        String refValue = null;

        MFWLogGetPropertyValue log = null;
        if (API_Logging_Enabled) {
                log = new MFWLogGetPropertyValue("queryProperty",
                                                 "GW:getObjectReferencePropertyValue",
                                                 this, handleObj, ridPropName);
        }
        long executionTime = 0L;
        try {
            long runTime = System.currentTimeMillis();
            MFWNode outNode = getObjectSingleChild(handleObj, ridPropName, (short) 1);

            // A missing property skips the lookup and returns null.
            if (outNode != null) {
                MFWNodeProperty refProp = (MFWNodeProperty)outNode;

                // Get the reference Value
                refValue = refProp.getValue();

                // Resolve the reference internally
                outValue = mCluster.lookup( MFWModel.getInstance().getIDPropertyInfo(), refValue, mContext, null);
            }
            executionTime  = System.currentTimeMillis() - runTime;
        } catch (RuntimeException rt) {
            if (API_Logging_Enabled) {
                log.logEnd(rt);
            }
            throw rt;
        }

        if (API_Logging_Enabled) {
            // As in getReferencePropertyValue, the raw reference string is logged rather than the
            // handle.
            log.setResult(refValue);
            log.logEnd();
        }

        if (mXQEUsageIndicatorService != null) {
            mXQEUsageIndicatorService.logMeasurements(TAG_GET_OBJECT_REFERENCED_PROPERTY_VALUE , executionTime);
        }
        return outValue;
    }

    /**
     * Returns the metadata source of the connection behind the cluster that owns the node, which
     * can differ from this gateway's own cluster.
     */
    public MFWMetadataSource getAssociatedMetadataSource(MFWNodeHandle handleNode) {
        MFWConnection aConn = null;
        MFWLogGetAssociatedMetadataSource log = null;
        if (API_Logging_Enabled) {
            log = new MFWLogGetAssociatedMetadataSource("GW:getAssociatedMetadataSource", this, handleNode);
        }
        long executionTime = 0L;
        try {
            long runTime = System.currentTimeMillis();
            // Determine the cluster that owns this node
            MFWCluster ownerCluster = ((MFWNode)handleNode).getCluster();
            aConn = ownerCluster.getConnection();
            executionTime  = System.currentTimeMillis() - runTime;

            if (API_Logging_Enabled) {
                log.setMetadataSource(aConn.getSource());
            }
        } catch (RuntimeException rt) {
            if (API_Logging_Enabled) {
                log.logEnd(rt);
            }
            throw rt;
        }

        if (API_Logging_Enabled) {
            log.logEnd();
        }

        if (mXQEUsageIndicatorService != null) {
            mXQEUsageIndicatorService.logMeasurements(TAG_GET_ASSOSIATED_METADATA_SERVICE , executionTime);
        }

        // getSource is called again after logging, and that second result is the one returned.
        return aConn.getSource();
    }

    // Internal methods
    private void getObjectChildrenInternal(MFWNodeObject parentObj, short ridChildName, ArrayList<MFWNode> outList) {
        // Callers always pass a list they created, so results never mix between calls.
        parentObj.queryChild(mContext, ridChildName, outList);
    }

    /**
     * The nodeType argument does not take part in the lookup; the result is null when the object
     * has no child with that name, which every caller checks.
     */
    private MFWNode getObjectSingleChild(MFWNodeHandle handleObj, short ridChildName, short nodeType) {
        MFWNodeObject parentObj = (MFWNodeObject)handleObj;
        MFWNode outNode = parentObj.querySingleChild(mContext, ridChildName);
        return outNode;
    }



    /**
     * Looks up the given ID in the cluster and returns the chain of ancestor objects the lookup
     * records.
     */
    public MFWNodeHandle[] resolveCrnID(String crnId) {
        MFWLogCrnIdResolution  log = null;

        if (API_Logging_Enabled) {
                log = new MFWLogCrnIdResolution("GW:resolveCrnID", this,crnId);
        }
        // Null or empty IDs are rejected after the log is created but before timing starts, so
        // this failure is not recorded on the log.
        MFWException.ASSERT( ((( null != crnId) && (crnId.length() > 0))), "Expecting a valid CRN Id");

        ArrayList<MFWNodeObject> ancestorsChain = new ArrayList<MFWNodeObject>();
        long executionTime = 0L;

        try {
            long runTime = System.currentTimeMillis();
            // The found node itself is discarded; only the ancestorsChain list filled by the
            // lookup becomes the result.
            mCluster.lookup(
                MFWModel.getInstance().getIDPropertyInfo(),
                crnId,
                mContext,
                ancestorsChain);


            executionTime  = System.currentTimeMillis() - runTime;
        } catch (RuntimeException rt) {
            if (API_Logging_Enabled) {
                log.logEnd(rt);
            }
            throw rt;
        }

        // Handles are issued outside the try block, after the elapsed time was taken.
        MFWNodeHandle[] nodehandles = issueNodeHandles(ancestorsChain);
        if (API_Logging_Enabled) {
            log.setResultHandles(nodehandles);
            log.logEnd();
        }

        if (mXQEUsageIndicatorService != null) {
            mXQEUsageIndicatorService.logMeasurements(TAG_RESOLVE_CRN_ID , executionTime);
        }
        return nodehandles;
    }

    /**
     * Copies result nodes into a handle array of exactly the same length, preserving order; each
     * node must be assignable to MFWNodeHandle or toArray throws ArrayStoreException.
     */
    private MFWNodeHandle[] issueNodeHandles(ArrayList<? extends MFWNode> resultNodes) {
        // Exact sizing makes toArray fill this array in place rather than allocate a new one.
        MFWNodeHandle[] outHandles = new MFWNodeHandle[resultNodes.size()];
        resultNodes.toArray(outHandles);
        return outHandles;
    }

    public MFWNodeKey getNodeKey(MFWNodeHandle hNode) {
        // Neither logged nor timed; the key type is chosen by MFWNodeKey.buildKey.
        MFWNodeKey aNodeKey = MFWNodeKey.buildKey(hNode);
        return aNodeKey;
    }

    public MFWNodeHandle getNodeByKey(MFWNodeKey kNode) {
        long runTime = System.currentTimeMillis();
        // Indexed keys are resolved by ID lookup and return immediately, so only the XPath branch
        // reports a measurement.
        if (kNode instanceof MFWNodeKeyIndexed) {
            return mCluster.lookup(	MFWModel.getInstance().getIDPropertyInfo(),
                                    ((MFWNodeKeyIndexed)kNode).getIndexedKey(),
                                    mContext,
                                    null);
        } else {
            // Any key that is neither indexed nor XPath fails this assertion.
            MFWException.ASSERT(kNode instanceof MFWNodeKeyXPath, "Unexpected node key type");
            String xPath = ((MFWNodeKeyXPath)kNode).getXPath();

            ArrayList<MFWNode> outResult = new ArrayList<MFWNode>(1);
            MFWXPathEvaluator evaluator = new MFWXPathEvaluator(mContext);
            // The stored XPath is evaluated from the cluster root, as in query.
            evaluator.evaluate(mCluster.getRootNode(), MFWQuerySpec.create(xPath), outResult);

            MFWNodeHandle[] outHandles = issueNodeHandles(outResult);
            long executionTime  = System.currentTimeMillis() - runTime;
            if (mXQEUsageIndicatorService != null) {
                mXQEUsageIndicatorService.logMeasurements(TAG_GET_NODE_BY_KEY , executionTime);
            }
            // Returns the first match only, or null when nothing matched; further matches are
            // dropped.
            return outHandles.length > 0 ? outHandles[0] : null;
        }
    }

    /**
     * Builds a reuse indicator from the persistent cluster file path of this gateway's cluster;
     * mCluster must be set.
     */
    public MFWGatewayReuseIndicator getReuseIndicator() {
        long runTime = System.currentTimeMillis();

        MFWGatewayReuseIndicator outIndicator = new MFWGatewayReuseIndicator();
        outIndicator.addCluster(mCluster.getConnection().getReuseInfo().getPersistentClusterFilePath());
        // Digest runs after the only cluster path has been added.
        outIndicator.digest();

         long executionTime  = System.currentTimeMillis() - runTime;
        if (mXQEUsageIndicatorService != null) {
            mXQEUsageIndicatorService.logMeasurements(TAG_GET_REUSE_INDICATOR, executionTime);
        }
        return outIndicator;
    }
	
    /**
    * @description
    *    Query the cluster and its linked clusters for all objects of the given type
    *
    * @return the list of objects
    */
    public MFWNodeHandle[] lookupObjectsByType(short classGUID) {
        long runTime = System.currentTimeMillis();
        // The capacity of 100 is only a sizing hint; the list grows as needed.
        List<MFWNodeObject> outObjs = new ArrayList<MFWNodeObject>(100);
        // This gateway's cluster is searched first, so its objects precede those from linked
        // clusters in the result.
        mCluster.getIndexManager().lookupObjectsByType(classGUID, outObjs);

        // Connect and add to the list any related clusters
        List<MFWCluster> linkedClusters = mCluster.connectAllLinkedClustersFor(mContext);

        for (MFWCluster linkCluster : linkedClusters) {
            // Each linked cluster appends to the same list; the list is not deduplicated.
            linkCluster.getIndexManager().lookupObjectsByType(classGUID, outObjs);
        }

        MFWNodeHandle[] outHandles = new MFWNodeHandle[outObjs.size()];
        outObjs.toArray(outHandles);
        long executionTime  = System.currentTimeMillis() - runTime;
        if (mXQEUsageIndicatorService != null) {
            mXQEUsageIndicatorService.logMeasurements(TAG_LOOKUP_OBJECTS_BY_TYPE, executionTime);
        }
        return outHandles;
    }

    /**
     * Always reports true; no cluster or context state is consulted.
     */
    public boolean hasRoleBasedSecurityViews() {
        return true;
    }

    /**
     * Always reports true, like hasRoleBasedSecurityViews.
     */
    public boolean hasUserSecurityViews() {
        return true;
    }

}
