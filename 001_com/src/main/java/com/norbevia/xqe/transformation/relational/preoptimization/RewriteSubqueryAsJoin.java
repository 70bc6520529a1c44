package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProduct;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQuantifier;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLXid;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.FactorAnalyzer;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This transformation will convert a subquery into a join.
 */
public class RewriteSubqueryAsJoin extends RQETransformation
{
    
    /**
     * Constructor.
     */
    public RewriteSubqueryAsJoin()
    {
        mName = "Convert a subquery to a join.";
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        
        // Registered only for pass 18 and only for subquery nodes (type 301059, the same type
        // apply searches for as an ancestor).
        mPassNumbers = new int[]{18};
        mTypes = new int[]{SQLNodeTypeEnum.SQLSUBQUERY};
    }
    

    private static final String JOIN_METHOD = "joinMethod";
    private static final String SEMI_JOIN = "'semi'";
    
    public void apply( IXQEQueryNode node, IPlanningEnvironment environment )
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        
        // For a subquery nested in another subquery, contextNo is the parent's context; otherwise
        // it stays 0, which also enables the semi-join hint further down.
        SQLSubQuery parentSubQuery = null;
        int contextNo = 0;
        if( ((SQLSubQuery)node).hasParentSubQuery() ) {
            parentSubQuery = (SQLSubQuery)node.getAncestorOfType( SQLNodeTypeEnum.SQLSUBQUERY );
            contextNo = parentSubQuery.getContextNo();
        }
        
        SQLQueryNode predicate = (SQLQueryNode)node.getParent();
        SQLFilter filterNode = (SQLFilter)predicate.getAncestorOfType( SQLNodeTypeEnum.SQLFILTER );
        
        // Get the node above the filter node to insert a cross product
        IXQEQueryNode baseNode = predicate.getParent();
        // A quantifier sits between the comparison and the subquery, so one extra level must be
        // climbed to reach the filter side.
        if( predicate.getType() == SQLNodeTypeEnum.SQLQUANTIFIER ) {
            baseNode = baseNode.getParent();
        }
        
        // Skip any filters we may have.
        while( baseNode.getType() == SQLNodeTypeEnum.SQLFILTER ) {
            baseNode = baseNode.getChild( 0 );
        }
        
        // Make or reuse the product...
        SQLProduct pNode;
        // Reuse an existing product so that repeated rewrites on the same block add inputs to one
        // product instead of nesting products.
        if( baseNode.getType() != SQLNodeTypeEnum.SQLPRODUCT) {
            pNode = (SQLProduct)factory.createNode( SQLNodeTypeEnum.SQLPRODUCT );
            baseNode.insertParent( pNode );
            
            // The columns of the enclosing filters and the correlated XIDs of their
            // subqueries now refer to the first input of the new product.
            if( baseNode.getType() == SQLNodeTypeEnum.SQLJOIN ) {
                
                // Inserting the product shifted the former table to input 0, so every FID in the
                // filters above, and any XID that points back to this context, must be renumbered
                // to source 0.
                IXQEQueryNode fNode = filterNode;
                
                while( fNode.getType() == SQLNodeTypeEnum.SQLFILTER ) {
                	
                	IXQEQueryNode fPredicate = ((SQLFilter)fNode).getPredicate();
                	
                	// Clean up FIDs first...
                	IXQEQueryNode[] fids = fPredicate.getDescendantsOfType( SQLNodeTypeEnum.SQLFID, false, SQLNodeTypeEnum.SQLSUBQUERY );
                
                    for( IXQEQueryNode fid : fids ) {
                       	((SQLFid)fid).setSourceNo( 0 );
                    }
                    
                    // Clean up any XIDs...
                    IXQEQueryNode[] subQueries = fPredicate.getDescendantsOfType( SQLNodeTypeEnum.SQLSUBQUERY, false );
                    for( IXQEQueryNode fSubQuery : subQueries ) {
                    	
                    	IXQEQueryNode[] xids = fSubQuery.getDescendantsOfType( SQLNodeTypeEnum.SQLXID, false );
                    	 
                        for( IXQEQueryNode xid : xids ) {
                            // Only XIDs of the current context refer to this block's product; XIDs
                            // of other contexts keep their source number.
                            if( ((SQLXid)xid).getContextNo() == contextNo ) {
                            	((SQLXid)xid).setSourceNo( 0 );
                            }
                        }
                    }
                	
                    fNode = fNode.getParent();
                }
            }
        } else {
            pNode = (SQLProduct)baseNode;
        }
        
        SQLSubQuery subQuery = (SQLSubQuery)node.detach();
        SQLQueryBlock qBlock = (SQLQueryBlock)subQuery.getChild( 0 ).detach();
        
