/*
 * Builds vendor SQL that is run once per catalog by putting each catalog name into the SQL text of
 * a rule element, and returns the combined result set. The SQL text in m_sqlValue starts as the
 * rule's value, may be extended by createChild with placeholder words, and is rewritten by
 * replaceFragment before each run and then set back from a saved copy. The VendorAccessConnection
 * form of run wraps the connection in a session access and a selections choice, then hands off to
 * the JDBC form of run. That form either passes the work to VendorAccessSql when no per-catalog
 * split applies, or fills a catalog-name-to-evaluated-SQL map and runs it through
 * SqlExecutionCatalogGrain. Because the SQL text is instance state that changes during a call,
 * calls on one instance rely on running one at a time.
 */
package com.ibm.cognos.internal.relmd.vendor.access.functions.sql;

import com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.VendorAccessSql;
import com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.WhereClauseEvaluation;
import com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.WhereClauseEvaluationMetadataObjectSelections;
import com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.WhereClauseEvaluationSqlObjectQueryPath;

import com.ibm.cognos.internal.relmd.metadata._schema.ReferenceableSetElem;
import com.ibm.cognos.internal.relmd.session.QueriedSession;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice;
import com.ibm.cognos.relmd.metadata.objectPaths.MetadataObjectPathsToolkit;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SqlObjectQueryPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllCatalogsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSchemasSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
import com.ibm.cognos.relmd.session.Session;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.cognos.relmd.session._schema.AccessibleCatalogRef;
import com.ibm.cognos.relmd.session._schema.DefaultCatalogSchema;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.cognos.relmd.session.access.SessionAccessToolkit;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.norbevia.relmd.session.query.rules.CaseSensitivityRules;
import com.ibm.norbevia.relmd.session.query.rules.CatalogGranularityRules;
import com.ibm.norbevia.relmd.session.query.rules.CodePageRules;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessResults;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessRule;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionError;
import com.ibm.cognos.relmd.vendor.access.functions.sql.SqlEvaluation;
import com.ibm.cognos.relmd.vendor.access.functions.sql.SqlExecution;
import com.ibm.cognos.relmd.vendor.access.functions.sql.WhereClauseInclusionConditionEvaluationAgent;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsInclusion;
import com.ibm.cognos.relmd.vendor.access.rules.sql.Sql;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Class provided a catalog grained implemenation of the VendorAccess 
 * function. that is the access is performed  with a reference to a
 * catalog name.
 */
public class VendorAccessSqlCatalogGrain implements VendorAccess
{
  /**
   * A Vendor Access rule element as read from properties file
   */
  private VendorAccessRuleElem m_rule;
  /**
   * local copy of the SQL text from the element as read
   * from the order supplied in the property file.
   */
  private String m_sqlValue;
  /**
   * Constructed from an element found in the properties file,
   * either the SQL was contained in the value of element, or it
   * is literal in the element and collected by the children elements
   * 
   * @param rule A properties file rule element
   */
  public VendorAccessSqlCatalogGrain(VendorAccessRuleElem rule)
  {
    // The text starts as the rule's own value; createChild may append placeholder words to it
    // while the element's children are parsed.
    m_sqlValue = rule.value();
    m_rule = rule;
  }

  /**
   * Collects portions of an embedded SQL command interspersed
   * with substitutions. 
   */
  public XmlElementHandler createChild(String elemName, XmlAttributeGroup attributes)
  {
    // Only these three element names are recognised; any other child element leaves the SQL text
    // unchanged.
    if (     "catalogSubstitution".equals(elemName)
          || "schemaSubstitution".equals(elemName)
          || "objectSubstitution".equals(elemName))    
    {
      // Append the substitution placeholder to the SQL text.
      m_sqlValue = m_sqlValue + elemName;
    }
    // Returning null gives the parser no handler for nested content, so only the element name
    // itself lands in the SQL text, where replaceFragment later finds it. For example, a value of
    // "select * from " followed by a catalogSubstitution child becomes "select * from
    // catalogSubstitution".
    return null;
  }

