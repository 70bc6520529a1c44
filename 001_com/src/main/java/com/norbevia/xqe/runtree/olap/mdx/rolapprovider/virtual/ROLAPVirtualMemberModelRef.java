package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocalizedString;

import java.util.List;

import org.dom4j.Element;

/**
 * Quick way to access VirtualCube member model reference.
 */
public class ROLAPVirtualMemberModelRef
{

    private Element memberModelRef = null;
    private IROLAPVirtualCubeDef cubeModelRef = null;


    public ROLAPVirtualMemberModelRef(IROLAPVirtualCubeDef cube, Element memberRef)
    {
        // The cube reference supplies the default locale for getDefaultName(), getName() and
        // getCaption(). It is stored as given and is never null-checked.
        setMemberModelRef( memberRef );
        setCubeModelRef( cube );
    }

    private void setCubeModelRef(IROLAPVirtualCubeDef cube)
    {
        cubeModelRef = cube;
    }

    private IROLAPVirtualCubeDef getCubeModelRef()
    {
        return cubeModelRef;
    }

    private void setMemberModelRef(Element memberRef)
    {
        memberModelRef = memberRef;
    }

    private Element getMemberModelRef()
    {
        return memberModelRef;
    }

     
    /**
     * Returns the names of all source member references of this member.
     * @return array of <code>String</code> source member reference names
     */
    public String[] getSourceMemberRefs()
    {
        // Reads the sourceMemberRef children of the member element in document order, so the array
        // keeps that order. An entry is null when its element has no name attribute, and the array
        // is empty when the member has no such children.
        List<Element> sourceMemberRefs = CollectionCast.<Element> uncheckedCast(getMemberModelRef().elements( "sourceMemberRef" ));
        String[] sourceMemberRefArray = new String[sourceMemberRefs.size()];
        int index = 0;
        for ( Element sourceMemberRef : sourceMemberRefs )
        {
            sourceMemberRefArray[index] = sourceMemberRef.attributeValue( "name" );
            index++;
        }
        return sourceMemberRefArray;
    }

    /**
     * Returns caption of the element for the cube's default locale,
     * falling back to the element name.
     * 
     * @return Caption is a <code>String</code>
     */
    public String getDefaultName()
    {
        // will contain element caption
        String defaultName = null;

        // validate params
        if (memberModelRef == null)
        {
            // Only this method checks for a missing member element. The other accessors
            // dereference it directly and throw when it is null.
            return null;
        }

        // retrieve default locale
        String locale = cubeModelRef.getDefaultLocale();

        // if default locale could be found
        if (locale != null)
        {
            // will contain element captions
            List<Element> names = null;

            // retrieve elements captions from the model
            names = CollectionCast.<Element> uncheckedCast(memberModelRef.elements("caption"));

            // if some captions were found
            if (names != null)
            {
                // iterate through all the captions
                for (Element name : names)
                {
                    // if caption locale matches default locale, we've found what
                    // we need
                    if (locale.equalsIgnoreCase(name.attributeValue("locale")))
                    {
                        // get caption
                        defaultName = name.getText();

                        // exit the loop
                        break;
                    }
                }
            }
        }

        // if desired caption has not been found/default locale has not
        // been found
        if (defaultName == null)
        {
            // use element name as the caption
            defaultName = memberModelRef.attributeValue("name");
        }

        // The result is the first caption whose locale matches the default one, ignoring case.
        // Failing that, it falls back to the name attribute, which may itself be null. An empty
        // caption text counts as found and is not replaced by the name.
        return defaultName;
    }

 
    /**
     * Returns name of the element object {@code ILocalizedString} containing names for all available locales.
     * @return Element name is a <code>ILocalized String</code> containing names for all available locales. 
     */
    public ILocalizedString getName()
    {
        // will contain localizable name
        ILocalizedString value = null;

        // retrieve names from the model
        List<Element> names = CollectionCast.uncheckedCast(getMemberModelRef().elements( "name" ));

        // for each name found
        for (Element name : names)
        {
            // get name locale and value
            String locale = name.attributeValue( "locale" );
            String localeValue = name.getText();

            // if we haven't found anything yet and
            // found locale matches default one
            if (locale.equalsIgnoreCase( getCubeModelRef().getDefaultLocale() ))
            {
                // create localizable value
                value = new LocalizedString( locale, localeValue );

                // exit the loop
                break;
            }
        }
        // for each name found
        for ( Element name : names ) 
        {
            // get name locale and value
            String locale = name.attributeValue( "locale" );
            // The second pass runs over every name again and adds each locale only once. For
            // duplicate locales the first text wins, so names en=A, fr=B, en=C with default en
            // give {en=A, fr=B}.
            String localeValue = name.getText();

            // if localizable value exists already and
            // there's no another localized value for the current locale
            if ( (value != null) && (!value.isLocaleExist( locale )) ) 
            {
                // add localized value to the localizable value
                value.put( locale, localeValue );
            }
        }
        return value;
    }
 

    /**
     * Returns caption of the element object {@code ILocalizedString} containing captions for all avilable locales.
     * @return Caption could be a <code>ILocalizedString</code> containing captions for all available locales.
     */
    public ILocalizedString getCaption()
    {
        // will contain localizable caption
        ILocalizedString value = null;

        // retrieve captions from the model
        List<Element> captions = CollectionCast.uncheckedCast(getMemberModelRef().elements( "caption" ));

        // for each caption found
        for ( Element caption : captions) 
        {
            // get caption locale and value
            String locale = caption.attributeValue( "locale" );
            String localeValue = caption.getText();
            
            // if we haven't found anything yet and
            // found locale matches default one
            if (locale.equalsIgnoreCase( getCubeModelRef().getDefaultLocale() )) 
            {
                // create localizable value
                value = new LocalizedString( locale, localeValue );
                
                // exit the loop
                break;
            }
        }
        // for each caption found
        for ( Element caption : captions ) {
            
            // get caption locale and value

            String locale = caption.attributeValue( "locale" );
            String localeValue = caption.getText();

            // if localizable value exists already and
            // there's no another localized value for the current locale
            if ((value != null) && (!value.isLocaleExist( locale ))) 
            {
                // add localized value to the localizable value
                value.put( locale, localeValue );
            }
        }

        return value;
    }

    /**
     * Returns caption of the element based on current locale
     * @param  locale - the locale in which you want to get the caption
     * @return caption is a <code>String</code>
     */
    public String getCaption(String locale)
    {
        List<Element> captions = CollectionCast.<Element> uncheckedCast(getMemberModelRef().elements( "caption" ));
        String value = null;

        // iterate through all the captions
        for (Element caption : captions)
        {
            // if caption locale matches the requested locale, we've found what we
            // need
            if ( locale.equalsIgnoreCase( caption.attributeValue( "locale" ) ))
            {
                // get caption
                value = caption.getText();

                // exit the loop
                break;
            }
        }
        return value;
    }
    
    /**
     * Returns the text of the first name element whose locale equals the given one, ignoring case,
     * or null when none does. The locale must be non-null.
     */
    public String getName(String locale)
    {
        List<Element> names = CollectionCast.<Element> uncheckedCast(getMemberModelRef().elements( "name" ));
        String value = null;

        // iterate through all the names
        for (Element name : names)
        {
            // if name locale matches the requested locale, we've found what we
            // need
            if ( locale.equalsIgnoreCase( name.attributeValue( "locale" ) ))
            {
                // get name
                value = name.getText();

                // exit the loop
                break;
            }
        }
        return value;
    }
}
