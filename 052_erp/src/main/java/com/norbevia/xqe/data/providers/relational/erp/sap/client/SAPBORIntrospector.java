/*
 * In-memory index of BOR nodes by id, filled by the BAPI introspector and then queried by name.
 * Each node keeps its own child list. Name lookups scan every node and stop at the first match in
 * HashMap iteration order, so when names repeat, which node is returned is not fixed.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SAPBORIntrospector implements SAPConstants
{
	private Map<String, SAPBORNode> borNodes;

	protected SAPBORIntrospector()
	{
		borNodes = new HashMap<String, SAPBORNode>();
	}

	protected boolean containsNode(String id)
	{
		return borNodes.containsKey(id);
	}

	protected void addNode(SAPBORNode node)
	{
		String id = node.getId();
		borNodes.put(id, node);
	}

	protected SAPBORNode getNode(String id)
	{
		return borNodes.get(id);
	}

	/**
	 * Components are the names of the children of the node with id "000001"; without that node or
	 * its children the list is empty.
	 */
	protected List<String> getBusinessComponents()
	{
		List<String> busComps = new ArrayList<String>();
		Set<String> ids = borNodes.keySet();
		SAPBORNode rootNode = null;

		for (String key : ids)
		{
			if (key.equals("000001"))
			{
				rootNode = borNodes.get(key);
				break;
			}
		}
		if (rootNode != null)
		{
			List<SAPBORNode> children = rootNode.getChildren();
			if (children != null)
			{
				for (SAPBORNode node : children)
					busComps.add(node.getName());
			}
		}
		return busComps;
	}

	/**
	 * Returns the child names of the first node named busCompName, and of that one node only, even
	 * when the name repeats. It returns an empty list when no node matches.
	 */
	protected List<String> getBusinessObjects(String busCompName)
	{
		List<String> busobjects = new ArrayList<String>();
		Set<String> ids = borNodes.keySet();

		for (String key : ids)
		{
			SAPBORNode node = borNodes.get(key);
			String nodeName = node.getName();

			if (!busCompName.equals(nodeName))
				continue;

			List<SAPBORNode> children = node.getChildren();
			if (children != null)
			{
				for (SAPBORNode childNode : children)
				{
					busobjects.add(childNode.getName());
				}
			}
			break;
		}
		return busobjects;
	}

	/**
	 * Returns null when no node's name equals namePattern.
	 */
	protected SAPBORNode getBORNode(String namePattern)
	{
		SAPBORNode node = null;
		Set<String> ids = borNodes.keySet();

		for (String key : ids)
		{
			SAPBORNode cnode = borNodes.get(key);
			String nodeName = cnode.getName();

			if(namePattern.equals(nodeName))
				{
				node = cnode;
				break;
				}
		}
		
		return node;
	}

	/**
	 * Type 0 marks an object. Expandable means neither object nor interface, so an unparsed type
	 * of -1 also counts as expandable.
	 */
	protected boolean isObjectNode(SAPBORNode node)
	{
		return node.getType() == 0;
	}

	protected boolean isInterfaceNode(SAPBORNode node)
	{
		return node.getType() == SAPConstants.BOR_INTERFACE_NODE;
	}

	protected boolean isExpandableNode(SAPBORNode node)
	{
		return !isObjectNode(node) && !isInterfaceNode(node);
	}

}
