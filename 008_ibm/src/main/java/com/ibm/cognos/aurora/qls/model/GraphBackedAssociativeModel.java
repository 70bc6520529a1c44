/*
 * Implements an associative model over a property graph: each node is a graph vertex and each edge
 * a graph arc, with node and edge state stored as vertex and arc property values under keys such
 * as "__type", "__conceptName" and "__dataItemId". NodeAdapter and EdgeAdapter wrap vertices and
 * arcs through soft-reference caches keyed by graph id, so repeated lookups tend to return the
 * same adapter, and the delete methods evict entries before removing graph elements. Data item ids
 * are resolved by walking a tree of data containers from the root container, and physical models
 * are kept by data source name. Binary encoding writes the graph, the physical models and the root
 * container in that order, and decoding reads them back in the same order and then recomputes
 * stable node ids. Hierarchy and query-attribute calls reject a null session and then delegate to
 * a HierarchyManager built over this model.
 */
package com.ibm.cognos.aurora.qls.model;

import com.ibm.cognos.aurora.api.model.ECardinality;
import com.ibm.cognos.aurora.api.model.ENodeType;
import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.IDataContainer;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.IDataItemStats;
import com.ibm.cognos.aurora.api.model.IEdge;
import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.IQualityOfService;
import com.ibm.cognos.aurora.api.model.physical.EPhysicalModelType;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalMetadata;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModelFactory;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.ISession;
import com.ibm.cognos.aurora.api.smd.kb.IConcept;
import com.ibm.cognos.aurora.api.smd.kb.IConceptInventory;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.cognos.aurora.api.util.MultiPartIdentifier;
import com.ibm.cognos.aurora.core.graph.api.ArcFilters;
import com.ibm.cognos.aurora.core.graph.api.IArc;
import com.ibm.cognos.aurora.core.graph.api.IGraph;
import com.ibm.cognos.aurora.core.graph.api.IVertex;
import com.ibm.cognos.aurora.core.graph.api.IVertexIndex;
import com.ibm.cognos.aurora.core.graph.api.NoSuchArcException;
import com.ibm.cognos.aurora.core.graph.api.NoSuchVertexException;
import com.ibm.cognos.aurora.core.graph.persist.bin.BinaryGraphReader;
import com.ibm.cognos.aurora.core.graph.persist.bin.BinaryGraphWriter;
import com.ibm.cognos.aurora.core.graph.persist.bin.BinaryValueSerializer;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.core.model.DataContainer;
import com.ibm.cognos.aurora.core.model.NavigationHelper;
import com.ibm.cognos.aurora.core.model.NodeFilters;
import com.ibm.cognos.aurora.core.util.ConcurrentSoftReferenceCache;
import com.ibm.cognos.aurora.core.util.Dictionary;
import com.ibm.cognos.aurora.core.util.SoftReferenceCache;
import com.ibm.cognos.aurora.core.util.collection.EmptyIterable;
import com.ibm.cognos.aurora.core.util.collection.FilteringIterable;
import com.ibm.cognos.aurora.core.util.collection.IFilter;
import com.ibm.cognos.aurora.core.util.collection.IMapper;
import com.ibm.cognos.aurora.core.util.collection.MappingIterable;
import com.ibm.cognos.aurora.core.util.collection.UnionIterable;
import com.ibm.cognos.aurora.core.xml.DOM4JUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Implementation of IAssociativeModel backed by a IGraph.
 */
public class GraphBackedAssociativeModel implements IAssociativeModel {

    private static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls");
    
    /**
     * May be null when the single-argument constructor is used; decodeBinary then needs a physical
     * model factory in the encoder context whenever any physical models are stored.
     */
    private final IQueryLogicalStorage mQLS;
    /**
     * Assigned after construction; NodeAdapter.getConcept resolves stored concept names through it
     * and yields null while it is unset.
     */
    private IConceptInventory mConceptInv; 
    private final IGraph mGraph;
    /**
     * Index over the "__stableId" vertex property, which NodeAdapter.setStableId writes; findNode
     * uses it for every id that does not start with '#'.
     */
    private final IVertexIndex mStableIdIndex; 
    /**
     * Keyed by data source name, so adding a model whose data source has the same name replaces
     * the earlier one.
     */
    private final Map<String, IPhysicalModel> mPhysicalModelsByName = new HashMap<String, IPhysicalModel>();
    /**
     * Not final because decodeBinary replaces it with a freshly decoded container.
     */
    private DataContainer mRootContainer;
    /**
     * Adapters are held softly and may be reclaimed, after which wrap builds a new adapter;
     * because adapter equality is based on the wrapped vertex or arc, a rebuilt adapter still
     * equals the old one.
     */
    private final SoftReferenceCache<Integer, NodeAdapter> mNodeCache = new ConcurrentSoftReferenceCache<Integer, NodeAdapter>();
    private final SoftReferenceCache<Integer, EdgeAdapter> mEdgeCache = new ConcurrentSoftReferenceCache<Integer, EdgeAdapter>();
    /**
     * Set only after saveTo or loadFrom finishes encoding or decoding without an exception.
     */
    private String mFilePath;
    
    /**
     * Read-only map of the quality-of-service answers given by qualityOfService.
     */
    private final Map<IQualityOfService.QOS_FEATURE, String> qualityOfService;

    /**
	 * @return the creationTime
	 */
	public Date getCreationTime() {
		return mCreationTime;
	}

