/*
 * Builds and runs an SNMP agent that publishes attributes of MBeans from an MBean server as
 * objects of the XQE-MIB, and follows the SNMP settings of the XQE configuration. One instance is
 * created through start or getXqeAgent; its constructor reads the management settings and, only
 * when SNMP is enabled, parses the bundled MIB files, creates the agent, binds MBean attributes to
 * MIB objects and starts listening. An attribute is matched to the MIB object named like the
 * attribute with its first letter lowercased, and each pair becomes a behaviour stored in the
 * inner XqeMib and registered with the agent view. Table rows are added and removed by joining
 * index values onto column OIDs, and XqeMib resolves indexed instance OIDs for lookups.
 * configurationChanged stops the instance and, when SNMP is enabled, builds a new one that reads
 * the settings again.
 */
package com.norbevia.xqe.mib.agent;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationEvent;
import com.norbevia.xqe.config.XQEConfigurationListener;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.mib.CommonsConfigurationMBean;
import com.norbevia.xqe.mib.MibLog;
import com.norbevia.xqe.mib.XqeMBeanServer;
import com.norbevia.xqe.mib.XqeMibConfigListener;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.syrerio.snmp.data.Mib;
import com.syrerio.snmp.data.OID;
import com.syrerio.snmp.metadata.EBCDICorASCII_CharStream;
import com.syrerio.snmp.metadata.MibAccess;
import com.syrerio.snmp.metadata.MibMetadata;
import com.syrerio.snmp.metadata.MibModule;
import com.syrerio.snmp.metadata.MibObject;
import com.syrerio.snmp.metadata.MibParser;
import com.syrerio.snmp.metadata.ParseException;
import com.syrerio.virtagent.Agent;
import com.syrerio.virtagent.common.MibTranslator;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.SubnodeConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

/**
 * XQE Agent. This is a singleton class to construct the snmp agent that exports 
 * the XQE MBeans as SNMP objects. It is using the Tivoli SNMP agent to create the 
 * snmp agent.
 **/

@SuppressWarnings("unused")
public final class XqeAgent implements XQEConfigurationListener
{
   /**
    * Separator placed between a MIB object's OID and an instance index, e.g. id 1.2.3 with index 0
    * gives 1.2.3.0.
    */
   private static final String DOT = ".";

   /**
    * Classpath resource with the XQE MIB text; startSnmp parses it after SNMPV2_TC_FILE.
    */
   public static final String XQE_MIB_FILE = "/com/norbevia/xqe/mib/xqe-mib.txt";

   public static final String SNMPV2_TC_FILE = "/com/norbevia/xqe/mib/SNMPv2-TC.txt";

   /**
    * Classpath resource read by populateBehaviours; its MBeanSet element names one MBean and each
    * MibElement pairs an oid entry, looked up in the XQE-MIB module, with an attribute of that
    * MBean.
    */
   public static final String XQE_MIB_CFG_FILE = "/com/norbevia/xqe/mib/mibcfg.xml" ;

   /**
    * Singleton set by start and getXqeAgent; stop sets it back to null so the next start builds a
    * fresh instance.
    */
   private static XqeAgent xqeAgent = null;

   /**
    * Stays null when SNMP is disabled or the agent could not be built, so the methods that
    * register behaviours need SNMP to have started.
    */
   private Agent agent = null;

   /**
    * Server whose MBeans are exported; it is also handed to each MBeanAdapterBehavior and to the
    * replacement instance built in configurationChanged.
    */
   private MBeanServer mbeanServer = null;

   private boolean snmpEnabled = false;

   public boolean isSnmpEnabled()
   {
      return snmpEnabled;
   }

   /**
    * Zero until getConfiguration runs, which falls back to DEFAULT_SNMP_PORT.
    */
   private int snmpPort = 0;

   private String snmpInterface = null;

   private String snmpPublicCommunity = null;

   private String snmpPrivateCommunity = null;

   private boolean snmpConsoleLogEnabled = false;
   /**
    * Set to true only in startSnmp, after the agent was built; populateBehaviours does nothing
    * while it is false.
    */
   private boolean started  =  false ;
   public boolean isStarted()
   {
   		return started ;
   }
   /***************************************************************************
    * These constants come from the management element of the XML configuration.
    ***************************************************************************/
   private static final String XML_ELEMENT_ATTRIBUTE_SNMP_ENABLED = "management[@snmpEnabled]";

