/*
 * Resolves data-item rollupAggregate and aggregate properties that are set to "automatic" into
 * concrete values, "calculated" or "none", during query planning. passesQueryCondition decides
 * whether a data item qualifies: it needs an enclosing query in a qualifying OLAP, DMR or
 * non-tabular context, an "automatic" property, no relational content under DMR, no reference to
 * an item whose rollup is still "automatic", and no tabular item on top of OLAP. apply then runs
 * resolveAutomaticRollupAggregateForOlap, an ordered chain of expression checks where the first
 * match yields "calculated" and otherwise "none", and writes the result back. One check in that
 * chain can itself rewrite the item's aggregate property, so apply reads the properties only after
 * resolving.
 */
package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5CaseExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.tabstream.MixedDMRRelUtil;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Planning transformation that registers through the inherited m-fields set in the constructor.
 */
public class RefineAutomatic extends Transformation
{

  // =========================================================================
  // Constructor
  // =========================================================================
  
  public RefineAutomatic()
  {
    mName                = "Refine dataItem rollupAggregate Automatic settings";
    // The transformation runs only in planning pass 15.
    mPassNumbers         = new int [] { 15 };
    // Applies only to DATAITEM nodes, which is why apply and passesQueryCondition cast the node to
    // V5DataItem.
    mTypes               = new int [] { V5NodeTypeEnum.DATAITEM };
    // Unlimited iterations allow the transformation to be applied again in the same pass.
    mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
  }    
  
  
  // =========================================================================
  // apply( ) implementation
  // =========================================================================
  
  public void apply( IXQEQueryNode node, PlanningEnvironment env )
  {
    
    String autom_rollupForOlap = resolveAutomaticRollupAggregateForOlap(node);
    
    V5DataItem v5DataItem                     = (V5DataItem) node;
    String     rollupAggregateProp = v5DataItem.getRollupAggregateProperty();
    String     aggregateProp       = v5DataItem.getAggregateProperty();
    
    if (rollupAggregateProp!=null)
    {
      // Only the exact lowercase "automatic" is replaced; explicit settings are left as they are.
      if (rollupAggregateProp.compareTo("automatic")==0)
        v5DataItem.setRollupAggregateProperty(autom_rollupForOlap);
    }
    if (aggregateProp!=null)
    {
      if (aggregateProp.compareTo("automatic")==0)
      {
        // If the rollup still holds something other than "none" here, it was set explicitly,
        // because an automatic rollup was just set to the resolved "none". Example: rollup
        // "total", aggregate "automatic", and an expression that matches no step makes the
        // aggregate "calculated" rather than "none".
        if (autom_rollupForOlap.equals("none") && v5DataItem.getRollupAggregateProperty() != null
            && !v5DataItem.getRollupAggregateProperty().equals("none"))
          v5DataItem.setAggregateProperty("calculated");
        else  
          v5DataItem.setAggregateProperty(autom_rollupForOlap);
      }
    }
  }
  
  /**
   * Runs steps 1-6 in order and returns at the first match, so a later step runs only when every
   * earlier one failed. The step-5 side effect therefore happens only when steps 1-4 do not match.
   */
  private String resolveAutomaticRollupAggregateForOlap(IXQEQueryNode node)
  {
    // Analyze the data item expression and determine its automatic rollupAggregate
    // (+) indicates the conditions are inclusive and returns a calculation
    // (-) indicates that the conditions are exclusive and returns a data value 

    // 1. If there is a summary function present, calculate.
    // ( + ) 
    if (containsV5SummaryFunction(node))                        // Step 1
      return "calculated";
    
    // 2. If there is an if-then-else or case expression whose condition
    //    references a measure, calculate.
    // ( + )  
    if (containsIfThenElseOrCaseWithMeasure(node))
      return "calculated";
    
    // 3. An if-then-else whose then and else branches are pure numeric literal values.
    // ( + )
    if (containsIfThenElseReturningNumericV5LiteralValueExpression(node))
      return "calculated";
    
    // 4. A calculation or measure with a defined regular aggregate, or an implicit measure
    // ( + ) 
    if (hasCalculationOrMeasureWithDefinedRegularAggregateOrImplicitMeasure(node))
      return "calculated";
    
    // 5. Expression with reference to a data item with a property that is currently set to a value other than None
    // ( + ) 
    if (hasReferenceToDataItemWithRollupAggregateDiffThanNone(node))
      return "calculated";
    
    // 6. A pure literal value expression producing a numeric value
    // ( + ) 
    if (hasPureV5LiteralValueExpression(node))
    {
      // Step 6 uses the data item's own data type, not the literal's. A numeric literal such as 5
      // gives "calculated", while a string literal or a null data type gives "none".
      V5DataItem v5DataItem = (V5DataItem) node;
      IDataType dt = v5DataItem.getDataType();
      if (dt!=null)
      {
        if (dt.getSubType()==DataSubType.NUMERICTYPE)
          return "calculated";
       }
       return "none";
    }
    
    // None of the conditions 1-6 above are satisfied: none
    // ( - ) 
    return "none";
    
  }
  
