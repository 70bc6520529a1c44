/*
 * Rewrites a gateway cast function call, such as CAST_VARCHAR(x, 20), into a standard SQL CAST
 * node during pass 0. passesNodeCondition accepts a function only if its upper-cased name starts
 * with CAST_, names a constant of FDSCastFunctions, and is not supported by the enclosing query
 * block's data source for these parameter types. apply then picks a target SQLDataType from that
 * constant, the number of children and the operand's type. It removes the literal length,
 * precision and scale arguments, moves the operand under a new SQLCast and puts the cast in place
 * of the function node.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * A transformation which converts a gateway-specific
 * CAST_<data type> function into a new Standard Sql Cast
 * function.
 *
 */
public class ConvertFDSCastFunctionToCompatibleSQL
    extends RQETransformation {
  
  static final private int MAXARGUMENTS=3;
  /**
   * Character lengths used by a one-argument CAST_CHAR whose operand is a time, date, zoned time,
   * timestamp or zoned timestamp.
   */
  static private final int TIME_LITERAL_LENGTH=8;
  static private final int DATE_LITERAL_LENGTH=10;
  static private final int TIMETZ_LITERAL_LENGTH=14;
  static private final int TIMESTAMPTZ_LITERAL_LENGTH=35;
  static private final int TIMESTAMP_LITERAL_LENGTH=23;
  /**
   * Varchar length given to a one-argument CAST_VARCHAR or CAST_LONGVARCHAR whose operand is not
   * null-typed.
   */
  static private final int DEFAULT_PRECISION=200;
  private static final String CASTUNDERSCORE = "CAST_";
  /**
   * Constant names must equal the upper-cased function names exactly, because both methods look
   * them up with valueOf.
   */
  public enum FDSCastFunctions {

    CAST_VARCHAR,
    CAST_LONGVARCHAR,
    CAST_CHAR,
    CAST_TIME,
    CAST_TIMESTAMP,
    CAST_INTEGER,
    CAST_DATE,
    CAST_SMALLINT,
    CAST_DOUBLE,
    CAST_DOUBLE_PRECISION,
    CAST_FLOAT,
    CAST_DECIMAL,
    CAST_REAL,
    CAST_NUMERIC,
    CAST_NUMBERTOSTRING
  
  }
  
  public ConvertFDSCastFunctionToCompatibleSQL() {
    mName = "Convert FDS's cast_<data type> function to Standard SQL";
    // Runs in pass 0 and is matched only against SQLFUNCTION nodes, which is why the casts to
    // SQLFunction below hold.
    mPassNumbers = new int[] {0};
    mTypes = new int[] {SQLNodeTypeEnum.SQLFUNCTION};
  }

  public boolean passesNodeCondition(
      final IXQEQueryNode node, final IPlanningEnvironment environment) {    
    final XQETrace trace = environment.getTrace();
    boolean status = false;
    final String castFunctionName = ((SQLFunction) node).getSQLFunctionName();
    String upperCaseCastFunctionName =  castFunctionName.toUpperCase();
    
    IDataSourceCapabilities capabilities = null;
    // With no enclosing query block or no data source, status stays false and the function is left
    // unchanged.
    SQLQueryBlock pQueryBlock = (SQLQueryBlock) 
    node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
    if (pQueryBlock != null) {
      IDataSource dataSource = pQueryBlock.getDataSource();
      if (dataSource != null) {
        capabilities = dataSource.getCapabilities(); 
        if (upperCaseCastFunctionName.startsWith(CASTUNDERSCORE)) {
          // valueOf throws IllegalArgumentException for any CAST_ name not listed in the enum, so
          // an unlisted gateway cast is skipped here.
          FDSCastFunctions fds = null;
          try {
            fds = FDSCastFunctions.valueOf(upperCaseCastFunctionName);
          } catch (IllegalArgumentException e) {
            fds = null;
          }
          
          // The capability check gets the original, not upper-cased, name; a listed cast that the
          // data source supports natively is kept.
          status = (fds != null && 
              !SQLFunction.isFeatureSupported(
                  capabilities, castFunctionName, ((SQLFunction)node).getParameterTypes()));
                  
        }
      }

    }    
    if (status) {
      traceQueryCondition(status, castFunctionName + " function needs to be converted.", trace);
    } else {
      traceQueryCondition(status, castFunctionName + " function does not need to be converted.", trace);
    }
    return status;
  }
  
  public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
    
    final IXQENodeFactory factory = environment.getNodeFactory();
    // Child 0 is the operand; a second child is a length or precision literal, and a third, used
    // only by decimal casts, is a scale literal.
    int children = node.getNumberChildren();
    SQLQueryNode operandNode = (SQLQueryNode)node.getChild(0);
    IDataType dataType = operandNode.getDataType();
    SQLCast castNode = (SQLCast)factory.createNode(SQLNodeTypeEnum.SQLCAST);
    SQLDataType dType = (SQLDataType)factory.createNode(SQLNodeTypeEnum.SQLDATATYPE);
    
    final String castFunctionName = ((SQLFunction) node).getSQLFunctionName();
    // apply depends on passesNodeCondition having accepted the name, since valueOf throws for a
    // name that is not listed.
    FDSCastFunctions fds = FDSCastFunctions.valueOf(castFunctionName.toUpperCase());
    
    switch (fds) {
      
      case CAST_VARCHAR:
      case CAST_LONGVARCHAR :
        switch(children) {
          case 1 :
            // A null-typed operand gets a one-character varchar rather than the default length.
            if (dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPENULL) {
              dType.setDataType(
                  DataTypeFactory.getVarcharType(1));
            }
            else {
              dType.setDataType(
                  DataTypeFactory.getVarcharType(DEFAULT_PRECISION));
            }
            break;       
          case 2 :
            // Child 1 is read as an integer literal, then extracted so that only the operand
            // remains; CAST_VARCHAR(x, 20) becomes CAST(x AS VARCHAR(20)).
            dType.setDataType(DataTypeFactory.getVarcharType(
                ((SQLLiteral)node.getChild(1)).getValue().getInteger()));
            node.getChild(1).extract();
            break;
          default :
            break;
        }
        break;
      case CAST_CHAR :
        switch(children){
          case 1 : 
            // Without an explicit length, the char length is chosen from the operand's type, and
            // the date and time types get their fixed lengths.
            if (dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPENULL) {
              dType.setDataType(
                  DataTypeFactory.getCharType(1));
            }
            else if(dataType.isDate()) {
              dType.setDataType(DataTypeFactory.getCharType(DATE_LITERAL_LENGTH));
            }
            else if (dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPETIME2) {
              dType.setDataType(DataTypeFactory.getCharType(TIME_LITERAL_LENGTH));
            }
            else if (dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPETIMETZ) {
              dType.setDataType(DataTypeFactory.getCharType(TIMETZ_LITERAL_LENGTH));
            }
            else if (dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPETIMESTAMP2) {
              dType.setDataType(DataTypeFactory.getCharType(TIMESTAMP_LITERAL_LENGTH));
            }
            else if (dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPETIMESTAMPTZ) {
              dType.setDataType(DataTypeFactory.getCharType(TIMESTAMPTZ_LITERAL_LENGTH));
            }
            else {
              // Any other operand keeps its own precision as the char length.
              dType.setDataType(DataTypeFactory.getCharType(dataType.getPrecision()));
            }
            break;
          case 2 :
            dType.setDataType(DataTypeFactory.getCharType(
                ((SQLLiteral)node.getChild(1)).getValue().getInteger()));
            node.getChild(1).extract();
            break;
          default :
            break;
        }
        break;
      case CAST_DATE :
        dType.setDataType(DataTypeFactory.getDateType());
        break;
      case CAST_TIME :
        switch(children){
          case 1 : 
            dType.setDataType(DataTypeFactory.getTimeType());
            break;
          case 2 :
            // The second argument gives the time precision and is removed after being read, as in
            // the string casts.
            dType.setDataType(DataTypeFactory.getTimeType(
                ((SQLLiteral)node.getChild(1)).getValue().getInteger()));
            node.getChild(1).extract();
            break;
          default :
            break;
        }
        break;
      case CAST_TIMESTAMP :
        switch(children){
          case 1 : 
            dType.setDataType(DataTypeFactory.getTimestampType());
            break;
          case 2 :
            dType.setDataType(DataTypeFactory.getTimestampType(
                ((SQLLiteral)node.getChild(1)).getValue().getInteger()));
            node.getChild(1).extract();
            break;
          default :
            break;
        }
        break;
      case CAST_INTEGER :
        int iScale;
        if (dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEEXTERNALBUFFER) {
          // This type code gets no scale.
          iScale = 0;
        }
        else {
          // The integer type takes the operand's scale, so a decimal operand with scale 2 yields
          // an integer type built with scale 2.
          iScale = dataType.getScale();
        }
        dType.setDataType(DataTypeFactory.getIntegerType(iScale));
        break;
      case CAST_SMALLINT:
        dType.setDataType(DataTypeFactory.getSmallintType());
        break;
      case CAST_DOUBLE :
      case CAST_DOUBLE_PRECISION :
        dType.setDataType(DataTypeFactory.getDoubleType());
        break;
      case CAST_FLOAT : 
      case CAST_REAL :
        dType.setDataType(DataTypeFactory.getFloatType());
        break;
        
      case CAST_DECIMAL:
      case CAST_NUMERIC :
        switch(children) {
          case 1 :
            int nPrecision;
            int nScale;
            if (dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPENULL) {
              // Display boolean as a one-digit decimal.
              nPrecision = 1;
              nScale = 0;
            }
            else if (dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEEXTERNALBUFFER) {
              // Keep the precision but drop the scale.
              nPrecision = dataType.getPrecision();
              nScale = 0;
            }
            else {
              nPrecision = dataType.getPrecision();
              nScale = dataType.getScale();
            }
            // Only this one-argument path is clamped to the vendor limit; explicit precision
            // literals in the two- and three-argument cases are used as given.
            nPrecision = adjustDecimalPrecisionForVendor(operandNode, nPrecision);
            dType.setDataType(DataTypeFactory.getDecimalType(nPrecision, nScale));
            break;
          case 2 :
            nPrecision = ((SQLLiteral)node.getChild(1)).getValue().getInteger();
            dType.setDataType(DataTypeFactory.getDecimalType(nPrecision));
            node.getChild(1).extract();
            break;
          // The loop runs children - 1 times and always extracts child 1, because each extraction
          // shifts the next literal into that slot: for CAST_DECIMAL(x, 10, 2) it removes 10, then
          // 2.
          case 3 :
            nPrecision = ((SQLLiteral)node.getChild(1)).getValue().getInteger();
            nScale = ((SQLLiteral)node.getChild(2)).getValue().getInteger();
            dType.setDataType(DataTypeFactory.getDecimalType(nPrecision,nScale));
            for (int i=1;i<children;i++) {
              node.getChild(1).extract();
            }
            break;
          default :
            break;
        }
        break;
      case CAST_NUMBERTOSTRING :
          // The char length equals the operand's precision, so an operand of precision 15 gives
          // CHAR(15).
          dType.setDataType(DataTypeFactory.getCharType(dataType.getPrecision()));
        break;
      default:
        break;
    } 
    // The operand is moved under the cast before the data type is added, so the cast's children
    // are the operand, then the type; exchange then puts the cast where the function node was.
    operandNode.move(castNode);
    castNode.addChild(dType);
    node.exchange(castNode);
  }
  
  /**
   * Limits the precision to the datasource's maximum decimal precision, if it has one.
   */
  private int adjustDecimalPrecisionForVendor(final SQLQueryNode operand, int precision) {
    int adjustedPrecision = precision; 
    // The capabilities come from the operand's enclosing query block.
    final SQLQueryBlock qBlock = (SQLQueryBlock) operand.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
    final IDataSource dataSource = qBlock.getDataSource();
    if(dataSource != null && dataSource.getCapabilities() != null) {
      try {
        // A precision above the limit is lowered to it: 40 with a maximum of 31 gives 31, while 10
        // stays 10. If the lookup throws XQERuntimeException, the precision passed in is returned
        // unchanged.
        int maxDecimalPrecision = dataSource.getCapabilities().getIntegerValue(
                "limits.maxDecimalPrecision");
        if (adjustedPrecision > maxDecimalPrecision) adjustedPrecision = maxDecimalPrecision;
      } catch (XQERuntimeException e) {
        // Just return the precision passed in.
      }
    }
    return adjustedPrecision;
    
  }
  
}
