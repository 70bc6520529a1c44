/*
 * Trust strategy for HttpClient SSL that accepts a server certificate only if an identical
 * certificate is registered from the JRE cacerts keystore. loadDefaultKeyStore must run first: it
 * reads the validation setting and fills a static index of certificates keyed by serial number,
 * under a write lock. isTrusted reads that index under a read lock. All of this state is static
 * and shared by every instance.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.restclient;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTLog;
import com.norbevia.xqe.trace.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.conn.ssl.TrustStrategy;

/**
 * Trusts the self-signed certificates that are installed in the Java cacerts
 * file.
 */
public class TrustKnownSelfSignedStrategy implements TrustStrategy
{
	private static final String TM1_CONNECTION_FACTORY_FAILED_TO_LOAD_CERTIFICATES = "TM1ConnectionFactory(): failed to load certificates. %s";
	private static final String TM1_CONNECTION_FACTORY_UNKNOWN_CERTIFICATE = "TrustKnownSelfSignedStrategy.isTrusted(): Unknown certificate. Serial Number [%s], Issuer [%s].";

	/**
	 * Used to print serial numbers in hexadecimal in log messages.
	 */
	private static final int RADIX_16 = 0x10;
	
	/**
	 * loadDefaultKeyStore sets this from configuration. While it stays at its default of true, an
	 * empty index makes every certificate fail.
	 */
	private static boolean mValidateSelfSignedCertificates = true;

	private static boolean mIgnoreValidateSelfSignedCertificates = false;

	// base64 encoding of the "changeit" pass phrase of the default java keystore
	private static String mChangeit = "Y2hhbmdlaXQ=";

	/**
	 * A serial number maps to a list because certificates from different issuers can share a
	 * serial.
	 */
	private static Map<BigInteger, List<X509Certificate>> mSNDN = new HashMap<BigInteger, List<X509Certificate>>();

	// provides locking mechanism to the shared states
	private static ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	@Override
	public boolean isTrusted(final X509Certificate[] chain, final String string) throws CertificateException
	{
		// Accept only a single certificate. Do not support certificate chains.
		if (1 != chain.length)
		{
			return false;
		}

		// When validation is disabled, any single-certificate chain is accepted without a lookup.
		if (!mIgnoreValidateSelfSignedCertificates && mValidateSelfSignedCertificates)
		{
			BigInteger serialNumber = chain[0].getSerialNumber();
			String issuer = chain[0].getIssuerX500Principal().getName();

			readWriteLock.readLock().lock();

			try
			{
				List<X509Certificate> dnset = mSNDN.get(serialNumber);

				if (null == dnset)
				{
					logUnknownCertificate(serialNumber, issuer);
					return false;
				}
				else if (dnset.contains(chain[0]))
				{
					return true;
				}
				else
				{
					logUnknownCertificate(serialNumber, issuer);
					return false;
				}

			}
			finally
			{
				readWriteLock.readLock().unlock();
			}
		}

		return true;
	}

	/**
	 * A KeyStoreException propagates. I/O, algorithm and certificate errors are only logged,
	 * leaving validation enabled with whatever the index already holds. Calling this again appends
	 * entries, so a list can hold the same certificate twice, which does not change lookups.
	 */
	public static void loadDefaultKeyStore() throws KeyStoreException
	{
		mValidateSelfSignedCertificates = getValidateSelfSignedCertificateConfig();
		if (!mValidateSelfSignedCertificates)
		{
			return;
		}
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		FileInputStream fis = null;
		try
		{
			// The separator replacement applies only to the literal suffix, not to java.home.
			String filename = System.getProperty("java.home") + "/lib/security/cacerts".replace('/', File.separatorChar);
			fis = new FileInputStream(filename);
			byte[] changeitdecoded = Base64.decodeBase64(mChangeit.getBytes());
			keystore.load(fis, new String(changeitdecoded).toCharArray());

			registerCertificates(keystore);

		}
		catch (IOException ioException)
		{
			logExceptionMessage(ioException.getLocalizedMessage());
			mIgnoreValidateSelfSignedCertificates = false;
		}
		catch (NoSuchAlgorithmException nsaException)
		{
			logExceptionMessage(nsaException.getLocalizedMessage());
			mIgnoreValidateSelfSignedCertificates = false;
		}
		catch (CertificateException cerException)
		{
			logExceptionMessage(cerException.getLocalizedMessage());
			mIgnoreValidateSelfSignedCertificates = false;
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ioEx)
				{
					logExceptionMessage(ioEx.getLocalizedMessage());
				}
			}

		}
	}

	/**
	 * Private-key entries and certificates that are not X.509 are skipped, so only
	 * trusted-certificate entries are indexed.
	 */
	private static void registerCertificates(final KeyStore keystore) throws KeyStoreException
	{
		Enumeration<String> aliases = keystore.aliases();

		while (aliases.hasMoreElements())
		{
			String alias = aliases.nextElement();
			if (keystore.isKeyEntry(alias))
			{
				continue;
			}

			Certificate certificate = keystore.getCertificate(alias);

			if (null == certificate || !("X.509".equals(certificate.getType())))
			{
				continue;
			}

			registerCertificate((X509Certificate) certificate);
		}

	}

	private static void registerCertificate(final X509Certificate x509Certificate)
	{
		BigInteger sn = x509Certificate.getSerialNumber();

		// The write lock keeps concurrent isTrusted calls from reading the map while a list is
		// created or extended.
		readWriteLock.writeLock().lock();
		try
		{
			List<X509Certificate> dnlist = mSNDN.get(sn);
			if (null == dnlist)
			{
				dnlist = new ArrayList<X509Certificate>();
				mSNDN.put(sn, dnlist);
			}

			dnlist.add(x509Certificate);
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
	}

	private static boolean getValidateSelfSignedCertificateConfig()
	{
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

		// Validation is on unless this property disables it.
		return configuration.getBooleanProperty("queryExecution.validateTM1RESTSelfSignedCertificates[@enabled]", true);
	}

	private static void logExceptionMessage(final String message)
	{
		TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_FACTORY, LogLevel.ERROR,
				TM1_CONNECTION_FACTORY_FAILED_TO_LOAD_CERTIFICATES, message);
	}

	/**
	 * For example, serial 255 is logged as "ff".
	 */
	private static void logUnknownCertificate(BigInteger serialNumber, String issuer)
	{
		TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_FACTORY, LogLevel.ERROR,
				TM1_CONNECTION_FACTORY_UNKNOWN_CERTIFICATE, serialNumber.toString(RADIX_16), issuer);
	}

}
