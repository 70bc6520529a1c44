/*
 * Models a synonym element: a named object with optional external server, catalog and schema
 * references and a target reference, all kept as string attributes. The import constructor reads
 * name and description from a result-set row via SynonymsImportRules, the second constructor takes
 * them directly, and the third rebuilds the element from parsed XML attributes. Accessors read the
 * attributes back under the same literal keys the constructors write, so those strings must stay
 * in step. A synonym has no child elements and never reports a target type.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.norbevia.relmd.metadata._schema.Synonym;
import com.ibm.norbevia.relmd.metadata._schema.properties.ExternalSchemaReference;
import com.ibm.norbevia.relmd.metadata._schema.properties.SqlObject;
import com.ibm.norbevia.relmd.metadata.import_.rules.SynonymsImportRules;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

import java.util.ArrayList;
import java.util.Collection;

/**
 * <b>'synonym'</b>  element implementation.
 */
public class SynonymElem extends ModelElement implements Synonym
{

	/** Tag name of the "synonym" element. */
	public static final String ELEMENT_SYNONYM = "synonym";
	/** Name of the "targetRef" attribute. */
	public static final String ATTRIBUTE_TARGETREF = "targetRef";

    // ----------------------------------------------------------------------------
    //   C O N S T R U C T O R S
    // ----------------------------------------------------------------------------
    public SynonymElem(SynonymsImportRules synonymsRules, VendorAccessResultSetValues resultSetValueRetrieval,
            ExternalSchemaReference externalSchemaReference) {

        // Description and name come from the row positions the rules supply. The final true marks
        // the name as mandatory, as in the other element classes.
        super(ELEMENT_SYNONYM, resultSetValueRetrieval.stringValue(synonymsRules.descriptionRecordIndex()),
                resultSetValueRetrieval.stringValue(synonymsRules.nameRecordIndex()), true);

        // The three external references come from the passed ExternalSchemaReference, not from the
        // row, so the caller must supply the schema context.
        addOptionalAttribute( "externalServerRef", externalSchemaReference.externalServerRef() );
        addOptionalAttribute( "externalCatalogRef", externalSchemaReference.externalCatalogRef() );
        addOptionalAttribute( "externalSchemaRef", externalSchemaReference.externalSchemaRef() );

        // the synonym target name is read from result set column 7
        String refSynonymTargetName = resultSetValueRetrieval.stringValue(7);
        // The target is stored with addAttribute, whereas the external references use
        // addOptionalAttribute.
        addAttribute(ATTRIBUTE_TARGETREF, refSynonymTargetName);
    }

	public SynonymElem( String objectDescription, String objectName
			, String refSynonymTargetName, ExternalSchemaReference externalSchemaReference)
	{
		super( ELEMENT_SYNONYM
				, objectDescription
				, objectName  
				, true);
		addOptionalAttribute( "externalServerRef", externalSchemaReference.externalServerRef() );
		addOptionalAttribute( "externalCatalogRef", externalSchemaReference.externalCatalogRef() );
		addOptionalAttribute( "externalSchemaRef", externalSchemaReference.externalSchemaRef() );
		addAttribute(ATTRIBUTE_TARGETREF, refSynonymTargetName);
	}
	public SynonymElem( XmlAttributeGroup attributes )
	{
		super( ELEMENT_SYNONYM, attributes);
	}

    // ----------------------------------------------------------------------------
    //   S Y N O N Y M
    // ----------------------------------------------------------------------------
	@Override
	public String externalCatalogRef()
	{
		return  attributeValue("externalCatalogRef");
	}

	@Override
	public String externalSchemaRef()
	{
		return  attributeValue("externalSchemaRef" );
	}

	@Override
	public Boolean hasExternalCatalogRef()
	{
        return null != externalCatalogRef();
	}

	@Override
	public Boolean hasExternalSchemaRef()
	{
		return null != externalSchemaRef();
	}

	@Override
	public String targetRef()
	{
		return  attributeValue(ATTRIBUTE_TARGETREF);
	}
	

	/**
	 * Returns a new empty list on every call, so a synonym contributes no children.
	 */
	@Override
    protected Collection<MetadataElement> childMetadataElements()
    {
		return new ArrayList<MetadataElement>();
    }
	

	@Deprecated
	public String getTargetRef()
	{
		return targetRef();
	}

    // ----------------------------------------------------------------------------
    //   S Q L   O B J E C T
    // ----------------------------------------------------------------------------
	@Override
	public String externalServerRef()
	{
 		return attributeValue("externalServerRef");
	}

	@Override
	public Boolean hasExternalServerRef()
	{
		return null != externalServerRef();
    }

	/**
	 * Target type is not tracked for synonyms: hasTargetType is always false and targetType always
	 * null, whatever the target reference says.
	 */
	@Override
	public Boolean hasTargetType()
    {
    	return false;
    }

    @Override
    public SqlObject.EType targetType()
    {
    	return null;
    }

}
