package com.obnonor.util;

import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;

/**
 *  This class contains the methods used for processing format arguments.
 */
public class FormatUtils {

    // Constant defining the format types used for conversions.
    private static final short NUM_FORMAT_TYPE = 0;
    /**
     * Values returned by getFormatType and switched on in convertFormatArgument.
     */
    private static final short DATE_FORMAT_TYPE = 1;
    private static final short STRING_FORMAT_TYPE = 2;

    private static final String FORMATS_AND_ARGS_MSGID = "formatsAndArgs";
    private static final String UNKNOWN_MESSAGE_FORMAT_TYPE_MSGID = "unknownMessageFormatType";
    private static final String NULL_FORMAT_ARGS_MSGID = "nullFormatArgs";
    private static final String NULL_MESSAGE_FORMAT_MSGID = "nullMessageFormat";

    /**
     * One shared logger; debug output is guarded by isDebug to skip building the message.
     */
    private static Log s_log = LogFactory.getLog("FormatUtils");

    static Class formatUtilsClass;
    static Class objectArrayClass;
    static Class numberClass;

    /**
     *  Converts the args into the correct format. If there are more specific formats of the argument, they
     *  will be applied.
     *
     *  This also allows an array of arguments to be passed.
     *  @param messageFormat MessageFormat that has specific formatting to be applied to the specified arguments (e.g. dates, currency).
     *  @param in Argument to convert.
     *  @return The coercedArgument
     */
    public static Object[] convertToFormat(MessageFormat messageFormat,
                                           Object in)               {
        // Both null checks run before any conversion, so the try block below never sees null.
        if (messageFormat == null) {
            throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_MESSAGE_FORMAT_MSGID,
                                                                             (formatUtilsClass == null)?formatUtilsClass = loadClass("com.obnonor.util.FormatUtils"):formatUtilsClass, "convertToFormat"));
        }
        if (in == null) {
            throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_FORMAT_ARGS_MSGID,
                                                                             (formatUtilsClass == null)?formatUtilsClass = loadClass("com.obnonor.util.FormatUtils"):formatUtilsClass, "convertToFormat"));
        }
        Format[] formats;
        Object[] coercedInput = null;

        try {
            // A single value or an array is turned into an Object array before the formats are
            // applied.
            coercedInput = (Object[])TypeUtils.convert(in, (objectArrayClass == null) ? objectArrayClass = loadClass("[Ljava.lang.Object;") : objectArrayClass);

            formats = getFormatsByIndex(messageFormat);
            // Per-argument conversion is only done when argument-indexed formats are available.
            if (formats != null) {
                coercedInput = convertFormatArguments(coercedInput, formats);
            }
            else {
                coercedInput = (Object[])TypeUtils.convert(coercedInput, (objectArrayClass == null) ? objectArrayClass = loadClass("[Ljava.lang.Object;") : objectArrayClass);
                formats = messageFormat.getFormats();
            }
            if (s_log.isDebug()) {
                s_log.debug(ResourceDictionary.getMessage(FORMATS_AND_ARGS_MSGID, (formatUtilsClass == null)?formatUtilsClass = loadClass("com.obnonor.util.FormatUtils"):formatUtilsClass,
                            new String[] { String.valueOf(formats.length), formats.toString(), String.valueOf(coercedInput.length), coercedInput.toString() }));
            }
        }
        catch (TypeConversionException e) {
            // A conversion failure is only logged, and the method then returns null, so callers
            // must allow for it.
            s_log.exception(e);
        }
        return coercedInput;
    }

    /**
     *  Converts the args into the correct format. Does the same as convertToFormat but it tries really hard to cast the input into
     *  something useful.
     *  @param messageFormat MessageFormat that has specific formatting to be applied to the specified arguments (e.g. dates, currency).
     *  @param in Argument to convert.
     *  @return The coercedArgument
     */
    public static Object[] convertToFormatAgressively(MessageFormat messageFormat,
                                                      Object in) {
        Format[] formats;
        Object[] coercedInput = null;

        if (messageFormat == null) {
            throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_MESSAGE_FORMAT_MSGID,
                                                                             (formatUtilsClass == null)?formatUtilsClass = loadClass("com.obnonor.util.FormatUtils"):formatUtilsClass, "convertToFormatAgressively"));
        }
        if (in == null) {
            throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_FORMAT_ARGS_MSGID,
                                                                             (formatUtilsClass == null)?formatUtilsClass = loadClass("com.obnonor.util.FormatUtils"):formatUtilsClass, "convertToFormatAgressively"));
        }

        try {
            // Unlike convertToFormat, the per-format conversion runs even with the fallback format
            // list.
            coercedInput = (Object[])TypeUtils.convert(in, (objectArrayClass == null) ? objectArrayClass = loadClass("[Ljava.lang.Object;") : objectArrayClass);
            formats = getFormatsByIndex(messageFormat);
            if (formats == null) {
                // getFormats is ordered by where formats appear in the pattern, not by argument
                // index, so this pairing can differ.
                formats = messageFormat.getFormats();
            }
            coercedInput = convertFormatArguments(coercedInput, formats);
            if (s_log.isDebug()) {
                s_log.debug(ResourceDictionary.getMessage(FORMATS_AND_ARGS_MSGID, (formatUtilsClass == null)?formatUtilsClass = loadClass("com.obnonor.util.FormatUtils"):formatUtilsClass,
                            new String[] { String.valueOf(formats.length), formats.toString(), String.valueOf(coercedInput.length), coercedInput.toString() }));
            }
        }
        catch (TypeConversionException e) {
            s_log.exception(e);
        }
        return coercedInput;
    }

    /**
     *  This function converts the match arguments into the actual objects represented by them.
     *  It's possible that not all of these objects will be converted; an argument that cannot be converted
     *  keeps its original value.
     *
     *  @param in The formatting arguments to be converted
     *  @param formats Array of Format, each format corresponds with a specific match.
     *  @return An array of objects corresponding to the arguments with their appropriate match()
     *  @see com.obnonor.util.TypeUtils
     */
    private static Object[] convertFormatArguments(Object[] in, Format[] formats) {
        // Arguments beyond the number of formats are left null in the result.
        Object[] result = new Object[in.length];

        for (int i = 0; i < formats.length && i < in.length; i++) {
            try {
                // Make sure that if the format returns null, we keep the old value
                result[i] = in[i];
                Object tempResult = convertFormatArgument(formats[i], in[i]);
                if (tempResult != null)
                    result[i] = tempResult;
            }
            // Since the argument cannot be converted with the particular format type, we keep the original argument.
            catch (TypeConversionException e) {
                if (s_log.isDebug()) {
                    s_log.exception(e);
                }
            }
        }
        return result;
    }


    /**
     *  Uses reflection to call the getFormatsByArgumentIndex method of the message format.
     *
     *  @return Format[] of formats, or null if the call fails
     */
    private static Format[] getFormatsByIndex(MessageFormat messageFormat) {
        try {
            // Called reflectively so it works on runtimes where MessageFormat lacks this method;
            // any failure gives null.
            return (Format[])(messageFormat.getClass().getMethod("getFormatsByArgumentIndex", null).invoke(messageFormat, (Object[])null));
        }
        catch (Exception ex) {
            if (s_log.isDebug()) {
                s_log.exception(ex);
            }
            return null;
        }
    }


    /**
     *  Converts the specified object into the same type as that of the argument
     *  @param format Format specifying a specific match for the argument.
     *  @param argument argument to convert into an instance of the type specified in the format
     *  @return An instance of the type specified in the format
     */
    private static Object convertFormatArgument(Format format,
                                                Object argument) throws TypeConversionException {
        // An unknown Format subclass throws UnknownFormatTypeException, which is not caught by the
        // TypeConversionException handlers.
        switch(getFormatType(format)) {
        case NUM_FORMAT_TYPE:
            return TypeUtils.convertToNumber(argument, (numberClass == null)?numberClass = loadClass("java.lang.Number"):numberClass, (NumberFormat)format);

        case DATE_FORMAT_TYPE:
            return TypeUtils.convertToDate(argument, (DateFormat)format);

        default:
            return TypeUtils.convertToSingleObject(argument);
        }
    }

    /**
     *  Returns the type of the format argument: a java.text.DateFormat, a java.text.NumberFormat,
     *  or no format at all (string).
     *
     *  @param format The format to determine the type of
     *  @return Short representing the type of formatter.
     */
    private static short getFormatType(Format format) {
        // A null format marks an argument with no format in the pattern, so it is treated as a
        // string.
        if (format == null) {
            return STRING_FORMAT_TYPE;
        }
        else if (format instanceof DateFormat) {
            return DATE_FORMAT_TYPE;
        }
        else if (format instanceof NumberFormat) {
            return NUM_FORMAT_TYPE;
        }
        else {
            throw new UnknownFormatTypeException(format);
        }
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
            // Only fixed class names are passed, so a missing class is treated as a link error.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
