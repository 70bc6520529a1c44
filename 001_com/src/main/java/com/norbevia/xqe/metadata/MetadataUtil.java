/*
 * Static helpers over the metadata model, grouped around a few flows. Lookups walk parent links
 * and child lists, either directly or through a breadth-first descendant iterator and a
 * parent-chain iterator, and resolve the cube, dimension, hierarchy or level behind any metadata
 * object. Model expression strings are unwrapped by splicing shortcut references and stripping
 * tags. calculateExpressionDataType feeds the result through macro expansion and the expression
 * processor in a freshly built planning environment to learn its type. Model type names map
 * through a fixed table to data types refined by precision and scale, and keydate, paging,
 * descendants-depth and unique-name helpers complete the set.
 */
package com.norbevia.xqe.metadata;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.ast.XQEUberNodeFactory;
import com.norbevia.xqe.ast.macro.MXNodeFactory;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.olap.util.DescendantsRangeFlagEnum;
import com.norbevia.xqe.ast.v5.V5NodeFactory;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeFactory;
import com.norbevia.xqe.ast.v5Exp.V5ExpressionProcessor;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.types.ArrayType;
import com.norbevia.xqe.data.types.BinaryType;
import com.norbevia.xqe.data.types.BlobType;
import com.norbevia.xqe.data.types.BooleanType;
import com.norbevia.xqe.data.types.CharType;
import com.norbevia.xqe.data.types.ClobType;
import com.norbevia.xqe.data.types.DataLinkType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DateType;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.DimensionUniqueNameType;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.FloatType;
import com.norbevia.xqe.data.types.HierarchyUniqueNameType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.data.types.LevelLabelType;
import com.norbevia.xqe.data.types.LevelNumberType;
import com.norbevia.xqe.data.types.LevelUniqueNameType;
import com.norbevia.xqe.data.types.LongType;
import com.norbevia.xqe.data.types.MeasureType;
import com.norbevia.xqe.data.types.MemberCaptionType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.types.MemberUniqueNameType;
import com.norbevia.xqe.data.types.MultisetType;
import com.norbevia.xqe.data.types.NCharType;
import com.norbevia.xqe.data.types.NVarcharType;
import com.norbevia.xqe.data.types.NullType;
import com.norbevia.xqe.data.types.ParentLevelNumberType;
import com.norbevia.xqe.data.types.ParentUniqueNameType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.types.SmallintType;
import com.norbevia.xqe.data.types.StructType;
import com.norbevia.xqe.data.types.TimeType;
import com.norbevia.xqe.data.types.TimeWithTZType;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.data.types.TimestampWithTZType;
import com.norbevia.xqe.data.types.UnknownType;
import com.norbevia.xqe.data.types.VarBinaryType;
import com.norbevia.xqe.data.types.VarcharType;
import com.norbevia.xqe.data.types.VariantType;
import com.norbevia.xqe.data.types.XmlType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.xml.XMLEscCharacter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members and constant tables; the two nested iterators carry the only
 * per-instance state.
 */
public class MetadataUtil
{

    /**
     * Tag markers that extractExpressionFromModelString uses to find the shortcut reference and
     * the target reference; the open tag's length is added to indexOf results to step past the
     * marker itself.
     */
    private static final String REF_OBJ_TAG_OPEN = "<refobj>";
    private static final String REF_OBJ_TAG_CLOSE = "</refobj>";
    /**
     * Has no closing '>', so it also finds a shortcut tag that carries attributes; such a tag is
     * spliced out whole before the stripping regex runs, since that regex only matches the bare
     * form.
     */
    private static final String REFOBJ_VIA_SHORTCUT_TAG_OPEN = "<refobjViaShortcut";
    /**
     * Alternation that removes opening and closing refobj, expression and refobjViaShortcut tags
     * without attributes, e.g. '<expression><refobj>[a].[b]</refobj></expression>' becomes
     * '[a].[b]'.
     */
    private static final String TAGS_TOBEREMOVED = "</?refobj>|</?expression>|</?refobjViaShortcut>";
    /**
     * Its presence decides whether a string is treated as a wrapped model expression at all;
     * strings without it are returned untouched.
     */
    private static final String EXPRESSION_TAG = "<expression>";

    private static final String EMPTY_STRING = "";
    /**
     * A '#' anywhere in an extracted expression triggers macro expansion in
     * calculateExpressionDataType.
     */
    private static final String POUND = "#";
    /**
     * matches() needs the whole string to fit: an optionally bracketed run of letters followed by
     * digits, then '.[' and anything after. For example 'ab12.[x]' and '[ab12].[x]' match, while
     * 'ab.[x]' (no digits) and '12.[x]' (no leading letter) do not.
     */
    private static final Pattern FMID_PATTERN = Pattern.compile("^\\[?([A-Za-z])+\\d+\\]?\\.\\[.*"); //$NON-NLS-1$

    /**
     * Prebuilt tree-operator sets. EnumSet is mutable and these instances are shared through
     * public fields, so callers must not add to or remove from them.
     */
    public static final EnumSet<TreeOperatorEnum> TREEOPENUMSELF = EnumSet.of(TreeOperatorEnum.SELF);
    public static final EnumSet<TreeOperatorEnum> TREEOPENUMPARENT = EnumSet.of(TreeOperatorEnum.PARENT);
    public static final EnumSet<TreeOperatorEnum> TREEOPENUMCHILDREN = EnumSet.of(TreeOperatorEnum.CHILDREN);
    public static final EnumSet<TreeOperatorEnum> TREEOPENUMANCESTORS = EnumSet.of(TreeOperatorEnum.ANCESTORS);
    public static final EnumSet<TreeOperatorEnum> TREEOPENUMDESCENDANTS = EnumSet.of(TreeOperatorEnum.DESCENDANTS);
    public static final EnumSet<TreeOperatorEnum> TREEOPENUMSELFANCESTORS = EnumSet.of(TreeOperatorEnum.SELF,
                                                                                      TreeOperatorEnum.ANCESTORS);
    /**
     * Contains every TreeOperatorEnum constant.
     */
    public static final EnumSet<TreeOperatorEnum> TREEOPENUMALL = EnumSet.allOf(TreeOperatorEnum.class);

