package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5ResultCellUpdate;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.utils.V5NodeFormatResolver;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5MemberSummaryFunction;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.v5.cellupdate.AbstractXV5CellUpdateRule;
import com.norbevia.xqe.runtree.v5.cellupdate.XV5CellSpec;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/*
 * The customFormat property is set on V5DataItem nodes. To make the format apply to the V5 result,
 * a decoration node V5ResultCellUpdate is added to the dataset to hold information about
 * which cells the customFormat applies to, together with the format string;
 * the format is registered by the XV5CellUpdateRule when it is applied to the cell.
 */

public class InsertV5ResultCellUpdateDecoration extends AbstractV5ToCogMDXTransformation
{


    /**
     * Runs only in pass 3 and only on V5Edge nodes; passesQueryCondition and passesNodeCondition
     * narrow this further to edges that project at least one dataItem with a customFormat.
     */
    public InsertV5ResultCellUpdateDecoration() 
    {
    
        mName = "Insert V5 result cell update decoration to apply format.";
        
        mPassNumbers = new int[]{ 3 };        
        mTypes       = new int[]{ V5NodeTypeEnum.EDGE }; // V5Edge
    
    } // constructor
    
    
    /**
     * findV5DataItemOnEdge returns the V5DataItem node on the edge that wraps
     * the passed rsapiDataItem, or null if it can not be found.
     * 
     * 
     * @param edge
     * @param rsapiDataItem
     * @return
     */
    private V5DataItem findV5DataItemOnEdge(IXQEQueryNode edge, RSAPIDataItem rsapiDataItem)
    {
        if ( (edge == null) || (rsapiDataItem == null))
        {
            return null;
        }
        
        // The cast assumes edge is a V5Edge; every caller passes the node this transformation was
        // applied to or a V5Edge found by type.
        V5Edge        v5Edge = (V5Edge)edge;
        IXQEQueryNode[] v5DataItems = v5Edge.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, true);
        for (int j = 0; j < v5DataItems.length; j++)
        {                
            V5DataItem    v5DataItem    = ((V5DataItem)v5DataItems[j]);
            // The match is by identity against the RSAPIRefDataItem of the dataItem's parent, so
            // the parent must carry that property; the first match in document order wins.
            RSAPIDataItem refDataItem   = (RSAPIDataItem)v5DataItem.getParent().getPropertyValue("RSAPIRefDataItem");
            if (refDataItem == rsapiDataItem)
            {  
                return ((V5DataItem)v5DataItems[j]);
            }
        }
        
