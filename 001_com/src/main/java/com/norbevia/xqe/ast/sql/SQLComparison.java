/*
 * Represents a binary comparison predicate whose operator is held as a SubType enum property
 * rather than a subclass. The operator's key drives the function name, the capability key
 * "predicates.comparison.<key>" and the name of the generated vector class. Support checking first
 * defers to the superclass, then uses the cardinality of the mask from incidence() to choose
 * between the column-filter, equi-join and theta-join capabilities. Join analysis sets bits in a
 * caller-supplied BitMask for the operator kind and for literal or parameter operands. The subtype
 * is persisted as an attribute in its own namespace and restored by matching the enum constant
 * name.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * This is the implementation of the comparison operators.
 */
public class SQLComparison extends SQLAbstractBooleanFunction
{
  //*****************************************************************
  //                                Enumerations
  //*****************************************************************
  /**
   * SQL comparison operators are always expressed as enumeration.
   */
  public static enum SubType
  {
    /**
     * less than
     */
    LESS("LessThan"),
    /**
     * less than or equal to
     */
    LESSEQUAL("LessThanOrEquals"),
    /**
     * equal
     */
    EQUAL("Equals"),
    /**
     * not equal
     */
    NOTEQUAL("NotEquals"),
    /**
     * greater than or equal to
     */
    GREATEREQUAL("GreaterThanOrEquals"),
    /**
     * greater than
     */
    GREATER("GreaterThan");

    /**
     * Each constant keeps its key, which getFunctionName returns and which therefore appears in
     * capability keys and generated vector class names.
     */
    private SubType(String theKey)
    {
      key = theKey;
    }

    public String key()
    {
      return key;
    }

    private String key;
  };


  /**
   * the subtype of the comparison is a necessary property for this class, but
   * it is not a regular attribute, and is persisted with a custom namespace.
   */
  public static final String PROP_ENUM_SUBTYPE = "subType";

  /**
   * Property key for the master-detail link name of this comparison.
   */
  public static final String PROP_MASTERDETAIL_LINK_NAME= "masterDetailLinkName";

  /**
   * Property key marking a comparison that always evaluates to false.
   */
  public static final String PROP_ALWAYS_FALSE = "alwayFalse";

  public static Node jjtCreate(SQLParser p, int jjtid)
  {
    return create(p, jjtid, SQLNodeTypeEnum.SQLCOMPARISON);
  }

