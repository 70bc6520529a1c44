package com.norbevia.xqe.transformation.v5updatetosql;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLCall;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.update.V5UpdateSet;
import com.norbevia.xqe.ast.v5.update.V5UpdateSubject;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IProcParameter;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.transformation.v5.binding.BindIdentifierNotFoundException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Rewrites an update subject node into a foreign SQL query block that wraps a stored procedure
 * call. It registers for pass 0 and for node type 101071 only.
 */
public class V5UpdateSubjectToSQLCall extends Transformation {

  /**
   * Constructor - initializes for normal processing.
   */
  public V5UpdateSubjectToSQLCall ()
  {   
    mName = "Convert Update Subject To SQL Call Node.";

    mPassNumbers = new int[]{0};
    // update subject node type
    mTypes = new int[]{V5NodeTypeEnum.UPDATESUBJECT}; 
  }

  /**
   * The main line transformation method.
   *
   * @param cbcNode
   * @param environment
   */
  public void apply( IXQEQueryNode cbcNode, PlanningEnvironment environment )
  {
   IXQENodeFactory factory = environment.getNodeFactory(); 
   V5UpdateSubject update = (V5UpdateSubject)cbcNode;
   
   // rewrite the V5UpdateSubject node as SQLCall node
   SQLCall call = (SQLCall) factory.createNode(SQLNodeTypeEnum.SQLCALL);
   call.setUpdateSubject(Boolean.TRUE);
   
   // The parent is cast to V5UpdateSet without a check, so an update subject found under any other
   // parent fails here with a ClassCastException.
   MetadataConnection mdConnection = ((V5UpdateSet)update.getParent()).getMetadataConnection();

   // 1. bind the model reference name to get the query subject
   IQuerySubject qs = null;
   String identifier = update.getUpdateSubjectModelName();
   try
   {
      // Data source failures propagate unchanged. Other runtime errors from binding are logged as
      // planning messages and then reported as an unbound identifier below.
      qs = (IQuerySubject)mdConnection.bindMetadataReference(identifier);
   }
   catch( DataSourceException dse )
   {
     throw dse;
   }
   catch( XQERuntimeException e )
   {
     environment.getRequestEnvironment().getResponseMessageFolder().
        appendPlanningResponseMessage(
           new ResponseMessage(0,
                               ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, e));
     qs = null;
   }

   if( qs == null )
   {
     throw new BindIdentifierNotFoundException( identifier );
   }

   //2. Ensure that the Query Subject has only one datasource.
   //   Anything else is reported as an internal error.
   List<IModelDataSource> dataSources = qs.getDataSources();
   // A null list or a list of any size other than one is treated as an internal error in the else
   // branch.
   if ((dataSources != null) && (dataSources.size()==1))
   {
     //3. get the datasource
     //TODO: Do we need to worry about navigation 
     IModelDataSource modelDS = dataSources.get(0);
     IDataSource dataSource = environment.getExecutionEnvironment().getOrAddDataSource(modelDS);
     call.setDataSource( dataSource);
     
     //4. ensure it is read/write
     Map<String, Object> dsMetadataProperties = modelDS.getMetadataProperties();
     Object property = dsMetadataProperties.get("transactionAccessMode");
     if (property !=null)
     {
       String transaction =(String) property;
       // Only the exact, case-sensitive value "read" blocks the update. A missing property or any
       // other value lets the call proceed.
       if( transaction.equals("read")) {
         IMessageKey.Param2 messageKey;
         //5. Datasource is read only; throw exception.
         messageKey = XQEMessageKeys.PLN_DataModificationQuerySubjectReadWrite;
         throw new XQERuntimeException( messageKey, identifier, modelDS.getName() );
       }     
     }
     //6. fixup node object to add datasource schema catalog  and procedure name to the SQLCall node
     String catalog = null;
     ICatalog mdCatalog = modelDS.getCatalog();
     if (mdCatalog !=null)
     {
       catalog = mdCatalog.getName();
       // Expand the catalog macro
       catalog = expandMacro(catalog, environment);
     }
     String schema = modelDS.getSchema();
     if (schema !=null)
       schema= expandMacro(schema, environment);

     //Grab the procedure name for the call and for error message reference
     String procedureName = (String)qs.getProperty("canonicalName");
     call.setName(procedureName);
     call.setSchemaName(schema);
     call.setCatalogName(catalog);

     List< IProcParameter> params = qs.getStoredProcArgs();
     Iterator<IProcParameter> iterator = params.iterator();
     // Children are added in the order of the procedure arguments, so the argument positions in
     // the SQL call follow the metadata order.
     while (iterator.hasNext())
     {
       IProcParameter procParameter = iterator.next();

       // OUT and INOUT parameters become SQL parameter nodes; the values of
       // the other parameters become literals or prompt parameters.
       if(("OUT".equalsIgnoreCase(procParameter.getMode())) ||
          ("INOUT".equalsIgnoreCase(procParameter.getMode()))) {
           SQLParameter sqlParameter = (SQLParameter)factory.createNode(SQLNodeTypeEnum.SQLPARAMETER);
           sqlParameter.setName(procParameter.getName());
           sqlParameter.setDataType(procParameter.getDataType());
           sqlParameter.setMode(procParameter.getMode());
           call.addChild(sqlParameter);
           // OUT and INOUT parameters never reach the value check below. Because of this, the
           // INOUT test in that check is always true by the time it runs.
           continue;
       }
       String value = procParameter.getValue();
       if (!"INOUT".equalsIgnoreCase(procParameter.getMode()) && ( value == null || value.length() == 0))            
           throw new XQERuntimeException(XQEMessageKeys.MD_MissingSPParameterValue, procParameter.getParameterName(), procedureName);
       else {
         value = expandMacro(value, environment);
         // indexOf returns the first equal element. If two arguments compare equal, the second one
         // gets the first one's order index.
         IXQEQueryNode argument = createNode(value, procParameter, params.indexOf(procParameter), environment );
         call.addChild(argument);
       }
     }
   }
   else
   {
     throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "dataSources.size() != 1");
   }