   private static final String XML_ELEMENT_ATTRIBUTE_SNMP_PORT = "management[@snmpPort]";

   private static final String XML_ELEMENT_ATTRIBUTE_SNMP_INTERFACE = "management[@snmpInterface]";

   private static final String XML_ELEMENT_ATTRIBUTE_SNMP_PUBLIC_COMMUNITY = "management[@snmpPublicCommunity]";

   private static final String XML_ELEMENT_ATTRIBUTE_SNMP_PRIVATE_COMMUNITY = "management[@snmpPrivateCommunity]";

   private static final String XML_ELEMENT_ATTRIBUTE_SNMP_CONSOLE_LOG = "management[@snmpConsoleLog]";

   /**
    * Standard SNMP agent port, used when the configuration gives no snmpPort.
    */
   private static final int DEFAULT_SNMP_PORT = 161;

   /**
    * Module name looked up in the parsed metadata and also passed to the Agent constructor.
    */
   private static final String XQE_MIB = "XQE-MIB";

   /**
    * Name under which behaviourMib is registered as a view, and to which both community names are
    * mapped.
    */
   private static final String XQE_MIB_NAME = "XqeMib";

   /**
    * Behaviour store for the agent that finds behaviours for indexed instance OIDs, falling back
    * from the exact instance to the OID of the MIB object that owns it.
    */
   public class XqeMib extends Mib
	{
		/***************************************************************************
	   // Get handler for XQE MIB
	
	   @param
			 Oid the OID of the object
	
	   @return
			 Object value
	
	   *************************************************************************/
	    public Object getObject(OID oid)
		{
			 // Check if this is the row status table
			 Object obj = super.getObject(oid);
	
			 // An exact match wins, e.g. an instance registered by addMBean at <id>.0 or at a
			 // column OID plus row index.
			 if (obj != null) return obj;
	
			 // This is not the tablerow status object
			 // Looks like a column object, so look up the object
			 // registered on the unindexed OID of the column
			 MibObject mibObj = MibTranslator.getMibObject(getAgent().getMetaData(), oid.toString());
			 OID              unindexedOid = new OID(mibObj.id.toString());
	
	         return super.getObject(unindexedOid);
		}
	
	
		/**
		 * Returns the behaviour that follows oid and reports where it was found by overwriting
		 * oid.value, so callers read the new position from the argument. When oid is the unindexed
		 * object itself the search is left to the parent Mib; otherwise the last sub-identifier is
		 * stepped and, if nothing is there, the search moves past the next higher arc.
		 */
		public Object getNextObject(OID oid)
		{
			 Object next = null;
			 OID newoid = null;
			 MibObject mibObj = MibTranslator.getMibObject(getAgent().getMetaData(), oid.toString());
			 OID              unindexedOid = new OID(mibObj.id.toString());
	
			 // Check if this is the row status table
			 if (oid.compareTo(unindexedOid) == 0)
			 {
				 next = super.getNextObject(oid);
	
				 if (next instanceof MBeanAdapterBehavior)
				 {
					  oid.value = ((MBeanAdapterBehavior) next).getOid().value;
				 }
			 }
			 else
			 {
				 long [] value = oid.value.clone();
	
				 value[value.length-1]++;
				 newoid = new OID(value);
	
				 next = super.getObject(newoid);
				 if (next == null){
					 // we could not find the object with the next index in this row
					 // So we return the first instance in the next row.
					 long [] replacement = new long [value.length - 1];
					 for(int i=0;i<replacement.length;i++) replacement[i] = value[i];
					 replacement[replacement.length - 1 ] ++ ;
					 newoid.value = replacement;
					 next = super.getNextObject(newoid);
					 // A found MBeanAdapterBehavior carries its own OID; any other result keeps
					 // the probe OID as the reported position.
					 if ( next instanceof MBeanAdapterBehavior ){
					 	newoid.value = ((MBeanAdapterBehavior) next).getOid().value;
					 } // endif of next instanceof
				 }// endif of next == null
			 }
	
			 if (next != null)
			 {
				 // newoid is null in the unindexed branch, where oid was already updated when the
				 // result was an MBeanAdapterBehavior.
				 if (newoid != null)
				 {
					  oid.value = newoid.value;
				 }
	
				 return next;
			 }
	
			 return null;
		}
	}

