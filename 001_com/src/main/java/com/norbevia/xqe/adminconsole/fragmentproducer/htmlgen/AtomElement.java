package com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.dom4j.Branch;
import org.dom4j.Element;

/**
 * AtomElement
 *
 */
public class AtomElement
{
	/**
	 * A plain element tree: children and attributes keep insertion order and duplicates are
	 * allowed.
	 */
	protected QName mqName = null;
	protected Vector<AtomElement> mvContainedElements = null;
	protected Vector<AtomAttribute> mvAttributes = null;
	private StringBuffer msbText = null;

	/**
	 * AtomElement
	 * @param sLocalName
	 */
	public AtomElement(String sLocalName)
	{
		// A bare local name yields a QName with empty namespace and prefix, so it only equals
		// children created the same way.
		this(QNameFactory.newInstance(sLocalName));
	}

	/**
	 * AtomElement
	 * @param qName
	 */
	public AtomElement(QName qName)
	{		
		super();
		mqName = qName;
		mvAttributes = new Vector<AtomAttribute>();
		mvContainedElements = new Vector<AtomElement>();
		}

	/**
	 * getLocalName
	 * @return the local name of this object's name
	 */
	public String getLocalName()
	{
		return mqName.getLocalPart();
	}

	/**
	 * getPrefix
	 * @return the prefix of this object's name
	 */
	public String getPrefix()
	{
		return mqName.getPrefix();
	}

	/**
	 * getNamespaceURI
	 * @return the namespace URI of this object's name
	 */
	public String getNamespaceURI()
	{
		return mqName.getNamespaceURI();
	}

	/**
	 * getQName
	 * @return the QName of this object's name
	 */
	public QName getQName()
	{
		return mqName;
	}

	// ATTRIBUTES
	/**
	 * addAttribute
	 * @param sName
	 * @param sValue
	 */
	public void addAttribute(String sName, String sValue)
	{
		mvAttributes.add(new AtomAttribute(sName, sValue));
	}

	/**
	 * getAttributes
	 * @return an iterator of all the attributes in this object
	 */
	public Iterator<AtomAttribute> getAttributes()
	{
		return mvAttributes.iterator();
	}

	/**
	 * getAttribute
	 * @param sName
	 * @return a single attribute
	 */
	public String getAttribute(String sName)
	{
		if (sName == null)
		{
			return null;
		}

		for (Iterator<AtomAttribute> iAtomAttributes = getAttributes(); iAtomAttributes.hasNext();)
		{
			AtomAttribute attribute = iAtomAttributes.next();

			if ((attribute != null) && (sName.equals(attribute.getName())))
			{
				return attribute.getValue();
			}
		}
		return null;
	}

	// ATOM ELEMENTS
	/**
	 * addElement
	 * add an atom element
	 * @param element
	 */
	public void addElement(AtomElement element)
	{
		mvContainedElements.add(element);
	}

	/**
	 * getElements
	 * @return an iterator of all Atom elements.
	 */
	public Iterator<AtomElement> getElements()
	{
		return mvContainedElements.iterator();
	}

	/**
	 * getChildrenCount
	 * @return a count of all the Atom elements.
	 */
	public int getChildrenCount() 
	{
		if ( mvContainedElements == null )
		{
			return 0;
		}

		return mvContainedElements.size();
	}

	/**
	 * getElement
	 * @param sName
	 * @return the element associated with sName
	 */
	public AtomElement getElement(String sName)
	{
		if (sName == null)
		{
			return null;
		}

		// Matching uses QName.equals, which compares namespace URI and local part but not prefix.
		return getElement(QNameFactory.newInstance(sName));
	}

	/**
	 * getElement
	 * @param qName
	 * @return the element associated with qName
	 */
	public AtomElement getElement(QName qName)
	{
		if (qName == null)
		{
			return null;
		}

		// Returns the first matching child only; later children with the same name are ignored
		// here.
		for (Iterator<AtomElement> iAtomElements = getElements(); iAtomElements.hasNext();)
		{
			AtomElement element = iAtomElements.next();

			if ((element != null) && (qName.equals(element.getQName())))
			{
				return element;
			}
		}
		return null;
	}

	/**
	 * getElements
	 * @param qName
	 * @return an array or elements.
	 */
	public AtomElement[] getElements(QName qName)
	{
		// Returns null rather than an empty array when nothing matches, so callers must check for
		// null.
		if (qName == null)
		{
			return null;
		}

		ArrayList<AtomElement> vct = new ArrayList<AtomElement>();

		for (Iterator<AtomElement> iAtomElements = getElements(); iAtomElements.hasNext();)
		{
			AtomElement element = iAtomElements.next();

			if ((element != null) && (qName.equals(element.getQName())))
			{
				vct.add(element);
			}
		}

		if (vct.size() == 0)
		{
			return null;
		}

		return vct.toArray(new AtomElement[vct.size()]);
	}



	/**
	 * getElementIgnoreNamespace
	 * @param sName
	 * @return an element ignoring the namespace of the element name
	 */
	public AtomElement getElementIgnoreNamespace(String sName)
	{
		if (sName == null)
		{
			return null;
		}

		// loop through the elements, checking if everything matches but the namespace prefix
		for (Iterator<AtomElement> iAtomElements = getElements(); iAtomElements.hasNext();)
		{
			AtomElement element = iAtomElements.next();

			// Matches on local part alone, so a child in any namespace with this name qualifies;
			// the first one wins.
			if ((element != null) && (sName.equals(element.getQName().getLocalPart())))
			{
				return element;
			}
		}
		return null;
	}