	/**
     * Creation time.
     */
    private final Date mCreationTime;
    
    /**
     * Hierachy Manager.
     */
    private final HierarchyManager hierarchyManager;
    
    /**
     * Instantiates a new graph backed associative model.
     *
     * @param theGraph the the graph
     */
    public GraphBackedAssociativeModel(IGraph theGraph)
    {
        // A model built this way has no query logical storage, so it cannot fall back to that
        // storage for a physical model factory during decoding.
        this(null, theGraph);
    }
    
	/**
     * Instantiates a new graph backed associative model.
     *
     * @param qls the qls
     * @param theGraph the the graph
     */
    public GraphBackedAssociativeModel(IQueryLogicalStorage qls, IGraph theGraph)
    {
        mQLS = qls;
        mGraph = theGraph;
        // The index is created over the same "__stableId" property key that NodeAdapter reads and
        // writes, which is what lets findNode resolve stable ids.
        mStableIdIndex = mGraph.createVertexIndex("stableIdIndex", "__stableId");
        // The root container named "root" is the one that findDataItem treats as part 0 of every
        // data item id.
        mRootContainer = new DataContainer(this, null, "root", "root");
        
        mCreationTime = new Date();
        
        final Map<IQualityOfService.QOS_FEATURE, String> qosMap = new HashMap<IQualityOfService.QOS_FEATURE, String>(2);
        // Both supported features are reported as "false"; any other feature has no entry.
        qosMap.put(IQualityOfService.QOS_FEATURE.OVERLAPPING_HIERARCHY_SUPPORT, Boolean.FALSE.toString());
        qosMap.put(IQualityOfService.QOS_FEATURE.INSTANT_HIERARCHY_SUPPORT, Boolean.FALSE.toString());
        
        qualityOfService = Collections.unmodifiableMap(qosMap);
        // Created last, so every other field is already assigned by the time the manager receives
        // this model.
        hierarchyManager = new HierarchyManager(this);
    }
    
    /**
     * Gets the node cache.
     *
     * @return the node cache
     */
    SoftReferenceCache<Integer, NodeAdapter> getNodeCache()
    {
        // Package-private so NodeAdapter.wrap can share one cache per model.
        return mNodeCache;
    }

    /**
     * Gets the edge cache.
     *
     * @return the edge cache
     */
    SoftReferenceCache<Integer, EdgeAdapter> getEdgeCache()
    {
        // Used by EdgeAdapter.wrap in the same way the node cache is used by NodeAdapter.wrap.
        return mEdgeCache;
    }

    @Override
    public IQueryLogicalStorage getQLS() {
        return mQLS;
    }

	/**
     * Sets the concept inventory.
     *
     * @param conceptInv the new concept inventory
     */
    public void setConceptInventory(IConceptInventory conceptInv)
    {
        mConceptInv = conceptInv;
    }
    
    /**
     * Gets the concept inventory.
     *
     * @return the concept inventory
     */
    public IConceptInventory getConceptInventory()
    {
        return mConceptInv;
    }
    
    @Override
    public Collection<IPhysicalModel> getPhysicalModels() 
    {
        // Returns a read-only view that follows later additions, not a snapshot.
        return Collections.unmodifiableCollection(mPhysicalModelsByName.values());
    }

    @Override
    public IPhysicalModel getPhysicalModel(String dataSourceName) 
    {
        return mPhysicalModelsByName.get(dataSourceName);
    }
    
    public void addPhysicalModel(IPhysicalModel physicalModel)
    {
        mPhysicalModelsByName.put(physicalModel.getDataSource().getName(), physicalModel);
    }
    
    public IDataContainer getRootContainer()
    {
        return mRootContainer;
    }
    
    public IDataItem findDataItem(MultiPartIdentifier id)
    {
        // An id needs at least the root part plus one name, so a one-part id is rejected with an
        // exception rather than answered with null.
        if (id.length() < 2) {
            throw new IllegalArgumentException("Invalid data item id: " + id.toUniqueName());
        }
        // Resolution starts at part 1 because part 0 stands for the root container itself.
        return findDataItem(id, 1, mRootContainer); // start from 1 as index 0 is root
    }
    
    /**
     * Descends one container per id part and reads the last part as a data item name; for example,
     * for parts root, sales, orders, amount it goes root to "sales" to "orders" and returns the
     * item "amount" from "orders", or null as soon as any container along the way is missing.
     */
    private IDataItem findDataItem(MultiPartIdentifier id, int index, IDataContainer container)
    {
        // handle the case when id ends with child namespaces
        if (index >= id.length()) {
            return null;
        }
        
        if(index == id.length() - 1) {
            return container.getDataItemByName(id.getPart(index));
        }
        
        final IDataContainer child = container.getChild(id.getPart(index)); 
        if (null == child) {
            return null;
        }
        
        return findDataItem(id, index + 1, child);
    }
    
    public Set<IConcept> getAllConcepts()
    {
        // A set is used so that a concept shared by several nodes is reported once; nodes whose
        // concept cannot be resolved are skipped.
        final Set<IConcept> conceptsFound = new HashSet<IConcept>();
        for(INode n : getNodes()) {
            IConcept concept = n.getConcept();
            if(null != concept) conceptsFound.add(concept);
        }
        return conceptsFound;
    }
    
    public int nodeCount() 
    {
        return mGraph.numVertices();
    }

