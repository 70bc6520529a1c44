/*
 * Writes function metadata under a "functionsRoot" element of a DOM response, driven by the
 * collections, properties and attributes the query parser reports. When the "functionSet"
 * collection is requested, it lists the vendor function sets and stops. Otherwise it reads query
 * types, interfaces and function set IDs from the model and has MAFunctionSupportUtility build a
 * function tree from the start path. It then walks that tree depth first with an explicit stack,
 * emitting one element per node with its requested properties, down to the Depth attribute. The
 * model lists and depth are instance state that buildFunctionInfo fills before the walk reads
 * them.
 */
package com.norbevia.xqe.ma4j.framework;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.xqe.ma4j.utilities.MADOMResponseBuilder;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.fds.IFunctionNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import org.dom4j.Element;

public class MAFunctionResponseProcessor {

	public MAFunctionResponseProcessor(MFWGateway pGW, MFWNodeHandle hProjNode, MAConstraintProcessor constraintProcessor, MAQueryParser queryParser, MADOMResponseBuilder maDomBuilder) {
	  mMFWGateway = pGW;
	  mProjNode = hProjNode;
	  mQueryParser = queryParser;
	  mIdDOMResponseBuilder = maDomBuilder;
	  mConstraintProcessor = constraintProcessor;
	}

	public void getFunctionSetResponse(Element originalResponse)
	{
	}

	public void getFunctionResponse(Element originalResponse)
	{
		// A null collection set means nothing was asked for, and the response is left unchanged.
		Set<String> propColl = mQueryParser.getMetadataParameters().getCollections();
		
		if( propColl == null )
		{
			return;
		}

		if (propColl.contains( "functionSet" ) ){
			 
			Element functionsRoot = mIdDOMResponseBuilder.createElement(originalResponse, "functionsRoot");
			Element parentElem = mIdDOMResponseBuilder.createElement(functionsRoot, "functionSets");
			
			getFunctionSetInfo();  
			
			// Names are read at the same index as IDs, so getSupportedFunctionSetInfo has to fill
			// both lists in step.
			for( int i=0; i<mVendorFunctionSetIDs.size(); i++)
			{				
				
				Element currentElem = mIdDOMResponseBuilder.createElement(parentElem, "functionSet");
				Element childElem = mIdDOMResponseBuilder.createElement(currentElem, "functionSetID");
				String theFuncSetId = mVendorFunctionSetIDs.get(i);
				mIdDOMResponseBuilder.createTextNode(childElem, theFuncSetId);		
				
				String theFuncSetName = mVendorFunctionSetNames.get(i);
				childElem = mIdDOMResponseBuilder.createElement(currentElem, "functionSetName");
				mIdDOMResponseBuilder.createTextNode(childElem, theFuncSetName);
			}
			return;
		}
		
		// buildFunctionInfo also sets mDepth from the Depth attribute, so it has to run before the
		// walk below.
		IFunctionNode fNode = buildFunctionInfo();
		String type = getObjectType(fNode);
		Element functionsRoot = mIdDOMResponseBuilder.createElement(originalResponse, "functionsRoot");
		Element parentElem = mIdDOMResponseBuilder.createElement(functionsRoot, type);
		if (getPropertyValues(parentElem, fNode) == false ) //Populate the root node; stop if no properties are requested for its type
		{
			return;
		}
		// Each stack entry pairs a function node with the element its children attach to, and
		// depthStack holds that entry's tree level; the two stacks are pushed and popped together.
		// The root is level 1, so with Depth 2 the root is expanded and its children are added at
		// level 2, where they are not expanded further.
		MaStackFunctionElement stackFunctionElement = new MaStackFunctionElement( fNode, parentElem );
		Stack<MaStackFunctionElement> stack = new Stack<MaStackFunctionElement>();
		Stack<Integer> depthStack = new Stack<Integer>();
		int depthLevel=1;
		stack.push( stackFunctionElement );
		depthStack.push( depthLevel );
		//depth parameter=0 means that only root node must be returned.
		while (stack.size() > 0) {		
			// peek followed by pop just removes the top entry.
			MaStackFunctionElement stackNode = stack.peek();
			stack.pop();
			depthLevel = depthStack.pop();
			IFunctionNode funNode = stackNode.getFunctionNode();


			Element currentParent = stackNode.getXMLElement();

			// mDepth of -1 means unlimited. depthLevel is the tree level of the current node, so
			// nodes at level Depth or deeper are not expanded.
			if ( mDepth != -1 )
			{
				if ( depthLevel >= mDepth )
				{					
					continue;
				}
			}								
			
			// A null child list marks a leaf; MAFunctionNode's getChildren returns null, so its
			// nodes end here.
			ArrayList<IFunctionNode> children = funNode.getChildren();
			if( children == null)
			{
				continue;
			}
			for( int i = 0; i < children.size(); i++)
			{
				IFunctionNode theFuncNode = children.get(i);				
				type = getObjectType(theFuncNode);				
				// Child elements are created in list order when pushed. They therefore keep that
				// order in the XML, even though the stack later expands the last child first.
				Element currentElem = mIdDOMResponseBuilder.createElement(currentParent, type);				
				
				stack.push( new MaStackFunctionElement( theFuncNode, currentElem ) ); 			
				// The result is ignored here, so unlike the root, a child's element is kept even
				// when no properties are requested for its type.
				getPropertyValues( currentElem, theFuncNode );
				depthStack.push( depthLevel + 1 );
			}				
		}
	}

