/*
 * Merges the web.xml packed in the install archive into a web application's existing web.xml, or
 * hands it to CopyFromZipAction when no target file exists yet. When the target exists, process()
 * parses both files with a resolver that serves the Servlet 2.3 DTD from the classpath. It matches
 * each top-level archive element against the existing root's children by per-tag rules on key
 * child values, and places unmatched elements by the ELEMENTS order. The changed existing document
 * is then written back through an XmlWriter. The five EntryProcessor setters must be called before
 * process(), which reads those fields; setXmlWriter is optional.
 */
package com.obnonor.platforminstaller;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.manifest.Manifest;
import com.obnonor.manifest.ManifestEntry;
import com.obnonor.manifest.ZipBasedManifest;
import com.obnonor.util.Log;
import com.obnonor.util.ResourceDictionary;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WebXmlInjector implements EntryProcessor
{
    /**
     * Resolved once at class load. MSG_LEAVING_EXISTING_DEF, by contrast, holds only a key and is
     * resolved on each use with the tag name as its argument.
     */
    private static final String MSG_MERGING = 
        ResourceDictionary.getMessage( "merging", WebXmlInjector.class );
        
    /**
     * Formatted with the tag name as its single argument. One static instance is shared by all
     * injectors.
     */
    private static final MessageFormat MSG_OBNONOR_ELEMENT =
        new MessageFormat( 
            ResourceDictionary.getMessage( "obnonorElement", WebXmlInjector.class ) );
    
    private static final String MSG_LEAVING_EXISTING_DEF = "leavingDef";

    //These are the Servlet 2.3 WebApplication web.xml elements as defined 
    //in the Servlet 2.3 DTD.  They have to be inserted into a user's existing web.xml
    //in the order below.  This means that the insertion place needs to be computed
    //for each element prior to being put in the document.
    private static final String[] ELEMENTS = {
    	"icon",
        "display-name",
        "description",
        "distributable",
        "context-param",
        "filter",
        "filter-mapping",
        "listener",
        "servlet",
        "servlet-mapping",
        "session-config",
        "mime-mapping",
        "welcome-file-list",
        "error-page",
        "taglib",
        "resource-ref",
        "resource-env-ref",
        "security-constraint",
        "login-config",
        "security-role",
        "env-entry",
        "ejb-ref",
        "ejb-local-ref" };
    
        
    /* 
     * Main entry point into the processor is public void process().
     */
    
    private Log _log = null;
    /**
     * Archive manifest that the generated web.xml is read from, together with _entry.
     */
    private ZipBasedManifest _zipManifest = null;
    /**
     * Its path names the archive web.xml and also, resolved against _webappdir, the target file on
     * disk.
     */
    private ManifestEntry _entry = null;
    /**
     * Directory that the entry path is resolved against to find the target web.xml.
     */
    private File _webappdir = null;
    private Manifest _finalManifest = null;
    private XmlWriter _xmlWriter = null;
    
    
    
    /*
     * BEANS
     */
    
    public void setLog( Log log )
    { _log = log; }
    
    public void setWebApplicationDir( File webappdir )
    { _webappdir = webappdir; }
    
    public void setZipBasedManifest( ZipBasedManifest zipManifest )
    { _zipManifest = zipManifest; }
    
    public void setManifestEntry( ManifestEntry entry )
    { _entry = entry; }
    
    public void setFinalManifest( Manifest finalManifest )
    { _finalManifest = finalManifest; }
    
    /**
     * Supplying a writer here skips the reflective lookup in getXmlWriter().
     */
    public void setXmlWriter( XmlWriter writer )
    { _xmlWriter = writer; }
    
    public XmlWriter getXmlWriter()
    {
        // XercesXmlWriter is loaded by name through its no-argument constructor on first use and
        // cached in _xmlWriter, so later calls return the same writer.
        if( _xmlWriter == null )
        {
            try
            {
                Class writerClass = Class.forName(
                    "com.obnonor.platforminstaller.XercesXmlWriter" );
                _xmlWriter = (XmlWriter) writerClass.newInstance();
            }
            catch( Exception e )
            {
                // This needs _log set. Any reflection failure is logged, then turned into an
                // unchecked IllegalStateException that escapes process().
                _log.exception(
                    "Could not load default XmlWriter class: " +
                    "com.obnonor.platforminstaller.XercesXmlWriter", e );
                throw new IllegalStateException(
                    "No XmlWriter was available." );
            }
        }
        return _xmlWriter;
    }
    
    
    
    
    public void process() throws ObnonorException, IOException
    {
        // Example: a web application directory /app and entry path WEB-INF/web.xml give the target
        // /app/WEB-INF/web.xml.
        File target = new File( _webappdir, _entry.getPath() );
        if( target.exists() )
        {
            Document obnonorWebXml = getObnonorWebXml();
            Document existingWebXml = getExistingWebXml( target );
            
            // merge() changes existingWebXml in place, so the document written next carries the
            // merged result. The archive document is only read.
            merge( existingWebXml, obnonorWebXml );
            // If no writer was set and the default class cannot be loaded, an
            // IllegalStateException is thrown here and the target file is left as it was.
            getXmlWriter().writeToTarget( target, existingWebXml );
        }
        else
        {
            copyObnonorWebXmlToTarget( target );
        }
    }
    
    
     
    
    /*
     * Merges each top-level element of the obnonor-generated web.xml into
     * the existing one.
     */
    private void merge( Document existing, Document obnonor )
    {
        _log.info( MSG_MERGING );
        
        Element existingRoot = existing.getDocumentElement();
        
        Element obnonorRoot = obnonor.getDocumentElement();
        // Only direct children of the archive root are visited. Attributes on the root itself are
        // not carried over.
        NodeList children = obnonorRoot.getChildNodes();
        
        // getLength() is read again on each pass, but the archive tree never changes during the
        // loop, because mergeElement imports a copy rather than moving the node.
        for ( int i=0; i<children.getLength(); i++ )
        {
            Node n = children.item( i );
            // Whitespace text, comments and other non-element nodes between entries are skipped.
            if( n.getNodeType() == Node.ELEMENT_NODE )
            {
                Element e = (Element) n;
                mergeElement( e, existingRoot );
            }
        }
    }
    
    
    /*
     * First checks to see if the XML element e is equivalent to an XML element in
     * existing's DOM tree.  If it is, the 2 elements are merged.  Otherwise 
     * just throw the element into the existing DOM tree, properly ordered.
     */
    private void mergeElement( Element e, Element existingRoot )
    {
        // The guard avoids building the argument array and formatting the message when debug is
        // off.
        if( _log.isDebug() )
			_log.debug( MSG_OBNONOR_ELEMENT.format( new String[] { e.getTagName() } ) );

        // The lookup uses the archive element before import. Matching compares only tag names and
        // child text, so the owner document does not affect it.
        Element existing = getCorrespondingElementInExisting( e, existingRoot );

        // DOM refuses to insert a node owned by another document, so a deep copy owned by the
        // existing document is made. From here on, e refers to that copy.
        e = (Element) existingRoot.getOwnerDocument().importNode( e, true );

        if ( existing == null )
        {
            // No equivalent element exists, so the copy is placed by ELEMENTS rank; a tag missing
            // from ELEMENTS throws there.
            insertNodeFirst( e, existingRoot );
        }
        else
        {
            // These tags correspond by tag name alone, so the existing element is kept and the
            // archive's value is dropped with a log message.
            if ( "icon".equals( e.getTagName() ) 
            || "display-name".equals( e.getTagName() ) 
            || "description".equals( e.getTagName() )
            || "distributable".equals( e.getTagName() )
            || "login-config".equals( e.getTagName() ) )
            {
                _log.info( ResourceDictionary.getMessage(
                    MSG_LEAVING_EXISTING_DEF,
                    WebXmlInjector.class,
                    e.getTagName() ) );
            }
            else if ( "context-param".equals( e.getTagName() ) )
            {
                _log.info( "MERGE NOT IMPLEMENTED FOR "+e.getTagName() );
            }
            else if ( "servlet".equals( e.getTagName() ) 
            || "servlet-mapping".equals( e.getTagName() )
            || "filter".equals( e.getTagName() )
            || "filter-mapping".equals( e.getTagName() )
            || "listener".equals( e.getTagName() ) )
            {
            	// The archive copy takes the existing element's position and replaces its whole
            	// content. For example, an existing servlet with the same servlet-name loses any
            	// init-param that the archive copy lacks.
            	existingRoot.replaceChild(e, existing);
            }
            else if ( "session-config".equals( e.getTagName() ) )
            {
                _log.info( "MERGE NOT IMPLEMENTED FOR "+e.getTagName() );
            }
            else if ( "mime-mapping".equals( e.getTagName() ) )
            {
                _log.info( "MERGE NOT IMPLEMENTED FOR "+e.getTagName() );
            }
            else if ( "welcome-file-list".equals( e.getTagName() ) )
            {
                _log.info( "MERGE NOT IMPLEMENTED FOR "+e.getTagName() );
            }
            else if ( "error-page".equals( e.getTagName() ) )
            {
                _log.info( "MERGE NOT IMPLEMENTED FOR "+e.getTagName() );
            }
            else if ( "taglib".equals( e.getTagName() ) )
            {
                _log.info( "MERGE NOT IMPLEMENTED FOR "+e.getTagName() );
            }
            else if ( "resource-ref".equals( e.getTagName() ) )
            {
                _log.info( "MERGE NOT IMPLEMENTED FOR "+e.getTagName() );
            }
            else if ( "resource-env-ref".equals( e.getTagName() ) )
            {
                _log.info( "MERGE NOT IMPLEMENTED FOR "+e.getTagName() );
            }
            else if ( "security-constraint".equals( e.getTagName() ) )
            {
                _log.info( "MERGE NOT IMPLEMENTED FOR "+e.getTagName() );
            }
            else if ( "security-role".equals( e.getTagName() ) )
            {
                _log.info( "MERGE NOT IMPLEMENTED FOR "+e.getTagName() );
            }
            else if ( "env-entry".equals( e.getTagName() ) )
            {
                _log.info( "MERGE NOT IMPLEMENTED FOR "+e.getTagName() );
            }
            else if ( "ejb-ref".equals( e.getTagName() ) )
            {
                _log.info( "MERGE NOT IMPLEMENTED FOR "+e.getTagName() );
            }
            else if ( "ejb-local-ref".equals( e.getTagName() ) )
            {
                _log.info( "MERGE NOT IMPLEMENTED FOR "+e.getTagName() );
            }
        }
    }
    
    
    /*
     * Just adds the tag as the first tag in existingRoot.  This looks at the 
     * Servlet 2.3 web.xml DTD for the correct order of the elements.
     */
    private void insertNodeFirst( Element e, Element existingRoot )
    {
        // getIndex throws IllegalStateException for a tag not listed in ELEMENTS, and that
        // exception escapes process().
        int indexOfTag = getIndex( e );
        
        // Placing the element before the first one with the same tag keeps it grouped with its
        // peers; for example, a new servlet lands ahead of the existing servlets.
        Element firstInstance = getFirstTagInstance( ELEMENTS[ indexOfTag ], existingRoot );
        if( firstInstance != null )
        {
            // Same-tag peers already sit in a legal slot, so inserting just before the first of
            // them preserves the DTD order.
            existingRoot.insertBefore( e, firstInstance );
        }
        else
        {
            insertNode( e, existingRoot, indexOfTag );
        }
    }
    
    /*
     * Used to insert the node into the correct ordering.
     */
    private void insertNode( Element e, Element existingRoot, int indexOfTag )
    {
        boolean done = false;
        // Scans only the tags that must come later. Example: inserting listener (index 7) into a
        // root holding display-name and servlet-mapping finds no servlet (8), finds
        // servlet-mapping (9) and inserts before it.
        for( int k=indexOfTag + 1; !done && k<ELEMENTS.length; k++ )
        {
            Element firstInstance = getFirstTagInstance( ELEMENTS[ k ], existingRoot );
            if( firstInstance != null )
            {
                existingRoot.insertBefore( e, firstInstance );
                done = true;
            }
        }
        if( !done )
        {
            // No element of a later tag exists, so appending cannot put e ahead of an element that
            // must follow it.
            existingRoot.appendChild( e );
        }
    }
    
    /**
     * Returns the first direct child element with the given tag in document order, or null. Nested
     * elements are not searched.
     */
    private Element getFirstTagInstance( String tag, Element existingRoot )
    {
        NodeList children = existingRoot.getChildNodes();
        for( int i=0; i<children.getLength(); i++ )
        {
            Node n = children.item( i );
            if( n.getNodeType() == Node.ELEMENT_NODE )
            {
                Element e = (Element) n;
                if( tag.equals( e.getTagName() ) )
                {
                    return e;
                }
            }
        }
        return null;
    }
    
    private int getIndex( Element tag )
    {
        return getIndex( tag.getTagName() );
    }
    
    /**
     * The position in ELEMENTS is the rank used for ordering. Names match case-sensitively, so
     * Servlet is rejected while servlet gives 8.
     */
    private int getIndex( String tag )
    {
        for( int i=0; i<ELEMENTS.length; i++ )
        {
            if( ELEMENTS[i].equals( tag ) )
            {
                return i;
            }
        }
        throw new IllegalStateException(
           "The tag <" + tag + "> is not a valid servlet 2.3 web.xml element." );
    }
    
    
    /*
     * Each XML element must pass the isCorresponding() test to be considered to be
     * "equivalent".
     */
    private Element getCorrespondingElementInExisting( Element tag, Element existingRoot )
    {
        Element found = null;
        NodeList children = existingRoot.getChildNodes();
        // The loop stops at the first child that isCorresponding accepts. If the existing file
        // already holds duplicates, only the earliest one is merged or replaced.
        for( int i=0; i<children.getLength() && found==null; i++ )
        {
            Node n = children.item( i );
            if( n.getNodeType() == Node.ELEMENT_NODE &&
                isCorresponding( tag, (Element) n ) )
            {
                found = (Element) n;
            }
        }
        return found;
    }
    
    
    /*
     * Tests to see if there is a corresponding XML element in the other document.
     * This is
     * needed so that the installer won't just insert duplicate definitions, which
     * would bork the web.xml.
     */
    private boolean isCorresponding( Element one, Element two )
    {
        // Tag names must match exactly before any tag-specific test runs.
        if( !one.getTagName().equals( two.getTagName() ) )
        {
            return false;
        }
        
        // These tags, and those in the next three branches, correspond by tag name alone whatever
        // their content, so any existing one counts as the same definition.
        if ( "icon".equals( one.getTagName() ) 
        || "login-config".equals( one.getTagName() ) )
        {
            return true;
        }
        else if ( "display-name".equals( one.getTagName() ) 
        || "description".equals( one.getTagName() )
        || "distributable".equals( one.getTagName() ) )
        {
            return true;
        }
        else if ( "session-config".equals( one.getTagName() ) )
        {
            return true;
        }
        else if ( "welcome-file-list".equals( one.getTagName() ) )
        {
            return true;
        }
        else if ( "context-param".equals( one.getTagName() ) )
        {
            return isEquivalentContextParam( one, two );
        }
        else if ( "filter".equals( one.getTagName() ) )
        {
            return isEquivalentFilter( one, two );
        }
        else if ( "filter-mapping".equals( one.getTagName() ) )
        {
            return isEquivalentFilterMapping( one, two );
        }
        else if ( "listener".equals( one.getTagName() ) )
        {
            return isEquivalentListener( one, two );
        }
        else if ( "servlet".equals( one.getTagName() ) )
        {
            return isEquivalentServlet( one, two );
        }
        else if ( "servlet-mapping".equals( one.getTagName() ) )
        {
            return isEquivalentServletMapping( one, two );
        }
        else if ( "mime-mapping".equals( one.getTagName() ) )
        {
            return isEquivalentMimeMapping( one, two );
        }
        else if ( "error-page".equals( one.getTagName() ) )
        {
            return isEquivalentErrorPage( one, two );
        }
        else if ( "taglib".equals( one.getTagName() ) )
        {
            return isEquivalentTaglib( one, two );
        }
        else if ( "resource-ref".equals( one.getTagName() ) )
        {
            return isEquivalentResourceRef( one, two );
        }
        else if ( "resource-env-ref".equals( one.getTagName() ) )
        {
            return isEquivalentResourceEnvRef( one, two );
        }
        else if ( "security-constraint".equals( one.getTagName() ) )
        {
            return isEquivalentSecurityConstraint( one, two );
        }
        else if ( "security-role".equals( one.getTagName() ) )
        {
            return isEquivalentSecurityRole( one, two );
        }
        else if ( "env-entry".equals( one.getTagName() ) )
        {
            return isEquivalentEnvEntry( one, two );
        }
        else if ( "ejb-ref".equals( one.getTagName() ) )
        {
            return isEquivalentEjbRef( one, two );
        }
        else if ( "ejb-local-ref".equals( one.getTagName() ) )
        {
            return isEquivalentEjbLocalRef( one, two );
        }
        
        // Reached only for tags outside ELEMENTS, since every listed tag has a branch above. The
        // element is then treated as new, and getIndex rejects it with IllegalStateException.
        return false;
    }
    
    
    private void copyObnonorWebXmlToTarget( File target ) 
    throws ObnonorException, IOException
    {
        CopyFromZipAction action = new CopyFromZipAction( 
            target, _webappdir, _zipManifest, _entry, _finalManifest, _log );
        action.execute();
    }
    
    private Document getObnonorWebXml()
    throws ObnonorException, IOException
    {
        try {
            // The default factory is neither validating nor namespace-aware, so tag names are
            // compared exactly as written, prefixes included.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder parser = factory.newDocumentBuilder();
            // Makes the parser read the Servlet 2.3 DTD from the classpath instead of from its
            // declared system id.
            parser.setEntityResolver( new WebXmlEntityResolver( _log ) );
            // A missing entry, an I/O error or a parse error propagates as IOException.
            return parser.parse( _zipManifest.getInputStream( _entry ) );
        }
        catch( ParserConfigurationException e )
        {
            _log.exception( e );
        }
        catch( SAXException e )
        {
            _log.exception( e );
            // The SAX error is wrapped with its message and cause, so callers of process() see
            // malformed XML as an IOException that names the entry.
            throw new IOException( "Could not parse archive web.xml " + _entry.getPath() + ": " + e.getMessage(), e );
        }
        // Reached only after a ParserConfigurationException, which is logged; the caller then
        // receives null.
        return null;
    }
    
    private Document getExistingWebXml( File f )
    throws ObnonorException, IOException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder parser = factory.newDocumentBuilder();
            parser.setEntityResolver( new WebXmlEntityResolver( _log ) );
            // Parsing from the File gives the document that file's location as its system id,
            // which relative references resolve against.
            return parser.parse( f );
        }
        catch( ParserConfigurationException e )
        {
            _log.exception( e );
        }
        catch( SAXException e )
        {
            _log.exception( e );
            throw new IOException( "Could not parse existing web.xml " + f + ": " + e.getMessage(), e );
        }
        return null;
    }
    
    //Gets a child element with tagName tagName.
    private Element getChild( Element e, String tagName )
    {
        // Accepting null lets callers pass the result of getChild directly, without checking
        // whether an optional child exists.
        if( e == null ) return null;
        
        NodeList children = e.getChildNodes();
        for( int i=0; i<children.getLength(); i++ )
        {
            Node n = children.item( i );
            if( n.getNodeType() == Node.ELEMENT_NODE &&
                tagName.equals( ((Element) n).getTagName() ) )
            {
                return (Element) n;
            }
        }
        return null;
    }
    
    private String getChildValue( Element e, String tagName )
    {
        Element c = getChild( e, tagName );
        // A missing child reads as the empty string, so two elements that both lack the key
        // compare equal; for example, two context-params without param-name correspond.
        return c == null ? "" : getChildText( c );
    }
    
    private String getChildText( Element e )
    {
        if( e == null ) return "";
        
        NodeList children = e.getChildNodes();
        for( int i=0; i<children.getLength(); i++ )
        {
            Node n = children.item( i );
            if( n.getNodeType() == Node.TEXT_NODE )
            {
                // Only the first text node is returned, and it is not trimmed. So '<servlet-name>
                // app </servlet-name>' does not equal '<servlet-name>app</servlet-name>', and
                // CDATA sections are skipped because their node type differs.
                return ((Text) n).getData();
            }
        }
        return "";
    }

    
    private boolean isEquivalentContextParam( Element one, Element two )
    {
        String paramOne = getChildValue( one, "param-name" );
        String paramTwo = getChildValue( two, "param-name" );
        
        // Example: an archive param-name of theme matches an existing context-param whose
        // param-name is theme, whatever the two param-values are.
        return paramOne.equals( paramTwo );
    }
    
    private boolean isEquivalentFilter( Element one, Element two )
    {
        String nameOne = getChildValue( one, "filter-name" );
        String nameTwo = getChildValue( two, "filter-name" );
        
        return nameOne.equals( nameTwo );
    }
    
    private boolean isEquivalentFilterMapping( Element one, Element two )
    {
        Element urlPatternOne   = getChild( one, "url-pattern" );
        Element urlPatternTwo   = getChild( two, "url-pattern" );

        Element servletNameOne  = getChild( one, "servlet-name" );
        Element servletNameTwo  = getChild( two, "servlet-name" );
        
        // Requires an equal filter-name, then keys on whichever of url-pattern or servlet-name the
        // first element lacks. Example: two mappings for filter auth, each with only servlet-name
        // app, give a null urlPatternOne and equal texts, so they correspond. A child missing from
        // the second element reads as empty.
        return getChildValue( one, "filter-name" ).equals(
               getChildValue( two, "filter-name" ) )
            && ( ( urlPatternOne == null        &&
                   getChildText( servletNameOne ).equals(
                   getChildText( servletNameTwo ) ) ) ||
                 ( servletNameOne == null       &&
                   getChildText( urlPatternOne ).equals(
                   getChildText( urlPatternTwo ) ) ) );
    }
    
    private boolean isEquivalentListener( Element one, Element two )
    {
        return getChildValue( one, "listener-class" ).equals(
               getChildValue( two, "listener-class" ) );
    }
    
    private boolean isEquivalentServlet( Element one, Element two )
    {
        return getChildValue( one, "servlet-name" ).equals(
               getChildValue( two, "servlet-name" ) );
    }
    
    /**
     * Both servlet-name and url-pattern must match, so mapping an existing servlet to a second
     * pattern is treated as new and inserted rather than replacing the old mapping.
     */
    private boolean isEquivalentServletMapping( Element one, Element two )
    {
        return getChildValue( one, "servlet-name" ).equals(
               getChildValue( two, "servlet-name" ) )
            && getChildValue( one, "url-pattern" ).equals(
               getChildValue( two, "url-pattern" ) );
    }
    
    /**
     * A mime-mapping with the same extension but a different mime-type does not correspond, so it
     * is inserted beside the existing one.
     */
    private boolean isEquivalentMimeMapping( Element one, Element two )
    {
        return getChildValue( one, "extension" ).equals(
               getChildValue( two, "extension" ) )
            && getChildValue( one, "mime-type" ).equals(
               getChildValue( two, "mime-type" ) );
    }
    
    /**
     * After the leading name check, the branch is chosen by which of error-code and exception-type
     * the first element lacks, and the other one's text must then match, as in
     * isEquivalentFilterMapping.
     */
    private boolean isEquivalentErrorPage( Element one, Element two )
    {
        Element errorCodeOne     = getChild( one, "error-code" );
        Element errorCodeTwo     = getChild( two, "error-code" );
        
        Element exceptionTypeOne = getChild( one, "exception-type" );
        Element exceptionTypeTwo = getChild( two, "exception-type" );
        
        return getChildValue( one, "filter-name" ).equals(
               getChildValue( two, "filter-name" ) )
            && ( ( errorCodeOne == null        &&
                   getChildText( exceptionTypeOne ).equals(
                   getChildText( exceptionTypeTwo ) ) ) ||
                 ( exceptionTypeOne == null       &&
                   getChildText( errorCodeOne ).equals(
                   getChildText( errorCodeTwo ) ) ) );
    }
    
    private boolean isEquivalentTaglib( Element one, Element two )
    {
        return getChildValue( one, "taglib-uri" ).equals(
               getChildValue( two, "taglib-uri" ) );
    }
    
    private boolean isEquivalentResourceRef( Element one, Element two )
    {
        return getChildValue( one, "res-ref-name" ).equals(
               getChildValue( two, "res-ref-name" ) );
    }
    
    private boolean isEquivalentResourceEnvRef( Element one, Element two )
    {
        return false;
    }
    
    private boolean isEquivalentSecurityConstraint( Element one, Element two )
    {
        return false;
    }
    
    private boolean isEquivalentLoginConfig( Element one, Element two )
    {
        return false;
    }
    
    private boolean isEquivalentSecurityRole( Element one, Element two )
    {
        return false;
    }
    
    private boolean isEquivalentEnvEntry( Element one, Element two )
    {
        return false;
    }
    
    private boolean isEquivalentEjbRef( Element one, Element two )
    {
        return false;
    }
    
    private boolean isEquivalentEjbLocalRef( Element one, Element two )
    {
        return false;
    }



    /**
     * Parsers call resolveEntity for external entities such as the DOCTYPE's DTD. Returning null
     * lets the parser open the system id itself.
     */
    private static final class WebXmlEntityResolver implements EntityResolver
    {
        /**
         * Compared exactly and case-sensitively against the DOCTYPE's public identifier.
         */
        public static final String WEB_XML_23 = "-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN";
                
        private Log _log = null;
        
        public WebXmlEntityResolver( Log log )
        {
            _log = log;
        }

        public InputSource resolveEntity( String publicId, String systemId )
        {
            InputSource inputSource = null;
            String resourceName = null;
            
            
            // Only the Servlet 2.3 public id is mapped. A web.xml declaring any other DTD keeps
            // its own system id.
            if( WEB_XML_23.equals( publicId ) )
            {
                // The public DTD as the jakarta.servlet-api jar serves it.
                resourceName = 
                    "jakarta/servlet/resources/web-app_2_3.dtd";
                
                try
                {
                    ClassLoader loader = getClass().getClassLoader();
                    // The resource path is looked up through the class loader of this resolver
                    // class, so the DTD must be reachable on that loader's classpath.
                    inputSource = new InputSource( 
                        loader.getResourceAsStream( resourceName ) );
                }
                catch( Exception e )
                {
                    _log.exception( 
                        "Could not retrieve the DTD for the web.xml", e );
                }
                
                return inputSource;
            }
            else 
                return null;
        }
    }
}
