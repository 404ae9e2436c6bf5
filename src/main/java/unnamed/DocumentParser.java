package unnamed;

import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.Parser;
import com.obnonor.xml.ParserException;

import java.io.Reader;
import java.util.Vector;

/**
 * A definition of a parser for documents. A DocumentParser is a Parser
 * that returns a Document.
 */
public interface DocumentParser extends Parser {
/**
 * Parses a document.
 * @param in The reader.
 * @param registry The registry used for the elements of the document.
 * @param baseUri The base URI of the document.
 * @param messages A list of messages.
 * @return The parsed Document.
 */
	public Document parseDocument(Reader in, DocumentRegistry registry, String baseUri, Vector messages) throws ParserException;

	/**
	 * Parses the given element using the registry; throws ParserException on failure.
	 */
	public void parseElement(Element node, DocumentRegistry registry) throws ParserException;
}
