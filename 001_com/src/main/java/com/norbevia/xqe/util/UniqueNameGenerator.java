package com.norbevia.xqe.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXDateTimeConstant;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberUniqueName;
import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.OLAPXNodeRuntimeException;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.XMdxNode;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;

import java.util.List;

/**
 * Unique name generator for the external schema
 */
public final class UniqueNameGenerator {

    public static final String OPEN_BRACE = "["; //$NON-NLS-1$

    public static final String CLOSE_BRACE = "]"; //$NON-NLS-1$

    public static final String BRACE_DOT = "]."; //$NON-NLS-1$

    public static final String DOT_SEPARATOR = "].["; //$NON-NLS-1$

    public static final String DOT = "."; //$NON-NLS-1$

    public static final String ARROW = "->"; //$NON-NLS-1$

    /** colon string representation */
    public static final String COLON = ":"; //$NON-NLS-1$

    private static final int THREE = 3;

    private static final String PHYSICAL_NAME_PREFIX = ":["; //$NON-NLS-1$

    private UniqueNameGenerator() {
    }

    /**
     * Returns a joined unique name where part one is followed by a dot and the bracketed,
     * escaped part two, i.e. partOne.[part two]. Part one is not escaped.
     * 
     * @param partOne - string containing brackets and the first part of the name
     * @param partTwo - the second part of the name
     * @return combined name
     */
    public static String appendUniqueName(String partOne, String partTwo) {
        StringBuilder buffer = new StringBuilder(partOne);
        buffer.append(DOT);
        buffer.append(createSingleNamePart(partTwo));
        return buffer.toString();
    }

    /**
     * Returns a joined unique name where part one is followed by the dot separated, bracketed and
     * escaped parts two and three, i.e. partOne.[part two].[part three]. Part one is not escaped.
     * 
     * @param partOne - string containing brackets and the first part of the name
     * @param partTwo - the second part of the name
     * @param partThree - the third part of the name
     * @return combined name
     */
    public static String appendUniqueName(String partOne, String partTwo, String partThree) {
        StringBuilder buffer = new StringBuilder(appendUniqueName(partOne, partTwo));
        buffer.append(DOT);
        buffer.append(createSingleNamePart(partThree));
        return buffer.toString();
    }

    /**
     * Returns a joined unique name where part one is followed by the dot separated, bracketed and
     * escaped parts two to four, i.e. partOne.[part two].[part three].[part four]. Part one is not
     * escaped.
     * 
     * @param partOne - string containing brackets and the first part of the name
     * @param partTwo - the second part of the name
     * @param partThree - the third part of the name
     * @param partFour - the fourth part of the name
     * @return combined name
     */
    public static String appendUniqueName(String partOne, String partTwo, String partThree, String partFour) {
        StringBuilder buffer = new StringBuilder(appendUniqueName(partOne, partTwo, partThree));
        buffer.append(DOT);
        buffer.append(createSingleNamePart(partFour));
        return buffer.toString();
    }

    /**
     * Returns a joined unique name where part one is followed by the dot separated, bracketed and
     * escaped parts two to five, i.e. partOne.[part two].[part three].[part four].[part five].
     * Part one is not escaped.
     * 
     * @param partOne - string containing brackets and the first part of the name
     * @param partTwo - the second part of the name
     * @param partThree - the third part of the name
     * @param partFour - the fourth part of the name
     * @param partFive - the fifth part of the name
     * @return combined name
     */
    public static String appendUniqueName(String partOne, String partTwo, String partThree, String partFour,
            String partFive) {
        StringBuilder buffer = new StringBuilder(appendUniqueName(partOne, partTwo, partThree, partFour));
        buffer.append(DOT);
        buffer.append(createSingleNamePart(partFive));
        return buffer.toString();
    }