	/**
	 * getElementsIgnoreNamespace
	 * @param sName
	 * @return an array of elements ignoring the namespace of the element name
	 */
	public AtomElement[] getElementsIgnoreNamespace(String sName)
	{
		if (sName == null)
		{
			return null;
		}

		ArrayList<AtomElement> vct = new ArrayList<AtomElement>();

		// loop through the elements, checking if everything matches but the namespace prefix
		for (Iterator<AtomElement> iAtomElements = getElements(); iAtomElements.hasNext();)
		{
			AtomElement element = iAtomElements.next();

			if ((element != null) && (sName.equals(element.getQName().getLocalPart())))
			{
				vct.add(element);
			}
		}

		// As with getElements(QName), no match gives null, not an empty array.
		if (vct.size() == 0)
		{
			return null;
		}

		return vct.toArray(new AtomElement[vct.size()]);
	}



	/**
	 * getElementText
	 * @param sName
	 * @return text associated to the element
	 */
	public String getElementText(String sName)
	{
		if (sName == null)
		{
			return null;
		}

		return getElementText(QNameFactory.newInstance(sName));
	}

	/**
	 * getElementText
	 * @param qName
	 * @return text associated with the element
	 */
	public String getElementText(QName qName)
	{
		if (qName == null)
		{
			return null;
		}

		// Text comes from the first child with this exact QName; a missing child and a child
		// without text both give null.
		AtomElement element = getElement(qName);

		if (element != null)
		{
			return element.getText();
		}

		return null;
	}

	/**
	 * getElementTextIgnoreNamespace
	 * @param sName
	 * @return text associated with the element ignoring the namespace
	 */
	public String getElementTextIgnoreNamespace(String sName)
	{
		if (sName == null)
		{
			return null;
		}

		AtomElement element = getElementIgnoreNamespace(sName);

		if (element != null)
		{
			return element.getText();
		}

		return null;
	}

	// TEXT
	/**
	 * getText
	 * @return element text
	 */
	public String getText()
	{
		// Text stays null until set or appended, so getText can return null even on an existing
		// element.
		if (msbText == null)
		{
			return null;
		}
		
		return msbText.toString();
	}

	/**
	 * setText
	 * @param sText
	 */
	public void setText(String sText)
	{
		if (sText == null)
		{
			// Setting null clears the text, which is different from setting an empty string.
			msbText = null;
		}
		else
		{
			msbText = new StringBuffer(sText);
		}
	}

	/**
	 * appendText
	 * @param sText
	 */
	public void appendText(String sText)
	{
		// Null appends are ignored; the first non-null append creates the buffer.
		if (sText != null)
		{
			if (msbText == null)
			{
				msbText = new StringBuffer(sText);
			}
			else
			{
				msbText.append(sText);
			}
		}
	}

	/**
	 * toString
	 */
	public String toString()
	{
		// Debug form, e.g. [a(@x="1",@y="2"):txt[b]] with children rendered recursively after the
		// text.
		StringBuffer sbResult = new StringBuffer("[");
		sbResult.append(mqName.toString());
		Iterator<AtomAttribute> iAtttribute = getAttributes();
		if ( iAtttribute.hasNext() )
		{
			// Render the attributes
			sbResult.append("(");
			int i = 0;
			while ( iAtttribute.hasNext() )
			{
				if ( i > 0 )
				{
					sbResult.append(",");
				}

				AtomAttribute attribute = iAtttribute.next();
				sbResult.append(attribute.toString());

				i++;
			}
			sbResult.append(")");
		}

		// Render the value if present

		if ( msbText != null && 
			 msbText.length() > 0 )
		{
			sbResult.append(":");
			sbResult.append(msbText);
		}

		Iterator<AtomElement> iElement = getElements();
		// Render the elements
		if ( iElement.hasNext() )
		{
			while ( iElement.hasNext() )
			{
				AtomElement element = iElement.next();
				sbResult.append(element.toString());
			}
		}		
		sbResult.append("]");
		return sbResult.toString();
	}

	/**
	 * addAtomElementToDOM4JElement
	 * @param atomElement
	 * @param parent
	 * @return
	 */
	public static Element addAtomElementToDOM4JElement(AtomElement atomElement, Branch parent)
	{
		// Copies the tree into dom4j in order: element, then attributes, then text, then children.
		if ((atomElement == null) || (parent == null))
		{
			return null;
		}

		Element domElement = null;

		// first add just the element
		if (atomElement.getNamespaceURI() != null)
		{
			domElement = parent.addElement(atomElement.getLocalName(), atomElement.getNamespaceURI());
		}
		else
		{
			domElement = parent.addElement(atomElement.getLocalName());
		}

		// get all of the attributes
		for (Iterator<AtomAttribute> iAttributes = atomElement.getAttributes(); iAttributes.hasNext();)
		{
			AtomAttribute attribute = iAttributes.next();

			domElement.addAttribute(attribute.getName(), attribute.getValue());
		}

		// get the text (2nd step)
		String sText = atomElement.getText();

		// Empty text is skipped, so the dom4j element gets no text node in that case.
		if ((sText != null) && (sText.length() > 0))
		{			
			domElement.setText(sText);
		}

		// get all of the elements (3rd and last step)
		for (Iterator<AtomElement> iElements = atomElement.getElements(); iElements.hasNext();)
		{
			AtomElement atomSubElement = iElements.next();

			// recursively add the elements
			addAtomElementToDOM4JElement(atomSubElement, domElement);
		}

		return domElement;
	}
}