  /**
   * Gets the granularity of access for this rule element
   * 
   * @return the Grain this class represents catalog grain)
   */
  public VendorAccessRule.EGranularity getGranularity()
  {
     // The grain is fixed for this class and does not depend on the rule element's contents.
     return VendorAccessRule.EGranularity.catalogGrainSql;
  }

  /**
   * Surrounds a string with single quotes
   * @param stringValue
   * @return <code>String</code> containing surrounding single quotes
   */
  public static String surroundSingleQuotes(String stringValue)
  {
      String resultString = null;
      
      // A null input gives null back; an empty string gives two quotes with nothing between them.
      if (null != stringValue)
      {
          // Capacity is the input length plus the two quotes, so "abc" needs 5 characters and
          // yields "'abc'".
          int length = stringValue.length() + 2;
          StringBuffer resultStringBuffer = new StringBuffer(length);
          
          resultStringBuffer.append("'");
          resultStringBuffer.append(stringValue);
          resultStringBuffer.append("'");
          
          resultString = resultStringBuffer.toString(); 
      }
      
      return resultString;
  }
  
  /**
   * Runs this access function.
   */
  public VendorAccessResultSet run(
                                final VendorAccessConnection relmdConnection,
                                final MetadataObjectSelections objectSelections,
                                Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection)
  {
      ConnectionParameters connectionParameters = null;
      
      final VendorAccessHandler vendorAccessHandler = relmdConnection.vendorAccessHandler();
      // Wraps the connection's handler so that the JDBC form of run can reach it through
      // sessionAccess.vendorAccessResults().
      final VendorAccessResults vendorAccess =  new VendorAccessResults()
      {

          public VendorAccessHandler vendorAccessHandler()
          {
              return vendorAccessHandler;
          }
      };
      
      Relmd relmd = RelmdGateway.relmd();
      SessionToolkit sessionToolkit = relmd.sessionToolkit();
      SessionAccessToolkit sessionAccessToolkit = sessionToolkit.sessionAccessToolkit(); 
      SessionQueryRules sessionQueryRules = relmdConnection.sessionQueryRules();
      
      // Every method of this session returns null. On the selected-catalogs path, the JDBC form of
      // run therefore finds no accessible catalogs, because its null check skips the loop.
      Session session = new Session()
      {
          public ReferenceableSet<AccessibleCatalogRef> accessibleCatalogsSet()
          {
              return null;
          }

          public DefaultCatalogSchema defaultCatalogSchema()
          {
              return null;
          }

          public XmlElement asXml()
          {
              return null;
          }
      };
       
      // The session access bundles the session, the connection's query rules and the results
      // wrapper; the JDBC form of run reads all of its inputs from it.
      SessionAccess sessionAccess = sessionAccessToolkit.sessionAccess(connectionParameters, session, sessionQueryRules, vendorAccess);
      Connection connection = relmdConnection.jdbcConnection();
      
      // The choice is fixed to metadataObjectSelections, so calls from here always take the first
      // branch of the switch in the JDBC form of run, and sqlObjectQueryPath is never read there.
      MetadataImportSelectionsChoice metadataImportSelectionsChoice = new MetadataImportSelectionsChoice()
      {
          public com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice.EChoice choice()
          {
              return com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice.EChoice.metadataObjectSelections; 
          }

          public MetadataObjectSelections metadataObjectSelections()
          {
              return objectSelections;
          }

          public SqlObjectQueryPath sqlObjectQueryPath()
          {
              return null;
          }
      };

      // Delegates to the JDBC form of run, which also sets m_sqlValue back before returning.
      VendorAccessResultSet resultSet = run(connection, sessionAccess, metadataImportSelectionsChoice, objectSelectionsInclusionCollection);
      
      return resultSet;
  }
  
  public VendorAccessResultSet runGeneric(
          final VendorAccessConnection relmdConnection,
          final MetadataObjectSelections objectSelections,
          Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection){
    // Always returns null and runs nothing.
    return null;
  }
  
  /**
   * 
   * @return catalog Subst value
   */
  public String  getCatalogSubtitution(){
    // Returns the same placeholder word that createChild appends and replaceFragment searches for.
    return "catalogSubstitution"; 
  }
  
