/*
 * Looks up the calling user's own account in the content manager once, then serves the user's
 * default name and a map of account values from that single lookup. Both getters call init first,
 * so only the header passed on the first successful call is used and later headers are ignored.
 * init uses double-checked locking on the volatile initialized flag. If the query fails, the flag
 * stays false and the next call runs the query again with a fresh map. Map keys are a scope prefix
 * plus a property key or, for account parameters, a parameter name.
 */
package com.norbevia.xqe.bibushandler.content;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQESOAPFaultException;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ParameterMapCM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.dom4j.Element;

public class CMUser
{
	private static final String VALUE_PROPERTY = "value";

	/**
	 * The default name is stored under this prefix, while the other simple values use
	 * PERSONAL_PREFIX, so the default name's key is "account." followed by its property key.
	 */
	private static final String ACCOUNT_PREFIX = "account.";

	private static final String PERSONAL_PREFIX = "account.personalInfo.";

	private static final String PARAMETERS_PREFIX = "account.parameters.";

	private static final String NAME_PROPERTY = "name";

	private static final String ITEM_PROPERTY = "item";

	/**
	 * Set only after a query finishes without a SOAP fault or execution exception; volatile so the
	 * unlocked first check in init sees the write made inside the lock.
	 */
	private volatile boolean initialized = false;
	private volatile String userName;
	/**
	 * Each key maps to its own value list; a key is present only if its property had a value
	 * element.
	 */
	private volatile Map<String, ArrayList<String>> params;

	CMUser()
	{
	}

	public String getName(Element biBusHeader)
	{
		init(biBusHeader);
		return userName;
	}

	public Map<String, ArrayList<String>> getParameterMap(Element biBusHeader)
	{
		init(biBusHeader);
		return params;
	}

	private void init(Element biBusHeader)
	{
		// Fast path: once initialized, callers return without taking the lock.
		if (initialized)
		{
			return;
		}

		synchronized (this)
		{
			// Rechecked under the lock so a thread that waited while another finished the query
			// does not run it a second time.
			if (initialized)
			{
				return;
			}

			// A new map per attempt, so entries left by an earlier failed attempt are discarded.
			params = new HashMap<String, ArrayList<String>>();
			ContentManagerQueryCommand queryCommand = CMEntityPool.instance().createCMQuery();
			// Use the unique searchpath of '~' for "me" in the query API
			queryCommand.setQueryObject("~");
			// Gives the query its own copy of the header with no parent, leaving the caller's
			// element in its document.
			queryCommand.setBIBusHeader((Element) ((Element) biBusHeader.clone()).detach());
			// Always include the default name and search path on the query
			queryCommand.addQueryPropertyName(PropEnum.defaultName.getValue());
			queryCommand.addQueryPropertyName(PropEnum.searchPath.getValue());
			// Include the remaining properties we need for all the information we'll need
			for (ParameterMapCM.EPROPERTY aProperty : ParameterMapCM.EPROPERTY.values())
			{
				queryCommand.addQueryPropertyName(aProperty.getKey());
			}

			List<CMClass> resultList = null;
			try
			{
				queryCommand.execute();
				resultList = CollectionCast.uncheckedCast(queryCommand.getResultList());

				// Every returned object is processed; if more than one came back, later values
				// overwrite earlier ones under the same key.
				for (CMClass aClass : resultList)
				{
					for (ParameterMapCM.EPROPERTY propertyName : ParameterMapCM.EPROPERTY.values())
					{
						ArrayList<String> values = new ArrayList<String>();

						try
						{
						Element anElement = aClass.getPropertyAsElement(propertyName.getKey());
						// Handling depends on property
						Element value = anElement.element(VALUE_PROPERTY);
						// A property without a value child adds no key at all.
						if (value != null)
						{
							switch (propertyName)
							{
								case GIVEN_NAME:
								case SURNAME:
								case DEFAULT_NAME:
								case USERNAME:
								case POSTAL_ADDRESS:
								case FAX_PHONE:
								case PAGER_PHONE:
								case HOME_PHONE:
								case BUSINESS_PHONE:
								case MOBILE_PHONE:
								case EMAIL:
								case TIMEZONE_ID:
									// Example: a default name value "jdoe" sets userName to "jdoe"
									// and stores ["jdoe"] under "account." plus the property key.
									if (propertyName == ParameterMapCM.EPROPERTY.DEFAULT_NAME)
									{
										userName = value.getText();
										values.add(userName);
										params.put(ACCOUNT_PREFIX + propertyName.getKey(), values);
									}
									else
									{
										// These are simple values from the personalInfo property and
										// we store them in the personalInfo scope
										values.add(value.getText());
										params.put(PERSONAL_PREFIX + propertyName.getKey(), values);
									}
									break;

								case PARAMETERS:
									// The parameters are complex in the standard API so we dive
									// into the details here
									loadLDAPVariables(value);
									break;
							}
						}
						}
						catch (NoSuchElementException nse)
						{
							// there really isn't a good way to tell if an element is present
							// short of just trying to use it, and have this exception thrown
						}
					}
				}
			} catch (SoapFaultException sfe)
			{
				// The response envelope is passed with the fault so the wrapped exception carries
				// the server's fault details.
				BIBusEnvelope faultEnvelope = queryCommand.getResponseEnvelope();
				throw new XQESOAPFaultException(faultEnvelope, sfe);
			} catch (CommandExecutionException e)
			{
				throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
			}

			// Reached only when the query and parsing completed; an exception above leaves the
			// flag false.
			initialized = true;
		}
	}

	/**
	 * Each item under the value element has a name child and a value child; the "use" text of
	 * every nested item is collected in order. Example: an item named X with nested uses "a" and
	 * "b" stores ["a","b"] under "account.parameters.X". Nested items without a use are skipped,
	 * and a repeated name overwrites the earlier list.
	 */
	private void loadLDAPVariables(Element value)
	{
		List<Element> items = CollectionCast.uncheckedCast(value.elements(ITEM_PROPERTY));
		for (Element anItem : items)
		{
			ArrayList<String> useValues = new ArrayList<String>();
			Element itemValue = anItem.element(VALUE_PROPERTY);
			List<Element> itemItems = CollectionCast.uncheckedCast(itemValue.elements(ITEM_PROPERTY));
			for (Element anItemItems : itemItems)
			{
				Element useElm = anItemItems.element("use");
				if (useElm != null)
				{
					useValues.add(useElm.getText());
				}
			}
			Element nameElm = anItem.element(NAME_PROPERTY);
			params.put(PARAMETERS_PREFIX + nameElm.getText(), useValues);
		}
	}
}
