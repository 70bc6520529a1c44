package com.norbevia.xqe.ma4j.framework;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.ma.MAXNodeRuntimeException;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.fds.IFunctionDefinition;
import com.norbevia.xqe.util.fds.IFunctionNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Document;

/**
 * Builds a tree of the functions available for a query, starting from the function definition and
 * adding functions declared in the model under their folder hierarchy.
 */
public class MAFunctionSupportUtility extends com.norbevia.xqe.ma4j.framework.MAObjectBrowser
{
	public static final String GROUP    = "group";
	public static final String FUNCTION = "function";

	public MAFunctionSupportUtility(MFWGateway pGW, MAQueryParser queryParser, MFWNodeHandle pRootNamespace, Locale locale)
 	{
		super(pGW, queryParser.getWorkingLocales());

		mRootNamespace = pRootNamespace;
		pQueryParser = queryParser;

		functionDefinition = IFunctionDefinition.Factory.create(locale);
	}

	// Fills the given lists with the ids and names of the supported vendor function sets
	public void getSupportedFunctionSetInfo(ArrayList<String> vendorFunctionSetIDs, ArrayList<String> vendorFunctionSetNames)
	{
		functionDefinition.getSupportedVendorFunctionSets(vendorFunctionSetIDs, vendorFunctionSetNames);
	}

	/*
	 * Builds the function definition and returns the root-node of the tree from which to get
	 * details on the available functions.
	 */
	public IFunctionNode buildFunctionInfoNode(String startAtValue, int depth, MAConstraintProcessor constraintProcessor,
											   ArrayList<String> queryTypeList, ArrayList<String> functionSetIDList,ArrayList<String> interfaceIDList)
	{
		IFunctionNode result = null;

		Locale locale = functionDefinition.getEffectiveLocale();

		// Filters must be registered before model functions are added or the root is read, so that
		// they apply to the tree returned.
		addContextFilters(constraintProcessor, queryTypeList, functionSetIDList,interfaceIDList, locale);

		// With no gateway, no model is open, so only the built-in function definition is used.
		if (getMFWGateway() != null)
		{
			extractModelFunctions(locale);
		}

		// Find root of the function group hierarchy
		IFunctionNode fdRootNode = functionDefinition.getRoot();

		// If the root node is not found, then throw an exception
		if (fdRootNode == null)
		{
			throw new MAXNodeRuntimeException(XQEMessageKeys.MA_FunctionDefifnitionNotLoad);
		}

		// If the root node is not a function group, then throw an exception
		if (!fdRootNode.isGroup())
		{
			throw new MAXNodeRuntimeException(XQEMessageKeys.MA_RootNotGroup);
		}

		// If the root node is found and is a funciton group
		if ((startAtValue != null) && (startAtValue.length() != 0))	// A function groupId should be searched at
		{
			// Find the requested funciton group beginning at the topmost function group
			// Note: This is a recussive call to find the funciton group anywhere within the functoin groups
			FunctionNodeType fnType = findRequestedFunctionGroup(startAtValue, fdRootNode);
			// The match may be a function as well as a group; either is returned as the start
			// node.
			if (fnType == null || fnType.getFunctionNode() == null)		// If startAt fucntion group is not found
			{
				throw new MAXNodeRuntimeException(XQEMessageKeys.MA_RequestedFunctionGroupNotFound);
			}

			result = fnType.getFunctionNode();
		}
		else	// If no startAt fucntion group is found
		{
			result = fdRootNode;
		}

		return result;
	}

	/**
	 * Pairs a matched node with GROUP or FUNCTION, depending on whether the node is a group.
	 */
	class FunctionNodeType
	{
		private IFunctionNode node;
		private String type;

		FunctionNodeType( IFunctionNode fNode, String fType)
		{
			node = fNode;
			type = fType;
		}

		String getType()
		{
			return type;
		}

		IFunctionNode getFunctionNode()
		{
			return node;
		}
	}

