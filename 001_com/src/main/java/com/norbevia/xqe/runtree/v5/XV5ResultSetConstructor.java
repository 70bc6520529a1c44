/*
 * Builds a multidimensional result set from an XML description during planning and serves it back
 * during execution. capture parses the Metadata element into dimension, hierarchy and level
 * objects, then each Edge into an array of row values, then CellData into cells. Metadata has to
 * be parsed first, because members on the edges find their level by searching mDimensions. Members
 * are cached by unique name and rowsets by id, so repeated references share one object.
 * executeImpl wraps an inner result set whose edge and cell iterators index straight into
 * mEdgeRows and mCells.
 */
package com.norbevia.xqe.runtree.v5;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.metadata.provider.Hierarchy;
import com.norbevia.xqe.metadata.provider.Level;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.resultsets.md.Cell;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.resultsets.v5.V5HybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.primitive.HashMapIntObject;
import com.norbevia.xqe.util.xml.XMLWriter;

import gnu.trove.map.hash.THashMap;

import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XV5ResultSetConstructor extends XNode
{

  private static final long serialVersionUID = 1L;

  /*
  <xqe:v5ResultSetConstructor>
      <Cell>
         <ContextValue rowsetId="1" dataItemIndex="1" summary="false" queryCalculation="true">
            <Value>
               100.00
            </Value>
         </ContextValue>
      </Cell>
   </xqe:v5ResultSetConstructor>
   */
  private static final String ELEMENT_NAME = "name";
  
  public static final String ELEMENT_CELL = "Cell";
  public static final String ELEMENT_CONTEXTMEMBER = "ContextMember";
  public static final String ELEMENT_CONTEXTVALUE = "ContextValue";
  public static final String ATTRIBUTE_ROWSETID = "rowsetId";
  public static final String ATTRIBUTE_DATAITEMINDEX = "dataItemIndex";
  public static final String ATTRIBUTE_SUMMARY = "summary";
  public static final String ATTRIBUTE_QUERYCALCULATION = "queryCalculation";
  public static final String ELEMENT_MEMBER = "Member";
  public static final String ELEMENT_UNAME= "UName";
  public static final String ELEMENT_CAPTION = "Caption";
  public static final String ELEMENT_LNAME = "LName";
  public static final String ELEMENT_LNUM = "LNum";
  public static final String ELEMENT_VALUE = "Value";  
  public static final String ATTRIBUTE_STATE = "state";  
  public static final String ATTRIBUTE_DATATYPE = "dataType";
  public static final String ATTRIBUTE_HIERARCHY = "Hierarchy";
  public static final String ATTRIBUTE_CELLORDINAL = "CellOrdinal";
  
  
  /**
   * Count of leading characters dropped from mEdgeName before the rest is parsed as an edge
   * ordinal in getRSAPIRowset, so the remainder must be a plain decimal integer.
   */
  private static final int EDGE_ORDINAL_OFFSET = 4;
  
  private RSAPIDataset mRSApiDataset;
  private Dimension [] mDimensions;
  
  /**
   * Cache keyed by member unique name. A later ContextMember with an already seen UName reuses the
   * first Member, so its own caption, level and hierarchy are never read.
   */
  private Map<String, Member> mMemberMap;  
  /**
   * Rowsets keyed by rowset id and created on first request by getRSAPIRowset, so every context
   * naming the same id shares one rowset object.
   */
  private HashMapIntObject<RSAPIRowset> mRowsetMap = new HashMapIntObject<RSAPIRowset>();
  
  /**
   * Reassigned at the start of each processEdge call, so rowset lookups made while an edge is
   * parsed see that edge's name. After capture it holds the last edge's name.
   */
  String mEdgeName;
  /**
   * One row array per Edge element, in document order. The first index is the edge's positional
   * ordinal, which the iterators use to look up rows.
   */
  RowValue [][] mEdgeRows;
  /**
   * Cells in document order. byOrdinal indexes this array directly, so the CellOrdinal attribute
   * does not decide a cell's position here.
   */
  ICell [] mCells;
  
  public XV5ResultSetConstructor()
  {
    mMemberMap = new THashMap();    
  }

  protected IValue executeImpl(XDataContext context)
  {
    // The inner result set reads the arrays filled by capture, and the hybrid wrapper tags it with
    // this node's id.
    IV5ResultSet v5Result = new XV5ResultSetConstructorResultSet(context, this);
    return new V5HybridResultSet(context, v5Result, getId());
  }

  public int getType()
  {
    return XNodeTypeEnum.XV5RESULTSETCONSTRUCTOR;
  }

  public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
  {
    super.dumpExtraInfo(trace, includeRuntimeSpecifics);
  }

  @Override
  public void capture(PlanningEnvironment env, Element inputNode)
  {
    // All parsing happens here, so the arrays and caches are filled before executeImpl can run.
    processV5ResultSet(inputNode);
  }

  private void processV5ResultSet(Element eV5ResultSet)
  {
    // Metadata, Edges and CellData are read with dom4j element(), which returns null when a child
    // is absent. The next call on that null result then throws a NullPointerException.
    Element eMetadata = eV5ResultSet.element("Metadata");
    processMetadata(eMetadata);
    Element eEdges = eV5ResultSet.element("Edges");
    List<Element> edges = eEdges.elements("Edge");
    // The edge count fixes the first dimension of mEdgeRows. Each slot is filled with that edge's
    // rows in the same order as the Edge elements.
    mEdgeRows = new RowValue[edges.size()][];
    for(int iEdge = 0; iEdge < edges.size(); iEdge++)
    {
      mEdgeRows[iEdge] = processEdge(edges.get(iEdge));
    }
    Element eCellData = eV5ResultSet.element("CellData");
    List<Element> cells = eCellData.elements(ELEMENT_CELL);
    mCells = new ICell[cells.size()];
    for (int iCell = 0; iCell < cells.size(); iCell++)
    {
      mCells[iCell] = processCell(cells.get(iCell));
    }
  }
  
  private void processMetadata(Element eMetadata)
  {
    List<Element> eDimensions = eMetadata.elements("Dimension");
    // Sized from the Dimension elements. findLevel later walks this array in the same order, so
    // the first matching hierarchy wins.
    mDimensions = new Dimension[eDimensions.size()];
    for(int iDim = 0; iDim < eDimensions.size(); iDim++)
    {
      Element eDimension = eDimensions.get(iDim);
    
      //<Dimension name="(All)" uniqueName="[olap model].[wh_item_li].[(All)]">
      String name = eDimension.attributeValue("name");
      Dimension dimension = new Dimension(name);
      mDimensions[iDim] = dimension;    
      
      name = eDimension.attributeValue("uniqueName");
      // uniqueName is optional on dimensions, hierarchies and levels, and a setter is called only
      // when the attribute is present.
      if (name != null)
      {
        dimension.setUniqueName(name);
      }
      
      List<Element> eHierarchies = eDimension.elements("Hierarchy");
      for(int iHier = 0; iHier < eHierarchies.size(); iHier++)
      {
        Element eHierarchy = eHierarchies.get(iHier);
      
        //<Hierarchy name="日付 (made like Product)" uniqueName="[XYZ商品]">
        name = eHierarchy.attributeValue("name");
        Hierarchy hierarchy = new Hierarchy(name);
        // Parent and child are linked both ways so each object can be reached from the other.
        dimension.addHierarchy(hierarchy);
        hierarchy.setDimension(dimension);
        name = eHierarchy.attributeValue("uniqueName");    
        if (name != null)
        {
          hierarchy.setUniqueName(name);
        }
        List<Element> eLevels = eHierarchy.elements("Level");
        for(int iLevel = 0; iLevel < eLevels.size(); iLevel++)
        {
          Element eLevel = eLevels.get(iLevel);
          
          //<Level name="Product Line-F" uniqueName="[olap model].[xyz_orders].[XYZ Products].[Product Line-F]" />
          name = eLevel.attributeValue("name");
          Level level = new Level(name);
          name = eLevel.attributeValue("uniqueName");
          if (name != null)
          {
            level.setUniqueName(name);
          }
          
          hierarchy.addLevel(level);
          level.setHierarchy(hierarchy);
          // Each object is marked initialised only after its children have been attached. Levels
          // are marked first, then their hierarchy, then the dimension.
          level.setInitialised();
        }
        hierarchy.setInitialised();
      }
      dimension.setInitialised();
    }    
  }
  
  /**
   * Linear search over every dimension and hierarchy. A hierarchy is matched by unique name, then
   * a level inside it by unique name. It returns null if nothing matches, and the member then
   * keeps a null level.
   */
  private ILevel findLevel(String sHierarchy, String sLevel)
  {
    for(int iDim=0; iDim < mDimensions.length; iDim++)
    {
      Dimension dimension = mDimensions[iDim];
      for(int iHier = 0; iHier < dimension.getHierarchyCount(); iHier++)
      {
        IHierarchy hierarchy = dimension.getHierarchy(iHier);
        if (hierarchy.getUniqueName().equals(sHierarchy))
        {          
          for(int iLevel = 0; iLevel < hierarchy.getLevelCount(); iLevel++)
          {
            ILevel level = hierarchy.getLevel(iLevel);
            if (level.getUniqueName().equals(sLevel))
            {
              return level;
            }
          }
        }
      }
    }
    return null;
  }
  
  private RowValue [] processEdge(Element eEdge)
  {
    mEdgeName = eEdge.attributeValue("name");
    Element eV5Rows = eEdge.element("V5Rows");
    List<Element> v5Rows = eV5Rows.elements("V5Row");
    RowValue [] rows = new RowValue[v5Rows.size()];
    for(int iRow = 0; iRow < v5Rows.size(); iRow++)
    {
      Element row = v5Rows.get(iRow);
      // Every child element of a V5Row becomes one row entry, whatever its name. A child that is
      // not ContextMember or ContextValue triggers an internal error in processContextBase.
      List<Element> contexts = row.elements();
      IValue [] rowContents = new IValue[contexts.size()];
      for(int iContext = 0; iContext < contexts.size(); iContext++)
      {
        Element context = contexts.get(iContext);
        ContextBase contextBase = processContextBase(context);
        // Each parsed context is used directly as a row entry through a cast to IValue.
        rowContents[iContext] = (IValue) contextBase;
      }
      RowValue row1 = DataValueFactory.createRowValue(rowContents);
      rows[iRow] = row1;
    }
    return rows;
  }
  

  
  /**
   * Builds a ContextMember or ContextValue according to the element name. A nested ContextMember
   * child is parsed first by recursion and attached as the context member of the result.
   */
  private ContextBase processContextBase(Element eContextBase)
  {
    String sRowsetId = eContextBase.attributeValue(ATTRIBUTE_ROWSETID);
    String sDataItemIndex = eContextBase.attributeValue(ATTRIBUTE_DATAITEMINDEX);
    String sSummary = eContextBase.attributeValue(ATTRIBUTE_SUMMARY);
    String sQueryCalculation = eContextBase.attributeValue(ATTRIBUTE_QUERYCALCULATION);
    
    Element eContextMember = eContextBase.element(ELEMENT_CONTEXTMEMBER);
    ContextMember nestedContextMember = null;
    if (eContextMember != null)
    {
      // Recursion follows one ContextMember child per level, so chains of nested members are built
      // from the innermost outward.
      nestedContextMember = (ContextMember) processContextBase(eContextMember);
    }
    
    ContextBase contextBase = null;
    if (ELEMENT_CONTEXTMEMBER.equals(eContextBase.getName()))
    {
      contextBase = new ContextMember();
      
      // Flags are set only for non-empty attributes. Boolean.valueOf yields true only for "true"
      // in any letter case, so "yes" gives false.
      if (sQueryCalculation != null && sQueryCalculation.length() > 0)
      {
        ((ContextMember) contextBase).setQueryCalculation(Boolean.valueOf(sQueryCalculation));
      }
      if (sSummary != null && sSummary.length() > 0)
      {
        ((ContextMember) contextBase).setSummary(Boolean.valueOf(sSummary));
      }
            
      Element eMember = eContextBase.element(ELEMENT_MEMBER);
      // A missing UName gives "" as the key, so every member without one shares the first such
      // Member created.
      String sUName = processProperty(eMember, ELEMENT_UNAME);
      
      Member member = mMemberMap.get(sUName);
      if (member == null)
      {
        member = new Member();
        String sHierarchy = eMember.attributeValue(ATTRIBUTE_HIERARCHY);
        String sCaption = processProperty(eMember, ELEMENT_CAPTION);
        String sLName = processProperty(eMember, ELEMENT_LNAME);
        
        // Both names must match exactly. For example, Hierarchy "[H]" with LName "[H].[L]" finds
        // level "[H].[L]" only if metadata declared it under hierarchy uniqueName "[H]".
        ILevel level = findLevel(sHierarchy, sLName);
        member.setLevel(level);
        // The caption is used as both the name and the caption.
        member.setName(sCaption);
        member.setUniqueName(sUName);
        member.setCaption(sCaption);
        
        mMemberMap.put(sUName, member);
      }      
      ((ContextMember) contextBase).setMember(member);
    }
    else if (ELEMENT_CONTEXTVALUE.equals(eContextBase.getName()))
    {
      Element eValue = eContextBase.element(ELEMENT_VALUE);
      // Value text is read before the state is checked, but it is only used when no state is
      // given.
      String sValue = processProperty(eValue);
      DoubleValue dv = DataValueFactory.createDoubleValue();      

      String sState = eValue.attributeValue(ATTRIBUTE_STATE); 
      // A non-empty state takes priority over the text. For example, state="na" gives
      // NOT_APPLICABLE and the number is not parsed.
      if((sState != null) && (!sState.equals("")))
      {
        dv.setState(parseState(sState));
      }
      else
      {
        dv.set(sValue);  
      }
      
      contextBase = new ContextValue(dv);
    }    
    else
    {
      throwInternalError("ContextBase is not a Member or Value");
    }
    // Both attributes are required. Integer.parseInt throws NumberFormatException on a null or
    // non-numeric string, so a context without rowsetId or dataItemIndex fails here.
    contextBase.setRowset(getRSAPIRowset(Integer.parseInt(sRowsetId)));
    contextBase.setDataItemIndex(Integer.parseInt(sDataItemIndex));
    contextBase.setContextMember(nestedContextMember);
    return contextBase;
  }
  
  /**
   * The value can sit inside a ContextValue child or directly under the Cell. The ContextValue
   * form is preferred when both are present.
   */
  private ICell processCell(Element eCell)
  {
    String sOrdinal = eCell.attributeValue(ATTRIBUTE_CELLORDINAL);
    Element eContextValue = eCell.element(ELEMENT_CONTEXTVALUE);
    Element eValue = null;
    if (eContextValue != null)
    {
      eValue = eContextValue.element(ELEMENT_VALUE);
    }
    else
    {
      eValue = eCell.element(ELEMENT_VALUE);
    }
    String sValue = processProperty(eValue);

    

    DoubleValue dv = DataValueFactory.createDoubleValue();      

    String sState = eValue.attributeValue(ATTRIBUTE_STATE);
    
    // Same rule as edge values: a state such as "error" gives ERROR and leaves the cell without a
    // numeric value.
    if ((sState != null) && (!sState.equals("")))
      dv.setState(parseState(sState));
    else
      dv.set(sValue);
    
    // The ordinal is parsed as an int and then widened to long, so values beyond the int range
    // throw NumberFormatException.
    long iOrdinal = Integer.parseInt(sOrdinal);
    
    Cell cell = new Cell(iOrdinal , dv);
    
    return cell;
  }
  
  /**
   * Returns "" when the named child is absent, so optional properties such as Caption or LName
   * become empty strings rather than null.
   */
  private String processProperty(Element eNode, String sPropertyName)
  {
    Element eChild = eNode.element(sPropertyName);
    if (eChild == null)
    {
      return "";
    }
    else
    {
      return processProperty(eChild);
    }
  }
  
  private String processProperty(Element eNode)
  {
    // dom4j getData on an element returns its text content. The cast assumes text content and
    // gives the raw, untrimmed string.
    String sData = (String) eNode.getData();
    return sData;
  }
  
  /**
   * Returns the rowset for an id. With no dataset present it takes the cache branch and creates an
   * RSAPIEdgeRowset per distinct id.
   */
  private RSAPIRowset getRSAPIRowset(int rowsetId)
  {
    RSAPIRowset rowset = null;
    
    if(mRSApiDataset != null) // mRSApiDataset is never assigned, so this branch is not taken
    {      
      if (mRSApiDataset.getCellRowset() == null)
      {
        RSAPIEdge edge = mRSApiDataset.getEdge(0);
        if (edge != null)
        {
          return edge.getRowset(rowsetId);          
        } 
        else
        {
          return null;
        }
      }
      else if(mEdgeName != null)
      {
        int edgeOrdinal = Integer.parseInt(mEdgeName.substring(EDGE_ORDINAL_OFFSET));
        RSAPIEdge edge = mRSApiDataset.getEdge(edgeOrdinal);
        return edge.getRowset(rowsetId);               
      }
      else
      {
        return mRSApiDataset.getCellRowset();
      }
    }
    else  // currently - the only path it takes
    {
      // The pooled Integer is the map key. For example, two contexts with rowsetId="1" get the
      // same rowset object, and a third with "2" gets a new one.
      Integer intObj = XQEIntegerPool.getInteger(rowsetId) ;
      rowset = mRowsetMap.get(intObj);
      
      if(rowset == null)
      {
        rowset = new RSAPIEdgeRowset();
        rowset.setRowsetId(rowsetId);
                
        mRowsetMap.put(intObj, rowset);         
      }      
    }
    
    return rowset;
  }

  
  /**
   * Case-insensitive match of the state keyword. For example, "DivByZero" gives DIV_BY_ZERO, and
   * any unlisted word gives UNKNOWN.
   */
  private ValueState parseState(String state)
  {
    // This initial value is always overwritten, because every branch below assigns a state.
    ValueState dvState = ValueState.NULL;
    if(state.equalsIgnoreCase("null"))
    {
      dvState = ValueState.NULL;
    }
    else if(state.equalsIgnoreCase("error"))
    {
      dvState = ValueState.ERROR;
    }
    else if(state.equalsIgnoreCase("na"))
    {
      dvState = ValueState.NOT_APPLICABLE;
    }
    else if(state.equalsIgnoreCase("divbyzero"))
    {
      dvState = ValueState.DIV_BY_ZERO;
    }
    else if(state.equalsIgnoreCase("overflow"))
    {
      dvState = ValueState.OVERFLOW;
    }
    else if(state.equalsIgnoreCase("security"))
    {
      dvState = ValueState.SECURITY_VIOLATION;
    }
    else    
    {
      dvState = ValueState.UNKNOWN;
    }
    return dvState;
  }

  /**
   * Inner result set that answers edge sizes and iterators from the captured arrays, using the
   * enclosing node's fields.
   */
  private final class XV5ResultSetConstructorResultSet extends V5ResultSet
  {      
    XV5ResultSetConstructorResultSet(XDataContext context, XNode node)
    {
      super(context, node, null);
    }

    public long getV5EdgeSize(RSAPIEdge edge)
    {
      // The positional ordinal indexes mEdgeRows, so it must be less than the number of Edge
      // elements captured.
      int edgeNum = edge.getPositionalOrdinal();
      return mEdgeRows[edgeNum].length;
    }

    public XIterator getV5EdgeIterator(RSAPIEdge edge)
    {
      // The object returned by getScrollableV5EdgeIterator is cast to XScrollableIterator before
      // being returned as an XIterator.
      return (XScrollableIterator) getScrollableV5EdgeIterator(edge);
    }

    public IScrollableIterator getScrollableV5EdgeIterator(RSAPIEdge edge)
    {
      return new XV5ResultSetConstructorScrollableEdgeIterator(getDataContext(), edge);
    }

    public XCellIterator getV5CellIterator()
    {
      return getScrollableV5CellIterator();
    }

    public XScrollableCellIterator getScrollableV5CellIterator()
    {
      return new XV5ResultSetConstructorScrollableCellIterator(getDataContext());
    }

    public void toXML(XMLWriter xmlWriter)
    {
      super.toXML(xmlWriter);
    }

    private final class XV5ResultSetConstructorScrollableEdgeIterator extends V5ScrollableMappedEdgeIterator
    {
      XV5ResultSetConstructorScrollableEdgeIterator(XDataContext xDataContext, RSAPIEdge edge)
      {
        super(xDataContext, XV5ResultSetConstructorResultSet.this.mThisV5ResultSet, edge, null,
            XV5ResultSetConstructor.this.getId());
      }

      public Object current()
      {
        int edgeNum = mEdge.getPositionalOrdinal();
        // Before the first move (-1) or past the last row, current returns null instead of
        // indexing out of range.
        if ((currentIndex > -1) && (currentIndex < mEdgeRows[edgeNum].length))
        {          
          // Rows are returned by position within the edge, in the order of their V5Row elements.
          return mEdgeRows[edgeNum][(int) currentIndex];
        }
        else
        {
          return null;
        }
      }
    }



    private final class XV5ResultSetConstructorScrollableCellIterator extends V5ScrollableMappedCellIterator
    {
      XV5ResultSetConstructorScrollableCellIterator(XDataContext xDataContext)
      {
        super(xDataContext, XV5ResultSetConstructorResultSet.this.mThisV5ResultSet, null,
            XV5ResultSetConstructor.this.getId());
      }    
               
      public ICell byOrdinal(long ordinal)
      {        
        // The ordinal is cast to int and used as an array index. It must lie between 0 and
        // mCells.length - 1, or an ArrayIndexOutOfBoundsException is thrown.
        ICell cell = mCells[(int)ordinal];
        return cell;
      }
    }

  } 
  
  /**
   * Persistence and restore only delegate to the superclass and add nothing of their own.
   */
  protected void persistAttributeProperties(XQEPersistContext ctx)
  {
    super.persistAttributeProperties(ctx);
  }

  protected void persistElementProperties(XQEPersistContext ctx)
  {
    super.persistElementProperties(ctx);
  }

  protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode)
  {
    super.restoreAttributeProperty(ctx, att, inputNode);
  }

  protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
  {
    super.restoreElementProperty(ctx, node, inputNode);
  }
}
