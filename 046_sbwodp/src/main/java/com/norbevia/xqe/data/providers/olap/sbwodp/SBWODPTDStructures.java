package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.metadata.record.HierarchyRecord;

/**
*
* SBWODPTDStructures defines helper structures for the BW provider.
*/
public class SBWODPTDStructures {

    //--------------------------------------------------------
    //  Datatypes
    //--------------------------------------------------------
 
    public class HierSelStruct
	{
		public final static String OBJVERS="OBJVERS";
		public final static String HIENM="HIENM";
		public final static String VERSION="VERSION";
		public final static String DATETO="DATETO";
		public final static String IOBJNM="IOBJNM";
		private String objVer;
		private String hierName;
		private String version;
		private String dateTo;
		private String objName;
		
		/**
		 * Create a new HierSelStruct by storing the parameters.
		 */
		public HierSelStruct(String objVer1, String hierName1, 
                             String version1, String dateTo1, String objName1)
		{
			objVer = objVer1;
			hierName = hierName1;
			version = version1;
			dateTo = dateTo1;
			objName = objName1;
		}
		/**
		 * @return Returns the value of the specified field.
		 */
		public String getFieldValue(String name)
		{
			String result;

			// Field names are matched case-sensitively and exactly; any other name, including a
			// different case, throws ERR_FIELD_NOT_EXIST. A null name throws NullPointerException
			// before any lookup.
			if(name.equals(OBJVERS))
			{
				result = objVer;
			}
			else if (name.equals(HIENM))
			{
				result = hierName;
			}
			else if(name.equals(VERSION))
			{
				result = version;
			}
			else if(name.equals(DATETO))
			{
				result = dateTo;
			}
			else if (name.equals(IOBJNM))
			{
				result = objName;
			}
			else
			{
				// A failed lookup never returns null; null comes back only when the matched field
				// holds null.
				throw new SBWODPException(SBWODPMessageKeys.ERR_FIELD_NOT_EXIST, name);
			}   
			return result;
		}

		/**
		 * Sets the fieldValue to the specified field within the structure
		 */
		public void setFieldValue(String fieldName, String fieldValue)
		{
			// Mirrors getFieldValue: the same five exact names are accepted, and an unknown name
			// throws rather than being ignored. The value itself may be null and is stored as
			// given.
			if(fieldName.equals(OBJVERS))
			{
				objVer = fieldValue;
			}
			else if (fieldName.equals(HIENM))
			{
				hierName = fieldValue;
			}
			else if(fieldName.equals(VERSION))
			{
				version = fieldValue;
			}
			else if(fieldName.equals(DATETO))
			{
				dateTo = fieldValue;
			}
			else if (fieldName.equals(IOBJNM))
			{
				objName = fieldValue;
			}
			else
			{
				throw new SBWODPException(SBWODPMessageKeys.ERR_FIELD_NOT_EXIST, fieldName);
			}   
		}
	}
	/**
	 * Structure holding the node name, validity end date and InfoObject name of a tree selection.
	 */
	public class TreeSelStruct
	{
		public final static String NODENAME="NODENAME";
		public final static String DATETO="DATETO";
		public final static String IOBJNM="IOBJNM";
		private String nodeName;
		private String dateTo;
		private String objName;
		/**
		 * Create a new TreeSelStruct by storing the parameters.
		 */
		public TreeSelStruct(String theNodeName, String theDateTo, String theObjName)
		{
			nodeName = theNodeName;
			dateTo = theDateTo;
			objName = theObjName;
		}
		/**
		 * @return Returns the value of the specified field.
		 */
		public String getFieldValue(String name)
		{
			String result;

			// Exact, case-sensitive match on one of three names. This struct has no OBJVERS, HIENM
			// or VERSION fields, so those names throw here even though HierSelStruct accepts them.
			if(name.equals(NODENAME))
			{
				result = nodeName;
			}
			else if (name.equals(DATETO))
			{
				result = dateTo;
			}
			else if(name.equals(IOBJNM))
			{
				result = objName;
			}
			else
			{
				throw new SBWODPException(SBWODPMessageKeys.ERR_FIELD_NOT_EXIST, name);
			}   
			return result;
		}
		/**
		 * Sets the fieldValue to the specified field within the structure
		 */
		public void setFieldValue(String fieldName, String fieldValue)
		{
			// An unknown field name throws and leaves every field unchanged.
			if(fieldName.equals(NODENAME))
			{
				nodeName = fieldValue;
			}
			else if (fieldName.equals(DATETO))
			{
				dateTo = fieldValue;
			}
			else if(fieldName.equals(IOBJNM))
			{
				objName = fieldValue;
			}
			else
			{
				throw new SBWODPException(SBWODPMessageKeys.ERR_FIELD_NOT_EXIST, fieldName);
			}   
		}
	}
	/**
	 * Structure to store a validity date range.
	 */
	public class StructInfo
	{
		/**
		 * Both dates start as empty strings, not null, so getters on a default-built instance
		 * return "" until a setter runs.
		 */
		private String validFrom = "";
		private String validTo = "";
		
		StructInfo()
		{
			
		}
        
		StructInfo(String dateFrom, String dateTo)
		{
			validFrom = dateFrom;
			validTo = dateTo;
		}
		
		public String getValidFrom()
		{
			return validFrom;
		}
		
		public void setValidFrom(String dateFrom)
		{
			validFrom = dateFrom;
		}
		
		public String getValidTo()
		{
			return validTo;
		}
		public void setValidTo(String dateTo)
		{
			validTo = dateTo;
		}
	};
	
	/**
	 * Time dependency type of a hierarchy.
	 */
	public enum HierarchyTDType
	{
		/**
		 * getType returns these fixed codes, e.g. HRY_TDEP.getType() is 2. Keep the numbers stable
		 * if constants are reordered, since the code does not depend on ordinal().
		 */
		HRY_NTDEP(1),
		HRY_TDEP(2),
		HRY_TDSTRUCT(3);
		private int hierType;
		HierarchyTDType(int type)
		{
			hierType = type;
		}

		public int getType(){
            return hierType;
        }
	};
	/**
	 * Defines the HierarchyObject.
	 */
	public class HierarchyObject
	{
		/**
		 * The three fields are set only by the constructor and have no setters.
		 */
		private HierarchyRecord hierarchy;
		private HierarchyTDType type;
		private String hierID;
		
		/**
		 * Create a new HierarchyObject.
		 */
		HierarchyObject(HierarchyRecord theHierarchy, String theHierID, HierarchyTDType theType)
		{
			hierarchy = theHierarchy;
			hierID = theHierID;
			type = theType;
		}
		public HierarchyRecord getHierarchy()
		{
			return hierarchy;
		}
		
		public String getHierarchyID()
		{
			return hierID;
		}
		
		public HierarchyTDType getType()
		{
			return type;
		}
	}	
	
	SBWODPTDStructures()
	{
		
	}
	
	/** Structure field name for the validity end date.
	 */
	private static final String DATE_TO 							= "DATETO";

	/** Structure field name for the InfoObject name related object.
	 */
	private static final String I_OBJNM 							= "IOBJNM";	
	
	
}
