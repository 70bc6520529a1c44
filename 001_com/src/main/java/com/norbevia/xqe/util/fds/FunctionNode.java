/*
 * Wraps either a function pool entry or a bare group, and presents it as one node of the function
 * tree. Most getters pass through to the pool node when there is one, using the owning
 * definition's effective locale for localized text, and otherwise fall back to the group id and
 * name or to empty values. Children are built lazily on the first getChildren call. Each pool
 * child must pass the definition's filters and is turned into a FunctionNode by the definition.
 * QoS levels come from a definition override or from the pool node's rules checked against the
 * definition's datasource filters. Parameter methods compare argument types with the pool
 * parameter declarations.
 */
package com.norbevia.xqe.util.fds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FunctionNode implements IFunctionNode {
   
    /**
     * Builds a node backed by a pool entry; groupId and groupName are set to "" so that fallbacks
     * never return null, and if pNode is null, getType reports GROUP because groupName is
     * non-null.
     */
    public FunctionNode( 
        FunctionDefinition owner,
        FunctionPoolNode pNode
        ) {
        poolNode = pNode;
        functionDefinition = owner;
        poolDataIsLoaded = false;
        groupId =  "";
        this.groupName = "";
    }

    /**
     * Builds a group-only node with no pool entry, so every getter takes its fallback branch;
     * getType returns GROUP unless groupName is null, in which case it returns UNKNOWN.
     */
    public FunctionNode( 
            FunctionDefinition owner,
            String id,
            String groupName) 
     {
        functionDefinition = owner;
        groupId = id;
        this.groupName = groupName;
        poolDataIsLoaded = false;
     }

     // true when this node is a function group
     public boolean isGroup() {
         return getType() == FDSFunctionTypeEnum.GROUP;
     }

     // return function node's children
     public ArrayList<IFunctionNode> getChildren() {

         // Loading runs at most once per node because the flag is set before the child list is
         // read; if getChildList returns null, this call returns null and later calls return a
         // copy of whatever children already holds.
         if( poolDataIsLoaded == false && poolNode != null) {
             poolDataIsLoaded = true;

             ArrayList<FunctionPoolNode> nodeList = poolNode.getChildList();
             if( null == nodeList) {
                 return null;
             }

             // Children added before the first load through addAppGroup or addAppFunction are set
             // aside here and re-appended at the end, so they follow all pool children.
             ArrayList<IFunctionNode> temporaryChildren = new ArrayList<IFunctionNode>();
             temporaryChildren.addAll(children);
             children.clear();
             
             String theName; 
             FunctionNode fNode;
             FDSFunctionTypeEnum nodeType;

             MultiTreeMap<String, FunctionNode> orderedChildrenMultiMap = new MultiTreeMap<String, FunctionNode>();
             ArrayList<FunctionNode> advancedGroup = new ArrayList<FunctionNode>();
             
             Iterator<FunctionPoolNode> iter = nodeList.iterator();
             while( iter.hasNext() ) {
                 FunctionPoolNode fpNode = iter.next();
                 
                 // A pool child is dropped if any one of the six definition filters rejects it.
                 if( ! functionDefinition.passesHiddenFilter( fpNode ) ||
                     ! functionDefinition.passesDimensionalFilter( fpNode ) ||
                     ! functionDefinition.passesTypeFilter( fpNode ) ||
                     ! functionDefinition.passesContextFilter( fpNode ) ||
                     ! functionDefinition.passesVendorFunctionSetFilter( fpNode ) || 
                     ! functionDefinition.passesQueryModeFilter( fpNode )) {
                   continue;
                 }
                 
                 fNode = functionDefinition.getNodeForPoolNode( fpNode );
                 nodeType = fNode.getType();
                 
                 // Groups, unknown entries and operations keep their pool order and are placed
                 // before the named functions collected below.
                 if (nodeType == FDSFunctionTypeEnum.GROUP || nodeType == FDSFunctionTypeEnum.UNKNOWN || nodeType == FDSFunctionTypeEnum.OPERATION)
                 {
                  String functGroupId = fNode.getId();
                  // function groups whose id starts with "advanced" go to the bottom
                  if( (0) == functGroupId.indexOf("advanced")){
                    advancedGroup.add(fNode);
                  }else{
                    children.add(fNode);
                  }
                  continue;
                 }
                 
                 theName = fNode.getName();
                 // Remaining function nodes are collected under their localized name and added,
                 // after the groups, through getAllValues.
                 orderedChildrenMultiMap.putValue(theName, fNode);
             }
             
             if (orderedChildrenMultiMap.size() > 0 ){
              Collection<FunctionNode> funcNodes = orderedChildrenMultiMap.getAllValues();
              children.addAll(funcNodes);
             }

             // Groups whose id starts with "advanced" go after every function and before the
             // set-aside app children.
             for (int i=0; i < advancedGroup.size(); i++){
               children.add(advancedGroup.get(i));
             }
             children.addAll( temporaryChildren );
         }

         // A new list is returned on every call, so callers can change its contents without
         // touching this node's children; the node objects inside are the same references.
         ArrayList<IFunctionNode> updatedChildrenList = new ArrayList<IFunctionNode>();
         updatedChildrenList.addAll( children );

         return (updatedChildrenList);
     }

     public String getCanonical() {
         if( poolNode != null ) {
             return poolNode.getCanonical();
         }
         return "";
     }

     public String getCanonicalExpression() {
         if( poolNode != null ) {
             return poolNode.getCanonicalExpression();
         }
         return "";
     }

     /**
      * The same list instance is handed to every group node's getContexts caller, so callers must
      * not modify it.
      */
     static ArrayList<String> emptyList = new ArrayList<String>();  // a static member, so only make one
     static ArrayList<String> getEmptyStringVector() {
         return emptyList;
     }

     ArrayList<String> getContexts() {
         if( poolNode != null ) {
             return poolNode.getContexts();
         }
         return getEmptyStringVector();
     }

     /**
      * Resolves the pool entry's DLL by name through the definition; returns null for group nodes
      * and for pool entries without a DLL.
      */
     public IFunctionDLL getDLL() {
         if( poolNode == null ) {
             return null;
         }

         FunctionPoolDLL pdll = poolNode.getDLL();
         if ( pdll == null ) {
             return null;
         }

         return functionDefinition.getDLL( pdll.getDLLName() );
     }

     public String getId() {
         if( poolNode != null ) {            
             return poolNode.getId();
         }
         return groupId;
     }

     public String getName() {
         if( poolNode != null ) {
             return poolNode.getName(functionDefinition.getEffectiveLocale());
         }
         return groupName;
     }

     /**
      * Gives one type string per pool parameter in declaration order, and an empty list for group
      * nodes.
      */
     public List<String> getParameterTypes() {
       
         List<String> types = new ArrayList<String>();
     
         if( poolNode != null ) {
            
             ArrayList<FunctionPoolParameter> parms = poolNode.getParameters();        
            
             for( int i = 0; i < parms.size(); ++i) {        
                 types.add(parms.get(i).getTypeString());    
             }
         }
         return types;    
     }    

     /**
      * Wraps each pool parameter in a new FunctionParameter on every call, so repeated calls
      * return different objects.
      */
     public ArrayList<IFunctionParameter> getParameters() {

         ArrayList<IFunctionParameter> paramList = new ArrayList<IFunctionParameter>();

         if( poolNode != null ) {

             ArrayList<FunctionPoolParameter> parms = poolNode.getParameters();        

             for( int i = 0; i < parms.size(); ++i) {
                 FunctionParameter np = new FunctionParameter( this, parms.get(i));
                 paramList.add((IFunctionParameter)np);
             }
         }
         return paramList;
     }

     /**
      * For group nodes, the empty property name returns the group name and any other property
      * returns "".
      */
     public String getProperty(String prop) {

         if( poolNode != null ) {
             return poolNode.getProperty(functionDefinition.getEffectiveLocale(), prop);
         }
         if( prop.length() == 0 ) {
             return groupName;
         }
         return "";
     }
    
     /**
      * Group nodes return null, so callers must handle a missing return type.
      */
     public FDSDataTypeEnum getReturnType() {

         if( poolNode != null ) {
             return poolNode.getReturnType();
         }
         return null;
     }

    public String getFormatType() {
        if( poolNode != null ) {
            return poolNode.getFormatType();
        }
        return "";        
    }

     public String getUsage() {
         if( poolNode != null ) {            
             return poolNode.getUsage();
         }
         return ""; 
     }

     /**
      * A non-empty QoS reason override for this id is appended after the localized tip on a new
      * line: tip "Adds values" with override "Not supported here" gives "Adds values\nNot
      * supported here". The override must not be null, because its length is read.
      */
     public String getTip() {
         if( poolNode != null ) {
             String override = functionDefinition.getQoSReasonOverride( getId() );
             if ( override.length() > 0 ) {
                 String tipAndReason = poolNode.getTip(functionDefinition.getEffectiveLocale());
                 String updatedTipAndReason = tipAndReason + "\n" + override;
                 return updatedTipAndReason;
             }
             return poolNode.getTip(functionDefinition.getEffectiveLocale());
         }
         return "";
     }
    
     public FDSFunctionTypeEnum getType() {
            
         if( poolNode == null ) {
             // group only 
             if( groupName != null ) {
                 return FDSFunctionTypeEnum.GROUP;
             }
             return FDSFunctionTypeEnum.UNKNOWN;
         }
         return poolNode.getType();
     }

     public String getSyntax() {

         if( poolNode != null ) {
             return poolNode.getSyntax(functionDefinition.getEffectiveLocale());
         }
         return "";
     }

     /**
      * An explicit QoS level stored in the definition for this id wins; the rule evaluation below
      * runs only when that lookup returns null.
      */
     public FDSQoSLevelEnum getQoSLevel() {

        FDSQoSLevelEnum qosLevel;

        qosLevel = functionDefinition.getQoSLevel( getId() );
        if( qosLevel == null ) {

            qosLevel = FDSQoSLevelEnum.UNSPECIFIED;

            // Group headings have no rules and always report OK.
            if ( poolNode == null ) {     // used for the group headings (by type functions etc.)
                return FDSQoSLevelEnum.OK;
            }

            // OK is the baseline unless an eRDefault rule replaces it; the datasource rules build
            // a separate consolidated level in computedQosLevel.
            qosLevel = FDSQoSLevelEnum.OK;
            FDSQoSLevelEnum computedQosLevel = FDSQoSLevelEnum.UNSPECIFIED;
            boolean computed = false;
            int matchCount = 0;
            int filtersSize = 0;

            FunctionPoolNode.QosRule rule;

            // Rules are evaluated in list order; a null entry ends the evaluation at once and
            // returns the baseline, dropping anything computed so far.
            for (int i = 0; i < poolNode.gosRules.size(); i++) {
                rule = poolNode.gosRules.get(i);
                if( rule == null )
                {
                    return qosLevel;
                }

                switch( rule.getQosRuleType() ) {
                case eRDefault:
                    qosLevel = rule.getQosRuleValue();
                    break;

                // With no interface ID filters set, every rule of this kind contributes its value;
                // otherwise a rule contributes only if its key equals one of the filter entries,
                // and each such rule adds one to matchCount.
                case eRDatasourceInterfaceID:
                    filtersSize = functionDefinition.modelDatasourceInterfaceIDFilters.size();
                    if (0 == filtersSize) {
                        computedQosLevel =
                        IFunctionDefinition.Util.consolidateQosLevels( computedQosLevel, rule.getQosRuleValue() );
                        computed = true;
                    } else {
                        Iterator<String> iter = functionDefinition.modelDatasourceInterfaceIDFilters.iterator();
                        String key;
                        while(iter.hasNext()) {
                            key = iter.next();
                            if( key.equals(rule.getQosRuleKey()) ) {
                                computedQosLevel =
                                IFunctionDefinition.Util.consolidateQosLevels( computedQosLevel, rule.getQosRuleValue() );
                                matchCount++;
                                computed = true;
                                break;
                            }
                        }
                    }
                    break;

                // Works like the interface ID case, but checks the rule key against the query type
                // filters.
                case eRDatasourceQueryType:
                    filtersSize = functionDefinition.modelDatasourceQueryTypeFilters.size();
                    if (0 == filtersSize) {
                        computedQosLevel =
                        IFunctionDefinition.Util.consolidateQosLevels( computedQosLevel, rule.getQosRuleValue() );
                        computed = true;
                    } else {
                        Iterator<String> iter = functionDefinition.modelDatasourceQueryTypeFilters.iterator();
                        String key;
                        while(iter.hasNext()) {
                            key = iter.next();
                            if( key.equals(rule.getQosRuleKey()) ) {
                                computedQosLevel =
                                IFunctionDefinition.Util.consolidateQosLevels( computedQosLevel, rule.getQosRuleValue() );
                                matchCount++;
                                computed = true;
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            // filtersSize holds the filter count of the last datasource rule processed, while
            // matchCount totals matches of both kinds. Example: two interface ID filters and one
            // matching rule give 2 > 1, so the baseline is folded into the result.
            if ( filtersSize > matchCount ) {
                // If a filter is set but not every rule matched it, consolidate with the default qos level
                computedQosLevel = IFunctionDefinition.Util.consolidateQosLevels( computedQosLevel, qosLevel );
                computed = true;
            }
            // The consolidated level is returned only when some datasource rule contributed or the
            // baseline was folded in; otherwise the baseline stands.
            if ( computed ) {
                return computedQosLevel;
            }
            return qosLevel;
        }
        return qosLevel;
     }

     /**
      * Returns false unless Util accepts the id as a relational interface id; for pool-backed
      * nodes the answer then comes from the pool entry.
      */
     public boolean mayBeSupportedByAnotherModelDatasourceInterfaceID( String interfaceID ) {
         if( IFunctionDefinition.Util.isInterfaceIDSupported(
                 IFunctionDefinition.InterfaceIDType.eRelationalInterfaceIDs, interfaceID ) == false ) {
             return false;
         }
         if( poolNode != null ) {            
             return poolNode.mayBeSupportedByAnotherModelDatasourceInterfaceID();
         }
         return false;
     }

     public boolean isMemberRelativeFunction() {
         if( poolNode != null ) {            
             return poolNode.isMemberRelativeFunction();
         }
         return false;
     }
    
     /**
      * The nearest non-empty interface ID list decides the result, first the function's own list
      * and then each ancestor's. If every list is empty, the pool-wide set decides. Example: input
      * "abc" is upper-cased to "ABC"; if the function's list is empty and its parent's list is
      * ["DEF"], the result is false. Group nodes always return false.
      */
     public boolean isSupportedByModelDatasourceInterfaceID(String inputInterfaceID) {
       
         if( poolNode == null ) {
             return false;
         }

         String interfaceID = inputInterfaceID;
         String upperCaseInterfaceID = interfaceID.toUpperCase();
        
         ArrayList<String> interfaceIDs = poolNode.getModelDatasourceInterfaceIDs();
       
         // check if the function node has an explicit specification of support (or none)
         if (interfaceIDs.contains(upperCaseInterfaceID)) {
             return true;
         }
        
         // A non-empty list that does not name the id rules it out, without checking any parent.
         if (interfaceIDs.size() != 0 ) {
             return false;
         }
      
         // check if any parent group has a specification
         FunctionPoolNode currentNode = poolNode.getParent();
         for (; currentNode != null; currentNode = currentNode.getParent()) {
             ArrayList<String> grpInterfaceIDs = currentNode.getModelDatasourceInterfaceIDs();
             if (grpInterfaceIDs.contains(upperCaseInterfaceID)) {
                 return true;
             }
            
             if (grpInterfaceIDs.size() != 0 ) {
                 return false;
             }
         }

         //get the list for all interface ids in the pool
         Set<String> allInterfaceIDs = poolNode.thePool.getModelDataSourceInterfaceIDs();
        
         if (allInterfaceIDs.contains(upperCaseInterfaceID)) {
             // the interface ID is contained in the pool
             // and neither the function nor a group restricts it
             return true;
         }
        
         // if none of these contained the interface ID
         // then it is not supported
         return false;
     }
    
     // App functions, in the function definition
     public IFunctionNode addAppGroup(String id, String name) {

         // Returns the node the definition already holds for this id instead of creating a
         // duplicate. Otherwise it registers a new group node and appends it to children, where
         // getChildren's first load moves it after the pool children.
         IFunctionNode fnode = functionDefinition.findById(id);
         if( fnode != null ) {
             return fnode;
         }

         fnode = new FunctionNode( functionDefinition, id, name);
         functionDefinition.addAppGroup(id, fnode);
         children.add(fnode);
         return fnode;
     }
    
     // this does not check for duplicates
     public IFunctionNode addAppFunction(String id, String name, IFunctionNode node) {

         functionDefinition.addAppFunction(id, name, node);
         children.add(node);
         return null;
     }
    
     /**
      * poolDataIsLoaded is left unchanged, so children come from the new pool node only if
      * getChildren has not loaded them yet.
      */
     void setPoolNode( FunctionPoolNode node) {
         poolNode = node;
     }
   
     /**
      * Holds the pool children once loaded, plus app groups and functions added directly.
      */
     private ArrayList<IFunctionNode> children = new ArrayList<IFunctionNode>();
    
     private FunctionPoolNode poolNode;            // instance data
     private FunctionDefinition functionDefinition;

     private String groupId;
     private String groupName;
     /**
      * Set by the first getChildren call on a pool-backed node and never cleared.
      */
     private boolean poolDataIsLoaded;
    
    
     /**
      * Returns the function's name.
      */
     @Override
     public String toString() {
         return this.getName();
     }

     // Will return mismatches if not all matched
     @Override
     public List<IFunctionDefinition.ParameterMismatch> matchParameters(List<FDSDataTypeEnum> theParameterTypes)
     {
         // Stays null when every argument matches; a list is created only at the first mismatch.
         List<IFunctionDefinition.ParameterMismatch> mismatches = null;

         int parameterIdx = 0;

         // An empty argument list returns null, the same result as a full match.
         if (theParameterTypes.size() == 0) return null;

         // Declared parameters are walked in order, each one consuming arguments from the current
         // position; parameters whose only type is KEYWORD are skipped and consume nothing.
         for (IFunctionParameter functionParameter: getParameters())
         {
             List<FDSDataTypeEnum> types = functionParameter.getTypes();

             // We don't want to match keyword arguments
             if (types.size() == 1 && types.get(0) == FDSDataTypeEnum.KEYWORD) continue;

             int maxOccurs = functionParameter.getMaxOccurs();

             // A maxOccurs of -1 means no limit. With parameters A (maxOccurs 1) and B (maxOccurs
             // -1) and four arguments, argument 0 is checked against A and arguments 1 to 3
             // against B.
             for (int occursIdx = 0; parameterIdx < theParameterTypes.size() && (occursIdx < maxOccurs || maxOccurs == -1); parameterIdx++, occursIdx++)
             {
                 FDSDataTypeEnum typeToMatch = theParameterTypes.get(parameterIdx);
               
                 boolean matchFound = false;

                 //check if it is an OLAP parameter to check
                 //if all parameters need to be OLAP.
                 //just in case we mix OLAP and non OLAP types
                 //in the same parameter.
                 //We will add the parameter that is in error
                 //to the mismatch.
                 boolean isOLAPParameter = true;
                 
                 for (FDSDataTypeEnum expectedType: types)
                 {
                     if (expectedType.isEquivalent(typeToMatch))
                     {
                         matchFound = true;
                         break;
                     }
                     
                     isOLAPParameter = isOLAPParameter && expectedType.isOLAP();
                 }

                 if (!matchFound)
                 {
                     if (mismatches == null) mismatches = new ArrayList<IFunctionDefinition.ParameterMismatch>();
                        // Records the argument index, the parameter it was checked against, and
                        // whether that parameter's types are all OLAP.
                        mismatches.add(new IFunctionDefinition.ParameterMismatch(parameterIdx, functionParameter, isOLAPParameter));
                   }
               }
             // The walk stops once every argument is used; arguments left over after the last
             // parameter produce no mismatch.
             if (parameterIdx >= theParameterTypes.size())
             {
                 break;
             }
         }
         return mismatches;
        
     }

     /**
      * Reads this node's pool parameters directly, so it needs a pool-backed node. Positions must
      * agree on minOccurs and maxOccurs and have type lists of the same size, with each of this
      * node's types in the target's list, in any order; for example, [INT, STRING] matches
      * [STRING, INT].
      */
     @Override
     public boolean hasSameParameters(IFunctionNode theTargetFunction)
     {
         ArrayList<FunctionPoolParameter> thisParams = poolNode.getParameters();
         ArrayList<IFunctionParameter> targetParams = theTargetFunction.getParameters();
         
         if (thisParams.size() != targetParams.size()) return false;
         
         for (int i = 0; i < thisParams.size(); i++)
         {
             FunctionPoolParameter thisParam = thisParams.get(i);
             IFunctionParameter    targetParam = targetParams.get(i);
             
             if (thisParam.getMinOccurs() != targetParam.getMinOccurs() || thisParam.getMaxOccurs() != targetParam.getMaxOccurs()) return false;
             
             List<FDSDataTypeEnum> thisTypes = thisParam.getTypes();
             List<FDSDataTypeEnum> targetTypes = targetParam.getTypes();
             
             if (thisTypes.size() != targetTypes.size()) return false;
             
             for (FDSDataTypeEnum thisType : thisTypes)
             {
                 if (!targetTypes.contains(thisType)) return false;
             }
         }
         
         return true;
     }
}