   // The call replaces the update node before it is wrapped, so insertParent places the query
   // block at the update node's former position.
   update.exchange(call);
   
   SQLQueryBlock qBlock = (SQLQueryBlock) factory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
   call.insertParent( qBlock);
   qBlock.setForeign(true);
  }
  
  /**
   * @param value - parameter value; a value of the form ?name? is a prompt
   * @param procParameter - the procedure parameter
   * @param paramIndex - position of the parameter in the procedure arguments
   * @param environemnt
   * @return a parameter node for a prompt, otherwise a literal node
   */
  private IXQEQueryNode createNode(String value, IProcParameter procParameter, int paramIndex, PlanningEnvironment environemnt)
  {
      IXQENodeFactory factory = environemnt.getNodeFactory(); 
      IXQEQueryNode node = null;

      // check for prompt
      if (value.matches("\\?.+\\?"))
       {
         String promptName = value.substring(1,value.length()-1);
         // create a parameterized node
         SQLParameter param = (SQLParameter) factory.createNode(SQLNodeTypeEnum.SQLPARAMETER);
         IDataType dataType = procParameter.getDataType();
         param.setName(promptName);
         param.setDataType(dataType);
         param.setUseParameterizedSQL(true);
         
         // check to see if the parameter has already been declared 
         Parameters parameters = environemnt.getRequestEnvironment().getRequestParameters();
         Parameter envParam = parameters.getParameter(promptName);
         // An existing request parameter keeps its type and order. Only a parameter declared
         // without a type takes this parameter's type and position.
         if(envParam != null ) {
            if (envParam.getDataType() == null) {
              envParam.setDataType(param.getDataType());
              envParam.setOrderIndex(paramIndex);
             }
         } else {
             envParam = new Parameter(promptName);
             envParam.setDataType(dataType);
             envParam.setOrderIndex(paramIndex);
             parameters.addParameter(promptName, envParam);
         }
         node = param; 
       }
       else
       {
         // create a literal node
         SQLLiteral literal = (SQLLiteral) factory.createNode(SQLNodeTypeEnum.SQLLITERAL);
         literal.setDataType(procParameter.getDataType());
         literal.setValue(value);
         node = literal;
       }
    
    return node;
  }

  
  /**
   * @param macro - macro to expand
   * @param environemnt
   * @return the expanded value, or the input if it is not a macro
   */
  private String expandMacro(String macro,  PlanningEnvironment environemnt)
  {
    if (MacroExpander.isMacro(macro))
    {
      MacroExpander expander = new MacroExpander();
      IXQENodeFactory factory = environemnt.getNodeFactory();
      IXQEQueryNode temp = factory.createNode(RQPNodeTypeEnum.RMQUERYSTOREDPROCEDURE);
      macro = expander.expand(temp, environemnt, macro);
    }
    return macro;
  }
}
