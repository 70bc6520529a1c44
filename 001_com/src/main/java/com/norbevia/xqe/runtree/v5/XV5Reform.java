/*
 * Re-shapes the edges of a V5 result set. Executing the node runs its single child, then wraps the
 * child's result in a reform result set that regroups the rows of chosen source edges into new
 * target edges. The node carries the planning inputs (a source spec, a target spec, an optional
 * report-measure spec and a dataset) and persists and restores them. When the reform result set is
 * constructed, it reads every row of each reformed source edge, merges the rows into one tree per
 * target edge, and flattens each tree into a cached row list. A cell request on the reformed
 * layout is translated back into a cell ordinal of the source result set: the ordinal is split per
 * edge, each edge position is mapped to its source row, and the parts are recombined.
 */
package com.norbevia.xqe.runtree.v5;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQEPersistCreate;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToMeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.resultsets.v5.V5HybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Holds the specs that the reform result set reads; mTargetSpec and mSourceSpec must both be set
 * before execution, because the result-set constructor dereferences them without null checks.
 */
public class XV5Reform extends XNode
{
   private static final long serialVersionUID = 0;

   /**
    * Property names under which the four parts are persisted; restoreElementProperty matches on
    * these same names.
    */
   private static final String ELEMENT_TARGET_SPEC = "targetSpec"; //$NON-NLS-1$
   private static final String ELEMENT_SOURCE_SPEC = "sourceSpec"; //$NON-NLS-1$
   private static final String ELEMENT_SOURCE_DATASET = "sourceDataset"; //$NON-NLS-1$
   private static final String ELEMENT_REPORT_MEASURE = "reportMeasure"; //$NON-NLS-1$

   /**
    * Target side: mEdges are the edges this node generates and mAllEdges is every edge of the
    * reformed output; the result set treats array index i and positional ordinal i as the same
    * edge.
    */
   private XV5ReformSpec mTargetSpec;
   /**
    * Source side: mEdges are the child's edges whose rows are regrouped and mAllEdges is every
    * edge of the child's result, whose order fixes the radix order used to compute source cell
    * ordinals.
    */
   private XV5ReformSpec mSourceSpec;
   private RSAPIDataset  mSourceDataset = null;  // backbone dataset ref.
   private boolean mAttributeinGroupbody = false;  // tell if there are attributes in groupbody

   public int getType()
   {
      return XNodeTypeEnum.XV5REFORM;
   }

   /**
    * Matches its own node type first, then defers to XNode for broader categories.
    */
   public boolean isOfCategory(int category)
   {
      if (category == getType())
      {
         return true;
      }
      return super.isOfCategory(category);
   }

   /**
    * Child 0 must be executable and must yield a V5 result set; the reform result set does all
    * tree building in its constructor, so every reformed source edge is fully read here before the
    * hybrid result set is returned.
    */
   protected IValue executeImpl(XDataContext context)
   {
      IV5ResultSet sourceResult = (IV5ResultSet)((IExecutable)getChild(0)).execute(context);
      V5ResultSet v5Result = new XV5ReformResultSet(context, this, sourceResult);
      return new V5HybridResultSet(context, v5Result, getId());
   }
   
   /**
    * Replaces any earlier target spec; the arrays are stored as given.
    */
   public void addTargetSpec(RSAPIEdge[] edges, RSAPIEdge[] allEdges)
   {
      mTargetSpec = new XV5ReformSpec(edges, allEdges);
   }

   
   /**
    * Names one target edge (mUselessEdgePos) that may receive a single generated context-measure
    * row, plus the member, or else the MUN and caption, used to build it; the fields are filled by
    * addReportMeasureSpec or by restore.
    */
   protected final class XV5ReportMeasureSpec implements IXQEPersist
   {
      public static final String ATTRIBUTE_USELESS_EDGE_POS = "selessEdgePos";
      public static final String ATTRIBUTE_NEED_CREATE = "needCreate";
      public static final String ATTRIBUTE_MEMBER_OBJECT = "memberObject";
      public static final String ATTRIBUTE_V5_MUN = "V5MUN";
      public static final String ATTRIBUTE_V5_CAPTION = "V5Caption";

      /**
       * -1 means no edge is chosen; the result-set constructor acts only on positions of 0 or
       * more.
       */
      protected int mUselessEdgePos = -1;
      /**
       * When false, createOneRowFromMun produces no row, so the chosen edge may stay empty.
       */
      protected boolean mNeedCreate = false;
      protected IMember mMemberObject = null;
      protected String mV5MUN = null;
      protected String mV5Caption = null;
      
      
      /**
       * Writes the spec as one element whose five fields become attributes; nothing is written
       * when beginElement returns false.
       */
      public void persist(XQEPersistContext ctx, String optionalName)
      {
         if (ctx.beginElement(this, optionalName, -1))
         {
           persistAttributeProperties(ctx);
           ctx.endElement();
         }
      }

      public void persistAttributeProperties(XQEPersistContext ctx)
      {
         ctx.property(ATTRIBUTE_USELESS_EDGE_POS, Integer.valueOf(mUselessEdgePos));
         ctx.property(ATTRIBUTE_NEED_CREATE, Boolean.valueOf(mNeedCreate));
         ctx.property(ATTRIBUTE_MEMBER_OBJECT, mMemberObject);  
         ctx.property(ATTRIBUTE_V5_MUN, mV5MUN);  
         ctx.property(ATTRIBUTE_V5_CAPTION, mV5Caption);  
      }

      /**
       * Restores only from attributes; child elements of the node are not read.
       */
      public void restore(XQERestoreContext ctx, Element node)
      {
         restoreAttributes(ctx, node);
      }
      
      public void restoreAttributes(XQERestoreContext ctx, Element node)
      {
         int size = node.attributeCount();
         for (int i = 0; i < size; i++)
         {
            Attribute att = node.attribute(i);
            restoreAttributeProperty(ctx, att, node);
         }
      }

