package com.norbevia.mfwa4j.adaptorFM;

import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWInfoObject;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeLink;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWStringHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <pre>
 *  A SAX parser event handler for the Framework Manager models 
 *  and/or packages.  
 * </pre>
 * 
 */
final class MFWFmModelLoader extends DefaultHandler {

	
	// The resource ids for the framework manager models
	private MFWModelRes mModelRes;
	// The connection being used.
	private MFWFmConnection mOwnerConnection;
	
	// Encapsulates the stack of the
	// parent nodes for the XML
	// elements being parsed.
	private Stack<MFWNodeObject> mElements;

	// Encapsulates the content of the
	// element being parsed.
	private StringBuilder mText;
	// Encapsulates the element content
	// that does not go through XML encoding
	// (applicable mainly for expressions).
	private StringBuilder mUnTaggedExpr;
	// A flag to denote if we are processing
	// a non-tagged expression element.
	private boolean mDoUnTagExpr;

	// A flag to denote that we are skipping
	// the XML elements for this tag.
	private boolean mIgnore;
	// Skipping starts at this tag.
	private String mIgnoreTag;
	// A flag to denote a specially treated element.
	private boolean mTreatedAsText;
	// A flag to denote a model relationship end.
	private boolean mRelationLeft;
	private boolean mRelationRight;

	// A flag to denote that security objects should
	// be collected
	private boolean mCollectSecurityObj;
	// Defines the set of data security module objects
	private SortedSet<String> mSecurityObjs;
	
	// A flag used to track when processing a
	// 'parameterMapEntry' tag. When true, XML
	// elements are handled differently. 
	private boolean mParsingParameterMapEntry = false;
	

	// True when processing 'linkedNode' tags
	// which is the handling of link nodes
	// for an FM model.
	private boolean mLinkedNode;
	// True when processing 'source' elements
	// for link nodes in FM models.
	private boolean mLinkedSource;
	// The 'linkedNode' RID (e.g. dimension)
	// used to link to other models or sources.
	private short mLinkNodeRID;
	// The 'source' for the linked node.
	private MFWMetadataSource mLinkedSrc;
	// The query path for the linked model node.
	private String mLinkedNodeQuery;
	// The current XML element being processed
	// for a framework manager model.
	private MFWInfoProperty mCurrentProp;
	
	// Defines the set of security filter view object references for a model
	private SortedSet<String> mSecurityFilterViewRefs;

	
	// The XML elements this handler will ignore
	// since the corresponding framework elements
	// are not exposed by the framework objects.
	// Those are always child elemetns of some
	// element that is present in the framework
	// objects. Keeping things ordered to aid
	// debugging when necessary.
	static final private String[] gSkippedElements = new String[] {
			"access", 
			"aggregateRules", 
			"dataSources",
			"decisionRole",
			"definition",
			"determinants",
			"filters",
			"functionSets",
			"locales",
			"memberSort",
			"physicalSources",
			"previewFilters",
			"procParameters",
			"project",
			"promptInfo",
			"qosOverrides",
			"roles",
			"securityFilters",
			"sources"
			};
	
	// The defintion types used for query subjects.
	// In the case of MIM, the XXXQuery tags represent
	// an object rather than a property.
	static final private String[] gQSubjDefinitionTypes = new String[] {
			"dbQuery",
			"mdQuery",
			"modelQuery",
			"queryOperation",
			"storedProcedure"
			};

	// The elements that need to be treated as
	// text even though they will create an
	// object in the FM model hierarchy.
	static final private String[] gTreatedAsText = new String[] {
			"expression",	// DB query expression
			"format",		// prompt format
			"sql",			// stored procedure SQL
			};

	// The model relationship types (note that scope is also listed
	// as it is treated like a relationship for this parser).
	static final private String[] gRelationshipTypes = new String[] {
			"relationship",
			"relationshipShortcut",
			"scopeRelationship"
			};
	// The direction properties of a model relationship.
	static final private String[]  gRelationshipEndProps = new String[] {
			"maxcard",
			"mincard",
			"refobj"
			};
	
	// MIM encoded custom properties originating from PowerPlay Designer
	static final private String[]  gSpecialCustomProps = new String[] {
			"PPDS_CODE",
			"rootMemberRollup",
			"sourceType",
			"sourcePath"
			};
	
	// The tags used for external linked sources
	static final private String[] gLinkedSourcesSpec = new String[] {
			"connection",
			"scope",
			"signon"
			};
	
	// Constants for formatting
	static final private String TAG_SPACE = " ";
	static final private String TAG_EQ_DQUOTE = "=\"";
	static final private String TAG_DQUOTE = "\"";
	
	// Constants for CM specific XML elements
	static final private String TAG_MDDIMENSION = "mdDimension";
	static final private String TAG_EXTERNALNAME = "externalName";
	static final private String TAG_LINKEDNODE = "linkedNode";
	static final private String TAG_SOURCE = "source";
	static final private String TAG_NAME = "name";
	static final private String TAG_VALUE = "value";
	static final private String TAG_TYPE = "type";
	static final private String TAG_DYNAMICSOURCE = "dynamicSource";
	static final private String TAG_QUERYPATH = "queryPath";
	static final private String TAG_LEFT = "left";
	static final private String TAG_RIGHT = "right";
	static final private String TAG_CONNECTION = "connection";
	static final private String TAG_SCOPE = "scope";
	static final private String TAG_SIGNON = "signon";
	static final private String TAG_PARAMETERMAPENTRY = "parameterMapEntry";

	// constants for singleton RIDs
	static final private String TAG_refobjViaShortcut = "refobjViaShortcut";
	static final private String TAG_expression = "expression";
	
	// ======================================
    // Construction Methods
    // ======================================