    @Override
    public Iterable<INode> getNodes() 
    {
        // The vertices are wrapped lazily, one at a time, as the caller iterates.
        return NodeAdapter.wrap(this, mGraph.vertices());
    }

    public INode findNode(String id) 
    {        
        // A null or empty id yields null rather than an exception.
        if(null == id || id.length() == 0) return null;
        try {
            IVertex adaptee;
            // The '#' form is what NodeAdapter.getId returns for a node with no stable id; for
            // example "#42" reads vertex 42, while ids such as "@x" or "cat:@x" go through the
            // stable-id index.
            if(id.charAt(0) == '#') {
                final int vertexId = Integer.parseInt(id.substring(1));
                adaptee = mGraph.getVertex(vertexId);
            }
            else {
                adaptee = mStableIdIndex.lookup(id);
            }
            if(null == adaptee) {
                return null;
            }
            return NodeAdapter.wrap(this, adaptee);
        }
        catch(NoSuchVertexException ex) {
            // An unknown vertex number, or text after '#' that is not a number (such as "#abc"),
            // yields null.
            return null;
        }
        catch(NumberFormatException ex) {
            // invalid string format, return null
            return null;
        }
    }

    public Iterable<INode> findNodes(IFilter<INode> condition)
    {
        // The filter is applied lazily during iteration, so the condition is evaluated again on
        // every pass.
        return new FilteringIterable<INode>(getNodes(), condition);
    }

    /**
     * Type, concept and confidence level are always written to the vertex, but the data item only
     * when it is non-null; the new node has no stable id until rebuildIndexes runs, so its id
     * takes the "#n" form.
     */
    public INode createNode(ENodeType type, IConcept concept, IDataItem dataItem, float confidenceLevel) 
    {
        IVertex v = mGraph.newVertex();
        final NodeAdapter adapter = NodeAdapter.wrap(this, v);
        adapter.setType(type);
        adapter.setConcept(concept);
        adapter.setConfidenceLevel(confidenceLevel);
        if(null != dataItem) {
            adapter.setDataItem(dataItem);
        }
        return adapter;
    }

    public void deleteNode(String id) 
    {
        // Accepts either id form; an id that matches no node is silently ignored.
        INode node = findNode(id);
        if(null == node) return;
        IVertex adaptee = ((NodeAdapter)node).getAdaptee();
        // The cached adapter is evicted before the vertex is removed so the cache keeps no adapter
        // for a vertex that has left the graph.
        mNodeCache.remove(adaptee.getId());
        mGraph.removeVertex(adaptee);
    }

    public int edgeCount() 
    {
        return mGraph.numArcs();
    }    
    
    public Iterable<IEdge> getEdges() 
    {
        return EdgeAdapter.wrap(this, mGraph.arcs());
    }

    /**
     * Edge ids are plain decimal arc numbers, as EdgeAdapter.getId produces; a null or non-numeric
     * id makes parseInt throw NumberFormatException, which is turned into null.
     */
    public IEdge findEdge(String id) 
    {
        try {
            return EdgeAdapter.wrap(this, this.mGraph.getArc(
                    Integer.parseInt(id)));
        }
        catch(NoSuchArcException ex) {
            return null;
        }
        catch(NumberFormatException ex) {
            // invalid string format, return null
            return null;
        }
    }

    public Iterable<IEdge> findEdges(IFilter<IEdge> condition) 
    {
        return new FilteringIterable<IEdge>(getEdges(), condition);
    }

    /**
     * Both nodes must be NodeAdapter instances, since their vertices are taken by cast; the label
     * lives on the arc itself, while cardinality and the whole-part flag become arc properties.
     */
    public IEdge createEdge(INode start, INode end, String label, ECardinality cardinality, boolean isWholePart) 
    {
        IVertex v1 = ((NodeAdapter)start).getAdaptee();
        IVertex v2 = ((NodeAdapter)end).getAdaptee();
        IArc arc = mGraph.newArc(v1, v2);
        arc.setLabel(label);
        final EdgeAdapter adapter = EdgeAdapter.wrap(this, arc);
        adapter.setCardinality(cardinality);
        adapter.setWholePart(isWholePart);
        return adapter;
    }

    public void deleteEdge(String id) 
    {
        // An unknown or unparsable id is ignored, and the adapter is evicted before the arc is
        // removed, as in deleteNode.
        IEdge edge = findEdge(id);
        if(null == edge) return;
        IArc adaptee = ((EdgeAdapter)edge).getAdaptee();
        mEdgeCache.remove(adaptee.getId());
        mGraph.removeArc(adaptee);
    }

    public void encodeBinary(DataOutput out, EncoderContext ctx) throws IOException 
    {
        // Exposes this model under "associativeModelRef" to the nested encode calls that receive
        // ctx; the finally block pops it even when encoding fails.
        ctx.push("associativeModelRef", this);
        try {
            BinaryValueSerializer valueSerializer = new BinaryValueSerializer();
            BinaryGraphWriter graphWriter = new BinaryGraphWriter(out, valueSerializer);
            
            // Stream layout: the graph, an int count of physical models, then for each model a
            // short type ordinal followed by its own encoding, and finally the root container;
            // decodeBinary reads exactly this order.
            graphWriter.writeGraph(mGraph);
            
            out.writeInt(mPhysicalModelsByName.size());
            for(IPhysicalModel physModel : mPhysicalModelsByName.values()) {
                // The type is written as an enum ordinal, and decoding indexes
                // EPhysicalModelType.values() with it, so reordering that enum changes how
                // existing streams decode.
                out.writeShort(physModel.getType().ordinal());
                physModel.encodeBinary(out, ctx);
            }
                        
            mRootContainer.encodeBinary(out, ctx);
        }
        finally {
            ctx.pop("associativeModelRef");
        }
    }

