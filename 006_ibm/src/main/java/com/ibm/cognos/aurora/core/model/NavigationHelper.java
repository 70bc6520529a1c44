package com.ibm.cognos.aurora.core.model;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IDataContainer;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.IDataItemStats;
import com.ibm.cognos.aurora.api.model.IEdge;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.ValueStatus;
import com.ibm.cognos.aurora.api.smd.kb.IConcept;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Walks the associative model's data container tree to select nodes by role (root, category,
 * metric, data item) and builds hierarchies from whole-part edges. Also writes the container tree
 * as XML.
 */
public class NavigationHelper
{
	public NavigationHelper(IAssociativeModel m)
	{
		mContainer = m.getRootContainer();
	}
	
	public List<INode> getRootNodes()
	{
		List<INode> outNodes = new ArrayList<INode>(20);
		collectRootNodes(mContainer,outNodes,null);
		return outNodes;
	}
	public List<INode> getRootNodesFiltered(List<String> excludeConcepts)
	{
		List<INode> outNodes = new ArrayList<INode>(20);
		collectRootNodes(mContainer,outNodes,excludeConcepts);
		return outNodes;
	}
	/**
	 * Depth-first: a container's own nodes are added before those of its children. A null
	 * excludeConcepts list filters nothing, and a node reached twice is added twice here, unlike
	 * in collectNodesByClass.
	 */
	private void collectRootNodes(IDataContainer dc,List<INode> allNodes,List<String> excludeConcepts)
	{
		// collect all root nodes (nodes that don't have a DataItem or nodes that have a metric concept type)
		List<INode> nodes = dc.getNodes();
		for(INode aNode : nodes)
		{
			if(isRootNode(aNode) && !isFiltered(aNode,excludeConcepts))
			{
				allNodes.add(aNode);
			}
		}
		// recurse to children
		if(dc.getChildren()!=null)
		{
			for(IDataContainer c : dc.getChildren())
			{
				collectRootNodes(c,allNodes,excludeConcepts);
			}
		}
	}
	
	public List<INode> getCategoryNodesFiltered(List<String> excludeConcepts)
	{
		List<INode> outNodes = new ArrayList<INode>(20);
		collectNodesByClass(mContainer,IConcept.EConceptClass.category,outNodes,excludeConcepts);
		return outNodes;
	}	
	public List<INode> getMetricNodesFiltered(List<String> excludeConcepts)
	{
		List<INode> outNodes = new ArrayList<INode>(20);
		collectNodesByClass(mContainer,IConcept.EConceptClass.metric,outNodes,excludeConcepts);
		return outNodes;
	}
	public List<INode> getCategoryAndMetricNodesFiltered(List<String> excludeConcepts)
	{
		List<INode> outNodes = new ArrayList<INode>(30);
		collectNodesByClass(mContainer,IConcept.EConceptClass.category,outNodes,excludeConcepts);
		collectNodesByClass(mContainer,IConcept.EConceptClass.metric,outNodes,excludeConcepts);
		return outNodes;
	}
	/**
	 * The contains() check keeps each node once, including across the category and metric passes
	 * in getCategoryAndMetricNodesFiltered. That check scans the list, so cost grows with the
	 * square of the result size.
	 */
	private void collectNodesByClass(IDataContainer dc,IConcept.EConceptClass eClass,
			List<INode> allNodes,List<String> excludeConcepts)
	{
		List<INode> nodes = dc.getNodes();
		for(INode aNode : nodes)
		{
			if(aNode.getConcept().supportsClassification(eClass) 
					&& !allNodes.contains(aNode)
					&& !isFiltered(aNode,excludeConcepts))
			{
				allNodes.add(aNode);
			}
		}
		if(dc.getChildren()!=null)
		{
			for(IDataContainer c : dc.getChildren())
			{
				collectNodesByClass(c,eClass,allNodes,excludeConcepts);
			}
		}
	}
	
	/**
	 * Matches on the concept's exact name only, not on concepts it specializes. A null list means
	 * nothing is excluded.
	 */
	private static boolean isFiltered(INode aNode,List<String> excludeConcepts)
	{
		return excludeConcepts!=null && excludeConcepts.contains(aNode.getConcept().getName());
	}

	/**
	 * A node is a root if it has no data item, or if it is a metric even when it does have one.
	 */
	public static boolean isRootNode(INode aNode)
	{
	 return (aNode.getDataItem()==null || aNode.isMetric());
	}
	
