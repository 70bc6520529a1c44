package com.norbevia.mfwa4j.adaptorReport;

import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWModel;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.framework.log.MFWLogReportClusterValidationResult;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWStringHelper;
import com.norbevia.mfwa4j.v5Bridge.MFWV5Bridge;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Helper that builds v5 validate requests for query subjects in order to retrieve
 * data type information for their items.
 *
 * In order to get the data type information from the server, queries need to be sent to validate the
 * items in a table object.
 */
public class MFWV5QueryHelper {

  public MFWV5QueryHelper(String locale, MFWRequestContextUser context) {
    m_defaultLocale = locale;
    m_context = context;
    m_modelRes = MFWModelRes.getInstance();
  }

  public void destroy() {

  }

  /**
   * prepareValidateRequest - prepares a v5 request to retrieve field information from the data source
   *   associated with the querry subjects that have been passed in.
   * @param objectsToValidate
   * @param queryToRelationships
   * @param pkgPath
   * @param doc
   * @return Element
   */
  Element prepareValidateRequest(ArrayList objectsToValidate,
                                 Hashtable queryToRelationships,
                                 String pkgPath,
                                 Document doc) {
    //First, create the outer command element
    Element command = createCommandElement(doc, m_defaultLocale, m_context, false);
    //Populate the querySet element inside validate
    Element validate = command.addElement("validate");
    validate.addAttribute("compatibility", "1");
    //Add a query set
    Element querySet = validate.addElement("querySet");
    querySet.addAttribute("expressionLocale", "en");
    //Add text in modelPath element
    Element model = querySet.addElement("modelPath");
    model.setText(pkgPath);
    //Add an empty queries element
    Element queries = querySet.addElement("queries");
    //Add an empty queryResultDefinitions
    Element queryResultDefinitions = querySet.addElement("queryResultDefinitions");

    //Prepare a query and queryResultDefinition for each query subject in the model
    int size = objectsToValidate.size();
    int start = 0;
    ArrayList<String> queryNamesSoFar = new ArrayList<String>();
    // All query subject names are collected before any query is built, so generated inner names
    // for set queries can avoid clashing with query subjects that appear later in the list.
    populateModelQueryNames(queryNamesSoFar, objectsToValidate);
    for(int i = start; i < size; i++){
      MFWNodeObject querySubject = (MFWNodeObject)objectsToValidate.get(i);
      // Only query subjects are accepted here; any other object is an internal error.
      if(querySubject.getNameRID() == m_modelRes.RID_querySubject){
        //this should add a query and a queryResultDefinition to queries and queriesResultDefinitions
        ArrayList<MFWNodeObject> vNameObjects = new ArrayList<MFWNodeObject>();
        querySubject.findObjectNodes(m_modelRes.RID_name, m_modelRes.RID_locale, m_defaultLocale, vNameObjects);
        //should only be one name. (actually should be zero or one)
        if (vNameObjects.size() <= 0) {
          MFWRptAdaptor.ThrowInternal();
        }
        String valueNode = vNameObjects.get(0).getPropertyValue(m_modelRes.RID__Value);

        MFWNodeObject obj = querySubject;
        String resultDefName = "resultDefinition_";
        resultDefName += valueNode;

        // A query subject with a set operation becomes a queryOperation; otherwise a mapped
        // relationship takes precedence over the definition type, and anything not "dbQuery" is
        // treated as a model query.
        if(querySubject.getPropertyValue(m_modelRes.RID_setOperation) == null){
          MFWNodeObject it2 = (MFWNodeObject)queryToRelationships.get(obj);
          if(it2 != null){
            buildRelationship(obj, it2, doc, queries, queryResultDefinitions, resultDefName, valueNode);
          }
          else{
            if("dbQuery".equals(querySubject.getPropertyValue(m_modelRes.RID_definitionType))){
              buildDBQuery(querySubject, doc, queries, queryResultDefinitions, resultDefName, valueNode);
            }
            else{
              buildModelQuery(querySubject, doc, queries, queryResultDefinitions, resultDefName, valueNode);
            }
          }
        }
        else{
          buildQuerySetQuery(querySubject, doc, queries, queryResultDefinitions, resultDefName, valueNode, queryNamesSoFar);
        }
      }
      else{
        MFWRptAdaptor.ThrowInternal();
      }
    }
    // Request hints and query feedback are added after all queries, so the columnList feedback
    // property covers every query in the set.
    buildQueryFeedBackAndRequestHints(doc, validate, querySet);
    // Prompt answers from the request context are copied into the validate element; the clone is
    // detached so the context's own element stays in its tree.
    Element promptDom = m_context.getPromptResolution();
    if(promptDom != null){
      Element promptInfo = (Element)promptDom.clone();
      promptInfo.detach();
      validate.add(promptInfo);
    }

    return command;
  }

