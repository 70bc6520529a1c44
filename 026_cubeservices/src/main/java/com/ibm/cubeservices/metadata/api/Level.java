/*
 * Holds one dimension level of a cube model: its key attributes, an optional default attribute,
 * related attributes, and ordering attributes paired by index with order-option strings, plus a
 * functional-dependency flag, a level type and a category. load fills the attribute lists from a
 * text construct by resolving each reference through the parent Dimension, while findAndSetFuncDep
 * and findAndSetLevelType read the scalar fields from the same kind of text. The same state is
 * written out as XML by writeXMLString and writeXMLStringR3, printed by dump, shown as a Swing
 * tree by populateTreeNode, flattened into PropertyMap entries by generateMap, checked by verify
 * and compared by equals. Every reader of the ordering list takes the option at the same index, so
 * mOrderingAttributeCol and mOrderOptionCol have to stay the same length and in step.
 */
package com.ibm.cubeservices.metadata.api;

import com.zalnenex.util.PropertyMap;
import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Relies on inherited members for name, schema, comment, parent lookup, message logging, field
 * extraction, XML escaping and invalid-object bookkeeping, all called unqualified below.
 */
public class Level extends MetaObjectBase 
{
   private UniqueVector		mKeyCol;			// COL contains Attribute objects
   private Attribute		mDefaultAttribute;
   private UniqueVector		mRelatedAttributeCol;	// COL contains Attribute objects
   private UniqueVector		mOrderingAttributeCol;	// COL contains Attribute objects
   /**
    * Holds one order option per entry of mOrderingAttributeCol at the same index; load, dump,
    * writeXMLString, populateTreeNode, generateVectorMap and equals all read option i together
    * with attribute i.
    */
   private Vector			mOrderOptionCol;		// COL contains Strings

   /**
    * Written and read as the text yes or no: getFuncDepString maps true to yes, and
    * findAndSetFuncDep sets true only for an exact yes.
    */
   private boolean			bFuncDep;

   /**
    * Starts as the text NA rather than null, and equals calls equals on it directly.
    */
   private String			mFuncDepName;

   /**
    * Holds one of the *_LEVEL codes below; getLevelTypeString and findAndSetLevelType convert
    * between these codes and their text labels.
    */
   private int				mLevelType;
   /**
    * Holds one of the *_CUBELEVEL codes; getLevelCategoryString turns it into a label for dump,
    * the tree view and the dump header.
    */
   private int				mLevelCategory;

   public static final String cubeLevelObjLabel					= "cubeLevel";
   /**
    * Level type codes 0 to 12; each of the thirteen has a matching label in both
    * getLevelTypeString and findAndSetLevelType.
    */
   public static final int REGULAR_LEVEL                       = 0;
   public static final int TIME_LEVEL                          = 1;
   public static final int TIME_YEARS_LEVEL                    = 2;
   public static final int TIME_HALF_YEARS_LEVEL               = 3;
   public static final int TIME_QUARTERS_LEVEL                 = 4;
   public static final int TIME_MONTHS_LEVEL                   = 5;
   public static final int TIME_WEEKS_LEVEL                    = 6;
   public static final int TIME_DAYS_LEVEL                     = 7;
   public static final int TIME_HOURS_LEVEL                    = 8;
   public static final int TIME_MINUTES_LEVEL                  = 9;
   public static final int TIME_SECONDS_LEVEL                  = 10;
   public static final int TIME_UNDEFINED_LEVEL                = 11;
   public static final int UNKNOWN_LEVEL                       = 12;

   /**
    * Category codes 0 to 2, numbered independently of the type codes above; getLevelCategoryString
    * gives their labels and any other value yields unknown.
    */
   public static final int REGULAR_CUBELEVEL				= 0;
   public static final int ALL_CUBELEVEL					= 1;
   public static final int ANY_CUBELEVEL					= 2;



   /**
    * Sets schema and name through the base class, then resets every collection and flag via
    * initialize.
    */
   public Level(String schema,String name)
   {
        super(schema,name);
        initialize();
   }

   /**
    * Package-private form that passes only a name to the base class; the rest of the state comes
    * from initialize as in the other constructors.
    */
   Level(String name)
   {
        super(name);
        initialize();
   }

   /**
    * Uses the fixed schema MDX and name cubeLevel for a level built without arguments.
    */
   public Level()
   {
     super("MDX","cubeLevel");
     initialize();
   }


   /**
    * Called by each constructor, so the four collections are never null on a fresh Level; each
    * starts with capacity 2 and grows by 2.
    */
   void initialize()
   {
       mKeyCol = new UniqueVector(2,2);
       mDefaultAttribute = null;
       mRelatedAttributeCol = new UniqueVector(2,2);
       mOrderingAttributeCol = new UniqueVector(2,2);
       mOrderOptionCol = new Vector(2,2);

       bFuncDep = false;
       mFuncDepName = "NA";

       // A level whose type is never set or read therefore reports unknown.
       mLevelType = UNKNOWN_LEVEL;
       // REGULAR_LEVEL is 0, the same value as REGULAR_CUBELEVEL, so a new level reports the
       // regular category and dump prints no category suffix.
       mLevelCategory = REGULAR_LEVEL;
	}


   //// Level Key //////////////////////////////////////////////

   public Attribute getLevelKey(String schema,String name)
   {
       // Looks the key up by schema and name; the overloads below match by Attribute instead, and
       // the matching rule for each belongs to UniqueVector.
       return (Attribute)mKeyCol.getObject(schema,name);
   }

   public Attribute getLevelKey(Attribute attr)
   {
       return (Attribute)mKeyCol.getObject(attr);
   }

   public Attribute getLevelKey2(Attribute attr)
   {
       return (Attribute)mKeyCol.getObject2(attr);
   }

   /**
    * Appends through add and reports nothing, whereas addLevelKey goes through addObject, which
    * takes the message sink and may throw MetadataException.
    */
   public void setLevelKey(Attribute value)
   {
   	mKeyCol.add(value);
   }

   public void addLevelKey(Attribute value, MetadataMessage mdMessage) throws MetadataException
   {
	  mKeyCol.addObject(value,mdMessage);
   }

   public void removeLevelKey(Attribute value)
   {
   	mKeyCol.removeObject(value);
   }

   /**
    * Returns the field itself, not a copy, so changes made through the result change this level.
    */
   public UniqueVector getLevelKeyCol()
   {
   	return mKeyCol;
   }

