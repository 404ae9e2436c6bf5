/*
 * Compresses HTTP responses with GZIP when the request's accept-encoding header contains "gzip".
 * doFilter wraps the response in a CompressedResponseWrapper, runs the rest of the chain against
 * it, and then calls finish, which closes the writer or stream so that the GZIP trailer is
 * written. The wrapper hands out a CompressedServletOutputStream over the real response stream and
 * adds Content-Encoding: gzip on first use; a response may use either the stream or the writer,
 * not both. If code further down the chain sets or adds Content-Encoding: gzip itself, the wrapper
 * marks the response as already compressed and hands out the real stream or writer instead.
 */
package com.obnonor.server.servlet;

import com.obnonor.server.util.EncodingConstants;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A filter that decorates a response to support GZIP compression.
 * <p>
 * The response is compressed only when the request's accept-encoding header
 * contains "gzip" and the response has not already been marked as gzip
 * encoded.
 */
public class CompressionFilter implements Filter, EncodingConstants {
   
   // static
   
   private static final String MSG_COMPRESSING =
      "compressing";
   
   /**
    * Passed as the IllegalStateException message as it is, without a ResourceDictionary lookup.
    */
   private static final String WRITER_ALREADY_EXISTS =
      "writerAlreadyExists";
   
   private static final String STREAM_ALREADY_EXISTS =
      "streamAlreadyExists";
   
   /**
    * getHeader looks names up case-insensitively, but doFilter tests the value with a
    * case-sensitive substring search, so "x-gzip" matches and "GZIP" does not.
    */
   private static final String ACCEPT_HEADER = "accept-encoding";
   private static final String ENCODING_HEADER = "Content-Encoding";
   private static final String GZIP_HEADER_VALUE = "gzip";
   
   private static final String ALREADY_CLOSED =
      "alreadyClosed";
   
   /**
    * Resolved once, when the class loads, unlike the other message keys, which are resolved each
    * time they are logged.
    */
   private static final String MSG_COMPRESSION_ALREADY_APPLIED =
      ResourceDictionary.getMessage("compressionAlreadyApplied",
         CompressionFilter.class);
   
   /**
    * Static, so every instance of the filter shares this one log.
    */
   private static Log s_log = LogFactory.getLog("CompressionFilter");
   
   // constructor
   
   public CompressionFilter() { }

   // filter api
   
   public void init(final FilterConfig filterConfig) {}

   public void destroy() {}
   
   public void doFilter(ServletRequest req, ServletResponse res,
         FilterChain chain) throws IOException, ServletException {
      
      // Non-HTTP requests, and HTTP requests that do not accept gzip, reach the plain chain call
      // at the end unchanged.
      if (req instanceof HttpServletRequest) {
         HttpServletRequest request = (HttpServletRequest) req;
         HttpServletResponse response = (HttpServletResponse) res;
         String ae = request.getHeader(ACCEPT_HEADER);
         if (ae != null && ae.indexOf(GZIP_HEADER_VALUE) != -1) {
            if (s_log.isDebug()) {
               s_log.debug(ResourceDictionary.getMessage(MSG_COMPRESSING,
                  CompressionFilter.class));
            }
            CompressedResponseWrapper compressedResponse =
               new CompressedResponseWrapper(response);
            chain.doFilter(req, compressedResponse);
            // Must run after the chain returns so the GZIP trailer is written; if the chain
            // throws, this is skipped and the compressed stream is left unfinished.
            compressedResponse.finish();
            return;
         }
      }
      chain.doFilter(req, res);
   }
   
   // private classes
   
   private final static class CompressedServletOutputStream
      extends ServletOutputStream {

      /**
       * Created in the constructor, so the real response's output stream is claimed as soon as
       * this object exists.
       */
      private GZIPOutputStream _stream = null;
      /**
       * Once true, every flush, write and close throws IOException; finish reads it through
       * isClosed to avoid a second close.
       */
      private boolean _closed = false;

      /**
       * Construct a new <code>CompressedServletOutputStream</code> that
       * writes GZIP compressed data to the output stream of the specified
       * response.
       */
      public CompressedServletOutputStream(HttpServletResponse response)
         throws IOException {
         
         super();
         _stream = new GZIPOutputStream(response.getOutputStream());
      }
      
      public boolean isClosed() {
         return _closed;
      }

      /**
       * Always reports ready, and setWriteListener below refuses a listener, so only blocking
       * writes are supported.
       */
      public boolean isReady() {
         return true;
      }

      public void setWriteListener(javax.servlet.WriteListener writeListener) {
         throw new UnsupportedOperationException();
      }
      
      /**
       * A second close throws instead of being ignored, which is why finish checks isClosed before
       * closing.
       */
      public void close() throws IOException {
         if (_closed) {
            throw new IOException(
               ResourceDictionary.getMessage(ALREADY_CLOSED,
                  CompressionFilter.class, "close"));
         } else {
            _closed = true;
            _stream.close();
         }
      }

      public void flush() throws IOException {
         if (_closed) {
            throw new IOException(
               ResourceDictionary.getMessage(ALREADY_CLOSED,
                  CompressionFilter.class, "flush"));
         } else {
            _stream.flush();
         }
      }

      public void write(int b) throws IOException {
         if (_closed) {
            throw new IOException(
               ResourceDictionary.getMessage(ALREADY_CLOSED,
                  CompressionFilter.class, "write to"));
         } else {
            _stream.write((byte) b);
         }
      }

      public void write(byte[] bytes) throws IOException {
         if (_closed) {
            throw new IOException(
               ResourceDictionary.getMessage(ALREADY_CLOSED,
                  CompressionFilter.class, "write to"));
         } else {
            _stream.write(bytes, 0, bytes.length);
         }
      }

      public void write(byte[] bytes, int off, int len) throws IOException {
         if (_closed) {
            throw new IOException(
               ResourceDictionary.getMessage(ALREADY_CLOSED,
                  CompressionFilter.class, "write to"));
         } else {
            _stream.write(bytes, off, len);
         }
      }
   }
    
   
   
