/*
 * Copies the hierarchy properties of a TM1 REST JSON object into fields and renders them as a
 * multi-line string; TM1RESTMember builds one when its JSON carries a Hierarchy entry.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.data.resultSetViewer;

import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;

import java.util.HashMap;
import java.util.Map;

public class TM1RESTHierarchy {

    private final long cardinality;

    private final Boolean visible;

    /**
     * A new HashMap holding the JSON attribute entries; the entry values themselves are shared
     * with the JSON object, and getAttibutes returns this same map.
     */
    Map<String, Object> attributes;

    private final long structure;

    private final String uniqueName;

    private final String name;

		public long getCardinality() {
			return cardinality;
		}

		public final Boolean getVisible() {
			return visible;
		}

		public String getUniqueName() {
			return uniqueName;
		}

		public String getName() {
			return name;
		}

		public Map<String, Object> getAttibutes() {
			return attributes;
		}

		public long getStructure() {
			return structure;
		}

		public TM1RESTHierarchy(IJsonObject member) {

        cardinality = member.getLongValue("Cardinality");
        visible = member.getBooleanValue("Visible");
        attributes = new HashMap<>();
        IJsonObject jsonAttributes = member.getJsonObject("Attributes");
        // putAll treats the JSON object as a Map and copies each attribute key and value as they
        // are.
        attributes.putAll(jsonAttributes);
        structure = member.getLongValue("Structure");
        uniqueName = member.getStringValue("UniqueName");
        name = member.getStringValue("Name");
    }

    /**
     * Each property after the opening is preceded by a line break, the given indent and one space;
     * TM1RESTMember passes its own indent doubled, so these lines sit deeper than the member's.
     */
    public String toString(String indent) {


        final StringBuilder sb = new StringBuilder("Hierarchy");
        sb.append("(");
        sb.append("\n").append(indent);
        sb.append(" ").append("Cardinality").append("=").append(cardinality);
        sb.append("\n").append(indent);
        sb.append(" ").append("Visible").append("=").append(visible);
        sb.append("\n").append(indent);
        sb.append(" ").append("Attributes").append("=").append(attributes.toString());
        sb.append("\n").append(indent);
        sb.append(" ").append("Structure").append("=").append(structure);
        sb.append("\n").append(indent);
        sb.append(" ").append("Name").append("=").append(name);
        sb.append(" ").append("UniqueName").append("=").append(uniqueName);
        sb.append(")");

        return sb.toString();
    }

    @Override
    public String toString() {
        return toString("");
    }

}
