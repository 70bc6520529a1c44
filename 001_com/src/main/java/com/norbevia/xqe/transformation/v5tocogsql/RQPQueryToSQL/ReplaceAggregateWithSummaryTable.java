/*
 * Rewrites an aggregate query to read a summary query subject in place of the base fact query
 * subject it aggregates. For each SQL aggregate, getAggregatesForRewrite fills a per-call Param
 * with the base fact range var, the other aggregates on it, its grouping columns and the summary
 * columns matching each function and column; passesNodeCondition accepts only a single matching
 * summary table. apply repeats the analysis, splits AVG into a sum over a summed count, makes
 * recorded COUNTs sums, renames the collected columns and swaps in a clone of the summary range
 * var. Queries over one tabular subquery go through its aliases.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.ast.v5Exp_new2.binding.V5NameBinding;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.aggregateAwareness.IAggregateAwareness;
import com.norbevia.xqe.util.ArrayUtil;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Keeps no state between calls: the check and the rewrite each build their own Param, so the
 * analysis done in passesNodeCondition is run again in apply.
 */
public class ReplaceAggregateWithSummaryTable extends RQPTransformation
{

    /**
     * Appended to the failure reason when a DISTINCT aggregate blocks the substitution.
     */
    private static final String MSG = "it has distinct";

    /**
     * Text of the internal error raised when no summary range var can be cloned or the summary
     * projection has no source to filter.
     */
    private static final String MSG1 = "aggregate query subject substitution fails.";

    /**
     * Node types that count as the FROM source below a project; used to place a new filter and to
     * tell a filter's condition apart from its source.
     */
    private final static int[] SRC_TYPES = { SQLNodeTypeEnum.SQLRANGEVAR, SQLNodeTypeEnum.SQLJOIN, SQLNodeTypeEnum.SQLPRODUCT };

    /**
     * Function names as compared with SQLAggregate.getFunctionName and passed to the
     * aggregate-awareness lookups; AVG itself is never looked up, only Sum and Count.
     */
    private static final String AGGR_AVG="Avg";
	private static final String AGGR_SUM="Sum";
	private static final String AGGR_COUNT="Count";
	/**
	 * Temporary integer property used to find a node's deep copy inside a copied subtree; every
	 * mark set during conversion is removed again before conversion ends.
	 */
	private static final String TEMP_MARK="awTempMark";
	/**
	 * Temporary property carrying a grouping item's unique name, so copied grouping columns can be
	 * registered under the same key.
	 */
	private static final String TEMP_MARK_1="awTempMark_1";
    
    /**
     * Results of one analysis run, read and updated by the conversion and substitution steps of
     * the same call.
     */
    private final class Param
    {
    	// summary table name -> (summary column, aggregate function) -> SQL columns to be rewritten
        private TreeMap<String, HashMap<Pair, ArrayList<IXQEQueryNode>>> aggregates;
        // unique name in the base fact query subject -> List<SQLColumn> // all the grouping items used in query which are on fact table
        private TreeMap<String, ArrayList<SQLColumn>> groupingItems;
        
        /**
         * Index 0 is the base range var's name as used for the table name of its columns, index 1
         * its fullQSName, the base fact query subject; both are set by findBaseTableSQLRangeVar.
         */
        private String[] baseTableNames;
        /**
         * Companion aliases of DET columns found by getFirstInTQ; apply detaches them before any
         * conversion.
         */
        private HashSet<IXQEQueryNode> skipAlias; 
        /**
         * Index 0 receives the text of the node that blocked the rewrite, index 1 the reason;
         * passesNodeCondition reports them only when index 0 is non-empty.
         */
        private StringBuilder[] msg;
        
        /**
         * Each Pair holds an aggregate node and a List of chains. In the normal path a chain is
         * the single column inside the aggregate; over a tabular subquery it is outer column,
         * subquery expression for that column, subquery alias, in that order.
         */
        private ArrayList<Pair> sqlAggregates;
        /**
         * Set when the query reads exactly one tabular subquery; selects the conversion path in
         * convertSQLAggregate.
         */
        private boolean bUseTQ;

		private Param() {
			aggregates=new TreeMap<String, HashMap<Pair,ArrayList<IXQEQueryNode>>>();
			groupingItems=new TreeMap<String, ArrayList<SQLColumn>>();
			baseTableNames=new String[] {null,null};
			skipAlias=new HashSet<IXQEQueryNode>();
			msg=new StringBuilder[2];
			msg[0]=new StringBuilder();
			msg[1]=new StringBuilder();
			sqlAggregates=new ArrayList<Pair>();
			bUseTQ=false;
		}
        
        
    }

    /**
     * Applies to SQL aggregate nodes visited bottom-up; the name and pass number identify the
     * transformation to the framework.
     */
    public ReplaceAggregateWithSummaryTable()
    {
        mName = "ReplaceAggregateWithSummaryTable";
        mPassNumbers = new int[] { 57 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLAGGREGATE };
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

	/**
	 * The Param filled during passesNodeCondition is not kept, so the analysis runs again here; it
	 * only reads the tree, so both runs see the same query.
	 */
	@Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        Param pm = new Param();
        SQLRangeVar sqlRangeVar = getAggregatesForRewrite(node,  environment, pm);
        
        // Removes the companion aliases that getFirstInTQ paired with DET columns; the rewrite
        // follows the expression wrapped inside the DET alias instead.
        for (IXQEQueryNode s: pm.skipAlias ){
        	s.detach();
        }
        // Conversion must come before substitution: it creates the count copies of AVG arguments
        // and enters them in pm.aggregates, so substitution retargets them as well.
        convertSQLAggregate(environment.getNodeFactory(), pm);
        
        substituteBaseFactTableWithAggregateTable(environment, sqlRangeVar, pm);
    }

	/**
	 * Rewrites each recorded aggregate into a form the summary table can answer, then fixes up the
	 * Param so its column lists point at the nodes that now exist.
	 */
	private void convertSQLAggregate(IXQENodeFactory nodeFactory, Param pm) {
		if (!pm.bUseTQ){
			convertAvgToSumDivCountNormal(nodeFactory, pm);
		}else {
			convertAvgToSumDivCountTQ(nodeFactory, pm);
			HashMap<Integer, TreeSet<String>> realduplicates =getCloneInfo(pm);
			cloneSQLAliasInTQ(nodeFactory, pm, realduplicates);
		}
		// After substitution a COUNT argument reads the summary's count column, so the stored
		// counts are added up instead of counted again; this also covers the count copies created
		// for AVG over a tabular subquery.
		for (Pair p: pm.sqlAggregates){
			SQLAggregate aggr=(SQLAggregate)p.getFirst();
			if (aggr.getSubType()==SQLAggregate.SubType.COUNT){
				aggr.setSubType(SQLAggregate.SubType.SUM);
			}
		}
	}

	/**
	 * Over a tabular subquery, replaces every AVG(x) with SUM(x) / COUNT(x'), where x' comes from
	 * a deep copy, and records the COUNT together with chains for its copied columns.
	 */
	private void convertAvgToSumDivCountTQ(IXQENodeFactory nodeFactory, Param pm) {
		ArrayList< Pair> newCounts=new ArrayList< Pair>();
		for (Pair p: pm.sqlAggregates){
			SQLAggregate aggr=(SQLAggregate)p.getFirst();
			if (aggr.getSubType()!=SQLAggregate.SubType.AVG){
				continue;
			}
			@SuppressWarnings("unchecked")
			List<List<IXQEQueryNode>> cols=(List<List<IXQEQueryNode>>)p.getSecond();
			// Marks the outer column of chain i with i, so each column in the copy below can be
			// traced back to its chain.
			for (int i=0;i<cols.size();i++){
				cols.get(i).get(0).setPropertyValue(TEMP_MARK, i);
			}
			
			aggr.setSubType(SQLAggregate.SubType.SUM);
			
			// The copy keeps the marks; the loop after the division reads them back from the
			// copy's columns.
			SQLAggregate count=(SQLAggregate)nodeFactory.deepCopyNode(aggr);
			
			count.setSubType(SQLAggregate.SubType.COUNT);
			SQLValueExpression vExprNode = (SQLValueExpression)nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUEEXPRESSION);
			vExprNode.setSubType(SQLValueExpression.SubType.DIVIDE);
			// The DIVIDE node takes the aggregate's place under its parent, with the summed
			// original as first and the count copy as second child.
			aggr.getParent().exchangeChildNode(aggr, vExprNode);
			vExprNode.addChild(aggr);
			vExprNode.addChild(count);
			
			List<List<IXQEQueryNode>> newcols=new ArrayList<List<IXQEQueryNode>>();
			IXQEQueryNode[] sqlCols=count.getDescendantsOfType(SQLNodeTypeEnum.SQLCOLUMN, false);
			for (IXQEQueryNode cloned:sqlCols){
				Integer mk=(Integer)cloned.getPropertyValue(TEMP_MARK);
				if (mk!=null){
					cloned.removeProperty(TEMP_MARK);
					// The new chain reuses the original's subquery expression and alias and swaps
					// only the outer column, so both halves of the division share one alias until
					// cloneSQLAliasInTQ gives the count its own.
					ArrayList<IXQEQueryNode> newList = new ArrayList<IXQEQueryNode>(cols.get(mk));
					newList.set(0, cloned);
					newcols.add(newList);
				}
			}
			Pair newAggr=new Pair (count,newcols);
			
			newCounts.add(newAggr);
			
			// Clears the marks on the original columns; the copies' marks were cleared as they
			// were matched.
			for (List<IXQEQueryNode> lst:cols){
				lst.get(0).removeProperty(TEMP_MARK);
			}
		}
		
