package com.norbevia.xqe.util.fds;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp_new2.parser.Node;
import com.norbevia.xqe.ast.v5Exp_new2.visitor.V5ExpressionValidationVisitor;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.LocaleConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class FunctionDefinition implements IFunctionDefinition
{
    private static final String EN_US   = "en-us";
    private static final String EN         = "en";   // default/fallback to English
    
    private static final String DYNAMIC    = "dynamic";
    
    // locale
    private Locale    locale; // desired locale

    // function definition
    private FunctionNode root;   
    
    public FunctionDefinition(Locale desiredLocale) {
        locale = desiredLocale;
        dllsWereCreated = false;
        showHidden = false;
        showOnlyDimensional = false;
        queryModeFilters.add(DYNAMIC);
        // The root must be loaded before the locale is resolved. Description strings depend on the
        // resolved locale, so they are loaded last.
        loadFunctionDefinitions();
        calculateEffectiveLocale(desiredLocale);
        loadFunctionDescriptionStrings();
    }
    
    public FunctionDefinition() {
        dllsWereCreated = false;
        showHidden = false;
        showOnlyDimensional = false;
        queryModeFilters.add(DYNAMIC);
        loadFunctionDefinitions();
        locale = null; // lazily create this when getEffectiveLocale() is called.
        // Calling getInstance here makes sure the pool exists even though the locale is not
        // resolved yet.
        FunctionPool.getInstance();
    }
    
    static  FDSDataTypeEnum getFunctionReturnType(String fname)
    {
        FunctionPool pool = FunctionPool.getInstance();
        ArrayList<FunctionPoolNode> fnList = pool.findByName(fname);
        int size = fnList.size();
        // An unknown name is an error here. The format lookups below return "" for it instead.
        if ( 0 == size )
        {
           String errorMsg = String.format("FDS: The function %s could not be found.", fname );
           throw new FDSException (errorMsg);
        }
        if ( 1 == size )
        {
            return fnList.get(0).getReturnType();
        }
        // Check to see if any of the return types was for a cross tab. We 
        // favor returning a non-crosstab aggregate if there is one.
        for ( int i = 0; i < size; i++ )
        {
            FDSDataTypeEnum returnType = fnList.get(i).getReturnType();
            if ( !returnType.toFDSKeyword().contains("crx") )
                return returnType;
        }
        // We didn't find anything, return the first one.
        return fnList.get(0).getReturnType();
    }

    static  String  getFunctionFormatType(String fname)
    {
        FunctionPool pool = FunctionPool.getInstance();

        ArrayList<FunctionPoolNode> fpList = pool.findByName(fname);
        
        // Check for a format associated with this function, could be multiple
        // nodes if using parameters to override specific functions.
        int size = fpList.size();
        for ( int i = 0; i < size; i++ )
        {        
            String formatType = fpList.get(i).getFormatType();

            // The first pool node with a non-empty format type wins, so the pool's ordering
            // decides between overrides of the same name.
            if ( formatType.length() != 0 )
            {
                // Found it, return back to the caller
                return formatType;
            }
        }
        
        // Not a format function
        return "";
    }
    
    // Function used by cqers. Return the format of the name in the function list that is based on the vendor id list
    // in the model
    // Do this by using this interface, but load up the filters so we can find the proper format
    static  String  getFunctionFormatTypeBasedOnVendorID(String fname, MetadataConnection mdc)
    {
        // This uses a separate all-locale definition with CQE contexts, hidden nodes and the
        // model's vendor sets as filters. The effect is that only formats visible under those
        // filters are found.
        IFunctionDefinition  funcDef = IFunctionDefinition.Factory.createFDAllLocales();
        
        funcDef.addContextFiltersForCQE();
        // Hidden nodes must be let through, because format information is read from them.
        funcDef.showHidden(); // show hidden nodes so we can get format parent information
        
        List<String> vendorIDList = mdc.getModelFunctionSetVendorIDs();
        
        // See if we have format functions specific to vendor IDs.
        for ( String vendorID : vendorIDList )
        {
            funcDef.addVendorFunctionSetFilter(vendorID);
        }
        
        ArrayList<IFunctionNode>  functionList = funcDef.findFuncListByName(fname);
        
        int size = functionList.size();
        for ( int i = 0; i < size; i++ )
        {        
            String formatType = functionList.get(i).getFormatType();

            if ( formatType.length() != 0 )
            {
                // Found it, return back to the caller
                return formatType;
            }
        }
                
        return "";
    }
        
    static  String  getFormatForSpec(String formatSpec)
    {
        FunctionPool pool = FunctionPool.getInstance();       
        FunctionPoolNode format = pool.findById(formatSpec);
        
        if ( format == null)
            return "";
        return format.getFormatType();
    }

    
    static  TreeSet<String> getInterfaceIDs(InterfaceIDType idType)
    {
        return FunctionPoolNode.getInterfaceIDs(idType);
    }

    static  boolean isInterfaceIDSupported(InterfaceIDType interfaceIDType, String interfaceID)
    {
        return FunctionPoolNode.isInterfaceIDSupported(interfaceIDType, interfaceID);
    }
    
    public void addContextFilter(String theContext) {
        contextFilters.add(theContext);
    }

    public void addContextFiltersForCQE() {
        contextFilters.add("tabular");
        contextFilters.add("crosstab");
    }
    
    public void addModelDatasourceInterfaceIDFilter(String inputInterfaceID)
    {
        String interfaceID = inputInterfaceID;
        // The id is upper-cased and added to the set at most once. A null id is skipped here but
        // still reaches the relational check below.
        if (null != interfaceID)
        {
            interfaceID = interfaceID.toUpperCase();
            if (!this.modelDatasourceInterfaceIDFilters.contains(interfaceID) )
            {
                modelDatasourceInterfaceIDFilters.add(interfaceID);
            }
        }

        // Add to the query type (relational/ multidimensional) filter as well
        // If an interfaceID is not relational it should be multidimensional
        TreeSet<String> relInterfaceIDs = FunctionDefinition.getInterfaceIDs(InterfaceIDType.eRelationalInterfaceIDs);
        // Any id outside the relational set, null included, adds the "multidimensional" query type
        // filter.
        if ( null != interfaceID && relInterfaceIDs.contains(interfaceID) )
        {
            this.addModelDatasourceQueryTypeFilter( "relational" );
        }
        else
        {
            this.addModelDatasourceQueryTypeFilter( "multidimensional" );
        }
    }


    public void addModelDatasourceQueryTypeFilter(String qtName)
    {
        modelDatasourceQueryTypeFilters.add(qtName);
    }


    public void addTypeFilter(String theTypeName) {
        IFunctionNode.FDSFunctionTypeEnum ftype = IFunctionNode.FDSFunctionTypeEnum.lookup(theTypeName);
        // Unknown type names are ignored, so they never narrow the type filter.
        if ( ftype != IFunctionNode.FDSFunctionTypeEnum.UNKNOWN )
            typeFilters.add(ftype);
    }
    
    public void addVendorFunctionSetFilter(String id)
    {
        ArrayList<String> vendorFunctionSetIds = new ArrayList<String>();
        
        FunctionPool pool = FunctionPool.getInstance();
        pool.getVendorFunctionSetIds(vendorFunctionSetIds);
        if  ( vendorFunctionSetIds.contains(id) )
        {
            if ( vendorFunctionSetIds.isEmpty() )
            {
            }
        }
        // The id is always appended whatever the pool reports, and repeated calls add duplicates.
        vendorFunctionSetFilters.add(id);
    }
    
    public IFunctionNode findById(String functionId) {
        FunctionPool pool = FunctionPool.getInstance();       
        FunctionPoolNode node = pool.findById(functionId);
        // Pool functions shadow application functions that share an id.
        if ( node != null ) {
            FunctionNode fnode = getNodeForPoolNode(node);
            return fnode;
        }
        // now look in the applied functions
        IFunctionNode aNode = appFunctionIdToNode.get(functionId);
        if ( aNode != null )
            return aNode;
        return null;
    }
    public IFunctionNode findByName(String name) {
        FunctionPool pool = FunctionPool.getInstance();
        ArrayList<FunctionPoolNode> poolNodes = pool.findByName(name);
        // This returns the first pool node that passes every filter. An application function is
        // used only when no pool node passes.
        for ( int i = 0; i < poolNodes.size(); i++ ) {
            FunctionPoolNode fpNode = poolNodes.get(i);
            // if the node has the 'hidden' attr, we want it only if showHidden is true
            if ( !passesHiddenFilter(fpNode) ) {
                continue;
            }
            
            // if flag is set, we must have dimensional functions
            if ( !passesDimensionalFilter(fpNode) ) {
                continue;  
            }
            
            if ( !passesTypeFilter(fpNode) ) {
                continue;
            }
            
            // if we have context filters, ensure that this node has context 
            if ( !passesContextFilter(fpNode) ) {
                continue;
            }
            
            // if we have vendor function set id filters, ensure that this node
            // has vendor function set ids that match at least 1 filter entry.
            if ( !passesVendorFunctionSetFilter(fpNode) ) {
                continue;
            }

            // if we have query mode filters, ensure that this node has query mode 
            if ( !passesQueryModeFilter(fpNode) ) {
                continue;
            }

            FunctionNode fnode = getNodeForPoolNode(fpNode);
            return fnode; 
        }
        // couldn't find anything else, look in the applied functions
        IFunctionNode aNode = appFunctionNameToNode.get(name);
        if ( aNode != null )
            return aNode;
        return null;
    }

    public ArrayList<IFunctionNode> findFuncListByName(String name) {
        FunctionPool pool = FunctionPool.getInstance();
        ArrayList<FunctionPoolNode> poolNodes = pool.findByName(name);
        ArrayList<IFunctionNode> funNodes = new ArrayList<IFunctionNode>();
        for ( int i = 0; i < poolNodes.size(); i++ ) {
            FunctionPoolNode fpNode = poolNodes.get(i);
            // if the node has the 'hidden' attr, we want it only if showHidden is true
            if ( !passesHiddenFilter(fpNode) ) {
                continue;
            }
            
            // if flag is set, we must have dimensional functions
            if ( !passesDimensionalFilter(fpNode) ) {
                continue;
            }
            
            if ( !passesTypeFilter(fpNode) ) {
                continue;
            }

            // if we have context filters, ensure that this node has context
            if ( !passesContextFilter(fpNode) ) {
                continue;
            }
            
            // if we have vendor function set id filters, ensure that this node
            // has vendor function set ids that match at least 1 filter entry.
            if ( !passesVendorFunctionSetFilter(fpNode) ) {
                continue;
            }

            // if we have query mode filters, ensure that this node has query mode 
            if ( !passesQueryModeFilter(fpNode) ) {
                continue;
            }

            FunctionNode fnode = getNodeForPoolNode(fpNode);
            funNodes.add(fnode); 
        }
        // couldn't find anything else, look in the applied functions
        IFunctionNode aNode = appFunctionNameToNode.get(name);
        if ( aNode != null )
            funNodes.add(aNode); 
        return funNodes;
    }

    public MatchedFunction findFuncListByNameAndParameterTypes(ASTFunction function, String name, List<FDSDataTypeEnum> parameterTypes, boolean validateOLAPParameters)
    {
        FunctionPool pool = FunctionPool.getInstance();
        ArrayList<FunctionPoolNode> poolNodes = pool.findByName(name);
        ArrayList<IFunctionNode> funNodes = new ArrayList<IFunctionNode>();
        for ( int i = 0; i < poolNodes.size(); i++ ) {
            FunctionPoolNode fpNode = poolNodes.get(i);
            // if the node has the 'hidden' attr, we want it only if showHidden is true
            if ( !passesHiddenFilter(fpNode) ) {
                continue;
            }

            // if flag is set, we must have dimensional functions
            if ( !passesDimensionalFilter(fpNode) ) {
                continue;
            }

            if ( !passesTypeFilter(fpNode) ) {
                continue;
            }

            // if we have context filters, ensure that this node has context
            if ( !passesContextFilter(fpNode) ) {
                continue;
            }

            // if we have vendor function set id filters, ensure that this node
            // has vendor function set ids that match at least 1 filter entry.
            if ( !passesVendorFunctionSetFilter(fpNode) ) {
                continue;
            }

            // if we have query mode filters, ensure that this node has query mode 
            if ( !passesQueryModeFilter(fpNode) ) {
                continue;
            }

            FunctionNode fnode = getNodeForPoolNode(fpNode);
            funNodes.add(fnode); 
        }
        // couldn't find anything else, look in the applied functions
        IFunctionNode aNode = appFunctionNameToNode.get(name);
        if ( aNode != null )
            funNodes.add(aNode); 

        // build list
        MatchedFunction matchedFunctions = new MatchedFunction();
        for (IFunctionNode functionNode : funNodes)
        {
            // first, do count parameters filter
            int functionMinOccurs = 0;
            int functionMaxOccurs = 0;
            for (IFunctionParameter functionParameter : functionNode.getParameters())
            {
                List<FDSDataTypeEnum> types = functionParameter.getTypes();
                if (types.size() == 1 && types.get(0) == FDSDataTypeEnum.KEYWORD)
                    continue;

                functionMinOccurs += functionParameter.getMinOccurs();

                // Once the max is -1 it stays -1, so later additions cannot turn it back into a
                // finite number.
                if (functionMaxOccurs != -1)
                    functionMaxOccurs += functionParameter.getMaxOccurs();

                // if any of the parameter's maxOccurs is -1, then the function's max occurs is -1 as well
                if (functionParameter.getMaxOccurs() == -1)
                    functionMaxOccurs = -1;
            }

            // A call with 3 arguments matches min 2 and max 4. It fails min 4, and it matches any
            // max of -1.
            boolean countMatch = parameterTypes.size() >= functionMinOccurs && (functionMaxOccurs == -1 || parameterTypes.size() <= functionMaxOccurs);

            List<ParameterMismatch> mismatched = null;

            // second pass - match parameter types
            if (countMatch)
            {
                mismatched = functionNode.matchParameters(parameterTypes);

                // ignore olap parameter mismatch
                if (mismatched != null && !validateOLAPParameters)
                {
                    for (int i = mismatched.size() - 1; i >= 0; i--)
                    {
                        ParameterMismatch mismatch = mismatched.get(i);

                        if (mismatch.isOLAPParameter())
                        {
                            boolean remove = true;

                            // Without an AST, every OLAP mismatch is dropped.
                            if (function != null)
                            {
                                List<FDSDataTypeEnum> typeList = mismatch.getExpectedParameter().getTypes();
                                Node childNode = function.jjtGetChild(mismatch.getPosition());

                                if (typeList.contains(FDSDataTypeEnum.MEMBERSET))
                                {
                                    remove = !FunctionDefinition.hasCountDistinct(childNode);
                                    if (remove)
                                    {
                                        remove = V5ExpressionValidationVisitor.isTopBottomFunction(function) && !V5ExpressionValidationVisitor.isMeasure(childNode);
                                    }
                                }
                            }

                            if (remove)
                            {
                                mismatched.remove(i);
                            }
                        }
                    }

                    // A null mismatch list is what marks an exact match below.
                    if (mismatched.size() == 0)
                        mismatched = null;
                }
            }

            // A function falls into one of three buckets: an exact match, a name-and-count match
            // that lists its mismatches, or a name-only match that carries the required minimum
            // count.
            if (countMatch && mismatched == null)
            {
                matchedFunctions.addExactMatch(functionNode);
            }
            else if (countMatch)
            {
                matchedFunctions.addNameCountMatch(functionNode, mismatched);
            }
            else
            {
                matchedFunctions.addNameMatch(functionNode, functionMinOccurs);
            }
        }

        return matchedFunctions;
    }

    public static boolean hasCountDistinct(Node childNode)
    {
        boolean result = false;
        V5DataItem di;

        // Only multi-part identifiers that refer to a data item whose aggregate is "countDistinct"
        // count here. Everything else gives false.
        if (childNode instanceof ASTMultiPartIdentifier)
        {
            di = (V5DataItem) ((ASTMultiPartIdentifier) childNode).getPropertyValue("refDataItem");

            if (di != null)
            {
                if ("countDistinct".equals(di.getAggregateProperty()))
                {
                    result = true;
                }
            }
        }

        return result;
    }

    
    public ArrayList<IFunctionDLL> getDLLs() {
        createDLLObjects();
        ArrayList<IFunctionDLL> theDlls = new ArrayList<IFunctionDLL>();
        Iterator<Map.Entry<String, FunctionDLL>> it = dlls.entrySet().iterator();
    
        // At most one DLL is returned, the first in name order. Null is returned when there are
        // none.
        if ( it.hasNext() ) {
            Map.Entry<String, FunctionDLL> pairs = it.next();
            FunctionDLL aDll = pairs.getValue();
            theDlls.add(aDll);
            return theDlls; // only the first dll is returned
        }

        return null; // There isn't any dll
    }
    
    public Locale getEffectiveLocale() 
    {
        // The default constructor leaves the locale unset. The first call resolves it from en-us,
        // which also goes through the fallback chain.
        if ( null == locale )
        {
            Locale enUsLocale = new Locale(EN_US);
            calculateEffectiveLocale(enUsLocale);                    
        }
        
        return locale;        
    }
    
    public TreeSet<String> getSupportedLocaleNames() 
    {
        FunctionPool pool = FunctionPool.getInstance();
        TreeSet<String> supLocales = new TreeSet<String>();
        supLocales = pool.getSupportedLocaleNames();
        return supLocales;
        
    }
    
    
    //
    // Get ids and names of vendor function sets resident in the given datasource
    //
    public void  getSupportedVendorFunctionSets(ArrayList<String> ids, ArrayList<String> names)
    {
        FunctionPool pool = FunctionPool.getInstance();
        pool.getVendorFunctionSets(getEffectiveLocale(), ids, names);     
    }
    
    //
    // Get name of a vendor function set given an id
    //
    public String getVendorFunctionSetName(String id)
    {
        ArrayList<String> vendorFunctionSetIds = new ArrayList<String>();
        ArrayList<String> vendorFunctionSetNames = new ArrayList<String>();
        
        // Function set id are neutral and has to be term based
        Locale aLocale  = new Locale(EN);       
        FunctionPool pool = FunctionPool.getInstance();
        pool.getVendorFunctionSets(aLocale, vendorFunctionSetIds, vendorFunctionSetNames);
        
        if  ( !vendorFunctionSetIds.contains(id) )
        {
            return "";
        }
        
        return pool.getString(getEffectiveLocale(), id);       
    }
    
    /*
     * get the set of ids which modeling can provide for interfaceID.
     * a modelling function signature should not return an inteface id this function
     * does not recognise
     */
    public ArrayList<String>  getSupportedModelDatasourceInterfaceIDs()
    {
        FunctionPool pool = FunctionPool.getInstance();               
        ArrayList<String>  functIds = pool.getSupportedModelDatasourceInterfaceIDs();
        return functIds;       
    }

    public IFunctionNode getRoot() 
    {
        return root;
    }
    
    public void addAppGroup(String functionId, IFunctionNode node) {
        // The first registration of an id or a name wins, and later ones are ignored.
        if ( ! appFunctionIdToNode.containsKey(functionId)) {
            appFunctionIdToNode.put(functionId, node);
        }
    }
    
    public void addAppFunction(String functionId, String name, IFunctionNode node) {
        if ( ! appFunctionIdToNode.containsKey(functionId)) {
            appFunctionIdToNode.put(functionId, node);
        }
        if ( ! appFunctionNameToNode.containsKey(name)) {
            appFunctionNameToNode.put(name, node);
        }
    }
    
    public void overrideModelQoSLevel(String functionId, IFunctionNode.FDSQoSLevelEnum qosLevel, String reason) {
        modelQosOverrides.put(functionId, qosLevel);
        // The reason must be non-null, since its length is read without a check. A new model
        // override replaces the old one, but an empty reason keeps any earlier reason.
        if( reason.length() > 0 ) {
            modelQosReasonOverrides.put(functionId, reason);
        }
    }
    
    public void overridePackageQoSLevel(String functionId, IFunctionNode.FDSQoSLevelEnum qosLevel, String reason) {
        if ( !packageQosOverrides.containsKey(functionId)) {
            packageQosOverrides.put(functionId, qosLevel);
            if( reason != null && !reason.isEmpty() ) {
                packageQosReasonOverrides.put(functionId, reason);  
            }
        }
        else // multiple qos changes for this function
        {
            IFunctionNode.FDSQoSLevelEnum existingQosLevel = packageQosOverrides.get(functionId); 
            IFunctionNode.FDSQoSLevelEnum consolidatedLevel = Util.consolidateQosLevels(existingQosLevel, qosLevel);
            packageQosOverrides.put(functionId, consolidatedLevel );
            
            // cache lots of reasons as lines in single string
            if( reason != null && !reason.isEmpty() ) {
                // If the first override had no reason, the stored reason is null and the joined
                // text begins with "null".
                String oldReason = packageQosReasonOverrides.get(functionId);
                String newReason = oldReason + "\n" + reason;
                packageQosReasonOverrides.put(functionId, newReason);
            }
        }
    }

    public void showHidden() {
        showHidden = true;
    }

    public void showOnlyDimensional() {
        showOnlyDimensional = true;
    }

    
    IFunctionDLL getDLL(String dllName) {
        createDLLObjects();    
        FunctionDLL functDll = null;
        if ( dlls.containsKey(dllName) ) {
            functDll = dlls.get(dllName);
        }
        return functDll;
    }
    
    // We check QoS over rides based on the function Id.  Package levels take priority
    // over model.  Method returns null if there isn't a override
    IFunctionNode.FDSQoSLevelEnum getQoSLevel( String functionId ) {
        
        // Package overrides take priority over model overrides. Null means neither one exists.
        IFunctionNode.FDSQoSLevelEnum qosLevel = IFunctionNode.FDSQoSLevelEnum.UNSPECIFIED;
        
        // Check package over rides first
        if (packageQosOverrides.containsKey(functionId)) {
            qosLevel = packageQosOverrides.get(functionId);
        }
        else if ( modelQosOverrides.containsKey(functionId)) {
            qosLevel = modelQosOverrides.get(functionId);
        }
        else {
            return null;
        }
        return qosLevel;
    }
       
    String getQoSReasonOverride( String functionId ) {       
        if (packageQosReasonOverrides.containsKey(functionId)) {
            return packageQosReasonOverrides.get(functionId);
        }
        else if ( modelQosReasonOverrides.containsKey(functionId)) {
            return modelQosReasonOverrides.get(functionId);
        }
        return "";
    }

    
    private static  ICCLConfiguration gCCLCONFIG = null;   // locale conversion utility
    /**
     * calculate a effective locale based on a desired locale and
     * a collection of locales for which the tables of a table function
     * source has functions
     *
     */
    private void calculateEffectiveLocale(Locale desiredLocale) {
        
        String effectLocaleName = null;
        // The lookup tries, in order, the full desired locale, then its language, then en-us, then
        // en. It throws only when even English cannot be resolved.
        Set<String> supportedLocales = getSupportedLocaleNames();
        
        effectLocaleName = resolveLocale(LocaleConverter.toString(desiredLocale), supportedLocales );

        if (effectLocaleName == null) {
            effectLocaleName = resolveLocale(LocaleConverter.getLanguage(desiredLocale), supportedLocales);
        }
        
        if (effectLocaleName == null) {
            effectLocaleName = resolveLocale(EN_US, supportedLocales);
        }

        // fallback to English.
        if (effectLocaleName == null) {
            effectLocaleName = resolveLocale(EN, supportedLocales);
        }
       
        if (effectLocaleName == null) {
            String errorMsg = String.format("FDS: '%s' locale is not supported.", desiredLocale );
            throw  new FDSException (errorMsg);
            
        } else {
            (this).locale = new Locale(effectLocaleName);
        }
    
    }

    /**
     * Does what amounts to locale "search"
     *
     * @param userLocale      zh-cn, zh, en
     * @param supportedLocales zh-cn, pt, de, de-at, es-mx, fr, it, ja, ko, zh-tw
     * @return the resolved locale....  zh-cn.... null if none
     */
    private String resolveLocale(String userLocale, Set<String> supportedLocales) {

            String validatedLocale = "";
            String normalizedLocale = "";
            String supportedLocale = "";
                    
            boolean isValid = false;

            // The user locale is normalized, and an invalid one yields null without any supported
            // locale being checked.
            try {
                    // 1. normalize the user locale....   zh_CN --> zh-cn
                    normalizedLocale = gCCLCONFIG.normalizeLocale(userLocale);

                    // 2.  validate the locale.....  zh-cn --> true/false
                    isValid = gCCLCONFIG.validateContentLocale(normalizedLocale);
            } catch (CCLConfigurationException e) {
                    throw new RuntimeException(e.getMessage());
            }

            if (isValid) {
                    for (String es : supportedLocales) {
                            String tmpNormalizedLocale = null;
                            try {
                                    // 3. normalize the supported content locale.....   zh_cn -> zh-CN  for example
                                    tmpNormalizedLocale = gCCLCONFIG.normalizeLocale(es);
                            } catch (CCLConfigurationException e) {
                                    throw new RuntimeException(e.getMessage());
                            }
                            // 4. compare normalized locales.....
                            if (normalizedLocale.compareTo(tmpNormalizedLocale) == 0) {
                                    validatedLocale = normalizedLocale;
                                    return validatedLocale;
                            }
                    }

                    try {
                            // 5. map the user locale to a supported content locale.....  en -> en or en(usa) -> en .....
                            validatedLocale = gCCLCONFIG.mapContentLocale(normalizedLocale, false);
                    } catch (CCLConfigurationException e) {
                            // If the locale cannot be mapped, that counts as no match, not as an
                            // error.
                            return null;
                    }

                    if ( supportedLocales.contains(validatedLocale) ) {
                            return validatedLocale;
                    }
                    else { // need to find it based on locale mapping
                        // Each supported locale is mapped in the same way, and the raw supported
                        // entry that maps to the same content locale is returned.
                        for (String es : supportedLocales) {
                            try {
                                supportedLocale = gCCLCONFIG.mapContentLocale( es.trim(), false);
                                if (validatedLocale != null && validatedLocale.equals(supportedLocale)) {
                                    validatedLocale = es;
                                    return validatedLocale;
                                }
                            } catch (CCLConfigurationException e) {
                                throw new RuntimeException(e.getMessage());
                            }
                        }
                    }
            }
            // never found a match....
            return null;

    }

    
    /**
     * class initializer.  sets up the locale configuration
     */
    static {
            try {
                    gCCLCONFIG = XQECCLConfigurationFactory.getInstance();
                    // A shared CCL configuration is reused when the factory has one. Otherwise one
                    // is created and initialized once per class load. A failure here makes the
                    // class unusable.
                    if (gCCLCONFIG == null) {
                            gCCLCONFIG = XQECCLConfigurationFactory.createConfiguration();
                            gCCLCONFIG.init();
                    }
            } catch (CCLConfigurationException e) {
                    throw new RuntimeException(e.getMessage());
            }
    }
     
    private void createDLLObjects() {
        
        // DLL wrappers are built once, on first use, and are keyed by DLL name.
        if ( ! dllsWereCreated )
        {
            dllsWereCreated = true;
            FunctionPool pool = FunctionPool.getInstance();       
            Map<String, FunctionPoolDLL> theDlls = pool.getDLLs();
            Iterator<Map.Entry<String, FunctionPoolDLL>> it = theDlls.entrySet().iterator();

            while ( it.hasNext() ) {
                Map.Entry<String, FunctionPoolDLL> pairs = it.next();
                FunctionPoolDLL poolDLL = pairs.getValue();
                
                // we need to build a FunctionDLL object for this
                FunctionDLL fd = new FunctionDLL(poolDLL, this);
                dlls.put(poolDLL.getDLLName(), fd);
            }
        }
    }
    
    private void loadFunctionDefinitions() {
        FunctionPool pool = FunctionPool.getInstance();
        root = getNodeForPoolNode(pool.getRoot());
    }
    
    private void loadFunctionDescriptionStrings() 
    {
        FunctionPool pool = FunctionPool.getInstance();
        pool.loadFunctionDescriptionStrings(getEffectiveLocale());
    }
        
    // we only want one definition node for a given ID.
    public FunctionNode getNodeForPoolNode(FunctionPoolNode thePoolNode) {
        if ( null == thePoolNode ) return null;
        // Each pool node gets one FunctionNode per definition, so the same pool node always yields
        // the same object.
        if ( nodes.containsKey(thePoolNode) ) return nodes.get(thePoolNode);
        FunctionNode newNode = new FunctionNode(this, thePoolNode);
        nodes.put(thePoolNode, newNode);
        return newNode;
    }

    public boolean passesHiddenFilter(FunctionPoolNode fpNode) {
        if ( fpNode.isHidden() ) {
            return showHidden;
        }
        return true;
    }

    public boolean passesDimensionalFilter(FunctionPoolNode fpNode) {
        if (showOnlyDimensional) {
            return fpNode.isDimensional();
        }
        return true;
    }

    public boolean passesContextFilter(FunctionPoolNode fpNode) {
        // if we have context filters, ensure that this node has context 
        if ( contextFilters.isEmpty() ) {
            return true;
        }

        FunctionPoolNode currentNode = fpNode;
        ArrayList<String> fcontexts = currentNode.getContexts();
        // Contexts are inherited. The nearest ancestor that has any contexts supplies them, and a
        // node whose chain has none passes every context filter.
        if ( fcontexts.isEmpty() ) {
            currentNode = currentNode.getParent();
            while ( currentNode != null ) {
                fcontexts = currentNode.getContexts();
                if ( !fcontexts.isEmpty() ) {
                    break;
                }
                   currentNode = currentNode.getParent();
            }
        }
        // if still nothing, then we always pass
        if ( fcontexts.isEmpty() ) {
            return true;
        }
        // see if this node passes any of the filters
        Iterator<String> contIter = contextFilters.iterator();
        while ( contIter.hasNext() ) {
            String contextFilter = contIter.next();
            if ( fcontexts.contains(contextFilter) ) {
                return true;
            }
        }
        // didn't find it
        return false;
    }
    
    public boolean passesQueryModeFilter(FunctionPoolNode fpNode) {
        FunctionPoolNode currentNode = fpNode;
        ArrayList<String> fQueryModes = currentNode.getQueryModes();
        if ( fQueryModes.isEmpty() ) {
            currentNode = currentNode.getParent(); // move up a level
            while ( currentNode != null ) {
                fQueryModes = currentNode.getQueryModes();
                if ( !fQueryModes.isEmpty() ) {
                    break;
                }
                   currentNode = currentNode.getParent(); // keep going
            }
        } // if still nothing then we always pass
        if ( fQueryModes.isEmpty() ) {
            return true;
        } // see if this node passes any of the filters
        Iterator<String> modesIter = queryModeFilters.iterator();
        while ( modesIter.hasNext() ) {
            String queryModeFilter = modesIter.next();
            if ( fQueryModes.contains(queryModeFilter) ) {
                // Only one stored mode has to match. A node whose chain stores no modes passes
                // above. Only the constructors add a query mode filter, "dynamic", so a node whose
                // modes don't include it never passes.
                return true;
            }
        }
        // didn't find it
        return false;
    }
    
    // We need to check the nodes all the way to the root since they could be
    // something like vendor-functions-group
    public boolean passesVendorFunctionSetFilter(FunctionPoolNode fpNode)
    {
        if ( vendorFunctionSetFilters.isEmpty())
        {
            return true;
        }
                
        FunctionPoolNode currentNode = fpNode;
        ArrayList<String> fVendors = new ArrayList<String>();
        // Vendor ids are gathered from this node and from every ancestor up to the root, so an id
        // set on an enclosing group counts for all the functions under it.
        while ( currentNode != null )
        {
            ArrayList<String> vendors = currentNode.getVendorFunctionSetIds();
            fVendors.addAll(vendors);
            
            // move up to the next level
            currentNode = currentNode.getParent();
        }

        // A node whose chain carries no vendor function set ids passes every vendor filter.
        if ( fVendors.isEmpty() )
        {
            return true;
        }
        
        // see if this node passes any of the filters
        for ( int k = 0; k < vendorFunctionSetFilters.size(); k++ )
        {
            if ( fVendors.contains(vendorFunctionSetFilters.get(k)) )
            {
                return true;
            }
        }
        
        // didn't find it
        return false;
       
    }

    public boolean passesTypeFilter(FunctionPoolNode fpNode) {
    	
    	// if filters are empty and its format function return false
    	if ( fpNode.getType() == IFunctionNode.FDSFunctionTypeEnum.FORMAT && typeFilters.isEmpty() ) {
            return false;
    	}
    	
    	// if filters are empty and its not format function return true to cover all cases
        if ( typeFilters.isEmpty() ) {
            return true;
        }
        // the only type that needs checked for proxy types is group.
        if ( IFunctionNode.FDSFunctionTypeEnum.GROUP == fpNode.getType() ) {
            for ( int k = 0; k < typeFilters.size(); k++ ) {
                if ( null == fpNode.countByType ) {
                    return false;
                }
                if ( 0 != fpNode.countByType.elementAt(typeFilters.get(k).getOrdinal()) ) {
                    return true;
                }
            }
            return false;
        }
        else {
            return typeFilters.contains(fpNode.getType());
        }
    }
                   
        
    private TreeMap<String, FunctionDLL> dlls = new TreeMap<String, FunctionDLL>();
    private boolean dllsWereCreated = false;

    private boolean showHidden = false;
    private boolean showOnlyDimensional = false;
    
    private TreeMap<String, IFunctionNode> appFunctionIdToNode = new TreeMap<String, IFunctionNode>(); // New functions
    private TreeMap<String, IFunctionNode> appFunctionNameToNode = new TreeMap<String, IFunctionNode>(); // New functions
    
    private ArrayList<String> contextFilters = new ArrayList<String>();
    private ArrayList<String> queryModeFilters = new ArrayList<String>();    // Filter for Dynamic, Static, etc. whatever is defined in the 
                                                                    // FDTable.
    // Unlike the context filters, if this isn't filled in we don't do the default
    // pass.

    private ArrayList<String> vendorFunctionSetFilters = new ArrayList<String>();
    private ArrayList<IFunctionNode.FDSFunctionTypeEnum> typeFilters = new ArrayList<IFunctionNode.FDSFunctionTypeEnum>();
    private TreeMap<String,IFunctionNode.FDSQoSLevelEnum> modelQosOverrides = new TreeMap<String,IFunctionNode.FDSQoSLevelEnum> ();
    private TreeMap<String,IFunctionNode.FDSQoSLevelEnum> packageQosOverrides = new TreeMap<String,IFunctionNode.FDSQoSLevelEnum> ();
    private TreeMap<String,String> modelQosReasonOverrides = new TreeMap<String,String> ();
    private TreeMap<String,String> packageQosReasonOverrides = new TreeMap<String,String> ();
    private TreeMap<FunctionPoolNode, FunctionNode> nodes = new TreeMap<FunctionPoolNode, FunctionNode>();
    
    
    TreeSet<String> modelDatasourceQueryTypeFilters = new TreeSet<String>(); // filter that leads to a candidate set of functions for a given Query Type 
                                   // e.g. relational or multidimension
    TreeSet<String> modelDatasourceInterfaceIDFilters = new TreeSet<String>(); // filter that leads to a candidate set of functions for a given Interace     
                                   

}
