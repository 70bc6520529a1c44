/*
 * Runs a metadata browse request against a model gateway and writes the result as a DOM response
 * through a response builder. executeQuery reads the requested properties, depth and start point
 * from the query parser, resolves the start to a node handle, follows shortcuts, emits parent,
 * ancestor and sibling elements, and then recurses through browseCollectionsTree, browseModel and
 * queryObject over the requested collection tree, with each object becoming an element in
 * processProperties. When the parser reports several start paths, each path is run into its own
 * response root and buildResponseFromMultipleResponses stitches the results together by their
 * _path attributes. After browsing, data sources, parameter maps, package properties and global
 * settings are appended. The ID manager's current ref and path ID is shared state: queryObject and
 * the ancestor pass save and restore it around each object, and processVirtualProperty reads it to
 * write _ref and _path.
 */
package com.norbevia.xqe.ma4j.framework;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.utilities.MFWContentHelper;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.ma4j.utilities.MADOMResponseBuilder;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.ma.MAObjectNotExistException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IParameterMaps;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.ParameterAccessCoordinator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class MAQueryExecutor extends MAObjectBrowser
{

    /**
     * Builds its own constraint processor over the gateway. The parser's working locales seed both
     * the base browser and the ID manager, so names and IDs use the same locales.
     */
    public MAQueryExecutor(MFWGateway pGW, MAQueryParser queryParser,
			ParameterAccessCoordinator parameterAccessCoordinator)
    {
        super(pGW, queryParser.getWorkingLocales());
        mPGW = pGW;
        mQueryParser = queryParser;
		mPAC = parameterAccessCoordinator;
        mMAShortcutProcessor = new MAShortcutProcessor(pGW);
        mIdManager = new MAIDManager(pGW, queryParser.getWorkingLocales());
        mIdDOMResponseBuilder = new MADOMResponseBuilder();
        mConstraintProcessor = new MAConstraintProcessor(mPGW);
    }

    /**
     * Same as the three-argument constructor, but takes a caller-supplied constraint processor; a
     * null one falls back to a new processor over the gateway.
     */
    public MAQueryExecutor(MFWGateway pGW, MAQueryParser queryParser,
            MAConstraintProcessor constraintProcessor,
			ParameterAccessCoordinator parameterAccessCoordinator)
    {
        super(pGW, queryParser.getWorkingLocales());
        mPGW = pGW;
        mQueryParser = queryParser;
		mPAC = parameterAccessCoordinator;
        mMAShortcutProcessor = new MAShortcutProcessor(pGW);
        mIdManager = new MAIDManager(pGW, queryParser.getWorkingLocales());
        mIdDOMResponseBuilder = new MADOMResponseBuilder();
        if(constraintProcessor == null)
        {
            mConstraintProcessor = new MAConstraintProcessor(mPGW);
        }
        else
        {
            mConstraintProcessor = constraintProcessor;
        }
    }

    /**
     * Without multiple start paths, the detailed overload runs once against the builder's first
     * root. With several, each path runs into a freshly built DOM, the successful ones are merged
     * into the first root, and that root is set back on the builder. Returns false when no parser
     * is set or when no per-path run succeeded.
     */
    public boolean executeQuery()
    {
        // keep this check!!.
        if (mQueryParser == null)
        {
            return false;
        }

		// The transformer has to be on the builder before any element or attribute is written, so
		// it is set before the first DOM is built.
		setupAttributeTransformer(mIdDOMResponseBuilder);
		
        ArrayList<String> properties = mQueryParser.getProperties();
        int depth = mQueryParser.getDepth();
        Set<String> startPathCollection = new HashSet<String>();
        
        // The empty set created just above is replaced by the parser's own collection; the size
        // test below decides between the single-start and multi-start paths.
        startPathCollection = mQueryParser.getStartAtPathCollection();
        String startAtPath = null;
        String startAtRef = null;
        // This root is captured before the multi-path loop because each later buildResponseDOM
        // call points the builder at a new root; setResponseRoot puts this one back at the end.
        mIdDOMResponseBuilder.buildResponseDOM();
        mIdDOMResponseBuilder.buildResponseHeader();
        Element responseRoot = mIdDOMResponseBuilder.getResponseRoot();
        
        
        if(startPathCollection.size() == 0)
        {
            startAtPath = mQueryParser.getStartAtPath();
            startAtRef = mQueryParser.getStartAtRef();
            return executeQuery(properties, depth, startAtPath, startAtRef, responseRoot);
        }
       
        // else processing for multiple starting paths case.
        
        LinkedList<Element> responseColl = new LinkedList<Element>();
        
        Iterator<String> colIt = startPathCollection.iterator();
        
		// startAtRef stays null for every iteration, so each collected path is resolved as a full
		// path by the detailed overload.
		while(colIt.hasNext()) 
        {
        	
            startAtPath = colIt.next();
            // Rebuilding the DOM here gives every start path its own tree, so their results do not
            // mix before the merge.
            mIdDOMResponseBuilder.buildResponseDOM();
            mIdDOMResponseBuilder.buildResponseHeader();
            Element tempResponse = mIdDOMResponseBuilder.getResponseRoot();
            
            boolean queryExecuted = executeQuery(properties, depth, startAtPath, startAtRef,
               tempResponse);
            
            // A start that returns false, such as an unresolved ref, is left out of the merge; a
            // start path that cannot be resolved throws from the overload instead.
            if(queryExecuted)
            {
                responseColl.add(tempResponse);
            }
        }
        // now iterate over collection and combine the results.
        
        boolean responseBuilt = buildResponseFromMultipleResponses(responseColl,responseRoot);

        if(responseBuilt)
        {
            // use the combined root as the response.
            mIdDOMResponseBuilder.setResponseRoot(responseRoot);
            return true;
        }
        else
        {
            return false;
        }
    }

	/**
	 * Copies the request's response attribute transformer onto the builder. When no execution
	 * environment is bound to the current thread, the builder is left unchanged.
	 */
	private static void setupAttributeTransformer(MADOMResponseBuilder responseBuilder) {
		
		ExecutionEnvironment execEnv = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
		
		if (null != execEnv) {
			
			RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
			
			responseBuilder.setAttributeTransformer(reqEnv.getMAResponseAttributeTransformer());
		}
	}
    
    /**
     * The first response supplies the tree root (its first child) and the package node (its last
     * child). Every response is walked to map _path values to elements. A clone of the root is
     * then added to the output, and a stack walk attaches, under each placed element, clones of
     * the mapped elements whose paths are its direct children. The package clone is added last.
     * Returns false only for an empty collection.
     */
    private boolean buildResponseFromMultipleResponses( LinkedList<Element> responseColl,
            Element responseRoot) 
    {
        if(responseColl.size() == 0)
        {
            return false;
        }

        Map<String, Node> responseStartPathNodeMap = new HashMap<String, Node>();

        Element firstResponse = responseColl.getFirst();
        
        Node root = null;
        Node packageNode = null;
        
        if(firstResponse != null)
        {
            // A first response with a single child yields the same element as both root and
            // package node.
            List<Element> children =  firstResponse.elements();
            root = children.get(0);
            packageNode = children.get(children.size() -1 );
        }
        
        Iterator<Element> it = responseColl.iterator();

        // walk over each collection and build a map for all the respective entries, while walking the nodes.
        // They may be of different depths, so we walk over a new tree everytime.
        while (it.hasNext()) 
        {
           Element response = it.next();
           // Entries from later responses overwrite earlier ones with the same _path, since the
           // map is a plain HashMap.
           responseTreeWalker(response, responseStartPathNodeMap);
        }
        
        // now we have all the nodes mapped. Parse them and based on the path, hook the nodes up, so they appear as one response.
        // Start with adding a clone of the root node.
        
        Element responseChild = responseRoot;
        Node importedNode = null;
        if(root != null)
        {
            // The root clone goes under the last existing child of responseRoot, or under
            // responseRoot itself when it has no children yet.
            List<Element> children =  responseRoot.elements();
            if(children.size() == 0)
            {
                responseChild = responseRoot;
            }
            else
            {
                responseChild = children.get(children.size() -1 );
            }
            
            importedNode = (Node) root.clone();
            responseChild.add(importedNode);
        }
        
        // now using a stack get all the children for the root node, and create a branch so that the stack is emptied.
        // This stack will have pairs of targetDestinationPair objects, the target 
        // ranging over the final response output, the destinationNode, ranging over the nodes in our map.
           
        List<Element> children =  responseChild.elements();
        
        // The last child of responseChild is the root clone just added; it is paired with the
        // original root so that children are looked up by the original's _path.
        MAStackTargetDestinationPair stackTdPair = new MAStackTargetDestinationPair(children.get(children.size() -1 ),
                root);
        
        Stack<MAStackTargetDestinationPair> stack = new Stack<MAStackTargetDestinationPair>();
        
        stack.push(stackTdPair);
        
        // Depth-first walk: each popped pair asks the map for the direct children of its original
        // node's path, appends a clone of each to the output element, and pushes the clone with
        // its original. Children come from a HashSet, so their order in the output does not follow
        // their order in the source responses.
        while(stack.size() > 0)
        {
            MAStackTargetDestinationPair stackPair = stack.peek();
            stack.pop();
            Element targetNode = (Element) stackPair.targetNode;
            Element destNode = (Element) stackPair.destinationNode;
            
            // avoid null check. it is passed on only if it is available in the map.
            String destNodePath = destNode.attributeValue("_path");
            Set<String> childrenPathCol = getChildrenPathFromMap(destNodePath, responseStartPathNodeMap);
            
            Iterator<String> childrenPathColIt = childrenPathCol.iterator();

            while(childrenPathColIt.hasNext())
            {
                String childDestNodePath = childrenPathColIt.next();
                Node childDestNode = responseStartPathNodeMap.get(childDestNodePath);
                if(childDestNode != null)
                {

                    // The clone goes into the output while the original is pushed as the
                    // destination, so the next round reads the original's _path rather than
                    // anything altered in the copy.
                    Node childTargetNode = (Node) childDestNode.clone();
                    
                    targetNode.add(childTargetNode);                    
                
                    stack.push(new MAStackTargetDestinationPair(childTargetNode, childDestNode));
                }
            }
        }// end of while loop (stack empty condition check)

        // for package, get the last node from the root response.
        if(packageNode != null)
        {
            // responseRoot's children are read again because adding the root clone may have
            // changed them. When responseRoot started empty, the root clone is now its last child
            // and the package node is placed under it.
            List<Element> children1 =  responseRoot.elements();
            if(children1.size() == 0)
            {
                responseChild = responseRoot;
            }
            else
            {
                responseChild = children1.get(children1.size() -1 );
            }
            
            importedNode = (Node) packageNode.clone();
            responseChild.add(importedNode);
        }
        return true;
    }

    /**
     * A map key counts as a direct child when splitID gives it exactly one more part than the
     * parent and its text starts at the beginning with the parent's text. For example, with a
     * parent that splits into two parts, a key splitting into three parts and starting with the
     * parent string is returned, while one splitting into four parts is not. A parent that splits
     * into no parts returns an empty set, and keys mapped to null are skipped.
     */
    public Set<String> getChildrenPathFromMap(String parentStartPath, Map<String, Node> responseStartPathNodeMap)
    {
        Set<String>  childrenPathSet = new HashSet<String>();
        // A separate ID manager is used for splitting so that the shared manager's current ref and
        // path state is not disturbed.
        MAIDManager mIdManager2 = new MAIDManager(mPGW, mQueryParser.getWorkingLocales());
        ArrayList<String> namePartsFromParentStartPath = mIdManager2.splitID(parentStartPath);
        
        if(namePartsFromParentStartPath.size() > 0)
        {
            Iterator<Map.Entry<String, Node>> it = responseStartPathNodeMap.entrySet().iterator();
        
           while (it.hasNext())
           {
               // get next record
               Map.Entry<String, Node> pairs = it.next();
               String childPath = pairs.getKey();
               ArrayList<String> namePartsFromChildStartPath = mIdManager2.splitID(childPath);
               
               // if both are "" i.e. namePartsFromStart path.size() = namePartsFromChildStartPath.size() = 0
               // then continue..
               if(namePartsFromChildStartPath.size() > 0)
               {
                   // a direct child has exactly one more name part and starts with the parent path.
                   int childParts = namePartsFromChildStartPath.size();
                   int parentParts = namePartsFromParentStartPath.size();
               
                   if((childParts == parentParts + 1) && (childPath.indexOf(parentStartPath) == 0))
                   {
                       Node node = pairs.getValue();
                       if(node != null)
                       {
                           childrenPathSet.add(childPath);
                       }
                   }
               }
           }
        }
        return childrenPathSet;
    }
       
    /**
     * The node passed in is stored under its own _path, skipping empty paths, once for each
     * element child it has. Recursion then moves to the first element child of each child, so the
     * walk steps down two levels at a time and follows only that first grandchild under each
     * child.
     */
    public void responseTreeWalker(Node node, Map<String, Node> pathNodeMap)
    {
        String startPathProp = null;
        List<Element> children =  ((Element)node).elements();
        
        for(int i = 0; i < children.size(); i++)
        {
          Element child = children.get(i);
          if(child.getNodeType() == Node.ELEMENT_NODE)
          {
              //& target the startingPath node.. Need to check whether this is the firstone in a record.
              // for non-existance paths, assuming that it will just come back without any value.
              startPathProp = ((Element)node).attributeValue("_path");

              if(startPathProp.equals(""))
              {
                  // donot work on nodes where the startPath is not defined.
              }
              else
              {
                  pathNodeMap.put(startPathProp, node);
              }
              
              if(!child.elements().isEmpty())
              {
                  // if it has a child, reduce the complexity by fetching only the first one and using it to
                  //recurse.
                  Node firstNode = (Node) child.elements().get(0);
                  responseTreeWalker(firstNode, pathNodeMap);
              }
          }
       }
    }  
    
    /**
     * Pairs an element already placed in the merged output with the source element whose children
     * still have to be attached under it. The outer class reads the private fields directly, which
     * Java allows for nested classes.
     */
    public class MAStackTargetDestinationPair
    {
        public MAStackTargetDestinationPair(Node inTargetNode, Node inDestinationNode)
        {
            this.targetNode = inTargetNode;
            this.destinationNode = inDestinationNode;
        }
        private Node targetNode = null;
        private Node destinationNode = null;
    }
    
    /**
     * Runs one start point into the given response element. Function queries are handed to the
     * function processor and return false. Browse queries resolve the start, emit it and its
     * descendants, and return true once a starting handle was processed. After either kind,
     * package properties and globals are appended to the original response element.
     */
    public boolean executeQuery(ArrayList<String> properties, int depth, String startAtPath,
            String startAtRef, Element response)
    {
        boolean result = false;

        MFWNodeHandle startingHandle = null;

        // Clears the start state left over from a previous call so that setupForBrowsing cannot
        // seed IDs from an old start.
        mRefID = null;
        mPathID = null;
        mLastRefType = -1;
        mLastOrigRefType = -1;
        
        // preserve this..could be modifed while processing globals, if datasource is requested
        Element originalResponseRoot = response;

        if(mQueryParser.getQueryInfo().isFunction())
        {
            // Function queries parse properties against an empty collection name without building
            // the collection tree; the function processor then writes the whole function response.
            mPropertyParser.initialize();
            mPropertyParser.parseProperties(properties, "",  mQueryParser, false);
            
            MAFunctionResponseProcessor funcProcessor = new MAFunctionResponseProcessor(mPGW, 
                    getProjectNode(), mConstraintProcessor, mQueryParser, mIdDOMResponseBuilder);
            
            funcProcessor.getFunctionResponse(originalResponseRoot);
        }
        else
        {
            String isGenerateV5 = mQueryParser.getValueForAttribute("GenerateV5");
            String hasPths = mQueryParser.getValueForAttribute("hasMultipleStartPaths");
            // With no start given, the default is the project (empty path) only when GenerateV5 is
            // absent or does not sort after "false" and the query has no multiple start paths. This
            // throws if hasMultipleStartPaths is not set.
            if((startAtPath == null) && (startAtRef == null) && 
                    (
                            (isGenerateV5 == null) || 
                            (isGenerateV5.compareTo(FALSE) <= 0) 
                    ) &&
                    (hasPths.compareTo(FALSE) == 0))
            {
                // added so that we default to start at the project.
                startAtPath = "";
            }

            MAResolverPathInt resolver = null;
    
            // A path-only start uses the full-path resolver; the ref recorded for the start comes
            // from that resolver. A path that resolves to nothing raises an object-not-exist
            // exception logged at INFO level.
            if(startAtPath != null && startAtRef == null)
            {
                resolver = new MAResolverFullPath(mPGW, mQueryParser.getWorkingLocales());
                startingHandle = resolver.resolvePath(startAtPath, null);
                mStartAtRef = resolver.getRefID();
                mStartAtPath = startAtPath;
                if(startingHandle == null)
                {
                    MAObjectNotExistException ex = new MAObjectNotExistException(
                            XQEMessageKeys.MA_InvalidQueryStartingPoint);
                    ex.setLogLevel(LogLevel.INFO);
                    throw ex;
                }
            }
            else if(startAtPath == null && startAtRef != null)
            {
                if(!mIdManager.hasValidIDFormat(startAtRef))
                {
                    MAObjectNotExistException ex = new MAObjectNotExistException(
                            XQEMessageKeys.MA_InvalidQueryStartingPoint);
                    ex.setLogLevel(LogLevel.INFO);
                    throw ex;
                }
                resolver = new MAResolverRefPath(mPGW, mQueryParser.getWorkingLocales());
                mStartAtRef = startAtRef;
                mStartAtPath = resolver.getPathID();
    
                startingHandle = resolver.resolvePath(startAtRef, null);
    
                if(startingHandle == null)
                {
                    return false;
                }
            }
            else
            {
                return true;
            }
    
            // The start counts as coming from a shortcut either when resolving the path passed
            // through one, or when the start itself is a shortcut whose target could be resolved.
            boolean startFromShortcut = resolver.getStartContainsShortcut();
            MFWNodeHandle targetObject = null;
            if(mMAShortcutProcessor.isShortcut(startingHandle))
            {
                targetObject = mMAShortcutProcessor.processShortcuts(startingHandle);
                if(targetObject != null)
                {
                    startFromShortcut = true;
                }
            }
    
            MFWNodeHandle effectiveHandle = startingHandle;
            if(targetObject != null)
            {
                effectiveHandle = targetObject;
            }
            // The root collection name is the type name of the shortcut target, or of the start
            // itself. It roots the parsed property tree and is what getStartingElementType
            // reports.
            mRootCollectionName = null;
            if(targetObject != null)
            {
                mRootCollectionName = targetObject.getInfo().getName();
            }
            else
            {
                mRootCollectionName = startingHandle.getInfo().getName();
            }
            mPropertyParser.initialize();
		// Property parsing has to happen here, before any findVirtualProperty, findCollection or
		// getCollectionsTree call below, because those read the state built by this call.
		mPropertyParser.parseProperties(properties, mRootCollectionName, mQueryParser, true);
		MACollectionElement root = mPropertyParser.getCollectionsTree();
    
            effectiveHandle = startingHandle;
            if(targetObject != null)
            {
                effectiveHandle = targetObject;
            }
    
            // When _scopeLevels is requested on a measure, only the measure and its scope levels
            // are written, together with package properties. Browsing, maps and globals are
            // skipped.
            MFWNodeHandle measure = effectiveHandle;
    
            // only if we request _scopeLevels on a measure.
            if((measure.getInfo().getRID() == MFWModelRes.getInstance().RID_measure)
                    && (mPropertyParser.findVirtualProperty("_scopeLevels")))
            {
                processScopeRelationships(measure, resolver.getRefID(), response);
                processPackageProperties(originalResponseRoot );
                return true;
            }
    
            Element interimElement = null;
    
            if(startingHandle != null)
            {
                // Parent, ancestor and sibling elements are produced only for path starts. A ref
                // start writes its element straight into the response.
                if(startAtRef == null)
                {
                    interimElement = processAncestorsSiblingsParentProperties(startingHandle,
                            response);
    
                }
                else
                {
                    interimElement = response;
                }
                // The last ref type is the effective type (the shortcut target's when there is
                // one), while the original ref type always records the start itself.
                // setupForBrowsing loads both, with the resolver's IDs, into the ID manager.
                if(targetObject != null)
                {
                    mLastRefType = targetObject.getInfo().getRID();
                }
                else
                {
                    mLastRefType = startingHandle.getInfo().getRID();
                }
                mLastOrigRefType = startingHandle.getInfo().getRID();
    
                mRefID = resolver.getRefID();
                mPathID = resolver.getPathID();
                mLastHandle = startingHandle;
    
                setupForBrowsing();
                // The start element is created first and its descendants are browsed beneath it,
                // starting from the shortcut target when there is one.
                Element elem = processProperties(startingHandle, targetObject, interimElement);
                effectiveHandle = startingHandle;
                if(targetObject != null)
                {
                    effectiveHandle = targetObject;
                }
                browseCollectionsTree(effectiveHandle, root, depth, startFromShortcut, elem);
                result = true;
            }
    
            // When dataSource is requested, each data source in the model becomes an element
            // directly under the original response root. The ID manager's path and ref are cleared
            // first so that these IDs do not build on the start object's IDs. The collection tree
            // for their children comes from buildAncestryTree over the requested collections.
            String dataSource = "dataSource";
            if(mPropertyParser.findCollection(dataSource))
            {
                // need to add a new tree branch.
                String queryPath = new String("//dataSource");
                MFWQuerySpec aQuerySpec = MFWQuerySpec.create(queryPath);
                MFWNodeHandle[] handles = mPGW.query(aQuerySpec);
    
                if(handles.length > 0)
                {
                    for(int k = 0; k < handles.length; k++)
                    {
                        MFWNodeHandle handle = handles[k];
                        mIdManager.clearPathID();
                        mIdManager.clearRefID();
                        Element dsElem = processProperties(handle, null, originalResponseRoot);
                        MAQueryProcessor queryProcessor = new MAQueryProcessor();
                        queryProcessor.setCollections(mPropertyParser.getRequestedCollection());
                        queryProcessor.buildAncestryTree(dataSource);
                        MACollectionElement maCollElem = queryProcessor.getCollectionsTree();
                        browseCollectionsTree(handles[k], maCollElem, depth, false, dsElem);
                    }
                }
            }
            // Parameter and query item maps are added only for browse queries, never for function
            // queries.
            processMaps(originalResponseRoot);
        }
        
        // A model.xml request gets a package element with only the project name; otherwise package
        // properties come from the content store object of the data source.
        if (mPGW != null) {

            if (!isModelXML()) {
            
                processPackageProperties(originalResponseRoot );
            }
            else
            {
                addPackagePropertiesModelXML(originalResponseRoot);
            }
        }
        
        // The run locale feeds the effective-locale global, and the authoring locale feeds the
        // decimal and list separators.
        Locale runLocale = LocaleConverter.strToLocale(mQueryParser.getRunLocale());
        Locale authLocale = LocaleConverter.strToLocale(mQueryParser.getAuthoringLocale());
       
        // get all the special props and process them.
        processGlobals(mPropertyParser.getSpecialProperties(), runLocale, authLocale,
                originalResponseRoot);
        return result;
    }

    private void addPackagePropertiesModelXML(Element response) {

    	// Only the first handle from the /project query is used, and its name property becomes the
    	// package name attribute.
    	Element elem = mIdDOMResponseBuilder.createElement(response, "package");
		
		MFWQuerySpec aQuerySpec = MFWQuerySpec.create("/project");
		MFWNodeHandle[] handles = mPGW.query(aQuerySpec);
		
		MFWNodeHandle projHandle = handles[0];
		
		String name = mPGW.getObjectPropertyValue(projHandle, MFWModelRes.getInstance().RID_name);

        elem.addAttribute("name", name);
	}


	/**
	 * True only when a request environment is bound and its model path ends with "model.xml"; for
	 * example, a path ending in "pkg/model.xml" gives true, while a null path or no environment
	 * gives false.
	 */
	public boolean isModelXML() {
        
		ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext
                .getExecutionEnvironment();

        if(execEnv == null || execEnv.getRequestEnvironment() == null)
        {
        	return false;
        }
        
        String mp = null;
        
        mp = execEnv.getRequestEnvironment().getModelPath();
		
		return (mp != null && mp.endsWith("model.xml"));
	}

	/**
	 * Does nothing unless one of the four map collections is requested. Map names come from
	 * name-equality constraints, or else from every parameter map in the model except _governor.
	 * The named maps are written first, then the request's cookie map as a dynamic parameter map.
	 */
	private void processMaps(Element responseRootElement) {
        
		boolean doParameterMap = mPropertyParser.findCollection("parameterMap");
		boolean doParameterMapEntry = mPropertyParser.findCollection("parameterMapEntry");
		
		boolean doQueryItemMap = mPropertyParser.findCollection("queryItemMap");
		boolean doQueryItemMapEntry = mPropertyParser.findCollection("queryItemMapEntry");
			
		if (!doParameterMap && !doParameterMapEntry && !doQueryItemMap && !doQueryItemMapEntry)
		{
			return;
		}
		
		List<String> requestedParameterMapNames = new ArrayList<String>();
		
		MAConstraint constraint = null;
		
		if (mConstraintProcessor.hasConstraints())
		{
		constraint = mConstraintProcessor.getConstraint();
		List<MAConstraint> children = constraint.getChildren();

			// Only the direct children of the top constraint are examined. A child such as name
			// equal to X adds X; constraints on other parameters or with other operations are
			// ignored.
			for (MAConstraint child : children)
			{
			String firstParameter = child.getFirstParameter();
			
				if (firstParameter.equals("name") && child.getOperation() == MAConstraint.OperationType.OPERATION_EQUAL)
				{
				String secondParameter = child.getSecondParameter();
				
					requestedParameterMapNames.add(secondParameter);
				}
			}
		}
		
		// no [name = xxx] constraints were found
		if (requestedParameterMapNames.size() == 0)
		{
            String queryPath = new String("//parameterMap");

            MFWQuerySpec aQuerySpec = MFWQuerySpec.create(queryPath);
            MFWNodeHandle[] handles = mPGW.query(aQuerySpec);
            
            for (MFWNodeHandle handle : handles)
            {
                // Map names are compared and collected in the run locale, so the _governor
                // exclusion matches the run-locale name.
                String paramaterMapName = getName(handle,MAWorkingLocales.getRunLocale());
                
                if (!paramaterMapName.equals("_governor"))
                {
                    requestedParameterMapNames.add(paramaterMapName);
				}
			}
		}
		
		// no parameterMap was found
		if (requestedParameterMapNames.size() == 0)
		{
			return;
		}
	
		processParameterMaps(responseRootElement,requestedParameterMapNames);
			
		// get parameters out of cookies request for page parameters
				ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext
				        .getExecutionEnvironment();

				if(null != execEnv)
				{
					RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
					IParameterMaps cookies = reqEnv.getOrCreateCookieMap();
					
					if (cookies != null)
					{
						Map<String,String> mapContent = cookies.getAllEntries("cookies");
						
						processCookiesParameterMap(responseRootElement,mapContent);
					}
				}			
	}
	
	/**
	 * The name _env gets its own element built from the model and the coordinator. Any other name
	 * is looked up in the coordinator's containers in order: a container's model map names are
	 * checked, then its query item map names, and the search stops after the first container that
	 * holds the name. A name held by no container writes nothing.
	 */
	private void processParameterMaps(Element rootElement, List<String> requestedParameterMaps)
	{
		ArrayList<IParameterMaps> allMaps = mPAC.getAllMaps();
		
		for (String parameterMapName : requestedParameterMaps)
		{	
			if (parameterMapName.equals("_env"))
			{
				processEnvParameterMap(rootElement);
			}
			else
			{
				boolean foundMap = false;
				
				for (IParameterMaps map : allMaps)
				{
					if (map.isModelMap())
					{	
						for (String mapName : map.getMapNames())
						{
							if (mapName.equals(parameterMapName))
							{
								processParameterMap(rootElement,mapName,map);
								foundMap = true;
								break;
							}
						}
					}
					
					if (map.isQueryItemMap())
					{
						for (String mapName : map.getMapNames())
						{
							if (mapName.equals(parameterMapName))
							{
								processQueryItemMap(rootElement,mapName,map);
								foundMap = true;
								break;
							}
						}
					}
					
					if (foundMap)
					{
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Cookie entries go under a dynamic wrapper in a parameter map named cookies, sorted by key
	 * through the TreeSet. Entries are written only when the parser has restricted properties for
	 * parameterMapEntry.
	 */
	private void processCookiesParameterMap (Element parent, Map<String, String> mapContent)
	{
        Element dynamic = mIdDOMResponseBuilder.createElement(parent, "dynamic");
        Element parameterMapElement = mIdDOMResponseBuilder.createElement(dynamic, "parameterMap");
        mIdDOMResponseBuilder.addAttribute(parameterMapElement, "name", "cookies");
        
        Set<String> parameterMapEntryProperties = mPropertyParser.getRestrictedProperties("parameterMapEntry");
        
		if (parameterMapEntryProperties != null)
		{
			TreeSet<String> keySet = new TreeSet<String>(mapContent.keySet());
			
			for (String key : keySet)
			{
				String value = mapContent.get(key);
				
				processParameterMapEntry(parameterMapElement, key, value,parameterMapEntryProperties);				
			}
		}		
	}
	   
	/**
	 * The _env map is written under a dynamic wrapper. Hidden defaults to "0" and becomes "1" only
	 * when exactly one _env parameter map exists in the model and its hidden property equals
	 * "true". The name attribute is always added afterwards, whether or not it was requested, and
	 * entries come from the coordinator's _env map.
	 */
	private void processEnvParameterMap(Element parent)
	{
		  
        Element dynamic = mIdDOMResponseBuilder.createElement(parent, "dynamic");
        Element parameterMapElement = mIdDOMResponseBuilder.createElement(dynamic, "parameterMap");
        Map<String, String> propertyValues = new HashMap<String, String>();
        
        Set<String> requestedProperties = mPropertyParser.getRestrictedProperties("parameterMap");
        
		if (requestedProperties != null)
		{
			for (String property : requestedProperties)
			{ 
				if(property.equals("name"))
				{
					propertyValues.put(property,"_env");
				}
					
				if(property.equals("hidden"))
				{
					// query model for parameterMap _env and get hidden property value
					String hidden = "0"; // default value, not hidden
					
					String query = "//parameterMap[name='_env']";
					
			        MFWQuerySpec aQuerySpec = MFWQuerySpec.create(query);
			        MFWNodeHandle[] handles = mPGW.query(aQuerySpec);
			        
			        if(handles != null &&  handles.length == 1)
			        {
			        	MFWNodeHandle handle = handles[0];
			        	String hiddenProperty = mPGW.getObjectPropertyValue(handle, MFWModelRes.getInstance().RID_hidden);
			        	
			        	if(hiddenProperty != null && hiddenProperty.equals(trueValue))
	                	{
			        		hidden = "1";
	                	}			 				
			        }
					
					propertyValues.put(property,hidden);
				}	
			}
		}
		
		// Requested attributes are written in sorted key order; the fixed name attribute follows.
		addAttributes(parameterMapElement,propertyValues);
		
		mIdDOMResponseBuilder.addAttribute(parameterMapElement,"name","_env");
		
		processParameterMapEntry(parameterMapElement,"_env");
	}		
	    
	/**
	 * A model parameter map becomes a parameterMap element carrying its requested properties,
	 * followed by its entries when entries are requested.
	 */
	private void processParameterMap(Element parent, String mapName, IParameterMaps parameterMapsModel)
	{
        Element parameterMapElement = mIdDOMResponseBuilder.createElement(parent, "parameterMap");
        
        processParameterMapProperties (parameterMapElement,mapName,parameterMapsModel);
        
        processParameterMapEntry(parameterMapElement,mapName);
	}
	
	private void processParameterMapProperties (Element parameterElement, String name, IParameterMaps mapsFromModel)
	{
		Map<String, String> propertyValues = getParameterMapPropertyValues(name,mapsFromModel);
		   
		addAttributes(parameterElement,propertyValues);
		
		mIdDOMResponseBuilder.addAttribute(parameterElement,"name",name);
	}
	
	/**
	 * Keys are sorted so that the attribute order does not depend on HashMap order. A null or
	 * empty map adds nothing.
	 */
	private void addAttributes(Element element, Map<String, String> attributes)
	{
		if (attributes != null && attributes.size() > 0)
		{
			TreeSet<String> sortedSet = new TreeSet<String>(attributes.keySet());
			
			for (String key : sortedSet)
			{
				String value = attributes.get(key);
							
				mIdDOMResponseBuilder.addAttribute(element,key,value);					
			}
		}
	}
	
	/**
	 * Only name, hidden and defaultValue are recognised among the requested parameterMap
	 * properties. defaultValue is left out when the container has no default, and with no
	 * requested properties the result is empty.
	 */
	private Map<String, String> getParameterMapPropertyValues (String mapName, IParameterMaps maps)
	{
		Map<String, String> result = new HashMap<String, String>();
		
		Set<String> requestedProperties = mPropertyParser.getRestrictedProperties("parameterMap");
		
		if (requestedProperties != null)
		{
			for (String property : requestedProperties)
			{ 
				if(property.equals("name"))
				{
					String nameValue = mapName;
					
					result.put(property,nameValue);
				}
					
				if(property.equals("hidden"))
				{
					String hiddenValue  = getHiddenPropertyValue(mapName, maps);
										
					result.put(property,hiddenValue);
				}
					
				if(property.equals("defaultValue"))
				{
					String defaultValue = getDefaultPropertyValue(mapName, maps);
						
					if (defaultValue != null)
					{
						result.put(property,defaultValue);
					}
				}
			}
		}
		
		return(result);
	}
	
	/**
	 * Returns "1" or "0". A container that is neither a model map nor a query item map always
	 * reports "0".
	 */
	private String getHiddenPropertyValue(String mapName, IParameterMaps maps)
	{
		boolean hiddenProperty = false;
		
		if (maps.isModelMap() || maps.isQueryItemMap())
		{
			hiddenProperty = maps.getHiddenProperty(mapName);				
		}
		
		String result = null;
		
		if (hiddenProperty)
		{
			result = "1";
		}
		else
		{
			result = "0";
		}
		
		return(result);
	}
	
	/**
	 * Null for containers that are neither a model map nor a query item map; the caller then omits
	 * the attribute.
	 */
	private String getDefaultPropertyValue(String mapName, IParameterMaps maps)
	{
		String result = null;
		
		if (maps.isModelMap() || maps.isQueryItemMap())
		{
			result = maps.getDefault(mapName);				
		}
		
		return(result);
	}
	
	/**
	 * Entries are read from the coordinator by map name and written sorted by key. Nothing is
	 * written unless parameterMapEntry is a requested collection.
	 */
	private void processParameterMapEntry(Element parentElement, String mapName)
	{
	    if (!mPropertyParser.findCollection("parameterMapEntry"))
	    {
	        return;
	    }
	    
	    Set<String> parameterMapEntryProperties = mPropertyParser.getRestrictedProperties("parameterMapEntry");
	   	
	    Map<String, String> entries = mPAC.getAllEntries(mapName);
	    TreeSet<String> keySet = new TreeSet<String>(entries.keySet());
	    
	    for (String key : keySet)
	    {	    	
	    	String value = entries.get(key);
	    	
	    	processParameterMapEntry(parentElement,key,value, parameterMapEntryProperties);			
	    }
	}
	    
	/**
	 * One parameterMapEntry element per key; only the key and value attributes named in the
	 * requested properties are added.
	 */
	private void processParameterMapEntry(Element parent, String key, String value, Set<String> properties)
	{
		Element entry = mIdDOMResponseBuilder.createElement(parent, "parameterMapEntry");
		
		addKeyValueAttributes (entry,key, value,properties);
	}
	
	/**
	 * The outer element is named parameterMap here as well. When queryItemMap is requested, an
	 * empty queryItemMap child is added and no entries follow; otherwise, when queryItemMapEntry
	 * is requested, entries from this container (not the coordinator) are written sorted by key.
	 */
	private void processQueryItemMap(Element parent, String mapName, IParameterMaps parameterMapsQI)
	{
        Element queryItemMap = mIdDOMResponseBuilder.createElement(parent, "parameterMap");        
        
        processParameterMapProperties (queryItemMap,mapName,parameterMapsQI);
		
		if (mPropertyParser.findCollection("queryItemMap"))
		{
			mIdDOMResponseBuilder.createElement(queryItemMap, "queryItemMap");
		}
		else if (mPropertyParser.findCollection("queryItemMapEntry"))
		{
		    Set<String> queryItemMapEntryProperties = mPropertyParser.getRestrictedProperties("queryItemMapEntry");
		    
			Map<String, String> entries = parameterMapsQI.getAllEntries(mapName);
			TreeSet<String> keys = new TreeSet<String>(entries.keySet());
		    
			for (String key : keys)
			{	    	
				String value = entries.get(key);
		    	
				processQueryItemMapEntry(queryItemMap,key,value, queryItemMapEntryProperties);			
			}
		}
	}
	
	private void processQueryItemMapEntry(Element parent, String key, String value, Set<String> properties)
	{
		Element entry = mIdDOMResponseBuilder.createElement(parent, "queryItemMapEntry");
		
		addKeyValueAttributes (entry,key,value, properties);
	}
	
	/**
	 * Key and value are added only when named in the requested property set, so an empty set
	 * produces a bare element.
	 */
	private void addKeyValueAttributes (Element element,String key, String value, Set<String> properties)
	{
		if (properties.contains("key"))
		{
			mIdDOMResponseBuilder.addAttribute(element,"key",key);
		}

		if (properties.contains("value"))
		{
			mIdDOMResponseBuilder.addAttribute(element,"value",value);
		}
	}
	
    private void browseModel(MFWNodeHandle parentHandle, ArrayList<MACollectionElement> children,
            int depth, boolean inShortcut, Element parentElement)
    {
        if(depth == 0)
        {
            return;
        }
        if((
            (parentHandle.getNameRID() == MFWModelRes.getInstance().RID_namespace) && 
            ( 
                mPGW.getObjectBooleanPropertyValue(parentHandle, 
                        MFWModelRes.getInstance().RID_isCube)
            ) 
         ) && !isObjectIncluded(parentHandle, false))
        {
        	if(!inShortcut){
	            return;
        	}
        }

        StringBuilder buffer = new StringBuilder();
        buffer.append("/*[local-name()='");

        int size = children.size();

        // The empty-children check comes after the buffer is started; with no children the method
        // returns before any query runs.
        if(size == 0)
        {
            return;
        }

        for(int k = 0; k < size; k++)
        {
            MACollectionElement child = children.get(k);
            String childType = child.getName();
            buffer.append(childType);
            if(childType.equals("folder"))
            {
                // folders also match namespaces.
                childType = "namespace";

                buffer.append("' or local-name()='");

                buffer.append(childType);
            }
            if(k == (size - 1))
            {
                buffer.append("']");
                break;
            }
            buffer.append("' or local-name()='");
        }
        String queryPath = buffer.toString();
        queryObject(parentHandle, children, depth, queryPath, inShortcut, parentElement);
    }

    /**
     * Each matched handle is handled between a save and a restore of the ID manager's ref, path,
     * types and last handle, so that siblings build their IDs from the same parent state.
     * Shortcuts are resolved and browsed under their target with inShortcut set. Ordinary objects
     * become elements when visible, included and passing constraints; hidden or excluded ones emit
     * nothing, but their children are still browsed under the parent element.
     */
    private void queryObject(MFWNodeHandle parentHandle, ArrayList<MACollectionElement> children,
            int depth, String queryPath, boolean inShortcut, Element parentElement)
    {

        MFWQuerySpec aQuerySpec = MFWQuerySpec.create(queryPath);
        // Retrieval depth 1 fetches only the direct matches; deeper levels come from the recursion
        // through browseCollectionsTree.
        aQuerySpec.setRetrievalDepth(1);

        MFWNodeHandle[] handles = null;

        // Without a parent the query runs against the whole gateway instead of below a handle.
        if(parentHandle != null)
        {
            handles = mPGW.queryObject(parentHandle, aQuerySpec);
        }
        else
        {
            handles = mPGW.query(aQuerySpec);
        }

        for(int k = 0; k < handles.length; k++)
        {
            // save state.
            short lastRefType = mIdManager.getLastRefType();
            short lastOrigRefType = mIdManager.getLastOrigRefType();
            MFWNodeHandle lastHandle = mIdManager.getLastHandle();
            String lastRefID = mIdManager.getRefID();
            String lastPathID = mIdManager.getPathID();

            MFWNodeHandle handle = handles[k];

            if(handle != null)
            {
                MFWInfo info = handle.getInfo();
                String name = info.getName();
                short type = info.getRID();
                
                // Path IDs use run-locale names, with hierarchy objects flagged, while ref IDs use
                // the reference locale, which may be the design locale depending on
                // getUseDesignLocaleForReferenceID.
                String nameProp = getName(handle,MAWorkingLocales.getRunLocale(),MODEL_RES.RID_hierarchy == type);
                String namePropRef = getName(handle,MAWorkingLocales.getRefLocale(getUseDesignLocaleForReferenceID()));

                if(mMAShortcutProcessor.isShortcut(handle))
                {
                    MFWNodeHandle targetObject = mMAShortcutProcessor.processShortcuts(handle);
                    if(targetObject != null)
                    {
                        info = targetObject.getInfo();
                        name = info.getName();
                  
                        if(isHidden(handle))
                        {
                            // The continue skips the restore at the end of the loop, so the saved
                            // state is put back here before moving on.
                            mIdManager.initializeRefID(lastRefID, lastOrigRefType, lastRefType,
                                    lastHandle);
                            mIdManager.initializePathID(lastPathID);
                            continue;
                        }
                  
                  
                        if(!isObjectIncluded(handle, inShortcut))
                        {                          
                            mIdManager.initializeRefID(lastRefID, lastOrigRefType, lastRefType,
                                    lastHandle);
                            mIdManager.initializePathID(lastPathID);
                            
                            continue;
                        }
                        // The ref ID records the shortcut's own type together with the target's
                        // type, and the path ID uses the shortcut's run-locale name.
                        mIdManager.buildRefID(namePropRef, type, info.getRID(), targetObject);
                        mIdManager.buildPathID(nameProp);

                        // need to build it after building the refID and the pathID.
                  
                        ArrayList<String>xpath = mIdManager.buildSchemaXPathToRoot(targetObject);
                  
                        // Matches the target's schema ancestry against the requested collection
                        // tree. A null result means the target's type is not requested at that
                        // position, so nothing is emitted for it or beneath it.
                        MACollectionElement targetCollectionElement = findCollectionElementFromCollectionTree(xpath);
                  
                        if(targetCollectionElement != null)
                        {
                            // if we have constraints, do not filter them out. its because the engine will not return the list, if a parent does not exist.
                            Element effectiveElement= null; 
                            if(mQueryParser.hasConstraints())
                            {
	                            effectiveElement = parentElement; 
                            }
                            else
                            {
                                // targetObject is non-null in this branch, so the effective handle
                                // always ends up as the shortcut itself, and constraints are
                                // evaluated against the shortcut rather than its target.
                                MFWNodeHandle effectiveHandle = targetObject;
                                if(targetObject != null)
                                {
                                    effectiveHandle = handle;
                                }
                         
                                if(constraintsFilter(effectiveHandle))
                                {
                                    effectiveElement = processProperties(handle, targetObject, parentElement);
                                }
                                else
                                {
                                    effectiveElement = parentElement;
                                }
                            }
                            // Passing true as inShortcut lets objects marked hiddenAndAccessible
                            // under the target be included.
                            browseCollectionsTree(targetObject, targetCollectionElement, depth - 1, true,
                                    effectiveElement);
                        }
                    }
                }
                else
                {
                    // not a shortcut

                    Element effectiveElement = parentElement;
                    boolean hidden = false;
                    if(!isHidden(handle) && isObjectIncluded(handle, inShortcut))
                    {
                        Set<String> props = mPropertyParser.getVirtualProperties();
                        Iterator<String> prit = props.iterator();
                        boolean isIntrinsicPropertiesOff =  false;
                        
                        // The loop only detects whether _IntrinsicPropertiesOff is among the
                        // virtual properties; when it is, query items whose roles are all custom
                        // are dropped.
                        while(prit.hasNext())
                        {
                            String pname = prit.next();
                            
                            if(pname.equals("_IntrinsicPropertiesOff"))
                            {
                                isIntrinsicPropertiesOff = true;
                            }
                        }
                        
                        if(isIntrinsicPropertiesOff && name.equals("queryItem"))
                        {
	                        MFWNodeHandle roleHandles[] = hasRoles(handle);
	                        if(roleHandles.length != 0 && hasCustomRoles(roleHandles))
	                        {
                                // This continue skips the restore at the loop end, which leaves
                                // the state unchanged because no ID has been built for this handle
                                // yet.
                                continue;
	                        }
                        }
                        mIdManager.buildRefID(namePropRef, type, type, handle);
                        // The path ID here uses the run-locale name without the hierarchy flag
                        // that nameProp was built with.
                        mIdManager.buildPathID(getName(handle,MAWorkingLocales.getRunLocale()));
                        
                        Element elem = null;
                        
                        // An object that fails the constraints gets no element, and its children
                        // attach to the parent element instead.
                        if(constraintsFilter(handle))
                        {
                            elem = processProperties(handle, null, parentElement);
                        }
            
                        effectiveElement = elem;
                        if(effectiveElement == null)
                        {
                            effectiveElement = parentElement;
                        }
                        // With constraints, children always attach to the parent element even when
                        // this object got an element, so matches come out as a flat list.
                        if(mQueryParser.hasConstraints())
                        {
                            effectiveElement = parentElement;
                        }
                    }
                    else
                    {
                        // hidden objects don't appear in the schema, but store their types for future.
                        mIdManager.buildRefID(namePropRef, type, type, handle);
                        mIdManager.buildPathID(nameProp);
                        hidden = true;
                    }

                    int size = children.size();

                    // For each requested child collection: under a hidden folder or namespace,
                    // folder children are browsed at the same depth, so hidden containers use up
                    // no depth. Otherwise, folder children of folders and namespaces, and children
                    // whose collection name equals this object's type, are browsed at depth minus
                    // one. For example, an object of type measure with child collection measure
                    // recurses, while a child collection named level does not.
                    for(int i = 0; i < size; i++)
                    {
                        MACollectionElement child = children.get(i);
                        String childType = child.getName();

                        boolean namespace = name.equals("namespace")
                                && childType.equals("folder");
                        boolean folder = name.equals("folder")
                                && childType.equals("folder");
                        if((folder || namespace) && hidden)
                        {
                            browseCollectionsTree(handle, child, depth, inShortcut, effectiveElement);
                        }
                        else
                        {
                            if(folder || namespace || name.equals(childType))
                            {
                                browseCollectionsTree(handle, child, depth - 1, inShortcut, effectiveElement);
                            }
                        }
                    }
                }
            }
            
            // Restores the state saved at the top so that the next sibling starts from the
            // parent's IDs.
            mIdManager.initializeRefID(lastRefID, lastOrigRefType, lastRefType,
                    lastHandle);
            
            mIdManager.initializePathID(lastPathID);

        }
    }

    /**
     * An object whose type has no hidden property is never hidden; otherwise the gateway's boolean
     * value decides.
     */
    private boolean isHidden(MFWNodeHandle handle)
    {
        boolean hasHiddenProperty = (handle.getInfo().findChildInfo(MFWModelRes.getInstance().RID_hidden) != null); 
        boolean isHidden = false;
        
            if(hasHiddenProperty)
            {
                isHidden = mPGW.getObjectBooleanPropertyValue(handle, MFWModelRes.getInstance().RID_hidden);
            }
        return isHidden;
    }

    /*
     * returns true if : - not set - "visible"
     */
    private boolean isObjectIncluded(MFWNodeHandle handle, boolean inShortcut)
    {
        // A gateway error while reading visibility is logged and the object is treated as
        // included, as is a null value. Outside a shortcut only visibleAndAccessible passes; for
        // example, hiddenAndAccessible or any other string gives false.
        boolean hasVisibleProperty = (handle.getInfo().findChildInfo(MFWModelRes.getInstance().RID_visible) != null); 
                        
        String visibility = null;
        if(!hasVisibleProperty)
        {
            return true;
        }

        try
        {
            visibility = mPGW.getObjectPropertyValue(handle, MFWModelRes.getInstance().RID_visible);
        }
        catch (MFWException e)
        {
            mErrorLogger.log(e);
          return true;
        }

        if(visibility != null)
        {
            // "hiddenAndAccessible" objects are included only when reached through a shortcut.
            
            if(inShortcut)
            {
                return visibility.equals("visibleAndAccessible")
                        || visibility.equals("hiddenAndAccessible");
            }
            else
            {
                return visibility.equals("visibleAndAccessible");
            }
        }
        return true;
    }

    /**
     * A collection marked self is added to its own child list once, so browsing the same type
     * recurses, such as folders inside folders. The addition changes the shared collection tree
     * and stays for later calls.
     */
    private void browseCollectionsTree(MFWNodeHandle parentHandle,
            MACollectionElement parentCollectionElement, int depth, boolean inShortcut, Element parentElement)
    {
        boolean self = parentCollectionElement.getSelf();
        ArrayList<MACollectionElement> children = parentCollectionElement.getChildren();
        if(self && !parentCollectionElement.findChild(parentCollectionElement))
        {
            children.add(parentCollectionElement);
        }

        browseModel(parentHandle, children, depth, inShortcut, parentElement);
    }

    /**
     * Creates one element for the object, named after the shortcut target's type when given, with
     * namespace shown as folder. It then adds the positional properties, prompt info, isNamespace,
     * the virtual _ref and _path, and the restricted properties for that element type. The ID
     * manager must already hold this object's IDs, since _ref and _path are read from it.
     */
    private Element processProperties(MFWNodeHandle handle, MFWNodeHandle shortcutTarget,
            Element parentElement)
    {
        MFWInfo info = handle.getInfo();
        // set default to normal name
        String name = info.getName();

        if(shortcutTarget != null)
        {
            info = shortcutTarget.getInfo();
            name = info.getName();
        }

        if(name.equals("namespace"))
        {
            name = "folder";
        }
        
        Element elem = mIdDOMResponseBuilder.createElement(parentElement, name);

        boolean bEnumLables = true;

        // The _enumLabels attribute: "0" turns labels off, "1" turns them on, any other integer
        // such as "2" leaves them on, and no attribute turns them off. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        String enumLables = mQueryParser.getValueForAttribute("_enumLabels");
        if(enumLables != null)
        {
            Integer enumLab = Integer.valueOf(enumLables);
            if(enumLab.intValue() == 0)
            {
                bEnumLables = false;
            }
            else if(enumLab.intValue() == 1)
            {
                bEnumLables = true;
            }
        }
        else
        {
            bEnumLables = false;
        }

        // Values come back as a list aligned by position with the parser's property set. They are
        // paired with names by walking that set again, so both must iterate in the same order.
        // Null values are skipped, and names beyond the list's length get nothing.
        ArrayList<String> properties = getProperties(handle, shortcutTarget, mPropertyParser
                .getProperties(), mPropertyParser.getShortcutProperties(), bEnumLables,
                MAWorkingLocales.getRunLocale());
        
		Set<String> props = mPropertyParser.getProperties();
        Iterator<String> prit = props.iterator();
        int index = 0;
        int size = properties.size();
        while(prit.hasNext())
        {
            String pname = prit.next();
            if(index < size)
            {
                String value = properties.get(index++);
                if(value != null)
                {
                    mIdDOMResponseBuilder.addAttribute(elem, pname, value);
                }
            }
        }

        addPromptInfo(handle, bEnumLables, elem);

        // isNamespace is written only when the parser lists it for this element type; namespace
        // objects give 1 and folders give 0.
        if(mPropertyParser.findProperty(name, "isNamespace"))
        {
            if(handle.getInfo().getRID() == MFWModelRes.getInstance().RID_namespace)
            {
                mIdDOMResponseBuilder.addAttribute(elem, "isNamespace", "1");
            }
            else if(handle.getInfo().getRID() == MFWModelRes.getInstance().RID_folder)
            {
                mIdDOMResponseBuilder.addAttribute(elem, "isNamespace", "0");
            }
            else if(handle.getInfo().getRID() == MFWModelRes.getInstance().RID_shortcut) // handle shortcut as well.
            {
                if(shortcutTarget != null)
                {
                    if(shortcutTarget.getInfo().getRID() == MFWModelRes.getInstance().RID_folder)
                    {
                        if(shortcutTarget.getInfo().getRID() == MFWModelRes.getInstance().RID_namespace)
                        {
                            mIdDOMResponseBuilder.addAttribute(elem, "isNamespace", "1");
                        }
                        else if(shortcutTarget.getInfo().getRID() == MFWModelRes.getInstance().RID_folder)
                        {
                            mIdDOMResponseBuilder.addAttribute(elem, "isNamespace", "0");
                        }
                    }
                }
            }
        }
        // The virtual properties _ref and _path are written from the ID manager's current IDs;
        // other virtual names are ignored by processVirtualProperty.
        props = mPropertyParser.getVirtualProperties();
        prit = props.iterator();
        while(prit.hasNext())
        {
            String pname = prit.next();
            processVirtualProperty(name, pname, elem);
        }

        // now process the restricted properties.

        String collectionName = name;

        Set<String> restrictedPropertiesNames = mPropertyParser.getRestrictedProperties(collectionName);

        if (restrictedPropertiesNames != null)
        {
            Iterator<String>it = restrictedPropertiesNames.iterator();

            while(it.hasNext())
            {
                String propertyName = it.next();
            
                // Restricted names that are virtual are handled once by processVirtualProperty and
                // skip the lookups below.
                if(processVirtualProperty(name, propertyName, elem))
                {
                    continue;
                }
                // The value of a property object comes from its first __Value child. A failed
                // query is logged and the attribute is left out, while having no __Value child
                // writes an empty string.
                if(info.getRID() == MFWModelRes.getInstance().RID_property && propertyName.equals("value"))
                {
                    if(handle != null)
                    {
                        boolean noValue = false;
                        MFWNodeHandle[] fHandles = null;
                        String queryPath = "__Value";
                        MFWQuerySpec aQuerySpec = MFWQuerySpec.create(queryPath);
                        try
                        {
                            fHandles = mPGW.queryObject(handle, aQuerySpec);
                        } catch (MFWException t)
                        {
            				mErrorLogger.log(t);
                            noValue = true;
                        }
                        
                        if(!noValue)
                        {
                            String value = "";
                            if(fHandles != null && fHandles.length > 0)
                            {
                                value = getValue(fHandles[0], bEnumLables);
                            }
             
                            if(value != null)
                            {
                                mIdDOMResponseBuilder.addAttribute(elem, propertyName, value);
                            }     
                        }
                    }
                    continue;
                }

                MFWNodeHandle parentHandle = handle;
                String value;
                
                // For shortcuts, some properties come from the shortcut and others from its
                // target, as decided by getShortcutPropertyValues.
                if(shortcutTarget != null)    
                {
                    value = getShortcutPropertyValues(handle, shortcutTarget, 
                    	propertyName, bEnumLables, MAWorkingLocales.getRunLocale());
                }            
                else
                {
                    value = getProperty(parentHandle, propertyName, bEnumLables,
                            MAWorkingLocales.getRunLocale(),info.getRID() == MODEL_RES.RID_hierarchy);
                }
                if(value != null)
                {
                    // dataSourceRef is written as sources. promptFilterItemRef is written empty
                    // when the configuration suppresses it.
                    if(propertyName.equals("dataSourceRef"))
                    {
                        propertyName = "sources";
                    }
                    else if(propertyName.equals(promptFilterItemRef) && suppressPromptFilterItemRefRequired()){
                    	value = "";
                    }
                    mIdDOMResponseBuilder.addAttribute(elem, propertyName, value);
                }
            }
        }

        return elem;
    }
    
    /**
     * Reads the configuration on every call; the flag defaults to false when not configured.
     */
    public static boolean suppressPromptFilterItemRefRequired() {
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(
				ServiceEnumeration.XQE);
		return configuration.getBooleanProperty(ma4j_suppressPromptFilterItemRef, false);
    }
    
    /**
     * name, refobj and _path always come from the shortcut itself. screenTip and description come
     * from the shortcut and fall back to the target when null. Every other property comes from the
     * target.
     */
    private String getShortcutPropertyValues(MFWNodeHandle objectHandle, MFWNodeHandle targetHandle,
            String propertyName, boolean bEnumLables, int workingLocaleType)
    {
        String value = null;
        if(propertyName.equals("name"))
        {
            value = getProperty(objectHandle, propertyName, bEnumLables, workingLocaleType);
        }
        else if(propertyName.equals("refobj"))
        {
            value = getProperty(objectHandle, propertyName, bEnumLables, workingLocaleType);
        }
        else if(propertyName.equals("_path"))
        {
            value = getProperty(objectHandle, propertyName, bEnumLables, workingLocaleType);
        }
        else if(propertyName.equals("screenTip"))
        {
            value = getProperty(objectHandle, propertyName, bEnumLables, workingLocaleType);
            if(value == null)
            {
                value = getProperty(targetHandle, propertyName, bEnumLables, workingLocaleType);
            }
        }
        else if(propertyName.equals("description"))
        {
            value = getProperty(objectHandle, propertyName, bEnumLables, workingLocaleType);
            if(value == null)
            {
                value = getProperty(targetHandle, propertyName, bEnumLables, workingLocaleType);
            }
        }
        else
        {
            value = getProperty(targetHandle, propertyName, bEnumLables, workingLocaleType);
        }
        return value;
    }
    
    /**
     * Handles only _ref and _path, writing them from the ID manager's current state; _path has its
     * brackets encoded while _ref is written as stored. Returns true only for those two names so
     * that callers can skip their own lookup.
     */
    private boolean processVirtualProperty(String parentName, String pname, Element elem)
    {
        boolean propPrecessed = false;
        String value = null;
        if(pname.equals("_ref"))
        {
            value = mIdManager.getRefID();
        }
        else if(pname.equals("_path"))
        {
            value = mIdManager.getPathID();
            value = encodeSquareBrackets(value);
        }

        // these attributes are not statically added.

        if(pname.equals("_ref") || pname.equals("_path"))
        {
            mIdDOMResponseBuilder.addAttribute(elem, pname, value);
            propPrecessed = true;
        }
        return propPrecessed;
    }
    
    /**
     * Returns the role children of the handle.
     */
    public MFWNodeHandle[] hasRoles(MFWNodeHandle handle)
    {
        String queryPath = new String("role");
        MFWQuerySpec aQuerySpec = MFWQuerySpec.create(queryPath);
        MFWNodeHandle roleHandles[] = mPGW.queryObject(handle, aQuerySpec);
        
        return roleHandles;
    }
    
    /**
     * True when no role name is visible according to MetadataUtil; the loop stops at the first
     * visible one. An empty array also gives true, which is why the caller checks the length
     * first.
     */
    private boolean hasCustomRoles(MFWNodeHandle roleHandles[])
    {
        boolean isCustomRole = true;
        if(roleHandles.length > 0)
        {
            for(int k = 0; k < roleHandles.length && isCustomRole; k++)
            {
                MFWNodeHandle roleHandle = roleHandles[k];
                String roleName = getProperty(roleHandle, "name", mQueryParser.getEnumLabels(),
                        MAWorkingLocales.getRunLocale());
                if(MetadataUtil.isVisibleRole(roleName))
                {
                    isCustomRole = false;
                }
            }
        }
        return isCustomRole;
    }
    
    /**
     * True as soon as a role named _memberCaption is found; an empty array gives false.
     */
    public boolean hasMemberCaptionRole(MFWNodeHandle roleHandles[])
    {
        boolean isCaptionRole = false;
        if(roleHandles.length > 0)
        {
            for(int k = 0; k < roleHandles.length && !isCaptionRole; k++)
            {
                MFWNodeHandle roleHandle = roleHandles[k];
                String roleName = getProperty(roleHandle, "name", mQueryParser.getEnumLabels(),
                        MAWorkingLocales.getRunLocale());
                if(roleName.equals("_memberCaption"))
                {
                    isCaptionRole = true;
                }
            }
        }
        return isCaptionRole;
    }
    
    /**
     * Runs only when _effectivePromptInfo is requested and the object is a level or a query item.
     * For a query item, the prompt properties are read from the matching query item among its
     * parent's query items. For a level, they are read from each child query item with a
     * _memberCaption role, and later matches overwrite earlier ones. All five prompt attributes
     * are always written, empty when not found.
     */
    private void addPromptInfo(MFWNodeHandle handle, boolean enumLabels, Element elem)
    {
    	
        // check if the handle is a queryItem and not isPrompt=true, then no point of this.
        boolean bQueryItem = false;
        MFWNodeHandle origHandle = null;
        if(handle.getInfo().getRID() == MFWModelRes.getInstance().RID_queryItem)
        {
            bQueryItem = true;
            origHandle = handle;
        }
        
        if(mPropertyParser.findVirtualProperty("_effectivePromptInfo")
             && (handle.getInfo().getRID() == MFWModelRes.getInstance().RID_level || bQueryItem))
        {
            Set<String> promptProp = new HashSet<String>();
            promptProp.add("promptType");
            promptProp.add(promptFilterItemRef);
            promptProp.add("promptDisplayItemRef");
            promptProp.add("promptUseItemRef");
            promptProp.add("promptCascadeOnRef");
            
            String queryPath = new String("queryItem");
            
            if(bQueryItem)
            {
                // Reassigning the parameter only changes where the queryItem query runs;
                // origHandle keeps the original for the equality test.
                handle = handle.getParent();
            }
            MFWQuerySpec aQuerySpec = MFWQuerySpec.create(queryPath);
            MFWNodeHandle handles[] = mPGW.queryObject(handle, aQuerySpec);
            
            Map<String, String>promptMap = new HashMap<String, String>();
            if(handles.length > 0)
            {
                if(bQueryItem)
                {
                    for(int k = 0; k < handles.length; k++)
                    {
                        MFWNodeHandle qiHandle = handles[k];
                        if(qiHandle.equals(origHandle))
                        {
                            Iterator<String>it = promptProp.iterator();
                            while(it.hasNext())
                            {
	                            String propName = it.next();
                                String value = getProperty(qiHandle, propName, enumLabels,
	                                    MAWorkingLocales.getRunLocale());
	                            promptMap.put(propName, value);
                            }
                        }
                    }
                }
                else
                {
                    for(int k = 0; k < handles.length; k++)
                    {
	                    MFWNodeHandle qiHandle = handles[k];
	                    MFWNodeHandle roleHandles[] = hasRoles(qiHandle);
	                    if(roleHandles != null && hasMemberCaptionRole(roleHandles))
	                    {
                            Iterator<String>it = promptProp.iterator();
                            while(it.hasNext())
                            {
                                String propName = it.next();
	                            String value = getProperty(qiHandle, propName, enumLabels,
	                                    MAWorkingLocales.getRunLocale());
	                            promptMap.put(propName, value);
                            }
                        }
                    }
                }
            }
            Iterator<String> it = promptProp.iterator();
            while(it.hasNext())
            {
                String propValue = "";
                String promptName = it.next();
                if(promptMap.containsKey(promptName))
                {
                    propValue = promptMap.get(promptName);
                }
                mIdDOMResponseBuilder.addAttribute(elem, promptName, propValue);
            }
        }
    }

    public String getResponseDOMXML()
    {
        return mIdDOMResponseBuilder.toString();
    }

    public Document getResponseDOM()
    {
        return mIdDOMResponseBuilder.getResponseDOM();
    }

    /**
     * Set while a browse start is resolved; for a ref start the path is whatever the resolver
     * reported before resolution.
     */
    public String getStartAtRef()
    {
        return mStartAtRef;
    }

    public String getStartAtPath()
    {
        return mStartAtPath;
    }

    
    /**
     * Writes a measure element with its ref, with brackets encoded, and its run-locale name. Each
     * level list yields one level element per ref ID after the first entry, all sharing that first
     * entry as the name; for example, a list of a name and two IDs gives two level elements. With
     * no levels only the measure is written.
     */
    private void processScopeRelationships(MFWNodeHandle measure, String refID, Element response)
    {
    	//  measures had no parents, so this is good enough for weak semantic checking.
    	String measureTargetRefID = mIdManager.buildRefPath(measure);
    	String measureName = getName(measure,MAWorkingLocales.getRunLocale());
    	
    	Element elemMeasure = mIdDOMResponseBuilder.createElement(response, "measure");

        mIdDOMResponseBuilder.addAttribute(elemMeasure, "_ref", encodeSquareBrackets(refID));
        
        mIdDOMResponseBuilder.addAttribute(elemMeasure, "name", measureName);
        
    	MAScopeRelationships scopeRelationships = new MAScopeRelationships(mPGW, mQueryParser.getWorkingLocales());
    	
    	ArrayList<ArrayList<String>> levels = scopeRelationships.processScopeRelationship(measureTargetRefID, refID, measure);
    	
    	if(levels != null)
    	{
    		int size = levels.size();
    		
    		for(int k = 0; k < size; k++)
    		{
    			ArrayList<String> levelIDs = levels.get(k);
    			// first element of them array holds the level name
    			String levelName = levelIDs.get(0);
	    		for(int m = 1; m < levelIDs.size(); m++)
	    		{
	    			String levelRefID = levelIDs.get(m);
	    			Element elemLevel = mIdDOMResponseBuilder.createElement(elemMeasure, "level");
	    	        mIdDOMResponseBuilder.addAttribute(elemLevel, "_ref", encodeSquareBrackets(levelRefID));
	    	        mIdDOMResponseBuilder.addAttribute(elemLevel, "name", levelName);
	    		}
    		}
    	}
    }
    
    /**
     * Walks the schema path from its last entry toward its first, starting at the tree root. When
     * the entry at k matches the current node's name, the child named by entry k minus one becomes
     * current, or null is returned when there is none; non-matching entries are passed over. For
     * the path C, B, A and a tree A to B to C, the walk moves A to B to C and returns C. A
     * single-entry path returns the root.
     */
    private MACollectionElement findCollectionElementFromCollectionTree(ArrayList<String> xpath)
    {
        if(xpath != null)
        {
            MACollectionElement child = mPropertyParser.getCollectionsTree();
            
            // now move backwards through the xpath.
            int size = xpath.size();

            for(int k = size - 1; k >= 1; k--)
            {
                String name = xpath.get(k);

                if(name.equals(child.getName()))
                {
                    if(((k - 1)) >= 0)
                    {
                        ArrayList<MACollectionElement> children = child.getChildren();

                        // As in browseCollectionsTree, a self collection is added to its own
                        // children once, here detected by name, and this changes the shared tree.
                        if(child.getSelf() && !findInCollectionsArray(children, child))
                        {
                            children.add(child);
                        }
                        int chSize = children.size();
                        boolean found = false;
                        for(int m = 0; m < chSize; m++)
                        {
                            child = children.get(m);

                            if(child.getName().equals(xpath.get(k-1)))
                            {
                                found = true;
                                break;
                            }
                        }
                        if(!found)
                        {
                            return null;
                        }
                    }
                }
            }
            return child;
        }
        return null;
    }

    /**
     * Compares by name only, so a different element with the same name counts as present.
     */
    private boolean findInCollectionsArray(ArrayList<MACollectionElement> collections, MACollectionElement child)
    {
        int size = collections.size();

        for(int k = 0; k < size; k++)
        {
            MACollectionElement element = collections.get(k);
            if(element.getName().equals(child.getName()))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Loads the start's cached IDs and types into the ID manager. This has to run before the start
     * element is processed so that its _ref and _path, and all descendant IDs, build on the start.
     */
    private void setupForBrowsing()
    {
        mIdManager.initializeRefID(mRefID, mLastOrigRefType, mLastRefType, mLastHandle);
        mIdManager.initializePathID(mPathID);
    }

    /**
     * Writes one element per recognised special property, in the set's order; unrecognised names
     * are ignored. The separators use the expression locale, effectiveLocale uses the run locale,
     * and supportedLocales nests one locales element per locale inside an outer locales element.
     * modelSearchPath comes from the request for model.xml requests and from the parser otherwise.
     */
    private void processGlobals(Set<String>specialProperties, Locale runlocale, 
            Locale expressionLocale, Element response)
    {
        int size = specialProperties.size();
        if(size == 0)
        {
            return;
        }

        MAGlobalsProcessor globProc = new MAGlobalsProcessor(mPGW, mQueryParser.getWorkingLocales());


        Iterator<String>prit = specialProperties.iterator();

        while(prit.hasNext())
        {
            String pname = prit.next();

            if((pname.compareTo("decimalSeparator")) == 0)
            {
                Element elem =
                        mIdDOMResponseBuilder.createElement(response,"decimalSeparator");
                String decimalSeparator2 = globProc.getDecimalSeparator(expressionLocale);
                mIdDOMResponseBuilder.addAttribute(elem, "value",decimalSeparator2);

            }
            if((pname.compareTo("listSeparator") ) == 0)
            {
                Element elem =
                    mIdDOMResponseBuilder.createElement(response,"listSeparator");
                String listSeparator2 = globProc.getListSeparator(expressionLocale);
                mIdDOMResponseBuilder.addAttribute(elem, "value",listSeparator2);
            }
            if((pname.compareTo("defaultLocale")) == 0)
            {
                Element elem =
                    mIdDOMResponseBuilder.createElement(response,"defaultLocale");
                
                String defaultLocale = globProc.getDefaultLocale();
                
                mIdDOMResponseBuilder.createTextNode(elem, defaultLocale);
                
            }
            if((pname.compareTo("supportedLocales")) == 0)
            {
                Element elem =
                        mIdDOMResponseBuilder.createElement(response,"locales");
                
                Set<String> locales = globProc.getSupportedLocales();
                Iterator<String> localesIter = locales.iterator();

                while(localesIter.hasNext())
                {
                    Element childElem = mIdDOMResponseBuilder.createElement(elem, "locales");
                    String supportedLocale = localesIter.next();
                    mIdDOMResponseBuilder.createTextNode(childElem, supportedLocale);
            
                }
            }
            if((pname.compareTo("effectiveLocale")) == 0)
            {
               Element elem =
                    mIdDOMResponseBuilder.createElement(response,"effectiveLocale");
               
               String effLocale = globProc.getEffectiveContentLocale(runlocale);
               
               mIdDOMResponseBuilder.createTextNode(elem, effLocale);               
            }
            
            if((pname.compareTo("modelSearchPath")) == 0)
            {
               Element elem =
                    mIdDOMResponseBuilder.createElement(response,"modelSearchPath");
               
               String modelSearchPath;
               
               if (isModelXML())
            	   modelSearchPath = getModuleSearchPath();
               else
            	   modelSearchPath = mQueryParser.getModelSearchPath();
               
               mIdDOMResponseBuilder.addAttribute(elem, "value", modelSearchPath);        
            }
        }
    }

	/**
	 * Null when no execution or request environment is bound.
	 */
	private String getModuleSearchPath(){
		
        ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext
                .getExecutionEnvironment();

        if(execEnv == null || execEnv.getRequestEnvironment() == null)
        {
        	return null;
        }
		return execEnv.getRequestEnvironment().getModuleSearchPath();
	}
     
    /**
     * With no restricted package properties, only the name is written. Otherwise name is always
     * added, and name, description and screenTip are read from the content store object for the
     * data source, with null written as an empty string. The three null-suppression flags are read
     * from the project node. For a request of description and isNullSuppressionAllowed, the
     * package gets name, description and isNullSuppressionAllowed.
     */
    private void processPackageProperties(Element response)
    {
        Element elem = mIdDOMResponseBuilder.createElement(response,"package");
        
        
	    Map<String,Set<String> > props = mPropertyParser.getRestrictedProperties();
	    
	    Set<String> propColl = props.get("package");
	    
	    ArrayList<String> requestedPackageProperties = new ArrayList<String>();
	    //Special Properties relative to Package same as that of Special Global Properties.
        ArrayList<String> requestedPackageSpecialProperties = new ArrayList<String>();
	    
	    if(propColl == null)
	    {
	    	requestedPackageProperties.add("defaultName");
	    }
	    else
	    {
	    	// The name is added to the parser's own set, so the addition stays for any later reads
	    	// of that set.
	    	if(!propColl.contains("name")){
	    		propColl.add("name");
	    	}
	    	
	    	Iterator<String>prit = propColl.iterator();
            while(prit.hasNext()){
                String pname = prit.next();
                
            	if((pname.compareTo("name") == 0) || (pname.compareTo("description") == 0) || (pname.compareTo("screenTip") == 0)){
	            	
					if(pname.compareTo("name") == 0) 
					{
						pname="defaultName";
					}
					if(pname.compareTo("description") == 0)
					{
						pname="defaultDescription";
					}
					if(pname.compareTo("screenTip") == 0)
					{
						pname="defaultScreenTip";
					}
				
                	requestedPackageProperties.add(pname);
            	}
            	if((pname.compareTo("isNullSuppressionAllowed") == 0) || (pname.compareTo("isMultiEdgeNullSuppressionAllowed") == 0) || (pname.compareTo("isAccessToNullSuppressionOptionsAllowed") == 0)){
            		requestedPackageSpecialProperties.add(pname);
            	}
            }
	    }

	    
	    String[] propNames = null;
        
        propNames = issueStringProperties (requestedPackageProperties);
        
        MFWContentHelper.CMObjectInfo objInfo;
        
        // A content helper is created per call from the parser's passport, product locale and run
        // locale.
        MFWContentHelper hlprRCI = MFWContentHelper.create(mQueryParser.getCAMPassport(), mQueryParser.getProductLocale(), mQueryParser.getRunLocale(), null);        
	    
	    objInfo = hlprRCI.getCMObjectProperties(mQueryParser.getDataSource(), mPGW.getContext());
	    
	    for (int j=0; j<propNames.length; j++)
	    {
	    	String propName = propNames[j];
	    	String propValue = null;
	    	
	    	if(propName.compareTo("defaultName") == 0)
	    	{
	    		propName = "name";
	    		propValue = objInfo.getDefaultName();
	    		if(propValue == null)
	    		{
	    			propValue = "";
	    		}
	    	}
	    	
	    	if(propName.compareTo("defaultDescription") == 0)
	    	{
	    		propName = "description";
	    		propValue = objInfo.getDefaultDescription();
	    		if(propValue == null)
	    		{
	    			propValue = "";	//null pointer check
	    		}
	    	}
	    	
	    	if(propName.compareTo("defaultScreenTip") == 0)
	    	{
	    		propName = "screenTip";
	    		propValue = objInfo.getDefaultScreenTip();
	    		if(propValue == null)
	    		{
	    			propValue = "";	//null pointer check
	    		}
	    	}
	    	
	    	mIdDOMResponseBuilder.addAttribute(elem, propName, propValue); 
	    }
	    
	    for (int i=0; i<requestedPackageSpecialProperties.size(); i++)
	    {
	    	String reqPropName = requestedPackageSpecialProperties.get(i);
	    	String propValue;
	    
	    	propValue = "";
	    	
			if((reqPropName.compareTo("isNullSuppressionAllowed") == 0) || (reqPropName.compareTo("isMultiEdgeNullSuppressionAllowed") == 0) || (reqPropName.compareTo("isAccessToNullSuppressionOptionsAllowed") == 0)){
				propValue = getSimplePropertyValue(getProjectNode(), MODEL_RES.getResourceID(reqPropName));
			}
	    
	    	mIdDOMResponseBuilder.addAttribute(elem, reqPropName, propValue);
	    }
    }
    
    /**
     * Copies the names into an array in list order.
     */
    private String[] issueStringProperties(ArrayList<String> propNames)
    {
    	String[] names = new String[propNames.size()];
        for(int idx = 0; idx < propNames.size(); idx++)
        {
            String aProp = propNames.get(idx);
            names[idx] = aProp;
        }
        return names;    	
    }
    
    /**
     * Doubles every ']' that is followed, after optional whitespace, by a character other than
     * '.'. The extra ']' is placed right after the original, before the whitespace. For example,
     * "[x]y" becomes "[x]]y", "[x] y" becomes "[x]] y", and "[x].[y]" is unchanged because a
     * trailing ']' is never doubled. Null or empty input gives "". The input is returned as is
     * when nothing changes, and a builder is only created on the first change.
     */
    public static String encodeSquareBrackets(String id)
    {
        if(id == null || id.length() == 0)
        {
            return "";
        }

        StringBuilder newID = null;

        int len = id.length();
        boolean found = false;
        int index = 0;
        int whitespace = 0; // count white space following a ']'
        for(int i = 0; i < len; i++)
        {
            char ch = id.charAt(i);
            // Only the characters following a ']' need to be examined
            if(found)
            {
                switch(ch)
                {
                case '.':
                    found = false;
                    whitespace = 0;
                    break;
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                    whitespace++;
                    continue;
                default:
                    // realloc is going to occur
                    if(newID == null)
                    {
                        newID = new StringBuilder(id.length() + 1);
                    }
                    // Append everything up till this ']'
                    newID.append(id.subSequence(index, i - whitespace));
                    // Append the closing bracket
                    newID.append(']');
                    // Append the white space preceding the current character
                    newID.append(id.subSequence(i - whitespace, i));
                    // Reset the whitespace counter
                    whitespace = 0;
                    // Continue copying from the current character
                    index = i;
                    found = false;
                    break;
                }
            }
            // No continue, so ']' can be processed. This is intentional.
            if(ch == ']')
            {
                found = true;
            }
        }
        if(newID != null)
        {
            // Append any trailing characters.
            newID.append(id.subSequence(index, id.length()));
            return newID.toString();
        }
        else
        {
            return id;
        }
    }

    /**
     * Without constraints every object passes.
     */
    private boolean constraintsFilter(MFWNodeHandle handle)
    {
        if(mConstraintProcessor.hasConstraints())
        {
            return mConstraintProcessor.evaluate(handle);
        }
        else
        {
            // if no constraints returns true.
            return true;
        }
    }

    /**
     * Returns the parent only when its type name is a requested collection, otherwise null.
     */
    private MFWNodeHandle getParent(MFWNodeHandle startingHandle)
    {
        MFWNodeHandle parent = startingHandle.getParent();
        String name = parent.getInfo().getName();

        if(mPropertyParser.findCollection(name))
        {
            return parent;
        }
        return null;
    }

    /**
     * Walks up from the start, stopping at the project. Parents whose type is requested are
     * inserted at the front, so the list runs from outermost to innermost, and neither the start
     * nor the project is included.
     */
    private ArrayList<MFWNodeHandle> getAncestors(MFWNodeHandle startingHandle)
    {
        MFWNodeHandle handle = startingHandle;
        ArrayList<MFWNodeHandle> ancestors = new ArrayList<MFWNodeHandle>();

        while(handle != null)
        {
            handle = handle.getParent();

            if(handle.getInfo().getRID() == MFWModelRes.getInstance().RID_project)
            {
                break;
            }
            String name = handle.getInfo().getName();
            if(mPropertyParser.findCollection(name))
            {
                ancestors.add(0, handle);
            }
        }

        return ancestors;
    }

    /**
     * Collects the parent's other children whose type is an allowed sibling. Each is inserted at
     * the front, so the list ends up in reverse gateway order.
     */
    private ArrayList<MFWNodeHandle> getSiblings(MFWNodeHandle startingHandle)
    {
        ArrayList<MFWNodeHandle> siblings = new ArrayList<MFWNodeHandle>();

        MFWNodeHandle parent = startingHandle.getParent();

        if(parent != null)
        {
            MFWNodeHandle[] handles = mPGW.getAllObjectChildren(parent);

            for(int k = 0; k < handles.length; k++)
            {
                MFWNodeHandle handle = handles[k];
                if(!handle.equals(startingHandle))
                {
                    if(mPropertyParser.findAllowedSibling(handle.getInfo().getName()))
                    {
                        if(siblings.size() == 0)
                        {
                            siblings.add(handle);
                        }
                        else
                        {
                            siblings.add(0, handle);
                        }
                    }
                }
            }
        }
        return siblings;
    }

    /**
     * Ancestors are nested each inside the previous one and the innermost is returned; otherwise
     * the requested parent is nested in the response. Siblings are added directly under the
     * response and reset the returned element to the response, so the start then sits beside them
     * rather than under the ancestor chain. Each object gets IDs built from its full path, and the
     * ID manager's earlier state is restored at the end.
     */
    private Element processAncestorsSiblingsParentProperties(MFWNodeHandle startingHandle, Element response)
    {
        boolean parentProp = mPropertyParser.findVirtualProperty("_parent");
        boolean ancestorsProp = mPropertyParser.findVirtualProperty("_ancestors");
        boolean siblingsProp = mPropertyParser.findVirtualProperty("_siblings");

        short lastRefType = mIdManager.getLastRefType();
        short lastOrigRefType = mIdManager.getLastOrigRefType();
        MFWNodeHandle lastHandle = mIdManager.getLastHandle();
        String lastRefID = mIdManager.getRefID();
        String lastPathID = mIdManager.getPathID();
        Element elem = response;

        if(ancestorsProp)
        {
            ArrayList<MFWNodeHandle> ancestors = getAncestors(startingHandle);
            for(int k = 0; k < ancestors.size(); k++)
            {
                MFWNodeHandle handle = ancestors.get(k);
                String ref2 = mIdManager.buildRefPath(handle);
                String path = mIdManager.buildFullPath(handle);
                mIdManager.initializePathID(path);
                mIdManager.initializeRefID(ref2, handle.getInfo().getRID(), handle.getInfo().getRID(), null);
                // The handle is passed as its own shortcut target, so property lookups go through
                // getShortcutPropertyValues against the same object.
                elem = processProperties(handle, handle, elem);
            }
        }
        else if(parentProp)   
        {
            MFWNodeHandle handle = getParent(startingHandle);
            
            if(handle != null)
            {
                String ref2 = mIdManager.buildRefPath(handle);

                String path = mIdManager.buildFullPath(handle);
                mIdManager.initializePathID(path);
                mIdManager.initializeRefID(ref2, handle.getInfo().getRID(), handle.getInfo().getRID(), null);
                elem = processProperties(handle, handle, elem);
            }
        }
        if(siblingsProp)
        {
            ArrayList<MFWNodeHandle> siblings = getSiblings(startingHandle);

            for(int k = 0; k < siblings.size(); k++)
            {
                MFWNodeHandle handle = siblings.get(k);
                String ref2 = mIdManager.buildRefPath(handle);
                
                String path = mIdManager.buildFullPath(handle);
                mIdManager.initializePathID(path);
                mIdManager.initializeRefID(ref2, handle.getInfo().getRID(), handle.getInfo().getRID(), null);
                processProperties(handle, handle, response);
                elem = response;
            }
        }

        mIdManager.initializeRefID(lastRefID, lastOrigRefType, lastRefType, lastHandle);
        mIdManager.initializePathID(lastPathID);

        return elem;
    }

    public String getStartingElementType()
    {
        return mRootCollectionName;
    }

    
    /**
     * Ignores the handle and returns the ID manager's current ref ID, which during browsing
     * belongs to the object queryObject is processing.
     */
    @Override
    protected String getCurrentRefId(MFWNodeHandle objectHandle)
    {
       return mIdManager.getRefID();
    }


    /**
     * Created once per executor and re-initialised in each executeQuery; every method reads the
     * parsed properties and collection tree from it.
     */
    private MAPropertyParser mPropertyParser = new MAPropertyParser();
    private MAQueryParser mQueryParser = null;
    private MAShortcutProcessor mMAShortcutProcessor = null;
    /**
     * Holds the current ref and path IDs that processVirtualProperty writes; browsing saves and
     * restores it around each object.
     */
    private MAIDManager mIdManager = null;
    private MADOMResponseBuilder mIdDOMResponseBuilder = null;
    private MAConstraintProcessor mConstraintProcessor = null;

    private MFWGateway mPGW = null;

    /**
     * Start state captured in executeQuery and loaded into the ID manager by setupForBrowsing; -1
     * and null mean no start has been resolved.
     */
    private short mLastRefType = -1;
    private short mLastOrigRefType = -1;
    private String mRefID = null;
    private String mPathID = null;
    private MFWNodeHandle mLastHandle = null;
    private String mStartAtRef = null;
    private String mStartAtPath = null;
    private String mRootCollectionName = null;

    private String promptFilterItemRef = "promptFilterItemRef";
    private String trueValue = "true";
    
    private ParameterAccessCoordinator mPAC = null;
    
    /**
     * Set once when the class is initialised: null when the replacement feature is disabled, and
     * the configured value (default empty string) when enabled.
     */
    private static String replacement = null;
    
    /**
     * Compared lexicographically with GenerateV5 and hasMultipleStartPaths in executeQuery.
     */
    private static final String FALSE = "false";
	private static final String ma4j_suppressPromptFilterItemRef = "ma4j.suppressPromptFilterItemRef[@enabled]";

    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
    		"Exception", LogLevel.ERROR);
    
    static {
        // Read once at class initialisation, so later configuration changes are not picked up; the
        // feature counts as enabled when the setting is absent.
        XQEConfiguration configuration =
                XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        if(configuration.getBooleanProperty("ma4j.replaceInvalidXmlCharacter[@enabled]", true))
        {
	        replacement = configuration.getStringProperty("ma4j.replaceInvalidXmlCharacter[@value]", "");
        }
    }

    /**
     * Null when the replacement setting is disabled.
     */
    public static String getInvalidXmlCharacterReplacement()
    {
        return replacement;
    }
}
