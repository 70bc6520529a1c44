package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.framework.nodeKey.MFWNodeKey;
import com.norbevia.mfw4j.utilities.IMFWUsageIndicator;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.List;

/**
 * Model representation of a FM model in a container specific for a particular run-time invocation.
 * <p>
 * The underlying implementation is subject to change and is not intended to be exposed.
 */
public abstract class MFWGateway {

	/**
	 * The tag under which the time taken to open a gateway is logged to the usage indicator
	 * service.
	 */
	private static final String TAG_OPEN = "MFW4j/MFWGateway/open";

    /**
     * Open a new gateway.
     *
     * Must invoke close() to make sure gateway's associated resources
     * get returned to the pool.
     *
     * @param aGatewayID                    Logical name to be associated with the gateway.
     * @param aContext                       Object holding various context related information (e.g. user identity).
     * @param aMetadataSrc                  Metadata source to set the gateway up from.
     * @return                              Reference to a new MFW4j object.
     */
    public static MFWGateway open(String aGatewayID,
                                  MFWRequestContext aContext,
                                  MFWMetadataSource aMetadataSrc) {

    	MFWException.ASSERT(aContext instanceof MFWRequestContextUser, "Unexpected request context type");
		IMFWUsageIndicator xqeUsageIndicatorService = aContext.getXQEUsageIndicatorService();

		// The elapsed time covers construction plus setup. It is logged only when a usage
		// indicator service is present, and nothing is logged if setup throws.
		long runTime = System.currentTimeMillis();
		
        MFWGatewayImpl outGW = new MFWGatewayImpl(aGatewayID, (MFWRequestContextUser) aContext);
        MFW.getInstance().setupGateway(outGW, aMetadataSrc);
       
        long executionTime = System.currentTimeMillis() - runTime;
        
		if (xqeUsageIndicatorService != null) 
			xqeUsageIndicatorService.logMeasurements(TAG_OPEN, executionTime);        
		
        return outGW;
    }

      /**
       * Ensure that gateway's associated resources get returned to the pool.
       *
       */
    public void close() {
        // Assumes every instance is an MFWGatewayImpl, as open() creates; any other subclass fails
        // with ClassCastException here.
        MFW.getInstance().teardownGateway((MFWGatewayImpl)this);
    }

    protected MFWGateway() {
    }
    
    public abstract MFWRequestContext getContext();
    public abstract String getID();

    public abstract MFWNodeHandle[] query(MFWQuerySpec aSpec);

    public abstract String getPropertyValue(MFWNodeHandle aPropNode);
    public abstract boolean getBooleanPropertyValue(MFWNodeHandle aPropNode);
    public abstract int getEnumPropertyValue(MFWNodeHandle aPropNode);
    public abstract MFWNodeHandle getReferencePropertyValue(MFWNodeHandle aRefProperty);

    public abstract MFWNodeHandle[] queryObject(MFWNodeHandle aNode, MFWQuerySpec aSpec);
    public abstract MFWNodeHandle[] getObjectChildren(MFWNodeHandle aObjNode, short aFilter);
    public abstract MFWNodeHandle[] getAllObjectChildren(MFWNodeHandle aObjNode);
    public abstract MFWNodeHandle[] findChildObjects(MFWNodeHandle aObjNode,
    													  short aChildType,
                                                          short aPropRID,
                                                          String aPropValueToMatch);

    public abstract String getObjectPropertyValue(MFWNodeHandle anObjNode, short aPropRID);
    public abstract boolean getObjectBooleanPropertyValue(MFWNodeHandle anObjNode, short aPropRID);
    public abstract int getObjectEnumPropertyValue(MFWNodeHandle anObjNode, short aPropRID);
    public abstract MFWNodeHandle getObjectReferencePropertyValue(MFWNodeHandle anObjNode, short aPropRID);
    public abstract List<String> getObjectPropertyValues(MFWNodeHandle anObjNode, short aPropRID);

    public abstract MFWMetadataSource getAssociatedMetadataSource(MFWNodeHandle aNode);
    public abstract MFWNodeHandle[] resolveCrnID(String anID);

    public abstract MFWNodeKey getNodeKey(MFWNodeHandle aNode);
    public abstract MFWNodeHandle getNodeByKey(MFWNodeKey aKey);

    public abstract MFWGatewayReuseIndicator getReuseIndicator();
    
    public abstract MFWNodeHandle[] lookupObjectsByType(short ridType);
    public abstract boolean hasUserSecurityViews();
    /*
     * Role based security views are represented in gateway and can be applied to some users. 
     */
    public abstract boolean hasRoleBasedSecurityViews();
    
    public abstract boolean isStale(boolean xuserchanged);
    public abstract boolean isStale(boolean xuserchanged, MFWMetadataSource xnewmetadata);
    public abstract boolean isStale(boolean xuserchanged, MFWMetadataSource xmetadataSourceCandidate, boolean touchsharedcachefirst);
}
