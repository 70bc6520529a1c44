package com.norbevia.xqe.util.fds;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.util.ResourceLocator;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// This class is used to represent a node in an FDS function tree.
// A group node is a node that may hold child nodes.

public class FunctionPoolNode implements Comparable<FunctionPoolNode> {

	public FunctionPoolNode(FunctionPool pool, IFunctionNode.FDSFunctionTypeEnum type) {
		functionType = type;
		qosLevel = IFunctionNode.FDSQoSLevelEnum.OK;
		isHidden = false;
		mayBeSupportedByAnotherModelDatasourceInterfaceID  = false;
		isMemberRelativeFunction = false;
		dimensional = false;
		parent = null;
		children = null;
		thePool = pool;
		inDLL = null;
		otherProperties = null;
        countByType = null;
        canonicalExpression = "";
        canonicalName = "";
        returnType = null;
        formatType = "";
        usage = "";
	}
	
	/* Constructor - initialize node  */
	public FunctionPoolNode(FunctionPool pool, FunctionPoolNode theParent, IFunctionNode.FDSFunctionTypeEnum type) {
		functionType = type;
		qosLevel = IFunctionNode.FDSQoSLevelEnum.OK;
		isHidden = false;
		mayBeSupportedByAnotherModelDatasourceInterfaceID = false;
		isMemberRelativeFunction = false;
		dimensional = false;
		parent = theParent;
		children = null;
		thePool = pool;
		inDLL = null;
		otherProperties = null;
        countByType = null;
        canonicalExpression = "";
        canonicalName = "";
        returnType = null;
        formatType = "";
        usage = "";
        // Add this node to its parent as a child node
        if (parent != null) {
        	parent.addChild(this);
        }
	}
	
	public enum QosRuleType {
		eRDefault,
		eRDatasourceQueryType,
		eRDatasourceInterfaceID
	}
	
	// This method is used to add a child node to the node
	void addChild(FunctionPoolNode theChild) {
		// Only GROUP nodes take children. For any other type the call does nothing, and the child
		// keeps its parent link anyway.
		if (IFunctionNode.FDSFunctionTypeEnum.GROUP != this.functionType)
            return;
		// The children list and countByType are created together on the first child, so they are
		// both null or both set. isGroup() depends on this, so a GROUP node with no children yet
		// does not count as a group.
		if (this.children == null) {
			this.children = new ArrayList<FunctionPoolNode>();
			this.countByType = new Vector<Integer>();
		    //the capasity value should be always the latest ordinal value + 1
			int capasitySize = IFunctionNode.FDSFunctionTypeEnum.FT_LAST.getOrdinal() + 1;
			//initialize vector with value of 0s
			countByType.ensureCapacity(capasitySize);
			 for (int i = 0; i < capasitySize; i++) {
				 countByType.add(0);
			}
		}
        this.children.add(theChild);
        IFunctionNode.FDSFunctionTypeEnum t = theChild.getType();
        Integer ordinal = t.getOrdinal();
		// Every ancestor's per-type count goes up too, so a group's countByType covers its whole
		// subtree, not just direct children. The walk reads goingUp.countByType without a null
		// check, which holds because a parent got its vector when this node was first added to it.
		for (FunctionPoolNode goingUp = this; goingUp != null; goingUp = goingUp.getParent()) {
			int i = goingUp.countByType.get(ordinal);
			i++;
			goingUp.countByType.set(ordinal, new Integer(i));
		 }
	}
	
	// This method is used to add a context to the context list of the node
	void addContext(String theContext) {
		contexts.add(theContext);
	}
	
	// This method is used to add a query mode to the query mode list of the node
	void addQueryMode(String theQueryMode) {
		queryModes.add(theQueryMode);
	}
	
	// ModelDatasourceInterfaceID's
	static Set<String> relInterfaceIDs = null;
	static Set<String> olapInterfaceIDs = null;
	static boolean interfaceIDsLoaded = false;
	