  void buildDBQuery(MFWNodeObject dbQuery, Document doc, Element queries,
                    Element queryResultDefinitions, String resultDefinitionName,
                    String queryNodeName){
    //Now, fill in the query element
    Element query = queries.addElement("query");
    //make a name for inner query
    String queryName = queryNodeName;
    // The name with "dummyQuery" appended goes on the inner sqlQuery, while the outer query keeps
    // the plain subject name that result definitions reference. Unlike set queries, this inner
    // name is not checked against other names.
    queryName += "dummyQuery";
    //should be uniqified
    query.addAttribute("name", queryNodeName);
    //Add a source element
    Element source = query.addElement("source");
    Element sqlQuery = source.addElement("sqlQuery");
    //should be uniqified
    sqlQuery.addAttribute("name", queryName);
    String typeNode = dbQuery.getPropertyValue(m_modelRes.RID_type);
    if(typeNode != null){
      sqlQuery.addAttribute("type", typeNode);
    }
    //Get cmDataSourceStucture
    String dataSourceRef = dbQuery.getPropertyValue(m_modelRes.RID_dataSourceRef);
    MFWException.ASSERT(dataSourceRef != null, "dataSource not found in db query");

    //look up the referenced data source by its RID_ID property
    MFWInfoProperty idPropInfo = (MFWInfoProperty)MFWModel.getInstance().findInfoByRID(m_modelRes.RID_ID);
    // The data source reference is resolved through the cluster's index on the ID property, so the
    // reference must hold the target object's ID value.
    MFWNodeObject trueDataSource = dbQuery.getCluster().getIndexManager().lookup(idPropInfo, dataSourceRef);
    MFWException.ASSERT(trueDataSource != null, "Could not find datasource by reference");

    String dataSourceCMNode = trueDataSource.getPropertyValue(m_modelRes.RID_cmDataSource);
    MFWException.ASSERT(dataSourceCMNode != null, "Query item with current locale not found");

    sqlQuery.addAttribute("dataSource", dataSourceCMNode);
    //Add sqlText
    Element sqlText = sqlQuery.addElement("sqlText");
    String sql = dbQuery.getPropertyValue(m_modelRes.RID_sql);
    // The model stores SQL XML-encoded and wrapped in a sql tag; only the inner text is sent,
    // decoded and set as element text, which the XML writer escapes.
    String strippedSQL = stripFMSQLTag(sql);
    sqlText.setText(MFWStringHelper.unescapeXMLChars(strippedSQL));
    //Add mdProjectedItems
    Element projectedItems = sqlQuery.addElement("mdProjectedItems");
    //iterate over queryItems,because we need all of them projected
    List<MFWNode> dbQueryItems = dbQuery.getObjectNodes(m_modelRes.RID_queryItem);
    // Every query item is projected so the server returns column information for all of them.
    for(int i = 0; i < dbQueryItems.size(); i++){
      Element projectedItem = projectedItems.addElement("mdProjectedItem");
      ArrayList<MFWNodeObject> vNameObjects = new ArrayList<MFWNodeObject>();
      //should only be one name. (actually should be zero or one)
      ((MFWNodeObject)dbQueryItems.get(i)).findObjectNodes(m_modelRes.RID_name, m_modelRes.RID_locale, m_defaultLocale, vNameObjects);
      MFWException.ASSERT(vNameObjects.size() > 0, "Query item with current locale not found");
      String valueNode = vNameObjects.get(0).getPropertyValue(m_modelRes.RID__Value);
      MFWException.ASSERT(valueNode != null, "Name has no value");
      projectedItem.addAttribute("name", valueNode);
    }
    //Now, we need to add a quertResultDefinition
    createSelectionAndResultItems(dbQuery, doc, query, queryResultDefinitions,
                                  resultDefinitionName, queryNodeName, queryName, false);
  }

