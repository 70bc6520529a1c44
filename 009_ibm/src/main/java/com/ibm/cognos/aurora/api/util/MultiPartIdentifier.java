/*
 * Identifier built from an ordered array of string parts, convertible to and from a unique-name
 * string, ordered part by part, and encodable as XML elements or a compact binary form. Each
 * part's String hash is kept in mHashes next to mParts, and hashCode combines these into a value
 * cached in mCachedHashCode, so every path that sets mParts also refills mHashes. The no-argument
 * constructor leaves both arrays null until decodeElement or decodeBinary fills them, and other
 * calls made before that throw NullPointerException.
 */
package com.ibm.cognos.aurora.api.util;

import com.ibm.norbevia.aurora.core.io.EncodeUtil;
import com.ibm.norbevia.aurora.core.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.dom4j.Element;

public final class MultiPartIdentifier 
    implements Comparable<MultiPartIdentifier>, IBinaryEncodable, IXMLEncodable 
{
    public MultiPartIdentifier() {
        super();
    }
    
    /**
     * Parser failures become IllegalArgumentException with the UniqueNameParserException as the
     * cause.
     */
    public static MultiPartIdentifier fromUniqueName(String uniqueName) {
        try {
            String[] strings = UniqueNameParser.parse(uniqueName);
            return new MultiPartIdentifier(strings);
        } catch(UniqueNameParserException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    /**
     * The given array is kept, not copied, and a null part throws NullPointerException when its
     * hash is taken.
     */
    public MultiPartIdentifier(String ... parts) {
        super();
        this.mParts = parts;
        this.mHashes = new int[parts.length];
        
        for (int i = 0; i < this.mParts.length; ++i) {
            this.mHashes[i] = this.mParts[i].hashCode();
        }
    }
    
    // Parts
    
    public int length() {
        return this.mParts.length;
    }
    
    public String getPart(int i) {
        return this.mParts[i];
    }
    
    public String toUniqueName() {
        return UniqueNameGenerator.createUniqueName(this.mParts);
    }
       
    /**
     * Example: ["a","b"].append("c") copies into a length-3 array and returns ["a","b","c"]; the
     * receiver keeps its two parts.
     */
    public MultiPartIdentifier append(String part) {
        String[] strings = new String[this.mParts.length + 1];
        System.arraycopy(this.mParts, 0, strings, 0, this.mParts.length);
        strings[this.mParts.length] = part;
        return new MultiPartIdentifier(strings);
    }
    
    // Equality, compare, hashCode, format
    
    public int compareTo(MultiPartIdentifier other) {
        if (this == other) {
            return 0;
        } else if (null == other) {
            // A null argument sorts before every identifier.
            return 1;
        } else {
            // CompareToBuilder orders arrays of different lengths by length before looking at
            // parts, so ["b"] sorts before ["a","a"].
            CompareToBuilder cmp = new CompareToBuilder();
            cmp.append(this.mParts, other.mParts);
            return cmp.toComparison();
        }
    }
    
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (false == (o instanceof MultiPartIdentifier)) {
            return false;
        } else {
            MultiPartIdentifier other = (MultiPartIdentifier)o;
            // Different hashes prove inequality cheaply; equal hashes can still collide, so the
            // full array comparison decides.
            if (this.hashCode() != other.hashCode()) {
                return false;
            } else {
                return Arrays.equals(this.mParts, other.mParts);
            }
        }
    }
    
    public int hashCode() {
        // -1 marks "not yet computed", so a real hash of -1 is stored as 0
        if (-1 == this.mCachedHashCode) {
            // Example: parts ["a"] give per-part hash 97, and Arrays.hashCode yields 31*1+97 =
            // 128.
            int hashCode = Arrays.hashCode(this.mHashes);
            if (-1 == hashCode) {
                this.mCachedHashCode = 0;
            } else {
                this.mCachedHashCode = hashCode;
            }
        }
        return this.mCachedHashCode;
    }
    
    public String toString() {
        return Arrays.toString(this.mParts);
    }
    
    // IXMLEncodable
    
    public void encodeElement(Element elem, EncoderContext ctx) {
        // The count is written first so that decodeElement can size its arrays before reading any
        // part.
        elem.addAttribute("length", Integer.toString(this.mParts.length));
        
        for (String str : this.mParts) {
            Element part = elem.addElement("part");
            part.setText(str);
        }
    }
    
    @SuppressWarnings("unchecked")    
    public void decodeElement(Element elem, EncoderContext ctx) {
        // The arrays are sized from the length attribute, not from the number of part children, so
        // the two must agree: extra children throw ArrayIndexOutOfBoundsException and missing ones
        // leave null parts.
        int length = Integer.parseInt(elem.attributeValue("length"));
        this.mParts = new String[length];
        this.mHashes = new int[this.mParts.length];
        
        int i = 0;
        for (Element part : (List<Element>)elem.elements("part")) {
            this.mParts[i] = part.getText();
            this.mHashes[i] = this.mParts[i].hashCode();
            ++i;
        }
    }
    
    // IBinaryEncodable
    
    public void encodeBinary(DataOutput dataOutput, EncoderContext context) throws IOException {
        // Binary layout is a compressed count followed by each part through
        // EncodeUtil.writeString; decodeBinary reads the same items in the same order.
        EncodeUtil.writeCompressedInt(dataOutput, this.mParts.length);
        
        for (String str : this.mParts) {
            EncodeUtil.writeString(dataOutput, str);
        }
    }
    
    public void decodeBinary(DataInput dataInput, EncoderContext context) throws IOException {
        // The count read here sizes both arrays, and the loop then reads exactly that many
        // strings.
        int length = EncodeUtil.readCompressedInt(dataInput);
        this.mParts = new String[length];
        this.mHashes = new int[this.mParts.length];
        
        for (int i = 0; i < length; ++i) {
            this.mParts[i] = EncodeUtil.readString(dataInput);
            this.mHashes[i] = this.mParts[i].hashCode();
        }
    }
    
    // Members
    
    private String[] mParts;
    private int[] mHashes;
    /**
     * Starts at -1 so that hashCode knows it has not yet computed a value.
     */
    private int mCachedHashCode = -1;
}