  /**
   * 
   * @param relmdConnection
   * @return
   */
  public VendorAccessResultSet runDatabaseLevel(VendorAccessConnection relmdConnection)
  {
      // Passes null selections and a null inclusion collection, so nothing limits the query beyond
      // the SQL text itself.
      VendorAccessResultSet resultSet = run(relmdConnection, null, null);
      
      return resultSet;
  }

  /**
   * 
   * @param relmdConnection
   * @param parentCatalogName
   * @return
   */
  public VendorAccessResultSet runCatalogLevel(VendorAccessConnection relmdConnection, String parentCatalogName)
  {
      // The text is saved, substituted, run and then set back, so the instance keeps its
      // placeholders for the next call.
      String origSqlText = m_sqlValue;
      // A null catalog name leaves the placeholder in place, because replaceFragment does nothing
      // for null.
      m_sqlValue = replaceFragment("catalogSubstitution", parentCatalogName);
      
      VendorAccessResultSet resultSet = run(relmdConnection, null, null);
      m_sqlValue = origSqlText;
      
      return resultSet;
  }

  /**
   * 
   * 
   * @param relmdConnection
   * @param parentCatalogName
   * @param parentSchemaName
   * @return
   */
  public VendorAccessResultSet runSchemaLevel(VendorAccessConnection relmdConnection, String parentCatalogName, String parentSchemaName)
  {
      String origSqlText = m_sqlValue;
      // The catalog is replaced first and the schema second; each replaceFragment call reads the
      // m_sqlValue left by the one before.
      m_sqlValue = replaceFragment("catalogSubstitution", parentCatalogName);
      m_sqlValue = replaceFragment("schemaSubstitution", parentSchemaName);
          
      VendorAccessResultSet resultSet = run(relmdConnection, null, null);
      m_sqlValue = origSqlText;
      
      return resultSet;
  }

  
  /**
   * 
   * 
   * @param relmdConnection
   * @param parentCatalogName
   * @param parentSchemaName
   * @param parentObjectName  name of the object/Table
   * @return
   */
  public VendorAccessResultSet runObjectLevel(VendorAccessConnection relmdConnection, String parentCatalogName, String parentSchemaName, String parentObjectName)
  {
      String origSqlText = m_sqlValue;
      // Each substitution works on the output of the one before it. For example, "select * from
      // catalogSubstitution.schemaSubstitution.objectSubstitution" with "S", "dbo" and "T" becomes
      // "select * from S.dbo.T".
      m_sqlValue = replaceFragment("catalogSubstitution", parentCatalogName);
      m_sqlValue = replaceFragment("schemaSubstitution", parentSchemaName);
      m_sqlValue = replaceFragment("objectSubstitution", parentObjectName);
          
      VendorAccessResultSet resultSet = run(relmdConnection, null, null);
      // Restores the text with all three placeholders after the run.
      m_sqlValue = origSqlText;
      
      return resultSet;

  }

  
  /**
   * 
   * @param oldFragment
   * @param newFragment
   * @return
   */
  private String replaceFragment(String oldFragment, String newFragment)
  {
      // Works on the current m_sqlValue and stores the result back into it as well as returning
      // it, so callers may use either.
      String currentSqlValue = m_sqlValue;
      
      // A null replacement leaves the text as it is, and the current text is still returned.
      if (null != newFragment)
      {
          // Treat the new fragment literally, so '$' and '\' are not read as group references
          m_sqlValue = currentSqlValue.replaceAll(oldFragment, Matcher.quoteReplacement(newFragment));
      }
      
      return m_sqlValue;
  }


  /**
   * @return this class's qualified class name
   */
  public String qualifiedClassName()
  {
      // getClass gives the runtime class, so an instance of a subclass reports the subclass's
      // name.
      Class<? extends VendorAccessSqlCatalogGrain> sourceClass = (Class<? extends VendorAccessSqlCatalogGrain>) this.getClass();
      return sourceClass.getName();
  }

