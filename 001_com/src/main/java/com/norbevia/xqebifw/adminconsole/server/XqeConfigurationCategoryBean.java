/*
 * Holds one configuration category as an ordered list of element beans built from a DOM node.
 * readCategory creates an element bean for each child element, named by its name attribute, and
 * adds it both as a UI child and to the local list. load pulls each element's value through the
 * element's own load and then links elements that declare a dependency on a sibling. save pushes
 * each element in turn, and createCopy rebuilds the category with a copy of every element.
 */
package com.norbevia.xqebifw.adminconsole.server;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XqeConfigurationCategoryBean extends AbstractXqeUIBean {
	

	/**
	 * Created lazily by addConfigElement, so it stays null until the first element is added; save,
	 * load, createCopy and processParameterDependencies iterate it and need at least one element
	 * to have been added first.
	 */
	private List<XqeConfigurationElementBean> mConfigElements = null; 


	XqeConfigurationCategoryBean(String name) {
		super(name);
	}

	public List<XqeConfigurationElementBean> getConfigElements() {
		return mConfigElements;
	}
	
	public void addConfigElement(XqeConfigurationElementBean configElement){
		super.addChild(configElement);
		if(mConfigElements == null){
			mConfigElements = new ArrayList<XqeConfigurationElementBean>();
		}
		mConfigElements.add(configElement);
	}
	
	public void readCategory(Node category){
		NodeList elements = category.getChildNodes();
		int length = elements.getLength();
		for(int i = 0; i < length; i++){
			Node element = elements.item(i);
			// Skips text, comment and other non-element children, such as the whitespace between
			// tags.
			if(element.getNodeType() == Node.ELEMENT_NODE){
				NamedNodeMap attributes = element.getAttributes();
				// Each element child must carry a name attribute, which becomes the element bean's
				// name.
				String name = attributes.getNamedItem("name").getNodeValue();	
				XqeConfigurationElementBean elementBean = new XqeConfigurationElementBean(name);
				elementBean.readconfigurationElement(element);
				addConfigElement(elementBean);
			}
		}		
	}

	public void save(String dispatcherName){
		ListIterator<XqeConfigurationElementBean> elemsIter= getConfigElements().listIterator();
		while(elemsIter.hasNext()){
			XqeConfigurationElementBean elem = elemsIter.next();
			elem.save(dispatcherName); 
			
		}
		
	}
	
	public void load(String dispatcherName){
		ListIterator<XqeConfigurationElementBean> elemsIter= getConfigElements().listIterator();
		while(elemsIter.hasNext()){
			XqeConfigurationElementBean elem = elemsIter.next();
			elem.load(dispatcherName); 
		}
	
		processParameterDependencies();		
	}
	
	public XqeUIBean createCopy() {
		XqeConfigurationCategoryBean newCategory =new XqeConfigurationCategoryBean(getName()) ;
		ListIterator<XqeConfigurationElementBean> elemsIter= getConfigElements().listIterator();
		while(elemsIter.hasNext()){
			XqeConfigurationElementBean elem = elemsIter.next();
			XqeConfigurationElementBean newElem = elem.createCopy();
			newCategory.addConfigElement(newElem); 
			
		}
		return newCategory;
	}

	@Override
	public Object getValue() {
		return null;
	}
	
	public void processParameterDependencies(){
		ListIterator<XqeConfigurationElementBean> elemsIter= getConfigElements().listIterator();
		while(elemsIter.hasNext()){
			XqeConfigurationElementBean elem = elemsIter.next(); 
			// For an element B with dependsOn "A" and dependingValue "x", the first sibling named
			// A becomes B's parent, gains B as a dependent child and takes "x" as its own
			// dependingValue; a name with no match leaves B unlinked.
			if(elem.mDependsOn != null){
				for(int i =0; i< mConfigElements.size(); i++){
					XqeConfigurationElementBean configBean = mConfigElements.get(i);
					if(configBean.getName().equals(elem.mDependsOn) ){
						elem.setMDependingParent(configBean);
						configBean.addMDependentChild(elem);
						configBean.mDependingValue = elem.mDependingValue;
						break;						
					}					
				}
			}		
		}	
	}


}
