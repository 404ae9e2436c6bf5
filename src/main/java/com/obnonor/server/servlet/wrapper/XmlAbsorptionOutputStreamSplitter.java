/*
 * Copies every byte a servlet writes to the client stream and also into a pipe. A ServerAbsorber
 * running on a thread pool reads the other end of the pipe and parses it as UTF-8 XML with the
 * given DocumentRegistry and id prefix. The pool's submit method and the syntax shortcut listener
 * class are looked up reflectively once, at class load; if submit was not found, every constructor
 * throws IOException. Writers and the parse thread share the volatile _isServerParseThreadDead
 * flag: the parse thread sets it when it ends, and from then on writes go only to the client.
 * propagateException lets the writer hand an I/O failure to the parser.
 */
package com.obnonor.server.servlet.wrapper;

import com.obnonor.server.protocol.util.ThreadRegistry;
import com.obnonor.server.util.EncodingConstants;
import com.obnonor.server.util.ObnonorClassLoader;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xinclude.XIncludeReader;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.EmptyDocumentException;
import com.obnonor.xml.ExtendedParser;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletOutputStream;

public class XmlAbsorptionOutputStreamSplitter extends ServletOutputStream implements EncodingConstants
{
 private final static String THREAD_POOL_CLASS = "com.obnonor.server.resourcepool.threads.ThreadPool";
 private final static String SYNTAX_SHORTCUT_PARSER_LISTENER_CLASS = "com.obnonor.xml.SyntaxShortcutParserListener";
 private final static String SUBMIT_METHOD = "submit";
 /**
  * Resolved once at class load. It serves both as the log message for a failed static lookup and
  * as the constructor's IOException message.
  */
 private final static String MSG_CLASS_INIT_FAILURE = ResourceDictionary.getMessage("classInit", XmlAbsorptionOutputStreamSplitter.xmlAbsorptionOutputStreamSplitterClass == null ? (XmlAbsorptionOutputStreamSplitter.xmlAbsorptionOutputStreamSplitterClass = classForName("com.obnonor.server.servlet.wrapper.XmlAbsorptionOutputStreamSplitter")) : XmlAbsorptionOutputStreamSplitter.xmlAbsorptionOutputStreamSplitterClass);
 
 private final static String MSG_XINCLUDE_ELEMENT_NOT_FOUND = "xincludeElementNotFound";

 private static Method s_threadPoolSubmit = null;
 private static Log s_log = LogFactory.getLog("ServerXmlAbsorber");
 private static PerformanceMeter   s_perfMeter = PerformanceMeterFactory.getPerformanceMeter("ServerXmlAbsorber");
 private static Class s_syntaxShortcutListenerClass = null;

 static {
  // Any failure here is only logged and leaves the reflective fields null. The constructor checks
  // s_threadPoolSubmit before it uses the pool.
  try
  {
   Class threadPoolClass = Class.forName(THREAD_POOL_CLASS, true, ObnonorClassLoader.getInstance());
    // The Runnable parameter type selects the submit(Runnable) overload. It is later invoked with
    // a null target, that is, as a static method.
    s_threadPoolSubmit = threadPoolClass.getDeclaredMethod(SUBMIT_METHOD, new Class[] { XmlAbsorptionOutputStreamSplitter.runnableClass == null ? (XmlAbsorptionOutputStreamSplitter.runnableClass = classForName("java.lang.Runnable")) : XmlAbsorptionOutputStreamSplitter.runnableClass });
    s_syntaxShortcutListenerClass = Class.forName(SYNTAX_SHORTCUT_PARSER_LISTENER_CLASS, true, ObnonorClassLoader.getInstance());
   } catch (Throwable t) {
    s_log.exception(MSG_CLASS_INIT_FAILURE, t);
   } // try/catch
 } // static

 private ServletOutputStream _clientStream = null;
 private PipedOutputStream _serverStream = null;
 private AbsorbingInputStream _parserInputStream = null;
 /**
  * Written by the parse thread and read by writer threads, hence volatile.
  */
 private volatile boolean _isServerParseThreadDead = false;

 public XmlAbsorptionOutputStreamSplitter(DocumentRegistry registry, ServletOutputStream stream, String idPrefix) throws IOException
 {
  this(registry, stream, idPrefix, null); //null means don't xinclude the document
 } // XmlAbsorptionOutputStreamSplitter()