   /**
    * Binds one MBean attribute to an exact instance OID, storing the behaviour in behaviourMib so
    * XqeMib lookups find it, and registering it with the agent under mibView. Needs startSnmp to
    * have built agent, behaviourMib and mibView.
    */
   public void addMBean(OID oid, MibObject mibObj, ObjectName mbeanName, String attributeName)
   {
	   MBeanAdapterBehavior obj = new MBeanAdapterBehavior(mbeanName, attributeName, mbeanServer,
		   mibObj.type, oid);
	   behaviourMib.createObject(oid,obj,true) ; 
	   agent.setMibBehavior(mibView, oid, obj);   
   }

   /**
    * Builds the instance OID as the object's id, DOT and index; populateBehaviours passes 0,
    * giving the scalar instance <id>.0.
    */
   public void addMBean(MibObject mibObj, int index, ObjectName mbeanName, String attributeName)
   {
      OID              oid = new OID(mibObj.id.toString() + DOT + index);
      addMBean(oid, mibObj, mbeanName, attributeName) ;      
   }

   /**
    * Publishes a fixed value at <id>.index; it is registered with the agent view only, not stored
    * in behaviourMib.
    */
   public void addStaticValue(MibObject mibObj, int index, Object value)
   {
      OID              oid = new OID(mibObj.id.toString() + DOT + index);
      StaticValueBehavior obj = new StaticValueBehavior(value);

      agent.setMibBehavior(mibView, oid, obj);
   }

   /**
    * Registers a row status behaviour wrapping table at oid, both in behaviourMib and with the
    * agent view.
    */
   public void addTable(OID oid, SnmpTable table)
   {
      MBeanAdapterTableRowStatusBehavior obj = new MBeanAdapterTableRowStatusBehavior(table);
	  behaviourMib.createObject(oid,obj) ; 
      agent.setMibBehavior(mibView, oid, obj);
   }

   /**
    * Maps an attribute name to a MIB object name by lowercasing its first letter, e.g. QueryCount
    * to queryCount, then searches every parsed module in enumeration order and returns the first
    * match, or null if none defines it. An empty name fails in substring.
    */
   public MibObject getMibObject(String mbeanAttributeName)
   {
      String           mibName = mbeanAttributeName.substring(0, 1).toLowerCase() +
         mbeanAttributeName.substring(1, mbeanAttributeName.length());
      MibObject        mibObj = null;
      Enumeration      mibs = agent.getMetaData().getModules();

      while (mibs.hasMoreElements())
      {
         MibModule          mib = (com.syrerio.snmp.metadata.MibModule) mibs.nextElement();

         mibObj = mib.getObject(mibName);

         if (mibObj != null)
            break;
      }

      return mibObj;
   }

   /**
    * Publishes one table row: every attribute that maps to a MIB object must be a table column,
    * and each readable column is bound at the column OID with the index values appended.
    * Attributes with no MIB object are skipped.
    */
   public void addMBeanTableEntry(ObjectName mbeanName, int[] index)
   {
      MBeanInfo        info = null;

      try
      {
         info = mbeanServer.getMBeanInfo(mbeanName);
      }
      catch (Exception e)
      {
         MibLog.getLogger().log("MBean not found, name =  " + mbeanName);
         // A failed lookup is logged and rethrown wrapped before anything of the row has been
         // bound.
         throw new MibRuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
      }

      for (int i = 0; i < info.getAttributes().length; i++)
      {
         String           name = info.getAttributes()[i].getName();
         MibObject        mibObj = getMibObject(name);

         if (mibObj == null)
            continue;

         // check if MBean Attribute is in table
         if (!mibObj.type.isInTable())
         {
            // An attribute that maps to a scalar aborts the call; columns bound earlier in the
            // loop stay registered.
            MibLog.getLogger().log("Invalid MBean Attribute - Not in a table entry. ");
            throw new MibRuntimeException();
         }

         if (MibAccess.allowsRead(mibObj.access))
         {
            // check if number of indexes in input matches number of indexes in table
            MibObject        parent = MibTranslator.getParent(agent.getMetaData(), mibObj);

            // The index array must hold one value per index entry of the row, e.g. a row indexed
            // by two columns needs an int[2].
            if (parent.indexList.size() != index.length)
            {
               MibLog.getLogger().log("Invalid MBean Attribute - Wrong number of indexes. ");
               throw new MibRuntimeException();
            }

            OID              oid = new OID(mibObj.id.toString());
            OID              indexedOid = oid.concatenate(index);

            addMBean(indexedOid, mibObj, mbeanName, name);
         }
      }
   }

