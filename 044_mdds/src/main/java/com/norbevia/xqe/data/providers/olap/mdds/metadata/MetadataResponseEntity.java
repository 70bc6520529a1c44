package com.norbevia.xqe.data.providers.olap.mdds.metadata;

import com.norbevia.xqe.data.providers.olap.mdds.MDDSMessageKeys;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSException;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSUtils;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.LocalizedString;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class represents the element "Entity" on the ResponseType, an Entity will present at
 * least one of the attributes as defined in the AttributeType.
 * 
 */
public class MetadataResponseEntity {
	/** The list of possible attributes assigned to the entity */
	private final Map<MetadataAttributes, String> attributes = new EnumMap<MetadataAttributes, String>(MetadataAttributes.class);
	
	/** The caption in all defined languages */
	private LocalizedString caption = null;
	
	/** The default locale, used for the caption given as a "Caption" attribute. */
	private Locale defaultLocale;

	/**
	 * Constructs a new MetadataEntity.
	 */
	public MetadataResponseEntity(Locale theDefaultLocale) {
		defaultLocale = theDefaultLocale;
	}
	
	/**
	 * Add an attribute/value pair to the entity
	 * 
	 * @param attribute this is the name of the attribute, to be valid it must be part of the 
	 * MetadataAttributes enumeration
	 * @param value the attribute value.
	 */
	public void addAttribute(String attribute, String value){
		if (attribute != null  && value != null){
			// The name must match a MetadataAttributes constant exactly; Enum.valueOf throws
			// IllegalArgumentException otherwise, so an unknown XML attribute aborts the entity.
			MetadataAttributes attr = MetadataAttributes.valueOf(attribute);
			attributes.put(attr, value);
			// A "Caption" attribute is also stored as the caption for the default locale, so
			// getCaption works even without alias elements.
			if(attr.equals(MetadataAttributes.Caption)){
				addCaption(defaultLocale, value);
			}
		}
	}
	
	/**
	 * Add a caption for the locale given as a language string.
	 * 
	 * @throws MDDSException if the locale is not a valid language string.
	 */
	public void addCaption(String aLocale, String aCaption){
		// Invalid language strings fail the whole entity rather than being dropped, unlike null
		// locale or caption which are ignored below.
		if(MDDSUtils.isValidLanguageString(aLocale)){
			addCaption(LocaleConverter.strToLocale(aLocale), aCaption);
		} else {
			throw new MDDSException(MDDSMessageKeys.MET_INVALID_LOCALE, aLocale);
		}
	}

	/**
	 * Null locale or caption is silently ignored. The first caption creates the LocalizedString;
	 * later ones are added to it, and a repeated locale is passed to put again.
	 */
	public void addCaption(Locale aLocale, String aCaption) {
		if(aLocale != null && aCaption != null){
			if (caption == null){
				caption = new LocalizedString(aLocale, aCaption);
			} else {
				caption.put(aLocale, aCaption);
			}
		}
	}
	
	/**
	 * Return the attribute as a string value, if the attribute doesn't exist
	 * the specified defaultValue is returned.
	 * 
	 * @param attribute the attribute to look for.
	 * @param defaultValue the value to return if the attribute doesn't exists.
	 * 
	 * @return the value associated with the specified attribute.
	 */
	public String getString(MetadataAttributes attribute, String defaultValue){
		String value = attributes.get(attribute);
		if(value != null){
			return value;
		}
		return defaultValue;
	}
	
	/**
	 * Null until a caption has been added, either through a "Caption" attribute or an alias.
	 */
	public LocalizedString getCaption(){
		return caption;
	}
	
	/**
	 * Return the attribute as a boolean value.
	 * 
	 * @param attribute the attribute to use.
	 * 
	 * @return the value of the attribute in a boolean form, null if the attribute wasn't found.
	 */
	public Boolean getBoolean(MetadataAttributes attribute){
		return getBoolean(attribute, null);
	}
	
	
	/**
	 * Return the attribute as a boolean value.
	 * 
	 * @param attribute the attribute to use.
	 * @param defaultValue the value to return if the attribute doesn't exists.
	 * 
	 * @return the value of the attribute in a boolean form, defaultValue if the attribute wasn't found.
	 */
	public Boolean getBoolean(MetadataAttributes attribute, Boolean defaultValue){
		// Matching is case-insensitive: "True" and "tRUE" are accepted, while "yes" or "1" throw
		// MDDSException.
		if(getString(attribute, null) != null){
			String value = getString(attribute, null).toUpperCase();
			if(value != null){
				// Only "true" and "false" are accepted, in any case
				if(value.equals("TRUE") || value.equals("FALSE")){
					return Boolean.valueOf(value);
				} else{
					throw new MDDSException(MDDSMessageKeys.MET_INVALID_ATTRIBUTE_VALUE, attribute.toString(), value);
				}
			}
		}
		return defaultValue;
	}
	
