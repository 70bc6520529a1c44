/*
 * Turns the result of each child query into dom4j member elements added under the parent node's
 * response element, then returns that element serialized into an XML value. For each child a
 * tabular or a hybrid path is chosen: the tabular path pairs rows by position with the requested
 * member unique names and, when fewer rows come back than were requested, probes the names in
 * sub-queries to record and throw for a missing one. toMAResponse writes one element per member,
 * with optional attributes picked by the property set from setMemberProperties, which must be
 * called first. The fields parent and addMemberAsParent are shared between the traversal and
 * toMAResponse. The cube field, set lazily in getParentV5UniqueName, is what determineLevel
 * resolves dimensions against.
 */
package com.norbevia.xqe.runtree.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MARequestedPropertiesEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.metadata.provider.mfw4j.MFWHierarchy;
import com.norbevia.xqe.metadata.provider.mfw4j.MFWLevel;
import com.norbevia.xqe.metadata.provider.mfw4j.MFWMetadata;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.query.missingMember.MissingMember;
import com.norbevia.xqe.query.missingMember.MissingMemberException;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.util.MASubQueryBuilder;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Builds the member elements of a metadata response.
 */
public class XMAGenerateMemberResponse extends XMANode {
  private static final long serialVersionUID = 1L;
  /**
   * Keys of node properties read through getPropertyValue and written out again by dumpExtraInfo.
   */
  public static final String PROP_IS_EXPLICIT_MEMBER    = "explicitMember";
  public static final String PROP_IS_SAP_VARIABLE       = "sapVariable";
  public static final String PROP_KEY_DATE              = "keyDate";
  public static final String PROP_REQUESTED_MUNS        = "requestedMuns";
  
  /**
   * Attribute that carries the requested name when it differs from the member unique name that is
   * written.
   */
  private static final String ATTR_REQUESTED_MUN = "requestedMun";
  
  /**
   * Read by determineLevel without a null check, so it must be set before a level is looked up;
   * getParentV5UniqueName fills it from the member's dimension when empty.
   */
  protected ICube               	cube 			 = null;
  /**
   * Decides which optional attributes toMAResponse writes; contains is called on it directly, so
   * it must be set before any response is built.
   */
  private Set<MARequestedPropertiesEnum> memberProperties;
  /**
   * Element under which the next member element is added; reset per child and replaced by the
   * first written member in explicit-member mode.
   */
  private Element              	parent = null;
  
  /**
   * While true, the next element written becomes the new parent; the tabular path clears it after
   * the first member, so all later members nest under that first one.
   */
  private boolean addMemberAsParent = false;
  
  /**
   * Returns the type of this node.
   * @return  the type.
   */
  @Override
  public int getType() {
    return 501113;
  }      
  
  @Override
  public IValue executeImpl(XDataContext context) {
    // Starts as null and is set only after every child has added its elements.
    XmlValue xmlResult = DataValueFactory.createXmlValue();
    xmlResult.setNull();
    // The parent must be an XMANode; all children write into this one shared element, so the
    // output accumulates across children.
    Element responseElem = ((XMANode)getParent()).getResponseElement();
    IXQEQueryNode[] children = getChildren();
    //Occasionally there will be more than 1 child node.
    for (IXQEQueryNode child : children) {
      constructResultDom(context, child, responseElem);
    }
    // Serializes the whole response element, including any content it already held.
    xmlResult.set(responseElem.asXML());
    return xmlResult;
  }
  
  public void constructResultDom(XDataContext context, IXQEQueryNode child, Element memberElem) {
    // Only when the munQuery property is set and the child has the given category is the hybrid
    // axis path used; otherwise rows are read tabularly.
    if (getPropertyValue("munQuery") == null || !child.isOfCategory(501017)) {
      useTabularIterator(context, child, memberElem);
    } else {
      useHybridResultSet(context, child, memberElem);
    }
  }
  