	/**
	 * This is synchronized and guarded by interfaceIDsLoaded so that FuncTree.xsd is parsed only
	 * once per process. The flag is set only after parsing succeeds, so a missing file throws
	 * again on every call instead of leaving the sets empty.
	 */
	static synchronized void loadRelAndOlapInterfaceIDs(){
		//the method should be called only once
		if(interfaceIDsLoaded)
			return;
			
		XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		String functionDir = xqeConfig.getConfigDirectory() + "/functions";
		
		ICCLConfiguration config = CCLConfigurationFactory.getInstance();
		File dir = new File(config.resolveEffectivePath(functionDir));
		ResourceLocator.IResourceMatcher[] paths = { new ResourceLocator.DirectoryResourceMatcher(dir), new ResourceLocator.ClassResourceMatcher(FunctionPoolNode.class, "/META-INF/xqe/configuration/functions") };
		URL url = ResourceLocator.findURL("FuncTree.xsd", paths);
		if (url == null)
			throw new FDSException("FDS: The file FuncTree.xsd is missing.");
		Document doc = FunctionPool.parseXmlFile(url);
		relInterfaceIDs =  new HashSet<String>();
		olapInterfaceIDs =  new HashSet<String>();
		
		NodeList domSimpleTypeList = doc.getElementsByTagName("xs:simpleType");

		for (int i = 0; i < domSimpleTypeList.getLength(); ++i) {
			
			Element simpleTypeElem = (Element)domSimpleTypeList.item(i);
			
			String idAttrValue = simpleTypeElem.getAttribute("id");			
			// Only xs:simpleType elements whose id is "relational" or "multidimensional" are read.
			// Their xs:enumeration values become the two interface-ID sets.
			boolean isRelInterface = idAttrValue.equals("relational");
			boolean isMDInterface = idAttrValue.equals("multidimensional");
			
			if(isRelInterface || isMDInterface){				
				NodeList restrictionNodeList = simpleTypeElem.getElementsByTagName("xs:restriction");
				if (restrictionNodeList.getLength() > 0) {
					Element restrictionElem = (Element)restrictionNodeList.item(0);
					NodeList enumNodeList = restrictionElem.getElementsByTagName("xs:enumeration"); 
					//getting all enumeration values: interfaceID's

					for (int j = 0; j < enumNodeList.getLength(); j++) {
						
						Element enumerationElement = (Element)enumNodeList.item(j);
						String interfaceIDValue = enumerationElement.getAttribute("value");
						
						// Enumerations with an empty or missing value attribute are skipped.
						if(interfaceIDValue.length() > 0){
							if(isRelInterface)
								relInterfaceIDs.add(interfaceIDValue);
							else if(isMDInterface)
								olapInterfaceIDs.add(interfaceIDValue);	
						}
					}
				}				
				// The scan stops early once both sets have entries. A second simpleType with the
				// same id that comes after that point is never read.
				if((!relInterfaceIDs.isEmpty()) && (!olapInterfaceIDs.isEmpty()))
					break; 
			}
		}
		interfaceIDsLoaded = true;
	}
	
	
	// This method is used to add a modelDatasource interface ID to the modelDatasourceInterfaceID list of the node
	void addModelDatasourceInterfaceID(String theModelDatasourceInterfaceID) {
		
		// Initialize the interface id lists and add the interface IDs
		loadRelAndOlapInterfaceIDs();

		// "all_rel" and "all_olap" expand, in any letter case, to every ID of that kind. Each ID
		// is also registered with the pool.
		if (theModelDatasourceInterfaceID.compareToIgnoreCase("all_rel") == 0) {
			Iterator<String> iter = relInterfaceIDs.iterator();
			while (iter.hasNext()) {
				String theIntId = iter.next();
				modelDatasourceInterfaceIDs.add(theIntId);
				thePool.registerModelDatasourceInterfaceID(theIntId);
			}   
		} else if (theModelDatasourceInterfaceID.compareToIgnoreCase("all_olap") == 0) {
			Iterator<String> iter = olapInterfaceIDs.iterator();
			while (iter.hasNext()) {
				String theIntId = iter.next();
				modelDatasourceInterfaceIDs.add(theIntId);
				thePool.registerModelDatasourceInterfaceID(theIntId);
			}
		} else if (theModelDatasourceInterfaceID.indexOf('!', 0) != -1) {
			Set<String> allInterfaceIdsExceptOne = new HashSet<String>();
			allInterfaceIdsExceptOne.addAll(relInterfaceIDs);
			allInterfaceIdsExceptOne.addAll(olapInterfaceIDs);
			String idToExclude = theModelDatasourceInterfaceID.substring(1);
			Iterator<String> iter = allInterfaceIdsExceptOne.iterator();
			while (iter.hasNext()) {
				String intID = iter.next();
				// The removal is followed straight away by break. Going on with the iterator after
				// remove() on the set would throw ConcurrentModificationException.
				if (intID.equals(idToExclude)) {
					allInterfaceIdsExceptOne.remove(intID);
					break;
				}
			}
			iter = allInterfaceIdsExceptOne.iterator();
			while (iter.hasNext()) {
				String intID = iter.next();
				modelDatasourceInterfaceIDs.add(intID);
				thePool.registerModelDatasourceInterfaceID(intID);
			}
		} else {
			// Any other value is added as it is, without checking it against the loaded sets.
			modelDatasourceInterfaceIDs.add(theModelDatasourceInterfaceID);
			thePool.registerModelDatasourceInterfaceID(theModelDatasourceInterfaceID);
		}
	}
	
