package com.obnonor.client.form;

import com.obnonor.client.ClientSession;
import com.obnonor.xml.Element;

public class FormRequestService {

    public static final String FORM_REQUEST_CONTAINER_NAME = "formRequest";

    public static final String FORMREQUEST_LOG_NAME = "FormRequestPlugin";
    private static final String FORMREQUESTSERVICE_SYSTEM_CONTAINER_ID =
	"FormRequestService";


    private ClientSession _clientSession;

    /**
     * Returns one service per session, created on first use and cached in the session's system
     * container; the lookup and insert are not synchronized, so two threads on first use may each
     * create one.
     */
    public static FormRequestService getFormRequestService(ClientSession clientSession) {

        FormRequestService formRequestService = (FormRequestService)
            clientSession.getSystemContainer().
            get(FORMREQUESTSERVICE_SYSTEM_CONTAINER_ID);

        if (formRequestService == null) {

            formRequestService = new FormRequestService(clientSession);

            clientSession.getSystemContainer().put(FORMREQUESTSERVICE_SYSTEM_CONTAINER_ID, formRequestService);
        }

        return formRequestService;
    }

    private FormRequestService(ClientSession clientSession) {
        _clientSession = clientSession;
    }

    public FormRequestContainer getFormRequestContainer() {
        return (FormRequestContainer)_clientSession.getContainer(FORM_REQUEST_CONTAINER_NAME);
    }

    /**
     * Obtain a FormRequest object to provide a substitution for
     * the URL for a perform action.
     *
     * Using this method results in a FormRequest object that is initialized 
     * with the structure defined by the 'formRequest' argument.
     *
     * <formRequest>
     *   <parameter name=\"from\">
     *    From: {0}
     *   </parameter>
     *   <parameter name=\"to\">
     *     To: {1}
     *   </parameter>
     * </formRequest>
     */
    public FormRequest createFormRequest(Element formRequest) {

        // Each parameter element of formRequest gives a name and a MessageFormat whose
        // placeholders are filled from the objects passed when the request runs.
        return new FormRequestImpl(formRequest, _clientSession);
    }

    /**
     * Create an empty FormRequest
     */
    public FormRequest createFormRequest() {

        return new FormRequestImpl(_clientSession);

    }
}
