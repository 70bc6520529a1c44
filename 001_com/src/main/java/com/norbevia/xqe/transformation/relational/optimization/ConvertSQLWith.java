package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.rsapi.IRSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The class is transformation for WITH clause. In this transformation,
 * the WITH clause and all table definitions are deleted from SQL. The
 * SQLRelation nodes referring to the table definitions are replaced with
 * the definitions, and the WITH clause and remaining definition nodes are
 * detached from the tree.
 */
public class ConvertSQLWith extends RQETransformation
{
    /**
     * The constructor.
     */
    public ConvertSQLWith()
    {
        mName = "Rewrite a WITH clause specification.";
        // Bottom up, so inner WITH clauses are turned into derived tables before the outer ones.
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mPassNumbers = new int[] { 10 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLWITH };
    }

    /**
     * Convert WITH clause to derived tables. The WITH clause and all
     * SQLRelation nodes are delete from SQL. Derived tables are instead
     * added to the FROM clause.
     *
     * @param node - node conveyed by QTE engine
     * @param env - planning environment
     *
     * @see RQETransformation#apply(IXQEQueryNode, IPlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env)
    {
        IXQENodeFactory nodeFactory = env.getNodeFactory();

        // References must be replaced while the definitions are still children of the WITH node.
        convertWithToDerivedTable(node, nodeFactory);

        // Delete WITH clause, definition child is exchanged in the tree
        // structure.
        int nCTE = node.getNumberChildren()-1;
        for (int i = 0; i < nCTE; ++i)
        {
            node.getChild(0).detach();
        }

        // The main definition child is exchanged in the tree structure.
        IXQEQueryNode definitionNode = node.getChild(0);
        // A foreign main query block is extracted so that it joins the enclosing block instead of
        // staying nested.
        if ((definitionNode.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) &&
            (((SQLQueryBlock)definitionNode).isForeign()))
        {
            definitionNode.extract();
        }

        // WITH clause extraction from main definition - WITH clause is deleted
        // from SQL.
        node.extract();
    }

    /**
     * Tests preconditions of the transformation. If one of them returns FALSE,
     * the transformation is skipped.
     * <ol>
     *   <li>The query block containing WITH clause must point to the foreign
     *   data source.</li>
     *   <li>If the data source doesn't support WITH clause or if the user
     *   disabled the WITH clause, the WITH clause must be extracted.</li>
     *   <li>If the WITH clause is under a SQLRangeVar and the data source
     *   doesn't support WITH clauses in derived tables, or if it is nested in
     *   another WITH clause and the data source doesn't support nested WITH
     *   clauses, the WITH clause must be extracted.</li>
     * </ol>
     *
     * @see RQETransformation#passesNodeCondition(IXQEQueryNode, IPlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env)
    {
    	XQETrace trace = env.getTrace();
        SQLQueryBlock qBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

        // A WITH clause outside a foreign query block is never rewritten here.
        boolean passes = qBlock != null && qBlock.isForeign();

        // 1. The query block containing WITH must point to the foreign data
        //    source.
        if (passes)
        {
            passes = false;
            // Get governors values from report specification
            IRSAPIDataset rs = (IRSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
            if (rs != null)
            {
                Governors govs = rs.getGovernors();
                // check for conditions
                passes = !govs.getSqlWithClause();
            }

        	          	
            if (!passes)
            {
                IDataSource ds = qBlock.getDataSource();
                IDataSourceCapabilities dsCapabilities = ds.getCapabilities();

                // 2. If the data source doesn't support WITH clause or if the
                //    user disabled the WITH clause, the WITH clause must be
                //    extracted.
                passes = !SQLWith.isFeatureSupported(dsCapabilities);

                if (!passes)
                {
                	SQLRangeVar rv = (SQLRangeVar)node.getAncestorOfType(SQLNodeTypeEnum.SQLRANGEVAR);
                	//check under a rv
                	if(rv != null)
                	{
                		passes = !dsCapabilities.isSupported("supports.withClauseInDerivedTable");
                	}
                }
                if (!passes)
                {
                    IXQEQueryNode ancstr = node.getAncestorOfType(SQLNodeTypeEnum.SQLWITH);
                    //if nested With then check capabilities
                     passes = ancstr != null && ancstr.isAncestor(qBlock) && 
                     !dsCapabilities.isSupported("supports.nestedWithClause");
                }
            }
        }
        if(passes)
        {
        	// The wording of the two trace messages is reversed from what their names suggest,
        	// because passes means the rewrite runs.
        	traceQueryCondition(passes, "The WITH clause is not supported in this context, or a governor is set." ,trace);
        }
        else
        {
        	traceQueryCondition(passes, "The WITH clause is supported, and the governor is not set." , trace);
        }
        return passes;
    }

    /**
     * Convert WITH clause to derived table (e.g. FROM (select ...)).
     *
     * @param withClause the WITH clause node
     * @param nodeFactory factory used to copy definitions
     */
    private static void convertWithToDerivedTable(IXQEQueryNode withClause, IXQENodeFactory nodeFactory)
    {
    	//for a root node count the number of CTE
    	int nCommonTableExpression = withClause.getNumberChildren()-1;
    	// find all relation nodes in SELECT and replace it with definition
    	List<IXQEQueryNode> list = withClause.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLRELATION, false);    	
		//update the refcount for CTE first
		updateRefCountInCommonTable(withClause,list);
		
		
    	// Snapshot of the relation nodes, the tree is modified below
    	IXQEQueryNode[] relations = list.toArray(new IXQEQueryNode[list.size()]);
    	for ( int i = 0 ; i < relations.length ; i++)
    	{
    		SQLRelation rNode = (SQLRelation)relations[i];
    		if(rNode.isWithClauseQueryRef())
            {
                // go level down and search relation vars by their name
    			//if RelationVar names are equal then exchange 
                for (int j = 0; j < nCommonTableExpression; j++)
                {
                    SQLRangeVar rv = (SQLRangeVar)withClause.getChild(j);
                    if (rNode.getName().equals(rv.getName()))
                    {
                    	//CommonTable have only one reference, detach and incorporate in query
                        if (rv.getReferenceCount() == 1)
                        {
                        	rv.move(rNode);
                        	rNode.extract();
                        	// If the definition ends up directly under a range variable, it is
                        	// folded into that range variable, which keeps any derived column
                        	// list.
                        	if( rv.getParent().getType() == SQLNodeTypeEnum.SQLRANGEVAR)
                        	{
            					if(rv.getDerivedColumnList() != null)
        		            	{
            						((SQLRangeVar)rv.getParent()).setDerivedColumnList(rv.getDerivedColumnList());
        		            	}
                        		rv.extract();
                        	}
                            // The moved definition is no longer a child of the WITH node, so the
                            // number of definitions to search drops by one.
                            --nCommonTableExpression;
                            break;
                        }
                        //Common Table can have multiple references thus Deep copy and exchange
                        else
                        {
                        	SQLRangeVar rvc = (SQLRangeVar)nodeFactory.deepCopyNode(rv);
                            rNode.exchange(rvc);
                            if( rvc.getParent().getType() == SQLNodeTypeEnum.SQLRANGEVAR)
                        	{
            					if(rvc.getDerivedColumnList() != null)
        		            	{
            						((SQLRangeVar)rvc.getParent()).setDerivedColumnList(rvc.getDerivedColumnList());
        		            	}
                        		rvc.extract();
                        	}
                            //Decrement the reference count of the common table 
                            rv.setReferenceCount(rv.getReferenceCount()-1);
                            break;
                        }
                    }
                }
            }
    	}
    }

    /*
     * Counts the relation nodes referring to each common table expression of the
     * WITH clause and raises its reference count to at least that number.
     */
    private static void updateRefCountInCommonTable(IXQEQueryNode root, List<IXQEQueryNode>startList)
    {
    	// Shared across definitions, so that a relation is counted for the first definition with
    	// its name and never again.
    	Set<IXQEQueryNode> update = new HashSet<IXQEQueryNode>();
    	//for a root node count the number of CTE
    	int nCommonTableExpression = root.getNumberChildren()-1;
    	for(int i=0;i<nCommonTableExpression;i++){
    		//get Child
    		SQLRangeVar rv = (SQLRangeVar)root.getChild(i);
    		int refCount = 0;
    		//count each relation node at most once
        	for (IXQEQueryNode node : startList) 
        	{
				SQLRelation rNode = (SQLRelation)node;
				if(!update.contains(rNode)){
					if(rNode.getName().equals(rv.getName())){
						refCount++;
						update.add(rNode);
					}
				}
			}
        	// The count is only ever raised, never lowered below a value set before.
        	if(rv.getReferenceCount() < refCount){
        		rv.setReferenceCount(refCount);
        	}
    	}
    }
}