   public void removeLevelKeyCol()
   {
       // Empties the list but keeps the same UniqueVector instance, so a reference obtained
       // earlier from getLevelKeyCol sees it empty.
       mKeyCol.removeAllElements();
   }


   //// Default Attribute //////////////////////////////////////

   public Attribute getDefaultAttribute()
   {
   	return mDefaultAttribute;
   }

   /**
    * Accepts null, which means no default; dump, writeXMLString, populateTreeNode,
    * generateAttributeMap and verify all test for null before using it.
    */
   public void setDefaultAttribute(Attribute value)
   {
   	mDefaultAttribute = value;
   }


   //// Related Attribute //////////////////////////////////////

   public Attribute getRelatedAttribute(String schema,String name)
   {
       // Same lookup pattern as the level-key methods, applied to the related attributes.
       return (Attribute)mRelatedAttributeCol.getObject(schema,name);
   }

   public Attribute getRelatedAttribute(Attribute attr)
   {
       return (Attribute)mRelatedAttributeCol.getObject(attr);
   }

   public Attribute getRelatedAttribute2(Attribute attr)
   {
       return (Attribute)mRelatedAttributeCol.getObject2(attr);
   }

   public void setRelatedAttribute(Attribute value)
   {
   	mRelatedAttributeCol.add(value);
   }

   public void addRelatedAttribute(Attribute value, MetadataMessage mdMessage) throws MetadataException
   {
	  mRelatedAttributeCol.addObject(value,mdMessage);
   }

   public void removeRelatedAttribute(Attribute value)
   {
   	mRelatedAttributeCol.removeObject(value);
   }

   public UniqueVector getRelatedAttributeCol()
   {
   	return mRelatedAttributeCol;
   }

   public void removeRelatedAttributeCol()
   {
       mRelatedAttributeCol.removeAllElements();
   }


   //// Order Attribute //////////////////////////////////////

   public Attribute getOrderingAttribute(String schema,String name)
   {
       // Same lookup pattern as the level-key methods, applied to the ordering attributes.
       return (Attribute)mOrderingAttributeCol.getObject(schema,name);
   }

   public Attribute getOrderingAttribute(Attribute attr)
   {
       return (Attribute)mOrderingAttributeCol.getObject(attr);
   }

   public Attribute getOrderingAttribute2(Attribute attr)
   {
       return (Attribute)mOrderingAttributeCol.getObject2(attr);
   }

   public void setOrderingAttribute(Attribute value)
   {
   	// Adds only the attribute; the matching option has to be appended to mOrderOptionCol
   	// separately, for example with addOrderOption, so index i still points at this attribute's
   	// option.
   	mOrderingAttributeCol.add(value);
   }

   public void addOrderingAttribute(Attribute value, MetadataMessage mdMessage) throws MetadataException
   {
	  // Like setOrderingAttribute this leaves mOrderOptionCol untouched, and addObject may throw
	  // before anything is added.
	  mOrderingAttributeCol.addObject(value,mdMessage);
   }

   public void removeOrderingAttribute(Attribute value)
   {
   	// Removes the attribute without removing its option, so the option at the same index has to be
   	// dropped too to keep the two lists aligned.
   	mOrderingAttributeCol.removeObject(value);
   }

   public UniqueVector getOrderingAttributeCol()
   {
   	return mOrderingAttributeCol;
   }

   public void removeOrderingAttributeCol()
   {
       mOrderingAttributeCol.removeAllElements();
   }


   //// Order Option //////////////////////////////////////////

   public String getOrderOption(String option)
   {
       // Scans from index 0 and returns the stored string equal to option, or null if none
       // matches; since the result equals the argument, this works as a membership test, and a
       // null argument always yields null.
       String myOption;
       int size = mOrderOptionCol.size();
       for(int i=0;i<size;i++)
       {
           myOption = (String)mOrderOptionCol.get(i);
           if( myOption.equals(option) )
             return myOption;
       }

       return null;
   }

   public void setOrderOption(String option)
   {
   	// Appends at the end without checking for duplicates, so the same option text may appear once
   	// per ordering attribute; addOrderOption below does exactly the same.
   	mOrderOptionCol.add(option);
   }

   public void addOrderOption(String option)
   {
   	  mOrderOptionCol.add(option);
   }

   public void removeOrderOption(String value)
   {
   	// Vector.remove(Object) drops the first equal string, shifting every later option down by one
   	// index.
   	mOrderOptionCol.remove(value);
   }

   public Vector getOrderOptionCol()
   {
   	return mOrderOptionCol;
   }

   public void removeOrderOptionCol()
   {
       mOrderOptionCol.removeAllElements();
   }


   //// Indicator functional dependency ///////////////////////

   public boolean getFuncDepIndicator()
   {
   	   return bFuncDep;
   }

   public void setFuncDepIndicator(boolean value)
   {
       bFuncDep = value;
   }


   //// Functional dependency name  //////////////////////////

   public String getFuncDepName()
   {
      return mFuncDepName;
   }

   public void setFuncDepName(String value)
   {
      mFuncDepName = value;
   }


   //// Level type ////////////////////////////////////////////

   public int getLevelType()
   {
      return mLevelType;
   }

   public void setLevelType(int value)
   {
   	  mLevelType = value;
   }


   //// Level category ////////////////////////////////////////

   public int getLevelCategory()
   {
      return mLevelCategory;
   }

   String getLevelCategoryString()
   {
      String label="unknown";

      switch(mLevelCategory)
      {
        case REGULAR_CUBELEVEL:
	  	 label="regularLevel";
	  	 break;

        case ALL_CUBELEVEL:
	  	 label="allLevel";
	  	 break;

        case ANY_CUBELEVEL:
	  	 label="anyLevel";
	  	 break;
      }

      return label;
   }

   public void setLevelCategory(int value)
   {
   	  mLevelCategory = value;
   }
   //// Special methods ////////////////////////////////////////////////////

   public int findAndSetFuncDep(String inString,int startIndex)
   {
      int endIndex;
      // extractFieldValue puts the field value into this vector, read back from slot 0.
      Vector myVector = new Vector(1,1);

      endIndex = extractFieldValue(inString,"funcDep",startIndex,myVector);

      // -1 means the field was not found; the flag keeps its previous value.
      if( endIndex == -1 )
        return endIndex;

      String value = (String)myVector.get(0);

      // Only the exact lowercase yes sets the flag; no, Yes or any other text clears it.
      if( value.equals("yes") )
        bFuncDep = true;
      else
          bFuncDep = false;

      return endIndex;
   }


