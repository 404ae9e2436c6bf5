package com.obnonor.client.form;

import com.obnonor.client.ClientSession;
import com.obnonor.client.mco.Container;

/**
 * Thin typed view over the generic Container; each method passes through to it and casts.
 */
public class FormRequestContainerImpl extends Container implements FormRequestContainer {
    
    /** 
     * Creates the container for the given session.
     */
    public FormRequestContainerImpl(ClientSession session) {
      super(session);
    }

    // Inherited from interface
    public String[] getIds() {
      return super.getNames();
    }

    // Inherited from interface    
    public FormRequest[] getFormRequests() {
      // Copies into a typed array; any entry that is not a FormRequest causes a
      // ClassCastException.
      Object[] objects = getObjects();
      FormRequest[] formRequests = new FormRequest[objects.length];
      for (int i = 0; i < formRequests.length; i++) {
        formRequests[i] = (FormRequest)objects[i];
      }
      return formRequests;
    }

    // Inherited from interface    
    public FormRequest addFormRequest(String id, FormRequest request) {
      // The returned value is whatever Container.put gives back, cast to FormRequest.
      return (FormRequest)super.put(id, request);
    }

    // Inherited from interface    
    public boolean hasFormRequest(FormRequest ref) {
      return super.containsValue(ref);
    }

    // Inherited from interface    
    public String getId(FormRequest formRequest) {
      return super.getName(formRequest);
    }

    // Inherited from interface    
    public FormRequest getFormRequest(String id) {
      return (FormRequest)super.get(id);
    }

    // Inherited from interface    
    public boolean removeFormRequest(FormRequest ref) {
      return super.removeValue(ref);
    }

    // Inherited from interface    
    public FormRequest removeFormRequest(String id) {
      return (FormRequest)super.remove(id);
    }
}
