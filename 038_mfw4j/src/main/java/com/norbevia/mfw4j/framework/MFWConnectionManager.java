/*
 * Runs one daemon thread that repeatedly asks MFW to clean its caches, and cleans the PMC caches
 * as well on every m_checkPMCsCycle-th pass. The singleton is built with default settings. The
 * static initializer then replaces them from the connectionManager configuration section and
 * starts the thread, so settings and policy lists are filled before run() first executes. Eviction
 * policies from the configuration go into a cluster list and a PMC list, which callers read
 * through the package-level getters. Between passes the loop waits on m_countingSemaphor;
 * doWakeup() uses it to trigger an early pass, and shutDownAndExit() uses it to end the loop.
 */
package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.framework.log.MFWLogEvictionManagerWakeup;
import com.norbevia.mfw4j.framework.policies.MFWEvictionPolicy;
import com.norbevia.mfw4j.framework.policies.MFWEvictionPolicyLastAccessed;
import com.norbevia.mfw4j.framework.policies.MFWEvictionPolicyMaxAge;
import com.norbevia.mfw4j.framework.policies.MFWEvictionPolicyOnClose;
import com.norbevia.mfw4j.framework.policies.MFWPMCEvictionPolicyLastAccessed;
import com.norbevia.mfw4j.utilities.MFWConfiguration;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  This thread is responsible to clean DS or Model clusters and PMC clusters
 */
public class MFWConnectionManager extends Thread {
	/**
	 * Pause between passes in milliseconds: 20000 by default, replaced when the configuration
	 * gives wakeupInterval.
	 */
	private long        			m_wakeUpInterval;
    /**
     * Monitor shared by run(), doWakeup() and shutDownAndExit(); each wait and notify call must
     * hold its lock.
     */
    private Object                  m_countingSemaphor = new Object();
    /**
     * Filled from clusterPolicy elements and from any addEvictionPolicy calls.
     */
    private ArrayList<MFWEvictionPolicy>  m_evictionPoliciesCluster = new ArrayList<MFWEvictionPolicy>();
    /**
     * Filled from PMCPolicy elements; lastAccessed is the only PMC policy type built.
     */
    private ArrayList<MFWEvictionPolicy>  m_evictionPoliciesPMC = new ArrayList<MFWEvictionPolicy>();
    /**
     * Set by shutDownAndExit() and checked only at the top of each loop pass, so a pass already
     * under way still completes.
     */
    private boolean 				m_finished;
	private short					m_checkPMCsCycle; // number of cycles before checking for PMC expiry
	private short					m_curCycle;       // index of the current wakeup cycle (If curCycle = checkPMCsCycle, check PMCs)
    /**
     * Created when the class loads; the static block below depends on this instance already
     * existing.
     */
    private static MFWConnectionManager CONNECTION_MANAGER = new MFWConnectionManager();
    
    static {
    	// The configuration is read before start(), so the run loop never works with the
    	// constructor defaults that the configuration replaces.
    	CONNECTION_MANAGER.initializeFromConfigFile(); 
    	CONNECTION_MANAGER.start();
    }
    
    private MFWConnectionManager() {    	
		m_wakeUpInterval = 20000; 
		m_finished = false;
		// As a daemon, this thread does not keep the JVM alive.
		setDaemon(true);
		setName("MFWConnectionManager");
		m_checkPMCsCycle = 10;
		m_curCycle = 0;
    }

    static MFWConnectionManager getInstance() { return CONNECTION_MANAGER; }

    ArrayList<MFWEvictionPolicy>  getEvictionPolicies() { 	return m_evictionPoliciesCluster;     }
    ArrayList<MFWEvictionPolicy>  getPMCEvictionPolicies() { return m_evictionPoliciesPMC;     }
    void addEvictionPolicy(MFWEvictionPolicy policy) { m_evictionPoliciesCluster.add(policy); }

