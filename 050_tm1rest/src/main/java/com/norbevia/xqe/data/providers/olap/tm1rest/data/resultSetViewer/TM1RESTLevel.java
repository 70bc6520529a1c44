/*
 * Holds the level properties read from a TM1 REST JSON object and prints them as text;
 * TM1RESTMember creates one when its JSON includes a Level entry.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.data.resultSetViewer;

import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;

public class TM1RESTLevel {

    private final long cardinality;

    private final long number;

    private final String uniqueName;

    private final String name;

    private long type;

    public long getCardinality() {
        return cardinality;
    }

    public long getNumber() {
        return number;
    }

    public long getType() {
        return type;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getName() {
        return name;
    }

    /**
     * Every property is read without a key check, unlike TM1RESTMember, which checks each key
     * before reading it.
     */
    public TM1RESTLevel(IJsonObject member) {

        cardinality = member.getLongValue("Cardinality");
        number = member.getLongValue("Number");
        type = member.getLongValue("Type");
        uniqueName = member.getStringValue("UniqueName");
        name = member.getStringValue("Name");
    }

    /**
     * As in the hierarchy string form, lines start with a line break, the indent and one space,
     * with TM1RESTMember supplying a doubled indent.
     */
    public String toString(String indent) {

        final StringBuilder sb = new StringBuilder("Level");
        sb.append("(");
        sb.append("\n").append(indent);
        sb.append(" ").append("Cardinality").append("=").append(cardinality);
        sb.append("\n").append(indent);
        sb.append(" ").append("Number").append("=").append(number);

        sb.append("\n").append(indent);
        sb.append(" ").append("Type").append("=").append(type);

        sb.append(" ").append("Name").append("=").append(name);
        sb.append("\n").append(indent);
        sb.append(" ").append("UniqueName").append("=").append(uniqueName);

        sb.append(")");

        return sb.toString();
    }

    @Override
    public String toString() {
        return toString("");
    }

}
