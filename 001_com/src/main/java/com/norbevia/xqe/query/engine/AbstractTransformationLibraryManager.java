/*
 * Builds lookup indexes over transformation libraries once, at construction, so that
 * getTransformations can return the transformations for a pass keyed by node type. The constructor
 * runs four steps in a fixed order. A subclass loads libraries into transformationLibraries,
 * createIndexes files each transformation under each of its passes and node types, mergeIndexes
 * folds the all-pass set into each specific pass, and constructNodeTypeIndexes visits every pass
 * and node type again. A second map, built lazily, lists which libraries take part in each pass.
 * Two separate maximum pass values are kept: one from the transformations' pass numbers and one
 * from the libraries' final pass numbers.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Manages transformation libraries and indexes their transformations by pass
 * and node type.
 */
public abstract class AbstractTransformationLibraryManager
{
    /**
     * Marks a transformation as applying to every pass; such transformations are indexed in
     * transformsAllPasses rather than in transformsByPass.
     */
    public static final int ALL_PASSES = -1;
    
    protected static final String STRING_PASS_NUMBER = "passNumber";
    protected static final String STRING_PASS = "pass";
    
    /**
     * Read by the constructor's indexing steps, so loadTransformationLibraries must leave it
     * non-null, since createIndexes and constructNodeTypeIndexes iterate it directly.
     */
    protected List<QTETransformationLibrary> transformationLibraries;
    
    /**
     * Highest pass number named by any indexed transformation; it starts at 0, so ALL_PASSES never
     * raises it. Only dumpTransformations reads it.
     */
    protected int mMaximumPassNumber = 0;
    
    /**
     * Keyed by node type; mergeIndexes copies its flags and lists into every pass-specific index.
     */
    protected QTEPassTransformations transformsAllPasses = new QTEPassTransformations();
    
    /**
     * A pass gets an entry here only if at least one transformation names it explicitly.
     */
    protected Map<Integer, QTEPassTransformations> transformsByPass = new HashMap<Integer, QTEPassTransformations>();
    
    // map a pass to a list of transformation library
    protected Map<Integer, List<QTETransformationLibrary>> passLibraries = new HashMap<Integer, List<QTETransformationLibrary>>();
    
    /**
     * Set once populatePassLibraryMap has run, so passLibraries is built at most once and is never
     * refreshed.
     */
    protected boolean passLibraryMapPopulated;
    
    /**
     * Highest final pass number among libraries added through the add methods;
     * getMaximumPassNumber returns it, and it only grows.
     */
    protected int mPassNumber = 0;
    
    /**
     * Filled by the add methods; it is separate from transformationLibraries, which is the list
     * the indexes are built from.
     */
    protected List<QTETransformationLibrary> mLibraryList;
    
    /**
     * The abstract loader runs inside this constructor, before the subclass's own field
     * initializers and constructor body. The step order matters because merging needs the per-pass
     * indexes, and the node-type step looks up pass indexes that createIndexes made.
     */
    protected AbstractTransformationLibraryManager()
    {
        mLibraryList = new ArrayList<QTETransformationLibrary>();
        
        loadTransformationLibraries();
        
        createIndexes();
        
        mergeIndexes();
        
        constructNodeTypeIndexes();
    }
    
