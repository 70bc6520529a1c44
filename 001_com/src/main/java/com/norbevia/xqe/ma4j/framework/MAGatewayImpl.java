/*
 * Opens a metadata gateway for one query request and runs that query against it. The request is
 * read from a file or taken as an element, and the query parser is rebuilt from it. The parser's
 * data source becomes a model search path, a passport is obtained if the request has none, and the
 * gateway is opened. The parser, gateway and executor are instance state, so `openModel` must run
 * before `executeQuery`, and `executeQuery` before the response getters return anything. One-time
 * configuration setup is guarded by a static flag.
 */
package com.norbevia.xqe.ma4j.framework;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.mfw4j.utilities.MFWContentHelper;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.ma.MAXNodeRuntimeException;
import com.norbevia.xqe.util.pool.XQESAXReaderPool;
import com.norbevia.xqe.util.xml.XMLUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MAGatewayImpl extends com.norbevia.xqe.ma4j.framework.MAGateway
{
	/**
	 * Only the first construction in the class's lifetime initializes the shared configuration;
	 * later instances skip it. The gateway and parser stay null until `openModel` is called.
	 */
	public MAGatewayImpl()
	{
		initializeSystem();
	}

	public void closeModel ()
	{
		// The gateway is closed before the state is reset; initialize() closes any gateway still
		// open.
		closeGateway ();
   		releaseDom();

   		initialize();
	}

	/**
	 * Returns false when no model is open. Each call replaces the executor, so the response
	 * getters reflect only the latest run.
	 */
	public boolean executeQuery()
	{
		if ( mPGW != null )
		{
			mQueryExecutor = new MAQueryExecutor(mPGW, mQueryParser, null);
			return mQueryExecutor.executeQuery();
		}

		return false;
	}

	/**
	 * Null until `executeQuery` has created an executor, and null again after `closeModel` or a
	 * new `openModel`.
	 */
	public String getResponseXML()
	{
		if (mQueryExecutor != null)
		{
			return mQueryExecutor.getResponseDOMXML();
		}
		return null ;
	}

	public Document getResponseDOM()
	{
		if (mQueryExecutor != null)
		{
			return mQueryExecutor.getResponseDOM();
		}
		return null ;
	}

	public boolean openModel(String queryFileName)
	{
		// Every open discards the previous parser and executor, and closes the previous gateway.
		initialize();
		// `parseXmlFile` throws before the gateway is opened if the file cannot be read, so a bad
		// file leaves no gateway open.
		mQueryParser.processClientRequest(parseXmlFile(queryFileName));
		openModel();

		// Failures surface as exceptions rather than a false result.
		return true;
	}

	public boolean openModel(Element rootClientRequest)
	{
		initialize();
		mQueryParser.processClientRequest(rootClientRequest);
		openModel();

		return true;
	}

	/**
	 * Null before the first `openModel`, because the constructor does not create a parser.
	 */
	public MAQueryInfo getqueryInfo()
	{
                if (mQueryParser != null)
                {
                        return mQueryParser.getQueryInfo();
                }
                else
                {
                        return null;
                }

	}

	/////////////////////////////////////////////////////////////////////
	// Private Methods
	/////////////////////////////////////////////////////////////////////

	private void initialize()
	{
		closeGateway();
		mPGW = null;
		mQueryParser = new MAQueryParser();
		setMBuilder(null);
		setMDocument(null);
		mQueryExecutor = null;
	}

	private void openModel()
	{
		String connectionType;
		String connectionString, updatedConnectionString;
		String productlocale, contentlocale, passport;
		String packagePath = null;

		connectionType = "cmSearchPath";
		connectionString = mQueryParser.getDataSource();

		updatedConnectionString = null;

		// An empty data source leaves both the package path and the model search path null.
		if (connectionString.length() > 0)
		{
			// A name without '@' is treated as a package name. For example, `Sales` becomes
			// `/content/package[@name=<literal>]`, then
			// `/content/package[@name=<literal>]/model[last()]`, which selects the package's last
			// model. The name goes through `xPathLiteral` so it forms a valid XPath literal.
			if (connectionString.indexOf("@") == -1)
			{
			    //need to convert connectStr
			    StringBuilder buffer = new StringBuilder();
				buffer.append( "/content/package[@name=" );
				buffer.append( XMLUtils.xPathLiteral( connectionString ) );
				buffer.append( "]" );

				// Return the package path version of the connection string
				packagePath = buffer.toString();

				buffer.append( "/model[last()]" );
				// Return the model path version of the connection string
				updatedConnectionString = buffer.toString();
			} else
			{
				// A value containing '@' is passed through unchanged as the search path, and the
				// package path stays null.
				updatedConnectionString = connectionString;
			}

		}

		// The parser's data source is overwritten, and it becomes null whenever no package path
		// was derived.
		mQueryParser.setDataSource(packagePath); // replace the data source name in our query parser with the package path

		mQueryParser.setModelSearchPath(updatedConnectionString);

		productlocale = mQueryParser.getProductLocale();
		contentlocale = mQueryParser.getRunLocale();
		passport = mQueryParser.getCAMPassport();

		if (passport == null)
		{
			passport = new String();
		}

		// With no passport, one is obtained by authenticating with empty credentials. It is stored
		// back in the parser so later steps see it.
		if ( "".equals(passport) )
		{
			MFWContentHelper helper = MFWContentHelper.create(contentlocale, productlocale);
			passport = helper.authenticateUser("", "", "");
			mQueryParser.setCAMPassport(passport);
		}

		openGateway(connectionType, updatedConnectionString, productlocale, contentlocale, passport);

		// Authoring locales are computed only after the gateway exists, because they are read
		// through it.
		mQueryParser.calcEffectiveAuthoringLocales(mPGW);
	}

	private void openGateway(String connectionType, String connectionString, String productlocale, String contentlocale, String passport)
	{
		MFWMetadataSource aSource = MFWMetadataSource.create("modelFM");

		aSource.addConnectionItem(connectionType, connectionString);

        MFWRequestContext aContext = MFWRequestContext.create(productlocale, contentlocale, passport);

		String sGID = "GID";
        aContext.setAdvancedIDResolution(true);

        // The previous gateway has already been closed by `initialize`, so this assignment does
        // not drop an open one.
        mPGW = MFWGateway.open(sGID, aContext, aSource);
	}

	private void closeGateway()
	{
		if (mPGW != null)
		{
			mPGW.close();
			mPGW = null;
		}
	}

	/**
	 * Each cleanup step runs even after an earlier failure. Only the first error is kept, and it
	 * is thrown after the stream is closed and the reader is returned to the pool. Every error is
	 * reported as query-file-not-found with the file name.
	 */
	private Element parseXmlFile(String queryFileName)
	{
		Document rootNode = null;

		XQESAXReaderPool readerPool = XQESAXReaderPool.getInstance();

		SAXReader aReader = null;

		InputStream fileInputStream = null;
		MAXNodeRuntimeException exception = null;
		try
		{
			aReader = readerPool.borrowReader();
			fileInputStream = new BufferedInputStream(new FileInputStream(queryFileName));

			rootNode = aReader.read(fileInputStream);
		} catch (Exception e)
		{
				exception = new MAXNodeRuntimeException(XQEMessageKeys.MA_QueryFileNotFound, e, queryFileName);
		}

		try
		{
			if (fileInputStream != null)
			{
				fileInputStream.close();
			}
		} catch (Exception e)
		{
			if ( exception == null )
				exception = new MAXNodeRuntimeException(XQEMessageKeys.MA_QueryFileNotFound, e, queryFileName);
		}

		try
		{
			if ( aReader != null )
			{
				readerPool.returnReader( aReader );
			}
		} catch (Exception e)
		{
			if (exception == null)
				exception = new MAXNodeRuntimeException(XQEMessageKeys.MA_QueryFileNotFound, e, queryFileName);
		}

		if ( exception != null )
			throw exception;

		// The parsed document is kept on the instance, so the returned element's document stays
		// referenced until `releaseDom` or the next `initialize`.
		setMDocument(rootNode);
                return rootNode.getRootElement();
	}

	private void releaseDom()
	{
		setMDocument(null);
		setMBuilder(null);
	}

    private static void initializeSystem()
    {
        if ( !mSystemInitialized )
        {
            initRequiredComponents();
            mSystemInitialized = true;
        }
    }

    private static void initRequiredComponents()
    {
        ICCLConfiguration configuration = XQECCLConfigurationFactory.getInstance();
        try
        {
            configuration.init();
        } catch ( Exception e )
        {
            throw XQERuntimeException.wrap(e);
        }
    }

    public void setMBuilder(DocumentBuilder builder) {
        mBuilder = builder;
    }

    public DocumentBuilder getMBuilder() {
        return mBuilder;
    }

    public void setMDocument(Document document) {
        mDocument = document;
    }

    public Document getMDocument() {
        return mDocument;
    }

    /**
     * Static, so it is shared by all instances and set once the configuration `init` succeeds.
     */
    private static boolean mSystemInitialized = false;

    private MFWGateway mPGW = null;
    private MAQueryParser  mQueryParser = null;
    private MAQueryExecutor mQueryExecutor = null;
    private DocumentBuilder mBuilder = null;
    private Document mDocument = null;



}
