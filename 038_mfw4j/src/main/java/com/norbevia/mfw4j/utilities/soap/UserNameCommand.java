/*
 * Returns the default name of the account found at one fixed search path. queryForUserName
 * requests only defaultName and returns the first non-null name among Account results, or null
 * when there is none. Service, URL and configuration failures become CCLRuntimeException, and
 * remote faults go through handleRemoteException.
 */
package com.norbevia.mfw4j.utilities.soap;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.developer.schemas.bibus._3.Account;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.TokenProp;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

public class UserNameCommand extends AxisSoapCommand {

	public UserNameCommand(String passport, String contentLocale, String productLocale, BiBusHeader bibusHeader) {
		super(contentLocale, productLocale, passport, bibusHeader);
	}

	/**
	 * Queries for user name for a single <tt>Account</tt> entry.
	 * 
	 * @return a user name.
	 */
	public String queryForUserName() {
		// Each call builds its own header and port; no state is kept between calls.
		try {
			BiBusHeader header = this.buildSimpleHeader();
			ContentManagerService_PortType biBusService = this.getContentManagerServicePort(header);
			SearchPathMultipleObject smo = new SearchPathMultipleObject("~");
			PropEnum props[] = new PropEnum[1];
			props[0] = PropEnum.defaultName;
			BaseClass[] res = biBusService.query(smo, props, null, null);
			// Non-Account results are skipped, and the loop returns at the first Account that has
			// a name, so later accounts are never read.
			for (int i = 0; i < res.length; i++) {
				BaseClass baseClass = res[i];
				if (baseClass instanceof Account) {
					Account acct = (Account) baseClass;
					TokenProp name = acct.getDefaultName();
					if (name != null) {
						return name.getValue();
					}
				}
			}
			// Reached when the query returns no objects or no Account carries a default name.
			return null;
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
