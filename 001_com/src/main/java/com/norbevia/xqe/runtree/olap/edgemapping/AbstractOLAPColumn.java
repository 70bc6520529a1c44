/*
 * Represents one column of an OLAP edge-mapping tree. The column decides whether the member at its
 * tuple position belongs to it, and it records the rowset and data item that the member maps to.
 * Its configuration comes from capture, which reads an XML element: the rowset, data item index,
 * hierarchy, kind flags and an EdgeMappingRules object that does the member matching. map runs
 * once for each incoming tuple: a calculation check, a no-member check, accept and the ragged
 * ancestor check, in that order. On success it moves the current member into the previous member,
 * and it may mark the column done or ask the enclosing cycle to reset. createContextMember wraps
 * the current member in a ContextMember that carries rowset, data item and calculation/summary
 * flags. reset and partialReset clear the per-tuple state; copy and exactCopy duplicate only the
 * configuration.
 */
package com.norbevia.xqe.runtree.olap.edgemapping;

import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.md.Tuple;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionFactory;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.GenerateContext;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.RelocateNestedLevelCalculation;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.RenameMUN;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.RenameV5;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.CalcMemberReferencePrefixes;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Subclasses share the matching, member tracking and context-member building here. Code that sees
 * isContext() return true casts the column to OLAPContextColumn.
 */