   /**
    * Reads the type field of inString from startIndex, sets mLevelType from its label and returns
    * the end index, or -1 with the type unchanged when the field is absent.
    */
   public int findAndSetLevelType(String inString,int startIndex)
   {
      int endIndex;
      Vector myVector = new Vector(1,1);

      endIndex = extractFieldValue(inString,"type",startIndex,myVector);

      if( endIndex == -1 )
        return endIndex;

      String value = (String)myVector.get(0);

      // Each label is the same text getLevelTypeString writes, so a written type reads back as the
      // same code; an unrecognized label such as Time_Days (case matters) becomes UNKNOWN_LEVEL.
      if( value.equals("regular") )
        mLevelType = REGULAR_LEVEL;
      else if( value.equals("time_days") )
        mLevelType = TIME_DAYS_LEVEL;
      else if( value.equals("time_half_years") )
        mLevelType = TIME_HALF_YEARS_LEVEL;
      else if( value.equals("time_hours") )
        mLevelType = TIME_HOURS_LEVEL;
      else if( value.equals("time") )
        mLevelType = TIME_LEVEL;
      else if( value.equals("time_minutes") )
        mLevelType = TIME_MINUTES_LEVEL;
      else if( value.equals("time_months") )
        mLevelType = TIME_MONTHS_LEVEL;
      else if( value.equals("time_quarters") )
        mLevelType = TIME_QUARTERS_LEVEL;
      else if( value.equals("time_seconds") )
        mLevelType = TIME_SECONDS_LEVEL;
      else if( value.equals("time_undefined") )
        mLevelType = TIME_UNDEFINED_LEVEL;
      else if( value.equals("time_weeks") )
        mLevelType = TIME_WEEKS_LEVEL;
      else if( value.equals("time_years") )
        mLevelType = TIME_YEARS_LEVEL;
      else if( value.equals("unknown") )
        mLevelType = UNKNOWN_LEVEL;
      else
        mLevelType = UNKNOWN_LEVEL;


      return endIndex;
   }


   /**
    * Parses the reference tags in construct and resolves each against the parent; getParent has to
    * return a Dimension by then, or the cast throws ClassCastException on the first tag found.
    */
   void load( String construct ,MetadataMessage mdMessage) throws MetadataException
   {
    	String levelKeyString;
       String nameAttr;
       // searchFrom carries across all four sections, so each search starts after the last tag
       // consumed; a defaultAttributeRef placed before the final levelKeyRef would therefore not
       // be found.
       int tagStart=0,tagEnd=0,searchFrom=0;
       int nameStart;
	   String option;

	   // ORDER MATTERS: level keys, default attribute, related attributes, order attributes

       // Find all level (keyRef) attributes
       while( (tagStart = construct.indexOf("levelKeyRef",searchFrom)) != -1 )
       {
          // tagEnd is the index of the first /> after the tag name, and adding 2 includes those
          // two characters; with levelKeyRef at 10 and /> at 40 the substring covers 10 to 41 and
          // the next search starts at 42.
          tagEnd = construct.indexOf("/>",tagStart);
          levelKeyString = construct.substring(tagStart,tagEnd+2);
          Attribute levelKey = new Attribute(levelKeyString);

          // The attribute returned by the dimension replaces the one parsed from the tag, so the
          // level stores the dimension's object rather than the parsed reference.
          Dimension dimension = (Dimension)getParent();
          Attribute attribute = dimension.getAttribute(levelKey);
          // An unresolved reference is logged at level 2 and then thrown as ObjectNotFound,
          // leaving any keys added on earlier passes in place.
          if(attribute == null)
          {
		   Object msgParams[] = {"Level key attribute",levelKey.toString()};
		   String errorMessage = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND",msgParams);
		   logMessage(errorMessage,2,mdMessage);
		   throw new MetadataException.ObjectNotFound(msgParams);
	}

          levelKey = attribute;
  	   mKeyCol.add(levelKey);

          searchFrom = tagEnd + 2;
       }

       // Find default attribute (keyRef)
       if( (tagStart = construct.indexOf("defaultAttributeRef",searchFrom)) != -1 )
       {
          tagEnd = construct.indexOf("/>",tagStart);
          String levelDefautAttrString = construct.substring(tagStart,tagEnd+2);
          Attribute levelDefaultAttr = new Attribute(levelDefautAttrString);

          Dimension dimension = (Dimension)getParent();
          Attribute attribute = dimension.getAttribute(levelDefaultAttr);
          if(attribute == null)
          {
		   Object msgParams[] = {"Level default attribute",levelDefaultAttr.toString()};
		   String errorMessage = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND",msgParams);
		   logMessage(errorMessage,2,mdMessage);
		   throw new MetadataException.ObjectNotFound(msgParams);
	}

          levelDefaultAttr = attribute;
	   mDefaultAttribute = levelDefaultAttr;

          searchFrom = tagEnd + 2;
       }

       // Find all related attribute (keyRef)
       while( (tagStart = construct.indexOf("relatedAttributeRef",searchFrom)) != -1 )
       {
          tagEnd = construct.indexOf("/>",tagStart);
          String relatedAttributeString = construct.substring(tagStart,tagEnd+2);
          Attribute levelRelatedAttr = new Attribute(relatedAttributeString);

          Dimension dimension = (Dimension)getParent();
          Attribute attribute = dimension.getAttribute(levelRelatedAttr);
          if(attribute == null)
          {
		   Object msgParams[] = {"Level related attribute",levelRelatedAttr.toString()};
		   String errorMessage = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND",msgParams);
		   logMessage(errorMessage,2,mdMessage);
		   throw new MetadataException.ObjectNotFound(msgParams);
	}

          levelRelatedAttr = attribute;
	  	mRelatedAttributeCol.add(levelRelatedAttr);

          searchFrom = tagEnd + 2;
       }

       // Find all ordering attribute (orderAttributeRef)
       while( (tagStart = construct.indexOf("orderAttributeRef",searchFrom)) != -1 )
       {
          tagEnd = construct.indexOf("/>",tagStart);
          String orderingAttributeString = construct.substring(tagStart,tagEnd+2);
          Attribute levelOrderingAttr = new Attribute(orderingAttributeString);

          Dimension dimension = (Dimension)getParent();
          Attribute attribute = dimension.getAttribute(levelOrderingAttr);
          if(attribute == null)
          {
		   Object msgParams[] = {"Level ordering attribute",levelOrderingAttr.toString()};
		   String errorMessage = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND",msgParams);
		   logMessage(errorMessage,2,mdMessage);
		   throw new MetadataException.ObjectNotFound(msgParams);
	}

          levelOrderingAttr = attribute;

	   // Extract order option
	   nameAttr = "name=\"" + attribute.getName() + "\"";
	   nameStart = orderingAttributeString.indexOf(nameAttr,0);
	   option = findFieldValue(orderingAttributeString,"order",nameStart+nameAttr.length());

	   // Attribute and option are appended together so both land at the same index.
	   mOrderingAttributeCol.add(levelOrderingAttr);
	   mOrderOptionCol.add(option);

          searchFrom = tagEnd + 2;
       }

   }