  /**
   * Sends the validate command to the session and populates the "data type" property of each
   * query item of the query subjects in objectsToValidate from the response.
   * Query subjects without a name or without feedback in the response get default data types.
   */
  void populateQuerySubjectItemDataTypes(ArrayList<MFWNodeObject> objectsToValidate,
                                         MFWV5Bridge session,
                                         Element command){
    //Populate objectsToValidate with the datatypes of the modelQueryItems
    Element response = sendRequestToSession(command, session);
    for(int objIdx = 0; objIdx < objectsToValidate.size(); objIdx++){
      MFWNodeObject objToValidate = objectsToValidate.get(objIdx);
      ArrayList<MFWNodeObject> names = new ArrayList<MFWNodeObject>();
      objToValidate.findObjectNodes(m_modelRes.RID_name, m_modelRes.RID_locale, m_defaultLocale, names);
      // Objects that are not query subjects are skipped here, unlike in request building where
      // they are an internal error.
      if(objToValidate.getNameRID() == m_modelRes.RID_querySubject){
        if(names.size() <= 0){
          //assign default datatypes
          assignDefaultDatatypes(objToValidate);
        }
        else{
          String valueNode = names.get(0).getPropertyValue(m_modelRes.RID__Value);
          String name = valueNode;
          //FIXME We need a defense against a namespace clash with other query subject items' item names.
          List props = response.getDocument().selectNodes("//queryFeedbackResult/property[@queryName='resultDefinition_" + name + "']");
          if (props.size() == 0) {
            assignDefaultDatatypes(objToValidate);
          } else {
            updateQuerySubjectItems(objToValidate, (Element) props.get(0));
          }
        }
      }
    }
  }

  /**
   * Every query item of the subject gets the data type "unknown", replacing nothing else.
   */
  void assignDefaultDatatypes(MFWNodeObject objToValidate){
    List<MFWNode> queryItems = objToValidate.getObjectNodes(m_modelRes.RID_queryItem);
    for(int qiIdx = 0; qiIdx < queryItems.size(); qiIdx++){
      ((MFWNodeObject)queryItems.get(qiIdx)).addProperty(m_modelRes.RID_datatype, "unknown");
    }
  }

  /**
   * populateModelQueryNames - populates an ArrayList that contains String objects with model query names
   * In order to build a model query request
   * @param queryNamesSoFar
   * @param objectsToValidate
   */
  private void
  populateModelQueryNames(ArrayList<String> queryNamesSoFar,
                          ArrayList<MFWNodeObject> objectsToValidate) {
    for(int i = 0; i < objectsToValidate.size(); i++){
      MFWNodeObject obj = objectsToValidate.get(i);
      if(obj.getNameRID() == m_modelRes.RID_querySubject){
        //look up the name off of the object and make a query element with the name
        ArrayList<MFWNodeObject> vNameObjects = new ArrayList<MFWNodeObject>();
        obj.findObjectNodes(m_modelRes.RID_name, m_modelRes.RID_locale, m_defaultLocale, vNameObjects);

        //should only be one name. (actually should be zero or one)
        if (vNameObjects.size() <= 0) { MFWRptAdaptor.ThrowInternal(); }
        String valueNode = vNameObjects.get(0).getPropertyValue(m_modelRes.RID__Value);
        queryNamesSoFar.add(valueNode);
      }
    }
  }

  void buildQueryFeedBackAndRequestHints(Document doc, Element validate, Element querySet){
    Element requestHints = querySet.addElement("requestHints");
    Element queryProcessing1 = requestHints.addElement("queryProcessing");
    queryProcessing1.addAttribute("value", "minimizeLocal");
    Element queryFeedback = validate.addElement("queryFeedback");
    queryFeedback.addAttribute("severityLevel", "error");
    Element property = queryFeedback.addElement("property");
    property.addAttribute("name", "columnList");

  }

