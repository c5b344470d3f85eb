package com.garsavio.soapra;

import com.garsavio.slee.resources.soap.SOAPActivity;
import com.garsavio.slee.resources.soap.SOAPRequest;

/**
 * Superclass for all SOAP activities.
 */
public abstract class AbstractSoapActivity implements SOAPActivity {

    AbstractSoapActivity(SoapHttpProvider server, SoapActivityHandle context, SOAPRequest request) {
        // All three references are stored as given, without null checks.
        this.server = server;
        this.context = context;
        this.request = request;
    }

    /**
     * Get the SOAP request of this activity.
     *
     * @return the request of this activity.
     */
    public SOAPRequest getRequest() {
        return request;
    }

    /**
     * Returns the activity handle associated with this activity.
     *
     * @return the activity handle.
     */
    public SoapActivityHandle getHandle() {
        return context;
    }

    /**
     * Get the server for this SOAP activity.
     *
     * @return the server instance
     */
    protected SoapHttpProvider getEndpoint() {
        // Protected, so the provider is reachable only from subclasses and this package, not
        // through the public SOAPActivity accessors.
        return server;
    }

    private final SoapHttpProvider server;
    private final SoapActivityHandle context;
    private final SOAPRequest request;
}
