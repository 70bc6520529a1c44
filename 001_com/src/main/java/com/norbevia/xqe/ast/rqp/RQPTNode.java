/*
 * Represents a named node in a planning tree, with all of its state kept as entries in the
 * inherited property map under the string keys declared here. Names come from metadata
 * (identifier, shortcut, query subject or folder), and the unique V5 name is what the node reports
 * as its name and matches on. A node named INPUT acts as a registry: addInputChild builds a child
 * for the query subject behind an identifier, and addUniqueChild merges children with equal names,
 * adding each identifier's metadata to the surviving child's query item list. Identifiers found
 * outside any data item are flagged as filter-only, and the enclosing detail filter is recorded on
 * the child.
 */
package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItemFolder;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.dynamic.DMQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.OData.ODataUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqemoser.MoserQuerySubjectWrapper;

import java.util.ArrayList;
import java.util.List;

public class RQPTNode extends RQPNode {
  public static final String PROP_STRING_V5BMI="V5BMI";
  public static final String PROP_STRING_INPUT="INPUT";
  public static final String PROP_STRING_STREAMS="STREAMS";
  public static final String PROP_STRING_BRIDGES="BRIDGES";
  public static final String PROP_STRING_FS_PREFIX="FS";
  public static final String PROP_STRING_BRIDGE_PREFIX="BRIDGE";
  public static final String PROP_STRING_DS_PREFIX="DS";
  public static final String PROP_STRING_V5_NAME="V5_NAME";
  public static final String PROP_STRING_IS_FOR_DETERMINANT_QUERYSUBJECT="ISFORDETQS";
  public static final String PROP_STRING_QUERYITEMS="QUERYITEMS";
  public static final String PROP_STRING_FILTER_NOTPROJECTED_AGGNONE="FILTER_NOTPROJECTED_AGGNONE";
  public static final String PROP_STRING_REFERRED_FROM_FILTER_ONLY="FILTER_ONLY";
  public static final String PROP_TARGET_NAME="TargetQS";
  public static final String PROP_STRING_IS_BRIDGE_DATA_STREAM="IS_BRIDGE_DATA_STREAM";
  public static final String PROP_STRING_FACTLESS_FACT="FACTLESS_FACT";
  //Indicates whether a filter node can be dropped or not
   public static final String PROP_FILTER_CAN_BE_DROPPED="filterCanBeDropped";
   private static final String WRAPPED_QSNAME="wrappedQSName";
  /**
   * Both flags are stored as explicit false at construction, so a node never set by addUniqueChild
   * reads as projected and not factless.
   */
  RQPTNode() {
    setPropertyValue(PROP_STRING_REFERRED_FROM_FILTER_ONLY, Boolean.valueOf(false));
    setPropertyValue(PROP_STRING_FACTLESS_FACT, Boolean.valueOf(false));
  }
  public int getType() {
    return RQPNodeTypeEnum.RQPTNODE;
  }
  public void setV5BoundModelIdentifier(V5BoundModelIdentifier v5BMI) {
    setPropertyValue(PROP_STRING_V5BMI, v5BMI);
  }
  public V5BoundModelIdentifier getV5BoundModelIdentifier() {
    return (V5BoundModelIdentifier)getPropertyValue(PROP_STRING_V5BMI);
  }
  /**
   * The name is chosen by runtime type, and the branches are checked in order, so an object
   * implementing several of these interfaces takes the first match; an object matching none leaves
   * both names unchanged.
   */
  public void setName(Object object) {
    if (object instanceof V5BoundModelIdentifier) {
      V5BoundModelIdentifier v5BMI=(V5BoundModelIdentifier)object;
      IMetadata metadata=v5BMI.getMetadata();
      String name = metadata.getName();
      String v5Name = metadata.getV5UniqueName();
      setPropertyValue("name", name);
      setV5Name(v5Name);
    } else if (object instanceof IShortcut) {
      IShortcut sc = (IShortcut)object;
      setPropertyValue("name", sc.getName());
      setV5Name(sc.getV5UniqueName());
    } else if (object instanceof IQuerySubject) {
      IQuerySubject qs = (IQuerySubject)object;
      if(qs instanceof DMQuerySubject){
        setPropertyValue("name", qs.getName());
        setV5Name(qs.getV5UniqueName());
      }
      //If a QuerySubject is accessed via a Shortcut then the name set
      //for the node is the shortcut's name and not the QuerySubject's name
      if(qs instanceof IAccessedViaShortcut && ((IAccessedViaShortcut)qs).isAccessedViaShortcut()){
        IAccessedViaShortcut asc= (IAccessedViaShortcut)qs;
        IShortcut sc=asc.getShortcut();
        setPropertyValue("name", sc.getName());
        setV5Name(sc.getV5UniqueName());
      }else{
        setPropertyValue("name", qs.getName());
        setV5Name(qs.getV5UniqueName());
      }
      // The node is named after the wrapper, so the wrapped subject's unique name is kept
      // separately for code that needs the underlying subject.
      if(object instanceof MoserQuerySubjectWrapper){
        MoserQuerySubjectWrapper wrapper=(MoserQuerySubjectWrapper)object;
        setWrappedQSName(wrapper.getWrapped().getV5UniqueName());
      }
    } else if (object instanceof IQueryItemFolder) {
      IQueryItemFolder qf = (IQueryItemFolder)object;
      setPropertyValue("name", qf.getName());
      setV5Name(qf.getV5UniqueName());
    }
  }
  public void setWrappedQSName(String name) {
    setPropertyValue(WRAPPED_QSNAME, name);
  }
  public String getWrappedQSName() {
    return (String)getPropertyValue(WRAPPED_QSNAME);
  }
  /**
   * A plain string serves as both the display name and the V5 unique name, for nodes such as INPUT
   * that have no metadata behind them.
   */
  public void setName(String nameProperty) {
    setPropertyValue("name", nameProperty);
    setV5Name(nameProperty);
  }
  private void setV5Name(String name){
    setPropertyValue(PROP_STRING_V5_NAME,name);
  }
  public String getV5Name(){
    return (String)getPropertyValue(PROP_STRING_V5_NAME);
  }
  /**
   * Returns the V5 unique name rather than the "name" property, so every name comparison in this
   * class works on unique names.
   */
  public String getName() {
    return getV5Name();
  }
  /**
   * adds newTNode to this as a child
   * checks for nodes with the names as a preexisitng child and nullifies the addition if one exists
   * @param newTNode
   * @return a reference to the newly added child if none exists or the reference of the found child
   */
  public RQPTNode addUniqueChild(RQPTNode newTNode) {
    IXQEQueryNode[] children = getChildren();
    for (IXQEQueryNode child : children) {
      RQPTNode childTNode = (RQPTNode)child;
      // Children match on unique name; on a match the new node is dropped and only its metadata is
      // merged, so two identifiers on columns of the same query subject give one child whose list
      // holds both columns.
      if (childTNode.getName().compareTo(newTNode.getName()) == 0) {
        List<IMetadata> existingQueryItems = childTNode.getQueryItems();
        // The new node must already carry its bound identifier; its metadata is added only if
        // absent, so repeated references to one column are listed once.
        if((existingQueryItems != null) &&(!existingQueryItems.contains(newTNode.getV5BoundModelIdentifier().getMetadata()))){
          existingQueryItems.add(newTNode.getV5BoundModelIdentifier().getMetadata());
        }
        return childTNode;
      }
    }
    //set the 'filter only' property of the filtered columns
    //(those not under a data item)
    IXQEQueryNode dataItem = newTNode.getV5BoundModelIdentifier().getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
    // With no enclosing data item the identifier is not projected, for example it appears only in
    // a filter, so the node is marked as filter-only.
    if(dataItem  == null){
      // An unprojected identifier inside an aggregate function keeps the
      // not-projected-no-aggregate flag unset.
      if(!RQPUtilities.isIdentifierInAggregateFunction(newTNode.getV5BoundModelIdentifier())){
        newTNode.setPropertyFilterNotProjectedAggNone(Boolean.TRUE);
      }
      //Set the property accordingly
      newTNode.setReferredFromFilterOnly(true);
      IXQEQueryNode filterNode=newTNode.getV5BoundModelIdentifier().getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);
      if(filterNode!= null){
        // The value stored is the enclosing detail filter node itself, not a boolean, so readers
        // can reach that filter later.
        newTNode.setPropertyValue(PROP_FILTER_CAN_BE_DROPPED,filterNode);
      }
    }
    addChild(newTNode);
    // The identifier's metadata is added only when the new child already has a list; a child
    // without one is added with no item recorded.
    List<IMetadata> queryItems = newTNode.getQueryItems();
    if(queryItems != null){
      queryItems.add(newTNode.getV5BoundModelIdentifier().getMetadata());
    }
    return newTNode;
  }
  /**
   * Acts only on the node named INPUT and returns null otherwise; the result is either the newly
   * created child or an existing child with the same unique name.
   */
  public RQPTNode addInputChild(V5BoundModelIdentifier v5Identifier, PlanningEnvironment environment, boolean usingOdata) {
    if (getName().compareTo(PROP_STRING_INPUT) != 0) {
      return null;
    }
    RQPTNode tNode = (RQPTNode)environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
    IMetadata qs  = null;
    if(!usingOdata){
      qs = v5Identifier.getQuerySubject();
    } else {
      // With OData the owning query subject or multi-set folder is found from the identifier's
      // metadata instead of from the identifier itself.
      qs  = ODataUtilities.getOwnerQuerySubjectOrMultiSetFolder(v5Identifier.getMetadata());
    }
    if (qs != null) {
      tNode.setName(qs);
      // The list checked here is this node's own; a fresh empty list is given to the new child
      // only when this node has none.
      List<IMetadata> queryItems = getQueryItems();
      if(queryItems == null){
        queryItems = new ArrayList<IMetadata>();
        tNode.setQueryItems(queryItems);
      }
    }
    else {
      // With no owning subject the child is named after the identifier, so each such identifier
      // becomes its own child.
      tNode.setName(v5Identifier);
    }
    tNode.setV5BoundModelIdentifier(v5Identifier);
    return addUniqueChild(tNode);
  }
  /**
   * Linear scan over the children by unique name; returns null when this is not the INPUT node or
   * when no child matches.
   */
  public RQPTNode getInputChildOfName(String matchingName) {
    if (getName().compareTo(PROP_STRING_INPUT) != 0) {
      return null;
    }
    IXQEQueryNode[] inputChildren = getChildren();
    for (IXQEQueryNode inputChild : inputChildren) {
      RQPTNode inputTNode = (RQPTNode)inputChild;
      if (inputTNode.getV5Name().compareTo(matchingName) == 0) {
        return inputTNode;
      }
    }
    return null;
  }
  public void setQueryItems(List<IMetadata> queryItems){
    setPropertyValue(PROP_STRING_QUERYITEMS, queryItems);
  }
  public List<IMetadata> getQueryItems(){
   return(List<IMetadata>) getPropertyValue(PROP_STRING_QUERYITEMS);
  }
  public void setPropertyFilterNotProjectedAggNone(Boolean value) {
    setPropertyValue(PROP_STRING_FILTER_NOTPROJECTED_AGGNONE, value);
  }
  /**
   * An unset property reads as false.
   */
  public boolean getPropertyFilterNotProjectedAggNone() {
    Boolean answer = (Boolean)getPropertyValue(PROP_STRING_FILTER_NOTPROJECTED_AGGNONE);
    if (answer == null) {
      return false;
    }
    return answer.booleanValue();
  }
  /**
   * For each child of this node, the child with the same name is looked up under the fact
   * manager's input node, and true is returned as soon as one of those has exactly one child;
   * otherwise false.
   */
  public boolean hasProjectedOutrigger(RQPFactManager factManager, String factStreamName) {
    RQPTNode inputNode = factManager.getInputNode();
    IXQEQueryNode [] children=this.getChildren();
    for(IXQEQueryNode child: children) {
      RQPTNode streamLeaf = (RQPTNode)child;
      String leafName = streamLeaf.getName();
      RQPTNode inputChild = inputNode.getInputChildOfName(leafName);
      if(inputChild!= null ){
        IXQEQueryNode [] inputFolders = inputChild.getChildren();
        if(inputFolders.length ==1 ){
            return true;
        }
      }
    }
    return false;
  }
   /**
    * Set to true by addUniqueChild for identifiers outside every data item; the constructor starts
    * it at false.
    */
   public void setReferredFromFilterOnly(boolean flag) {
    setPropertyValue(PROP_STRING_REFERRED_FROM_FILTER_ONLY, Boolean.valueOf(flag));
  }
  public boolean getReferredFromFilterOnly() {
    return getBooleanPropertyValue(PROP_STRING_REFERRED_FROM_FILTER_ONLY);
  }
  public void setFactlessFact(boolean flag){
    setPropertyValue(PROP_STRING_FACTLESS_FACT, Boolean.valueOf(flag));
  }
  public boolean getFactlessFact(){
    return getBooleanPropertyValue(PROP_STRING_FACTLESS_FACT);
  }
  public String getTarget(){
    return (String)getPropertyValue(PROP_TARGET_NAME);
  }
  public void setTarget(String name){
    setPropertyValue(PROP_TARGET_NAME, name);
  }
}
