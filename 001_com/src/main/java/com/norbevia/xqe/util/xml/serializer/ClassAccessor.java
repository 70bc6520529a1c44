package com.norbevia.xqe.util.xml.serializer;

class ClassAccessor
{
    // returns the local name of the element representing the class:
    // the name set in its @XMLElement annotation, or the simple class name if none is set
    static String getLocalName(final Class<?> clazz) {
        String name = getAnnotatedName(clazz);
        // An annotation left at its default empty name counts as unnamed, so the simple class name
        // is used.
        if(name.equals(Constants.EMPTY_STRING)) {
            name = clazz.getSimpleName();
        }
        return name;
    }

    // return the name defined in the XMLElement annotation of the class
    static String getAnnotatedName(final Class<?> clazz) {
        String name = Constants.EMPTY_STRING;
        // A null class yields the empty string, which getLocalName would then pass to
        // getSimpleName on null.
        if(clazz == null) {
            return name;
        }
        XMLElement annotation = clazz.getAnnotation(XMLElement.class);
        if(annotation != null) {
            name = annotation.name();
        }
        return name;
    }
}
