/*
 * Builds a member from TM1 REST JSON, reading each property only when its key is present and
 * recursing into Parent, Children, Hierarchy and Level to build the related objects. The string
 * form lists only the properties that were set. It shows the parent and children by unique name
 * alone, so printing one member never walks the whole tree. TM1RESTAxis reads getHierarchy from
 * these members when it summarizes an axis.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.data.resultSetViewer;

import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonArray;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;

import java.util.HashMap;
import java.util.Map;

public class TM1RESTMember
{

	public static final String MEMBER = "Member";

	/**
	 * Fields keep these defaults when the JSON lacks the matching key, so an ordinal of -1 and
	 * null references mean absent, not zero or empty.
	 */
	private String type = null;

	private long ordinal = -1;

	private String uniqueName = null;

	private String name = null;

	private TM1RESTMember parent = null;

	private TM1RESTMember[] children = null;

	Map<String, Object> attributes = null;

	private TM1RESTHierarchy hierarchy = null;

	private TM1RESTLevel level = null;


	public TM1RESTMember(IJsonObject member)
	{

		if( member.containsKey ("Type")){
			type  = member.getStringValue( "Type" );
		}

		if( member.containsKey ("Ordinal")){
			ordinal  = member.getLongValue( "Ordinal" );
		}

		if( member.containsKey ("UniqueName")){
			uniqueName  = member.getStringValue( "UniqueName" );
		}

		if( member.containsKey ("Name")){
			name  = member.getStringValue( "Name" );
		}

		if( member.containsKey ("Attributes")){
			attributes  = new HashMap<>();
			IJsonObject jsonAttributes = member.getJsonObject( "Attributes" );
			attributes.putAll( jsonAttributes );
		}

		if( member.containsKey ("Parent")){
			IJsonObject jsonParent = member.getJsonObject( "Parent" );
			// An empty Parent object counts as no parent, so parent stays null.
			if (jsonParent!= null && !jsonParent.isEmpty()) {
				parent = new TM1RESTMember( jsonParent );
			}
		}

		if( member.containsKey ("Children")){
			IJsonArray jsonChildren = member.getArray( "Children" );
			// An empty Children array leaves children null rather than a zero-length array; null
			// entries keep their position, so A, null, B becomes a three-slot array with null in
			// the middle.
			if (!jsonChildren.isEmpty()) {
				children = new TM1RESTMember[jsonChildren.size()];
				int i = 0;
				for (Object currChild : jsonChildren) {
					if (currChild != null) {
						children[i++] = new TM1RESTMember((IJsonObject) currChild);
					} else {
						children[i++] = null;
					}
				}
			}
		}

		if( member.containsKey ("Hierarchy")){
			IJsonObject jsonHierarchy = member.getJsonObject(  "Hierarchy"  );
			hierarchy = new TM1RESTHierarchy( jsonHierarchy );
		}

		if( member.containsKey ("Level") ){
			IJsonObject jsonLevel = member.getJsonObject(  "Level"  );
			level = new TM1RESTLevel( jsonLevel );
		}
	}


	public String getType()
	{
		return type;
	}

	public final long getOrdinal()
	{
		return ordinal;
	}

	public String getUniqueName()
	{
		return uniqueName;
	}

	public String getName()
	{
		return name;
	}

	public Map<String, Object> getAttibutes()
	{
		return attributes;
	}

	public TM1RESTMember getParent()
	{
		return parent;
	}

	public TM1RESTMember[] getChildren()
	{
		return children;
	}

	public TM1RESTHierarchy getHierarchy()
	{
		return hierarchy;
	}

	public TM1RESTLevel getLevel()
	{
		return level;
	}

	/**
	 * With children A, null and B, the children line reads Children( A, NULL, B ); Type, Name and
	 * UniqueName are skipped when null or empty, and a null attributes map, hierarchy or level is
	 * left out.
	 */
	public String toString( String indent )
	{

		final StringBuilder sb = new StringBuilder();

		if(indent!=null && !indent.isEmpty()){
			sb.append(indent);
		}
		sb.append(MEMBER);
		sb.append("(");
		sb.append( "\n" ).append( indent);
		sb.append( " " ).append("Ordinal").append("=").append(ordinal);

		appendStrProperty (type, "Type", sb, indent);

		appendStrProperty( name, "Name", sb, indent );
		appendStrProperty( uniqueName, "UniqueName", sb, indent );
		appendProperty( attributes, "Attributes", sb, indent );
		appendProperty( hierarchy, "Hierarchy", sb, indent );
		appendProperty( level, "Level", sb, indent );
		if( parent != null ) {
			appendStrProperty( parent.getUniqueName(), "Parent", sb, indent );
		}
		if( getChildren() != null ) {
			sb.append( "\n" ).append( indent);
			sb.append( " " ).append( "Children" ).append( "(" ).append( " " );
			int i = -1;
			for( TM1RESTMember currMember : getChildren()) {
				i++;
				if (currMember != null) {
					sb.append(currMember.getUniqueName());
				} else {
					sb.append("NULL");
				}
				if (i < getChildren().length - 1) {
					sb.append(",").append(" ");
				}
			}
			sb.append( " " );sb.append( ")" );
		}
		sb.append(")");

		return sb.toString();
	}


	/**
	 * Writes nothing when the value is null or empty, so absent string properties add no line.
	 */
	public static void appendStrProperty( String property, String propertyName, StringBuilder sb, String indent )
	{
		if (property != null && !property.isEmpty()) {
			sb.append("\n").append(indent);
			sb.append( " " ).append(propertyName).append("=").append(property);
		}
	}


	/**
	 * Hierarchy and level get the indent doubled, so their inner lines sit deeper than the
	 * member's own lines; anything else, such as the attributes map, uses its default string form.
	 */
	private static void appendProperty(Object property, String propertyName, StringBuilder sb, String indent)
	{
		if (property != null) {
			sb.append("\n").append(indent);
			if( property instanceof TM1RESTHierarchy ){
				sb.append( " " ).append(propertyName).append( "=" ).append( ((TM1RESTHierarchy) property).toString( indent+indent ));
			}else if( property instanceof TM1RESTLevel ){
				sb.append( " " ).append(propertyName).append( "=" ).append( ((TM1RESTLevel) property).toString( indent+indent ));
			}else {
				sb.append( " " ).append(propertyName).append("=").append(property);
			}
		}
	}

	@Override
	public String toString()
	{
		return toString("");
	}

}