	/*
	 * Recursive function to find a function group with the given id within the given node tree.
	 * Returns null if the function group is not found.
	 */
	public FunctionNodeType findRequestedFunctionGroup(String functionGroupId, IFunctionNode funNode)
	{
		boolean bChildFound = false;
		FunctionNodeType fNodeType = null;

		String childType = null;
		IFunctionNode childNode = null;
		String childID = null;

		// Search is breadth-first per level: direct children are checked first, then each child's
		// subtree in order. The first match found wins, so a duplicate id deeper in an earlier
		// subtree loses to one at a shallower level here.
		ArrayList<IFunctionNode> children = funNode.getChildren(); // root

		Iterator<IFunctionNode> childrenIter = children.iterator();
		while(childrenIter.hasNext())
		{
			childNode = childrenIter.next();
			childID = null;

			// A null child stops the scan of the remaining siblings at this level, but the
			// recursive pass below still visits them.
			if( childNode == null)
				break;

			{
				childID = childNode.getId();

				// Assumes every child has a non-null id; a null id throws NullPointerException.
				if ( childID.equals(functionGroupId) )					// If this is the requested fucntion group or function
				{
					if( childNode.isGroup() )
					{
						childType = GROUP;
					}
					else
					{
						childType = FUNCTION;
					}

					bChildFound = true;

					fNodeType = new FunctionNodeType(childNode,childType);

					break;
				}
			}
		}

		if (!bChildFound)							// If the function group is not found in the current node
		{
			childrenIter = children.iterator();		// then search recursively in each sub-function group
			while(childrenIter.hasNext())
			{
				// Recursing into a null child throws NullPointerException when its children are
				// read.
				childNode = childrenIter.next();
				funNode = childNode;
				fNodeType = findRequestedFunctionGroup(functionGroupId, funNode);
				if (fNodeType != null)
				{
					bChildFound = true;
					break;
				}
			}
		}

		return fNodeType;
	}

	public IFunctionDefinition getFunctionDefinition()
	{
		return functionDefinition;
	}

	/////////////////////////////////////////////////////////////////////
	// Object model extraction
	/////////////////////////////////////////////////////////////////////

	private void extractModelFunctions(Locale locale)
	{
		// Every function anywhere under the root namespace is returned, and only the visible ones
		// are added.
		MFWNodeHandle[] funcHandles = getMFWGateway().queryObject( mRootNamespace, MFWQuerySpec.create("//function"));

		for (int i = 0; i < funcHandles.length; i++)
		{
			MFWNodeHandle theFunction = funcHandles[i];

			if( isObjectIncluded(theFunction) )
			{
				extractFunction(locale, theFunction, functionDefinition.getRoot());
			}
		}
	}

	private void extractFunction(Locale locale, MFWNodeHandle pFunction, IFunctionNode root)
	{
		String language = LocaleConverter.toString(locale);

		String functionName = getLocalizedProperty(pFunction, MODEL_RES.RID_name, language);

		short ridName;
		ridName = MFWModelRes.getInstance().getResourceID("ID");
		String functionId = getMFWGateway().getObjectPropertyValue(pFunction, ridName);

		if( functionId!=null )
		{
			int offsetOpen, offsetClose;

			// Keeps only the text between the first "[" and the first "]". For example, "[abc]"
			// yields "abc". Without both brackets in that order, substring throws.
			offsetOpen  = functionId.indexOf("[");
			offsetClose = functionId.indexOf("]");

			functionId  = functionId.substring( (offsetOpen+1), offsetClose );
		}
		else
		{
			functionId = "";
		}

	    String modelRootId = getMFWGateway().getObjectPropertyValue(mRootNamespace, ridName);

		// Collect the enclosing folders, innermost first, up to and including the model root
		MFWNodeHandle	pFolder = pFunction.getParent();
		ArrayList<String> folderNames = new ArrayList<String>();
		ArrayList<String> folderIds = new ArrayList<String>();

		// Walks up the parents but stops before the topmost handle, the one with no parent, so it
		// is never collected.
		for ( ;(pFolder != null) && (pFolder.getParent() != null); pFolder = pFolder.getParent() )
		{
			String id = getMFWGateway().getObjectPropertyValue(pFolder, ridName);

			if( id==null )
			{
				id = "";
			}

			// The model root is recorded as the outermost folder and the walk ends there. If the
			// root's id property is null, equals throws NullPointerException.
			if( modelRootId.equals(id) ) // stop at the model root
			{
				folderIds.add(id);
				String name = getLocalizedProperty(pFolder, MODEL_RES.RID_name, language);
				folderNames.add(name);
				break;
			}
			else
			{
				String name = getLocalizedProperty(pFolder, MODEL_RES.RID_name, language);
				folderIds.add(id);
				folderNames.add(name);
			}

		}

		IFunctionNode currentNode = root;

		// The folders were collected innermost first, so they are replayed in reverse to build
		// groups from the outside in.
		for(int i=folderNames.size()-1; i>=0;--i)
		{
			IFunctionNode node = currentNode.addAppGroup(folderIds.get(i),folderNames.get(i));
			currentNode = node;
		}

		MAFunctionNode functionNode = new MAFunctionNode(getMFWGateway(), pQueryParser, functionDefinition, pFunction);

		// Keeps a reference to every model function node created across calls; the list is never
		// cleared here.
		functionNodeList.add(functionNode);

// Folder extraction is done

		currentNode.addAppFunction( functionId, functionName, functionNode );
	}