    /**
     * Maps model type names to shared type instances. It is filled once by an instance initializer
     * and then wrapped read-only. Keys are case-sensitive, which is why both 'CCLDTYPEROW' and
     * 'cclDTypeRow' appear, and several names alias the same type. The values are the default
     * singletons that constructDatatype compares by identity, so a value placed here must be that
     * same instance for the refinement step to apply.
     */
    private static final Map<String, IDataType> DATA_TYPE_MAP = Collections.unmodifiableMap(new HashMap<String, IDataType>()
    {
        {
            put("binary", BinaryType.DEFAULTBINARYTYPE); //$NON-NLS-1$
            put("binaryLength16", BinaryType.DEFAULTBINARYTYPE); //$NON-NLS-1$
            put("blob", BlobType.BLOBTYPE); //$NON-NLS-1$
            put("boolean", BooleanType.BOOLEANTYPE); //$NON-NLS-1$
            put("character", CharType.DEFAULTCHARTYPE); //$NON-NLS-1$
            // Both length-suffixed character names map to the default varchar, so a non-zero
            // precision later gives them a sized varchar rather than a char.
            put("characterLength16", VarcharType.DEFAULTVARCHARTYPE); //$NON-NLS-1$
            put("characterLength32", VarcharType.DEFAULTVARCHARTYPE); //$NON-NLS-1$
            put("date", DateType.DATETYPE); //$NON-NLS-1$
            put("dateTime", TimestampType.TIMESTAMPTYPE); //$NON-NLS-1$
            put("decimal", DecimalType.DEFAULT_DECIMALTYPE); //$NON-NLS-1$
            put("float", FloatType.FLOATTYPE); //$NON-NLS-1$
            put("float32", FloatType.FLOATTYPE); //$NON-NLS-1$
            put("float64", DoubleType.DOUBLETYPE); //$NON-NLS-1$
            put("intervalYM", IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE); //$NON-NLS-1$
            put("int16", SmallintType.SMALLINTTYPE); //$NON-NLS-1$
            put("int32", IntegerType.INTEGERTYPE); //$NON-NLS-1$
            put("int64", LongType.LONGTYPE); //$NON-NLS-1$
            put("nChar", NCharType.DEFAULTNCHARTYPE); //$NON-NLS-1$
            put("nVarChar", NVarcharType.DEFAULTNVARCHARTYPE); //$NON-NLS-1$
            put("numeric", DecimalType.DEFAULT_DECIMALTYPE); //$NON-NLS-1$
            put("textBlob", ClobType.CLOBTYPE); //$NON-NLS-1$
            put("time", TimeType.TIMETYPE); //$NON-NLS-1$
            put("timeInterval", IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE); //$NON-NLS-1$
            put("timeStampTZ", TimestampWithTZType.TIMESTAMPWITHTZTYPE); //$NON-NLS-1$
            put("timeTZ", TimeWithTZType.TIMEWITHTZTYPE); //$NON-NLS-1$
            put("url", DataLinkType.DATALINKTYPE); //$NON-NLS-1$
            put("xml", XmlType.XMLTYPE); //$NON-NLS-1$
            put("struct", StructType.STRUCTTYPE); //$NON-NLS-1$
            put("multiset", MultisetType.MULTISETTYPE); //$NON-NLS-1$
            put("null", NullType.NULLTYPE); //$NON-NLS-1$
            put("unknown", UnknownType.UNKNOWNTYPE); //$NON-NLS-1$

            // Include the dataInterface types.
            put("cclDTypeBinary", BinaryType.DEFAULTBINARYTYPE); //$NON-NLS-1$
            put("cclDTypeVarBinary", VarBinaryType.DEFAULTVARBINARYTYPE); //$NON-NLS-1$
            put("cclDTypeString", VarcharType.DEFAULTVARCHARTYPE); //$NON-NLS-1$
            put("cclDTypeBlob", BlobType.BLOBTYPE); //$NON-NLS-1$
            put("cclDTypeTextBlob", ClobType.CLOBTYPE); //$NON-NLS-1$
            put("cclDTypeBoolean", BooleanType.BOOLEANTYPE); //$NON-NLS-1$
            put("cclDTypeDecimal", DecimalType.DEFAULT_DECIMALTYPE); //$NON-NLS-1$
            put("cclDTypeNumeric", DecimalType.DEFAULT_DECIMALTYPE); //$NON-NLS-1$
            put("cclDTypeFloat", FloatType.FLOATTYPE); //$NON-NLS-1$
            put("cclDTypeDouble", DoubleType.DOUBLETYPE); //$NON-NLS-1$
            put("cclDTypeInt16", SmallintType.SMALLINTTYPE); //$NON-NLS-1$
            put("cclDTypeInt32", IntegerType.INTEGERTYPE); //$NON-NLS-1$
            put("cclDTypeInt64", LongType.LONGTYPE); //$NON-NLS-1$
            put("cclDTypeNChar", NCharType.DEFAULTNCHARTYPE); //$NON-NLS-1$
            put("cclDTypeNVarChar", NVarcharType.DEFAULTNVARCHARTYPE); //$NON-NLS-1$
            put("cclDTypeDate2", DateType.DATETYPE); //$NON-NLS-1$
            put("cclDTypeTime2", TimeType.TIMETYPE); //$NON-NLS-1$
            put("cclDTypeDateTime", TimestampType.TIMESTAMPTYPE); //$NON-NLS-1$
            put("cclDTypeInterval2", IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE); //$NON-NLS-1$
            put("cclDTypeYMInterval", IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE); //$NON-NLS-1$
            put("cclDTypeTimestamp2", TimestampType.TIMESTAMPTYPE); //$NON-NLS-1$
            put("cclDTypeTimestampTZ", TimestampWithTZType.TIMESTAMPWITHTZTYPE); //$NON-NLS-1$
            put("cclDTypeTimeTZ", TimeWithTZType.TIMEWITHTZTYPE); //$NON-NLS-1$
            put("cclDTypeVariant", VariantType.VARIANT); //$NON-NLS-1$
            // An unknown data-interface type maps to the variant type here, while the model name
            // 'unknown' maps to UnknownType.
            put("cclDTypeUnknown", VariantType.VARIANT); //$NON-NLS-1$
            put("cclDTypeMemberUniqueName", MemberUniqueNameType.DEFAULTMEMBERUNIQUENAMETYPE); //$NON-NLS-1$
            put("cclDTypeDimensionUniqueName", DimensionUniqueNameType.DEFAULTDIMENSIONUNIQUENAMETYPE); //$NON-NLS-1$
            put("cclDTypeParentUniqueName", ParentUniqueNameType.DEFAULTPARENTUNIQUENAMETYPE); //$NON-NLS-1$
            put("cclDTypeHierarchyUniqueName", HierarchyUniqueNameType.DEFAULTHIERARCHYUNIQUENAMETYPE); //$NON-NLS-1$
            put("cclDTypeLevelUniqueName", LevelUniqueNameType.DEFAULTLEVELUNIQUENAMETYPE); //$NON-NLS-1$
            put("cclDTypeMemberCaption", MemberCaptionType.DEFAULTMEMBERCAPTIONTYPE); //$NON-NLS-1$
            put("cclDTypeMemberType", MemberType.MEMBERTYPE); //$NON-NLS-1$
            put("cclDTypeParentLevel", ParentLevelNumberType.DEFAULTPARENTLEVELNUMBERTYPE); //$NON-NLS-1$
            put("cclDTypeLevelNumber", LevelNumberType.LEVELNUMBERTYPE); //$NON-NLS-1$
            put("cclDTypeLevelLabel", LevelLabelType.DEFAULTLEVELLABELTYPE); //$NON-NLS-1$
            put("cclDTypeMeasureItem", MeasureType.MEASURETYPE); //$NON-NLS-1$
            put("cclDTypeURL", DataLinkType.DATALINKTYPE); //$NON-NLS-1$
            put("cclDTypeXml", XmlType.XMLTYPE); //$NON-NLS-1$
            put("CCLDTYPEROW", RowType.ROWTYPE); //$NON-NLS-1$
            put("cclDTypeRow", RowType.ROWTYPE); //$NON-NLS-1$
            put("cclDTypeArray", ArrayType.ARRAYTYPE); //$NON-NLS-1$
            put("cclDTypeMultiset", MultisetType.MULTISETTYPE); //$NON-NLS-1$
            put("cclDTypeNull", NullType.NULLTYPE); //$NON-NLS-1$
            put("cclDTypeStruct", StructType.STRUCTTYPE); //$NON-NLS-1$

        }
    });