  private void useTabularIterator(XDataContext context, IXQEQueryNode child, Element memberElem){
    parent = memberElem;
    // Cast and unboxed, so the explicit-member property has to be present.
    addMemberAsParent = (Boolean)getPropertyValue(PROP_IS_EXPLICIT_MEMBER);
    
    int numberOfRequestedMUNS = 0;
    // Names in the order the rows are expected back; when null the count stays zero, which turns
    // off both pairing and the missing-member check.
    ArrayList<String> requestedMUNs = (ArrayList<String>)getPropertyValue(PROP_REQUESTED_MUNS);
    if(requestedMUNs != null){
      numberOfRequestedMUNS = requestedMUNs.size();
    }
    
    int numberOfMembersFound = 0;
    ITabularResultSet result = null;
    ITabularIterator iter = null;
    try {
      result = (ITabularResultSet)((XNode) child).execute(context);
    } catch(UnresolvedParameterException urpme) {
        throw urpme;
    } catch(LogonFailureException lfe) {
        throw lfe;
    } catch (MissingMemberException mme) {
        throw mme;
    } catch (XQERuntimeException xre) {
        // With requested names the failure is reported as a missing member; findMissingMembers
        // throws if it locates one, otherwise the first key of the request's missing-member map is
        // thrown, which stays null when that map is empty.
        if(numberOfRequestedMUNS > 0){
          
          ExecutionEnvironment exeEnvironment = context.getEnvironment();
          RequestEnvironment reqEnv = exeEnvironment.getRequestEnvironment();
          
          // Passing the full count means that with several names findMissingMembers throws only
          // when every sub-query fails; with three names and two failures it returns without
          // throwing.
          findMissingMembers(context, requestedMUNs, numberOfRequestedMUNS);
          
          String munToThrow = null;
          // Takes only the first key; which one that is depends on the map's iteration order.
          for(Iterator<String> it = reqEnv.getRequestMissingMembers().keySet().iterator(); it.hasNext();){
            munToThrow = it.next();
            break;
          }
          
          throw new MissingMemberException(reqEnv, munToThrow);
        }else{
          throw xre;
        }
    }
    
    try {
      iter = result.getTabularIterator(); 
      while (true) {
        IRow row = (IRow)iter.next();
        if (row == null) {
          break;
        }
        String requestedMun = null;
        // The n-th row is paired with the n-th requested name; with names [A, B] and three rows,
        // the third row gets null and so no requestedMun attribute.
        if(numberOfMembersFound < numberOfRequestedMUNS){
          requestedMun = requestedMUNs.get(numberOfMembersFound);
        }
        
        // Only the first column holding a requested member is written; later columns of the row
        // are ignored.
        for (int i = 0; i < row.getNumColumns(); ++i) {
          IValue value = row.getColumn(i);
          if (value instanceof IMember) {
            IMember member = (IMember)value;
            if (isRequestedMember(member)) {
              toMAResponse(parent, member, requestedMun);
              // After the first member is written, nesting stops, so every later member becomes a
              // child of that first element.
              addMemberAsParent = false;
              break;
            }
          }
        }
        // Counts every row, even one with no requested member, since it drives the positional
        // pairing.
        numberOfMembersFound++;
      }
    } finally {
      if (iter != null)
        iter.release();
      if (result != null)
        result.release();
    }
    
    // Three requested names and two rows give one missing member; zero or a negative value makes
    // findMissingMembers return at once.
    int numberOfMissingMembers = numberOfRequestedMUNS - numberOfMembersFound;
    findMissingMembers(context, requestedMUNs, numberOfMissingMembers);
  }
  
