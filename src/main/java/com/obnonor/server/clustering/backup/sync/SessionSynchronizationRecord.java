/*
 * Holds, for one session, four sets of names: documents and attribute keys marked for resend, and
 * documents and attribute keys in a waiting state. moveDataToWaitingLists shifts everything from
 * the resend sets into the waiting sets, and moveDataToResendLists shifts it back. The remove
 * methods drop single entries. The record is Serializable, so it is written out together with its
 * sets.
 */
package com.obnonor.server.clustering.backup.sync;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SessionSynchronizationRecord implements Serializable {


    private String _sessionId = null;
    private Set _documentsToResend = null;
    private Set _documentNamesWaitingResend = null;
    private Set _attributesToResend = null;
    private Set _attributesWaitingResend = null;



    /**
     * Each set is wrapped with Collections.synchronizedSet, so single add, remove and size calls
     * lock on the set itself.
     */
    public SessionSynchronizationRecord(String sessionId) {
        _sessionId = sessionId;
        _documentsToResend = Collections.synchronizedSet(new HashSet());
        _documentNamesWaitingResend = Collections.synchronizedSet(new HashSet());
        _attributesToResend = Collections.synchronizedSet(new HashSet());
        _attributesWaitingResend = Collections.synchronizedSet(new HashSet());
    }


    /**
     * The two given sets are stored as passed, without copying or wrapping, so the caller and the
     * record share them. If either set is null, isEmpty and toString throw NullPointerException.
     */
    public SessionSynchronizationRecord(String sessionId, Set documentsToResend, Set attributesToResend) {
        _sessionId = sessionId;
        _documentsToResend = documentsToResend;
        _attributesToResend = attributesToResend;
        _documentNamesWaitingResend = Collections.synchronizedSet(new HashSet());
        _attributesWaitingResend = Collections.synchronizedSet(new HashSet());
    }




    public String getSessionId() {
        return _sessionId;
    }


    /**
     * Returns an empty string for an empty record. Otherwise it writes the session id, then one
     * tab-indented line per non-empty set. For example, id "s1" with document "a" to resend gives
     * "s1:\n\tdocuments-to-resend[a]\n".
     */
    public String toString() {


        StringBuffer b = new StringBuffer();

        if (!isEmpty()) {
            b.append(_sessionId).append(":\n");

            if (_documentsToResend.size() > 0) {
                b.append("\tdocuments-to-resend").append(_documentsToResend).append("\n");
            }

            if (_attributesToResend.size() > 0) {
                b.append("\tattr-to-resend").append(_attributesToResend).append("\n");
            }

            if (_documentNamesWaitingResend.size() > 0) {
                b.append("\tdocuments-waiting-resend").append(_documentNamesWaitingResend).append("\n");
            }

            if (_attributesWaitingResend.size() > 0) {
                b.append("\tattr-waiting-resend").append(_attributesWaitingResend);
            }

        }

        return b.toString();
    }


    public boolean isEmpty() {
        return _documentsToResend.size() == 0 &&
            _attributesToResend.size() == 0 &&
            _documentNamesWaitingResend.size() == 0 &&
            _attributesWaitingResend.size() == 0;
    }


    /**
     * Returns the live set, not a copy; changes made through it affect the record, and iterating
     * it needs a lock on the set.
     */
    public Set getDocumentsToResend() {
        return _documentsToResend;
    }




    public Set getAttributesToResend() {
        return _attributesToResend;
    }





    public Set getDocumentsWaitingResend() {
        return _documentNamesWaitingResend;
    }




    public Set getAttributesWaitingResend() {
        return _attributesWaitingResend;
    }


    public void addDocumentToResend(String documentName) {
        _documentsToResend.add(documentName);
    }



    public void addAttributeToResend(String attributeKey) {
        _attributesToResend.add(attributeKey);
    }


    /**
     * Holding the source set's lock keeps addAll and clear together, so an add made between them
     * is not cleared without being copied. For example, resend {a,b} with waiting {c} becomes
     * resend {} and waiting {a,b,c}.
     */
    public void moveDataToWaitingLists() {



        synchronized (_documentsToResend) {
            _documentNamesWaitingResend.addAll(_documentsToResend);
            _documentsToResend.clear();
        }

        synchronized (_attributesToResend) {
            _attributesWaitingResend.addAll(_attributesToResend);
            _attributesToResend.clear();
        }

    }


    public void moveDataToResendLists() {


        // Locks the resend set, then the waiting set. This is the same order
        // moveDataToWaitingLists ends up using, because its addAll locks the synchronized waiting
        // set inside the resend lock.
        synchronized (_documentsToResend) {
            synchronized (_documentNamesWaitingResend) {
                _documentsToResend.addAll(_documentNamesWaitingResend);
                _documentNamesWaitingResend.clear();
            }
        }

        synchronized (_attributesToResend) {
            synchronized (_attributesWaitingResend) {
                _attributesToResend.addAll(_attributesWaitingResend);
                _attributesWaitingResend.clear();
            }
        }

    }


    /**
     * Removing a name that is not present leaves the set unchanged.
     */
    public void removeDocumentNameFromResendList(String documentName) {
        _documentsToResend.remove(documentName);
    }



    public void removeAttributeFromResendList(String attrKey) {
        _attributesToResend.remove(attrKey);
    }


    public void removeDocumentNameFromWaitingList(String documentName) {
        _documentNamesWaitingResend.remove(documentName);
    }


    public void removeAttributeFromWaitingList(String attrKey) {
        _attributesWaitingResend.remove(attrKey);
    }
}
