/*
 * Records, for each HTTP request that completes through it, the URL, status, content type, bytes
 * written, timing and session presence, and groups these records by HTTP session id in static
 * state shared by every instance. doFilter wraps the response in a byte-counting wrapper, builds a
 * RequestInfo before the chain and completes it after, then appends it under the map lock to that
 * session's RequestListWrapper. When the container reports a session destroyed, its list is either
 * removed or kept and marked expired. If saving is on, a FileGenerator on the thread pool writes
 * the list as an XML file named after the session id. The XML getters render one or all sessions
 * from the same map under its lock, and init must run first because it sets the static flags and
 * output folder that the other paths read.
 */
package com.obnonor.server.servlet;

import com.obnonor.server.resourcepool.threads.ThreadPool;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.SessionManager;
import com.obnonor.server.util.EncodingConstants;
import com.obnonor.session.NxSession;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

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
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * A servlet filter dedicated for profiling incoming requests. It collects request
 * information per http session and can save it to XML files when a session is destroyed.
 */
public class ClientRequestProfilingFilter implements Filter, HttpSessionListener, EncodingConstants {
    /**
     * Written before the root element whenever a header is requested; it declares UTF-8, the
     * encoding RequestLogOutputStreamWrapper asks for.
     */
    private static final String XML_PREAMBLE_WITH_ENCODING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
    /**
     * Root element that wraps one singleHttpSessionRequestInfo element per tracked session in
     * writeAllHttpSessionInfoToStream.
     */
    private static final String HTTP_SESSION_COLLECTIONS_TAG_NAME = "allHttpSessionRequestInfo";
    private static final String SINGLE_HTTP_SESSION_ELEMENT_TAG_NAME = "singleHttpSessionRequestInfo";
    private static final String PER_HTTP_SESSION_INFO_TAG_NAME = "sessionInfo";
    private static final String HTTP_SESSION_ID_TAG_NAME = "httpSessionId";
    private static final String REQUEST_COLLECTION_TAG_NAME = "requestItems";
    private static final String SINGLE_REQUEST_ITEM_TAG_NAME = "requestItem";
    /**
     * Content type recorded for a response whose code never calls setContentType on the wrapper.
     */
    private static final String DEAULT_HTML_CONTENT_TYPE = "text/html";
    private static final String DEFAULT_XML_CONTENT_TYPE = "text/xml";
    /**
     * Cap on how many random file names RequestLogOutputFile tries before it gives up with
     * FileNotFoundException.
     */
    private static final int MAX_TRIAL_COUNT = 1000;

    // these are the configurable init parameters for filter
    private static final String FILTER_PARAM_OUTPUT_FOLDER = "outputFolder";
    /**
     * Only the exact value "true" makes init resolve outputFolder through the servlet context's
     * real path.
     */
    private static final String FILTER_PARAM_IS_RELATIVE = "relativeToAppContext";
    /**
     * Only the exact value "true" keeps a destroyed session's requests in the map; any other
     * value, or no value, means they are removed.
     */
    private static final String FILTER_PARAM_KEEP_ALL_DATA = "keepAllDataInMemory";
    /**
     * Saving is on unless this is exactly "false", so a missing or misspelt value still saves
     * files.
     */
    private static final String FILTER_PARAM_ENABLE_SAVE_TO_FILE = "saveToFiles";

    /**
     * Message key for the IOException that ProfilingOutputStream throws when it is used after
     * close; the operation name is passed as the argument.
     */
    private static final String ALREADY_CLOSED = "alreadyClosed";
    private static final String MSG_INFO_UNSPECIFIED_OUTPUT_FOLDER = "outputFolderUnspecified";
    private static final String MSG_ERROR_INVALID_OUTPUT_FOLDER = "invalidOutputFolder";
    private static final String MSG_INFO_NO_INFO = "noRequestInfo";
    private static final String MSG_INFO_USAGE = "usageInformation";
    // message keys
    public static final String MSG_WARNING_ENCODING_UNSUPPORTED = "encodingUnsupported";
    public static final String MSG_ERROR_FAILED_TO_CREATE_A_FILE = "fileCreationFailed";
    public static final String MSG_ERROR_INVALID_FILE_SAVE_PARAMS = "invalideSaveFileParameters";
    public static final String MSG_ERROR_EMPTY_OUTPUT_FOLDER = "emptyOutputFolder";

    /**
     * Static so the nested static classes, such as RequestLogOutputStreamWrapper and
     * FileGenerator, log through the same logger.
     */
    private static Log s_log = LogFactory.getLog("ClientRequestProfilingFilter");
    // HashMap mapping each http session to its corresponding request list wrapper
    private static HashMap s_httpSessionToRequestListWrapper = new HashMap();
    /**
     * Ids of sessions destroyed while keepAllDataInMemory is on; their requests stay in the map,
     * and isHttpSessionExpired reads this set to tell them apart from live ones.
     */
    private static Set s_expiredSessionIdSet = new HashSet();

    // initialized once for all from the init params of the filter
    private static String s_outputFolderName = null;
    /**
     * Read by sessionDestroyed to choose between removing a session's list and keeping it.
     */
    private static boolean s_keepAllSessionData = false;
    private static boolean s_saveToFiles = true;
    /**
     * Set only at the end of init, so isHttpFilterLoaded stays false until configuration has been
     * read.
     */
    private static boolean s_filterIsLoaded = false;