	/**
     * Constructs a framework manager model handler instance.
     * 
     * @param aContext The active user context.
     * @param fmConnection The target framework manager connection.
     */
	MFWFmModelLoader( 
			MFWRequestContextUser aContext, 
			MFWFmConnection fmConnection )
	{
		// Initializing members for cached
		// states of processing the FM model
		mElements = new Stack<MFWNodeObject>( );
		mElements.add( fmConnection.getProjectNode( ) );
		mModelRes = MFWModelRes.getInstance( );
		mOwnerConnection = fmConnection;
		mText = new StringBuilder( "" );
		mUnTaggedExpr = new StringBuilder( "" );
		mDoUnTagExpr = false;
		mIgnore = false;
		mIgnoreTag = null;
		mTreatedAsText = false;
		mRelationLeft = false;
		mRelationRight = false;

		mCollectSecurityObj = false;
		mSecurityObjs = new TreeSet<String>();
		mSecurityFilterViewRefs = new TreeSet<String>();

		mLinkedNode = false;
		mLinkedSource = false;
		mLinkNodeRID = -1;
		mLinkedSrc = null;
		mLinkedNodeQuery = null;
	}
	
	/**
     * Destroys this instance.
     */
	public void destroy( )
	{
		mModelRes = null;
		mOwnerConnection = null;
		mElements.clear( );
	}

    // ======================================
	// SAX parsing
    // ======================================

	/**
	 * <pre>
     * A SAX Event Handler - callback on a
     * XML element begin.
     * </pre>
     *  
     * @param uri The uri qualifier of the element
     * @param localName The element name
     * @param qName The fully qualified name
     * @param attributes The list of attributes 
     */
	final public void startElement( 
					 String uri, 
					 String localName, 
					 String qName, 
					 Attributes attributes ) 
	{
		if ( mIgnore ) {
			return;
		}
		// The XML parent element
	    final MFWNodeObject topNode;
		// The framework manager model element
		MFWInfo childInfo;

		// Skipped element tags are dropped, but their children are still parsed against the
		// current stack top; this is unlike mIgnore, which drops the whole subtree.
		if ( contains( qName, gSkippedElements ) ) {
			return;
		}
		// A 'type' element directly under a dataSource node is skipped here and again in
		// endElement, so the start and end handling stay in step.
		if ( otherSkips( qName, mElements.peek( ) ) ) {
			return;
		}
		if( TAG_PARAMETERMAPENTRY.equals( qName ) ) {
			mParsingParameterMapEntry = true;
		}

		// Make sure we care to process the element.
		if( contains( qName, gTreatedAsText ) ) {
			// This is one of the elements that need to be
			// translated to text (even though it will result
			// in an object node in MIM files).
			mTreatedAsText = true;
			// Save the untagged expression text (to be used with import wizard).
			mDoUnTagExpr = TAG_expression.equals( qName );
			// The opening tag itself goes into mText, so the stored value keeps its outer element,
			// e.g. "<expression>...</expression>".
			treatAsText( true, qName, attributes );
		}
		else if( mTreatedAsText ) {
			// Inside a text-treated element, nested tags are rebuilt as markup in mText and never
			// become nodes, so the stack and the relationship flags stay untouched until the outer
			// tag closes.
			treatAsText( true, qName, attributes );
            return;
		}
		else if( TAG_LEFT.equals( qName ) 
				&& contains( mElements.peek( ).getName( ), gRelationshipTypes ) ) {
			// Model relationships endpoint we'll ignore.
			// Model scopes we'll also ignore for now.
			mRelationLeft = true;
			return;
		}
		else if( TAG_RIGHT.equals( qName ) 
				&& contains( mElements.peek( ).getName( ), gRelationshipTypes ) ) {
			// Model relationships endpoint we'll ignore.
			// Model scopes we'll also ignore for now.
			mRelationRight = true;
			return;
		}
		else if( isLinkedNodeBegin( qName, attributes ) ) {
			// We are interested in linked nodes (and sources)
			// but those need specific handling.
			return;
		}
		
		// An mdDimension element is renamed to externalName before the child info lookup,
		// whichever String instance the parser hands over.
		if ( TAG_MDDIMENSION.equals( qName ) ) {
			// The MD dimension holds the dimension name,
			// which is needed to use the tools when importing
			// PowerCube content. Rename it.
			qName = TAG_EXTERNALNAME;
		}
		else if( contains( qName, gRelationshipEndProps ) ) {
			// These are properties of the model relationship
			// and we need to add relationship directional
			// information to it.
			final StringBuilder temp = new StringBuilder( );
			// Prefixes the end side, e.g. "refobj" inside <left> becomes "leftrefobj"; with
			// neither flag set the name stays as it is.
			if( mRelationLeft )
				temp.append( TAG_LEFT );
			if( mRelationRight )
				temp.append( TAG_RIGHT );
			temp.append( qName );
			qName = temp.toString( );
		}

		// Clear the string buffer...
		if( ! mTreatedAsText ) { 
			// While text-treated, mText already holds the rebuilt markup, so it must not be
			// cleared before the element ends.
			mText.setLength( 0 );
		}
		// Get the model element's parent object node.
		topNode = mElements.peek( );
	
		// Are we processing a model query subject 
		// definition type
		if( contains( qName, gQSubjDefinitionTypes ) ) {
			// Save the query subject type with the topNode.
			// We will need it for automated identifiers.
			topNode.addProperty( mModelRes.RID_definitionType, qName );
			// We'll deal with the query subject definitions
			// in a different way when processing the model.
			return;
		}

		// Lookup the info object associated with the tag we are parsing.
		childInfo = lookupChildInfo( topNode, qName );
		// Unknown elements start ignore mode until the matching end tag. Nesting is tracked only
		// by name, so an inner element with the same name ends ignore mode early.
		if( childInfo == null ) {
			// The XML element is not used in exposed
			// framework objects. We'll ignore it.
			mIgnore = true;
			mIgnoreTag = qName;
			// An unknown tag at the start of a text-treated element drops that element's text
			// entirely, so endAsTextTreatedProperty is never reached for it.
			if ( mTreatedAsText ) {
				// We are not going to use the treated as text data.
				mTreatedAsText = false;
				mText.setLength( 0 );
				mUnTaggedExpr.setLength( 0 );
			}
			return;
		}

		// Node type 1 denotes a property node.
		if( childInfo.getNodeType( ) == MFWInfo.NODE_TYPE_PROPERTY ) {
			mCurrentProp = (MFWInfoProperty)childInfo;
		}
		else {
			// Reset the current property to null!!!
			mCurrentProp = null;
			
			MFWNodeObject objNode = null; 
			// We need an object node. 
			if( childInfo.getRID( ) == MFWModelRes.getInstance( ).RID_securityViews 
				|| childInfo.getRID( ) == MFWModelRes.getInstance( ).RID_parameterMaps ) {
				// There is a maximum of 1 child for each parent ...
				objNode = topNode.getObjectNode( childInfo.getRID( ) );
			}
			if( objNode == null ) {
				// ... up to this point. We'll create a new node.
				objNode = topNode.addObjectNode( childInfo.getRID( ) );
			}
			
			// When a new node is added to the stack,
			// it represents the current element being 
			// parsed. Put it on the stack.
			mElements.push( objNode );

			// Initialize our security objects collector.
			mCollectSecurityObj = 
					mCollectSecurityObj 
					|| childInfo.getRID( ) == mModelRes.RID_securityFilterDefinition;

			// Populate the attributes (if any).
			for (int idx = 0; idx < attributes.getLength( ); idx++ ) {
				final MFWInfo attrInfo;

				// Fetch the info object that describes the element.
				// We use the object node we just added
				// so we can check against the object's child
				// attributes in a generic way.
				attrInfo = lookupChildInfo( objNode, attributes.getQName( idx ) );
				if ( attrInfo == null ) {
					// Skipping attributes we don't care about.
					continue;
				}
				if( attrInfo.getRID( ) == MFWModelRes.getInstance().RID_locale ) {
					objNode.addProperty( 
							attrInfo.getRID( ), 
							MFWStringHelper.normalizeCRNLocale( attributes.getValue( idx ) ) );
				}
				else {
					objNode.addProperty( attrInfo.getRID( ), attributes.getValue( idx ) );
				}
			}
		}
	}

