/*
 * Gathers the request, messaging and synchronization services behind one NetService, so a caller
 * holding this object can reach all three.
 */
package unnamed;

import com.obnonor.client.netservice.NetService;
import com.obnonor.client.netservice.RequestService;
import com.obnonor.client.netservice.extended.MessagingService;
import com.obnonor.client.netservice.extended.SynchronizationService;

public interface ServiceAccess extends NetService {
	public RequestService getRequestService();
	
	public MessagingService getMessagingService();	
	
	public SynchronizationService getSynchronizationService();	
}
