package com.ibm.cubeservices.mdx.protocol;

import com.norbevia.cubics.providers.cubingservices.CSCalculatedMember;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IStatementResult;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * RESULTSET message packing (see protocol description)
 * This is used to serialize a result set (axes, slicer, calculated members, properties, cells)
 * @see Message
 */
public class ResultSetCacheMessage extends Message {

    IStatementResult resultSet;
    
    /**
     * Both version constants hold the same value; only VERSION_CURRENT is written.
     */
    public static String VERSION_CURRENT = "9.7.2.0";
    public static String VERSION_1 = "9.7.2.0";

    /**
     * The resultset is serialized.
     */
    public ResultSetCacheMessage(IStatementResult result) {
        super((byte) 32);
        resultSet = result;
    }

    /**
     * Returns the serialized result set, or null in three cases: the result is not an interpreter
     * ResultSet, serialization yields no bytes, or it throws. An exception is logged, not
     * rethrown.
     */
    public byte[] toByteArray() {
        if (resultSet instanceof com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet) {
            try {
                byte[] resultSetByteArray = putData();
                if ((resultSetByteArray != null) && (resultSetByteArray.length > 0)) {
                    return resultSetByteArray;
                } else {
                    return null;
                }
            } catch (Exception e) {
		LogCommon.logStackTrace(e);
                return null;
            }
        }
        return null;
    }

    public void writeVersion() throws Exception {
    	writeString(VERSION_CURRENT);
    }
    
    /**
     * This message is only written. The assert fires only when assertions are enabled; otherwise
     * the call does nothing.
     */
    public void unpack() throws Exception {
        //Not required : this message is only written
        assert (false);
    }
    
    /**
     * Writes nothing unless the result is a ResultSet. The sections go in a fixed order: version,
     * axes, slicer, default value, calculated members, axis properties, current dimensions, cell
     * properties, cells. The reader must consume them in the same order.
     */
    void pack() throws Exception {
        if ((resultSet != null) && (resultSet instanceof ResultSet)) {
            ResultSet rs = (ResultSet)resultSet;
            writeVersion();
            ISet[] axes = rs.getAxes();
            writeAxes(axes);
            ISet slicer = rs.getSlicer(); 
            writeSlicerAxis(slicer);
            Object defaultValue = rs.getDefaultValue();
            writeDefaultValue(defaultValue);
            Map calculatedMembersMap = rs.getCalcMembers();
            writeQueryScopeCalculatedMembers(calculatedMembersMap);
            // There is one property list per axis, so the count written by writeProperties equals
            // the axis count.
            ArrayList[]propList = new ArrayList[axes.length];
            for(int i=0; i<axes.length; i++) {
                propList[i] = rs.getPropertiesOnAxis(i,false/*checkIntersection*/);
            }
            writeProperties(propList);
            Dimension[] currentDimensions = rs.getCurrentMemberDimensions();
            writeCurrentDimensions(currentDimensions);
            Collection cellProperties = rs.getCellProperties();
            writeCellProperties(cellProperties);
            Iterator<ICell> cellIter = rs.iterator(); 
            int cellCount = rs.cellCount();
            writeCells(cellCount, cellIter);
        }
    }

    
    public void writeAxes(ISet[] axes) throws Exception {
        if (axes != null) {
            //write the number of axes(dimension)
            writeInt(axes.length);
            for(ISet axis: axes) {
                writeAxis(axis);
            }
        } else {
            writeInt(0);
        }
    }
    