    /**
     * @param namePart - string containing the unique name part
     * @return properly formatted unique name part with brackets
     */
    public static String createSingleNamePart(String namePart) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(OPEN_BRACE);
        // A null part gives the empty brackets "[]" rather than "[null]".
        if (namePart != null) {
            buffer.append(UniqueNameParser.escapeSquareBrackets(namePart));
        }
        buffer.append(CLOSE_BRACE);
        return buffer.toString();
    }

    /**
     * @param namePart - string containing the unique name part
     * @return properly formatted unique name part with brackets
     */
    public static String createUniqueName(String namePart) {
        return createSingleNamePart(namePart);
    }

    /**
     * Returns a unique name with two parts, namePartOne and namePartTwo, where
     * namePartOne/namePartTwo are joined by "].[" and surrounded with "[" and "]".
     * 
     * @param namePartOne - string containing the first part of the name
     * @param namePartTwo - string containing the second part of the name
     * @return the Unique name in the form [namePartOne].[namePartTwo]
     */
    public static String createUniqueName(String namePartOne, String namePartTwo) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(OPEN_BRACE);
        // The unescaped forms trust the caller to escape; a part that contains "]" breaks the
        // later parsing of the name.
        buffer.append(namePartOne);
        buffer.append(DOT_SEPARATOR);
        buffer.append(namePartTwo);
        buffer.append(CLOSE_BRACE);
        return buffer.toString();
    }

    /**
     * Returns an escaped unique name with two parts, namePartOne and namePartTwo, where
     * namePartOne/namePartTwo are joined by "].[" and surrounded with "[" and "]".
     * 
     * @param namePartOne - string containing the first part of the name
     * @param namePartTwo - string containing the second part of the name
     * @return the Unique name in the form [namePartOne].[namePartTwo]
     */
    public static String createEscapedUniqueName(String namePartOne, String namePartTwo) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(OPEN_BRACE);
        buffer.append(UniqueNameParser.escapeSquareBrackets(namePartOne));
        buffer.append(DOT_SEPARATOR);
        buffer.append(UniqueNameParser.escapeSquareBrackets(namePartTwo));
        buffer.append(CLOSE_BRACE);
        return buffer.toString();
    }

    /**
     * Returns a unique name with three parts, namePartOne, namePartTwo and namePartThree, where
     * namePartOne/namePartTwo/namePartThree are joined by "].[" and surrounded with "[" and "]".
     * 
     * @param namePartOne - string containing the first part of the name
     * @param namePartTwo - string containing the second part of the name
     * @param namePartThree - string containing the third part of the name
     * @return the Unique name in the form [namePartOne].[namePartTwo].[namePartThree]
     */
    public static String createUniqueName(String namePartOne, String namePartTwo, String namePartThree) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(OPEN_BRACE);
        buffer.append(namePartOne);
        buffer.append(DOT_SEPARATOR);
        buffer.append(namePartTwo);
        buffer.append(DOT_SEPARATOR);
        buffer.append(namePartThree);
        buffer.append(CLOSE_BRACE);
        return buffer.toString();
    }

    /**
     * Returns an escaped unique name with three parts, namePartOne, namePartTwo and namePartThree, where
     * namePartOne/namePartTwo/namePartThree are joined by "].[" and surrounded with "[" and "]".
     * 
     * @param namePartOne - string containing the first part of the name
     * @param namePartTwo - string containing the second part of the name
     * @param namePartThree - string containing the third part of the name
     * @return the Unique name in the form [namePartOne].[namePartTwo].[namePartThree]
     */
    public static String createEscapedUniqueName(String namePartOne, String namePartTwo, String namePartThree) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(OPEN_BRACE);
        buffer.append(UniqueNameParser.escapeSquareBrackets(namePartOne));
        buffer.append(DOT_SEPARATOR);
        buffer.append(UniqueNameParser.escapeSquareBrackets(namePartTwo));
        buffer.append(DOT_SEPARATOR);
        buffer.append(UniqueNameParser.escapeSquareBrackets(namePartThree));
        buffer.append(CLOSE_BRACE);
        return buffer.toString();
    }

    /**
     * Returns a unique name with four parts, namePartOne, namePartTwo, namePartThree and
     * namePartFour, where namePartOne/namePartTwo/namePartThree/namePartFour are joined by "].[" and
     * surrounded with "[" and "]".
     * 
     * @param namePartOne - string containing the first part of the name
     * @param namePartTwo - string containing the second part of the name
     * @param namePartThree - string containing the third part of the name
     * @param namePartFour - string containing the fourth part of the name
     * @return the Unique name in the form [namePartOne].[namePartTwo].[namePartThree].[namePartFour]
     */
    public static String createUniqueName(String namePartOne, String namePartTwo, String namePartThree, String namePartFour) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(OPEN_BRACE);
        buffer.append(namePartOne);
        buffer.append(DOT_SEPARATOR);
        buffer.append(namePartTwo);
        buffer.append(DOT_SEPARATOR);
        buffer.append(namePartThree);
        buffer.append(DOT_SEPARATOR);
        buffer.append(namePartFour);
        buffer.append(CLOSE_BRACE);
        return buffer.toString();
    }

    /**
     * Returns a unique name with n parts made up from the elements provided, where each element is
     * joined by "].[" and surrounded with "[" and "]".
     * 
     * @param parts - an array of the name parts
     * @return the Unique name in the form [parts[0]].[parts[1]]...[parts[n-1]]
     */
    public static String createUniqueName(String[] parts) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(OPEN_BRACE);
        // The loop appends "].[" after every part except the last, so n parts give n-1 separators.
        // An empty array makes lastPart -1 and the final access throws; parts are not escaped
        // here.
        int lastPart = parts.length - 1;
        for (int i = 0; i < lastPart; i++) {
            buffer.append(parts[i]);
            buffer.append(DOT_SEPARATOR);
        }
        buffer.append(parts[lastPart]);
        buffer.append(CLOSE_BRACE);
        return buffer.toString();
    }
    
    /**
     * Returns an escaped unique name with n parts made up from the elements provided, where each element is
     * joined by "].[" and surrounded with "[" and "]".
     * 
     * @param parts - an array of the name parts
     * @return the Unique name in the form [parts[0]].[parts[1]]...[parts[n-1]]
     */
    public static String createEscapedUniqueName(String[] parts) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(OPEN_BRACE);
        // Same layout as the unescaped array form, but each part passes through
        // escapeSquareBrackets first. An empty array also throws on the final access.
        int lastPart = parts.length - 1;
        for (int i = 0; i < lastPart; i++) {
            buffer.append(UniqueNameParser.escapeSquareBrackets(parts[i]));
            buffer.append(DOT_SEPARATOR);
        }
        buffer.append(UniqueNameParser.escapeSquareBrackets(parts[lastPart]));
        buffer.append(CLOSE_BRACE);
        return buffer.toString();
    }
    
    /**
     * Returns an escaped unique name with n parts made up from the elements provided, where each element is
     * joined by "].[" and surrounded with "[" and "]".
     * 
     * @param dottedId identifier name with n parts that is separated by a dot. 
     * @return the Unique name in the form [parts[0]].[parts[1]]...[parts[n-1]]
     */
    public static String createEscapedUniqueNameFromDottedId(String dottedId) {
        StringBuilder buffer = new StringBuilder();
        // Splitting on a literal dot means a name part that itself holds a dot becomes two
        // bracketed parts. String.split drops trailing empty parts, so "a.b." gives "[a].[b]".
        String[] parts = dottedId.split("\\.");
        buffer.append(OPEN_BRACE);
        int lastPart = parts.length - 1;
        for (int i = 0; i < lastPart; i++) {
            buffer.append(UniqueNameParser.escapeSquareBrackets(parts[i]));
            buffer.append(DOT_SEPARATOR);
        }
        buffer.append(UniqueNameParser.escapeSquareBrackets(parts[lastPart]));
        buffer.append(CLOSE_BRACE);
        return buffer.toString();
    }

    /**
     * Joins name1 and name2 with a dot "."
     * 
     * @param name1 - e.g. the 1st part should not contain a trailing '.'
     * @param name2 - e.g. the 2nd part should not contain a leading '.'
     * @return the combined name
     */
    public static String join(String name1, String name2) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(name1);
        buffer.append(DOT);
        buffer.append(name2);
        return buffer.toString();
    }

    /**
     * Joins modelPart and physicalPart with "->:".
     * 
     * @param modelPart - represents the Norbevia model part of the name
     * @param physicalPart - represents the datasource part of the name
     * @return the combined name
     */
    public static String joinModelPhysicalParts(String modelPart, String physicalPart) {
        // The result always contains "->:", even when physicalPart is empty or null; in that case
        // a null is appended as the text "null".
        StringBuilder munBuf = new StringBuilder();
        munBuf.append(modelPart);
        munBuf.append(ARROW);
        munBuf.append(COLON);
        munBuf.append(physicalPart);
        return munBuf.toString();
    }

    /**
     * Joins the passed in logical and physical part to the model part and
     * returns a Norbevia MUN.
     * The format will be:
     * <ul>
     * <li>If both the logical and physical parts are non-empty:
     * [model]->[logical]:[physical_prefix].[physical]
     * <li>If only logical part is specified:
     * [model]->[logical]
     * <li>If only physical part is specified:
     * [model]->:[physical_prefix].[physical]
     * </ul>
     * @param modelPart - represents the Norbevia model part of the name
     * @param logicalPart - represents the logical part of the name
     * @param physicalPart - represents the physical part of the name
     * @return String
     */
    @SuppressWarnings("nls")
    public static String joinModelLogicalPhysicalParts(
            String modelPart,
            String logicalPart,
            String physicalPart) {
        // The model part and arrow are written unconditionally. The colon is added only when a
        // physical part exists, so "[m]" with a null logical part and physical part "[p].[x]"
        // gives "[m]->:[p].[x]".
        StringBuilder munBuf = new StringBuilder();
        munBuf.append(modelPart);
        munBuf.append(ARROW);
        if (logicalPart != null && logicalPart.length() > 0) {
            munBuf.append(logicalPart);
        }
        if (physicalPart != null && physicalPart.length() > 0) {
            munBuf.append(COLON);
            munBuf.append(physicalPart);
        }
        return munBuf.toString();
    }

    /**
     * @param cube - cube object
     * @return unique name of the cube.
     */
    public static String createV5UniqueName(ICube cube) {
        INamespace ns = cube.getNamespace();
        if (null != ns) {
            // A cube with a namespace takes the namespace's V5 unique name, and its own name is
            // then ignored.
            return cube.getNamespace().getV5UniqueName();
        }
        return createUniqueName(cube.getName());
    }

    /**
     * @param dimension - dimension object
     * @return unique name of the dimension.
     */
    public static String createV5UniqueName(IDimension dimension) {
        return appendUniqueName(createV5UniqueName(dimension.getCube()), cleanIdentifier(dimension.getName()));
    }
 
    
    /**
     * @param level - level object
     * @return unique name of the level.
     */
    public static String createV5UniqueName(ILevel level) {
        if (level.getDimension().isMeasuresDimension()
        		|| level.getHierarchy().isParentChild()
        		|| level.isAutoGenerated()) {
            return null;
        }
        return appendUniqueName(level.getHierarchy().getV5UniqueName(), cleanIdentifier(level.getName()));
    }
    

    /**
     * @param hierarchy - hierarchy object
     * @return unique name of the hierarchy.
     */
    public static String createV5UniqueName(IHierarchy hierarchy) {
        String dimensionV5UN;

        if (hierarchy.getDimension().isMeasuresDimension()) {
            return hierarchy.getDimension().getV5UniqueName();
        } else if (!hierarchy.isAutoGenerated()) {
            // make sure the unique name begins with a brace.
            dimensionV5UN = hierarchy.getDimension().getV5UniqueName();
            // The dimension name may come back without brackets, and appendUniqueName does not
            // escape or bracket its first argument. Wrapping it here keeps the result in the form
            // [dim].[hier]. An empty dimension name would throw at charAt(0).
            if (dimensionV5UN.charAt(0) != '[') {
            	dimensionV5UN = createUniqueName(dimensionV5UN);
            }
            return appendUniqueName(dimensionV5UN, cleanIdentifier(hierarchy.getName()));
        }

        return null;
    }

    /**
     * @param level - level object
     * @return member V5 model part
     */
    public static String createMemberV5ModelPart(ILevel level) {

        return createMemberV5ModelPart(null, level);
    }

    /**
     * @param cubeName - optional cube name to use
     * @param level - level object
     * @return member V5 model part
     */
    public static String createMemberV5ModelPart(String cubeName, ILevel level) {

        String v5ModelPart;

        if (level.getDimension().isMeasuresDimension()) {

            v5ModelPart = level.getHierarchy().getDimension().getV5UniqueName();

        } else {

            // ask the model for the V5 unique name of either the level, or, if that does not 
            // exist, the associated hierarchy.

        	if (level instanceof IROLAPLevel) {

        		// ROLAP objects resolve names per cube, so cubeName, which may be null, is passed
        		// at every fallback step. The ROLAP level is assumed to sit in a ROLAP hierarchy
        		// and dimension, otherwise the casts throw ClassCastException.
        		v5ModelPart = ((IROLAPLevel)level).getV5UniqueName(cubeName);
        		if (v5ModelPart == null) {
        			v5ModelPart = ((IROLAPHierarchy)level.getHierarchy()).getV5UniqueName(cubeName);
                    if (v5ModelPart == null) {
                    	// fall back to the dimension.
                        v5ModelPart = ((IROLAPDimension)level.getHierarchy().getDimension()).getV5UniqueName(cubeName);
                    }
        		}
        	}
        	else {
                // Fallback order is level, then hierarchy, then dimension. The result is still
                // null only if all three are null.
                v5ModelPart = level.getV5UniqueName();
                if (v5ModelPart == null) {
                    v5ModelPart = level.getHierarchy().getV5UniqueName();
                    if (v5ModelPart == null) {
                    	// fall back to the dimension.
                    	v5ModelPart = level.getHierarchy().getDimension().getV5UniqueName();
                    }
                }
        	}
        }

        return v5ModelPart;
    }

    /**
     * Get the namespace part of the member's V5 UN segment.
     * 
     * @param hierarchy - hierarchy object
     * @return member V5 model part
     */
    public static String createMemberV5ModelPart(IHierarchy hierarchy) {

        String v5ModelPart;

        if (hierarchy.getDimension().isMeasuresDimension()) {

            v5ModelPart = hierarchy.getDimension().getV5UniqueName();

        } else {

            // use the hierarchy first, defaulting to the dimension
            v5ModelPart = hierarchy.getV5UniqueName();
            if (v5ModelPart == null) {
                // fall back to the dimension.
                v5ModelPart = hierarchy.getDimension().getV5UniqueName();
            }
        }

        return v5ModelPart;
    }

    /**
     * Gets the string identifier to be used to lookup the external provider for a given 
     * metadata object.
     * 
     * @param metadata the metadata model object to be looked up.
     * @return A String with the provider unique interface.
     */
    public static String getProviderInterfaceIdentifier(IMetadata metadata) {
        ICube cube = MetadataUtil.getCube(metadata);
        // The interface code is bracketed without escaping, e.g. "RO" becomes "[RO]".
        return createUniqueName(cube.getModelDataSource().getInterface());
    }

    /**
     * Returns the passed name unchanged; no cleaning is currently done.
     * 
     * @param externalName the external member name.
     * @return The passed identifier.
     */
    public static String cleanIdentifier(String externalName) {
        return externalName;
    }

    /**
     * Creates a V5 member key from the level and external member name from the engine.
     * 
     * @param level the XQE level this name is being created for.
     * @param externalName the external member name.
     * @return A String with the results of the member unique name creation.
     */
    public static String createMemberV5UniqueName(ILevel level, String externalName) {
        return createMemberV5UniqueName(null, level, externalName);
    }

    /**
     * Creates a V5 member key from the level and external member name from the engine.
     * 
     * @param cubeName - optional cube name to use
     * @param level the XQE level this name is being created for.
     * @param externalName the external member name.
     * @return A String with the results of the member unique name creation.
     */
    public static String createMemberV5UniqueName(String cubeName, ILevel level, String externalName) {
        String memberUniquename = null;

        // if this is a measure then it is a special case where will have e.g.
        // [Measures].[Employee Salary] with no physical name part.
        if (level.getDimension().isMeasuresDimension()) {
            // Get the measure object and use it to format the unique name
            IMember measure = level.getMember(cleanIdentifier(externalName));

            if (measure != null) {
                memberUniquename = measure.getV5UniqueName();
            }
        } else {
            // normal members
            String providerType = null;
            IDimension dim = level.getHierarchy().getDimension();
            // ROLAP dimensions always use the "RO" provider; otherwise the provider
            // type comes from the cube.

            if (dim instanceof IROLAPDimension) {
                // The provider code becomes the bracketed prefix of the physical part, and it also
                // selects the provider in createMemberV5PhysicalPart.
                providerType = "RO"; //$NON-NLS-1$
            } else {
                ICube cube = level.getHierarchy().getDimension().getCube();
                if (cube instanceof DMRCube) {
                    providerType = ((DMRCube) cube).getDatasourceType();
                } else {
                    providerType = cube.getModelDataSource().getInterface();
                }
            }

            memberUniquename = joinModelPhysicalParts(createMemberV5ModelPart(cubeName, level),
                    createMemberV5PhysicalPart(providerType, externalName));
        }
        return memberUniquename;
    }

    /**
     * Creates a V5 member key from the hierarchy and external member name from the engine.
     * 
     * @param hierarchy the XQE hierarchy this name is being created for.
     * @param externalName the external member name.
     * @return A String with the results of the member unique name creation.
     */
    public static String createMemberV5UniqueName(IHierarchy hierarchy, String externalName) {
        String memberUniquename = null;

        if (hierarchy == null) {
            // Without a hierarchy, the external name is returned unchanged, untouched by any
            // provider.
            memberUniquename = externalName;

        } else if (hierarchy.getDimension().isMeasuresDimension()) {
            // if this is a measure then it is a special case where will have e.g.
            // [Measures].[Employee Salary] with no physical name part.

            // get the measure object and use it to format the unique name
            IMember measure = hierarchy.getMember(cleanIdentifier(externalName));

            if (measure != null) {
                memberUniquename = measure.getV5UniqueName();
            }

        } else {
            // normal members
            String providerType = hierarchy.getDimension().getCube().getModelDataSource().getInterface();

            memberUniquename = joinModelPhysicalParts(createMemberV5ModelPart(hierarchy),
                    createMemberV5PhysicalPart(providerType, externalName));
        }

        return memberUniquename;
    }

    /**
     * Creates the physical part of a V5 member key from the provider code and external member name
     * from the engine.
     * 
     * @param providerCode the code for the provider as found in the namespace.
     * @param externalName the external member name.
     * @return A String with the results of the member physical part unique name creation.
     */
    public static String createMemberV5PhysicalPart(String providerCode, String externalName) {
        IDataProvider provider = ProviderManager.getInstance().getProvider(providerCode);
        if (provider == null) {
            throw new OLAPXNodeRuntimeException(XQEMessageKeys.EXE_DataProviderNotFound, providerCode);
        }
        String physicalPart = provider.nativeUNToNorbeviaUN(providerCode, externalName);
        // The physical part is "[providerCode]" joined by a dot to the provider's converted name.
        // An unknown provider code throws instead of producing a name without a prefix.
        return join(createUniqueName(providerCode), physicalPart);
    }

    /**
     * Extracts the external name of a member from a given V5 unique name
     * 
     * @param hierarchy the XQE hierarchy 
     * @param v5NamePart the V5 Unique Name
     * @return external name
     */
    public static String createMemberExternalName(IHierarchy hierarchy, String v5NamePart) {
        String memberUniquename = null;

        if (null != v5NamePart && !v5NamePart.isEmpty() && hierarchy != null) {
            String trimmedName = v5NamePart;
            
            // Only names that begin with ":[" have their provider prefix removed. Other names are
            // passed to the provider as they are.
            if (v5NamePart.startsWith(PHYSICAL_NAME_PREFIX)) {
                // extract the physical part without the prefix
            	int pos = v5NamePart.indexOf(DOT_SEPARATOR);
                if (pos > 0) {
                    // The match index points at "].[", so skipping two characters keeps the
                    // opening bracket of the physical name; for ":[RO].[a]" the index is 4 and the
                    // result is "[a]". Only the first "].[" is used, so the prefix must hold
                    // exactly one bracketed part.
                    trimmedName = v5NamePart.substring(pos + 2);
                }
            } 

            String providerType = hierarchy.getDimension().getCube().getModelDataSource().getInterface();
            // A null interface skips the provider lookup and builds
            // "hierarchyUniqueName.trimmedName" directly. For a null or empty name, or a null
            // hierarchy, the method returns null.
            if (providerType == null) {
                // fallback to hierarchy unique name as external name pattern
                memberUniquename = hierarchy.getUniqueName() + "." + trimmedName; //$NON-NLS-1$
            } else {
                // Use the provider to get the member's external name.
                IDataProvider provider = ProviderManager.getInstance().getProvider(providerType);
                if (provider == null) {
                    throw new OLAPXNodeRuntimeException(XQEMessageKeys.EXE_DataProviderNotFound, providerType);
                }
                memberUniquename = provider.norbeviaUNToNativeUN(providerType, hierarchy, trimmedName);
            }
            
        }
        
        return memberUniquename;
    }
    
    /**
     * Takes a member unique name or a physical fragment of a member unique
     * name, and returns the physical fragment without the provider type prefix.
     * 
     * @param providerType the provider type of the cube being used.
     * @param v5NamePart the V5 Unique Name
     * @return the physical fragment of the name
     */
    public static String createProviderMemberUniqueName(String providerType, String v5NamePart) {

        // The provider is looked up only to make sure the type exists and to throw if it does not;
        // the trimming itself does not use it.
        if (v5NamePart != null && providerType != null) {

            // make sure the provider exists
            IDataProvider provider = ProviderManager.getInstance().getProvider(providerType);
            if (provider == null) {
                throw new OLAPXNodeRuntimeException(XQEMessageKeys.EXE_DataProviderNotFound, providerType);
            }
            String trimmedName = v5NamePart;

            if (v5NamePart.startsWith(OPEN_BRACE)) {
                // extract the physical fragment without the provider type prefix
                int pos = v5NamePart.indexOf(DOT_SEPARATOR);
                if (pos > 0) {
                    // As in the physical-prefix case, skipping two characters from the "].[" index
                    // keeps the leading "[" of the remaining fragment. A name without "].[", or
                    // one where it sits at index 0, is returned unchanged.
                    trimmedName = v5NamePart.substring(pos + 2, v5NamePart.length());
                }
            }

            return trimmedName;
        } else {
            return null;
        }
    }
    
    /**
     * Takes a member unique name or a physical fragment of a member unique
     * name, and returns the physical fragment without the provider type prefix.
     * 
     * @param hierarchy - hierarchy object
     * @param v5NamePart the V5 Unique Name
     * @return the physical fragment of the name
     */
    public static String createProviderMemberUniqueName(IHierarchy hierarchy, String v5NamePart) {

        if (v5NamePart != null && hierarchy != null) {

            // get the data source type
            String providerType = hierarchy.getDimension().getCube().getModelDataSource().getInterface();

            return createProviderMemberUniqueName(providerType, v5NamePart);
        } else {
            return null;
        }
    }
    
    /**
     * Extracts the namespace name part from the supplied Norbevia MUN.
     * 
     * @param norbeviaMUN The Norbevia MUN to extract the namespace name from.
     * @return The namespace name.
     */
    public static String extractLeftPartFromNorbeviaMUN(String norbeviaMUN) {
        String leftName = null;

        if (null != norbeviaMUN) {
            int index = norbeviaMUN.indexOf("]->:["); //$NON-NLS-1$
            if (index == -1) {
                index = norbeviaMUN.indexOf("]->["); //$NON-NLS-1$
            } 
            if (index != -1) {
                // The "+ 1" keeps the closing "]" of the model part, so "[m]->[x]" yields "[m]".
                leftName = norbeviaMUN.substring(0, index + 1);
            }
        }

        return leftName;
    }

    /**
     * Extracts the entity name part from the supplied Norbevia MUN.
     * 
     * @param norbeviaMUN The Norbevia MUN to extract the entity name from.
     * @return The entity name.
     */
    public static String extractRightPartFromNorbeviaMUN(String norbeviaMUN) {
        String rightName = null;
        int index = 0;

        if (null != norbeviaMUN) {
            index = norbeviaMUN.indexOf("]->:["); //$NON-NLS-1$
            if (index != -1) {
                // Subtracting one keeps the "[" that opens the entity part; for "[m]->:[x]" the
                // index is 2 and the result is "[x]". The physical form "]->:[" is checked first,
                // because "]->[" would not match it.
                rightName = norbeviaMUN.substring(index + "]->:[".length() - 1, norbeviaMUN.length()); //$NON-NLS-1$
            } else {
                index = norbeviaMUN.indexOf("]->["); //$NON-NLS-1$
                if (index != -1) {
                    rightName = norbeviaMUN.substring(index + "]->[".length() - 1, norbeviaMUN.length()); //$NON-NLS-1$
                }
            }
        }
        
        return rightName;
    }

    /**
     * Extracts the physical part from the supplied Norbevia MUN.
     * 
     * @param norbeviaMUN The Norbevia MUN to extract the physical part from.
     * @return The physical part from supplied Norbevia MUN or null if no physical
     * part.
     */
    public static String extractPhysicalPartFromNorbeviaMUN(String norbeviaMUN) {
        String rightName = null;
        int index = 0;

        if (null != norbeviaMUN) {
            index = norbeviaMUN.indexOf(":["); //$NON-NLS-1$
            if (index != -1) {
                // The "+ 1" drops the colon but keeps the opening bracket, so "[m]->[l]:[p].[x]"
                // yields "[p].[x]". The first ":[" in the string is taken, so a model or logical
                // part that contains ":[" would split in the wrong place.
                rightName = norbeviaMUN.substring(index + 1, norbeviaMUN.length());
            }
        }

        return rightName;
    }

    /**
     * Extracts the logical part from the supplied Norbevia MUN.
     * 
     * @param norbeviaMUN The Norbevia MUN to extract the logical part from.
     * @return The logical part from supplied Norbevia MUN or null if no logical
     *     part.
     */
    public static String extractLogicalPartFromNorbeviaMUN(String norbeviaMUN) {
        
        String rightName = null;
        int index = 0;

        if (null != norbeviaMUN) {
            index = norbeviaMUN.indexOf("]->["); //$NON-NLS-1$
            if (index != -1) {
                // The substring keeps the "[" that opens the logical part, and everything from the
                // first ":[" onward is then dropped. A MUN with only a physical part ("]->:[")
                // never matches "]->[" and gives null.
                rightName = norbeviaMUN.substring(index + "]->[".length() - 1, norbeviaMUN.length()); //$NON-NLS-1$
                index = rightName.indexOf(":["); //$NON-NLS-1$
                if (index != -1) {
                    rightName = rightName.substring(0, index);
                }
            }
        }

        return rightName;
    }

    /**
     * Resolve the external name for an V5MemberUniqueName that has a bracketed native name.
     * The way this is done is to use full sub-query planning to determine what query will
     * be sent at runtime to the database.
     * 
     * @param v5MemberUniqueName The V5MemberUniqueName
     * @param environment planning environment
     * @return the external name (note that this may be null if the dynamic query cannot rely upon
     *     a static member).
     */
    public static String resolveExternalNameForMUN(V5MemberUniqueName v5MemberUniqueName, PlanningEnvironment environment) {

        // Method goes...
        // 1) Do full sub-query planning over the v5 nodes that make up the bracketed native name
        //    (e.g. V5ModelExpression etc).
        // 2) Establish the external name of the base member that results from the sub-query planning.

        // Do the sub-query planning, and if nothing is returned no further work needs to be done
        IXQEQueryNode v5QuerySet = V5SubQueryBuilder.planSingleExpressionQuery(v5MemberUniqueName.getNativeName(), environment, false);
        if (null == v5QuerySet) {
            return null;
        }

        // Find the MDX queries from the query set.
        List<IXQEQueryNode> mdxQueries = v5QuerySet.getDescendantsOfCategory(
                XNodeTypeEnum.XMDX, true);

        // now look for the base member, and take its external name as the answer.
        String externalName = null;
        // Exactly one MDX query must come out of planning. Zero, more than one, or an unknown
        // query type all go to throwInternalError, so externalName stays null only if that call
        // returns.
        if (mdxQueries.size() == 1) {
            if (mdxQueries.get(0).getType() == XNodeTypeEnum.XMDX) {
                IXQEQueryNode[] mdxBaseMembers = v5QuerySet.getDescendantsOfType(OLAPNodeTypeEnum.MDX_BASE_MEMBER,
                        true);
                // The remote case searches the whole planned set for base members, while the local
                // case searches only the MDX query. In both, exactly one member is expected before
                // index 0 is read.
                if (mdxBaseMembers.length != 1) {
                    // This will, via a surrounding query transformation, turn into a generic runtime error
                    v5MemberUniqueName.throwInternalError("Sub-Query planning did not result in exactly 1 base member."); //$NON-NLS-1$
                }
                BaseMember baseMember = (BaseMember) mdxBaseMembers[0];
                externalName = baseMember.getExternalName();
            } else if (mdxQueries.get(0).getType() == XNodeTypeEnum.XMDXLOCAL) {
                // local MDX query
                XMdxLocal xMdxLocal = (XMdxLocal)mdxQueries.get(0);
                MDXQuery mdxQuery = xMdxLocal.getMDXQuery();
                List<IXQEQueryNode> mdxBaseMembers = mdxQuery.getDescendantsOfTypeOrdered(
                        OLAPNodeTypeEnum.MDX_BASE_MEMBER, true);
                if (mdxBaseMembers.size() != 1) {
                    // This will, via a surrounding query transformation, turn into a generic runtime error
                    v5MemberUniqueName.throwInternalError("Sub-Query planning did not request for exactly 1 base member."); //$NON-NLS-1$
                }
                BaseMember baseMember = (BaseMember) mdxBaseMembers.get(0);
                externalName = baseMember.getExternalName();
            } else {
                // This will, via a surrounding query transformation, turn into a generic runtime error
                v5MemberUniqueName.throwInternalError("Sub-Query planning did not result in a known query type."); //$NON-NLS-1$
            }            
        } else {
            // This will, via a surrounding query transformation, turn into a generic runtime error
            v5MemberUniqueName.throwInternalError("Sub-Query planning did not result in exactly 1 query."); //$NON-NLS-1$
        }

        return externalName;
    }

    /**
     * Resolve the external name for an date/time constant.
     * 
     * This follows the same approach as UniqueNameGenerator.resolveExternalNameForMUN.
     *
     * @param expression the date/time constant expression string (e.g. CDate(2011,1,1))
     * @param environment planning environment
     * @return the external name, the expression itself if no single MDX query was planned,
     *     or null if sub-query planning returned nothing.
     */
    public static String resolveExternalNameForDateTimeConstant(String expression, PlanningEnvironment environment) {

        // Do the sub-query planning, and if nothing is returned no further work needs to be done
        IXQEQueryNode v5QuerySet = V5SubQueryBuilder.planSingleExpressionQuery(expression, environment, false);
        if (null == v5QuerySet) {
            return null;
        }

        // Find the MDX queries from the query set.
        List<IXQEQueryNode> mdxQueries = v5QuerySet.getDescendantsOfCategory(
                XNodeTypeEnum.XMDX, true);

        // now look for the constant, and take its value as the answer.
        String externalName = expression;
        // Unlike the MUN resolver, zero or several MDX queries, or an unknown query type, do not
        // fail here. The expression text itself is returned as the external name in those cases.
        if (mdxQueries.size() == 1) {
            if (mdxQueries.get(0).getType() == XNodeTypeEnum.XMDX) {    
                IXQEQueryNode[] mdxConstant = v5QuerySet.getDescendantsOfType(OLAPNodeTypeEnum.MDX_DATETIME_CONSTANT,
                    true);
                // Exactly one date/time constant is required; any other count throws rather than
                // picking a constant.
                if (mdxConstant.length != 1) {    
                    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                            "Sub-Query planning did not result in exactly 1 constant."); //$NON-NLS-1$
                }    
                MDXDateTimeConstant constant = (MDXDateTimeConstant) mdxConstant[0];
    
                externalName = constant.getConstantValue().getString();
            } else if (mdxQueries.get(0).getType() == XNodeTypeEnum.XMDXLOCAL) {
            	// local MDX query: take the value of the string literal
            	IXQEQueryNode[] xMdxStringPrimary = v5QuerySet.getDescendantsOfType(XNodeTypeEnum.XMDXSTRINGVALUEEXPRESSIONPRIMARY, true);
                if (xMdxStringPrimary.length != 1) {
                	throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    	"Sub-Query planning did not result in exactly 1 constant in LOLAP mode."); //$NON-NLS-1$
                }
            	XMdxNode literal = (XMdxNode) xMdxStringPrimary[0];
            	// In local mode the value is read from the node's "stringValue" property; a
            	// missing property would throw a NullPointerException at toString.
            	externalName = literal.getPropertyValue("stringValue").toString(); //$NON-NLS-1$
            }
        }

        return externalName;
    }

    /**
     * Extracts the last key part (SAP business key) from the supplied Norbevia unique member
     * name (MUN).
     * 
     * @param propertyValue The MUN to extract business key from.
     * @return The extracted SAP Business key from the MUN, "#" if that part is empty.
     */
    public static String getSAPBusinessKeyFromMUN(String propertyValue) {
        String memberUniqueNameKey = propertyValue;

        // The last "].[" is taken, so only the final bracketed part is the key. The "+ 3" skips
        // the separator itself; for "[a].[b]" the start index becomes 4 and the key is "b".
        int partTwoStartInx = propertyValue.lastIndexOf("].["); //$NON-NLS-1$
        if (partTwoStartInx != -1) {
            partTwoStartInx += 3;
            int partTwoEndInx = propertyValue.indexOf("]", partTwoStartInx); //$NON-NLS-1$
            if (partTwoEndInx != -1) {
                memberUniqueNameKey = propertyValue.substring(partTwoStartInx, partTwoEndInx);
                // An empty final part such as "[a].[]" gives "#". A value with no "].[" or no
                // closing "]" after it is returned as passed. A null argument throws before any
                // check.
                if (memberUniqueNameKey == null || memberUniqueNameKey.length() == 0) {
                    memberUniqueNameKey = "#"; //$NON-NLS-1$
                }
            }
        }
        return memberUniqueNameKey;
    }

    /**
     * Check whether the name starts with "[" and ends with "]".
     * 
     * @param name - string name to be analyzed
     * @return true if there are outer braces or false if there are not.
     */
    public static boolean hasOutterBraces(String name) {
        // A single "]" or "[" on its own does not count. An empty string gives false, and null
        // throws.
        return name.startsWith("[") && name.endsWith("]"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * @param cube - cube object
     * @param externalLocale external locale
     * @return unique name of the cube.
     */
    private static String createROLAPV5UniqueName(ICube cube, String externalLocale) {
        INamespace ns = cube.getNamespace();
        if (null != ns) {
            return cube.getNamespace().getV5UniqueName();
        }
        // This fallback casts to IROLAPCube, so it applies only to ROLAP cubes; the namespace name
        // wins whenever it exists.
        return createUniqueName(((IROLAPCube) cube).getName(externalLocale));
    }
    
    /**
     * @param cube - cube object
     * @param externalLocale external locale
     * @param dimension - dimension object
     * @return unique name of the dimension.
     */
    public static String createROLAPV5UniqueName(ICube cube, String externalLocale, IROLAPDimension dimension) {
        return appendUniqueName(createROLAPV5UniqueName(cube, externalLocale), cleanIdentifier(dimension.getName(externalLocale)));
    }
    
    /**
     * @param cubeName - cube name
     * @param externalLocale - external locale
     * @param hierarchy - hierarchy object
     * @return unique name of the hierarchy.
     */
    public static String createROLAPV5UniqueName(String cubeName, String externalLocale, IROLAPHierarchy hierarchy) {
        String dimensionV5UN;

        if (hierarchy.getDimension().isMeasuresDimension()) {
            return hierarchy.getDimension().getV5UniqueName();
        } else if (!hierarchy.isAutoGenerated()) {
            // make sure the unique name begins with a brace.
            dimensionV5UN = ((IROLAPDimension)hierarchy.getDimension()).getV5UniqueName(cubeName);
            // As in createV5UniqueName(IHierarchy), the dimension name is wrapped so that the
            // result is fully bracketed. An empty name throws here.
            if (dimensionV5UN.charAt(0) != '[') {
            	dimensionV5UN = createUniqueName(dimensionV5UN);
            }
            return appendUniqueName(dimensionV5UN, cleanIdentifier(hierarchy.getName(externalLocale)));
        }

        return null;
    }
    
    /**
     * @param cubeName - cube name
     * @param externalLocale - external locale
     * @param level - level object
     * @return unique name of the level.
     */
    public static String createROLAPV5UniqueName(String cubeName, String externalLocale, IROLAPLevel level) {
        if (level.getDimension().isMeasuresDimension()
        		|| level.getHierarchy().isParentChild()
        		|| level.isAutoGenerated()) {
            return null;
        }
        // The hierarchy name is appended unchanged, so it must already be bracketed. This method
        // does not wrap it the way the hierarchy method wraps the dimension name.
        return appendUniqueName(((IROLAPHierarchy)level.getHierarchy()).getV5UniqueName(cubeName), cleanIdentifier(level.getName(externalLocale)));
    }
}