    /**
     * A class to provide a response wrapper that compresses. It also decides
     * if the response has already been compressed.
     */
    private static final class CompressedResponseWrapper
       extends HttpServletResponseWrapper {

       /**
        * Kept so the uncompressed stream and writer stay reachable when the response turns out to
        * be compressed already.
        */
       private HttpServletResponse _realResponse = null;
       private CompressedServletOutputStream _stream = null;
       private PrintWriter _writer = null;
       
       /**
        * Set only by setHeader and addHeader in this class; once true, getOutputStream and
        * getWriter bypass compression.
        */
       private boolean _isResponseAlreadyCompressed = false;

       /**
        * Construct a new <code>CompressedResponseWrapper</code>.
        */
       public CompressedResponseWrapper(HttpServletResponse response) {
          super(response);
          _realResponse = response;
       }
       
       public synchronized ServletOutputStream getOutputStream()
          throws IOException {
          
          // A first call adds the gzip header and creates the compressed stream; later calls
          // return that same stream; a call after getWriter throws.
          if (_isResponseAlreadyCompressed) {
             return _realResponse.getOutputStream();
          } else if (_writer != null) {
             throw new IllegalStateException(WRITER_ALREADY_EXISTS);
          } else if (_stream == null) {
             // Calls super directly so this class's addHeader override does not see its own header
             // and mark the response as compressed already.
             super.addHeader(ENCODING_HEADER, GZIP_HEADER_VALUE);
             _stream = new CompressedServletOutputStream(_realResponse);
          }
          return _stream;
       }
       
       public synchronized PrintWriter getWriter() throws IOException {
          if (_isResponseAlreadyCompressed) {
             return _realResponse.getWriter();
          } else if (_writer != null) {
             return _writer;
          } else if (_stream != null) {
             throw new IllegalStateException(STREAM_ALREADY_EXISTS);
          } else if (_writer == null) {
             super.addHeader(ENCODING_HEADER, GZIP_HEADER_VALUE);
             // The writer wraps this same compressed stream, so closing the writer in finish also
             // closes and finishes the stream.
             _stream = new CompressedServletOutputStream(_realResponse);
             // The writer encodes with the character encoding the response declares.
             _writer = new PrintWriter(new OutputStreamWriter(_stream,
                _realResponse.getCharacterEncoding()));
          }
          return _writer;
       }

       public void flushBuffer() throws IOException {
          // If neither a stream nor a writer has been obtained yet, only an already compressed
          // response (which writes to the real response) is flushed: committing it now would
          // otherwise send it without the gzip header that the stream adds later.
          if (_writer != null) {
             _writer.flush();
          } else if (_stream != null) {
             _stream.flush();
          } else if (_isResponseAlreadyCompressed) {
             super.flushBuffer();
          }
       }

       public void setContentLength(int length) {
          // ignored: the compressed length of the stream is not known, so
          // the uncompressed length must not be written out.
       }

       /**
        * The whole value is compared, so Content-Encoding: pack200-gzip does not count as gzip and
        * the response is still compressed again.
        */
       public void setHeader(String name, String value) {
          if (ENCODING_HEADER.equalsIgnoreCase(name) &&
             GZIP_HEADER_VALUE.equalsIgnoreCase(value)) {
             
             if (s_log.isDebug()) {
                s_log.debug(MSG_COMPRESSION_ALREADY_APPLIED);
             }
             _isResponseAlreadyCompressed = true;
          }
          
          if (s_log.isDebug()) {
             s_log.debug(ResourceDictionary.getMessage("settingResponseHeader",
                CompressionFilter.class, new String[] { "Setting", name, value } ));
          }
          super.setHeader(name, value);
       }

       public void addHeader(String name, String value) {
          if (ENCODING_HEADER.equalsIgnoreCase(name) &&
             GZIP_HEADER_VALUE.equalsIgnoreCase(value)) {
             
             if (s_log.isDebug()) {
                s_log.debug(MSG_COMPRESSION_ALREADY_APPLIED);
             }
             _isResponseAlreadyCompressed = true;
          }
          
          if (s_log.isDebug()) {
             s_log.debug(ResourceDictionary.getMessage("settingResponseHeader",
                CompressionFilter.class, new String[] { "Adding", name, value } ));
          }
          super.addHeader(name, value);
       }
       
       /**
        * If neither a stream nor a writer was obtained, nothing was written, no gzip header was
        * added, and there is nothing to close.
        */
       public void finish() throws IOException {
          if (_stream != null && _stream.isClosed()) {
             // response has already been finished off
             return;
          } else if (_writer != null) {
             _writer.close();
          } else if (_stream != null) {
             _stream.close();
          }
       }
    }
}