	//inner class
	class MaStackFunctionElement
	{
		private IFunctionNode node; 
		private Element element; 
		
		MaStackFunctionElement( IFunctionNode fNode, Element fTypeElem ) 
		{ 
			node = fNode; 
			element = fTypeElem;
		} 
		
		Element getXMLElement()
		{
			return element;
		}
		
		IFunctionNode getFunctionNode()
		{
			return node;
		}
	};

	
	private void getFunctionSetInfo()
	{
		// Function set info is read through the project's first namespace child.
		MFWNodeHandle[] namespaces = mMFWGateway.getObjectChildren(mProjNode, MFWModelRes.getInstance().RID_namespace);
		Locale authLocale = LocaleConverter.strToLocale( mQueryParser.getAuthoringLocale() );
		
		
		MAFunctionSupportUtility pFunctionSupport = new MAFunctionSupportUtility( mMFWGateway, mQueryParser , namespaces[0], authLocale); 

		pFunctionSupport.getSupportedFunctionSetInfo( mVendorFunctionSetIDs, mVendorFunctionSetNames );
	}
		
	
	private IFunctionNode buildFunctionInfo()
	{
		MFWNodeHandle namespace = null;
		// Without a gateway, the model lists are not read and the utility receives a null
		// namespace.
		if( mMFWGateway != null)
		{
			readFunctionSetIDsFromModel();
			MFWNodeHandle[] namespaces = mMFWGateway.getObjectChildren(mProjNode, MFWModelRes.getInstance().RID_namespace);
			namespace = namespaces[0];
		}
		
		Locale authLocale = LocaleConverter.strToLocale( mQueryParser.getAuthoringLocale() );
		
		
		MAFunctionSupportUtility pFunctionSupport = new MAFunctionSupportUtility( mMFWGateway, mQueryParser , namespace, authLocale);   

		IFunctionNode funNode = null;
		String startAtPath =  mQueryParser.getStartAtPath(); 
		String sDepth = mQueryParser.getValueForAttribute("Depth");
		// An absent or empty attribute leaves mDepth as it was: -1 unless an earlier call set it.
		// A non-numeric value makes Integer.valueOf throw NumberFormatException.
		if( sDepth != null && sDepth.length() > 0 )
		{
			mDepth = Integer.valueOf( sDepth );
		}

		funNode = pFunctionSupport.buildFunctionInfoNode( startAtPath, mDepth, mConstraintProcessor, mQueryTypeList, mFunctionSetIDList, mInterfacesList );
		return funNode;

	}

