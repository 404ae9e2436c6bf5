/*
 * Registry of form requests keyed by id, with lookup and removal by id or by request, and reverse
 * lookup of a request's id.
 */
package com.obnonor.client.form;

public interface FormRequestContainer {
    public boolean removeFormRequest(FormRequest request);
    public FormRequest removeFormRequest(String requestId);
    public FormRequest getFormRequest(String requestId);
    public String[] getIds();
    public FormRequest[] getFormRequests();
    public FormRequest addFormRequest(String id, FormRequest request);
    public boolean hasFormRequest(FormRequest request);
    public String getId(FormRequest request);
}