      /**
       * Picks the field by attribute name and casts the restored value to that field's type;
       * unrecognised names are ignored, so fields missing from the element keep their defaults.
       */
      protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node)
      {
         String attName = att.getName();
         if (attName.equals(ATTRIBUTE_USELESS_EDGE_POS))
         {
            Object val = ctx.attributeValue(att);
            mUselessEdgePos = (Integer) val;
         }
         else if (attName.equals(ATTRIBUTE_NEED_CREATE))
         {
            Object val = ctx.attributeValue(att);
            mNeedCreate = (Boolean) val;
         }
         else if (attName.equals(ATTRIBUTE_MEMBER_OBJECT))
         {
            Object val = ctx.attributeValue(att);
            mMemberObject = (IMember) val;
         }
         else if (attName.equals(ATTRIBUTE_V5_MUN))
         {
            Object val = ctx.attributeValue(att);
            mV5MUN = (String) val;
         }
         else if (attName.equals(ATTRIBUTE_V5_CAPTION))
         {
            Object val = ctx.attributeValue(att);
            mV5Caption = (String) val;
         }
      }
   }   
   private XV5ReportMeasureSpec mReportMeasure = null;

      
   /**
    * Pairs the edges a reform step works on with the full edge list of the result set they belong
    * to; one instance describes the source side and another the target side.
    */
   protected final class XV5ReformSpec implements IXQEPersist
   {
      private static final String ELEMENT_EDGES = "edges"; //$NON-NLS-1$
      private static final String ELEMENT_ALL_EDGES = "allEdges"; //$NON-NLS-1$

      // edges that is handled by this reform op.
      protected RSAPIEdge[] mEdges;
      // all edges of this resultset. logically it should be handled by lower op. 
      protected RSAPIEdge[] mAllEdges;

      // defined for persist
      protected XV5ReformSpec() {}

      protected XV5ReformSpec(RSAPIEdge[] edges, RSAPIEdge[] allEdges)
      {
         this.mEdges = edges;
         this.mAllEdges = allEdges;
      }

      public void persist(XQEPersistContext ctx, String optionalName)
      {
         if(ctx.beginElement(this, optionalName, -1))
         {
            persistElementProperties(ctx);
            ctx.endElement();
         }
      }

      /**
       * Null arrays are not written, so after a restore the matching field stays null.
       */
      public void persistElementProperties(XQEPersistContext ctx)
      {
         if (mEdges != null)
         {
            ctx.elementProperty(ELEMENT_EDGES, mEdges);
         }
         if (mAllEdges != null)
         {
            ctx.elementProperty(ELEMENT_ALL_EDGES, mAllEdges);         
         }
      }

      public void restore(XQERestoreContext ctx, Element node)
      {
         restoreChildren(ctx, node);
      }

      /**
       * Only child elements with a non-empty namespace URI are passed on; children in no namespace
       * are skipped.
       */
      protected void restoreChildren(XQERestoreContext ctx, Element node)
      {
         List<Element> childList = node.elements();
         int nChildren = childList.size();

         for (int i = 0; i < nChildren; i++)
         {
            Element child = childList.get(i);
            if (!child.getNamespace().getURI().isEmpty())
            {
               restoreElementProperty(ctx, child, node);
            }
         }         
      }
      
      /**
       * Chooses the field by the child's pname attribute and casts the restored value to an edge
       * array; other pname values are ignored.
       */
      protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
      {
         String pname = node.attributeValue("pname"); //$NON-NLS-1$ 
         if (pname.equals(ELEMENT_EDGES))
         {
            Object val = ctx.elementValue(node);
            this.mEdges = (RSAPIEdge[]) val;
         }
         else if (pname.equals(ELEMENT_ALL_EDGES))
         {
            Object val = ctx.elementValue(node);
            this.mAllEdges = (RSAPIEdge[]) val;
         }
      }
   }

   /**
    * Creates a fresh spec on each call, replacing any earlier one; reportMeasureEdgePos is the
    * target edge position that may receive a generated row.
    */
   public void addReportMeasureSpec(
      int reportMeasureEdgePos, 
      boolean bNeedCreate, 
      IMember memberObj, 
      String v5MUN,
      String v5Cap)
   {
      mReportMeasure = new XV5ReportMeasureSpec();
      mReportMeasure.mUselessEdgePos = reportMeasureEdgePos;
      mReportMeasure.mNeedCreate = bNeedCreate;
      mReportMeasure.mMemberObject = memberObj;
      mReportMeasure.mV5MUN = v5MUN;
      mReportMeasure.mV5Caption = v5Cap;
   }
   
   public void addSourceSpec(RSAPIEdge[] edges, RSAPIEdge[] allEdges)
   {
      mSourceSpec = new XV5ReformSpec(edges, allEdges);
   }

   /**
    * Keeps the first non-null dataset; once it is set, later calls leave it unchanged.
    */
   public void addDataSet(RSAPIDataset srcDataset)
   {
      if (mSourceDataset == null)
         mSourceDataset = srcDataset;
   }
   
   public RSAPIDataset getDataSet()
   {
      return mSourceDataset;
   }

   /**
    * Read by the reform result set when it maps row columns to rowset names, so it must be set
    * before execution.
    */
   public void setAttributeinGroupbody (boolean attributeinGroupbody)
   {
     mAttributeinGroupbody = attributeinGroupbody;
   }
   
   public boolean hasAttributeinGroupbody ()
   {
     return mAttributeinGroupbody;
   }
   
   public void capture(PlanningEnvironment env, Element inputNode)
   {
      super.capture(env, inputNode);
   }

    // --- optional tracing
   public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
   {
      super.dumpExtraInfo(trace, includeRuntimeSpecifics);
   }

    // release any resources we might own
   public void release()
   {
   }
   
   /**
    * Presents the child's result with regrouped edges. Reformed target edges are served from row
    * caches built once in the constructor. Every other edge, and every cell, comes from the base
    * result set, with cell ordinals translated by mapV5CellOrdinal.
    */
   public class XV5ReformResultSet extends V5ResultSet
   {
      /**
       * Suffix marking a reform-generated rowset name; name comparisons cut a name at its first
       * occurrence, so "sales_rm_2" is treated as "sales".
       */
      public final static String XV5REFORM_TAG = "_rm_";
      /**
       * Separator joining two rowset names in one column; because it contains XV5REFORM_TAG,
       * getTargetEdges cuts "a_rm_sep_b" down to "a".
       */
      public final static String XV5REFORM_TAGSEP = "_rm_sep_";
      /**
       * Indexed by target positional ordinal; a null entry marks a pass-through edge served by the
       * base result set.
       */
      private XV5ReformEdge mReformEdges[];  //the gen edges
      private long[] mEdgeSize;              // size of gen edges. same as base edges if the edge wasn't reformed
      /**
       * The target spec's full edge list, parallel to mEdgeSize; getV5EdgeSize looks edges up here
       * by identity.
       */
      protected RSAPIEdge[] mEdgeInfos;
 
      private long[] mSrcEdgeSize;           // size of the source edges
      /**
       * The source spec's full edge list, parallel to mSrcEdgeSize; its order is the radix order
       * in computeBaseOrdinal.
       */
      protected RSAPIEdge[] mSrcEdgeInfos;

      public XV5ReformResultSet(
         XDataContext context, 
         XNode node, 
         IV5ResultSet sourceResult)
      {
         super(context, node, sourceResult);

         // Specs are read through the given node here, while getTargetEdges and buildTree read the
         // enclosing instance's fields; executeImpl passes the enclosing instance, so both refer
         // to the same node.
         XV5Reform owner = (XV5Reform)node;
         
         //build the edge trees
         mReformEdges = new XV5ReformEdge[owner.mTargetSpec.mAllEdges.length];
         
         // test if the MUN can be turned into IMember.
         if (owner.mReportMeasure != null && 
            owner.mReportMeasure.mUselessEdgePos >= 0 &&
            owner.mReportMeasure.mMemberObject != null)
         {
            // Only wrapper-based measure members are swapped; any other member object is kept as
            // given. The swap asks the cube of a real source member to supply its own wrapper for
            // the measure.
            if ((owner.mReportMeasure.mMemberObject instanceof MeasureWrapper) ||
                  (owner.mReportMeasure.mMemberObject instanceof V5DataItemToMeasureWrapper))
            {
               boolean bReplaced = false;
               // try to retrieve the MUN from the source result set 
               // so that the context measure can be replaced.
               for (RSAPIEdge srcEdge : owner.mSourceSpec.mAllEdges)
               {
                  // Only the first row of each source edge, and only its first column, is
                  // examined; the first edge whose member belongs to a DMRCube ends the search.
                  XIterator srcIterator = sourceResult.getV5EdgeIterator(srcEdge);
                  try
                  {
                     RowValue row = (RowValue)srcIterator.next();
                     if (row != null)
                     {
                        IValue[] values = row.getColumns();
                        if (values.length > 0)
                        {
                           ContextMember cMember = (ContextMember)values[0];
                           ICube cube = cMember.getMember().getDimension().getCube();
                           if (cube != null && cube instanceof DMRCube)
                           {
                              owner.mReportMeasure.mMemberObject = (IMember)((DMRCube)cube).getWrapper(owner.mReportMeasure.mMemberObject);
                              bReplaced = true;
                           }
                        }
                     }
                  }
                  finally
                  {
                     // Released in finally so the iterator is freed even when a cast or lookup
                     // throws.
                     srcIterator.release();
                  }
                  if (bReplaced)
                     break;
               }               
               // if we can't retrieve the real context measure, disable the mem placement.
               if (! bReplaced)
               {
                  // Without a replacement, createOneRowFromMun returns 0, so the chosen edge gets
                  // no generated row.
                  owner.mReportMeasure.mNeedCreate = false;
                  owner.mReportMeasure.mMemberObject = null;
               }
            }
         }
         
         // Each reformed source edge feeds the target edges that share its rowset names; every
         // source row is inserted into each of those edges' trees, tagged with its ordinal on the
         // source edge.
         for (RSAPIEdge srcEdge : owner.mSourceSpec.mEdges)
         {
            RSAPIEdge[] targetEdges = getTargetEdges(srcEdge);
            XV5ReformEdge[] theReformEdges = new XV5ReformEdge[targetEdges.length];
            for (int j = 0; j < targetEdges.length; j++)
            {
               int pos = targetEdges[j].getPositionalOrdinal();
               // A target edge fed by several source edges reuses one XV5ReformEdge, so its tree
               // collects rows from each of them, and mSrcEdgePos holds the source edge assigned
               // last.
               if (mReformEdges[pos] == null)
               {
                  mReformEdges[pos] = new XV5ReformEdge(targetEdges[j]);
               }
               theReformEdges[j] = mReformEdges[pos];
               
               // remember the source edge position in gen edge
               theReformEdges[j].mSrcEdgePos = srcEdge.getPositionalOrdinal();
            }
            
            // Counts rows from 0 in iteration order; this count is the source edge ordinal later
            // used to map cells back.
            long srcOrdinal = 0;
            XIterator srcIterator = sourceResult.getV5EdgeIterator(srcEdge);
            try
            {
               // Iteration stops at the first null row.
               for (RowValue row = (RowValue)srcIterator.next(); row != null; row = (RowValue)srcIterator.next())
               {
                  buildTree(row, theReformEdges, srcOrdinal);
                  srcOrdinal++;
               }
            }
            finally
            {
               srcIterator.release();
            }
         }
          
         // Sizes are computed only after every source edge has been inserted, because
         // buildRowCache discards each tree.
         mEdgeSize = new long[mReformEdges.length];
         mEdgeInfos = owner.mTargetSpec.mAllEdges;
         for (int i = 0; i < mReformEdges.length; i++) 
         {
            // A position of -1 never equals i, so when no edge is chosen, no edge is marked.
            boolean bUseless = 
               owner.mReportMeasure != null && 
               i == owner.mReportMeasure.mUselessEdgePos;
            
            if (mReformEdges[i] != null) 
            {
               mReformEdges[i].buildRowCache();
               mEdgeSize[i] = mReformEdges[i].mCache.length;

               // create context measure if needed.
               if (bUseless)
               {
                  mReformEdges[i].mbUseless = true;
                  // A generated row is added only when the tree produced no rows; an edge with
                  // real rows keeps them.
                  if (mEdgeSize[i] == 0)
                     mEdgeSize[i] = mReformEdges[i].createOneRowFromMun(owner);
               }
            } 
            else
            {
               // Create a useless gen edge.
               if (bUseless)
               {
                  // The chosen position had no reform edge, so one is made only to hold the
                  // generated row; if creation is disabled, its cache stays null and its size is
                  // 0.
                  mReformEdges[i] = new XV5ReformEdge(owner.mTargetSpec.mAllEdges[i]);
                  mReformEdges[i].mbUseless = true;
                  mEdgeSize[i] = mReformEdges[i].createOneRowFromMun(owner);
               }
               else
               {
               // Not a reform edge, but the reform result still need access this edge directly. 
               // The edge can be query_result_edge, none_aggr_edge or  just a pass_thru edge 
                  mEdgeSize[i] = getBaseResultSet().getV5EdgeSize(mEdgeInfos[i]);
               }
            }
         }
         
         mSrcEdgeInfos = owner.mSourceSpec.mAllEdges;
         mSrcEdgeSize = new long[mSrcEdgeInfos.length];
         for (int i = 0; i < mSrcEdgeInfos.length; i++) 
         {
            // Source sizes come from the base result set for every source edge, reformed or not.
            mSrcEdgeSize[i] = getBaseResultSet().getV5EdgeSize(mSrcEdgeInfos[i]);
         }
      }

      /**
       * Collects the source edge's rowset names with any reform suffix cut off, then returns, in
       * target-spec order, each reformed target edge that has at least one rowset named in that
       * set. For example, source rowsets "cust_rm_1" and "prod" give {cust, prod}: a target edge
       * with rowset "cust" is selected and one with only "time" is not. An empty result leaves the
       * source edge's rows unused.
       */
      protected RSAPIEdge[] getTargetEdges(RSAPIEdge srcEdge)
      {
         RSAPIEdgeRowset[] srcRowsets = srcEdge.getRowsets();
         HashSet<String> s = new HashSet<String>();
         int i = 0;
         for (i = 0; i < srcRowsets.length; i++)
         {
            String name = srcRowsets[i].getName();
            
            // NestedRowset name should be obs_query_4_rm_1
            // original name: obs_query
            int idx = name.indexOf(XV5ReformResultSet.XV5REFORM_TAG);
            if (idx != -1)
               name = name.substring(0, idx);
            
            s.add(name);
         }
         ArrayList<RSAPIEdge> list = new ArrayList<RSAPIEdge>();
         for (int e = 0; e < mTargetSpec.mEdges.length; e++)
         {
            RSAPIEdgeRowset[] targetRowsets = mTargetSpec.mEdges[e].getRowsets();
            for (i = 0; i < targetRowsets.length; i++)
            {
               if (s.contains(targetRowsets[i].getName()))
               {
                  list.add(mTargetSpec.mEdges[e]);
                  break;
               }
            }
         }
         RSAPIEdge[] rt = new RSAPIEdge[list.size()];
         System.arraycopy(list.toArray(), 0, rt, 0, list.size());
         return rt;
      }
      
      /**
       * Turns one source row into a map from rowset name to the member in that column, then lets
       * each target edge insert the row along its best-matching rowset path. Keys mapped to null
       * act as placeholders: they satisfy path matching but create member-less tree nodes.
       */
      protected void buildTree(RowValue row, XV5ReformEdge[] theReformEdges, long edgeOrdinal)
      {
         IValue[] values = row.getColumns();
         HashMap<String, ContextMember> rowsetNames = new HashMap<String, ContextMember>();
         int i = 0;

         //build a rowsets/ContextMember map first
         for (i = 0; i < values.length; i++)
         {
            // Every column is cast to ContextMember; columns without a rowset add no key.
            ContextMember cMember = (ContextMember)values[i];
            RSAPIRowset rowset = cMember.getRowset();
            if (rowset != null)
            {
               String name = rowset.getName();
               int idx = name.indexOf(XV5ReformResultSet.XV5REFORM_TAGSEP);
               if (idx != -1)
               {              
                  // combined rowset name: the first part gets the member, the other part a dummy
                  String firstName = name.substring(0, idx);
                  // For example, "cust_rm_sep_region_rm_3" maps "cust" to this member and "region"
                  // to null.
                  String otherName = 
                     name.substring(idx + XV5ReformResultSet.XV5REFORM_TAGSEP.length());
                  
                  idx = otherName.indexOf(XV5ReformResultSet.XV5REFORM_TAG);                    
                  if (idx != -1)
                     otherName = otherName.substring(0, idx);
                  
                  rowsetNames.put(firstName, cMember);
                  rowsetNames.put(otherName, null); 
               }
               else
               {  
                  // NestedRowset name should be obs_query_4_rm_1
                  // original name: obs_query
                  idx = name.indexOf(XV5ReformResultSet.XV5REFORM_TAG);                    
                  if (idx != -1)
                     name = name.substring(0, idx);
                     
                  rowsetNames.put(name, cMember);
               }
               
               // if there are attributes in the groupby part that are not found in the row,
               // the attributes are actually in the NestedRowset.
               // need add the NestedRowset name into rowsetNames map.
               if (mAttributeinGroupbody && rowset instanceof RSAPIEdgeRowset)
               {
                  RSAPIEdgeRowset rsapiRowset = ((RSAPIEdgeRowset)rowset);
                  RSAPIEdgeRowset nestedRowset = rsapiRowset.getNestedRowset();
                  // Only nested rowsets that carry data items count. The row is searched by rowset
                  // id, and the nested rowset's name is mapped to the current member only if no
                  // column comes from it.
                  if (nestedRowset != null 
                        && nestedRowset.getDataItems() != null 
                        && nestedRowset.getDataItems().length > 0)
                  {
                     boolean notFoundInRow = true; 
                     for (IValue value : values)
                     {
                        if (value instanceof ContextMember)
                        {
                           ContextMember aMember = (ContextMember)value;
                           RSAPIRowset currRowset = aMember.getRowset();
                           
                           // found in current row
                           if (currRowset != null 
                                && currRowset.getRowsetId() == nestedRowset.getRowsetId())
                           {
                              notFoundInRow = false;
                              break;
                           }
                        }
                     }
                     
                     if (notFoundInRow)
                     {
                        // The nested rowset's full name is used without suffix trimming, and it
                        // shares the outer column's member.
                        rowsetNames.put(rsapiRowset.getNestedRowset().getName(), cMember);
                     }
                  }
               }
            }
         }

         //use the map to build the tree
         for (i = 0; i < theReformEdges.length; i++)
         {
            // Every target edge fed by this source edge receives the same map and source ordinal.
            theReformEdges[i].buildTree(rowsetNames, edgeOrdinal);
         }
      }

      /**
       * A flattened output row together with the set of source edge ordinals merged into it;
       * getEdgeOrdinalSrc intersects these sets to find the source row of a cell.
       */
      private final class XV5ReformRowValue
      {
         RowValue mRowValue;
         TreeSet<Long> mEdgeOridinal = new TreeSet<Long>();
      }

      /**
       * Builds one target edge: buildTree fills a tree of members along rowset paths, then
       * buildRowCache flattens it into mCache, which the edge iterators and the cell mapping read
       * by row ordinal.
       */
      private final class XV5ReformEdge
      {
         boolean mbUseless = false;
         RSAPIEdge mEdge;
         /**
          * Parallel lists: entry k is a root-to-leaf rowset path and the names of its rowsets.
          */
         ArrayList<ArrayList<RSAPIEdgeRowset>> mRowsetPaths = null;
         ArrayList<ArrayList<String>> mRowsetNamePaths = null;
         XV5ReformTreeNode mDummyRoot;
         /**
          * Positional ordinal of the source edge whose ordinals the cached rows carry;
          * getEdgeOrdinalSrc groups edges by it.
          */
         int mSrcEdgePos = -1;   // the source edge pos in gen edge

         /**
          * Null until buildRowCache or createOneRowFromMun sets it.
          */
         XV5ReformRowValue[] mCache;

         XV5ReformEdge(RSAPIEdge edge)
         {
            mEdge = edge;
            mRowsetPaths = new ArrayList<ArrayList<RSAPIEdgeRowset>>();
            mRowsetNamePaths = new ArrayList<ArrayList<String>>();
            // Root with no member or rowset; it never becomes a column, because addRowInCache
            // starts rows at stack index 1.
            mDummyRoot = new XV5ReformTreeNode(null,null,null,0);

            //find the real roots
            ArrayList<RSAPIEdgeRowset> allRowsest = new ArrayList<RSAPIEdgeRowset>();
            HashSet<RSAPIEdgeRowset> parentRowsest = new HashSet<RSAPIEdgeRowset>();
            RSAPIEdgeRowset[] rowsets = mEdge.getRowsets();

            int i,j;
            // A leaf is a rowset that is not the parent of any rowset on this edge, and one path
            // is built per leaf. For example, rowsets region (no parent) and city (parent region)
            // give the single path [region, city].
            for (i = 0; i < rowsets.length; i++)
            {
               allRowsest.add(rowsets[i]);
               if (rowsets[i].getParentRowset() != null)
               {
                  parentRowsest.add(rowsets[i].getParentRowset());
               }
            }
            allRowsest.removeAll(parentRowsest);
            
            //build the path to root
            for (i = 0; i < allRowsest.size(); i++)
            {
               ArrayList<RSAPIEdgeRowset> aPath = new ArrayList<RSAPIEdgeRowset>();
               RSAPIEdgeRowset aRowset = allRowsest.get(i);
               while (aRowset != null)
               {
                  aPath.add(aRowset);
                  aRowset = aRowset.getParentRowset();
               }
               //we start from root to child
               Collections.reverse(aPath);

               mRowsetPaths.add(aPath);
               ArrayList<String> aNamePath = new ArrayList<String>();
               for (j = 0; j < aPath.size(); j++)
               {
                  aRowset = aPath.get(j);
                  aNamePath.add(aRowset.getName());
               }
               mRowsetNamePaths.add(aNamePath);
            } 
            
         }
         
         //find the right path to insert row
         public void buildTree(HashMap<String, ContextMember> rowsetNames, long edgeOrdinal)
         {
            // Picks the longest path whose names are all map keys; on equal length the earlier
            // path wins because the test is strictly greater. For example, with paths [region] and
            // [region, city] and keys {region, city}, the longer path is used. With no matching
            // path, the row is not added to this edge.
            int maxMatch = -1;  //mean no match
            Set<String> nameSet = rowsetNames.keySet();
            ArrayList<RSAPIEdgeRowset> aPath = null;
            for (int i = 0; i < mRowsetNamePaths.size(); i++)
            {
               ArrayList<String> aNamePath = mRowsetNamePaths.get(i);
               if (nameSet.containsAll(aNamePath) && maxMatch < aNamePath.size())
               {
                  maxMatch = aNamePath.size();
                  aPath = mRowsetPaths.get(i);
               }
            }

            if (aPath != null)
            {
               insertARow(rowsetNames, aPath, edgeOrdinal);               
            }
         }

         /**
          * Descends from the dummy root, inserting one node per rowset on the path; insertChild
          * returns either the new node or an equal existing one, so rows sharing a prefix share
          * nodes and their source ordinals accumulate there. A null map value yields a node with
          * no member.
          */
         protected void insertARow(HashMap<String, ContextMember> row, ArrayList<RSAPIEdgeRowset> aPath, long edgeOrdinal)
         {
            XV5ReformTreeNode parent = mDummyRoot;
            for (int i = 0; i < aPath.size(); i++)
            {
               RSAPIEdgeRowset aRowset = aPath.get(i);
               ContextMember aMember = row.get(aRowset.getName());
               IMember realMember = null;
               if (aMember != null)
               {
                  realMember = aMember.getMember();
               }
               XV5ReformTreeNode aNode = new XV5ReformTreeNode(realMember, aRowset, aMember, edgeOrdinal);   
               parent = parent.insertChild(aNode);
            }
         }

         /**
          * Flattens the tree depth-first into one row per leaf, then drops the tree; it can run
          * only once and only after all inserts, since mDummyRoot is null afterwards. An edge that
          * got no rows yields an empty cache.
          */
         protected void buildRowCache()
         {
            ArrayList<XV5ReformRowValue> cache = new ArrayList<XV5ReformRowValue>();
            LinkedList<XV5ReformTreeNode> stack = new LinkedList<XV5ReformTreeNode>();
            addRowInCache(mDummyRoot, stack, cache);
            mDummyRoot = null;
            mCache = new XV5ReformRowValue[cache.size()];
            System.arraycopy(cache.toArray(), 0, mCache, 0, cache.size());
         }
         
         // create a single context measure row if needed.
         // it is used only when the generated edge is empty.
         protected int createOneRowFromMun(XV5Reform owner)
         {
            // Returns 0 without touching mCache when creation is disabled, so any cache built
            // earlier, possibly empty, is kept.
            if (!owner.mReportMeasure.mNeedCreate) return 0;
            
            ContextMember aContextMember = new ContextMember();
            aContextMember.setMember(owner.mReportMeasure.mMemberObject);
            aContextMember.setEdgeOrdinal(mEdge.getOrdinal());
            
            // With no member object, the row describes a query calculation named by the stored MUN
            // and caption.
            if (owner.mReportMeasure.mMemberObject != null)
            {
               // the mun matched a real IMember, so it is not a query calculation.
               aContextMember.setQueryCalculation(false);
            }
            else
            {
               aContextMember.setQueryCalculation(true);
               aContextMember.setCalculatedMemberName(owner.mReportMeasure.mV5MUN);
               aContextMember.setCalculatedMemberCaption(owner.mReportMeasure.mV5Caption);
            }
            
            aContextMember.setSummary(false);
            // The row is attached to the edge's first rowset and has no data item (-1).
            aContextMember.setRowset(mEdge.getRowset(0));
            aContextMember.setDataItemIndex(-1);
            
            ContextMember[] values = new ContextMember[1];
            values[0] = aContextMember;
            
            XV5ReformRowValue newRow = new XV5ReformRowValue();
            newRow.mRowValue = DataValueFactory.createRowValue(values);
            // This -1 is never looked up: getEdgeOrdinalSrc skips edges marked useless, and every
            // edge given this row is marked so.
            newRow.mEdgeOridinal.add(new Long(-1));
            
            mCache = new XV5ReformRowValue[1];
            mCache[0] = newRow;
            
            return 1;
         }
         
         /**
          * The stack holds the path from the dummy root. At a leaf, the nodes below the root
          * become the row's columns and the leaf's source ordinals become the row's ordinal set.
          * Rows whose path holds a node with no source member are dropped. The final removeLast
          * keeps the stack equal to the current path.
          */
         protected void addRowInCache(
            XV5ReformTreeNode node, 
            LinkedList<XV5ReformTreeNode> stack,
            ArrayList<XV5ReformRowValue> cache)
         {
            stack.addLast(node);
            if (node.mChildren == null)
            {
               boolean bDummyInStack = false;
               int size = stack.size();
               if (size > 1)
               {
                  // Stack index 0 is the dummy root, hence size - 1 columns and i starting at 1.
                  ContextMember[] values = new ContextMember[size - 1];
                  int i = 1;
                  int j = 0;
                  XV5ReformTreeNode aTreeNode = null;
                  while (i < size)
                  {
                     aTreeNode = stack.get(i);
                     if (aTreeNode.mSrcMember == null)
                     {
                        bDummyInStack = true;
                        break;
                     }
						      // need to create a new ContextMember for each node, because their 
						      // mTupleWrapper needs to be different.
                     values[j] = (ContextMember)aTreeNode.mSrcMember.copy();
                     values[j].setMember(aTreeNode.mBaseMember);
                     values[j].setRowset(aTreeNode.mRowset);
                     // Each column's edge ordinal comes from its own rowset's edge.
                     values[j].setEdgeOrdinal(aTreeNode.mRowset.getEdge().getOrdinal());
                     values[j].setContextMember(null);
                     i++;
                     j++;
                  }
                  if (!bDummyInStack)
                  {
                     XV5ReformRowValue newRow = new XV5ReformRowValue();
                     newRow.mRowValue = DataValueFactory.createRowValue(values);
                     // Only the leaf's ordinals are used; they are the source rows that reached
                     // this full path.
                     newRow.mEdgeOridinal.addAll(aTreeNode.mSrcEdgeOrdinal);
                     cache.add(newRow);
                  } 
               }
            }
            else
            {
               ArrayList<XV5ReformTreeNode> sortedChildren = new ArrayList<XV5ReformTreeNode>();
               sortChildrenByRowsets(node, sortedChildren);               
               for (int i = 0; i < sortedChildren.size(); i++)
               {
                  addRowInCache(sortedChildren.get(i), stack, cache);
               }
            }

            stack.removeLast();    
         }

         /**
          * Orders children by ascending rowset id and keeps insertion order within an id, since
          * the TreeMap sorts its keys and each list is appended in order. For example, children
          * with ids 7, 3, 7 come out as 3, 7, 7. With a single id, the original list is copied as
          * is.
          */
         private void sortChildrenByRowsets(
            XV5ReformTreeNode node, 
            ArrayList<XV5ReformTreeNode> sortedChildren)
         {
            TreeMap<Integer, ArrayList<XV5ReformTreeNode>> sortedList = 
               new TreeMap<Integer, ArrayList<XV5ReformTreeNode>>();

            int i = 0;
            for (i = 0; i < node.mChildren.size(); i++)
            {
               Integer id = new Integer(node.mChildren.get(i).mRowset.getRowsetId());
               ArrayList<XV5ReformTreeNode> ls = null;
               if (sortedList.containsKey(id))
               {
                  ls = sortedList.get(id);
               }
               else   
               {
                  ls = new ArrayList<XV5ReformTreeNode>();
                  sortedList.put(id, ls);
               }
               ls.add(node.mChildren.get(i));
            }

            if (sortedList.size() == 1)
            {
               sortedChildren.addAll(node.mChildren);
            }
            else
            {
               Collection<ArrayList<XV5ReformTreeNode>> v = sortedList.values();
               Object[] o = v.toArray();
               for (i = 0; i < o.length; i++)
               {
                  ArrayList<XV5ReformTreeNode> l = (ArrayList<XV5ReformTreeNode>)o[i];
                  sortedChildren.addAll(l);
               }
            }
         }
         
         /**
          * One member on one rowset, merged across all source rows that share it; mSrcEdgeOrdinal
          * collects the ordinals of those rows.
          */
         private final class XV5ReformTreeNode
         {
            private ArrayList<XV5ReformTreeNode> mChildren = null;
            private IMember mBaseMember;             // member used to new ContextMember
            private RSAPIEdgeRowset mRowset;
            private ContextMember mSrcMember;        // member on the source row
            private TreeSet<Long> mSrcEdgeOrdinal = new TreeSet<Long>(); //the row ordinal for source row

            private XV5ReformTreeNode(IMember baseMemebr, RSAPIEdgeRowset rowset, ContextMember srcMember, long srcEdgeOrdinal)
            {
               mBaseMember = baseMemebr;
               mRowset = rowset;
               mSrcMember = srcMember;
               mSrcEdgeOrdinal.add(new Long(srcEdgeOrdinal));
            }
            
            /**
             * Nodes on different rowset objects never match. A node without a source member
             * matches any node on the same rowset, which lets placeholder nodes merge with real
             * ones. Two calculated members match by unique name, two plain members by identity,
             * and a calculated member never matches a plain one.
             */
            public boolean equals(Object obj)
            {
               if (!(obj instanceof XV5ReformTreeNode)) return false;
               XV5ReformTreeNode node = (XV5ReformTreeNode)obj;
               
               if (node.mRowset != this.mRowset) return false;
               if (node.mSrcMember == null || this.mSrcMember == null) return true;
               if (node.mSrcMember.isCalculatedMember() && this.mSrcMember.isCalculatedMember
               ())
               {
                  return node.mBaseMember.getUniqueName().equals(this.mBaseMember.getUniqueName());
               }
               
               if ((!node.mSrcMember.isCalculatedMember()) &&
                    (!this.mSrcMember.isCalculatedMember()))
               {
                  return node.mBaseMember == this.mBaseMember;
               }
               
               return false;
            }
            
            public int hashCode()
            {
               return this.mBaseMember.hashCode() + this.mRowset.getRowsetId();
            }
            
            // if there is the same content child, "this" don't need insert "aNode", 
            // just add the "aNode"'s infor to the child 
            private XV5ReformTreeNode insertChild(XV5ReformTreeNode aNode)
            {
               // Tries equals through indexOf first. If that fails for a node with a member, it
               // falls back to the first child on the same rowset with the same V5 unique name,
               // or, for calculations lacking that name, the first calculated child on the same
               // rowset.
               int idx = -1;
               if(mChildren != null)
               {
                  idx = mChildren.indexOf(aNode);
                  if (idx == -1 && aNode.mSrcMember != null)
                  {
                     int i = 0;
                     String v5Mun = aNode.mSrcMember.getV5UniqueName();
                     // For example, two query calculations on one rowset with no V5 unique name
                     // end up as one child even when equals rejects them.
                     if (v5Mun == null || v5Mun.equals(""))
                     {
                        if (aNode.mSrcMember.isQueryCalculation() || aNode.mSrcMember.isCalculatedMember())
                        {
                           for (i = 0; i < mChildren.size(); i++)
                           {
                              XV5ReformTreeNode child = mChildren.get(i);
                              if (child.mSrcMember != null )
                              {
                                 if((child.mSrcMember.isQueryCalculation() 
                                     || child.mSrcMember.isCalculatedMember()) && aNode.mRowset == child.mRowset)
                                 {
                                    idx = i;
                                    break;
                                 }
                              }
                           }
                        }                       
                     }
                     else
                     {
                        for (i = 0; i < mChildren.size(); i++)
                        {
                           XV5ReformTreeNode child = mChildren.get(i);
                           if (child.mSrcMember != null)
                           {
                              String v5ChildMun = child.mSrcMember.getV5UniqueName();
                              if (v5ChildMun != null && 
                                  v5ChildMun.equals(v5Mun) && 
                                  aNode.mRowset == child.mRowset)
                              {
                                 idx = i;                                 
                                 break;
                              }
                           }
                        }
                     }
                  }
               }


               // With no match, the node is appended and becomes the parent for the rest of the
               // path.
               if (idx == -1)
               {
                  if(mChildren == null)
                  {
                     mChildren = new ArrayList<XV5ReformTreeNode>();
                  }
                  mChildren.add(aNode);
                  return aNode;
               }
               else
               {
                  XV5ReformTreeNode aExistingNode = mChildren.get(idx);
                  //check needed here, else a dummy will override real member
                  if (aExistingNode.mSrcMember == null && aNode.mSrcMember != null)
                  {
                     aExistingNode.mSrcMember = aNode.mSrcMember;                     
                     aExistingNode.mBaseMember = aNode.mBaseMember;
                  } 
                  // Merging ordinals lets a shared node, and above all a shared leaf, record every
                  // source row that reached it.
                  aExistingNode.mSrcEdgeOrdinal.addAll(aNode.mSrcEdgeOrdinal);
                  return aExistingNode;
               }               
            }
         }
      }

      /**
       * Scrolls over a reform edge's cached rows by index; the cursor starts before the first row
       * at -1, and a null cache behaves as an empty edge.
       */
      private final class XV5ReformScrollableEdgeIterator extends XScrollableIterator 
      {
         XV5ReformEdge mEdgeCache;
         
         private XV5ReformScrollableEdgeIterator(XDataContext dataContext, XV5ReformEdge edge, Integer id) 
         {
            super(dataContext, id);
            mEdgeCache = edge;
         }

         public Object current() 
         {
            if (mEdgeCache.mCache != null && 
                  currentIndex > -1 && 
                  currentIndex < mEdgeCache.mCache.length)
               return (mEdgeCache.mCache[(int)currentIndex]).mRowValue;
            return null;
         }

         /**
          * An out-of-range index returns false and leaves the cursor where it was.
          */
         public boolean absolute(long theIndex)
         {
            if (mEdgeCache.mCache != null && 
                  theIndex > -1 && 
                  theIndex < mEdgeCache.mCache.length) 
            {
               currentIndex = theIndex;
               return true;
            }
            return false;
         }

         /**
          * Advances only while a row remains, so at the last row it returns null without moving.
          */
         public Object nextImpl() 
         {
            if (mEdgeCache.mCache != null && 
                  currentIndex < (mEdgeCache.mCache.length - 1)) 
            {
               currentIndex++;                       
               return current();
            }
            return null;
         }

         public boolean hasPrevious()
         {
            return (currentIndex > 0);
         }

         /**
          * Moves back only from index 1 or higher; at 0 it returns null and stays put.
          */
         public Object previous() 
         {
            if (hasPrevious()) 
            {
               currentIndex--;      
               return current();
            }
            return null;
         }

         public void reset() 
         {
            // Assigns -1, so the next nextImpl returns row 0.
            currentIndex =- 1;
         }

         public void release() 
         {}
      }

      /**
       * Looks the edge up by positional ordinal; each call makes a new iterator over the shared
       * cache.
       */
      public XIterator getV5EdgeIterator(RSAPIEdge edge)
      {
         int edgeNum = edge.getPositionalOrdinal();

         // this is a pass through when this edge wasn't reformed.
           if(mReformEdges[edgeNum] == null)
            {
               
             return getBaseResultSet().getV5EdgeIterator(edge);
            }
         
         // reformed edge, just return its own edge
         return new XV5ReformScrollableEdgeIterator(
            getDataContext(), 
            mReformEdges[edgeNum], 
            XV5Reform.this.getId());
      }


      /**
       * Matches by object identity against the target edge list, so a distinct but equal edge
       * object gets 0.
       */
      public long getV5EdgeSize(RSAPIEdge edge)
      {
         for (int i = 0; i < mEdgeInfos.length; i++)
         {
            if (mEdgeInfos[i] == edge)
            {
               return mEdgeSize[i];
            }
         }
         // just to be defensive.
         return 0;
      }

      /**
       * Works in three steps: split this ordinal into one ordinal per target edge, turn those into
       * one ordinal per source edge, then recombine them with the source edge sizes. Returns -1
       * when there is no unique source cell.
       */
      public long mapV5CellOrdinal(long thisOrdinal)
      {
         long[] edgeOrdinalThis = new long[mEdgeSize.length];
         getEdgeOrdinalThis(thisOrdinal, edgeOrdinalThis);

         long[] edgeOridinaSrc = new long[mSrcEdgeSize.length];
         // -1 marks a source edge that is not resolved; computeBaseOrdinal returns -1 if any entry
         // stays so.
         Arrays.fill(edgeOridinaSrc, -1);
         getEdgeOrdinalSrc(edgeOrdinalThis, edgeOridinaSrc);

         return computeBaseOrdinal(edgeOridinaSrc);
      }

      /**
       * Mixed-radix split with edge 0 varying fastest. For example, sizes [3, 4] and ordinal 10
       * give 10 % 3 = 1, then 10 / 3 = 3 and 3 % 4 = 3, so [1, 3]. Edges of size 0 without rowsets
       * are skipped and keep 0; an empty edge with rowsets stops the split and leaves later
       * entries at 0.
       */
      protected void getEdgeOrdinalThis(long thisOrdinal, long[] edgeOrdinalThis)
      {
         for (int i = 0; i < edgeOrdinalThis.length; i++)
         {
            long edgeSize = mEdgeSize[i];
            if (edgeSize > 0)
            {
               long edgeOrdinal = thisOrdinal % edgeSize;
               thisOrdinal = thisOrdinal / edgeSize;
               edgeOrdinalThis[i] = edgeOrdinal;
            }
            else if(mEdgeInfos[i].getNumRowsets() > 0)
            {
               //row edge with no rows.
               return;
            }
         }
      }

      /**
       * Inverse of the split over source edges: the sum of each ordinal times the product of the
       * earlier edge sizes. For example, sizes [3, 4] and ordinals [1, 3] give 1 + 3 × 3 = 10. An
       * unresolved, out-of-range or empty edge gives -1.
       */
      protected long computeBaseOrdinal(long[] edgeOridinaSrc)
      {
         long baseOrdinal = 0;
         long baseSize = 1;
         for (int i = 0; i < edgeOridinaSrc.length; i++)
         {
            long baseEdgeOrdinal = edgeOridinaSrc[i];
            if (baseEdgeOrdinal < 0) return -1;

            long baseEdgeSize = mSrcEdgeSize[i];
            if (baseEdgeOrdinal >= baseEdgeSize) return -1;
            if (baseEdgeSize <= 0) return -1;

            baseOrdinal += baseEdgeOrdinal * baseSize;
            baseSize *= baseEdgeSize;
         }
         return baseOrdinal;
      }

      /**
       * Pass-through target edges copy their ordinal to the same edge object in the source list.
       * Reformed edges look up their cached row and are grouped by source edge, while edges marked
       * useless contribute nothing. Each group's rows must agree on exactly one source ordinal.
       */
      protected void getEdgeOrdinalSrc(long[] edgeOrdinalThis, long[] edgeOridinaSrc)
      {
         HashMap<Integer, ArrayList<XV5ReformRowValue>> srcValues = new HashMap<Integer, ArrayList<XV5ReformRowValue>>();
         int i = 0;
         for (i = 0; i < edgeOrdinalThis.length ; i++)
         {
            if (mReformEdges[i] == null)
            {
               // not a gen edge
               for (int j = 0; j < edgeOridinaSrc.length; j++)
               {
                  if (mEdgeInfos[i] == mSrcEdgeInfos[j])
                  {
                     // The array starts at -1, so the first match always sets the entry, and a
                     // larger ordinal replaces a smaller one.
                     if (edgeOrdinalThis[i] > edgeOridinaSrc[j])
                     {
                        edgeOridinaSrc[j] = edgeOrdinalThis[i];
                     }
                     break;
                  }
               }
            }
            else
            {
               // data-related search
               if (! mReformEdges[i].mbUseless)
               {
                  // The ordinal from the split is used directly as an index into the cache.
                  XV5ReformRowValue aRowValue = mReformEdges[i].mCache[(int)edgeOrdinalThis[i]];
                  Integer srcEdgePos = new Integer(mReformEdges[i].mSrcEdgePos);
                  ArrayList<XV5ReformRowValue> ls = null;
                  if (srcValues.containsKey(srcEdgePos))
                  {
                     ls = srcValues.get(srcEdgePos);
                  }
                  else
                  {
                     ls = new ArrayList<XV5ReformRowValue>();
                     srcValues.put(srcEdgePos, ls);
                  }
                  ls.add(aRowValue);
               }
            }
         }

         // For the same source edge, find the intersection between the pieces.
         Set<Integer> srcEdgePosSet = srcValues.keySet();
         Iterator<Integer> iter = srcEdgePosSet.iterator();
         while (iter.hasNext())
         {
            Integer key = iter.next();
            ArrayList<XV5ReformRowValue> ls = srcValues.get(key);      
            if (ls.size() < 1)
            {
               Arrays.fill(edgeOridinaSrc, -1);
               return;
            }
            else
            {
               // For example, one row covering source rows {0, 1, 2} and another covering {2, 5}
               // intersect to {2}, so source edge ordinal 2 is used. An empty or multi-element
               // intersection means there is no single source cell, and every source ordinal is
               // reset to -1.
               TreeSet<Long> rs = new TreeSet<Long>();
               rs.addAll(ls.get(0).mEdgeOridinal);
               for (i = 1; i < ls.size(); i++)
               {
                  XV5ReformRowValue aRow = ls.get(i);
                  rs.retainAll(aRow.mEdgeOridinal);
               }

               if (rs.size() != 1)
               {
                  Arrays.fill(edgeOridinaSrc, -1);
                  return;
               }
               else
               {
                  Object[] a = rs.toArray();
                  // The source positional ordinal is used directly as the index into the source
                  // arrays.
                  edgeOridinaSrc[key.intValue()] = ((Long)a[0]).longValue();    
               }  
            }
         }
      }

      /**
       * Same dispatch as getV5EdgeIterator, except that pass-through edges use the base result
       * set's scrollable iterator.
       */
      public IScrollableIterator getScrollableV5EdgeIterator(RSAPIEdge edge)
      {
         int edgeNum = edge.getPositionalOrdinal();

         // this is a pass through when this edge wasn't reformed.
         if (mReformEdges[edgeNum] == null)
            return getBaseResultSet().getScrollableV5EdgeIterator(edge);

         return new XV5ReformScrollableEdgeIterator(
            getDataContext(), 
            mReformEdges[edgeNum], 
            XV5Reform.this.getId());
      }

      /**
       * Both cell iterators wrap the base result set's scrollable cell iterator; each cell request
       * is translated through mapV5CellOrdinal.
       */
      public XCellIterator getV5CellIterator()
      {
         return new XV5ReformScrollableCellIterator(
            getDataContext(),
            this, 
            getBaseResultSet().getScrollableV5CellIterator(),
            XV5Reform.this.getId());          
      }
      
      public XScrollableCellIterator getScrollableV5CellIterator()
      {
         return new XV5ReformScrollableCellIterator(
            getDataContext(),
            this,
            getBaseResultSet().getScrollableV5CellIterator(),
            XV5Reform.this.getId());
      }


      /**
       * Keeps its own references to the result set, the base iterator and the cell count for use
       * in byOrdinal.
       */
      private final class XV5ReformScrollableCellIterator extends V5ScrollableMappedCellIterator
      {
         private V5ResultSet mThisV5ResultSetReDef;
         private XScrollableCellIterator mBaseCellIteratorReDef;
         private long mNumCellsReDef;

         XV5ReformScrollableCellIterator(
            XDataContext dataContext,
            V5ResultSet v5ResultSet, 
            XScrollableCellIterator cellIterator,  
            Integer theNodeId)  
         {
            super(dataContext, v5ResultSet, cellIterator,theNodeId );

            mThisV5ResultSetReDef = v5ResultSet;
            mBaseCellIteratorReDef = cellIterator;
            // The cell count is read once, when the iterator is built.
            mNumCellsReDef = mThisV5ResultSetReDef.getNumCells();
         }

         /**
          * Ordinals outside [0, cell count) and cells with no unique source ordinal both return
          * null; otherwise the base cell at the mapped ordinal is returned.
          */
         public ICell byOrdinal(long ordinal)
         {
            if (ordinal > -1 && ordinal < mNumCellsReDef)
            {
                long baseOrdinal = mThisV5ResultSetReDef.mapV5CellOrdinal(ordinal);
                ICell cell = null;
                if (baseOrdinal != -1)
                    cell = mBaseCellIteratorReDef.byOrdinal(baseOrdinal);
               return cell;
            }
            else
            	return null;
         }
      }
   }
   
	// persistence of the reform specs
	protected void persistElementProperties(XQEPersistContext ctx)
	{
		// The base node's properties come first; each spec, the dataset and the report measure are
		// written only if non-null, and are restored by restoreElementProperty under the same
		// names.
		super.persistElementProperties(ctx);
		if (mTargetSpec != null)
		{
			ctx.elementProperty(ELEMENT_TARGET_SPEC, mTargetSpec);
		}
		if (mSourceSpec != null)
		{
			ctx.elementProperty(ELEMENT_SOURCE_SPEC, mSourceSpec);
		}
		if (mSourceDataset != null)
		{
			ctx.elementProperty(ELEMENT_SOURCE_DATASET, mSourceDataset);
		}
      if (mReportMeasure != null)
      {
         ctx.elementProperty(ELEMENT_REPORT_MEASURE, mReportMeasure);
      }
	}
	
	/**
	 * Chooses what to build from the element name: the two nested spec types are created and
	 * restored here, and any other element is left to the default creator.
	 */
	private class XV5ReformCreator extends XQEPersistCreate
	{
		public IXQEPersist create(XQERestoreContext ctx, Element inputNode)
		{
			IXQEPersist result = null;
			String name = inputNode.getName();
			if (name.equals("XV5ReformSpec"))
			{
				result = new XV5ReformSpec();
				result.restore(ctx, inputNode);
			}
         else if (name.equals("XV5ReportMeasureSpec"))
         {
            result = new XV5ReportMeasureSpec();
            result.restore(ctx, inputNode);
         }
			else
			{
				result = super.create(ctx, inputNode);
			}
			return result;
		}
	}
	

	/**
	 * Routes each known property name through XV5ReformCreator so nested specs are rebuilt;
	 * unknown names go to the base node.
	 */
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
	{
		String pname = node.attributeValue("pname"); //$NON-NLS-1$
		if (pname.equals(ELEMENT_TARGET_SPEC))
		{
			Object val = ctx.elementValue(node, new XV5ReformCreator());
			mTargetSpec = (XV5ReformSpec) val;
		}
		else if (pname.equals(ELEMENT_SOURCE_SPEC))
		{
			Object val = ctx.elementValue(node, new XV5ReformCreator());
			mSourceSpec = (XV5ReformSpec) val;
		}
		else if (pname.equals(ELEMENT_SOURCE_DATASET))
		{
			Object val = ctx.elementValue(node, new XV5ReformCreator());
			mSourceDataset = (RSAPIDataset) val;
		}
      else if (pname.equals(ELEMENT_REPORT_MEASURE))
      {
         Object val = ctx.elementValue(node, new XV5ReformCreator());
         mReportMeasure = (XV5ReportMeasureSpec) val;
      }
      else
		{
			super.restoreElementProperty(ctx, node, inputNode);
		}
	}

}