	/////////////////////////////////////////////////////////////////////
	// Private methods
	/////////////////////////////////////////////////////////////////////

	private void addContextFilters(MAConstraintProcessor constraintProcessor, ArrayList<String> queryTypeList, ArrayList<String> functionSetIDList,ArrayList<String> interfaceIDList, Locale locale)
	{
		// Constraint children whose first parameter is not context, type or vendor are ignored. A
		// null first parameter throws.
		if(constraintProcessor!=null && constraintProcessor.hasConstraints())	// Filters passed in by the constraint-set in MA Object Interface e.g. context=xyz
		{
			MAConstraint constraint = constraintProcessor.getConstraint();
			List<MAConstraint> children = constraint.getChildren();
			for (MAConstraint theChild : children)
			{
				MAConstraint theConstraint = theChild;
				if(theConstraint.getFirstParameter().equals("context"))
				{
					functionDefinition.addContextFilter(theConstraint.getSecondParameter());
				}
				else
				if(theConstraint.getFirstParameter().equals("type"))
				{
					functionDefinition.addTypeFilter(theConstraint.getSecondParameter());
				}
				else
				if(theConstraint.getFirstParameter().equals("vendor"))
				{
					functionDefinition.addVendorFunctionSetFilter(theConstraint.getSecondParameter());
				}
			}
		}

		// The lists may be empty but must not be null.
		for (String theQueryType : queryTypeList) 			// after type filters have been added
		{
			functionDefinition.addModelDatasourceQueryTypeFilter(theQueryType);
		}

		for (String theFuncSetId : functionSetIDList) {						// after type filters have been added
			functionDefinition.addVendorFunctionSetFilter(theFuncSetId);
		}

		for (String theInterfaceID : interfaceIDList) {						// after type filters have been added
			functionDefinition.addModelDatasourceInterfaceIDFilter(theInterfaceID);
		}


		if(getMFWGateway()!=null)
		{
			// This is reassigned for each override, so the initial value is never used.
			IFunctionNode.FDSQoSLevelEnum level = IFunctionNode.FDSQoSLevelEnum.UNAVAILABLE;

			// Project-level QoS overrides are applied first, then the package overrides from the
			// first securityViews collector only.
			MFWNodeHandle[] overrideModelCollection = getMFWGateway().getObjectChildren(getProjectNode(), MODEL_RES.RID_qosOverride);

			String language = LocaleConverter.toString(locale);

			for(int i=0; i<overrideModelCollection.length; ++i)
			{
				MFWNodeHandle theOverrideObj = overrideModelCollection[i];

				String functionId = getSimplePropertyValue(theOverrideObj, MODEL_RES.RID_functionId);

				// An unrecognised level string gives a null level.
				level = getQOSLevel(theOverrideObj);

				String description = getLocalizedProperty(theOverrideObj, MODEL_RES.RID_description, language);

				if(description==null)
				{
					description = "";
				}

				functionDefinition.overrideModelQoSLevel(functionId, level, description);
			}

			MFWNodeHandle[] vSecutyViewCollectors = getMFWGateway().getObjectChildren(getProjectNode(), MODEL_RES.RID_securityViews);
			if(vSecutyViewCollectors!=null && vSecutyViewCollectors.length>0)
			{
				MFWNodeHandle[] securityViewsCollection = getMFWGateway().getObjectChildren(vSecutyViewCollectors[0], MODEL_RES.RID_securityView);
				for(int k=0; k<securityViewsCollection.length; ++k)
				{
					MFWNodeHandle theSecurityView = securityViewsCollection[k];
					if( isObjectIncluded(theSecurityView) )
					{
						boolean propValue = getMFWGateway().getObjectBooleanPropertyValue(theSecurityView, MODEL_RES.RID_isRoleBased);
						// Role-based security views are skipped entirely, so their overrides never
						// take effect.
						if(propValue)	 // if it's role-based, there's no override
						{
							continue;
						}

						MFWNodeHandle[] packageOverrides = getMFWGateway().getObjectChildren(theSecurityView, MODEL_RES.RID_qosOverride);
						for(int m=0; m<packageOverrides.length; ++m)
						{
							MFWNodeHandle thePackageOverride = packageOverrides[m];
							String functionId = getSimplePropertyValue(thePackageOverride, MODEL_RES.RID_functionId);
							level = getQOSLevel(thePackageOverride);
							// Unlike the model override above, a null description is passed
							// through unchanged.
							String description = getLocalizedProperty(thePackageOverride, MODEL_RES.RID_description, language);
							functionDefinition.overridePackageQoSLevel(functionId, level, description);
						}
					}
				}
			}
		}
	}

