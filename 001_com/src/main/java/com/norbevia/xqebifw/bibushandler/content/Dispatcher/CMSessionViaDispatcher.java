/*
 * Builds a session object from a Content Manager query and fills the inherited identity list,
 * tenant ID and, optionally, the effective global parameters map. The constructor hands a Runnable
 * to the request environment's CM executor. The Runnable resets the envelope on the executor
 * thread and then calls queryForCMInfo, which reads the mNeedToGetGlobalParamsFromCM flag. A usage
 * timer is started before the executor call and is passed to updateCMUsageStats in a finally
 * block.
 */
package com.norbevia.xqebifw.bibushandler.content.Dispatcher;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQESOAPFaultException;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.parameters.GlobalParametersUtil;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.Timer;
import com.norbevia.xqebifw.bibushandler.content.CMEntityPool;
import com.norbevia.xqebifw.bibushandler.content.CMQuery;
import com.norbevia.xqebifw.bibushandler.content.CMSession;
import com.norbevia.xqebifw.bibushandler.content.CMSessionIdentity;

import java.util.List;

import org.dom4j.Element;

/**
 * Queries for and holds session information from Content Manager.
 */
public final class CMSessionViaDispatcher extends CMSession {
	private static final String ITEM_PROPERTY = "item";
	private static final String VALUE_PROPERTY = "value";
	private static final String NAME_PROPERTY = "name";
	private static final String EFFECTIVE_GLOBAL_PARAMS = "effectiveGlobalParameters";
	/**
	 * Decides whether effectiveGlobalParameters is requested and parsed; queryForCMInfo clears it
	 * after the first result carrying that property, so later results cannot replace the parsed
	 * map.
	 */
	private boolean mNeedToGetGlobalParamsFromCM = false;

	/**
	 * Creates an instance of this class with info from Content Manager. The
	 * effective global parameters are not queried.
	 * 
	 * @param env the RequestEnvironment
	 * @return the CMSessionViaDispatcher
	 */
	public static CMSession create ( IRequestEnvironment env )
	{
		// Same as calling create(env, false).
		boolean needToGetGlobalParamsFromCM = false;
		return new CMSessionViaDispatcher ( env, needToGetGlobalParamsFromCM );
	}

	/**
	 * Creates an instance of this class with info from Content Manager.
	 * 
	 * @param env the RequestEnvironment
	 * @param needToGetGlobalParamsFromCM whether effective global parameters
	 *           should be queried from CM.
	 * @return the CMSessionViaDispatcher
	 */
	public static CMSession create ( IRequestEnvironment env,
	      boolean needToGetGlobalParamsFromCM )
	{
		return new CMSessionViaDispatcher ( env, needToGetGlobalParamsFromCM );
	}

	private CMSessionViaDispatcher ( IRequestEnvironment env,
	      boolean needToGetGlobalParamsFromCM )
	{
		// Set before the executor call because queryForCMInfo, run inside the Runnable, reads this
		// flag.
		mNeedToGetGlobalParamsFromCM = needToGetGlobalParamsFromCM;
		// track CM usage for the query run on the CM request executor.
		final Timer timer = CMQuery.getAndStartTimerForUsageStats ();

		// The finally block records usage statistics for the started timer even when execute or
		// the query throws.
		try
		{
			((RequestEnvironment) env).getCMRequestExecutor ().execute (
			      new Runnable ()
			      {

				      @Override
				      public void run ()
				      {
					      // Reset the Bibus Header of the RequestEnvironment on the
					      // executor thread before querying.
					      ((RequestEnvironment) env).resetEnvelopeFromExecutor ();
					      queryForCMInfo ( env );
				      }
			      } );
		}
		finally
		{
			CMQuery.updateCMUsageStats ( timer );
		}
	}