    /**
     * Nothing is released here: the static map and expired set keep their content after the filter
     * is taken out of service.
     */
    public void destroy() { }

    /**
     * All targets are static fields and are overwritten on each call, so the last instance
     * initialized decides the configuration for every instance.
     */
    public void init(FilterConfig filterConfig) {
        String outputFolderName = filterConfig.getInitParameter(FILTER_PARAM_OUTPUT_FOLDER);
        s_outputFolderName = outputFolderName;
        if (s_log.isDebug()) {
            s_log.debug("outputFolder : " + outputFolderName);
        }

        // initialize the keep all data flag. The default is false. Even in case of invalid string value, the default false is applied.
        s_keepAllSessionData = "true".equals(filterConfig.getInitParameter(FILTER_PARAM_KEEP_ALL_DATA));
        // initialize the save files flag. The default is true;
        s_saveToFiles = !"false".equals(filterConfig.getInitParameter(FILTER_PARAM_ENABLE_SAVE_TO_FILE)); // the default is save files is true;

        if (outputFolderName != null) {
            // an output folder is specified. Apply existence check.
            String isOutputFolderRelativeToAppContext = filterConfig.getInitParameter(FILTER_PARAM_IS_RELATIVE);
            // getRealPath can return null when the container can't map the path, and the check
            // below treats that as an invalid folder.
            if ("true".equals(isOutputFolderRelativeToAppContext)) {
                // a relative path specified. Apply converting to absolute path using servlet context
                s_outputFolderName = filterConfig.getServletContext().getRealPath(outputFolderName);
            }
            // now we got the proper path of the output folder
            File folder = s_outputFolderName == null ? null : new File(s_outputFolderName);
            // An invalid folder is only logged; init still completes, and file saves are still
            // attempted when sessions end.
            if (folder == null || !folder.exists() || !folder.isDirectory()) {
                // invalid folder specified
                s_log.error(ResourceDictionary.getMessage(MSG_ERROR_INVALID_OUTPUT_FOLDER, ClientRequestProfilingFilter.class, new String[] { outputFolderName }));
            }
        }
        else {
            // an output folder may be required, but not specified:
            if (s_saveToFiles) {
                // Only informational: saving stays enabled even though the folder is null.
                s_log.info(ResourceDictionary.getMessage(MSG_INFO_UNSPECIFIED_OUTPUT_FOLDER, ClientRequestProfilingFilter.class, new String[] { FILTER_PARAM_OUTPUT_FOLDER }));
            }
        }
        s_filterIsLoaded = true;
    }

    /**
     * The request is measured in two phases. Before the chain, the start time and session state
     * are captured and the gap since the session's previous request is computed. After the chain,
     * finalizeRequest fills in status, size and end-time state, and the record is appended to the
     * session's list. The two phases take the map lock separately, so the lock isn't held while
     * the chain runs.
     */
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        // this filter works only for http requests.
        if (!(req instanceof HttpServletRequest)) {
            chain.doFilter(req, res);
            return;
        }

        ProfilingServletResponseWrapper response = null;
        RequestInfo info = null;

        try {
            // The wrapper replaces the real response for the rest of the chain, so every byte the
            // servlet writes is counted.
            response = new ProfilingServletResponseWrapper(this, (HttpServletResponse)res);
            info = new RequestInfo((HttpServletRequest)req);
            String sessionId = info.getHttpSessionId();
            // A request with no session at its start skips the interval step; if the chain creates
            // a session, finalizeRequest picks up its id and the request is still recorded below.
            if (sessionId != null) {
                // This lookup runs under the map lock, like the add after the chain. A session's
                // first request finds no wrapper here; its start time is stored when the wrapper
                // is created after the chain, and its interval stays 0.
                synchronized (s_httpSessionToRequestListWrapper) {
                    RequestListWrapper listWrapper = (RequestListWrapper)s_httpSessionToRequestListWrapper.get(sessionId);
                    if (listWrapper != null) {
                        // Generate start time interval (i.e. the time between two requests) between this request and last request.
                        long lastRequestStartTime = listWrapper.getLastRequestStartTime();
                        // A start time of 0 means unset, and the interval then stays 0. Example:
                        // previous start 1000 and this start 1250 give an interval of 250.
                        if (lastRequestStartTime > 0) {
                            info.setStartTimeInterval(info.getRequestStartTime() - lastRequestStartTime);
                        }
                        // Stored before the chain runs, so an overlapping request of the same
                        // session measures its gap from this request's start, not its end.
                        listWrapper.setLastRequestStartTime(info.getRequestStartTime());
                    }
                }
            }
        }
        finally {
            // execute the filter chain
            chain.doFilter(req, response);
        }

        // Runs only when the chain returns normally; an exception from the chain skips recording
        // this request.
        info.finalizeRequest(response, (HttpServletRequest)req);