    /**
     * Layout is the tuple count (long) and the members per tuple (int). Then come a dimension
     * index per tuple position, and per position the count of distinct members followed by those
     * members. Last is one member id (long) per member of every tuple. A null or empty axis writes
     * only the long 0. Example: tuples (A,X), (B,X), (C,X) give sets of 3 and 1 members, followed
     * by six ids.
     */
    public void writeAxis(ISet axis) throws Exception {
        if (axis != null) {
            long axisSize = axis.size();
            if(axisSize > 0) {
                //write the tuple count at first, is 0 in case of NULL
                writeLong(axisSize);
                int numMembersInTuple = 0;
                // The width comes from the first tuple; every tuple must have that many members,
                // or memberSets[k] is out of range.
                numMembersInTuple = axis.getTuple(0L).getMembers().length;
                //Write members in a tuple of this tupleset
                writeInt(numMembersInTuple);
                //Create a HashSet for each member (this is also supposed to be tuple position) to keep unique 
                //instances of that particular member (with same tuple position) 
                HashSet memberSets[] = new HashSet[numMembersInTuple];
                for(int i=0; i<memberSets.length; i++) {
                    memberSets[i] = new HashSet();
                }
                //Write all dimensions of all the member for this tupleset (we will have to assign these dimension index to each member)
                for(int m=0; m<numMembersInTuple; m++) {
	            IMember aMember = axis.getTuple(0L).getMembers()[m];
		    // Members whose hierarchy is not a Hierarchy get dimension index 0.
		    IHierarchy aHierarchy = aMember.getHierarchy();
		    // in case the member is calculated(+agg) member: hierachy might be null
                    if (aHierarchy instanceof Hierarchy)
	            	writeInt(((Hierarchy)aHierarchy).getDimension().getIndex());
		    else
			writeInt(0);
                }
                // Loop over the tuples in a tupleset and identify the unique member for particular tuple position
                // and add it to the memberSets[] for that tuple-position. The unique nature of HashSet will 
                // help in eliminating the duplicate members
                IIterator tupleIterator = axis.iterator(); 
                while(tupleIterator.hasNext()) {
                    ITuple aTuple = (ITuple)tupleIterator.next();
                    IMember[] members = aTuple.getMembers();
                    for(int k=0; k<members.length; k++) {
                        // Duplicates are removed by the members' equals and hashCode. The sets
                        // give members in hash order, not tuple order, so the receiver rebuilds
                        // tuples from the ids written below.
                        memberSets[k].add(members[k]);
                    }
                }
                //Write the unique members to connection pipeline
                //At the other end we will have to reconstruct the tuple back with a loop of tuple size with 
                //gathering one member from each memberset(or similar data structure with unique members)
                for(int k=0; k<memberSets.length; k++) {
                    writeInt(memberSets[k].size());
                    Iterator it = memberSets[k].iterator();
                    while(it.hasNext()) {
                        IMember aMember = (IMember)it.next();
                        writeMember((IMemberCubics)aMember); 
                    }
                }
                //now write the memberid for each tuple for all tupleSets
                tupleIterator = axis.iterator(); 
                while(tupleIterator.hasNext()) {
                    ITuple aTuple = (ITuple)tupleIterator.next();
                    IMember[] members = aTuple.getMembers();
                    for(int k=0; k<members.length; k++) {
                        writeLong(((IMemberCubics)members[k]).getMemberId());
                        //this memberid will have to be added to members at the other end of the pipeline.
                    }
                }
            } else {
                //write the tuple count, is 0 in case of NULL
                writeLong(0L);
            }
        } else {
            //write the tuple count, is 0 in case of NULL
            writeLong(0L);
        }
    }
    
    public void writeSlicerAxis(ISet slicer) throws Exception {
        // Only a slicer with exactly one tuple is written; any other shape is sent as zero
        // members.
        if (slicer != null && slicer.size() == 1) {
            IMember[] members = slicer.getTuple(0L).getMembers();
            if (members.length > 0) {
                //write number of members in slicer axis
                writeInt(members.length);
                //write all dimensions of all the members for this tupleset (we will have to assign these dimension index to each member)
                for(int m = 0; m < members.length; m++) {
                    IMember aMember = members[m];
                    // Unlike writeAxis, the dimension index comes straight from the member.
                    writeInt(aMember.getDimension().getIndex());
                }
                //now write all members of slicer
                for(int i = 0; i < members.length; i++) {
                    writeMember((IMemberCubics)members[i]);
                }
            } else {
                //write number of members in slicer axis (NULL member)
                writeInt(0);
            }
        } else {
            //write number of members in slicer axis (NULL member)
            writeInt(0);
        }
    }
    
