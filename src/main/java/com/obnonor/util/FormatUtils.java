package com.obnonor.util;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;

/**
 * This class contains formatting utility methods.
 */
public class FormatUtils
{
    /**
     * These codes only select a branch in convertFormatArgument; a null format maps to the string
     * type.
     */
    private static final short NUM_FORMAT_TYPE = 0;
    private static final short DATE_FORMAT_TYPE = 1;
    private static final short STRING_FORMAT_TYPE = 2;

    private static final String FORMATS_AND_ARGS_MSGID = "formatsAndArgs";
    private static final String UNKNOWN_MESSAGE_FORMAT_TYPE_MSGID = "unknownMessageFormatType";
    private static final String NULL_FORMAT_ARGS_MSGID = "nullFormatArgs";
    private static final String NULL_MESSAGE_FORMAT_MSGID = "nullMessageFormat";

    /**
     * The log name is fixed, so every FormatUtils call shares one Log, and its debug flag gates
     * all the logging below.
     */
    private static Log s_log = LogFactory.getLog( "FormatUtils" );

    /**
     * Converts a set of message format arguments
     * as specified by <code>MessageFormat.format( Object[] )</code>
     * to an object array as declared by
     * <code>Format.format( Object )</code> for each
     * message format argument.
     * <p>
     * For example, if a <code>MessageFormat</code> instance
     * takes the form "{0,number,integer} {1,number,currency}"
     * <code>getFormatsByIndex</code> will return an array
     * holding a <code>NumberFormat</code> for each of the
     * two arguments.
     * <p>
     * Since the <code>format</code> method requires a
     * source object to format, this method will convert
     * the argument specified by <code>originalArgs</code>
     * to the type required by the specific format.
     *
     * @param format the MessageFormat instance to pull
     * <code>Format</code> instances from in order to
     * convert the argument objects specified by the
     * <code>originalArgs</code> parameter.
     *
     * @param originalArgs the argument objects that will
     * be used by <code>MessageFormat.format( Object[] )</code>.
     *
     * @return the converted arguments that can now be
     * interpreted by <code>Format.format( Object )</code>
     * or <code>MessageFormat.format( Object[] )</code>.
     */
    public static Object[] convertToFormat( final MessageFormat format, final Object originalArgs )
    {
        if ( format == null )
            throw new IllegalArgumentException( ResourceDictionary.getMessage( NULL_MESSAGE_FORMAT_MSGID, FormatUtils.class, "convertToFormat" ) );
        if ( originalArgs == null )
            throw new IllegalArgumentException( ResourceDictionary.getMessage( NULL_FORMAT_ARGS_MSGID, FormatUtils.class, "convertToFormat" ) );

        // On a TypeConversionException this may stay null or hold only the first conversion, and
        // that value is returned without rethrowing.
        Object[] args = null;

        try {
            /*
                Initially convert to an object array.
            */
            args = (Object[])TypeUtils.convert( originalArgs, Object[].class );

            /*
                Get the formats being used.
            */
            Format[] formats = getFormatsByIndex( format );

            /*
                If we are able to get the Format[] then convert
                the specified arguments to the target Format.
            */
            if ( formats != null )
            {
                // The formats from getFormatsByIndex are indexed by argument number, so formats[i]
                // lines up with args[i] here.
                args = convertFormatArguments( args, formats );
            }

            /*
                Otherwise leave the arguments unconverted.
            */
            else
            {
                /*
                    The formats by argument index are not available,
                    so the arguments are only converted to an object array
                    and the formats are taken from MessageFormat.getFormats.
                */
                args = (Object[])TypeUtils.convert( args, Object[].class );

                // These are in pattern order, not argument order, so they are kept only for the
                // debug message and never applied to args.
                formats = format.getFormats();
            }

            if ( s_log.isDebug() )
            {
                // The arrays go in through toString, so the message shows their identity strings
                // rather than their elements.
                s_log.debug( ResourceDictionary.getMessage( FORMATS_AND_ARGS_MSGID, FormatUtils.class, new String[]{ String.valueOf( formats.length ), formats.toString(), String.valueOf( args.length ), args.toString() } ) );
            }
        }
        catch( TypeConversionException e )
        {
            // Callers get args, possibly null, and never see the exception.
            s_log.exception( e );
        }

        return args;
    }

    /**
     * Just like the <code>convertToFormat</code>
     * method, except that when
     * <code>getFormatsByArgumentIndex</code> is not
     * available the arguments are still converted
     * using the formats returned by <code>getFormats</code>.
     *
     * @see #convertToFormat( MessageFormat, Object )
     */
    public static Object[] convertToFormatAgressively( final MessageFormat format, final Object originalArgs )
    {
        if ( format == null )
            throw new IllegalArgumentException( ResourceDictionary.getMessage( NULL_MESSAGE_FORMAT_MSGID, FormatUtils.class, "convertToFormatAgressively" ) );
        if ( originalArgs == null )
            throw new IllegalArgumentException( ResourceDictionary.getMessage( NULL_FORMAT_ARGS_MSGID, FormatUtils.class, "convertToFormatAgressively" ) );

        Object[] args = null;

        try {
            args = (Object[])TypeUtils.convert( originalArgs, Object[].class );

            // Falls back to pattern-order formats, so for a pattern like "{1} {0}" a format can be
            // applied to the wrong argument.
            Format[] formats = getFormatsByIndex( format );

            if ( formats == null )
            {
                formats = format.getFormats();
            }

            // Unlike convertToFormat, arguments are converted on both paths, which is the one
            // difference between the two methods.
            args = convertFormatArguments( args, formats );

            if ( s_log.isDebug() )
            {
                s_log.debug( ResourceDictionary.getMessage( FORMATS_AND_ARGS_MSGID, FormatUtils.class, new String[]{ String.valueOf( formats.length ), formats.toString(), String.valueOf( args.length ), args.toString() } ) );
            }
        }
        catch( TypeConversionException e )
        {
            s_log.exception( e );
        }

        return args;
    }