   /**
    * Removes one row from the agent view by dropping the behaviour at each mapped column OID plus
    * index. It checks neither read access nor the index count, and only the agent view is changed.
    */
   public void removeMBeanTableEntry(ObjectName mbeanName, int[] index)
   {
      MBeanInfo        info = null;

      try
      {
         info = mbeanServer.getMBeanInfo(mbeanName);
      }
      catch (Exception e)
      {
         MibLog.getLogger().log("MBean not found, name = " + mbeanName);
         throw new MibRuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
      }

      for (int i = 0; i < info.getAttributes().length; i++)
      {
         String           name = info.getAttributes()[i].getName();
         MibObject        mibObj = getMibObject(name);

         if (mibObj == null)
            continue;

         // check if MBean Attribute is in table
         if (!mibObj.type.isInTable())
         {
            MibLog.getLogger().log("Invalid MBean Attribute - Not in a table entry.");
            throw new MibRuntimeException();
         }

         OID              oid = new OID(mibObj.id.toString());
         OID              indexedOid = oid.concatenate(index);

         XQEDebugLog.out.println("Removing " + name + " bean " + mbeanName + " index " + index + " as " + indexedOid.toString());
         agent.removeMibViewBehavior(mibView, indexedOid);
      }
   }

   public void addMBeanTableEntry(ObjectName mbeanName, int id, int index)
   {
   }

   /**
    * Configuration MBean created by populateBehaviours; null until SNMP has started.
    */
   private CommonsConfigurationMBean cfgMBean = null;
   public CommonsConfigurationMBean getCfgMBean(){return cfgMBean;}

   /**
    * Exports everything at once, only after startSnmp set started: all MBeans in the xqeService
    * domain as scalars, the configuration MBean, and the bindings from XQE_MIB_CFG_FILE. While
    * SNMP is disabled or not started it does nothing.
    */
   public void populateBehaviours()
   {
 	  if(isSnmpEnabled()&& isStarted()) {   
		      try
		      {
		         ObjectName filter = new ObjectName("com.norbevia:service=xqeService,*");
		         // Index 0 makes each matching attribute a scalar instance at <id>.0.
		         populateBehaviours(filter, 0);
				 
				 // Register the xqe configuration MBean
				  XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
				  if(agent==null)agent = null;
				  if(agent.getMetaData() == null)agent = null;
				  MibModule module = agent.getMetaData().getModule(XQE_MIB);
				  // The configuration MBean is registered under a fixed name. If it is already
				  // present, registration is skipped, so repeated calls do not fail.
				  cfgMBean = config.createMBean();
				  ObjectName name = new ObjectName("com.norbevia:type=XqeConfigurationMBean,service=xqeService");
				  if (!mbeanServer.isRegistered(name))
					  mbeanServer.registerMBean(cfgMBean, name);
				  
				  // Add configuration items to agent.
				  InputStream is = this.getClass().getResourceAsStream(XQE_MIB_CFG_FILE);
				  XMLConfiguration xmlConfig = new XMLConfiguration() ;
				  // Keeps Commons Configuration from splitting values at list delimiters, so an
				  // object name containing commas stays whole.
				  xmlConfig.setDelimiterParsingDisabled(true);
				  xmlConfig.load(is);
				  // One MBean, named by the objectName attribute of the MBeanSet element, receives
				  // all the bindings below.
				  ObjectName oname = new ObjectName( xmlConfig.getString("MBeanSet[@objectName]"));

				  List ls = xmlConfig.configurationsAt("MBeanSet.MibElements.MibElement");
				  for (Iterator iter = ls.iterator(); iter.hasNext();) {
					  SubnodeConfiguration subConfig = (SubnodeConfiguration)iter.next();
					  String oid = subConfig.getString("oid");
					  String attrib = subConfig.getString("attribute");
			 		  // Entries whose oid is not defined in XQE-MIB are skipped without error.
			 		  MibObject obj = module.getObject(oid);
					  if (obj != null)
					         addMBean(obj, 0 , oname, attrib);
	  			  }
			   		  
	     }
	     catch (MalformedObjectNameException e){
	         throw new XQERuntimeException(e);
	     }
	     catch (InstanceAlreadyExistsException e) {	  // do not throw an exception if objectName already exists
        }
		 catch(MBeanRegistrationException e) {
	   	    throw new XQERuntimeException(e);
		 }
		 catch(NotCompliantMBeanException e)
		 {
		  	throw new XQERuntimeException(e);
		 }		
         catch(ConfigurationException e)
		 {
		 	throw new XQERuntimeException(e);
		 }	
}

}