        // Read again because finalizeRequest may have filled in the id of a session created during
        // the request.
        String sessionId = info.getHttpSessionId();
        if (sessionId != null) {
            // we have an http session present. Let's first join the list belonging to that specific session.
            synchronized (s_httpSessionToRequestListWrapper) {
                RequestListWrapper listWrapper = (RequestListWrapper)s_httpSessionToRequestListWrapper.get(sessionId);
                // First recorded request of this session: its start time seeds the wrapper, so the
                // session's next request gets a non-zero interval.
                if (listWrapper == null) {
                    // no such list exists. Create one
                    listWrapper = new RequestListWrapper(new ArrayList());
                    listWrapper.setLastRequestStartTime(info.getRequestStartTime());
                    s_httpSessionToRequestListWrapper.put(sessionId, listWrapper);
                }
                // Requests are appended in order of completion, not start, because this add
                // happens after the chain.
                listWrapper.getRequestList().add(info);
                NxSession nxSession = info.getNxSession();
                // Client info is captured once, from the first request that ends with an
                // NxSession, and is reused for every later XML rendering of this session.
                if (nxSession != null && listWrapper.getClientInfo() == null) {
                    // nxsession is present, not null, and we haven't registered that info yet.
                    listWrapper.setClientInfo(info.getNxSession().getClientInfo().toXml());
                }
            }
        }
    }

    /**
     * Only logs; the map entry is created lazily by doFilter when the session's first request
     * finishes.
     */
    public void sessionCreated(HttpSessionEvent sessionEvent) {
        if (s_log.isDebug()) {
            s_log.debug("Session " + sessionEvent.getSession().getId() + " is created.");
        }
    }

    public void sessionDestroyed(HttpSessionEvent sessionEvent) {
        if (s_log.isDebug()) {
            s_log.debug("Session " + sessionEvent.getSession().getId() + " is destroyed.");
        }
        String httpSessionId = sessionEvent.getSession().getId();
        synchronized (s_httpSessionToRequestListWrapper) {
            // check the availability of the list with respective session id.
            RequestListWrapper listWrapper = null;
            // With keepAllDataInMemory the wrapper stays in the map, so the XML getters still
            // return this session after it ends.
            if (s_keepAllSessionData) {
                // we need to keep data in the memory. Marks that this session is now expired.
                listWrapper = (RequestListWrapper)s_httpSessionToRequestListWrapper.get(httpSessionId);
                // A session that never finished a request has no wrapper, so it is neither marked
                // expired nor saved.
                if (listWrapper != null) {
                    // keep the expired session id for later use
                    s_expiredSessionIdSet.add(httpSessionId);
                }
            }
            else {
                // remove the list from the map
                listWrapper = (RequestListWrapper)s_httpSessionToRequestListWrapper.remove(httpSessionId);
            }
            if (listWrapper != null) {
                // a list is found by the id. Save the data to a file with same name as the id.
                String nxSessionClientInfo = listWrapper.getClientInfo();
                // The file is written on a pool thread, so this callback returns once the task is
                // submitted; the request list is handed over by reference.
                if (s_saveToFiles) {
                    ThreadPool.submit(new FileGenerator(httpSessionId, nxSessionClientInfo, listWrapper.getRequestList()));
                }
            }
        }
    }

    /**
     * Returns the ids of all http sessions tracked by this filter so far.
     */
    public Set getAllHttpSessionIds() {
        // A copy of the key set of the shared map, taken under the map lock.
        synchronized (s_httpSessionToRequestListWrapper) {
            // A copy, so the caller can iterate it after the lock is released without seeing later
            // changes.
            return new HashSet(s_httpSessionToRequestListWrapper.keySet());
        }
    }

    public String getSingleHttpSessionRequestInfo(String sessionId) throws IOException {
        return getSingleHttpSessionRequestInfo(sessionId, true);
    }

    /**
     * Returns the session's XML rendered at indent level 0. For an unknown id it returns a
     * localized no-data message instead of XML, so callers can't assume the result parses.
     */
    public String getSingleHttpSessionRequestInfo(String sessionId, boolean withXmlHeader) throws IOException {
        synchronized (s_httpSessionToRequestListWrapper) {
            RequestListWrapper listWrapper = (RequestListWrapper)s_httpSessionToRequestListWrapper.get(sessionId);
            if (listWrapper != null) {
                // Rendering into memory under the lock keeps the list from growing while it is
                // serialized; the bytes are then decoded as UTF-8, the encoding the writer asked
                // for.
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                writeSingleHttpSessionInfoToStream(output, sessionId, listWrapper.getRequestList(), listWrapper.getClientInfo(), withXmlHeader, 0);
                return output.toString("UTF-8");
            }
        }
        return ResourceDictionary.getMessage(MSG_INFO_NO_INFO, ClientRequestProfilingFilter.class, new String[] { "No data to show." });
    }

    /**
     * Returns the request information of all http sessions gathered by the filter so far as XML.
     */
    public String getAllHttpSessionRequestInfo() throws IOException {
        return getAllHttpSessionRequestInfo(true);
    }

    /**
     * Same contract as the single-session variant: XML when at least one session is tracked,
     * otherwise the no-data message.
     */
    public String getAllHttpSessionRequestInfo(boolean withXmlHeader) throws IOException {
        synchronized (s_httpSessionToRequestListWrapper) {
            Set keySet = s_httpSessionToRequestListWrapper.keySet();
            // The live key set, not a copy, is passed on; it is iterated while this lock is still
            // held.
            if (keySet.size() > 0) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                writeAllHttpSessionInfoToStream(output, keySet, withXmlHeader, 0);
                return output.toString("UTF-8");
            }
        }
        return ResourceDictionary.getMessage(MSG_INFO_NO_INFO, ClientRequestProfilingFilter.class, new String[] { "No data to show." });
    }

    /**
     * Signals whether the filter is loaded or not.
     *
     * @return <code>true</code> if it is loaded, <code>false</code> otherwise.
     */
    public boolean isHttpFilterLoaded() {
        return s_filterIsLoaded;
    }

    /**
     * Returns the usage information for this filter.
     */
    public String getUsageInfo() {
        return ResourceDictionary.getMessage(MSG_INFO_USAGE, ClientRequestProfilingFilter.class);
    }

    /**
     * Returns whether or not the given session id is associated to a session which is expired (i.e. invalidated).
     */
    public boolean isHttpSessionExpired(String sessionId) {
        // True only for ids added by sessionDestroyed while keepAllDataInMemory is on; sessions
        // destroyed without it were removed from the map and are never reported here.
        return s_expiredSessionIdSet.contains(sessionId);
    }

    /**
     * Emits the root element with one session element per key, one indent level deeper. The caller
     * must hold the map lock, since each key is looked up again in the shared map. The writer is
     * flushed, but the given stream is left open.
     */
    private static void writeAllHttpSessionInfoToStream(OutputStream output, Set keySet, boolean withXmlHeader, int indentLevel) throws IOException {
        RequestLogOutputStreamWrapper stream = new RequestLogOutputStreamWrapper(output);
        Iterator iterator = keySet.iterator();
        if (withXmlHeader) {
            stream.write(XmlUtils.getIndentation(indentLevel));
            stream.write(XML_PREAMBLE_WITH_ENCODING);
        }
        // Post-increment: the root tag uses the current level and its children use the next one.
        stream.write(XmlUtils.getIndentation(indentLevel++));
        stream.writeXmlBeginningTagAsLine(HTTP_SESSION_COLLECTIONS_TAG_NAME);
        while (iterator.hasNext()) {
            String httpSessionId = (String)iterator.next();
            RequestListWrapper listWrapper = (RequestListWrapper)s_httpSessionToRequestListWrapper.get(httpSessionId);
            String clientInfo = listWrapper.getClientInfo();
            // The header flag is false because only the root may carry the XML declaration.
            constructXmlAndWriteToStream(httpSessionId, listWrapper.getRequestList(), clientInfo, stream, false, indentLevel);
        }
        indentLevel--;
        stream.write(XmlUtils.getIndentation(indentLevel));
        stream.writeXmlEndingTagAsLine(HTTP_SESSION_COLLECTIONS_TAG_NAME);
        stream.flush();
    }

    /**
     * Writes the xml content of a single http session information to the output stream, flushes it and leaves the
     * stream opened at the end.
     */
    private static void writeSingleHttpSessionInfoToStream(OutputStream output, String sessionId, List list, String clientInfo, boolean withXmlHeader, int indentLevel) throws IOException {
        // The flush pushes the writer's buffered characters into the byte stream; without it a
        // ByteArrayOutputStream would be read before the XML reached it.
        RequestLogOutputStreamWrapper stream = new RequestLogOutputStreamWrapper(output);
        constructXmlAndWriteToStream(sessionId, list, clientInfo, stream, withXmlHeader, indentLevel);
        stream.flush();
    }

    /**
     * Writes a session element holding sessionInfo (the id plus any client info) and requestItems
     * (each RequestInfo's toXml). indentLevel goes up after each opening tag and back down before
     * each closing tag, ending where it began. Example at level 0: singleHttpSessionRequestInfo at
     * 0, sessionInfo and requestItems at 1, httpSessionId and requestItem at 2, and the request's
     * fields at 3.
     */
    private static void constructXmlAndWriteToStream(String httpSessionId, List requestList, String nxSessionClientInfo,
            RequestLogOutputStreamWrapper streamWrapper, boolean outputXmlHeader, int indentLevel) throws IOException {
        // construct a single http session info xml here inside the low level streamWrapper
        if (outputXmlHeader) {
            streamWrapper.write(XmlUtils.getIndentation(indentLevel));
            streamWrapper.write(XML_PREAMBLE_WITH_ENCODING);
        }
        streamWrapper.write(XmlUtils.getIndentation(indentLevel++));
        streamWrapper.writeXmlBeginningTagAsLine(SINGLE_HTTP_SESSION_ELEMENT_TAG_NAME);
        streamWrapper.write(XmlUtils.getIndentation(indentLevel++));
        streamWrapper.writeXmlBeginningTagAsLine(PER_HTTP_SESSION_INFO_TAG_NAME);
            streamWrapper.write(constructXmlElement(HTTP_SESSION_ID_TAG_NAME, httpSessionId, indentLevel));
            if (nxSessionClientInfo != null) {
                // Written as is, with no added indentation, since it is already XML produced by
                // toXml in doFilter.
                streamWrapper.write(nxSessionClientInfo);
            }
        indentLevel--;
        streamWrapper.write(XmlUtils.getIndentation(indentLevel));
        streamWrapper.writeXmlEndingTagAsLine(PER_HTTP_SESSION_INFO_TAG_NAME);
        streamWrapper.write(XmlUtils.getIndentation(indentLevel++));
        streamWrapper.writeXmlBeginningTagAsLine(REQUEST_COLLECTION_TAG_NAME);
        // Indexed access over the ArrayList created in doFilter; an empty list yields an empty
        // requestItems element.
        for (int i = 0; i < requestList.size(); i++) {
            RequestInfo requestInfo = (RequestInfo)requestList.get(i);
            streamWrapper.write(requestInfo.toXml(indentLevel));
        }
        indentLevel--;
        streamWrapper.write(XmlUtils.getIndentation(indentLevel));
        streamWrapper.writeXmlEndingTagAsLine(REQUEST_COLLECTION_TAG_NAME);
        indentLevel--;
        streamWrapper.write(XmlUtils.getIndentation(indentLevel));
        streamWrapper.writeXmlEndingTagAsLine(SINGLE_HTTP_SESSION_ELEMENT_TAG_NAME);
    }

    /**
     * Builds one element line. With valueIsElement false the value sits between the tags: at level
     * 2, tag url and value /a give the level-2 indentation, then <url>/a</url> and CRLF. With it
     * true the opening tag ends its line and the closing tag is indented again, so the value must
     * be whole lines ending in CRLF, as RequestInfo.toXml supplies.
     */
    private static String constructXmlElement(String tagName, String value, int level, boolean valueIsElement) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(XmlUtils.getIndentation(level));
        stringBuffer.append("<");
        stringBuffer.append(tagName);
        stringBuffer.append(">");
        if (valueIsElement) {
            stringBuffer.append("\r\n");
        }
        stringBuffer.append(value);
        if (valueIsElement) {
            stringBuffer.append(XmlUtils.getIndentation(level));
        }
        stringBuffer.append("</");
        stringBuffer.append(tagName);
        stringBuffer.append(">\r\n");
        return stringBuffer.toString();
    }

    private static String constructXmlElement(String tagName, String value, int level) {
        return constructXmlElement(tagName, value, level, false);
    }

    /**
     * An inner class helper responsible for giving access to the remained response size.
     */
    private final static class ProfilingOutputStream extends ServletOutputStream {

        /**
         * The real response's stream, obtained once; every write is forwarded to it.
         */
        private OutputStream _stream = null;
        /**
         * Once true, every operation throws IOException, including a second close.
         */
        private boolean _closed = false;
        /**
         * Counts bytes handed to the real stream, which is the figure reported as the request's
         * content length.
         */
        private long _bytesWritten = 0;

        /**
         * Calls getOutputStream on the real response, so under the servlet rules the real
         * response's getWriter can no longer be used.
         */
        public ProfilingOutputStream(HttpServletResponse response) throws IOException {
            _stream = response.getOutputStream();
        }

        public boolean isClosed() {
            return _closed;
        }

        public void close() throws IOException {
            if (_closed) {
                throw new IOException(ResourceDictionary.getMessage(ALREADY_CLOSED, ClientRequestProfilingFilter.class, "close"));
            }
            _closed = true;
            _stream.close();
        }

        public void flush() throws IOException {
            if (_closed) {
                throw new IOException(ResourceDictionary.getMessage(ALREADY_CLOSED, ClientRequestProfilingFilter.class, "flush"));
            }
            _stream.flush();
        }

        public void write(int i) throws IOException {
            if (_closed) {
                throw new IOException(ResourceDictionary.getMessage(ALREADY_CLOSED, ClientRequestProfilingFilter.class, "write to"));
            }
            // Only the low 8 bits are written, so each call adds exactly 1 to the count.
            _stream.write((byte)i);
            _bytesWritten += 1;
        }

        public void write(byte[] bytes) throws IOException {
            if (_closed) {
                throw new IOException(ResourceDictionary.getMessage(ALREADY_CLOSED, ClientRequestProfilingFilter.class, "write to"));
            }
            // Counts the full array length; an empty array adds 0.
            _stream.write(bytes, 0, bytes.length);
            _bytesWritten += bytes.length;
        }

        public void write(byte[] bytes, int offset, int length) throws IOException {
            if (_closed) {
                throw new IOException(ResourceDictionary.getMessage(ALREADY_CLOSED, ClientRequestProfilingFilter.class, "write to"));
            }
            _stream.write(bytes, offset, length);
            // Adds length, not bytes.length, so offset 4 with length 10 raises the count by 10.
            _bytesWritten += length;
        }

        public long getBytesWritten() {
            return _bytesWritten;
        }

        /**
         * Always reports ready, since writes go straight to the real stream.
         */
        public boolean isReady() {
            return true;
        }

        /**
         * Non-blocking output isn't offered through this wrapper.
         */
        public void setWriteListener(javax.servlet.WriteListener writeListener) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A HttpServletResponseWrapper inner class to help calculate the size of the data being sent back to the
     * client.
     */
    private static class ProfilingServletResponseWrapper extends HttpServletResponseWrapper {

        /**
         * Used as the IllegalStateException text when getWriter follows getOutputStream.
         */
        private static final String STREAM_ALREADY_EXISTS = "streamAlreadyExists";

        private HttpServletResponse _realResponse = null;
        private ProfilingOutputStream _stream = null;
        private PrintWriter _writer = null;
        /**
         * Starts at 200, the code the response carries if nothing sets one.
         */
        private int _statusCode = HttpServletResponse.SC_OK;
        private String _contentType = DEAULT_HTML_CONTENT_TYPE;
        private final ClientRequestProfilingFilter outerFilter;

        public ProfilingServletResponseWrapper(ClientRequestProfilingFilter filter, HttpServletResponse response) {
            super(response);
            outerFilter = filter;
            _realResponse = response;
        }

        /**
         * Created lazily and reused. getWriter also sets _stream, so after getWriter this returns
         * the stream beneath the writer.
         */
        public ServletOutputStream getOutputStream() throws IOException {
            if (_stream == null) {
                _stream = new ProfilingOutputStream(_realResponse);
            }
            return _stream;
        }

        /**
         * Flushes only the byte stream; characters still buffered in the writer stay there until
         * finish flushes the writer.
         */
        public void flushBuffer() throws IOException {
            if (_stream != null) {
                _stream.flush();
            }
        }

        /**
         * Keeps the servlet rule that writer and stream are exclusive: asking for a writer after
         * getOutputStream throws IllegalStateException. The writer encodes to UTF-8 over a
         * ProfilingOutputStream, so the count is in encoded bytes: writing é adds 2, not 1.
         */
        public synchronized PrintWriter getWriter() throws IOException {
            if (_writer != null) {
                return _writer;
            }

            if (_stream != null) {
                throw new IllegalStateException(STREAM_ALREADY_EXISTS);
            }
            if (_writer == null) {
                _stream = new ProfilingOutputStream(_realResponse);
                _writer = new PrintWriter(new OutputStreamWriter(_stream, "UTF-8"));
            }
            return _writer;
        }

        /**
         * Recorded here because getContentType below returns this copy instead of asking the
         * wrapped response.
         */
        public void setContentType(String contentType) {
            super.setContentType(contentType);
            _contentType = contentType;
        }

        public void setStatus(int statusCode, String errorDescription) {
            super.setStatus(statusCode, errorDescription);
            _statusCode = statusCode;
        }

        public void setStatus(int statusCode) {
            super.setStatus(statusCode);
            _statusCode = statusCode;
        }

        /**
         * The code passed to sendError replaces any earlier setStatus value in the recorded
         * status.
         */
        public void sendError(int errorCode, String errorDescription) throws IOException {
            super.sendError(errorCode, errorDescription);
            _statusCode = errorCode;
        }

        public void sendError(int errorCode) throws IOException {
            super.sendError(errorCode);
            _statusCode = errorCode;
        }

        public int getStatusCode() {
            return _statusCode;
        }

        public String getContentType() {
            return _contentType;
        }

        /**
         * Returns 0 when the servlet wrote nothing. Otherwise the count covers only bytes that
         * reached the ProfilingOutputStream, so finish must run first to push out the writer's
         * buffer.
         */
        public long getSizeInBytes() {
            if (_stream == null && _writer == null) {
                return 0l;
            }
            return _stream.getBytesWritten();
        }

        /**
         * Called by finalizeRequest before the size is read. A closed stream returns early because
         * flushing it would throw IOException; its count is already final.
         */
        public void finish() throws IOException {
            if (_stream != null && _stream.isClosed()) {
                // the user has closed the stream manually. We don't care anymore whatever happens next.
                // RequestInfo object will ask us for the size and we'll be providing proper values.
                return;
            }
            // Flushing the writer also flushes the stream beneath it, so the stream needs no
            // separate flush.
            if (_writer != null) {
                // flush the writer only.
                _writer.flush();
            }
            else {
                if (_stream != null) {
                    // flush directly
                    _stream.flush();
                }
            }
        }
    }

    /**
     * An inner class representing a list of requests for a session. Still, the session may not be expired and valid.
     */
    private static class RequestListWrapper {
        /**
         * The request list is shared with FileGenerator by reference; doFilter adds to it only
         * under the map lock.
         */
        List _list = null;
        /**
         * XML from the NxSession's client info, set once; null until some request ends with an
         * NxSession.
         */
        String _clientInfo = null;
        /**
         * 0 means unset, which doFilter treats as having no previous request to measure from.
         */
        long _lastRequestStartTime = 0;

        public RequestListWrapper(List list) {
            _list = list;
        }

        public void setClientInfo(String clientInfo) {
            _clientInfo = clientInfo;
        }

        public String getClientInfo() {
            return _clientInfo;
        }

        public List getRequestList() {
            return _list;
        }

        public long getLastRequestStartTime() {
            return _lastRequestStartTime;
        }

        public void setLastRequestStartTime(long lastRequestStartTime) {
            _lastRequestStartTime = lastRequestStartTime;
        }
    }

    /**
     * An inner class recording the session state, response details and timing of a single request.
     */
    private final static class RequestInfo {

        /**
         * Fetched from ServiceManager by the first RequestInfo and shared by all later ones.
         */
        private static SessionManager _sessionManager = null;

        private String _url = null;
        private long _sizeInBytes = 0;
        private String _contentType = null;
        private int _responseCode = -1;
        private String _nxSessionId = null;
        private String _httpSessionId = null;
        private boolean _nxSessionExistedAtRequestStart = false;
        private boolean _nxSessionExistedAtRequestEnd = false;
        private boolean _httpSessionExistedAtRequestStart = false;
        private boolean _httpSessionExistedAtRequestEnd = false;
        private long _startTimeInMilliSeconds = 0;
        private long _completionTimeInMilliSeconds = 0;
        private long _startTimeIntervalInMilliSeconds = 0;
        private NxSession _nxSession = null; // this session obtained via the Session manager. It might be null.

        /**
         * Captures state at request start. The NxSession is looked up only when an HTTP session
         * already exists.
         */
        public RequestInfo(HttpServletRequest req) {
            if (_sessionManager == null) {
                _sessionManager = ServiceManager.getSessionManager();
            }
            _url = req.getRequestURL().toString();
            // false avoids creating a session just to profile the request.
            HttpSession session = req.getSession(false);
            _httpSessionId = session == null ? null : session.getId();
            _nxSession = session == null ? null : _sessionManager.findByRequest(req);
            _httpSessionExistedAtRequestStart = session != null;
            _nxSessionExistedAtRequestStart = _nxSession != null;
            if (_nxSessionExistedAtRequestStart) {
                _nxSessionId = _nxSession.getSessionId();
            }
            // The start time is taken after the session lookups, so their cost isn't counted in
            // the request's duration.
            _startTimeInMilliSeconds = System.currentTimeMillis();
        }

        public long getRequestStartTime() {
            return _startTimeInMilliSeconds;
        }

        public void setStartTimeInterval(long interval) {
            _startTimeIntervalInMilliSeconds = interval;
        }

        /**
         * Completes the record after the chain. It first flushes the response so its byte count is
         * final, then re-reads session state. Ids missing at the start are filled in from sessions
         * created during the request, while ids known at the start are kept even if the session is
         * gone by the end.
         */
        public void finalizeRequest(ProfilingServletResponseWrapper response, HttpServletRequest request) throws IOException {
            response.finish();
            HttpSession session = request.getSession(false);
            _httpSessionExistedAtRequestEnd = session != null;
            if (_httpSessionId == null && _httpSessionExistedAtRequestEnd) {
                // existed at the end and didn't exist at the beginning of the request.
                _httpSessionId = session.getId();
            }
            // obtain nxsession again to see how the request affected the already created one.
            _nxSession = session == null ? null : _sessionManager.findByRequest(request);
            _nxSessionExistedAtRequestEnd = _nxSession != null;
            if (_nxSessionId == null && _nxSessionExistedAtRequestEnd) {
                // existed at the end and didn't exist at the beginning of the request.
                _nxSessionId = _nxSession.getSessionId();
            }
            // Status, size and type come from the wrapper's recorded values, read after finish has
            // flushed.
            _responseCode = response.getStatusCode();
            _sizeInBytes = response.getSizeInBytes();
            _contentType = response.getContentType();
            _completionTimeInMilliSeconds = System.currentTimeMillis();
        }

        /**
         * Children are rendered one level below the requestItem element, which sits at the given
         * level and is built with valueIsElement true.
         */
        public String toXml(int indentLevel) {
            StringBuffer childBuffer = new StringBuffer();
            indentLevel++;
            childBuffer.append(constructXmlElement("url", _url, indentLevel));
            childBuffer.append(constructXmlElement("nxSession", _nxSessionId, indentLevel));
            childBuffer.append(constructXmlElement("responseCode", String.valueOf(_responseCode), indentLevel));
            childBuffer.append(constructXmlElement("contentType", _contentType, indentLevel));
            childBuffer.append(constructXmlElement("contentLength", String.valueOf(_sizeInBytes), indentLevel));
            childBuffer.append(constructXmlElement("hasHttpSessionAtStart", String.valueOf(_httpSessionExistedAtRequestStart), indentLevel));
            childBuffer.append(constructXmlElement("hasNxSessionAtStart", String.valueOf(_nxSessionExistedAtRequestStart), indentLevel));
            childBuffer.append(constructXmlElement("hasHttpSessionAtEnd", String.valueOf(_httpSessionExistedAtRequestEnd), indentLevel));
            childBuffer.append(constructXmlElement("hasNxSessionAtEnd", String.valueOf(_nxSessionExistedAtRequestEnd), indentLevel));
            childBuffer.append(constructXmlElement("startTimeInMilliSeconds", String.valueOf(_startTimeInMilliSeconds), indentLevel));
            childBuffer.append(constructXmlElement("endTimeInMilliSeconds", String.valueOf(_completionTimeInMilliSeconds), indentLevel));
            childBuffer.append(constructXmlElement("startTimeIntervalInMilliSeconds", String.valueOf(_startTimeIntervalInMilliSeconds), indentLevel));
            indentLevel--;
            return constructXmlElement(SINGLE_REQUEST_ITEM_TAG_NAME, childBuffer.toString(), indentLevel, true);
        }

        public String getHttpSessionId() {
            return _httpSessionId;
        }

        public String getNxSessionId() {
            return _nxSessionId;
        }

        public NxSession getNxSession() {
            return _nxSession;
        }
    }

    /**
     * Writes to a new file named after the session id in the given folder. If sessionId.xml
     * already exists, it tries sessionId-N.xml with N random from 0 to 9998 (for example
     * abc-4711.xml), until a free name is found or the counter passes MAX_TRIAL_COUNT.
     */
    private static final class RequestLogOutputFile extends RequestLogOutputStreamWrapper {
        private File _file;

        public RequestLogOutputFile(String directory, String httpSessionId) throws FileNotFoundException {
            // The no-argument super constructor leaves the writer unset; setOutputStreamWriter at
            // the end supplies it once a file name is chosen.
            super();
            String filename = null;
            // A null folder or id is rejected with IllegalArgumentException; an empty folder name
            // is rejected with FileNotFoundException.
            if (directory == null || httpSessionId == null) {
                throw new IllegalArgumentException(ResourceDictionary.getMessage(MSG_ERROR_INVALID_FILE_SAVE_PARAMS, ClientRequestProfilingFilter.class));
            }
            if (directory.length() == 0) {
                throw new FileNotFoundException(ResourceDictionary.getMessage(MSG_ERROR_EMPTY_OUTPUT_FOLDER, ClientRequestProfilingFilter.class));
            }
            filename = httpSessionId + getSuffix();
            _file = new File(directory, filename);
            // there might be other files with same name in the folder, let's try to create a unique filename
            int i = 1;
            while (_file.exists()) {
                _file = new File(directory, httpSessionId + "-" + String.valueOf((int)(Math.random() * 9999)) + getSuffix());
                if (i > MAX_TRIAL_COUNT) {
                    throw new FileNotFoundException(ResourceDictionary.getMessage(MSG_ERROR_FAILED_TO_CREATE_A_FILE, ClientRequestProfilingFilter.class, String.valueOf(MAX_TRIAL_COUNT)));
                }
                i++;
            }
            // FileOutputStream creates the file, or throws FileNotFoundException if the folder
            // doesn't exist or can't be written.
            setOutputStreamWriter(new FileOutputStream(_file));
        }

        private String getSuffix() {
            return ".xml";
        }
    }

    /**
     * Writes strings through an OutputStreamWriter that asks for UTF-8. Because the writer
     * buffers, output may not reach the underlying stream until flush or close.
     */
    private static class RequestLogOutputStreamWrapper {

        private OutputStreamWriter _outputStreamWriter;

        // Access to default constructor is prohibited...
        private RequestLogOutputStreamWrapper() { }

        public RequestLogOutputStreamWrapper(OutputStream stream) {
            setOutputStreamWriter(stream);
        }

        public void write(String output) throws IOException {
            _outputStreamWriter.write(output);
        }

        public void writeLine(String output) throws IOException {
            _outputStreamWriter.write(output + "\r\n");
        }

        /**
         * Tags end with CRLF, so the next write starts a new line and needs its own indentation.
         */
        public void writeXmlBeginningTagAsLine(String tagname) throws IOException {
            _outputStreamWriter.write("<" + tagname + ">" +"\r\n");
        }

        public void writeXmlEndingTagAsLine(String output) throws IOException {
            _outputStreamWriter.write("</" + output + ">" +"\r\n");
        }

        /**
         * Closes the underlying stream as well; FileGenerator calls this, while the in-memory
         * renderings only flush.
         */
        public void close() throws IOException {
            _outputStreamWriter.flush();
            _outputStreamWriter.close();
        }

        public void flush() throws IOException {
            _outputStreamWriter.flush();
        }

        /**
         * If UTF-8 isn't available, an error is logged and the platform default encoding is used.
         */
        public void setOutputStreamWriter(OutputStream stream) {
            try {
                _outputStreamWriter = new OutputStreamWriter(stream, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                s_log.error(ResourceDictionary.getMessage(MSG_WARNING_ENCODING_UNSUPPORTED, ClientRequestProfilingFilter.class,
                            "UTF-8"));
                _outputStreamWriter = new OutputStreamWriter(stream);
            }
        }
    }

    /**
     * Task run on the thread pool after a session ends; it writes that session's requests as one
     * XML document to a file in the configured folder.
     */
    private final static class FileGenerator implements Runnable {

        private String _httpSessionId;
        private String _nxClientInfo;
        private List _requestList;

        public FileGenerator(String httpSessionId, String nxClientInfo, List requestList) {
            _httpSessionId = httpSessionId;
            _nxClientInfo = nxClientInfo;
            _requestList = requestList;
        }

        public void run() {
            saveToFile();
        }

        /**
         * File and IO failures are logged and not rethrown, so the pool thread carries on. The
         * file is closed in finally whenever it was opened, even if writing failed.
         */
        public void saveToFile() {
            RequestLogOutputStreamWrapper fileStreamWrapper = null;
            try {
                // Reads the static folder at run time, so it uses whatever value init last set.
                fileStreamWrapper = new RequestLogOutputFile(ClientRequestProfilingFilter.s_outputFolderName, _httpSessionId);
                // Level 0 with the header flag true, so the file starts with the XML declaration.
                constructXmlAndWriteToStream(_httpSessionId, _requestList, _nxClientInfo, fileStreamWrapper, true, 0);
            }
            catch (FileNotFoundException e) {
                s_log.exception("Invalid File Path to save session requests. Application keeps running.", e);
            }
            catch (IOException e) {
                s_log.exception("IO Error when saving session requests. Application keeps running.", e);
            }
            finally {
                if (fileStreamWrapper != null) {
                    try {
                        fileStreamWrapper.close();
                    }
                    catch (IOException e) {
                        s_log.exception("Unexpected IO Exception happened when closing the file stream. Application keeps running.", e);
                    }
                }
            }
        }
    }
}