	/**
	 * <pre>
     * A SAX Event Handler - callback on a
     * XML element end.
     * </pre>
     *  
     * @param uri The uri qualifier of the element.
     * @param localName The element name.
     * @param qName The fully qualified name.
     */
	final public void endElement( 
					 String uri, 
					 String localName, 
					 String qName )
	{
		// Cleared before the ignore check so that an ignored parameterMapEntry does not leave the
		// flag set.
		if ( ( "parameterMapEntry".equals( qName ) ) ) {
			mParsingParameterMapEntry = false;
		}

		// Only the end tag that started ignore mode releases it; everything inside returns here.
		if ( mIgnore ) {
			if ( qName.equals( mIgnoreTag ) ) {
				mIgnore = false;
				mIgnoreTag = null;
			}
			return;
		}

		// Mirrors the skips in startElement: these tags pushed no node and set no property, so
		// nothing may be popped or stored for them.
		if ( contains( qName, gSkippedElements ) 
			 ||	contains( qName, gQSubjDefinitionTypes ) ) {
			return;
		}
		if ( otherSkips( qName, mElements.peek( ) ) ) {
			return;
		}

		// The XML parent element
	    final MFWNodeObject topNode;
		// Whether the element content is trimmed
		boolean trimTheValue;

		// Linked node tags are handled before the text-treated check, so link parts never reach
		// the property logic below.
		if( isLinkedNodeEnd( qName ) ) {
			// Processing a linked node - which has
			// specialized processing requirements.
			return;
		}
		
		// Some of the elements need to be treated
		// as text.
		if( mTreatedAsText ) {
			endAsTextTreatedProperty( qName );
	        return;			
		}
		
		if( TAG_LEFT.equals( qName ) ) {
			// We are at the end tag of this relationship
			// end point tag. Reset the processing flag.
			mRelationLeft = false;
			return;
		}
		else if( TAG_RIGHT.equals( qName ) ) {
			// We are at the end tag of this relationship
			// end point tag. Reset the processing flag.
			mRelationRight = false;
			return;
		}

		// Get the model element's parent object node,
		// now that we are re-focusing to the parent.
		topNode = mElements.peek( );
	
		// Should we trim white spaces from the text content
		// of the element being parsed now.
		trimTheValue = true;
		// External names and parameter map values keep their surrounding whitespace; every other
		// value is trimmed.
		if( TAG_EXTERNALNAME.equals( qName ) 
			 || ( mParsingParameterMapEntry && TAG_VALUE.equals( qName ) )) {
			// Except for the external name (we need it to import from PowerCube)
			// and for parameter map entries which can contain whitespace.
			trimTheValue = false;
		}
		// Trim the string content away from white spaces if needed.
		final String textValue = trimTheValue ? myTrim( mText ) : mText.toString();

		if( ( textValue != null) && (textValue.length( ) > 0 ) ) {
			// We have element content to process.
			if( mCurrentProp == null ) {
				// No element attribute. The parser handles the
				// "_Value" keyword to denote omitted attribute.
				topNode.addProperty( 
						mModelRes.RID__Value, 
						textValue );
			} else {			
				if( mCurrentProp.getRID( ) == MFWModelRes.getInstance( ).RID_locale
					 || mCurrentProp.getRID( ) == MFWModelRes.getInstance( ).RID_defaultLocale ) {
					topNode.addProperty( 
							mCurrentProp.getRID( ), 
							MFWStringHelper.normalizeCRNLocale( textValue ) );
				} else {
					topNode.addProperty( 
							mCurrentProp.getRID( ), 
							textValue );
				}
			}
		}
		// Generate the ID(s) for this node
		mOwnerConnection.getIDGenerator( ).generate( topNode, mCurrentProp );

		// Reset the string buffer
		mText.setLength( 0 );

		// Property end: no node was pushed for it, so the stack stays as it is.
		if( mCurrentProp != null ) {
			// Clear the current property.
			if( mCollectSecurityObj ) {
				if( mCurrentProp.getRID( ) == mModelRes.RID_cmSearchPath ) {
					// Add the CMSearchPath for a data security object and
					// we're done with collecting them for the time being.
					if( textValue != null && textValue.length( ) > 0 ) {
						// Avoid garbage 
						mSecurityObjs.add( textValue );
					}
					// Only one search path is collected per security filter definition; the flag
					// must be set again by the next definition.
					mCollectSecurityObj = false;
				} else if( mCurrentProp.getRID( ) == mModelRes.RID_viewref ) {
					if( textValue != null && textValue.length( ) > 0 ) {
						mSecurityFilterViewRefs.add( textValue );
					}
					mCollectSecurityObj = false;
				}
			}

			mCurrentProp = null;
		} else {
			// We are at an end of an element. 
				
			// Remove the top element from the
			// stack.
			mElements.pop( );

			// See if we are processing a custom
			// property for PowerPlay content.
			if( topNode.getNameRID( ) == mModelRes.RID_property ) {
				// Could be a really special PowerPlay
				// related custom property. Let's see
				final String nameProp;
				nameProp = topNode.getPropertyValue( mModelRes.RID_name );
				if( nameProp != null ) {
					if ( contains( nameProp, gSpecialCustomProps ) ) {
						// Awesome. Let's fix this one
						fixCustomProperty( topNode, nameProp );
					}
					else if( TAG_DYNAMICSOURCE.equals( nameProp ) ) {
						// If this is a dynamic source related to a LWM
						// source, this node needs to establish an 
						// additional link to the appropriate meta-data source.
						setupLinkToLWMSource( topNode );
					}
				}
			}
		}

	}
	