  /**
   * Creates an element for a querySet query,
   * It is assumed that querySet queries and querySetQueryResultDefinitions != null.
   *
   * @param querySetQuery
   * @param doc
   * @param queries
   * @param queryResultDefinitions
   * @param resultDefinitionName
   * @param queryNodeName
   * @param queryNamesSoFar
   */
  private void buildQuerySetQuery(MFWNodeObject querySetQuery, Document doc, Element queries,
                                  Element queryResultDefinitions, String resultDefinitionName,
                                  String queryNodeName, ArrayList<String> queryNamesSoFar){
    //Now, fill in the query element
    Element query = queries.addElement("query");
    // The inner query name gets "dummyQuery" and, if it clashes with a query subject name or an
    // earlier generated name, a counter: "SalesdummyQuery" taken twice gives "SalesdummyQuery1".
    // Recording it keeps later set queries from reusing it.
    String uniqueName = makeQueryNameUnique(queryNodeName + "dummyQuery", queryNamesSoFar);
    queryNamesSoFar.add(uniqueName);
    //should be uniqified
    query.addAttribute("name", queryNodeName);

    //Add a source element
    Element source = query.addElement("source");
    Element queryOperation = source.addElement("queryOperation");
    queryOperation.addAttribute("name", uniqueName);
    String setOp = querySetQuery.getPropertyValue(m_modelRes.RID_setOperation);
    queryOperation.addAttribute("setOperation", setOp);
    String dup = querySetQuery.getPropertyValue(m_modelRes.RID_duplicates);
    if(dup != null){
      queryOperation.addAttribute("duplicates", dup);
    }
    Element queryRefsElm = queryOperation.addElement("queryRefs");
    MFWNodeObject queryRefs = querySetQuery.getObjectNode(m_modelRes.RID_querySubjectRefs);
    List<String> props = queryRefs.getPropertyValues(m_modelRes.RID_refobj);
    // A set operation needs exactly two referenced queries; the first becomes the first queryRef
    // and the second the second, so order matters.
    if(props.size() != 2)
    {
      //throw error
      MFWRptAdaptor.ThrowInternal();
    }
    Element queryRef1 = queryRefsElm.addElement("queryRef");
    queryRef1.addAttribute("refQuery", props.get(0));
    Element queryRef2 = queryRefsElm.addElement("queryRef");
    queryRef2.addAttribute("refQuery", props.get(1));
    //Add a projectionList element, we also need to iterate over the queryItems
    Element projectedItems = queryOperation.addElement("projectionList");
    List<MFWNode> querySetItems = querySetQuery.getObjectNodes(m_modelRes.RID_queryItem);
    for(int i = 0; i < querySetItems.size(); i++){
      Element queryItem = projectedItems.addElement("queryItem");
      ArrayList<MFWNodeObject> vNameObjects = new ArrayList<MFWNodeObject>();
      ((MFWNodeObject)querySetItems.get(i)).findObjectNodes(m_modelRes.RID_name, m_modelRes.RID_locale, m_defaultLocale, vNameObjects);
      //should only be one name. (actually should be zero or one)
      if (vNameObjects.size() <= 0) {
        MFWRptAdaptor.ThrowInternal();
      }
      String valueNode = vNameObjects.get(0).getPropertyValue(m_modelRes.RID__Value);
      if(valueNode == null){ MFWRptAdaptor.ThrowInternal(); }
      queryItem.addAttribute("name", valueNode);
    }
      //Now, we need to add a queryResultDefinition
    createSelectionAndResultItems(querySetQuery, doc, query, queryResultDefinitions,
                                  resultDefinitionName, queryNodeName, uniqueName, false);
  }