	// This method is used to add a simple parameter type to the parameter list of the node
	void addParameterType(FDSDataTypeEnum type) {
		FunctionPoolParameter fpParm = new FunctionPoolParameter(thePool, this);
		this.addParameter(fpParm);
		fpParm.addType(type);
	}
	
	// This method is used to add a parameter to the parameter list of the node
	void addParameter(FunctionPoolParameter theParm) {
		this.parameters.add(theParm);
	}
	
	// This method is used to add an entry to the property list of the node
	void addProperty(String thePropertyName, String thePropertyValue) {
		if (null == this.otherProperties) {
			this.otherProperties = new TreeMap<String, String>();
		}
		otherProperties.put(thePropertyName, thePropertyValue);
	}
	
	// This method is used to add a vendorFunctionSetId to the vendorFunctionSetIds list of the node
	void addVendorFunctionSetId(String theVendorFunctionSetId){
		vendorFunctionSetIds.add(theVendorFunctionSetId);
		thePool.registerVendorFunctionSetId(theVendorFunctionSetId);
    }
	
	// This method is used to get the child list of the node
	ArrayList<FunctionPoolNode> getChildList() 	{ return children;}
	
	// This method is used to get the canonical name of the node
	String getCanonical() 								{ return canonicalName;}
	
	// This method is used to get the canonical expression of the node
	String getCanonicalExpression() 					{ return canonicalExpression;}
	
	// This method is used to get the context list of the node
	ArrayList<String> getContexts() 					{ return contexts;}
	
	// This method is used to get the query mode list of the node
	ArrayList<String> getQueryModes()					{ return queryModes;}
	
	// This method is used to get the DLL that the node is in
	FunctionPoolDLL getDLL() 								{ return inDLL;}
	
	public String getId() 							{ return id; }
	
	// This method is used to get the label of the node
	String getNameForLabel() 							{ return nameForLabel;}
	
	// This method is used to get the name for the node
	String getName(Locale loc) {
		String stringId = this.id;		
		return (thePool.getString(loc, stringId));
	}
	
	// This method is used to get the parent node of the node
	FunctionPoolNode getParent() 						{ return parent;}
	
	FDSDataTypeEnum getReturnType()					{ return returnType;}
	
	String getFormatType() 							{ return formatType;}
	
	String getUsage() 									{ return usage;}
	
	/**
	 * This matches direct children only and does not search deeper. Every child must have a
	 * non-null id, or equals is called on null.
	 */
	FunctionPoolNode getSubgroupById(String groupId) {
		if (null == children)
			return null;
		Iterator<FunctionPoolNode> iter = children.iterator();
		while (iter.hasNext()) {
			FunctionPoolNode fNode = iter.next();
			if (fNode.getId().equals(groupId))
				return fNode;
		}
		return null;
	}
	
	String getSyntax(Locale loc) {
		String stringId = this.id + ".syntax";
		return thePool.getString(loc, stringId);
	}
	
	String getTip(Locale loc) {
		String stringId = this.id + ".tip";
		return thePool.getString(loc, stringId);
	}
	
	// Return the vendorFunctionSetIDs list of the node
	ArrayList<String> getVendorFunctionSetIds()	{ return vendorFunctionSetIds;}
	
	// Return the modelDatasourceInterfaceIDs list of the node
	ArrayList<String> getModelDatasourceInterfaceIDs() { return modelDatasourceInterfaceIDs;}
	
