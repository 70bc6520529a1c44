package com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen;

import javax.xml.namespace.QName;

public class QNameFactory
{
	/**
	 * newInstance
	 * @param sLocalName
	 * @return the QName associated with the parameter
	 */
	public static QName newInstance(String sLocalName)
	{
		return new QName(sLocalName);
	}

	/**
	 * newInstance
	 * @param sLocalName
	 * @param sNamespaceURI
	 * @return the QName associated with the URI
	 */
	public static QName newInstance(String sLocalName, String sNamespaceURI)
	{
		// An empty namespace URI is treated like none, giving a QName with only a local part.
		if ((sNamespaceURI == null) || (sNamespaceURI.length() == 0))
		{
			return newInstance(sLocalName);
		}
		return new QName(sNamespaceURI, sLocalName);
	}

	/**
	 * newInstance
	 * @param sLocalName
	 * @param sNamespaceURI
	 * @param sPrefix
	 * @return the QName of an Element
	 */
	public static QName newInstance(String sLocalName, String sNamespaceURI, String sPrefix)
	{
		// Without a prefix the namespace-only form is used, so the QName prefix stays empty.
		if ((sPrefix == null) || (sPrefix.length() == 0))
		{
			return newInstance(sLocalName, sNamespaceURI);
		}
		return new QName(sNamespaceURI, sLocalName, sPrefix);
	}

	/**
	 * newInstance
	 * @param qName
	 * @return a QName from an existing QName
	 */
	public static QName newInstance(QName qName)
	{
		// Rebuilds the QName through the other overloads, so empty namespace or prefix parts are
		// normalised the same way.
		return newInstance(qName.getLocalPart(),
			qName.getNamespaceURI(),
			qName.getPrefix());
	}
}