	/**
	 * Helper method to process text treated properties at the end tag.
	 * 
	 * @param qName
	 */
	private void endAsTextTreatedProperty( String qName ) {

		// A text-treated element must have resolved to a property, so its start tag set
		// mCurrentProp.
		MFWException.ASSERT( mCurrentProp != null, "Expecting a valid text-treated property" );
		
		treatAsText( false, qName, null );
		// Nested end tags inside the text-treated element only add markup; the property is stored
		// when the outer tag named in gTreatedAsText closes.
		if( ! contains( qName, gTreatedAsText ) ) {
			// The end tag does not denote we are done processing the text treated node.
			return;
		}
		
		mTreatedAsText = false;
		
		// Unlike endElement, no ID generation or stack change happens here, since text-treated
		// elements create no node.
		final String textValue = myTrim( mText );
		if( ( textValue != null) && (textValue.length( ) > 0 ) ) {
			// We have text to process!
			final MFWNodeObject topNode = mElements.peek( );
			topNode.addProperty( 
				mCurrentProp.getRID( ), 
				textValue );
		}
		// We are done with processing the text
		// representation of the element rather
		// than an actual object node
		mText.setLength( 0 );

		// Do we need to save the un-tagged expression (if any)
		if( mDoUnTagExpr && mUnTaggedExpr.length( ) > 0 ) {
			final String unTaggedTextValue = myTrim( mUnTaggedExpr );
			if( ( unTaggedTextValue != null) && (unTaggedTextValue.length( ) > 0 ) ) {
				// We have text to process!
				final MFWNodeObject topNode = mElements.peek( );
				topNode.addProperty( mModelRes.RID_unTaggedExpression, unTaggedTextValue );
			} 
		}
		// we're done with this
		mDoUnTagExpr = false;
		mUnTaggedExpr.setLength( 0 );
		mCurrentProp = null;			
		
	}

	/**
	 * <pre>
     * A SAX Event Handler - callback on
     * an XML element content.
     * </pre>
     *  
     * @param data The character data read by the parser.
     * @param posStart The start position for 
     *                 encountered character.
     * @param length The read length.
     */
	final public void characters( char[] data, int posStart, int length ) {

		if ( mIgnore ) {
			return;
		}
		// Text-treated content is escaped because mText also holds rebuilt tags; the untagged copy
		// keeps the raw characters.
		if( mTreatedAsText ) {
			myXmlEncodeAndAppend( data, posStart, length, mText );
			if( mDoUnTagExpr  ) {
				// We need to save the un-tagged expression text.
				mUnTaggedExpr.append( data, posStart, length );
			}
		} else {
			mText.append( data, posStart, length );
		}
	}

	// *******************************
	//	Helpher Methods
	// *******************************