    /**
     * Every other overload climbs to this one: member to level to hierarchy to dimension to cube,
     * ending at the interface string of the cube's model data source. Each link on the way must be
     * non-null.
     */
    public static String getProviderCode(final ICube cube)
    {
    	return cube.getModelDataSource().getInterface();
    }

    public static String getProviderCode(final IDimension dimension)
    {
        return getProviderCode(dimension.getCube());
    }

    public static String getProviderCode(final IHierarchy hierarchy)
    {
        return getProviderCode(hierarchy.getDimension());
    }

    public static String getProviderCode(final IMember member)
    {
        return getProviderCode(member.getLevel());
    }

    public static String getProviderCode(final ILevel level)
    {
        return getProviderCode(level.getHierarchy());
    }

    /**
     * Scans member properties in their listed order and returns the first whose roles contain
     * roleType or whose name equals it exactly. A role match on an earlier property therefore wins
     * over a name match on a later one, and null means nothing matched.
     */
    public static IProperty getPropertyByRole(final ILevel aLevel, final String roleType)
    {
        for (final IProperty prop : aLevel.getMemberProperties())
        {
            if (prop.getRoles().contains(roleType) || prop.getName().equals(roleType))
                return prop;
        }
        return null;
    }

    /**
     * Null when the object has no parent; otherwise the parent's parent, which may itself be null.
     */
    public static IMetadata findGrandParent(final IMetadata metadata)
    {
        final IMetadata parent = metadata.getParentObject();
        if(null == parent)
        {
            return null;
        }
        return parent.getParentObject();
    }

    /**
     * Returns the first child whose name equals the given one exactly (case-sensitive), or null
     * when there are no children or no match; later duplicates are never seen.
     */
    public static IMetadata findChild(final IMetadata metadata, final String name)
    {
        if(!metadata.hasChildMetadataObjects())
        {
            return null;
        }

        final List<IMetadata> children = metadata.getChildMetadataObjects();

        for(final IMetadata child : children)
        {
            if(child.getName().equals(name))
            {
                return child;
            }
        }

        return null;
    }

    /**
     * Same search as the name-only variant, but the object type must also match; types compare by
     * identity.
     */
    public static IMetadata findChild(final IMetadata metadata, final MetadataType type, final String name)
    {
        if(!metadata.hasChildMetadataObjects())
        {
            return null;
        }

        final List<IMetadata> children = metadata.getChildMetadataObjects();

        for(final IMetadata child : children)
        {
            if(child.getObjectType() == type && child.getName().equals(name))
            {
                return child;
            }
        }

        return null;
    }

    /**
     * Returns a fresh list of matches in child order. When the object has no children it returns
     * the immutable shared empty list instead, so callers that add to the result cannot rely on it
     * being mutable.
     */
    public static List<IMetadata> findChildren(final IMetadata metadata, final MetadataType type)
    {
        if(!metadata.hasChildMetadataObjects())
        {
            return Collections.emptyList();
        }

        final List<IMetadata> children = metadata.getChildMetadataObjects();
        final List<IMetadata> result = new ArrayList<IMetadata>(children.size());

        for(final IMetadata child : children)
        {
            if(child.getObjectType() == type)
            {
                result.add(child);
            }
        }

        return result;
    }

    /**
     * Walks upward from the object itself (includeSelf) or from its parent. It returns the nearest
     * object of the given type with exactly that name, or null once the chain ends.
     */
    public static IMetadata findPredeccessor(final IMetadata metadata, final MetadataType type, final String name, final boolean includeSelf)
    {
        final Iterator<IMetadata> iter = predecessorsIterator(metadata, includeSelf);
        while(iter.hasNext())
        {
            final IMetadata m = iter.next();
            if(m.getObjectType() == type && m.getName().equals(name))
            {
                return m;
            }
        }
        return null;
    }

    /**
     * Returns the nearest object of the given type on the parent chain, regardless of name; with
     * includeSelf true the object itself is returned if it already has that type.
     */
    public static IMetadata findPredeccessor(final IMetadata metadata, final MetadataType type, final boolean includeSelf)
    {
        final Iterator<IMetadata> iter = predecessorsIterator(metadata, includeSelf);
        while(iter.hasNext())
        {
            final IMetadata m = iter.next();
            if(m.getObjectType() == type)
            {
                return m;
            }
        }
        return null;
    }

    /**
     * Seeds a breadth-first walk with either the root alone or its direct children; with
     * includeRoot false, a root without children yields an iterator with no elements.
     */
    public static Iterator<IMetadata> descendantsIterator(final IMetadata root, final boolean includeRoot)
    {
        final List<IMetadata> initialQueue = new LinkedList<IMetadata>();
        if (includeRoot)
        {
            initialQueue.add(root);
        } else
        {
            initialQueue.addAll(root.getChildMetadataObjects());
        }
        return new MetadataDescendentsIterator(initialQueue);
    }

    /**
     * With includeRoot false the walk starts at the parent, so a root without a parent gives an
     * iterator with no elements.
     */
    public static Iterator<IMetadata> predecessorsIterator(final IMetadata root, final boolean includeRoot)
    {
        if (includeRoot)
        {
            return new MetadataPredecessorIterator(root);
        }
        return new MetadataPredecessorIterator(root.getParentObject());
    }

    /**
     * Breadth-first iterator: each next() takes the queue head and appends that object's children
     * to the tail, so all objects at one depth come out before any deeper one. Children are read
     * lazily, at the moment their parent is returned. Example: root R with children A and B, where
     * A has child C, yields R, A, B, C.
     */
    private static class MetadataDescendentsIterator implements Iterator<IMetadata>
    {
        /**
         * The iterator's own copy of the seed list; the caller's list is not consumed.
         */
        private final LinkedList<IMetadata> queue = new LinkedList<IMetadata>();

        MetadataDescendentsIterator(final List<IMetadata> initialQueue)
        {
            queue.addAll(initialQueue);
        }

        @Override
		public boolean hasNext()
        {
            // True while any queued object remains. Children of the last returned object are
            // already queued by then, so this needs no look-ahead.
            return queue.size() > 0;
        }