        // Find the project node, this can be a project, groupby or
        // a projectOLAP...
        IXQEQueryNode root = qBlock.getChild( 0 );
        while( !root.isOfCategory( SQLNodeTypeEnum.SQLPROJECT ) ) {
            root = root.getChild( 0 );
        }
        
        // sourceNo names the derived table; for example, with three leaf tables below baseNode the
        // block is named "T_$3".
        int sourceNo = ((SQLQueryNode)baseNode).getNumberOfLeafNodes();
        // vSourceNo is read before addChild, so it is the input index the new block will get in
        // the product.
        int vSourceNo = pNode.getNumberChildren();
        qBlock.setName( String.format( "T_$%d", sourceNo ) );
        pNode.addChild( qBlock );
        
        if( predicate.getType() == SQLNodeTypeEnum.SQLCOMPARISON ) {
            
            // A scalar comparison needs at most one row from the subquery; a group by root is left
            // without the maxcard hint.
            if( root.getType() != SQLNodeTypeEnum.SQLGROUPBY ) {
           
                // Add hint maxcard
                Map<String, Object> hints = qBlock.getOrAddHints();
                hints.put( "maxcard", 1 );
            
            }
        }
        
        SQLValueList vList = ((SQLProject)root).getOutputList();
        
        // Adding an alias and exposing it...
        List<SQLAlias> aliasList = vList.getAliasList();
        // Column 0 always needs an alias, because the join FID below is named after alias 0.
        if( aliasList == null ) {
        	aliasList = new ArrayList<SQLAlias>();
            SQLAlias alias = (SQLAlias)factory.createNode( SQLNodeTypeEnum.SQLALIAS );
            alias.setName( "C_$0" );
            aliasList.add( alias );
            vList.setAliasList( aliasList );
        }
        
        // Add a FID to the predicate
        SQLFid fid = (SQLFid)factory.createNode( SQLNodeTypeEnum.SQLFID );
        fid.setSourceNo( vSourceNo );
        fid.setColumnNo( 0 );
        fid.setTableName( qBlock.getName() );
        fid.setName( vList.getAlias( 0 ) );
        fid.setDataType( ((SQLQueryNode)vList.getChild( 0 )).getDataType() );
            
        IDataSource dataSource = qBlock.getDataSource();
        
        // List of factors in the inner subquery; for correlated subqueries,
        // these factors include equijoins between outer query columns and
        // inner subquery columns. We add these predicates back to the outer query.
        List<SQLFilter> factorList = new ArrayList<SQLFilter>();
        
        // The correlated filters are collected before FactorAnalyzer runs and before the tree is
        // changed further, so they can be moved out afterwards.
        if( subQuery.isCorrelatedSubQuery() ) {
        	
        	IXQEQueryNode child = root.getChild( 0 );
        	
        	while( child.getType() == SQLNodeTypeEnum.SQLFILTER ) {
        		
        		SQLFilter factor = (SQLFilter)child;
        		child = child.getChild( 0 );
        		
        		List<SQLXid> xidList = CollectionCast.downcast(factor.getPredicate().getDescendantsOfTypeOrdered( SQLNodeTypeEnum.SQLXID, SQLNodeTypeEnum.SQLQUERYBLOCK ), IXQEQueryNode.class, SQLXid.class);
        		
        		// Filters that have no XID in their predicate stay inside the subquery.
        		if( xidList.size() == 0 ) {
        			// The factor with correlations are those we care about.
        			continue;
        		}
        		
        		factorList.add( factor );
        	}
        }
        
        // Semi-join hints are only used at the top level (contextNo 0) and only when the data
        // source advertises semi-join support.
        boolean addSemiJoinHint =  dataSource.getCapabilities().isSupported( "performance.semiJoin" ) && (contextNo == 0);
        boolean genDistinct = false;
        
        // Handle the quantifier case first...
      	if( predicate.getType() == SQLNodeTypeEnum.SQLQUANTIFIER ) {
      		
            // Take parent comparison node as we put our links above that node.
            predicate = (SQLQueryNode)predicate.getParent();
        	
      		// The subquery operand of the comparison is removed; the FID added below replaces it
      		// as the right-hand side.
      		predicate.getChild( 1 ).extract();
      		
      		if( addSemiJoinHint ) {
                // Add join hint...
                Map<String, Object> hints = predicate.getOrAddHints();
                hints.put( JOIN_METHOD, SEMI_JOIN );
      		} else {
      			genDistinct = true;
      		}
      		
        	// fall through as we need to add the fid node to the predicate as well..
        }
        
        // Add join link between the fid and the subquery...
        predicate.addChild( fid );
        