public abstract class AbstractOLAPColumn extends
   AbstractOLAPEdgeElement
{
   
   // Fields
   
   private RSAPIEdgeRowset             rowset               = null;
   /**
    * A value of -1 means there is no index. getDataItem then falls back to the rowset's reference
    * data item, and dumps and checksums leave the index out.
    */
   private int                         dataItemIndex        = -1;
   /**
    * setRowset derives this from the resolved data item. It can also be set directly, as copy
    * does.
    */
   private String                      dataItemName         = null;
   private IHierarchy                  hierarchy            = null;
   /**
    * All the boolean flags from here to isUnbalancedCompensation come from same-named XML
    * attributes in capture. copy and exactCopy carry them over, and they reach the trace and the
    * checksum only when true.
    */
   private boolean                     isHierarchyNormalization = false;
   private boolean                     isQueryCalculation   = false;
   private boolean                     isCalculationCM      = false;
   private boolean                     isV5CalculatedMember = false;
   private boolean                     isReportSummary      = false;
   private boolean                     isContextMember      = false;
   private boolean                     isRaggedCompensation = false;
   private boolean                     isUnbalancedCompensation = false;
   /**
    * Created by the constructor, with this column as owner. It holds the tuple position and the
    * rule type, and it performs the actual member matching in accept.
    */
   private EdgeMappingRules            rules                = null;
   /**
    * Holds the member accepted by the last successful map. createContextMember can replace it with
    * a ContextMember wrapping it, so readers must be ready for either form.
    */
   private IMember                     stCurrentMember      = null;
   /**
    * Holds the current member as it was before the latest successful map. hasMemberChanged
    * compares it with the current member.
    */
   private IMember                     stPreviousMember     = null;
   /**
    * Set by flagRenderedColumns. reset clears it, but partialReset does not.
    */
   private boolean                     stRendered           = false;
   /**
    * Holds the MDX set this column projects. copy and exactCopy share one group object between the
    * original and the copy and point the group's back-reference at the copy.
    */
   private AbstractMDXSet              cogMDXGroup          = null;
   /**
    * A value of -1 means no group id has been assigned.
    */
   private int                         cogMDXGroupId        = -1;
   private boolean                     couldResolveToEmptySet = false;
  
   /**
    * Maps a rowset id to the data item indices that project the same set in that rowset. Being
    * sorted, it makes handleDataitemIndixesProjectingSameSet chain the copies in ascending rowset
    * id order.
    */
   private SortedMap<Integer,List<Integer>> dataitemIndixesProjectingSameSet = null;
   
   public AbstractOLAPColumn()
   {
      // Every column starts with a non-null rules object. Only setRules can later make it null,
      // which is why the addRule methods create it again when needed.
      rules = new EdgeMappingRules();
      rules.setOwner(this);
   }

   /**
    * Returns the column to its pre-iteration state: current and previous member cleared, rendered
    * flag cleared, rule state and member list index reset, and the GENERATE_CONTEXT action reset
    * when that action is present.
    */
   @Override
   public void reset()
   {
      super.reset();
      setCurrentMember(null);
      setPreviousMember(null);
      setRendered(false);
      rules.reset();
      rules.resetNextMemberListIndex();
      GenerateContext generateContext = (GenerateContext)getActionOfTypeForMUN(ActionTypeEnum.GENERATE_CONTEXT_TYPE, null);
      if(generateContext!=null){
         generateContext.reset();
      }
   }
   
   /**
    * Does the same as reset except that the rendered flag is kept. A column that was rendered
    * earlier therefore stays marked after a partial reset.
    */
   @Override
   public void partialReset(){
      super.partialReset();
      setCurrentMember(null);
      setPreviousMember(null);
      rules.reset();
      rules.resetNextMemberListIndex();
      GenerateContext generateContext = (GenerateContext)getActionOfTypeForMUN(ActionTypeEnum.GENERATE_CONTEXT_TYPE, null);
      if(generateContext!=null){
         generateContext.reset();
      }
   }
   
   @Override
   public boolean isColumn()
   {
      return true;
   }
   
   public RSAPIEdgeRowset getRowset()
   {
      return rowset;
   }
   
   /**
    * setDataItemName reads getDataItem, which depends on dataItemIndex, so the index must be set
    * before the rowset for the derived name to match it. capture, copy and exactCopy all follow
    * that order.
    */
   public void setRowset( RSAPIEdgeRowset aRowset )
   {
      rowset = aRowset;
      setDataItemName();
   }
   
   /**
    * rowset must already be set, or this call fails with a NullPointerException.
    */
   public void setDataItemIndex( RSAPIDataItem dataItem )
   {
      dataItemIndex = rowset.getDataItemOrdinal( dataItem );
   }
   
   public int getDataItemIndex()
   {
      return dataItemIndex;
   }
   
   public void setDataItemIndex( int aDataItemIndex )
   {
      dataItemIndex = aDataItemIndex;
   }
   
   /**
    * When no data item resolves, the previously stored name is left unchanged rather than cleared.
    */
   private void setDataItemName()
   {
      if ( getDataItem() != null )
      {
         dataItemName = getDataItem().getName();
      }
   }

   public void setDataItemName( String aDataItemName )
   {
      dataItemName = aDataItemName;
   }
   
   public String getDataItemName()
   {
      return dataItemName;
   }
   
   /**
    * Index -1 returns the rowset's reference data item, and index 3 returns data item 3 of the
    * rowset. The result is null when there is no rowset or when the chosen lookup yields null; an
    * index of -1 does not fall back to an indexed item.
    */
   public RSAPIDataItem getDataItem()
   {
      RSAPIDataItem dataItem = null;
      if ( rowset != null )
      {
         boolean noDataItemIndex = ( dataItemIndex == -1 );
         if ( noDataItemIndex && rowset.getRefDataItem() != null )
         {
            return rowset.getRefDataItem();
         }
         if ( !noDataItemIndex && rowset.getDataItem( dataItemIndex ) != null )
         {
            return rowset.getDataItem( dataItemIndex );
         }
      }
      return dataItem;
   }
   
   public void setHierarchy( IHierarchy aHierarchy )
   {
      hierarchy = aHierarchy;
   }
   
   public IHierarchy getHierarchy()
   {
      return hierarchy;
   }
   
   /**
    * A hierarchy in the measures dimension is never reported as ragged here, whatever the
    * hierarchy itself says. isUnbalanced applies the same rule.
    */
   public boolean isRagged()
   {
      if ( hierarchy != null )
      {
         return !hierarchy.getDimension().isMeasuresDimension() && hierarchy.isRagged();
      }
      return false;
   }
   
   public boolean isUnbalanced()
   {
      if ( hierarchy != null )
      {
         return !hierarchy.getDimension().isMeasuresDimension() && hierarchy.isUnbalanced();
      }
      return false;
   }
   
   /**
    * Every attribute is optional, and a missing one leaves its field as it was. A flag becomes
    * true only when the value is exactly the lowercase string "true". A non-numeric dataItemIndex
    * makes Integer.parseInt throw NumberFormatException. dataItemIndex is read before rowsetId so
    * that setRowset derives the data item name from the captured index.
    */
   @Override
   public void capture( PlanningEnvironment env, Element inputEdgeElement, int edgeOrdinal )
   {   
      super.capture(env, inputEdgeElement, edgeOrdinal);
      Attribute attribute = inputEdgeElement.attribute( "dataItemIndex" );
      if ( attribute != null )
      {
         setDataItemIndex( Integer.parseInt( attribute.getValue() ) );   
      }  
  
      attribute = inputEdgeElement.attribute( "rowsetId" );
      if ( attribute != null )
      {
         RSAPIEdgeRowset aRowset = EdgeMappingUtils.getRowset( attribute
            .getStringValue(), edgeOrdinal );
         setRowset( aRowset );
      }
      
      attribute = inputEdgeElement.attribute( "isHierarchyNormalization" );
      if ( attribute != null )
      {
         setHierarchyNormalization( attribute.getStringValue().equals(Boolean.TRUE.toString()) );   
      }
      
      attribute = inputEdgeElement.attribute( "isQueryCalculation" );
      if ( attribute != null )
      {
         setQueryCalculation( attribute.getStringValue().equals(Boolean.TRUE.toString()) );   
      }
      
      attribute = inputEdgeElement.attribute( "isCalculationCM" );
      if ( attribute != null )
      {
         setCalculationCM( attribute.getStringValue().equals(Boolean.TRUE.toString()) );   
      }
      
      attribute = inputEdgeElement.attribute( "isV5CalculatedMember" );
      if ( attribute != null )
      {
         setV5CalculatedMember( attribute.getStringValue().equals(Boolean.TRUE.toString()) );   
      } 
      
      attribute = inputEdgeElement.attribute( "isReportSummary" );
      if ( attribute != null )
      {
         setReportSummary( attribute.getStringValue().equals(Boolean.TRUE.toString()) );   
      } 
      
      attribute = inputEdgeElement.attribute( "isContextMember" );
      if ( attribute != null )
      {
         setContextMember( attribute.getStringValue().equals(Boolean.TRUE.toString()) );   
      }  
      
      attribute = inputEdgeElement.attribute( "isRaggedCompensation" );
      if ( attribute != null )
      {
         setRaggedCompensation( attribute.getStringValue().equals(Boolean.TRUE.toString()) );   
      } 
      
      attribute = inputEdgeElement.attribute( "isUnbalancedCompensation" );
      if ( attribute != null )
      {
         setUnbalancedCompensation( attribute.getStringValue().equals(Boolean.TRUE.toString()) );   
      }
      
      attribute = inputEdgeElement.attribute( "couldResolveToEmptySet" );
      if ( attribute != null )
      {
         setCouldResolveToEmptySet( attribute.getStringValue().equals(Boolean.TRUE.toString()) );   
      }
      
    
      // The hierarchy is always overwritten, even when the element carries no hierarchy
      // information for EdgeMappingUtils to find.
      IHierarchy aHierarchy = EdgeMappingUtils.captureHierarchy(env, inputEdgeElement);
      setHierarchy( aHierarchy );
      
      // Only children named "rules" are used. If there are several, each one is captured into the
      // same rules object in document order.
      List <Element> childList = inputEdgeElement.elements();
      ListIterator<Element> listIterator = childList.listIterator();
      while( listIterator.hasNext() )
      {
         Element anElement = listIterator.next();
         String elementName = anElement.getName();
         if ( elementName.equals( "rules" ) )
         {
            rules.capture( anElement );
         }
      }
   }
   
   /**
    * Writes only values that differ from their defaults, so a freshly built column produces an
    * almost empty trace element.
    */
   @Override
   public void dumpExtraAttibutes(XQETrace trace)
   {
      if(this.getRowset()!=null){
         trace.attribute("rowsetId", rowset.getRowsetId());
         trace.attribute("rowsetName", rowset.getName());
      }
      if(this.getDataItemIndex()!=-1){
         trace.attribute("dataItemIndex", dataItemIndex);
      }
      if(this.getDataitemIndixesProjectingSameSet()!=null && !this.getDataitemIndixesProjectingSameSet().isEmpty()){
         trace.attribute("dataitemIndixesProjectingSameSet", getDataitemIndixesProjectingSameSet().toString());
      }
      if(this.dataItemName!=null){
         trace.attribute("dataItemName", dataItemName);
      }
      if(this.getHierarchy()!=null){
         trace.attribute("hierarchy", hierarchy.getV5UniqueName());
         if(isRagged()){
            trace.attribute("ragged", isRagged());
         }
         if(this.isUnbalanced()){
            trace.attribute("unbalanced", isUnbalanced());
         }
      }
      if(this.isHierarchyNormalization()){
         trace.attribute("isHierarchyNormalization", Boolean.TRUE.toString());
      }
      if(this.isQueryCalculation()){
         trace.attribute("isQueryCalculation", Boolean.TRUE.toString());
      }
      if(this.isCalculationCM()){
         trace.attribute("isCalculationCM", Boolean.TRUE.toString());
      }
      if(this.isV5CalculatedMember()){
         trace.attribute("isV5CalculatedMember", Boolean.TRUE.toString());
      }
      if(this.isReportSummary()){
         trace.attribute("isReportSummary", Boolean.TRUE.toString());
      }
      if(this.isContextMember()){
         trace.attribute("isContextMember", Boolean.TRUE.toString());
      }
      if(this.isRaggedCompensation()){
         trace.attribute("isRaggedCompensation", Boolean.TRUE.toString());
      }
      if(this.isUnbalancedCompensation()){
         trace.attribute("isUnbalancedCompensation", Boolean.TRUE.toString());
      }
      if (getCogMDXGroup() != null){
         trace.attribute("CogMDXGroup", getCogMDXGroup());
      }
      if (getCogMDXGroupId() != -1){
         trace.attribute("CogMDXGroupId", getCogMDXGroupId());
      }
      if (getCurrentMember() != null){
         trace.attribute("currMember", getCurrentMember().getUniqueName());
      }
      if (getPreviousMember() != null){
         trace.attribute("prevMember", getPreviousMember().getUniqueName());
      }
      if(this.wasRendered()){
         trace.attribute("rendered", wasRendered());
      }
      if(this.couldResolveToEmptySet()){
         trace.attribute("couldResolveToEmptySet", couldResolveToEmptySet());
      }
   }

   @Override
   public void dumpExtraElements(XQETrace trace)
   {
      if(rules!=null){
         rules.dump(trace);
      }
   }
   
   /**
    * Resolves a hierarchy name through a metadata connection for the planning environment's model
    * path. A name that binds to a dimension yields that dimension's default hierarchy. Any other
    * result, null included, throws DEC_InvalidHierarchyBinding carrying the name.
    */
   protected static IHierarchy bindHierarchy(
       PlanningEnvironment env, String hierarchyName)
   {
      MetadataConnection mc = 
         MetadataService.getInstance().getConnection("MFW4J", 
               env.getModelPath(),
               env.getExecutionEnvironment(),
               true);
      IMetadata mo = mc.bindMetadataReference(hierarchyName);
      if (mo instanceof IDimension){
         mo = ((IDimension) mo).getDefaultHierarchy();  
      }
      if (mo != null && mo instanceof IHierarchy){
         return (IHierarchy) mo;
      }     
      throw new XQERuntimeException(XQEMessageKeys.DEC_InvalidHierarchyBinding, hierarchyName);
   }
    
   public boolean isFillerTag(){
       return getRules().isFillerTag();
   }

   /**
    * The member is read at the rules' tuple position. Before the rules run, two filler-tag checks
    * for unbalanced parent/child hierarchies can decide the result. modifyState is passed through
    * to the rules so that they can advance their matching state; map always passes true.
    */
   @Override
   public boolean accept( ITuple aTuple, boolean modifyState ){
      boolean doRulesApply = false;
      int tuplePosition = getTuplePosition();
      IMember firstMember = aTuple.getMember( tuplePosition );
      IMember fillerTagMember = null;
      // Unbalanced parent/child case: checking for filler.
      // If this is a context column and the next member is a filler tag member,
      // rule matching is bypassed for it.
      if(isContext() && aTuple.getMembers().length > tuplePosition+1 && CalcMemberReferencePrefixes.isFillerTag(aTuple.getMember(tuplePosition+1))){
         fillerTagMember = aTuple.getMember(1);
      }
      
      // Unbalanced parent/child: if the next column of the first row is a filler tag
      // but the tuple carries no filler, none of the context column rules should match.
      if( fillerTagMember==null && isContext() && !isUnbalanced() 
          && aTuple.getMembers().length > tuplePosition+1 
          && ((OLAPRowCycle)getParentRow()).getRow(0).getNumberOfColumns() > tuplePosition+1 
          && ((OLAPRowCycle)getParentRow()).getRow(0).getColumn(tuplePosition+1).isFillerTag()){ // check for unbalanced member match at next level.
         return doRulesApply; 
      }
     
      // This is the ordinary path. When no filler member was found, the rules' answer is returned
      // unchanged.
      doRulesApply = rules.applies( modifyState, firstMember);
      
      // If the next member is a filler tag, check whether the first row still accepts the tuple without the calculated member rules.
      if(doRulesApply && fillerTagMember!=null){
         doRulesApply = ((OLAPRowCycle)getParentRow()).getRow(0).acceptSkippingCMRules(aTuple);
       }
      else{
         return doRulesApply;
      }
      return doRulesApply;
   }   
   
   /**
    * Returns true when this column takes the tuple's member at its position. On a match it updates
    * current and previous member, the lock state of a context column, the done flag and the
    * enclosing cycle's reset flag. A false result marks a non-context column done. For a context
    * column, a false result also changes lock state 0 to -1.
    */
   @Override
   public boolean map( ITuple aTuple )
   {
      AbstractOLAPRow parentRow = getParentRow(); // cycle, not usual post processed cycle
      boolean doRulesApply = false;
      boolean memberIsAKnownCalcAndIsNotMappedByThis = false;
      IMember targetMember = aTuple.getMember(getTuplePosition());
      boolean isKnownCalculation = false;
      String targetMemberUniqueName = null;
      // This one-element array is an out parameter. isKnownMDXCalculation writes the unique name
      // into it only for calculated members and level-0 members, so for all other members the name
      // stays null.
      String[] munArray = {targetMemberUniqueName};
      isKnownCalculation = isKnownMDXCalculation(targetMember, munArray);
      targetMemberUniqueName = munArray[0];
      // Calculation quick check.
      // For rule types other than 4 and 7, a known calculated member is only
      // accepted if this column lists it among its calculated members;
      // otherwise the tuple is ignored by this column.
      l1:
      {
            // Example: a member-based column sees a calculated member that its rules know. Unless
            // one of its calculation descriptors has that same unique name, the flag stays true
            // and the tuple is rejected without calling accept.
            if ( !(getRulesType() == EdgeMappingRules.CM_TYPE 
                  || getRulesType() == EdgeMappingRules.NLC_REPLACEMENT_TYPE ) 
                  && isKnownCalculation )
         {
               memberIsAKnownCalcAndIsNotMappedByThis = true;
            List<EdgeMappingRules.MemberDescriptor> calcDescriptors = getRules().getCalculatedMemberList();
            if ( calcDescriptors != null && !calcDescriptors.isEmpty() )
            {
               for ( EdgeMappingRules.MemberDescriptor calcDescriptor : calcDescriptors )
               {
                  if ( calcDescriptor.isCalculation()
                          && calcDescriptor.getMUN().equals(targetMemberUniqueName))
                  {
                     memberIsAKnownCalcAndIsNotMappedByThis = false;
                     break l1;
                  }
               }
            }
         }
      }
      if(memberIsAKnownCalcAndIsNotMappedByThis){
         doRulesApply = false;
      }
      else{
         // A member unique name containing .[NOMEMBER] is only accepted
         // by member based rules that include a no-member descriptor.
         if (targetMemberUniqueName == null)
         {
             boolean isCalculatedMember = targetMember.isDataBaseCalculation() || targetMember.isCalculatedMember();
             // do not add unique name for calcs
             if (!isCalculatedMember){
                if (targetMember.getLevel().getIndex() == 0){
                   targetMemberUniqueName = targetMember.getUniqueName();
                }
             }
         }
         // Example: a unique name ending in ".[NOMEMBER]" is rejected by a CM_TYPE column
         // outright. It is also rejected by a member-based column whose descriptor list has no
         // no-member entry. In both cases accept is never reached.
         if (targetMemberUniqueName != null 
              && targetMemberUniqueName.contains(".[NOMEMBER]"))
         {
            // These three rule types are the member-based ones. Only they keep per-member
            // descriptors that can include a no-member entry.
            boolean hasMUNRules = (getRulesType() == EdgeMappingRules.MUN_TYPE
                                   || getRulesType() == EdgeMappingRules.MUN_AND_HUN_TYPE
                                   || getRulesType() == EdgeMappingRules.MUN_AND_LUN_TYPE);
            if ( hasMUNRules )
            {
               List <EdgeMappingRules.MemberDescriptor> memberDescriptors = getRules().getMemberDescriptorList();
               boolean hasNoMember = false;
               for ( EdgeMappingRules.MemberDescriptor memberDescriptor : memberDescriptors )
               {
                  if ( memberDescriptor.isNoMember() )
                  {
                     hasNoMember = true;
                     break;
                  }
               }
               if(!hasNoMember){
                  doRulesApply = false;
               }
               else{
                  doRulesApply = accept( aTuple, true );
               }
            }
            else{
               doRulesApply = false;
            }
         }
         else{
            // This is the normal path. The rules are consulted and allowed to change their state.
            doRulesApply = accept( aTuple, true );   
         }
      }
      // Known calculations skip the ragged ancestor check, because a calculated member cannot be
      // validated against an ancestry.
      if ( doRulesApply && !isKnownCalculation )
      {
         doRulesApply = doRaggedContextApply( aTuple );
      }
      if ( !doRulesApply )
      {
         // A rejected non-context column reports itself done so the enclosing row can move on. A
         // context column is never marked done here.
         if (!isContext() ){
            setDone(true);
         }
         if(isContext() && ((OLAPContextColumn)this).isLocked()==0){
            ((OLAPContextColumn)this).setLocked(-1);
         }
         return false;
      }
      // accept checks.
      IMember providerMember = aTuple.getMember( rules.getTuplePosition() );
      IMember previouslyAcceptedMember = getCurrentMember();
      String previouslyAcceptedMemberMUN = null;
      // A ContextMember is unwrapped to the unique name of its inner member. The comparison with
      // the provider member, which arrives as a plain tuple member, is then made on like names.
      if (previouslyAcceptedMember != null){
         if (previouslyAcceptedMember.isContextMember()){
            previouslyAcceptedMemberMUN = 
               ((ContextMember)previouslyAcceptedMember).getMember().getUniqueName();
         }
         else{
            previouslyAcceptedMemberMUN = previouslyAcceptedMember.getUniqueName();
         }
      }
         
      // Example: the previous member wraps "[H].[A]" and the tuple again carries "[H].[A]". The
      // flag is true, so the current member and the context column's tuple are left untouched.
      boolean isProviderMemberSameAsPreviouslyAccepted = previouslyAcceptedMemberMUN != null && previouslyAcceptedMemberMUN.equals(providerMember.getUniqueName()); 
      if( this.isContext() ){
         OLAPRowCycle parentCycle = (OLAPRowCycle)parentRow; // cycle, not usual post processed cycle           
         // A context column that changes member while a nested context column still holds an
         // unrendered member would lose that member. The two handled cases keep it and return true
         // early; any other case is an internal error.
         OLAPContextColumn notRenderedContextColumn = EdgeMappingUtils.isNestingANotRenderedContextColumn(parentCycle);
         if( notRenderedContextColumn!=null && !isProviderMemberSameAsPreviouslyAccepted ){
            if(parentCycle.getUnbalancedTuple()!=null){
               // a pending unbalanced tuple is kept in the parent cycle;
               // render it before this tuple is accepted.
               handlePendingUnbalancedLeaf(aTuple, parentCycle,
                  notRenderedContextColumn);
               return true;
            }
            OLAPRowCycle notRenderedCycle = (OLAPRowCycle)notRenderedContextColumn.getParentRow(); // cycle, not usual post processed cycle
            // The calculated-member handling applies only when the unrendered cycle nests the same
            // hierarchy and its column mixes member rules with level or hierarchy rules.
            boolean mixedRuleType =
               notRenderedContextColumn.getRulesType() == EdgeMappingRules.MUN_AND_LUN_TYPE ||
               notRenderedContextColumn.getRulesType() == EdgeMappingRules.MUN_AND_HUN_TYPE; 
            if (notRenderedCycle.isNestingSameHierarchy() && mixedRuleType){
               String notRenderedUniqueName = notRenderedContextColumn.getCurrentMember().getUniqueName();
               if (EdgeMappingUtils.isCalculatedMemberUniqueName(notRenderedUniqueName)){
                  // a calculation was added to the level set of the hierarchy;
                  // the non-rendered context columns nested between this one and
                  // the calculated member get their members assigned.
                  handleCalculationAddedToLevelSet(aTuple, parentCycle,
                     notRenderedContextColumn);
                  return true;
               }
            }
            StringBuilder discardingContextMember = new StringBuilder(
               "We are about to discard context member ");
            discardingContextMember.append(
               previouslyAcceptedMember.getUniqueName());
            discardingContextMember.append(" stored in  ");
            discardingContextMember.append(this.getClass().getSimpleName());
            discardingContextMember.append("(");
            discardingContextMember.append(this.getId().toString());
            discardingContextMember.append(")");
            throw new OLAPEdgeMappingException(
               XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
               discardingContextMember.toString());
         }
         // A lock state of 0 becomes 1 once the context column has accepted a member. A failed map
         // turns 0 into -1 instead.
         if(((OLAPContextColumn)this).isLocked()==0){
            ((OLAPContextColumn)this).setLocked(1);
         }
      }
      // Previous member is updated only when there was a current member. After a reset, the first
      // successful map therefore leaves previous member null, and hasMemberChanged reports a
      // change.
      if(previouslyAcceptedMember != null){
         setPreviousMember(previouslyAcceptedMember);
      }
      if(!isProviderMemberSameAsPreviouslyAccepted){
         setCurrentMember(providerMember);
         if( this.isContext() ){
            ((OLAPContextColumn)this).setCurrentTuple(aTuple);
         }
      }
      if (!this.isContext()){
         // A non-context column takes its done state from the rules, which decide when their
         // member list is exhausted.
         setDone( rules.isDone() );
         if (parentRow.isSummaryRow() && parentRow.getParentRow() != parentRow.getRootRowCycle()){
            // a column in a nested summary row is forced to be done
            // so the enclosing cycle gets reset
            setDone(true);
         }
         // This is true only for the done last column of the last row directly under the root
         // cycle. That is the point where the root cycle may need to rebuild on the next call.
         boolean isDoneLastColumnOfLastNonCycleRowNestedDirectlyUnderRootCycle = 
              this.isDone() && parentRow.getParentRow() == parentRow.getRootRowCycle() 
                   && 
                     ((OLAPRowCycle)parentRow.getParentRow()).isLastRow(parentRow)
                   && 
                     this == parentRow.getColumn( parentRow.getNumberOfColumns() - 1 );
         // Although we are just about to return true we have to decide
         // whether to make next call rebuild entire cycle
         if(isDoneLastColumnOfLastNonCycleRowNestedDirectlyUnderRootCycle){
            boolean resetCycle = true;
            // the other columns of the row are only checked unless the first column
            // has rule type 4 together with action 12
            if( parentRow.getFirstColumn().getRulesType() != EdgeMappingRules.CM_TYPE || 
                parentRow.getFirstColumn().getActionOfTypeForMUN(ActionTypeEnum.COPY_CONTEXT_TYPE, null)==null 
                ){
               // Every column except this last one is checked. One column that is not done keeps
               // the cycle from being reset.
               for ( int i = 0; i < parentRow.getNumberOfColumns() - 1; ++i )
               {
                  AbstractOLAPColumn previousColumn = parentRow.getColumn(i);
                  if(!previousColumn.isDone()){
                     resetCycle = false;
                     break; // not all columns are done
                  }
               }
            }
            // The reset flag is only ever set here, never cleared. Clearing it is left to the
            // cycle itself.
            if(resetCycle){
               ( (OLAPRowCycle)parentRow.getParentRow() ).stResetCycle = resetCycle;
            }
         }
      }
      return true;
   }

   /**
    * Handles a calculated member added to the level set of a hierarchy whose
    * context column was not rendered: the pending tuples of the not rendered
    * cycles are passed up to the target cycle, and the arriving tuple is
    * postponed on the root cycle.
    */
   protected static void handleCalculationAddedToLevelSet(ITuple aTuple,
      OLAPRowCycle targetCycle, OLAPContextColumn notRenderedContextColumn)
   {
      OLAPRowCycle notRenderedCycle = (OLAPRowCycle) notRenderedContextColumn
         .getParentRow(); // cycle, not usual post processed cycle.
      // The unrendered cycle first maps its unbalanced tuple at the arriving tuple's length. That
      // result becomes its mapped tuple, and the unbalanced slot is emptied.
      int numOfTupleMembers = aTuple.getMembers().length;
      notRenderedCycle.mapUnbalancedTuple(numOfTupleMembers);
      // transfer the unbalanced tuple to the mapped tuple
      notRenderedCycle.setMappedTuple(notRenderedCycle.getUnbalancedTuple());
      notRenderedCycle.setUnbalancedTuple(null);

      int notRenderedCycleTuplePosition = notRenderedContextColumn.getTuplePosition();
      IHierarchy notRenderedHierarchy = notRenderedContextColumn.getHierarchy();
      // build a chain up.
      while( notRenderedCycle!=targetCycle ){
         ITuple pendingTuple = notRenderedCycle.getMappedTuple();
         // move to the enclosing cycle
         notRenderedCycle = (OLAPRowCycle)notRenderedCycle.getParentRow();
         // stop when the cycle is not on the not rendered hierarchy
         IHierarchy nextHierarchy = notRenderedCycle.getFirstColumn().getHierarchy();
         if( !notRenderedHierarchy.equals(nextHierarchy) ){
            break;
         }

         // transfer member and set tuple of this cycle.
         ContextMember member = (ContextMember)pendingTuple.getMember(notRenderedCycleTuplePosition);
         ContextMember context = notRenderedCycle.getFirstColumn().createContextMember();
         EdgeMappingUtils.setContextMember( context, member );
         notRenderedCycle.setMappedTuple( pendingTuple );         
      }

      // now extend mapped tuple with missing member:
      ITuple mappedTuple =  targetCycle.getMappedTuple();
      OLAPContextColumn targetColumn = (OLAPContextColumn)targetCycle.getFirstColumn();
      // The target column's slot is filled with a fresh context member only when it is empty. The
      // members array is updated at that position and wrapped in a new Tuple.
      if(mappedTuple.getMember(targetColumn.getTuplePosition())==null){
         IMember[] members = mappedTuple.getMembers();
         members[targetColumn.getTuplePosition()] = targetColumn.createContextMember();
         mappedTuple = new Tuple(members);
      }
      targetCycle.setMappedTuple( mappedTuple );
      // The arriving tuple is parked on the root cycle instead of being mapped now. map then
      // returns true without changing this column's current member.
      targetCycle.getRootRowCycle().setstPostponedInputForHandlingPrevUnbalanced(aTuple);
   }
   
   /**
    * Renders a pending unbalanced tuple: the unbalanced tuples of the not
    * rendered cycles are passed up to the target cycle, which maps its
    * unbalanced tuple, and the arriving tuple is postponed on the root cycle.
    */
   protected static void handlePendingUnbalancedLeaf(ITuple aTuple,
      OLAPRowCycle targetCycle, OLAPContextColumn notRenderedContextColumn)
   {
      OLAPRowCycle notRenderedCycle = (OLAPRowCycle) notRenderedContextColumn
         .getParentRow(); // cycle, not usual post processed cycle.

      int notRenderedCycleTuplePosition = notRenderedContextColumn.getTuplePosition();
      IHierarchy notRenderedHierarchy = notRenderedContextColumn.getHierarchy();
      // build a chain up.
      while( notRenderedCycle!=targetCycle ){
         // Unlike the calculated-member case, the chain here is carried by the unbalanced tuples
         // of the cycles rather than their mapped tuples.
         ITuple pendingTuple = notRenderedCycle.getUnbalancedTuple();
         // move to the enclosing cycle
         notRenderedCycle = (OLAPRowCycle)notRenderedCycle.getParentRow();
         // stop when the cycle is not on the not rendered hierarchy
         IHierarchy nextHierarchy = notRenderedCycle.getFirstColumn().getHierarchy();
         if( !notRenderedHierarchy.equals(nextHierarchy) ){
            break;
         }

         // transfer member and set tuple of this cycle.
         ContextMember member = (ContextMember)pendingTuple.getMember(notRenderedCycleTuplePosition);
         ContextMember context = notRenderedCycle.getFirstColumn().createContextMember();
         EdgeMappingUtils.setContextMember( context, member );
         notRenderedCycle.setUnbalancedTuple( pendingTuple );         
      }
      
      // now extend unbalanced tuple with missing member and move it into the mapped tuple:
      ITuple unbalancedTuple =  targetCycle.getUnbalancedTuple();
      OLAPContextColumn targetColumn = (OLAPContextColumn)targetCycle.getFirstColumn();
      // An empty slot at the target column's position is filled with a new context member before
      // the tuple becomes the mapped tuple.
      if(unbalancedTuple.getMember(targetColumn.getTuplePosition())==null){
         IMember[] members = unbalancedTuple.getMembers();
         members[targetColumn.getTuplePosition()] = targetColumn.createContextMember();
         unbalancedTuple = new Tuple(members);
      }
      targetCycle.setMappedTuple( unbalancedTuple );
      // The pending unbalanced tuple is cleared on both the target cycle and the root cycle, so it
      // cannot be rendered a second time.
      targetCycle.clearUnbalancedTuple();
      targetCycle.getRootRowCycle().clearUnbalancedTuple();
      targetCycle.getRootRowCycle().setstPostponedInputForHandlingPrevUnbalanced(aTuple);
   }

   /**
    * For ragged hierarchies, checks the mapped member against the current
    * members of the enclosing context columns on the same hierarchy.
    */
   private boolean doRaggedContextApply(ITuple aTuple)
   {
      boolean doRulesApply = true;
      // The check runs only for a ragged hierarchy that is not a hierarchy normalization and not a
      // CM_TYPE column, and only when the iterator needs an ancestors query. Every other column
      // passes.
      if (isRagged() && !isHierarchyNormalization()
          && getRulesType() != EdgeMappingRules.CM_TYPE
          && getIterator().isAncestorsQueryRequired())
      {
         IMember ancestorMember = null;
         OLAPRowCycle currAncestorRowCycle = (OLAPRowCycle) getParentRow()
            .getParentRow();
         // Without an enclosing cycle there are no ancestors to compare against, and the member is
         // rejected.
         if (currAncestorRowCycle == null)
         {
            return false;
         }

         OLAPContextColumn currContextColumn = null;
         // The loop ends with true once it meets a cycle without a first column or with a column
         // of another hierarchy. At that point every same-hierarchy ancestor has been checked.
         while (currAncestorRowCycle.getFirstColumn() != null)
         {
            // only ancestor context columns of the same hierarchy are relevant
            currContextColumn = (OLAPContextColumn) currAncestorRowCycle
               .getFirstColumn();
            if (!currContextColumn.getHierarchy().equals(getHierarchy()))
            {
               break;
            }
            ancestorMember = currContextColumn.getCurrentMember();
            if (ancestorMember != null)
            {
               IMember descendant = aTuple.getMember(this.getTuplePosition());                	 
               // An ancestor holding the same member is not compared. The walk simply moves one
               // level up, and it rejects the member if there is no further cycle.
               if(ancestorMember.getUniqueName().equals(descendant.getUniqueName()))
               {
                  currAncestorRowCycle = (OLAPRowCycle) currAncestorRowCycle.getParentRow();
                  if (currAncestorRowCycle == null)
                  {
                     return false;
                  }
                  continue;
               }
               // Example: ancestor member "[H].[P]" and tuple member "[H].[Q].[C]". The ancestry
               // of "[H].[Q].[C]" does not contain "[H].[P]", so the member is rejected.
               if (!validateRelationship(aTuple, ancestorMember))
               {
                  if( currAncestorRowCycle.isUsingHierarchize() )
                  {
                     // replay the same tuple after resetting the ancestor cycle
                     getIterator().setRetrySameTupleIn(true);
                     // The nearest ancestor cycle is always reset and its member cleared. The loop
                     // continues upward only while the next same-hierarchy ancestor's member also
                     // fails validation, and the iterator then replays the same tuple against the
                     // cleared state.
                     for(boolean cleanCurrentMember = true; cleanCurrentMember; ){
                        cleanCurrentMember = false;
                        currContextColumn  = (OLAPContextColumn)currAncestorRowCycle.getFirstColumn();
                        currAncestorRowCycle.stResetCycle=true;
                        currContextColumn.setCurrentMember(null);                           
                        currAncestorRowCycle = (OLAPRowCycle)currAncestorRowCycle.getParentRow();
                        if(currAncestorRowCycle != null){
                           currContextColumn = (OLAPContextColumn)currAncestorRowCycle.getFirstColumn();
                           if(currContextColumn!=null && currContextColumn.getHierarchy().equals(getHierarchy()) ){
                              ancestorMember = currContextColumn.getCurrentMember();
                              if(ancestorMember != null && !validateRelationship(aTuple, ancestorMember)){
                                 cleanCurrentMember = true;
                              }
                           }
                        }
                     }
                  }
                  return false;
               }
            }
            currAncestorRowCycle = (OLAPRowCycle) currAncestorRowCycle
               .getParentRow();
         }
         return true;
      }
      return doRulesApply;
   }

   // Checks whether the member of the tuple and the given member are in an
   // ancestor/descendant relationship; the member on the deeper level is
   // treated as the descendant.
   public boolean validateRelationship(ITuple aTuple, IMember ancestor)
   {
      // The member on the lower level index is treated as the ancestor. Example: a tuple member at
      // level 1 and an ancestor at level 2 are swapped before the search. At equal levels no swap
      // happens.
      IMember descendant = aTuple.getMember(rules.getTuplePosition());
      IMember ancestorMember = ancestor;
      if (descendant.getLevel().getIndex() < ancestor.getLevel().getIndex())
      {
         ancestorMember = descendant;
         descendant = ancestor;
      }
       // The ancestry is collected by the iterator down to the lowest projected level of this
       // column's hierarchy. Membership is decided by unique name, not by object identity.
       Set<IMember> memberAncestry = getIterator().getMemberAncestry(descendant, getTuplePosition(), getIterator().getLowestProjectedLevel(getHierarchy()).getIndex(),0);
       String ancestorMUN = ancestorMember.getUniqueName(); 
       for (IMember member: memberAncestry)
       {
               if(member.getUniqueName().equals(ancestorMUN))
               {
            	   return true;
               }
       }
       return false;
   }
   
   public int getRulesType()
   {
      return rules.getType();
   }  
   
   public IMember getCurrentMember()
   {
      return stCurrentMember;
   }
   
   public void setCurrentMember( IMember aMember )
   {
      stCurrentMember = aMember;
   }
   
   public boolean wasRendered()
   {
	   return stRendered;
   }

   public void setRendered(boolean rendered)
   {
	   stRendered = rendered;
   }

   protected IMember getPreviousMember()
   {
      return stPreviousMember;
   }
   
   protected void setPreviousMember( IMember aMember )
   {
      stPreviousMember = aMember;
   }
   
   /**
    * Used by OLAP Row cycles to detemine whether current members have
    * changed
    * 
    * @return true if either the previous was null and the current
    * is not or the previous was not null and the current was or
    * previous did not equal current.
    */
   public boolean hasMemberChanged()
   {  
      // ContextMember wrappers are unwrapped before comparison. Example: a previous plain
      // "[H].[A]" and a current ContextMember around "[H].[A]" count as unchanged.
      if ( getPreviousMember() == null && getCurrentMember() != null  )
      {         
         return true;
      }
      
      if ( getPreviousMember() != null && getCurrentMember() == null )
      {         
         return true;
      }
      
      if(getPreviousMember() == null && getCurrentMember() == null)
      {
         return false;
      }

      if ( getPreviousMember() != null && getCurrentMember() != null )
      {
    	  String currentMUN = null;
    	  if(this.getCurrentMember().isContextMember())
    	  {
    		  currentMUN = ((ContextMember)this.getCurrentMember()).getMember().getUniqueName();
    	  }
    	  else
    	  {
    		  currentMUN = this.getCurrentMember().getUniqueName();
    	  }
    	  String previousMUN = null;
    	  if(this.getPreviousMember().isContextMember())
    	  {
    		  previousMUN = ((ContextMember)this.getPreviousMember()).getMember().getUniqueName();
    	  }
    	  else
    	  {
    		  previousMUN = this.getPreviousMember().getUniqueName();
    	  }
         if ( currentMUN.equals( previousMUN ) )
         {
            return false;
         }
      }
      return true;
   }
   
   public boolean hasSingleMUN()
   {
      return rules.hasSingleMUN();
   }
   
   /**
    * Returns null when there is no current member. Otherwise the new ContextMember also becomes
    * the current member, so callers and later maps see the wrapped form.
    */
   public ContextMember createContextMember()
   {
      if ( getCurrentMember() == null )
      {
         return null;
      }
      ContextMember aContextMember = createContextMember1();
      setCurrentMember( aContextMember );
      return aContextMember;
   }
   
   @Override
   protected void getTabularMeasures( Set<RSAPIDataItem> tabularMeasures )
   {
      if ( tabularMeasures == null )
      {
         throw new OLAPEdgeMappingException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "tabularMeasures == null" );
      }
      
      // Resolves the data item the same way getDataItem does, except that any negative index uses
      // the reference data item.
      RSAPIEdgeRowset aRowset = getRowset();      
      RSAPIDataItem dataItem = null;
      if ( aRowset != null )
      {
         if ( getDataItemIndex() >= 0 )
         {
            dataItem = aRowset.getDataItem(getDataItemIndex());
         }
         else
         {
            dataItem = aRowset.getRefDataItem();
         }
      }
      // This duplicate check runs before the null check. A null data item returns here only if the
      // set already holds null.
      if ( tabularMeasures.contains( dataItem ) )
      {
         return;
      }  
      if (dataItem == null) {
          return;
      } 
      // summary (header/footer) rowsets do not contribute tabular measures
      if ( getRowset().isFooterRowset() || getRowset().isHeaderRowset() )
      {
         return;
      }
      
      if ( dataItem.getUsage() == RSAPIUsage.FACT )
      {
         tabularMeasures.add( dataItem );
      } 
   }

   @Override
   public void getDataItemIdexesForSummary( int rowsetId, List<Integer> dataItemIdexes ) 
   {
      
      if ( dataItemIdexes == null )
      {
         throw new OLAPEdgeMappingException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "dataItemIdexes == null" );
      }
      
      // Hierarchy normalization columns never contribute summary indices.
      if( isHierarchyNormalization ){
         return;
      }
     
      if ( getRowset() != null && getRowset().getRowsetId() == rowsetId )
      {
         // Only a header or footer rowset with the requested id adds this column's index, and each
         // index is added at most once.
         if( !(getRowset().isFooterRowset() || getRowset().isHeaderRowset()) ){
            return;
         }
         Integer aDataItemIndex = XQEIntegerPool.getInteger( getDataItemIndex() );
         if ( dataItemIdexes.contains( aDataItemIndex ) )
         {
            return;
         }
         dataItemIdexes.add( aDataItemIndex );
      }
   }
   
   public int getTuplePosition()
   {
      return rules.getTuplePosition();
   }
   
   public boolean isHierarchyNormalization()
   {
      return isHierarchyNormalization;
   }

   public void setHierarchyNormalization( boolean hierarchyNormalization )
   {
      isHierarchyNormalization = hierarchyNormalization;
   }
   
   public boolean isQueryCalculation()
   {
      return isQueryCalculation;
   }

   public void setQueryCalculation( boolean v5QueryCalc )
   {
      isQueryCalculation = v5QueryCalc;
   }
   
   public boolean isCalculationCM()
   {
      return isCalculationCM;
   }

   public void setCalculationCM(boolean value)
   {
      isCalculationCM = value;
   }
   
   public boolean isV5CalculatedMember()
   {
      return isV5CalculatedMember;
   }

   public void setV5CalculatedMember( boolean v5Calc )
   {
      isV5CalculatedMember = v5Calc;
   }
   
   public boolean isReportSummary(){return isReportSummary;}
   
   public void setReportSummary( boolean reportSummary ){isReportSummary = reportSummary;}
   
   public boolean isSummaryColumn()
   {
      if ( getRowset() != null && 
           ( getRowset().isFooterRowset() || 
             getRowset().isHeaderRowset() )
         )
      {
         return true;
      }

      return false;
   }
   
   /**
    * The base column is not a context column. map, accept and createContextMember1 cast to
    * OLAPContextColumn only after this returns true.
    */
   public boolean isContext(){return false;}

   /**
    * Returns the ids still not found. Example: ids [5, 9] and this column's id is 5. The column is
    * marked rendered, and [9] is passed up the parent rows, each of which may flag more ids.
    * Cycles on the way are marked as ever rendered.
    */
   public List<Integer> flagRenderedColumns(List<Integer> ids)
   {
      List<Integer> pendingIds = new ArrayList<Integer> ();
      pendingIds.addAll(ids);
      for( Integer id: ids )
      {
         // then col is one of rendered columns.
         if(this.getId().equals(id))
         {
            this.setRendered(true);
            // id is an Integer, so List.remove(Object) is chosen and the entry is removed by
            // value, not by index.
            pendingIds.remove(id);
            AbstractOLAPRow parentRow = this.getParentRow();
            // make sure the row with column is not considered empty going up the tree..
            parentRow.setRemoved(false);
            while(parentRow!=null)
            {
               if(parentRow.isCycle())
               {
                  ((OLAPRowCycle)parentRow).setEverRendered(true);
               }   
               if(pendingIds.isEmpty())
               {
                  break;
               }
               pendingIds = parentRow.flagRenderedColumns(pendingIds);
               parentRow = parentRow.getParentRow();
            }
         }         
      }      
      return pendingIds;      
   }
   

   /**
    * search sub-tree of this edge element for the column with given id and return it
    * @return : the subject edge element or else, null;
    */
   @Override
   protected AbstractOLAPColumn findColumnById(Integer targetId) {
      if(this.getId().equals(targetId))
      {
         return this;
      }
      return null;
   }

   @Override
   public AbstractOLAPEdgeElement copy(EdgeElementFactory edgeElementFactory, boolean setAbstractMDXSetProp) {
      // Copies only configuration; the current member, previous member and rendered state start
      // fresh in the copy. setAbstractMDXSetProp decides whether the copy shares the MDX set and
      // its id.
      AbstractOLAPColumn abstractOLAPColumn = (AbstractOLAPColumn)super.copy(edgeElementFactory, setAbstractMDXSetProp);
      
      if ( setAbstractMDXSetProp && getCogMDXGroup() != null) {
         abstractOLAPColumn.setCogMDXGroup(getCogMDXGroup());
         // The group's back-reference moves to the copy, so after copying the shared group points
         // at the newest column.
         getCogMDXGroup().setAbstractOLAPColumn(abstractOLAPColumn);
      }
      
      if ( setAbstractMDXSetProp ){
          abstractOLAPColumn.setCogMDXGroupId(getCogMDXGroupId());
      }
      
      abstractOLAPColumn.setDataItemIndex( getDataItemIndex());
      abstractOLAPColumn.setDataItemName( getDataItemName());
      abstractOLAPColumn.setHierarchy( getHierarchy() );
      abstractOLAPColumn.setContextMember(isContextMember());
      abstractOLAPColumn.setHierarchyNormalization(this.isHierarchyNormalization());
      abstractOLAPColumn.setQueryCalculation( isQueryCalculation());
      abstractOLAPColumn.setCalculationCM( isCalculationCM());
      abstractOLAPColumn.setV5CalculatedMember( isV5CalculatedMember());
      abstractOLAPColumn.setReportSummary( isReportSummary());
      abstractOLAPColumn.setRaggedCompensation(this.isRaggedCompensation());
      abstractOLAPColumn.setUnbalancedCompensation(this.isUnbalancedCompensation());
      // The rowset is set after the data item index so that setRowset can re-derive the name from
      // the copied index. When a data item resolves, that name overwrites the name copied just
      // above.
      abstractOLAPColumn.setRowset( getRowset());
      abstractOLAPColumn.setDataitemIndixesProjectingSameSet(getDataitemIndixesProjectingSameSet());
      getRules().copy(abstractOLAPColumn.getRules());
      // The copied GENERATE_CONTEXT action would otherwise still name the original column as its
      // owner.
      GenerateContext generateContext = (GenerateContext)abstractOLAPColumn.getActionOfTypeForMUN(ActionTypeEnum.GENERATE_CONTEXT_TYPE, null);
      if(generateContext!=null){
         generateContext.setContextColumnOwner(abstractOLAPColumn);
      }
      abstractOLAPColumn.setCouldResolveToEmptySet(this.couldResolveToEmptySet());
      // For a V5 calculated member column, the copy's id is registered with every calculated
      // member reference projected by the group's first child. Those references then know about
      // both columns.
      if( this.isV5CalculatedMember() && this.getCogMDXGroup()!=null && this.getCogMDXGroup().getType() == OLAPNodeTypeEnum.COGMDX_GROUP ){
         CogMDXGroup group = (CogMDXGroup) this.getCogMDXGroup();
         if(group.getNumberChildren()!=0 && group.getChild(0)!=null){
            List<MDXCalculatedMemberReference> calcs = ((AbstractMDXSet)group.getChild(0)).getProjectedCalculatedMembers();
            for(MDXCalculatedMemberReference calc: calcs){
               calc.addEdgeMappingColumn(abstractOLAPColumn.getId());
            }
         }
      }
      return abstractOLAPColumn;
   }

   @Override
   public AbstractOLAPEdgeElement exactCopy(EdgeElementFactory edgeElementFactory) {
      // Unlike copy, the MDX set and its id are always carried over.
      AbstractOLAPColumn abstractOLAPColumn = (AbstractOLAPColumn)super.exactCopy(edgeElementFactory);
      
      if ( getCogMDXGroup() != null) {
           abstractOLAPColumn.setCogMDXGroup(getCogMDXGroup());
           getCogMDXGroup().setAbstractOLAPColumn(abstractOLAPColumn);
      }
      abstractOLAPColumn.setCogMDXGroupId(getCogMDXGroupId());
      abstractOLAPColumn.setDataItemIndex(getDataItemIndex());
      abstractOLAPColumn.setDataItemName(getDataItemName());
      abstractOLAPColumn.setHierarchy( getHierarchy() );
      abstractOLAPColumn.setContextMember(isContextMember());
      abstractOLAPColumn.setHierarchyNormalization(this.isHierarchyNormalization());
      abstractOLAPColumn.setQueryCalculation( isQueryCalculation());
      abstractOLAPColumn.setCalculationCM( isCalculationCM());
      abstractOLAPColumn.setV5CalculatedMember( isV5CalculatedMember());
      abstractOLAPColumn.setReportSummary( isReportSummary());
      abstractOLAPColumn.setRaggedCompensation(this.isRaggedCompensation());
      abstractOLAPColumn.setUnbalancedCompensation(this.isUnbalancedCompensation());
      abstractOLAPColumn.setDataitemIndixesProjectingSameSet(getDataitemIndixesProjectingSameSet());
      abstractOLAPColumn.setRowset( getRowset());
      getRules().copy(abstractOLAPColumn.getRules());
      GenerateContext generateContext = (GenerateContext)abstractOLAPColumn.getActionOfTypeForMUN(ActionTypeEnum.GENERATE_CONTEXT_TYPE, null);
      if(generateContext!=null){
         generateContext.setContextColumnOwner(abstractOLAPColumn);
      }
      abstractOLAPColumn.setCouldResolveToEmptySet(this.couldResolveToEmptySet());
      return abstractOLAPColumn;
   }

   @Override
   public void updateMissingAbstractMDXSetProp(AbstractOLAPEdgeElement abstractOLAPEdgeElement) {
      // Fills in a missing MDX set from another column only. The group's column and row
      // back-references are then pointed at this column and its parent row.
      if ( getCogMDXGroup() == null && abstractOLAPEdgeElement.isColumn() )
      {
         this.setAbstractMDXSetProperties( ((AbstractOLAPColumn)abstractOLAPEdgeElement).getCogMDXGroup() );
         getCogMDXGroup().setAbstractOLAPColumn(this);
         getCogMDXGroup().setAbstractOLAPRow(this.getParentRow());
      }
   }
   
   public EdgeMappingRules getRules()
   {
      return rules;
   }
   
   public void setRules( EdgeMappingRules aRules )
   {
      rules = aRules;
   }
   
   public void addRule( AbstractMDXMember  aMember  )
   {
      // The rules object is recreated here only when setRules has set it to null.
      if(rules==null){
         rules =new EdgeMappingRules();
         rules.setOwner(this);
      }
      
      // For calculated member references that are not alternate measure
      // references, take over the calculation flags of the reference.
      if (aMember.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE
          && !((MDXCalculatedMemberReference) aMember)
             .isAlternateMeasureRef())
      {
         MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) aMember;
         // A report summary reference counts as a query calculation even when it is not one
         // itself. Alternate measure references leave the flags untouched.
         boolean queryCalculation = 
            calcRef.isQueryCalculation()
            ||
            // treat REPORT SUMMARY like query calculation.
            calcRef.isReportSummary();
         this.setQueryCalculation(queryCalculation);
         this.setV5CalculatedMember(calcRef.isV5CalculatedMember());
         this.setReportSummary(calcRef.isReportSummary());
      }
            
      rules.addMember( aMember );
   }
   
   public void addRule(IHierarchy aHierarchy)
   {
      if(rules==null){
         rules =new EdgeMappingRules();
         rules.setOwner(this);
      }
      rules.addHierarchy(aHierarchy);
   }
   
   /**
    * The hierarchy rule is added first. If merging the requested type into the rules yields a
    * different type, that is treated as an internal error.
    */
   public void addRule(IHierarchy aHierarchy, int type)
   {
      if(rules==null){
         rules =new EdgeMappingRules();
         rules.setOwner(this);
      }
      this.addRule(aHierarchy);
      int mergedType = rules.mergeRuleType(type,false);
      if (mergedType !=  type){
         throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "mergedType != type");
      }
   }
   
   public void addRule(ILevel aLevel)
   {
      if(rules==null){
         rules =new EdgeMappingRules();
         rules.setOwner(this);
      }
      rules.addLevel(aLevel);
   }
   
   public void setTuplePosition( int aTuplePosition )
   {
      rules.setTuplePosition( aTuplePosition );
   }
   
   public void rebuildMUNRules(OLAPRowCycle rootRowCycle, EdgeElementFactory edgeElementFactory)
   {
      rules.rebuildMUNRules(rootRowCycle, edgeElementFactory);
   }
   
   public void rebuildMUNRulesForPowerCubeRootAliases()
   {
      rules.rebuildMUNRulesForPowerCubeRootAliases();
   }   

   public void rebuildMUNRulesForNoMember()
   {
      rules.rebuildMUNRulesForNoMember();
   }
   
   public void rebuildMUNRulesForReplacedRootMember(BaseMember replacedRootMember, 
       AbstractMDXMember replacement, ActionFactory actionFactory)
   {
      rules.rebuildMUNRulesForReplacedRootMember(replacedRootMember, replacement, actionFactory);
   }  
   
   public void cleanDeletedMemberDescriptors()
   {
      rules.cleanDeletedMemberDescriptors();
   }
 
   protected ContextMember createContextMember1()
   {
      IMember aBaseMember = getCurrentMember();
      RSAPIEdgeRowset aRowset = getRowset();
      RSAPIDataItem[] dataItems = null;
      // special case for rowsetless
      if( aRowset==null && this.getRulesType()==EdgeMappingRules.CM_TYPE){
         OLAPContextColumn contexColumn = (OLAPContextColumn)parentRow.getParentRow().getFirstColumn();
         if(contexColumn != null) {
            aRowset =  contexColumn.getRowset();
            if(aRowset!= null){
               dataItems = aRowset.getDataItems();
            }
         }
      }
      int aDataItemIndex = getDataItemIndex();
      boolean isSummary = false;
      if(aRowset != null)
      {
         isSummary = aRowset.isFooterRowset() || aRowset.isHeaderRowset();
      }
      // a summary column that is also a hierarchy normalization is treated as other members
      if(isSummary && isHierarchyNormalization()){
         isSummary = false;
      }
      boolean isQueryCalc = isQueryCalculation();
      boolean isV5CalcMember = isV5CalculatedMember();
      boolean isRepSummary = isReportSummary();
      // A member that is a query calculation, a V5 calculated member and a report summary at once
      // is not flagged as a query calculation. A summary rowset then forces the flag back on.
      // Example: all three flags set on a footer rowset gives false, then true.
      if( isQueryCalc && isV5CalcMember && isRepSummary ){
         isQueryCalc = false;
      } 
      if(isSummary){
         isQueryCalc = true;
      }
            
      // A current member that is already a summary ContextMember is returned as is for a summary
      // column. Otherwise it is unwrapped, so that repeated calls always wrap the base member.
      if (aBaseMember.isContextMember()){
         if(isSummary && ((ContextMember) aBaseMember).isSummary()){
            return (ContextMember)aBaseMember;
         }
         aBaseMember = ((ContextMember) aBaseMember).getBaseMember();
      }

      // The edge ordinal stays -1 when no rowset could be found.
      int edgeOrdinal = -1;
      if(aRowset!= null){
         edgeOrdinal = aRowset.getEdge().getPositionalOrdinal();
      }

      ContextMember aContextMember = new ContextMember();

      aContextMember.setMember( aBaseMember );
      
      aContextMember.setEdgeOrdinal( edgeOrdinal );

      if ( isQueryCalc ){
         aContextMember.setQueryCalculation( isQueryCalc );
      }      

      if ( isSummary )
      {
         aContextMember.setSummary(isSummary);
      }
      
      if ( aBaseMember.isCalculatedMember() && aBaseMember instanceof CalculatedMember){
         aContextMember.setFillerMember(((CalculatedMember)aBaseMember).isFillerMember());    
      }
 
      boolean isKnownMDXCalculation = false;
      if ( this.rules.getType() != EdgeMappingRules.NLC_REPLACEMENT_TYPE)
      {
         isKnownMDXCalculation = this.isKnownMDXCalculation(aBaseMember, null);   
      }

      // An NLC_REPLACEMENT_TYPE column always marks the member as calculated, without asking the
      // rules. Other columns mark it only when the rules know it as a calculation.
      if ( this.rules.getType() == EdgeMappingRules.NLC_REPLACEMENT_TYPE
          || isKnownMDXCalculation )
      {
         aContextMember.setCalculatedMember( true );
      }
      aContextMember.setRowset( aRowset );
      aContextMember.setDataItemIndex( aDataItemIndex );
      aContextMember.setOlapEdgeMappingColumnId(getId());
      // When other rowsets project the same set, the result may be the end of a chain of copies
      // rather than the member built here.
      if (dataitemIndixesProjectingSameSet!=null){
         aContextMember = 
            handleDataitemIndixesProjectingSameSet(aRowset, aContextMember);
      }
      if(dataItems!=null)
      {
         OLAPContextColumn contexColumn = (OLAPContextColumn)parentRow.getParentRow().getFirstColumn();
         ContextMember context = contexColumn.createContextMember();
         aContextMember.copyGroupBodyMeasures(context);
      }
      return aContextMember;
   }
   
   /**
    * Only calculated and database-calculated members and level-0 members are candidates, and the
    * rules then decide by unique name. Any other member returns false without consulting the
    * rules. The out array, when given, receives the name only for candidates.
    */
   public boolean isKnownMDXCalculation(IMember aBaseMember, String []baseMemberMUN)
   {
      boolean isKnownCalculation = aBaseMember.isDataBaseCalculation()
            || aBaseMember.isCalculatedMember();
      if ( isKnownCalculation || aBaseMember.getLevel().getIndex() == 0 )
      {
         String mun = aBaseMember.getUniqueName();
         if (baseMemberMUN != null){
            baseMemberMUN[0] = mun;
         }
         isKnownCalculation = rules.isKnownCalculation(mun);
      }
      return isKnownCalculation;
   }
   
   /**
    * Example: own rowset 1 and a map {1:[0], 2:[3,4], 5:[7]}. The original gets [0] as additional
    * indices. Copies are made for rowsets 2 and 5, linked so that copy 5 points to copy 2 and copy
    * 2 points to the original. The method returns copy 5. Without a rowset, every lookup yields
    * null and equals aRowset, so the original comes back.
    */
   private ContextMember handleDataitemIndixesProjectingSameSet(RSAPIEdgeRowset aRowset,
      ContextMember aContextMember)
   {
      if(aRowset!=null){
         aContextMember.setAdditionalDataItemIndices(
              dataitemIndixesProjectingSameSet.get(aRowset.getRowsetId()));
      }
      ContextMember startMember = null;
      ContextMember endMember = null;
      for( Map.Entry<Integer,List<Integer>> diEntry: dataitemIndixesProjectingSameSet.entrySet()){
         RSAPIEdgeRowset currRowset = getRowsetOnSameEdge(diEntry.getKey());
         if(currRowset==aRowset){
            continue;
         }
         ContextMember nestedContextMember =(ContextMember) aContextMember.copy();
         nestedContextMember.setRowset(currRowset);
         List<Integer> additionalDataItemIndices = diEntry.getValue();
         // A rowset without a reference data item gets the first of its listed indices as the
         // primary index. Every listed index, that first one included, is also stored as an
         // additional index.
         if(currRowset.getRefDataItem() == null){
            nestedContextMember.setDataItemIndex(additionalDataItemIndices.get(0));  
         }
         nestedContextMember.setAdditionalDataItemIndices(
            additionalDataItemIndices);
         if(startMember == null){
            startMember = nestedContextMember;
         }
         if(endMember!=null){
            nestedContextMember.setContextMember(endMember);
         }
         endMember = nestedContextMember;
      }
      if(endMember!=null){
         startMember.setContextMember(aContextMember);
         aContextMember = endMember;
      }
      return aContextMember;
   }

   /**
    * Looks up the rowset id on this column's own edge, and returns null when this column has no
    * rowset.
    */
   protected RSAPIEdgeRowset getRowsetOnSameEdge(int rowsetId)
   {
      RSAPIEdgeRowset aRowset = null;
      if(rowset != null){
         RSAPIEdge edge = rowset.getEdge();
         aRowset = edge.getRowset(rowsetId);
      }
      return aRowset;
   }
   
   public AbstractMDXSet getCogMDXGroup() {
      return cogMDXGroup;
   }
   
   public void setCogMDXGroup( AbstractMDXSet aCogMDXGroup ) {
      this.cogMDXGroup = aCogMDXGroup;
   }
   
   /**
    * A null set clears the group but leaves the group id and the could-resolve-to-empty flag at
    * their earlier values.
    */
   public void setAbstractMDXSetProperties( AbstractMDXSet aAbstractMDXSet ) {
      setCogMDXGroup(aAbstractMDXSet);
      if ( cogMDXGroup != null ) {
         setCogMDXGroupId( aAbstractMDXSet.getId() );
         this.setCouldResolveToEmptySet( cogMDXGroup.couldResolveToEmptySet(true, true, false) );
      }
   }
   
   public int getCogMDXGroupId() {
      return cogMDXGroupId;
   }
   
   public void setCogMDXGroupId( int aCogMDXGroupId ) {
      this.cogMDXGroupId = aCogMDXGroupId;
   }

   public int getNumOfCalculations(){
      if ( this.getRules().getCalculatedMemberList() == null ) {
         return 0;
      } else {
         return this.getRules().getCalculatedMemberList().size();
      }
   }
   
   public boolean isContextMember()
   {
      return isContextMember;
   }
   
   public void setContextMember( boolean value )
   {
      isContextMember = value;
   }
   
   public boolean isRaggedCompensation()
   {
      return isRaggedCompensation;
   }
   
   public void setRaggedCompensation( boolean value )
   {
      isRaggedCompensation = value;
   }
   
   public boolean isUnbalancedCompensation()
   {
      return isUnbalancedCompensation;
   }
   
   public void setUnbalancedCompensation( boolean value )
   {
      isUnbalancedCompensation = value;
   }
   
   // Final tuple position of a measures column, or -1 if it is not a measures
   // column or action 7 or 10 applies.
   public int getMeasuresFinalTuplePosition()
   {
      // The hierarchy must be set, because the dimension check reads it. For a measures column,
      // the target of the first RELOCATE_NESTED_LEVEL_CALCULATION action wins over the column's
      // own tuple position.
      int from = -1;
      //non-measure
      if ( !this.getHierarchy().getDimension().isMeasuresDimension() ){
         from = -1;
      } else if ( doesActionTypeApplies( ActionTypeEnum.REMOVE_TYPE ) || doesActionTypeApplies( ActionTypeEnum.ADD_GROUPBODY_MEASURE_VALUE_TYPE ) ){
         from = -1;
      } else{
         for (IEdgeElementMappingAction action : actions) {
            if (action.getType() == ActionTypeEnum.RELOCATE_NESTED_LEVEL_CALCULATION_TYPE) {
               return ((RelocateNestedLevelCalculation)action).getTo();
            }
         }
         // regular measure
         from = this.getTuplePosition();
      }
      return from;
   }

   /**
    * Replaces the target unique name of the rename actions that target oldMUN.
    * 
    * @param oldMUN -- the target unique name to replace
    * @param newMUN -- the new target unique name
    */
   public void rebuildMUNForRename(String oldMUN, String newMUN)
   {
      for (IEdgeElementMappingAction action : actions) {
         if( action.getTargetUniqueName() !=null && action.getTargetUniqueName().equals(oldMUN) ){
            if( action.getType() == ActionTypeEnum.RENAME_V5_TYPE ){
               ((RenameV5)action).setTargetUniqueName(newMUN);
            }
            if( action.getType() == ActionTypeEnum.RENAME_MUN_TYPE ){
               ((RenameMUN)action).setTargetUniqueName(newMUN);
            }
         }
      }
   }

   public boolean isMUNTypeAndAllRulesHaveBeenApplied()
   {
      return this.getRules().isMUNTypeAndAllRulesHaveBeenApplied();
   }
   
   public SortedMap<Integer, List<Integer>> getDataitemIndixesProjectingSameSet()
   {
      return dataitemIndixesProjectingSameSet;
   }

   public void setDataitemIndixesProjectingSameSet(
       SortedMap<Integer, List<Integer>> aDataitemIndixMap)
   {
      this.dataitemIndixesProjectingSameSet = aDataitemIndixMap;
   }
   
   /**
    * Resets only the member list position of the rules and of a GENERATE_CONTEXT action, not the
    * current or previous member.
    */
   public void resetNextMemberListIndex(){
      rules.resetNextMemberListIndex();
      GenerateContext generateContext = (GenerateContext)getActionOfTypeForMUN(ActionTypeEnum.GENERATE_CONTEXT_TYPE, null);
      if(generateContext!=null){
         generateContext.resetNextMemberListIndex();
      }
   }
   
   @Override
   public SortedMap<String, String> getCheckSumPropertiesMap()
   {
      // Mirrors the trace attributes but leaves out the per-tuple state and the MDX set. Two
      // columns that differ only in their current member or group therefore give equal maps. The
      // rules are added only when they are not empty.
      SortedMap<String, String> propertiesMap = super.getCheckSumPropertiesMap();

      if (this.getRowset() != null) {
         propertiesMap.put("rowsetId", XQEIntegerPool.getInteger(rowset.getRowsetId()).toString());
         propertiesMap.put("rowsetName", rowset.getName());
      }
      if (this.getDataItemIndex() != -1) {
         propertiesMap.put("dataItemIndex", XQEIntegerPool.getInteger(dataItemIndex).toString());
      }
      if (this.getDataitemIndixesProjectingSameSet() != null && !this.getDataitemIndixesProjectingSameSet().isEmpty()) {
         propertiesMap.put("dataitemIndixesProjectingSameSet", getDataitemIndixesProjectingSameSet().toString());
      }
      if (this.dataItemName != null) {
         propertiesMap.put("dataItemName", dataItemName);
      }
      if (this.getHierarchy() != null) {
         propertiesMap.put("hierarchy", hierarchy.getV5UniqueName());
         if (this.isRagged()) {
            propertiesMap.put("ragged", Boolean.TRUE.toString());
         }
         if (this.isUnbalanced()) {
            propertiesMap.put("unbalanced", Boolean.TRUE.toString());
         }
      }
      if (this.isHierarchyNormalization()) {
         propertiesMap.put("isHierarchyNormalization", Boolean.TRUE.toString());
      }
      if (this.isQueryCalculation()) {
         propertiesMap.put("isQueryCalculation", Boolean.TRUE.toString());
      }
      if (this.isCalculationCM()) {
         propertiesMap.put("isCalculationCM", Boolean.TRUE.toString());
      }
      if (this.isV5CalculatedMember()) {
         propertiesMap.put("isV5CalculatedMember", Boolean.TRUE.toString());
      }
      if (this.isReportSummary()) {
         propertiesMap.put("isReportSummary", Boolean.TRUE.toString());
      }
      if (this.isContextMember()) {
         propertiesMap.put("isContextMember", Boolean.TRUE.toString());
      }
      if (this.isRaggedCompensation()) {
         propertiesMap.put("isRaggedCompensation", Boolean.TRUE.toString());
      }
      if (this.isUnbalancedCompensation()) {
         propertiesMap.put("isUnbalancedCompensation", Boolean.TRUE.toString());
      }
      if (rules != null && !rules.isEmpty()) {
         propertiesMap.put("rules", rules.getCheckSumPropertiesMap().toString());
      }
      return propertiesMap;
   }

   public boolean couldResolveToEmptySet()
   {
       return couldResolveToEmptySet;
   }
   
   public void setCouldResolveToEmptySet( boolean value )
   {
       couldResolveToEmptySet = value;
   }
   
}