    /**
     * For each transformation, pass and node type whose pass index exists, asks that index to
     * create a list for the node type when the lookup returns an empty list. ALL_PASSES entries
     * are skipped, because getTransformations finds no index under that key.
     */
    private void constructNodeTypeIndexes()
    {
        for (QTETransformationLibrary library: transformationLibraries) {
            List<QTETransformation> transformations = library.getTransformations();
            
            for (QTETransformation tx: transformations) {
                int[] nodeTypes = tx.getTypes();
                
                int[] passes = tx.getPassNumbers();
                
                for (int pass: passes) {
                    QTEPassTransformations ptx = getTransformations(pass);
                    
                    if (ptx != null) {
                        for (int nodeType: nodeTypes) {
                            List<QTETransformation> passtrans = ptx.getTransformationsForNodeType(nodeType);
                            
                            if (passtrans.isEmpty()) {
                                ptx.createTransformationListForNodeType(XQEIntegerPool.getInteger(nodeType));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the all-pass flags and lists into each specific pass. All-pass transformations are
     * appended to a pass's list for any node type that the pass already has.
     */
    private void mergeIndexes()
    {
        Set<Entry<Integer, QTEPassTransformations>> entrySetMap = transformsByPass.entrySet();
        
        for (Entry<Integer, QTEPassTransformations> anEntry : entrySetMap) {
            QTEPassTransformations ptx = anEntry.getValue();
            
            ptx.setContainsBottomUpTransformations(ptx.getContainsBottomUpTransformations() || transformsAllPasses.getContainsBottomUpTransformations());
            ptx.setContainsIndexedTransformations(ptx.getContainsIndexedTransformations()   || transformsAllPasses.getContainsIndexedTransformations());
            ptx.setContainsTopDownTransformations(ptx.getContainsTopDownTransformations()   || transformsAllPasses.getContainsTopDownTransformations());
            
            Map<Integer, List<QTETransformation>> transMap = ptx.getTransformationMap();
            
            for (Entry<Integer, List<QTETransformation>> allEntry : transformsAllPasses.getTransformationMap().entrySet()) {
                List<QTETransformation> passList = transMap.get(allEntry.getKey());
                // For a node type the pass lacks, the all-pass list object itself is stored, so
                // one list is shared by transformsAllPasses and each such pass. Example: all-pass
                // maps 5 to [A] and 7 to [C], and pass 2 maps 5 to [B] only. Pass 2 then ends with
                // 5 mapped to [B, A] and 7 mapped to the shared [C].
                if (passList == null) {
                    transMap.put(allEntry.getKey(), allEntry.getValue());
                } else {
                    passList.addAll(allEntry.getValue());
                }
            }
        }
    }
    
    protected abstract void loadTransformationLibraries();
    
    /**
     * Returns null for a pass that no transformation names explicitly, including ALL_PASSES;
     * getTransformsAllPasses returns that set instead.
     */
    public QTEPassTransformations getTransformations(final int passNumber)
    {
        return transformsByPass.get(XQEIntegerPool.getInteger(passNumber));
    }
    
    private void createIndexes()
    {
        for (QTETransformationLibrary library: transformationLibraries) createIndexesFromLibrary(library);
    }
    
    /**
     * Writes only a summary: one pass element for each indexed pass from 0 to mMaximumPassNumber
     * inclusive, without the transformations themselves. When no pass-specific index exists, the
     * outer element stays empty.
     */
    public void dumpTransformations(XQETrace  trace)
    {
        trace.beginElement("TransformationLibraryContents", -1);
        
        if (transformsByPass.size() > 0) {
            trace.beginElement("passSpecificTransformations", -1);
            trace.attribute("maximumPassNumber", mMaximumPassNumber);
            for (int i = 0; i <= mMaximumPassNumber; i++) {
                Integer key = XQEIntegerPool.getInteger(i);
                
                QTEPassTransformations passTrans = transformsByPass.get(key);
                if (passTrans != null) {
                    trace.beginElement("pass", -1);
                    trace.attribute("passNumber", i);
                    trace.endElement();
                }
            }
            trace.endElement();
        }
        
        trace.endElement();
    }
    
    private void createIndexesFromLibrary(QTETransformationLibrary library)
    {
        List<QTETransformation> transformations = library.getTransformations();
        
        for (QTETransformation aTransformation: transformations) {
            indexByPass(aTransformation);
        }
    }
    
    /**
     * Files the transformation once per listed pass and creates a pass index on first use.
     * Example: passes {1, 3} with node types {5, 7} put it in four lists: 1/5, 1/7, 3/5 and 3/7. A
     * repeated pass number files it twice in the same lists.
     */
    private void indexByPass(QTETransformation aTransformation)
    {
        int[] passes = aTransformation.getPassNumbers();
        for (int pass: passes) {
            Integer key = XQEIntegerPool.getInteger(pass);
            
            if (pass > mMaximumPassNumber) mMaximumPassNumber = pass;
            
            QTEPassTransformations passTransOb = null;
            
            if (pass == ALL_PASSES) {
                passTransOb = transformsAllPasses;
            } else {
                passTransOb = transformsByPass.get(key);
                
                if (passTransOb == null) {
                    passTransOb = new QTEPassTransformations();
                    transformsByPass.put(key, passTransOb);
                }
            }
            
            indexByType(aTransformation, passTransOb);
        }
    }
    
    private void indexByType
    (
            QTETransformation aTransformation,
            QTEPassTransformations passTransformations
    )
    {
        Map<Integer, List<QTETransformation>> transformationMap = passTransformations.getTransformationMap();
        
        List<QTETransformation> mapTransformationList = null;
        
        // A transformation with no node types lands in no list and sets no flag. The mode flag is
        // set once per node type, repeating the same assignment, and any mode other than top-down
        // or bottom-up counts as indexed.
        int[] types = aTransformation.getTypes();
        
        for (int type: types) {
            Integer key = XQEIntegerPool.getInteger(type);
            
            mapTransformationList = transformationMap.get(key);
            
            if (mapTransformationList == null) {
                mapTransformationList = new ArrayList<QTETransformation>();
                
                transformationMap.put(key, mapTransformationList);
            }
            
            mapTransformationList.add(aTransformation);
            
            switch (aTransformation.getMode()) {
                case TOP_DOWN:
                    passTransformations.setContainsTopDownTransformations(true);
                break;
                
                case BOTTOM_UP:
                    passTransformations.setContainsBottomUpTransformations(true);
                break;
                
                case INDEXED:
                    passTransformations.setContainsIndexedTransformations(true);
                break;
                
                default:
                    passTransformations.setContainsIndexedTransformations(true);
                break;
            }
        }
    }
    
    public QTEPassTransformations getTransformsAllPasses()
    {
        return transformsAllPasses;
    }
    
    public void dumpAllTransformations(XQETrace trace, PlanningEnvironment environment)
    {
        int maxPassNumber = getMaximumPassNumber();
        
        // Stops before maxPassNumber, so the last pass is not dumped; a pass with no index entry
        // is skipped.
        for (int i = 0; i < maxPassNumber; i++)
            dumpPassTransformations(trace, environment, i);
    }
    
    /**
     * Writes one node element per node type in the pass index, named by the node factory or
     * carrying the numeric id when the factory has no name. The transformations are dumped through
     * environment.getTrace(), not through the trace argument.
     */
    private void dumpPassTransformations
    (
            XQETrace trace, 
            PlanningEnvironment environment, 
            int passNumber
    )
    {
        QTEPassTransformations passTrans = getTransformations(passNumber);
        
        if (passTrans == null) return;
        
        for (Entry<Integer, List<QTETransformation>> mapEntry: passTrans.getTransformationMap().entrySet()) {
            trace.beginElement("node", -1);
            String nodeName = environment.getNodeFactory().getNodeTypeName(mapEntry.getKey().intValue());
            if (nodeName == null) {
                trace.attribute("id", mapEntry.getKey().intValue());
            } else {
                trace.attribute("name", nodeName);
            }
            for (QTETransformation transformation: mapEntry.getValue()) {
                transformation.dump(environment.getTrace());
            }
            trace.endElement(); // node
        }
    }
    
    /**
     * Builds the map on the first call and returns null for a pass with no entry. The fresh
     * Integer key still matches the stored key, because HashMap compares keys with equals.
     */
    protected List<QTETransformationLibrary> getPassLibraryMap(int passNumber)
    {
        populatePassLibraryMap();
        
        Integer pass = new Integer(passNumber);
        return passLibraries.get(pass);
    }
    
    /**
     * Walks passes 0 through getMaximumPassNumber inclusive, which is the library-based maximum,
     * not mMaximumPassNumber. For each indexed pass it gathers the distinct libraries that own its
     * transformations; the HashSet drops duplicates, so list order follows the set's iteration
     * order.
     */
    private void populatePassLibraryMap()
    {
        if (this.passLibraryMapPopulated)
            return;
        
        for (int passNumber = 0; passNumber <= getMaximumPassNumber(); ++passNumber) {
            Set<QTETransformationLibrary> libraries = new HashSet<QTETransformationLibrary>();
            
            QTEPassTransformations passTransformation = getTransformations(passNumber);
            
            if(passTransformation != null) {
            
                Map<Integer, List<QTETransformation>> transformationMap = getTransformations(passNumber).getTransformationMap();
                
                // Get all transformations hashed in the transformation  
                Set<Entry<Integer, List<QTETransformation>>> setOfTransformationList = transformationMap.entrySet();
                
                // No transformation library at this pass
                if (setOfTransformationList.size() == 0) {
                    // Returning here ends the whole walk, so this pass and every later pass get no
                    // entry.
                    this.passLibraryMapPopulated = true;
                    return;
                }
                
                for (Entry<Integer, List<QTETransformation>> entry : setOfTransformationList) {
                    List<QTETransformation> listOfTransformations = entry.getValue();
                    
                    // An empty list contributes no library.
                    if (listOfTransformations.size() == 0)
                        continue;
                    
                    // Collect the library of each transformation in the list
                    Iterator<QTETransformation> iterator = listOfTransformations.iterator();
                    while (iterator.hasNext()) {
                        QTETransformation transformation = iterator.next();
                        
                        libraries.add(transformation.getTransformationLibrary());
                    }
                }
                
                List<QTETransformationLibrary> listOfLibraries = new ArrayList<QTETransformationLibrary>();
                for (QTETransformationLibrary library : libraries) {
                    listOfLibraries.add(library);
                }
                
                passLibraries.put(Integer.valueOf(passNumber), listOfLibraries);
                
            }
        }
        
        this.passLibraryMapPopulated = true;
    }
    
    /**
     * A null library is ignored; otherwise the maximum pass is raised to the library's final pass
     * number before the library is appended.
     */
    protected void addTransformationLibraryToList(final QTETransformationLibrary transformationLibrary)
    {
        if(transformationLibrary != null) {
            setMaximumPassNumber(transformationLibrary.getFinalPassNumber());
            addLibraryToList(transformationLibrary);
        }
    }
    
    protected void addLibraryToList(final QTETransformationLibrary transformationLibrary)
    {
        getLibraryList().add(transformationLibrary);
    }
    
    protected List<QTETransformationLibrary> getLibraryList()
    {
        return mLibraryList;
    }
    
    /**
     * Keeps the larger value, so the maximum never drops; from the start value 0, negative final
     * pass numbers leave it at 0.
     */
    protected void setMaximumPassNumber(int passNumber)
    {
        mPassNumber = Math.max(passNumber, mPassNumber);
    }

    public int getMaximumPassNumber()
    {
        return mPassNumber;
    }
    
    /**
     * Both arguments must be non-null, since each final pass number is read directly. Example:
     * final passes 4 and 7 with a current maximum of 5 raise it to 7.
     */
    protected void addTransformationLibrariesToList(QTETransformationLibrary library1, QTETransformationLibrary library2)
    {
        int passNumber1 = library1.getFinalPassNumber();
        addLibraryToList(library1);

        int passNumber2 = library2.getFinalPassNumber();
        addLibraryToList(library2);

        setMaximumPassNumber(Math.max(passNumber1, passNumber2));
    }
}