  /**
   * Records a missing member and throws a MissingMemberException when
   * members were not found. With several requested MUNs each one is
   * queried individually until the given number of missing members is reached.
   * 
   * @param dataContext
   * @param requestedMUNs
   * @param numberOfMissingMembers
   */
  private void findMissingMembers(XDataContext dataContext, ArrayList <String> requestedMUNs, int numberOfMissingMembers){

    // Zero or negative means nothing is missing; this also keeps a null list from being read.
    if(numberOfMissingMembers <= 0) {
      return;
    }
    
    ExecutionEnvironment execEnv = dataContext.getEnvironment();
    RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
    
    String missingMUN = null;
    
    // Each name runs as its own metadata sub-query in a fresh planning environment derived from
    // this node's one; every MissingMemberException lowers the count and the name that brings it
    // to zero is reported. With [A, B, C] and a count of one, A succeeds, B throws and B is
    // reported. Other exceptions from a sub-query propagate.
    if(requestedMUNs.size() > 1){
      
      // Retrieve each requested MUN individually to locate the missing one
      PlanningEnvironment mainPlanEnvironmet = getPlanningEnvironment();
      for(String startAtRef : requestedMUNs){
        PlanningEnvironment planEnvironment = V5SubQueryBuilder.createPlanningEnvironment(mainPlanEnvironmet);
        IXQEQueryNode maRequest = MASubQueryBuilder.createMetadataRequest(planEnvironment, startAtRef);
        try {
          MASubQueryBuilder.executeMetadataSubQuery(dataContext, planEnvironment, maRequest);
        }catch(MissingMemberException mme){
          numberOfMissingMembers--;
          if(numberOfMissingMembers == 0){
            missingMUN = startAtRef;
            break;
          }
        }  
      }
    }else{
      // A single requested name is reported directly, without a sub-query.
      missingMUN = requestedMUNs.get(0);
    } 
    
    // When fewer sub-queries failed than counted, no name is chosen and the method returns without
    // throwing.
    if(missingMUN != null){
      missingMember(reqEnv, missingMUN);
    }
  }
  
  private void useHybridResultSet(XDataContext context, IXQEQueryNode child, Element memberElem) {
    // Gives the members an element to attach to when none was passed in.
    if(null == memberElem){
      Document doc = DocumentHelper.createDocument();
      memberElem = doc.addElement("ResponseRoot");
    }
    parent = memberElem;  
    // Unlike the tabular path, execution failures here are not translated into missing members.
    IHybridResultSet result = (IHybridResultSet)((XNode)child).execute(context);
    
    XIterator membersIterator = null;
    try {
      // Each tuple of axis 0 yields its first member; there is no isRequestedMember filter and no
      // pairing with requested names.
      membersIterator = result.getAxisIterator(0);
      IMember member;
      while(true) {
        ITuple aTuple = (ITuple)membersIterator.next();
        if(aTuple == null) {
          break;
        }
        member = aTuple.getMember(0);
        toMAResponse(parent, member, null);
      }   
    }
    finally {
      if(membersIterator != null) {
        membersIterator.release();
      }
      result.release();
    }
  }
    