 public XmlAbsorptionOutputStreamSplitter(DocumentRegistry registry, ServletOutputStream stream, String idPrefix, String xincludeId) throws IOException
 {
  // Without the reflective submit method no parser can be started, so construction fails at once.
  if(s_threadPoolSubmit == null) throw new IOException(MSG_CLASS_INIT_FAILURE);
  _clientStream       = stream;
  // The pipe is connected before the absorber is submitted, so the parse thread has its input from
  // the start.
  _serverStream       = new PipedOutputStream();
  _parserInputStream  = new AbsorbingInputStream(_serverStream);
  Vector parserListeners = new Vector(1);
  
  //the syntax shortcut listener is not used in the xinclude case
  if(xincludeId == null) {
		// A new listener instance is made for each splitter, so parses do not share listener
		// state. The argument string passed on failure is always "false", because this branch runs
		// only when there is no xinclude id.
		try {
			parserListeners.addElement(s_syntaxShortcutListenerClass.newInstance());
		} catch (InstantiationException ce) {		
			throw new ServerAbsorptionException(ServerAbsorptionException.FAILURE_TO_CONSTRUCT_SYNTAX_SHORTCUT_LISTENER, String.valueOf(xincludeId != null), ce);
		} catch (IllegalAccessException ce) {
			throw new ServerAbsorptionException(ServerAbsorptionException.SUBMIT_TO_THREAD_POOL_FAILED, String.valueOf(xincludeId != null), ce);
		}
 	}
  
  // The absorber gets this splitter so it can set the dead flag and close the pipe when parsing
  // ends. InvocationTargetException wraps whatever submit itself threw.
  try
  {
   //create a parser on a threadpool thread
   s_threadPoolSubmit.invoke(null, new Object[] {new ServerAbsorber(this, registry, _parserInputStream, idPrefix, parserListeners /*whether or not we use the syntax shortcut listener*/, xincludeId)});
  }
  catch (InvocationTargetException e)
  {
   throw new ServerAbsorptionException(ServerAbsorptionException.SUBMIT_TO_THREAD_POOL_FAILED, String.valueOf(xincludeId != null), e);
  } // try/catch
  catch (IllegalAccessException e)
  {
   throw new ServerAbsorptionException(ServerAbsorptionException.SUBMIT_TO_THREAD_POOL_FAILED, String.valueOf(xincludeId != null), e);
  } // try/catch
 } // XmlAbsorptionOutputStreamSplitter()

 public void write(int b) throws IOException
 {
  _clientStream.write(b);
  // The client always gets the byte first, and the pipe is fed only while the parser lives. If the
  // parser dies between the check and the write, the resulting IOException is swallowed; an error
  // from a live parser is rethrown.
  if (!_isServerParseThreadDead)
   try { _serverStream.write(b); } catch (IOException e) { if (!_isServerParseThreadDead) throw e; }
 } // write()
 
 public void write(byte[] b, int offset, int length) throws IOException
 {
  _clientStream.write(b, offset, length);
  if (!_isServerParseThreadDead)
   try { _serverStream.write(b, offset, length); } catch (IOException e) { if (!_isServerParseThreadDead) throw e; }
 } // write()

 public void close() throws IOException
 {
  // Only the pipe end is closed; the client stream stays open for its owner to close.
  if (!_isServerParseThreadDead)
   _serverStream.close();
 } // close()
 
 public void flush() throws IOException
 {
  _clientStream.flush();
  if (!_isServerParseThreadDead)
   try { _serverStream.flush(); } catch (IOException e) { if (!_isServerParseThreadDead) throw e; }
 } // flush()

 /**
  *  Makes the parser's input stream throw the given exception
  *  on its next read, and closes that stream.
 **/
 public void propagateException(IOException t)
 {
  // Nothing to do once the parse thread has finished.
  if (_isServerParseThreadDead) return;
  _parserInputStream.propagateException(t);
 } // propagateException()

 static Class xmlAbsorptionOutputStreamSplitterClass;
 static Class runnableClass;
 static Class classForName(String clsname){
  try{return Class.forName(clsname);}catch(ClassNotFoundException x){throw new NoClassDefFoundError(x.getMessage());}
 } // classForName()

