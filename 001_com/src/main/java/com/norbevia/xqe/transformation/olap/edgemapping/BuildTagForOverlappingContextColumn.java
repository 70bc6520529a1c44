package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPContextColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionFactory;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.LockContextColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.Remove;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Set;

/**
 * BuildTagForOverlappingContextColumn transformation builds tagged OLAPColumns in OLAPRow levels
 * wherever OLAPContextColumn's overlap so as to ensure that OLAPColumns in the same OLAPRow
 * do not overlap.
 */
public class BuildTagForOverlappingContextColumn extends Transformation{

    /** Transformation applied property name. */
    public static final String BUILDTAGFOROVERLAPPINGCONTEXTCOLUMN_APPLIED = "BuildTagForOverlappingContextColumnApplied";

    /** Constructor fills Transformation base properties. */
    public BuildTagForOverlappingContextColumn(){
        mName = "Build tags between overlapping columns of a single hierarchy edge";
        mPassNumbers = new int[] {36};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_EDGE};
    }

    /** Apply method encapsulates the logic of the transformation for the argument node,
     *  using the given XQEPlanningEnvironment.
     *  @param node the IXQEQueryNode to which the transformation needs to be applied.
     *  @param env the XQEPlanningEnvironment useful to the transformation.
     */

    public void apply(IXQEQueryNode node, PlanningEnvironment env) {
        MDXEdge mdxEdge = (MDXEdge)node;
        IXQEQueryNode[] mdxGroupList = mdxEdge.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, false);
        for (IXQEQueryNode node1 : mdxGroupList) {
            CogMDXGroup cogMDXGroup = (CogMDXGroup)node1;
            if(mdxEdge.isProjectedDescendant(cogMDXGroup) && isTaggingRequired(cogMDXGroup)){
                // Only the first column of the group is used; isTaggingRequired has already
                // checked that it is a context column, which makes this cast hold.
                OLAPContextColumn cogMDXGroupColumn = (OLAPContextColumn)cogMDXGroup.getAbstractOLAPColumnList().get(0);
                // The tagged column takes the tuple position of the group's hierarchy among the
                // edge's projected hierarchies, so it lines up with that hierarchy.
                int aTuplePosition = mdxEdge.getHierarchyInfo().getProjectedHierarchyIndex(cogMDXGroupColumn.getHierarchy());
                EdgeElementFactory edgeElementFactory = env.getEdgeElementFactory();
                // create a row with a Remove action to hold the tagged OLAPColumn
                OLAPRow tagRow = (OLAPRow)edgeElementFactory.createEdgeElementByType(0);
                Remove remove = new Remove();
                tagRow.addAction(remove);
                // create a tagged column in the row along with a LockContextColumn action
                OLAPColumn aColumn = (OLAPColumn)edgeElementFactory.createEdgeElementByType(2);
                aColumn.setTuplePosition(aTuplePosition);
                aColumn.setHierarchy(cogMDXGroupColumn.getHierarchy());
                aColumn.setAbstractMDXSetProperties(cogMDXGroup);
                // A report hierarchy flag that the group's set properties already supplied is
                // kept; the edge's report hierarchies only fill it in when it is still unset.
                if(aColumn.getRules().getIsReportHierarchy() == null){
                    Set<IHierarchy> reportHierarchies = mdxEdge.getReportHierarchies();
                    aColumn.getRules().setReportHierarchy(reportHierarchies.contains(cogMDXGroupColumn.getHierarchy()));
                }
                tagRow.addColumn(aColumn, false);
                // Set the tag attribute of the new OLAPRow to true.
                tagRow.setTag(true);
                ActionFactory actionFactory = edgeElementFactory.getActionFactory();
                // The lock action records the context column by id and class name, not by
                // reference, so it points at that column from inside the tag row.
                LockContextColumn lockContextColumn = (LockContextColumn)actionFactory.createActionByType(ActionTypeEnum.LOCK_CONTEXT_COLUMN_TYPE);
                lockContextColumn.setTargetId(cogMDXGroupColumn.getId());
                lockContextColumn.setTargetClassName(cogMDXGroupColumn.getClass().getName());
                tagRow.addAction(lockContextColumn);
                // The column's parent is a row and that row's parent is taken to be the row cycle;
                // the cast fails if the layout differs.
                OLAPRowCycle rowCycle =(OLAPRowCycle)cogMDXGroupColumn.getParentRow().getParentRow();
                // The tag row goes in at the index the group's own row had, so it lands directly
                // before that row and the original row shifts one place down.
                rowCycle.insertRow(tagRow, rowCycle.indexOf(cogMDXGroupColumn.getParentRow()));
                // Marking the group makes isTaggingRequired return false for it afterwards, so a
                // group never gets a second tag row.
                cogMDXGroup.setPropertyValue("tagTypeReq", "eachTuple");
            }
        }
        // The applied flag is set even when no group needed a tag, so passesNodeCondition rejects
        // this edge on every later visit and the pass runs at most once per edge.
        mdxEdge.setPropertyValue(BUILDTAGFOROVERLAPPINGCONTEXTCOLUMN_APPLIED, Boolean.TRUE);
    }

    /**
     * This method checks if it is desirable to create tagged rows within the OLAPRow's childrem
     * that should hold the member descriptors for the OLAPContextColumn of the cogMDXGroup. Inserting
     * an overlapping row in the current row cycle make sure we do bucketize data on each tuple of the
     * hierarchy column
     *
     * @param cogMDXGroup - The CogMDXGroup currently being processed to see if tagging is required.
     * @return true if the cogMDXGroup is potentially overlapping with neighbour cogMDXGroup's in the crosstab
     */
    public boolean isTaggingRequired(CogMDXGroup cogMDXGroup){
        // Groups that project more than one hierarchy are never tagged; only single-hierarchy
        // groups are checked for overlap.
        if(cogMDXGroup.getHierarchyInfo().getNumProjectedHierarchies()>1){
           return false;
        }else{
            // if cogMDXGroup property is already marked, we do not need to tag this member function
            String value = (String)cogMDXGroup.getPropertyValue("tagTypeReq");
            if(value != null && value.equals("eachTuple")){
                return false;
            }
        }

        // A group whose first child has this type is excluded; getChild(0) assumes the group has
        // at least one child.
        if(cogMDXGroup.getChild(0).getType()== OLAPNodeTypeEnum.COGMDX_EMPTYSET){
            return false;
        }

        if(cogMDXGroup.getAbstractOLAPColumnList()!=null && cogMDXGroup.getAbstractOLAPColumnList().get(0).isContext()){
            OLAPContextColumn cogMDXGroupColumn = (OLAPContextColumn)cogMDXGroup.getAbstractOLAPColumnList().get(0);
            // Unlike in apply, the column's direct parent is cast to the row cycle here, and every
            // row of that cycle is compared with it.
            OLAPRowCycle rowCycle =(OLAPRowCycle)cogMDXGroupColumn.getParentRow();
            int numberOfRows = rowCycle.getNumberOfRows();
            for(int i=0; i< numberOfRows; i++){
                AbstractOLAPRow currentRow = rowCycle.getRow(i);
                // Each row is judged only by its first column's rules; one overlap is enough to
                // require a tag. The group's own row is also in the loop.
                if(currentRow.getFirstColumn().getRules().overlaps(cogMDXGroupColumn.getRules())){
                    return true;
                }
            }
        }else{
           return false;
        }
        return false;
    }

    /** @see Transformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment) */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {

        // get the trace
        XQETrace trace = env.getTrace();
        MDXEdge mdxEdge = (MDXEdge)node;
        XOLAPEdgeMapping edgeMapping = mdxEdge.getXOLAPEdgeMapping();
        if(edgeMapping ==  null || edgeMapping.getRootRowCycle()==null){
            traceNodeCondition(false,
                   "Associated XOLAPEdgeMapping node is not found or initialized.",
                   trace);
            return false;
        }
        if(edgeMapping.getRootRowCycle().getNumberOfRows() == 0){
            traceNodeCondition(false,
                   "Associated XOLAPEdgeMapping is empty.",
                   trace);
            return false;
        }

        if(node.getPropertyValue(BUILDTAGFOROVERLAPPINGCONTEXTCOLUMN_APPLIED)!= null){
            traceNodeCondition(false,
                  "BuildTagBetweenOverlappingPaths was applied already.",
                  trace);
            return false;
        }

        // PowerCube sources must wait until the root alias MUN rules were rebuilt.
        MDXQuery mdxQuery = (MDXQuery)mdxEdge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        String queryDataSource = mdxQuery.getDataSourceType();
        String propValue = "RebuildMUNRulesForPowerCubeRootAliasesApplied";
        // Only for PowerCube sources is the flag compared by reference against Boolean.TRUE, so
        // any other stored object, even an equal Boolean, keeps this pass waiting.
        if (queryDataSource.equals("PC") && mdxEdge.getPropertyValue(propValue)!=Boolean.TRUE) {
            traceNodeCondition(false,
                    "This transformation is not applicable yet.",
                    trace);
            return false;
        }
        traceNodeCondition(true,
                "This transformation is applicable.",
                trace);
        return true;
    }
}
