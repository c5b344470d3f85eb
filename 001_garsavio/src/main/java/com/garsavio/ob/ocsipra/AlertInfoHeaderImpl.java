/*
 * Alert-Info header whose URI is held by UriBody under the fixed name "Alert-Info"; getAlertInfo
 * and setAlertInfo are the JAIN SIP names for UriBody's getInfo and setInfo.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.address.URI;
import javax.sip.header.AlertInfoHeader;

/**
 * The Alert-Info header: "&lt;uri&gt;" and parameters.
 */
public class AlertInfoHeaderImpl extends UriBody implements AlertInfoHeader {
    public AlertInfoHeaderImpl(URI alertInfo) {
        super("Alert-Info", alertInfo);
    }

    protected AlertInfoHeaderImpl(AlertInfoHeaderImpl other) {
        super(other);
    }

    /**
     * clone builds the copy through the protected copy constructor, so it returns an
     * AlertInfoHeaderImpl rather than an Object.
     */
    @Override
    public AlertInfoHeaderImpl clone() {
        return new AlertInfoHeaderImpl(this);
    }

    @Override
    public URI getAlertInfo() {
        return getInfo();
    }

    @Override
    public void setAlertInfo(URI alertInfo) {
        setInfo(alertInfo);
    }
}