        @Override
		public IMetadata next()
        {
            // poll() returns null on an empty queue, and that is turned into the
            // NoSuchElementException the Iterator contract requires.
            final IMetadata next = queue.poll();
            if(null == next)
            {
                throw new NoSuchElementException();
            }
            queue.addAll(next.getChildMetadataObjects());
            return next;
        }

        @Override
		public void remove()
        {
            // Removal is unsupported; the walk only reads the tree.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Iterator over a parent chain: next() returns the current object and advances to its parent,
     * and iteration ends when a parent is null.
     */
    private static class MetadataPredecessorIterator implements Iterator<IMetadata>
    {
        /**
         * The object the next call will return, or null once the chain is exhausted.
         */
        private IMetadata next;

        MetadataPredecessorIterator(final IMetadata first)
        {
            this.next = first;
        }

        @Override
		public boolean hasNext()
        {
            return null != next;
        }

        @Override
		public IMetadata next()
        {
            final IMetadata result = next;
            if(null == result)
            {
                throw new NoSuchElementException();
            }
            // Advancing before the return means hasNext() already knows whether a parent exists.
            next = next.getParentObject();

            return result;
        }

        @Override
		public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Pages a record list using FROM (default 0) and SIZE (default Integer.MAX_VALUE), where a
     * SIZE of 0 means no limit. The result is a subList view of the input, so later structural
     * changes to the input list affect it. Example with 10 records: from 3, size 4 gives indexes 3
     * to 6; from 8, size 5 gives 8 and 9; from 12 gives an empty list; from 0, size 4 gives 0 to
     * 3; from 3, size 0 gives 3 to 9.
     */
    public static <T extends MetadataRecord> List<T> applyFromSizeRestrictions(final List<T> metadataList, final IRestrictions restrictions)
    {
        int from = restrictions.getValueOf(RestrictionType.FROM, 0);
        int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);
        if(from != 0)//from is used to ignore some records
        {
            int toIndex = metadataList.size();
            if (size != 0) {
                // Clamping size to the list length first keeps from + size from overflowing when
                // size is the Integer.MAX_VALUE default.
                size = Math.min(size, metadataList.size());
                toIndex = Math.min(from + size, metadataList.size());
            }
            // A from at or past the end yields an empty list instead of an out-of-range subList
            // call.
            if (from >= toIndex) {
                return Collections.emptyList();
            }
            return metadataList.subList(from, toIndex);
        }
        else if (0 != size)//only count is used, no from value set.
        {
            int toIndex = metadataList.size();
            toIndex = Math.min(size, metadataList.size());
            // from is 0 on this branch, so this is simply the first min(size, length) records.
            return metadataList.subList(from, toIndex);
        }
        // Reached only when both from and size are 0, meaning no paging at all.
        return metadataList;
    }

    /**
     * Resolves through getDimension, so a cube is found only for objects that method recognises;
     * null input or an unresolved dimension gives null.
     */
    public static ICube getCube(final IMetadata metadata)
    {
    	ICube cube = null;
	    if(metadata != null)
	    {
	        final IDimension dimension = getDimension(metadata);

	        if(dimension != null)
            {
	            cube = dimension.getCube();
            }
	    }
	    return cube;
    }

    /**
     * Chooses by object type rather than by interface. A dimension yields its default hierarchy
     * only when it is the measures dimension. A calculation yields one only when its calc type is
     * exactly 'namedSet', and a query item only when it is also a property. Any other type, or
     * null input, gives null.
     */
    public static IHierarchy getHierarchy(final IMetadata metadata) {
    	IHierarchy hierarchy = null;
		if (metadata != null) {
			MetadataType objectType = metadata.getObjectType();
			switch (objectType) {
			case HIERARCHY:
				hierarchy = (IHierarchy) metadata;
				break;
			case LEVEL:
				hierarchy = ((ILevel) metadata).getHierarchy();
				break;
			// A member without a level leaves the result null rather than failing.
			case MEMBER: {
				ILevel level = ((IMember) metadata).getLevel();
				if (level != null) {
					hierarchy = level.getHierarchy();
				}
				break;
			}
			case MEASURE:
				hierarchy = ((IMeasure) metadata).getHierarchy();
				break;
			case DIMENSION:
				if (((IDimension) metadata).isMeasuresDimension()) {
					hierarchy = ((IDimension) metadata).getDefaultHierarchy();
				}
				break;
			case CALCULATION:
				if (((ICalculation) metadata).getCalcType().equals("namedSet")) {
					hierarchy = ((INamedSet) metadata).getHierarchy();
				}
				break;
			case QUERY_ITEM:
				if (metadata instanceof IProperty) {
					hierarchy = ((IProperty) metadata).getHierarchy();
				}
				break;
			case NAMED_SET:
				hierarchy = ((INamedSet) metadata).getHierarchy();
				break;
			default:
				break;
			}
		}
		return hierarchy;
	}

    /**
     * Unlike getHierarchy, this tests interfaces in a fixed order, so an object implementing
     * several of them resolves through the first match. A named set contributes a level only when
     * it has exactly one; zero levels, several levels or a null list give null.
     */
    public static ILevel getLevel(final IMetadata metadata) {
    	ILevel level = null;
		if (metadata != null) {
			if (metadata instanceof ILevel) {
				level = (ILevel) metadata;
			} else if (metadata instanceof IProperty) {
				level = ((IProperty) metadata).getLevel();
			} else if (metadata instanceof IMember) {
				level = ((IMember) metadata).getLevel();
			} else if (metadata instanceof IMeasure) {
				level = ((IMeasure) metadata).getLevel();
			} else if (metadata instanceof INamedSet) {
				List<ILevel> levels = ((INamedSet) metadata).getLevels();
				if(levels!= null && levels.size() == 1){
					level = levels.get(0);
				}	
			}
		}
		return level;
	}

    /**
     * This method will extract the expression from model string. It will remove any model tags and return
     * the expression string. If the expression contains '<refobjViaShortcut...' a best effort is made to
     * assemble the reference from the shortcut reference and the target reference.
     * E.g. for the shortcut reference [EmbedCustDb5].[Customer Addresses].[Seattle].[USA] and the target
     * reference [eSales Quota with ...eSales Sample] the result is
     * [EmbedCustDb5].[Customer Addresses].[Seattle].[USA].[eSales Quota with planned commission percentage]
     *
	 * @param modelExpression
     * @return
     *
     * @deprecated Use {@link #extractExpressionFromModelString(String, PlanningEnvironment)}.
     */
	@Deprecated
    public static String extractExpressionFromModelString(final String modelExpression)
    {
        // Performs the same unwrapping as the PlanningEnvironment overload, except that every
        // shortcut reference is joined with the target's item name without checking whether the
        // shortcut can serve as an alias.
        String expression = modelExpression;

        // Strings without an expression tag are returned as they are, without unescaping or
        // trimming.
        if(!expression.contains(EXPRESSION_TAG))
        {
            return expression;
        }

        final int startShortcutPos = expression.indexOf(REFOBJ_VIA_SHORTCUT_TAG_OPEN);
        if(startShortcutPos != -1)
        {
            final int startPosSC = expression.indexOf(REF_OBJ_TAG_OPEN, startShortcutPos);
            final int endPosSC = expression.indexOf(REF_OBJ_TAG_CLOSE, startPosSC);
            final String expressionSC = expression.substring(startPosSC + REF_OBJ_TAG_OPEN.length(), endPosSC);
            final int startPosTarget = expression.indexOf(REF_OBJ_TAG_OPEN, startPosSC + REF_OBJ_TAG_OPEN.length());
            final int endPosTarget = expression.indexOf(REF_OBJ_TAG_CLOSE, startPosTarget + REF_OBJ_TAG_OPEN.length());
            final String target = expression.substring(startPosTarget + REF_OBJ_TAG_OPEN.length(), endPosTarget);

            String itemReference = null;
            // make a best effort to assemble a reference
            itemReference = concatShortcutReferenceWithTargetItemName(expressionSC, target);

            // Replaces the whole span from the shortcut tag through the target's closing refobj
            // tag with the assembled reference; the closing refobjViaShortcut tag that follows
            // stays and is removed by the regex later.
            final String subExpr = expression.substring(0, startShortcutPos) + itemReference;
            expression = subExpr + expression.substring(endPosTarget + REF_OBJ_TAG_CLOSE.length(), expression.length());

            // Each pass removes one shortcut opening tag and keeps the expression tag, so
            // recursion ends once no shortcut remains and control reaches the tag stripping below.
            return extractExpressionFromModelString(expression);
        }
        expression = expression.replaceAll(TAGS_TOBEREMOVED, EMPTY_STRING);
        expression = XMLEscCharacter.unescapeString(expression);
        return expression.trim();
    }

    /**
     * This method will extract the expression from model string. It will remove any model tags and return
     * the expression string. If the expression contains '<refobjViaShortcut...' and the shortcut is treated
     * as an alias for unwinding, a best effort is made to assemble the reference from the shortcut reference
     * and the target reference; otherwise the target reference is used.
     * E.g. for the shortcut reference [EmbedCustDb5].[Customer Addresses].[Seattle].[USA] and the target
     * reference [eSales Quota with ...eSales Sample] the result is
     * [EmbedCustDb5].[Customer Addresses].[Seattle].[USA].[eSales Quota with planned commission percentage]
     *
	 * @param modelExpression
     * @param environment
     *
     * @return The expression string
     *
     */
    public static String extractExpressionFromModelString(final String modelExpression, final PlanningEnvironment environment)
    {
        String expression = modelExpression;

        if(!expression.contains(EXPRESSION_TAG))
        {
            return expression;
        }

        // Only the first shortcut is handled per call. The shortcut reference is the first refobj
        // after the shortcut tag, and the target is the next refobj; for '<refobjViaShortcut
        // x><refobj>S</refobj><refobj>T</refobj></refobjViaShortcut>' these are S and T.
        final int startShortcutPos = expression.indexOf(REFOBJ_VIA_SHORTCUT_TAG_OPEN);
        if(startShortcutPos != -1)
        {
            final int startPosSC = expression.indexOf(REF_OBJ_TAG_OPEN, startShortcutPos);
            final int endPosSC = expression.indexOf(REF_OBJ_TAG_CLOSE, startPosSC);
            final String expressionSC = expression.substring(startPosSC + REF_OBJ_TAG_OPEN.length(), endPosSC);
            final int startPosTarget = expression.indexOf(REF_OBJ_TAG_OPEN, startPosSC + REF_OBJ_TAG_OPEN.length());
            final int endPosTarget = expression.indexOf(REF_OBJ_TAG_CLOSE, startPosTarget + REF_OBJ_TAG_OPEN.length());
            final String target = expression.substring(startPosTarget + REF_OBJ_TAG_OPEN.length(), endPosTarget);

            String itemReference = null;
            // This alias decision needs the planning environment, which is why the one-argument
            // overload cannot make it.
            if (RQPUtilities.isShortcutTreatedAsAliasForUnwinding(expressionSC, environment))
            {
                // shortcut used for unwinding
                // make a best effort to assemble a reference
                itemReference = concatShortcutReferenceWithTargetItemName(expressionSC, target);
            }
            else
            {
                // cannot use shortcut for unwinding, use the target as reference
                itemReference = target;
            }

            // Everything from the shortcut tag to the end of the target's closing refobj tag is
            // replaced by the chosen reference; the closing refobjViaShortcut tag that follows is
            // left for the tag-stripping step.
            final String subExpr = expression.substring(0, startShortcutPos) + itemReference;
            expression = subExpr + expression.substring(endPosTarget + REF_OBJ_TAG_CLOSE.length(), expression.length());
            // Recursion repeats the splice for the next shortcut. Each pass removes one shortcut
            // opening tag and keeps the expression tag, so the process ends in the stripping
            // branch below.
            return extractExpressionFromModelString(expression, environment);
        }
        // Tags are removed before XML unescaping. Escaped text such as &lt;refobj&gt; therefore
        // survives as literal text instead of being stripped as a tag.
        expression = expression.replaceAll(TAGS_TOBEREMOVED, EMPTY_STRING);
        expression = XMLEscCharacter.unescapeString(expression);
        // Trimming comes last so whitespace left around removed tags does not reach the caller.
        return expression.trim();
    }

    /**
     * Parses the target into name parts and appends every part from index 2 onward, each in
     * brackets, to the shortcut reference; parts 0 and 1 are dropped. Example: a target parsed
     * into [P, Q, R] gives shortcutReference + '.[R]', and a target with two or fewer parts gives
     * the shortcut reference unchanged.
     */
    private static String concatShortcutReferenceWithTargetItemName(final String shortcutReference, final String target)
    {
        String[] parts;
        try
        {
            parts = UniqueNameParser.parse(target, -1);
        }
        catch(final UniqueNameParserException e)
        {
            // A target that does not parse as a unique name is reported as a planning parse error
            // that carries the offending text.
            throw new XQERuntimeException(XQEMessageKeys.PLN_ParsingException, e, target);
        }

        final StringBuilder sb = new StringBuilder(shortcutReference);
        for (int i = 2; i < parts.length; i++)
        {
            sb.append(".["); //$NON-NLS-1$
            sb.append(parts[i]);
            sb.append("]"); //$NON-NLS-1$
        }

        return sb.toString();
    }
    /**
     * Interfaces are tested in a fixed order and the first match wins; objects implementing none
     * of them, and null input, give null.
     */
    public static IDimension getDimension(final IMetadata metadata)
    {
    	IDimension dimension = null;

	    if(metadata != null)
        {
	        if(metadata instanceof IDimension)
            {
	            dimension = (IDimension)metadata;
            }
	        else if(metadata instanceof IHierarchy)
            {
	            dimension = ((IHierarchy)metadata).getDimension();
            }
	        else if(metadata instanceof ILevel)
            {
	            dimension = ((ILevel)metadata).getDimension();
            }
	        else if(metadata instanceof IProperty)
            {
	            dimension = ((IProperty)metadata).getDimension();
            }
	        else if(metadata instanceof IMember)
            {
	            dimension = ((IMember)metadata).getDimension();
            }
	        else if(metadata instanceof IMeasure)
            {
	            dimension = ((IMeasure)metadata).getDimension();
            }
	        else if(metadata instanceof INamedSet)
            {
	        	dimension = ((INamedSet)metadata).getDimension();
            }
        }
	    return dimension;
    }

	/**
	 * This method will return the keydate to be used based on the useFromDate setting.
	 *
	 *             Boolean useFromDate TimeType
	 * 1     -----------------------------------------------
	 * 0     Null          Null           No keydate output
	 * 2     Null          D2             Keydate=D2
	 * 3     D1            Null           Keydate=D1
	 * 4     D1            D2, D1< D2     Keydate=D1
	 * 5     D1            D2, D1>=D2     No keydate output
	 *
	 * @param fromDate
	 * @param toDate
	 * @param useFromDate
	 * @return
	 */
	public static String getKeydateWithConfig(final DateValue fromDate, final DateValue toDate,
                                              final boolean useFromDate)
	{
		// Both dates absent gives null regardless of useFromDate.
		if (fromDate.isNull() && toDate.isNull())
		{
			// 0 Null  Null No keydate output
            return null;
		}

		// With useFromDate the start date wins when present, unless it is not before the end date.
		if (useFromDate)
		{
			if (fromDate.isNull() && toDate.isOK())
			{
				// 2     Null          D2             Keydate=D2
				return toDate.getString();
			}

			// A start date on or after the end date is an empty validity range, so no keydate is
			// produced.
			if (fromDate.isOK() && toDate.isOK() && fromDate.compareTo(toDate) >=0)
			{
			    return null;
			}
			// 3 4     Keydate=D1
			return fromDate.toString();
		}
		else
		{
			// Without useFromDate the end date is preferred, and the same empty-range check
			// applies first.
			if (fromDate.isOK() && toDate.isOK() && fromDate.compareTo(toDate) >=0)
			{
				return null;
			}
		    // A missing end date falls back to today's date, formatted as yyyy-MM-dd in the
		    // default time zone and locale, even when a start date is present. A missing start
		    // with a present end skips the range check above and returns the end date.
		    if (toDate.isNull())
		    // D1	  Null		   Keydate=System Date
            {
            	String dateFormat = "yyyy-MM-dd"; //$NON-NLS-1$
            	GregorianCalendar calendar = new GregorianCalendar();
            	SimpleDateFormat  sdf = new SimpleDateFormat(dateFormat);
            	return sdf.format(calendar.getTime());
            }
            else
            {
            	// Keydate=D2
            	return toDate.toString();
            }
		}
	}

  /**
	 * This method will return the keydate to be used based on the useFromDate setting.
	 *
	 *             Boolean useFromDate TimeType
	 * 1     -----------------------------------------------
	 * 0     Null          Null           No keydate output
	 * 2     Null          D2             Keydate=D2
	 * 3     D1            Null           Keydate=D1
	 * 4     D1            D2, D1< D2     Keydate=D1
	 * 5     D1            D2, D1>=D2     No keydate output
	 *
	 * @param validFrom
	 * @param validTo
	 * @param useFromDate
	 * @return
	 */
	public static String getKeydateWithConfig(final String validFrom, final String validTo, final boolean useFromDate)
	{
		// Both strings are parsed into date values before delegating; their isNull and isOK states
		// then drive the case table.
		DateValue fromDate = DataValueFactory.createDateValue();
		fromDate.set(validFrom);

		DateValue toDate = DataValueFactory.createDateValue();
		toDate.set(validTo);

		return getKeydateWithConfig(fromDate, toDate, useFromDate);
	}

	/**
	 * @param metadata
	 *            This could be any metadata object that represents an expression e.g. IQueryItem
	 * @return
	 */
	public static IDataType calculateExpressionDataType(final IMetadata metadata)
	{
		// Only query items, measures and unknown calculations supply an expression; for anything
		// else it stays null and the result is UnknownType.
		String expression = null;
		if (metadata instanceof IQueryItem)
		{
			final IQueryItem qi = (IQueryItem) metadata;
			expression = qi.getExpression();
		}
		else if (metadata  instanceof IMeasure)
        {
            final IMeasure measure = (IMeasure) metadata;
            expression = measure.getExpression();
        }
        else if (metadata  instanceof ICalculationUnknown)
        {
            final ICalculationUnknown calc = (ICalculationUnknown) metadata;
            expression = calc.getExpression();
        }

		IDataType dataType = null;
		if (expression != null)
		{
			MetadataConnection connection = metadata.getConnection();

			// The loop-detection chain lives on the execution environment taken from the context,
			// so nested calls made while this expression is being processed see the names already
			// pushed. A name that cannot be pushed raises a loop error listing the serialized
			// chain.
			ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
			LoopDetectionChain loopDetectionChain = execEnv.getMetadataLoopDetection();
			if (!loopDetectionChain.push(metadata.getV5UniqueName()))
            {
                throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInExpression, "Model Expression", loopDetectionChain.serialize()); //$NON-NLS-1$
            }
			// The push happens before the try, so the finally pops only a name that was actually
			// pushed, keeping the chain balanced even when processing throws.
			try
			{
			    // construct a planning environment to process this qi
	            PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(execEnv.getRequestEnvironment());
	            planEnv.setMetdataConnection(connection);

                XQETrace trace = new XQETrace();
                XQEIDGenerator idGenerator = new XQEIDGenerator();
                XQEUberNodeFactory nodeFactory = new XQEUberNodeFactory();

                nodeFactory.addNodeFactory(new V5NodeFactory());
                nodeFactory.addNodeFactory(new V5ExpNodeFactory());
                nodeFactory.addNodeFactory(new MXNodeFactory());

                nodeFactory.setNodeIDGenerator(idGenerator);
                nodeFactory.setTrace(trace);
                nodeFactory.setPlanningEnvironment(planEnv);

                planEnv.setTrace(trace);
                planEnv.setNodeFactory(nodeFactory);

	            // Uses the environment-aware overload so shortcut references are resolved by the
	            // same alias rule as during planning.
	            expression = MetadataUtil.extractExpressionFromModelString(expression, planEnv);
				// An empty expression returns null straight from inside the try, so the
				// UnknownType fallback below is not applied in this case; the finally still pops
				// the chain.
				if (expression.length() == 0)
                {
                    return null;
                }

				// Macro expansion runs only when a '#' appears, and it runs before the expression
				// processor sees the text.
				if (expression.contains(POUND))
	            {
	                final MacroExpander expander = new MacroExpander();
	                expression = expander.expand(metadata, planEnv, expression);
	            }
	            // The processor parses the expression with the connection's default locale for
	            // this object, and the returned node is read as a V5SimpleNode to get its computed
	            // type.
	            final IXQEQueryNode node = V5ExpressionProcessor.process(expression, planEnv, connection.getDefaultLocale(metadata));

	            dataType = ((V5SimpleNode) node).getDataType();
			}
			finally
			{
				loopDetectionChain.pop();
			}
		}
		// A null type at this point becomes UnknownType, so callers only see null from the
		// empty-expression case.
		if (dataType == null)
        {
		    dataType = UnknownType.UNKNOWNTYPE;
        }

		return dataType;
	}