  /**
   * makeQueryNameUnique - appends an increasing number to the suggested name
   * until it does not clash with any name in queryNamesSoFar.
   * @param suggestedName
   * @param queryNamesSoFar
   * @return String
   */
  private String makeQueryNameUnique(String suggestedName,
                                     ArrayList<String> queryNamesSoFar){
    int currentNum = 1;
    boolean unique = false;
    String currentName = suggestedName;
    // Loops until the current name is absent: the first candidate is the suggested name itself,
    // then suggestedName1, suggestedName2 and so on. The inner for loop only serves to run the
    // indexOf check once per pass and exits on an empty list.
    while(!unique){
      boolean foundMatch = false;
      for(int i = 0; i < queryNamesSoFar.size(); i++){
        if(queryNamesSoFar.indexOf(currentName) != -1){
          foundMatch = true;
          currentName = suggestedName;
          currentName += Integer.toString(currentNum);
          currentNum += 1;
          break;
        }
      }
      if(!foundMatch) { unique = true; }
    }
    return currentName;
  }


  /**
   * stripFMSQLTag - returns the SQL text enclosed by the surrounding sql tag
   * (<sql>...</sql>).
   */
  String stripFMSQLTag(String sqlText){
    // Assumes the text starts with the opening tag and contains "</sql>": for "<sql>select
    // 1</sql>" the first ">" is at 4 and "</sql>" at 13, giving "select 1". A missing end tag
    // makes indexOf return -1 and substring throw.
    int endOfStartTag = sqlText.indexOf(">");
    int startOfEndTag = sqlText.indexOf("</sql>");
    String strippedSQL = sqlText.substring(endOfStartTag + 1, startOfEndTag);
    return strippedSQL;
  }

  void buildModelQuery(MFWNodeObject modelQuery, Document doc, Element queries,
                       Element queryResultDefinitions, String resultDefinitionName,
                       String queryName){
    //Now, fill in the query element
    Element query = queries.addElement("query");
    query.addAttribute("name", queryName);
    //Add a "model" source element
    Element source = query.addElement("source");
    source.addElement("model");

    //Add a queryResultDefinition
    createSelectionAndResultItems(modelQuery, doc, query, queryResultDefinitions, resultDefinitionName, queryName, "", true);

    //Add queryHints
    buildQueryHints(query, doc);
  }

  void buildQueryHints(Element query, Document doc){
    Element queryHints = query.addElement("queryHints");
    Element crossProduct = queryHints.addElement("crossProductAllowed");
    crossProduct.addAttribute("value", "allow");
  }

  void createSelectionAndResultItems(MFWNodeObject querySubject, Document doc, Element query,
                                     Element queryResultDefinitions, String resultDefinitionName,
                                     String queryName, String innerName, boolean isModelSource){
    //Add a queryResultDefinition
    Element queryResultDefinition = queryResultDefinitions.addElement("queryResultDefinition");
    queryResultDefinition.addAttribute("name", resultDefinitionName);
    queryResultDefinition.addAttribute("refQuery", queryName);

    //Add an "edges" element under the queryResultDefinition
    Element edges = queryResultDefinition.addElement("edges");
    //Add an edge
    Element edge = edges.addElement("edge");
    edge.addAttribute("name", "columns");
    //Add an edgeGroups element
    Element edgeGroups = edge.addElement("edgeGroups");
    Element edgeGroup = edgeGroups.addElement("edgeGroup");
    Element valueSets = edgeGroup.addElement("valueSets");
    Element valueSet = valueSets.addElement("valueSet");
    valueSet.addAttribute("name", "valueSet1");
    Element groupBody = valueSet.addElement("groupBody");
    //Add groupBody under valueSet,and DataItemRefs
    groupBody.addAttribute("name", "groupbody");
    //each query item goes to both selection and dataItemRefs

    List<MFWNode> modelQueryItemsList = querySubject.getObjectNodes(m_modelRes.RID_queryItem);
    //Add a selection element
    Element selection = query.addElement("selection");
    selection.addAttribute("autoSummary", "false");
    for(int i = 0; i < modelQueryItemsList.size(); i++){
      //add data item to selection
      Element dataItem = selection.addElement("dataItem");

      ArrayList<MFWNodeObject> vNameObjects = new ArrayList<MFWNodeObject>();

      ((MFWNodeObject)modelQueryItemsList.get(i)).findObjectNodes(m_modelRes.RID_name, m_modelRes.RID_locale, m_defaultLocale, vNameObjects);

      //should only be one name. (actually should be zero or one)
      if (vNameObjects.size() <= 0) { MFWRptAdaptor.ThrowInternal(); }
      String nameValueNode = vNameObjects.get(0).getPropertyValue(m_modelRes.RID__Value);

      if(nameValueNode == null) {MFWRptAdaptor.ThrowInternal(); }
      dataItem.addAttribute("name", nameValueNode);

      Element dataItemExpression = dataItem.addElement("expression");
      String expressionText = ((MFWNodeObject)modelQueryItemsList.get(i)).getPropertyValue(m_modelRes.RID_expression);
      //Look for a property expression, if it is not there: generate it from the ID's
      if(expressionText != null){
        dataItemExpression.setText(expressionText);
      }
      else{
        if(isModelSource){
          String exprText = ((MFWNodeObject)modelQueryItemsList.get(i)).getPropertyValue(m_modelRes.RID_ID);
          dataItemExpression.setText(exprText);
        }
        else{
          StringBuffer exprText = new StringBuffer();
          exprText.append("[");
          exprText.append(innerName);
          exprText.append("].[");
          exprText.append(nameValueNode);
          exprText.append("]");
          String strText = exprText.toString();
          dataItemExpression.setText(strText);
        }
      }

      //construct aggregate
      String aggregateNode = ((MFWNodeObject)modelQueryItemsList.get(i)).getPropertyValue(m_modelRes.RID_regularAggregate);
      // Items without a regular aggregate get no aggregate attribute, leaving the server default.
      if(aggregateNode != null){
        String v5Aggregate = mapMFWAggregateToV5(aggregateNode);
        dataItem.addAttribute("aggregate", v5Aggregate);
      }

      Element dataItemRef = groupBody.addElement("dataItemRef");
      dataItemRef.addAttribute("refDataItem", nameValueNode);
    }
  }