  private boolean containsV5SummaryFunction( IXQEQueryNode node )
  {
    // Any aggregate-function descendant anywhere in the expression is enough.
    List childrenFunctionOfCategory = node.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, false);
    if ( childrenFunctionOfCategory.size() > 0 )
      return true;
    return false;
  }
  private boolean containsIfThenElseOrCaseWithMeasure( IXQEQueryNode node )
  {
    // Both if-then-else and case expressions are collected, and one measure in any of their
    // conditions is enough.
    int [] types = new int[] {V5ExpNodeTypeEnum.V5_EXP_IF_EXP,V5ExpNodeTypeEnum.V5_EXP_CASE_EXP};
    IXQEQueryNode[] ifThenElseOrCaseExpressions = node.getDescendantsOfTypes(types, false);
    if (ifThenElseOrCaseExpressions.length == 0)
      return false;
    
    for (IXQEQueryNode ifThenElseOrCaseExpression : ifThenElseOrCaseExpressions)
    {
      // Only the condition parts are searched; a measure inside a then or else result does not
      // count here.
      if (hasMeasureInConditionClauses(ifThenElseOrCaseExpression))
        return true;
    }
    
    return false;
  }
  private boolean containsIfThenElseReturningNumericV5LiteralValueExpression( IXQEQueryNode node )
  {
    // Despite the variable name, only if-then-else expressions are collected here; case
    // expressions are never tested by this step.
    int [] types = new int[] {V5ExpNodeTypeEnum.V5_EXP_IF_EXP};
    IXQEQueryNode[] ifThenElseOrCaseExpressions = node.getDescendantsOfTypes(types, false);
    if (ifThenElseOrCaseExpressions.length == 0)
      return false;
    
    for (IXQEQueryNode ifThenElseOrCaseExpression : ifThenElseOrCaseExpressions)
    {
      // One qualifying if-expression is enough. Example: if (x > 0) then 1 else 0 qualifies, but
      // then 1 else [Revenue] does not, because of the identifier.
      if (returnsV5LiteralValueExpression(ifThenElseOrCaseExpression))
        return true;
    }
    
    return false;
  }
  
  private boolean returnsV5LiteralValueExpression(
      IXQEQueryNode node)
  {
    
    // For a node that is not an if-expression the list is empty and the method returns true.
    // Callers here pass only if-expressions.
    IXQEQueryNode[] thenElseClauses = getThenElseClauses(node);
        
    for (int i=0; i < thenElseClauses.length; i++)
    {
      // Both branches must qualify; the first failing branch returns false.
      if (!hasPureNumericV5LiteralValueExpression(thenElseClauses[i]))
        return false;
    }
    
    return true;
  }

  private IXQEQueryNode[] getThenElseClauses(IXQEQueryNode node)
  {
    ArrayList<IXQEQueryNode> thenElseClauses = new ArrayList<IXQEQueryNode>();
    if (node.getType()==V5ExpNodeTypeEnum.V5_EXP_IF_EXP)
    {
      // Children 1 and 2 are the then and else branches; child 0 is the condition, which
      // getConditionClauses uses.
      thenElseClauses.add(node.getChild(1));
      thenElseClauses.add(node.getChild(2));
    }
    IXQEQueryNode[] nodes = new IXQEQueryNode[thenElseClauses.size()];
    return thenElseClauses.toArray(nodes);
  }
  
  private boolean hasPureNumericV5LiteralValueExpression(IXQEQueryNode node)
  {
    if (hasNumericV5LiteralValueExpression(node))
    {
      // "Pure" means no bound multipart identifier below the branch, so 1 + [x] fails even though
      // 1 is numeric.
      List<IXQEQueryNode> objects = node.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER, true);
      return objects.isEmpty();
    }
    else
      return false;
  }

  
  private boolean hasNumericV5LiteralValueExpression(IXQEQueryNode node)
  {
    // At least one literal must exist, and every literal found must be numeric. Example: a branch
    // holding both 1 and 'a' fails.
    IXQEQueryNode[] v5ExpLiteralValues = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE, true);
    if (v5ExpLiteralValues.length == 0)
      return false;
    
    for (IXQEQueryNode v5ExpLiteralValue : v5ExpLiteralValues)
    {
      IDataType literalDT = ((V5LiteralValue)v5ExpLiteralValue).getDataType();
      if (!literalDT.isNumeric())
        return false;
    }
    return true;
  }

  
  private boolean hasMeasureInConditionClauses(IXQEQueryNode node)
  {
    IXQEQueryNode[] conditionClauses = getConditionClauses(node);
    
    for (int i=0; i < conditionClauses.length; i++)
    {
      // Only model identifiers that report isMeasure count; other identifiers in a condition are
      // ignored.
      IXQEQueryNode[] modelReferences = conditionClauses[i].getDescendantsOfType( V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
  
      for ( IXQEQueryNode modelReference : modelReferences )
      {
        if( ( (V5BoundModelIdentifier) modelReference ).isMeasure() )
          return true;
      }
    }
    return false;
  }

  private IXQEQueryNode[] getConditionClauses(IXQEQueryNode node)
  {
    ArrayList<IXQEQueryNode> conditionClauses = new ArrayList<IXQEQueryNode>();
    if (node.getType()==V5ExpNodeTypeEnum.V5_EXP_IF_EXP)
    {
      conditionClauses.add(node.getChild(0));
    }
    else if (node.getType()==V5ExpNodeTypeEnum.V5_EXP_CASE_EXP)
    {
      // A simple case has only its argument (child 0) tested. A searched case has the test of each
      // when clause tested, taken as the first child of each CASEWHEN clause.
      if ( ( (V5CaseExpression) node).getSubType() == V5CaseExpression.SUBTYPE_SIMPLE_CASE) // case arg when val then result...
         conditionClauses.add(node.getChild(0));
      else // case when test then result ...
      {
        IXQEQueryNode[] caseWhenClauses = node.getChildrenOfType(V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE);
        for (IXQEQueryNode caseWhenClause : caseWhenClauses)
          conditionClauses.add(caseWhenClause.getChild(0));
      }
    }
    IXQEQueryNode[] nodes = new IXQEQueryNode[conditionClauses.size()];
    return conditionClauses.toArray(nodes);
  }

  
  /**
   * Four tests run per model identifier, and any one returns true: a calculation with a defined
   * regular aggregate, a measure whose regular aggregate is set and not "unsupported", a
   * measure-dimension object, or a query item flagged as a fact.
   */
  private boolean hasCalculationOrMeasureWithDefinedRegularAggregateOrImplicitMeasure(IXQEQueryNode node) // check this on top of the expression
  {
    int[] types = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
    IXQEQueryNode[] modelReferences = node.getDescendantsOfTypes(types, false);
    for ( IXQEQueryNode modelReference : modelReferences )
    {
      V5BoundModelIdentifier identifier = ( (V5BoundModelIdentifier) modelReference );
      if ( identifier.isCalculationWithDefinedRegularAggregate() )
        return true;
      String regularAggregateName = identifier.getRegularAggregate();
      if ( regularAggregateName != null && identifier.isMeasure() )
      {
        // an 'unsupported' regular aggregate does not count as defined
        if (!regularAggregateName.equals("unsupported"))
          return true;
      }
      if( MetadataType.isMeasureDimension( identifier.getMetadata() ) )
      {
        return true;
      }
      if ( identifier.getMetadata().getObjectType() == MetadataType.QUERY_ITEM )
      {
        // A fact query item is treated as an implicit measure
        IQueryItem queryItem = (IQueryItem)identifier.getMetadata();
        if( queryItem.isFact() )
        {
          return true;
        }
      }
    }
    return false;
  }
  
  private boolean hasReferenceToDataItemWithRollupAggregateDiffThanNone(IXQEQueryNode node)
  {
    // Both data-item and query-item references are inspected; each resolves to the V5DataItem it
    // points at.
    IXQEQueryNode[] references = node.getDescendantsOfTypes(new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE }, false);
    boolean ret = false;
    for ( IXQEQueryNode reference : references )
    {
      V5DataItem dataItemRef = null;
      if( reference.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE )
      {
        V5BoundDataItemReference identifier = (V5BoundDataItemReference)reference;
        dataItemRef = identifier.getRefDataItem();
      }
      else 
      {
        V5BoundQueryItemReference identifier = (V5BoundQueryItemReference)reference;
        dataItemRef = identifier.getRefDataItem();
      }
      if (dataItemRef!=null)
      {
        String rollupAggregate = dataItemRef.getRollupAggregateProperty();
        
        // Side effect: in a query with an OLAP operand, this item's "automatic" aggregate is
        // replaced by the referenced item's rollup aggregate. Once it has become something other
        // than "automatic", later references leave it alone.
        V5Query query = ( V5Query ) node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        if (query.hasOlapOperand())
        {
          // an automatic aggregate takes over the referenced item's rollup aggregate
          V5DataItem v5DataItem                     = (V5DataItem) node;
          String aggregate = v5DataItem.getAggregateProperty(); 
          if (aggregate!=null)
          {
            if (aggregate.compareTo("automatic")==0)
              v5DataItem.setAggregateProperty(rollupAggregate);
          }
        }
        
        // Results are accumulated instead of returning early, so every reference is visited and
        // the overwrite above still gets its chance. Example: two references with rollups "none"
        // and "total" give true.
        ret = ret || ( ( rollupAggregate != null ) && ( !rollupAggregate.equals( "none" ) ) ); 
      }
    }
    return ret;
  }
  
  private boolean hasV5LiteralValueExpression( IXQEQueryNode node )
  {
    // Any literal counts here, whatever its type; the numeric test happens later on the data
    // item's type.
    IXQEQueryNode [] v5ExpLiteralValue = node.getDescendantsOfType( V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE, true );
    if( v5ExpLiteralValue.length != 0 )
    {
      return true;
    }
    return false;
  }
  
  private boolean hasPureV5LiteralValueExpression( IXQEQueryNode node )
  {
    if (hasV5LiteralValueExpression(node))
    {
      // Step 6 fails as soon as a bound identifier appears, so a literal combined with an item
      // reference is left to the final "none".
      List<IXQEQueryNode> objects = node.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER, true);
      return objects.isEmpty();
    }
    else
      return false;
  }

  /**
   * Used by passesQueryCondition to defer items that depend on an item whose rollup is still
   * unresolved; a null rollup does not block.
   */
  private boolean hasReferenceToDataItemWithRollupAggregateAutomatic(IXQEQueryNode node)
  {
    IXQEQueryNode[] references = node.getDescendantsOfTypes(new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE }, false);
    for ( IXQEQueryNode reference : references )
    {
      V5DataItem dataItemRef = null;
      if( reference.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE )
      {
        V5BoundDataItemReference identifier = (V5BoundDataItemReference)reference;
        dataItemRef = identifier.getRefDataItem();
      }
      else 
      {
        V5BoundQueryItemReference identifier = (V5BoundQueryItemReference)reference;
        dataItemRef = identifier.getRefDataItem();
      }
      if (dataItemRef!=null)
      {
        String rollupAggregate = dataItemRef.getRollupAggregateProperty();
        if (rollupAggregate!=null)
          if (rollupAggregate.equals("automatic"))
            return true;
      }
    }
    return false;
  }
  
  private boolean hasTabularItemsOnTopOfOlap(IXQEQueryNode node)
  {
    int [] types = new int[] {V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE};
    IXQEQueryNode[] v5DataItemReferences = node.getDescendantsOfTypes(types, false);
    
    boolean tabItemsOnTopOfOlap = false;
    // The loop does not stop early, but the result is still true if any data-item reference is a
    // query-ref item.
    for (IXQEQueryNode v5DataItemReference : v5DataItemReferences)
    {
      V5BoundDataItemReference v5DIRef = (V5BoundDataItemReference) v5DataItemReference;
      if (v5DIRef.isQueryRefItem())
        tabItemsOnTopOfOlap = true;
    }
    return tabItemsOnTopOfOlap;
  }

  
  // =========================================================================
  // passesQueryCondition( ) implementation
  // =========================================================================
  
  public boolean passesQueryCondition( IXQEQueryNode node, PlanningEnvironment env )
  {
    XQETrace  trace      = env.getTrace();
    V5DataItem  v5DataItem     = (V5DataItem) node;
    V5Query v5Query = (V5Query)v5DataItem.getAncestorOfType( V5NodeTypeEnum.QUERY );
    
    // Rejects items with no enclosing query, and queries with either DMR-to-relational flag set.
    if( v5Query == null || v5Query.isDMRtoRQP() || v5Query.getForcedDMRToRelational() )
    {
      traceQueryCondition( false,"Relational query in the context of DMR." ,
                           trace );
      return false;
    }
  
    Boolean property = v5Query.getV5Source().needQueryOverTabularStream();
    // A null property is treated as false.
    boolean flagScalarFunctionXTab = (property != null && property.booleanValue()) ? true : false;
    
    // This is a relational column in regular SQL
    if ( !( ( !v5Query.isTabular() && !v5Query.isRelStyle() && !flagScalarFunctionXTab ) || v5Query.hasOlapOperand() || ( v5Query.isDMR() ) ) )
      return false;

    // The rollup property is checked first; when it is "automatic", that branch returns before the
    // aggregate property is looked at.
    String rollupAggregateProp = v5DataItem.getRollupAggregateProperty();
    String aggregateProp       = v5DataItem.getAggregateProperty();
    
    if (rollupAggregateProp!=null)
    {
      if (rollupAggregateProp.compareTo("automatic")==0)
      {
        // Under DMR, an item that contains relational parts is rejected before the other checks.
        if (v5Query.isDMR())
          if (MixedDMRRelUtil.containRelationals(v5DataItem, null))
          {
            traceQueryCondition( false,"This is a pure relational data item.", trace );
            return false;
          }
        // Any referenced item whose rollup is still "automatic" makes this item wait, so resolving
        // it never reads an unresolved value.
        if (hasReferenceToDataItemWithRollupAggregateAutomatic(node))
        {
          traceQueryCondition( false,"This is a reference to a data item not yet evaluated.", trace );
          return false;
        }
        if (hasTabularItemsOnTopOfOlap(node))
        {
          // A tabular item over OLAP is refused, although the trace entry is recorded as true.
          traceQueryCondition( true,"This is a tabular item on top of olap.", trace );
          return false;
        }
        traceQueryCondition( true,"The tranformation is applicable.", trace );
        return true;
      }
    }
    // Reached only when the rollup property is absent or not "automatic"; it repeats the same
    // three rejections for the aggregate property.
    if (aggregateProp!=null)
    {
     
      if (aggregateProp.compareTo("automatic")==0)
      {
        if (v5Query.isDMR())
          if (MixedDMRRelUtil.containRelationals(v5DataItem, null))
          {
            traceQueryCondition( false,"This is a pure relational data item.", trace );
            return false;
          }
        if (hasReferenceToDataItemWithRollupAggregateAutomatic(node))
        {
          traceQueryCondition( false,"This is a reference to a data item not yet evaluated.", trace );
          return false;
        }
        if (hasTabularItemsOnTopOfOlap(node))
        {
          traceQueryCondition( true,"This is a tabular item on top of olap.", trace );
          return false;
        }
        traceQueryCondition( true,"The tranformation is applicable.", trace );
        return true;
      }
    }
    // Neither property is "automatic", so there is nothing to resolve.
    return false;
  }
  
}