    /**
     * Returns the number of levels to descend for the descendants function,
     * based on the descendants option and level distance restrictions
     */
    public static int getLevelDistanceOfDescendantsFunc(final IRestrictions restrictions)
    {
        // Both restrictions default to null when absent, so missing values stay distinguishable
        // from zero.
        final Integer descRangeFlag = restrictions.getValueOf(RestrictionType.DESCENDANTSOPT, null);
        final Integer levelDistance = restrictions.getValueOf(RestrictionType.DESCENDANTSLEVELDISTANCE, null);
        // Without a level distance the result is 1000 whatever the flag.
        if(levelDistance == null)
        {
            return 1000;
        }

        final int intLevelDistance = levelDistance;
        if(descRangeFlag == null)
        {
            return intLevelDistance;
        }

        // Example with a level distance of 3: SELF or LEAVES give 3, BEFORE gives 2, AFTER or
        // SELF_AND_AFTER give 1000, and an unlisted flag gives 3. The Integer is unboxed for the
        // switch, and null was already handled above.
        switch(descRangeFlag)
        {
        case DescendantsRangeFlagEnum.SELF :
        case DescendantsRangeFlagEnum.SELF_AND_BEFORE :
        case DescendantsRangeFlagEnum.LEAVES :
        case DescendantsRangeFlagEnum.LEAVES_ONLY :
            return intLevelDistance;
        case DescendantsRangeFlagEnum.BEFORE :
            return intLevelDistance - 1;
        case DescendantsRangeFlagEnum.AFTER :
        case DescendantsRangeFlagEnum.BEFORE_AND_AFTER :
        case DescendantsRangeFlagEnum.SELF_AND_AFTER :
        case DescendantsRangeFlagEnum.SELF_BEFORE_AFTER :
            return 1000;
        default:
            return intLevelDistance;
        }
    }

