package com.obnonor.xinclude;

import java.io.IOException;
import java.io.Reader;

/**
 * A stream reader for XIncludable external content.
 *
 * Expects _reader to be opened. Unless the content already starts with an XML
 * declaration or an <code>&lt;nxml&gt;</code> root element, it is wrapped in
 * <code>&lt;nxml&gt;...&lt;/nxml&gt;</code> while it is read.
 */
public class XIncludeReader extends Reader
{
    /* The incoming stream is read only up to the point where it is known
       whether it already has a root element.  Once the type of data is known,
       the appropriate wrapper is applied to the result.
       */

    // wrapped document
    private static final short  WRAPPED     =  0;
    // declared document
    private static final short  DECLARED    =  1;
    // naked or unknown
    private static final short  OPEN        =  2;
    // type not yet determined
    private static final short  UNDETERMINED = -1;
    
    /**
     * Wrapper used when the content has no root of its own, so that any text or several sibling
     * elements still form one well-formed document.
     */
    private static final String NXML_OPEN  = "<nxml>";
    private static final String NXML_CLOSE = "</nxml>";

    // underlying source reader
    private Reader _reader = null;

    /**
     * Set once by determineType on the first read and then fixed; it selects which prefix and
     * suffix surround the stream.
     */
    private short _type = UNDETERMINED;
    /**
     * Holds the characters determineType already consumed from _reader, plus "<nxml>" when
     * wrapping, so nothing read during detection is lost.
     */
    private char[] _prefix = null;
    private char[] _suffix = null;

    private int _indexInPrefix = 0;
    private int _indexInSuffix = 0;

    /**
     * Set once _reader has returned -1; after that only the suffix is emitted.
     */
    private boolean _readerIsDone = false;

    /**
     * Wraps the given reader.
     */
    public XIncludeReader( Reader reader )
    {
        _reader = reader;
    }

    /**
     * Output order is prefix, then the rest of _reader, then the suffix. A call may return fewer
     * than len characters at each boundary between these parts.
     */
    public int read(char[] cbuf, int off, int len) throws IOException {
        int read = 0;
        if (_type == UNDETERMINED)
            determineType();

        char [] pre = _prefix;
        int idx, end;
        
        for(idx = 0, end = pre.length; _indexInPrefix < end && idx < len; idx++)
        {
            cbuf[off++] = pre[_indexInPrefix++];
            ++read;
        }
        
        // If the prefix alone filled the request, _reader is left untouched until the next call.
        if (read == len)
            return read;
        
        if (!_readerIsDone)
        {
            // Any result other than -1 from _reader is returned at once, even 0, so the suffix is
            // only reached on a later call after end of input.
            idx = _reader.read(cbuf,off,len-read);
            if (idx >= 0)
                return read+idx;
        }
        _readerIsDone = true;
        
        pre = _suffix;
        // The suffix fills only the space left after any prefix characters copied in this same
        // call.
        for(idx = 0, end = pre.length; _indexInSuffix < end && idx < len - read; idx++)
        {
            cbuf[off++] = pre[_indexInSuffix++];
            ++read;
        }
        
        // -1 is returned only when this call produced nothing and the suffix is fully written; an
        // empty suffix ends the stream right after _reader does.
        if (read == 0 && _indexInSuffix >= pre.length)
            return -1;
        
        return read;
    }

    public void close() throws IOException
    {
        _reader.close();
    }

    /**
     * Reads single characters until the type is certain, buffering them. Leading whitespace is
     * dropped and never replayed. For example, "<?xml ..." stops after 2 characters with prefix
     * "<?", "hello" becomes "<nxml>he", and "<nxml>" is kept as is.
     */
    private void determineType() throws IOException {
        int intValue;
        char c;
        StringBuffer buff = new StringBuffer();

        boolean done = false;

        while( !done )
        {
            intValue = _reader.read();
            // Input that ends before the type is known (including empty input) is treated as raw
            // content, so empty input yields "<nxml></nxml>".
            if( intValue == -1 )
            {
                _type = OPEN;
                _prefix = new StringBuffer (NXML_OPEN).append (buff.toString()).toString().toCharArray();
                _suffix = NXML_CLOSE.toCharArray();
                return;
            }
            c = (char) intValue;
            
            // skip leading whitespace
            if( (buff.length() == 0) && (Character.isWhitespace(c)) )
                continue;

            buff.append(c);

            if( buff.length() == 2 )
            {
                // XML declaration
                if( "<?".equals(buff.toString()) )
                {
                    _type = DECLARED;
                    _prefix = buff.toString().toCharArray();
                    _suffix = new char[0];
                    return;
                }
                else if( !"<n".equals(buff.toString()) )
                {
                    _type = OPEN;
                    _prefix = new StringBuffer (NXML_OPEN).append (buff.toString()).toString().toCharArray();
                    _suffix = NXML_CLOSE.toCharArray();
                    return;
                }
            }

            // nxml test
            if( (buff.length() >= 6) && buff.toString().startsWith("<nxml") )
            {
                String soFar = buff.toString();
                if( (soFar.length() == 6) && (c == '/' || c == '>') )
                {
                    _type = WRAPPED;
                    _prefix = soFar.toCharArray();
                    _suffix = new char[0];
                    return;
                }

                // some other element whose name merely starts with "nxml"
                if( (soFar.length() == 6) && (c != ' ') )
                {
                    _type = OPEN;
                    _prefix = new StringBuffer (NXML_OPEN).append (buff.toString()).toString().toCharArray();
                    _suffix = NXML_CLOSE.toCharArray();
                    return;
                }

                if( c == '>' )
                {
                    // scan for xmlns attrib
                    if( (soFar.indexOf(" xmlns:") < 5) && (soFar.indexOf(" xmlns=") < 5) )
                    {
                        _type = WRAPPED;
                        _prefix = soFar.toCharArray();
                        _suffix = new char[0];
                        return;
                    }
                    else
                    {
                        _type = OPEN;
                        _prefix = new StringBuffer (NXML_OPEN).append (buff.toString()).toString().toCharArray();
                        _suffix = NXML_CLOSE.toCharArray();
                        return;
                    }
                }
            }
            else
            {
                // we've read enough without confirming nxml, so consider this to be raw content
                if( buff.length() >= 6 )
                {
                    _type = OPEN;
                    _prefix = new StringBuffer (NXML_OPEN).append (buff.toString()).toString().toCharArray();
                    _suffix = NXML_CLOSE.toCharArray();
                    return;
                }
            }
        }
    }
}
