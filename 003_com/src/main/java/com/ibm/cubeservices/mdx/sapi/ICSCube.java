/*
 * Declares the server-side cube contract, layered on ICube. It covers the creation, schema, data
 * and refresh dates; name lookups that return the IServer metadata types; start, stop and state
 * queries; per-session reservation; and security manager access. IServerCatalog.getCSCube hands
 * out instances, and dimensions, members, named sets and result sets point back to them.
 */
package com.ibm.cubeservices.mdx.sapi;

import com.zalnenex.mdx.CubePropertyMap;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.ibm.cubeservices.mdx.common.Session;

import java.util.Date;

public interface ICSCube extends ICube {
	// accessors
	Date getCreateDate();
	Date getLastSchemaUpdate();
	Date getLastDataUpdate();
	Date getLastRefreshDate();

	// lookup methods
	IServerMeasure getSecuredMeasure(String name);
	IServerMeasure[] getSecuredMeasures() throws Exception;
	IServerDimension lookupDimension(String name) throws Exception;
	IServerDimension[] getSecuredDimensions() throws Exception;
	IServerHierarchy lookupHierarchy(String name) throws Exception;
	/**
	 * lookupLevel and getSecuredMeasure declare no checked exception, unlike the other lookups
	 * here.
	 */
	IServerLevel lookupLevel(String name);
	IServerMember lookupMember(String name) throws Exception;
	
	// cube state methods
	void start() throws Exception;
	void stop() throws Exception;
	int getState();
	void setRefreshDate(Date date);
	String getModelSchemaVersion();
	void setCubeParameters(CubePropertyMap props);

	boolean isVirtual();
	boolean isEnabled();
	boolean isRunning();
	boolean isStopped();
	/**
	 * Paired with removeCubeReservationForSession, which takes the same Session type; the boolean
	 * result reports the outcome of the reservation.
	 */
	boolean reserveRunningCubeForSession(Session session);
	void removeCubeReservationForSession(Session session);


	void setSecurityManager(SecurityManagerInterface sm);
	SecurityManagerInterface getSecurityManager();
    /**
     * Overload keyed by a Provider, beside the no-argument getter that pairs with
     * setSecurityManager.
     */
    SecurityManagerInterface getSecurityManager(Provider p);

    void setStartDate(Date date);
    void setStopDate(Date date);
    Date getStartDate();
    Date getStopDate();
    String getSessionUserName();
}