    /**
     * This function is to check whether the alias set for the shortcut is used. (Used for unwinding in case of linked dimensions)
     *
     * @param shortcut
     * @return boolean value
     */
    public static boolean shortcutTreatedAsAlias(final IShortcut shortcut)
    {

        // Ancestors of both the target and the shortcut are read through the connection rather
        // than through getParentObject.
        final MetadataConnection mdConnection = shortcut.getConnection();

        // Compares the nearest namespace and the nearest folder of the target and of the shortcut
        final IMetadata theTarget = shortcut.getTarget();
        IMetadata parent;
        String targetNS = null;
        String shortcutNS = null;
        String targetFolder = null;
        String shortcutFolder = null;

        // Climbs from the target's parent, keeping the first folder met and stopping at the first
        // namespace, so folders above that namespace are never recorded.
        for(parent = mdConnection.getParentObject(theTarget); parent != null; parent = mdConnection.getParentObject(parent))
        {
            if(targetFolder == null && parent instanceof IFolder)
            {
                targetFolder = parent.getName();
            }
            if(parent instanceof INamespace)
            {
                targetNS = parent.getName();
                break;
            }
        }

        for(parent = mdConnection.getParentObject(shortcut); parent != null; parent = mdConnection.getParentObject(parent))
        {
            if(shortcutFolder == null && parent instanceof IFolder)
            {
                shortcutFolder = parent.getName();
            }
            if(parent instanceof INamespace)
            {
                shortcutNS = parent.getName();
                break;
            }
        }

        // True only when both nearest namespaces have the same name and the nearest folders match,
        // where both lacking a folder also counts as a match. Example: a target in namespace N,
        // folder F and a shortcut in N, F give true; a shortcut directly under N then gives false.
        if(shortcutNS.equals(targetNS))
        {
            if(targetFolder == null)
            {
                return shortcutFolder == null;
            } else
            {
                return targetFolder.equals(shortcutFolder);
            }
        }
        return false;

    }