  @Override
  public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities)
  {
    visitor.visit(this, capabilities);
  }

  @Override
  public int getType()
  {
    return SQLNodeTypeEnum.SQLCOMPARISON;
  }

  public SubType getSubType()
  {
    return (SubType)getPropertyValue(PROP_ENUM_SUBTYPE);
  }
  
  public void setSubType(SubType subType)
  {
    setPropertyValue(PROP_ENUM_SUBTYPE, subType);
  }

  // reverses the sense of the comparison.
  public void invertSubType()
  {
    SubType newSubType = null;

    // Maps each operator to its logical negation, not its mirror image: LESS becomes GREATEREQUAL,
    // so a < b turns into a >= b, which is NOT (a < b). A subtype must already be set, since
    // switching on a null enum throws NullPointerException.
    switch (getSubType())
    {
    case LESS:
      newSubType = SubType.GREATEREQUAL;
      break;
    case LESSEQUAL:
      newSubType = SubType.GREATER;
      break;
    case EQUAL:
      newSubType = SubType.NOTEQUAL;
      break;
    case NOTEQUAL:
      newSubType = SubType.EQUAL;
      break;
    case GREATEREQUAL:
      newSubType = SubType.LESS;
      break;
    case GREATER:
      newSubType = SubType.LESSEQUAL;
      break;
    default:
      newSubType = null;
    }

    setSubType(newSubType);
  }

  @Override
  public String getFunctionName()
  {
    return getSubType().key();
  }

  public boolean isRelational()
  {
    return true;
  }

  @Override
  protected String getKey()
  {
    // For EQUAL this yields predicates.comparison.Equals, and getCapabilityPrefix reuses the same
    // string.
    return "predicates.comparison." + getFunctionName();
  }

  @Override
  protected String getCapabilityPrefix()
  {
    return getKey();
  }

  @Override
  public String getPattern(IDataSourceCapabilities capabilities)
  {
    return super.getOverloadedPattern(capabilities);
  }

  /**
   * publish the operators used by this comparison into the join condition mask
   */
  @Override
  protected void analyzeJoinCondition(BitMask bitMask)
  {
    // An equality sets bit 5, plus bit 4 when it sits directly under a NOT; any other operator
    // sets bit 4 only.
    if (getSubType() == SubType.EQUAL)
    {
      // Only the direct parent is tested, so an equality under an AND that is itself under a NOT
      // sets only bit 5.
      if (getParent().getType() == SQLNodeTypeEnum.SQLLOGICAL && ((SQLLogical)getParent()).getSubType() == SQLLogical.SubType.NOT)
      {
        bitMask.set(4);
      }
      bitMask.set(5);
    }
    else
    {
      bitMask.set(4);
    }

    // Each literal or parameter operand sets bit 21 for an equality or bit 22 otherwise, so a < 5
    // sets bits 4 and 22. Function operands publish their own bits into the same mask.
    for (int i = 0; i < getNumberChildren(); i++)
    {
      if (getChild(i).getType() == SQLNodeTypeEnum.SQLPARAMETER || getChild(i).getType() == SQLNodeTypeEnum.SQLLITERAL)
      {
        if (getSubType() == SubType.EQUAL)
        {
          bitMask.set(21);
        }
        else
        {
          bitMask.set(22);
        }
      }
      else if (getChild(i) instanceof SQLAbstractFunction)
      {
        ((SQLAbstractFunction)getChild(i)).analyzeJoinCondition(bitMask);
      }
    }

  }

  /**
   * check whether a comparison is supported or not.
   */
  @Override
  protected boolean isSupportedImpl(IDataSource dataSource, List<String> ul)
  {
    // The join capabilities are consulted only when the superclass has already accepted the node.
    boolean result = super.isSupportedImpl(dataSource, ul);

    if (result)
    {
      BitMask incidence = incidence(new BitMask());
      IDataSourceCapabilities capabilities = dataSource.getCapabilities();
      // A cardinality of zero fails where the source declares supports.columnFiltersOnly. Above
      // one, EQUAL needs supports.equiJoins and any other operator needs supports.thetaJoins; for
      // example, a NOTEQUAL with two bits set needs theta joins. Exactly one keeps the superclass
      // result.
      if (incidence.cardinality() == 0)
      {
        result = !capabilities.isSupported("supports.columnFiltersOnly");
      }
      else if (incidence.cardinality() > 1)
      {
        if (getSubType() == SubType.EQUAL)
        {
          result = capabilities.isSupported("supports.equiJoins");
        }
        else
        {
          result = capabilities.isSupported("supports.thetaJoins");
        }
      }
    }
    // The reason is added whenever the result is false, including when the superclass rejected the
    // node.
    if (!result)
    {
      addUnsupportedReason(ul, "Unsupported comparison.", this);
    }
    return result;
  }
  
  public String getMasterDetailLinkName()
  {
    // Returns whatever is stored under PROP_MASTERDETAIL_LINK_NAME; this class offers no setter
    // for it.
    return (String)getPropertyValue(PROP_MASTERDETAIL_LINK_NAME);
  }

  public void setAlwaysFalse(boolean isAlwaysFalse)
  {
    setPropertyValue(PROP_ALWAYS_FALSE, isAlwaysFalse);
  }

  public boolean isAlwaysFalse()
  {
    // Passes false as the fallback, so a node whose flag was never set is not always-false.
    return getBooleanPropertyValue(PROP_ALWAYS_FALSE, Boolean.valueOf(false));
  }
  
  @Override
  public boolean needAdjustDataType()
  {
    // Returns false without inspecting the operands.
    return false;
  }

  @Override
  public boolean isVectorizable(List<String> ul)
  {
    // Assumes exactly two operands, at positions 0 and 1.
    ISQLQueryNode lChild = (ISQLQueryNode) getChild(0);
    ISQLQueryNode rChild = (ISQLQueryNode) getChild(1);

    // Both operands must vectorize and have comparable data types; otherwise the reason names both
    // type names.
    boolean vectorizable = lChild.isVectorizable(ul) &&
                               rChild.isVectorizable(ul) &&
                               DataTypeComparator.isComparableTo( lChild.getDataType(),
                                                                  rChild.getDataType() );

    if (! vectorizable)
    {
      addUnsupportedReasonForVQE(ul, "Unsupported comparison between "
                                     + lChild.getDataType().getTypeName() + " and "
                                     + rChild.getDataType().getTypeName());
    }

    return vectorizable;
  }


  @Override
  public Class<?> getVectorClass()
  {
    IValueExpression leftChild = (IValueExpression)getChild(0);
    IValueExpression rightChild = (IValueExpression)getChild(1);

    String lTypeName = getTypeName(leftChild);
    String rTypeName = getTypeName(rightChild);

    String template = "XVector";
    // The Filter infix is added when an SQLFILTER or nested-loops-join ancestor is found, with
    // SQLVALUELIST passed as the anchor.
    if ( getAncestorOfTypeWithAnchor(SQLNodeTypeEnum.SQLFILTER, SQLNodeTypeEnum.SQLVALUELIST) != null ||
         getAncestorOfTypeWithAnchor(QEPNodeTypeEnum.QEPNESTEDLOOPSJOIN, SQLNodeTypeEnum.SQLVALUELIST) != null )
    {
      template += "Filter";
    }

    // Literal position picks the operand shapes: column-column, column-scalar when only the right
    // is a literal, or scalar-column when the left is a literal. Two literals also take the
    // scalar-column branch.
    if ( leftChild.getType() != SQLNodeTypeEnum.SQLLITERAL )
    {
      if ( rightChild.getType() != SQLNodeTypeEnum.SQLLITERAL )
      {
        template += "%sColumn%s%sColumn";
      }
      else
      {
        template += "%sColumn%s%sScalar";
      }
    }
    else
    {
      template += "%sScalar%s%sColumn";
    }


    template = "com.norbevia.xqe.runtree.relational.vectorization.expressions.generated." + template;

    // Fills the placeholders with the left type name, the operator key and the right type name.
    // With a filter ancestor, a non-literal left, a literal right and EQUAL, the name ends
    // XVectorFilter<L>ColumnEquals<R>Scalar.
    String className = String.format(template, lTypeName, getFunctionName(), rTypeName);

    try
    {
      // A class that is not found is rethrown as XQERuntimeException wrapping the
      // ClassNotFoundException.
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new XQERuntimeException(e);
    }
  }


  ///////////////////////////////////////////////////////////////////////////
  // Custom serialization for the inlined enumeration.
  ///////////////////////////////////////////////////////////////////////////

  @Override
  protected boolean isSimpleType(XQEPersistContext ctx, Object value)
  {
    // SubType values count as simple, in addition to whatever the superclass accepts.
    return super.isSimpleType(ctx, value) || value instanceof SubType;
  }

  /**
   * This method is used to emit custom properties.  We output the sub type name literally.
   */
  @Override
  protected void persistAttributeProperty(XQEPersistContext ctx, final String key, final Object value)
  {
    if (value instanceof SubType)
    {
      SubType val = (SubType)value;
      // Writes the enum constant name, such as GREATEREQUAL, not its key, with the sub: prefix;
      // restoreAttributeProperty matches on that same name.
      ctx.property(key, val.name(), "sub:");
    }
    else
      super.persistAttributeProperty(ctx, key, value);
  }


  /**
   * This method decodes a sub type attribute from its namespace; other
   * attributes are handled by the default property decoder.
   */
  @Override
  protected void restoreAttributeProperty(XQERestoreContext ctx, final Attribute att, Element inputNode)
  {
    Namespace ns = att.getNamespace();

    // Attributes in the SubType namespace are matched against the constant names. A value that
    // matches none is dropped, leaving the property unset.
    if (ns.getURI().equals("http://developer.norbevia.com/Types/SubType"))
    {
      for (SubType val : SubType.values())
      {
        if (val.name().equals(att.getValue()))
        {
          // The attribute's local name becomes the property key, so a subType attribute restores
          // PROP_ENUM_SUBTYPE.
          setPropertyValue(att.getName(), val);
          break;
        }
      }
    }
    else
    {
      super.restoreAttributeProperty(ctx, att, inputNode);
    }
  }

}