 private static final class AbsorbingInputStream extends PipedInputStream
 {
  private IOException _exception;

  public AbsorbingInputStream(PipedOutputStream pos) throws IOException
  {
   super(pos);
  } // AbsorbingInputStream()

  public int read(byte[] b, int off, int len) throws IOException
  {
   // Checked before reading, so a propagated error wins over the closed pipe. Checked again after,
   // so an error set while the read was in progress replaces the data just read.
   if(_exception != null) throw _exception;
    int i = super.read(b, off, len);
   if(_exception != null) throw _exception;
    return i;
  } // read()

  public void propagateException(IOException e)
  {
   // Stored before the close, so a later read throws this exception rather than reporting only the
   // closed pipe.
   _exception = e;
   try
   {
    close();
   }
   catch (IOException ex)
   {
    // A failure to close is logged only in debug mode; the stored exception is still what readers
    // get.
    if (s_log.isDebug())
     s_log.exception(ex);
   } // try/catch
  } // propagateException()
 } // class XmlAbsorptionOutputStreamSplitter.AbsorbingInputStream
  
 private static final class ServerAbsorber implements Runnable
 {
  private DocumentRegistry _registry = null;
  private InputStream _stream = null;
  private String _prefix = null;
  private String _xincludeId = null;
  private Vector _parserListeners = null;
  private ThreadRegistry _threadRegistry = ThreadRegistry.getInstance();
  private XmlAbsorptionOutputStreamSplitter _parent = null;

  public ServerAbsorber(XmlAbsorptionOutputStreamSplitter parent, DocumentRegistry registry, InputStream is, String prefix, Vector parserListeners, String xincludeId)
  {
   _parent   = parent;
   _registry = registry;
   _stream = is;
   _prefix = prefix;
   _xincludeId = xincludeId;
   _parserListeners = parserListeners;
  } // ServerAbsorber()

  public void run()
  {
   try
   {
    // The thread stays registered while the run lasts; the finally block unregisters it.
    _threadRegistry.registerThread(Thread.currentThread());
    ExtendedParser parser = (ExtendedParser) ParserFactory.getParser();
    Token token = s_perfMeter.start("parseXmlWithProcessing()");
    // The bytes are always decoded as UTF-8.
    Reader reader = (Reader)new InputStreamReader(_stream, "UTF-8");
    if (_xincludeId != null)
    {
     // In xinclude mode the reader is wrapped in an XIncludeReader, and the listener list is
     // empty.
     reader = (Reader)new XIncludeReader(reader);
    } // if
    Document doc = parser.parseXmlWithProcessing(reader, _registry, _prefix, _parserListeners);
    
    s_perfMeter.stop(token);
    
    // The parsed document is spliced into a registered document only when an xinclude id was
    // given.
    if (_xincludeId != null)
    {
     applyXInclude(doc);
    } // if
   }
   catch (EmptyDocumentException e)
   {
    //the response contained no XML
   } // try/catch
   catch (ParserException e)
   {
    // parse failures caused by I/O errors are not logged
    Throwable inner = e.getCausalThrowable();
    // A parse failure whose cause is an IOException returns quietly, and the finally block still
    // marks the thread dead.
    if (inner != null && inner instanceof IOException)
     return;
    // Other parse failures are logged with a shortened stack trace.
    e.enableShortStackTrace();
    s_log.exception(e);
   }
   catch (IOException e)
   {
    if (s_log.isDebug())
     s_log.exception(e);
   }
   finally
   {
    // The cleanup always runs, even after a parse failure. The flag is set before the pipe is
    // closed, so writes that meet the closed pipe are ignored.
    _parent._isServerParseThreadDead = true;
    try
    {
     _parent._serverStream.close();
    }
    catch (IOException ex)
    {
     if (s_log.isDebug())
      s_log.exception(ex);
    } // try/catch
    _threadRegistry.unregisterThread(Thread.currentThread());
   } // try/finally
  } // run()

