/*
 * Adds the search paths of the identities attached to the session objects at one fixed search path
 * to a caller's list. queryForMemberships requests only the identity property, walks every Session
 * in the result and appends each identity's search path string. Results that are not Session
 * objects, and identities without a search path, add nothing. Failures map to CCLRuntimeException,
 * or go through handleRemoteException, as in the other commands.
 */
package com.norbevia.mfw4j.utilities.soap;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.Session;
import com.norbevia.developer.schemas.bibus._3.StringProp;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.List;

import javax.xml.rpc.ServiceException;

public class UserIdentityCommand extends AxisSoapCommand {

	public UserIdentityCommand(String passport, String contentLocale, String productLocale, BiBusHeader bibusHeader) {
		super(contentLocale, productLocale, passport, bibusHeader);
	}

	/**
	 * Queries for memberships for a single <tt>Session</tt> entry.
	 * 
	 * Populates a collection with session memberships.
	 * 
	 * @param memberships
	 *            the list to hold the membership searchPath values.
	 */
	public void queryForMemberships(List<String> memberships) {
		// The list is appended to and never cleared, so entries already in it stay and repeated
		// calls add the same paths again.
		try {
			BiBusHeader header = this.buildSimpleHeader();
			ContentManagerService_PortType biBusService = this.getContentManagerServicePort(header);

			SearchPathMultipleObject smo = new SearchPathMultipleObject("~~");
			PropEnum props[] = new PropEnum[1];
			props[0] = PropEnum.identity;

			BaseClass[] res = biBusService.query(smo, props, null, null);
			for (int i = 0; i < res.length; i++) {
				BaseClass baseClass = res[i];
				if (baseClass instanceof Session) {
					Session session = (Session) baseClass;
					BaseClassArrayProp identities = session.getIdentity();
					BaseClass[] values = identities.getValue();
					// The null check sits in the loop condition, so a null value array adds
					// nothing.
					for (int j = 0; (values != null) && (j < values.length); j++) {
						StringProp searchPath = values[j].getSearchPath();
						if (searchPath != null) {
							// Interning makes equal membership strings share one instance;
							// duplicates are still added.
							String membership = searchPath.getValue().intern();
							memberships.add(membership);
						}
					}
				}
			}
		} catch (ServiceException se) {
			throw new CCLRuntimeException(se, se.getMessage());
		} catch (MalformedURLException mu) {
			throw new CCLRuntimeException(mu, mu.getMessage());
		} catch (RemoteException re) {
			throw this.handleRemoteException(re);
		} catch (CCLConfigurationException ce) {
			throw new CCLRuntimeException(ce, ce.getMessage());
		}
	}
}