        return null;
        
    }
    
    
    /**
     * Build the cell update rule(s) for the data item found on the MDX edge that wraps the passed rsapi dataItem.
     * If the dataItem expression has _addMemberToSet descendants, nested dataItems with a customFormat that
     * explicitly refer to a member by MUN get their own rule, addressed by that MUN in XV5CellSpec.
     * 
     * @param edge                      The edge in mdx query that projects the dataItem
     * @param rsapiDataset
     * @param nodeFactory
     * @param rsapiRowset
     * @param rsapiDataItem             The rsapi dataItem wrapped in v5 dataItem of the edge,
     * 
     * @return                          true if a rule is generated for the dataItem, false otherwise
     */
    private boolean applyDataItemFormatToV5Result(IXQEQueryNode edge,
                                                  RSAPIDataset rsapiDataset,
                                                  IXQENodeFactory nodeFactory,                                                                      
                                                  RSAPIEdgeRowset rsapiRowset,                                                  
                                                  RSAPIDataItem rsapiDataItem,
                                                  int           dataItemId)
    {
        // When no V5DataItem wraps the rsapi dataItem, nothing is done and false is returned.
        V5DataItem v5DataItem = findV5DataItemOnEdge(edge, rsapiDataItem);
        boolean    status     = false;        
        
       if (v5DataItem != null)
       {               
           List<IXQEQueryNode> dataItems = v5DataItem.getDescendantsOfTypeOrdered(V5NodeTypeEnum.DATAITEM, true);
          /*
           * If there are _addMemberToSet function calls in the dataItem expression, apply the custom format
           * of each nested dataItem that refers to an explicit member.
           */           

           List<IXQEQueryNode> addMemberToSets = v5DataItem.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_ADDMEMBERTOSET_FCN, false);                                      
           // Nested MUN rules are built only when the expression contains _addMemberToSet calls;
           // otherwise only the top dataItem is considered.
           if (!addMemberToSets.isEmpty())
           {
               for(IXQEQueryNode dataItem: dataItems)
               {
                   if (dataItem.getPropertyValue("customFormat") != null)
                   {                                         
                       String v5Name = null;
                       // Two shapes yield a MUN: a member function as the direct child, or a
                       // 201113 node whose single-child 201110 wraps the member function. Any
                       // other shape leaves v5Name null.
                       IXQEQueryNode memberFunction = dataItem.getChild(0);
                       if (memberFunction.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)
                       {
                           // the member function is the direct child
                       }
                       else if (  (memberFunction.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN) 
                                &&(memberFunction.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN)
                                &&(memberFunction.getChild(0).getNumberChildren() == 1)                              
                               )
                       {
                           memberFunction = memberFunction.getChild(0).getChild(0);
                       }
                       if (memberFunction.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)
                       {
                           V5MemberFunction v5MemberFunction = (V5MemberFunction)memberFunction;
                           // Child 1 of the member function is read as the member name; with only
                           // one child there is no explicit MUN.
                           if ( v5MemberFunction.getNumberChildren() > 1) 
                           {
                               Value  name =((V5LiteralValue)(v5MemberFunction.getChild(1))).getValue();
                               v5Name = name.getString();                        
                           }
                       }
                       // A customFormat on a nested dataItem without a usable MUN is treated as an
                       // internal error rather than being silently skipped.
                       if (v5Name == null || v5Name.length() == 0)
                       {
                           /*
                            * If failing to get MUN from dataItem, throw an internal error
                            */
                           edge.throwInternalError("Unexpected custom format on a dataItem with no explicit MUN.");
                       }
                       // This check matters only if throwInternalError returns; an empty name
                       // still passes it.
                       if (v5Name != null)
                       {
                           if (dataItem == v5DataItem)
                           {
                               /*
                                * A MUN and customFormat specified directly on the top dataItem is not expected.
                                */
                               edge.throwInternalError("Unexpected direct custom format on a dataItem with _addMemberToSet descendants.");
                               
                           }
                           // Each nested rule is addressed by its MUN in XV5CellSpec, so it
                           // applies only to that member's cells, not to the whole rowset.
                           applyOneDataItemFormatToV5Result(edge, rsapiDataset, nodeFactory, rsapiRowset, dataItemId, 
                                                            (V5DataItem)dataItem, v5Name);
                       }
                   }
               }
           }
           /*
            * apply customFormat on top dataItem
            */
           status = applyOneDataItemFormatToV5Result(edge, rsapiDataset, nodeFactory, rsapiRowset, dataItemId, 
                                                     v5DataItem, null);                   
       }
       
       return status;
       
    }
    
    /*
     * Build all cellSpec(s) for the data item and based on customFormat(if not null), build associated XV5CellUpdateRule(s), 
     * in order to apply the datItem expression (customFormat not null) to the corresponding cell in V5 result.
     * 
     * @see applyDataItemFormatToV5Result     
     */
    
    private boolean applyOneDataItemFormatToV5Result(IXQEQueryNode edge,
                                                     RSAPIDataset rsapiDataset,
                                                     IXQENodeFactory nodeFactory,                                                                      
                                                     RSAPIEdgeRowset rsapiRowset,
                                                     int          dataItemId,
                                                     V5DataItem  v5DataItem,
                                                     String      finalMun)
    {   
        String    format        = (String)v5DataItem.getPropertyValue("customFormat");
        // A dataItem without customFormat never produces a rule; this is the normal case for most
        // items.
        if (format == null)
        {
            return false;
        }
        
        Integer   solveOrder = v5DataItem.getSolveOrderProperty();

        RSAPIEdge        rsapiEdge      = (RSAPIEdge)edge.getPropertyValue("RSAPIEdge");
        int positionalOrdinal = rsapiEdge.getPositionalOrdinal();
        // The primary spec identifies the cells by edge ordinal, rowset id, dataItem index (-1 for
        // the rowset's ref dataItem) and an optional MUN.
        XV5CellSpec  primaryCellSpec = new XV5CellSpec(positionalOrdinal, 
                                                       rsapiRowset.getRowsetId(),
                                                       dataItemId,
                                                       finalMun);

        List<XV5CellSpec> intersectingCellSpecs = new ArrayList<XV5CellSpec> ();

        boolean  bCreateRule     = true;
        // Intersecting specs are computed only when the format dataItem has a solve order; without
        // one the rule applies with no intersection limits.
        if (solveOrder != null)
        {
            bCreateRule = buildIntersectingCellSpecs(edge, v5DataItem, intersectingCellSpecs);  
        }
        // buildIntersectingCellSpecs returns false when another edge fully takes precedence, and
        // then no rule is added.
        if (bCreateRule)
        {
            addXV5CellUpdateRule(rsapiDataset, nodeFactory, primaryCellSpec, intersectingCellSpecs, format);
            return true;
        }
        return false;
    }
    
    
    /**
     * 
     * For each other non-empty edge of the dataset, check the rowsets for dataItems 
     * which have higher solveOrder than our customer format dataItem. 
     * 
     * A higher solveOrder dataItem that explicitly refers to a member adds, for each of its rowsets,
     * the combination [edgeOrdinal, rowsetId, -1, 'Exclude_' member names] to the intersecting cell specs.
     * Rowsets without higher solveOrder (or controlled by a non-count report summary) add
     * the combination [edgeOrdinal, rowsetId, -1, null].
     *   
     * @param edge                          The edge that projects the custom format dataItem
     * @param v5DataItem
     * @param intersectingCellSpecs
     * @return                              false if all rowsets of another edge have higher solveOrder, with no explicit 
     *                                      member and no report summary rowset, true otherwise
     */
    
    private boolean buildIntersectingCellSpecs(IXQEQueryNode edge,
                                               V5DataItem    v5DataItem,
                                               List<XV5CellSpec>  intersectingCellSpecs)
    {
    
        RSAPIEdge rsapiEdge  = (RSAPIEdge) edge.getPropertyValue("RSAPIEdge");
        RSAPIDataset rsapiDataSet = rsapiEdge.getDataset();
        RSAPIEdge    edges[] = rsapiDataSet.getEdges();
        for (int i = 0; i < edges.length; i++)
        {
            if ((edges[i] == rsapiEdge) || edges[i].isEmpty())
            {
                continue;
            }
            V5Edge        v5EdgeAnother =  null;
            // look up the V5Edge of the other rsapi edge
            MDXQuery mdxQuery = (MDXQuery)edge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            IXQEQueryNode[] v5Edges = mdxQuery.getDescendantsOfType(V5NodeTypeEnum.EDGE, true);
            for(int idx=0;idx<v5Edges.length;idx++)
            {
                RSAPIEdge _rsapiEdge =  (RSAPIEdge) v5Edges[idx].getPropertyValue("RSAPIEdge");
                if (_rsapiEdge == edges[i])
                {
                    v5EdgeAnother = (V5Edge)v5Edges[idx];
                    break;
                }
            }

            String otherDataItemFormatMun = null; // only set when a higher solve order dataItem explicitly references a member

            // iterate through rowsets and check higher solve order data items:
            RSAPIEdgeRowset rowsets[] = edges[i].getRowsets();
            
            /* record dataItems specs on the edge*/
            ArrayList<XV5CellSpec> cellSpecsOnEdge = new ArrayList<XV5CellSpec>();
            
            /* HashSet to keep all rowsets of higher solve order dataItems, with their subtrees*/
            HashSet<RSAPIEdgeRowset> higherSolveOrderRowsets = new HashSet<RSAPIEdgeRowset>();
            
            /* HashSet to keep rowsets that are controlled by non-count report summary functions*/
            HashSet<RSAPIEdgeRowset> reportSummaryRowsets = new HashSet<RSAPIEdgeRowset>();
            
            for(int j=0;j<rowsets.length;j++)
            {
                /*
                 * skip rowsets that already found in higherSolveOrderRowsets because of the ancestry looped below
                 */
                if (higherSolveOrderRowsets.contains(rowsets[j])) {continue;}

                /*- 
                 * 'rowsets[j].getRefDataItem() != null' is to make sure the rowset is controlled by a datItem in v5 datasetq
                 */
                if (rowsets[j].getRefDataItem() != null)
                {
                    // This relies on every ref dataItem of the other edge being wrapped by a
                    // V5DataItem; a null result would fail on the next call.
                    V5DataItem intersectingV5DataItem = findV5DataItemOnEdge(v5EdgeAnother, rowsets[j].getRefDataItem());
                    /*
                     * we need to get all rowsets which are with higher solve order (implied with custom format or calculation) 
                     * and all descendant rowsets of the rowset
                     */
                    List<IXQEQueryNode> measureExpressions = intersectingV5DataItem.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_ADDMEMBERTOSET_FCN, false);
                    if (measureExpressions.isEmpty())
                    {
                        // The order of arguments means this is true when the other edge's item
                        // outranks the format item.
                        if (compareSolveOrder(intersectingV5DataItem, edges[i], v5DataItem, rsapiEdge))
                        {
                            /*
                             * The rowset of a higher solve order intersectingV5DataItem is only skipped when it has no customFormat
                             * and the current edge is the first edge.
                             */  
                            if ((String)intersectingV5DataItem.getPropertyValue("customFormat") != null || rsapiEdge.getPositionalOrdinal() != 0)
                           {
                               V5ToCogMDXUtilities.collectSubTree(rowsets[j], higherSolveOrderRowsets);
                           }
                        }

                        
                        /*
                         * A rowset that is controlled by a report summary (not count) function is treated as a slicer.
                         */
                        
                        List<IXQEQueryNode> aggFuncs = intersectingV5DataItem.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN, false);
                        // A rowset counts as a report summary only if it has summary functions and
                        // none of them has sub type 2; a single count function clears the flag.
                        boolean isNonCountSummary = !aggFuncs.isEmpty();
                        Iterator<IXQEQueryNode> aggFuncsIter = aggFuncs.iterator();
                        while(isNonCountSummary && aggFuncsIter.hasNext())
                        {
                            // sub type 2 is the count summary
                            if ( ((V5MemberSummaryFunction)aggFuncsIter.next()).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_COUNT)
                            {
                                isNonCountSummary = false;
                            }
                        }
                        if (isNonCountSummary)
                        {
                            reportSummaryRowsets.add(rowsets[j]);
                        }
                        
                        // Rowsets without _addMemberToSet never reach the per-member MUN logic
                        // below.
                        continue;
                    }
                    List<IXQEQueryNode> castedDataItems = intersectingV5DataItem.getDescendantsOfCategory(V5NodeTypeEnum.DATAITEM, true);
                    Iterator<IXQEQueryNode> iter = castedDataItems.iterator();
                    while (iter.hasNext())
                    {
                        V5DataItem casted = (V5DataItem)iter.next();
                        
                        // The format dataItem itself, and nested items that are not member
                        // functions, are ignored.
                        if ((casted == v5DataItem) || (casted.getChild(0).getType() != V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN))
                        {
                            continue;
                        }
                        V5MemberFunction v5MemberFunction = (V5MemberFunction)casted.getChild(0);
                        if(    (v5MemberFunction.getNumberChildren() > 1)
                            && compareSolveOrder(casted, edges[i], v5DataItem, rsapiEdge)
                          )
                        { 
                            V5ToCogMDXUtilities.collectSubTree(rowsets[j], higherSolveOrderRowsets);
                            
                            Value  name =((V5LiteralValue)(v5MemberFunction.getChild(1))).getValue();
                            if (otherDataItemFormatMun == null)
                            {
                                // member names are joined as "Exclude_<name>_<name>_..."
                               otherDataItemFormatMun = "Exclude_";
                            }
                            // Names from every qualifying member on this edge go into one string.
                            // For example, members a and b give "Exclude_a_b_".
                            otherDataItemFormatMun +=  name.getString()+"_";
                        }
                    } // each data item                
                }
            }   // each rowset 
            
            // Returning false here ends the search for all edges, so later edges are never
            // examined. The size comparison works because the set only ever holds rowsets of this
            // edge.
            if (higherSolveOrderRowsets.size() == rowsets.length && otherDataItemFormatMun == null && reportSummaryRowsets.isEmpty())  
            {
                /*
                 * all rowsets of the other edge take precedence, so applying the format is not needed.
                 */
                return false;
            }
            // When nothing on this edge outranks the format item, no specs are added for the edge,
            // and so the rule is not limited along it.
            if (!higherSolveOrderRowsets.isEmpty())
            {
                for(int j=0;j<rowsets.length;j++)
                {
                    // Report summary rowsets always get an unrestricted spec, even when they also
                    // outrank the format item.
                    if (higherSolveOrderRowsets.contains(rowsets[j]) && !reportSummaryRowsets.contains(rowsets[j]))
                    {
                        if (otherDataItemFormatMun != null)
                        {
                            /*
                             * build a XV5CellSpec with other dataItem that has higher solve order and selects member overlapped with current rowset 
                             */
                            cellSpecsOnEdge.add(new XV5CellSpec(edges[i].getPositionalOrdinal(), 
                                                                 rowsets[j].getRowsetId(),
                                                                 -1, // cellOrdinal 
                                                                 otherDataItemFormatMun)); // memberUniqueName explicitly specified
                        }
                         //else: For the rowsets of higher solveOrder with custom format or calculation, we dont need to fix current custom format.
                         
                    }
                    else
                    {
                        /*
                         * build a XV5CellSpec when other dataItem does not have higher solve order, or it is a rowset
                         * of report summary, we fix current custom format.
                         */
                        cellSpecsOnEdge.add(new XV5CellSpec(edges[i].getPositionalOrdinal(), 
                                         rowsets[j].getRowsetId(),
                                         -1,  // cellOrdinal
                                         null));  // customFormatMun
                    }
                }

                if (!cellSpecsOnEdge.isEmpty())
                {
                    intersectingCellSpecs.addAll(cellSpecsOnEdge);
                }
            }
        }
        
        return true;
    }
    
    /*
     * Returns true if v5DataItem takes precedence over otherV5DataItem by solve order;
     * ties are broken by calculation, then by edge ordinal.
     */


    private boolean compareSolveOrder(V5DataItem v5DataItem, RSAPIEdge edge, V5DataItem otherV5DataItem, RSAPIEdge otherEdge)
    {

        if ((v5DataItem == null) || (otherV5DataItem == null))
        {
            return false;
        }

        Integer v5DataItemSolveOrder = v5DataItem.getSolveOrderProperty();        
        Integer otherV5DataItemSolveOrder = otherV5DataItem.getSolveOrderProperty();


        if (otherV5DataItemSolveOrder == null)
        {
            return true;
        }

        if (v5DataItemSolveOrder == null)
        {
            return false;
        }

        if (v5DataItemSolveOrder.intValue() == otherV5DataItemSolveOrder.intValue() )
        {
            boolean  bIsCalc1 = v5DataItem.getChildrenOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION).length > 0 ||
                                v5DataItem.getChildrenOfCategory(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN).length > 0;
            boolean  bIsCalc2 = otherV5DataItem.getChildrenOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION).length > 0 ||
                                otherV5DataItem.getChildrenOfCategory(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN).length > 0;
            if (bIsCalc1 == bIsCalc2)
            {
                return (edge.getPositionalOrdinal() > otherEdge.getPositionalOrdinal()) ? true : false;
            } 
            else
            {
                return bIsCalc1;
            }
        }
        
        return (v5DataItemSolveOrder.intValue() > otherV5DataItemSolveOrder.intValue()) ? true : false;
    }
    
    
    
    /*
     * insert V5ResultCellUpdate node to V5DatasetQuery, if V5ResultCellUpdate already exist, update it,
     * otherwise, create one and attach to V5DatasetQuery;
     * register the format string to FormatService
     * create cellupdate rule and add to V5ResultCellUpdate node.
     */
    
    
    //Create a rule of the dataItem and the formatString and add it into the V5ResultCellUpdate node
    private void addXV5CellUpdateRule(RSAPIDataset         rsapiDataSet, 
                                      IXQENodeFactory      nodeFactory,                                                                
                                      XV5CellSpec          primaryCellSpec,
                                      List<XV5CellSpec>    intersectingCellSpecs,                                   
                                      String               format)
    {   
        final String        formatString = format;
        boolean isCrossTab               = rsapiDataSet.isCrossTabReport();
        AbstractXV5CellUpdateRule  cellUpdateRule  = null;
        if (isCrossTab)
        {
            // Crosstab results are updated through ICell; other results are updated through the
            // IValue overload, which acts only on a ContextValue.
            cellUpdateRule = new AbstractXV5CellUpdateRule(primaryCellSpec)
            {
                @Override
                public boolean apply(ICell cell)
                {                                                                                                                                           
                    FormatService formatService = FormatService.getInstance();
                    if ( null != formatService )
                    {
                        Value value = (Value)cell.getValue();
                        if ( value instanceof NumericValue )
                        {
                            /*
                             * keep the current format when both formats are integer formats
                             */
                            
                            String currentFormat = formatService.retrieveFormatString(value.getFormatId());
                            // When both formats are integer formats, the cell is left unchanged
                            // but the rule still reports that it applied.
                            if ((V5NodeFormatResolver.isIntegerFormat(currentFormat) ) && V5NodeFormatResolver.isIntegerFormat(formatString))
                            {                
                                                                                 
                                return true;
                            }                  
                        }
                        
                        /*
                         * Format a copy of the value, to avoid more than one expression sharing the format id.
                         */
                        
                        value = (Value)value.copy();
                        
                        // The copy is placed into the cell before its format id is changed, so any
                        // shared original value keeps its own format.
                        cell.setValue(value);
                        value.setFormatId(formatService.registerV5Format(formatString, null /* locale */));
                    }
                    
                    return true;
                }
            };
        }
        else
        {
            cellUpdateRule = new AbstractXV5CellUpdateRule(primaryCellSpec)
            {
                @Override
                public boolean apply(IValue value)
                {                                                  
                    // Values that are not ContextValue are reported as not handled.
                    if (!(value instanceof ContextValue) )
                        return false;
                    FormatService formatService = FormatService.getInstance();
                    if ( null != formatService )
                    {
                        Value  realValue = (Value)((ContextValue)value).getValue();
                        if ( realValue instanceof NumericValue )
                        {
                            /*
                             * keep the current format when both formats are integer formats
                             */
                            
                            String currentFormat = formatService.retrieveFormatString(realValue.getFormatId());
                            
                            if ((V5NodeFormatResolver.isIntegerFormat(currentFormat) ) && V5NodeFormatResolver.isIntegerFormat(formatString))
                            {
                                return true;
                            }
                        }                      
                        
                        /*
                         * Format a copy of the value, to avoid more than one expression sharing the format id.
                         */
                        
                        realValue = (Value)realValue.copy();
                        
                        ((ContextValue)value).setValue(realValue);
                        realValue.setFormatId(formatService.registerV5Format(formatString, null /* locale */));
                    }
                    
                    return true;
                }
            };
        }
        
        // The intersecting specs are attached before the rule is registered, so the rule is
        // complete when it is stored.
        cellUpdateRule.addIntersectingCellSpec(intersectingCellSpecs);
        V5ResultCellUpdate cellUpdateNode = null;
        // get the V5ResultCellUpdate node    
        int        descendantType = LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE;
        // One V5ResultCellUpdate node per dataset collects all rules; it is created on first use
        // and inserted as the parent of the dataset's first child.
        IXQEQueryNode[] nodeCellUpdate   = rsapiDataSet.getDescendantsOfType(descendantType, false);
        
        if (nodeCellUpdate.length == 0)
        {
            cellUpdateNode = (V5ResultCellUpdate)nodeFactory.createNode(LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE);      
            rsapiDataSet.getChild(0).insertParent(cellUpdateNode);
        }
        else
        {
            cellUpdateNode = (V5ResultCellUpdate)nodeCellUpdate[0]; 
        }
        
        cellUpdateNode.addCellUpdateRule(cellUpdateRule);        
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
    {
        IXQENodeFactory nodeFactory   = environment.getNodeFactory();
        
        RSAPIDataset rsapiDataset     = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        RSAPIEdge        rsapiEdge      = (RSAPIEdge)node.getPropertyValue("RSAPIEdge");

        RSAPIEdgeRowset  rowsets[]      = rsapiEdge.getRowsets();

        for(int i=0; i<rowsets.length; i++)
        {
            RSAPIDataItem refDataItem = rowsets[i].getRefDataItem();
            if (refDataItem != null)
            {
                // The rowset's ref dataItem uses -1 as its dataItem id, and the dataItems of the
                // rowset use their index in getDataItems().
                applyDataItemFormatToV5Result(node, rsapiDataset, nodeFactory, rowsets[i], refDataItem, -1);
            }

            RSAPIDataItem [] dataItems = rowsets[i].getDataItems();

            for(int j=0;j<dataItems.length;j++)
            {
                applyDataItemFormatToV5Result(node, rsapiDataset, nodeFactory, rowsets[i], dataItems[j], j );
            }
        } // for each rowset of this edge
        
        // The format properties are removed after the rules are built, so a later run does not
        // find customFormat and add the same rules again.
        IXQEQueryNode[] dataItems = node.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, true);
        
        for(IXQEQueryNode dataItem: dataItems)
        {
            dataItem.removeProperty("customFormat");
            dataItem.removeProperty("customFormatSolveOrder");
        }
        
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        boolean ret = super.passesQueryCondition(node, environment);
        
        if(ret)
        {
            // skip multidimensional subqueries
            V5QuerySet v5QuerySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
            if(v5QuerySet != null && v5QuerySet.isMultidimensionalSubquery())
                ret = false;
        }
        if (ret)
        {
            /*
             *  if there is a stage beyond datasetq and the stage accepts ref dataitem that can refer to the dataitem on datasetq, 
             *  the rsapiEdge:[refDataItem, rowsets] wont be right reference for the refDataItem added by outer stage.
             */
            IXQEQueryNode dataset = node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
            // The edge is processed only when the dataset sits directly under a V5QuerySet; any
            // outer stage could change which dataItem a refDataItem points to.
            if (dataset.getParent().getType() != V5NodeTypeEnum.QUERYSET)
            {
                ret = false;
            }
        }
        
        return ret;
        
    } // passesQueryCondition()
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) 
    {
        XQETrace      trace     = environment.getTrace();
        
        // Descendants are searched with the same flag that apply uses, so apply sees the same set
        // of dataItems.
        IXQEQueryNode[] dataItems = node.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, true);
        
        if (dataItems.length == 0)
        {
            traceNodeCondition(false, "The V5Edge has not DataItem descendants.", trace);
            return false;
        }
        
        boolean status = false;
        for (int i=0; i<dataItems.length; i++)     
        {
            if (dataItems[i].getPropertyValue("customFormat") != null)
            {
                status = true;
                break;
            }
        }
        
        if (!status)
        {
            traceNodeCondition(false, 
                               "Only default is used, therefor no need to resolve format.", 
                               trace);
            return false;
        }
        else
        {
            traceNodeCondition(true, 
                               "The V5Edge projects DataItem that has custom format need to be applied to V5 result.", 
                               trace);
            return true;
        }
    } // passesNodeCondition()
    
}
