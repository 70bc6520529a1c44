/*
 * Records where a result-set column sits, as a column index plus a hierarchy level index, and
 * optionally the column descriptor and level object it stands for. Callers either give the indexes
 * directly or give the descriptor and level. getLevel(DimensionColumnInfo) turns the stored level
 * index into a level of that dimension's default hierarchy. The state is written out through
 * persist, which emits the indexes and level as attributes and the descriptor as a child element,
 * and is read back through restore, which handles attributes before children.
 */
package com.norbevia.xqe.resultsets.tabular;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.io.Serializable;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * This class is used for maintaining relationships between columns in a tabular
 * result set.
 */
public class Relation implements Serializable, IXQEPersist {
	private static final long serialVersionUID = 1L;
	protected final static String ELEMENT_RELATION = "Relation";
	protected final static String ATTRIBUTE_COLUMNNO = "columnNo";
	protected final static String ATTRIBUTE_LEVELNO = "levelNo";
	protected final static String ATTRIBUTE_LEVEL = "level";
	protected final static String ELEMENT_COLUMNINFO = "columnInfo";
	private int columnNo  = 0; // index in columnInfo array
	private int levelNo = 0 ; // index in hierarchy levels array
	private	ColumnInfo columnInfo;
	private ILevel level;
	
	public Relation() {
		columnNo = 0;
		this.columnInfo = null;
	}
	

	public Relation(int pColumnNo) {
		this.columnNo = pColumnNo;
		this.columnInfo = null;
	}
	
	public Relation(int pColumnNo, int pLevelNo) {
		this.columnNo = pColumnNo;
		this.levelNo = pLevelNo;
		this.columnInfo = null;
	}
	
	/**
	 * Leaves both indexes at 0, so getLevel(DimensionColumnInfo) returns the first level unless
	 * levelNo is later restored.
	 */
	public Relation(DimensionColumnInfo dimensionColumInfo, ILevel aLevel) {
		this.columnInfo = dimensionColumInfo;
		this.level = aLevel;
	}

	public Relation(ColumnInfo stringColumInfo) {
		this.columnInfo = stringColumInfo;
	}


	public int getColumnNo() {
		return columnNo;
	}
	
	public void setColumnNo(int aColumnNo) {
		this.columnNo = aColumnNo;
	}
	
	public ColumnInfo getColumnInfo() {
		return columnInfo;
	}
	
	/**
	 * Looks up levelNo in the default hierarchy of the given column's dimension instead of
	 * returning the stored level. For levelNo 2 it returns the third level, and List.get throws
	 * IndexOutOfBoundsException when levelNo is not below the level count.
	 */
	public ILevel getLevel(DimensionColumnInfo dci){
		List<ILevel> levels = dci.getDimension().getDefaultHierarchy().getLevels();
		return levels.get(levelNo);
	}
	
	public ILevel getLevel() {
		return this.level;
	}
	
	public void capture(PlanningEnvironment env, Element inputNode) {
		// Reads only the first attribute of the node, whatever its name, and parses it as an
		// integer; a non-numeric value throws NumberFormatException.
		columnNo = Integer.valueOf(inputNode.attribute(0).getValue());
	}

	public void dumpExtraInfo(XQETrace trace) {
		trace.beginElement(ELEMENT_RELATION);
		trace.attribute(ATTRIBUTE_COLUMNNO, getColumnNo());
		trace.endElement();
	}
	
	public String toString() {		
		StringBuilder buffer = new StringBuilder();
		buffer.append("Relation(");
		buffer.append(columnNo);
		buffer.append(", ");
		buffer.append(levelNo);
		buffer.append(")");
		return buffer.toString();
	}
	
	protected void persistAttributeProperties(XQEPersistContext ctx) {
		ctx.property(ATTRIBUTE_COLUMNNO, Integer.valueOf(columnNo));
		ctx.property(ATTRIBUTE_LEVELNO, Integer.valueOf(levelNo));
		ctx.property(ATTRIBUTE_LEVEL, level);
	}
	
	protected void persistElementProperties(XQEPersistContext ctx) {
		// A null descriptor writes no child element, so a later restore leaves columnInfo as it
		// was.
		if (columnInfo != null) {
			ctx.elementProperty(ELEMENT_COLUMNINFO, columnInfo);
		}
	}
	
	public void persist(XQEPersistContext ctx, String optionalName) {
		if (ctx.beginElement(this, optionalName, -1)) {
			persistAttributeProperties(ctx);
			persistElementProperties(ctx);
			ctx.endElement();
		}
	}
	
	public void restore(XQERestoreContext ctx, Element node) {
		restoreAttributes(ctx, node);
		restoreChildren(ctx, node);
	}
	
	public void restoreChildren(XQERestoreContext ctx, Element node) {
		List<Element> childList = node.elements();
		final int nChildren = childList.size();
		
		for (int i = 0; i < nChildren; i++) {
			Element child = childList.get(i);
			// Only namespaced children are treated as property elements; children with an empty
			// namespace URI are skipped.
			if( !child.getNamespace().getURI().isEmpty() ) {
				restoreElementProperty(ctx, child, node);
			}
		}
	}
	
	public void restoreAttributes(XQERestoreContext ctx, Element node) {
		final int size = node.attributeCount();
		for (int i = 0; i < size; i++) {
			Attribute att = node.attribute(i);
			restoreAttributeProperty(ctx, att, node);			
		}
	}	

	/**
	 * Attribute names other than the three known ones are ignored. The values from the restore
	 * context are cast, so a columnNo or levelNo that does not come back as an Integer throws
	 * ClassCastException.
	 */
	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node) {
		String attName = att.getName();
		if (attName.equals(ATTRIBUTE_COLUMNNO)) {
			Object val =  ctx.attributeValue(att);
			this.columnNo = (Integer)val;
		} else if (attName.equals(ATTRIBUTE_LEVELNO)) {
			Object val =  ctx.attributeValue(att);
			this.levelNo = (Integer)val;
		} else if (attName.equals(ATTRIBUTE_LEVEL)) {
			Object val =  ctx.attributeValue(att);
			this.level = (ILevel)val;
		} 
	}
	
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
		String pname = node.attributeValue("pname");
		
		// The pname attribute names which property the child holds; only columnInfo is recognised.
		if (pname.equals(ELEMENT_COLUMNINFO)) {
			Object val =  ctx.elementValue(node);
			this.columnInfo = (ColumnInfo)val;
		}
	}	
}