   /**
    * Binds the readable attributes of every MBean matching filter to XQE-MIB objects at the given
    * instance index. The name rule matches getMibObject, but only the XQE-MIB module is searched;
    * attributes with no object or without read access are skipped.
    */
   private void populateBehaviours(ObjectName filter, int index)
   {
      MibModule        mib = agent.getMetaData().getModule(XQE_MIB);

      Set              mbeans = mbeanServer.queryMBeans(filter, null);
      Iterator		   itr = mbeans.iterator();

      while (itr.hasNext())
      {
         ObjectInstance mbean = (ObjectInstance) itr.next();

         MBeanInfo        info = null;

         try
         {
            info = mbeanServer.getMBeanInfo(mbean.getObjectName());
         }
         catch (Exception e)
         {
            // A failure reading one MBean's info stops the whole scan; MBeans handled earlier stay
            // bound.
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
         }

         for (int i = 0; i < info.getAttributes().length; i++)
         {
            String           name = info.getAttributes()[i].getName();
            String           mibName = name.substring(0, 1).toLowerCase() +
               name.substring(1, name.length());
            MibObject        mibObj = mib.getObject(mibName);

            if (mibObj != null)
            {
               if (MibAccess.allowsRead(mibObj.access))
               {
                  addMBean(mibObj, index, mbean.getObjectName(), name);
               }
            }
         }
      }
   }

   /**
    * Returns the singleton, first creating it on the XQE MBean server when none exists; that
    * creation runs the whole startup, including SNMP when enabled.
    */
   public static XqeAgent getXqeAgent()
   {
      if (xqeAgent == null)
         xqeAgent = new XqeAgent();

      return xqeAgent;
   }

   /**
    * Creates the singleton on the XQE MBean server if none exists; later calls do nothing until
    * stop clears it.
    */
   public static synchronized void start()
   {
      if (xqeAgent == null)
      {
         xqeAgent = new XqeAgent();
      }
   }

   /**
    * Shuts down the SNMP agent when enabled and drops the singleton, so the next start or
    * getXqeAgent builds a new instance.
    */
   public synchronized void stop()
   {
      if (snmpEnabled)
         stopSnmp();

      xqeAgent = null;
   }

