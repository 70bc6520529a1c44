/*
 * Builds the axes of an XMLA dataset from an Axes element. For each Axis named in the dataset's
 * axis metadata, it turns the nested Tuples, Members, CrossProduct and Union elements into a tree
 * of tuple sets and adds the result to the dataset under that name. Members are parsed against the
 * hierarchy metadata of their axis. Members with the same MEMBER_UNIQUE_NAME share one object
 * through a cache kept until reset or release. An Exception child at any level ends parsing of its
 * parent element and keeps what was read so far. The dataset must be set before consume, since
 * consumeAxis reads its axis metadata. Reset and release drop it together with the cache and
 * scratch list. The member count and per-axis tuple figures go to the log context returned by
 * XMLALogContext.get().
 */
package com.norbevia.xqe.data.providers.olap.xmla.parser.xmla;

import com.norbevia.xqe.data.providers.olap.xmla.StringPool;
import com.norbevia.xqe.data.providers.olap.xmla.XMLAException;
import com.norbevia.xqe.data.providers.olap.xmla.XMLALogContext;
import com.norbevia.xqe.data.providers.olap.xmla.XMLAMessageKeys;
import com.norbevia.xqe.data.providers.olap.xmla.XMLSchemaConstants;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.CrossProductTupleSet;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.ITupleSet;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.ListTupleSet;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.UnionTupleSet;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.ValueTypeEnum;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLADataset.AxisInfo;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLADataset.HierarchyInfo;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAMember;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAPropertyInfo;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLATuple;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAValue;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class AxesHandler extends DatasetAwareComponentHandler
{
    private static final String[] EXPECTED_AXIS_CHILDREN = new String[] { "Tuples","CrossProduct" };
    private static final String[] EXPECTED_UNION_CHILDREN = new String[] { "Tuples", "Members", "CrossProduct", "Union" };
    private static final String[] EXPECTED_CROSS_PRODUCT_CHILDREN = new String[] { "Tuples", "Members", "CrossProduct", "Union" };       
    
    private boolean consumedAxes;
    /**
     * Scratch buffer reused for the members of the tuple being read; consumeTuple clears it before
     * each tuple and then passes it to the XMLATuple constructor.
     */
    private final ArrayList<XMLAMember> memberList;
    /**
     * Maps a MEMBER_UNIQUE_NAME value to the first member parsed with it, across every axis read
     * since the last reset. Members without that property, or with it nil, are never cached.
     */
    private final Map<String, XMLAMember> memberCache;
    
    
    public AxesHandler()
    {
        consumedAxes = false;
        memberList = new ArrayList<XMLAMember>();
        memberCache = new HashMap<String,XMLAMember>();
    }
    
    public boolean hasConsumedAxes()
    {
        return consumedAxes;
    }
    
    @Override
    protected void releaseImpl()
    {
        setDataset(null); 
        memberList.clear();
        memberCache.clear();
    }

    @Override
    protected void resetImpl()
    {
        // Reset also drops the dataset, so it must be set again before the next consume.
        setDataset(null);
        memberList.clear();
        memberCache.clear();
        consumedAxes = false;
    }

    /** {@inheritDoc} */
    @Override
    public void consume(XMLStreamReader reader) throws XMLStreamException
    {
        assertAtStartElement(reader, "Axes");

        ChildElementIterator childIter = new ChildElementIterator(reader);
        while(childIter.next())
        {
            // An Exception ends the Axes: it is skipped, any later Axis siblings are discarded,
            // and the axes still count as consumed.
            if( StaxUtil.testOnStartElement(reader, "Exception") )
            {
                StaxUtil.skipElement(reader);
                childIter.skipToEnd();
                break;
            }
            else if( StaxUtil.testOnStartElement(reader, "Axis") )
            {            
                consumeAxis( reader );
            }
            else
            {
                throwUnexpectedElementException("Axis", reader.getLocalName());                
            }
        }
        
        // The count is of distinct cached unique names, not member occurrences; for example, two
        // axes that repeat the same five members a hundred times report 5.
        XMLALogContext.get().setMemberCount( memberCache.size() );
        consumedAxes = true;
    }

    private void consumeAxis( XMLStreamReader reader ) throws XMLStreamException
    {
        assertAtStartElement(reader, "Axis");
        // The axis name is read as an unqualified attribute, and its absence throws.
        String axisName = reader.getAttributeValue(null, "name");
        if( null == axisName )
        {
            throwMissingAttributeException("Axis", "name");
        }
        
        // An axis missing from the dataset's metadata is skipped whole instead of rejected, and
        // adds nothing to the log context.
        AxisInfo axisInfo = dataset.getAxesInfo().getAxisInfo(axisName);
        if( null == axisInfo )
        {
            // TODO Log a warning
            StaxUtil.skipElement(reader);
            return;
        }        

        // Each top-level child of the Axis contributes one tuple set, in document order.
        List<ITupleSet> tupleSets = new LinkedList<ITupleSet>();
        ChildElementIterator childIter = new ChildElementIterator( reader );
        boolean exceptionFound = false;
        while(childIter.next())
        {
            if( StaxUtil.testOnStartElement(reader, "Exception") )
            {
                StaxUtil.skipElement(reader);
                childIter.skipToEnd();
                exceptionFound = true;
                break;
            }
            if( StaxUtil.testOnStartElement(reader,"CrossProduct"))
            {
                tupleSets.add( consumeCrossProduct(reader,axisInfo));
            }
            else if( StaxUtil.testOnStartElement(reader,"Union"))
            {
                tupleSets.add( consumeUnion(reader,axisInfo));                
            }            
            else if( StaxUtil.testOnStartElement(reader,"Tuples"))
            {
                tupleSets.add( consumeTuples(reader,axisInfo));
            }            
            else if( StaxUtil.testOnStartElement(reader,"Members"))
            {
                tupleSets.add( consumeMembers(reader,axisInfo));
            }
            else
            {
                throwUnexpectedElementException(EXPECTED_AXIS_CHILDREN, reader.getLocalName());
            }
        }
        
        ITupleSet allTupleSet = null;
        // A single child is used as is. Zero or several children are wrapped in a UnionTupleSet,
        // so an Axis with no children gets a union over an empty list.
        if( tupleSets.size() == 1 )
        {
            allTupleSet = tupleSets.get(0);
        }
        else
        {
            allTupleSet = new UnionTupleSet(tupleSets);
        }
        
        XMLALogContext logCtx = XMLALogContext.get();
        // Each added axis appends one size and one cardinality to the log context, after its whole
        // tuple set is built.
        logCtx.getTupleCounts().add( allTupleSet.size() );
        logCtx.getTupleCardinalities().add( allTupleSet.cardinality() );
        
        // The axis's temporary hierarchy data is cleared once all its tuples are parsed and before
        // the axis is added to the dataset.
        axisInfo.clearTempHierarchyData();
        dataset.addAxis(axisName, allTupleSet);
    }

    private ITupleSet consumeTuples( XMLStreamReader reader, AxisInfo axisInfo ) throws XMLStreamException
    {
        assertAtStartElement(reader, "Tuples");
        
        // Each Tuple element becomes one XMLATuple, and the result is a flat list in document
        // order.
        List<XMLATuple> tuples = new LinkedList<XMLATuple>();
        ChildElementIterator childIter = new ChildElementIterator(reader);
        while(childIter.next())
        {
            if( StaxUtil.testOnStartElement(reader, "Exception") )
            {
                StaxUtil.skipElement(reader);
                childIter.skipToEnd();
                break;
            }
            
            if( StaxUtil.testOnStartElement(reader, "Tuple") )
            {
                tuples.add( consumeTuple(reader, axisInfo) );
            }          
            else
            {
                throwUnexpectedElementException("Tuple", reader.getLocalName()); 
            }
        }
        
        return new ListTupleSet(tuples);
    }

    private XMLATuple consumeTuple( XMLStreamReader reader, AxisInfo axisInfo ) throws XMLStreamException
    {
        assertAtStartElement(reader, "Tuple");

        // Clears the previous tuple's members from the shared buffer and sizes it to the axis's
        // hierarchy count.
        memberList.clear();
        memberList.ensureCapacity( axisInfo.numHierarchies() );
        
        ChildElementIterator childIter = new ChildElementIterator( reader );
        while(childIter.next())
        {
            if( StaxUtil.testOnStartElement(reader, "Exception") )
            {
                StaxUtil.skipElement(reader);
                childIter.skipToEnd();
                break;
            }
            
            // Each Member names its own hierarchy, so one tuple can mix hierarchies of the axis,
            // in the order the document lists them.
            if( StaxUtil.testOnStartElement(reader, "Member") )
            {
                // TODO Are member tuples guaranteed to return members in the order requested by the query?
                // TODO Can members from different hierarchies appear in the same tuple?
                memberList.add(consumeMember(reader,axisInfo));                
            }
            else
            {
                throwUnexpectedElementException("Member", reader.getLocalName());
            }
        }
        
        return new XMLATuple(memberList);
    }

    /**
     * CrossProduct and Union accept the same four child kinds and recurse into each other and into
     * themselves, so nesting depth follows the document.
     */
    private ITupleSet consumeCrossProduct( XMLStreamReader reader, AxisInfo axisInfo ) throws XMLStreamException
    {
        assertAtStartElement(reader, "CrossProduct");

        List<ITupleSet> tupleSets = new LinkedList<ITupleSet>();
        ChildElementIterator childIter = new ChildElementIterator( reader );
        while(childIter.next())
        {
            if( StaxUtil.testOnStartElement(reader, "Exception") )
            {
                StaxUtil.skipElement(reader);
                childIter.skipToEnd();
                break;
            }
            if( StaxUtil.testOnStartElement(reader,"CrossProduct"))
            {
                tupleSets.add( consumeCrossProduct(reader,axisInfo));
            }
            else if( StaxUtil.testOnStartElement(reader,"Union"))
            {
                tupleSets.add( consumeUnion(reader,axisInfo));                
            }            
            else if( StaxUtil.testOnStartElement(reader,"Tuples"))
            {
                tupleSets.add( consumeTuples(reader,axisInfo));
            }            
            else if( StaxUtil.testOnStartElement(reader,"Members"))
            {
                tupleSets.add( consumeMembers(reader,axisInfo));
            }
            else
            {
                throwUnexpectedElementException(EXPECTED_CROSS_PRODUCT_CHILDREN, reader.getLocalName());
            }
        }
        
        // The children are passed in document order, wrapped in a CrossProductTupleSet.
        return new CrossProductTupleSet(tupleSets);
    }

    private ITupleSet consumeUnion( XMLStreamReader reader, AxisInfo axisInfo ) throws XMLStreamException
    {
        assertAtStartElement(reader, "Union");
        
        List<ITupleSet> tupleSets = new LinkedList<ITupleSet>();
        ChildElementIterator childIter = new ChildElementIterator( reader );
        while(childIter.next())
        {
            if( StaxUtil.testOnStartElement(reader, "Exception") )
            {
                StaxUtil.skipElement(reader);
                childIter.skipToEnd();
                break;
            }
            if( StaxUtil.testOnStartElement(reader,"CrossProduct"))
            {
                tupleSets.add( consumeCrossProduct(reader,axisInfo));
            }
            else if( StaxUtil.testOnStartElement(reader,"Union"))
            {
                tupleSets.add( consumeUnion(reader,axisInfo));                
            }            
            else if( StaxUtil.testOnStartElement(reader,"Tuples"))
            {
                tupleSets.add( consumeTuples(reader,axisInfo));
            }            
            else if( StaxUtil.testOnStartElement(reader,"Members"))
            {
                tupleSets.add( consumeMembers(reader,axisInfo));
            }
            else
            {
                throwUnexpectedElementException(EXPECTED_UNION_CHILDREN, reader.getLocalName());
            }
        }
        
        // Children of a Union are gathered in document order into a UnionTupleSet; an empty Union
        // gives a union over an empty list.
        return new UnionTupleSet(tupleSets);
    }

    private ITupleSet consumeMembers( XMLStreamReader reader, AxisInfo axisInfo ) throws XMLStreamException
    {
        assertAtStartElement(reader, "Members");

        // All members under Members belong to the one hierarchy named by this attribute, and each
        // Member becomes a single-member tuple.
        String hierarchyName = reader.getAttributeValue(null, "Hierarchy");
        if( null == hierarchyName )
        {
            throwMissingAttributeException("Members", "Hierarchy");
        }
        
        HierarchyInfo hierarchyInfo = axisInfo.getHierarchy(hierarchyName);
        if( null == hierarchyInfo )
        {
            // The helper always throws, so hierarchyInfo is never null past this point.
            throwUnknownHierarchyException(hierarchyName);
        }
    

        List<XMLATuple> tuples = new LinkedList<XMLATuple>();
        ChildElementIterator childIter = new ChildElementIterator( reader );
        while(childIter.next())
        {
            if( StaxUtil.testOnStartElement(reader, "Exception") )
            {
                StaxUtil.skipElement(reader);
                childIter.skipToEnd();
                break;
            }
            if( StaxUtil.testOnStartElement(reader, "Member") )
            {
                tuples.add( new XMLATuple(consumeMember(reader,hierarchyInfo)));                
            }
            else
            {
                throwUnexpectedElementException("Member", reader.getLocalName()); 
            }
        }
        
        return new ListTupleSet(tuples);
    }

    private XMLAMember consumeMember(XMLStreamReader reader, HierarchyInfo hierarchyInfo ) throws XMLStreamException
    {
        assertAtStartElement(reader, "Member");

        // Only the first MEMBER_UNIQUE_NAME child triggers a cache lookup; a later one is stored
        // as an ordinary property.
        boolean seenMUN = false;
        XMLAMember member = new XMLAMember(hierarchyInfo);
        
        ChildElementIterator childIter = new ChildElementIterator( reader );
        while(childIter.next())
        {
            if( StaxUtil.testOnStartElement(reader, "Exception") )
            {
                StaxUtil.skipElement(reader);
                childIter.skipToEnd();
                break;
            } 
            
            String propertyTag = reader.getLocalName();
            
            // Elements not in the saved metadata are ignored.
            XMLAPropertyInfo propertyInfo = hierarchyInfo.propertyFromTag(propertyTag);            
            if( null == propertyInfo )
            {
                // TODO - log warning
                StaxUtil.skipElement(reader);
                continue;
            }
            
            // The xsi:type attribute chooses the value type; without it the value stays UNKNOWN.
            String xsdDataType = reader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance","type");            
            ValueTypeEnum valueType = ValueTypeEnum.UNKNOWN;
            boolean isNull = false;
            XMLAValue value = null;
            
            if( null != xsdDataType )
            {
                valueType = XMLSchemaConstants.convertXSDType(xsdDataType);
            }            

            String xsiNil = reader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance","nil");
            if( null != xsiNil )
            {
                // Only the exact string "true" makes the value null; any other xsi:nil value, or
                // none, reads the element text.
                isNull = xsiNil.equals("true");
            }

            if( isNull == true )
            {
                // A nil value is stored typed but without text, and a nil MEMBER_UNIQUE_NAME never
                // reaches the cache.
                value = XMLAValue.nullOf(valueType);
            }
            else
            {
                StringPool stringPool = propertyInfo.getStringPool();
                // The text goes through the property's string pool before it is used as the cache
                // key and the value.
                String stringValue = stringPool.intern(readText(reader));  
                
                
                // On a cache hit, the cached member replaces the new one and the remaining
                // children are skipped. Properties read before the unique name stay on the
                // discarded new object. For example, a second Member with unique name [Geo].[A]
                // returns the same object as the first.
                if(propertyInfo.getUnqualifiedName().equals("MEMBER_UNIQUE_NAME") && !seenMUN)
                {                    
                    seenMUN = true;
                    XMLAMember cachedMember = memberCache.get(stringValue);
                    if(null != cachedMember)
                    {
                        // Use this cached member instead.
                        member = cachedMember;
                        
                        // Skip the rest; all the properties are already in the cached member.
                        childIter.skipToEnd();
                    }
                    else
                    {                        
                        // On first sighting, the member being built is cached before its later
                        // properties are set; those properties still land on this same object, so
                        // the cached entry ends up complete.
                        memberCache.put(stringValue, member);
                    }
                }
                // TODO Intern the member values for low cardinality columns.
                value = XMLAValue.valueOf(stringValue, valueType);
            }
                
            // The property is set on whichever object member now refers to, which is the cached
            // one after a hit.
            member.setProperty(propertyInfo, value);
        }
        
        return member;
    }

    private XMLAMember consumeMember(XMLStreamReader reader, AxisInfo axisInfo ) throws XMLStreamException
    {
        assertAtStartElement(reader, "Member");
        // A Member inside a Tuple must name its hierarchy, and that hierarchy must exist on the
        // axis; otherwise an exception is thrown.
        String hierarchyName = reader.getAttributeValue(null, "Hierarchy");
        if( null == hierarchyName )
        {
            throwMissingAttributeException("Member", "Hierarchy");
        }
        
        HierarchyInfo hierarchyInfo = axisInfo.getHierarchy(hierarchyName);
        if( null == hierarchyInfo )
        {
            throwUnknownHierarchyException(hierarchyName);
        }
        
        return consumeMember(reader, hierarchyInfo);
    }
    
    /**
     * Always throws an XMLAException keyed by XMA_UNKNOWN_AXIS, with the axis name as its
     * argument.
     */
    public static void throwUnknownAxisException( String axisName ) throws XMLAException
    {
        throw new XMLAException( XMLAMessageKeys.XMA_UNKNOWN_AXIS, axisName);
    }
    
    /**
     * Always throws an XMLAException keyed by XMA_UNKNOWN_HIERARCHY; the void return lets callers
     * use it as a plain statement.
     */
    public static void throwUnknownHierarchyException( String hierarchyName ) throws XMLAException
    {
        throw new XMLAException( XMLAMessageKeys.XMA_UNKNOWN_HIERARCHY, hierarchyName);
    }
}