  void buildRelationship(MFWNodeObject modelQuery, MFWNodeObject relationship,
                         Document doc, Element queries, Element queryResultDefinitions, 
                         String resultDefinitionName, String queryName){
    //Now, fill in the query element
    Element query = queries.addElement("query");
    String leftRefObj = relationship.getPropertyValue(m_modelRes.RID_leftrefobj);
    String rightRefObj = relationship.getPropertyValue(m_modelRes.RID_rightrefobj);
    String leftMinCard = relationship.getPropertyValue(m_modelRes.RID_leftmincard);
    String leftMaxCard = relationship.getPropertyValue(m_modelRes.RID_leftmaxcard);
    String rightMinCard = relationship.getPropertyValue(m_modelRes.RID_rightmincard);
    String rightMaxCard = relationship.getPropertyValue(m_modelRes.RID_rightmaxcard);
    String expression = relationship.getPropertyValue(m_modelRes.RID_expression);

    // Every reference and cardinality is required; the join expression may be null, leaving the
    // filter expression empty.
    if(leftRefObj == null || rightRefObj == null
       || leftMinCard == null || leftMaxCard == null
       || rightMinCard == null || rightMaxCard == null){
      MFWRptAdaptor.ThrowInternal();
    }

    query.addAttribute("name", queryName);
    Element source = query.addElement("source");
    //add a joinOperation element
    Element joinOperation = source.addElement("joinOperation");
    Element joinOperands = joinOperation.addElement("joinOperands");
    Element left = joinOperands.addElement("joinOperand");
    Element right = joinOperands.addElement("joinOperand");

    // Left and right operands must stay in this order so each cardinality pairs with the matching
    // referenced query.
    String leftCard = buildV5Cardinality(leftMinCard, leftMaxCard);
    //need to set cardinality on left and right join operands
    left.addAttribute("cardinality", leftCard);
    String rightCard = buildV5Cardinality(rightMinCard, rightMaxCard);
    right.addAttribute("cardinality", rightCard);

    //add queryRefs to left and right join operands
    Element leftQuery = left.addElement("queryRef");
    leftQuery.addAttribute("refQuery", leftRefObj);
    Element rightQuery = right.addElement("queryRef");
    rightQuery.addAttribute("refQuery", rightRefObj);

    //add a join filter expression element under joinOperation, to hold expression
    Element joinFilter = joinOperation.addElement("joinFilter");
    Element filterExpression = joinFilter.addElement("filterExpression");
    filterExpression.setText(expression);
    createSelectionAndResultItems(modelQuery, doc, query, queryResultDefinitions, 
                                  resultDefinitionName, queryName, "", true);
  }