	/**
	 * Return the attribute as an int value.
	 * 
	 * @param attribute the attribute to use.
	 * @param defaultValue the value to return if the attribute doesn't exists.
	 * 
	 * @return the value of the attribute in a int form, defaultValue if the attribute wasn't found.
	 * 
	 * @throws MDDSException if the string does not contain a parsable int
	 */
	public Integer getInteger(MetadataAttributes attribute, Integer defaultValue){
		String value = getString(attribute, null);
		// The default is kept boxed, so a null defaultValue is returned as null when the
		// attribute is absent.
		Integer returnValue = defaultValue;
		if(value != null){
			try{
				returnValue = Integer.valueOf(value);
			} catch(NumberFormatException nfe){
				throw new MDDSException(MDDSMessageKeys.MET_INVALID_ATTRIBUTE_VALUE, attribute.toString(), value);
			}
		}
		return returnValue;
	}

	/**
	 * Return the attribute as an long value.
	 * 
	 * @param attribute the attribute to use.
	 * @param defaultValue the value to return if the attribute doesn't exists.
	 * 
	 * @return the value of the attribute in a long format, defaultValue if the attribute wasn't found.
	 * 
	 * @throws MDDSException if the string does not contain a parsable long
	 */
	public Long getLong(MetadataAttributes attribute, Long defaultValue){
		String value = getString(attribute, null);
		// As in getInteger, a null defaultValue is kept boxed and returned when absent.
		Long returnValue = defaultValue;
		if(value != null){
			try{
				returnValue = Long.valueOf(value);
			} catch(NumberFormatException nfe){
				throw new MDDSException(MDDSMessageKeys.MET_INVALID_ATTRIBUTE_VALUE, attribute.toString(), value);
			}
		}
		return returnValue;
	}
	
	/**
	 * Return the attribute as a double value.
	 * 
	 * @param attribute the attribute to use.
	 * @param defaultValue the value to return if the attribute doesn't exists.
	 * 
	 * @return the value of the attribute in a double format, defaultValue if the attribute wasn't found.
	 * 
	 * @throws MDDSException if the string does not contain a parsable Double
	 */
	public Double getDouble(MetadataAttributes attribute, Double defaultValue){
		String value = getString(attribute, null);
		// As in getInteger, a null defaultValue is kept boxed and returned when absent.
		Double returnValue = defaultValue;
		if(value != null){
			try{
				returnValue = Double.valueOf(value);
			} catch(NumberFormatException nfe){
				throw new MDDSException(MDDSMessageKeys.MET_INVALID_ATTRIBUTE_VALUE, attribute.toString(), value);
			}
		}
		return returnValue;
	}
	
	public Locale getDefaultLocale(){
		return defaultLocale;		
	}
	
	/**
	 * Writes the entity, its attributes and its captions as XML.
	 * 
	 * @param writer XMLStreamWriter to output XML
	 * 
	 * @throws XMLStreamException
	 */
	public void writeXML(XMLStreamWriter writer) throws XMLStreamException{
		// An entity with no attributes writes nothing, including its captions.
		if (writer != null && !attributes.isEmpty()){
			writer.writeStartElement("entity");
			// EnumMap iterates in enum declaration order, so attribute order in the output is
			// stable regardless of insertion order.
			for (MetadataAttributes name : attributes.keySet()) {
				writer.writeAttribute(name.toString(), attributes.get(name));
			}
			if (caption != null){
				String[] locales = caption.getSupportedLocales();
				for (String locale : locales) {
					writer.writeStartElement("alias");
					// The Caption and locale attribute names match those read back by
					// MetadataAliasHandler.
					writer.writeAttribute("Caption", caption.toString(locale));
					writer.writeAttribute("locale", locale);
					writer.writeEndElement();
				}
			}
			writer.writeEndElement();
		}
	}

}
