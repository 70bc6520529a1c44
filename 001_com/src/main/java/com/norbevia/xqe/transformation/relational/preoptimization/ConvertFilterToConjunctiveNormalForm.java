package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.FactorAnalyzer;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Iterator;
import java.util.List;

/**
 * This class converts the filter nodes of a query to conjunctive normal form.
 * Each resulting factor is analyzed to get its filter type and leading FID
 * information.
 */
public final class ConvertFilterToConjunctiveNormalForm 
    extends RQETransformation {

  /**
   * Creates the transformation.
   */
  public ConvertFilterToConjunctiveNormalForm() {
    mName = "Convert filter to conjunction normal form and analyze each conjunct.";
    mPassNumbers = new int[] {12};
    mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    mTypes = new int[]{SQLNodeTypeEnum.SQLFILTER};
  }

  /**
   * Apply this transformation.
   * 
   * @param node xqe node.
   * @param environment The environment that the planner is using.
   */
  public void apply(final IXQEQueryNode node, 
      final IPlanningEnvironment environment) {
    SQLQueryBlock pQueryBlock = (SQLQueryBlock)   
      node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
    // Splits the filter predicate into its conjuncts; each returned factor is then tagged by the
    // analyzer.
    List<SQLFilter> factorList = SQLPreoptimizerUtil.convertCnf(environment, pQueryBlock, 
        node.getChild(0), node);
    
    Iterator<SQLFilter> iter = factorList.iterator(); 
    while (iter.hasNext()) {
      SQLFilter factor = iter.next();
      FactorAnalyzer.analyze(factor);
    }
    return;
  }

  /**
   * Tests if this transformation should be performed.
   *
   * @param node The node to test.
   * @param environment The environment that the planner is using.
   * @return True if this transformation should be performed.
   */
  public boolean passesNodeCondition(
      final IXQEQueryNode node, final IPlanningEnvironment environment) {

    XQETrace trace = environment.getTrace();

    // A filter whose factor type is already set has been analyzed before, so it is not converted a
    // second time.
    boolean status = (((SQLFilter) node).getFactorType() == null);

    if (status) {
      SQLQueryBlock pQueryBlock = (SQLQueryBlock) 
        node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
      // The query block is assumed to exist here, since its data source is read without a null
      // check.
      IDataSource dataSource = pQueryBlock.getDataSource();
        
      // CNF is also required when there is no data source, when the source is not relational, or
      // when the source cannot take this filter as it is.
      status = (dataSource == null) || !dataSource.isRelational() || 
         isRequiredForDatasource(dataSource) ||
           !node.isSupported(dataSource);
    }
    
    if (status) {
      traceQueryCondition(status, "Filter node needs to be converted to conjunction normal form.", trace);
    } else {
      traceQueryCondition(status, "Filter node doesn't need to be converted to conjunction normal form.", trace);
    }          

    return status;
  }
 
  /*
   * A datasource needs a CNF filter tree if it supports transitive closure,
   * predicate pushdown or rewriting of implicit cross joins.
   */
  private boolean isRequiredForDatasource(IDataSource dataSource) {   
    // This assumes the data source always returns a non-null capabilities object.
    return (dataSource.getCapabilities().isSupported("performance.transitiveClosure") ||
        dataSource.getCapabilities().isSupported("performance.predicatePushdown") ||
        dataSource.getCapabilities().isSupported("supports.rewriteImplicitCrossJoins"));   
  }
}