  @Deprecated
  public VendorAccessHandler vendorAccessHandler()
  {
      // Returns no handler; callers reach the handler through the connection or the session access
      // instead.
      return null;
  }


  /**
   * Runs this access function.
   * 
   * @param jdbcConnection Physical connection to be used to access vendor server. 
   * @param sessionAccess Provides information on optional session; documents access, exceptions and results.
   * @param metadataImportSelectionsChoice
   *          One of:
   *          <ul>
   *            <li>
   *                  Object selections object populated with schemas of interest (all objects for each schema).
   *            </li>
   *            <li>
   *                  SQL object query path identifying schema and object of interest and the name constraint to be applied.
   *            </li>
   *          </ul>
   * @param objectSelectionsInclusionCollection Optional collection of object selections controls to further restrict the result set.
   * @return A result set, or <code>null</code> if nothing was run.
   */
  public VendorAccessResultSet run(
          final Connection jdbcConnection,
          final SessionAccess sessionAccess,
          final MetadataImportSelectionsChoice metadataImportSelectionsChoice,
          Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection)
  {
      // Both metadataImportSelectionsChoice and sessionAccess are used without null checks, so
      // callers must supply both.
      MetadataImportSelectionsChoice.EChoice metadataImportSelectionsChoiceValue = metadataImportSelectionsChoice.choice();
      VendorAccessResultSet resultSet = null;
      SessionQueryRules sessionQueryRules = sessionAccess.sessionQueryRules();
      VendorAccessResults vendorAccessResults = sessionAccess.vendorAccessResults();
      VendorAccessHandler vendorAccessHandler = vendorAccessResults.vendorAccessHandler();

      Relmd relmd = RelmdGateway.relmd();
      VendorToolkit vendorToolkit = relmd.vendorToolkit();
      // Wraps the JDBC connection together with the handler and the query rules; the code-page
      // rules below are taken from this wrapper.
      VendorAccessConnection vendorAccessConnection = vendorToolkit.vendorAccessConnection(jdbcConnection, vendorAccessHandler, sessionQueryRules);

      CodePageRules codePageRules = vendorAccessConnection.sessionQueryRules().codePageRules();
      
      // With no session query rules, the catalog granularity rules are null; on the query-path
      // branch this selects the single-statement route.
      CatalogGranularityRules catalogGranularityRules = (sessionQueryRules == null) 
                                                          ? null
                                                          : sessionQueryRules.catalogGranularityRules();
      
      String origSqlText = m_sqlValue;
      
      // An empty text, or "TBD" in any letter case, means the rule has no SQL; nothing runs and
      // the result stays null.
      if ((origSqlText.length() > 0) && (!origSqlText.equalsIgnoreCase("TBD")))
      {
          MetadataToolkit metadataToolkit = relmd.metadataToolkit();
          MetadataObjectPathsToolkit objectPathsToolkit = metadataToolkit.metadataObjectPathsToolkit();
          
          switch (metadataImportSelectionsChoiceValue)
          {
              case metadataObjectSelections:
              {
                  MetadataObjectSelectionsToolkit objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
                  
                  MetadataObjectSelections metadataObjectSelections = metadataImportSelectionsChoice.metadataObjectSelections();
                  
                  SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelections = metadataObjectSelections.catalogSelections();
      
                  SelectionChoice.EChoice choice = catalogSelections.choice();
                  
                  // The insertion-ordered map holds one evaluated statement per catalog name, in
                  // the order the catalogs are visited.
                  LinkedHashMap<String, SqlEvaluation> catalogSqlMap = new LinkedHashMap<String, SqlEvaluation>();
                  
                  // When all catalogs are selected, the same rule is run through VendorAccessSql
                  // without a per-catalog split.
                  if (choice.equals(SelectionChoice.EChoice.all))
                  {
                      VendorAccessSql vendorAccessSql = new VendorAccessSql(m_rule);
                      
                      resultSet = vendorAccessSql.run(
                                          jdbcConnection, 
                                          sessionAccess, 
                                          metadataImportSelectionsChoice, 
                                          objectSelectionsInclusionCollection);
                  }
                  else if (choice.equals(SelectionChoice.EChoice.selected))
                  {
                      ReferenceableSet<CatalogSelection> selectedCatalogs = catalogSelections.selectedObjects();
                      
                      // A null selected set skips all of the work below, so the result stays null.
                      if (null != selectedCatalogs)
                      {
                          // An empty selection is filled in from the session before the
                          // per-catalog loop, but only when query rules are present.
                          if ((selectedCatalogs.size() == 0) && (sessionQueryRules != null))
                          {
                              Database.ECatalogSupport catalogSupport = sessionQueryRules.catalogSupport();
                              
                              // When the database supports catalogs, a live session query finds
                              // the default catalog, and a single selection for it is added that
                              // carries the caller's schema selections.
                              if (Database.ECatalogSupport.catalogsSupported.equals(catalogSupport))
                              {
                                  SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = metadataObjectSelections.schemaSelections();
                                  ReferenceableSet<SchemaSelection> selectedSchemas = schemaSelections.selectedObjects();
                                  String dbUserName = sessionAccess.userName();
                                  
                                  Session queriedSession = new QueriedSession(jdbcConnection, sessionQueryRules, vendorAccessResults, dbUserName);
                                  
                                  String catalogName = queriedSession.defaultCatalogSchema().parentCatalogName();
                                  
                                  MetadataObjectSelectionsToolkit metadataImportObjectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
                                  
                                  CatalogSelection catalogSelection = metadataImportObjectSelectionsToolkit.catalogSelection(catalogName);
                                  
                                  catalogSelection.schemaSelections().setSelected(selectedSchemas);
                                  
                                  selectedCatalogs.add(catalogSelection);
                              }
                              else
                              {
                                  // Otherwise, each catalog the session lists as accessible is
                                  // added as a selection.
                                  Session session = sessionAccess.session();
                                  
                                  ReferenceableSet<AccessibleCatalogRef> accessibleCatalogsSet = session.accessibleCatalogsSet();
                                  
                                  if (null != accessibleCatalogsSet)
                                  {   
                                      for (Iterator<AccessibleCatalogRef> it=accessibleCatalogsSet.iterator(); it.hasNext(); /**/)
                                      {
                                          AccessibleCatalogRef obj = it.next();
                                          
                                          CatalogSelection catalogSelection = objectSelectionsToolkit.catalogSelection(obj);
                                          
                                          selectedCatalogs.add(catalogSelection);
                                      }
                                  }
                              }
                          }
                          
                          // If the filling step above found nothing, the rule is run through
                          // VendorAccessSql as a whole.
                          if (selectedCatalogs.size() == 0)
                          {
                              VendorAccessSql vendorAccessSql = new VendorAccessSql(m_rule);
                              
                              resultSet = vendorAccessSql.run(
                                                  jdbcConnection, 
                                                  sessionAccess, 
                                                  metadataImportSelectionsChoice, 
                                                  objectSelectionsInclusionCollection);
                          }
                          else
                          {
                              // Each selected catalog gets its own one-catalog selections, its own
                              // substituted SQL and its own case-sensitivity check.
                              for (Iterator<CatalogSelection> it=selectedCatalogs.iterator(); it.hasNext(); /**/)
                              {
                                  CatalogSelection selection = it.next();
                                  
                                  String catalogName = selection.objectName();
                                  
                                  ReferenceableSetElem<CatalogSelection> catalogGrainSelectedCatalogs = new ReferenceableSetElem<CatalogSelection>();
                                  catalogGrainSelectedCatalogs.add(selection);
                                  
                                  // The per-catalog selections hold only this catalog and an empty
                                  // schema selection, so the where-clause evaluation is limited to
                                  // it.
                                  MetadataObjectSelections catalogGrainObjectSelections = catalogGrainObjectSelections(catalogGrainSelectedCatalogs);
                                  
                                  Locale locale = null;
                                  
                                  // Reset from the rule's value on each pass; otherwise the
                                  // previous catalog's name would already have replaced the
                                  // placeholder.
                                  m_sqlValue = m_rule.value();
                                  
                                  if ((m_sqlValue.length() > 0) && (!m_sqlValue.equalsIgnoreCase("TBD")))
                                  {
                                      // Puts the current catalog's name into the SQL text; for
                                      // example, with catalog "SALES", "from
                                      // catalogSubstitution.sys.tables" becomes "from
                                      // SALES.sys.tables".
                                      m_sqlValue = replaceFragment("catalogSubstitution", catalogName);
                                      
                                      Sql sql = vendorToolkit.vendorAccessToolkit().vendorAccessSqlToolkit().sql(m_sqlValue);
                                      
                                      Database.EVendorType vendorType = sessionAccess.vendorType();
                                      
                                      RelmdSqlExecution catalogGrainCaseSensitivitySqlExecution = new RelmdSqlExecution(vendorAccessConnection);
                                      
                                      // Case sensitivity is judged per catalog, using a separate
                                      // SQL execution on the same vendor connection.
                                      CatalogGrainCaseSensitivity catalogGrainCaseSensitivity = new CatalogGrainCaseSensitivity(catalogName, vendorType, catalogGrainCaseSensitivitySqlExecution);
                                      
                                      WhereClauseEvaluationMetadataObjectSelections agent = new WhereClauseEvaluationMetadataObjectSelections(catalogGrainObjectSelections, catalogGrainCaseSensitivity, locale, codePageRules);
                
                                      SqlEvaluation whereClauseInclusionEvaluation = new WhereClauseEvaluation(sql, objectSelectionsInclusionCollection, agent);
                                      
                                      // If a catalog name appears twice, the later evaluation
                                      // replaces the earlier one but keeps the earlier position in
                                      // the map.
                                      catalogSqlMap.put(catalogName, whereClauseInclusionEvaluation);
                                  }
                              }
                          }
              
                          // Hands the filled map and the session access to
                          // SqlExecutionCatalogGrain, whose result is what this branch returns.
                          SqlExecutionCatalogGrain sqlExecutionCatalogGrain = new SqlExecutionCatalogGrain(sessionAccess, catalogSqlMap);
                          
                          resultSet = sqlExecutionCatalogGrain.run(jdbcConnection);
                      }
                  }
                  else
                  {
                      // A catalog choice that is neither all nor selected is reported to the
                      // handler as a "no catalogs found" execution error, and the result stays
                      // null.
                      VendorAccessToolkit vendorAccessToolkit = vendorToolkit.vendorAccessToolkit();
                      
                      ExecutionError obj = vendorAccessToolkit.executionError("no catalogs found");
                      
                      Handler<ExecutionError> executionErrorHandler = vendorAccessHandler.executionErrorHandler();
                      
                      executionErrorHandler.handle(obj);
                   }
                  
                  break;
              }
              case sqlObjectQueryPath:
              {
                  // This branch needs a non-null query path, because its schema path and catalog
                  // name are read without checks.
                  SqlObjectQueryPath sqlObjectQueryPath = metadataImportSelectionsChoice.sqlObjectQueryPath();
                  SchemaPath schemaPathOrig = sqlObjectQueryPath.schemaPath();
                  String catalogNameOrig = schemaPathOrig.parentCatalogName();
                  Locale locale = null;
                  
                  // With no granularity rules, one statement is built with the path's own catalog
                  // substituted, or with the placeholder left as it is when that name is null.
                  if (null == catalogGranularityRules) 
                  {
                      m_sqlValue = replaceFragment("catalogSubstitution", catalogNameOrig);
                      
                      Sql sql = vendorToolkit.vendorAccessToolkit().vendorAccessSqlToolkit().sql(m_sqlValue);

                      // Without session query rules, nothing is run on this route and the result
                      // stays null.
                      if (sessionQueryRules != null) {
                          CaseSensitivityRules caseSensitivityRules = sessionQueryRules.caseSensitivityRules();
                          
                          WhereClauseInclusionConditionEvaluationAgent agent = new WhereClauseEvaluationSqlObjectQueryPath(sqlObjectQueryPath, caseSensitivityRules, locale, codePageRules);
                          
                          WhereClauseEvaluation whereClauseEvaluation = new WhereClauseEvaluation(sql, objectSelectionsInclusionCollection, agent);
                          
                          // The evaluated where clause becomes the final SQL text that is
                          // executed.
                          m_sqlValue = whereClauseEvaluation.value();
                          
                          SqlExecution sqlExecution = new RelmdSqlExecution(vendorAccessConnection);
                          
                          resultSet = sqlExecution.run(m_sqlValue);
                      }
                      
                      break;
                  }
                  
                  if ((origSqlText.length() > 0) && (!origSqlText.equalsIgnoreCase("TBD")))
                  {
                      Database.ECatalogSupport catalogSupport = sessionQueryRules.catalogSupport();
                      LinkedHashMap<String, SqlEvaluation> catalogSqlMap = new LinkedHashMap<String, SqlEvaluation>();
                      
                      String parentSchemaName = schemaPathOrig.parentSchemaName();
                      
                      ArrayList<SqlObjectQueryPath> catalogGrainSqlObjectQueryPathList = new ArrayList<SqlObjectQueryPath>();

                      String objectName = sqlObjectQueryPath.objectName();
                      
                      // A non-empty catalog name on the path gives one query path; otherwise one
                      // path is built for each catalog the session lists as accessible, all
                      // sharing the schema and object names.
                      if ((null != catalogNameOrig) && (0 < catalogNameOrig.length()))
                      {
                          SchemaPath schemaPath = objectPathsToolkit.schemaPath(catalogSupport, catalogNameOrig, parentSchemaName);
                          SqlObjectQueryPath catalogGrainSqlObjectQueryPath = objectPathsToolkit.sqlObjectQueryPath(schemaPath, objectName);
                          
                          catalogGrainSqlObjectQueryPathList.add(catalogGrainSqlObjectQueryPath);
                      }
                      else
                      {
                          Session session = sessionAccess.session();
                          
                          // With no session, the path list stays empty, so the catalog map handed
                          // to SqlExecutionCatalogGrain is empty as well.
                          if (null != session)
                          {
                              ReferenceableSet<AccessibleCatalogRef> accessibleCatalogsSet = session.accessibleCatalogsSet();
                          
                              for (Iterator<AccessibleCatalogRef> it = accessibleCatalogsSet.iterator(); it.hasNext(); /**/)
                              {
                                  AccessibleCatalogRef accessibleCatalogRef = it.next();
                                   
                                  String catalogName = accessibleCatalogRef.objectName();
                                  
                                  SchemaPath schemaPath = objectPathsToolkit.schemaPath(catalogSupport, catalogName, parentSchemaName);
                                  SqlObjectQueryPath catalogGrainSqlObjectQueryPath = objectPathsToolkit.sqlObjectQueryPath(schemaPath, objectName);
                                  
                                  catalogGrainSqlObjectQueryPathList.add(catalogGrainSqlObjectQueryPath);
                              }
                          }
                      }
                      
                      // Each catalog path is turned into its own evaluated statement and stored
                      // under its catalog name.
                      for (Iterator<SqlObjectQueryPath> it=catalogGrainSqlObjectQueryPathList.iterator(); it.hasNext(); /**/)
                      {
                          final SqlObjectQueryPath catalogGrainSqlObjectQueryPath = it.next();
                          
                          SchemaPath schemaPath = catalogGrainSqlObjectQueryPath.schemaPath();
                          
                          final String parentCatalogName = schemaPath.parentCatalogName();
                          
                          // The unsubstituted text is restored before each catalog; otherwise,
                          // after the first pass no placeholder would be left. For catalogs A and
                          // B, the same template yields one statement with A and one with B.
                          m_sqlValue = origSqlText;
                          // Copied into a final local so that the anonymous Sql below can return
                          // this catalog's text after m_sqlValue changes again.
                          final String substituted = replaceFragment("catalogSubstitution", parentCatalogName);
                          
                          Sql sqlValue = new Sql()
                          {
                              public String value()
                              {
                                  return substituted;
                              }                                     
                          };
                          RelmdSqlExecution catalogGrainCaseSensitivitySqlExecution = new RelmdSqlExecution(vendorAccessConnection);
                          Database.EVendorType vendorType = sessionAccess.vendorType();
                          CatalogGrainCaseSensitivity catalogGrainCaseSensitivity = new CatalogGrainCaseSensitivity(parentCatalogName, vendorType, catalogGrainCaseSensitivitySqlExecution);
                          // The agent evaluates the where clause against this catalog's path,
                          // using that catalog's own case-sensitivity result.
                          WhereClauseInclusionConditionEvaluationAgent agent = new WhereClauseEvaluationSqlObjectQueryPath(catalogGrainSqlObjectQueryPath, catalogGrainCaseSensitivity, locale, codePageRules);

                          WhereClauseEvaluation whereClauseEvaluation = new WhereClauseEvaluation(sqlValue, objectSelectionsInclusionCollection, agent);
                                                    
                          // Keyed by catalog name; a repeated name replaces the earlier entry.
                          catalogSqlMap.put(parentCatalogName, whereClauseEvaluation);
                      }
                      
                      SqlExecutionCatalogGrain sqlExecutionCatalogGrain = new SqlExecutionCatalogGrain(sessionAccess, catalogSqlMap);
                      
                      resultSet = sqlExecutionCatalogGrain.run(jdbcConnection);
                  }
                  break;
              }
          }
      }
  
      // Restores the text as it was on entry, whichever branch ran and however it rewrote
      // m_sqlValue.
      m_sqlValue = origSqlText;
      
      return resultSet; 
  }