  public void toMAResponse(Element parentElement, IMember member, String requestedMUN) {
    // One new element per call, always under the given parent element.
    Element element = parentElement.addElement(MARequestedPropertiesEnum.MEMBER.getPropertyName());
        
    // Each unique-name attribute below uses the expression-locale form when the object is
    // MFWMetadata and the plain V5 form otherwise.
    if(member.getDimension() != null){
      IDimension dimension = member.getDimension();
      if (dimension instanceof MFWMetadata) {
        element.addAttribute(MARequestedPropertiesEnum.DIMENSION_UNIQUE_NAME.getPropertyName(), ((MFWMetadata)dimension).getV5UniqueNameInExpressionLocale());
      } else {
        element.addAttribute(MARequestedPropertiesEnum.DIMENSION_UNIQUE_NAME.getPropertyName(), dimension.getV5UniqueName());
      }
    }
    
    if(member.getLevel() != null){
      element.addAttribute(MARequestedPropertiesEnum.LEVEL_NUMBER.getPropertyName(), Integer.toString(member.getLevel().getIndex()));
    }
    
    // The parent name comes from the parent object when present, otherwise it is built from a
    // non-empty parent unique name; with neither, the attribute is left out.
    String v5Parent = null;
    if(member.getParent() != null){
      if (member.getParent() instanceof MFWMetadata) {
        v5Parent = ((MFWMetadata)member.getParent()).getV5UniqueNameInExpressionLocale();
      } else {
        v5Parent = member.getParent().getV5UniqueName();
      }
    }else if(member.getParentUniqueName() != null && member.getParentUniqueName().length() != 0) {
      v5Parent = getParentV5UniqueName(member);
    }
    
    if(v5Parent != null){
      element.addAttribute(MARequestedPropertiesEnum.PARENT_UNIQUE_NAME.getPropertyName(), v5Parent);
    }
    
    // Written for every member, including ones without a parent.
    element.addAttribute(MARequestedPropertiesEnum.PARENT_LEVEL.getPropertyName(), Integer.toString(member.getParentLevelNumber()));
    
    if(memberProperties.contains(MARequestedPropertiesEnum.CAPTION)){
      element.addAttribute(MARequestedPropertiesEnum.CAPTION.getPropertyName(), member.getCaption());
    }
    
    if(memberProperties.contains(MARequestedPropertiesEnum.HIERARCHY_UNIQUE_NAME)){
      IHierarchy hierarchy = member.getHierarchy();
      if (hierarchy instanceof MFWMetadata) {
        element.addAttribute(MARequestedPropertiesEnum.HIERARCHY_UNIQUE_NAME.getPropertyName(), ((MFWMetadata)hierarchy).getV5UniqueNameInExpressionLocale());
      } else {
        element.addAttribute(MARequestedPropertiesEnum.HIERARCHY_UNIQUE_NAME.getPropertyName(), hierarchy.getV5UniqueName());
      }
    }
    
    // Parent-child hierarchies get no level unique name.
    if(memberProperties.contains(MARequestedPropertiesEnum.LEVEL_UNIQUE_NAME) && !member.getHierarchy().isParentChild()){
      ILevel level = member.getLevel();
      if (level instanceof MFWMetadata) {
        element.addAttribute(MARequestedPropertiesEnum.LEVEL_UNIQUE_NAME.getPropertyName(), ((MFWMetadata)level).getV5UniqueNameInExpressionLocale());
      } else {
        element.addAttribute(MARequestedPropertiesEnum.LEVEL_UNIQUE_NAME.getPropertyName(), level.getV5UniqueName());
      }
    }
    
    if(memberProperties.contains(MARequestedPropertiesEnum.BUSINESS_KEY)){
      if(member.getBusinessKeyValue() != null){
        IValue businessKeyValue = member.getBusinessKeyValue();
        String businessKey = businessKeyValue.toString();
        element.addAttribute(MARequestedPropertiesEnum.BUSINESS_KEY.getPropertyName(), businessKey);
      }
    }
    if(memberProperties.contains(MARequestedPropertiesEnum.MEMBER_UNIQUE_NAME)){
      String mun = null;
      // The SAP variable flag takes precedence, then MFWMetadata, then Member, then the plain V5
      // name.
      if(getPropertyValue(PROP_IS_SAP_VARIABLE) != null && ((Boolean)getPropertyValue(PROP_IS_SAP_VARIABLE)) == true){
        mun = getSAPVariableV5UN(member);
      }else if(member instanceof MFWMetadata) {
        mun = ((MFWMetadata)member).getV5UniqueNameInExpressionLocale();
      } else if(member instanceof Member) {
        mun = ((Member)member).getV5UniqueNameInExpressionLocale();
      } else {
        mun = member.getV5UniqueName();
      }
      
      if(mun != null){
        element.addAttribute(MARequestedPropertiesEnum.MEMBER_UNIQUE_NAME.getPropertyName(), mun);
      } 
      // The requested name is added only when it differs from the name written.
      if ((requestedMUN != null) && (!mun.equals(requestedMUN))){
        element.addAttribute(ATTR_REQUESTED_MUN, requestedMUN);
      }
    }
    
    if(memberProperties.contains(MARequestedPropertiesEnum.MEMBER_NAME)){
      element.addAttribute(MARequestedPropertiesEnum.MEMBER_NAME.getPropertyName(), member.getName());
    }
    
    if(memberProperties.contains(MARequestedPropertiesEnum.DESCRIPTION)){
      element.addAttribute(MARequestedPropertiesEnum.DESCRIPTION.getPropertyName(), member.getDescription());
    }
    
    if(memberProperties.contains(MARequestedPropertiesEnum.NUMBER_OF_PARENTS)){
      element.addAttribute(MARequestedPropertiesEnum.NUMBER_OF_PARENTS.getPropertyName(), Integer.toString(member.getNumberOfParents()));
    }
    
    if(memberProperties.contains(MARequestedPropertiesEnum.PPDS_CODE)){
      element.addAttribute(MARequestedPropertiesEnum.PPDS_CODE.getPropertyName(), member.getUniqueID());
    }
    
    if(memberProperties.contains(MARequestedPropertiesEnum.TYPE)){
      element.addAttribute(MARequestedPropertiesEnum.TYPE.getPropertyName(), member.getType().toMDDSType());
    }
    
    if(memberProperties.contains(MARequestedPropertiesEnum.ROLLUPTYPE)){
      element.addAttribute(MARequestedPropertiesEnum.ROLLUPTYPE.getPropertyName(), member.getRollupType().toMDDSType());
    }
    
    if(memberProperties.contains(MARequestedPropertiesEnum.IS_SUPPRESSED)){
      element.addAttribute(MARequestedPropertiesEnum.IS_SUPPRESSED.getPropertyName(), Boolean.valueOf(member.isSuppressed()).toString());
    }
    
    if(memberProperties.contains(MARequestedPropertiesEnum.SUPPRESSED_PARENT_CODE)){
      // Empty unless the member is suppressed; then it holds the parent's unique ID.
      String parentCode = "";
      if (member.isSuppressed()) {
        parentCode = member.getParent().getUniqueID();
      }
      element.addAttribute(MARequestedPropertiesEnum.SUPPRESSED_PARENT_CODE.getPropertyName(), parentCode);
    }
    
    // In explicit-member mode this element becomes the parent of the members written after it.
    if (addMemberAsParent){
      parent = element;
    }
  }
  
