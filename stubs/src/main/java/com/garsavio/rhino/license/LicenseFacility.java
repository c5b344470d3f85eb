/* Stand-in for the SLEE container's API: the container is a host program, not rebuilt here. Called members only. */
package com.garsavio.rhino.license;

import java.security.cert.Certificate;
import java.util.Set;

public interface LicenseFacility {
    @Deprecated
    String getSchema();

    boolean isLicensed(String id);

    boolean a(String id, String count);

    boolean isAccounted(String id);

    void useOneUnit(String id);

    Set<Certificate> a();
}