    /**
     * This method does the work of converting the
     * format arguments.
     */
    private static Object[] convertFormatArguments( final Object[] args, final Format[] formats )
    {
        /*
            Start from a copy of the arguments so that
            arguments without a format are kept.
        */
        final Object[] objs = new Object[ args.length ];
        // Arguments past formats.length are never touched by the loop, so this copy is what keeps
        // them.
        System.arraycopy( args, 0, objs, 0, args.length );

        /*
            Iterate over the formats converting each
            argument into the expected form.

            This loop will convert only the arguments
            specified by the previously gathered formats
            leaving the other arguments alone.
        */
        for ( int i = 0 ; i < formats.length && i < args.length ; i++ )
        {
            // A failed conversion leaves args[i] in place and moves on to the next argument, so
            // one bad value does not stop the rest.
            try
            {
                /*
                    Initialize the current value of objs[ i ] – if we cannot
                    convert the value for whatever reason at least the
                    argument i will be unchanged (as originally specified).
                */
                objs[ i ] = args[ i ];

                /*
                    Now attempt to convert the argument to a target value.
                */
                final Object converted = convertFormatArgument( formats[ i ], args[ i ] );

                /*
                    If we have converted the specified arg i
                    then store that result - otherwise
                    objs[i] remains unchanged.
                */
                if ( converted != null )
                    objs[ i ] = converted;
            }
            catch( TypeConversionException e )
            {
                /*
                    Make sure this is logged for debugging.
                */
                if ( s_log.isDebug() )
                {
                    // Failures are printed only when debug is on; otherwise they vanish.
                    s_log.exception( e );
                }
            }
        }

        return objs;
    }

    /**
     * This method uses reflection to
     * extract a Format[] instance with
     * the help of MessageFormat.getFormatsByArgumentIndex()
     */
    private static Format[] getFormatsByIndex( final MessageFormat format )
    {
        /*
            Try to get the formats being used by
            the MessageFormat instance being used
            for the formatting.

            If this does not exist null is returned.
        */
        try {
            // Looked up by reflection so this still loads on a VM whose MessageFormat lacks the
            // method; any failure returns null.
            final Method m = format.getClass().getMethod( "getFormatsByArgumentIndex", null );
            return (Format[])m.invoke( format, null );
        }
        catch( Exception e )
        {
            /*
                MessageFormat.getFormatsByArgumentIndex()
                could not be found or invoked.
            */
            if ( s_log.isDebug() )
            {
                s_log.exception( e );
            }

            return null;
        }
    }

    /**
     * This method converts the specified
     * argument value to the type specified
     * by the message format instance, f.
     */
    private static Object convertFormatArgument( final Format f, final Object arg )
    throws TypeConversionException
    {
        // An UnknownFormatTypeException from here is unchecked and passes through every catch
        // above, all of which catch TypeConversionException.
        switch( getFormatType( f ) )
        {
            case NUM_FORMAT_TYPE:
                return TypeUtils.convertToNumber( arg, Number.class, (NumberFormat)f );
            case DATE_FORMAT_TYPE:
                return TypeUtils.convertToDate( arg, (DateFormat)f );
            default:
                return TypeUtils.convertToSingleObject( arg );
        }
    }

    /**
     * Determine the format type for the
     * MessageFormat instance specified.
     */
    private static short getFormatType( final Format f )
    {
        // A null entry means that argument has no explicit format in the pattern, so it gets plain
        // object conversion.
        if ( f == null )
            return STRING_FORMAT_TYPE;
        else if ( f instanceof DateFormat )
            return DATE_FORMAT_TYPE;
        else if ( f instanceof NumberFormat )
            return NUM_FORMAT_TYPE;
        else
            throw new UnknownFormatTypeException( f );
    }

    /**
     * This Runtime exception is thrown by
     * getFormatType( Format ) above IF
     * the specified Format instance is not
     * a supported format.
     *
     * Supported Format classes include
     * DateFormat and NumberFormat.
     */
    private static final class UnknownFormatTypeException extends RuntimeException
    {
        public UnknownFormatTypeException( final Format f )
        {
            // f is never null here, because getFormatType returns before throwing when f is null.
            super( ResourceDictionary.getMessage( UNKNOWN_MESSAGE_FORMAT_TYPE_MSGID,
                            FormatUtils.class, f.getClass().getName() ) );
        }
    }
}