   /**
    * Main entrance of the thread triggered after the sleep is done, or when waking up explicitly with doWakeup
    */
   public void run() {    	
     while (!m_finished)
     {
    	 // wait for the wakeup interval
    	 synchronized(m_countingSemaphor)
 	     {
 	         try {
 	        	 // Returns after m_wakeUpInterval ms or on a notify from doWakeup() or
 	        	 // shutDownAndExit(). Any exception, such as an interrupt, is ignored, so a
 	        	 // cleaning pass follows either way.
 	        	 m_countingSemaphor.wait(m_wakeUpInterval); 
 	         }
 	         catch(Exception e) {}
 	    }
    	// run and log it

		String camMethName = "MFWConnectionManager::run()";
		MFWLogEvictionManagerWakeup log = new MFWLogEvictionManagerWakeup(camMethName);
 	    try {
 	    	// Every wakeup counts toward the PMC cycle, whether timed or explicit. With the
 	    	// defaults of 10 cycles and 20000 ms, the tenth pass cleans PMCs, about every 200
 	    	// seconds when there are no explicit wakeups.
 	    	m_curCycle++;
 	    	if (m_curCycle == m_checkPMCsCycle) {
 	    		m_curCycle = 0;
 	    		(MFW.getInstance()).cleanCaches(true); // also clean PMC caches
 	    	} else {
 	    		(MFW.getInstance()).cleanCaches(false);
 	    	}
 		} catch (Throwable t) {    		
    		// A failure while cleaning is logged and swallowed so the thread keeps running;
    		// logEnd() below still runs after it.
    		try {log.logEnd(t); } catch (Throwable x) {}    			
 		}
 		log.logEnd();
     }
   }
 

   /**
    * Tell the thread to finish it's job, and wait 'forever' until it finishes. 
    */
   void shutDownAndExit() {    	   
	   // Set before notifying, so the woken thread runs at most one more pass and then leaves the
	   // loop.
	   m_finished = true;
	   synchronized(m_countingSemaphor) {
		   m_countingSemaphor.notifyAll();
	   }
	   try {
		  // Blocks until run() returns; an interrupt ends the wait early and is ignored.
		  join();
	   } catch (java.lang.InterruptedException e) {
	   }
   }

    /*
     *    When called, explicitly wakes up the thread
     */
    void doWakeup() {
 	   synchronized(m_countingSemaphor) {
			// If the thread is in the middle of a pass rather than waiting, this notification is
			// lost and the next pass comes after the normal interval.
			m_countingSemaphor.notify();  // wake up threads waiting on the semaphor
		}  	 	
    }
    