  /**
   * updateQuerySubjectItems - updates the data types of all the querySubject items in the passed
   * querySubject with information provided by the server to a validate request.
   * @param querySubject
   * @param property
   */
  void updateQuerySubjectItems(MFWNodeObject querySubject, Element property){
    List columnInfos = property.selectNodes("columnList/item");
    List<MFWNode> queryItems = querySubject.getObjectNodes(m_modelRes.RID_queryItem);
    // Every returned column must match a query item by localized name, or an internal error is
    // raised; query items with no column are left unchanged.
    for (int i = 0; i < columnInfos.size(); i++) {
      Element elem = (Element) columnInfos.get(i);
      String name = elem.attributeValue("name");
      boolean updated = false;
      //find the matching queryItem and update it
      for(int qIndex = 0; qIndex < queryItems.size(); qIndex++){
        ArrayList<MFWNodeObject> vNameObjects = new ArrayList<MFWNodeObject>();
        ((MFWNodeObject)queryItems.get(qIndex)).findObjectNodes(m_modelRes.RID_name, m_modelRes.RID_locale, m_defaultLocale, vNameObjects);
        //should only be one name. (actually should be zero or one)
        if (vNameObjects.size() <= 0) {
          MFWRptAdaptor.ThrowInternal();
        }
        String nameValueNode = vNameObjects.get(0).getPropertyValue(m_modelRes.RID__Value);
        if(nameValueNode == null){ MFWRptAdaptor.ThrowInternal(); }
        if(nameValueNode.equals(name)){
          adoptItemProperties((MFWNodeObject)queryItems.get(qIndex), elem);
          updated = true;
          break;
        }
      }
      //if we reach this point, it means we could not find a matching item on
      //the query subject, so we need to throw an error
      if(!updated){ MFWRptAdaptor.ThrowInternal(); }
    }
  }

  /**
   * Build the cardinality string needed for V5 queries.  MFW style
   * cardinalities are constructed from two values, min and max.
   *
   * @param minCard, the minimum cardinality value
   * @param maxCard,  the maximum cardinality value
   * @return String
   *
   * min
   * zero -> 0
   * one  -> 1
   * max
   * zero -> 0
   * one  -> 1
   * many -> N
   */
  String buildV5Cardinality(String minCard, String maxCard){
    // Unrecognized values leave their side empty, so "one"/"many" gives "1:N" while an unknown max
    // gives "1:".
    String min = "";
    String max = "";
    //first do the minimum
    if(minCard.equals("zero")){
      min = "0";
    }
    else if(minCard.equals("one")){
      min = "1";
    }
    //next do the maximum
    if(maxCard.equals("zero")){
      max = "0";
    }
    else if(maxCard.equals("one")){
      max = "1";
    }
    else if(maxCard.equals("many")){
      max = "N";
    }
    String outCard = min;
    outCard += ":";
    outCard += max;
    return outCard;
  }

  void adoptItemProperties(MFWNodeObject queryItem, Element colInfo){
    String type = colInfo.attributeValue("type");
    String length = colInfo.attributeValue("length");
    String precision = colInfo.attributeValue("precision");
    String scale = colInfo.attributeValue("scale");

    // A server type with no MFW mapping stops the update with an exception instead of storing a
    // null data type.
    String mfwDataType = MFWDBConversions.translateDataType(type, length);
    if(mfwDataType == null){
      MFWRptAdaptor.ThrowException("RPT_HLP_VALIDATION_RETURNED_UNSUPPORTED_DATATYPE");
    }

    queryItem.addProperty(m_modelRes.RID_datatype, mfwDataType);
    //atach these values as properties as well
    queryItem.addProperty(m_modelRes.RID_scale, scale);
    queryItem.addProperty(m_modelRes.RID_precision, precision);
  }