   /**
    * Prints this level to standard output indented by indent spaces; with bChildren false only the
    * separator and the header line appear.
    */
   @Override
   void dump(int indent,boolean bChildren)
   {
     	// Indent
        {for(int i=0;i<indent;i++) System.out.print(" ");}
   	  	System.out.println("-------------------------------------------------------------");

        // Indent
        {for(int i=0;i<indent;i++) System.out.print(" ");}
	  	// Any category other than regular appends its label after a dot, for example .allLevel or
	  	// .anyLevel.
	  	if( getLevelCategory() == REGULAR_CUBELEVEL )
           System.out.println("Level object: "+  toString());
        else
           System.out.println("Level object: "+   toString() +"."+ getLevelCategoryString());

	  	if( !bChildren )
           return;

        // Level
        // Indent
       {for(int i=0;i<indent+2;i++) System.out.print(" ");}
  	  	System.out.println("-------------------------------------------------------------");
        // Indent
        {for(int i=0;i<indent+2;i++) System.out.print(" ");}
  	  	System.out.println("FuncDep: "+ getFuncDepString() + " ## Type: "+ getLevelTypeString() + " ## Category: "+   getLevelCategoryString());

        // Each attribute group is printed only when it has entries, with its heading two spaces
        // deeper than the level and its members four deeper.
        int size = mKeyCol.size();
        if( size > 0 )
        {
       	  // Indent
           {for(int i=0;i<indent+2;i++) System.out.print(" ");}
	  	  System.out.println("-------------------------------------------------------------");
           {for(int i=0;i<indent+2;i++) System.out.print(" ");}
	  	  System.out.println("Key objects: ");

           Attribute myAttribute;
           for(int i=0;i<size;i++)
           {
              myAttribute = (Attribute)mKeyCol.get(i);
		    myAttribute.dump(indent+4,false);
           }
        }

        if( mDefaultAttribute != null )
        {
       	  // Indent
           {for(int i=0;i<indent+2;i++) System.out.print(" ");}
	  	  System.out.println("-------------------------------------------------------------");
           {for(int i=0;i<indent+2;i++) System.out.print(" ");}
	  	  System.out.println("DefaultAttribute object: ");

	    	mDefaultAttribute.dump(indent+4,false);
        }

        size = mRelatedAttributeCol.size();
        if( size > 0 )
        {
       	  // Indent
           {for(int i=0;i<indent+2;i++) System.out.print(" ");}
	  	  System.out.println("-------------------------------------------------------------");
           {for(int i=0;i<indent+2;i++) System.out.print(" ");}
	  	  System.out.println("RelatedAttribute objects: ");

           Attribute myAttribute;
           for(int i=0;i<size;i++)
           {
              myAttribute = (Attribute)mRelatedAttributeCol.get(i);
		    myAttribute.dump(indent+4,false);
           }
        }

        size = mOrderingAttributeCol.size();
        if( size > 0 )
        {
       	  // Indent
           {for(int i=0;i<indent+2;i++) System.out.print(" ");}
	  	  System.out.println("-------------------------------------------------------------");
           {for(int i=0;i<indent+2;i++) System.out.print(" ");}
	  	  System.out.println("OrderingAttribute objects: ");

           // Ordering attributes are printed inline rather than through Attribute.dump so each
           // line can show the option stored at the same index.
           Attribute myAttribute;
           for(int i=0;i<size;i++)
           {
     		  // Indent
              {for(int j=0;j<indent+4;j++) System.out.print(" ");}
	  	     System.out.println("-------------------------------------------------------------");
              {for(int j=0;j<indent+4;j++) System.out.print(" ");}

		    myAttribute = (Attribute)mOrderingAttributeCol.get(i);
	  	    System.out.println("Attribute objects: " + myAttribute.toString() + " ## Order option: "+ mOrderOptionCol.get(i));
           }

        }

   }

   /**
    * Produces the same yes/no text that findAndSetFuncDep reads back.
    */
   String getFuncDepString()
   {
       String str="no";

       if( bFuncDep )
         str = "yes";

       return str;
   }

   /**
    * Codes outside 0 to 12 keep the initial unknown label, the same text UNKNOWN_LEVEL gives.
    */
   String getLevelTypeString()
   {
       String label = "unknown";

       switch(mLevelType)
       {
         case REGULAR_LEVEL:
		  label="regular";
		  break;

         case TIME_LEVEL:
		  label="time";
		  break;

         case TIME_YEARS_LEVEL:
		  label="time_years";
		  break;

         case TIME_HALF_YEARS_LEVEL:
		  label="time_half_years";
		  break;

         case TIME_QUARTERS_LEVEL:
		  label="time_quarters";
		  break;

         case TIME_MONTHS_LEVEL:
		  label="time_months";
		  break;

         case TIME_WEEKS_LEVEL:
		  label="time_weeks";
		  break;

         case TIME_DAYS_LEVEL:
		  label="time_days";
		  break;

         case TIME_HOURS_LEVEL:
		  label="time_hours";
		  break;

         case TIME_MINUTES_LEVEL:
		  label="time_minutes";
		  break;

         case TIME_SECONDS_LEVEL:
		  label="time_seconds";
		  break;

         case TIME_UNDEFINED_LEVEL:
		  label="time_undefined";
		  break;

         case UNKNOWN_LEVEL:
		  label="unknown";
		  break;
      }

       return label;
   }