    /**
     * This function is for dimension alias like OLAP Sets alias dimensions.
     *
     * @param aDimension the metadata of the dimension object or shortcut object.
     */
    public static IDimension getTargetDim(final IDimension aDimension)
    {
        // Only dimensions that implement IAccessedViaShortcut can be redirected; any other
        // dimension is returned unchanged.
        IDimension dimension = aDimension;
        if (dimension instanceof IAccessedViaShortcut)
        {
            // A dimension reached through a shortcut resolves to the shortcut's target, which must
            // be a dimension for the cast to hold. Otherwise, a dimension under a namespace
            // shortcut resolves to its counterpart under the target namespace.
            if (((IAccessedViaShortcut)dimension).isAccessedViaShortcut())
            {
                dimension = (IDimension) ((IAccessedViaShortcut)dimension).getShortcut().getTarget();
            }
            else if(dimension instanceof IDimension && dimension.isUnderNamespaceShortcut())
            {
                dimension = dimension.getDimUnderTargetNamespace();
            }
        }
        return dimension;
    }

    /**
     * Form without a metadata object, suited to scalar types, since the array, struct and multiset
     * branches read children from the metadata.
     */
    public static IDataType constructDatatype(final String mfwDatatype, final int scale, final int precision)
    {
        return constructDatatype(null, mfwDatatype, scale, precision);
    }

    /**
     * Expands the shared struct and multiset singletons into concrete types built from the
     * object's children. It recurses so that nested structs and multisets are built too. A struct
     * gets one field per child, named after it; a multiset gets a row with one field per child and
     * wraps that row. Any other type is returned as given.
     */
    private static IDataType constructDataType(final IMetadata metadata, final IDataType dataType)
    {
        IDataType result = dataType;
        if(dataType == StructType.STRUCTTYPE)
        {
            final StructType sType = DataTypeFactory.getStructType();
            @SuppressWarnings("unchecked")
            List<IMetadata> metadataObjects = metadata.getChildMetadataObjects();

            for(final IMetadata attribute : metadataObjects)
            {
                sType.addField(attribute.getName(),
                    constructDataType(attribute, attribute.getDataType()));
            }
            result = sType;
        }
        else if(dataType == MultisetType.MULTISETTYPE)
        {
            @SuppressWarnings("unchecked")
            List<IMetadata> metadataObjects = metadata.getChildMetadataObjects();
            IDataType elementType = DataTypeFactory.getRowType();

            for(final IMetadata attribute : metadataObjects)
            {
                ((RowType) elementType).addField(attribute.getName(),
                    constructDataType(attribute, attribute.getDataType()));
            }

            result = DataTypeFactory.getMultisetType(elementType);
        }
        return result;
    }