    private void initializeFromConfigFile() {
    	// Reads the connectionManager section: wakeupInterval (in minutes), checkPMCsCycle and
    	// the evictionPolicies made of clusterPolicy and PMCPolicy elements.
		Element elmRoot = MFWConfiguration.getInstance().getConnectionManagerConfiguration();
 		NodeList wakeup = elmRoot.getElementsByTagName("wakeupInterval");
 		if (wakeup.getLength() > 0 ) {
 			String value = wakeup.item(0).getFirstChild().getNodeValue();
 			int inMinutes = Integer.parseInt(value);
 			// The configured value is in minutes; the 60L factor forces long arithmetic, so 5
 			// becomes 300000 ms.
 			m_wakeUpInterval = inMinutes * 60L * 1000; // in milliseconds 			
 		}
 		NodeList pmcCycle = elmRoot.getElementsByTagName("checkPMCsCycle");
 		if (pmcCycle.getLength() > 0 ) {
 			String value = pmcCycle.item(0).getFirstChild().getNodeValue();
 			// The cast to short truncates values outside the short range.
 			m_checkPMCsCycle = (short) Integer.parseInt(value); 
 		}
 		   		
 		NodeList evePolicies = elmRoot.getElementsByTagName("evictionPolicies");
		// Exactly one evictionPolicies section is required, and only its direct children are
		// scanned.
		MFWException.ASSERT(evePolicies.getLength() == 1, "Expecting a single sectioon for eviction policies in the config file");
 		for (Node aNode = evePolicies.item(0).getFirstChild(); aNode != null; aNode = aNode.getNextSibling()) { 			
 			if (aNode.getNodeType() != Node.ELEMENT_NODE)
 				continue;
 		    if ( (!"clusterPolicy".equals(aNode.getNodeName()))  && (!"PMCPolicy".equals(aNode.getNodeName()))) 
 				continue;
 		    
 			Element elem = (Element) aNode;
 			boolean isClusterPolicy = "clusterPolicy".equals(elem.getNodeName());
			String priorityString = elem.getAttribute("priority");
 			
 			// When the priority attribute is absent, getAttribute returns an empty string, so
 			// priority stays 0.
 			int priority = 0; 			
 			if ("".equals(priorityString)) {
 				//TODO::: should have a warning here
			}
 			else {
 				priority = Integer.parseInt(priorityString);
 			}
			// Stays null for an unknown type, for an onClose PMCPolicy, or when the required
			// property value is missing. Such an element is then neither stored nor given sources.
			MFWEvictionPolicy evictionPolicy = null;
			String attValue = elem.getAttribute("type");
			if (isClusterPolicy && "lastAccessed".equals(attValue)) {	
				String val = getPropertyValue("lastAccessed", elem);
				if (val == null || "".equals(val)) {
 					//TODO::: should have a warning here
				} else {
					evictionPolicy = new MFWEvictionPolicyLastAccessed(priority, Integer.parseInt(val)); 
				}				
			} else if (isClusterPolicy &&  "maxAge".equals(attValue)) {				
				String val = getPropertyValue("maxAge", elem);
				if (val == null || "".equals(val)) {
 					//TODO::: should have a warning here
				} else {
					evictionPolicy = new MFWEvictionPolicyMaxAge(priority, Integer.parseInt(val)); 
				}					
			} else if (isClusterPolicy && "onClose".equals(attValue)) {
				evictionPolicy = new MFWEvictionPolicyOnClose(priority);
			} else if (!isClusterPolicy && "lastAccessed".equals(attValue)) {	
				String val = getPropertyValue("lastAccessed", elem);
				if (val == null || "".equals(val)) {
 					//TODO::: should have a warning here
				} else {
					evictionPolicy = new MFWPMCEvictionPolicyLastAccessed(priority, Integer.parseInt(val)); 
				}				
			} 
			
			// Only the first direct appliesTo child is used.
			NodeList elemChildren = elem.getChildNodes();			
			Element appliesTo = null;
			for (int childIdx = 0; childIdx < elemChildren.getLength(); childIdx++) {
				Node node = elemChildren.item(childIdx);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element)node;
					if ("appliesTo".equals(el.getTagName()))	{
						appliesTo = el;
						break;
					}						
				}
			}			
			
			if (evictionPolicy != null) {
				if ( isClusterPolicy ) 
					m_evictionPoliciesCluster.add(evictionPolicy);
				else
					m_evictionPoliciesPMC.add(evictionPolicy);
			}
			if (appliesTo == null || evictionPolicy == null)
				continue;
			NodeList appliesToChildren = appliesTo.getChildNodes();
			
			for (int childIdx = 0; childIdx < appliesToChildren.getLength(); childIdx++) {
				Node node = appliesToChildren.item(childIdx);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element source = (Element)node;
					if ("source".equals(source.getTagName()))	{
						// The text of each source element is recorded on the policy as a source it
						// applies to.
						evictionPolicy.addAppliesToSource(source.getFirstChild().getNodeValue());
					}						
				}
			}			
		}		  
    }

    /**
     * Searches every descendant property element, not only direct children. It returns the value
     * text of the first property whose name text equals propName, or null if none matches. Each
     * property is expected to have name and value children that contain text.
     */
    private static String getPropertyValue(String propName, Element elem) {
		NodeList props = elem.getElementsByTagName("property");
		for (int i = 0; i < props.getLength(); i++) {
			Element prop = (Element) props.item(i);
			Element name = (Element) prop.getElementsByTagName("name").item(0);
			String nameVal = name.getFirstChild().getNodeValue();
			if (propName.equals(nameVal)) {
				Element value = (Element) prop.getElementsByTagName("value").item(0);
				return value.getFirstChild().getNodeValue();
			}
		}
    	return null;
    } 
}