  private boolean isRequestedMember(IMember member) {
    // Ordinary members are always kept; context members only when they carry a rowset, and they
    // are assumed to be ContextMember.
    if(!member.isContextMember()) {
      return true;
    }
    ContextMember context = (ContextMember)member;
    if(context.getRowset() != null) {
      return true;
    }
    return false;
  } 
  
  /**
   * Produces additional debugging information.
   * @param trace  the trace to which the debugging info should be written
   */
  @Override
  public void dumpExtraInfo(XQETrace trace) { 
    // Writes the four node properties to the trace.
    trace.attribute(PROP_IS_EXPLICIT_MEMBER, getPropertyValue(PROP_IS_EXPLICIT_MEMBER));
    trace.attribute(PROP_IS_SAP_VARIABLE, getPropertyValue(PROP_IS_SAP_VARIABLE));
    trace.attribute(PROP_KEY_DATE, getPropertyValue(PROP_KEY_DATE));
    trace.attribute(PROP_REQUESTED_MUNS, getPropertyValue(PROP_REQUESTED_MUNS));
  }
 
  @Override
  public void capture(PlanningEnvironment env, Element inputNode){
    super.capture(env, inputNode);
  }
  
  public void setMemberProperties(Set<MARequestedPropertiesEnum> requiredProperties){
    memberProperties = requiredProperties;
  }
  
  public Set<MARequestedPropertiesEnum> getMemberProperties(){
    return memberProperties;
  }
  
  public String getParentV5UniqueName(IMember member){
    String v5UniqueName = null;
    // Filled once from the first member's dimension; later members reuse that cube.
    if(null == getCube()){
      setCube(member.getDimension().getCube());
    }
    
    int levelNumber = member.getParentLevelNumber();
    // A parent level of -1 means the name is built from the hierarchy; otherwise the level is
    // looked up by number in the cube and the name is built from that level.
    if(-1 == levelNumber){
      IHierarchy hierarchy = member.getHierarchy();
      if (hierarchy instanceof MFWHierarchy) {
        v5UniqueName = UniqueNameGenerator.createMemberV5UniqueNameInExpressionLocale((MFWHierarchy)hierarchy, member.getParentUniqueName());
      } else {
        v5UniqueName = UniqueNameGenerator.createMemberV5UniqueName(hierarchy, member.getParentUniqueName());
      }
    }else{
      // The key date is used only for the SAP BW hierarchy lookup in determineLevel.
      String keyDate = (String)getPropertyValue(PROP_KEY_DATE);
      ILevel level = determineLevel(levelNumber, member.getDimension().getUniqueName(), member.getHierarchy().getUniqueName(), keyDate);
      if (level instanceof MFWLevel) {
        v5UniqueName = UniqueNameGenerator.createMemberV5UniqueNameInExpressionLocale((MFWLevel)level, member.getParentUniqueName());
      } else {
        v5UniqueName = UniqueNameGenerator.createMemberV5UniqueName(level, member.getParentUniqueName());
      }
    }
    
    return v5UniqueName;
  }
  
