package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleUtility;
import com.norbevia.xqe.util.LocalizedString;

import java.util.List;

import org.dom4j.Element;

/**
 * Wraps the model element of a virtual dimension to provide its localized names.
 *
 */
public class ROLAPVirtualDimensionModelRef
{
    private Element dimModelRef = null;
    private IROLAPVirtualCubeDef cubeModelRef = null;

    /**
     * Constructor
     *
     * @param cube the cube to which the virtual Dimension belongs
     * @param dimensionRef the real dimension refs
     */
    public ROLAPVirtualDimensionModelRef(IROLAPVirtualCubeDef cube, Element dimensionRef)
    {
        setDimModelRef(dimensionRef);
        setCubeModelRef(cube);
    }

    /**
     * @param cube the cube to which the virtual dimension from 'dimensionRef' belongs to
     */
    private void setCubeModelRef(IROLAPVirtualCubeDef cube)
    {
        cubeModelRef = cube;
    }
    /**
     * @return the cube to which the virtual dimension belongs to
     */
    private IROLAPVirtualCubeDef getCubeModelRef()
    {
        return cubeModelRef;
    }

    /**
     * @param dimensionRef the cube dimension ref
     */
    private void setDimModelRef(Element dimensionRef)
    {
        dimModelRef = dimensionRef;
    }

    /**
     * @return the model's cubeDimRef
     */
    protected Element getDimensionModelRef()
    {
        return dimModelRef;
    }


    /**
     * Return the localized names for the virtual dimension
     *
     * @return the localized name, or null if there is no name in the cube's default locale
     */
    public ILocalizedString getName()
    {
        // The default locale entry must come first: without it the result stays null even when
        // other locales exist, and the second loop then adds nothing.
        ILocalizedString value = null;
        List<Element> names = CollectionCast.uncheckedCast(getDimensionModelRef().elements("name"));
        for (Element name: names)
        {
            String locale = name.attributeValue("locale");
            String localeValue = name.getText();
            if(locale != null && locale.equalsIgnoreCase(getCubeModelRef().getDefaultLocale()))
            {
                value = new LocalizedString(locale, localeValue);
                break;
            }
        }
        //once the default locale is present, add the remaining locales
        for (Element name: names)
        {
            String locale = name.attributeValue("locale");
            String localeValue = name.getText();
            // isLocaleExist keeps the first entry per locale, so a duplicate entry for a locale
            // does not overwrite the earlier one.
            if (value != null && locale != null && !value.isLocaleExist(locale))
            {
                value.put(locale, localeValue);
            }
        }
        return value;
    }

    /**
     * Retrieves the name of the ROLAP item in the given locale if supported, else in the cube def
     * default locale.
     *
     * @param locale a non null locale string.
     * @return the name string, or null if none is found.
     */
    public String getName(String locale)
    {
        // The requested locale is mapped to a supported one, with the cube default locale as
        // fallback, before matching; locale comparison ignores case.
        locale = LocaleUtility.getSupportedLocale(locale, getName(), getCubeModelRef().getDefaultLocale());
        List<Element> names = CollectionCast.uncheckedCast(getDimensionModelRef().elements("name"));
        String value = null;
        for (Element name: names)
        {
            // A name element without a locale attribute never matches here, since the comparison
            // is made on the resolved locale.
            if(locale.equalsIgnoreCase(name.attributeValue("locale")))
            {
                value = name.getText();
                break;
            }
        }
        return value;
    }
}
