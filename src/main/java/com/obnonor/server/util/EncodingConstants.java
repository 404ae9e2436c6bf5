package com.obnonor.server.util;

/**
 * USeful constants for internal use
 *
 */
public interface EncodingConstants
{
    /**
     * String representatio of UTF-8 .
     */
    String UTF_8 = "UTF-8";

    /**
     * Alias of UTF_8, so code reading SERVER_ENCODING follows any change made here.
     */
    String SERVER_ENCODING = UTF_8;
}