	private final static List<String> gSpecialConcepts = new ArrayList<String>(1);

	static {
			gSpecialConcepts.add("cDate");
	}
	/**
	 * Return a list of concept names that are of Special type (are a specialization of those concepts)
	 * Currently this list is limited to cDate.
	 */
	public static List<String> getSpeciallyTreatedConcepts()
	{
		return gSpecialConcepts;
	}
	
	public List<INode> getDataItemNodes()
	{
		List<INode> outNodes = new ArrayList<INode>(20);
		collectDataItemNodes(mContainer,outNodes);
		return outNodes;
	}
	private void collectDataItemNodes(IDataContainer dc,List<INode> allNodes)
	{
		// collect all nodes with a DataItem
		List<INode> nodes = dc.getNodes();
		for(INode aNode : nodes)
		{
			if(aNode.getDataItem()!=null)
			{
				allNodes.add(aNode);
			}
		}
		// recurse to children
		if(dc.getChildren()!=null)
		{
			for(IDataContainer c : dc.getChildren())
			{
				collectDataItemNodes(c,allNodes);
			}
		}
	}
	
    /**
     * If 'aNode' is a category (concept) node, all immediate subsidiaries that are attributes are returned.
    **/
	public static List<INode> getAttributeNodes(INode aNode)
	{
		// Whole-part edges lead to sub-categories, not attributes, so they are skipped. A
		// non-category returns null rather than an empty list.
		if(!aNode.isCategory())return null;
	 	List<INode> outNodes = new ArrayList<INode>(3);
		Iterable<IEdge> edges = aNode.getOutEdges();
		for(IEdge e:edges)
		{
            if(e.isWholePart())
            {
            	continue;
            }
            INode nodeTo=e.getEnd();
            if(nodeTo.isAttribute())outNodes.add(nodeTo);
		}
	    return outNodes;
	}

    /**
     * The 'attribute' node's category is returned (the start of its first in-edge).
     * If 'attribute' is null or not an attribute, null is returned.
    **/
	public static INode getCategoryFromAttribute(INode attribute)
	{
		if(attribute!=null && attribute.isAttribute())
		{
			Iterable<IEdge> edges = attribute.getInEdges();
			// Takes the first in-edge without checking whether one exists, so an attribute with no
			// in-edges throws NoSuchElementException. Which category comes back depends on the
			// iteration order of the edges.
			IEdge edge=edges.iterator().next();
			return edge.getStart();
	   }
       return null;
	}
	
    /**
     * If 'aNode' is a category (concept) node, the attribute most likely to identify the category member
     * uniquely is returned.
     * .) cCaption
     * .) cIdentifier (if cCaption was not found)
     * .) any other attribute (if neither cCaption nor cIdentifier was found)
     * .) If aNode is not a cConcept node OR there is no defined default attribute, null is returned.
    **/
	public static INode getDefaultAttributeNode(INode aNode)
	{
		if(!aNode.isCategory())return null;
	 	INode nodeIdentifier=null;
		INode nodeOther=null;
		Iterable<IEdge> edges = aNode.getOutEdges();
		for(IEdge e:edges)
		{
            if(e.isWholePart())
            {
            	continue;
            }
            INode nodeTo=e.getEnd();
            if(nodeTo.isAttribute())
            {
        	  // A cCaption attribute wins at once. cIdentifier is kept only as a fallback. With
        	  // several other attributes, the last one seen is used.
        	  if("cCaption".equals(nodeTo.getConcept().getName()))
        	  {
        		  return nodeTo;
          	  
        	  }
              if("cIdentifier".equals(nodeTo.getConcept().getName()))
              {
              	nodeIdentifier=nodeTo;
                continue;
              }
              nodeOther=nodeTo;
            }
		}
	    return nodeIdentifier!=null?nodeIdentifier:nodeOther;
	}


    /**
     * If 'aNode' is a category (concept) node, the cIdentifier attribute subsidiary node is returned.
     * If there is no defined cIdentifier attribute node, the default attribute node is returned by
     * calling getDefaultAttributeNode(aNode).
     * If aNode is not a cConcept node, null is returned.
    **/
	public static INode getIdentifierAttributeFromCategory(INode aNode)
	{
		if(!aNode.isCategory())return null;
		Iterable<IEdge> edges = aNode.getOutEdges();
		for(IEdge e:edges)
		{
            if(e.isWholePart())
            {
            	continue;
            }
            INode nodeTo=e.getEnd();
            if( nodeTo.isAttribute()
              && "cIdentifier".equals(nodeTo.getConcept().getName())
               )
            {
                return nodeTo;
            }
		}
		// Falls back to the caption-first choice, so a category without cIdentifier may yield
		// cCaption or another attribute.
		return getDefaultAttributeNode(aNode);
	}

