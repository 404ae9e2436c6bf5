package com.obnonor.client.net;

import com.obnonor.client.netservice.HttpResponse;

import java.util.EventListener;

/**
 * Listener which receives notifications as each piece of multipart
 * response arrives.  Useful for banking partial results and cancelling
 * the processing early.
 *
 *
 */
public interface MultipartResponseListener extends EventListener {

	/*(-*
	 * Called once the response header has been obtained.
         * @return true to receive notification on each part as it arrives, false to only receive notification when the entire part arrives
	*/
	public boolean onResponseStart (HttpResponse response);

	/*(-*
	 * Called each time a part in the multipart response has been detected.
         * @return true to receive notification after the next part is completly received and parsed
	*/
	public boolean onNextPart (HttpResponse part);

	/*(-*
	 * Called once all the parts have been read in
	*/
	public void onLastPart();

	/*(-*
	 * Called if the parser cannont identify a response or part
	*/
	public void onParserException(Exception e);

}
