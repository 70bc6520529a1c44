/*
 * Lists business components, business objects and BAPIs from the SAP BOR tree. The tree is built
 * by one remote call the first time a given SAPClient needs it, then cached on that client inside
 * a SAPBORWrapper. A static lock ensures concurrent callers build it only once. BAPI lists come
 * from a separate remote call per object node, asking for texts and object names in the client's
 * ISO language, with an optional method filter. Field metadata for a chosen BAPI is passed on to
 * the RFC introspector.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class SAPBAPIIntrospectorBean implements SAPConstants 
{
	private static final SAPLogger logger = SAPLoggerFactory.getLogger(SAPBAPIIntrospectorBean.class);
	
	private final SAPClient sapclient;
	
	/**
	 * Static, so it is shared by all instances and clients, and tree builds for different clients
	 * also wait on each other.
	 */
	private static ReentrantLock borIntrospectorLock = new ReentrantLock();
	
	private final SAPRFCIntrpspectorBean rfcintrbean;
	
	public SAPBAPIIntrospectorBean(SAPClient sapclient)
	{
		this.sapclient = sapclient;
		rfcintrbean=new SAPRFCIntrpspectorBean(sapclient);
	}

	public List<String> getBusinessComponents()
	{
		SAPBORIntrospector borIntrObj = getBORIntrospector();
		return borIntrObj.getBusinessComponents();
	}

	/**
	 * Reads the cached wrapper without locking first, then checks again under the lock. This way
	 * only one thread builds and stores the tree, and later callers skip the lock. Being
	 * interrupted while waiting is rethrown as ERPException.
	 */
	private SAPBORIntrospector getBORIntrospector()
	{
		SAPBORWrapper borWrapper = sapclient.getBorWrapper();
		if(borWrapper == null)
		{
			SAPBORWrapper borWrapperObj;
			try
			{						
				try
				{
					borIntrospectorLock.lockInterruptibly();
					borWrapperObj = sapclient.getBorWrapper();
					if(borWrapperObj == null)
					{
						SAPBORIntrospector borIntrospector = new SAPBORIntrospector();
						initBORTree(borIntrospector);
						SAPBORWrapper temp = new SAPBORWrapper(borIntrospector);
						sapclient.setBorWrapper(temp);
						borWrapperObj = temp;
					}
				}
				catch (InterruptedException e)
				{
					throw new ERPException(e);
				}
				borWrapper = borWrapperObj;
			}
			finally
			{
				borIntrospectorLock.unlock();							
			}
		}
		return borWrapper.borIntrospector;
	}

	/**
	 * Fills the introspector from BOR_TREE rows with ID, PARENT, EXT_NAME, SHORT_TEXT and a type
	 * in column 1. A row may name a parent before that parent's own row appears, so parents are
	 * first added as bare placeholders and filled when their row arrives. Any failure is logged
	 * and rethrown as ERPException with the introspection message key.
	 */
	private void initBORTree(SAPBORIntrospector borIntrospector)
	{
		JCoFunctionTemplate funTmpl = getBORFunctionTemplate();
		JCoFunction bapiFun = funTmpl.getFunction();
		
		try
		{
			if(logger.isDebug())
				logger.debug("initBORTree");
			
			sapclient.executeRemoteFunction(bapiFun);
			JCoParameterList tableparams = bapiFun.getTableParameterList();
			JCoTable borTable = tableparams.getTable("BOR_TREE");

			if(!borTable.isEmpty())
			{
				borTable.firstRow();
				do
				{
					String id = borTable.getString("ID");
					String parentId = borTable.getString("PARENT");
					String extName = borTable.getString("EXT_NAME");
					String shortText = borTable.getString("SHORT_TEXT");
					// The type is read by column position, not by name; text that does not parse
					// leaves type at -1.
					String typeStr = borTable.getString(1);
					int type = -1;
					
					try
					{
						type = Integer.parseInt(typeStr);
					} catch (NumberFormatException e)
					{
						logger.debug(e);
					}

					SAPBORNode currentNode = new SAPBORNode(id);
					if(!borIntrospector.containsNode(id))
					{
						currentNode.updateProperties(shortText, extName, parentId, type);
						borIntrospector.addNode(currentNode);
					}
					else
					{
						SAPBORNode node = borIntrospector.getNode(id);
						node.updateProperties(shortText, extName, parentId, type);
						currentNode = node;
					}

					// Adds a placeholder with only an id, so the child can be linked now and the
					// node filled from its own row later.
					if(!borIntrospector.containsNode(parentId))
					{
						SAPBORNode node = new SAPBORNode(parentId);						
						borIntrospector.addNode(node);
					}

					SAPBORNode parentNode = borIntrospector.getNode(parentId);
					List<SAPBORNode> children = parentNode.getChildren();
					if(children == null)
					{
						children = new ArrayList<SAPBORNode>();
						parentNode.setChildren(children);
					}
					
					// currentNode is the stored node for this id, so the parent links the same
					// instance that holds its children.
					children.add(currentNode);					
				}
				while(borTable.nextRow());
			}
		}
		catch (Exception e)
		{
			logger.error("Error in introspecting BAPIs");
			throw new ERPException(XQEMessageKeys.ERP_IntrospectionError, e);
		}

	}

	private JCoFunctionTemplate getBORFunctionTemplate()
	{
		return sapclient.getFunctionTemplate(FunctTempl.SAP_BOR_FUN_TEMP);
	}

	public List<String> getObjects(String busCompName)
	{
		SAPBORIntrospector borIntrObj = getBORIntrospector();
		return borIntrObj.getBusinessObjects(busCompName);
	}

	/**
	 * Finds the node by name. An object node is queried directly. An expandable node has its
	 * children walked. An interface node yields an empty list. The LinkedHashSet keeps first-seen
	 * order and drops duplicates gathered across children.
	 */
	public List<String> getBAPIs(String objType, String methodNameFilter)
	{
		List<String> bapis = new ArrayList<String>();

		SAPBORIntrospector borintroObj = getBORIntrospector();
		SAPBORNode node = borintroObj.getBORNode(objType);
		Set<String> bapiset = new LinkedHashSet<String>();

		if(borintroObj.isObjectNode(node))
			getBAPIsForObject(node, bapiset, methodNameFilter);
		else if(borintroObj.isExpandableNode(node))
			getBAPIsForChildren(node, bapiset, methodNameFilter);
		
		bapis.addAll(bapiset);
		return bapis;
	}

	/**
	 * Adds entries such as "NAME - description", or just "NAME" when there is no text. bapinames
	 * keeps only the first row for each function name within one call, so later descriptions for
	 * that name are ignored. With a null node no call is made.
	 */
	private void getBAPIsForObject(SAPBORNode node, Set<String> bapis, String methodNameFilter)
	{
		JCoFunctionTemplate funTmpl = getBAPIFunctionTemplate();
		JCoFunction bapiFun = funTmpl.getFunction();
		
		JCoParameterList impparams = bapiFun.getImportParameterList();
		// "X" switches on the texts and object names flags of the remote function.
		impparams.setValue("WITH_TEXTS", "X");
		impparams.setValue("WITH_OBJECT_NAMES", "X");
		impparams.setValue("LANGUAGE", sapclient.getIsoLanguage());
		if(methodNameFilter != null && ! methodNameFilter.equals(""))
			impparams.setValue("METHOD", methodNameFilter);
		
		if(node != null)
		{
			String objname = node.getExtName(); 
			impparams.setValue("OBJECT_NAME", objname);
			
			try
			{
				if(logger.isDebug())
					logger.debug("getBAPIsForObject");
				
				sapclient.executeRemoteFunction(bapiFun);
				JCoTable table = bapiFun.getTableParameterList().getTable("API_METHODS");
				if (!table.isEmpty()) 
				{
					table.firstRow();
					StringBuilder sb = new StringBuilder();
					Set<String> bapinames = new HashSet<String>();
					
					do
					{						
						String name = table.getString("FUNCTION");
						
						if(!bapinames.contains(name))
						{
							bapinames.add(name);
							String desc = table.getString("SHORTTEXT");
							sb.append(name);
							
							if(desc != null && desc.length() > 0)
								sb.append(" ").append("-").append(" ").append(desc);
							
							String bapi = sb.toString();
							if(!bapis.contains(bapi))
								bapis.add(bapi);
	
							sb.setLength(0);
						}
					}
					while(table.nextRow());
				}
			}
			catch(Exception e)
			{
				logger.error("Error in introspecting BAPIs");
				throw new ERPException(XQEMessageKeys.ERP_IntrospectionError, e);
			}
		}
	}

	/**
	 * A child with an empty external name is treated as a grouping node and walked recursively.
	 * Any other child, including one whose name is null, is queried as an object, which costs one
	 * remote call each.
	 */
	private void getBAPIsForChildren(SAPBORNode node, Set<String> bapis, String methodNameFilter)
	{
		List<SAPBORNode> children = node.getChildren();
		if(children != null)
		{
			for(SAPBORNode childNode : children)
			{
				String extName = childNode.getExtName();
				if(extName != null && extName.length() == 0)
					getBAPIsForChildren(childNode, bapis, methodNameFilter);
				else
					getBAPIsForObject(childNode, bapis, methodNameFilter);
			}
		}
	}

	private JCoFunctionTemplate getBAPIFunctionTemplate()
	{
		return sapclient.getFunctionTemplate(FunctTempl.SAP_BAPI_FUN_TMPL);
	}

	/**
	 * The argument is passed unchanged, so it may still carry the " - description" suffix.
	 */
	public List<SAPFieldMetadata> getBAPIFields(String bapiNameWithDesc)
	{
		return rfcintrbean.getRFCTableFields(bapiNameWithDesc);
	}

	
}