	/**
	 * Returns null for a null node, otherwise "group" or "function". The same string also serves
	 * as the key into the parser's restricted properties.
	 */
	private String getObjectType(IFunctionNode node)
	{
		String objectType = null;
		if (node == null)
		{
			return objectType;
		}
		if  ( node.isGroup() ) 
		{
			objectType = "group";
		} 
		else 
		{
			objectType = FUNCTION;			
		}
		return objectType;
	}

	private boolean getPropertyValues(Element elem, IFunctionNode node){

		String type = getObjectType(node);		
		// Requested property names are kept per object type. No entry means nothing is asked for
		// this type, so false is returned and the element gets no content.
		Set<String> propColl = mQueryParser.getMetadataParameters().getRestrictedProperties().get(type);

		if( propColl == null )
		{
			return false;
		}
		
		// The TreeSet sorts the names, so properties are written in alphabetical order; the empty
		// name sorts first and is then handled as "name".
		Set<String> sortedSet = new TreeSet(propColl);	
		//Add attribute as subelement with text value
		//Add attribute as attribute
		ArrayList<String> attributeValues = new ArrayList<String> ();
		Iterator<String> propIter = sortedSet.iterator();
		while( propIter.hasNext() )
		{
			String attribute = propIter.next();
			if( attribute.length() == 0)
			{
				attribute = NAME;
			}
			boolean valueFound = false;
			
			if( attribute.equals(NAME) )
			{
				attributeValues.add(node.getName());
				valueFound = true;
			}
			else if( attribute.equals("functionId") )
			{
				attributeValues.add(node.getId());
				valueFound = true;
			}
			else if( attribute.equals(ID) && node.isGroup())
			{
				attributeValues.add(node.getId());
				valueFound = true;
			}
			else if( attribute.equals(ID) )
			{
				attributeValues.add(node.getId());
				valueFound = true;
			}
			else if( attribute.equals("formatType") )
			{
				attributeValues.add(node.getFormatType());
				valueFound = true;
			}
			else if( attribute.equals("qosLevel") )
			{
				String value = UNKNOWN;
				IFunctionNode.FDSQoSLevelEnum level = node.getQoSLevel();
				// Each level maps to a lowercase word except OK, which stays "OK"; an unmatched
				// level gives "unknown".
				switch(level) {
					case UNAVAILABLE: value = "unavailable";
									  break;
					case RESTRICTED : value = "restricted";
									  break;
					case LIMITED : value = "limited";
									  break;
					case OK : value = "OK";
									  break;
					default : value = UNKNOWN;
							  break;
				}
				attributeValues.add(value);
				valueFound = true;
			}
			else if( attribute.equals("tip") )
			{
				// "tip", "syntax" and any name containing "result" or "example" become child
				// elements holding text, not attributes.
				addPropertyAsElement(elem, attribute, node.getTip());				
			}
			else if( attribute.equals("syntax") )
			{
				addPropertyAsElement(elem, attribute, node.getSyntax());				
			}
			else if( attribute.contains("result") || (attribute.contains("resultdata") ) || (attribute.contains("example") ) )
			{				
				addPropertyAsElement(elem, attribute, node.getProperty(attribute));				
			}
			else
			{				
				// Any other name is read through getProperty and written as an attribute; for
				// MAFunctionNode an unknown key gives an empty string.
				String val = node.getProperty(attribute);							
				attributeValues.add(val);
				valueFound = true;
			}						
			if( valueFound == true )
			{
				Iterator<String> attrIter = attributeValues.iterator();
				while(attrIter.hasNext() )
				{
				
					mIdDOMResponseBuilder.addAttribute(elem, attribute, attrIter.next());
				}
			}			
		}
		return true;
	}
	
