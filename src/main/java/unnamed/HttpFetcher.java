/*
 * Sends HTTP requests through a sink object made by ComponentFactory and collects the reply into a
 * builder that ComponentFactory picks by a numeric type: 1 for a plain request, 2 for a session
 * whose result is cast to ResponseBatch. Credentials stored by setCredential are handed to each
 * new sink before the request is dispatched; until it is called, both values are null. When a
 * fetch fails, the partly filled builder is kept so getResponse can return it, and a later
 * successful fetch clears it. A static, synchronized helper parses HTTP and cookie date strings as
 * GMT.
 */
package unnamed;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpFetcher implements HttpService {
	private static String unexpectedErrorMessage = "unexpectedError";
    private EntryList session;
    private String sessionKey;
    /**
     * Holds the builder of the most recent failed fetch and is set back to null by the next fetch
     * that succeeds, so getResponse returns null after a success.
     */
    private HttpResponse lastResponse = null;
    private static SimpleDateFormat rfc1123Format = new SimpleDateFormat(
        "EEE, dd MMM yyyy HH:mm:ss", Locale.US);
    private static SimpleDateFormat cookieDateFormat = new SimpleDateFormat(
        "EEE, dd-MMM-yyyy HH:mm:ss", Locale.US);
    private static SimpleDateFormat fallbackDateFormat = new SimpleDateFormat(
        "EEE, dd MMM yyyy HH:mm:ss", Locale.US);

    static {
        // Without these calls the parsers would read times in the JVM's default zone rather than
        // as GMT.
        rfc1123Format.setTimeZone(TimeZone.getTimeZone("GMT"));
        cookieDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        fallbackDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Uses builder type 1 with no listener. A CancelException is printed and turned into a null
     * return, so callers must handle null, while IOException and NetServiceException still
     * propagate.
     */
    public HttpResponse sendRequest(HttpRequest request) throws NetServiceException, IOException {
		try {
            return doFetch(request, 0, null, 1);
        } catch (CancelException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses builder type 2 and passes the listener through. The cast relies on the builder created
     * for type 2 being a ResponseBatch.
     */
    public ResponseBatch openSession(HttpRequest request, HttpListener listener) throws NetServiceException, IOException {
		try {
            return (ResponseBatch) doFetch(request, 0, listener,
									2);
        } catch (CancelException e) {
            e.printStackTrace();
            return null;
        }
    }

	protected HttpResponse doFetch(HttpRequest request, long num, HttpListener client,
        int type) throws NetServiceException, IOException, CancelException {
        NetCallback sink_device = ComponentFactory.createSink();
        // Credentials must reach the sink before dispatchResponse, because the request is sent
        // within that call.
        sink_device.dispatchStatus(session, sessionKey);
        HttpResponseBuilder temp = ComponentFactory.createRendererFor(type);

        // A negative count is clamped to zero before it reaches the sink.
        num = (num < 0)?0:num;
		try {
			// Each of the three catches stores the builder before rethrowing, so whatever had been
			// filled in before the failure stays available through getResponse.
			sink_device.dispatchResponse(request, temp, num, client);
		} catch (CancelException e) {
			lastResponse = temp;
			throw e;
		} catch (IOException e) {
			lastResponse = temp;
			throw e;
		} catch (NetServiceException e) {
			lastResponse = temp;
			throw e;
		}
		// Reached only on success, so a stale builder from an earlier failed fetch is dropped
		// here.
		if (lastResponse != null) {
			lastResponse = null;
		}
		return temp;
    }

    public HttpResponse getResponse() {
        return lastResponse;
    }

    /**
     * Anything from "GMT" onwards is cut off before parsing, and the stored formats read the time
     * as GMT. The cookie form with dashes is tried first, then the form with spaces; a second
     * failure throws ParseException. The shared SimpleDateFormat instances are not thread-safe, so
     * they are used only under the class lock.
     */
    public static synchronized Date parseHttpDate(String theDate) throws ParseException {
        try {
            // A null argument makes indexOf throw NullPointerException before any format is tried.
            int theGMTPos = (theDate.indexOf("GMT"));
            if (theGMTPos == -1){
                return cookieDateFormat.parse(theDate);
            }
            else {
                return (cookieDateFormat.parse(theDate.substring(0,theGMTPos).trim()));
            }
        }
        catch (ParseException ex){
            int theGMTPos = (theDate.indexOf("GMT"));
            if (theGMTPos == -1){
                return fallbackDateFormat.parse(theDate);
            }
            else {
                return (fallbackDateFormat.parse(theDate.substring(0,theGMTPos).trim()));
            }
        }
    }

    /**
     * Only fetches that start after this call see the new values, because doFetch reads both
     * fields when it creates each sink.
     */
    public void setCredential(EntryList session, String key) {
        this.session = session;
        this.sessionKey = key;
    }
}