  /**
   * 
   * @param catalogGrainSelectedCatalogs
   * @return
   */
  private MetadataObjectSelections catalogGrainObjectSelections(final ReferenceableSetElem<CatalogSelection> catalogGrainSelectedCatalogs)
  {
      // Builds fixed selections: catalogs are always "selected" and return the given set; schemas
      // are always "selected" and start empty; the setters ignore their input, and asXml returns
      // null.
      MetadataObjectSelections catalogGrainObjectSelections = new MetadataObjectSelections()
      {
          public SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelections()
          {
              // A new choice object is made on each call, but each one returns the same given set,
              // so every caller sees the same single catalog.
              SelectionChoice<CatalogSelection, AllCatalogsSelection> selectionChoice = new SelectionChoice<CatalogSelection, AllCatalogsSelection>()
              {
                  public AllCatalogsSelection allObjectsSelection()
                  {
                      return null;
                  }
                  public EChoice choice()
                  {
                      return EChoice.selected;
                  }
                  public ReferenceableSet<CatalogSelection> selectedObjects()
                  {
                      return catalogGrainSelectedCatalogs;
                  }
                  // The setters ignore their input, so the selection cannot be changed after it is
                  // built.
                  public void setSelected(ReferenceableSet<CatalogSelection> selectedObjects)
                  {                     
                  }
                  public void setAll(AllCatalogsSelection allObjectsSelection)
                  {                     
                  }
              };
              return selectionChoice;
          }
  
          public SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections()
          {
              return new SelectionChoice<SchemaSelection, AllSchemasSelection>()
              {
                  // Each schemaSelections() call builds a new choice with a new empty set, so
                  // anything added to one result is not seen by the next call.
                  final ReferenceableSetElem<SchemaSelection> m_referenceableSetElem = new ReferenceableSetElem<SchemaSelection>();
                  
                  public AllSchemasSelection allObjectsSelection()
                  {
                      return null;
                  }
                  public EChoice choice()
                  {
                      return EChoice.selected;
                  }
                  public ReferenceableSet<SchemaSelection> selectedObjects()
                  {
                      return m_referenceableSetElem;
                  }
                  public void setAll(AllSchemasSelection allObjectsSelection)
                  {                     
                  }
                  // Ignores its input; the schema selection stays the empty set above.
                  public void setSelected(ReferenceableSet<SchemaSelection> selectedObjects)
                  {                     
                  }
              };
          }

          public XmlElement asXml()
          {
              return null;
          }
      };

      return catalogGrainObjectSelections;
   }
 
 
}