    /**
     * Return a list of child nodes of the 'aNode'
    **/
	public static List<INode> getPartNodes(INode aNode)
	{
		List<INode> partNodes = new ArrayList<INode>(3);  // three is just a number to start off...
        collectPartNodes(aNode,partNodes,false);
        return partNodes;
    }
    
	public static List<INode> getIsPartOfNodes(INode aNode)
	{
		List<INode> partNodes = new ArrayList<INode>(3);  // three is just a number to start off...
        collectPartNodes(aNode,partNodes,true);
        return partNodes;
	}

    /**
     *  bInEdges = TRUE specifies that we want to get all the parent categories (leveraging in-edges)
     *  If bInEdges = FALSE then the flow is standard top-down navigation (using out-edges)
    **/
	private static List<INode> collectPartNodes(INode aNode,List<INode> partNodes,boolean bInEdges)
	{		
		//  dig deep into 'isPartOfChild' child nodes
		Iterable<IEdge> edges = bInEdges ? aNode.getInEdges() : aNode.getOutEdges();
		for(IEdge e:edges)
		{
			if(e.isWholePart())
			{
		        INode nodeFrom=bInEdges ? e.getStart():e.getEnd();
		        partNodes.add(nodeFrom);
			   //  ok continue recursively to the nodeFrom
		        collectPartNodes(nodeFrom,partNodes,bInEdges);
		        break;  // only the first whole-part edge is followed
			}
		}
        return partNodes;
	}

    /**
     * Return the parent categories + 'input' category + its part nodes
     * as one ordered hierarchy (ready for browsing).
    **/
	public static List<INode> getHierarchy(INode node)
	{
		// The result is ordered from the outermost parent down through node to its deepest part.
		// With parents A and B above node N, which has part P, the list is [A, B, N, P]. Only the
		// first parent at each level is followed, and a cycle of whole-part edges would never end
		// the loop.
		List<INode> hierarchy = NavigationHelper.getPartNodes(node);
		hierarchy.add(0,node);
		INode tmpNode=node;
		while(true) // let's leverage break statement here...
		{
			// get parent nodes -- isPartOf nodes
			List<INode> nodes=getIsPartOfNodes(tmpNode);
			if(nodes.size()==0)
			{
				break;
			}
			tmpNode=nodes.get(0); // take first isPartOf node
			hierarchy.add(0,tmpNode);
		}
		return hierarchy;
	}
	