	private void queryForCMInfo ( IRequestEnvironment env )
	{

		Element biBusHeader = env.getBibusHeader ();
		ContentManagerQueryCommand queryCommand = CMEntityPool
		      .instance ().createCMQuery ();
		queryCommand.setQueryObject ( "~~" );
		// The command gets its own cloned and detached copy of the header rather than the element
		// in the environment's document.
		queryCommand.setBIBusHeader ( (Element) ((Element) biBusHeader.clone ()).detach () );
		queryCommand.addQueryPropertyName ( PropEnum.defaultName.getValue () );
		queryCommand.addQueryPropertyName ( PropEnum.searchPath.getValue () );
		queryCommand.addQueryPropertyName ( PropEnum.identity.getValue () );
		queryCommand.addQueryPropertyName ( PropEnum.tenantID.getValue () );
		// The property is added only when asked for, and the parsing block below checks the same
		// flag, so both steps agree.
		if (mNeedToGetGlobalParamsFromCM)
			queryCommand.addQueryPropertyName ( PropEnum.effectiveGlobalParameters.getValue () );

		List<CMClass> resultList = null;
		try
		{
			queryCommand.execute ();
			resultList = CollectionCast.uncheckedCast ( queryCommand.getResultList () );
			for (CMClass aClass : resultList)
			{

				// The identity property is read without checking that it was returned. Each of its
				// items adds one CMSessionIdentity, built from its searchPath value text and its
				// type attribute; identities from several results accumulate.
				Element anElement = aClass.getPropertyAsElement ( PropEnum.identity
				      .getValue () );
				Element value = anElement.element ( VALUE_PROPERTY );
				List<Element> items = CollectionCast.uncheckedCast ( value
				      .elements ( ITEM_PROPERTY ) );
				for (Element anItem : items)
				{
					identities.add ( new CMSessionIdentity (
					      anItem.element ( "searchPath" ).element ( VALUE_PROPERTY )
					            .getText (), anItem.attributeValue ( "type" ) ) );
				}

				// The tenant ID is set only when the property came back; with several results, the
				// last one carrying it wins.
				if (aClass.getPropertyList ().contains ( PropEnum.tenantID.getValue () ))
				{
					Element tenantIDProp = aClass.getPropertyAsElement ( PropEnum.tenantID
					      .getValue () );
					Element tenantIDVal = tenantIDProp.element ( VALUE_PROPERTY );
					sessionTenantID = tenantIDVal.getText ();
				}
				if (mNeedToGetGlobalParamsFromCM && aClass.getPropertyList ().contains ( EFFECTIVE_GLOBAL_PARAMS))
				{
					Element globParamElement = aClass.getPropertyAsElement ( EFFECTIVE_GLOBAL_PARAMS);
					Element globParamValueElement = globParamElement.element ( VALUE_PROPERTY );
					// A missing value element leaves the map unchanged, but the flag is still
					// cleared below.
					if (globParamValueElement != null)
					{
						MultiRequestContext mrc = env.getExecutionEnvironment().getMultiRequestContext();
						effectiveGlobalParametersMap = GlobalParametersUtil.parseGlobalParametersFromElement ( globParamValueElement, mrc );
					}
					mNeedToGetGlobalParamsFromCM = false;
				}
			}

		}
		catch (SoapFaultException sfe)
		{
			// The response envelope is attached so the SOAP fault details reach the caller.
			BIBusEnvelope faultEnvelope = queryCommand.getResponseEnvelope ();
			throw new XQESOAPFaultException ( faultEnvelope, sfe );
		}
		catch (CommandExecutionException e)
		{
			// Other command failures are reported with the session-identities message key.
			throw new XQERuntimeException (
			      XQEMessageKeys.CM_UnableToRetrieveSessionIdentities, e );
		}

		// A query that succeeds but returns no objects is reported with the same error as a failed
		// one.
		if (resultList == null || resultList.isEmpty ())
		{
			throw new XQERuntimeException (
			      XQEMessageKeys.CM_UnableToRetrieveSessionIdentities );
		}
	}

}
