/*
 * Exposes one row of a result-set edge through the IRow interface: values and member properties
 * are read from the edge's current row columns, and every write or state change becomes an
 * XEdgeUpdateSpec queued on the edge's result-set wrapper. The constructor captures the edge's
 * current row columns, this rowset's entry among the current rowset values, and the suppressed row
 * number. Names are resolved by getDataItemIndex, where -1 means the rowset's reference data item
 * and NOT_FOUND means an unknown name. Reads and writes try property columns first (only for
 * member-property data items), then group body measures of member columns, then the plain column
 * with the resolved index. Data item metadata is built on the first getRowsetInfo call and then
 * reused.
 */
package com.ibm.norbevia.xqe.resultsdk.wrapper;

import com.norbevia.xqe.data.types.BusinessKeyType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.runtree.v5.edgeupdate.XEdgeUpdateSpec;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.norbevia.xqe.resultsdk.IDataItemInfo;
import com.ibm.norbevia.xqe.resultsdk.IPropertyInfo;
import com.ibm.norbevia.xqe.resultsdk.IRow;
import com.ibm.norbevia.xqe.resultsdk.IRowIterator;
import com.ibm.norbevia.xqe.resultsdk.IRowsetInfo;
import com.ibm.norbevia.xqe.resultsdk.ValueStateEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class V5RowWrapper implements IRow {
    
   /**
    * Source of the edge ordinal, the result-set wrapper that receives updates and traces, and row
    * suppression.
    */
   private V5EdgeWrapper mEdge;
   private RSAPIEdgeRowset mRowset;
   /**
    * Array of the edge row's column objects, built in the constructor; positions match the edge
    * row, so rowset column positions index straight into it.
    */
   private ContextBase [] mCurrentRowColumns;
   
   /**
    * Stays null until initializeDataItemInfo runs; getRowsetInfo fills it on first use and reuses
    * it after that.
    */
   private V5DataItemInfo [] mDataItemInfo = null;
   private int mDepth;
   private long mOrdinal;
   /**
    * This rowset's entry among the edge's current rowset values; its getColumns gives positions
    * into mCurrentRowColumns for the columns that belong to this rowset.
    */
   private RowsetValue mRowsetValue;
   /**
    * Row number carried by every update spec through getRowNumber, taken from the edge's
    * suppressed row number when the row is wrapped.
    */
   private long mRowNumber;
   /**
    * Must differ from -1, because -1 is a valid result of getDataItemIndex that stands for the
    * reference data item.
    */
   private static final int NOT_FOUND = -99;
   
   V5RowWrapper (
         V5EdgeWrapper edge, 
         RSAPIEdgeRowset rowset,
         int depth,
         long ordinal) 
   {
      mEdge = edge;
      mRowset = rowset;
      mDepth = depth;
      mOrdinal = ordinal;
      // The rowset id indexes the edge's array of current rowset values.
      mRowsetValue = edge.getCurrentRowsetValues()[rowset.getRowsetId()];
      IValue [] currentColumns = edge.getCurrentRow().getColumns ();
      mCurrentRowColumns = new ContextBase [currentColumns.length];
      for (int i = 0; i < currentColumns.length; i++ ){
         // Every column value is cast to ContextBase; a value of any other type throws
         // ClassCastException here.
         mCurrentRowColumns[i] = (ContextBase) currentColumns[i]; 
      }
      mRowNumber = edge.getSuppressedRowNumber();
   }

   @Override
   public long getOrdinal() {
   
      return (mOrdinal);
   }

   @Override
   public IRowsetInfo getRowsetInfo() {
      
      // The array is built once, but a new V5RowsetInfo wrapping it is returned on each call.
      if (mDataItemInfo == null) {
         initializeDataItemInfo();
      }
      return (new V5RowsetInfo (mRowset, mDataItemInfo));
   }
   
   /**
    * Builds mDataItemInfo in two passes: count, then fill. For example, with rowset columns {3,5},
    * where column 3 is a member with additional indices [7,-1] and two group body measures and
    * column 5 is a value: there are 1+2=3 extras, so the array length is 5. Entries 0 and 1
    * describe the two columns, entry 2 describes data item 7, and entries 3 and 4 describe the
    * measures.
    */
   void initializeDataItemInfo () {
      
      
   
      // The first pass counts the extra entries so the array can be sized exactly; it skips -1
      // indices just as the second pass does, which keeps the two counts equal.
      int []  columns = mRowsetValue.getColumns ();
      int additionalDataItems = 0;
      for (int i = 0; i < columns.length; i++ ){
         ContextBase column = mCurrentRowColumns[columns[i]];
         if (column.contextIsAMember() ) {
            ContextMember member = (ContextMember) column;
            List <Integer> additionalDataItemIndices = member.getAdditionalDataItemIndices ();
            if (additionalDataItemIndices != null ) {
               for (int adi : additionalDataItemIndices) {
                  if (adi != -1 ) {
                     additionalDataItems++;
                  }
               }
            }
            Collection <ContextValue> gbms = member.getGroupBodyMeasures();
            if (gbms != null ) {
               additionalDataItems +=  gbms.size ();
            }
                              
         }
      }
      mDataItemInfo = new V5DataItemInfo [ columns.length  + additionalDataItems];
      // Extra items are placed starting at columns.length, after all the per-column entries, each
      // member's after those of the members before it.
      int infoIndex = columns.length;
      for (int i = 0; i < columns.length; i++ ){
         ContextBase column = mCurrentRowColumns[columns[i]];
         // A column index of -1 resolves to the reference data item through getRefDataItem.
         int dataItemIndex = column.getDataItemIndex ();
         RSAPIDataItem dataItem = getRefDataItem (dataItemIndex);
         IDataType dataType = dataItem.getDataType ();
         List <V5PropertyInfo> propertyInfo = new ArrayList <V5PropertyInfo> ();
         boolean isMeasureItem = dataItem.isMeasure ();
         // Member columns are reported with MemberType, whatever the data item's own type.
         // Fact-usage items get only caption and unique name; all other usages also get business
         // key, description and parent unique name. These are the same names that
         // getPropertyValue(String, String) handles.
         if (column.contextIsAMember()) {
            dataType  =  MemberType.MEMBERTYPE;
            propertyInfo.add (new V5PropertyInfo("_memberCaption", true, new DataTypeWrapper (StringType.DEFAULTSTRINGTYPE)));
            propertyInfo.add (new V5PropertyInfo("_memberUniqueName", true,
                  new DataTypeWrapper(StringType.DEFAULTSTRINGTYPE)));
            if (dataItem.getUsage () != RSAPIUsage.FACT ) {
               propertyInfo.add (new V5PropertyInfo("_businessKey", true,
                     new DataTypeWrapper(BusinessKeyType.DEFAULTBUSINESSKEYTYPE)));
               propertyInfo.add (new V5PropertyInfo("_memberDescription", true,
                     new DataTypeWrapper(StringType.DEFAULTSTRINGTYPE)));
               propertyInfo.add (new V5PropertyInfo("_parentUniqueName", true,
                     new DataTypeWrapper(StringType.DEFAULTSTRINGTYPE)));
            }
         } else if (column.contextIsAValue() ) {
       
            // A value column keeps its own data type, and gains caption and unique name only when
            // it carries a member.
            dataType = ((ContextValue) column).getDataType ();
            if (column.getContextMember () != null ) {
               propertyInfo.add (new V5PropertyInfo("_memberCaption", true, new DataTypeWrapper (StringType.DEFAULTSTRINGTYPE)));
               propertyInfo.add (new V5PropertyInfo("_memberUniqueName", true, new DataTypeWrapper (StringType.DEFAULTSTRINGTYPE)));
               
            }
         }
         
         // Custom properties are rowset columns whose base data item is this very object
         // (reference comparison) and that are neither the item's value column nor canonical
         // properties. They are added with the false flag and named after the column.
         for (RSAPIColumn rowsetColumn : mRowset.getColumns ()) {
            if (rowsetColumn.getBaseRefDataItem () == dataItem && 
                  !rowsetColumn.getColumnRepresentsDataItemValue () &&
                  !rowsetColumn.getIsCanonicalProperty ()) {
               
               
               propertyInfo.add (new V5PropertyInfo(rowsetColumn.getName() , false, new DataTypeWrapper(
                     rowsetColumn.getDatatype ())));
               
            }
         }
         // Entry i always describes the i-th position listed by the rowset value.
         mDataItemInfo[i] = new V5DataItemInfo (dataItem.getName (), propertyInfo.toArray (new V5PropertyInfo [propertyInfo.size ()])
               , new DataTypeWrapper(dataType), isMeasureItem);
         // Second pass: a member's extras are appended at infoIndex in the same order they were
         // counted.
         if (column.contextIsAMember () ) {
            ContextMember member = (ContextMember) column;
            List <Integer> additionDataItemIndices = member.getAdditionalDataItemIndices ();
            if (additionDataItemIndices != null ) {
               for (int adi = 0; adi < additionDataItemIndices.size(); adi++ ) {
                  dataItemIndex = additionDataItemIndices.get(adi);
                  if (dataItemIndex != -1 ) {
                     // getDataItem is called directly, because -1 entries were filtered out above;
                     // additional data items get an empty property list.
                     dataItem =  mRowset.getDataItem (dataItemIndex);
                     isMeasureItem = dataItem.isMeasure ( );
                     dataType = dataItem.getDataType ();
                     propertyInfo = new ArrayList <V5PropertyInfo> ();
                     mDataItemInfo[infoIndex] = new V5DataItemInfo (dataItem.getName (), 
                           propertyInfo.toArray (new V5PropertyInfo [propertyInfo.size ()])
                           , new DataTypeWrapper(dataType), isMeasureItem);
                     infoIndex++;
                  }
               }
            }
            // Group body measures are always flagged as measures and always get caption and
            // unique-name properties.
            Collection <ContextValue> gbms = member.getGroupBodyMeasures();
            if (gbms != null ) {
               for (ContextValue value : gbms) {
                  dataItemIndex = value.getDataItemIndex ();
                  dataItem =  mRowset.getDataItem (dataItemIndex);
                  dataType = dataItem.getDataType ();
                  propertyInfo = new ArrayList <V5PropertyInfo> ();
                  propertyInfo.add (new V5PropertyInfo("_memberCaption", true, new DataTypeWrapper (StringType.DEFAULTSTRINGTYPE)));
                  propertyInfo.add (new V5PropertyInfo("_memberUniqueName", true,
                        new DataTypeWrapper(StringType.DEFAULTSTRINGTYPE)));
                  mDataItemInfo[infoIndex] = new V5DataItemInfo (dataItem.getName (), 
                        propertyInfo.toArray (new V5PropertyInfo [propertyInfo.size ()])
                        , new DataTypeWrapper(dataType), true);
                  infoIndex++;
               }
            }
         }
      }
                     
   }

   @Override
   public IRowIterator getChildRowIterator() {
     
      // The child iterator is built from the same edge one level deeper; this row itself is not
      // passed to it.
      return ((IRowIterator) new V5RowIterator (mEdge, mDepth + 1));
    
   }

   /**
    * Returns null when the name is unknown or no column matches. Otherwise it returns, in order of
    * precedence, a property column value, a group body measure value, or the column's value.
    */
   @Override
   public V5ValueWrapper getValue(String dataItemName) {
   
      int dataItemIndex = getDataItemIndex (dataItemName);
      if (dataItemIndex == NOT_FOUND) {
         return (null);
      }
      RSAPIDataItem dataItem = getRefDataItem (dataItemIndex);
      ContextBase column;
      // A member-property data item that has a matching property column is read as a property; if
      // there is no such column it falls through to the checks below.
      if (dataItem.isMemberProperty ()) {
         RSAPIColumn rowsetColumn = getDataItemPropertyColumn (dataItemName);
         if (rowsetColumn != null) {
             return getPropertyValue (rowsetColumn);
         }
      }
      // Measures are searched by name before plain columns, so a name that matches a group body
      // measure never reaches getDataItemColumn.
      ContextValue gbmValue = getDataItemGroupBodyMeasureValue (dataItemName);
      if (gbmValue != null) {
         return new V5ValueWrapper ((Value) gbmValue.getValue ());
         
      }
         
      column = getDataItemColumn(dataItemIndex);
      
      if (column == null) {
         return null;
      }
      // A member column yields its caption value, not its unique name.
      if (column.contextIsAMember()) {
         ContextMember contextMember = (ContextMember)column;
         return (new V5ValueWrapper (contextMember.getCaptionValue ()));
      } else {
         ContextValue contextValue = (ContextValue)column;
         return (new V5ValueWrapper ((Value) contextValue.getValue()));
      }
   }
   
   /**
    * Linear scan that returns the first column of this same rowset (reference comparison) with the
    * given index. Columns of other rowsets on the edge row are skipped, and the result is null
    * when nothing matches.
    */
   private ContextBase getDataItemColumn(int dataItemIndex) {
      ContextBase column;
      column = null;
      for (ContextBase thisColumn : mCurrentRowColumns) {
         if (thisColumn.getRowset() == mRowset && thisColumn.getDataItemIndex() == dataItemIndex) {
            column = thisColumn;
            break;
         }
      }
      return column;
   }

   /**
    * Writes only queue edge updates; the row's column objects are not changed here. There is no
    * return after the measure update, so the plain column with the same index is still checked
    * afterwards.
    */
   @Override
   public void setValue(String dataItemName, Object theValue) {
      
      int dataItemIndex = getDataItemIndex (dataItemName);
      if (dataItemIndex == NOT_FOUND) {
         return;
      }
      RSAPIDataItem dataItem = getRefDataItem (dataItemIndex);
      ContextBase column;
      if (dataItem.isMemberProperty ()) {
         RSAPIColumn rowsetColumn = getDataItemPropertyColumn (dataItemName);
         if (rowsetColumn != null) {
             // The update is keyed by the reference data item's name, not by dataItemName, because
             // setCustomPropertyValue resolves its index from that name.
             setCustomPropertyValue (mRowset.getRefDataItem ().getName (), rowsetColumn, theValue);
             return;
         }
      }
      ContextValue contextValue = getDataItemGroupBodyMeasureValue (dataItemName);
      if (contextValue != null && contextValue.getRowset () != null ) {
         // The new value is created from the measure's own data type and then set from the
         // caller's object.
         Value newValue = (Value) contextValue.getDataType ().createValue ();
         newValue.set(theValue);
         XEdgeUpdateSpec updateSpec =
            new XEdgeUpdateSpec(mEdge.getOrdinal(), getRowNumber (), 
                  contextValue.getRowset ().getRowsetId (),
                  contextValue.getDataItemIndex (), newValue);
         mEdge.getResultSetWrapper().addEdgeUpdate(updateSpec);
      } 
      column = getDataItemColumn(dataItemIndex);
      if (column == null ) {
         return;
      }
      
      // Only member columns that have a rowset get an update here, written as a StringValue; value
      // columns get no update on this path.
      if (column.contextIsAMember() && column.getRowset ()!= null) {
         StringValue stringValue = DataValueFactory.createStringValue();
         stringValue.set(theValue);
         XEdgeUpdateSpec updateSpec =
            new XEdgeUpdateSpec(mEdge.getOrdinal(), getRowNumber (), 
                  column.getRowset ().getRowsetId (),
                  dataItemIndex, stringValue);
         mEdge.getResultSetWrapper().addEdgeUpdate(updateSpec);
      } 
   }

   @Override
   public void setValueState(String dataItemName, ValueStateEnum theValueState) {
      
      int dataItemIndex = getDataItemIndex (dataItemName);
      if (dataItemIndex == NOT_FOUND ) {
         return;
      }
      RSAPIDataItem dataItem = getRefDataItem (dataItemIndex);
      ContextBase column;
      if (dataItem.isMemberProperty ()) {
         RSAPIColumn rowsetColumn = getDataItemPropertyColumn (dataItemName);
         if (rowsetColumn != null ) {
            setCustomPropertyValueState (mRowset.getRefDataItem ().getName ()
                  ,rowsetColumn, theValueState);
            return;
         }
      }
      ContextValue contextValue = getDataItemGroupBodyMeasureValue (dataItemName);
      if (contextValue != null && contextValue.getRowset () != null) {
         
         XEdgeUpdateSpec updateSpec =
            new XEdgeUpdateSpec(mEdge.getOrdinal(), getRowNumber (),
                  contextValue.getRowset ().getRowsetId (), 
                  contextValue.getDataItemIndex (), 
                  (getValueState (theValueState)));
         mEdge.getResultSetWrapper().addEdgeUpdate(updateSpec);
      }
      column = getDataItemColumn(dataItemIndex);
      if (column == null) {
         return;
      }  
      // && binds tighter than ||, so this accepts any member column, or a value column that has a
      // rowset.
      if (column.contextIsAMember() || column.contextIsAValue() && column.getRowset ()!= null) {
         XEdgeUpdateSpec updateSpec =
            new XEdgeUpdateSpec(mEdge.getOrdinal(), getRowNumber (), 
                  column.getRowset ().getRowsetId (), dataItemIndex, (getValueState (theValueState)));
         mEdge.getResultSetWrapper().addEdgeUpdate(updateSpec);
      }
   }

   /**
    * An index of -1 denotes the rowset's reference data item; any other index is passed to
    * getDataItem.
    */
   private RSAPIDataItem getRefDataItem(int dataItemIndex) {
      RSAPIDataItem dataItem = null;
      // an index of -1 denotes the rowset's reference data item
      if (dataItemIndex == -1) {
         dataItem = mRowset.getRefDataItem ();
      } else {
         dataItem = mRowset.getDataItem (dataItemIndex);
      }
      return (dataItem);
   }

   /**
    * Maps the SDK state one-to-one onto the engine state. Any other constant throws
    * IllegalArgumentException, and a null argument throws NullPointerException from the switch.
    */
   private static ValueState getValueState(ValueStateEnum valueStateEnum) {
      
      switch (valueStateEnum) {
      case OK:
         return ValueState.OK;
      case NULL:
         return ValueState.NULL;
      case ERROR:
         return ValueState.ERROR;
      case SECURITY_VIOLATION:
         return ValueState.SECURITY_VIOLATION;
      default:
         throw new IllegalArgumentException();
      }
   }
   
   /**
    * Finds the member either directly from a member column or from a value column's attached
    * member. The five underscore names are built from member accessors, and any other name is
    * looked up with getProperty. Returns null for null arguments, an unknown name, a missing
    * column, no member, or an absent property.
    */
   @Override
   public V5ValueWrapper getPropertyValue(String dataItemName,
         String propertyName) {
      
      if (dataItemName == null || propertyName == null) {
         return null;
      }
      int index = getDataItemIndex (dataItemName);
      if (index == NOT_FOUND) {
         return null;
      }
      
      ContextBase column = getDataItemColumn(index);
      if (column == null) {
         return null;
      }
      
      ContextMember contextMember = null;
      if (column.contextIsAMember())
      {
         contextMember = (ContextMember) column;
      } else if (column.contextIsAValue()) {
         contextMember = ((ContextValue) column).getContextMember();
      }
      if (contextMember != null)
      {
         Value propertyValue = null;
         if (propertyName.equals("_memberCaption"))
         {
            propertyValue = contextMember.getCaptionValue();
         } else if (propertyName.equals("_memberUniqueName")) {
            // Unique name, description and parent name are each wrapped in a fresh StringValue, so
            // these three never return null once a member is found.
            StringValue uniqueName = DataValueFactory.createStringValue();
            uniqueName.set(contextMember.getV5UniqueName());
            propertyValue = uniqueName;
         } else if (propertyName.equals("_businessKey")) {
            propertyValue = contextMember.getBusinessKeyValue();
         } else if (propertyName.equals("_memberDescription")) {
            StringValue description = DataValueFactory.createStringValue();
            description.set(contextMember.getDescription());
            propertyValue = description;
         } else if (propertyName.equals("_parentUniqueName")) {
            StringValue parentName = DataValueFactory.createStringValue();
            parentName.set(contextMember.getParentObjectUniqueName());
            propertyValue = parentName;
         } else {
            // Names that are not built in are looked up on the member and cast to Value; a null
            // result is returned as null below.
            propertyValue = (Value) contextMember.getProperty(propertyName);
         }
         if (propertyValue == null) {
            return null;
         }
         return (new V5ValueWrapper (propertyValue));
      }  else {
         return null;
      }
   }
   
   /**
    * Converts a rowset column into a property name and reads it on the rowset's reference data
    * item. For intrinsic columns the name comes from the base data item's data type through
    * RoleTypeEnum.dataTypeToV5; otherwise the column's property name is used.
    */
   public V5ValueWrapper getPropertyValue(RSAPIColumn rowsetColumn) {

       RSAPIDataItem rowsetDataItem = rowsetColumn.getBaseRefDataItem ();

       String propertyName = null;

       if (rowsetColumn.getIsIntrinsicProperty()) {
          propertyName = RoleTypeEnum.dataTypeToV5 (rowsetDataItem.getDataType());
       } else {
          propertyName = rowsetColumn.getPropertyName();
       }
       String dataItemName = null;
       if (mRowset != null && mRowset.getRefDataItem() != null) {
          dataItemName = mRowset.getRefDataItem().getName();
       }
       return getPropertyValue (dataItemName, propertyName);
    }

   

   /**
    * Queues an update whose value type depends on the property name: the four string built-ins get
    * a StringValue, _businessKey gets the business-key type, and any other name searches the
    * custom columns. Nothing is queued if the name is unknown, no column matches, or the column
    * has no rowset.
    */
   @Override
   public void setPropertyValue(String dataItemName, String propertyName,
         Object thePropertyValue) {
  
      int index = getDataItemIndex (dataItemName);
      if (index == NOT_FOUND) {
         return;
      }
      
      ContextBase column = getDataItemColumn(index);
      if (column == null || column.getRowset () == null ) {
         return;
      }
      int rowsetId = column.getRowset ().getRowsetId ();
      if (column.contextIsAMember() || column.contextIsAValue()) {
         if (propertyName.equals("_memberCaption") || 
             propertyName.equals("_memberDescription") ||
             propertyName.equals("_memberUniqueName") ||
             propertyName.equals("_parentUniqueName")) {
            
            StringValue stringValue = DataValueFactory.createStringValue();
            stringValue.set(thePropertyValue);
            addEdgeUpdate(rowsetId, 
                  index, propertyName,
                  stringValue);
         } else if (propertyName.equals ("_businessKey")) {
            Value newValue = (Value) BusinessKeyType.DEFAULTBUSINESSKEYTYPE.createValue();
            newValue.set (thePropertyValue);
            addEdgeUpdate(rowsetId, 
                  index, propertyName,
                  newValue);
         } else {
            // Only the first custom column whose base data item and column name both match gets an
            // update; without a match nothing is queued.
            for (RSAPIColumn rowsetColumn : mRowset.getColumns ()) {
               if (!rowsetColumn.getColumnRepresentsDataItemValue () &&
                     !rowsetColumn.getIsCanonicalProperty ()) {
                  if (rowsetColumn.getBaseRefDataItem ().getName ().equals(dataItemName)
                        && rowsetColumn.getName ().equals (propertyName)) {
                     Value newValue = (Value) rowsetColumn.getDatatype ().createValue ();
                     newValue.set (thePropertyValue);
                     addEdgeUpdate(rowsetId, 
                           index, propertyName,
                           newValue);
                     break;
                  } 
               }
            }
         }
      }
   }
   

   /**
    * Writes a member-property column: the value is typed by the column's datatype. The property
    * name is derived as in getPropertyValue(RSAPIColumn), except that an intrinsic name comes from
    * the column's datatype rather than the base data item's type.
    */
   private void setCustomPropertyValue(
         String dataItemName,
         RSAPIColumn rowsetColumn,
         Object thePropertyValue) {
      
      int index = getDataItemIndex (dataItemName);
      if (index == NOT_FOUND) {
         return;
      }
      
      ContextBase column = getDataItemColumn(index);
      if (column == null || column.getRowset () == null ) {
         return;
      }
      int rowsetId = column.getRowset ().getRowsetId ();
      Value newValue = (Value) rowsetColumn.getDatatype ().createValue ();
      newValue.set (thePropertyValue);
      String propertyName = null;
      if (rowsetColumn.getIsIntrinsicProperty()) {
             propertyName = RoleTypeEnum.dataTypeToV5 (rowsetColumn.getDatatype ());
      } else {
             propertyName = rowsetColumn.getPropertyName();
      }
      addEdgeUpdate(rowsetId, 
                  index, propertyName,
                  newValue);
   }
   
   /**
    * The property name for the state update comes from the base data item's getPropertyName, not
    * from the column.
    */
   private void setCustomPropertyValueState(
           String dataItemName,
           RSAPIColumn rowsetColumn,
           ValueStateEnum theValueState) {
        
        int index = getDataItemIndex (dataItemName);
        if (index == NOT_FOUND) {
           return;
        }
        
        ContextBase column = getDataItemColumn(index);
        if (column == null || column.getRowset() == null) {
           return;
        }
       
        XEdgeUpdateSpec updateSpec =
              new XEdgeUpdateSpec(mEdge.getOrdinal(), getRowNumber (),
                    column.getRowset ().getRowsetId (), 
                    index, rowsetColumn.getBaseRefDataItem ().getPropertyName(), 
                    (getValueState (theValueState)));
           mEdge.getResultSetWrapper().addEdgeUpdate(updateSpec);
           
     }

   /**
    * Shared helper that keys a property update by edge ordinal, this row's number, rowset, data
    * item index and property name.
    */
   private void addEdgeUpdate(int rowsetId, int index, String propertyName,
         Value newValue) {
      
      XEdgeUpdateSpec updateSpec =
         new XEdgeUpdateSpec(mEdge.getOrdinal(), getRowNumber (), 
              rowsetId, index, propertyName, newValue);
      mEdge.getResultSetWrapper().addEdgeUpdate(updateSpec);
   }

   /**
    * The reference data item's name resolves to -1; any other name uses the rowset's ordinal
    * lookup, whose -1 (not found) becomes NOT_FOUND. For example, if the reference item is named
    * "Product", then "Product" gives -1 and an unknown name gives -99.
    */
   int  getDataItemIndex (String dataItemName) {
      
      int dataItemIndex = NOT_FOUND;
      boolean isRefDataItem = mRowset.getRefDataItem() != null
            && mRowset.getRefDataItem ().getName().equals(dataItemName);
      if (isRefDataItem) {
         dataItemIndex = -1;
      } else {
         dataItemIndex = mRowset.getDataItemOrdinalByName(dataItemName);
         if (dataItemIndex == -1 ) {
            dataItemIndex = NOT_FOUND;
         } 
         
       }
      return dataItemIndex;
   }
   
   /**
    * Returns the first rowset column whose base data item has this name and that is a custom
    * member property or an intrinsic property, or null if there is none.
    */
   private RSAPIColumn getDataItemPropertyColumn(String dataItemName) {
 
          for (RSAPIColumn column  : mRowset.getColumns ()) {
              RSAPIDataItem dataItem = column.getBaseRefDataItem();
              if (dataItem.getName ().equals (dataItemName)) {
                  if (column.getIsCustomMemberProperty ()||
                     (column.getIsIntrinsicProperty ())) {
                      return (column);
                  }
              }
          }
          return null;
      
   }
   
   /**
    * Scans this rowset's member columns in order and returns the first group body measure whose
    * data item has the given name, or null if none does.
    */
   private ContextValue getDataItemGroupBodyMeasureValue(String dataItemName) {
      
      ContextBase column;
      int []  columns = mRowsetValue.getColumns ();
      for (int i = 0; i < columns.length; i++ ){
         column = mCurrentRowColumns[columns [i]];
         if (column.contextIsAMember()) {
            ContextMember member = (ContextMember) column;
            Collection <ContextValue> gbms = member.getGroupBodyMeasures();
            if (gbms != null ) {
                  for (ContextValue value :  gbms) {
                     int dataItemIndex =  value.getDataItemIndex ();
                     RSAPIDataItem gbmDataItem = mRowset.getDataItem (dataItemIndex);
                     if (gbmDataItem.getName ().equals (dataItemName)) {
                        return (value);
                     }
                  }
            }
                               
         }
      }
      return (null);
   }

   /**
    * Position is into the whole edge row, not this rowset's columns; an index outside the row
    * throws ArrayIndexOutOfBoundsException.
    */
   ContextBase getColumn(int index) {
   
      return (mCurrentRowColumns[index]);
   }



   /**
    * Queues a state update for a named property of a column found by data item index. The column
    * condition matches the one in setValueState.
    */
   @Override
   public void setPropertyValueState(String dataItemName,
         String propertyName, ValueStateEnum theValueState) {
     
      int index = getDataItemIndex (dataItemName);
      if (index == NOT_FOUND) {
         return;
      }
      
      ContextBase column = getDataItemColumn(index);
      if (column == null) {
         return;
      }
      
      if (column.contextIsAMember() || column.contextIsAValue() && column.getRowset () != null) {
         XEdgeUpdateSpec updateSpec =
            new XEdgeUpdateSpec(mEdge.getOrdinal(), getRowNumber (), 
                  column.getRowset ().getRowsetId (), index, propertyName, 
                  (getValueState (theValueState)));
         mEdge.getResultSetWrapper().addEdgeUpdate(updateSpec);
      }
      
   }

   @Override
   public int getEdgeOrdinal() {
   
      return (mEdge.getOrdinal ());
   }


   /**
    * Suppression is handed to the edge, which receives this wrapper.
    */
   @Override
   public void suppress() {
      mEdge.suppressRow (this);
   }


   /**
    * Does nothing unless tracing has started. It traces the rowset first, then writes a Row
    * element with one DataItem element per info entry and one PropertyValue element per property
    * inside it. Missing values leave an element with only its name.
    */
   @Override
   public void trace() {
      
      if (!mEdge.getResultSetWrapper().hasTracingStarted()) {
         return;
      }
      
      XQETrace trace = mEdge.getResultSetWrapper ().getTrace ();
      // This call builds the data item info if it does not exist yet, so tracing can trigger
      // initializeDataItemInfo.
      IRowsetInfo rowsetInfo = this.getRowsetInfo();
      Integer rowsetId = rowsetInfo.getRowsetId ();
      mEdge.traceRowset (rowsetInfo);
      trace.beginElement("Row");
      trace.attribute("rowsetId", rowsetId);
      trace.attribute("ordinal", this.getOrdinal ());
      for (IDataItemInfo dataItemInfo : rowsetInfo.getDataItemInfo ()) {
         String dataItemName = dataItemInfo.getName ();
         trace.beginElement ("DataItem");
         trace.attribute ("name", dataItemName);
         V5ValueWrapper value = getValue (dataItemName);
         if (value != null) {
            value.trace (trace);
         }
         for (IPropertyInfo propertyInfo : dataItemInfo.getPropertyInfo ()) {
            String propertyName = propertyInfo.getName ();
            trace.beginElement ("PropertyValue");
            trace.attribute ("name", propertyName);
            V5ValueWrapper propValue = getPropertyValue (dataItemName, propertyName);
            if (propValue != null) {
               propValue.trace (trace);
            }
            trace.endElement ();
         }
         trace.endElement ();
      }
      trace.endElement ();
   }

   int getDepth() {
      
      return (mDepth);
   }

   
   /**
    * Used as the row key of every update spec this wrapper queues.
    */
   long getRowNumber() {
      
      return mRowNumber;
   }


   
}