	/**
	 * Helper method which helps determine if an FM model 
	 * or package has any relational data sources.
	 *  
	 * @param projectRootNode
	 */
	private boolean isFmModelWithRelationalDataources( MFWNodeObject projectRootNode ) {
		MFWException.ASSERT( projectRootNode != null, "Invalid root node to determine if FM model is relational" );

		// Right now the flag is based on the dataSource tag found in FM models
		for (final Object dataSource : projectRootNode.getObjectNodes( mModelRes.RID_dataSource ) ) {
			final MFWNodeObject datasourceObjectNode;
			if( dataSource instanceof MFWNodeObject == false ) {
				// skipping
				continue;
			}
			datasourceObjectNode = (MFWNodeObject) dataSource;
			if( datasourceObjectNode.getNameRID( ) == mModelRes.RID_dataSource ) {
				final String queryType = datasourceObjectNode.getPropertyValue( mModelRes.RID_queryType );
				if( queryType == null ) {
					return true;
				}
				else if( "relational".equals( queryType ) ) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * <pre>
     * Performs the post load actions on the resulting
     * model.
     * </pre>
     *  
     * @param projNode The project node.
     * @param aSource The meta-data source we're loading.
     */
	void doPostLoad( MFWNodeObject projNode, MFWMetadataSource aSource ) {

		// Both blocks reuse this variable; each non-empty set gets its own object node on the
		// project.
		MFWNodeObject objDataSecurity = null;
		// The TreeSets give sorted, duplicate-free paths and refs, so the output order does not
		// depend on document order.
		if( ! mSecurityObjs.isEmpty( ) ) {
			objDataSecurity = projNode.addObjectNode( mModelRes.RID_modelDataSecurityObjects );
			for (final String secObj : mSecurityObjs ) {
				objDataSecurity.addProperty( mModelRes.RID_cmSearchPath, secObj );
			}
		}

		if( ! mSecurityFilterViewRefs.isEmpty( ) ) {
			objDataSecurity = projNode.addObjectNode( mModelRes.RID_modelDataViewrefObjects );
			for (final String secObj : mSecurityFilterViewRefs ) {
				objDataSecurity.addProperty( mModelRes.RID_viewref, secObj );
			}
		}
		// See if we need to add a link to the implied
		// physical source (for relational FM design 
		// data source models).
		setupLinkToImpliedFmPhysicalSource( projNode, aSource );
		
	}

	/**
	 * <pre>
	 *  Very simple way to determine when an FM model needs a link to the
	 *  meta-data it would translate to via FMClient (that is LWM)
	 * </pre>
	 * 
	 * @param projectRootNode
	 */
	private void setupLinkToImpliedFmPhysicalSource( MFWNodeObject projectRootNode, MFWMetadataSource aSource )
	{ 
		MFWException.ASSERT( projectRootNode != null, "Invalid root node for physical source to FM model" );
		// Only models with a relational data source get the implied physical source.
		if( ! isFmModelWithRelationalDataources( projectRootNode ) ) {
			// Not interested. Only applies to FM models with relational data sources
			return;
		}	

		final short ridPhysicalSrc = mModelRes.getResourceID( "physicalSource" );
		
		final List<MFWNodeLink> projLinks = projectRootNode.getLinkNodes( );
		// An existing physicalSource link is left as it is and no second link is added.
		for ( int idx = 0; projLinks != null && idx < projLinks.size( ); idx++ ) {
			final MFWNodeLink aProjLink; 
			aProjLink = projLinks.get( idx );
			if( aProjLink.getLinkChildRID( ) == ridPhysicalSrc ) {
				// A physical source link is already defined. Nothing to do!
				return;
			}
		}

		// We will create a static physical source for this model.
		final MFWMetadataSource aPhysSourceStatic;
		aPhysSourceStatic = MFWMetadataSource.create( "modelPhysicalFM" );
		
		// The static physical source uses the same
		// Content Manager search path as the model source.
		final String modelCMPath = (String) aSource.getConnectionItem( "cmSearchPath" );
		if( modelCMPath != null ) {
			aPhysSourceStatic.addConnectionItem( "cmSearchPath", modelCMPath );
		}
		
		// Adding the model file path (for completeness).
		final String modelFilePath = (String) aSource.getConnectionItem( "modelFilePath" );
		if( modelFilePath != null ) {
			aPhysSourceStatic.addConnectionItem( "modelFilePath", modelFilePath );
		}

		final short idLinkSrcStatic; 
		// findOrAddLink is given the static source and the project node; the returned id is used
		// by both link nodes below.
		idLinkSrcStatic = mOwnerConnection.getCluster( ).getLinkManager( ).findOrAddLink( aPhysSourceStatic, projectRootNode );

		projectRootNode.addLinkNode( ridPhysicalSrc, idLinkSrcStatic, "/physicalSources/physicalSource" );
		projectRootNode.addLinkNode( mModelRes.RID_physMDExtractFeedback, idLinkSrcStatic, "/physicalSources/physMDExtractFeedback" );
	
	}
	
	// *******************************
	//	Handling of linked nodes
	// *******************************

	/**
	 * Determines if the XML element is for
	 * processing a linked node and processes
	 * it if that is the case.
	 * 
	 * @param sName The XML element.
	 * @param atts The XML element attributes.
	 * @return True when linked node processing
	 *         is done and false otherwise.
	 */
	final private boolean isLinkedNodeBegin( String sName, Attributes atts )
	{
		boolean bResult;
		bResult = false;
		// The linkedNode tag always counts as link handling; source, queryPath and spec tags count
		// only while the matching flag is set.
		if( TAG_LINKEDNODE.equals( sName ) ) {
			// the start of the link node
			beginLinkedNode( atts );
			bResult = true;
		}
		else if( mLinkedNode && TAG_SOURCE.equals( sName ) ) {
			// the start of link node (external) source
			beginLinkedSource( atts );
			bResult = true;
		}
		else if( mLinkedNode && TAG_QUERYPATH.equals( sName ) ) {
			// the query path for the native node in
			// the external reference
			MFWException.ASSERT(
					atts != null
					&& atts.getLength( ) == 1 
					&& TAG_VALUE.equals( atts.getQName( 0 ) ),
					"Expecting a valid 'value' attribute for link queryPath element" );
			// The query path is kept until endLinkedNode uses it; it is never reset there, so a
			// later linked node without a queryPath reuses the last one.
			mLinkedNodeQuery = atts.getValue( 0 );
			bResult = true;			
		}
		else if( mLinkedSource && contains( sName, gLinkedSourcesSpec ) ) {
			// Processing the source specification
			// in the external reference
			doLinkedSourceSpec( sName, atts );
			bResult = true;
		}
		
		return bResult;
	}

	/**
	 * Helper method that processes the start of
	 * a 'source' XML element in a linked node
	 * definition in a framework manager model.
	 *  
	 * @param atts The list of attributes found
	 *             in the XML element.
	 */
	final private void beginLinkedSource( Attributes atts )
	{
		// This is the begin of a source for the linked node
		mLinkedSource = true;
		// .. we need to cache that to include in the link later
		MFWException.ASSERT(
				atts != null
				&& atts.getLength( ) == 1 
				&& TAG_TYPE.equals( atts.getQName( 0 ) ),
				"Expecting a valid 'type' attribute for link source element" );
		mLinkedSrc = MFWMetadataSource.create( atts.getValue( 0 ) );

	}

	/**
	 * Helper method that processes the start of
	 * a linked node definition in a framework manager model.
	 * 
	 * @param atts The list of attributes found in the XML element.
	 */
	final private void beginLinkedNode( Attributes atts )
	{
		final MFWNodeObject   topNode;
		final MFWInfo         objInfo;
		
		// The nodes linking to external references cannot be
		// nested themselves.
		MFWException.ASSERT( ! mLinkedNode, "Nested linked nodes are not expected");
		
		mLinkedNode = true;
		// We have a link to an external model/package/whatever!
		MFWException.ASSERT(
				atts != null
				&& atts.getLength( ) == 1 
				&& TAG_TYPE.equals( atts.getQName( 0 ) ),
				"Expecting a valid 'type' attribute for link element" );

		// Get the framework manager element that
		// translates to the linked node, from the
		// model element's parent object node.
		topNode = mElements.peek( );
		// The type attribute names the child element kind that the link stands for under the
		// current parent.
		objInfo = lookupChildInfo( topNode, atts.getValue( 0 ) );
		MFWException.ASSERT(objInfo != null,
			atts.getValue( 0 ), " is not a valid child for the parent and cannot be used as a linked node" );
		mLinkNodeRID = objInfo.getRID( );

	}

	/**
	 * Determines if the XML element is for
	 * processing the end of a linked node and
	 * processing it if that is the case.
	 * 
	 * @param sName The XML element.
	 * @return True when linked node end processing
	 *         is done and false otherwise.
	 */
	final private boolean isLinkedNodeEnd( String sName )
	{
		boolean bResult;
		bResult = false;
		if( TAG_LINKEDNODE.equals( sName ) ) {
			// the end of the link node
			endLinkedNode( );
			bResult = true;
		}
		else if( mLinkedSource && TAG_SOURCE.equals( sName ) ) {
			// end link node source processing
			mLinkedSource = false;
			bResult = true;
		}
		else if( mLinkedNode && TAG_QUERYPATH.equals( sName ) ) {
			bResult = true;			
		}
		else if( mLinkedSource && contains( sName, gLinkedSourcesSpec ) ) {
			// Source spec processing
			bResult = true;
		}
		
		return bResult;
	}

	/**
	 * Processes the FM model source
	 * specification for a linked
	 * node.
	 * 
	 * @param sName The XML element (e.g. connection).
	 * @param atts The XML element attributes.
	 */
	final private void doLinkedSourceSpec( String sName, Attributes atts )
	{
		
		// The attributes must always be 'name' and 'value'
		MFWException.ASSERT(
				atts != null
				&& atts.getLength( ) == 2 
				&& TAG_NAME.equals( atts.getQName( 0 ) ) 
				&& TAG_VALUE.equals( atts.getQName( 1 ) ),
				"Expecting valid 'name' and 'value' attributes for link source element" );
		
		final String sNameAttr = atts.getValue( 0 );
		final String sValueAttr = atts.getValue( 1 );
		
		// See what this is
		if( TAG_CONNECTION.equals( sName ) ) {
			// This needs a preceding source element; mLinkedSrc is set only by beginLinkedSource.
			mLinkedSrc.addConnectionItem( sNameAttr, sValueAttr );
		}
		else if( TAG_SCOPE.equals( sName ) ) {
			mLinkedSrc.addScope( sNameAttr, sValueAttr );
		}
		else if( TAG_SIGNON.equals( sName ) ) {
			mLinkedSrc.addSignon( sNameAttr, sValueAttr );
		}
		else {
			// this is not expected
			MFWException.ASSERT( false, "Unexpected linked source connection spec:", sName );
		}
		
	}
	
	/**
	 * Processes the end of a linked node definition in
	 * an XML document.
	 */
	final private void endLinkedNode( )
	{
		final MFWNodeObject parentNode;
		final short idLinkSrc;
		
		MFWException.ASSERT( mLinkedSrc != null, "The linked node source cannot be NULL" );
		MFWException.ASSERT( mLinkNodeRID != -1, "The linked node type cannot be unknown" );
		MFWException.ASSERT( mLinkedNodeQuery != null, "The linked node query path cannot be empty" );

		parentNode = mElements.peek( );
		
		idLinkSrc = mOwnerConnection.getCluster( ).getLinkManager( ).findOrAddLink( mLinkedSrc, parentNode );
		
		// Reset the temporary storage
		mLinkedSrc = null;
		mLinkedNode = false;
		
		parentNode.addLinkNode( mLinkNodeRID, idLinkSrc, mLinkedNodeQuery );
		
	}

	/**
	 * Called to setup the link from the FM client
	 * dynamic source to the actual meta-data in 
	 * LWM.
	 * 
	 * @param dynSrcNode
	 */
	void setupLinkToLWMSource( MFWNodeObject dynSrcNode )
	{

		final String valueProp;
		final MFWFmDynamicSource dynSrc;
		
		valueProp = dynSrcNode.getPropertyValue( MFWModelRes.getInstance( ).RID__Value );
		// With no value text there is nothing to parse into a dynamic source.
		if( valueProp == null ) return;
		
		final MFWNodeObject linkParent;
		// Check if this is dynamic content
		linkParent = dynSrcNode.getParentObject( );
		final List<MFWNodeObject> outList;
		outList = new ArrayList<MFWNodeObject>( 1 );
		linkParent.findObjectNodes( 
				mModelRes.RID_property, 
				mModelRes.RID_name,
				"dynamicContent", 
				outList );
		// Exactly one dynamicContent property with the value "true" must sit on the parent; zero
		// or duplicates skip the link.
		if( outList.size( ) != 1
				|| ! "true".equals( outList.get(0).getPropertyValue( mModelRes.RID__Value ) ) ) {
			// Dealing only with dynamic content
			return;
		}
		
		dynSrc = MFWFmDynamicSource.create( valueProp );
		
		final MFWMetadataSource aLWMSrc;
		aLWMSrc = MFWMetadataSource.create( dynSrc.getDataSourceType( ) );
		
		aLWMSrc.addConnectionItem( "cmDataSource", dynSrc.getCMDataSource( ) );
		final String tempValue;
		tempValue = dynSrc.getOtherValue( 
				"attributeDimensionsAsProperties" );
		// Only an explicit "false" adds the attribute item; a missing value adds nothing.
		if( "false".equals( tempValue ) ) {
			aLWMSrc.addConnectionItem( 
					"attribute",
					"dimension" );
		}
		
		if( dynSrc.getCatalog( ) != null ) {
			aLWMSrc.addScope( "catalog", dynSrc.getCatalog( ) );
		}
		if( dynSrc.getSchema( ) != null ) {
			aLWMSrc.addScope( "schema", dynSrc.getSchema( ) );
		}

		if( dynSrc.getCube( ) != null ) {
			aLWMSrc.addScope( "cube", dynSrc.getCube( ) );
		}
		
		final Iterator keyValuePairs = dynSrc.getAliasInfo( ).iterator( );
		while( keyValuePairs.hasNext( ) ) {
			final Map.Entry aPair = (Map.Entry) keyValuePairs.next( );
			aLWMSrc.addAlias( (String) aPair.getKey( ), (String) aPair.getValue( ) );
		}
		
		// Adding the query stack for good measure and case we need
		aLWMSrc.addConnectionItem( "queryStack", mOwnerConnection.getQueryStack( ) );

		final short idLinkSrc;
		idLinkSrc = mOwnerConnection.getCluster( ).getLinkManager( ).findOrAddLink( aLWMSrc, linkParent );
		
		// All five link nodes point into the first namespace of the linked source.
		linkParent.addLinkNode( mModelRes.RID_dimension, idLinkSrc, "/project/namespace[0]/dimension" );
		linkParent.addLinkNode( mModelRes.RID_folder, idLinkSrc, "/project/namespace[0]/folder" );
		linkParent.addLinkNode( mModelRes.RID_scopeRelationship, idLinkSrc, "/project/namespace[0]/scopeRelationship" );
		linkParent.addLinkNode( mModelRes.RID_calculation, idLinkSrc, "/project/namespace[0]/calculation" );
		linkParent.addLinkNode( mModelRes.RID_shortcut, idLinkSrc, "/project/namespace[0]/shortcut" );

		// Mark the link parent as a cube and record its type
		linkParent.addProperty( 
				MFWModelRes.getInstance( ).getResourceID( "isCube" ), 
				true );
		linkParent.addProperty( 
				MFWModelRes.getInstance( ).getResourceID( "cubeType" ), 
				dynSrc.getDataSourceType( ) );
		linkParent.addProperty( 
				MFWModelRes.getInstance( ).getResourceID( "cubeCMDataSource" ), 
				dynSrc.getCMDataSource( ) );
		
		// We can clean things
		dynSrc.destroy( );
		
	}

	// *******************************
	//	Other Helper Methods
	// *******************************

	/**
	 * Helper method that checks if a string is listed in a 
     * given array of elements.
     * 
	 * @param tagName The string to verify
	 * @param anArray The array of strings to search.
	 * @return True if the string is contained in
     *         the array and false otherwise.
	 */
	private boolean contains( String tagName, String[] anArray )
	{
		boolean bFound;
		
		bFound = false;
		for( int idx = 0; ! bFound && idx < anArray.length; idx++ ) {
			// Uses the tag name's equals, so a null tagName throws while null array entries simply
			// do not match.
			bFound =  tagName.equals( anArray[idx] );
		}
		return bFound;
	}
	
	/**
	 * Helper method to determine some additional
	 * skips that cannot be inferred only from the
	 * current XML element.
	 * 
	 * @param tagName The XML element that was read.
	 * @param topNode The top node on the objects stack. 
	 * @return True if the element is to be skipped 
	 *         and false otherwise.
	 */
	boolean otherSkips( String tagName, MFWNode topNode )
	{
		if( ( TAG_TYPE.equals( tagName ) )
			&& topNode.getNameRID( ) == MFWModelRes.getInstance( ).RID_dataSource ) {
			return true;
		}
		return false;
	}

	/**
	 * Helper method to convert the PowerPlay
	 * Designer custom property name/value
	 * pair.
     * 
	 * @param objNode The XML element (i.e. property)
	 * @param nameProp The property/attribute name.
	 */
	private void fixCustomProperty( MFWNodeObject objNode, String nameProp )
	{
		String sValue;
		MFWNodeObject parentNode;
		
		sValue = objNode.getPropertyValue( MFWModelRes.getInstance( ).RID__Value );
		// A missing value becomes an empty string, so the parent still gets the property.
		if( sValue == null ) {
			// Take care of empty encoded values
			sValue = "";
		}
		
		parentNode = objNode.getParentObject( );
		
		// The property name becomes the resource key, e.g. PPDS_CODE is stored on the parent under
		// getResourceID("PPDS_CODE").
		parentNode.addProperty(
			mModelRes.getResourceID( nameProp ),
			sValue );

	}

	/**
	 * Helper method to deal with XML elements that need
	 * to be treated as text.
	 * 
	 * @param bBeginElm True for a begin tag, false for an end tag.
	 * @param sElmName
	 * @param attributes
	 */
	private void treatAsText( boolean bBeginElm, String sElmName, Attributes attributes )
	{
		// End tags keep only the name; the attributes were written at the start tag.
		if( ! bBeginElm ) {
			// Do the ending tag and return.
			mText.append( "</" );
			mText.append( sElmName );
			mText.append( ">" );
			return;
		}
		// Begin of an element to process as text.
		mText.append( "<" );
		mText.append( sElmName );
		
		// add attributes if any
		for( int idx = 0; attributes != null && idx < attributes.getLength( ); idx++ ) {
			mText.append( TAG_SPACE );
			mText.append( attributes.getQName( idx ) );
			mText.append( TAG_EQ_DQUOTE );
			// Attribute values are appended as they are, without the escaping used for character
			// data.
			mText.append( attributes.getValue( idx ) );
			mText.append( TAG_DQUOTE );
		}
		
		// Need to properly close the text tag.
		mText.append( ">" );	
	
		// Drops the untagged copy only when a refobjViaShortcut tag opens inside an expression
		// while mDoUnTagExpr is still set; the tagged text in mText is kept either way.
		if( 
			// We impose this restriction since this support is intended
			// only for creating command blocks via the import wizard.
			mDoUnTagExpr
			// We impose this restriction because we do not allow shortcuts
			// within expressions
			&&
			(
			( mCurrentProp != null && mCurrentProp.getRID( ) == mModelRes.RID_expression ) 
			||
			( mCurrentProp == null && TAG_expression.equals( sElmName ) )
			)
			&&
			TAG_refobjViaShortcut.equals( sElmName )
			) {
			// Stop we saving the untagged version of the expression
			mDoUnTagExpr = false;
			// Clearing here means endAsTextTreatedProperty finds an empty buffer and adds no
			// untagged expression property for this element.
			mUnTaggedExpr.setLength( 0 );
		}
	}
	
	/**
	 * <pre>
     * Encapsulation of getting the info object
     * associated with the node's object associated
     * element name and further getting the child
     * info that corresponds to the child element name.
     * </pre>
	 * 
	 * @param objNode The object node of interest.
	 * @param childName The child element name (could
	 *                  be an attribute in the XML elm).
	 * @return The child info for the object when found
	 *         and null otherwise.
	 */
	private MFWInfo lookupChildInfo( MFWNodeObject objNode, String childName )
	{
		// The framework manager object
		final MFWInfoObject objInfo;
		
		// Assumes every stacked node's info is an MFWInfoObject; the cast fails otherwise.
		objInfo = objNode.getObjectInfo( );
		
		return objInfo.findChildInfo( childName ); 
	
	}

	/**
	 * Returns null, never "", for empty or all-whitespace input; e.g. "  ab " gives "ab".
	 */
	private static String myTrim( StringBuilder inStr )
	{
		String outStr;
		outStr = null;
		
		if( inStr.length( ) == 0 ) {
			// just a shortut
			return outStr;
		}
		
		int idxBegin;
		int maxLen;
		int idxEnd;
		
		maxLen = inStr.length( );
		idxBegin = 0;
		for( ; idxBegin < maxLen && Character.isWhitespace( inStr.charAt( idxBegin ) ); idxBegin++ );
		if( idxBegin == maxLen ) {
			// damn nothing there.
			return null;
		}

		idxEnd = maxLen - 1;
		// This loop always stops at or after idxBegin, since a non-whitespace character was found
		// there.
		for( ; idxEnd >= 0 && Character.isWhitespace( inStr.charAt( idxEnd ) ); idxEnd-- );

		outStr = inStr.substring( idxBegin, idxEnd + 1 );
		
		return outStr;
	}

	/**
	 * <pre>
     * XML encodes the given characters and appends
     * them to a string.
     * </pre>
     *  
	 * @param data The characters to process.
	 * @param posStart The start position in the characters.
	 * @param length The number of characters to process.
	 * @param strAppendTo The string
     * where the processed
     * and encoded characters
     * are appended.
	 */
	private static void myXmlEncodeAndAppend( 
							char[] data, 
							int posStart, 
							int length, 
							StringBuilder strAppendTo )
	{
		int  idx;
		char ch;
		
		// Re-encode token as XML
		for( idx = posStart; idx < posStart + length; idx++ ) {
		
			ch = data[idx];
			switch( ch ) 
			{
				case '<':
					strAppendTo.append ( "&lt;" );
					break;
				
				case '>':
					strAppendTo.append ( "&gt;" );
					break;
				
				case '&':
					strAppendTo.append ( "&amp;" );
					break;
									
				default:
					strAppendTo.append (ch);
			}
		
		} 

	}

}
