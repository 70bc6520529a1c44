package com.norbevia.mfw4j.framework;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.mfw4j.utilities.MFWException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class MFWModel
{
	// Specially designated GUID values for the root and link nodes.
	public static final short GUID_ROOT_NODE = (short) 0;
	public static final short GUID_LINK_NODE = (short) 1;
    public static final short GUID_UNKNOWN = (short) -1;

	// These tag names refer to the framework model specification file xml file.
    private static final String TAG_ENUMVALUES = "enumValues";
    private static final String TAG_DYNAMIC = "dynamic";
    private static final String TAG_CODENUM = "codeNum";
    private static final String TAG_DATATYPE = "dataType";
    private static final String TAG_DEFAULTVALUE = "defaultValue";
    private static final String TAG_INDEXED = "indexed";
    private static final String TAG_MULTIPLICITY = "multiplicity";
    private static final String TAG_PROPERTYREF = "propertyRef";
    private static final String TAG_OBJECTREF = "objectRef";
    private static final String TAG_ID = "id";
    private static final String TAG_GUID = "guid";
    private static final String TAG_NAME = "name";
    private static final String TAG_PROPERTY = "property";
    private static final String TAG_OBJECT = "object";
    private static final String TAG_CONTAINS = "contains";


    static private final class InfoComparator implements Comparator<MFWInfo>
	{
    	/**
		 * This method compares the given parameters obj1 with obj2 by GUID. It returns a negative integer,
		 * zero, or a positive integer as obj1 is less than, equal to, or greater than obj2.
		 * @param obj1 The first object.
		 * @param obj2 The second object.
		 * @return A negative integer, zero, or a positive integer .
		 */
		public int compare(MFWInfo obj1, MFWInfo obj2)
		{
	    	// Subtracting two shorts after promotion to int cannot overflow. For example, -1 -
	    	// 32767 = -32768 keeps the correct sign.
	    	final int outResult = obj1.getGUID() - obj2.getGUID();
			return outResult;
		}


	}

    private static final InfoComparator gInfoCmpr = new InfoComparator();
    private static MFWModel gSingleton = new MFWModel();
	
    public static MFWModel getInstance() { return gSingleton; }

	/**
	 * Placeholder for an id referenced before its definition. It records every parent object that
	 * holds the placeholder so the parent can be patched once the definition appears.
	 */
	private static final class UnresolvedInfo
	{
		private MFWInfo mUnrsvldInfo = null;
		private ArrayList<MFWInfoObjectImpl> mUsedInInfos = new ArrayList<MFWInfoObjectImpl>();

		private UnresolvedInfo( MFWInfo tempInfo )
		{
			mUnrsvldInfo = tempInfo;
		}
	}

	private final static class InfoPair
	{
		private MFWInfo mFirst = null;
		private MFWInfo mSecond = null;

		InfoPair(MFWInfo first, MFWInfo second)
		{
			mFirst = first;
			mSecond = second;
		}

		/**
		 * Equality compares the GUIDs of both members. hashCode is not overridden, so this is only
		 * suitable for list contains() checks, as used in canLeadTo.
		 */
		public boolean equals(Object that)
		{
			if (that instanceof InfoPair)
			{
				InfoPair thatInfo = (InfoPair) that;
				return ((this.mFirst.getGUID() == thatInfo.mFirst.getGUID()) &&
						(this.mSecond.getGUID() == thatInfo.mSecond.getGUID()));				
			}
			else
				return false;
		}
	}

	private short mVerMajor = 1;
	private short mVerMinor = 1;
	private MFWInfoObjectImpl mRootObjInfo = null;
	private MFWInfoLinkImpl mLinkNodeInfo = null;
	private MFWInfoProperty mIDPropInfo = null;
	private ArrayList<MFWInfo> mAllInfos = new ArrayList<MFWInfo>(250);
	private HashMap<String,MFWInfo> mStandaloneInfos = new HashMap<String,MFWInfo>(150);
	private HashMap<String,UnresolvedInfo> mUnresolvedInfos = new HashMap<String,UnresolvedInfo>();

	public MFWInfoObjectImpl getRootObjInfo() { return mRootObjInfo; }
	public MFWInfoLinkImpl getLinkNodeInfo() { return mLinkNodeInfo; }
	public MFWInfoProperty getIDPropertyInfo() { return mIDPropInfo; }

	public short getMajorVersion() { return mVerMajor; }
	public short getMinorVersion() { return mVerMinor; }
	
	public MFWInfo findInfoByGUID(short aGUID)
	{
		// An empty list gives upperBound -1, so curIn is 0 and get(0) would throw. The root and
		// link entries are added in the constructor, so the list is never empty here.
		int idx = binarySearchGUID(aGUID,0, mAllInfos.size() - 1);
		if( idx != -1)
			return (mAllInfos.get(idx));

		return null;
	}

	private int binarySearchGUID(short keyGUID, int lowerBound, int upperBound)
	{		
        // Recursive binary search over mAllInfos, which is sorted by GUID only at the end of the
        // constructor. The middle element is read before the bounds check, so an empty range still
        // reads index (low+high)/2 and relies on that element not matching.
        final int curIn = (lowerBound + upperBound) / 2;
        final short aGUID = mAllInfos.get(curIn).getGUID();
         
        if (keyGUID == aGUID)
        {
        	return curIn;
        }        
        if (lowerBound > upperBound)
        {
                return -1;
        }
        else
        {
        	if (aGUID < keyGUID)
        	    return binarySearchGUID(keyGUID, curIn + 1, upperBound);
        	else
            	return binarySearchGUID(keyGUID, lowerBound, curIn - 1);
        }  
	}

    /**
     * Linear scan used while the model is still being read, when mAllInfos is not yet sorted by
     * GUID.
     */
    private MFWInfo lookupGUID(short aGUID)
    {
        MFWInfo outInfo = null;
    	for( int idx = 0 ; (outInfo == null) && (idx < mAllInfos.size()) ; idx++)
        {
        	MFWInfo anInfo = mAllInfos.get(idx);
            if( anInfo.getGUID() == aGUID)
            {
                outInfo = anInfo;
            }
        }

        return outInfo;
    }

	public ArrayList<MFWInfo> findAllInfoByRID(short aRID)
	{
		ArrayList<MFWInfo> outList = new ArrayList<MFWInfo>();
    	for( int idx = 0 ; idx < mAllInfos.size() ; idx++)
        {
        		MFWInfo anInfo = mAllInfos.get(idx);
                if( anInfo.getRID() == aRID)
                {
                    outList.add( anInfo );
                }
        }
        return outList;
	}

	public MFWInfo findInfoByRID(short aRID)
	{
		MFWInfo outInfo = null;
    	for( int idx = 0 ; (outInfo == null) && (idx < mAllInfos.size()) ; idx++)
		{
    		MFWInfo anInfo = mAllInfos.get(idx);
	        if( anInfo.getRID() == aRID)
	        {
	        	outInfo = anInfo;
		    }
	    }
	
	    return outInfo;
	}

	private MFWModel()
	{
		mRootObjInfo = new MFWInfoObjectImpl("root",GUID_ROOT_NODE);
		mLinkNodeInfo = new MFWInfoLinkImpl("linkNode",GUID_LINK_NODE);
		mAllInfos.add(mRootObjInfo);
		mAllInfos.add(mLinkNodeInfo);

		ReadModelDefinition();

		// Any reference still unresolved after the whole file has been read means an objectRef or
		// propertyRef named an id that no element defines.
		if( mUnresolvedInfos.isEmpty() == false)
		{
			StringBuffer sMsg = new StringBuffer("The following property/object references are unresolved: ");
			String sKey;
			Iterator<String> itr = mUnresolvedInfos.keySet().iterator();
			while( itr.hasNext())
			{
				sKey = itr.next();
				sMsg.append(sKey);
				sMsg.append(", ");
			}

			MFWException.ASSERT(false,sMsg.toString());
		}

		// The id maps are needed only while parsing, so they are dropped here. Any later call to
		// resolveInfo or lookupReferencedObjProp would fail on null.
		mUnresolvedInfos = null;
		mStandaloneInfos.clear();
		mStandaloneInfos = null;

		// Common RIDs must be set up before findInfoByRID is used for project and physicalSources
		// below.
		MFWModelRes.getInstance().setupCommonRIDs();

		// The root node links to the project and physicalSources nodes.
		MFWInfo projInfo = findInfoByRID(MFWModelRes.getInstance().RID_project);
		MFWException.ASSERT(projInfo != null,"Unable to find information for 'project'");
		mRootObjInfo.addChildInfo(projInfo,(short) 1);

		MFWInfo physicalSources = findInfoByRID(MFWModelRes.getInstance().RID_physicalSources);
		MFWException.ASSERT(physicalSources != null,"Unable to find information for 'physicalSources'");
		mRootObjInfo.addChildInfo(physicalSources,(short) 1);

		for(int idx = 0; idx < mAllInfos.size(); idx++)
		{
			MFWInfo anInfo = mAllInfos.get(idx);
			if( anInfo.getNodeType() == MFWInfo.NODE_TYPE_OBJECT)
				((MFWInfoObjectImpl) anInfo).sortChildren();
		}

		// Sorting by GUID must be the last change to mAllInfos, because findInfoByGUID does a
		// binary search and gives wrong answers on an unsorted list. Before this point, lookups
		// must use the linear lookupGUID.
		Collections.sort(mAllInfos,gInfoCmpr);

		// GUID 100 is assumed to be the id property. The cast fails if that GUID belongs to
		// something that is not a property, and the result is null if GUID 100 is absent.
		mIDPropInfo = (MFWInfoProperty) findInfoByGUID((short) 100);
	}

	private void ReadModelDefinition()
	{
        try
        {
			ICCLConfiguration icclConfig = CCLConfigurationFactory.getInstance();

			// The relative path is resolved against the configuration location before it is
			// opened.
			String mfwModelFile = "../configuration/mfw4jModel.xml";
			mfwModelFile = icclConfig.resolveEffectivePath( mfwModelFile );

            // The stream is not closed if parsing throws, because close is only reached on the
            // success path.
            BufferedInputStream is = new BufferedInputStream( new FileInputStream(mfwModelFile));

            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities while parsing the model file
            myFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            myFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder myBuilder =	myFactory.newDocumentBuilder();
            Document docConfig = myBuilder.parse(is);
            Element elemChild;
            Node nodeChild;
            // Only element children of the root are processed. Any name other than version,
            // property or object fails the assertion.
            for( nodeChild = docConfig.getDocumentElement().getFirstChild() ; nodeChild != null ; nodeChild = nodeChild.getNextSibling())
            {
            	if( nodeChild instanceof Element)
            	{
            		elemChild = (Element) nodeChild;
            		String sName = elemChild.getNodeName();
					if( "version".equals(sName))
					{
						// Missing or non-numeric major/minor attributes make parseInt throw, and
						// that is rethrown as a CCLRuntimeException.
						mVerMajor = (short) Integer.parseInt(elemChild.getAttribute("major"));
						mVerMinor = (short) Integer.parseInt(elemChild.getAttribute("minor"));
					}
					else if(TAG_PROPERTY.equals(sName) )// Process a top level property element
					{
						readProperty( null, (short) 0, elemChild);
					}
					else if(TAG_OBJECT.equals(sName) )// Process a top level object element
					{
						readObject( null, (short) 0, elemChild);
					}
					else
					{
						MFWException.ASSERT(false,"Unexpected element in the model specification document:",sName);
					}
            	}
            }// For each root level element
			is.close();
        }
        catch( Exception e)
        {
			// Convert all the exceptions to run time ones
			throw new CCLRuntimeException(e,e.getMessage());
       }   	
	}

	/**
	 * Reads a property definition from the model file and adds it to the model. The given property definition is expected to
	 * be a property with children (ie. dataType, defaultValue, and enumValues) as defined
	 * in the mfw4jModel.xml file under <property>.
	 * @param elmProp An Element object representing the 'property' element of the mfw4jModel.xml file and  its children.
	 */
	private void readProperty(MFWInfoObjectImpl aParentInfo, short aMultiplicity, Element elmProp)
	{
		// The property is registered, and any earlier forward references to its id are resolved,
		// before its children are parsed.
		final MFWInfoPropertyImpl newInfoProp = addPropertyInfo(elmProp);
		if( aParentInfo != null)
			aParentInfo.addChildInfo(newInfoProp,aMultiplicity);

		Element elmChild;
		Element elmEnumValues = null;
		String defaultValue = null;


		for (Node nodeChild = elmProp.getFirstChild(); nodeChild != null; nodeChild = nodeChild.getNextSibling())
		{
			if( nodeChild.getNodeType() != Node.ELEMENT_NODE)
				continue;

			final String sNodeName = nodeChild.getNodeName();
			elmChild = (Element) nodeChild;

			if( TAG_DATATYPE.equals(sNodeName) )
			{
				final String  sDataType = getTextNodeValue(elmChild);
				newInfoProp.setDataType(toDataType(sDataType));
			}
			else if( TAG_DEFAULTVALUE.equals(sNodeName) )
			{
				defaultValue = getTextNodeValue(elmChild);
			}
			else if(TAG_ENUMVALUES.equals(sNodeName) )
			{
				elmEnumValues = elmChild;
			}
		}

		// Enum values are added after the whole child list has been scanned, so the dataType is
		// set first regardless of element order. The default value is applied last for the same
		// reason.
		if( elmEnumValues != null)
		{
			for (Node enumValueChild = elmEnumValues.getFirstChild(); enumValueChild != null; enumValueChild = enumValueChild.getNextSibling())
			{
				if( enumValueChild.getNodeType() != Node.ELEMENT_NODE)
					continue;
					
				elmChild = (Element) enumValueChild;
				final String  enumNum = elmChild.getAttribute(TAG_CODENUM);
				// codeNum must be present and numeric, otherwise Integer.parseInt throws and
				// loading aborts.
				newInfoProp.addEnumeratedValue( Integer.parseInt(enumNum),getTextNodeValue(elmChild));
			}
		}

		if( defaultValue != null)
			newInfoProp.setDefaultValue(defaultValue);
	}

	/**
	 * Reads an object definition from the model file and adds it to the model. The given object definition is expected to
	 * be an object with 'contains' children as defined
	 * in the mfw4jModel.xml file under <object>.
	 * @param elmObj An Element object representing the 'object' element of the mfw4jModel.xml file and  its children.
	 */
	private void readObject(MFWInfoObjectImpl aParentInfo, short aMultiplicity, Element elmObj)
	{
		final MFWInfoObjectImpl newInfoObj = addObjectInfo(elmObj);
		if( aParentInfo != null)
			aParentInfo.addChildInfo(newInfoObj,aMultiplicity);

		Element elmTemp;
		Node nodeTemp;
		for( nodeTemp = elmObj.getFirstChild() ; nodeTemp != null ; nodeTemp = nodeTemp.getNextSibling())
		{
			if( nodeTemp.getNodeType() != Node.ELEMENT_NODE)
				continue; //---------------------------------------->

			if( !TAG_CONTAINS.equals(nodeTemp.getNodeName()))
				continue; //---------------------------------------->

			// An 'object' definition should always contain a sequence of 0 one more 'contains' elements
			Element elmCont = (Element) nodeTemp;
			final short eMult = toMultiplicity(elmCont.getAttribute(TAG_MULTIPLICITY));
			final String sObjRef = elmCont.getAttribute(TAG_OBJECTREF);
			final String sPropRef = elmCont.getAttribute(TAG_PROPERTYREF);

			// propertyRef takes precedence when both attributes are present. An absent attribute
			// reads as an empty string.
			if( sPropRef.length() > 0)
			{
				// References to ids not yet defined return a placeholder with GUID_UNKNOWN, which
				// is swapped out later by resolveInfo.
				MFWInfo refProp = lookupReferencedObjProp( sPropRef, newInfoObj,(short) 1);
				newInfoObj.addChildInfo(refProp,eMult);
				

			}
			else if( sObjRef.length() > 0)
			{
				MFWInfo refObj = lookupReferencedObjProp( sObjRef, newInfoObj,(short) 2);// Look it up or create the object definition
				newInfoObj.addChildInfo(refObj,eMult);
			}
			else 
			{
				// One of these elements must be there.
				Node nodeChild;
				// The first element child of 'contains' is used as an inline definition, and any
				// further siblings are ignored.
				for( nodeChild = elmCont.getFirstChild(); nodeChild != null ; nodeChild = nodeChild.getNextSibling())
				{
					if( nodeChild.getNodeType() == Element.ELEMENT_NODE)
					{
						break; //---------------------------------------->
					}
				}
				MFWException.ASSERT( (nodeChild != null), "Either a 'property' or 'object' element must be specified");
				elmTemp = (Element) nodeChild;
				
				final String sName = nodeChild.getNodeName();
				MFWException.ASSERT( ( TAG_PROPERTY.equals(sName) || TAG_OBJECT.equals(sName) ),
									 		"Either a 'property' or 'object' element must be specified");
				
				if( TAG_PROPERTY.equals(sName) )
				{
					readProperty(newInfoObj, eMult,elmTemp);
				}
				else
				{
					readObject(newInfoObj, eMult,elmTemp);
				}
			}
		}
	}

	private MFWInfoPropertyImpl addPropertyInfo( Element elmProp)
	{
		final String anID = elmProp.getAttribute(TAG_ID);
		final String aGUID = elmProp.getAttribute(TAG_GUID);
		final String sName = getName(elmProp);

		MFWException.ASSERT(aGUID.length() > 0,"Missing GUID value for property ",sName);
		short guid = (short)Integer.parseInt(aGUID);
		// GUIDs must be unique across all properties and objects. The value is parsed as an int
		// and then cast to short, so a value such as 65536 wraps to 0 and collides with the root
		// GUID.
		MFWException.ASSERT(lookupGUID(guid) == null,"Duplicate GUID is specified for property ",sName);
		final MFWInfoPropertyImpl infoProp = new MFWInfoPropertyImpl(sName,guid);
		mAllInfos.add(infoProp);

		if( anID.length() > 0 )
			mStandaloneInfos.put(anID,infoProp);

		if( "true".equals(elmProp.getAttribute(TAG_INDEXED)))
			infoProp.setIndexed(true);

		if( "true".equals(elmProp.getAttribute(TAG_DYNAMIC)))
			infoProp.setDynamic(true);

		resolveInfo(anID,infoProp);

		return infoProp;
	}
	
	private MFWInfoObjectImpl addObjectInfo( Element elmObj)
	{
		final String anID = elmObj.getAttribute(TAG_ID);
		final String aGUID = elmObj.getAttribute(TAG_GUID);
		final String isIndexed = elmObj.getAttribute(TAG_INDEXED);
		final String sName = getName(elmObj);

		MFWException.ASSERT(aGUID.length() > 0,"Missing GUID value for object ",sName);
		short guid = (short)Integer.parseInt(aGUID);
		MFWException.ASSERT(lookupGUID(guid) == null,"Duplicate GUID is specified for object ",sName);

		final MFWInfoObjectImpl infoObj = new MFWInfoObjectImpl(sName,guid);
		mAllInfos.add(infoObj);

		if( anID.length() > 0 )
			mStandaloneInfos.put(anID,infoObj);

		if( "true".equals(isIndexed) )
			infoObj.setIndexed(true);

		resolveInfo(anID,infoObj);
		return infoObj;
	}

	private short toMultiplicity(String aMult)
	{
		// Missing or unrecognised multiplicity text defaults to the same code as "0:1".
		if( "0:1".equals(aMult))
			return 2;
		else if( "1:1".equals(aMult))
			return 1;
		else if( "0:n".equals(aMult))
			return 3;
		else if( "1:n".equals(aMult) )
			return 4;
		else
			return 2;
	}
	
	private short toDataType(String aDataType)
	{
		if( "string".equals(aDataType) )
		{
			return 1;
		}
		else if( "enum".equals(aDataType) )
		{
			return 2;
		}
		else if( "boolean".equals(aDataType) )
		{
			return 4;
		}
		else
		{
			// Unrecognised or missing dataType text maps to 0.
			return 0;
		}
	}

	/**
	 * This method returns a 'name' value element in the property or object definition as specified in the 
	 * mfw4jModel.xml file
	 * @param elmPropObj An Element object representing 'property' or 'object' elements of the mfw4jModel.xml file.
	 * @return A non-empty string value of the 'name' element. The model assertion fails if the 'name' element
	 * is missing or its value is empty.
	 */
	private String getName(Element elmPropObj)
	{
		// getElementsByTagName searches all descendants, so a nested 'name' that comes first in
		// document order would be picked up.
		final NodeList list = elmPropObj.getElementsByTagName(TAG_NAME);
		MFWException.ASSERT( ( (list.getLength() > 0) && (list.item(0).getNodeType() == Node.ELEMENT_NODE)),
				                    "Property/Object definition is missing a valid 'name' element");
		
		final String sName = getTextNodeValue((Element) list.item(0));
		MFWException.ASSERT(sName.length() > 0,"The name of property/object cannot be empty");
		return sName;
	}

	/**
	 * This method returns the text value of the first child of the given element as a string.
	 * @param elm An element object that must have its first child as a text node.
	 * @return The string value of the given element's first child text node.
	 */
	private String getTextNodeValue(Element elm)
	{
		// Only the first child is read. An empty element makes nodeText null, and a value split by
		// a comment or CDATA returns only its first piece.
		final Node nodeText = elm.getFirstChild();
		MFWException.ASSERT(
				(nodeText.getNodeType() == Node.TEXT_NODE),"Expecting a text node under element:",elm.getNodeName());
		return nodeText.getNodeValue();
	}

	private MFWInfo lookupReferencedObjProp(String refID,MFWInfoObjectImpl parentInfo,short eType)
	{
		MFWInfo refInfo = mStandaloneInfos.get(refID);
		if( refInfo != null)
		{
			// The id must already be defined with the same node type (1 for property, 2 for
			// object) as the reference expects.
			MFWException.ASSERT((refInfo.getNodeType() == eType),"Inconsistencies netween reference and referenced type for:",refID);
			return refInfo;
		}
		else
		{
			return findOrAddUnresolvedInfo(refID,parentInfo,eType);
		}
	}

	private MFWInfo findOrAddUnresolvedInfo(String refID, MFWInfoObjectImpl parentInfo,short eType)
	{
		MFWInfo outInfo = null;
		UnresolvedInfo anUnrsvldInfo = mUnresolvedInfos.get(refID);
		if( anUnrsvldInfo == null)
		{
			// Type 1 creates a property placeholder, and anything else creates an object
			// placeholder. All references to the same id share one placeholder.
			if( eType == 1)
			{
				outInfo = new MFWInfoPropertyImpl(refID,GUID_UNKNOWN);// Dummy value
			}
			else
			{
				outInfo = new MFWInfoObjectImpl(refID,GUID_UNKNOWN);// Dummy value
			}
			anUnrsvldInfo = new UnresolvedInfo(outInfo);
			mUnresolvedInfos.put(refID,anUnrsvldInfo);
		}
		else
		{
			outInfo = anUnrsvldInfo.mUnrsvldInfo;
		}

		anUnrsvldInfo.mUsedInInfos.add(parentInfo);

		return outInfo;
	}

	/**
	 * Patches every parent that holds the placeholder for refID, then removes the entry. An empty
	 * or unknown id returns without doing anything.
	 */
	private void resolveInfo(String refID, MFWInfo resolvedInfo)
	{
		final UnresolvedInfo anUnrsvldInfo = mUnresolvedInfos.get(refID);

		if( anUnrsvldInfo == null)
			return;

		for( int idx = 0 ; idx < anUnrsvldInfo.mUsedInInfos.size(); idx++)
		{
			final MFWInfoObjectImpl aParentObjInfo = anUnrsvldInfo.mUsedInInfos.get(idx);
			aParentObjInfo.resolveChildInfo(refID, resolvedInfo);
		}

		anUnrsvldInfo.mUnrsvldInfo = null;
		anUnrsvldInfo.mUsedInInfos.clear();
		UnresolvedInfo oldUnsolvedInfo = mUnresolvedInfos.remove(refID);
		oldUnsolvedInfo = null;
	}
	
	void destroy()
	{
		for(int idx = 0 ; idx < mAllInfos.size(); idx++)
		{
			MFWInfo anInfo = mAllInfos.get(idx);
			anInfo.destroy();
		}

		mAllInfos.clear();
	}

	/**
	 * Determines whether infoAncestor can be reached from infoDescendant by following parent links,
	 * collecting the intermediate nodes on the way in outPathInfo.
	 * @param infoDescendant A MFWInfo object representing the starting property/object.
	 * @param infoAncestor A MFWInfoObject representing the ancestor to reach.
	 * @param outPathInfo A list receiving the MFWInfo elements on the paths that lead to infoAncestor.
	 * @return true if infoAncestor can be reached.
	 */
	public boolean canLeadTo(MFWInfo infoDescendant, MFWInfoObject infoAncestor, ArrayList<MFWInfo> outPathInfo)
	{
		ArrayList<InfoPair> vVisitedInfo = new ArrayList<InfoPair>();
		boolean bResult = canLeadTo( infoDescendant, infoAncestor,outPathInfo, vVisitedInfo);
		return bResult;
	}

	/**
	 * Recursive search up the parent links. Visited (descendant, ancestor) pairs stop cycles. A
	 * repeated pair reports true only if that node is already on the collected path.
	 */
	private boolean canLeadTo(MFWInfo infoDescendant, MFWInfoObject infoAncestor, ArrayList<MFWInfo> outPathInfo, ArrayList<InfoPair> visistedInfo)
    {
    	MFWInfoObject[] vParentsInfo = infoDescendant.getParents();
        if( vParentsInfo == null) return false;// No parents
        
        final InfoPair aPair = new InfoPair(infoDescendant,infoAncestor);
        if( visistedInfo.contains(aPair)) 
             return outPathInfo.contains( infoDescendant);

        visistedInfo.add(aPair);

        boolean outResult = false;
        for( int idx = 0 ; idx < vParentsInfo.length ; idx++)
        {
          if( vParentsInfo[idx] == infoAncestor)
          {
        	  outResult = true;// Found infoAncestor as a direct parent of currently probed infoDescendant
        	  
              // A direct self-containing object is added to the path so that recursive containment
              // is represented.
              if (infoDescendant.getNodeType() == MFWInfo.NODE_TYPE_OBJECT)// An object that contains itself as a child is added to the path
            	  if( (((MFWInfoObject) infoDescendant).findChildInfo( infoDescendant.getRID()) != null) 
            			  && (outPathInfo.contains(infoDescendant) == false) )
            		  outPathInfo.add(infoDescendant);
          }
        }// For each parent

        for( int idx = 0 ; idx < vParentsInfo.length ; idx++)
        {
        	// These can be probed independently as they have no interactions among
        	// themselves. Except for the fact that they will add to the final list outPathInfo.
        	if( canLeadTo(vParentsInfo[idx],infoAncestor,outPathInfo,visistedInfo))
        	{
        		if( outPathInfo.contains(vParentsInfo[idx]) == false)
        			outPathInfo.add(vParentsInfo[idx]);
        		outResult = true;
        		// Once a parent is known to lead to the ancestor, the paths from this node up to
        		// that parent are also collected.
        		canLeadTo(infoDescendant,vParentsInfo[idx],outPathInfo,visistedInfo);
        	}
        }// For each parents

        return outResult;
    }
}