	public void modelAsXML(OutputStreamWriter osw)
	{
		try
		{
			osw.write(dataContainerToXML(mContainer));
			// The writer is closed here, so callers must not reuse it. Any failure is printed and
			// swallowed, not thrown.
			osw.close();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	/**
	 * Data item names, concept names (also in isA text), edge labels and property names and
	 * values are escaped. Container names are appended as they are.
	 */
	private static String dataContainerToXML(IDataContainer dc)
	{
		// Child containers are written before this container's own nodes.
		StringBuilder sb = new StringBuilder("<dataContainer name=\"");
		sb.append(dc.getId().toUniqueName());
		sb.append("\" type=\"");
		sb.append(dc.getType());
		sb.append("\">");
		if(dc.getChildren()!=null)
		{
			for(IDataContainer sc : dc.getChildren())
			{
				sb.append(dataContainerToXML(sc));
			}
		}
		for(INode n : dc.getNodes())
		{
			sb.append( nodeToXML(n) );
		}
		sb.append("</dataContainer>");
		return sb.toString();
	}
	private static String conceptToXML(IConcept concept)
	{
		StringBuilder sb = new StringBuilder("\n<concept name=\"");
		sb.append(escapeXml(concept.getName()));
		sb.append("\"><isA>");
		for(String isA : concept.getIsAs())
		{
			sb.append(escapeXml(isA)).append(" ");
		}
		sb.append("</isA>");
		for(String propName :concept.getPropertyNames())
		{
			sb.append("<prop name=\"").append(escapeXml(propName)).append("\" value=\"").append(escapeXml(concept.getProperty(propName))).append("\"/>");
		}
		sb.append("</concept>");
		return sb.toString();
	}
	private static String nodeToXML(INode n)
	{
		StringBuilder sb = new StringBuilder("\n<node id=\"");
		sb.append(n.getId()).append("\" confidence=\"");
		sb.append(Float.toString(n.getConfidenceLevel()));
		sb.append("\">");
		IDataItem di = n.getDataItem();
		if(null!=di)
		{
			sb.append(dataItemToXML(di));
		}
		sb.append(conceptToXML(n.getConcept()));
		for(IEdge e : n.getOutEdges())
		{
			sb.append(edgeToXML(e));
		}
		sb.append("</node>");
		return sb.toString();
	}
	private static String edgeToXML(IEdge e)
	{
		StringBuilder sb = new StringBuilder("<edge name=\"");
		if(e.getLabel()!=null)
			sb.append(escapeXml(e.getLabel()));
		sb.append("\" wholePart=\"");
		sb.append(e.isWholePart()?"yes":"no");
		sb.append("\" card=\"");
		sb.append(e.getCardinality().toString());
		sb.append("\" to=\"");
		sb.append(e.getEnd().getId());
		sb.append("\"/>");
		return sb.toString();
	}
	private static String dataItemToXML(IDataItem di)
	{
		
		StringBuilder sb = new StringBuilder("\n<dataItem name=\"");
		sb.append(escapeXml(di.getName())).append("\" dType=\"");
		sb.append(di.getDataType());
		IDataItemStats stats = di.getStats();
		sb.append("\" numValues=\"");
		sb.append(Long.toString(stats.count()));
		sb.append("\" numDistincValues=\"");
		sb.append(Long.toString(stats.distinctCount()));
		IValue minVal = stats.minValue();
		IValue maxVal = stats.maxValue();
		// Min and max are written only when they are present and have OK status. Otherwise the
		// attribute is left out.
		if(null!=minVal && minVal.getStatus()==ValueStatus.OK)
		{
			sb.append("\" minValue=\"");
			sb.append(Double.toString(minVal.doubleValue()));
		}
		if(null!=maxVal && maxVal.getStatus()==ValueStatus.OK)
		{
			sb.append("\" maxValue=\"");
			sb.append(Double.toString(maxVal.doubleValue()));
		}
		sb.append("\"/>");
		return sb.toString();
	}
	
	private static String escapeXml(Object o)
	{
		String s = String.valueOf(o);
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	private final IDataContainer mContainer;
	
	/**
	 * Filled on the first call to getDetectedHierarchies and never refreshed, so later changes to
	 * the model are not reflected.
	 */
	private List<INode> rootCategories = null;
	
	/* return a list of possible root categories
	 */
	public List<INode> getDetectedHierarchies()
	{
		if(rootCategories!=null)
		{
			return rootCategories;
		}
		// A category is kept when none of its in-edges is whole-part, meaning it is not the part
		// of any other category and so can head a hierarchy.
		List<INode> keepCategories = new ArrayList<INode>();

		Iterable<INode> nodes = mContainer.getModel().getNodes();
		for(INode aNode:nodes)
		{
			if(!aNode.isCategory())
			{
				continue;
			}
	
			//collect all categories that have in-edges to FALSEs
			//remove all categories with in-edges to PARENT-CHILDs
			
			Iterable<IEdge> inEdges = aNode.getInEdges();
			boolean addCategory=true;
			for(IEdge inEdge : inEdges)
			{
				if(inEdge.isWholePart())
				{
					addCategory = false;
					break;
				}
			}
			if(addCategory)
			{
				keepCategories.add(aNode);
			}
		}
		
		rootCategories = keepCategories;
		return rootCategories;
	}
	
	/**
	 * returns TRUE if a category is on the hierarchy path
	 */
	public static boolean isPartOfHierarchy(INode aCategory,INode hierarchyCategory)
	{
		if(aCategory.isCategory() && hierarchyCategory.isCategory())
		{
			if(aCategory.equals(hierarchyCategory))
			{
				return true;
			}
			else
			{
				Iterable<IEdge> inEdges = aCategory.getInEdges();
				for(IEdge edge:inEdges)
				{
					if(edge.isWholePart())
					{
						return isPartOfHierarchy(edge.getStart(), hierarchyCategory);
					}
				}
				return false;
			}
		}
		else
		{
			return false;
		}
	}
}