		// The counts are appended only after the loop, since adding to pm.sqlAggregates while
		// iterating over it would throw ConcurrentModificationException; once added they take part
		// in getCloneInfo and in the COUNT to SUM step.
		pm.sqlAggregates.addAll(newCounts);
	}

	/**
	 * Finds subquery expressions that aggregates of different functions map onto and returns, per
	 * mark, the function names that need their own alias copy; marks stay on those expressions for
	 * cloneSQLAliasInTQ.
	 */
	private HashMap<Integer, TreeSet<String>> getCloneInfo(Param pm) {
		HashSet<IXQEQueryNode> sqlColSet=new HashSet<IXQEQueryNode>();
		for (Pair p: pm.sqlAggregates){
			@SuppressWarnings("unchecked")
			List<List<IXQEQueryNode>> cols=(List<List<IXQEQueryNode>>)p.getSecond();
			for (List<IXQEQueryNode> lst: cols){
				sqlColSet.add(lst.get(1));
			}
		}
		
		
		// The HashSet gives an expression shared by several chains a single mark.
		int i=0;
		for (IXQEQueryNode aSQLCol: sqlColSet){
			aSQLCol.setPropertyValue(TEMP_MARK, i);
			i++;
		}
		// col->agg name 
		HashMap<Integer, TreeSet<String>> duplicates=new HashMap<Integer, TreeSet<String>>();
		// A marked node in a column list is itself a subquery expression, so this records which
		// functions, taken from each key's second element, read each expression.
		for (Map.Entry<String, HashMap<Pair, ArrayList<IXQEQueryNode>>> e: pm.aggregates.entrySet()){
			// summary table-> aggr->col 
			HashMap<Pair, ArrayList<IXQEQueryNode>> mp=e.getValue();
			for (Map.Entry<Pair, ArrayList<IXQEQueryNode>> e1: mp.entrySet ()){
				Pair pp=e1.getKey();
				String aggrFunc=(String)pp.getSecond();
				ArrayList<IXQEQueryNode> lst=e1.getValue();
				for (IXQEQueryNode cc: lst){
					Integer mk=(Integer)cc.getPropertyValue(TEMP_MARK);
					if (mk!=null){
						TreeSet<String> aggrs=duplicates.get(mk);
						if (aggrs==null){
							aggrs=new TreeSet<String>();
							duplicates.put(mk, aggrs);
						}
						aggrs.add(aggrFunc);
						
					}
				}
				
			}
		}
		
		HashMap<Integer, TreeSet<String>> realduplicates=new HashMap<Integer, TreeSet<String>>();
		for (Map.Entry< Integer, TreeSet<String>> ed:duplicates.entrySet()){
			// With functions {Count, Sum} the last in sort order, Sum, is dropped, leaving
			// {Count}: the Count chain gets a copied alias and the Sum chain keeps the original
			// one.
			if (ed.getValue().size()>1){
				TreeSet<String> cloned=new TreeSet<String>(ed.getValue());
				cloned.remove(cloned.last());
				realduplicates.put(ed.getKey(),cloned );
			}else {
				// remove property
				for (IXQEQueryNode sc: sqlColSet){
					Integer mk=(Integer)sc.getPropertyValue(TEMP_MARK);
					if (ed.getKey().equals(mk)){
						sc.removeProperty(TEMP_MARK);
					}
				}
			}
			
		}
		
		return realduplicates;
	}
	
	
	/**
	 * For every chain whose expression and function were chosen by getCloneInfo, copies the
	 * subquery alias, gives the copy its own name and redirects the outer column and the summary
	 * column list to it, so each function can be renamed to its own summary column.
	 */
	private void cloneSQLAliasInTQ(IXQENodeFactory nodeFactory, Param pm,
			HashMap<Integer, TreeSet<String>> realduplicates) {
		for (Pair p: pm.sqlAggregates){
			SQLAggregate aggr=(SQLAggregate)p.getFirst();
			String aggrname=aggr.getFunctionName();
			@SuppressWarnings("unchecked")
			List<List<IXQEQueryNode>> cols=(List<List<IXQEQueryNode>>)p.getSecond();
			for (List<IXQEQueryNode> lst: cols){
				SQLColumn sqlCol=(SQLColumn)lst.get(1);
				Integer mk=(Integer)sqlCol.getPropertyValue(TEMP_MARK);
				// Unmarked expressions need no copy.
				if (mk==null){
					continue;
				}
				TreeSet<String> st=realduplicates.get(mk);
				if (st!=null && st.contains(aggrname)){
					SQLAlias aliasTQ=(SQLAlias)lst.get(2);
					
					// Tags every grouping column with its unique name, because the alias copy
					// below may contain copies of grouping columns that must be retargeted as
					// well.
					for (Map.Entry<String, ArrayList<SQLColumn>> eg: pm.groupingItems.entrySet()){
						for (SQLColumn gc: eg.getValue()){
							gc.setPropertyValue(TEMP_MARK_1, eg.getKey());
						}
					}
					
					SQLAlias aliasCloned=(SQLAlias)nodeFactory.deepCopyNode(aliasTQ);
					IXQEQueryNode[] clonedSQLCols= aliasCloned.getDescendantsOfType(SQLNodeTypeEnum.SQLCOLUMN, false);
					for (IXQEQueryNode aSQLCol: clonedSQLCols){
						String  mark=(String)aSQLCol.getPropertyValue(TEMP_MARK_1);
						if (mark!=null){
							// Registers the copied grouping columns under the same unique name, so
							// substitution renames them like the originals.
							pm.groupingItems.get(mark).add((SQLColumn)aSQLCol);
						}
					}
					// Also runs over the copies just added, so no TEMP_MARK_1 is left behind.
					for (Map.Entry<String, ArrayList<SQLColumn>> eg: pm.groupingItems.entrySet()){
						for (SQLColumn gc: eg.getValue()){
							gc.removeProperty(TEMP_MARK_1);
						}
					}
					
					// The copy becomes a sibling of the original alias in the same projection.
					aliasTQ.getParent().addChild(aliasCloned);
					SQLColumn clonedSQLCol=null;
					// The copy of the marked expression carries the same mark, which identifies
					// the column to put into pm.aggregates.
					for (IXQEQueryNode aCol: clonedSQLCols){
						Integer mark=(Integer)aCol.getPropertyValue(TEMP_MARK);
						if (mk.equals(mark)){
							aCol.removeProperty(TEMP_MARK);
							clonedSQLCol=(SQLColumn)aCol;
							break;
						}
					}
					// For example alias c1 copied for Count becomes c1Count, and the outer column
					// in the chain is renamed to read that alias.
					aliasCloned.setName(aliasCloned.getName()+aggrname);
					((SQLColumn)lst.get(0)).setName(aliasCloned.getName());
					
					// Only entries for this aggregate's function are redirected; the first node
					// carrying the mark is replaced by the copied column.
					for (Map.Entry<String, HashMap<Pair, ArrayList<IXQEQueryNode>>> e: pm.aggregates.entrySet()){
						HashMap<Pair, ArrayList<IXQEQueryNode>> mp=e.getValue();
						for (Map.Entry<Pair, ArrayList<IXQEQueryNode>> e1: mp.entrySet ()){
							Pair pp=e1.getKey();
							if (aggrname.equals(pp.getSecond())){
								ArrayList<IXQEQueryNode> aggrColLst = e1.getValue();
								for (int j=0;j< aggrColLst.size() ;j++){
									Integer orgMk=(Integer)aggrColLst.get(j).getPropertyValue(TEMP_MARK);
									if (mk.equals(orgMk)){
										aggrColLst.set(j, clonedSQLCol);
										break;
									}								
								}
							}
						}
					}
				}
			}
		}
		
		// Clears the marks left on shared expressions, whether or not a copy was made for them.
		for (Pair p: pm.sqlAggregates){
			@SuppressWarnings("unchecked")
			List<List<IXQEQueryNode>> cols=(List<List<IXQEQueryNode>>)p.getSecond();
			for (List<IXQEQueryNode> lst: cols){
				IXQEQueryNode sCol=lst.get(1);
				sCol.removeProperty(TEMP_MARK);
			}
		}			
	}
		
	
	
	/**
	 * Without a tabular subquery, replaces every AVG(x) with SUM(x) / SUM(x'), where x' comes from
	 * a deep copy. For AVG(F.a), getMatchingAggregateQuerySubject filed F.a under both the summary
	 * sum column and the summary count column; after this method the count entry holds the copy,
	 * so substitution renames the numerator to the sum column and the denominator to the count
	 * column.
	 */
	private void convertAvgToSumDivCountNormal(IXQENodeFactory nodeFactory,
			Param pm) {
		for (Pair p: pm.sqlAggregates){
			SQLAggregate aggr=(SQLAggregate)p.getFirst();
			if (aggr.getSubType()!=SQLAggregate.SubType.AVG){
				continue;
			}
			aggr.setSubType(SQLAggregate.SubType.SUM);
			@SuppressWarnings("unchecked")
			List<List<IXQEQueryNode>> cols=(List<List<IXQEQueryNode>>)p.getSecond();
			// All columns of all chains are marked with consecutive numbers; other aggregates
			// carry no marks at this point, so a mark can only match this aggregate's columns.
			ArrayList<IXQEQueryNode> all=new ArrayList<IXQEQueryNode>();
			for (List<IXQEQueryNode> l: cols){
				all.addAll(l);
			}
			for (int i=0;i<all.size();i++){
				all.get(i).setPropertyValue(TEMP_MARK, i);
			}
			SQLAggregate count=(SQLAggregate)nodeFactory.deepCopyNode(aggr);
			// The denominator is a SUM because it will read stored counts that must be added up.
			count.setSubType(SQLAggregate.SubType.SUM);
			SQLValueExpression vExprNode = (SQLValueExpression)nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUEEXPRESSION);
			vExprNode.setSubType(SQLValueExpression.SubType.DIVIDE);
			aggr.getParent().exchangeChildNode(aggr, vExprNode);
			vExprNode.addChild(aggr);
			vExprNode.addChild(count);
			
			IXQEQueryNode[] sqlCols=count.getDescendantsOfType(SQLNodeTypeEnum.SQLCOLUMN, false);
			for (IXQEQueryNode cloned:sqlCols){
				Integer mk=(Integer)cloned.getPropertyValue(TEMP_MARK);
				if (mk!=null){
					cloned.removeProperty(TEMP_MARK);
					// The copy replaces its original only in lists whose function is Count,
					// leaving the Sum lists pointing at the numerator.
					for (Map.Entry<String, HashMap<Pair, ArrayList<IXQEQueryNode>>> e: pm.aggregates.entrySet()){
						HashMap<Pair, ArrayList<IXQEQueryNode>> mp=e.getValue();
						for (Map.Entry<Pair, ArrayList<IXQEQueryNode>> e1: mp.entrySet ()){
							Pair pp=e1.getKey();
							if (AGGR_COUNT.equals(pp.getSecond())){
								ArrayList<IXQEQueryNode> lst = e1.getValue();
								for (int j=0;j< lst.size() ;j++){
									Integer orgMk=(Integer)lst.get(j).getPropertyValue(TEMP_MARK);
									if (mk.equals(orgMk)){
										lst.set(j, cloned);
										break;
									}								
								}
							}
						}
					}
				}
			}

			// Clears the marks on the originals before the next AVG reuses the same numbers.
			for (IXQEQueryNode c: all){
				c.removeProperty(TEMP_MARK);
			}
		}
	}

    /**
     * Runs the full analysis on a throwaway Param and accepts the node only if a base fact range
     * var was found and every matched column maps to the same single summary table.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        Param pm = new Param ();
        SQLRangeVar sqlRangeVar = getAggregatesForRewrite(node,  environment, pm);
        boolean b= sqlRangeVar != null && pm.aggregates.size() == 1;
        if (!b)
        {
        	// A non-empty msg[0] means some check recorded the blocking node and its reason, which
        	// becomes a planning warning.
        	if (pm.msg[0].length()>0){
        		int aSeverity = 1; 
            	environment.getResponseMessageFolder()
            	.appendPlanningResponseMessage(new ResponseMessage(
            			aSeverity,
            			ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
            			XQEMessageKeys.WRN_AggregateRewriteFail,
            			pm.msg[0].toString(),
            			pm.msg[1].toString()));
        	}
        	// Several summary tables matched, which is reported with its own reason; the message
        	// builders may already hold text from an earlier check.
        	if (sqlRangeVar!=null && pm.aggregates.size()>1){
        		node.writeFormattedText(pm.msg[0]);
        		pm.msg[1].append("requies multiple aggregate query subjects.");
        		int aSeverity = 1; 
            	environment.getResponseMessageFolder()
            	.appendPlanningResponseMessage(new ResponseMessage(
            			aSeverity,
            			ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
            			XQEMessageKeys.WRN_AggregateRewriteFail,
            			pm.msg[0].toString(),
            			pm.msg[1].toString()));
        	}
        }
        return b;
    }

    /**
     * Collects the columns below node, as returned by getDescendantsOfType, whose table name
     * equals tabName.
     */
    private ArrayList<SQLColumn> getSQLColumnsForTabName(IXQEQueryNode node,
			String tabName) {
    	ArrayList<SQLColumn> rt=new  ArrayList<SQLColumn>();
    	IXQEQueryNode[] cols=node.getDescendantsOfType(SQLNodeTypeEnum.SQLCOLUMN, true);
    	for (IXQEQueryNode c: cols){
    		SQLColumn col=(SQLColumn)c;
    		if (tabName.equals(col.getTableName())){
    			rt.add(col);
    		}
    		
    	}
		return rt;
	}

	/**
	 * Returns the base fact range var the rewrite would replace, or null when the metadata has no
	 * aggregate awareness, the node lies outside an RQP query, or a check fails; pm holds the
	 * results either way.
	 */
	private SQLRangeVar getAggregatesForRewrite (IXQEQueryNode node, PlanningEnvironment environment, Param pm){
		IAggregateAwareness aw = environment.getMetadataConnection().getAggregateAwareness();
		if (aw == null)
        {
            return null;
        }
		RQPQuery rqpQuery = (RQPQuery)node.getAncestorOfCategory(RQPNodeTypeEnum.RQPQUERY);
		if (rqpQuery==null){
			return null;
		}
		if (useTQ (rqpQuery)){
			pm.bUseTQ=true;
			return getAggregatesForRewriteOverTQ (node,  environment,  rqpQuery,  pm);
		}else {
			return getAggregatesForRewriteNormal(node,  environment,  rqpQuery,  pm);
		}
	}

	
	/**
	 * True only when the query block has exactly one range var and that range var's single child
	 * is a tabular query.
	 */
	private boolean useTQ(RQPQuery rqpQuery) {
		
		ArrayList<IXQEQueryNode> sqlRangeVars = new ArrayList<IXQEQueryNode>();
		getDescendantsOfTypeSkipSubQuery (rqpQuery, SQLNodeTypeEnum.SQLRANGEVAR, sqlRangeVars, null, true);
		if (sqlRangeVars.size()!=1){
			return false;
		}
		
		IXQEQueryNode[] children=sqlRangeVars.get(0).getChildren();
		return (children.length==1 && children[0].getType()==RQPNodeTypeEnum.RQPTABULARQUERY) ;
	}


	/**
	 * Rejects COUNT over anything but a bare column, DISTINCT aggregates, and functions canRollUp
	 * refuses.
	 */
	private boolean supported(SQLAggregate sqlAggr){
		IXQEQueryNode first=sqlAggr.getChild(0);
		SQLAggregate.SubType aggrType = sqlAggr.getSubType();
        if (aggrType == SQLAggregate.SubType.COUNT && first.getType()!=SQLNodeTypeEnum.SQLCOLUMN){
        	return false;
        }
        if (sqlAggr.isDistinct() || !canRollUp(sqlAggr)) {
        	return false;
        }
        return true;
	}
	
	/**
	 * Analysis for a query that reads one tabular subquery: each outer column named in an
	 * aggregate is followed to the subquery alias of the same name, and base table, grouping items
	 * and summary columns are all looked up inside the subquery.
	 */
	private SQLRangeVar getAggregatesForRewriteOverTQ(
			IXQEQueryNode node, PlanningEnvironment environment,
			RQPQuery rqpQuery, Param pm) {
		
		// Function name to the subquery columns of all aggregates with that function, keyed by
		// table and column; aggregates with the same function share one map and one summary
		// lookup.
		TreeMap<String, HashMap<Pair, ArrayList<SQLColumn>>> aggrColumns=new TreeMap<String, HashMap<Pair,ArrayList<SQLColumn>>>(); 
		
		SQLAggregate sqlAggr = (SQLAggregate)node;
        if (sqlAggr.getNumberParameters() < 1)
        {
            return null;
        }
		if (!supported(sqlAggr)){
			return null;
		}
		String aggrFunc=sqlAggr.getFunctionName();
		HashMap<Pair, ArrayList<SQLColumn>> tabColNames=new HashMap<Pair, ArrayList<SQLColumn>>();
		// The outer argument must be a plain calculation of columns; its columns go into
		// tabColNames.
		if (!checkCalculationAndgetSQLColumns(sqlAggr.getChild(0), tabColNames)){
			return null;
		}
		
		IAggregateAwareness aw = environment.getMetadataConnection().getAggregateAwareness();
		
		ArrayList<IXQEQueryNode> sqlRangeVars=new ArrayList<IXQEQueryNode>();
		getDescendantsOfTypeSkipSubQuery(rqpQuery, SQLNodeTypeEnum.SQLRANGEVAR, sqlRangeVars, null, true);
		// useTQ has already made sure there is exactly one range var with one tabular query child.
		IXQEQueryNode[] children=sqlRangeVars.get(0).getChildren();
		RQPQuery tqRQPQuery=(RQPQuery)children[0];
		ArrayList<IXQEQueryNode> skip=new ArrayList<IXQEQueryNode>();
		
		// Only column names are kept, since outer columns can only reference aliases of the one
		// subquery.
		TreeSet<String> allTopColNames=new TreeSet<String>();
		for (Pair p: tabColNames.keySet()){
			allTopColNames.add((String)p.getSecond());
		}
		
		HashMap<Pair, ArrayList<SQLColumn>> tabColNamesInTQ=new HashMap<Pair, ArrayList<SQLColumn>>();
		aggrColumns.put(aggrFunc, tabColNamesInTQ);
		
		for (String tc: allTopColNames){
			IXQEQueryNode tqFirst=null;
			Pair aP=getFirstInTQ( pm.skipAlias, tqRQPQuery,  tc,  skip);
			if (aP!=null){
				tqFirst=(IXQEQueryNode)aP.getFirst();
			}
			// Each matching subquery expression must itself be a plain calculation; its columns
			// are collected for the base table search.
			if (!checkCalculationAndgetSQLColumns(tqFirst, tabColNamesInTQ)){
				return null;
			}
			// The expression is skipped later so that its columns are not taken for grouping
			// items.
			skip.add(tqFirst);
		}
		
		// The base fact table is searched inside the subquery, using the columns reached through
		// the aliases.
		SQLRangeVar tqBaseTableRangeVar = findBaseTableSQLRangeVar(aw, tqRQPQuery,  tabColNamesInTQ,  pm.baseTableNames);
		if (tqBaseTableRangeVar == null)
        {
            return null;
        }
		
		updateChain4SQLAggregtae(sqlAggr, tabColNames, pm,  tqRQPQuery,  skip);
		
	
		ArrayList<IXQEQueryNode> sqlAggregates = new ArrayList<IXQEQueryNode>();
		getDescendantsOfTypeSkipSubQuery (rqpQuery, SQLNodeTypeEnum.SQLAGGREGATE, sqlAggregates, null, true);
		
		// Other aggregates of the outer query join the rewrite only when they reach the base table
		// through the subquery.
		for (IXQEQueryNode s: sqlAggregates){
			if (s==node){
				continue;
			}
			SQLAggregate otherSqlAggr=(SQLAggregate)s;
			if (otherSqlAggr.getNumberParameters() < 1)
	        {
	            continue;
	        }
			
			ArrayList<IXQEQueryNode> otherSQLColsTop=new ArrayList<IXQEQueryNode>();
			getDescendantsOfTypeSkipSubQuery (otherSqlAggr.getChild(0), SQLNodeTypeEnum.SQLCOLUMN, otherSQLColsTop, null,false);
			TreeSet<String> otherColNamesTop=new TreeSet<String>();
			for (IXQEQueryNode oc: otherSQLColsTop){
				otherColNamesTop.add(((SQLColumn)oc).getName());
			}
			
			boolean bUseBaseTable=false;
			for (String ocName : otherColNamesTop){
				IXQEQueryNode tqFirst=null;
			    Pair aP=getFirstInTQ( pm.skipAlias, tqRQPQuery,  ocName,  skip);
				if (aP!=null){
					tqFirst=(IXQEQueryNode)aP.getFirst();
				}
			    // Expressions are added to skip whether or not they use the base table, so columns
			    // of every examined expression stay out of the grouping scan.
			    skip.add(tqFirst);
			    if (useBaseTable(tqFirst, pm.baseTableNames[0])){
			    	bUseBaseTable=true;
			    	break;
			    }
			}
			// Aggregates that do not touch the base table are left as they are.
			if (!bUseBaseTable){
				continue;
			}
			
			// An aggregate that does touch the base table but cannot be rolled up blocks the whole
			// rewrite.
			if (!supported(otherSqlAggr)){
				return null;
			}
			
			HashMap<Pair, ArrayList<SQLColumn>> otherTabColNames=new HashMap<Pair, ArrayList<SQLColumn>>();
			if (!checkCalculationAndgetSQLColumns(otherSqlAggr.getChild(0), otherTabColNames)){
				return null;
			}
			String otherAggrFunc=otherSqlAggr.getFunctionName();
			for (String ocName : otherColNamesTop){
				IXQEQueryNode tqFirst=null;
			    Pair aP=getFirstInTQ( pm.skipAlias, tqRQPQuery,  ocName,  skip);
				if (aP!=null){
					tqFirst=(IXQEQueryNode)aP.getFirst();
				}
				HashMap<Pair, ArrayList<SQLColumn>> otherTabColNamesTQ = aggrColumns.get(otherAggrFunc);
				if (otherTabColNamesTQ==null){
					otherTabColNamesTQ=new HashMap<Pair, ArrayList<SQLColumn>>();
					aggrColumns.put(otherAggrFunc, otherTabColNamesTQ);
				}
				if (!checkCalculationAndgetSQLColumns ( tqFirst,  otherTabColNamesTQ	)){
					return null;
				}
			}
			updateChain4SQLAggregtae(otherSqlAggr, otherTabColNames, pm,  tqRQPQuery,  skip);
			
		}
		
		
		// Grouping items are the remaining base table columns in the subquery, with aliases mapped
		// back to original names.
		TreeMap<String, String> baseTabColNameToOrigianlName = getColNameMap(tqBaseTableRangeVar);
	    if (!getAllGroupingItems (aw,  tqRQPQuery, baseTabColNameToOrigianlName, skip, pm)){
	    	node.writeFormattedText(pm.msg[0]);
	    	return null;
	    }
	    
	    TreeSet<String> allGroupingUNames=new TreeSet<String>(pm.groupingItems.keySet());
	    addExtraGroupingItemsFromFJO( tqBaseTableRangeVar,  pm.baseTableNames, allGroupingUNames, baseTabColNameToOrigianlName);
	    // One summary lookup per function, over that function's subquery columns on the base
	    // table.
	    for (Map.Entry<String, HashMap<Pair, ArrayList<SQLColumn>>> e: aggrColumns.entrySet() ){
	    	String aggrType=e.getKey();
	    	ArrayList<SQLColumn> cols=getTQSQLColumnsForTabName (e.getValue(), pm.baseTableNames[0]);
		    if (!getMatchingAggregateQuerySubject(cols, aw, pm.baseTableNames[1], allGroupingUNames, aggrType, baseTabColNameToOrigianlName, pm.aggregates)){
				return null;
		    }
	    }
	    
	    return tqBaseTableRangeVar;
	}

	/**
	 * Records the aggregate in pm.sqlAggregates before its chains are filled, so an aggregate
	 * whose names match no alias stays recorded with fewer or no chains.
	 */
	private void updateChain4SQLAggregtae(SQLAggregate sqlAggr,
			HashMap<Pair, ArrayList<SQLColumn>> tabColNames, Param pm, RQPQuery tqRQPQuery, ArrayList<IXQEQueryNode> skip) {
		ArrayList<ArrayList<IXQEQueryNode>> list=new ArrayList<ArrayList<IXQEQueryNode>>();
		pm.sqlAggregates.add(new Pair(sqlAggr,list));
		
		for (Map.Entry<Pair, ArrayList<SQLColumn>> e: tabColNames.entrySet()){
			Pair p=e.getKey();
			String cName=(String)p.getSecond();
			
			for (SQLColumn c: e.getValue()){
				
						// pair : 1st : expression in CTE, second : alias in CTE
					Pair aP=getFirstInTQ( pm.skipAlias, tqRQPQuery,  cName,  skip);
					if (aP!=null){
						ArrayList<IXQEQueryNode> l=new ArrayList<IXQEQueryNode>();
						l.add(c); // col in outer query
						l.add((IXQEQueryNode)aP.getFirst());// col in CTE 
						l.add((IXQEQueryNode)aP.getSecond());// sqlalias in CTE
						list.add(l);
					}
			}
		}
	}

	/**
	 * Concatenates the column lists whose key names tabName as the table.
	 */
	private ArrayList<SQLColumn> getTQSQLColumnsForTabName(
			HashMap<Pair, ArrayList<SQLColumn>> mp, String tabName) {
		ArrayList<SQLColumn> rt=new ArrayList<SQLColumn>();
		for (Map.Entry<Pair, ArrayList< SQLColumn>> e: mp.entrySet ()){
			String tname=(String)e.getKey().getFirst();
			
			if (tabName.equals(tname)){
				rt.addAll(e.getValue());
			}
		}
		return rt;
	}

	/**
	 * Returns the expression and alias for the first alias of the subquery block named colName, or
	 * null when none matches. For a DET alias the expression wrapped in its searched case is
	 * returned instead, and the alias whose original name lacks the DET suffix is added to skip
	 * and skipAlias.
	 */
	private Pair getFirstInTQ(HashSet<IXQEQueryNode> skipAlias,
			RQPQuery tqRQPQuery, String colName, ArrayList<IXQEQueryNode> skip) {
		
		ArrayList<IXQEQueryNode> sqlAlias = new ArrayList<IXQEQueryNode>();
		getDescendantsOfTypeSkipSubQuery (tqRQPQuery, SQLNodeTypeEnum.SQLALIAS, sqlAlias, null, true);
		
		for (IXQEQueryNode a: sqlAlias){
			String orgName;
			SQLAlias alias=(SQLAlias)a;
			// Kept apart because the loop below reuses alias while searching for the companion;
			// the Pair returns this one.
			SQLAlias orgAlias=alias;
			if (!colName.equals(alias.getName())){
				continue;
			}
			orgName = GenerateCTEInWithClauseForRQPSubQuery.getOriginalColumnName(alias);
			IXQEQueryNode first=alias.getChild(0);
			
			if (first.getType()==SQLNodeTypeEnum.SQLSEARCHEDCASE) {
				// DET column of an outer join: use the wrapped expression and drop its companion alias
				int sz=checkNameforDET(orgName);
				if (sz>0){
					// Takes the second child of the case's first clause, per the DET column layout
					// noted above.
					first=first.getChild(0).getChild(0).getChild(1);
					// For an original name qty_u12, sz is 4 and the companion's name is qty.
					String skipName=orgName.substring(0, orgName.length()-sz);
					for (IXQEQueryNode aa:sqlAlias ){
						alias=(SQLAlias)aa;
						orgName = GenerateCTEInWithClauseForRQPSubQuery.getOriginalColumnName(alias);
						if (orgName.equals(skipName)){
							skip.add(alias);
							// top most toBeRemoved
							skipAlias.add(alias);
							break;	
						}
					}
				}
			}

			if (first!=null){
				return new Pair(first, orgAlias);
			}else {
				return null;
			}
			
		}
		return null;
	}


	/**
	 * Returns the length of a trailing DET suffix on an original column name, or 0. The last "_u"
	 * counts: qty_u gives 2, qty_u12 gives 4, and qty_ux or qty give 0.
	 */
	private int checkNameforDET(String orgName) {
		int idx=orgName.lastIndexOf("_u");
		if (idx==-1){
			return 0;
		}else {
			String s=orgName.substring(idx+2);
			if (s.isEmpty()){
				return 2;
			}
			else if (s.matches("^[0-9]+$")){
				return 2+s.length();
			}
			return 0;
		}
	}


	/**
	 * Analysis for an ordinary query block: finds the base fact range var from the node's
	 * argument, gathers all aggregates over it, the grouping columns on it and, per aggregate, the
	 * summary columns, and records one single-column chain per argument column.
	 */
	private SQLRangeVar getAggregatesForRewriteNormal(IXQEQueryNode node,
			PlanningEnvironment environment, RQPQuery rqpQuery, Param pm) {
		IAggregateAwareness aw = environment.getMetadataConnection().getAggregateAwareness();
		
		SQLRangeVar baseTableRangeVar = getBaseTableSQLRangeVar( rqpQuery, (SQLAggregate)node,  aw, pm.baseTableNames);
		if (baseTableRangeVar==null){
			return null;
		}
		// The DISTINCT check comes after the base table search, so a DISTINCT aggregate over a
		// non-fact table fails without a message.
		if  (((SQLAggregate)node).isDistinct()){
			node.writeFormattedText(pm.msg[0]);
			pm.msg[1].append(MSG);
			return null;
		}
		
		ArrayList<IXQEQueryNode> others=new ArrayList<IXQEQueryNode>();
		if (!getOtherAggregates( rqpQuery,  node,  pm.baseTableNames[0],  others, pm.msg, baseTableRangeVar, aw)){
			return null;
		}
		// The node itself is added last, after the others were checked against it.
		others.add(node);
		
		TreeMap<String, String> baseTabColNameToOrigianlName = getColNameMap(baseTableRangeVar);
		// Aggregate arguments are skipped so the grouping scan sees only columns used outside
		// aggregates.
		ArrayList<IXQEQueryNode> skip=new ArrayList<IXQEQueryNode>();
		for (IXQEQueryNode aggr : others){
			skip.add(aggr.getChild(0));
		}
		
	    if (!getAllGroupingItems (aw,  rqpQuery, baseTabColNameToOrigianlName, skip, pm)){
	    	node.writeFormattedText(pm.msg[0]);
	    	return null;
	    }
	    TreeSet<String> allGroupingUNames=new TreeSet<String>(pm.groupingItems.keySet());
	    addExtraGroupingItemsFromFJO( baseTableRangeVar,  pm.baseTableNames, allGroupingUNames, baseTabColNameToOrigianlName);
	    for (IXQEQueryNode aggr : others){
	    	String aggrType=((SQLAggregate)aggr).getFunctionName();
	    	// Aggregates gathered by getOtherAggregates have not been checked for roll-up yet.
	    	if (!canRollUp(aggr)){
	    		aggr.writeFormattedText(pm.msg[0]);
	    		pm.msg[1].append("The aggregate function '");
	    		pm.msg[1].append(aggrType);
	    		pm.msg[1].append("' prevents aggregate query subject substitution.");
	    		return null;
	    	}
	    	ArrayList<SQLColumn> cols=getSQLColumnsForTabName (aggr.getChild(0), pm.baseTableNames[0]);
	    	if (!getMatchingAggregateQuerySubject(cols, aw, pm.baseTableNames[1], allGroupingUNames, aggrType, baseTabColNameToOrigianlName, pm.aggregates)){
	    		aggr.writeFormattedText(pm.msg[0]);
	    		pm.msg[1].append("no aggregate query subject matching the aggregate function or grouping items: ");
	    		pm.msg[1].append(allGroupingUNames.toString());
				return null;
		    }
	    	// Each argument column becomes a one-element chain, the layout both conversion paths
	    	// read at index 0.
	    	ArrayList<List<IXQEQueryNode>> scols=new ArrayList<List<IXQEQueryNode>>();
	    	for (SQLColumn c:cols){
	    		ArrayList<IXQEQueryNode> l=new ArrayList<IXQEQueryNode>();
	    		l.add(c);
	    		scols.add(l);
	    	}
	    	pm.sqlAggregates.add(new Pair(aggr,scols));
	    }
	    
	    return baseTableRangeVar;
	}

	/**
	 * Looks up a summary column for each base table column and files the column under summary
	 * table, then under (summary column unique name, function). Returns false at the first column
	 * without a match, leaving entries already added in place.
	 */
	private boolean getMatchingAggregateQuerySubject(ArrayList<SQLColumn> cols, IAggregateAwareness aw, String baseQS,
			TreeSet<String> allGroupingUNames, String aggrType, TreeMap<String, String> baseTabColNameToOrgName,
			TreeMap<String, HashMap<Pair, ArrayList<IXQEQueryNode>>> aggregates) {
		
		for (SQLColumn c:cols){
	    	List<String> sumInfo = getSummaryTable (aw, baseQS, aggrType, c.getName(), allGroupingUNames, baseTabColNameToOrgName );
	    	if (sumInfo==null){
	    		return false;
	    	}
	    	String summaryTable=sumInfo.get(0);
	    	String summaryCol=sumInfo.get(1);
	    	String summaryColCount=null;
	    	// A third element is present only for AVG and names the summary count column.
	    	if (sumInfo.size()>2){
	    		summaryColCount=sumInfo.get(2);
	    	}
	    	HashMap<Pair, ArrayList<IXQEQueryNode>> aggCols=aggregates.get(summaryTable);
	    	if (aggCols==null){
	    		aggCols=new HashMap<Pair, ArrayList<IXQEQueryNode>>();
	    		aggregates.put(summaryTable, aggCols);
	    	}
	    	Pair p1 = null;
	    	// AVG is filed under the summary sum column with function Sum; the same column is
	    	// filed again under the count column with function Count below.
	    	if (aggrType.equals(AGGR_AVG)){
	    		p1=new Pair(summaryCol, AGGR_SUM);
	    	}else {
	    		p1=new Pair(summaryCol, aggrType);
	    	}
	    	ArrayList<IXQEQueryNode> aggrNodes=aggCols.get(p1);
	    	if (aggrNodes==null){
	    		aggrNodes=new ArrayList<IXQEQueryNode>();
	    		aggCols.put(p1, aggrNodes);
	    	}
	    	aggrNodes.add(c);
	    	
	    	if (summaryColCount!=null){
	    		Pair p2=new Pair(summaryColCount, AGGR_COUNT );
	    		aggrNodes=aggCols.get(p2);
	    		if (aggrNodes==null){
	    			aggrNodes=new ArrayList<IXQEQueryNode>();
		    		aggCols.put(p2, aggrNodes);
		    	}
	    		aggrNodes.add(c);
	    	}
	    }
		return true;
	}


	/**
	 * Columns under node whose manySideRQPQuery property is Boolean.TRUE; their parents are the
	 * predicates moved by transferFJOtoAggregateSQLRangeVar.
	 */
	private ArrayList<IXQEQueryNode> getAllFJOSQLColumns(IXQEQueryNode node) {
		ArrayList<IXQEQueryNode> rt=new ArrayList<IXQEQueryNode>();
		IXQEQueryNode[] sqlCols=node.getDescendantsOfType(SQLNodeTypeEnum.SQLCOLUMN, true);
		for (IXQEQueryNode c: sqlCols){
			if (Boolean.TRUE==c.getPropertyValue("manySideRQPQuery")){
				rt.add(c);
			}
		}
		return rt;
	}
	
	/**
	 * Adds the unique names of the base columns referenced by manySideRQPQuery columns to the
	 * grouping set used for matching, so the chosen summary table must also group by them; they
	 * are not added to pm.groupingItems.
	 */
	private void addExtraGroupingItemsFromFJO( SQLRangeVar baseTableRangeVar,
			String[] baseTableNames, TreeSet<String> allGroupingUNames,
			TreeMap<String, String> baseTabColNameToOrigianlName) {
		IXQEQueryNode child=baseTableRangeVar.getChild(0);
		if (!child.isOfCategory(RQPNodeTypeEnum.RQPQUERY)){
			return;
		}
		ArrayList<IXQEQueryNode> sqlColsFJO = getAllFJOSQLColumns(child);
		if (sqlColsFJO.isEmpty()){
			return;
		}
		for (IXQEQueryNode c: sqlColsFJO){
			SQLColumn sqlC=(SQLColumn)c;
			String name =getTopMostOrigName ( baseTableRangeVar, sqlC);
			if (name!=null){
				String uniName=UniqueNameGenerator.join(baseTableNames[1], UniqueNameGenerator.createSingleNamePart(name));
				allGroupingUNames.add(uniName);
			}
		}
	}

	/**
	 * Returns the original column name of the alias at the top-most range var that projects sqlC,
	 * or null when the chain of aliases breaks.
	 */
	private String getTopMostOrigName(SQLRangeVar topMost, SQLColumn sqlC) {
		SQLAlias alias=getTopMostSQLAlias(topMost, sqlC, sqlC.getTableName(), sqlC.getName());
    	if (alias!=null){
    		return GenerateCTEInWithClauseForRQPSubQuery.getOriginalColumnName(alias);
    	}
		return null;
	}
	

	/**
	 * Climbs from a column to the alias that exposes it in topMost. In the enclosing range var's
	 * subquery it finds the alias projecting tab.col; if that range var is not topMost, it repeats
	 * one level up with the range var's name as table and the alias name as column, stopping when
	 * topMost is reached or no alias matches.
	 */
	private SQLAlias getTopMostSQLAlias(SQLRangeVar topMost, IXQEQueryNode node, String tab, String col ) {
		SQLRangeVar sqlV=(SQLRangeVar)node.getAncestorOfType(SQLNodeTypeEnum.SQLRANGEVAR);
		if (sqlV==null){
			return null;
		}
		IXQEQueryNode rqpQ=sqlV.getChild(0);
		if (!rqpQ.isOfCategory(RQPNodeTypeEnum.RQPQUERY)) {
			return null;
		}
		ArrayList<IXQEQueryNode> sqlAlias = new ArrayList<IXQEQueryNode>();
		getDescendantsOfTypeSkipSubQuery(rqpQ, SQLNodeTypeEnum.SQLALIAS, sqlAlias, null, true);
		SQLAlias found=null;
		for (IXQEQueryNode a: sqlAlias){
			SQLAlias as=(SQLAlias)a;
			IXQEQueryNode c=as.getChild(0);
			if (c.getType()!=SQLNodeTypeEnum.SQLCOLUMN){
				continue;
			}
			SQLColumn sqlC=(SQLColumn)c;
			if (tab.equals(sqlC.getTableName())&&  col.equals(sqlC.getName())){
				found=as;
				break;
			}
		}
		if (found!=null && sqlV!=topMost){
			return getTopMostSQLAlias( topMost, sqlV, sqlV.getName(), found.getName());
		}
		
		return found;
	}


	/**
	 * Only MAX, MIN, SUM, COUNT and AVG can be answered from a summary; any other subtype blocks
	 * the substitution.
	 */
	private boolean canRollUp(IXQEQueryNode aggr){
		SQLAggregate.SubType tp = ((SQLAggregate)aggr).getSubType();
		return tp == SQLAggregate.SubType.MAX ||
			   tp == SQLAggregate.SubType.MIN ||
		       tp == SQLAggregate.SubType.SUM ||
		       tp == SQLAggregate.SubType.COUNT ||
		       tp == SQLAggregate.SubType.AVG;
	}
	
	/**
	 * Maps each alias name of the range var's subquery, project or group-by block to its original
	 * column name; for other children, such as a plain table, the map is empty and names are used
	 * as they are.
	 */
	private TreeMap<String, String> getColNameMap (SQLRangeVar baseTable){
		TreeMap<String, String> rt=new TreeMap<String, String>();
		IXQEQueryNode rqpQ=baseTable.getChild(0);
		if (!(rqpQ.isOfCategory(RQPNodeTypeEnum.RQPQUERY) || rqpQ.getType()==SQLNodeTypeEnum.SQLPROJECT  || rqpQ.getType()==SQLNodeTypeEnum.SQLGROUPBY)) {
			// no aliases to map, e.g. a plain table
			return rt;
		}
		ArrayList<IXQEQueryNode> sqlAlias = new ArrayList<IXQEQueryNode>();
		getDescendantsOfTypeSkipSubQuery(rqpQ, SQLNodeTypeEnum.SQLALIAS, sqlAlias, null, true);
		for (IXQEQueryNode a: sqlAlias){
			SQLAlias as=(SQLAlias)a;
			String org=GenerateCTEInWithClauseForRQPSubQuery.getOriginalColumnName (as);
			rt.put(as.getName(), org);
		}
		return rt;
	}

  
	/**
	 * Accepts a column with a table name, a literal, a data type, or a MULTIPLY or DIVIDE
	 * expression, NULLIF or CAST whose children all pass, collecting each column under its (table,
	 * column) pair. SUM(T.a * T.b) yields (T,a) and (T,b); SUM(T.a + 1) fails because the
	 * expression is neither a product nor a quotient.
	 */
	private boolean checkCalculationAndgetSQLColumns(
			IXQEQueryNode node, HashMap<Pair, ArrayList<SQLColumn>> sqlColumns
			) {
        
		int type=node.getType();
        if (type==SQLNodeTypeEnum.SQLCOLUMN){
			SQLColumn col=(SQLColumn)node;
			String tabName=col.getTableName();
			// A column without a table name can't be tied to a range var, so the whole expression
			// is rejected.
			if (tabName==null){
				return false;
			}
			Pair p=new Pair(tabName, col.getName());
			ArrayList<SQLColumn> sqlCols=sqlColumns.get(p);
			if (sqlCols==null){
				sqlCols=new ArrayList<SQLColumn>();
				sqlColumns.put(p, sqlCols);
			}
			sqlCols.add(col);
			return true;
        }else if (type==SQLNodeTypeEnum.SQLLITERAL ||
        		type==SQLNodeTypeEnum.SQLDATATYPE ){
        	return true;
        }else if (type==SQLNodeTypeEnum.SQLVALUEEXPRESSION || 
        		type==SQLNodeTypeEnum.SQLNULLIF || 
        		type==SQLNodeTypeEnum.SQLCAST){
        	if (type==SQLNodeTypeEnum.SQLVALUEEXPRESSION){
        		SQLValueExpression vExp =(SQLValueExpression) node;
        		if (vExp.getSubType()!=SQLValueExpression.SubType.MULTIPLY && vExp.getSubType()!=SQLValueExpression.SubType.DIVIDE){
        			return false;
        		}
        	}
        	IXQEQueryNode[] children=node.getChildren();
        	for (IXQEQueryNode c: children){
        		if (!checkCalculationAndgetSQLColumns(c, sqlColumns )){
        			return false;
        		}
        	}
        	return true;
        }else {
        	return false;
        }
	}

	/**
	 * Returns the base fact range var referenced by the aggregate's argument, or null when it has
	 * no argument, is a COUNT of a non-column, is not a plain calculation, or reads no base fact
	 * table; tab receives the names as in findBaseTableSQLRangeVar.
	 */
	private SQLRangeVar getBaseTableSQLRangeVar(
			RQPQuery rqpQuery, SQLAggregate node, IAggregateAwareness aw, String[] tab) {
		if (node.getNumberParameters() < 1)
        {
            return null;
        }
        
		IXQEQueryNode first=node.getChild(0);
		HashMap<Pair, ArrayList<SQLColumn>> tabColNames=new HashMap<Pair, ArrayList<SQLColumn>>();
		SQLAggregate.SubType aggrType = node.getSubType();
        if (aggrType == SQLAggregate.SubType.COUNT && first.getType()!=SQLNodeTypeEnum.SQLCOLUMN){
        	return null;
        }
        
        if (!checkCalculationAndgetSQLColumns(first, tabColNames)){
			return null;
        }
        
        return findBaseTableSQLRangeVar(aw, rqpQuery,  tabColNames,  tab);
	}


	/**
	 * For each referenced table, the first range var of the block with that name decides: if its
	 * fullQSName is a base fact query subject it is returned and its names stored in tab,
	 * otherwise the next table is tried. Tables come in HashMap order.
	 */
	private SQLRangeVar findBaseTableSQLRangeVar(
			IAggregateAwareness aw, RQPQuery rqpQuery,
			HashMap<Pair, ArrayList<SQLColumn>> tabColNames, String[] tab) {
		ArrayList<IXQEQueryNode> sqlRangeVars = new ArrayList<IXQEQueryNode>();
		getDescendantsOfTypeSkipSubQuery(rqpQuery, SQLNodeTypeEnum.SQLRANGEVAR, sqlRangeVars, null, true);
		for (Map.Entry<Pair, ArrayList<SQLColumn>> e: tabColNames.entrySet()){
			String tabName=(String)e.getKey().getFirst();
			for (IXQEQueryNode v : sqlRangeVars){
				if (!tabName.equals(((SQLRangeVar)v).getName())) {
					continue;
				}
				String qsName=(String) v.getPropertyValue("fullQSName");
				if ( qsName !=null && aw.isBaseFactQuerySubject(qsName))
				{
					tab[0] = tabName; 
					tab[1] = qsName;
					return (SQLRangeVar)v;
				}
				break;
			}
		}
		return null;
	}
	
	
	
	/**
	 * True when any column under node has tabName as its table name.
	 */
	private boolean useBaseTable(IXQEQueryNode node,String tabName){
		IXQEQueryNode[] cols=node.getDescendantsOfType(SQLNodeTypeEnum.SQLCOLUMN, true);
		for (IXQEQueryNode c: cols){
			SQLColumn col=(SQLColumn)c;
			if (tabName.equals(col.getTableName())){
				return true;
			}
			
		}
		return false;
	}
	

	/**
	 * Adds to others every other aggregate of the block whose argument reads tabName, provided it
	 * resolves to the same base range var and is not DISTINCT; otherwise records the conflict in
	 * msg and returns false. Aggregates without an argument or not reading the table are ignored.
	 */
	private boolean getOtherAggregates(
			RQPQuery rqpQuery, IXQEQueryNode node, String tabName, ArrayList<IXQEQueryNode> others, StringBuilder[] msg, 
			SQLRangeVar baseTableRangeVar, IAggregateAwareness aw) {
		
		ArrayList<IXQEQueryNode> sqlAggrs = new ArrayList<IXQEQueryNode>();
		getDescendantsOfTypeSkipSubQuery(rqpQuery, SQLNodeTypeEnum.SQLAGGREGATE, sqlAggrs, null, true);
		for (IXQEQueryNode aggr : sqlAggrs){
			if (aggr == node){
				continue;
			}
			SQLAggregate sAggr=(SQLAggregate)aggr;
			if (sAggr.getNumberParameters() < 1)
	        {
				continue;  
	        }
			if (!useBaseTable( sAggr.getChild(0), tabName)){
				continue;
			}
	        String[]  tab=new String[]{null,null};
			SQLRangeVar sv = getBaseTableSQLRangeVar( rqpQuery, sAggr, aw, tab);
			if (sv==null||sv!=baseTableRangeVar||sAggr.isDistinct()){
				aggr.writeFormattedText(msg[0]);
	    		msg[1].append("has conflict with ");
	    		node.writeFormattedText(msg[1]);
	    		msg[1].append(" or ");
	    	    msg[1].append(MSG);
				return false;
			}
			others.add(aggr);
		}
		return true;
	}

	
	/**
	 * Registers every base table column of the block outside the skipped subtrees under its unique
	 * name in the base fact query subject. An alias is first mapped back to its original name, so
	 * alias c1 for amount becomes the unique name built from the query subject name and amount.
	 * Any such column that is not a grouping item fails the whole rewrite.
	 */
	private boolean getAllGroupingItems( IAggregateAwareness aw, RQPQuery rqpQuery, TreeMap<String, String> baseTabColNameToOrigianlName, ArrayList<IXQEQueryNode> skips, Param pm){
		ArrayList<IXQEQueryNode> sqlCols=new  ArrayList<IXQEQueryNode>();
		getDescendantsOfTypeSkipSubQuery (rqpQuery, SQLNodeTypeEnum.SQLCOLUMN, sqlCols, skips, true);
        for (IXQEQueryNode c : sqlCols)
        {
            SQLColumn aSQLCol = (SQLColumn) c;
            String tab=aSQLCol.getTableName();
            if (!pm.baseTableNames[0].equals(tab)){
            	continue;
            }
            String name = aSQLCol.getName();
            String orgName = baseTabColNameToOrigianlName.get(name);
            if (orgName != null)
            {
                name = orgName;
            }
            String uniName=UniqueNameGenerator.join(pm.baseTableNames[1], UniqueNameGenerator.createSingleNamePart(name));
            if (!aw.isGroupingItem (pm.baseTableNames[1], uniName)){
            	pm.msg[1].append(uniName);
            	pm.msg[1].append(" is not a grouping item in the base fact query subject.");
            	return false;
            }
            
            ArrayList<SQLColumn> cols = pm.groupingItems.get (uniName);
            if (cols == null)
            {
                cols = new ArrayList<SQLColumn>();
                pm.groupingItems.put (uniName, cols);
            }
            cols.add (aSQLCol);
        }
		return true;
	}
	
	/**
	 * Returns summary table unique name and summary column unique name for the column and
	 * function, plus the count column for AVG, or null when aggregate awareness finds no summary
	 * grouped by commonGroupingItems. For AVG the table comes from the Sum lookup.
	 */
	private List<String> getSummaryTable (
			IAggregateAwareness aw, String baseTableName, 
			String aggrType, String colName, 
			TreeSet<String> commonGroupingItems, TreeMap<String, String> baseTabColNameToOrigianlName){
		
		String org=baseTabColNameToOrigianlName.get(colName);
		if (org!=null){
			colName=org;
		}
		
		String uniName=UniqueNameGenerator.join(baseTableName, UniqueNameGenerator.createSingleNamePart(colName));
		
		if (aggrType.equals(AGGR_AVG)){
			
			Pair p1=aw.getAggregateQsAndFactItemUNames(baseTableName, uniName, AGGR_SUM, 
						commonGroupingItems);

			if (p1==null){
				return null;
			}
			Pair p2=aw.getAggregateQsAndFactItemUNames(baseTableName, uniName, AGGR_COUNT, 
					commonGroupingItems);
			if (p2==null){
				return null;
			}
			
			List<String>  rt = new ArrayList<String>  ();
			rt.add((String)p1.getFirst());
			rt.add((String)p1.getSecond());
			rt.add((String)p2.getSecond());
			return rt;
			
		}else {
		
			Pair p=aw.getAggregateQsAndFactItemUNames(baseTableName, uniName, aggrType, 
						commonGroupingItems);
			
			if (p==null){
				return null;
			}
			List<String>  rt = new ArrayList<String>  ();
			rt.add((String)p.getFirst());
			rt.add((String)p.getSecond());
			return rt;
		}
	}
	
	/**
	 * Collects nodes of the given type in the current query block. With skip true the root itself
	 * is not tested. A match is collected and not searched further; nodes in skipNodes are pruned;
	 * nested RQP queries and range vars end the search after the type test, so a range var can
	 * still be collected.
	 */
	private void getDescendantsOfTypeSkipSubQuery (
			IXQEQueryNode node, int type, ArrayList<IXQEQueryNode> rt, ArrayList<IXQEQueryNode> skipNodes, 
			boolean skip){
			if (!skip){
				if (skipNodes!=null && skipNodes.contains(node)){
					return;
				}
				
				if (node.getType() == type){
					rt.add(node);
					return;
				}
				if ( node.isOfCategory(RQPNodeTypeEnum.RQPQUERY) ||
					 node.getType()==SQLNodeTypeEnum.SQLRANGEVAR ){
					return;
				}
			}
			IXQEQueryNode[] children=node.getChildren();
			for (IXQEQueryNode c:children){
				getDescendantsOfTypeSkipSubQuery (c, type, rt, skipNodes, false);
			}
	}
	
	
	
	
	/**
	 * Maps unique name to name for every query item and measure of the named query subject; an
	 * unbound name or a non-query-subject gives an empty map.
	 */
	private TreeMap<String, String> getColNameMapFromQuerySubject(PlanningEnvironment environment, String summaryTableName) {
		TreeMap<String, String> rt=new TreeMap<String, String>();
		V5NameBinding nameBinding = new V5NameBinding(environment);
		 IMetadata metadata=nameBinding.bindModelIdentifier(summaryTableName, true);
		 if (metadata==null || !( metadata instanceof IQuerySubject)){
			 return rt;
		 }
		 List<IMetadata> qis= ((IQuerySubject)metadata).getQueryItemsAndMeasures();
		 for (IMetadata qi: qis){
			IQueryItem  queryItem=(IQueryItem)qi;
			String name=queryItem.getName();
			String uName=queryItem.getUniqueName();
			rt.put(uName, name);
		 }
		return rt;
	}
	
	/**
	 * For each summary table in pm.aggregates, clones its range var and renames every grouping and
	 * aggregated column to the summary range var and the summary column name, collecting those
	 * names, then swaps the summary range var in for the base one.
	 */
	private void substituteBaseFactTableWithAggregateTable (PlanningEnvironment environment, SQLRangeVar sqlRangeVar, Param pm){
		
		IAggregateAwareness aw = environment.getMetadataConnection().getAggregateAwareness();
		for (Map.Entry<String, HashMap<Pair, ArrayList<IXQEQueryNode>>> e : pm.aggregates.entrySet() ){
			String summaryTableName=e.getKey();
			SQLRangeVar summarySQLRangeVar = aw.cloneAggregateQsSQLRangeVar(environment, pm.baseTableNames[1], summaryTableName);
	        if (summarySQLRangeVar == null)
	        {
	            throw new XQERuntimeException(
	            		XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
	            		MSG1);
	        }
	        
			TreeMap<String, String> aggregateColsMap = null;
			// A summary range var over a bare relation has no aliases, so its names come from the
			// query subject metadata.
			if (summarySQLRangeVar.getNumberChildren() == 1 &&
					summarySQLRangeVar.getChild(0).getType() == SQLNodeTypeEnum.SQLRELATION)
	        {
				aggregateColsMap = getColNameMapFromQuerySubject(environment, summaryTableName);        	
	        }
	        else
	        {
	        	aggregateColsMap = getColNameMap(summarySQLRangeVar);
	        }
			
			TreeSet<String> requredSQLAlias=new TreeSet<String>();
	        for (Map.Entry<String, ArrayList<SQLColumn>> e1 : pm.groupingItems.entrySet())
	        {
	            
	        	String baseColUName=e1.getKey();
	            String summaryColUName=aw.getGroupingItemUNameAggregateQs (pm.baseTableNames[1], baseColUName,summaryTableName);
	            
	            String summaryColName = getColumnNameFromUName (summaryColUName ,aggregateColsMap);
	            
	            // Each summary column used is remembered, so replaceSQLRangeVar can drop unused
	            // aliases of the summary subquery.
	            requredSQLAlias.add(summaryColName);
	            
				for (SQLColumn sqlC : e1.getValue()){
		            sqlC.setTableName(summarySQLRangeVar.getName());
		            sqlC.removeProperty("orginalTableName");
		            sqlC.setName(summaryColName);
				}
	        }
	        
	        
	        // summary table name -> ( summary table col name, aggregate function ) -> sql columns whose table and column names are replaced
	        HashMap<Pair, ArrayList<IXQEQueryNode>> aggrs=e.getValue();
	        for (Map.Entry<Pair, ArrayList<IXQEQueryNode>> e3 : aggrs.entrySet()){
	        	String summaryColUName =	(String)e3.getKey().getFirst();
	        	String summaryColName = getColumnNameFromUName ( summaryColUName,aggregateColsMap);
	        	requredSQLAlias.add(summaryColName);
	            
	        	ArrayList<IXQEQueryNode> aggrNodes=e3.getValue();

		        		
				for (IXQEQueryNode aggr : aggrNodes){
					SQLColumn sqlC=(SQLColumn)aggr;
		            sqlC.setTableName(summarySQLRangeVar.getName());
		            sqlC.removeProperty("orginalTableName");
		            sqlC.setName(summaryColName);
				}
	        }
			
			replaceSQLRangeVar( environment, sqlRangeVar,summarySQLRangeVar, aggregateColsMap,requredSQLAlias, aw);
		}
	}
	
	/**
	 * Takes the last part of the unique name and returns the key of the first entry whose value
	 * equals it, or that part itself when no entry matches.
	 */
	private String getColumnNameFromUName (String colUName , TreeMap<String, String> colsMap){
		
		String[] nameParst = UniqueNameParser.parseNoThrow(colUName);
		String colName = nameParst[nameParst.length - 1];
		for (Map.Entry < String, String > e2 : colsMap.entrySet())
        {
            if (e2.getValue().equals (colName))
            {
                return e2.getKey();
            }
        }
		return colName;
	}
	
	
	/**
	 * Moves the many-side predicates into the summary subquery, prunes its aliases to the required
	 * names when there is a column map and the child is an RQP query, then puts the summary range
	 * var in the base range var's place.
	 */
	private void replaceSQLRangeVar(
			PlanningEnvironment environment, SQLRangeVar sqlRangeVar, 
			SQLRangeVar summarySQLRangeVar, TreeMap<String, String> aggregateColsMap,
			TreeSet<String> requredSQLAlias, IAggregateAwareness aw) {
		
		transferFJOtoAggregateSQLRangeVar(environment,  sqlRangeVar, summarySQLRangeVar, aggregateColsMap, requredSQLAlias, aw);
		
		if (!aggregateColsMap.isEmpty()){
			IXQEQueryNode firtsParamofAggrgate = summarySQLRangeVar.getChild(0);
			if (firtsParamofAggrgate.isOfCategory(RQPNodeTypeEnum.RQPQUERY)){
				ArrayList<IXQEQueryNode> sqlAlias = new ArrayList<IXQEQueryNode>();
				getDescendantsOfTypeSkipSubQuery(firtsParamofAggrgate, SQLNodeTypeEnum.SQLALIAS, sqlAlias, null, true);
				for (IXQEQueryNode a:sqlAlias ){
					SQLAlias as=(SQLAlias)a;
					String name=as.getName();
					if (!requredSQLAlias.contains(name)){
						as.detach();
					}
				}
			}
		}
		
        sqlRangeVar.exchange(summarySQLRangeVar);
	}


	 /**
     * Maps each alias of the range var's subquery to the (table, column) it projects.
     */
    private HashMap<String, Pair> getSQLAliasToColumnMap (SQLRangeVar sqlRangeVar)
    {
    	HashMap<String, Pair> rt=new HashMap<String, Pair>();
        IXQEQueryNode rqpQ=sqlRangeVar.getChild(0);
		if (!rqpQ.isOfCategory(RQPNodeTypeEnum.RQPQUERY)) {
			return rt;
		}
		ArrayList<IXQEQueryNode> sqlAlias = new ArrayList<IXQEQueryNode>();
		getDescendantsOfTypeSkipSubQuery(rqpQ, SQLNodeTypeEnum.SQLALIAS, sqlAlias, null, true);
		for (IXQEQueryNode a: sqlAlias){
			SQLAlias as=(SQLAlias)a;
			IXQEQueryNode c=as.getChild(0);
			// Aliases over expressions are left out, so a lookup for them returns null.
			if (c.getType()!=SQLNodeTypeEnum.SQLCOLUMN){
				continue;
			}
			SQLColumn sqlC=(SQLColumn)c;
			String aliasName= as.getName ();
			String tab=sqlC.getTableName();
			String col=sqlC.getName();
			Pair p=new Pair(tab, col);
			rt.put(aliasName, p);
		}
        
        return rt;
    }
    

    /**
     * Moves each predicate over manySideRQPQuery columns from the base range var's subquery into
     * the summary's project or group-by. Columns are mapped from base original name to base unique
     * name, to summary grouping item, to summary alias, and finally to the table and column behind
     * that alias. If any column can't be mapped the method stops; predicates already moved stay
     * moved.
     */
    private void transferFJOtoAggregateSQLRangeVar (PlanningEnvironment environment, SQLRangeVar sqlRangeVar, 
    		SQLRangeVar summarySQLRangeVar, TreeMap<String, String> aggregateColsMap,
			TreeSet<String> requredSQLAlias, IAggregateAwareness aw){
    	
    	
    	//[base].[subquery]->[summary].[subquery]
    	IXQEQueryNode firtsParamofAggrgate = summarySQLRangeVar.getChild(0);
		if (!firtsParamofAggrgate.isOfCategory(RQPNodeTypeEnum.RQPQUERY)){
			return;
		}
		IXQEQueryNode firstProject = firtsParamofAggrgate.getChild(0);
		if (!(firstProject.getType()==SQLNodeTypeEnum.SQLPROJECT || firstProject.getType()==SQLNodeTypeEnum.SQLGROUPBY)){
			return;
		}
		HashSet<IXQEQueryNode> fjoFilters=new HashSet<IXQEQueryNode>();
		IXQEQueryNode firstParamofBase = sqlRangeVar.getChild(0);
		if (firstParamofBase.isOfCategory(RQPNodeTypeEnum.RQPQUERY)){
			ArrayList<IXQEQueryNode> allSQLColsinFJO=getAllFJOSQLColumns(firstParamofBase);
			for (IXQEQueryNode c: allSQLColsinFJO){
				fjoFilters.add(c.getParent());
			}
		}
		
		// No such predicates, nothing to move.
		if (fjoFilters.isEmpty()){
			return;
		}
		
    	//[select xxx] extra condition on SQLVarRange: get original colName by alias(may also recursively get colName on lower SQLRangeVar). get new alias name by colName from uniname mapping: uniname and mapping of summary's originalname, alias
		HashMap<String, Pair> aliasToCols = getSQLAliasToColumnMap (summarySQLRangeVar);
		IXQENodeFactory nodeFactory=environment.getNodeFactory();
		IXQEQueryNode current = null;
		String baseTableName= (String)sqlRangeVar.getPropertyValue("fullQSName");
		String summaryTableName = (String)summarySQLRangeVar.getPropertyValue("fullQSName");
		
		for (IXQEQueryNode fjo:fjoFilters){
			ArrayList<IXQEQueryNode> sqlCols = new ArrayList<IXQEQueryNode>();
			getDescendantsOfTypeSkipSubQuery(fjo, SQLNodeTypeEnum.SQLCOLUMN, sqlCols, null, false);
			for (IXQEQueryNode c: sqlCols){
				SQLColumn sqlC=(SQLColumn)c;
				String name =getTopMostOrigName(sqlRangeVar, sqlC);
				if (name==null){
					return;
				}
				String uName =UniqueNameGenerator.join(baseTableName, UniqueNameGenerator.createSingleNamePart(name)); 
				String summaryColUName=aw.getGroupingItemUNameAggregateQs (baseTableName, uName,summaryTableName);
				String summaryColName = getColumnNameFromUName (  summaryColUName , aggregateColsMap);
				Pair pp= aliasToCols.get(summaryColName);
				if (pp==null){
					return;
				}
				sqlC.setTableName((String)pp.getFirst());
				sqlC.removeProperty("orginalTableName");
				sqlC.setName((String)pp.getSecond());
			}
			
			// The predicate leaves the base subquery before it is attached under the summary
			// filter.
			fjo.detach();
			
			IXQEQueryNode filter=firstProject.getFirstChildByType(SQLNodeTypeEnum.SQLFILTER);
			if (filter ==null){
				// Without a filter a new one is placed over the first source child, with the
				// predicate as its condition.
				IXQEQueryNode sqlRangeV= getFirstChildByTypes( firstProject, SRC_TYPES);
				if (sqlRangeV ==null){
					throw new XQERuntimeException(
		            		XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
		            		MSG1);	
				}
				filter=(SQLFilter)nodeFactory.createNode(SQLNodeTypeEnum.SQLFILTER);
				sqlRangeV.insertParent(filter);
				filter.addChild(fjo);
				current = fjo;
			}else {
				// On the first predicate for an existing filter, its condition is its first child
				// that is not a source.
				if (current==null){
					IXQEQueryNode[] children = filter.getChildren();
					for (IXQEQueryNode cnode:children){
						if (!ArrayUtil.contains(SRC_TYPES, cnode.getType())){
							current=cnode;
							break;
						}
					}
				}
				// Later predicates are ANDed onto the previous condition, so p1 and p2 on
				// condition C give AND(AND(C, p1), p2).
				SQLLogical logicalAND=(SQLLogical)nodeFactory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
				logicalAND.setSubType(SQLLogical.SubType.AND);
				current.insertParent(logicalAND);
				logicalAND.addChild(fjo);
				current = logicalAND;
			}
		}
		
    }
    
    /**
     * Returns the first direct child whose type is in types; child order decides, not the order of
     * types.
     */
    private IXQEQueryNode  getFirstChildByTypes(IXQEQueryNode node, int[] types){
    	IXQEQueryNode[] children =node.getChildren();
    	for (IXQEQueryNode c: children){
    		int type=c.getType();
    		for (int t:types){
    			if (t==type){
    				return c;
    			}
    		}
    	}
    	return null;
    	
    }
	
	/**
	 * Runs the transformation only when aggregate awareness exists and defines base fact tables.
	 */
	@Override
	public boolean passesQueryCondition( IXQEQueryNode node, PlanningEnvironment environment){
		IAggregateAwareness aw = environment.getMetadataConnection().getAggregateAwareness();
        return aw != null && aw.hasBaseFactTableDefinition();
	}
}