   // objectType 1 and 2 omit create time and creator, 0 writes the full header
   @Override
   String getXMLOutput(String objectLabel, int objectType)
   {
       // Both header forms escape name, schema and businessName through convertToXMLChars and end
       // with funcDep and type; the tag is left open so nested references can follow before
       // getXMLOutputEnd closes it, and any objectType other than 0, 1 or 2 returns the empty
       // string.
       if( (objectType == 1) || (objectType == 2) )
       {
           // A comment of NA or of length 0 is omitted instead of being written as an attribute.
           if( getComment().equals("NA") || (getComment().length()==0) )
           {
       	      return "<"+objectLabel+" name=\""+convertToXMLChars(getName())+"\" schema=\""+convertToXMLChars(getSchema())+"\" businessName=\""+convertToXMLChars(getBusinessName())+
			            "\" funcDep=\""+getFuncDepString()+"\" type=\""+getLevelTypeString()+"\">\r\n";
           }
           else
           {
       	      return "<"+objectLabel+" name=\""+convertToXMLChars(getName())+"\" schema=\""+convertToXMLChars(getSchema())+"\" businessName=\""+convertToXMLChars(getBusinessName())+
			             "\" comments=\""+convertToXMLChars(getComment())+"\" funcDep=\""+getFuncDepString()+"\" type=\""+getLevelTypeString()+"\">\r\n";

           }
       }
       else if( objectType == 0 )
       {
           if( getComment().equals("NA") || (getComment().length()==0) )
           {
       	      return "<"+objectLabel+" name=\""+convertToXMLChars(getName())+"\" schema=\""+convertToXMLChars(getSchema())+"\" businessName=\""+convertToXMLChars(getBusinessName())+
		           "\" createTime=\""+getCreateTime()+"\" creator=\""+getCreator()+
			       "\" funcDep=\""+getFuncDepString()+"\" type=\""+getLevelTypeString()+"\">\r\n";
           }
           else
           {
       	      return "<"+objectLabel+" name=\""+convertToXMLChars(getName())+"\" schema=\""+convertToXMLChars(getSchema())+"\" businessName=\""+convertToXMLChars(getBusinessName())+
			       "\" createTime=\""+getCreateTime()+"\" creator=\""+getCreator()+"\" comments=\""+convertToXMLChars(getComment())+
			             "\" funcDep=\""+getFuncDepString()+"\" type=\""+getLevelTypeString()+"\">\r\n";

           }
       }
       else
           return "";
   }

   /**
    * Builds the open tag for the R3 form, which always includes createTime and creator and never
    * funcDep or type.
    */
   String getXMLOutputR3(String objectLabel)
   {
       if( getComment().equals("NA") || (getComment().length()==0) )
       {
		  return "<"+objectLabel+" name=\""+convertToXMLChars(getName())+"\" schema=\""+convertToXMLChars(getSchema())+"\" businessName=\""+convertToXMLChars(getBusinessName())+
	  			   "\" createTime=\""+getCreateTime()+"\" creator=\""+getCreator()+
		       "\">\r\n";
       }
       else
       {
		  return "<"+objectLabel+" name=\""+convertToXMLChars(getName())+"\" schema=\""+convertToXMLChars(getSchema())+"\" businessName=\""+convertToXMLChars(getBusinessName())+
	  			   "\" createTime=\""+getCreateTime()+"\" creator=\""+getCreator()+"\" comments=\""+convertToXMLChars(getComment())+
		           "\">\r\n";
       }
   }

   /**
    * Writes the open level tag, then a reference for every key, the default, every related and
    * every ordering attribute, then the close tag, in the same order that load reads them.
    */
   @Override
   protected void writeXMLString(Object outputDev, int objectType)
   {
	 try
       {
          // Write out the Level header
          if( outputDev instanceof FileWriter )
          {
   		    FileWriter fw = (FileWriter)outputDev;
	        fw.write(getXMLOutput("level",objectType));
          }
          else if( outputDev instanceof OutputStreamWriter )
          {
   		    OutputStreamWriter osw = (OutputStreamWriter)outputDev;
	        osw.write(getXMLOutput("level",objectType));
          }
          else if( outputDev instanceof TextArrayRef )
          {
   		    TextArrayRef ref = (TextArrayRef)outputDev;
	        ref.appendText(getXMLOutput("level",objectType));
          }

          // call attribute write
	    Attribute myAttribute;
  		int size = mKeyCol.size();
          for( int i=0; i < size; i++ )
          {
             myAttribute = (Attribute)mKeyCol.get(i);

	       myAttribute.writeXMLStringRef(outputDev,"keyAttr");
	    }

	    // call attribute write
	    if(mDefaultAttribute != null)
             mDefaultAttribute.writeXMLStringRef(outputDev,"defaultAttr");

	    // call attribute write
	    size = mRelatedAttributeCol.size();
          for( int i=0; i < size; i++ )
          {
             myAttribute = (Attribute)mRelatedAttributeCol.get(i);

	       myAttribute.writeXMLStringRef(outputDev,"relatedAttr");
          }

	    // call attribute write
	    String orderOption;
	    size = mOrderingAttributeCol.size();
          for( int i=0; i < size; i++ )
          {
             myAttribute = (Attribute)mOrderingAttributeCol.get(i);
		   // Option i is passed with attribute i, which relies on the two lists being the same
		   // length.
		   orderOption = (String)mOrderOptionCol.get(i);

	       myAttribute.writeXMLStringRef(outputDev,"orderAttr",orderOption);
	    }

          // Write out the Level trailer
          if( outputDev instanceof FileWriter )
          {
   		    FileWriter fw = (FileWriter)outputDev;
	        fw.write(getXMLOutputEnd("level"));
          }
          else if( outputDev instanceof OutputStreamWriter )
          {
   		    OutputStreamWriter osw = (OutputStreamWriter)outputDev;
	        osw.write(getXMLOutputEnd("level"));
          }
          else if( outputDev instanceof TextArrayRef )
          {
   		    TextArrayRef ref = (TextArrayRef)outputDev;
	        ref.appendText(getXMLOutputEnd("level"));
          }


       }
       catch(Exception e)
       {
          // Any exception, including an IOException from a writer, is printed and not rethrown, so
          // the caller gets no signal and output may stop part way.
          System.out.println(e);
       }
 }