	private void addPropertyAsElement(Element elem, String propName, String propValue)
	{
		// Null or empty values are skipped, so an empty property element is never added.
		if(propValue == null  || (propValue.isEmpty())){return;}
		Element elemAttrName = mIdDOMResponseBuilder.createElement(elem, propName);	  
		mIdDOMResponseBuilder.createTextNode(elemAttrName, propValue);
	}

	private void readFunctionSetIDsFromModel()
	{
	
		MFWModelRes gModelRes = MFWModelRes.getInstance();
		//Collect the query type and interface of each data source,
		//then the function set IDs of the first security view.
		MFWNodeHandle[] datasourceCollection = mMFWGateway.getObjectChildren(mProjNode, gModelRes.RID_dataSource );	
		// The query type is added for every data source, even when null, so mQueryTypeList has one
		// entry per data source. Interfaces are added only when present, so that list may be
		// shorter.
		for(int i=0; i<datasourceCollection.length; i++)
		{
			MFWNodeHandle theDatasource = datasourceCollection[i];
			String theQueryType = mMFWGateway.getObjectPropertyValue(theDatasource, gModelRes.RID_queryType );
			mQueryTypeList.add(theQueryType);
			String theInterfaceProp = mMFWGateway.getObjectPropertyValue(theDatasource, gModelRes.RID_interface );
			if( theInterfaceProp != null)
			{
				mInterfacesList.add(theInterfaceProp);
			}
			
		}
		// Only the first security-views collector, and within it the first security view, are read
		// for function set IDs; if either is missing, the ID list gets nothing.
		MFWNodeHandle[] vSecutyViewCollectors = mMFWGateway.getObjectChildren(mProjNode, gModelRes.RID_securityViews);
		MFWNodeHandle[] securityViewsCollection = null;
		if(  vSecutyViewCollectors != null && vSecutyViewCollectors.length >0 )
		{
			securityViewsCollection = mMFWGateway.getObjectChildren(vSecutyViewCollectors[0], gModelRes.RID_securityView );	
		}
		if( securityViewsCollection != null && securityViewsCollection.length >0 )
		{
			MFWNodeHandle securityView = securityViewsCollection[0];			
			MFWNodeHandle[] functionSetCollection = mMFWGateway.getObjectChildren(securityView, gModelRes.RID_functionSet);			
			for(int j=0; j < functionSetCollection.length; j++)
			{
				String thefunctionSetId = mMFWGateway.getObjectPropertyValue(functionSetCollection[j], gModelRes.RID_functionSetID);
				mFunctionSetIDList.add(thefunctionSetId);
			}
		}
		
	}
		
	MFWGateway mMFWGateway;
	MFWNodeHandle mProjNode; 
	MAQueryParser mQueryParser;
	private MADOMResponseBuilder mIdDOMResponseBuilder = null;
	int mDepth=-1; 
	MAConstraintProcessor mConstraintProcessor = null;
	/**
	 * These lists are only appended to, never cleared, so entries from earlier calls on the same
	 * instance remain and are passed on to buildFunctionInfoNode.
	 */
	ArrayList<String> mQueryTypeList = new  ArrayList<String>();
	ArrayList<String> mFunctionSetIDList = new  ArrayList<String>();
	ArrayList<String> mInterfacesList = new  ArrayList<String>();
	
	// Vendor function set IDs and names
	ArrayList<String> mVendorFunctionSetIDs = new  ArrayList<String>();
	ArrayList<String> mVendorFunctionSetNames = new  ArrayList<String>();

	/**
	 * Attribute name written for the name property and for an empty requested property name.
	 */
	static final String NAME = "name";
	static final String ID = "id";
	static final String UNKNOWN = "unknown"; 
	static final String FUNCTION = "function"; 
}
