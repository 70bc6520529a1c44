/*
 * Holds one field's description, filled in either by the factory methods or by the setters.
 * toString gives a short name(type,length,decimal) form.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

/**
 * Describes one field of an SAP table, RFC parameter or ABAP query: its name, description text,
 * SAP type code ('C', 'N', 'P', 'D', ...), offset in the row buffer, length and decimals, and
 * whether it is part of the key or mandatory.
 */
public class SAPFieldMetadata
{
    private String name;
    private String text;
    /**
     * 'C' stays when a field is built with the no-argument constructor, because type has no
     * setter. Offset has no setter either, so only the factory methods set these two values.
     */
    private char type = 'C';
    private int offset;
    private int length;
    private int decimal;
    private boolean key;
    private boolean mandatory;

    public SAPFieldMetadata()
    {
    }

    /**
     * Same as the seven-argument factory, with mandatory false.
     */
    public static SAPFieldMetadata getSAPFieldMetadata(String name, String text, char type, int offset,
        int length, int decimal)
    {
        return getSAPFieldMetadata(name, text, type, offset, length, decimal, false);
    }

    /**
     * Key is not set here and stays false, so setKey must be called afterwards for key fields.
     */
    public static SAPFieldMetadata getSAPFieldMetadata(String name, String text, char type, int offset,
        int length, int decimal, boolean mandatory)
    {
        SAPFieldMetadata field = new SAPFieldMetadata();
        field.name = name;
        field.text = text;
        field.type = type;
        field.offset = offset;
        field.length = length;
        field.decimal = decimal;
        field.mandatory = mandatory;
        return field;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public char getType()
    {
        return type;
    }

    public int getOffset()
    {
        return offset;
    }

    public int getLength()
    {
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public int getDecimal()
    {
        return decimal;
    }

    public void setDecimal(int decimal)
    {
        this.decimal = decimal;
    }

    public boolean isKey()
    {
        return key;
    }

    public void setKey(boolean key)
    {
        this.key = key;
    }

    public boolean isMandatory()
    {
        return mandatory;
    }

    public void setMandatory(boolean mandatory)
    {
        this.mandatory = mandatory;
    }

    /**
     * For example, a field named CITY of type C, length 20 and 0 decimals prints as CITY(C,20,0).
     * Text, offset and the flags are left out.
     */
    public String toString()
    {
        return name + "(" + type + "," + length + "," + decimal + ")";
    }
}