   /**
    * Listener registered with the XQE configuration in getConfiguration; that registration uses
    * this object, not the agent itself.
    */
   private XqeMibConfigListener listener  = new XqeMibConfigListener() ;
    /**
     * Reads the SNMP settings of the management element with defaults: disabled, port 161,
     * communities public and private, no interface, console logging off.
     */
    private void getConfiguration()
    {
	
		    XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		    config.registerConfigurationListener(listener);
		    snmpEnabled = config.getBooleanProperty(XML_ELEMENT_ATTRIBUTE_SNMP_ENABLED, false);
		    snmpPort = config.getIntProperty(XML_ELEMENT_ATTRIBUTE_SNMP_PORT, DEFAULT_SNMP_PORT);
		    snmpPublicCommunity = config.getStringProperty(XML_ELEMENT_ATTRIBUTE_SNMP_PUBLIC_COMMUNITY, "public");
		    snmpPrivateCommunity = config.getStringProperty(XML_ELEMENT_ATTRIBUTE_SNMP_PRIVATE_COMMUNITY, "private");
		    snmpInterface = config.getStringProperty(XML_ELEMENT_ATTRIBUTE_SNMP_INTERFACE, (String)null);
		    snmpConsoleLogEnabled = config.getBooleanProperty(XML_ELEMENT_ATTRIBUTE_SNMP_CONSOLE_LOG, false);
    } 
		
		
   /**
    * Settings are read first because startSnmp uses port, interface and communities; with SNMP
    * disabled no MIB is parsed and agent, behaviourMib and mibView stay null.
    */
   private void init(MBeanServer server)
   {
   		getConfiguration() ;
	    mbeanServer = server;

      	if (snmpEnabled)
         	startSnmp(mbeanServer);
   }

   /**
    * Used by start() and getXqeAgent; takes the server from XqeMBeanServer.
    */
   private XqeAgent()
   {

      MBeanServer      server = XqeMBeanServer.getXQEMBeanServer().getServer();
      init(server);

 
   }

   /**
    * Used by start(MBeanServer), including the restarts in configurationChanged.
    */
   private XqeAgent(MBeanServer server)
   {
      init(server);   
   }

	/**
	 * behaviourMib holds the behaviours and is installed as the view named XQE_MIB_NAME; mibView
	 * is the key under which the add and remove methods register behaviours with the agent.
	 */
	private  XqeMib behaviourMib = null ;
	private  Mib mibView  = null;

   /**
    * RowStatus values of the SNMPv2-TC textual convention, active(1) through destroy(6).
    */
   public static final int ROWSTATUS_ACTIVE = 1;

   public static final int ROWSTATUS_NOTINSERVICE = 2;

   public static final int ROWSTATUS_NOTREADY = 3;

   public static final int ROWSTATUS_CREATEANDGO = 4;

   public static final int ROWSTATUS_CREATEANDWAIT = 5;

   public static final int ROWSTATUS_DESTROY = 6;

   /**
    * SNMPv2-TC TruthValue encodes true as 1 and false as 2, not 1 and 0.
    */
   public static final int TRUTHVALUE_TRUE = 1;

   public static final int TRUTHVALUE_FALSE = 2;
	
   private void startSnmp(MBeanServer server)
   {
      MibParser        parser = new MibParser(new EBCDICorASCII_CharStream(System.in, 0, 0));
      InputStream      is = null;
      InputStream      is2 = null;
	  is = this.getClass().getResourceAsStream(SNMPV2_TC_FILE);
 	  is2 = this.getClass().getResourceAsStream(XQE_MIB_FILE);

      // First parse the SNMPv2-TC MIB, then the XQE MIB
      try
      {
         parser.parseStream(is);
         // Both modules must be in the parser before getMetadata, so resolveImports can link
         // XQE-MIB to the definitions it imports.
         parser.parseStream(is2);
      }
      catch (ParseException e)
      {
         throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
      }

      MibMetadata      mibMetadata = parser.getMetadata();

      mibMetadata.resolveImports();

      mibView = new Mib();
      behaviourMib=new XqeMib();
      try
      {
         // If construction throws, the catch logs and returns with agent null and started false,
         // so later populateBehaviours and stopSnmp calls do nothing.
         agent = new Agent(snmpPort, snmpInterface, mibMetadata, null, XQE_MIB);
      }
      catch (Exception e)
      {
         StringBuilder    msg = new StringBuilder("Failed to start SNMP agent, could not bind to interface ");

         msg.append(snmpInterface);
         msg.append(" port ");
         msg.append(snmpPort);
         msg.append(" error: ");
          
         MibLog.getLogger().log(LogLevel.ERROR,msg.toString(), e);

		 // We do not throw an exception here. Instead we simply return.
		 // In this case xqe will continue its startup process regardless of whether snmp agent
		 // is started or not
		 return;
      }

      // First put the MIB view in the agent
      agent.putMibView(XQE_MIB_NAME, behaviourMib);

      // Then associate the mib to a context image
      agent.setMibViewBehaviors(mibView, behaviourMib);
	  // Console logging follows the snmpConsoleLog setting.
	  agent.setLoggingEnabled(snmpConsoleLogEnabled);
	  // Associate default behaviors
	  Agent.associateDefaultBehaviors(behaviourMib);
	  
      // Associate community name
      agent.associateCommunityName(snmpPublicCommunity, XQE_MIB_NAME);
      // Both community names map to the same view, so in this code they reach the same objects.
      agent.associateCommunityName(snmpPrivateCommunity, XQE_MIB_NAME);

	  // The agent is started here (populateBehaviours relies on this flag), and its behaviours are
	  // populated before it starts listening, so the first requests see the registered objects.
	  started = true ;
	  populateBehaviours();
      agent.startListening();

      MibLog.getLogger().log(LogLevel.INFO,"SNMP Agent started on " + snmpInterface + ":" + snmpPort);
  

  }