   /**
    * Writes a cubeLevel element holding a levelRef reference to this level and the related
    * attributes only; keys, the default and ordering attributes are not part of this form.
    */
   protected void writeXMLStringR3(Object outputDev)
   {
	 try
       {
          // Write out the Level Ref construct
          if( outputDev instanceof FileWriter )
          {
   		    FileWriter fw = (FileWriter)outputDev;
		    fw.write(getXMLOutputR3("cubeLevel"));
          }
          else if( outputDev instanceof OutputStreamWriter )
          {
   		    OutputStreamWriter osw = (OutputStreamWriter)outputDev;
	        osw.write(getXMLOutputR3("cubeLevel"));
          }
          else if( outputDev instanceof TextArrayRef )
          {
   		    TextArrayRef ref = (TextArrayRef)outputDev;
	        ref.appendText(getXMLOutputR3("cubeLevel"));
          }

          // Write out the level ref
          writeXMLStringRef(outputDev,"levelRef");

          // print out all the related attributes
          Attribute myAttri;
          int size = getRelatedAttributeCol().size();
          for( int i=0; i < size; i++ )
          {
             myAttri = (Attribute)getRelatedAttributeCol().get(i);

		   myAttri.writeXMLStringRef(outputDev,"relatedAttr");
	    }


          // Write out the Level Ref construct trailer
          if( outputDev instanceof FileWriter )
          {
   		    FileWriter fw = (FileWriter)outputDev;
	        fw.write(getXMLOutputEnd("cubeLevel"));
          }
          else if( outputDev instanceof OutputStreamWriter )
          {
   		    OutputStreamWriter osw = (OutputStreamWriter)outputDev;
	        osw.write(getXMLOutputEnd("cubeLevel"));
          }
          else if( outputDev instanceof TextArrayRef )
          {
   		    TextArrayRef ref = (TextArrayRef)outputDev;
	        ref.appendText(getXMLOutputEnd("cubeLevel"));
          }


       }
       catch(Exception e)
       {
          System.out.println(e);
       }
 }


// Populate tree node
  void populateTreeNode(DefaultMutableTreeNode node)
  {
      // Create node/label for Level , e.g. (Level Name)
      DefaultMutableTreeNode myLevelNode = new DefaultMutableTreeNode(toString());
      node.add(myLevelNode);

	// functional dependency indicator
      DefaultMutableTreeNode myFuncDepLabelNode = new DefaultMutableTreeNode("FuncDep: "+ getFuncDepString());
      myLevelNode.add(myFuncDepLabelNode);

	// level type
      DefaultMutableTreeNode myLevelTypeLabelNode = new DefaultMutableTreeNode("LevelType: "+ getLevelTypeString());
      myLevelNode.add(myLevelTypeLabelNode);

	// level category
      DefaultMutableTreeNode myLevelCategoryLabelNode = new DefaultMutableTreeNode("LevelCategory: "+ getLevelCategoryString());
      myLevelNode.add(myLevelCategoryLabelNode);


      // Check if Key attribute exists
      DefaultMutableTreeNode myKeyLabelNode = null;
      int size = mKeyCol.size();
      if( size > 0 )
      {
         // Create node/label for Key Attribute, e.g. (Level Keys)
         myKeyLabelNode = new DefaultMutableTreeNode("(Level Keys)");
         myLevelNode.add(myKeyLabelNode);

         Attribute myAttribute;
         for(int i=0;i<size;i++)
         {
            myAttribute = (Attribute)mKeyCol.get(i);
			// null entries are skipped, so a group node may hold fewer children than the
			// collection size.
			if( myAttribute != null )
              myAttribute.populateTreeNode(myKeyLabelNode);
         }
      }


      // Default attribute
      DefaultMutableTreeNode myDefaultAttrLabelNode = null;
      if( mDefaultAttribute != null )
      {
           // Create node/label for Default Attribute, e.g. (Default Attribute)
           myDefaultAttrLabelNode = new DefaultMutableTreeNode("(Default Attribute)");
           myLevelNode.add(myDefaultAttrLabelNode);

           mDefaultAttribute.populateTreeNode(myDefaultAttrLabelNode);
      }


      // Check if Related Attribute exists
      DefaultMutableTreeNode myRelatedAttrLabelNode = null;
      size = mRelatedAttributeCol.size();
      if( size > 0 )
      {
         // Create node/label for Related Attribute, e.g. (Related Attributes)
         myRelatedAttrLabelNode = new DefaultMutableTreeNode("(Related Attributes)");
         myLevelNode.add(myRelatedAttrLabelNode);

         Attribute myAttribute;
         for(int i=0;i<size;i++)
         {
            myAttribute = (Attribute)mRelatedAttributeCol.get(i);
			if( myAttribute != null )
              myAttribute.populateTreeNode(myRelatedAttrLabelNode);
         }
      }


      // Check if Order Attribute exists
      DefaultMutableTreeNode myOrderAttrLabelNode = null;
      size = mOrderingAttributeCol.size();
      if( size > 0 )
      {
         // Create node/label for Ordering Attribute, e.g. (Order Attributes)
         myOrderAttrLabelNode = new DefaultMutableTreeNode("(Order Attributes)");
         myLevelNode.add(myOrderAttrLabelNode);

         Attribute myAttribute;
         String option;
         for(int i=0;i<size;i++)
         {
            myAttribute = (Attribute)mOrderingAttributeCol.get(i);
			if( myAttribute != null )
            {
              // The option is read only for non-null attributes but still by index i, so it stays
              // paired with attribute i.
              option = (String)mOrderOptionCol.get(i);
              myAttribute.populateTreeNode(myOrderAttrLabelNode,option);
            }
         }
      }
  }
  	 /**
  	  * Writes this level's expressions and counts into map under key; deployment selects the
  	  * naming scheme, and any deployment other than standard or recursive writes nothing.
  	  */
  	 public void generateMap(String key,PropertyMap map,int generation , String deployment)
  	 {
		 if(deployment.equals("standard"))
		 {
  	 		// Level numbers in keys are 1-based: key dim with generation 0 becomes dim.Level1,
  	 		// while GenerationNumber below stores the raw 0.
  	 		key += "." + "Level" + (generation+1);
  	 		// The default attribute goes under dim.Level1.Expression; a null default writes
  	 		// nothing.
  	 		generateAttributeMap(getDefaultAttribute(),key,map);
  	 		
  	 		// Keys become dim.Level1.levelkey0, levelkey1 and so on, and numlevelkeys is written
  	 		// only when there is at least one.
  	 		generateVectorMap(getLevelKeyCol(),key + "." + "levelkey",map);
  	 		if(getLevelKeyCol().size() > 0)
  	 		{
  	 			map.put(key + "." + "numlevelkeys" , Integer.toString(getLevelKeyCol().size()));
  	 		}
  	 		
  	 		generateVectorMap(getOrderingAttributeCol(),key + "." + "orderexpr",map);
  	 		if(getOrderingAttributeCol().size() > 0)
  	 		{
  	 			map.put(key + "." + "numorderexpressions" , Integer.toString(getOrderingAttributeCol().size()));
  	 		}
  	 		
  	 		generateVectorMap(getRelatedAttributeCol(),key + "." + "attribute",map);
  	 		if(getRelatedAttributeCol().size() > 0)
  	 		{
  	 			map.put(key + "." + "NumAttributes" , Integer.toString(getRelatedAttributeCol().size()));
  	 		}
			
			map.put(key + "." + "LevelName" , getName());
			map.put(key + "." + "GenerationNumber" , Integer.toString(generation));
			map.put(key + "." + "LevelType" , getLevelTypeString());
		 }
		 
		 else if(deployment.equals("recursive"))
		 {
		 	// Generation 0 writes only ParentKey entries and returns; generation 1 writes
		 	// MemberKey plus the Member, MemberOrderExpression and MemberAttribute entries; the
		 	// assert is checked only when assertions are enabled.
		 	assert(generation<2);
			String currentKey = (generation==0)?".ParentKey":".MemberKey";
  	 		generateVectorMap(getLevelKeyCol(),key + currentKey ,map);
			if(generation==0)
			{
				return;
			}
			
			generateAttributeMap(getDefaultAttribute(),key + "." + "Member",map);
  	 		
  	 		generateVectorMap(getOrderingAttributeCol(),key + "." + "MemberOrderExpression",map);
  	 		if(getOrderingAttributeCol().size() > 0)
  	 		{
  	 			map.put(key + "." + "NumMemberOrderExpressions" , Integer.toString(getOrderingAttributeCol().size()));
  	 		}
  	 		
  	 		generateVectorMap(getRelatedAttributeCol(),key + "." + "MemberAttribute",map);
  	 		if(getRelatedAttributeCol().size() > 0)
  	 		{
  	 			map.put(key + "." + "NumMemberAttributes" , Integer.toString(getRelatedAttributeCol().size()));
  	 		}
		 }
  	 }
  	 /**
  	  * For each entry of attribVector builds a key, writes its expression through
  	  * generateAttributeMap, and adds the order option or name depending on which text exprKey
  	  * contains.
  	  */
  	 private void generateVectorMap(UniqueVector attribVector , String exprKey , PropertyMap map)
  	 {
  	 	for(int i=0;i<attribVector.size();i++)
  	 	{
			String exprStr;
			// ParentKey and MemberKey get no index suffix, so with several keys each one writes
			// under the same exprStr; other keys get the position appended, for example
			// dim.Level1.orderexpr2.
			if(exprKey.contains(".ParentKey") || exprKey.contains(".MemberKey"))
			{
				exprStr = exprKey;
			}
			else
			{
				exprStr = exprKey + "" + (Integer)i;
			}
  	 		Object keyobj = attribVector.get(i);
  	 		if(keyobj instanceof Attribute)
  	 		{
  	 			generateAttributeMap((Attribute)keyobj , exprStr,map);
  	 			// The option is read from mOrderOptionCol at position i, matching ordering
  	 			// attribute i.
  	 			if(exprKey.contains("orderexpr") || exprKey.contains("MemberOrderExpression"))
  	 			{
  	 				map.put(exprStr + "." + "order" , (String) getOrderOptionCol().get(i));
  	 			}
  	 			// Related attributes also record their name, for example
  	 			// dim.Level1.attribute0.Name.
  	 			if(exprKey.contains("attribute") || exprKey.contains("MemberAttribute"))
  	 			{
  	 				map.put(exprStr + "." + "Name" , ((Attribute)keyobj).getName());
  	 			}
  	 		}
  	 		else
  	 		{
  	 			// Non-Attribute entries write nothing, or stop with AssertionError when assertions
  	 			// are enabled.
  	 			assert false;
  	 		}
  	 	}
  	 }
  	 /**
  	  * Writes the expression template under exprKey.Expression, then each template parameter's
  	  * column and table through generateColumnMap, then the parameter count; a null attribute
  	  * writes nothing.
  	  */
  	 private void generateAttributeMap(Attribute attr , String exprKey , PropertyMap map)
  	 {
  	 	if(attr == null) return;
  	 	exprKey+= ".Expression";
  	 	String template=attr.getSQLExpression().getTemplateReplacingSpecialChars();
  	 	
  	 	
  	 		map.put(exprKey , template);
  	 		UniqueVector param = attr.getSQLExpression().getParameterCol();
  	 		for(int i=0;i<param.size();i++)
  	 		{
  	 			Object base = param.get(i);
  	 			// A parameter that is itself an Attribute is followed one step to its own
  	 			// expression, whose single parameter is expected to be a Column; that column is
  	 			// recorded under the outer index i.
  	 			if(base instanceof Attribute)
  	 			{
  	 				Attribute inAttrib = (Attribute)base;
  	 				UniqueVector inParam= inAttrib.getSQLExpression().getParameterCol();
  	 				assert inParam.size()==1;
  	 				Object obj = inParam.get(0);
  	 				if(obj instanceof Column)
  	 				{
  	 					generateColumnMap((Column)obj , exprKey , i , map);
  	 				}
  	 				else
  	 				{
  	 					assert false;
  	 				}
  	 			}
  	 			else if(base instanceof Column)
  	 			{
  	 				generateColumnMap((Column)base , exprKey,i,map);
  	 			}
  	 			else 
  	 			{
  	 				assert false;
  	 			}
			} 
			// Example: two column parameters under dim.Level1.Expression give exprcolumn0,
			// exprtable0, exprcolumn1, exprtable1 and NumExpressions 2.
			map.put(exprKey + "." + "NumExpressions" , Integer.toString(param.size()));
			
  	 		
  	 }
  	 /**
  	  * Records parameter num as exprcolumn<num> holding the column name and exprtable<num> holding
  	  * schema and table joined by a dot, each name first passed through
  	  * checkAndSurroundWithQuotes.
  	  */
  	 private void generateColumnMap(Column column , String exprKey , int num , PropertyMap map)
  	 {
  	 	String schemaName = column.getTableSchema();
  	 	String tableName = column.getTableName();
  	 	
  	 	String schemaAndTableName = checkAndSurroundWithQuotes(schemaName) + "." + checkAndSurroundWithQuotes(tableName);
  	 	
  	 	String tableColumnName = checkAndSurroundWithQuotes(column.getColumnName());
  	 	
  	 	map.put(exprKey + "." + "exprcolumn" + num , tableColumnName);
  	 	map.put(exprKey + "." + "exprtable" +num, schemaAndTableName);
  	 }

