package com.norbevia.xqe.resultsets.md;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.ResultSetValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.string.IFormatInfo;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.HResultSetException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.runtree.exception.XRuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.BigArray;
import com.norbevia.xqe.util.FileHandler;
import com.norbevia.xqe.util.LinkedStack;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.pool.XQESAXReaderPool;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class CubeCache extends ResultSetValue implements ICubeResultSet
{
    private static final int NUMBER_5 = 5;
    
    private static final String CELLS = "cells";
    private static final String U_NAME = "UName";
    private static final String TUPLE_AXIS = "TupleAxis";
    private static final String CACHED_TUPLES = "cachedTuples";
    private static final String SLICER = "slicer";
    private static final String NUM_AXES = "NumAxes";
    private static final String NUM_TABULAR_MEASURES = "NumTabularMeasures";

    static final long serialVersionUID = 1L;
    
    // The underlying ResultSet object that is the source of information to cache
    private ICubeResultSet sourceResultSet;
    // an array of axis iterators and there cached tuples
    private XIterator[] axisIterators;
    // the iterator from the source ResultSet
    private XCellIterator providerCellIterator;
    // the list of cached Tuples
    private List<ITuple>[] cachedTuples;
    // the list of dimensions for each axis
    IDimension[][] cachedDimensions;
    boolean allLoaded;
    int cachedNumAxes;
    int cachedNumTabularMeasures;
    ITuple cachedSlicer;
    // This is the map storing cell objects based on Cell Ordinals
    private BigArray cellsMap = new BigArray();
    // This is the list of cell objects stored in the cache
    private List<ICell> cellsList = new ArrayList<ICell>();
    private CacheHints cacheHints;            

    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE,
                                                            "XQE",
                                                            "Exception",
                                                            LogLevel.ERROR);
    /**
     * Shared marker stored in cellsMap by SimpleScrollableIterator.byOrdinal when the source has
     * no cell at an ordinal. It is compared by identity, so a later lookup of the same ordinal
     * returns null without asking the source again. Its own ordinal of -1 is never used as a key.
     */
    private static final ICell NULL_CELL_PLACE_HOLDER = new Cell(-1, DoubleValue.NULL_VALUE); 
    /*
     * Configuration for enabling/disabling classes to log/write out data and 
     * result sets
     */
    private static final String CONFIG_MOCKLOGGING_ENABLED = "queryExecution.logCachedResultSet[@enabled]";
    private static final boolean DEFAULT_MOCKLOGGING_ENABLED = false;
    
    /**
     * Constructor to initialize cached ResultSets wrapping an underlying result set being cached
     * @param self 
     * @param source  The source ResultSet to be cached
     * @param theNodeId  The Node Id that created this cache
     * @param hints The CacheHints that specify the caching policy for this wrapper
     */
    public CubeCache(XDataContext self, ICubeResultSet source, Integer theNodeId, CacheHints hints) {
        // The source's axis iterators are opened during construction. If any step throws, release
        // closes the ones already opened before the exception propagates.
        super(self, theNodeId, self.getEnvironment().getMultiRequestContext().getResourceTracker());
        try {
            allLoaded = false;
            this.cacheHints = hints;
            this.sourceResultSet = source;
            this.cachedNumAxes = 0;
            this.cachedNumTabularMeasures = 0;
            this.cachedSlicer = null;
            int numAxes = this.sourceResultSet.getNumAxes();
            this.axisIterators = new XIterator[numAxes];
            this.cachedTuples = new List[numAxes];
            for (int i = 0; i < numAxes; i++)
            {
                // Only axes that the hints mark as cached get a source iterator and a tuple list.
                // Calls for the other axes are passed to the source.
                if (this.cacheHints.isAxisCached(i))
                {
                    this.axisIterators[i] = this.sourceResultSet.getAxisIterator(i);
                    this.cachedTuples[i] = new ArrayList<ITuple>();
                }
            }
        } catch (RuntimeException e) {
            release();
            throw e;
        }
    }
    
    /**
     * Constructor to initialize CubeCache from File.
     * @param self 
     * @param theNodeId  The Node Id that created this cache
     * @param hints The CacheHints that specify the caching policy for this wrapper
     */
    public CubeCache(XDataContext self, Integer theNodeId, CacheHints hints) {
        super(self, theNodeId, self.getEnvironment().getMultiRequestContext().getResourceTracker());
        allLoaded = false;
        this.cacheHints = hints;
        this.sourceResultSet = null;
        this.cachedNumAxes = 0;
        this.cachedNumTabularMeasures = 0;
        this.cachedSlicer = null;
    }
    
    /**
     * Rebuilds the cache from a file written by saveResultToFile, with no source result set.
     * Tuples and members are matched against the hierarchies and levels projected in
     * theQueryArgument, and lookups by unique name must match exactly. Any unmatched hierarchy or
     * level, a slicer element, or unreadable XML throws. allLoaded becomes true only after
     * everything has loaded.
     */
    public void initializeFromFile(RequestEnvironment requestEnvironment, XDataContext xDataContext, String sFileName, MDXQueryArguments theQueryArgument) 
    {
        boolean bLoggingEnabled = CubeCache.getMockLoggingEnabled(requestEnvironment.getExecutionEnvironment());
        String newfilename = CubeCache.getCacheFileNameWithIndex(requestEnvironment, sFileName);
        
        try 
        {
            Document cachedDocument = null;
            SAXReader xmlReader = XQESAXReaderPool.getInstance().borrowReader();
            // The pooled reader goes back to the pool only if a document was parsed. Otherwise it
            // is invalidated, so a reader left in a failed state is not reused.
            try (InputStream is = new FileInputStream(newfilename)) {
                cachedDocument = xmlReader.read(is);
            } catch (RuntimeException e) {
                    release();
                    throw e;
            } catch (Exception e) {
                throw XQERuntimeException.wrap(e);
            } finally {
                if (xmlReader != null) {
                    if (cachedDocument == null)
                    {
                        XQESAXReaderPool.getInstance().invalidateReader(xmlReader);
                    }
                    else
                    {
                        XQESAXReaderPool.getInstance().returnReader(xmlReader);
                    }
                }
            }

            if (null == cachedDocument || null == cachedDocument.getRootElement()) 
            {
                XQEDebugLog.err.println("Cannot find root element.");
                throw new XQERuntimeException();
            } 
            Element rootElement = cachedDocument.getRootElement();
            
            String sAttribValue = rootElement.attributeValue(NUM_TABULAR_MEASURES);
            this.cachedNumTabularMeasures = Integer.parseInt(sAttribValue);
            
            sAttribValue = rootElement.attributeValue(NUM_AXES);
            this.cachedNumAxes = Integer.parseInt(sAttribValue);
            
            this.cachedDimensions = new IDimension[this.cachedNumAxes][];
            // The dimension array is sized from the file's NumAxes but filled from the query's
            // axis count. The query must therefore have no more axes than the file records.
            for (int i = 0; i < theQueryArgument.getNumberOfAxes(); i++)
            {
                MDXQueryArguments.MDXAxisInfo axisInfo = theQueryArgument.getMDXAxisInfo(i);
                this.cachedDimensions[i] = new IDimension[axisInfo.getNumberOfHierarchies()];
                for (int j = 0; j < axisInfo.getNumberOfHierarchies(); j++)
                {
                    this.cachedDimensions[i][j] = axisInfo.getMDXHierarchyInfo(j).getHierarchy().getDimension();
                    if (bLoggingEnabled)
                    {
                        XQEDebugLog.out.println("Loaded dimension=" + this.cachedDimensions[i][j].getUniqueName());
                    }
                }
            }
            
            // The slicer element is optional. When it is present, loading stops with an exception.
            Element eSlicer = rootElement.element(SLICER); 
            {
                if (null == eSlicer)
                {
                    // no slicer as this is optional element
                }
                else
                {
                    // reading a slicer is not supported
                    XQEDebugLog.err.println("Found Slicer -- not implemented yet");
                    throw new XQERuntimeException();
                }
            }
            
            Element tuples = rootElement.element(CACHED_TUPLES);

            this.cachedTuples = new List[this.cachedNumAxes];
            
            // Without a cachedTuples element, every per-axis tuple list stays null.
            if (null != tuples)
            {
                for (int i = 0; i < this.cachedNumAxes; i++)
                {
                    // read the cachedTuples
                    List lTupleAxis = tuples.elements(TUPLE_AXIS);
                    for (int j = 0; j < lTupleAxis.size(); j++)
                    {
                        Element eTupleAxis = (Element) lTupleAxis.get(j);
                        String id = eTupleAxis.attributeValue("id");
                        int nid = Integer.parseInt(id);
                        if (nid == i)
                        {
                            List lTuples = eTupleAxis.elements("Tuple");
                            this.cachedTuples[i] = new ArrayList<ITuple>();
                            for (int k = 0; k < lTuples.size(); k++)
                            {
                                Element eTuple = (Element) lTuples.get(k);
                                List lMembers = eTuple.elements("Member");
                                IMember[] memList = new IMember[lMembers.size()];
                                for (int m = 0; m < lMembers.size(); m++)
                                {
                                    Element eMember = (Element) lMembers.get(m);
                                    String sHier = eMember.attributeValue("Hierarchy");
                                    Element eAttrib = eMember.element(U_NAME);
                                    String mun = eAttrib.getText();
                                    eAttrib = eMember.element("LName");
                                    String lun = eAttrib.getText();
                                    MDXQueryArguments.MDXAxisInfo axisInfo = theQueryArgument.getMDXAxisInfo(j);
                                    IHierarchy hier = null;
                                    IDimension dim = null;
                                    List<ILevel> levelInfos = null;
                                    boolean bFoundHier = false;
                                    if (null != axisInfo)
                                    {
                                        List<MDXQueryArguments.MDXHierarchyInfo> mdxHiers = axisInfo.getProjectedHierarchies();
                                        for (int n = 0; n < mdxHiers.size(); n++)
                                        {
                                            // The hierarchy is found by exact unique-name match
                                            // among the projected hierarchies of the axis info.
                                            if (0 == mdxHiers.get(n).getHierarchy().getUniqueName().compareTo(sHier))
                                            {
                                                hier = mdxHiers.get(n).getHierarchy();
                                                levelInfos = mdxHiers.get(n).getProjectedLevels();
                                                dim = hier.getDimension();
                                                bFoundHier = true;
                                                break; // found hierarchy, break out
                                            }
                                        }
                                    }
                                    
                                    if (!bFoundHier)
                                    {
                                        XQEDebugLog.err.println("Cannot find hierarchy:"+sHier);
                                        // throw an exception...
                                        throw new XQERuntimeException();
                                    }
                                    
                                    // now find the level
                                    boolean bFoundLevel = false;
                                    ILevel lvl = null;
                                    if (null != levelInfos)
                                    {
                                        for (int p = 0; p < levelInfos.size(); p++)
                                        {
                                            lvl = levelInfos.get(p);
                                            if (0 == lvl.getUniqueName().compareTo(lun))
                                            {
                                                bFoundLevel = true;
                                                break; // found level, break out
                                            }
                                        }
                                    }
                                    
                                    if (!bFoundLevel)
                                    {
                                        XQEDebugLog.err.println("Cannot find level:"+lun);
                                        // throw an exception...
                                        throw new XQERuntimeException();
                                    }
                                    
                                    Member currentMember = new Member();
                                    currentMember.setUniqueName(mun);
                                    currentMember.setConnection(theQueryArgument.getCube().getConnection());
                                    currentMember.setInitialised();
                                    eAttrib = eMember.element("Caption");
                                    String caption = eAttrib.getText();
                                    currentMember.setName(caption);
                                    currentMember.setCaption(caption);
                                    eAttrib = eMember.element("PUN");
                                    if (eAttrib != null)
                                    {
                                        String pun = eAttrib.getText();
                                        currentMember.setParentUniqueName(pun);
                                    }
                                    currentMember.setLevel(lvl);
                                    Map<String,Object> properties = new HashMap<String,Object>();
                                    List lDynProps = eMember.elements("DynamicProperty");
                                    for (int p = 0; p < lDynProps.size(); p++) {
                                        Element eProp = (Element) lDynProps.get(p);
                                        String sUName = eProp.attributeValue("UName");
                                        String sValue = eProp.getText();
                                        if (bLoggingEnabled)
                                        {
                                            XQEDebugLog.out.println("  Dynamic Property="+sUName+",value="+sValue);
                                        }
                                        StringType dataType = null;
                                        Value aValue = null;
                                        // at the moment we only support string dynamic properties
                                        dataType = DataTypeFactory.getStringType();
                                        aValue = (Value) dataType.createValue();
                                        aValue.set(sValue);
                                        properties.put(sUName,aValue);
                                    }
                                    currentMember.setDynamicProperties(properties);
                                    memList[m] = currentMember;
                                }
                                Tuple tup = new Tuple(memList);
                                this.cachedTuples[i].add(tup);
                                if (bLoggingEnabled)
                                {
                                    XQEDebugLog.out.println("Loaded tuple="+tup.toString());
                                }
                            }
                        }
                    }
                }
            }
            
            Element eCells = rootElement.element(CELLS);
            // The cells element is required. Without it this line fails with a null reference.
            List lCellList = eCells.elements("Cell");
            for (int j = 0; j < lCellList.size(); j++)
            {
                Element eCell = (Element) lCellList.get(j);
                String sOrdinal = eCell.attributeValue("CellOrdinal");
                // sOrdinal needs to be converted to long values
                int ord = Integer.parseInt(sOrdinal);
                Element eValue = eCell.element("Value");
                String sDatatype = eValue.attributeValue("dataType");
                
                String sValue = eValue.getText();
                IDataType dataType = null;
                Value aValue = null;
                if (bLoggingEnabled)
                {
                    XQEDebugLog.out.println("datatype="+sDatatype);
                }
                if (sDatatype.equals("integer"))
                {
                    Integer iValue = Integer.parseInt(sValue);
                    if (bLoggingEnabled)
                    {
                        XQEDebugLog.out.println("Loaded cell, integer value="+iValue);
                    }
                    dataType = DataTypeFactory.getIntegerType();
                    aValue = (Value) dataType.createValue();
                    aValue.set(iValue);
                }
                else
                {
                    if (sDatatype.equals("long"))
                    {
                        // The "long" type is parsed as a long value.
                        long lValue = Long.parseLong(sValue);
                        if (bLoggingEnabled)
                        {
                            XQEDebugLog.out.println("Loaded cell, long value="+lValue);
                        }
                        dataType = DataTypeFactory.getLongType();
                        aValue = (Value) dataType.createValue();
                        aValue.set(lValue);
                    }
                    else
                    {
                        // Decimal types are written as "long(precision,scale)". For example,
                        // "long(10,2)" gives precision 10 and scale 2. The value itself is parsed
                        // as a double.
                        if (sDatatype.startsWith("long("))
                        {
                            int idx = sDatatype.indexOf(',');
                            String sPrec = sDatatype.substring(5,idx);
                            int iPrec = Integer.parseInt(sPrec);
                            int idxBracket = sDatatype.indexOf(')');
                            String sScale = sDatatype.substring(idx + 1,idxBracket);
                            int iScale = Integer.parseInt(sScale);
                            Double dValue = Double.parseDouble(sValue);
                            if (bLoggingEnabled)
                            {
                                XQEDebugLog.out.println("Loaded cell, decimal ("+iPrec+","+iScale+"), value="+dValue);
                            }
                            dataType = DataTypeFactory.getDecimalType(iPrec, iScale);
                            aValue = (Value) dataType.createValue();
                            aValue.set(dValue);
                        }
                        else
                        {                   
                            Double dValue = Double.parseDouble(sValue);
                            if (bLoggingEnabled)
                            {
                                XQEDebugLog.out.println("Loaded cell, double value="+dValue);
                            }
                            dataType = DataTypeFactory.getDoubleType();
                            aValue = (Value) dataType.createValue();
                            aValue.set(dValue);
                        }
                    }
                }
                /*
                 * Need to update formatId
                 */
                String sFormatType = eCell.attributeValue("formatType");
                String sFormatString = eCell.attributeValue("formatString");
                String sFormatLocale = eCell.attributeValue("formatLocale");
                String sLanguage = eCell.attributeValue("language");
                int nLanguage = 0;
                if (null != sLanguage)
                {
                    nLanguage = Integer.parseInt(sLanguage);
                }
                // An empty or missing format string gives the empty format. A non-empty format of
                // any type other than "MSAS" leaves the value's format id unchanged.
                if (null == sFormatString || sFormatString.equals(""))
                {
                    aValue.setFormatId(FormatId.EMPTY_FORMAT_FID);
                } 
                else
                {
                    if (sFormatType.equals("MSAS"))
                    {
                        String unknownCurr = "*";
                        boolean includeCurrencyUnit = true;
                        IFormatInfo info = null;
                        
                        // the MSAS format info classes are loaded by reflection
                        try
                        {
                            // The MSAS format classes are resolved by name at run time. Any lookup
                            // or construction failure is wrapped and thrown.
                            Class<?> providerClass = Class.forName("com.norbevia.xqe.data.olap.common.MSASCommonFormatInfo");
                            Class<?> enumClass = Class.forName("com.norbevia.xqe.data.olap.common.MSASTypeGroupEnum");
                            Constructor<?> cTor = providerClass.getConstructor(enumClass,
                                                                      boolean.class,
                                                                      java.lang.String.class,
                                                                      java.lang.String.class,
                                                                      int.class);
                            Method getType = enumClass.getMethod("getTypeGroup",new Class[] { int.class });
                            Object obj = getType.invoke(null, new Object[] { 5});
                            info = (IFormatInfo) cTor.newInstance(obj, includeCurrencyUnit, unknownCurr, sFormatString, nLanguage);
                        } 
                        catch (Exception ex)
                        {
                            throw XQERuntimeException.wrap(ex);
                        }

                        // For example, "en_US" becomes "en-US", and that whole string is passed as
                        // the language of the Locale.
                        sFormatLocale = sFormatLocale.replace('_', '-');
                        Locale formatLocale = new Locale(sFormatLocale);
                        FormatId id = FormatService.getInstance().registerMSASFormat(info, formatLocale);                   
                        aValue.setFormatId(id);
                    }
                }
                
                ICell myCell = new Cell(ord, aValue);
                cellsList.add(myCell);
                long cellOrdinal = myCell.getOrdinal();
                cellsMap.put(cellOrdinal, myCell);
            }
        }
        catch (RuntimeException e) {
            release();
            throw e;
        } catch (Exception e) {
            throw XQERuntimeException.wrap(e);
        }
        allLoaded = true;
    }
    
    /**
     * Returns a copy of the tuple (of its own type, with copies of its members), or null for null.
     */
    public static ITuple cloneTuple(ITuple aTuple)
    {
        return aTuple == null ? null : (ITuple) aTuple.copy();
    }

    /**
     * Determines whether mock logging is enabled.
     * 
     * @param environment
     *            the execution environment under which logging is enabled.
     * @return <code>true</code> if mock logging is enabled, otherwise
     *         <code>false</code>.
     */
    public static boolean getMockLoggingEnabled(ExecutionEnvironment environment)
    {
        return environment.getMultiRequestContext().fetchBooleanConfiguration(CONFIG_MOCKLOGGING_ENABLED, DEFAULT_MOCKLOGGING_ENABLED);
    }

    /**
     * @param axisNumber
     *            The Axis number to return the axis iterator for
     * @return the Axis iterator associated with the specified axisNumber
     */
    public XIterator getAxisIterator(int axisNumber) {
        // Verify arguments.
        if ((axisNumber < 0) 
            || (allLoaded && (axisNumber >= cachedNumAxes)) 
            || (!allLoaded && (axisNumber >= this.axisIterators.length)))
        {
            throw new HResultSetException(XQEMessageKeys.EXE_InvalidAxisNumber, 
                                          XQEIntegerPool.getInteger(axisNumber).toString());
        }
        
        // If cache hints for this axis number specify to cache the axis information then return
        //// back a new EdgeIterator.
        if(this.cacheHints.isAxisCached(axisNumber)) {
            return new EdgeIterator(getDataContext(), axisNumber, this.nodeId);
        }
        // Else if the cache hint was to not cache the axis, then pass the call to get the 
        //// axisIterator to the SourceResultSet and return the result.
        else if (null != sourceResultSet){
            return sourceResultSet.getAxisIterator(axisNumber);
        }
        // Otherwise return null.
        return null;
    }

    /**
     * @return the Axis Size for the specified axisNumber
     */
    public long getAxisSize(int axisNumber) {
        long axisSize = 0;
        if(!(this.cacheHints.isAxisCached(axisNumber))) {
            if (null != sourceResultSet)
            {
                axisSize = sourceResultSet.getAxisSize(axisNumber);
            }
        } else
            if(allLoaded) {
                axisSize = cachedTuples[axisNumber].size();
            } else {
                axisSize = fetchAllTuples(axisNumber);
            }
        
        return axisSize;
    }

    /**
     * @return the CellIterator
     */
    public XCellIterator getCellIterator() {
        // If cache hints for this CubeCache specifies to cache all cells then return back 
        //// a new CellIterator for this CubeCache.
        if(this.cacheHints.isCacheCells()) {
            return new CellIterator(nodeId);
        }
        // Otherwise defer to the underlying source result set to get a cell iterator and return.
        if (null != sourceResultSet)
        {
            return sourceResultSet.getCellIterator();
        }
        return null;
    }

    /**
     * @return the dimensions of the Axis
     */
    public IDimension[] getDimensions(int axisNumber) {
        // While a source exists, each call reloads this axis from the source and stores it. After
        // a file load the stored array is returned as is.
        if (null != sourceResultSet)
        {
            if (null == cachedDimensions)
            {
                cachedDimensions = new IDimension[getNumAxes()][];
            }
            cachedDimensions[axisNumber] = sourceResultSet.getDimensions(axisNumber);
        }
        return cachedDimensions[axisNumber];
    }

    /**
     * @return the Number of Axes
     */
    public int getNumAxes() {
        // The source's value is refreshed into the cached field on each call, so the field keeps
        // the last answer after the source is released.
        if (null != sourceResultSet)
        {
            cachedNumAxes = sourceResultSet.getNumAxes();
        }
        return cachedNumAxes;
    }

    /**
     * @return the ScrollableAxisIterator for the indicated axisNumber
     */
    public XScrollableIterator getScrollableAxisIterator(int axisNumber) {
        if(this.cacheHints.isAxisCached(axisNumber)) {
            return new EdgeIterator(getDataContext(), axisNumber, this.nodeId);
        }
        if (null != sourceResultSet)
        {
            return sourceResultSet.getScrollableAxisIterator(axisNumber);
        }
        return null;
    }

    /**
     * @return the ScrollableCellIterator
     */
    public XScrollableCellIterator getScrollableCellIterator() {
        if (null != sourceResultSet)
        {
            if(this.cacheHints.isCacheCells()) {
                XScrollableCellIterator sourceIterator = null;

                // Some sources do not support a scrollable cell iterator and throw
                // an UnsupportedOperationException here.
                try
                {
                    sourceIterator = sourceResultSet.getScrollableCellIterator();
                }
                catch(UnsupportedOperationException e)
                {
                    // fall back to the cache's own cell iterator
                    return new CellIterator(nodeId);
                }
                return new SimpleScrollableIterator(nodeId, sourceIterator);
            } else {
                return sourceResultSet.getScrollableCellIterator();
            }
        }
        // no source, iterate over the cache's own cells
        return new CellIterator(nodeId);
    }
    
    /**
     * @return the slicer tuple
     */
    public ITuple getSlicer() {
        if (null != sourceResultSet)
        {
            cachedSlicer = sourceResultSet.getSlicer();
        }
        return cachedSlicer;
    }
    
    /**
     * Finds a cell by ordinal, first in the cache and then by reading the shared source cell
     * iterator forward. This relies on the source returning cells in ascending ordinal order.
     * Every non-skip cell read on the way is cached, even when it lies beyond the requested
     * ordinal. Returns null when the ordinal has no cell, or when there is no source.
     */
    private ICell fetchByOrdinal(long ordinal) {
        // First try and find the Cell in our cells map.  If found, return it.
        // The cells Map keeps cells loaded through both an ordinal calls
        // and through iterator reads.
        ICell aCell = (ICell) cellsMap.get(ordinal); 
        if (null != aCell)
        {
            return aCell;
        }
        
        // check the cell list to determine if we are beyond the range
        if (!this.cellsList.isEmpty())
        {
            // if the last ordinal _in_ the list is > the requested one, the cell is not there
            ICell lastCellInList = this.cellsList.get(cellsList.size() - 1);
            // The list is filled in source order, so its last ordinal is the furthest point read
            // so far. If that point is already past the requested ordinal and the map has no entry
            // for it, the source skipped the ordinal and reading on cannot find it. For example,
            // with cached ordinals 3 and 8, a request for 5 returns null here.
            if (lastCellInList.getOrdinal() > ordinal)
            {
                return null;
            }
        }
        
        if (null == sourceResultSet)
        {
            return null;
        }
        
        // If the cell wasn't found, we need to read the Cell from the underlying providerCellIterator.
        if(providerCellIterator == null)
        {
            // Create the provider cell iterator (but wait until we actually need to read it)
            providerCellIterator = sourceResultSet.getCellIterator();
        }
        
        aCell = providerCellIterator.next();
        while (aCell != null) 
        {
            long currentOrdinal = aCell.getOrdinal();
            // If we have a skip cell, skip it
            if (currentOrdinal <= -1) {
                aCell = providerCellIterator.next();
                continue;
            }
            
            // Normal Cell
            // Put the cell into the cellsList and the cellsMap.
            cellsList.add(aCell);
            long cellOrdinal = aCell.getOrdinal();
            cellsMap.put(cellOrdinal, aCell);

            // The cell read was past the requested ordinal. It stays cached for later lookups, and
            // the requested ordinal has no cell.
            if (currentOrdinal > ordinal)
            {
                // no need to continue reading source, CI is in sorted ascending order
                return null;
            }
            
            if (currentOrdinal == ordinal)
            {
                // found it
                return aCell;
            }

            // Continue reading until we hit the ordinal we want or EOF
            aCell = providerCellIterator.next();
        }
        return null;
    }
    
    /**
     * This method will fetch all of the Tuples, both cached and uncached, for the specified axisNumber
     * @return the number of Tuples associated with the axisNumber
     */
    private long fetchAllTuples(int ordinal) {
        // Valid only for axes counted in axisIterators. A null iterator means the axis was already
        // drained, so only the current count is returned.
        if(ordinal < 0 || ordinal >= this.axisIterators.length) {
            throw new HResultSetException(XQEMessageKeys.EXE_InvalidAxisNumber, 
                                          XQEIntegerPool.getInteger(ordinal).toString());
        }
        IIterator iterator = axisIterators[ordinal];
        if (null != iterator)
        {
            ITuple aTuple = (ITuple)iterator.next();
            while (aTuple != null) {
                cachedTuples[ordinal].add(aTuple);
                aTuple = (ITuple)iterator.next();
            }
            iterator.release();
            // indicate that iterator is no longer valid (as it has been exhausted) 
            axisIterators[ordinal] = null;
        }
        return cachedTuples[ordinal].size();
    }

    /**
     * @return the Number of Tabular Measures
     */
    public int getNumTabularMeasures() {
        if (null != sourceResultSet)
        {
            cachedNumTabularMeasures = sourceResultSet.getNumTabularMeasures();
        }
        return cachedNumTabularMeasures;
    }
    @Override 
    public int getNumDataItemForSummary (int rowsetId) 
    {
        if (null != sourceResultSet)
        {
            return sourceResultSet.getNumDataItemForSummary(rowsetId);
        }
        return 0;
    }

    /**
     * Releases source iterators and drops all cached data. Failures while releasing are logged and
     * do not stop the rest of the cleanup. The source result set is only dereferenced, not
     * released.
     */
    public void releaseImpl()
    {
        if (null != this.axisIterators)
        {
            for (int i = 0; i < this.axisIterators.length; i++)
            {
                if (null != this.axisIterators[i])
                {
                    try {
                        this.axisIterators[i].release();
                    } catch (Exception ex) {
                        mErrorLogger.log(ex);
                    } finally {
                        // this happens to set the value to null
                        this.axisIterators[i] = null;
                    }
                }
            }
            this.axisIterators = null;
        }
        if (null != this.cachedTuples)
        {
            for (int i = 0; i < this.cachedTuples.length; i++)
            {
                if (null != this.cachedTuples[i])
                {
                    this.cachedTuples[i].clear();
                    this.cachedTuples[i] = null;
                }
            }
            this.cachedTuples = null;
        }
        if (null != this.cellsList)
        {
            this.cellsList.clear();
            this.cellsList = null;
        }
        this.cellsMap = null;
        if (null != this.providerCellIterator)
        {
            try {
                this.providerCellIterator.release();
            } catch (Exception ex) {
                mErrorLogger.log(ex);
            } finally {
                this.providerCellIterator = null;
            }
        }
        this.cachedSlicer = null;
        this.sourceResultSet = null;
    }
    
    public boolean isCaching()
    {
        return true;
    }
    
    /**
     * The hints are adjusted using the current axis count, so a source or a loaded file must be
     * present.
     */
    public void optimizeCache(LinkedStack<CacheHints> hints) {
        cacheHints.optimizeCache(hints, getNumAxes());
    }
    
    /**
     * Scrollable iterator over the tuples of one axis, reading from the cache first
     * and then from the source axis iterator.
     */
    private final class EdgeIterator extends XScrollableIterator {

        private final int edgeOrdinal;
        private long iteratorPosition = -1;
        
        private String requestID;
        private long claimedMemory;

        private EdgeIterator(final XDataContext self, int ordinal, Integer theNodeId) {
            super(self, theNodeId);
            edgeOrdinal = ordinal;
            RequestEnvironment reqEnv = (RequestEnvironment)ExecutionEnvironmentContext.
                                                          getExecutionEnvironment().
                                                          getRequestEnvironment();
            requestID = reqEnv.getRequestID();          
        }
        
        public boolean absolute(long index)
        {
            // Seeking works only within tuples already cached. A position beyond them returns
            // false, even if the source still has tuples.
            if (index < 0)
            {
                return false;
            }
            
            // can seek if data is in cache
            if (index < cachedTuples[edgeOrdinal].size())
            {
                iteratorPosition = index;
                return true;
            }
            
            return false;
        }
        
        public Object current()
        {
            if (iteratorPosition < 0)
            {
                return null;
            }
            
            List<ITuple> tuplesList = cachedTuples[edgeOrdinal];
            if (tuplesList.isEmpty())
            {
                return null;
            }
            // The position is held as a long but read through an int index, so it must stay within
            // the list size.
            return tuplesList.get((int)iteratorPosition);
        }
        
        public boolean hasPrevious()
        {
            if (iteratorPosition <= 0)
            {
                return false;
            }
            
            // any state works
            return true;
        }

        public Object previous()
        {
            if (!hasPrevious())
            {
                return null;
            }
            
            iteratorPosition -= 1;
            return current();
        }
        
        public void reset()
        {
            iteratorPosition = -1;
        }

        /**
         * Returns the current index of this iterator wherein the returned value is a zero-indexed offset from the first record in the result set.
         * @return the index
         */
        public long getIndex()
        {
            return iteratorPosition;
        }
    
        /**
         * @return the next tuple
         */
        public Object nextImpl() {
            
            // A cached tuple is served first. The source is read only when this iterator has
            // reached the end of the cached list.
            if (iteratorPosition + 1 < cachedTuples[edgeOrdinal].size())
            {
                iteratorPosition += 1;
                return cachedTuples[edgeOrdinal].get((int)iteratorPosition);
            }
            
            if ((axisIterators == null) 
                || (axisIterators[edgeOrdinal] == null))
            {
                // underlying iterator has been exhausted
                return null;
            }
            
            // not in cache -- read from underlying source result set
            ITuple aTuple = (ITuple) axisIterators[edgeOrdinal].next();
            if (aTuple == null) {

                // reached end of iterator - close underlying iterator and return null
                axisIterators[edgeOrdinal].release();
                axisIterators[edgeOrdinal] = null;
                return null;
            }
            
            iteratorPosition += 1;
            // moved forward -- add it to the cache if caching
            if(!CubeCache.this.cacheHints.isAxisCached(edgeOrdinal))
            {
                return aTuple;
            } else {
                CubeCache.this.cachedTuples[edgeOrdinal].add(aTuple);
                return aTuple;
            }
        }
        
        public void release() {
            super.release();
        }
        
    }
    
    /**
     * A simple implementation of ScrollableCellIterator to provide ScrollableCellIterator functionality for results caching
     *
     */
    private final class SimpleScrollableIterator extends XScrollableCellIterator {

        private XScrollableCellIterator sourceScrollableCellIterator;
        
        private SimpleScrollableIterator(Integer id, XScrollableCellIterator sourceIterator) {
            super(CubeCache.this.getDataContext(),id);
            sourceScrollableCellIterator = sourceIterator;
        }
        
        public boolean absolute(long index)
        {
            throw new UnsupportedOperationException();
        }
        
        public ICell current()
        {
            throw new UnsupportedOperationException();
        }
        
        public boolean hasPrevious()
        {
            throw new UnsupportedOperationException();
        }

        public ICell previous()
        {
            throw new UnsupportedOperationException();
        }
        
        public boolean reset()
        {
            return true;
        }

        /**
         * @return <code>true</code> if there is a next value.
         */
        public boolean hasNext() {
            return sourceScrollableCellIterator.hasNext();
        }

        /**
         * @return the next value.
         */
        public ICell nextImpl() {
            throw new UnsupportedOperationException();
        }
        
        /**
         * @return the cell object for a requested ordinal
         */
        public ICell byOrdinal(long ordinal) {
            if (ordinal < 0)
            {
                return null;
            }
            // If the Cell with the ordinal is not in our cellsMap, go find the 
            // Cell as we might have skipped over it.
            ICell aCell = (ICell) cellsMap.get(ordinal);
            if (aCell == NULL_CELL_PLACE_HOLDER)
            {
                // already done lookup here, return null
                return null;
            }
            if (aCell != null)
            {
                // cell already loaded, return it here
                return aCell;
            }
            
            // not in cache and we didn't load it -- check the underlying cell iterator
            aCell = sourceScrollableCellIterator.byOrdinal(ordinal);
            
            // If the Cell is not found in the SSCI, cache a place holder in case we try to retrieve it again in the future.
            if(aCell == null)
            {
                CubeCache.this.cellsMap.put(ordinal, NULL_CELL_PLACE_HOLDER);
                return null;
            }
            else
            {
                // found it, save it off to cache (so that new iterators see it too)
                long cellOrdinal = aCell.getOrdinal();
                CubeCache.this.cellsMap.put(cellOrdinal, aCell);
            }
            return aCell;
        }
        
        /**
         * Called when the iterator is finished with and will not call hasNext, next or close
         * again.
         */
        public void release() {
            this.sourceScrollableCellIterator.release();
        }
   
        /**
         * Indicate whether pipeline iterator implementation was returned
         */
        public boolean hasPipelineIterator()
        {
            return this.sourceScrollableCellIterator.hasPipelineIterator();
        }
    }
    
    /**
     * The CellIterator inner class. This iterator will be returned if the CubeCache is configured to cache the cells from
     * the source result set or if the source result set doesnt support scrollable iterators.
     */
    public final class CellIterator extends XScrollableCellIterator {
        
        // position in cellsList of the most recently returned cached cell
        private int currentCellListPosition = 0;
        
        private CellIterator(Integer id) {
            super(CubeCache.this.getDataContext(), id);
        }
        
        public boolean absolute(long index)
        {
            if(index < 0)
            {
                return false;
            }
            // Only moves the position. No cell is loaded, and the index is not checked against the
            // cached range, so current may return null.
            this.currentOrdinal = index;
            return true;
        }
        
        public ICell current()
        {
            if(currentOrdinal < 0)
            {
                return null;
            }
            ICell cachedCell = (ICell) cellsMap.get(currentOrdinal);
            if (cachedCell == null)
            {
                // not in cache
                return null;
            }
            // in cache
            return cachedCell;
        }
        
        public boolean hasPrevious()
        {
            // do we have the item in the cache
            if(currentOrdinal <= 0)
            {
                return false;
            }
            
            if (!CubeCache.this.cellsList.isEmpty())
            {
                // if the first cell in the list is before the current position
                //// there is a previous cached cell
                ICell firstCellInList = CubeCache.this.cellsList.get(0);
                if (firstCellInList.getOrdinal() < currentOrdinal)
                {
                    return true;
                }
            }
            
            return false;
        }

        public ICell previous()
        {
            // do we have the item in the cache
            if(!hasPrevious())
            {
                return null;
            }
            currentOrdinal--;
            ICell cell = current();
            if (cell != null)
            {
                return cell;
            }
            
            if (!CubeCache.this.cellsList.isEmpty())
            {
                // if the first cell in the list is before the current position
                //// search the list backwards for the previous cached cell
                ICell firstCellInList = CubeCache.this.cellsList.get(0);
                // Same range check as hasPrevious. The list walk then moves currentOrdinal back to
                // the nearest earlier cached cell, across any gap.
                if (firstCellInList.getOrdinal() < currentOrdinal)
                {
                    cell = getNextCachedCellFromList(false);
                    currentOrdinal = cell.getOrdinal();
                    return cell;
                }
            }
            
            // not in cache or above the range
            return null;
        }
        
        public boolean reset()
        {
            // Restarts before the first ordinal and at the start of the list. Cached cells remain,
            // so iterating again is served from the cache.
            currentOrdinal = -1;
            currentCellListPosition = 0;
            return true;
        }

        /**
         * @return <code>true</code> if there is a next value.
         */
        public boolean hasNext() {
            // currentOrdinal + 1 is the cached cell we want next
            if (cellsMap.get(currentOrdinal + 1) != null)
            {
                return true;
            }
            
            // if the last cell in the list > current cell in loadable cache
            if (!CubeCache.this.cellsList.isEmpty())
            {
                ICell lastCellInList = CubeCache.this.cellsList.get(CubeCache.this.cellsList.size() - 1);
                if (lastCellInList.getOrdinal() > currentOrdinal + 1)
                {
                    return true;
                }
            }
            
            // cell is not cached, but may still have something to load from source
            if(CubeCache.this.providerCellIterator == null)
            {
                if (null == sourceResultSet)
                {
                    return false;
                }
                CubeCache.this.providerCellIterator = sourceResultSet.getCellIterator();
            }
            return CubeCache.this.providerCellIterator.hasNext();
        }
        
        /*
         * Walks the cells list from the current list position until it finds the cached cell
         * that follows (next) or precedes (previous) the current ordinal.
        **/
        
        private ICell getNextCachedCellFromList(boolean next)
        {
            ICell previousCell = null;
            
            // we start at -1 (no current ordinal)
            if (currentOrdinal == -1)
            {
                // we want the first cell in the list
                return CubeCache.this.cellsList.get(0);
            }
            
            ICell aCell = CubeCache.this.cellsList.get(currentCellListPosition);
            while(true)
            {
                // move the list position towards the current ordinal
                if (next)
                {
                    if (aCell.getOrdinal() <= currentOrdinal)
                    {
                        ++currentCellListPosition;
                    }
                    else
                    {
                        --currentCellListPosition;
                    }
                }
                else
                {
                    if (aCell.getOrdinal() >= currentOrdinal)
                    {
                        --currentCellListPosition;
                    }
                    else
                    {
                        ++currentCellListPosition;
                    }
                }

                // The walk ran off either end of the list without finding a neighbouring cell. The
                // callers check the list range before calling, so this fails loudly rather than
                // reading outside the list.
                if (currentCellListPosition <= -1 || currentCellListPosition >= CubeCache.this.cellsList.size())
                {
                    // we should never get here... but just in case we do lets at least throw an error
                    throw new IllegalStateException();
                }
                
                previousCell = aCell;
                aCell = CubeCache.this.cellsList.get(currentCellListPosition);
                
                if (next)
                {
                    if (previousCell.getOrdinal() <= currentOrdinal && aCell.getOrdinal() > currentOrdinal)
                    {
                        return aCell;
                    }
                }
                else
                {
                    if (previousCell.getOrdinal() >= currentOrdinal && aCell.getOrdinal() < currentOrdinal)
                    {
                        return aCell;
                    }
                }
                
            }
        }

        /**
         * @return the next value.
         */
        public ICell nextImpl() {
            // do we have it in cache
            ICell cachedCell = (ICell) cellsMap.get(currentOrdinal + 1);
            
            if (null != cachedCell)
            {
                // if we have it cached, we can make it current and move on
                this.currentOrdinal++;
                return cachedCell;
            }
            
            // Now we check if we are beyond the range in the cache but potentially have more
            //// to read off the source                
            if (!CubeCache.this.cellsList.isEmpty())
            {
                // check if the next cached cell is still within the cells list
                ICell lastCachedCell = CubeCache.this.cellsList.get(CubeCache.this.cellsList.size() - 1);
                // The next ordinal is missing from the map but lies below the last cached ordinal,
                // so the answer is the next cached cell within the list, not a new read from the
                // source. currentOrdinal jumps to that cell's ordinal, skipping the gap.
                if (currentOrdinal + 1 < lastCachedCell.getOrdinal())
                {
                    cachedCell = getNextCachedCellFromList(true);
                    currentOrdinal = cachedCell.getOrdinal();
                    return cachedCell;
                }
            }
            
            // cell is not cached, but may still have something to load from source
            ICell aCell = null;
            if(CubeCache.this.providerCellIterator == null)
            {
                if (null == sourceResultSet)
                {
                    return null;
                }
                CubeCache.this.providerCellIterator = sourceResultSet.getCellIterator();
            }

            aCell = CubeCache.this.providerCellIterator.next();
            
            while (aCell != null) 
            {
                // This local variable hides the field of the same name. The field is only updated
                // after the skip cells have been passed.
                long currentOrdinal = aCell.getOrdinal();
                // a negative ordinal marks a skip cell
                if (currentOrdinal <= -1) {
                    aCell = CubeCache.this.providerCellIterator.next();
                }
                else {
                    break;
                }
            }
            
            if (aCell == null)
            {
                // source providerCellIterator is exhausted
                return null;
            }

            // move the current ordinal
            this.currentOrdinal = aCell.getOrdinal();
            
            // When cells are not cached, the cell is returned without being stored. cellsList,
            // cellsMap and the list position stay unchanged.
            if (!CubeCache.this.cacheHints.isCacheCells())
            {
                return aCell;
            }
            // add this cell to the list in the cache and also in the map
            CubeCache.this.cellsList.add(aCell);
            // The newly read cell is the last list entry. Pointing the list position at it lets
            // the next list walk start from the newest cell.
            currentCellListPosition = CubeCache.this.cellsList.size() - 1;
            CubeCache.this.cellsMap.put(aCell.getOrdinal(), aCell);
            return aCell;
        }

        /**
         * @return the cell object for a requested ordinal
         */
        public ICell byOrdinal(long ordinal) {
            //try and get it from the cache
            ICell cachedCell = CubeCache.this.fetchByOrdinal(ordinal);
            if (null != cachedCell)
            {
                return cachedCell;
            }
            return null;
        }
        
        /**
         * Called when the iterator is finished with and will not call hasNext, next or close
         * again.
         */
        public void release() {
            // the shared provider cell iterator is released with the cache
        }
        
        /**
         * Determines if the underlying data provider is using a pipeline iterator for cells
         * 
         * @return true if the data provider is using a pipeline iterator for cells, otherwise false
         */
        public boolean hasPipelineIterator() {
            // Creating the provider iterator here requires a source result set.
            if(CubeCache.this.providerCellIterator == null)
            {
                // create provider cell iterator -- needed to test
                CubeCache.this.providerCellIterator = sourceResultSet.getCellIterator();
            }
            return CubeCache.this.providerCellIterator.hasPipelineIterator();
        }
    }
    
    /**
     * This method saves the resultSet in a file.
     * @param requestEnvironment
     * @param xDataContext
     * @param result
     * @param sFileName
     * @throws XQERuntimeException 
     */
    public static void saveResultToFile(RequestEnvironment requestEnvironment, XDataContext xDataContext, ICubeResultSet result, String sFileName) throws Error 
    {
        String newfilename = getCacheFileNameWithIndex(requestEnvironment, sFileName);
        
        CubeCache newCache = new CubeCache(xDataContext, 
                                           result, 
                                           Integer.valueOf(1), 
                                           CacheHints.cacheAll());

        XMLWriter xmlWriter = null;
        Writer writer = null;
        XRuntimeException xRuntimeException = null;
        Exception exception = null;
        Error err = null;
        try {
            FileHandler.deleteFile(newfilename);

            File outputFile = new File(newfilename);
            FileHandler.createOutputFolders(newfilename);
            outputFile.createNewFile();
    
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
            xmlWriter = new XMLWriter();
            // Double values are written rounded to 2 decimal places, so values read back from the
            // file carry at most that precision.
            xmlWriter.setRoundDoubleDecimalPlaces(2);
            xmlWriter.addStream(writer);
            newCache.toXML(xmlWriter);
            xmlWriter.flush();
        } catch(XRuntimeException e) {
            xRuntimeException = e;
        } catch(Exception e) {
            XQEDebugLog.err.printStackTrace(e);
            exception = new XQERuntimeException();
        } catch(Error e) {
            XQEDebugLog.err.printStackTrace(e);
            err = e;
        }

        // Releasing the cache frees the axis and provider cell iterators it opened on the result.
        // This runs before any captured failure is rethrown.
        newCache.release();
        if(null != xmlWriter) {
            xmlWriter.flush();
        }
        
        if(null != writer) {
            try {
                writer.close();
            } catch (IOException e) {
                XQEDebugLog.err.printStackTrace(e);
                // A failure to close the file is reported only when nothing failed earlier, so the
                // first failure is the one thrown.
                if(null == xRuntimeException && null == exception && null == err)
                    exception = new XQERuntimeException();
            }
        }

        // Captured failures are rethrown in a fixed order: runtime exception first, then the
        // wrapped exception, then the error. Only one of them is ever set by the catch blocks.
        if(null != xRuntimeException)
            throw xRuntimeException;
        if(null != exception)
            throw (XQERuntimeException)exception;
        if(null != err)
            throw err;
    }
    
    /**
     * Advances the per-request counter on every call, so each save and each load uses the next
     * index. For example, with counter 3 and base name "q" the file is "q_4.xml" and the counter
     * becomes 4. A load therefore pairs with a save only when both happen in the same order of
     * calls.
     */
    private static String getCacheFileNameWithIndex(RequestEnvironment requestEnvironment, String sFileName) 
    {
        int currIdx = requestEnvironment.getNLastSavedQuery();
        ++currIdx;
        requestEnvironment.setNLastSavedQuery(currIdx);

        StringBuilder path = new StringBuilder(sFileName);
        path.append('_');
        path.append(currIdx);
        path.append(".xml");
        
        String newfilename = path.toString();
        
        if (CubeCache.getMockLoggingEnabled(requestEnvironment.getExecutionEnvironment()))
        {
            XQEDebugLog.out.println("ResultSet filename: " + newfilename);
        }
        
        return newfilename;
    }
    
    /**
     * Serializes the CubeCache to XML format
     */
    public void toXML(XMLWriter xmlWriter) 
    {
        xmlWriter.beginElement("CubeCacheResultSet", -1);
        xmlWriter.attribute("serialVersionUID", serialVersionUID);
        xmlWriter.attribute(NUM_TABULAR_MEASURES,getNumTabularMeasures());
        int numAxes = getNumAxes();
        xmlWriter.attribute(NUM_AXES, numAxes);
        xmlWriter.beginElement("dimensions", -1);
        
        for(int i = 0; i < numAxes; i++) {
            xmlWriter.beginElement("Axis",i);
            IDimension[] dimArray = getDimensions(i);
            int dimLength = dimArray.length;
            for(int j = 0; j < dimLength; j++) {
                xmlWriter.beginElement("Dimension", j);
                IDimension currDim = dimArray[j];
                xmlWriter.attribute("uname", currDim.getUniqueName());
                xmlWriter.endElement();
            }
            xmlWriter.endElement();
            
            // Drains this axis's source iterator into cachedTuples so the tuple section written
            // below is complete. Once drained, that axis iterator is released and set to null.
            fetchAllTuples(i);  // Read tuples so that it is cached.
        }

        xmlWriter.endElement();
        
        // cachedSlicer is filled only by getSlicer. toXML does not call it, so the slicer element
        // is written only when getSlicer has run before.
        if(null != cachedSlicer)
        {
            xmlWriter.beginElement(SLICER, -1);
                cachedSlicer.toXML(xmlWriter);
            xmlWriter.endElement();
        }
        
        if(cachedTuples != null) {
            xmlWriter.beginElement(CACHED_TUPLES, -1);
            for(int i = 0; i < cachedTuples.length; i++) {
                if(null != cachedTuples[i]) {
                    xmlWriter.beginElement(TUPLE_AXIS, i);
                    List<ITuple> currTupleList = cachedTuples[i];
                    for(int j=0; j < currTupleList.size(); j++) {
                        ITuple currTuple = currTupleList.get(j);
                        currTuple.toXML(xmlWriter);
                    }
                    xmlWriter.endElement();
                }
                
            }
            xmlWriter.endElement();
        }
        // With cacheAll hints this is the cache's own CellIterator, which reads and caches every
        // cell from the source while writing.
        XCellIterator iter = getCellIterator();
        xmlWriter.beginElement(CELLS, -1);
        while(iter.hasNext()) {
            ICell curr = iter.next();
            curr.toXML(xmlWriter);
        }
        iter.release();
        xmlWriter.endElement();
        xmlWriter.endElement();
    }
}
