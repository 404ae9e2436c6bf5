package com.obnonor.util;

import java.text.Format;

/**
 * This class represents an unknown format type.
 */
final class UnknownFormatTypeException extends RuntimeException {

    /**
     * Lazily loaded FormatUtils class, passed to ResourceDictionary to find the message.
     */
    static Class formatUtilsClass;
    
    public UnknownFormatTypeException(Format format) {
        // A null format would throw NullPointerException here; the only caller shown checks for
        // null first.
        super(ResourceDictionary.getMessage("unknownMessageFormatType", (formatUtilsClass == null)?formatUtilsClass = loadClass("com.obnonor.util.FormatUtils"):formatUtilsClass, format.getClass().getName()));
    }

    /**
     * Loads a class by name, turning a missing class into a NoClassDefFoundError.
     *
     * @param classFQN The class to load.
     * @return The loaded class.
     */
    static Class loadClass(String classFQN) {
        try {
            return Class.forName(classFQN);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