	private boolean isObjectIncluded(MFWNodeHandle handle)
	{
		// An object without a visible property counts as included.
		boolean hasVisibleProperty = (handle.getInfo().findChildInfo(MFWModelRes.getInstance().RID_visible)!=null);

		if(hasVisibleProperty)
		{
			String  visibility = null;

			try
			{
				visibility = getMFWGateway().getObjectPropertyValue(handle, MFWModelRes.getInstance().RID_visible);

				// A missing visibility value counts as included; any value other than
				// "visibleAndAccessible" excludes the object.
				if (visibility==null) return true;

				return visibility.equals("visibleAndAccessible");
			}
			catch(MFWException e)
			{
				// A failed read is logged and the object is treated as included.
				mErrorLogger.log(e);
			}
		}

		return true;
	}

	private IFunctionNode.FDSQoSLevelEnum getQOSLevel(MFWNodeHandle pObject)
	{
		String qosLevel = getSimplePropertyValue(pObject, MODEL_RES.RID_qosLevel);

		IFunctionNode.FDSQoSLevelEnum level = null;

		// Throws NullPointerException if the property is missing. Only "ok" accepts two spellings,
		// and any other value returns null.
		if( qosLevel.equals("restricted") )
		{
			level = IFunctionNode.FDSQoSLevelEnum.RESTRICTED;
		}
		else
		if( qosLevel.equals("limited") )
		{
			level = IFunctionNode.FDSQoSLevelEnum.LIMITED;
		}
		else
		if( qosLevel.equals("ok") || qosLevel.equals("OK"))
		{
			level = IFunctionNode.FDSQoSLevelEnum.OK;
		}
		else
		if( qosLevel.equals("unavailable"))
		{
			level = IFunctionNode.FDSQoSLevelEnum.UNAVAILABLE;
		}

		return level;
	}

	/////////////////////////////////////////////////////////////////////
	// Private fields
	/////////////////////////////////////////////////////////////////////

	IFunctionDefinition functionDefinition = null;

	Document pDocumentResponse = null;

	ArrayList<IFunctionNode> functionNodeList = new ArrayList<IFunctionNode>();

	MFWNodeHandle mRootNamespace = null;

	MAQueryParser  pQueryParser;
}