        // An IN-style predicate (301076) is replaced by an equality comparison between the outer
        // operand and the FID.
        if( predicate.getType() == SQLNodeTypeEnum.SQLIN ) {
            SQLComparison compareExpr =  (SQLComparison)factory.createNode( SQLNodeTypeEnum.SQLCOMPARISON );
            compareExpr.setSubType( SQLComparison.SubType.EQUAL );
            predicate.exchange( compareExpr, true );
            
            if( addSemiJoinHint ) {
                Map<String, Object> hints = compareExpr.getOrAddHints();
                hints.put( JOIN_METHOD, SEMI_JOIN );
            } else {
            	genDistinct = true;
            }
        }
        
        // Update our logical tree's filters so that we can evaluate correlations
        // and non-correlated factors.
        FactorAnalyzer.analyze( filterNode );
    
        
        // Without a semijoin hint, the subquery rows must be made distinct.
        if( genDistinct && root.getParent().getType() != SQLNodeTypeEnum.SQLDISTINCT ) {
            root.insertParent( factory.createNode( SQLNodeTypeEnum.SQLDISTINCT ) );
        }
        
        if (subQuery.isCorrelatedSubQuery()) {
            for (SQLFilter factor : factorList) {
                List<SQLXid> xidList = CollectionCast.downcast(factor.getPredicate().getDescendantsOfTypeOrdered( SQLNodeTypeEnum.SQLXID, SQLNodeTypeEnum.SQLQUERYBLOCK ), IXQEQueryNode.class, SQLXid.class);
                
                // put this predicate from the query-block into the outer-block product as a filter...			
                predicate = (SQLQueryNode)factor.getPredicate().detach();
                // The correlated filter is moved above the product, so it now relates outer
                // columns to the derived table.
                pNode.insertParent( factor.extract() );
                factor.addChild( predicate );
                
				if (addSemiJoinHint && !subQuery.isScalarSubQuery()) {
					Map<String, Object> hints = predicate.getOrAddHints();				
					hints.put(JOIN_METHOD, SEMI_JOIN);	
					// With a semi-join hint the FID is moved to the last position, which places
					// the subquery side of the comparison second.
					if (predicate.getChild(0).getType() == SQLNodeTypeEnum.SQLFID){
						IXQEQueryNode temp = predicate.getChild(0).detach();
						predicate.addChild(temp);
					}
				}	
				
				// Replace the inner columns in this predicate with references to columns
				// exposed in the value list of the subquery.
				List<SQLFid> fidList = CollectionCast.downcast(predicate.getDescendantsOfTypeOrdered( SQLNodeTypeEnum.SQLFID, SQLNodeTypeEnum.SQLQUERYBLOCK ), IXQEQueryNode.class, SQLFid.class);
                for( SQLFid fid2 : fidList ) {
                	
					// Expose input column in the subquery value list, or use an existing one.
	            	int columnNo = vList.indexOf( fid2 );
	            	String name;
	            	// If the inner column is not yet exposed, it is appended; for example, with
	            	// two output columns it becomes column 2 with alias "C_$2".
	            	if( columnNo < 0 ) {
	            		columnNo = vList.getNumberChildren();

	            		// Add a copy to the value list
	            		fid = (SQLFid)factory.createNode( SQLNodeTypeEnum.SQLFID );
	            		fid2.copyContentTo( factory, fid );
	            		vList.addChild( fid );
	            		name = String.format( "C_$%d", columnNo );
	                    
	                    // Adding an alias and exposing it...
	                    SQLAlias alias = (SQLAlias)factory.createNode( SQLNodeTypeEnum.SQLALIAS );
	                    alias.setName( name );
	                    aliasList.add( alias );
	            	} else {
	            		SQLAlias alias = aliasList.get( columnNo );
	            		name = alias.getName();
	            	}

	            	fid = (SQLFid)factory.createNode( SQLNodeTypeEnum.SQLFID );
	                fid.setSourceNo( vSourceNo );
	                fid.setColumnNo( columnNo );
	                fid.setTableName( qBlock.getName() );
	                fid.setName( name );
	                fid.setDataType( fid2.getDataType() );
	                fid2.exchange( fid );
		            
		            // A group by must also group on each newly exposed column, or the added output
		            // column would not be valid.
		            if( root.getType() == SQLNodeTypeEnum.SQLGROUPBY ) {
		                
		            	IXQEQueryNode groupByList = ((SQLGroupBy)root).getGroupByList();
		            	fid = (SQLFid)factory.createNode( SQLNodeTypeEnum.SQLFID );
		                fid2.copyContentTo( factory, fid );
		                groupByList.addChild( fid );
		        	}
	            }
	            
	            for( SQLXid xid : xidList ) {
	        	
	            	// An XID of another context stays an outer reference, so the enclosing
	            	// subquery is marked as correlated.
	            	if( xid.getContextNo() != contextNo ) {
	            		if (parentSubQuery != null) {
		                    parentSubQuery.setCorrelatedSubQuery(true);    
		                }
	            		continue;
	            	}
	            	
					// An XID of this context now resolves within the product, so it becomes a
					// plain FID.
					fid = (SQLFid)factory.createNode( SQLNodeTypeEnum.SQLFID );
	                xid.copyContentTo( factory, fid );
	                xid.exchange( fid );
	            }
	            
	            FactorAnalyzer.analyze( factor );
            }
        }
        