    public void writeMember(IMemberCubics aMember) throws Exception {
        // for calculated members
        boolean isCalculatedMember = aMember.isCalculatedMember();
        // The flag tells the reader which of the two layouts follows. A member reporting
        // isCalculatedMember must be a CalculatedMember for the cast.
        writeBoolean(isCalculatedMember);
        if (isCalculatedMember)
        {
            writeCalcMember((CalculatedMember)aMember); 
        }
        else {
            //write member's uniquename
            writeString(aMember.getUniqueName());
            //write the levelIndex of this member
            writeInt(aMember.getLevel().getIndex());
            //write the hierarchyIndex(dimension relative) of this member
            writeInt(aMember.getHierarchy().getDimension().getHierarchyIndex(aMember.getHierarchy()));
            //write memberid
            writeLong(aMember.getMemberId());        
        }
    }

    public void writeCurrentDimensions(Dimension[] currentDimensions) throws Exception {
        if(currentDimensions != null) {
            writeInt(currentDimensions.length);
            for(Dimension currentDimension: currentDimensions) {
                writeCurrentDimension(currentDimension);
            }
        } else {
            writeInt(0);
        }
    }
    
    public void writeCurrentDimension(Dimension dimension) throws Exception {
        writeString(dimension.getName());
        writeString(dimension.getUniqueName());
        writeString((dimension.getCube()).getName());
    }

    public void writeCellProperties(Collection cellProperties) throws Exception {
        if(cellProperties != null) {
            writeInt(cellProperties.size());
            Iterator iterator = cellProperties.iterator();
            while(iterator.hasNext()) {
                String cellProperty = (String)iterator.next();
                writeString(cellProperty);
            }
        } else {
            writeInt(0);
        }
    }

    /** Writes the cell count followed by every cell of the iterator. */ 
    public void writeCells(int cellCount, Iterator<ICell> cellIter) throws Exception {
        // The count written is cellCount, not the number of cells iterated, so the two must agree
        // for the reader. With a null iterator only the count is written.
        if(cellIter != null && cellCount > 0) {
            writeInt(cellCount);
            while(cellIter.hasNext()) {
                com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell c = (com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell)cellIter.next();
                writeCell(c);
            }
        } else
            writeInt(cellCount);

    }

    public void writeCell(Cell cell) throws Exception {
        writeLong(cell.getOrdinal());
        Object cellValue = cell.getObjectValue();
        // The order of checks matters: an error StringValue is tested before isString, so it goes
        // out as byte 14 plus its text rather than as a plain string. Booleans go as the text
        // "true" or "false".
        if (cell.isDouble()) {
            double doubleValue = cell.getDoubleValue();
            writeObject(new Double(doubleValue));
        } else if (cell.isInteger()) {
            int intValue = cell.getIntegerValue();
            writeObject(new Integer(intValue));
        } else if (cell.isBoolean()) {
            boolean booleanValue = cell.getBooleanValue();
            writeObject(new Boolean(booleanValue).toString());
        } else if (cell.isNull()) {
            writeObject(null);
        } else if (cellValue instanceof StringValue && ((StringValue)cellValue).isError()) {
            // write error Value
            writeByte((byte) 14);
            writeString(((StringValue)cellValue).getString());
        } else if(cell.isString()){
            String stringValue = cell.getStringValue();
            writeObject(stringValue);
        } else if (cellValue != null) {
            // other value - represent it as a string
            String stringValue = cellValue.toString();
            writeObject(stringValue);
        } else { // no value no object          
            writeObject(null);
        }
        // Every cell, whatever its value, ends with its format string.
        writeString(cell.getCellFormat());
    }

    /**
     * write Properties on axis
     * @param propList - array of ArrayList containing property information for each member on the axis
     */
    public void writeProperties(ArrayList[] propList) throws Exception {
        if (propList != null) {
            writeInt(propList.length);
            for(int i=0; i<propList.length; i++) {
                writePropertyList(propList[i]);
            }
        } else {
            writeInt(0);
        }
    }