  /**
   * Builds the name from the member's own unique name and its hierarchy, using the non-locale
   * form; the MFWHierarchy cast only selects the overload.
   */
  public String getSAPVariableV5UN(IMember member){
    IHierarchy hierarchy = member.getHierarchy();
    if (hierarchy instanceof MFWHierarchy) {
      return UniqueNameGenerator.createMemberV5UniqueName((MFWHierarchy)hierarchy, member.getUniqueName());
    }
    return UniqueNameGenerator.createMemberV5UniqueName(hierarchy, member.getUniqueName());
  }
  
  /**
   * Returns null when the dimension is not found in the cube; for SAP BW sources the hierarchy is
   * looked up with the key date.
   */
  protected ILevel determineLevel(String levelUName, String dimensionUName, String hierarchyUName,  String keyDate) {
    IDimension dimension = cube.getDimension(dimensionUName);
    IHierarchy hierarchy = null;
    ILevel level = null;
    if (dimension != null) {
      if (DataSourceTypeEnum.isSAPBW(getDataSource().getType())) {
        hierarchy = dimension.getHierarchy(hierarchyUName, keyDate);
      } else {
        hierarchy = dimension.getHierarchy(hierarchyUName);
      }
      level = hierarchy.getLevel(levelUName);
    
      // For the measures dimension a missing hierarchy falls back to the default one and a missing
      // level to level 0.
      if (dimension.isMeasuresDimension()) {
        if (null == hierarchy) {
        hierarchy = dimension.getDefaultHierarchy();
      }
      if (null == level) {
          level = hierarchy.getLevel(0);
        }
      }  
    }
    return level;
  }
  
  /**
   * Measures dimensions fall back to the default hierarchy and then to level 0; other dimensions
   * use the key date for SAP BW sources, judged here by the cube's model data source.
   */
  protected ILevel determineLevel(int levelNumber, String dimensionUName, String hierarchyUName,  String keyDate) {
    IDimension dimension = cube.getDimension(dimensionUName);
    IHierarchy hierarchy = null;
    ILevel level = null;
    
    if (dimension != null) {
      if (dimension.isMeasuresDimension()) {
        hierarchy = dimension.getHierarchy(hierarchyUName);
        if (null == hierarchy) {
          hierarchy = dimension.getDefaultHierarchy();
        }
        level = hierarchy.getLevel(levelNumber);
          
        if (null == level) {
          level = hierarchy.getLevel(0);
        }
      }else {
        if (DataSourceTypeEnum.isSAPBW(cube.getModelDataSource().getInterface())) {
            hierarchy = dimension.getHierarchy(hierarchyUName, keyDate);
        } else {
          hierarchy = dimension.getHierarchy(hierarchyUName);
        }
        level = hierarchy.getLevel(levelNumber);  
      }
    }
    return level;
  }
  
  private void missingMember(RequestEnvironment reqEnvironment, String missingMUN){

    // Entries are keyed by member unique name, so a repeated name replaces the earlier entry in
    // the request-wide map.
    Map<String, MissingMember> missingMembers = reqEnvironment.getRequestMissingMembers();
    MissingMember maMM = new MissingMember();

    String queryName = "maQuery";
    String dataItemName = "start_atRef";
    maMM.setQueryName(queryName);
    maMM.setRefDataItem(dataItemName);
    missingMembers.put(missingMUN, maMM);
    
    // Always throws, so callers never continue past this call.
    throw new MissingMemberException(reqEnvironment, missingMUN);
  }
   
  public ICube getCube(){
    return cube;
  }
  
  public void setCube(ICube theCube){
    cube = theCube;
  }
}
