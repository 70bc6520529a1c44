/*
 * Builds, from a virtual cube's XML model element, the lookup tables that map the objects of
 * several ROLAP source cubes onto virtual dimensions, hierarchies, levels, members, calculated
 * members, named sets and a measure folder tree. The constructor only records the element, the
 * source cubes, the default locale, the merge operator, the merge style and one metadata resolver
 * per source cube name. The tables stay empty until initializeConfig clears them and walks the XML
 * dimension by dimension, then reads the named sets. Each source reference is validated and
 * normalized through the resolver of the cube named in its first part, and the normalized name
 * becomes the key into maps from source object to virtual output name, merge operator, precedence
 * and hidden flags. In the explicit merge style, every non-internal source object that no
 * reference covers is then flagged hidden, and callers read all results through getters that
 * return the live collections.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.MetadataResolver;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleUtility;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.primitive.HashMapObjectBoolean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Node;

public class ROLAPVirtualCubeDef implements IROLAPVirtualCubeDef
{    
    /**
     * Compared case-insensitively with the mergeStyle attribute of the virtual cube element to
     * choose MergeStyleEnum.EXPLICIT.
     */
    private static final String EXPLICIT = "explicit";

    /**
     * Element and attribute names read from the virtual cube XML; dom4j element lookups by these
     * names are exact, case-sensitive matches.
     */
    public static final String SOURCE_DIMENSION_REF         = "sourceDimensionRef";
    public static final String VIRTUAL_MEMBER               = "virtualMember";
    public static final String SOURCE_CUBE_REF              = "sourceCubeRef";
    public static final String DEFAULT_MERGE_OPERATOR       = "+";
    public static final String PRECEDENCE                   = "precedence";
    public static final String VISIBLE                      = "visible";
    public static final String MERGE_OPERATOR               = "mergeOperator";
    public static final String VIRTUAL_CALCULATED_MEMBER    = "virtualCalculatedMember";
    public static final String VIRTUAL_NAMEDSETS            = "virtualNamedSets";
    public static final String VIRTUAL_NAMEDSET             = "virtualNamedSet";
    public static final String DISPLAY_PATH                 = "displayPath";
    public static final String PARENT_UNIQUE_NAME           = "parent";
    public static final String TEMPLATE                     = "template";
    public static final String SOLVEORDER                   = "solveOrder";
    public static final String CAPTION                      = "caption";
    public static final String DESCRIPTION                  = "description";
    public static final String V5EXPRESSION                 = "V5Expression";
    public static final String NAME                         = "name";
    public static final String PATH                         = "path";
    public static final String HIDDEN                       = "hidden";

    
    public static final String VIRTUAL_DIMENSION            = "virtualDimension";
    public static final String DEFAULT_HIERARCHY_REF        = "defaultHierarchyRef";
    public static final String TRUE_STRING                  = "true";
    public static final String VIRTUAL_HIERARCHY            = "virtualHierarchy";
    public static final String VIRTUAL_HIERARCHY_FOLDER     = "virtualHierarchyFolder";
    public static final String SOURCE_HIERARCHY_REF         = "sourceHierarchyRef";
    public static final String DEFAULT_MEMBER_REF           = "defaultMemberRef";
    public static final String SOURCE_MEMBER_REF            = "sourceMemberRef";
    public static final String VIRTUAL_LEVEL                = "virtualLevel";
    public static final String SOURCE_LEVEL_REF             = "sourceLevelRef";
    public static final String LOCALE                       = "locale";
    public static final String FORMAT                       = "format";
    public static final String COMMA                        = ", ";

    /**
     * CLASSIC is used whenever the mergeStyle attribute is absent or not "explicit"; with
     * EXPLICIT, resolveHiddenMetaData hides every source object that no reference lists.
     */
    public enum MergeStyleEnum { CLASSIC, EXPLICIT };
    
    /**
     * Names of virtual dimensions, in XML order, that have at least one resolved source dimension
     * not flagged hidden.
     */
    private List<String>                                            virtualDimensionNames;

    /**
     * Key is the normalized, cube-qualified source dimension name; value is the virtual dimension
     * name. Each source dimension may be referenced once, a second reference throws.
     */
    private final HashMap<String, String>                           fqToOutputDimensionNames;

    /**
     * Key is the normalized, cube-qualified source hierarchy name; value is the virtual hierarchy
     * name, with the same one-reference rule as dimensions.
     */
    private final HashMap<String, String>                           fqToOutputHierarchyNames;

    /**
     * Key is the normalized, cube-qualified source level name; value is the virtual level name,
     * with the same one-reference rule.
     */
    private final HashMap<String, String>                           fqToOutputLevelNames;

    /**
     * Key is built by UniqueNameGenerator.createUniqueName from the virtual dimension and
     * hierarchy names; the value is the default member name exactly as written in the XML, not
     * validated.
     */
    private final HashMap<String, String>                           vHierarchyUniqueNameToDefaultMember;

    /**
     * Virtual dimension name to the default hierarchy name as written in the XML; the name is not
     * validated against any hierarchy.
     */
    private final HashMap<String, String>                           vDimensionNameToDefaultHierarchy;

    /**
     * Keyed by normalized source member name; only non-empty mergeOperator attributes of the
     * owning virtual member are stored.
     */
    private final HashMap<String, String>                           fqMemberNameToMergeOperator;

    /**
     * Keyed by virtual member output name; only members with a non-empty format attribute get an
     * entry.
     */
    private final HashMap<String, String>                           outputNameToFormat;

    /**
     * Keyed by normalized source member name; holds the owning virtual member's precedence
     * attribute text unparsed.
     */
    private final HashMap<String, String>                           fqMemberNameToPrecedence;

    // key: fully qualified member unique name; val: virtual member name (output name)
    private final HashMap<String, String>                           fqMemberNameToOutputName;

    /**
     * The four hidden sets hold normalized, cube-qualified names. They are filled from
     * hidden="true" on source references and, in explicit style, for every unreferenced source
     * object.
     */
    private final HashSet<String>                                   hiddenDimensions                   = new HashSet<String>();

    private final HashSet<String>                                   hiddenHierarchies                  = new HashSet<String>();

    private final HashSet<String>                                   hiddenLevels                       = new HashSet<String>();

    private final HashSet<String>                                   hiddenMembers                      = new HashSet<String>();

    // key: virtual member name (output name)
    private final HashMapObjectBoolean<String>                      outputNameToIsVisible;

    // virtual hierarchy name to its virtual calculated member definitions
    private HashMap< String, List< ROLAPVirtualCalculatedMemberDef > >    hierarchyNameToVirtualCalcMemberDefs;
    
    // definitions of the named sets of the virtual cube
    private List< ROLAPVirtualNamedSetDef >                         namedSetModelRefs;

    // model refs

    private HashMap< String, ROLAPVirtualDimensionModelRef>         dimensionModelRefs;

    /**
     * Keyed by the name from createHierarchyUniqueName(virtual dimension, virtual hierarchy).
     */
    private HashMap< String, ROLAPVirtualHierarchyModelRef>         hierarchyModelRefs;

    /**
     * Keyed by the name from createLevelUniqueName(virtual dimension, hierarchy, level).
     */
    private HashMap< String, ROLAPVirtualLevelModelRef>             levelModelRefs;

    /**
     * Every source member reference of one virtual member maps to the same shared model ref.
     */
    private HashMap< String, ROLAPVirtualMemberModelRef>            sourceMemberModelRefs; // fully qualified source member name as key
    
    /**
     * Filled only for measures hierarchies and keyed by output name;
     * initializeVirtualMeasureFolderConfiguration looks members up here by the same name.
     */
    private HashMap< String, ROLAPVirtualMemberModelRef>            measuresModelRefs;

    /**
     * Calculated measures keyed by their name; a later definition with the same name replaces the
     * earlier one.
     */
    private HashMap< String, ROLAPVirtualCalculatedMemberDef>       calcMeasuresModelRefs;

    /**
     * Root of the measure folder tree; getMeasureItems returns its children.
     */
    private ROLAPVirtualMeasureFolderModelRef                       rootMeasureFolder;

    /**
     * Raw mergeOperator attribute of the virtual cube element; null when the attribute is absent.
     */
    private final String                                            mergeOperator;

    private final Element                                           virtualXMLElement;

    private final String                                            defaultLocale;

    /**
     * The position of each cube in this array is the slot index used in the arrays returned by
     * getSourceDimensions.
     */
    private final ROLAPCube[]                                       mSourceCubes;
    
    /**
     * Keyed by source cube name; a cube name shared by two source cubes keeps only the later
     * cube's resolver.
     */
    private final HashMap< String, MetadataResolver >               cubeToMetadataResolver;
    
    private MergeStyleEnum                                          mergeStyleEnum;

    private static final String                                     AGGREGATION      = "aggregation";										      			
    private static final String                                     FUNCTION      	   = "function";										           	
    private static final String                                     MERGE_STYLE       	= "mergeStyle";
    
    /**
     * Only stores inputs and creates empty collections; the mappings are built by
     * initializeConfig.
     */
    public ROLAPVirtualCubeDef(Element xmlElement, Provider provider,
            ROLAPCube[] sourceCubes, String dLocale)
    {
        virtualDimensionNames = new ArrayList<String>();
        fqToOutputDimensionNames = new HashMap<String, String>();
        fqToOutputHierarchyNames = new HashMap<String, String>();
        fqToOutputLevelNames = new HashMap<String, String>();
        vDimensionNameToDefaultHierarchy = new HashMap<String, String>();
        vHierarchyUniqueNameToDefaultMember = new HashMap<String, String>();
        fqMemberNameToMergeOperator = new HashMap<String, String>();
        fqMemberNameToPrecedence = new HashMap<String, String>();
        fqMemberNameToOutputName = new HashMap<String, String>();
        outputNameToFormat = new HashMap<String, String>();
        outputNameToIsVisible = new HashMapObjectBoolean<String>(true);
        dimensionModelRefs = new HashMap< String, ROLAPVirtualDimensionModelRef>();
        hierarchyModelRefs = new HashMap< String, ROLAPVirtualHierarchyModelRef>();
        levelModelRefs = new HashMap< String, ROLAPVirtualLevelModelRef>();
        sourceMemberModelRefs = new HashMap< String, ROLAPVirtualMemberModelRef>();
        measuresModelRefs = new HashMap< String, ROLAPVirtualMemberModelRef>();
        calcMeasuresModelRefs = new HashMap< String, ROLAPVirtualCalculatedMemberDef>();
        rootMeasureFolder = new ROLAPVirtualMeasureFolderModelRef();
        namedSetModelRefs = new ArrayList< ROLAPVirtualNamedSetDef>();
        virtualXMLElement = xmlElement;
        mergeOperator = virtualXMLElement.attributeValue(MERGE_OPERATOR);
        defaultLocale = dLocale;
        mSourceCubes = sourceCubes;
        
        final String mergeStyle = virtualXMLElement.attributeValue(MERGE_STYLE);
        // For example "Explicit" or "EXPLICIT" selects EXPLICIT; a missing attribute or any other
        // text selects CLASSIC.
        if (mergeStyle != null && mergeStyle.equalsIgnoreCase(EXPLICIT))
        {
            mergeStyleEnum = MergeStyleEnum.EXPLICIT;
        }
        else
        {        
            mergeStyleEnum = MergeStyleEnum.CLASSIC;
        }
        
        // The validate*Reference methods pick a resolver from this map by the cube name parsed
        // from each reference.
        cubeToMetadataResolver = new HashMap< String, MetadataResolver >(mSourceCubes.length);
        
        for( ROLAPCube sourceCube : mSourceCubes)
        {
            cubeToMetadataResolver.put(sourceCube.getName(), sourceCube.getMemberResolver());
        }
    }

    /**
     * Resolve source dimensions by virtual dimension.
     * 
     * @param dimName virtual dimension name
     * @return source dimensions, one slot per source cube
     */
    @Override
    public IDimension[] getSourceDimensions(String dimName)
    {
        HashMap<String, IDimension[]> newDimensions = new HashMap<String, IDimension[]>();
        ArrayList<String> orderedNameList = new ArrayList<String>();

        // Builds the table for every output name on each call, then returns only the requested
        // entry. Each array has one slot per source cube, indexed like mSourceCubes.
        for (int cubeIndex = 0; cubeIndex < mSourceCubes.length; cubeIndex++)
        {
            ROLAPCube cube = mSourceCubes[cubeIndex];

            IDimension[] dims = null;

            // A null source cube leaves its slot null in every array.
            if (cube != null)
            {
                dims = cube.getDimensions().toArray(new Dimension[0]);
                for (IDimension dim : dims)
                {
                    String fqName = ROLAPVirtualCube.getFullyQualifiedUniqueName(cube, dim);
                    // A hidden source dimension is skipped, so its cube's slot stays null; if
                    // every source of a name is hidden the name gets no array at all.
                    if (getHiddenDimensions().contains(fqName))
                    {
                        // hidden dimensions are ignored
                        continue;
                    }

                    // Dimensions without a mapping keep their own name, so same-named dimensions
                    // of different cubes line up under one output name.
                    String outputName = dim.getName();
                    if (getFqToOutputDimensionName().containsKey(fqName))
                    {
                        outputName = getFqToOutputDimensionName().get(fqName);
                    }

                    IDimension[] dimArray = newDimensions.get(outputName);
                    if (dimArray == null)
                    {
                        dimArray = new IDimension[mSourceCubes.length];
                        newDimensions.put(outputName, dimArray);
                        orderedNameList.add(outputName);
                    }

                    // Example: with two cubes, cube 0's dimension "Time" mapped to "Period" and
                    // cube 1's unmapped "Period" both land under "Period", giving [Time of cube 0,
                    // Period of cube 1].
                    dimArray[cubeIndex] = dim;
                }
            }
        }

        IDimension[] dimArray = newDimensions.get(dimName);

        // An unknown name, or one whose sources are all hidden, has no array and raises
        // ROL_MissingSourceDim.
        if (dimArray == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_MissingSourceDim, dimName);
        }

        return dimArray;
    }

    
    @Override
    public String getMergeOperator()
    {
        // May be null when the virtual cube element has no mergeOperator attribute.
        return mergeOperator;
    }
    
    @Override
    public boolean isCubingServicesCompatible()
    {
        // True only if every source cube reports compatibility; the loop stops at the first
        // incompatible cube.
        boolean compatible = true;

        for (Cube cube : mSourceCubes)
        {
            if ( !((ROLAPCube) cube).isCubingServicesCompatible())
            {
                compatible = false;
                break;
            }
        }

        return compatible;
    }

    /**
     * Looks each fully qualified name up, case-insensitively, across all source cube dimensions,
     * taking the first match. Any name that matches no dimension, or matches a non-measures
     * dimension, makes the result false at once.
     */
    private boolean isMeasuresDimension(List<String> fqSrcDimUniqueNames)
    {
        boolean isMeasures = true;
        for (String fqSrcDimUniqueName : fqSrcDimUniqueNames)
        {
            IDimension srcDimension = null;
        	for (ROLAPCube cube : mSourceCubes)
        	{
        		for (IDimension dim : cube.getDimensions())
        		{
        			String dimKey = ROLAPVirtualCube.getFullyQualifiedUniqueName(cube, dim);
        			if (fqSrcDimUniqueName.equalsIgnoreCase(dimKey))
        			{
        				srcDimension = dim;
        				break;
        			}
        		}	
        		if (srcDimension != null)
        		{
        			break;
        		}
        	}
            
            if ((srcDimension != null) && srcDimension.isMeasuresDimension())
            {
                isMeasures = true;
            }
            else
            {
                isMeasures = false;
                break;
            }
        }

        return isMeasures;
    }

    @Override
    public boolean isSourceLevelHidden(ICube sourceCube, ILevel sourceLevel)
    {
        boolean hidden = false;

        // Walks from the given level through getPreviousLevel until null, so the level counts as
        // hidden when it or any level reached that way is in hiddenLevels.
        while (sourceLevel != null)
        {
            String fqName = ROLAPVirtualCube.getFullyQualifiedLevelName(sourceCube, sourceLevel);
            if (getHiddenLevels().contains(fqName))
            {
                hidden = true;
            }

            sourceLevel = sourceLevel.getPreviousLevel();
        }

        return hidden;
    }

    /**
     * Not part of the interface overrides; checks only the one hierarchy's fully qualified name
     * against hiddenHierarchies.
     */
    public boolean isSourceHierarchyHidden(ROLAPCube sourceCube, IHierarchy sourceHierarchy)
    {
        String fqName = ROLAPVirtualCube.getFullyQualifiedHierarchyName(sourceCube, sourceHierarchy);
        return getHiddenHierarchies().contains(fqName);
    }

    /**
     * The getters return the live collections, so caller changes affect this definition and are
     * discarded by the next initializeConfig.
     */
    @Override
    public HashSet<String> getHiddenMembers()
    {
        return hiddenMembers;
    }

    @Override
    public HashSet<String> getHiddenLevels()
    {
        return hiddenLevels;
    }

    @Override
    public HashSet<String> getHiddenHierarchies()
    {
        return hiddenHierarchies;
    }

    @Override
    public HashSet<String> getHiddenDimensions()
    {
        return hiddenDimensions;
    }

    @Override
    public MergeStyleEnum getMergeStyle()
    {
        return mergeStyleEnum;
    }
    
    @Override
    public List<String> getVirtualDimensionNames()
    {
        return virtualDimensionNames;
    }

    @Override
    public HashMapObjectBoolean<String> getOutputNameToIsVisible()
    {
        return outputNameToIsVisible;
    }

    // key: fully qualified member unique name; val: virtual member name (output name)
    @Override
    public HashMap<String, String> getFqMemberNameToOutputName()
    {
        return fqMemberNameToOutputName;
    }

    @Override
    public HashMap<String, String> getFqMemberNameToPrecedence()
    {
        return fqMemberNameToPrecedence;
    }

    @Override
    public HashMap<String, String> getFqMemberNameToMergeOperator()
    {
        return fqMemberNameToMergeOperator;
    }

    @Override
    public HashMap<String, String> getOutputNameToFormat()
    {
        return outputNameToFormat;
    }
    
    @Override
    public HashMap< String, List<ROLAPVirtualCalculatedMemberDef> > getHierarchyNameToVirtualCalcMemberDefs()
    {
        // Until a hierarchy has been configured the field is null, and each call returns a new
        // empty map whose changes are not kept.
        if (hierarchyNameToVirtualCalcMemberDefs != null)
            return hierarchyNameToVirtualCalcMemberDefs;
        else
            return new HashMap< String, List<ROLAPVirtualCalculatedMemberDef> >();
    }
    
    @Override
    public List< ROLAPVirtualNamedSetDef > getNamedSets()
    {
        return namedSetModelRefs;
    }

    @Override
    public HashMap<String, String> getFqToOutputLevelName()
    {
        return fqToOutputLevelNames;
    }

    @Override
    public HashMap<String, String> getFqToOutputHierarchyName()
    {
        return fqToOutputHierarchyNames;
    }

    @Override
    public HashMap<String, String> getFqToOutputDimensionName()
    {
        return fqToOutputDimensionNames;
    }

    @Override
    public HashMap<String, String> getVDimensionNameToDefaultHierarchy()
    {
        return vDimensionNameToDefaultHierarchy;
    }

    @Override
    public HashMap<String, String> getVHierarchyUniqueNameToDefaultMember()
    {
        return vHierarchyUniqueNameToDefaultMember;
    }

    /**
     * Initialize the name to output name mapping, and store the merge operator, precedence,
     * visibility and format information.
     */
    private void initializeVirtualMemberConfiguration(Element virtualHierarchy, boolean isMeasuresHierarchy)
    {
        // Collects virtual members at any depth of nested hierarchy folders, in document order.
        List<Element> virtualMembers = new ArrayList<Element>();
        getAllVirtualMemberElements(virtualHierarchy, virtualMembers);

        for (Element virtualMember : virtualMembers)
        {
            // The caption in the default locale serves as the output name, falling back to the
            // name attribute.
            String outputName = getDefaultName(virtualMember);
            String memberMergeOperator = virtualMember.attributeValue(MERGE_OPERATOR);
            String precedence = virtualMember.attributeValue(PRECEDENCE);
            String isVisible = virtualMember.attributeValue(VISIBLE);
            String format = virtualMember.attributeValue(FORMAT);
            

            ROLAPLog.log("ROLAPCubes.Virtual", "Virtual Member Name " + outputName);

            // A member with no usable name is skipped entirely, including its source references,
            // visibility and format.
            if (outputName != null && outputName.length() > 0)
            {
                // One model ref is shared by all source member references of this virtual member.
                ROLAPVirtualMemberModelRef memberDef = new ROLAPVirtualMemberModelRef(this, virtualMember);
                
                if (isMeasuresHierarchy)
                {
                    measuresModelRefs.put(outputName, memberDef);
                }
                
                // Each sourceMemberRef names one source member that is merged into this virtual
                // member.
                List<Element> sourceMemberRefs = CollectionCast.<Element> uncheckedCast(virtualMember.elements(SOURCE_MEMBER_REF));

                for (Element sourceMemberRef : sourceMemberRefs)
                {
                    String uniqueName = sourceMemberRef.attributeValue(NAME);

                    ROLAPLog.log("ROLAPCubes.Virtual", "    Virtual Member Source "
                            + uniqueName);

                    // use the metadata resolver to validate and normalize the source member name
                    uniqueName = validateSourceMemberReference(uniqueName);
                    // References that cannot be resolved were already logged by the validator and
                    // are dropped.
                    if (uniqueName != null)
                    {
                        // Each normalized source member may belong to one virtual member only; a
                        // second reference raises ROL_DuplicateSourceObjectRef.
                        String oldName = fqMemberNameToOutputName.put(uniqueName, outputName);
                        sourceMemberModelRefs.put(uniqueName, memberDef);
                        
                        if (oldName != null)
                        {
                            throw new XQERuntimeException(XQEMessageKeys.ROL_DuplicateSourceObjectRef, uniqueName);
                        }

                        // Merge operator and precedence are recorded per source member, so every
                        // source of this virtual member gets the member's value.
                        if (memberMergeOperator != null && memberMergeOperator.length() > 0)
                        {
                            ROLAPLog.log("ROLAPCubes.Virtual", "        MergeOperator "
                                    + memberMergeOperator);

                            fqMemberNameToMergeOperator.put(uniqueName, memberMergeOperator);
                        }

                        if (precedence != null && precedence.length() > 0)
                        {
                            ROLAPLog.log("ROLAPCubes.Virtual", "        Precedence "
                                    + precedence);

                            fqMemberNameToPrecedence.put(uniqueName, precedence);
                        }

                        String hidden = sourceMemberRef.attributeValue(HIDDEN);
                        // Hiding applies to this one source reference, not to the whole virtual
                        // member.
                        if (hidden != null && hidden.length() > 0 && hidden.equalsIgnoreCase(TRUE_STRING))
                        {
                            logHiddenMember(uniqueName);
                            hiddenMembers.add(uniqueName);
                       }
                    }
                }

                // Absent visible means visible; any other value than "true" in any case, for
                // example "false" or "no", hides the output name. A later member with the same
                // output name overwrites the flag.
                if (isVisible != null && !isVisible.equalsIgnoreCase(TRUE_STRING))
                {
                    ROLAPLog.log("ROLAPCubes.Virtual", "Is Not Visible ");
                    outputNameToIsVisible.put(outputName, false);
                }
                else
                {
                    outputNameToIsVisible.put(outputName, true);
                }

                // Empty format attributes are ignored, leaving no entry for the output name.
                if (format != null && format.length() > 0)
                {
                    ROLAPLog.log("ROLAPCubes.Virtual", "Format " + format);
                    outputNameToFormat.put(outputName, format);
                }
            }
            else
            {
                ROLAPLog
                        .logWarn("ROLAPCubes.Virtual",
                                "Virtual member has an empty name. The model configuration for this member will be ignored");
            }
        }
    }

    /**
     * Initialize the virtual measures folder structure
     * 
     * @param containerElement
     * @param parentFolderDef
     */
    private void initializeVirtualMeasureFolderConfiguration(Element containerElement,
            ROLAPVirtualMeasureFolderModelRef parentFolderDef)
    {
        // Only direct children are handled here; nested folders are handled by recursion below, so
        // the tree mirrors the XML.
        List<Element> virtualMembersOrFlders = new ArrayList<Element>();
        getChildMembersAndFolders(containerElement, virtualMembersOrFlders);

        for (Element virtualMemberOrFolder : virtualMembersOrFlders)
        {
            String objName = getDefaultName(virtualMemberOrFolder);
            // Members and calculated members are looked up by display name in the maps filled
            // earlier; ones not found, such as members skipped for an empty name, are left out
            // silently.
            if (virtualMemberOrFolder.getName().equals(VIRTUAL_MEMBER))
            {
                // virtual member
                ROLAPVirtualMemberModelRef memberDef = measuresModelRefs.get(objName);
               // The member ref was created by initializeVirtualMemberConfiguration, which must
               // run before this method.
               if (memberDef != null)
                {
                   // locate measure created previously
                   parentFolderDef.addChildMember(memberDef);   
                }                
            }
            else if (virtualMemberOrFolder.getName().equals(VIRTUAL_CALCULATED_MEMBER))
            {
                // virtual calculated member
                ROLAPVirtualCalculatedMemberDef calcMemberDef = calcMeasuresModelRefs.get(objName);
                // The calculated member def was created by initializeVirtualCalculatedMembers for
                // measures hierarchies.
                if (calcMemberDef != null)
                {
                    parentFolderDef.addChildCalcMember(calcMemberDef);   
                }
            }
            else if (virtualMemberOrFolder.getName().equals(VIRTUAL_HIERARCHY_FOLDER))
            {
                // nested folder
                ROLAPVirtualMeasureFolderModelRef folderDef = new ROLAPVirtualMeasureFolderModelRef(virtualMemberOrFolder, this);              
                // The child folder is filled completely before it is attached to its parent.
                initializeVirtualMeasureFolderConfiguration(virtualMemberOrFolder, folderDef);
                parentFolderDef.addChildFolder(folderDef);                      
            }
            
        }
    }

    /*
     * Foreach hierarchy Folder recursively find child virtual mbr
     */
    private void getAllVirtualMemberElements(Element container, List<Element> childMembers)
    {
        // Depth-first over child elements in document order; folders are descended into and
        // flattened, and other element types are ignored.
        int size = container.nodeCount();
        for (int i = 0; i < size; i++)
        {
            Node child = container.node(i);
            if (child instanceof Element)
            {
                if (child.getName().equals(VIRTUAL_HIERARCHY_FOLDER))
                {
                    getAllVirtualMemberElements((Element) child, childMembers);
                }
                else if (child.getName().equals(VIRTUAL_MEMBER))
                {
                    childMembers.add((Element) child);
                }
            }
        }
    }

    /*
     * Foreach hierarchy Folder recursively find child virtual calculated mbr
     */
    private void getAllVirtualCalculatedMemberElements(Element container, List<Element> childMembers)
    {
        // Same walk as getAllVirtualMemberElements but collecting virtual calculated members.
        int size = container.nodeCount();
        for (int i = 0; i < size; i++)
        {
            Node child = container.node(i);
            if (child instanceof Element)
            {
                if (child.getName().equals(VIRTUAL_HIERARCHY_FOLDER))
                {
                    getAllVirtualCalculatedMemberElements((Element) child, childMembers);
                }
                else if (child.getName().equals(VIRTUAL_CALCULATED_MEMBER))
                {
                    childMembers.add((Element) child);
                }
            }
        }       
    }

    /*
     * Get direct child elements for a hierarchy folder
     */
    private void getChildMembersAndFolders(Element container, List<Element> children)
    {
        // Unlike the two walkers above, this does not descend into folders; it keeps direct
        // members, calculated members and folders in document order.
        int size = container.nodeCount();
        for (int i = 0; i < size; i++)
        {
            Node child = container.node(i);
            if ((child instanceof Element) && (child.getName().equals(VIRTUAL_HIERARCHY_FOLDER) || child.getName().equals(VIRTUAL_MEMBER) || child.getName().equals(VIRTUAL_CALCULATED_MEMBER)))
            {
                children.add((Element)child);
            }
        }       
    }


    
    
    /**
     * Returns the normalized cube-qualified member name, or null after a warning when the member
     * cannot be resolved.
     */
    private String validateSourceMemberReference(String uniqueName)
    {
        // The first part of the parsed reference is taken as the cube name; a malformed reference
        // throws rather than returning null.
        final String cubeName = getCubeNameFromFqUniqueName(uniqueName);
        MetadataResolver resolver = cubeToMetadataResolver.get(cubeName);

        String returnName = uniqueName;

        /*
         * Allow for the possibility that the reference includes the full
         * unique name [cube].[dim]. ...
         */
        try
        {
            // When no resolver is registered for that cube name, the reference is returned
            // unchanged and without a warning.
            if (resolver != null)
            {
                final String cubeExt = "."; //$NON-NLS-1$
                final String cubeUNameDot = UniqueNameGenerator.createUniqueName(cubeName) + cubeExt;
                String unQualUniqueName = uniqueName;
                // The resolver works on names without the cube part, so a leading cube prefix plus
                // dot is removed first.
                if (unQualUniqueName.startsWith(cubeUNameDot)) // account for mal-formed unique names with [cube].[dim]. specified
                {
                    unQualUniqueName = unQualUniqueName.substring(cubeUNameDot.length());
                }
                final IMember mem = resolver.resolveMember(unQualUniqueName);
                if (mem != null)
                {
                    // The result is rebuilt from the cube prefix and the resolver's own unique
                    // name, so differently written references to one member yield the same key for
                    // the duplicate checks.
                    returnName = cubeUNameDot + mem.getUniqueName();
                }
                else
                {
                    returnName = null;
                }
            }
        }
        catch (InterpreterException e)
        {
            returnName = null;
        }
        if (returnName == null)
        {
            ROLAPLog.logWarn("ROLAPCubes.Virtual", "Unable to resolve source member: " + uniqueName);
        }
        return returnName;
    }

    /**
     * Same steps as validateSourceMemberReference, resolving a level instead of a member.
     */
    private String validateSourceLevelReference(String uniqueName)
    {
        final String cubeName = getCubeNameFromFqUniqueName(uniqueName);
        MetadataResolver resolver = cubeToMetadataResolver.get(cubeName);

        String returnName = uniqueName;
        
        /*
         * Allow for the possibility that the reference includes the full
         * unique name [cube].[dim]. ...
         */
        try
        {
            if (resolver != null)
            {
                final String cubeExt = "."; //$NON-NLS-1$
                final String cubeUNameDot = UniqueNameGenerator.createUniqueName(cubeName) + cubeExt;
                String unQualUniqueName = uniqueName;
                if (unQualUniqueName.startsWith(cubeUNameDot)) // account for mal-formed unique names with [cube].[dim]. specified
                {
                    unQualUniqueName = unQualUniqueName.substring(cubeUNameDot.length());
                }

                final ILevel lev = resolver.resolveLevel(unQualUniqueName);

                if (lev != null)
                {
                    returnName = cubeUNameDot + lev.getUniqueName();
                }
                else
                {
                    returnName = null;
                }
            }
        }
        catch (InterpreterException e)
        {
            returnName = null;
        }
        if (returnName == null)
        {
            ROLAPLog.logWarn("ROLAPCubes.Virtual", "Unable to resolve source level: " + uniqueName);
        }
        return returnName;
    }

    /**
     * Same steps as validateSourceMemberReference, resolving a hierarchy instead of a member.
     */
    private String validateSourceHierarchyReference(String uniqueName)
    {
        final String cubeName = getCubeNameFromFqUniqueName(uniqueName);
        final MetadataResolver resolver = cubeToMetadataResolver.get(cubeName);

        String returnName = uniqueName;
        /*
         * Allow for the possibility that the reference includes the full
         * unique name [cube].[dim]. ...
         */
        try
        {
            if (resolver != null)
            {
                final String cubeExt = "."; //$NON-NLS-1$
                final String cubeUNameDot = UniqueNameGenerator.createUniqueName(cubeName) + cubeExt;
                String unQualUniqueName = uniqueName;
                if (unQualUniqueName.startsWith(cubeUNameDot)) // account for mal-formed unique names with [cube].[dim]. specified
                {
                    unQualUniqueName = unQualUniqueName.substring(cubeUNameDot.length());
                }            
                final IHierarchy hier = resolver.resolveHierarchy(unQualUniqueName);

                if (hier != null)
                {
                    returnName = cubeUNameDot + hier.getUniqueName();
                }
                else
                {
                    returnName = null;
                }
            }
        }
        catch (InterpreterException e)
        {
            returnName = null;
        }
        if (returnName == null)
        {
            ROLAPLog.logWarn("ROLAPCubes.Virtual", "Unable to resolve source hierarchy: " + uniqueName);
        }
        return returnName;
    }

    /**
     * Returns the localized name in the default locale, else the name attribute, else null.
     */
    private String getDefaultName(Element metadata)
    {
        if (metadata == null)
        {
            return null;
        }

        String defaultName = null;
        String locale = this.getDefaultLocale();

        if (locale != null)
        {
            List<Element> names = null;
            // matches treats the constant as a regular expression; both constants contain only
            // letters, so this acts as an exact name test.
            if (metadata.getName().matches(VIRTUAL_MEMBER) || metadata.getName().matches(VIRTUAL_CALCULATED_MEMBER)) 
            {
                // virtual member captions serve as their names
                names = CollectionCast.<Element> uncheckedCast(metadata.elements(CAPTION));

            } else
            {
                names = CollectionCast.<Element> uncheckedCast(metadata.elements(NAME));
            }
            if (names != null)
            {
                for (Element name : names)
                {
                    // The first child whose locale attribute equals the default locale, ignoring
                    // case, wins; children without a locale attribute never match.
                    if (locale.equalsIgnoreCase(name.attributeValue(LOCALE)))
                    {
                        defaultName = name.getText();
                        break;
                    }
                }
            }
        }

        // With no default locale or no matching child, falls back to the name attribute, which may
        // also be null.
        if (defaultName == null)
        {
            defaultName = metadata.attributeValue(NAME);
        }
        return defaultName;
    }

    /**
     * Same steps as validateSourceMemberReference, resolving a dimension instead of a member.
     */
    private String validateSourceDimensionReference(String uniqueName)
    {
        final String cubeName = getCubeNameFromFqUniqueName(uniqueName);
        final MetadataResolver resolver = cubeToMetadataResolver.get(cubeName);

        String returnName = uniqueName;
        
        /*
         * Allow for the possibility that the reference includes the full
         * unique name [cube].[dim]. ...
         */
        try
        {
            if (resolver != null)
            {
                final String cubeExt = "."; //$NON-NLS-1$
                final String cubeUNameDot = UniqueNameGenerator.createUniqueName(cubeName) + cubeExt;
                String unQualUniqueName = uniqueName;
                if (unQualUniqueName.startsWith(cubeUNameDot)) // account for mal-formed unique names with [cube].[dim]. specified
                {
                    unQualUniqueName = unQualUniqueName.substring(cubeUNameDot.length());
                }             
                final IDimension dim = resolver.resolveDimension(unQualUniqueName);

                if (dim != null)
                {
                    returnName = cubeUNameDot + dim.getUniqueName();
                }
                else
                {
                    returnName = null;
                }
            }
        }
        catch (InterpreterException e)
        {
            returnName = null;
        }
        if (returnName == null)
        {
            ROLAPLog.logWarn("ROLAPCubes.Virtual", "Unable to resolve source dimension: "
                    + uniqueName);
        }
        return returnName;
    }

    /**
     * Parses the unique name into its parts and returns the first; a parse failure is rethrown
     * wrapped in XQERuntimeException.
     */
    public static String getCubeNameFromFqUniqueName(String uniqueName)
    {
        String cubeName = null;
        try
        {
            String[] elements = UniqueNameParser.parse(uniqueName);
            cubeName = elements[0];
        }
        catch (UniqueNameParserException e)
        {
            throw XQERuntimeException.wrap(e);
        }
        return cubeName;
    }

    /**
     * Initialize the mapping between virtual dimension and hierarchy, and their source
     */
    private void initializeVirtualDimensionConfig()
    {
        // Reads only the direct virtualDimension children of the virtual cube element, in document
        // order.
        List<Element> virtualDimensions = CollectionCast.<Element> uncheckedCast(virtualXMLElement.elements(VIRTUAL_DIMENSION));

        for (Element virtualDimension : virtualDimensions)
        {
            String vdName = getDefaultName(virtualDimension);
            ROLAPLog.logTrace("ROLAPCubes.Virtual", "Virtual Dimension Name " + vdName);

            List<String> srcDimensions = new ArrayList<String>();
            // A dimension with no usable name is skipped along with all its hierarchies, levels
            // and members.
            if (vdName != null && vdName.length() > 0)
            {
                // The model ref is keyed by createDimensionUniqueName, the key
                // getVirtualDimensionModel expects.
                String dimUniqueName = createDimensionUniqueName(vdName);
                dimensionModelRefs.put(dimUniqueName, new ROLAPVirtualDimensionModelRef(this, virtualDimension));
                   
                boolean isVirtualDimensionHidden = true;  //dimension must have a source, so we start with true (which we will AND with all other source's values)
                List<Element> sourceDimensionRefs = CollectionCast.<Element> uncheckedCast(virtualDimension.elements(SOURCE_DIMENSION_REF));
                for (Element sourceDimensionRef : sourceDimensionRefs)
                {
                    String sourceName = sourceDimensionRef.attributeValue(NAME);
                    ROLAPLog.logTrace("ROLAPCubes.Virtual", "    Virtual Dimension Source "
                            + sourceName);

                    sourceName = validateSourceDimensionReference(sourceName);
                    if (sourceName != null)
                    {                
                        // The put returns the previous virtual dimension name, so a non-null
                        // result means the same source dimension is referenced twice.
                        String oldName = fqToOutputDimensionNames.put(sourceName, vdName);
                        if (oldName != null)
                        {
                            throw new XQERuntimeException(XQEMessageKeys.ROL_DuplicateSourceObjectRef, sourceName);
                        }

                        String hidden = sourceDimensionRef.attributeValue(HIDDEN);
                        if (hidden != null && hidden.equalsIgnoreCase(TRUE_STRING))
                        {
                            hiddenDimensions.add(sourceName);
                            logHiddenDimension(sourceName);
                        }
                        else
                        {
                            //if any source under V-dim is not hidden, V-dim should be visible
                            isVirtualDimensionHidden = false;   
                        }

                        // Only resolved names are collected, and isMeasuresDimension is later
                        // judged on these.
                        srcDimensions.add(sourceName);
                    }
                }

                // Example: sources A hidden and B not hidden make the dimension listed; if all are
                // hidden or none resolved it is not listed, yet its hierarchies are still
                // configured below.
                if (!isVirtualDimensionHidden)
                {
                    virtualDimensionNames.add(vdName);
                }
                
                // Only the first defaultHierarchyRef child is read, and an empty name attribute is
                // ignored.
                Element defaultHierarchyRef = virtualDimension.element(DEFAULT_HIERARCHY_REF);
                if (defaultHierarchyRef != null)
                {
                    String defaultHierarchyName = defaultHierarchyRef.attributeValue(NAME);
                    if (defaultHierarchyName != null && defaultHierarchyName.length() > 0)
                    {
                        vDimensionNameToDefaultHierarchy.put(vdName, defaultHierarchyName);
                        ROLAPLog.logTrace("ROLAPCubes.Virtual", "        Default Hierarchy "
                                + defaultHierarchyName);
                    }
                }

                // The measures flag decides whether members and calculated members of the
                // hierarchies also feed the measure maps and folder tree.
                boolean isMeasures = isMeasuresDimension(srcDimensions);
                
                initializeVirtualHierarchyConfig(virtualDimension, isMeasures);
            }
            else
            {
                ROLAPLog
                        .logWarn("ROLAPCubes.Virtual",
                                "Virtual dimension has an empty name. The model configuration for this dimension will be ignored");
            }
        }
        
        // Runs after every dimension is processed, because it hides whatever the completed
        // reference maps do not contain.
        if (mergeStyleEnum.equals(MergeStyleEnum.EXPLICIT))
        {
            resolveHiddenMetaData();
        }
    }
    
    /**
     * Extract the named set definitions of the virtual cube
     */
    private void initializeVirtualNamedSetsConfig()
    {
        // Only the first virtualNamedSets container is read; further containers are ignored.
        List<Element> virtualNamedSetsElement = CollectionCast.uncheckedCast(virtualXMLElement.elements(VIRTUAL_NAMEDSETS));
        if ( virtualNamedSetsElement == null || virtualNamedSetsElement.size() == 0)
            return; // if there's no virtualNamedSets element
        List<Element> virtualNamedSets = CollectionCast.uncheckedCast(virtualNamedSetsElement.get(0).elements(VIRTUAL_NAMEDSET));
        
        HashSet<String> addedNamedSets = new HashSet<String>();
        
        for (Element virtualNamedSet : virtualNamedSets)
        {
            String name = virtualNamedSet.attributeValue(NAME);
            // Example: two sets named "Top" keep only the first, with a warning for the second.
            if (addedNamedSets.contains(name))
            {
                ROLAPLog.logWarn("ROLAPCubes.Virtual", "Duplicated named set found in cube model: " + name + ". Second definition will be ignored");
                continue; // if duplicate namedset found, ignore it
            }
            addedNamedSets.add(name);
            
            ROLAPVirtualNamedSetDef virtualNamedSetDef = new ROLAPVirtualNamedSetDef();
            virtualNamedSetDef.setName(name);
            // The template attribute of the V5Expression child becomes the set's expression text.
            String v5Expression = virtualNamedSet.element(V5EXPRESSION).attributeValue(TEMPLATE);
            virtualNamedSetDef.setExpression(v5Expression);
            
            // extract the captions
            List<Element> captions = CollectionCast.uncheckedCast(virtualNamedSet.elements(CAPTION));
            // dom4j returns an empty list rather than null when there are no captions, in which
            // case the caption falls back to the set name.
            if (captions != null)
            {
                ILocalizedString localizedCaption = generateLocalizedString(defaultLocale, name, captions);
                virtualNamedSetDef.setLocalizedCaption(localizedCaption);
            }
            
            // extract the descriptions
            List<Element> descriptions = CollectionCast.uncheckedCast(virtualNamedSet.elements(DESCRIPTION));
            if (descriptions != null)
            {
                ILocalizedString localizedDescription = generateLocalizedString(defaultLocale, name, descriptions);
                virtualNamedSetDef.setLocalizedDescription(localizedDescription);
            }
            
            // extract the displayPaths
            List<Element> displayPaths = CollectionCast.uncheckedCast(virtualNamedSet.elements(DISPLAY_PATH));
            if (displayPaths != null)
            {
                // Display paths fall back to an empty string, not to the set name, when the
                // default locale is missing.
                ILocalizedString localizedDisplayPath = generateLocalizedString(defaultLocale, "", displayPaths);
                virtualNamedSetDef.setLocalizedDisplayPath(localizedDisplayPath);
            }
            
            namedSetModelRefs.add(virtualNamedSetDef);
        }
    }
    
    /**
     * Walks every source cube's dimensions, their hierarchies, their levels and, for measures,
     * their members, hiding anything not referenced.
     */
    private void resolveHiddenMetaData()
    {
        for (ICube sourceCube : mSourceCubes)
        {
            List<IDimension> dimList = sourceCube.getDimensions();
            for (IDimension dim : dimList)
            {
                resolveHiddenDimension(sourceCube, dim);
            }
        }
    }
    
    private void resolveHiddenDimension(ICube sourceCube, IDimension dim)
    {
        String dimKey = ROLAPVirtualCube.getFullyQualifiedUniqueName(sourceCube, dim);
        
        // Internal dimensions are never hidden here; hierarchies are still visited whether or not
        // the dimension was hidden.
        if (!fqToOutputDimensionNames.containsKey(dimKey) && dim.getType() != DimensionTypeEnum.INTERNAL)
        {
            // dim wasn't listed in source dim refs -- flag it as hidden
            hiddenDimensions.add(dimKey);
            logHiddenDimension(dimKey);
        }
        
        List<IHierarchy> hierList = dim.getHierarchies();
        for (IHierarchy hier : hierList)
        {
            resolveHiddenHierarchy(sourceCube, hier);
        }
        
    }
    
    private void resolveHiddenHierarchy(ICube sourceCube, IHierarchy hier)
    {
        String hierKey = ROLAPVirtualCube.getFullyQualifiedHierarchyName(sourceCube, hier);

        // The same rule as for dimensions, judged by the hierarchy's dimension type.
        if (!fqToOutputHierarchyNames.containsKey(hierKey) && hier.getDimension().getType() != DimensionTypeEnum.INTERNAL)
        {
            // hier wasn't listed in source hierarchy refs -- flag it as hidden
            hiddenHierarchies.add(hierKey);
            logHiddenHierarchy(hierKey);
        }
        
        List<ILevel> levelList = hier.getLevels();
        for (ILevel level : levelList)
        {
            resolveHiddenLevel(sourceCube, level);
        }
    }

    private void resolveHiddenLevel(ICube sourceCube, ILevel level)
    {
        String levelKey = ROLAPVirtualCube.getFullyQualifiedLevelName(sourceCube, level);
        // Levels of measure dimensions and parent child hierarchies are never hidden here
        if (!level.getDimension().isMeasuresDimension() && !level.getHierarchy().isParentChild() && !fqToOutputLevelNames.containsKey(levelKey) && level.getDimension().getType() != DimensionTypeEnum.INTERNAL)
        {
            // level wasn't listed in source level refs -- flag it as hidden
            hiddenLevels.add(levelKey);
            logHiddenLevel(levelKey);
        }
        // Only measures levels reach the member check, so ordinary members are never hidden by
        // this walk.
        if (level.getDimension().isMeasuresDimension())
        {
            List<IMember> members = level.getMembers();
            for (IMember measure : members)
            {
                resolveHiddenMeasures(measure);
            }
        }
    }
    private void resolveHiddenMeasures(IMember measure)
    {
        // The key is built from the measure's own dimension's cube, not from the cube passed down
        // the walk.
        String measureKey = ROLAPVirtualCube.getFullyQualifiedUniqueName(measure.getDimension().getCube(), measure);

        // A measure is hidden unless some virtual member referenced it.
        if (!fqMemberNameToOutputName.containsKey(measureKey))
        {
            // measure wasn't listed in source member refs -- flag it as hidden
            hiddenMembers.add(measureKey);
            logHiddenMember(measureKey);
        }   
    }
    
    /**
     * The four log helpers write to the same "ROLAPCubes.Virtual" category with a fixed prefix per
     * object kind.
     */
    private void logHiddenMember(String mun)
    {
        ROLAPLog.log("ROLAPCubes.Virtual", "        " + mun + "  Is Hidden ");        
    }

    private void logHiddenLevel(String lun)
    {
        ROLAPLog.log("ROLAPCubes.Virtual", "        Level Hidden: " + lun);        
    }
    
    private void logHiddenHierarchy(String hun)
    {
        ROLAPLog.log("ROLAPCubes.Virtual", "        Hierarchy Hidden: " + hun);        
    }
    
    private void logHiddenDimension(String dun)
    {
        ROLAPLog.log("ROLAPCubes.Virtual", "        Dimension Hidden: " + dun);        
    }

    /**
     * The dimension name is recomputed here because hierarchy, default member and level keys all
     * include it.
     */
    private void initializeVirtualHierarchyConfig(Element virtualDimension, boolean isMeasures)
    {
        String dimName = getDefaultName(virtualDimension);
        List<Element> virtualHierarchies = CollectionCast.<Element> uncheckedCast(virtualDimension.elements(VIRTUAL_HIERARCHY));
        for (Element virtualHierarchy : virtualHierarchies)
        {
            String vhName = getDefaultName(virtualHierarchy);
            ROLAPLog.logTrace("ROLAPCubes.Virtual", "Virtual Hierarchy Name " + vhName);

            // A hierarchy with no usable name is skipped along with its levels, members and
            // calculated members.
            if (vhName != null && vhName.length() > 0)
            {
                // The model ref is keyed by createHierarchyUniqueName, the key
                // getVirtualHierarchyModel expects.
                String hierUniqueName = createHierarchyUniqueName(dimName, vhName);
                hierarchyModelRefs.put(hierUniqueName, new ROLAPVirtualHierarchyModelRef(this, virtualHierarchy));
                
                List<Element> sourceHierarchyRefs = CollectionCast.<Element> uncheckedCast(virtualHierarchy.elements(SOURCE_HIERARCHY_REF));
                for (Element sourceHierarchyRef : sourceHierarchyRefs)
                {
                    String sourceName = sourceHierarchyRef.attributeValue(NAME);                    
                    ROLAPLog.logTrace("ROLAPCubes.Virtual", "    Virtual Hierarchy Source "
                            + sourceName);

                    sourceName = validateSourceHierarchyReference(sourceName);
                    if (sourceName != null)
                    {                
                        // A non-null previous value means the source hierarchy is referenced
                        // twice, which raises ROL_DuplicateSourceObjectRef.
                        String oldName = fqToOutputHierarchyNames.put(sourceName, vhName);
                        if (oldName != null)
                        {
                            throw new XQERuntimeException(XQEMessageKeys.ROL_DuplicateSourceObjectRef, sourceName);
                        }
                        
                        // Hiding a hierarchy reference does not affect the virtual hierarchy's own
                        // visibility, unlike the dimension aggregation above.
                        String hidden = sourceHierarchyRef.attributeValue(HIDDEN);
                        if (hidden != null && hidden.equalsIgnoreCase(TRUE_STRING))
                        {
                            hiddenHierarchies.add(sourceName);
                            logHiddenHierarchy(sourceName);
                        }
                    }
                }

                Element defaultMemberRef = virtualHierarchy.element(DEFAULT_MEMBER_REF);
                if (defaultMemberRef != null)
                {
                    String defaultMemberName = defaultMemberRef.attributeValue(NAME);
                    if (defaultMemberName != null && defaultMemberName.length() > 0)
                    {
                        // This key comes from UniqueNameGenerator.createUniqueName, a different
                        // builder than the one used for hierarchyModelRefs keys.
                        vHierarchyUniqueNameToDefaultMember.put(UniqueNameGenerator.createUniqueName(dimName, vhName), defaultMemberName);
                        ROLAPLog.logTrace("ROLAPCubes.Virtual", "        Default Member "+ defaultMemberName);
                    }
                }

                // Levels are configured before members; neither step reads the other's maps.
                initializeVirtualLevelConfig(virtualHierarchy);

                List<Element> virtualCalculatedMemberDefs = new ArrayList<Element>();

                // Calculated members may sit inside nested hierarchy folders and are collected at
                // any depth.
                getAllVirtualCalculatedMemberElements(virtualHierarchy, virtualCalculatedMemberDefs); 
                if (virtualCalculatedMemberDefs != null)
                {
                    // Calculated members are created before the folder tree is built, since the
                    // tree looks them up in calcMeasuresModelRefs.
                    initializeVirtualCalculatedMembers(vhName, virtualCalculatedMemberDefs, isMeasures);
                }                      
                
                // initializeVirtualMemberConfiguration initializes the measures model refs
                // if it is a measure dimension. This needs to be done before
                // initializeVirtualMeasureFolderConfiguration is run.
                
                initializeVirtualMemberConfiguration(virtualHierarchy, isMeasures);
                
                // builds the measure folder tree recursively
                if (isMeasures)
                initializeVirtualMeasureFolderConfiguration(virtualHierarchy, rootMeasureFolder);
            }
            else
            {
                ROLAPLog
                        .logWarn("ROLAPCubes.Virtual",
                                "Virtual hierarchy has an empty name. The model configuration for this hierarchy will be ignored");
            }
        }
    }

    /**
     * Builds one definition per calculated member element and stores the list under the virtual
     * hierarchy name.
     */
    private void initializeVirtualCalculatedMembers(String vhName, List<Element> virtualCalculatedMemberDefs, boolean isMeasures)
    {
        // The map is created on first use; until then getHierarchyNameToVirtualCalcMemberDefs
        // hands out empty maps.
        if (hierarchyNameToVirtualCalcMemberDefs == null)
            hierarchyNameToVirtualCalcMemberDefs = new HashMap< String, List<ROLAPVirtualCalculatedMemberDef> >();
        
        List<ROLAPVirtualCalculatedMemberDef> virtualCalculatedMemberDefList = new ArrayList<ROLAPVirtualCalculatedMemberDef>();

        for (Element virtualCalculatedMemberDef : virtualCalculatedMemberDefs)
        {
            // The caption in the default locale serves as the name, falling back to the name
            // attribute.
            String calcName = getDefaultName(virtualCalculatedMemberDef);
            Element parentElement = virtualCalculatedMemberDef.element(PARENT_UNIQUE_NAME);
            String parentUniqueName = null;
            String aggRule = null;
            // parent and aggregation children are optional; without them the def keeps null for
            // the parent name and rule.
            if (parentElement != null)
            {
                parentUniqueName = parentElement.attributeValue(NAME);
                
            }
            Element aggRuleElement = virtualCalculatedMemberDef.element(AGGREGATION);
            if (aggRuleElement != null)
            {
                aggRule = aggRuleElement.attributeValue(FUNCTION);
            }            
            
            // The V5Expression child's template attribute holds the member's expression.
            String v5Expression = virtualCalculatedMemberDef.element(V5EXPRESSION).attributeValue(TEMPLATE);
            String solveOrder = virtualCalculatedMemberDef.attributeValue(SOLVEORDER);

            List<Element> captions = CollectionCast.<Element> uncheckedCast(virtualCalculatedMemberDef.elements(CAPTION));
            List<Element> names = CollectionCast.<Element> uncheckedCast(virtualCalculatedMemberDef.elements(NAME));
            List<Element> descriptions = CollectionCast.<Element> uncheckedCast(virtualCalculatedMemberDef.elements(DESCRIPTION));


            ROLAPVirtualCalculatedMemberDef def = new ROLAPVirtualCalculatedMemberDef();
            def.setName(calcName);
            def.setParentUniqueName(parentUniqueName);
            def.setV5Expression(v5Expression);
            def.setAggregateRule(aggRule);
            // A present solveOrder must be an integer; text such as "high" throws
            // NumberFormatException and aborts initializeConfig.
            if (solveOrder != null){
                int sOrder = Integer.parseInt(solveOrder);
                def.setSolveOrder(sOrder);
            }
            // Caption, name and description each fall back to calcName for the default locale when
            // no element carries that locale.
            if (captions != null){
                ILocalizedString localizedCaption = generateLocalizedString(defaultLocale, calcName, captions);
                def.setLocalizedCaption(localizedCaption);
            }
            
            if (names != null){
                ILocalizedString localizedName = generateLocalizedString(defaultLocale, calcName, names);
                def.setLocalizedName(localizedName);
            }
            
            if (descriptions != null){
                ILocalizedString localizedDescription = generateLocalizedString(defaultLocale, calcName, descriptions);
                def.setLocalizedDescription(localizedDescription);
            }
            
                
            // Calculate Format ID
            FormatId formatId = ROLAPMetaMeasure.generateFormatId(virtualCalculatedMemberDef.attributeValue(FORMAT));
            // The format attribute, possibly null, is converted by
            // ROLAPMetaMeasure.generateFormatId.
            def.setFormatId(formatId);
            
            String visibleAttribute = virtualCalculatedMemberDef.attributeValue(VISIBLE);
            boolean isVisible;
            
            // If the visible attribute is null, we assume that the VCM is visible.
            if (visibleAttribute == null)
            {
                isVisible = true;
            }
            else
            {
                // Example: "TRUE" gives visible, while "false" or "0" gives hidden.
                isVisible = TRUE_STRING.equalsIgnoreCase(visibleAttribute);
            }
            def.setIsVisible(isVisible);
            
            // Every calculated member goes into the hierarchy's list; measures ones are also
            // indexed by name for the folder tree.
            virtualCalculatedMemberDefList.add(def);
            
            // If this is a measure calculated member add to the list of calculated members
            if(isMeasures)
            {
                calcMeasuresModelRefs.put(def.getName(), def);
            }
        }

        // A second virtual hierarchy with the same name replaces the list stored earlier under
        // that name.
        hierarchyNameToVirtualCalcMemberDefs.put(vhName, virtualCalculatedMemberDefList);       
    }
    
    /**
     * generate the localized string object using given information
     * 
     * @param dLocale default locale
     * @param calcName default string
     * @param elements list of information, 1 for each locale
     * @return localized string object
     */
    private ILocalizedString generateLocalizedString(String dLocale, String calcName, List<Element> elements)
    {
        // extract information from element, save it into a HashMap
        HashMap< String, String > elementsMap = new HashMap<String, String>();
        // Texts are keyed by locale attribute; a repeated locale keeps the last text, and an
        // element without a locale is stored under a null key.
        for (Element caption : elements)
        {
            String text = caption.getText();            
            String locale = caption.attributeValue(LOCALE);
            elementsMap.put(locale, text);
        }
        
        // get the string in default locale
        String defaultString = elementsMap.get(dLocale);
        // Example: with default locale "en" and only a "fr" caption, the default string is
        // calcName and "fr" is added below.
        if (defaultString == null)
            defaultString = calcName;
            
        // generate localized string object
        ILocalizedString localizedString = new LocalizedString(dLocale, defaultString);
            
        // Every collected locale, the default locale included, is then added to the localized
        // string.
        Set<String> localeSet = elementsMap.keySet();
        Iterator<String> localeItr = localeSet.iterator();
        while (localeItr.hasNext())
        {
            String locale = localeItr.next();
            String text = elementsMap.get(locale);
            localizedString.put(locale, text);
        }
        return localizedString;
    }
    
    /**
     * Initialize the mapping between virtual level and its source
     */
    private void initializeVirtualLevelConfig(Element virtualHierarchy)
    {
        // The hierarchy's parent element is its virtualDimension, whose localized name forms the
        // first part of the level keys.
        String dimensionName = getDefaultName(virtualHierarchy.getParent());
        String hierarchyName = getDefaultName(virtualHierarchy);
        List<Element> virtualLevels = CollectionCast.<Element> uncheckedCast(virtualHierarchy.elements(VIRTUAL_LEVEL));
        for (Element virtualLevel : virtualLevels)
        {
            String vlName = getDefaultName(virtualLevel);
            ROLAPLog.logTrace("ROLAPCubes.Virtual", "Virtual Level Name " + vlName);

            // A level with no usable name is skipped along with its source references.
            if (vlName != null && vlName.length() > 0)
            {
                // The model ref is keyed by createLevelUniqueName, the key getVirtualLevelModel
                // expects.
                String levelUniqueName = createLevelUniqueName(dimensionName, hierarchyName, vlName);
                levelModelRefs.put(levelUniqueName, new ROLAPVirtualLevelModelRef(this, virtualLevel));
                
                List<Element> sourceLevelRefs = CollectionCast.<Element> uncheckedCast(virtualLevel.elements(SOURCE_LEVEL_REF));
                for (Element sourceLevelRef : sourceLevelRefs)
                {
                    String sourceName = sourceLevelRef.attributeValue(NAME);
                    ROLAPLog.logTrace("ROLAPCubes.Virtual", "    Virtual Level Source" + sourceName);

                    sourceName = validateSourceLevelReference(sourceName);
                    if (sourceName != null)
                    {
                        // A non-null previous value means the source level is referenced twice,
                        // which raises ROL_DuplicateSourceObjectRef.
                        String oldName = fqToOutputLevelNames.put(sourceName, vlName);
                        if (oldName != null)
                        {
                            throw new XQERuntimeException(XQEMessageKeys.ROL_DuplicateSourceObjectRef, sourceName);
                        }
    
                        // Hidden levels are later consulted by isSourceLevelHidden, which also
                        // checks levels reached through getPreviousLevel.
                        String hidden = sourceLevelRef.attributeValue(HIDDEN);
                        if (hidden != null && hidden.equalsIgnoreCase(TRUE_STRING))
                        {
                            hiddenLevels.add(sourceName);
                            logHiddenLevel(sourceName);
                        }
                    }
                }
            }
            else
            {
                ROLAPLog.logWarn("ROLAPCubes.Virtual", "Virtual level has an empty name. The model configuration for this level will be ignored");
            }
        }
    }

    /**
     * Must run before the getters hold any data; it can be called again to rebuild the cleared
     * mappings from the same XML element.
     */
    @Override
    public void initializeConfig()
    {
        
        // The hidden sets are emptied first because the rebuild adds to them.
        hiddenDimensions.clear();
        hiddenHierarchies.clear();
        hiddenLevels.clear();
        hiddenMembers.clear();
        
        // Dispose of the old mappings
        virtualDimensionNames.clear();
        fqToOutputDimensionNames.clear();
        fqToOutputHierarchyNames.clear();
        fqToOutputLevelNames.clear();
        vDimensionNameToDefaultHierarchy.clear();
        vHierarchyUniqueNameToDefaultMember.clear();
        fqMemberNameToMergeOperator.clear();
        outputNameToFormat.clear();
        fqMemberNameToPrecedence.clear();
        fqMemberNameToOutputName.clear();
        outputNameToIsVisible.clear();
               
        // Rebuild the mappings again 
        initializeVirtualDimensionConfig();
        initializeVirtualNamedSetsConfig();
    }
    
    @Override
    public List<Object> getMeasureItems()
    {
        // Returns the root folder's children, which are empty until initializeConfig has run on a
        // measures dimension.
        return rootMeasureFolder.getChildren();
    }

    @Override
    public String getDefaultLocale()
    {
        return defaultLocale;
    }

    @Override
    public IROLAPCube[] getSourceCubes()
    {
        return mSourceCubes;
    }

    @Override
    public String getCubeName( String locale )
    {
        // The requested locale is first mapped by LocaleUtility.getSupportedLocale against the
        // cube's localized name and default locale.
        locale = LocaleUtility.getSupportedLocale(locale,getName(), getDefaultLocale());
        List<Element> virtualCubeNames = CollectionCast.<Element> uncheckedCast(virtualXMLElement.elements(NAME));
        String value = null;
        for( Element name : virtualCubeNames)
        {
            // The first name element whose locale matches, ignoring case, supplies the text; null
            // when none matches.
            if (locale.equalsIgnoreCase(name.attributeValue(LOCALE)))
            {
                value = name.getText();
                break;
            }           
        }
        return value;
    }

    @Override
    public Element getVirtualCubeModel()
    {
        return virtualXMLElement;
    }

    @Override
    public ROLAPVirtualDimensionModelRef getVirtualDimensionModel(String dimUniqueName)
    {
        return dimensionModelRefs.get(dimUniqueName);
    }

    @Override
    public ROLAPVirtualHierarchyModelRef getVirtualHierarchyModel(String hierarchyUniqueName)
    {
        return hierarchyModelRefs.get(hierarchyUniqueName);
    }

    @Override
    public ROLAPVirtualLevelModelRef getVirtualLevelModel(String levelUniqueName)
    {
        return levelModelRefs.get(levelUniqueName);
    }

    @Override
    public HashMap< String, ROLAPVirtualMemberModelRef > getVirtualMemberModel()
    {
        return sourceMemberModelRefs;
    }

    @Override
    public ILocalizedString getName()
    {
        // The first pass finds the name in the default locale; without one the method returns
        // null.
        ILocalizedString value = null; 
        List<Element> names = CollectionCast.<Element> uncheckedCast(getVirtualCubeModel().elements(NAME));
        for( Element name : names)
        {
            String locale = name.attributeValue(LOCALE);
            String localeValue = name.getText();
            if (locale.equalsIgnoreCase(getDefaultLocale()))
            {
                 value = new LocalizedString(locale, localeValue);
                break;
            }

        }
        for( Element name : names)
        {
            String locale = name.attributeValue(LOCALE);
            String localeValue = name.getText();
            // Example: with default "en" and names for "en" and "de", the result holds the "en"
            // text and gains "de"; locales already present are not overwritten.
            if(value != null && !value.isLocaleExist(locale))
            {
                value.put(locale, localeValue);
            }
        }
        return value;
    }

    /**
     * The package-level create* helpers build the keys used for the model ref maps from localized
     * virtual names.
     */
    static String createDimensionUniqueName(String dimension)
    {
        String dimUniqueName = UniqueNameGenerator.createSingleNamePart(dimension);
        return dimUniqueName;
    }

    static String createHierarchyUniqueName(String dimension, String hierarchy)
    {
        String dimUniqueName = UniqueNameGenerator.createSingleNamePart(dimension);
        String hierUniqueName = UniqueNameGenerator.appendUniqueName(dimUniqueName, hierarchy);
        return hierUniqueName;
    }

    static String createLevelUniqueName(String dimension, String hierarchy, String level)
    {
        String dimUniqueName = UniqueNameGenerator.createSingleNamePart(dimension);
        String hierUniqueName = UniqueNameGenerator.appendUniqueName(dimUniqueName, hierarchy);
        String levelUniqueName = UniqueNameGenerator.appendUniqueName(hierUniqueName, level);
        return levelUniqueName;
    }

    /**
     * For measures the member name is appended to the hierarchy part alone; otherwise the
     * dimension part comes first, then the hierarchy, then the member.
     */
    static String createMemberUniqueName(String dimension, String hierarchy, String member,
            boolean isMeasure)
    {
        String hierUniqueName = null;
        if (isMeasure)
        {
            hierUniqueName = UniqueNameGenerator.createSingleNamePart(hierarchy);
        }
        else
        {
            String dimUniqueName = UniqueNameGenerator.createSingleNamePart(dimension);
            hierUniqueName = UniqueNameGenerator.appendUniqueName(dimUniqueName, hierarchy);
        }
        String memberUniqueName = UniqueNameGenerator.appendUniqueName(hierUniqueName, member);
        return memberUniqueName;
    }
}
