/*
 * Runs a metadata browse against a vendor database and describes the request as XML. The run
 * method first asks the service callback whether the current user may import. If so, it resolves
 * connection parameters for the metadata source, gets vendor toolkits from the gateway, opens a
 * JDBC connection and wraps it with the callback's access handler and the vendor's session query
 * rules. A fresh BrowseResult is then handed to the browse function, which fills it through that
 * connection, and the connection is closed before run returns.
 */
package com.ibm.cognos.internal.relmd.metadata.browse;

import com.ibm.norbevia.internal.relmd.bibus.I_ServiceCallback;
import com.ibm.norbevia.internal.relmd.bibus.RelmdException;
import com.ibm.cognos.internal.relmd.vendor.connection.DatabaseAccessRequestElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata.browse.BrowseMetadataRequest;
import com.ibm.norbevia.relmd.metadata.browse.BrowseMetadataResult;
import com.ibm.norbevia.relmd.metadata.browse.MetadataBrowseRules;
import com.ibm.norbevia.relmd.metadata.browse.functions.BrowseMetadataFunction;
import com.ibm.cognos.relmd.metadata.source.MetadataSource;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.VendorRules;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;
import com.ibm.cognos.relmd.vendor.connection.VendorConnectionToolkit;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The <code>BrowseRequest</code> class implements the <code>BrowseMetadataRequest</code>
 * public interface.
 */
public class BrowseRequest extends DatabaseAccessRequestElem implements
        BrowseMetadataRequest
{
    /** Metadata source. */
    private final MetadataSource        m_dataSource;
    /** Metadata browse function. */
    private final BrowseMetadataFunction m_browseFunction;
    /** Represents the vendor type. */
    private Database.EVendorType      m_vendorType;

    public BrowseRequest( BrowseMetadataFunction browseFunction, MetadataSource dataSource ) {
        // The source goes to the superclass and is also kept here so childElements can serialize
        // it.
        super( "browseMetadataRequest", dataSource );
        m_dataSource = dataSource;
        m_browseFunction = browseFunction;
    }

    /**
     * Run the browse metadata request using the specified external service
     * callback.
     * 
     * @param serviceCallback
     *            external services associated with the specified request.
     * @param browseRules
     *            The browse-specific rules for querying the database, passed on to the browse function.
     * @throws Exception if an error occurs.
     */
    @Override
    public BrowseMetadataResult run(
            I_ServiceCallback serviceCallback,
            MetadataBrowseRules browseRules )
            throws Exception
    {
        BrowseResult browseResult = null;
        final boolean currentUserHasImportCapability = serviceCallback.currentUserHasImportCapability();
        // Without import capability no connection is opened and run returns null rather than an
        // empty result.
        if( currentUserHasImportCapability ) {
            final MetadataSource metadataSource = metadataSource();
            final ConnectionParameters connectionParameters =
                    serviceCallback.connectionParameters( metadataSource );
            final Relmd relmdGateway = RelmdGateway.relmd();
            final VendorToolkit vendorToolkit = relmdGateway.vendorToolkit();
            final VendorConnectionToolkit
                    vendorConnectionToolkit = vendorToolkit.vendorConnectionToolkit();
            // Opens a vendor connection that is closed in the finally block below, also when the
            // browse function throws.
            final Connection connection =
                    vendorConnectionToolkit.connection( connectionParameters );
            try {
            final VendorAccessHandler databaseAccessEventHandler = 
            		serviceCallback.vendorAccessHandler();
            // The vendor type comes from the connection parameters, so the vendor rules, the
            // session query rules and the browse function all follow the vendor of the source
            // actually connected to.
            final Database.EVendorType vendorType = 
            		connectionParameters.vendorType();
            final VendorRules vendorRules = vendorToolkit.vendorRules( vendorType );
            final SessionQueryRules sessionQueryRules = vendorRules.sessionQueryRules();
            final VendorAccessConnection relmdConnection = 
            		vendorToolkit.vendorAccessConnection( connection, databaseAccessEventHandler, 
            				sessionQueryRules );
            // The result exists before the function runs, so a request with no browse function
            // still returns an empty, non-null result.
            browseResult = new BrowseResult();
            if( m_browseFunction != null ) {
            	// The vendor type is set on the function before it runs against the connection.
            	m_browseFunction.setVendorType( vendorType );
                m_browseFunction.run( relmdConnection, browseRules, browseResult );
            }
            } finally {
            if( connection != null ) {
                try {
                    connection.close();
                }
                catch( SQLException e ) {
                    // Because this is thrown from the finally block, a failed close takes the
                    // place of any exception the browse function threw.
                    throw new RelmdException( RelmdException.EErrorType.client,
                            RelmdException.EErrorCode.jdbcSQLException, e );
                }
            }
            }
        }
        return browseResult;
    }

    @Override
    public Collection<? extends XmlElement> childElements() {
        // Children are listed data source first, then browse function, so the XML carries them in
        // that order.
        final ArrayList<XmlElement> childElems = new ArrayList<XmlElement>();
        childElems.add( m_dataSource.asXml() );
        childElems.add( m_browseFunction.asXml() );
        return childElems;
    }

    public void cancelRequest() {
    }

	@Override
	public BrowseMetadataFunction metadataBrowseFunction() {
		return m_browseFunction;
	}

	@Override
	public void setVendorType( Database.EVendorType vendorType ) {
		// The type is only stored here; run takes its vendor type from the connection parameters
		// instead.
		m_vendorType = vendorType;
	}

}
