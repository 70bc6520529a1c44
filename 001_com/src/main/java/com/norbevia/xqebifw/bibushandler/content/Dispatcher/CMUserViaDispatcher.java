/*
 * Builds a user object from one Content Manager query and copies the results into the params map
 * under prefixed keys. The constructor runs the query directly on the calling thread. The query
 * requests every ParameterMapCM.EPROPERTY key. Simple values go under "account." or
 * "account.personalInfo.", and nested parameter lists go under "account.parameters." through
 * loadLDAPVariables. A separate CMSession is then created to add the tenant ID.
 */
package com.norbevia.xqebifw.bibushandler.content.Dispatcher;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQESOAPFaultException;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ParameterMapCM;
import com.norbevia.xqebifw.bibushandler.content.CMEntityPool;
import com.norbevia.xqebifw.bibushandler.content.CMSession;
import com.norbevia.xqebifw.bibushandler.content.CMUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

import org.dom4j.Element;

public final class CMUserViaDispatcher extends CMUser {

	private static final String ITEM_PROPERTY = "item";
	private static final String VALUE_PROPERTY = "value";
	private static final String NAME_PROPERTY = "name";

	public static CMUser create(IRequestEnvironment env) {
		return new CMUserViaDispatcher(env);
	}

	private CMUserViaDispatcher(IRequestEnvironment env) {
		queryForCMInfo(env);
	}
	
	private void queryForCMInfo ( IRequestEnvironment env ){

		Element biBusHeader = env.getBibusHeader ();
		// A fresh map replaces any earlier contents, so only this query's values remain.
		params = new HashMap<> ();
		ContentManagerQueryCommand queryCommand = CMEntityPool
		.instance ().createCMQuery ();
		queryCommand.setQueryObject ( "~" );
		queryCommand.setBIBusHeader ( (Element) ((Element) biBusHeader.clone ()).detach () );
		queryCommand.addQueryPropertyName ( PropEnum.defaultName.getValue () );
		queryCommand.addQueryPropertyName ( PropEnum.searchPath.getValue () );
		// Requests every enum key, matching the per-property loop over results below.
		for(ParameterMapCM.EPROPERTY aProperty : ParameterMapCM.EPROPERTY.values ())
			queryCommand.addQueryPropertyName ( aProperty.getKey () );
		
		List<CMClass> resultList = null;
		try
		{
			queryCommand.execute ();
			resultList = CollectionCast.uncheckedCast ( queryCommand.getResultList () );
			for(CMClass aClass : resultList) 
			{
				for(ParameterMapCM.EPROPERTY propertyName : ParameterMapCM.EPROPERTY.values ())
				{
					// A NoSuchElementException from the lookup skips only that property, so one
					// missing property does not abort the others.
					try{
						Element anElement = aClass.getPropertyAsElement ( propertyName.getKey () );
						Element value = anElement.element ( VALUE_PROPERTY );
						if(value != null)
						{
							switch(propertyName)
							{
								// Also sets userName; with several results, the last one's value
								// wins.
								case DEFAULT_NAME:
									userName = value.getText ();
									addToParmMap("account." + propertyName.getKey (), userName);
									break;
								case BUSINESS_PHONE :
								case EMAIL :
								case FAX_PHONE :
								case GIVEN_NAME:
								case HOME_PHONE :
								case MOBILE_PHONE :
								case PAGER_PHONE:
								case POSTAL_ADDRESS :
								case SURNAME :
								case TIMEZONE_ID :
								case USERNAME:
									// A property with key k is stored as "account.personalInfo." +
									// k, holding the value's text.
									addToParmMap("account.personalInfo." + propertyName.getKey (), value.getText ());
									break;
								case PARAMETERS:
									loadLDAPVariables(value);
									break;
								default:
									break;
							}
						}
					}catch(NoSuchElementException e)
					{
						// property not returned for this object; skip it.
					}
				}
			}
			
		}
		catch (SoapFaultException sfe)
		{
			BIBusEnvelope faultEnvelope = queryCommand.getResponseEnvelope ();
			throw new XQESOAPFaultException ( faultEnvelope, sfe );
		}
		catch (CommandExecutionException e)
		{
			// Failures here use the generic unexpected-exception key, unlike the session query.
			throw new XQERuntimeException (XQEMessageKeys.GEN_UnexpectedException, e );
		}
		
		// A second CM query, made through CMSession.create, supplies the tenant ID, which is
		// stored under the unprefixed key "tenantID".
		CMSession cmSession = CMSession.create ( env );
		addToParmMap("tenantID", cmSession.getSessionTenantID ());
		
	}

	private void loadLDAPVariables ( Element value )
	{
		// Each item carries a name and a value, and the value holds nested items, each of which
		// may have a "use" child.
		List<Element> items = CollectionCast.uncheckedCast ( value.elements ( ITEM_PROPERTY ) );
		for(Element anItem : items)
		{
			ArrayList<String> useValues = new ArrayList<String>();
			Element itemValue = anItem.element ( VALUE_PROPERTY );
			List<Element> itemItems = CollectionCast.uncheckedCast ( itemValue.elements ( ITEM_PROPERTY ) );
			for(Element anItemItems : itemItems)
			{
				Element useElm = anItemItems.element ( "use" );
				if(useElm != null)
				{
					useValues.add(useElm.getText ());
				}
			}
			Element nameElm = anItem.element ( NAME_PROPERTY );
			// Names with no use entries are not stored, and a repeated name replaces the earlier
			// list; for example, name "region" with uses "a" and "b" stores
			// "account.parameters.region" mapped to [a, b].
			if(nameElm.getText () != null && !useValues.isEmpty ())
			{
				params.put("account.parameters." + nameElm.getText (), useValues);
			}
		}
		
	}
}