    /**
     * Converts a MFW type into a dataInterface type
     *
     * @param mfwType XQE type used in the metadata model.
     * @return A dataInterfaceType or null
     */
    public static IDataType convertDataType(final String mfwType)
    {
        // Exact, case-sensitive lookup; an unmapped name gives null.
        return DATA_TYPE_MAP.get(mfwType);
    }

    /*
     * construct the datatype based on metadata object, it is usually used to construct the struct type and
     * multiset type.
     */
    public static IDataType constructDatatype(final IMetadata metadata, final String mfwDatatype, final int scale, final int precision)
    {
        // Names the table lacks fall through to DataTypeFactory.getType.
        IDataType dataType = convertDataType(mfwDatatype);
        // Unknown mfw type ?
        if (dataType == null)
        {
            dataType = DataTypeFactory.getType(mfwDatatype);
        }

        // The branches compare by identity with the shared defaults, so only types identical to
        // those singletons are refined. Note the argument order: decimal takes (precision, scale),
        // e.g. scale 2 and precision 10 give getDecimalType(10, 2).
        if (dataType == DecimalType.DEFAULT_DECIMALTYPE)
        {
            dataType = DataTypeFactory.getDecimalType(precision, scale);
        }
        else if (dataType == SmallintType.SMALLINTTYPE)
        {
            // The integer widths take the scale as their only refinement, e.g. 'int32' with scale
            // 2 gives getIntegerType(2).
            dataType = DataTypeFactory.getSmallintType(scale);
        }
        else if (dataType == IntegerType.INTEGERTYPE)
        {
            dataType = DataTypeFactory.getIntegerType(scale);
        }
        else if (dataType == LongType.LONGTYPE)
        {
            dataType = DataTypeFactory.getLongType(scale);
        }
        else if (dataType == NVarcharType.DEFAULTNVARCHARTYPE)
        {
            // A precision of 0 keeps the default unsized type; the same rule holds for the three
            // character branches below.
            if (precision != 0)
            {
                dataType = DataTypeFactory.getNVarcharType(precision);
            }
        }
        else if (dataType == NCharType.DEFAULTNCHARTYPE)
        {
            if (precision != 0)
            {
                dataType = DataTypeFactory.getNCharType(precision);
            }
        }
        else if (dataType == CharType.DEFAULTCHARTYPE)
        {
            if (precision != 0)
            {
                dataType = DataTypeFactory.getCharType(precision);
            }
        }
        else if (dataType == VarcharType.DEFAULTVARCHARTYPE)
        {
            if (precision != 0)
            {
                dataType = DataTypeFactory.getVarcharType(precision);
            }
        }
        else if(dataType == ArrayType.ARRAYTYPE)
        {
            // The element type comes from the first child's data type, with precision passed
            // along; metadata must be non-null and have at least one child here.
            final IMetadata childObj = metadata.getChildMetadataObjects().get(0);
            dataType = DataTypeFactory.getArrayType(childObj.getDataType(), precision);

        }
        else if(dataType == StructType.STRUCTTYPE || dataType == MultisetType.MULTISETTYPE)
        {
            // Delegates to the recursive builder that turns child objects into fields.
            dataType = constructDataType(metadata, dataType);
        }
        return dataType;

    }

    /**
     * This function is to determine whether the PackageID string matches the pattern of FileMgrID or not.
     *
     * @param ref the reference string in PackageID() or FileMgrID()
     * @return boolean
     */
    public static boolean isIdForPackage(final String ref)
    {
        // matches() anchors at both ends, so the whole reference has to fit the pattern.
        final Matcher matcher = FMID_PATTERN.matcher(ref);
        return matcher.matches();
    }

    /**
     * @param suggestedName
     *            The first name to try
     * @param mdObjects
     *            List of metadata objects to look for conflicting names
     * @return name that does not conflict with any names in the collection mdObjects
     */
    public static String generateUniqueName(final String suggestedName, final List<IMetadata> mdObjects)
    {
        // Collects the names of the given objects into a set and delegates, so duplicate names in
        // the list make no difference.
        final Set<String> usedNames = new HashSet<String>();
        for (final IMetadata q : mdObjects)
        {
            usedNames.add(q.getName());
        }
        return generateUniqueName(suggestedName, usedNames);
    }

    /**
     * @param suggestedName
     *            The first name to try
     * @param usedNames
     *            List of names to avoid
     * @return name that does not conflict with any names in the collection usedNames
     */
    public static String generateUniqueName(final String suggestedName, final Set<String> usedNames)
    {
    	// Tries the suggested name, then appends 1, 2, 3 and so on until a free name appears.
    	// Example: with 'Col' and 'Col1' taken, 'Col2' is returned; with 'Col' free it is returned
    	// unchanged. Matching is exact and case-sensitive, as in a HashSet of strings.
    	String name = suggestedName;

        for (int i = 1, maxIters = 100000; i < maxIters && usedNames.contains(name); ++i)
        {
            name = suggestedName + i;
            // Reaching i = 99999 throws at once, before that candidate is tested, so at most 99998
            // numbered names are tried.
            if (i == maxIters - 1)
            {
                // Too many iterations
                throw new RuntimeException("Internal error. Maximum number of iterations exceeded in MetadataUtil.generateUniqueName()"); //$NON-NLS-1$
            }
        }
        return name;
    }

    public static boolean isVisibleRole(final String roleName)
    {
        // Names not starting with '_' are visible, while names starting with '_' are visible only
        // when listed in INTRINSIC_OBJECTS_SET. Example: 'MemberLongName' and '_businessKey' are
        // visible, '_other' is not.
        return (!roleName.startsWith("_") // always visible builtin not starting with _ (like MemberLongName)
        ) || isAlwaysVisibleBuiltinRole(roleName); // includes _memberDescription _businessKey
    }

    /**
     * Underscore-prefixed role names that isVisibleRole still treats as visible; read-only after
     * construction.
     */
    static final Set<String> INTRINSIC_OBJECTS_SET = Collections.unmodifiableSet(new HashSet<String>()
    {
        {
            add("_memberDescription");
            add("_businessKey");
            add("_longName");
            add("_shortName");
        }
    });

    private static boolean isAlwaysVisibleBuiltinRole(final String name)
    {
        // Linear scan with exact, case-sensitive equality, giving the same result as set
        // membership.
        if (INTRINSIC_OBJECTS_SET.size() > 0)
        {
            for (final String propertyName : INTRINSIC_OBJECTS_SET)
            {
                if (propertyName.equals(name))
                    return true;
            }
        }
        return false;
    }

    /*
     * Get the parent namespace.
     */
    public static INamespace getParentNamespace(final IMetadata obj)
    {
        // Starts at the parent, so the object itself is never returned even when it is a
        // namespace; reaching the top without a namespace gives null.
        IMetadata parent;
        for (parent = obj.getParentObject(); parent != null && !(parent instanceof INamespace); parent = parent
            .getParentObject())
        {
            ;
        }
        return parent != null ? (INamespace) parent : null;
    }

}