  private void applyXInclude(Document doc)
  {
    Token token = s_perfMeter.start("applyXInclude()");
   
    try 
    {
			Element xinclude = null;
	
			// Searches the documents in the client-and-server shared location in the order given
			// and stops at the first one holding an element with the matching id. For example,
			// with names a, b and c and a match in b, c is never searched.
			String[] names = _registry.getDocumentNames(DocumentLocation.CLIENT_AND_SERVER_SHARED);
			for(int i = 0; i < names.length && xinclude == null; i++)
			{
				String name = names[i];
				Document document = _registry.findDocument(name);
				xinclude = document.getElementById(_xincludeId);
			} // for
			
			// A missing match only produces a debug message, and the parsed document is not
			// inserted anywhere.
			if (xinclude != null) 
			{
				insertXInclude(xinclude, doc);
			} // if
			else 
			{
				// no match found in document registry for the provided xincludeId
				s_log.debug(ResourceDictionary.getMessage(MSG_XINCLUDE_ELEMENT_NOT_FOUND, xmlAbsorptionOutputStreamSplitterClass == null ? (xmlAbsorptionOutputStreamSplitterClass = classForName("com.obnonor.server.servlet.wrapper.XmlAbsorptionOutputStreamSplitter")) : xmlAbsorptionOutputStreamSplitterClass, new String[] {_xincludeId}));
			} // else
		} // try 
		finally 
		{
    	s_perfMeter.stop(token);
		} // try/finally
  } // applyXInclude()

  private void insertXInclude(Element xinclude, Document doc)
  {
    Token token = s_perfMeter.start("insertXInclude()");

		try 
		{
	    // Builds the nodes that replace the xinclude element: the children of an nxml wrapper
	    // root, or else the root itself.
	    Vector toApply = null;
	    
	    Element root = doc.getRootElement();
	    if(isSpecialNxmlTag(root))
	    {
	      // Cloned, so the list being inserted is separate from the root's own child list.
	      toApply = (Vector)root.getChildren().clone();
	    } // if
	    else 
	    {
	      toApply = new Vector(1);
	      toApply.add(root);
	    } // else
	
	    Document targetDoc = xinclude.getOwnerDocument();
	    Element parent = xinclude.getParent();
	
	    // An empty nxml wrapper simply removes the xinclude element. This happens under the DOM
	    // lock, like the replacement below.
	    if (toApply.size() == 0)
	    {
	    	synchronized(targetDoc.getDomSynchronizationObject())
	    	{
				parent.removeChild(xinclude);
	    	} // synchronized
	    	return;
	    } // if
	
	    synchronized(targetDoc.getDomSynchronizationObject())
	    {
	    	// The index lookup, the removal and the insertions all happen under the target
	    	// document's DOM lock, so other threads never see the xinclude element half replaced.
	    	int index = parent.indexOfChild(xinclude); //find the index of the xinclude to insert there
				parent.removeChild(xinclude);
	
				Enumeration e = toApply.elements();
				while(e.hasMoreElements())
				{
					Object o1 = e.nextElement();
					// Children must be Elements or Strings; anything else fails the String cast.
					if(o1 instanceof Element)
					{
						parent.insertChildAt(index, (Element)o1);
					} // if
					else
					{
						String s = (String)o1;
						parent.insertChildAt(index, s);
					} // else
					// Each node goes one place after the last, which keeps the order. For example,
					// an xinclude at index 2 with children A, "t" and B gives A at 2, "t" at 3 and
					// B at 4.
					index++;
				} // while
	    } // synchronized
    }
    finally 
		{
    	s_perfMeter.stop(token);
		} // try/finally
  } // insertXInclude()

  private boolean isSpecialNxmlTag(Element e)
  {
    // Only an element named nxml with no namespace URI counts as the wrapper; an nxml element in a
    // namespace is inserted as itself.
    if("nxml".equals(e.getLocalName()) && e.getNamespaceUri() == null)
      return true;
    return false;
  } // isSpecialNxmlTag()
 } // class ServerAbsorber 

 /**
  * Non-blocking output is not supported: isReady always reports true, and registering a
  * WriteListener throws.
  */
 public boolean isReady()
 {
  return true;
 }

 public void setWriteListener(javax.servlet.WriteListener writeListener)
 {
  throw new UnsupportedOperationException();
 }
} // class XmlAbsorptionOutputStreamSplitter