	// This method is used to get the type of the node
	IFunctionNode.FDSFunctionTypeEnum getType()			{ return this.functionType;}
	
	// This method is used to get the parameter list of the node
	ArrayList<FunctionPoolParameter> getParameters() 	{ return this.parameters;}
	
	// This method is used to get the quality of service level of the node
	IFunctionNode.FDSQoSLevelEnum getQoSLevel() 		{ return qosLevel;}
	
	// This method is used to get a property of the node
	String getProperty(Locale loc, String prop) {
		boolean isLanguageSensitiveProperty = false;
		String myProp = "";
		String output = "";
		// A leading "^" forces a localized lookup of id + "." + the rest. A lone "^" looks up the
		// id itself, which gives the node's name.
		if (prop.length() != 0 && prop.substring(0, 1).equals("^")) {
			isLanguageSensitiveProperty = true;
			myProp = prop.substring(1);
		}
		else if (prop.length() != 0 && !prop.equals("tip") && !prop.equals("syntax") && !prop.contains("resultdata.") && !prop.contains("example.") && !prop.contains("result.")) {
			isLanguageSensitiveProperty	= false;
			myProp = prop;
		}
		else {
			isLanguageSensitiveProperty = true;
			myProp = prop;
		}							
		if (isLanguageSensitiveProperty) {
			String stringId = this.id + "." + myProp;							
			if (myProp.length() == 0) {
				stringId = this.id;
			}
			// A string that is not found gives "" rather than null.
			if (thePool.getString(loc, stringId) != null) {
				output = thePool.getString(loc, stringId);
			}
		} else {
			if (prop.equals("type")) {
				IFunctionNode.FDSFunctionTypeEnum t = getType();
				return t.name().toLowerCase();
			} else if (prop.equals("qosLevel")) {
				IFunctionNode.FDSQoSLevelEnum theQosLevel = getQoSLevel();
				return theQosLevel.name().toLowerCase();
			} else if (null == otherProperties) {
				return "";
			}
			if (null != otherProperties.get(myProp)) {
				output = otherProperties.get(myProp);
			}
		}
		return output;
	}
	
	// This method is used to determine whether the node is a group
	boolean isGroup() 									{ return children != null;}
	
	// This method is used to determine whether the node is hidden
	boolean isHidden() 									{ return isHidden;}
	
	// This method is used to determine whether the node or one of its ancestors
	// is flagged as possibly supported by another model datasource interface ID
	boolean mayBeSupportedByAnotherModelDatasourceInterfaceID() {
		FunctionPoolNode currentNode = this;
		while (currentNode != null) {
			if (currentNode.mayBeSupportedByAnotherModelDatasourceInterfaceID) {
				return true;
			}
			currentNode = currentNode.getParent();
		}
		return false;
	}
	
	// This method is used to determine whether the node is a member relative function
	boolean isMemberRelativeFunction() 				{ return this.isMemberRelativeFunction;}
		
	// This method is used to determine whether the node is dimensional
	boolean isDimensional() 							{ return this.dimensional;}
		
	// This method is used to set the canonical name of the node
	void setCanonical(String canonical) 				{ this.canonicalName = canonical;}
	
	// This method is used to set the canonical expression of the node
	void setCanonicalExpression(String canonExpression) { this.canonicalExpression = canonExpression;}
		
	// This method is used to set the DLL of the node
	void setDLL(FunctionPoolDLL dll) 					{ this.inDLL = dll;}
	
	// This method is used to set the function ID of the node
	void setId(String funcID) 							{ this.id = funcID;}
	
	// This method is used to set the label of the node
	void setName(String text) 							{ this.nameForLabel = text;}
	
	void setReturnType(FDSDataTypeEnum type)			{ this.returnType = type;}
	
	void setFormatType(String text) 					{ this.formatType = text;}
		
	void setUsage(String text) 							{ this.usage = text;}
		
	// This method is used to set the quality of service level of the node
	void setQoSLevel(IFunctionNode.FDSQoSLevelEnum value) { this.qosLevel = value;}
	
