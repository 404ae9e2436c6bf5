package com.obnonor.util;

/**
 * This is a simple parser for escape characters, typically '\'.
 */
public class EscapeSyntaxParser {

/**
 * the value of an unresolved character
 */
public static final char UNRESOLVED_CHARACTER='\u0000';
/**
 * Characters that are the value in an escape sequence
 */
private char[] _escapeSequenceCharacters=null;
/**
 * Resolved characters that match index for escapeSequenceCharacters
 */
private char[] _resolvedCharacters=null;
/**
 * Flag to indicate if unknown sequences, eg. '\q' should be reported
 * as errors.
 */
private boolean _reportUnknownEscapeSequencesAsErrors=true;
/**
 * Creates a parser that reports unknown escape sequences as errors.
 * @param escapeSequenceCharacters the characters that follow the
 * backslash in an escape sequence, eg. "\n" would be 'n'
 * @param resolvedCharacters the resolved character that
 * is the result from encountering the escape sequence character,
 * eg. "\n" would be the character whose value is 10
 */
public EscapeSyntaxParser(char[] escapeSequenceCharacters, char[] resolvedCharacters) {
	this(escapeSequenceCharacters, resolvedCharacters, true);
}
/**
 * Creates a parser.
 * @param escapeSequenceCharacters the characters that follow the
 * backslash in an escape sequence, eg. "\n" would be 'n'
 * @param resolvedCharacters the resolved character that
 * is the result from encountering the escape sequence character,
 * eg. "\n" would be the character whose value is 10
 * @param reportUnknownEscapeSequencesAsErrors flag to indicate if
 * an exception should be thrown if an undefined escape sequence is encountered.
 * An escape sequence is undefined if it does not have a value in the
 * escapeSequenceCharacters character array, eg. '\q' in the above example
 * is undefined because there is no matching 'q' in the escapeSequenceCharacters
 * character array.
 */
public EscapeSyntaxParser(char[] escapeSequenceCharacters, char[] resolvedCharacters, boolean reportUnknownEscapeSequencesAsErrors) {
	_escapeSequenceCharacters=escapeSequenceCharacters;
	_resolvedCharacters=resolvedCharacters;
	_reportUnknownEscapeSequencesAsErrors=reportUnknownEscapeSequencesAsErrors;
}
/**
 * Returns the resolved character represented by an escape sequence with the source
 * string argument at index argument.  If the character at index is not an escape
 * sequence, or no character value can be determined, an UNRESOLVED_CHARACTER
 * will be returned.
 * @param s String
 * @param escapeSequenceIndex int
 * @throws StringIndexOutOfBoundsException if index argument is beyond the length
 * of the specified s argument
 * @throws EscapeSyntaxException if an invalid escape sequence is encountered
 */
public char getResolvedCharacter(String s, int escapeSequenceIndex) throws EscapeSyntaxException {
	char c=s.charAt(escapeSequenceIndex);
	//if the character does not need to be checked for resolution, quick exit
	if (c!='\\') return UNRESOLVED_CHARACTER;

	//cannot check for next character if index is at end of string
	if (escapeSequenceIndex+1>=s.length()){
		if (_reportUnknownEscapeSequencesAsErrors) {
			// invalid escape sequence, args: invalid sequence, source string, index of sequence start
			throw new EscapeSyntaxException(EscapeSyntaxException.INVALID_ESCAPE_SEQUENCE,
						new String[]{"\\",
						s,
						String.valueOf(escapeSequenceIndex)});
		}
		return UNRESOLVED_CHARACTER;
	}

	//get the character that is the key in the escape sequence
	char keyCharacter=s.charAt(escapeSequenceIndex+1);
	for(int i=0;i<_escapeSequenceCharacters.length;i++) {
		if (keyCharacter==_escapeSequenceCharacters[i]) return _resolvedCharacters[i];
	}
	//the key character was not found as a defined escape character
	if (_reportUnknownEscapeSequencesAsErrors) {
		throw new EscapeSyntaxException(EscapeSyntaxException.INVALID_ESCAPE_SEQUENCE,
					new String[]{"\\"+keyCharacter,
					s,
					String.valueOf(escapeSequenceIndex)});
	}
	return UNRESOLVED_CHARACTER;
}
/**
 * Perform escape logic on argument only for special characters
 * defined in the _resolvedCharacters array. Note, it does not
 * check to see if an escape sequence that represents a character
 * has been defined, it only escapes the character.
 */
public String escape(String s) {
	StringBuffer b= new StringBuffer(s.length());

	for (int i=0;i<s.length();i++){
		char c=s.charAt(i);
		boolean neededReplace=false;
		for (int j=0;j<_resolvedCharacters.length;j++)   {
			if (c==_resolvedCharacters[j]){
				//append a backslash as the escape character
				b.append('\\');
				//append the defined sequence for the character
				b.append(_escapeSequenceCharacters[j]);
				neededReplace=true;
				break;
			}
		}
		if (!neededReplace){
			//the character did not need to be escaped, just append normally
			b.append(c);
		}
	}

	return b.toString();
}
/**
 * Replaces the escaped characters in a String with the resolved value.
 * @param s String
 * @throws EscapeSyntaxException if an invalid escape sequence is encountered
 */
public String parse(String s)
		throws EscapeSyntaxException
{
	//store the resolved character
	char c;
	//a buffer for building of the parsed string
	StringBuffer buffer=null;

	for (int i=0;i<s.length();i++) {
		//determine the resolved character
		c=getResolvedCharacter(s,i);
		if (c==UNRESOLVED_CHARACTER) {
			//if the buffer is not null, something has been resolved
			//we are using the buffer to store the result now
			if(buffer!=null) buffer.append(s.charAt(i));
		} else {
			//if the buffer is null, lazy initialize it as we are now storing the result
			if (buffer==null) {
				buffer=new StringBuffer(s.length());
				//since escapement was encountered, we will now start using the buffer
				//to build the final String
				//add the beginning of the string since it did not need to be resolved
				buffer.append(s.substring(0,i));
			}
			//add the character that was resolved
			buffer.append(c);

			//the character that was resolved consists of two characters in the
			//source String, eg. '\\' and 'n'.  since the character resolved used two
			//positions in the source String, advance the index
			//to the position where the next character can be determined
			i++;
		}
	}

	//if the buffer was initialized, return the reparsed String
	//if the buffer was never initialized, the source String had no
	//characters that needed to be reparsed
	return buffer==null ? s : buffer.toString();
}
}
