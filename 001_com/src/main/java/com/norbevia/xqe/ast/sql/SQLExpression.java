package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.List;

/**
 * Base class for all SQL expression classes
 */
public abstract class SQLExpression extends SQLQueryNode implements IExecutable
{
  public double getSelectivity()
  {
    return 0.0;
  }

  /**
   * Check whether the expression is a constant expression or not.
   * A constant expression can be a simple integer,string,timestamp literal,etc.
   * It can also be a composite expression that holds all constants.
   *
   * @return true or false
   */
  public boolean isConstantExpression()
  {
    final int size = getNumberChildren();
    // A leaf is not constant by default; literal subclasses override this method.
    if (size == 0)
    {
      return false;
    }

    boolean constant = true;
    // Stops at the first non-constant child, so every child must be a SQLExpression or the cast
    // fails.
    for (int i = 0; i < size && constant; ++i)
    {
      SQLExpression child = (SQLExpression) getChild(i);
      if (!child.isConstantExpression())
      {
        constant = false;
      }
    }
    return constant;
  }

  /**
   * Check whether the expression a boolean expression or not.
   *
   * @return true or false
   */
  public boolean isBooleanExpression()
  {
    return false;
  }
  
  /**
   * Check whether all children are constant values.
   */
  public boolean isConstantValue()
  {
    // Unlike isConstantExpression, a node with no children counts as a constant value.
    boolean result = true;
    for(int i = 0; i < getNumberChildren() && result; i++ )
    {
      result = getChild(i) instanceof SQLExpression && ((SQLExpression)getChild(i)).isConstantValue();
    }
    
    return result;
  }
  
  public boolean isIntegerLiteralValueZero()
  {
    // only OK for integer literals.
    return false;
  }
  
  public boolean isIntegerLiteralValueOne()
  {
    // only OK for integer literals.
    return false;
  }

  public boolean isIntegerLiteralValueZeroOrOne()
  {
    // only OK for integer literals.
    return false;
  }

  public boolean isBooleanLiteral()
  {
    return false;
  }

  public boolean isCharacterLiteral()
  {
    return false;
  }

  public boolean isExecutable(boolean localProcessing)
  {
    return false;
  }

  @Override
  public boolean isNullable()
  {
    return false;
  }

  @Override
  public IValue execute(final XDataContext context)
  {
    throw new UnsupportedOperationException();
  }


  /**
   * Overrides SQLQueryNode#isSupportedImpl
   * SQL Boolean expression has different capabilities. We first need
   * to check the boolean expression capability.
   */
  @Override
  protected boolean isSupportedImpl(IDataSource dataSource, final List<String> ul)
  {
    boolean result = true;

    // The select-list checks apply only to relational sources; other sources go straight to the
    // superclass check.
    if (dataSource.isRelational())
    {
      IDataSourceCapabilities capabilities = dataSource.getCapabilities();
      IXQEQueryNode parent = getParent();

      // check whether this expression is a boolean expression in the select list.
      if (parent != null && isBooleanExpression() && isProjectable())
      {
        result = capabilities.getBooleanValue("supports.booleanExpressionsInSelectList");
        if (!result)
        {
          // Unsupported is reported silently unless configuration disables boolean projection, in
          // which case planning fails with an exception.
          throwExceptionIfNotSupportedAndConfigFlagSaysToThrowException();
        }
      }
      // Check whether functions and non-boolean formulas are supported below a projection.
      else if (parent != null && parent.getType() == SQLNodeTypeEnum.SQLVALUELIST
          && parent.getParent() instanceof SQLProject)
      {
        // Aggregates are always allowed directly under a projection's 301030 child; other
        // expressions need supports.expressionsInSelectList.
        result = this instanceof SQLAggregate ||
            capabilities.getBooleanValue("supports.expressionsInSelectList");
      }
    }

    // The superclass check runs only if the select-list checks passed.
    if (result)
    {
      result = super.isSupportedImpl(dataSource, ul);
    }

    return result;
  }


  private void throwExceptionIfNotSupportedAndConfigFlagSaysToThrowException()
  {
    XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
    // Throws only when the flag is explicitly false; a missing flag defaults to enabled.
    if (!configuration.getBooleanProperty("queryPlanning.booleanExpressionsInProjection[@enabled]", true))
    {
      throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedBooleanInProjection);
    }
  }
  
  // check if any child expression needs its data type adjusted.
  public boolean needAdjustDataType()
  {
    // True if any descendant expression needs a data type adjustment; SQLComparison stops the
    // search by returning false.
    for(int i =0; i < getNumberChildren(); i++)
    {
      IXQEQueryNode node = getChild(i);
      if(node instanceof SQLExpression && ((SQLExpression)node).needAdjustDataType())
        return true;
    }
    return false;
  }
}
