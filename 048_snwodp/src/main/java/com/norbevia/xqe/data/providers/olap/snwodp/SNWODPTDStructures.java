/*
 * Groups small value holders used by the snwodp provider: an enum of time-dependency types, two
 * selection structures whose fields are read and written by string key, a validity interval, and a
 * hierarchy record paired with an ID and a type. The holder classes are inner (non-static)
 * classes, so each instance needs an enclosing SNWODPTDStructures object, which only code in this
 * package can construct. Both selection structures take their DATETO and IOBJNM key strings from
 * the same private constants, so they answer to identical names for those fields.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.metadata.record.HierarchyRecord;

public class SNWODPTDStructures
{
    /**
     * Package-private, so only code in this package can build the outer object that the inner
     * classes need, as in outer.new TreeSelStruct(...).
     */
    SNWODPTDStructures()
    {
        
    }

    /**
     * Single source for the key strings shared by HierSelStruct and TreeSelStruct.
     */
    private static final String DATE_TO = "DATETO";
    private static final String I_OBJNM = "IOBJNM";

	/**
	 * Each constant carries a fixed integer code, 1 to 3 in declaration order, which getType
	 * returns.
	 */
	public static enum HierarchyTDType
	{
	    HRY_NTDEP (1),
	    HRY_TDEP (2),
	    HRY_TDSTRUCT (3);
		
	    private int hierType;
		
	    HierarchyTDType(int type)
	    {
	        hierType = type;
	    }
		
		public int getType()
		{
			return hierType;
		}
	}
	
	public class HierSelStruct
	{
	    private String objVer;
	    private String hierName;
	    private String version;
	    private String dateTo;
	    private String objName;
	    
	    public static final String OBJVERS = "OBJVERS";
	    public static final String HIENM = "HIENM";
	    public static final String VERSION = "VERSION";
	    public static final String DATETO = SNWODPTDStructures.DATE_TO;
	    public static final String IOBJNM = SNWODPTDStructures.I_OBJNM;
	    
	    public HierSelStruct(String objVer, String hierName, String version, String dateTo, String objName)
	    {
	        this.objVer = objVer;
	        this.hierName = hierName;
	        this.version = version;
	        this.dateTo = dateTo;
	        this.objName = objName;
	    }
	    
	    /**
	     * Matches name exactly and case-sensitively against the five key constants. For example,
	     * "HIENM" returns hierName, while "hienm" throws SNWODPException with ERR_FIELD_NOT_EXIST
	     * and that name. A null name throws NullPointerException, because equals is called on it.
	     */
	    public String getFieldValue(String name)
	    {
	        if(name.equals(HierSelStruct.OBJVERS))
	        {
	            return objVer;
	        }
	        else if(name.equals(HierSelStruct.HIENM))
	        {
	            return hierName;
	        }
	        else if(name.equals(HierSelStruct.VERSION))
	        {
	            return version;
	        }
	        else if(name.equals(HierSelStruct.DATETO))
	        {
	            return dateTo;
	        }
	        else if(name.equals(HierSelStruct.IOBJNM))
	        {
	            return objName;
	        }
	        else
	        {
	            throw new SNWODPException (SNWODPMessageKeys.ERR_FIELD_NOT_EXIST, name);
	        }
	    }
	    
	    /**
	     * Uses the same key matching as getFieldValue, so any name readable there is writable
	     * here. An unknown name throws before any field changes.
	     */
	    public void setFieldValue(String fieldName, String fieldValue)
	    {
            if(fieldName.equals(HierSelStruct.OBJVERS))
            {
                objVer = fieldValue;
            }
            else if(fieldName.equals(HierSelStruct.HIENM))
            {
                hierName = fieldValue;
            }
            else if(fieldName.equals(HierSelStruct.VERSION))
            {
                version = fieldValue;
            }
            else if(fieldName.equals(HierSelStruct.DATETO))
            {
                dateTo = fieldValue;
            }
            else if(fieldName.equals(HierSelStruct.IOBJNM))
            {
                objName = fieldValue;
            }
            else
            {
                throw new SNWODPException (SNWODPMessageKeys.ERR_FIELD_NOT_EXIST, fieldName);
            }
            
        }
	}
	
	public class TreeSelStruct
	{
	    private String nodeName;
	    private String dateTo;
	    private String objName;
	    
	    public static final String NODENAME = "NODENAME";
	    public static final String DATETO = SNWODPTDStructures.DATE_TO;
	    public static final String IOBJNM = SNWODPTDStructures.I_OBJNM;
	    
	    public TreeSelStruct(String theNodeName, String theDateTo, String theObjName)
	    {
	        nodeName = theNodeName;
	        dateTo = theDateTo;
	        objName = theObjName;
	    }
	    
	    /**
	     * Accepts only NODENAME, DATETO and IOBJNM. Keys such as OBJVERS or HIENM, which
	     * HierSelStruct accepts, throw here.
	     */
	    public String getFieldValue(String name)
        {
            if(name.equals(TreeSelStruct.NODENAME))
            {
                return nodeName;
            }
            else if(name.equals(TreeSelStruct.DATETO))
            {
                return dateTo;
            }
            else if(name.equals(TreeSelStruct.IOBJNM))
            {
                return objName;
            }
            else
            {
                throw new SNWODPException (SNWODPMessageKeys.ERR_FIELD_NOT_EXIST, name);
            }
        }
	    
        public void setFieldValue(String fieldName, String fieldValue)
        {
            if(fieldName.equals(TreeSelStruct.NODENAME))
            {
                nodeName = fieldValue;
            }
            else if(fieldName.equals(TreeSelStruct.DATETO))
            {
                dateTo = fieldValue;
            }
            else if(fieldName.equals(TreeSelStruct.IOBJNM))
            {
                objName = fieldValue;
            }
            else
            {
                throw new SNWODPException (SNWODPMessageKeys.ERR_FIELD_NOT_EXIST, fieldName);
            }
            
        }
	}
	
	public class StructInfo
	{
		private String validFrom;
		private String validTo;
		
		/**
		 * Starts both dates as empty strings rather than null, so the getters return empty strings
		 * until a setter or the other constructor stores another value.
		 */
		StructInfo()
		{
			this.validFrom = "";
			this.validTo = "";
		}
		
		StructInfo(String dateFrom, String dateTo)
		{
			this.validFrom = dateFrom;
			this.validTo = dateTo;
		}
		
		public String getValidFrom()
		{
			return validFrom;
		}
		
		public void setValidFrom(String dateFrom)
		{
			this.validFrom = dateFrom;
		}
		
		public String getValidTo()
		{
			return validTo;
		}
		
		public void setValidTo(String dateTo)
		{
			this.validTo = dateTo;
		}
	}
	
	/**
	 * Pairs a HierarchyRecord with an ID string and its time-dependency type. All three are set
	 * once in the package-private constructor, and the class has no setters.
	 */
	public class HierarchyObject
	{
		private HierarchyRecord hierarchy;
		private HierarchyTDType type;
		private String hierID;
		
		HierarchyObject(HierarchyRecord theHierarchy, String theHierID, HierarchyTDType theType)
		{
			this.hierarchy = theHierarchy;
			this.hierID = theHierID;
			this.type = theType;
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
}
