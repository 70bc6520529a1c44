package com.norbevia.xqe.transformation.olap.finalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSetAliasDefinition;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * For queries that do not support MDX set alias, replaces every set alias
 * reference with a copy of its definition.
 * 
 */
public class RollbackMDXSetAlias extends Transformation
{
  /**
   * Default Constructor
   */
  public RollbackMDXSetAlias()
  {
    mName = "Rollback Set Alias for queries that do not support MDX set alias.";
    mPassNumbers = new int[] { 52 };
    // Top-down mode reaches an outer alias reference before any reference nested inside it.
    mTypes = new int[] { OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE }; 
    mMode = QTEAbstractTransformation.Mode.TOP_DOWN; 
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void apply(final IXQEQueryNode node, final PlanningEnvironment environment)
  {
    rollbackSetAliasNode((MDXSetAliasReference) node, environment);
  }

  /**
   * Rollback a single set alias node.
   * 
   * @param aliasRef the node to be rolled back
   * @param environment the planning environment providing the node factory
   */
  public static void rollbackSetAliasNode(final MDXSetAliasReference aliasRef, final PlanningEnvironment environment)
  {
    final IXQENodeFactory factory = environment.getNodeFactory();

    boolean isRequired = false;
    // A missing "required" property is treated as false.
    Boolean propValue = (Boolean)aliasRef.getPropertyValue("required");
    if (propValue != null) 
    {
      isRequired = propValue.booleanValue(); 
    }
    // A required alias means the set alias should not have been created, so rolling it back raises
    // an internal error.
    if (isRequired)
    {
      // A set alias flagged as required cannot be rolled back.
      aliasRef.throwInternalError("MDX Set Alias is not supported. The set alias should not be created!");
    }

    // Get the references
    IXQEQueryNode definition = aliasRef.getDefinition(); 
    IXQEQueryNode parent = aliasRef.getParent(); 
    // The definition is not checked for null; a reference without a definition fails here.
    IXQEQueryNode definitionExpr = definition.getChild(0); // MDXSetAliasDefinition child is always 0 (layout from parser)

    // Clone the expression (the alias definition) minus cms.  The direction does not matter since we will
    // be expanding all set aliases.
    definitionExpr = MDXBuilder.deepCopyExcludingCMDefs(factory, (AbstractMDXNode)definitionExpr, false);

    // The copy takes the reference's place under the same parent.
    parent.exchangeChildNode(aliasRef, definitionExpr);    

    // Remove it from the set alias refs
    List<MDXSetAliasReference> saRefs = ((MDXSetAliasDefinition)definition).getSetAliasRefs();
    // The reference is dropped from the definition's reference list, so an unused definition can
    // be removed by the unreferenced-definition rule.
    saRefs.remove(aliasRef);  
  }

  /** 
   * Test whether the query does not support MDX set alias, in which case
   * the set alias has to be replaced with its definition.
   * 
   * @see com.norbevia.xqe.query.engine.Transformation#passesQueryCondition(IXQEQueryNode, PlanningEnvironment)
   * 
   */
  @Override
  public boolean passesQueryCondition(final IXQEQueryNode node, final PlanningEnvironment environment)
  {
    boolean status = false;

    final XQETrace tracer = environment.getTrace();
    
    MDXQuery query = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    // When set aliases are supported, the references stay as they are.
    if (query.setAliasSupported()) 
    {
      traceNodeCondition(status, "The query supports MDX Set Alias.", tracer);
    } 
    else 
    {
      status = true;
      traceNodeCondition(status, "The query does not support MDX Set Alias. Set Alias defined in query need to be replaced with it's definition.", tracer);
    }
    return status;
  }
}
