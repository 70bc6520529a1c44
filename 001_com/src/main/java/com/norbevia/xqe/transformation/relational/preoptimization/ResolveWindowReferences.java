/*
 * Resolves window specifications that refer by name to entries of a project's window list, then
 * drops the list from the project. passesNodeCondition fires when a window list is present and the
 * enclosing query block has no data source or that source does not support the list. apply
 * detaches the list first and then gathers the window nodes under the project, so the definitions
 * inside the list are not among them. Each named reference is matched against the list, checked
 * against its definition, given copies of the definition's partition-by, order-by and frame, and
 * stripped of its reference name.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.ast.sql.SQLWindowList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.List;

/**
 * A transformation which will resolve references to window list and 
 * eliminate the window list from the project.
 * 
 */
public class ResolveWindowReferences extends RQETransformation
{

  /**
   * Default Class Constructor
   */
  public ResolveWindowReferences()
  {
    mName = "Resolve references to window list, " +
            "and eliminate the window list from the project node.";
    mPassNumbers = new int[]{ 0 };
    mTypes = new int[]{ SQLNodeTypeEnum.SQLPROJECT,
                          SQLNodeTypeEnum.SQLGROUPBY};
  }

  @Override
  public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
  {
    SQLProject projectNode = (SQLProject)node;
    SQLWindowList windowList = projectNode.getWindowList();
    // Detaching here removes the list from the project and also keeps its own window definitions
    // out of the descendant search below; the detached list is still read while resolving.
    windowList.detach();
    List<IXQEQueryNode> windows = node.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLWINDOW,
                                                                            SQLNodeTypeEnum.SQLQUERYBLOCK);
    resolveWindowReferences(windows, windowList, environment);
  }

  /**
   * Try and resolve each sqlwindow as a reference to
   * a sqlwindowlist element.
   */
  private void resolveWindowReferences( List<IXQEQueryNode> windows, 
                                        SQLWindowList windowList, 
                                        IPlanningEnvironment environment )
  {
    IXQENodeFactory nodeFactory = environment.getNodeFactory();
    // Windows without a reference name need no resolution and are passed over; a named one that
    // matches no list entry stops planning with an exception after the scan.
    for( int i = 0; i < windows.size(); i++ )
    {
        Boolean resolved = false;
        SQLWindow ref = (SQLWindow)windows.get(i);
        if( ref.getReferenceName() == null )
        {
            continue;
        }
        int j = 0;
        while( j < windowList.getNumberChildren() )
        {
            SQLWindow window = (SQLWindow)windowList.getChild(j);
            // Windows without a reference name are skipped above, so only references are matched here.
            if( ref.getReferenceName().equals(window.getName()) )
            {
                IXQEQueryNode refPartitionBy = ref.getPartitionBy();
                IXQEQueryNode refOrderBy = ref.getOrderBy();
                IXQEQueryNode wOrderBy = window.getOrderBy();
                String wFrameUnits = window.getWindowFrameUnits();
                
                // A reference may not add its own partition-by, may not add an order-by when the
                // definition has one, and may not add an order-by or a frame when the definition
                // has a frame. For example, a reference holding only an ORDER BY to a definition
                // holding only a PARTITION BY passes all three checks and ends with both clauses.
                if( refPartitionBy != null )
                {
                    throw new XQERuntimeException( 
                            XQEMessageKeys.PLN_PartitionByNotAllowed, 
                            window.getName() );
                }
                else if( refOrderBy != null && wOrderBy != null )
                {
                    throw new XQERuntimeException( 
                            XQEMessageKeys.PLN_OrderByNotAllowed, 
                            window.getName() );
                }
                else if( ( refOrderBy != null ||
                           ref.getWindowFrameUnits() != null ) &&
                         wFrameUnits != null )
                {
                    throw new XQERuntimeException( 
                            XQEMessageKeys.PLN_WindowFrameNotAllowed, 
                            window.getName() );
                }
                
                // get partition by
                IXQEQueryNode wPartitionBy = window.getPartitionBy();
                if( wPartitionBy != null )
                {
                    // Deep copies keep each reference's clauses separate from the list, so one
                    // definition can serve several references.
                    ref.addChild( nodeFactory.deepCopyNode(wPartitionBy) );
                }
                // get order by
                if( wOrderBy != null )
                {
                    ref.addChild( nodeFactory.deepCopyNode(wOrderBy) );
                }
                // get window frame
                if( wFrameUnits != null )
                {
                    // The frame is copied only when the definition has one; the checks above
                    // ensure the reference had none of its own in that case.
                    ref.setWindowFrameUnits( wFrameUnits );
                    ref.setWindowFrameLowerBound( window.getWindowFrameLowerBound() );
                    ref.setWindowFrameUpperBound( window.getWindowFrameUpperBound() );
                }
                // Clearing the name turns the window into an ordinary specification, so it is not
                // treated as a reference again.
                ref.setReferenceName(null);
                resolved = true;
                break;
            }
            ++j;
        }
        if( !resolved )
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_CouldNotResolveWindowRefs);
        }
    }    
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();
    SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
    IDataSource dataSource  = 
                 pQueryBlock.getDataSource();
    // The cast assumes a project node; a missing window list makes the condition false, as there
    // is nothing to resolve.
    SQLWindowList windowList = ((SQLProject)node).getWindowList();
    boolean status = windowList != null && 
                     (dataSource == null ||
                     !windowList.isSupported(dataSource));

    if (status)
    {
      traceQueryCondition(status, "WINDOW LIST is present in the projection.", trace);
    }
    else
    {
      traceQueryCondition(status, "WINDOW LIST is not present in the projection.", trace);
    }

    return status;
  }
}
