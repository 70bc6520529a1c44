/*
 * Describes one sort key: a column position, an optional level number within a dimension's default
 * hierarchy, a direction and a null ordering. The position-based constructors set levelNo to -1
 * for "no level", and getLevel turns levelNo into a level only when it is in range. All four
 * values are persisted as attributes and read back by name. No child elements are used in either
 * direction.
 */
package com.norbevia.xqe.resultsets.tabular;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.metadata.ILevel;

import java.io.Serializable;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class OrderBy implements Serializable, IXQEPersist {
	
	private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_POSITION = "position";
    private static final String ATTRIBUTE_LEVELNO = "levelNo";
    private static final String ATTRIBUTE_ASCENDING = "ascending";
    private static final String ATTRIBUTE_NULL_ORDERING = "nullOrdering";
    
    private int position;
    private int levelNo;
    private boolean ascending;
    /**
     * Starts as UNSPECIFIED; setNullOrdering keeps it non-null, but the constructor that takes an
     * ordering stores its argument as given.
     */
    private SQLSortKey.NullOrdering nullOrdering = SQLSortKey.NullOrdering.UNSPECIFIED;
    
    /**
     * This constructor leaves levelNo at 0 rather than -1, so a restored instance needs the
     * persisted levelNo attribute to mark that there is no level.
     */
    public OrderBy() {
    	// default constructor
    }
    
    /**
     * Unlike setNullOrdering, this constructor does not replace a null ordering with UNSPECIFIED.
     */
    public OrderBy(int pPosition, boolean isAscending, SQLSortKey.NullOrdering nullOrdering) {
        position = pPosition;
        levelNo = -1;
        ascending = isAscending;
        this.nullOrdering = nullOrdering;
    }

    public OrderBy(int pPosition, boolean isAscending) {
        position = pPosition;
        levelNo = -1;
        ascending = isAscending;
    }
    
    /**
     * Delegates first so that levelNo is set to -1, then overwrites it with the given level
     * number.
     */
    public OrderBy(int pPosition, int pLevelNo, boolean isAscending) {
        this(pPosition, isAscending);
        levelNo = pLevelNo;
    }
    
    public int getPosition() {
        return position;
    }
    
    public void setPosition(int pPosition) {
        position = pPosition;
    }
    
    /**
     * Reads the levels of the dimension's default hierarchy, so dci must have a dimension with a
     * default hierarchy. For example, with three levels, levelNo 2 returns the third level, while
     * -1 or 3 returns null.
     */
    public ILevel getLevel(DimensionColumnInfo dci) {
        List<ILevel> levels = dci.getDimension().getDefaultHierarchy().getLevels(); 
        return ((levelNo < 0) || (levelNo >= levels.size())) ? null : levels.get(levelNo); 
    }

    public int getLevelNo() {
        return levelNo;
    }
    
    public void setLevelNo(int pLevelNo) {
        levelNo = pLevelNo;
    }
    
    public boolean isAscending() {
        return ascending;
    }
    
    public SQLSortKey.NullOrdering getNullOrdering() {
    	return nullOrdering;
    }
    
    /**
     * A null argument maps to UNSPECIFIED, so this setter never stores null.
     */
    public void setNullOrdering(SQLSortKey.NullOrdering ordering) {
    	if (ordering == null) {
    		nullOrdering = SQLSortKey.NullOrdering.UNSPECIFIED;
    	}
    	else {
    		nullOrdering = ordering;
    	}
    }
    
    protected void persistAttributeProperties(XQEPersistContext ctx) {
    	ctx.property(ATTRIBUTE_POSITION, Integer.valueOf(position));
    	ctx.property(ATTRIBUTE_LEVELNO, Integer.valueOf(levelNo));
    	ctx.property(ATTRIBUTE_ASCENDING, Boolean.valueOf(ascending));
    	ctx.property(ATTRIBUTE_NULL_ORDERING, nullOrdering);
    }

	/**
	 * Only attributes are written between begin and end, which is why restore reads attributes
	 * alone.
	 */
	@Override
	public void persist(XQEPersistContext ctx, String optionalName) {
    	if (ctx.beginElement(this, optionalName, -1)) {
    		persistAttributeProperties(ctx);
    		ctx.endElement();
    	}
	}

    @Override
	public void restore(XQERestoreContext ctx, Element node) {
    	restoreAttributes(ctx, node);
    }
    
    public void restoreAttributes(XQERestoreContext ctx, Element node) {
        int size = node.attributeCount();
        for (int i = 0; i < size; ++i) {
        	Attribute att = node.attribute(i);
        	restoreAttributeProperty(ctx, att, node);
        }
    }

    /**
     * Unknown attribute names are ignored, so any field whose attribute is absent keeps its
     * current value; on a fresh instance that is the default-constructor value.
     */
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node) {
    	String attName = att.getName();
    	if (attName.equals(ATTRIBUTE_POSITION)) {
    		Object val = ctx.attributeValue(att);
    		position = (Integer)val;
    	}
    	else if (attName.equals(ATTRIBUTE_LEVELNO)) {
    		Object val = ctx.attributeValue(att);
    		levelNo = (Integer)val;
    	}
    	else if (attName.equals(ATTRIBUTE_ASCENDING)) {
    		Object val = ctx.attributeValue(att);
    		ascending = (Boolean)val;
    	}
    	else if (attName.equals(ATTRIBUTE_NULL_ORDERING)) {
    		Object val = ctx.attributeValue(att);
    		nullOrdering = (SQLSortKey.NullOrdering)val;
    	}
    }
}
