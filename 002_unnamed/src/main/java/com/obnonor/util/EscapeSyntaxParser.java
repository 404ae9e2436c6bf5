package com.obnonor.util;

/**
 * This class provides resolution of escape sequences to their corresponding characters.  It acts as a lookup table that associates escape sequence characters to
 * their corresponding resolved characters.  For example, the escape sequence "\n" would be resolved to the line feed character ('n' would be looked up and associated
 * with the line feed character).  The resolution is case sensitive and escape characters are specified in the constructor.
 */
public class EscapeSyntaxParser {

    /** This character is returned when a particular character could not be resolved. */
    public final static char UNRESOLVED_CHARACTER = '\0';

    /** This field contains the characters which make up the escape sequence.  For example, 'n' is the escape sequence character used for the '\n' escape sequence. */
    private char[] _escapeSequenceCharacters = null;

    /** This array contains the resolved characters which are matched against the escape sequence characters.  For example, the line feed character ('\n') would be looked up. */
    private char[] _resolvedCharacters = null;

    /** This determines whether or not to throw exceptions if an unknown or unterminated escape sequence is reached. */
    private boolean _reportUnknownEscapeSequencesAsErrors = true;

    /**
     * Creates a new EscapeSyntaxParser and initializies it.
     *
     * @param escapeSequenceCharacters The characters representing the escape sequence.  This does not include the actual escape sequence delimiter.
     * @param resolvedCharacters The actual characters that the escape sequence characters represent.  If a match was made on escapeSequenceCharacters,
     *      the character in resolvedCharacters at the same index is returned.
     */
    public EscapeSyntaxParser(char[] escapeSequenceCharacters, char[] resolvedCharacters) {
        this(escapeSequenceCharacters, resolvedCharacters, true);
    } 
    
    /**
     * Creates a new EscapeSyntaxParser and initializies it.
     *
     * @param escapeSequenceCharacters The characters representing the escape sequence.  This does not include the actual escape sequence delimiter.
     * @param resolvedCharacters The actual characters that the escape sequence characters represent.  If a match was made on escapeSequenceCharacters,
     *      the character in resolvedCharacters at the same index is returned.
     * @param reportUnknownEscapeSequencesAsErrors If set to true, exceptions are thrown for unknown escape sequences.  If set to false,
     *      unknown escape sequences are left unresolved.
     */
    public EscapeSyntaxParser(char[] escapeSequenceCharacters, char[] resolvedCharacters, boolean reportUnknownEscapeSequencesAsErrors) {
        // The arrays are kept, not copied, and must be index-aligned: position i of one maps to
        // position i of the other.
        _escapeSequenceCharacters = escapeSequenceCharacters;
        _resolvedCharacters = resolvedCharacters;
        _reportUnknownEscapeSequencesAsErrors = reportUnknownEscapeSequencesAsErrors;
    }

    /**
     * Resolves a character at a particular index.  If the character starts an escape sequence, the
     * resolved character is returned.  Otherwise, UNRESOLVED_CHARACTER is returned.
     * Note that if an escape sequence has no mapping (ie, '\r' is used but 'r' is not one of the escape sequence characters)
     * and unknown escape sequences are not reported as errors,
     * this method treats it as an unresolved character.
     *
     * @param string The string containing the escape sequence
     * @param index The index at which to search for escape sequence character
     * @return The resolved character or UNRESOLVED_CHARACTER if there was no lookup for the given character.
     * @exception EscapeSyntaxException If the escape sequence was unterminated or unknown.
     */
    public char getResolvedCharacter(String string, int index) throws EscapeSyntaxException {
        // A lone trailing backslash is unterminated; it is an error only when reporting is on.
        if (string.charAt(index) != '\\' || index + 1 >= string.length()) {
            if (string.charAt(index) == '\\' && _reportUnknownEscapeSequencesAsErrors)
                throw new EscapeSyntaxException(EscapeSyntaxException.INVALID_ESCAPE_SEQUENCE, new String[] { "\\", string, String.valueOf(index) });
            return UNRESOLVED_CHARACTER;
        }
        char escapeChar = string.charAt(index + 1);
        // A linear scan; on duplicate escape characters the first match wins.
        for (int i = 0; i < _escapeSequenceCharacters.length; i++) {
            if (escapeChar == _escapeSequenceCharacters[i])
                return _resolvedCharacters[i];
        }

        // With reporting off an unknown sequence such as "\q" is left as written.
        if (_reportUnknownEscapeSequencesAsErrors)
            throw new EscapeSyntaxException(EscapeSyntaxException.INVALID_ESCAPE_SEQUENCE, new String[] { "\\" + escapeChar, string, String.valueOf(index) });
        return UNRESOLVED_CHARACTER;
    }

    /**
     * Escapes a string which contains special characters with escape sequences.
     * For example, with 'n' mapped to the line feed character, 'test\n' would be converted to 'test\\n'.
     *
     * @param string The string containing unescaped special characters
     * @return The escaped string
     */
    public String escape(String string) {
        StringBuffer result = new StringBuffer(string.length());
        for (int i = 0; i < string.length(); i++) {
            char currentChar = string.charAt(i);
            boolean matchFound = false;
            // Also used in reverse: on duplicate resolved characters, the first index picks the
            // escape character.
            for (int j = 0; j < _resolvedCharacters.length; j++) {
                if (currentChar == _resolvedCharacters[j]) {
                    // A resolved character is written as '\' followed by its escape sequence character.
                    result.append('\\');
                    result.append(_escapeSequenceCharacters[j]);
                    matchFound = true;
                    break;
                }
            }
            // A literal backslash is escaped only if it is itself one of the resolved characters.
            if (!matchFound)
                result.append(currentChar);
        }
        return result.toString();
    }

    /**
     * Parses an input string for escape sequences.  This is a convenience method instead
     * of having to check each character individually for an escape sequence.
     *
     * @param string The string containing escape sequences to parse.
     * @return The string with all escape sequences resolved.
     * @exception EscapeSyntaxException If an escape sequence is unterminated or unknown.
     */
    public String parse(String string) throws EscapeSyntaxException {
        // The buffer is created only on the first escape, so input with none is returned as the
        // same string.
        StringBuffer result = null;
        char resolvedCharacter = '\0';
        for (int i = 0; i < string.length(); i++) {
            resolvedCharacter = getResolvedCharacter(string, i);
            // A resolved value of '\0' cannot be told apart from no match, so mapping to '\0'
            // leaves the sequence unchanged.
            if (resolvedCharacter == UNRESOLVED_CHARACTER) {
                if (result != null)
                    result.append(string.charAt(i));
            }
            else {
                if (result == null) {
                    // The text before the first escape is copied in once, then later characters
                    // are appended one by one.
                    result = new StringBuffer(string.length());
                    result.append(string.substring(0, i));
                }
                result.append(resolvedCharacter);
                // Advance the index so that we don't process the escape sequence character
                i++;
            }
        }
        if (result == null)
            return string;
        return result.toString();
    }
}