  /**
   * Only three MFW names differ in v5; every other aggregate name passes through unchanged.
   */
  String mapMFWAggregateToV5(String mfwAggregate){
    String v5Aggregate = null;
    if(mfwAggregate.equals("unsupported")){
      v5Aggregate = "none";
    }
    else if(mfwAggregate.equals("sum")){
      v5Aggregate = "total";
    }
    else if(mfwAggregate.equals("countNonZero")){
      v5Aggregate = "automatic";
    }
    else{
      v5Aggregate = mfwAggregate;
    }
    return v5Aggregate;
  }

	/**
	 * @param command request XML
	 * @param session session to send the request to
	 * @return XML response
	 */
  Element sendRequestToSession(Element command, MFWV5Bridge session) {
    String requestID = "ReportQueryValidate";
    MFWLogReportClusterValidationResult log = new
			MFWLogReportClusterValidationResult(
			  "MFWV5QueryHelper::sendRequestToSession", command);
    try {
      // Failures are logged with the exception and rethrown, so the log entry is ended on both
      // paths.
      Element response = session.doV5Request(requestID, command.asXML());
      log.setResponse(response);
      log.logEnd();
      return response;
    }
    catch (RuntimeException rt) {
      log.logEnd(rt);
      throw rt;
    }
  }

  /**
   * Creates the outer command element with its connection information.
   * @param doc
   * @param sRunLocale
   * @param aContext
   * @param preventReportPlanning
   * @return Element
   */
  static Element createCommandElement(Document doc, String sRunLocale,
                               MFWRequestContextUser aContext,
                               boolean preventReportPlanning){
    Element command = doc.addElement("command");
    Element connection = command.addElement("connection");
    Element provider = connection.addElement("QFProviderType");
    provider.addAttribute("value", "QueryFrameworkService");
    Element serviceID = connection.addElement("serviceID");
    serviceID.addAttribute("value", "MFWA4J");
    Element passport = connection.addElement("CAMPassport");
    // These connection elements are set here first; client-supplied elements with the same names
    // are skipped below so they cannot overwrite them.
    passport.addAttribute("value", aContext.getUserPassport());

    if (preventReportPlanning) {
      Element reportPlanning = connection.addElement(
          "preventReportPlanning");
      reportPlanning.addAttribute("value", "true");
    }

    //merge in connection information from the client - add in the connection elements under command.

    Element connDom = aContext.getConnectionSpec();
    if(connDom != null) {
      List children = connDom.selectNodes("*");
      for(int i = 0;  i < children.size(); i++) {
        Node node = (Node) children.get(i);
        if (node instanceof Element) {
          String name = node.getName();
          // careful about connection elements that overwrite what we just did !!!
          if (!"serviceID".equals(name) && !"CAMPassport".equals(name) && !"QFProviderType".equals(name)) {
            // Client elements are cloned and detached so the context's connection spec is not
            // modified when they are added here.
            Node importedNode = (Node)node.clone();
            importedNode.detach();
            connection.add(importedNode);
          }
          if (preventReportPlanning) {
            if(name.equals("connection")){
              // look for a bmeModel data source type
              Node elmDSType = node.selectSingleNode(
                  "//*dataSourceType[@value='bmeModel']");
              if (elmDSType != null) {
                  ((Element) elmDSType).attributeValue("bmeModelForReport");
              }
            }
          }
        }
      }
    }
    return command;
  }

  /**
   * Function that calculates the basic usage of a model table object,
   * for post compile conversion
   * @param opType
   * @return String
   */
  static String calculateBasicUsage(short opType) {
    String eUsage = null;
    // Operation types 10 and 13 map to "fact", 7, 8 and 12 to "identifier", and every other value
    // to "attribute".
    if(opType == MFWDBConversions.kOperandTypeNumeric
       || opType == MFWDBConversions.kOperandTypeTimeInterval){
      eUsage = "fact";
    }
    else if(opType == MFWDBConversions.kOperandTypeDate
            || opType == MFWDBConversions.kOperandTypeDateTime
            || opType == MFWDBConversions.kOperandTypeTime){
      eUsage = "identifier";
    }
    else{
      eUsage = "attribute";
    }
    return eUsage;
  }

  private String m_defaultLocale;
  private MFWRequestContextUser m_context;
  private MFWModelRes m_modelRes;
}