   /**
    * Checks this level's own rules, then verifies its key, default and related attributes,
    * gathering every failure into the invalid-object list and recording VALID or INVALID status.
    */
   @Override
   public boolean verify(int option, MetadataMessage mdMessage)
   {
       boolean isValid = true;            
       MetaInvalidObject invalidObj = new MetaInvalidObject(this);

       clearInvalidObjects();


       // Check if level key is non-null (not required for all/any levels)

       if(mLevelCategory == ALL_CUBELEVEL || mLevelCategory == ANY_CUBELEVEL){

       }
       else
       {
               if(mKeyCol == null || mKeyCol.size() < 1)
               {
                   String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_L01);

                   // The message is logged only when addErrorInfo returns true.
                   if(invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_L01,errorMessage))
                     logMessage(errorMessage,2,mdMessage);

                   isValid = false;
               }

               // Does related attribute collection contains default attribute?
               if(mRelatedAttributeCol.contains(mDefaultAttribute))
               {
                   Object arguments[] = new Object[1];
                   arguments[0] = this;
                   String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_L05,arguments);

                   if(invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_L05,errorMessage))
                     logMessage(errorMessage,2,mdMessage);

                   isValid = false;
               }
   
       }

       // invalidObj is registered only when one of this level's own rules failed; attribute
       // failures below add their own invalid objects instead.
       if(isValid == false)
         addInvalidObject(invalidObj);

       // Call verify for level key
       for(int i = 0;i < mKeyCol.size();i++)
       {
           Attribute attr = (Attribute)mKeyCol.get(i);
           // A failing attribute's invalid objects are merged into this level's list, and the loop
           // continues so every key is checked.
           if(attr.verify(option,mdMessage) == false)
           {
               addInvalidObjects(attr.getInvalidObjects());
               isValid = false;
           }
       }
       
       // Call verify for default attribute
       if(mDefaultAttribute != null)
       {
	       if(mDefaultAttribute.verify(option,mdMessage) == false)
	       {
	           addInvalidObjects(mDefaultAttribute.getInvalidObjects());
	           isValid = false;
	       }
       }

       // Call verify for related attributes
       for(int i = 0;i < mRelatedAttributeCol.size();i++)
       {
           Attribute attr = (Attribute)mRelatedAttributeCol.get(i);
           if(attr.verify(option,mdMessage) == false)
           {
               addInvalidObjects(attr.getInvalidObjects());
               isValid = false;
           }
       }

       // The status reflects both this level's own rules and every attribute verified above.
       if(isValid == true) 
           setVerifyStatus(MetaObjectBase.VALID);
       else
           setVerifyStatus(MetaObjectBase.INVALID);

       return isValid;
   }

   /**
    * Compares two levels field by field and returns at the first difference: toString, funcDep
    * flag, category, type, funcDep name, default attribute, then keys, related and ordering
    * attributes position by position, so the same attributes in a different order are unequal.
    */
   @Override
   public boolean equals(MetaObjectBase level)
   {
	   if(!(level instanceof Level)) return false;
	   Level myLevel = (Level)level;
	   // check for name
	   if(!toString().equals(myLevel.toString())) return false;
	   // check for funcDep
	   if(bFuncDep != myLevel.getFuncDepIndicator()) return false;
	   // check for category
	   if(mLevelCategory != myLevel.getLevelCategory()) return false;
	   // check for  type
	   if(mLevelType != myLevel.getLevelType()) return false;
	   // check for funcDepName
	   if(!mFuncDepName.equals(myLevel.getFuncDepName())) return false;
	   // check for defaultAttribute
	   	Attribute attr1 = mDefaultAttribute;
	   	Attribute attr2 = myLevel.getDefaultAttribute();
	   	// The default attributes are compared only when both levels have one.
	   	if (attr1 != null && attr2 != null){
			// When both attributes report isCircular on themselves, only their toString forms are
			// compared; otherwise Attribute.equals decides.
			if (attr1.isCircular(attr1) && attr2.isCircular(attr2)){
				if (!attr1.toString().equals(attr2.toString()))
					return false;
			}
			else if(!attr1.equals(attr2)) return false;
	   	} 
	   // check for levelKey
	   int size1 = getLevelKeyCol().size();
	   int size2 = myLevel.getLevelKeyCol().size();
	   if(size1 != size2) return false;
	   else
	   {
	   	for(int i=0;i<size1;i++)
	   	{
		attr1 = (Attribute)getLevelKeyCol().get(i);
		attr2 = (Attribute)myLevel.getLevelKeyCol().get(i);
			if (attr1.isCircular(attr1) && attr2.isCircular(attr2)){
				if (!attr1.toString().equals(attr2.toString()))
					return false;
			}
			else if(!attr1.equals(attr2)) return false;
	   	}
	   }
	   // check for related attributes
	   size1 = getRelatedAttributeCol().size();
	   size2 = myLevel.getRelatedAttributeCol().size();
	   if(size1 != size2) return false;
	   else
	   {
	   	for(int i=0;i<size1;i++)
	   	{
		attr1 = (Attribute)getRelatedAttributeCol().get(i);
		attr2 = (Attribute)myLevel.getRelatedAttributeCol().get(i);
			if (attr1.isCircular(attr1) && attr2.isCircular(attr2)){
				if (!attr1.toString().equals(attr2.toString()))
					return false;
			}
			else if(!attr1.equals(attr2)) return false;
	   	}
	   }
	   // check for ordering attributes
	   size1 = getOrderingAttributeCol().size();
	   size2 = myLevel.getOrderingAttributeCol().size();
	   if(size1 != size2) return false;
	   else
	   {
	   	for(int i=0;i<size1;i++)
	   	{
		attr1 = (Attribute)getOrderingAttributeCol().get(i);
		attr2 = (Attribute)myLevel.getOrderingAttributeCol().get(i);
			if (attr1.isCircular(attr1) && attr2.isCircular(attr2)){
				if (!attr1.toString().equals(attr2.toString()))
					return false;
			}
			else if(!attr1.equals(attr2)) return false;
		// Ordering entries also have to match in the option stored at the same index.
		String option1 = (String)getOrderOptionCol().get(i);
		String option2 = (String)myLevel.getOrderOptionCol().get(i);
		 if(!option1.equals(option2)) return false;
	   	}
	   }
	   return true;
   }  

} // Level
