/*
 * Describes one configuration setting: its value type, its allowed enumeration values, the JMX
 * attribute it maps to, and an optional dependency on a sibling setting, all read from a DOM node
 * by readconfigurationElement. load reads the current value from a dispatcher over JMX, setValue
 * records user edits and marks the bean dirty, and save writes the value back only when it is
 * dirty. The dependency fields hold names only; the owning category later resolves them into
 * parent and child links.
 */
package com.norbevia.xqebifw.adminconsole.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import com.norbevia.xqe.adminconsole.server.JmxUtils;

public class XqeConfigurationElementBean extends AbstractXqeUIBean {
	public enum XqeConfigurationElementType {
		Numeric, Character, Enumeration, Date
	};

	private XqeConfigurationElementType mType = null;
	private Object mDependingParent = null;
	public void setMDependingParent(Object dependingParent) {
		mDependingParent = dependingParent;
	}

	public Object getMDependingParent() {
		return mDependingParent;
	}

	public Set<Object> getMDependentChildren() {
		return mDependentChildrens;
	}

	private Set<Object> mDependentChildrens = new HashSet<Object>();

	/**
	 * Ignores a child whose name matches one already held, so running the category's dependency
	 * linking again after every load does not grow the set; the casts assume every entry and
	 * argument is an XqeConfigurationElementBean.
	 */
	public void addMDependentChild(Object dependentChild) {
		Iterator<Object> iter = mDependentChildrens.iterator();		
		while (iter.hasNext()) {
			XqeConfigurationElementBean configElemBean = (XqeConfigurationElementBean) iter
					.next();
			if (configElemBean.getName().equals(
					((XqeConfigurationElementBean) dependentChild).getName())) {
				return;
			}
		}
		mDependentChildrens.add(dependentChild);
	}
	String mDependsOn = null;
	String mDependingValue = null;

	public Object getDependsOn() {
		return mDependsOn;
	}

	public String getDependentValue() {
		return mDependingValue;
	}

	private String mJmxAttributeName = null;

	XqeConfigurationElementBean(String name) {
		super(name);
	}

	private boolean isDirty = false;

	/**
	 * Null and unchanged values are ignored, so only a real change marks the bean dirty for save.
	 */
	public void setValue(Object value) {
		if (value != null && !value.equals(mValue)) {
			mValue = value;
			isDirty = true;
		}
	}

	public void save(String dispatcherName) {
		if (isDirty) {
			JmxUtils.setConfigAttributeValue(getJmxAttributeName(), getValue(),
					dispatcherName);
		}
	}
	
	public String getJmxAttributeName(){
		return mJmxAttributeName;
	}

	/**
	 * Assigns the fetched value directly rather than through setValue, so a load does not mark the
	 * bean dirty.
	 */
	public void load(String dispatcherName) {
		mValue = JmxUtils.getConfigAttributeValue(getJmxAttributeName(), dispatcherName);
	}

	
	public XqeConfigurationElementType getType() {
		return mType;
	}

	public void setType(XqeConfigurationElementType type) {
		mType = type;
	}

	public void addEnum(XqeConfigEnum pEnum){
		if(mEnums == null){
			mEnums = new ArrayList<XqeConfigEnum>();
		}
		mEnums.add(pEnum);
	}
	
	public void readconfigurationElement(Node node) {
		NamedNodeMap attributes = node.getAttributes();
		String type = attributes.getNamedItem("type").getNodeValue();

		// Only enum, numeric and date are recognized; any other type string falls back to
		// Character.
		if (("enum").equals(type)) {
			mType = XqeConfigurationElementType.Enumeration;
		} else if (("numeric").equals(type)) {
			mType = XqeConfigurationElementType.Numeric;
		} else if (("date").equals(type)) {
			mType = XqeConfigurationElementType.Date;
		} else {
			mType = XqeConfigurationElementType.Character;
		}

		if (mType.equals(XqeConfigurationElementType.Enumeration)) {

			// An enum either refers to a shared, named set through configEnumRef or lists its
			// values inside the node itself; a reference that resolves to no set leaves the enum
			// values unchanged.
			Node configEnumRefNode = attributes.getNamedItem("configEnumRef");
			if (configEnumRefNode != null) {
				String configEnumRef = configEnumRefNode.getNodeValue();
				XqeConfigEnums configEnums = XqeConfigurationBean
						.getGlobalConfigEnumsRef(configEnumRef);

				if (configEnums != null) {
					mEnums = configEnums.getEnums();
				}

			} else {
				XqeConfigEnums newEnums = new XqeConfigEnums();
				newEnums.readEnums(node);
				mEnums = newEnums.getEnums();
			}

		}

		Node configDependsOnNode = attributes.getNamedItem("dependentElement");
		Node configDependentValueNode = attributes
				.getNamedItem("dependentValue");

		if (configDependsOnNode != null) {
			mDependsOn = configDependsOnNode.getNodeValue();
		}
		if (configDependentValueNode != null) {
			mDependingValue = configDependentValueNode.getNodeValue();
		}
		if(attributes != null){
			Node jmxAttributeName = attributes.getNamedItem("jmxAttributeName");
			if (jmxAttributeName != null) {
				mJmxAttributeName = jmxAttributeName.getNodeValue();
			}
		}

	}
	
	/**
	 * Copies the definition but not the value or the dirty state; the enum list is shared by
	 * reference, and the dependency links start empty until the owning category runs
	 * processParameterDependencies.
	 */
	public XqeConfigurationElementBean createCopy() {
		
		XqeConfigurationElementBean newElem = new XqeConfigurationElementBean(getName());
		newElem.mJmxAttributeName = mJmxAttributeName;
		newElem.mType = mType;
		newElem.mEnums = mEnums;
		newElem.mDependsOn= mDependsOn;
		newElem.mDependingValue = mDependingValue;
		newElem.mDependingParent = null;
		newElem.mDependentChildrens =  new HashSet<Object>();
		
		return newElem;
	}
	

}