    public void writeQueryScopeCalculatedMembers(Map calculatedEntriesMap) throws Exception {

        // the values of the map are expected to be CalculatedMember objects;
        // each one is wrapped into a CSCalculatedMember before being written

        CalculatedMember[] calcMembers= new CalculatedMember[calculatedEntriesMap.size()];
        int count=0;
        for (Iterator calcMemberIter= (calculatedEntriesMap.entrySet()).iterator(); calcMemberIter.hasNext();)
        {
            // Iterator dereferences to a Map.Entry, which in turn contains the CalculatedMember object
            CalculatedMember cm= (CalculatedMember) (((Map.Entry) calcMemberIter.next()).getValue());   
            // Each map value must be a CalculatedMember. It is written as a CSCalculatedMember
            // wrapper carrying its properties, in map iteration order.
            CSCalculatedMember cswrapper = new CSCalculatedMember(cm.getName(), cm.getLevel(), cm.getCalculationString());
            cswrapper.setCMProperties(cm);
            calcMembers[count++]=cswrapper;
            
        }
    
        // write the number of calculated members
        if(calcMembers != null) {
            // calcMembers is never null here, so the count is always the map size.
            writeInt(calcMembers.length);
            for(int i=0; i<calcMembers.length; i++) {
                writeCalcMember(calcMembers[i]); 
            }
        } else {
            writeInt(0);
        }
    }
    
    public void writeCalcMember(CalculatedMember cm) throws Exception
    {
        IDimension dim = (cm.getHierarchy()).getDimension();

        // name and calculation of the member
        writeString(cm.getName());
        writeString(cm.getCalculationString());

        // write the levelIndex of this member
        writeInt(cm.getLevel().getIndex());
                
        // write the hierarchyIndex(dimension relative) of this member
        writeInt(dim.getHierarchyIndex(cm.getHierarchy()));
            
        // write the dimension index
        writeInt(dim.getIndex());
        
        // memberId
        writeLong(cm.getMemberId());

        // unique name of the member
        writeString(cm.getUniqueName());
        
        // write parent
        IMember parent= cm.getParent();
        // The parent is written through writeMember, so a calculated parent brings its own parent
        // along in turn.
        if (parent!= null) {
            writeBoolean(true);
            writeMember((IMemberCubics) parent);
        } else {
            writeBoolean(false);
        }
    }
    
    
    public void writeDefaultValue(Object defaultValue) throws Exception {
        writeObject(defaultValue);
    }
    
    public void writePropertyList(ArrayList candidates) throws Exception {
        if(candidates != null) {
            // The count must come before the entries, so null entries are counted out first: [p1,
            // null, p2] writes 2, then p1 and p2.
            int nonNullCount = 0;
            for (Object candidate : candidates) {
                if (candidate != null) {
                    nonNullCount++;
                }
            }
            Iterator it = candidates.iterator();
            writeInt(nonNullCount);
            while (it.hasNext()) {
                Property prop = (Property) it.next();
                if (prop != null) {
                    writeProperty(prop);
                }
            }
        } else {
            //no candidates
            writeInt(0);
        }
    }
    
    public void writeProperty(Property prop) throws Exception {
        //write user defined - tells us if the corresponding property was specified in the query
        writeBoolean(prop.isUserDefined());
        //write property name
        String name = prop.getName();
        writeString(name);
        //write level and hierarchy info
        ILevel level = prop.getLevel();
        // The boolean flags mark optional parts, so the reader knows whether a level follows and,
        // within it, a hierarchy name.
        if(level != null) {
            writeBoolean(true);
            writeLevel(level);
        } else {
            writeBoolean(false);
        }
    }
    
    public void writeLevel(ILevel level) throws Exception {
        String uniqueName = level.getUniqueName();
        writeString(uniqueName);
        
        IHierarchy hierarchy = level.getHierarchy();
        if(hierarchy != null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
        }
        
        if(hierarchy != null) {
            //write the hierarchy name
            String hierarchyName = hierarchy.getName();
            writeString(hierarchyName);
        }
    }
}