   /**
    * Stops listening before disposing, then clears agent so a second call returns at once.
    */
   private void stopSnmp()
   {
      // The agent is missing if it could not be started
      if (agent == null)
         return;

      agent.stopListening();
      agent.dispose();
      agent = null;
   }

   /***************************************************************************
   // Creates the singleton instance.
   // The first call to this method determines which mbeanserver
   // will be used.

   @param
       server the mbean server to use.

   @throws
       XQERuntimeException

   *************************************************************************/
   public static synchronized void start(MBeanServer server)
   {
      // An existing instance keeps its server; a different server given here has no effect until
      // stop.
      if (xqeAgent == null){
         xqeAgent = new XqeAgent(server);
      }
   }

   public XqeMib getBehaviourMib()
   {
      return behaviourMib;
   }

   public Agent getAgent()
   {
      return agent;
   }
   /***************************************************************************
   //
   //	Implement XQEConfigurationListener
   //
    *************************************************************************/
	public void configurationChanged( XQEConfigurationEvent event ) {
		// Changing snmpEnabled always stops the current instance, then builds a new one only if
		// the value reads as true; Boolean.valueOf gives true only for "true" in any case.
		if (XML_ELEMENT_ATTRIBUTE_SNMP_ENABLED.equals(event.getPropertyName())) {
			stop() ;
           	snmpEnabled = Boolean.valueOf((String)event.getPropertyValue()).booleanValue();
			if(snmpEnabled) {
		     	start(mbeanServer) ;
			}
		} else if (XML_ELEMENT_ATTRIBUTE_SNMP_PORT.equals(event.getPropertyName())) {
			// The new port is not stored here; the replacement instance reads it again in
			// getConfiguration.
			if ( snmpEnabled ) {
        		stop();
				start( mbeanServer );
			}
		} else if (XML_ELEMENT_ATTRIBUTE_SNMP_PUBLIC_COMMUNITY.equals(event.getPropertyName())) {
			// Stored on this instance; the replacement built by start reads all settings again
			// through getConfiguration.
			snmpPublicCommunity = event.getPropertyValue().toString() ;	
			if ( snmpEnabled ) {
        		stop();
				start( mbeanServer );
			}
		} else if (XML_ELEMENT_ATTRIBUTE_SNMP_PRIVATE_COMMUNITY.equals(event.getPropertyName())) {
			snmpPrivateCommunity = event.getPropertyValue().toString() ;	
			if ( snmpEnabled ) {
        		stop();
				start( mbeanServer );
			}
		} else if (XML_ELEMENT_ATTRIBUTE_SNMP_INTERFACE.equals(event.getPropertyName())) {
			snmpInterface = event.getPropertyValue().toString() ;	
			if ( snmpEnabled ) {
        		stop();
				start( mbeanServer );
			}
		} else if (XML_ELEMENT_ATTRIBUTE_SNMP_CONSOLE_LOG.equals(event.getPropertyName())) {
           	snmpConsoleLogEnabled = Boolean.valueOf((String)event.getPropertyValue()).booleanValue();
			if ( snmpEnabled ) {
        		stop();
				start( mbeanServer );
			}
		}
   }

}
