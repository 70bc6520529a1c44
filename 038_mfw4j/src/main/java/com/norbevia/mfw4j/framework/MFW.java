package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.framework.log.MFWLogGateway;
import com.norbevia.mfw4j.utilities.MFWConfiguration;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class MFW {

	private static MFW gSingleton = new MFW();
	
	private static final String OFFLINE_OLAP_UNIT_TESTING = "offLineOLAPUnitTesting";
	
	//Guards the list of loaded adaptors
	private ReentrantReadWriteLock 	mRWLock = new ReentrantReadWriteLock();
	
	private ArrayList<MFWAdaptor> mAdaptors = new ArrayList<MFWAdaptor>();//Our list of available adaptors.
	
	//I want to keep track of the gateways that have been created so we can destroy 
	//them when we get a destroy method call.
	private ConcurrentLinkedQueue<MFWGatewayImpl> mGateways = new ConcurrentLinkedQueue<MFWGatewayImpl>();
	
	static MFW getInstance(){
		return MFW.gSingleton;
	}
	
	private MFW(){
		// The model and connection manager are created while gSingleton is still unassigned, so
		// their startup cannot call getInstance() here and get the finished MFW.
		MFWModel.getInstance();//spin this up before the Singleton is set
		MFWConnectionManager.getInstance();
	}
	void destroy()
	{
		//destroy all gateways we are tracking
		Iterator<MFWGatewayImpl> gwItr = mGateways.iterator();
		while( gwItr.hasNext() ){
			// Gateways are destroyed before the adaptors they were set up through.
			gwItr.next().destroy();
		}
		Iterator<MFWAdaptor> adItr = mAdaptors.iterator();
		while( adItr.hasNext() ){
			MFWAdaptor anAdaptor = adItr.next();
			anAdaptor.destroy();
		}
		mGateways.clear();//this empties this guy
		mAdaptors.clear();//this empties this guy
		// Framework singletons are torn down last, after everything that may still use them.
		MFWModelRes.getInstance().destroy();
		MFWModel.getInstance().destroy();
		MFWConfiguration.getInstance().destroy();
	}
	
	// This is the method that the Gateway will call to find or create the cluster
	// Basically the contract between the framework and the adaptor is this:
	// the adaptor needs to create a new cluster if it is missing, and return the cluster.
	void setupGateway(MFWGatewayImpl newGW, MFWMetadataSource aSrc){
		final String meth = "MFW::setupGateway";
		MFWLogGateway log = new MFWLogGateway(meth, newGW.getID(), newGW.getRequestContext(), aSrc);
		try{
			MFWRequestContextUser newGWContext = newGW.getRequestContext();
			// If any step fails, the gateway is destroyed and never tracked. Only gateways that
			// finish setup reach mGateways.
			MFWCluster aCluster = findOrCreateCluster(newGW, newGWContext, aSrc, null);
			newGW.setCluster(aCluster);
			newGWContext.setGatewayCluster(aCluster);
		}
		catch(RuntimeException t)
		{
			newGW.destroy();
			log.logEnd(t);
			throw t;
		}
		log.logEnd();
		mGateways.add(newGW);
	}
	void teardownGateway(MFWGatewayImpl oldGW)
	{
		// Only tracked gateways are destroyed here. A second teardown, or one for a gateway whose
		// setup failed, does nothing.
		boolean bIsValid = mGateways.remove(oldGW);
		if( bIsValid ){
			oldGW.destroy();
		}
		oldGW = null;
	}
	
	MFWCluster findOrCreateCluster(MFWClusterOwner anOwner, MFWRequestContextUser aContext,
			MFWMetadataSource aMetadataSrc, MFWNodeObject aLinkNodeParent){
		MFWCluster outCluster = null;
		
		// Find the adaptor for this source and ask it for a connection
		MFWAdaptor anAdaptor = findOrCreateAdaptor(aContext, aMetadataSrc);
		
		MFWConnection aConnection = anAdaptor.findOrCreateConnection(anOwner, aContext, aMetadataSrc, aLinkNodeParent);

		// Block until the connection has finished setup, so that getCluster() below sees its
		// result.
		aConnection.waitForSetup();
		
		MFWException.ASSERT( aConnection.getCluster() != null, "Connection cannot be null ... the adaptor failed to return a valid connection");

		outCluster = aConnection.getCluster();
		
		// Every find or create refreshes the cluster's last-access time.
		outCluster.setLastAccessedTime(System.currentTimeMillis());
		
		return outCluster;
	}
	
	//Picks the adaptor class configured for the source type and finds or loads it.
	private MFWAdaptor findOrCreateAdaptor(MFWRequestContextUser aContext, MFWMetadataSource aSource){
		MFWConfiguration.MFWConfigSource aSrcCnfg = MFWConfiguration.getInstance().getConfigInfoFor(aSource.getType());
		MFWException.ASSERT(aSrcCnfg != null, "no configuration entry was found for source type of:", aSource.getType());
		
		String adaptorClassName = aSrcCnfg.getAdaptorClassName();

		//the premise here is that if we are not in execution context, then we want to go back to the MDDS
		if( "com.norbevia.mfwa4j.adaptorDim.MFWDimAdaptor".equals(adaptorClassName) ){
			// With no XQE execution environment, the MDDS variant is used instead. The exception
			// is when the prompt resolution is named offLineOLAPUnitTesting. A null prompt
			// resolution also selects MDDS.
			if( aContext.getXQEExecutionEnvironment() == null 
			    &&( aContext.getPromptResolution() == null || 
			    		!OFFLINE_OLAP_UNIT_TESTING.equals(aContext.getPromptResolution().getName() ))){
				//then find the adaptor for MDDS
				adaptorClassName = "com.norbevia.mfwa4j.adaptorDimMDDS.MFWDimAdaptor";
				
			}
		}
		return findOrLoadAdaptor(aSource.getType(), adaptorClassName, aSrcCnfg);
		
	}
	
	private MFWAdaptor findOrLoadAdaptor(String srcType, String adaptorClassName, MFWConfiguration.MFWConfigSource aSrcCnfg){
		MFWAdaptor outAdaptor = null;
		
		// The read lock must be released before the write lock is taken below, because
		// ReentrantReadWriteLock cannot upgrade a held read lock to a write lock; trying would
		// block forever.
		mRWLock.readLock().lock();
		try{
			outAdaptor = findAdaptor( srcType, adaptorClassName );
		}
		finally{
			mRWLock.readLock().unlock();
		}
		if( outAdaptor == null ) {
			
			//gotta bring the class in
			//I gotta lock to prevent races against running this thing twice
			mRWLock.writeLock().lock();
			try{
				//when we were blocked somone else may have brought the adaptor in
				outAdaptor = findAdaptor( srcType, adaptorClassName );
				if( outAdaptor != null ) {
					return outAdaptor;
				}
				outAdaptor = instantiateAdaptor(adaptorClassName);
				MFWException.ASSERT(outAdaptor != null, "Unable to instantiate an adaptor of type:", adaptorClassName);
				
				// Set the config before adding to the list, because findAdaptor calls
				// getSourceConfig() on every entry and would fail on an adaptor without one.
				outAdaptor.setSourceConfig( aSrcCnfg);
				mAdaptors.add(outAdaptor);
				
			}
			finally{
				mRWLock.writeLock().unlock();
			}	
		}
	
		return outAdaptor;
	}
	
	private ArrayList<MFWAdaptor> copyAdaptors()
	{
		mRWLock.readLock().lock();
		try{
			return new ArrayList<MFWAdaptor>(mAdaptors);
		}
		finally{
			mRWLock.readLock().unlock();
		}
	}
	
	private MFWAdaptor findAdaptor(String srcType, String adaptorClassName)
	{
		MFWAdaptor outAdaptor = null;
		Iterator<MFWAdaptor> adItr = mAdaptors.iterator();
		while( adItr.hasNext() ){
			MFWAdaptor anAdaptor = adItr.next();
			// Adaptors are keyed by source type plus class name, so one adaptor class can be
			// loaded once for each source type that uses it.
			if( anAdaptor.getSourceConfig().getSourceType().equals( srcType ) 
					&& anAdaptor.getClass().getName().equals(adaptorClassName) ){
				outAdaptor = anAdaptor;
				return outAdaptor;
			}
		}
		return outAdaptor;
	}
	
	private MFWAdaptor instantiateAdaptor(String adaptorClassName)
	{
		MFWAdaptor outAdaptor = null;
		try{
			Class adaptorClass = Class.forName(adaptorClassName);
			outAdaptor = (MFWAdaptor)adaptorClass.newInstance();
		}
		catch(Exception e){
			// Any reflection failure, such as a missing class, no public no-arg constructor or
			// wrong type, ends up here. If ASSERT returns, null reaches the check in
			// findOrLoadAdaptor.
			MFWException.ASSERT(false,"Failed to create adaptor of type: " + adaptorClassName);
		}
		return outAdaptor;
	}
	

	
	/**
	 * Clean cache will work first by evicting connections.
	 * Next connections will remember the PMC IDs associated to them.
	 * Then the PMC cache will delete any PMC IDs that are not associated.
	 * 
	 * @param includePMCs
	 */
	void cleanCaches(boolean includePMCs){
		Iterator<MFWAdaptor> adItr = copyAdaptors().iterator();
		while( adItr.hasNext() ){
			MFWAdaptor anAdaptor = adItr.next();
			anAdaptor.evictConnections();
		}

		// Connections are evicted first, so the in-use PMC list reflects only the connections that
		// remain.
		if( includePMCs ){
			ArrayList<String> inUsePMCs = new ArrayList<String>(100);
			
			adItr = copyAdaptors().iterator();
			while( adItr.hasNext() ){
				MFWAdaptor anAdaptor = adItr.next();
				anAdaptor.collectInUsePMCs(inUsePMCs);
			}
			
			Map<String, ArrayList<String>> mapExpiredPMCs = new HashMap<String, ArrayList<String>>(20);
			MFWAdaptor.collectExpiredPMCs(inUsePMCs, mapExpiredPMCs);
			
			 Iterator<Map.Entry<String, ArrayList<String>>> expItr = mapExpiredPMCs.entrySet().iterator();
			 while( expItr.hasNext() ){
				 Map.Entry<String, ArrayList<String>>  expEntry= expItr.next();
				 
				 MFWConfiguration.MFWConfigSource aSrcCnfg = MFWConfiguration.getInstance().getConfigInfoFor(expEntry.getKey());
				 MFWException.ASSERT(aSrcCnfg != null, "no configuration entry was found for source type of:", expEntry.getKey());
					
				 // This may load an adaptor that was never used, just so it can delete its source
				 // type's expired PMCs.
				 MFWAdaptor anAdaptor = findOrLoadAdaptor( expEntry.getKey(), 
						 aSrcCnfg.getAdaptorClassName(), aSrcCnfg);
				 anAdaptor.deleteExpiredPMCs(expEntry.getValue());
			 }
		}
	}
}