    public void decodeBinary(DataInput in, EncoderContext ctx) throws IOException 
    {
        ctx.push("associativeModelRef", this);
        try {
            BinaryValueSerializer valueSerializer = new BinaryValueSerializer();
            BinaryGraphReader graphReader = new BinaryGraphReader(in, valueSerializer);
            
            // Both adapter caches are cleared before the graph is reset so that no cached adapter
            // survives pointing at an old vertex or arc.
            mNodeCache.clear();
            mEdgeCache.clear();
            mGraph.clear();
            graphReader.readGraph(mGraph);
            
            mPhysicalModelsByName.clear();
            int sz = in.readInt();
            if(sz > 0) {
                // The factory is taken from the context first and from the query logical storage
                // second, and is only needed when at least one physical model is stored, so a
                // stream with a count of zero decodes without any factory.
                IPhysicalModelFactory physModelFactory = ctx.peekChecked("physicalModelFactory", IPhysicalModelFactory.class);
                if(null == physModelFactory) {
                    if(null == mQLS) {
                        throw new RuntimeException("No physical model factory was in context");
                    }
                    physModelFactory = mQLS.getPhysicalModelFactory();
                }
                for(int i = 0; i < sz; ++i) {
                    EPhysicalModelType type = EPhysicalModelType.values()[in.readShort()];
                    IPhysicalModel physModel = physModelFactory.create(type);
                    physModel.decodeBinary(in, ctx);
                    // Re-keys each decoded model by its data source name, so two models with the
                    // same name leave only the last one read.
                    addPhysicalModel(physModel);
                }
            }
            
            // A new root container replaces the old one instead of being decoded into it.
            mRootContainer = new DataContainer(this);
            mRootContainer.decodeBinary(in, ctx);
            
            // Must follow the root container decode, because stable ids are derived from data item
            // ids that are resolved through the containers.
            this.rebuildIndexes();
        }
        finally 
        {
            ctx.pop("associativeModelRef");
        }
    }

    public String getFilePath()
    {
        return mFilePath;
    }
    
