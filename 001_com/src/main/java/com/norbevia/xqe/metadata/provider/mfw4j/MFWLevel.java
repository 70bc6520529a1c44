/*
 * Represents one level of a hierarchy in the model, backed by the request handles given to the
 * parent metadata class. Most getters read a value from the model on first use, through
 * queryValue, queryHandles or a parent lookup, and keep it in a field, so later calls return the
 * stored value without querying again. The level's position comes from its hierarchy's level list,
 * and the next, previous, root and leaf answers all derive from that index. Member properties are
 * gathered by a depth-first walk over the query item folders under the level. Unique names use the
 * model's external name and fall back to a dotted dimension.hierarchy.level form.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.LevelType;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class MFWLevel extends MFWMetadata implements ILevel
{
    private static final String CLOSE_BRACKET = "']";
    private static final String EQUAL = "='";
    private static final String OPEN_BRACKET = "[";
    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT =
                                    new BeanPropertySupport(MFWLevel.class);
    /**
     * Relative query paths evaluated against this level: the first is read as the unique ID, the
     * second as the cardinality.
     */
    private static final String QUERY_PPDSCODE = "/property[name='PPDS_CODE']";
    private static final String QUERY_CARDINALITY = "/property[name='levelCardinality']/__Value";
    /**
     * Separator placed between the hierarchy name and the level number by createLevelUniqueName,
     * so hierarchy "Time" and level 2 give "Time Level 2" before uniquing.
     */
    private static final String LEVEL = " Level ";
    
    public static final String BASE_ATTRIBUTE_HIERARCHY_REF = "baseAttributeHierarchyRef";
    
    static final long serialVersionUID = 7647274105530911872L;
    /**
     * Lazily filled caches where null means not yet read, so each getter queries the model once
     * per instance unless the query itself returns null.
     */
    protected String name = null;
    private String id = null;
    protected String uniqueID = null;
    protected String uniqueName = null;
    protected IHierarchy hierarchy = null;
    protected List<IMember> members = null;
    protected List<IProperty> memberProperties = null;
    protected Integer levelIndex = null;
    protected Integer cardinality = null;
    protected Boolean isUnique = null;
    private List<MFWSortItem> sortItems = null;
    
    protected MFWLevel(final MFWMetadataConnection mfwConnection, final
                       MFWMultiRequestHandle[] mfwHandle)
    {
        super(mfwConnection, mfwHandle);
    }

    /**
     * The list is created empty on the first call and the same instance is returned afterwards, so
     * changes made through it stay on this level.
     */
    public List<IMember> getMembers()
    {
        if (members == null)
        {
            members = new ArrayList<IMember>();
        }
        return members;
    }
    
    public IHierarchy getHierarchy()
    {
        if (hierarchy == null)
        {
            // Resolves the enclosing hierarchy by looking up the parent object of type hierarchy;
            // the cast assumes that parent is an IHierarchy.
            hierarchy = (IHierarchy)buildParentMetadataObject("hierarchy");
        }
        return hierarchy;
    }
    
    public int getCardinality()
    {
        if (cardinality == null)
        {
            // A missing value becomes 0 rather than an error; other text is parsed with
            // Integer.valueOf, so a model value of "12" gives 12.
            String modelCardinality = queryValue(QUERY_CARDINALITY);
            if (modelCardinality == null)
            {
                modelCardinality = "0";
            }
            cardinality = Integer.valueOf(modelCardinality);
        }
        return cardinality.intValue();
    }
    
    public List<IMember> getMembers(final int startIndex, final int count)
    {
        List<IMember> items = getMembers();
        // Returns a view of the member list covering startIndex up to but not including startIndex
        // + count; subList throws IndexOutOfBoundsException when that range runs past the list,
        // e.g. start 3 and count 5 on a list of 6.
        return items.subList(startIndex, startIndex + count);
    }

    public ILevel getNextLevel()
    {
        ILevel nextLevel = null;
        // For a level at index 1 in a hierarchy of 3 levels this looks up index 2; on the last
        // level the index equals the size and null is returned.
        int index = getIndex() + 1;
        if (index < getHierarchy().getLevels().size())
        {
            nextLevel = (ILevel)getHierarchy().getLevels().get(index);
        }
        return nextLevel;
    }
    
    public ILevel getPreviousLevel()
    {
        ILevel previousLevel = null;
        // The root level at index 0 gives -1 here and so has no previous level.
        int index = getIndex() - 1;
        if (index >= 0)
        {
            previousLevel = (ILevel)getHierarchy().getLevels().get(index);
        }
        return previousLevel;
    }

    public boolean isLeafLevel()
    {
        final int index = getIndex();
        final int levelCount = getHierarchy().getLevelCount();
        // With 4 levels only index 3 is the leaf.
        return (index == (levelCount - 1));
    }

    public boolean isRootLevel()
    {
        final int index = getIndex();
        return (index == 0);
    }

    /**
     * Gets member properties defined at this level
     * @return A list of metadata objects that are properties for members defined at this level.
     */
    public List<IProperty> getMemberProperties()
    {
        if (memberProperties == null)
        {
            List<IProperty> propertyList = new ArrayList<IProperty>();
            
            short ridQueryItemFolder = MFWModelRes.getInstance().RID_queryItemFolder;
            short ridQueryItem = MFWModelRes.getInstance().RID_queryItem;
            
            // The handle path given to the connection is this shortcut list plus the query item's
            // handle; the item is removed right after so every item gets the same prefix.
            final List<MFWMultiRequestHandle> handleList = buildShortcutHandleList();
            Stack<MFWMultiRequestHandle> stack = new Stack<MFWMultiRequestHandle>();
            
            stack.push(getHandle());
            
            while (stack.size() > 0)
            {
                MFWMultiRequestHandle handle = stack.pop();
                if (handle != null)
                {
                    // A query item ends its branch of the walk: it is converted to a property and
                    // not searched for children.
                    if (handle.getInfo().getRID() == ridQueryItem)
                    {
                        handleList.add(handle);
                        MFWQueryItemOfLevel queryItem = (MFWQueryItemOfLevel)getConnection().mfwObjectToMetadataObject(handleList.toArray
                                (new MFWMultiRequestHandle[handleList.size()]));
                        propertyList.add(queryItem);
                        handleList.remove(handle);
                        continue;
                    }
                    
                    // find all query items under this handle
                    MFWMultiRequestHandle[] hQueryItems = queryHandles(handle, ridQueryItem);
                    // Children are pushed in reverse so they pop in model order. Query items go on
                    // the stack before folders, so folders pop first: a handle with items A and B
                    // and a folder F holding item C yields C, A, B.
                    for (int i = hQueryItems.length - 1; i >= 0; i--)
                    {
                        stack.push(hQueryItems[i]);
                    }
                    
                    // find all query item folders under this handle
                    MFWMultiRequestHandle[] hQueryItemFolders = queryHandles(handle, ridQueryItemFolder);
                    for (int i = hQueryItemFolders.length - 1; i >= 0; i--)
                    {
                        stack.push(hQueryItemFolders[i]);
                    }
                    
                }
            }
            
            // Cached as an unmodifiable list so callers can't change the shared copy; a walk that
            // finds nothing gives an empty list, not null.
            memberProperties = Collections.unmodifiableList(propertyList);
        }
        return memberProperties;
    }
    
    /**
     * Gets the sort items defined on this level.
     * @return The sort items of this level
     */
    public ISortItem[] getSortItems()
    {
        if (sortItems == null)
        {
            ArrayList<MFWSortItem> localSortItems = new ArrayList<MFWSortItem>();
            // Each sort item handle under this level becomes one MFWSortItem, in the order
            // returned; the list is filled locally and assigned only when complete.
            MFWMultiRequestHandle[] sortItemHandles = queryHandles(MFWModelRes.getInstance()
                    .RID_sortItem);
            for(MFWMultiRequestHandle sortItemHandle : sortItemHandles)
            {
                MFWSortItem sortItem = new MFWSortItem(this.getConnection(), new MFWMultiRequestHandle[] {
                        sortItemHandle });
                localSortItems.add(sortItem);
            }
            this.sortItems = localSortItems;
        }
        // A new array is returned on each call, so changing it leaves the cached list untouched.
        return this.sortItems.toArray(new MFWSortItem[sortItems.size()]);
    }
    
    public IProperty getMemberProperty(String propertyName)
    {
        List<IProperty> allProperties = getMemberProperties();
        for (IProperty prop : allProperties)
        {
            // Exact, case-sensitive match on unique name; the first match wins, and null is
            // returned when no property has that name.
            if (prop.getUniqueName().equals(propertyName))
            {
                return prop;
            }
        }
        return null;
    }
    
    @Override
    public IDataType getDataType()
    {
        return LevelType.LEVELTYPE;
    }

    public boolean isUnique()
    {
        if (isUnique == null)
        {
            String booleanString = queryValue(MFWModelRes.getInstance().RID_isUnique);
            // Only the exact text "true" gives true; any other value, such as "TRUE", gives false.
            isUnique = Boolean.valueOf(booleanString.equals("true"));
        }
        return isUnique.booleanValue();
    }

    public int getIndex()
    {
        if (levelIndex == null)
        {
            // Asked of the hierarchy once and cached, so the stored index does not follow later
            // changes to the hierarchy's level list.
            levelIndex = getHierarchy().getLevelIndex(this);
       }
       return levelIndex.intValue();
    }
    
    public IDimension getDimension()
    {
        return getHierarchy().getDimension();
    }

    @Override
    public MetadataType getObjectType()
    {
        return MetadataType.LEVEL;
    }

    @Override
    public String getV5UniqueName()
    {
        // A level's V5 unique name is its ID.
        return getID();
    }
   
    @Override
    public String getV5UniqueNameInExpressionLocale()
    {
        // The prefix depends on what the level sits under: no parent falls back to the hierarchy's
        // name, a shortcut adds the names that the shortcut leaves out, and any other parent is
        // used as is.
        IMetadata parentObj = queryParentObject();
        if (parentObj == null)
        {
            return UniqueNameGenerator.appendUniqueName(((MFWHierarchy)
                    this.getHierarchy()).getV5UniqueNameInExpressionLocale(), getName()); 
        } else
        {
            String parentName = ((MFWMetadata) parentObj).getV5UniqueNameInExpressionLocale();
            if (parentObj instanceof MFWShortcut)
            {
                if (((MFWShortcut) parentObj).getTarget() instanceof INamespace)
                {
                    // The shortcut is shortcutting a namespace.
                    // Therefore, the child is a dimension, so
                    // we need to include the shortcut's target dimension
                    // in the unique name.
                    return UniqueNameGenerator.appendUniqueName(parentName, getDimension().getName(),
                                                        getHierarchy().getName(), getName());
                } else
                {
                    // The shortcut is shortcutting a dimension.
                    // Therefore, the child is a hierarchy.
                    return UniqueNameGenerator.appendUniqueName(parentName, 
                                                        getHierarchy().getName(), getName());            
                }
            }
            else
            {
                // A direct parent already supplies the whole prefix, so only the level name is
                // appended.
                return UniqueNameGenerator.appendUniqueName(parentName,
                                          getName());
            }
        }
        
    }
    
    protected static String createLevelUniqueName(final IHierarchy aHierarchy,
                                                  final int levelNumber)
    {
        if (aHierarchy.isShell() == false)
        {
            MetadataConnection connection = aHierarchy.getConnection();
            if (connection == null)
            {
                connection = aHierarchy.getDimension().getConnection();
            }
        }
        // Builds "<hierarchy> Level <n>", e.g. "Sales Level 3", and passes it with the hierarchy
        // name to the unique name generator.
        StringBuffer strBuf = new StringBuffer(aHierarchy.getName());
        strBuf.append(LEVEL).append(levelNumber);
        return UniqueNameGenerator.createUniqueName(aHierarchy.getName(), 
                                                    strBuf.toString());
    }
    
    public boolean isAutoGenerated()
    {
        return false;
    }
   
    @Override
    public BeanPropertySupport getBeanPropertySupport()
    {
        return MFWLevel.BEAN_PROPERTY_SUPPORT;
    }

    @Override
    public String getUniqueID() 
    {
        if (uniqueID == null)
        {
            // The unique ID is the model's PPDS_CODE property; when it is absent it stays null and
            // is queried again on the next call.
            uniqueID = queryValue(QUERY_PPDSCODE);
        }
        return uniqueID;
    }

    
    @Override
    public String getUniqueName() 
    {
        if (uniqueName == null)
        {
            // The model's external name takes precedence; the dotted default is built only when it
            // is absent.
            String tempUniqueName = queryValue(MFWModelRes.getInstance().RID_externalName);        
            if (tempUniqueName == null)
            {
                tempUniqueName = buildDefaultUniqueName();
            }
            uniqueName = tempUniqueName;
        }               
        return uniqueName;
    }
    
    public IMember getMember(String memberUniqueName)
    {
       
        return null;
    }
    
    @Override
    protected String buildDefaultUniqueName()
    {
        // For dimension "Time", hierarchy "Calendar" and level "Month" this joins the
        // createUniqueName result of each with dots, in dimension, hierarchy, level order.
        StringBuffer sb = new StringBuffer();
        sb.append(UniqueNameGenerator.createUniqueName(
                    getHierarchy().getDimension().getName()));
        sb.append(".");
        sb.append(UniqueNameGenerator.createUniqueName(getHierarchy().getName()));
        sb.append(".");
        sb.append(UniqueNameGenerator.createUniqueName(getName()));
        return sb.toString();
    }

    
    @Override
    public String getName() 
    {
        if (name == null)
        {
            name = queryName();
        }
        return name;
    }

    @Override
    public String getID()
    {
        if (id == null)
        {
            // Built once by buildID and cached; getV5UniqueName returns this same value.
            id = buildID();
        }
        return id;
    }
    
    @Override
    public boolean isDMR()
    {
        // A level reports the DMR flag of its dimension.
        return getDimension().isDMR();
    }

}