        // Columns added above change the block's width; this keeps its column count in step with
        // the value list.
        qBlock.setNumberColumns( vList.getNumberChildren() );
    }

    
    public boolean passesNodeCondition( IXQEQueryNode node, IPlanningEnvironment environment )
    {
        XQETrace trace = environment.getTrace();
        SQLSubQuery subQuery = (SQLSubQuery)node;
        
        // To be able to rewrite a query as a join, we need to have the subquery
        // be from a foreign datasource, and its parent must be a comparison or a
        // quantified equality comparison that is not ALL.
        SQLQueryBlock qBlock = (SQLQueryBlock)node.getAncestorOfType( SQLNodeTypeEnum.SQLQUERYBLOCK );
        IXQEQueryNode predicate = subQuery.getParent();
        
        boolean status = (qBlock != null) && qBlock.isForeign() && subQuery.rewriteAsJoin();
        
        if( status ) {
            
            if( (predicate.getType() == SQLNodeTypeEnum.SQLIN) || 
                (predicate.getType() == SQLNodeTypeEnum.SQLCOMPARISON) ||
                (predicate.getType() == SQLNodeTypeEnum.SQLQUANTIFIER) ) {
            
                if( predicate.getType() != SQLNodeTypeEnum.SQLQUANTIFIER ) {
                    // Comparison and IN predicates must be directly below a filter for the rewrite
                    // to apply.
                    status = predicate.getParent().getType() == SQLNodeTypeEnum.SQLFILTER;
                } else {
                    // Only quantified equality comparisons (not ALL) directly below a filter.
                    status = (((SQLQuantifier)predicate).getSubType() != SQLQuantifier.SubType.ALL) &&
                             (((SQLComparison)predicate.getParent()).getSubType() == SQLComparison.SubType.EQUAL) &&
                             (predicate.getGrandParent().getType() == SQLNodeTypeEnum.SQLFILTER);
                }
            
            } else {
                status = false;    
            }
        }
        
        // Now, if the subquery is correlated, make sure its contains at least one join
        // predicate that matches its table(s) to an outer column.
        if (status && subQuery.isCorrelatedSubQuery()) {
        
            IXQEQueryNode root = subQuery.getChild( 0 ).getChild( 0 );
            while( !( root.isOfCategory( SQLNodeTypeEnum.SQLPROJECT ) ) ) {
                root = root.getChild( 0 );
            }

            // Count the correlated equijoin factors.
            int nEquiJoins = 0;
            
            IXQEQueryNode child = root.getChild( 0 );
            while( child.getType() == SQLNodeTypeEnum.SQLFILTER ) {
            	
            	SQLFilter factor = (SQLFilter)child;
            	child = child.getChild( 0 );
            	
            	if( factor.isCorrelated() && (factor.getFactorType() == FactorAnalyzer.FactorType.EQUIJOIN))
        		     nEquiJoins++ ;
            }
            
            // A correlated subquery with no correlated equijoin factor has nothing to join on, so
            // it is rejected.
            status = (nEquiJoins > 0);
        }
        
        if( status ) {

            IXQEQueryNode root = subQuery.getChild( 0 ).getChild( 0 );
            while( !( root.isOfCategory( SQLNodeTypeEnum.SQLPROJECT ) ) ) {
                root = root.getChild( 0 );
            }
            
            // The first column in the value list must not be COUNT(*),
            // as there could be no join partner.
            SQLValueList vList = ((SQLProject)root).getOutputList();
            
            IXQEQueryNode exprNode = vList.getChild( 0 );
            if( exprNode.getType() == SQLNodeTypeEnum.SQLAGGREGATE) {
                // COUNT(*) yields a row even for an empty group, which a join cannot reproduce.
                status = (((SQLAggregate)exprNode).getSubType() != SQLAggregate.SubType.COUNT_STAR);
            }
        }

        if( status ) {
            traceQueryCondition( status, "Subquery can be converted to a join.", trace );
        } else {
            traceQueryCondition( status, "Subquery cannot be converted to a join.", trace );
        }
        
        return( status );       
    }
}
