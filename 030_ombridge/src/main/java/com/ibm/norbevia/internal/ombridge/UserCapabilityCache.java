/*
 * Checks and re-signs the user capability cache carried in a SOAP envelope's
 * Header/biBusHeader/userCapabilityCache element. verify rebuilds the capability list as bytes and
 * checks the stored signature with the shared signer and passport; only on success does it keep
 * those bytes in capabilityData. sign does nothing until a verify on the same instance has
 * succeeded. It then rebuilds the bytes, and only when they differ from the verified ones does it
 * create a new token, write it into the signature element and rewrite the userCapabilities cookie
 * value.
 */
package com.ibm.norbevia.internal.ombridge;

import com.ibm.norbevia.internal.ombridge.schema.TypeLibrary;
import com.ibm.norbevia.internal.ombridge.schema.UserCapabilityBitEncoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class UserCapabilityCache
{
	private static final Namespace		NS_SOAP_ENV				= Namespace.get("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
	private static final QName			SOAPHeader				= QName.get("Header", NS_SOAP_ENV);

	/**
	 * Percent-encoded '&' and ';', because the cookie value is written already URL-encoded.
	 */
	private static final String			CAPABILITY_COOKIEPARM_DELIMITER	= "%26";
	private static final String			CAPABILITY_DELIMITER	= "%3B";

	private static Signer				signer				= SignerFactory.createSigner();

	private TypeLibrary					dstTypeLib;
	/**
	 * Stays null until verify succeeds, which keeps sign a no-op for unverified caches.
	 */
	private byte[]						capabilityData			= null;

	public UserCapabilityCache(TypeLibrary dst)
	{
		this.dstTypeLib = dst;
	}

	public void verify(Document soapEnv, String passport)
	{
		Element ucCache = getUserCapabilityCache(soapEnv);
		if (ucCache == null)
			return;

		byte[] signature = getSignature(ucCache);
		ArrayList<String> capabilities = getUserCapabilities(ucCache);
		byte[] data = getCapabilityBytes(capabilities);
		if (signature == null || data == null)
			return;

		if (signer.verifyTrustToken(data, signature, passport))
			capabilityData = data;
	}

	public void sign(Document soapEnv, String passport)
	{
		if (capabilityData == null)
			return;

		Element ucCache = getUserCapabilityCache(soapEnv);
		if (ucCache == null)
			return;

		ArrayList<String> capabilities = getUserCapabilities(ucCache);
		byte[] data = getCapabilityBytes(capabilities);
		// Unchanged capabilities keep the old signature and cookie, so no new token is created.
		if ((data == null) || Arrays.equals(capabilityData, data))
			return;

		byte[] bytes = signer.createTrustToken(data, passport);
		if (bytes == null)
			return;

		String signature = new String(bytes);
		ucCache.element("signature").setText(signature);
		updateCapabilityCookie(ucCache, capabilities, signature);
	}

	private void updateCapabilityCookie(Element ucCache, ArrayList<String> capabilities, String signature)
	{
		Element el = getCookieValueElement(ucCache);
		if (el == null)
			return;

		UserCapabilityBitEncoder encoder = dstTypeLib.getUserCapabilityBitEncoder();
		StringBuilder buf = new StringBuilder();
		// The cookie text is the encoded capabilities, then %26, then the URL-encoded signature,
		// e.g. "C%26S" for encoder output C and signature S.
		buf.append(encoder.encode(capabilities, CAPABILITY_DELIMITER));
		buf.append(CAPABILITY_COOKIEPARM_DELIMITER);
		try
		{
			buf.append(URLEncoder.encode(signature, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			return;
		}
		el.setText(buf.toString());
	}

	private Element getCookieValueElement(Element ucCache)
	{
		try
		{
			// A missing parent, hdrSession or setCookieVars throws NullPointerException, which the
			// catch below turns into null.
			Element el = ucCache.getParent().element("hdrSession").element("setCookieVars");
			if (el == null)
				return null;

			for (Iterator iterator = el.elements().iterator(); iterator.hasNext();)
			{
				Element cookieVar = (Element) iterator.next();
			    if ("userCapabilities".equals(cookieVar.elementText("name"))) 
			    	return cookieVar.element("value");
			}
		}
		catch (NullPointerException e)
		{
			return null;
		}
		return null;
	}

	private Element getUserCapabilityCache(Document soapEnv)
	{
		Element el = soapEnv.getRootElement();
		try
		{
			// Any missing level in this chain ends in the catch and yields null, so callers just
			// skip the envelope.
			return el.element(SOAPHeader).element("biBusHeader").element("userCapabilityCache");

		}
		catch (NullPointerException ignore)
		{
			return null;
		}
	}

	private byte[] getSignature(Element ucCache)
	{
		Element el = ucCache.element("signature");
		if (el == null)
			return null;

		String signature = el.getText();
		return signature.getBytes();
	}

	private ArrayList<String> getUserCapabilities(Element el)
	{
		el = el.element("userCapabilities");
		if (el == null)
			return null;

		ArrayList<String> result = new ArrayList<String>();
		for (Element item : (java.util.List<Element>) el.elements())
			result.add(item.getText());

		return result;
	}

	private byte[] getCapabilityBytes(ArrayList<String> strings)
	{
		if (strings == null)
			return null;

		// verify and sign both build the same canonical form, so the bytes compare equal;
		// ["a","b"] gives "<userCapabilities><item>a</item><item>b</item></userCapabilities>".
		StringBuilder buf = new StringBuilder();
		buf.append("<userCapabilities>");
		for (String s : strings)
			buf.append("<item>").append(s).append("</item>");
		buf.append("</userCapabilities>");
		return buf.toString().getBytes();
	}
}