	// Static utility method to return all, relational, or multidimensional interface ids.
	static TreeSet<String> getInterfaceIDs(IFunctionDefinition.InterfaceIDType interfaceIDType) {
        // extract the interface ids from FuncTree.xsd
		loadRelAndOlapInterfaceIDs();
		// A TreeSet is used so the IDs come back sorted and without duplicates, even when one ID
		// appears in both the relational and OLAP sets.
		TreeSet<String> ids = new TreeSet<String>();
		if (interfaceIDType == IFunctionDefinition.InterfaceIDType.eRelationalInterfaceIDs || interfaceIDType ==  IFunctionDefinition.InterfaceIDType.eAll)
			{
			Iterator<String> iter  = relInterfaceIDs.iterator();
			while (iter.hasNext()) {
				ids.add(iter.next());
			}
		}
		if (interfaceIDType == IFunctionDefinition.InterfaceIDType.eMultidimensionalInterfaceIDs || interfaceIDType ==  IFunctionDefinition.InterfaceIDType.eAll) {
			Iterator<String> iter  = olapInterfaceIDs.iterator();
			while (iter.hasNext()) {
				ids.add(iter.next());
			}
		}
		return ids;
	}
	
	//Static utility method to check whether the interface id is contained in the set.
	static boolean isInterfaceIDSupported(IFunctionDefinition.InterfaceIDType interfaceIDType, 
													String interfaceID){
        // extract the interface ids from FuncTree.xsd
		loadRelAndOlapInterfaceIDs();
		
		// A null interfaceIDType throws NullPointerException at the switch. It never reaches the
		// default branch.
		switch (interfaceIDType) {
        case eAll:
        	if((relInterfaceIDs.contains(interfaceID)) ||
        			(olapInterfaceIDs.contains(interfaceID)))
        		return true;
            break;
        case eRelationalInterfaceIDs:
        	if(relInterfaceIDs.contains(interfaceID))
        		return true;
            break;
        case eMultidimensionalInterfaceIDs:
        	if(olapInterfaceIDs.contains(interfaceID))
        		return true;
            break;
        default:
            return false;
    	}
		return false;			
	}
	
	void addQosRule(QosRule rule) {
		// The field is named gosRules, and rules are kept in the order they were added.
		gosRules.add(rule);
	}

    // the children are null if, and only if, this node isn't a group
    private ArrayList<FunctionPoolNode> children = null;
    private FunctionPoolNode parent;
    private String id;
    private String nameForLabel;
    private IFunctionNode.FDSFunctionTypeEnum functionType;
    private String canonicalName;
    private String canonicalExpression;
    private FunctionPoolDLL inDLL;
    private ArrayList<FunctionPoolParameter> parameters = new ArrayList<FunctionPoolParameter>();
    private FDSDataTypeEnum returnType;
    private String formatType;
    private String usage;
    private IFunctionNode.FDSQoSLevelEnum qosLevel;
    boolean isHidden;
    boolean mayBeSupportedByAnotherModelDatasourceInterfaceID;
    boolean isMemberRelativeFunction;
    boolean dimensional;
    private ArrayList<String> vendorFunctionSetIds = new ArrayList<String>();
    private ArrayList<String> contexts = new ArrayList<String>();
    private ArrayList<String> queryModes = new ArrayList<String>();
    private ArrayList<String> modelDatasourceInterfaceIDs = new ArrayList<String>();
    private TreeMap<String, String> otherProperties = null;
    FunctionPool thePool;
    Vector<Integer> countByType = null;
	class QosRule {
		private QosRuleType ruleType;
		private String ruleKey;
		private IFunctionNode.FDSQoSLevelEnum qosValue;
		
		QosRule(QosRuleType type, String rKey, IFunctionNode.FDSQoSLevelEnum value) {
			this.ruleType = type;
			this.ruleKey = rKey;
			this.qosValue = value;
		}
		
		QosRuleType getQosRuleType() {return this.ruleType;}
		String getQosRuleKey() {return this.ruleKey;}
		IFunctionNode.FDSQoSLevelEnum getQosRuleValue() {return this.qosValue;}
	}
	
	ArrayList<QosRule> gosRules = new ArrayList<QosRule>();

	/**
	 * Nodes are ordered by id. Both ids must be non-null, or compareTo throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(FunctionPoolNode otherObject) {
		if (null == otherObject)
			return -1;
		if (this == otherObject)
			return 0;
		if (!(otherObject instanceof FunctionPoolNode))
			return -1;
		String otherObjectId = otherObject.getId();
		String thisObjectId = this.getId();
		return thisObjectId.compareTo(otherObjectId);
	}

}