    public void saveTo(String path) throws IOException {
        final EncoderContext ctx = new EncoderContext();
        // Both saveTo and loadFrom place a new Dictionary under "keyDictionary", so encoding and
        // decoding start from matching, empty contexts.
        ctx.put("keyDictionary", new Dictionary());
        final FileOutputStream fos = new FileOutputStream(path);
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(new BufferedOutputStream(fos));
            encodeBinary(dos, ctx);
            mFilePath = path;
        }
        finally {
            if (null!=dos) {
                // Closing the data stream also flushes its buffer and closes the underlying file
                // stream.
                dos.close();
            } 
        }
    }

    public void loadFrom(String path) throws IOException {
        EncoderContext ctx = new EncoderContext();
        ctx.put("keyDictionary", new Dictionary());
        FileInputStream fis = new FileInputStream(path);
        try {
            final DataInputStream dis = new DataInputStream(new BufferedInputStream(fis));
            decodeBinary(dis, ctx);
            mFilePath = path;
        }
        finally {
            // Only the file stream is closed here; the buffered and data streams wrapping it read
            // from that same file.
            fis.close();
        }
    }
    
	/**
	 * Builds the whole XML document in memory through the private overload, then writes it to the
	 * given file.
	 */
	public void dumpToXML(String path, ISession userSession) {
		Document doc = DOM4JUtil.createDocument();
		dumpToXML(doc, userSession);
		try {
			DOM4JUtil.serializeDocument(new File(path), doc, true);
		} catch (IOException ex) {
		}
	}

	/**
	 * Returns the serialized XML, or null when serialization throws an IOException.
	 */
	public String dumpToXML(ISession userSession) {
		Document doc = DOM4JUtil.createDocument();
		dumpToXML(doc, userSession);
		try {
		StringWriter writer = new StringWriter();
			DOM4JUtil.serializeDocument(writer, doc, true); 
			return writer.toString();
		}
		catch (IOException ex) {
		}
		return null;
	}
    
    public void rebuildIndexes()
    {
        // Stable node ids are the only index this model rebuilds.
        rebuildStableNodeIds();
    }
    
    private void rebuildStableNodeIds()
    {
        for(INode n : getNodes()) {
            final NodeAdapter adapter = (NodeAdapter)n;
            // Each id is cleared first so a node that has lost its data item does not keep an
            // outdated stable id.
            adapter.setStableId(null); // reset
            if(n.isMetric() || n.isAttribute()) {
                if(null != n.getDataItem()) {
                    adapter.setStableId("@" + n.getDataItem().getId().toUniqueName());
                }
            }
            else {
                INode defaultAttr = NavigationHelper.getDefaultAttributeNode(n);
                if(null != defaultAttr && null != defaultAttr.getDataItem()) { 
                    adapter.setStableId("cat:@" + defaultAttr.getDataItem().getId().toUniqueName());
                }
            }
        }
    }
    
    private void dumpToXML(Document doc, ISession userSession) {
		
    	EncoderContext ctx = new EncoderContext(); 
		// The "stableTestOutput" flag is placed in the context handed to each physical model's
		// encodeElement call.
		ctx.put("stableTestOutput", Boolean.TRUE); 
		
    	Element rootElem = doc.addElement("model");
		
    	// 1. Dump the physical models
		Element physModelsElem = rootElem.addElement("physicalModels");
		for (IPhysicalModel physModel : mPhysicalModelsByName.values()) {
			physModel.encodeElement(physModelsElem.addElement("physicalModel"), ctx);
		}
		
		// 2. Dump the logical layer
		dumpDataContainerToXML(rootElem.addElement("rootContainer"), mRootContainer);
		
		// 3. Dump nodes
		Element nodesElem = rootElem.addElement("nodes");
		for (INode n : getNodes()) {
			dumpNodeToXML(nodesElem.addElement("node"), n);
		}
		
		// 3a. Dump hierarchies
		Element hierarchyElem = rootElem.addElement("hierarchies");
		// Hierarchies require a non-null session; with a null session checkSession throws before
		// any edges are written.
		for (IHierarchy hierarchy : getHierarchies(userSession)) {
			dumpHierarchyToXML(hierarchyElem.addElement("hierarchy"), hierarchy);
		}
		
		// 4. Dump edges
		Element edgesElem = rootElem.addElement("edges");
		for (IEdge e : getEdges()) {
			dumpEdgeToXML(edgesElem.addElement("edge"), e);
		}
		
	}
    
    /**
     * Recurses through child containers; "nodes" and "dataItems" elements are always written, even
     * when empty, while "children" is written only when the container has children.
     */
    private void dumpDataContainerToXML(Element e, IDataContainer dc) {
    	e.addAttribute("id", dc.getId().toUniqueName());
    	e.addAttribute("name", dc.getName());
    	e.addAttribute("type", dc.getType());
    	
		// 1. Dump nodes
		Element nodesElem = e.addElement("nodes");
		for (INode n : dc.getNodes()) {
			dumpNodeToXML(nodesElem.addElement("node"), n);
		}
    	
		// 2. Dump data items
		Element dataItemsElem = e.addElement("dataItems");
		for (IDataItem di: dc.getDataItems()) {
			dumpDataItemToXML(dataItemsElem.addElement("dataItem"), di);
		}
    	
		// 3. Dump children
		if (!dc.getChildren().isEmpty()) {
			Element childrenElem = e.addElement("children");
			for (IDataContainer child : dc.getChildren()) {
				dumpDataContainerToXML(childrenElem.addElement("container"), child);
			}
		}
		
    }
    
    private void dumpDataItemToXML(Element e, IDataItem di) {
    	e.addAttribute("name", di.getName());
    	e.addAttribute("dataType", di.getDataType().toString());
		// The physical model and metadata attributes are written only when the item has physical
		// metadata.
		if (di.getPhysicalMetadata() != null) {
			IPhysicalMetadata physMetadata = di.getPhysicalMetadata();
			IPhysicalModel physModel = physMetadata.getModel();
			e.addAttribute("physicalModel", physModel.getDataSource().getName());
			e.addAttribute("physicalMetadata", physMetadata.getInternalUniqueName());
		}
    	for (String propName : di.getPropertyNames()) {
    		// The TABLE_NAME property is left out; every other property becomes an XML attribute
    		// holding its string value.
    		if ("TABLE_NAME".equals(propName)) 
    			continue;
    		
    		IValue propValue = di.getProperty(propName);
    		e.addAttribute(propName, propValue.stringValue());
    	} 
    	IDataItemStats stats = di.getStats();
    	// Stats elements are written only when stats exist; String.valueOf renders a null minimum
    	// or maximum as "null".
    	if (null != stats) {
    		e.addElement("count").setText(Long.toString(stats.count()));
    		e.addElement("distinctCount").setText(Long.toString(stats.distinctCount()));
    		e.addElement("nullCount").setText(Long.toString(stats.nullCount()));
    		e.addElement("minValue").setText(String.valueOf(stats.minValue()));
    		e.addElement("maxValue").setText(String.valueOf(stats.maxValue()));
    	}
    	 
    }
    
	private void dumpNodeToXML(Element e, INode n) {
		// The id is the stable id or the "#n" form, matching the start and end values written for
		// edges.
		e.addAttribute("id", n.getId());
		e.addAttribute("label", n.getLabel());
		e.addAttribute("type", n.getType().toString());
		e.addAttribute("confidenceLevel", Float.toString(n.getConfidenceLevel()));
		// The concept and data item attributes are left out when the node has none.
		if (n.getConcept()!= null)
			e.addAttribute("concept", n.getConcept().getName());
		if (n.getDataItem()!= null)
			e.addAttribute("dataItem", n.getDataItem().getName());  
	}
	
	private void dumpHierarchyToXML(Element e, IHierarchy n) {
		e.addAttribute("uniqueName", n.getUniqueName());
		e.addAttribute("caption", n.getCaption());
		// isValues() may be unsupported; the attribute is then left out
	    try {
	    	e.addAttribute("isValues", Boolean.toString(n.isValues()));
	    } catch (UnsupportedOperationException exception) {}
		// Non-value hierarchies list their levels as attributes; value hierarchies list their root
		// members instead.
		if (n.isValues() == false) {
			Element attributes = e.addElement("attributes");
			for (IAttribute attribute : n.getLevels()) {
				dumpAttributeToXML(attributes.addElement("attribute"), attribute);
			}
		} else {
			Element attributes = e.addElement("members");
			for (IMember member : n.getRootMembers()) {
				dumpMemberToXML(attributes.addElement("member"), member);
			}
		}
	}
	
	private void dumpAttributeToXML(Element e, IAttribute n) {
		e.addAttribute("uniqueName", n.getUniqueName());
		e.addAttribute("caption", n.getCaption());
	}
	
	private void dumpMemberToXML(Element e, IMember n) {
		e.addAttribute("uniqueName", n.getUniqueName());
		e.addAttribute("caption", n.getCaption());
	}
	
	private void dumpEdgeToXML(Element e, IEdge edge) {
		e.addAttribute("id", edge.getId());
		e.addAttribute("label", edge.getLabel());
		e.addAttribute("wholePart", Boolean.toString(edge.isWholePart()));
		e.addAttribute("cardinality", edge.getCardinality().toString());
		// Start and end are given as node ids, so they can be matched against the id attributes of
		// the dumped nodes.
		e.addAttribute("start", edge.getStart().getId());
		e.addAttribute("end", edge.getEnd().getId());
	}
	
	/**
	 * Adapts a vertex to INode; all persistent state lives in vertex properties, and the only
	 * fields besides the model and vertex are the resolved data item and concept, which are shared
	 * because adapters are shared through the node cache.
	 */
	static final class NodeAdapter implements INode
	{
		private final GraphBackedAssociativeModel mModel;
		private final IVertex mAdaptee;
		private IDataItem mCachedDataItem;
		private IConcept mCachedConcept;
		
		/**
		 * Returns the cached adapter for the vertex id when one is still held, and otherwise
		 * creates and caches a new one.
		 */
		static NodeAdapter wrap(final GraphBackedAssociativeModel model, IVertex adaptee)
		{
			final SoftReferenceCache<Integer, NodeAdapter> nodeCache = model.getNodeCache();
			NodeAdapter node = nodeCache.get(adaptee.getId());
			if(null != node) return node;
			node = new NodeAdapter(model, adaptee);
			nodeCache.put(adaptee.getId(), node);
			return node;
		}

		static Iterable<INode> wrap(final GraphBackedAssociativeModel model, Iterable<IVertex> adaptee) 
		{
			// The mapping is lazy, so each vertex is wrapped only when it is reached during
			// iteration.
			return new MappingIterable<INode, IVertex>(adaptee, new IMapper<INode, IVertex>() {
				@Override public INode map(IVertex v) {
                    return wrap(model, v);
				}});
		}
		
		NodeAdapter(GraphBackedAssociativeModel model, IVertex adaptee)
		{
			mModel = model;
			mAdaptee = adaptee;
		}
		
		@Override
        public IAssociativeModel getModel() 
		{
			return mModel;
		}

		public IVertex getAdaptee()
		{
			return mAdaptee;
		}
		
		@Override
        public String getId()
		{
			// Returns the stable id when one is set, and otherwise "#" plus the vertex number, the
			// two forms findNode knows how to parse.
			final String stableId = mAdaptee.getPropertyValue("__stableId", String.class);
			if(null == stableId) {
			    return "#" + mAdaptee.getId();
			}
			else {
			    return stableId;
			}
		}
		
		void setStableId(String id)
		{
		    // Writes the property that the model's stable-id index was created over.
		    mAdaptee.setPropertyValue("__stableId", id);
		}
		
		@Override
		public String getLabel()
		{
			// An explicit "__label" property wins; otherwise the data item's name is used, and
			// null is returned when there is neither.
			final String label = (String)getProperty("__label");
			if(null != label) {
				return label;
			}
			else {
				IDataItem di = getDataItem();
				if(null != di) {
					return di.getName();
				}
				else {
					return null;
				}
			}
		} 

		@Override
		public Object getProperty(String name) 
		{
			return mAdaptee.getPropertyValue(name);
		}
		
		@Override
        public void setProperty(String name, Object value) 
        {
            mAdaptee.setPropertyValue(name, value);
        }
		
		@Override
        public ENodeType getType() 
		{
			// The type is stored as an ordinal, so reordering ENodeType changes the meaning of
			// types already stored in graphs.
			final int typeOrdinal = mAdaptee.getPropertyValue("__type", Integer.class);
			return ENodeType.values()[typeOrdinal];
		}
		
		void setType(ENodeType type)
		{
			mAdaptee.setPropertyValue("__type", type.ordinal());
		}
		
		@Override
        public boolean isCategory() 
		{
			return ENodeType.CATEGORY == getType();
		}

		@Override
        public boolean isMetric() 
		{
			return ENodeType.METRIC == getType();
		}
		
		@Override
        public boolean isAttribute() 
		{
			return ENodeType.ATTRIBUTE == getType();
		}
		
		@Override
        public boolean isValue() 
		{
			return ENodeType.VALUE == getType();
		}
		
		@Override
        public IConcept getConcept() 
		{
			// Only a non-null resolution is cached, so a lookup that returns null is retried on
			// later calls, for example after a concept inventory has been set.
			if(null != mCachedConcept) return mCachedConcept;
			final String conceptName = mAdaptee.getPropertyValue("__conceptName", String.class);
			if(null != conceptName) {
				final IConceptInventory conceptInv = mModel.getConceptInventory();
				if(null != conceptInv) {
					mCachedConcept = conceptInv.getConcept(conceptName);
				}
			}
			return mCachedConcept;
		}
		
		@Override
        public void setConcept(IConcept concept)
		{
			if(null == concept) {
				mAdaptee.removeProperty("__conceptName");
			}
			else {
				mAdaptee.setPropertyValue("__conceptName", concept.getName());
			}
			// The cache is filled straight from the argument, with no inventory lookup.
			mCachedConcept = concept;
		}
		
		@Override
        public IDataItem getDataItem()
		{
			// A resolved item is cached; the stored identifier goes through findDataItem, which
			// throws for ids with fewer than two parts and returns null when a container or item
			// is missing.
			if(null != mCachedDataItem) return mCachedDataItem;
			final MultiPartIdentifier dataItemId = mAdaptee.getPropertyValue("__dataItemId", MultiPartIdentifier.class);
			if(null != dataItemId) {
				mCachedDataItem = mModel.findDataItem(dataItemId);
			}
			return mCachedDataItem;
		}
		
		@Override
		public void setDataItem(IDataItem dataItem) {
            // The cache is set first, so a null argument clears both the cached item and the
            // stored identifier.
            mCachedDataItem = dataItem;
            if(null == dataItem) {
                mAdaptee.removeProperty("__dataItemId");
            }
            else {
			    mAdaptee.setPropertyValue("__dataItemId", dataItem.getId());
            }
		}
		
		@Override
        public float getConfidenceLevel()
		{
			return mAdaptee.getPropertyValue("__confidenceLevel", Float.class);
		}
		
		@Override
        public void setConfidenceLevel(float confidenceLevel)
		{
			mAdaptee.setPropertyValue("__confidenceLevel", confidenceLevel);
		}

		@Override
        public Iterable<IEdge> getEdges(String... labels) 
		{
			// Arcs are filtered by label before being wrapped; the out-edge and in-edge variants
			// below restrict this to one direction.
			return EdgeAdapter.wrap(mModel, mAdaptee.arcs(ArcFilters.<IArc>hasLabel(labels)));
		}

		@Override
        public Iterable<IEdge> getOutEdges(String... labels) 
		{
			return EdgeAdapter.wrap(mModel, mAdaptee.outArcs(ArcFilters.<IArc>hasLabel(labels)));
		}

		@Override
        public Iterable<IEdge> getInEdges(String... labels)
		{
			return EdgeAdapter.wrap(mModel, mAdaptee.inArcs(ArcFilters.<IArc>hasLabel(labels)));
		}

		@Override
		public boolean connectsWith(INode other) {
			// Checks outgoing and then incoming edges, comparing the far endpoint with equals, so
			// the cost grows with the number of edges on this node.
			for(IEdge e : this.getOutEdges()) {
				if(e.getEnd().equals(other)) return true;
			}
			for(IEdge e : this.getInEdges()) {
				if(e.getStart().equals(other)) return true;
			}
			return false;
		}

		@Override
		public String toString() 
		{
			StringBuilder sb = new StringBuilder();
			sb.append(getLabel());
			IConcept concept = getConcept();
			if(null != concept) {
				sb.append('(').append(concept.getName()).append(')');
			}
			IDataItem di = getDataItem();
			if(null != di) {
				sb.append('[').append(di.getName()).append(']');
			}
			return sb.toString();
		}

		@Override
		public int hashCode() 
		{
			// Hashes the same two fields that equals compares, keeping the two consistent.
			final HashCodeBuilder hcb = new HashCodeBuilder();
			hcb.append(mAdaptee);
			hcb.append(mModel);
			return hcb.toHashCode();
		}

		@Override
		public boolean equals(Object o) 
		{
			if(this == o) {
				return true;
			}
			if(!(o instanceof NodeAdapter)) {
				return false;
			}
			NodeAdapter other = (NodeAdapter)o;
			return this.mAdaptee.equals(other.mAdaptee) && this.mModel.equals(other.mModel);
		}

		@Override
        public Iterable<INode> getMetricNodesInScope() 
		{
            // For each metric concept in scope this builds a lazy filter over all model nodes and
            // joins them into a union, so a full iteration scans every node once per concept.
            final List<IConcept> cMetrics = getConcept().getMetricConceptsInScope();
            if(null == cMetrics || cMetrics.isEmpty()) {
                return new EmptyIterable<INode>();
            }
            else {
                final List<Iterable<INode>> conceptMatches = new ArrayList<Iterable<INode>>(cMetrics.size());
                for(IConcept c : cMetrics) {
                    conceptMatches.add(mModel.findNodes(NodeFilters.hasConcept(c)));
                }
                return new UnionIterable<INode>(conceptMatches);
            }
		}
		
        @Override
		public boolean isInScopeWith(INode other) {
            // Scope is decided entirely by the two nodes' concepts.
            return getConcept().isInScopeWith(other.getConcept());
		}
	}
	
	/**
	 * Adapts an arc to IEdge; the label is the arc's own label, while cardinality and the
	 * whole-part flag are arc properties under plain keys without the "__" prefix used for nodes.
	 */
	static final class EdgeAdapter implements IEdge
	{
	    private static final String PROP_CARDINALITY = "cardinality";
	    private static final String PROP_WHOLE_PART = "wholePart";
	    
		private final GraphBackedAssociativeModel mModel;
		private final IArc mAdaptee;
		
		static EdgeAdapter wrap(GraphBackedAssociativeModel model, IArc adaptee) 
		{
			final SoftReferenceCache<Integer, EdgeAdapter> edgeCache = model.getEdgeCache();
			// Uses the same cache-or-create lookup as NodeAdapter.wrap, keyed by arc id.
			EdgeAdapter edge = edgeCache.get(adaptee.getId());
			if(null != edge) return edge;
			edge = new EdgeAdapter(model, adaptee);
			edgeCache.put(adaptee.getId(), edge);
			return edge;
		}
		
		static Iterable<IEdge> wrap(final GraphBackedAssociativeModel model, Iterable<IArc> adaptee) 
		{
			return new MappingIterable<IEdge, IArc>(adaptee, new IMapper<IEdge, IArc>() {
		        @Override public IEdge map(IArc v) {
		            return wrap(model, v);
		        }});
		}
		
		private EdgeAdapter(GraphBackedAssociativeModel model, IArc adaptee)
		{
			this.mModel = model;
			this.mAdaptee = adaptee;
		}

        public IAssociativeModel getModel() {
            return this.mModel;
        }
        
		public IArc getAdaptee()
		{
			return mAdaptee;
		}

		@Override
		public String getId() 
		{
			// The decimal arc number, which findEdge parses back with Integer.parseInt.
			return Integer.toString(mAdaptee.getId());
		}

		@Override
		public String getLabel() 
		{
			return mAdaptee.getLabel();
		}

		@Override
		public ECardinality getCardinality()
		{
            // Cardinality is stored as an ordinal, so reordering ECardinality changes how stored
            // edges read back.
            int ordinal = mAdaptee.getPropertyValue(PROP_CARDINALITY, Integer.class);
            return ECardinality.values()[ordinal];
		}
		
		void setCardinality(ECardinality cardinality)
		{
            mAdaptee.setPropertyValue(PROP_CARDINALITY, cardinality.ordinal());
		}
		
        @Override
		public boolean isWholePart()
		{
		    return mAdaptee.getPropertyValue(PROP_WHOLE_PART, Boolean.class);
		}
		
		public void setWholePart(boolean wholePart)
		{
		    mAdaptee.setPropertyValue(PROP_WHOLE_PART, wholePart);
		}
		
		@Override
		public INode getStart()
		{
			// Endpoints go through NodeAdapter.wrap, so they come from the node cache when an
			// adapter is still held.
			return NodeAdapter.wrap(mModel, mAdaptee.getStart());
		}

		@Override
		public INode getEnd()
		{
			return NodeAdapter.wrap(mModel, mAdaptee.getEnd()); 
		}

		@Override
        public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(getStart().toString())
			  .append("-(").append(getLabel()).append(")->")
			  .append(getEnd().toString());
			return sb.toString();
		}

		@Override
        public int hashCode()
		{
			// Unlike NodeAdapter, hashing and equality use only the arc and not the owning model.
			return mAdaptee.hashCode();
		}

		@Override
        public boolean equals(Object o)
		{
			if(this == o) {
				return true;
			}
			if(!(o instanceof EdgeAdapter)) {
				return false;
			}
			EdgeAdapter other = (EdgeAdapter)o;
			return this.mAdaptee.equals(other.mAdaptee);
		}
	}

	// ===========================
	
    /**
     * Get list of hierarchies associated with current user session.
     * 
     * @param userSession user session
     * @return list of hierarchies associated with 
     *      current user session
     */
    public List<IHierarchy> getHierarchies(ISession userSession) {
        // Rejects a null session before delegating, as do every other hierarchy and
        // query-attribute method below.
        checkSession(userSession);
        return hierarchyManager.getHierarchies(userSession);
    }

    /**
     * Get a specific hierarchy specified by user session and unique name.
     * 
     * @param userSession user session
     * @param uniqueName unique hierarchy name
     *
     * @return the hierarchy specified by uniqueName
     */
    @Override
    public IHierarchy getHierarchy(final ISession userSession, final String uniqueName) {
        checkSession(userSession);
        return hierarchyManager.getHierarchy(userSession, uniqueName);
    }
    
    /**
     * Create a virtual hierarchy from the set of given attributes.
     * 
     * @param userSession user session
     * @param attributes array of attributes
     * @param name name of the hierarchy
     * 
     * @return the created hierarchy
     */
    public IHierarchy createHierarchy(final ISession userSession, final IAttribute[] attributes, final String name) {
        checkSession(userSession);
        return hierarchyManager.createHierarchy(userSession, attributes, name);
    }
    
	public List<IAttribute> getQueryAttributes(ISession userSession) {
		checkSession(userSession);
		return hierarchyManager.getQueryAttributes(userSession);
	}

	public IAttribute getQueryAttribute(ISession userSession, String name) {
		checkSession(userSession);
		return hierarchyManager.getQueryAttribute(userSession, name);
	}

    @Override
	public boolean equals(Object rhs)
	{
		// Models compare by identity only; hashCode is left as Object's, which stays consistent
		// with this.
		return (this == rhs);
	}

    public String qualityOfService(IQualityOfService.QOS_FEATURE feature) {
        // Returns "false" for the two features set up in the constructor and null for any other
        // feature.
        return qualityOfService.get(feature);
    }

    protected final void checkSession(final ISession userSession) {
        if (null== userSession) {
            // A null session is reported as UnsupportedOperationException, so callers catching
            // IllegalArgumentException will not see it.
            throw new UnsupportedOperationException("userSession cannot be null");
        }

    }
}
