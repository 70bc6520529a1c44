/*
 * Turns local-processing node type ids, or simple class names, into new query nodes. A name is
 * first resolved to an id through LocalProcessingNodeTypeEnum's table, and the id is switched on
 * to pick the node class. Only nodes reached by name receive an id, the planning environment and a
 * saved type here. getLowNodeID and getHighNodeID report the id range this factory covers.
 */
package com.norbevia.xqe.ast.localprocessing;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.localprocessing.v5.V5AlternateMeasureCellUpdate;
import com.norbevia.xqe.ast.localprocessing.v5.V5ErrorCellListUpdate;
import com.norbevia.xqe.ast.localprocessing.v5.V5ListReportSummary;
import com.norbevia.xqe.ast.localprocessing.v5.V5ListReportSummaryRule;
import com.norbevia.xqe.ast.localprocessing.v5.V5MasterDetailWindow;
import com.norbevia.xqe.ast.localprocessing.v5.V5PositionRow;
import com.norbevia.xqe.ast.localprocessing.v5.V5ResultCellUpdate;
import com.norbevia.xqe.ast.localprocessing.v5.V5ShowAll;
import com.norbevia.xqe.ast.localprocessing.v5.V5ShowAllRule;
import com.norbevia.xqe.ast.localprocessing.v5.V5Suppress;
import com.norbevia.xqe.ast.localprocessing.v5.V5SuppressRowUsingEdgeContext;
import com.norbevia.xqe.ast.localprocessing.v5.V5SuppressRule;

public class LocalProcessingNodeFactory extends XQENodeFactory
{
    /**
     * Only constructs the node; the id, planning environment and saved type are set by
     * createNodeByName, not by this method.
     */
    @Override
    public IXQEQueryNode componentCreateNode(int type)
    {
    	IXQEQueryNode returnNode = null; 
        switch (type)
        {

            case LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY:
                returnNode = new OLAPHierarchyDecoration();
                break;

            case LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL:
                returnNode = new OLAPComputeCellOrdinalDecoration();
                break;

            case LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE:
                returnNode = new RemoveEdge();
                break;

            case LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_ROW:
                returnNode = new OLAPEmptyRowDecoration();
                break;

            case LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE:
                returnNode = new SQLValueDecoration();
                break;

           case LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE:
            	returnNode = new V5ResultCellUpdate();
            	break;

            case LocalProcessingNodeTypeEnum.OLAP_DECORATION_NULLCELL:
                returnNode = new OLAPNullCellDecoration();
                break;

            case LocalProcessingNodeTypeEnum.V5_POSITION_ROW:
                returnNode = new V5PositionRow();
                break;

            case LocalProcessingNodeTypeEnum.V5_SUPPRESS_ROW_USING_EDGE_CONTEXT:
                returnNode = new V5SuppressRowUsingEdgeContext();
                break;

            case LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_VALUESET:
                returnNode = new OLAPEmptyValueSetDecoration();
                break;
                
            case LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY:
     		   returnNode = new V5ListReportSummary();
     		   break;
     		
     		case LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE:
     		   returnNode = new V5ListReportSummaryRule();
     		   break;
     		   
     		case LocalProcessingNodeTypeEnum.OLAP_DECORATION_CELL_MAPPING:
     		   returnNode = new OLAPCellMappingDecoration();
     		   break;
     		case LocalProcessingNodeTypeEnum.V5_SUPPRESS:
      			returnNode = new V5Suppress();
      			break;
      		case LocalProcessingNodeTypeEnum.V5_SUPPRESS_RULE:
      			returnNode = new V5SuppressRule();
      			break;
      		case LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION:
      			returnNode = new RelationalOlapDecorationNode();
      			break;
      		case LocalProcessingNodeTypeEnum.V5_ALTERNATE_MEASURE_CELL_UPDATE:
            	returnNode = new V5AlternateMeasureCellUpdate();
            	break;
            case LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW:
               returnNode = new V5MasterDetailWindow();
               break;
            case LocalProcessingNodeTypeEnum.V5_RESULT_ERROR_CELL_LIST_UPDATE:
               returnNode = new V5ErrorCellListUpdate();
               break;
            case LocalProcessingNodeTypeEnum.V5_SHOW_ALL:
                returnNode = new V5ShowAll();
                break;
            case LocalProcessingNodeTypeEnum.V5_SHOW_ALL_RULE:
                returnNode = new V5ShowAllRule();
                break;

             // Unknown ids fall through to null, as do ids such as OLAP_DECORATION_EDGE and
             // ABSTRACT_OLAP_DECORATION whose classes are abstract, so callers must handle a null
             // result.
             default:
             	break;
        }
        return returnNode;
    }

    /**
     * Bounds 601006 to 701006 from LocalProcessingNodeTypeEnum; every id built above lies between
     * 601009 and 601029, inside that range.
     */
    public int getLowNodeID()
    {
        return LocalProcessingNodeTypeEnum.LOCAL_PROCESSING_NODE_START;
    }

    public int getHighNodeID()
    {
        return LocalProcessingNodeTypeEnum.LOCAL_PROCESSING_NODE_END;
    }

    /*
     *  This overrides createNodeByName of xqeNodeFactory in order to get a hand
     * on LocalProcessingNodeTypeEnum so the getTypeByName method can be called. 
     */  
    public IXQEQueryNode createNodeByName(String name)
    {
        IXQEQueryNode xNode = null;
        // Null for any name missing from the enum's table, for example "OLAPEdgeDecoration", in
        // which case nothing is created and no id is used.
        Integer type = LocalProcessingNodeTypeEnum.getTypeByName(name);
        if(  type != null )
        {
            xNode = this.componentCreateNode(type);
            if( xNode != null )
            {
                // Ids are drawn from the inherited generator only for nodes that were actually
                // built, so a failed lookup leaves the generator unchanged. The saved type is the
                // node's own getType value.
                xNode.setNodeId(mIdGenerator.getNextID());
                xNode.setPlanningEnvironment(environment);
                xNode.saveNodeType(xNode.getType());
            }
        }
        return xNode;
    }

}
