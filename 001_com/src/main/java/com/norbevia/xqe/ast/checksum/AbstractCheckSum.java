/*
 * Collects checksum elements, each wrapping a checksummable node with its sorted property map and
 * an occurrence count, and renders them as XML or as one concatenated string. Both renderers sort
 * the shared element list in place first, so the output order depends only on each element's type
 * id and properties, not on the order elements were added. Elements order, compare equal and hash
 * by the text of their type id and properties alone, so the occurrence count never affects their
 * identity. checkSumElements is protected and is filled outside these methods; compute does
 * nothing at this level.
 */
package com.norbevia.xqe.ast.checksum;

import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class AbstractCheckSum implements ICheckSum
{
    protected String checkSumName = "checksum";

    protected List<CheckSumElement> checkSumElements = new ArrayList<CheckSumElement>();

    public void compute(ICheckSummable checkSummable)
    {
    }

    public void toXMLString(XMLWriter writer)
    {
       if ( writer == null) {
           return;
       }
       writer.beginElement(this.checkSumName, -1);

       Collections.sort(this.checkSumElements); //Need to sort the elements so that the checksums are comparable

       for (CheckSumElement element : checkSumElements)
       {
           element.toXMLString(writer);
       }
       writer.endElement();
    }


    public String toString()
    {
        StringBuilder strBuffer = new StringBuilder();

        Collections.sort(this.checkSumElements); //Need to sort the elements so that the checksums are comparable

        for (CheckSumElement element : checkSumElements)
        {
            strBuffer.append(element.toString());
        }

        return strBuffer.toString();
    }

    protected class CheckSumElement implements Comparable<Object>
    { 
        protected static final String NODE_TYPE = "nodeType";
        protected static final String OCCURS = "occurs";
        protected static final String ID = "id";
        protected static final String NAME = "name";

        /**
         * Replaced in the constructor by the node's own map. Being a SortedMap, its entries
         * iterate in key order, which keeps toString and the XML attributes the same for equal
         * property sets.
         */
        protected SortedMap<String, String> mPropertiesMap = new TreeMap<String, String>();
        private ICheckSummable checkSummable = null;
        private int occurs = 0;

        public CheckSumElement(ICheckSummable aCheckSummable)
        {
            this.checkSummable = aCheckSummable;
            mPropertiesMap = aCheckSummable.getCheckSumPropertiesMap();
        }

        public void toXMLString(XMLWriter writer)
        {
           if ( writer == null) {
               return;
           }
           writer.beginElement(NODE_TYPE, -1);

           // Attributes are written in a fixed order: id, the node's simple class name, each
           // property in key order, then occurs.
           writer.attribute(ID, this.getTypeId().toString());
           writer.attribute(NAME, this.checkSummable.getClass().getSimpleName());
           for (Map.Entry<String, String> entry : mPropertiesMap.entrySet())
           {
               writer.attribute(entry.getKey(), entry.getValue());
           }
           writer.attribute(OCCURS, this.occurs);
           writer.endElement();
        }

        public void incrementOccurs()
        {
            this.occurs++;
        }

        /**
         * Pooled Integer of the wrapped node's getType value; compareTo and toString both read the
         * type id through here.
         */
        public Integer getTypeId()
        {
            return XQEIntegerPool.getInteger(this.checkSummable.getType());
        }

        protected ICheckSummable getCheckSummable()
        {
            return this.checkSummable;
        }

        protected int getOccurs()
        {
            return this.occurs;
        }


        /**
         * Orders by type id first, then by the toString text. For example, type 7 sorts before
         * type 9 whatever the properties, and two type-7 elements with {a=1} and {a=2} compare as
         * "7a1" against "7a2". The argument is cast, so anything other than a CheckSumElement
         * throws ClassCastException. occurs is ignored, so elements that differ only in their
         * count compare as 0.
         */
        public int compareTo(Object checkSumElement)
        {
            CheckSumElement compare = (CheckSumElement)checkSumElement;

            if (this.getTypeId().intValue() != compare.getTypeId().intValue())
            {
                return this.getTypeId().compareTo(compare.getTypeId());
            }
            else
            {
                return this.toString().compareTo(compare.toString());
            }
        }

        /**
         * Equal when the hash codes match, and false for null. Since hashCode hashes toString, two
         * elements with the same type id and property entries are equal even with different occurs
         * counts or different wrapped nodes.
         */
        public boolean equals (Object checkSumElement)
        {
            return (checkSumElement != null) ? this.hashCode() == checkSumElement.hashCode() : false;
        }

        public int hashCode()
        {
            String stringRepresentation = this.toString();
            return stringRepresentation.hashCode();
        }


        /**
         * Concatenates the type id with each key and value in key order, with no separators; for
         * example, type 12 with {kind=x, size=3} gives "12kindxsize3".
         */
        public String toString()
        {
            StringBuilder strBuffer = new StringBuilder();

            strBuffer.append(this.getTypeId());
            for (Map.Entry<String, String> entry : mPropertiesMap.entrySet())
            {
                strBuffer.append(entry.getKey());
                strBuffer.append(entry.getValue());
            }

            return strBuffer.toString();
        }
    }

    public void setChecksumName(String checksumName)
    {
        this.checkSumName = checksumName;
    }
}
