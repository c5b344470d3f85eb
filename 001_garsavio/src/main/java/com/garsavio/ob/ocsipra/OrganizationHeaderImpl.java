/*
 * Organization header kept as an extension header whose one value is the organization text; the
 * getter and setter read and write that value, and clone goes through the copy constructor.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.header.OrganizationHeader;

/**
 * The Organization header.
 */
public class OrganizationHeaderImpl extends ExtensionHeaderImpl implements OrganizationHeader {
    public OrganizationHeaderImpl(String organization) {
        super("Organization", organization);
    }

    protected OrganizationHeaderImpl(OrganizationHeaderImpl other) {
        super(other);
    }

    @Override
    public OrganizationHeaderImpl clone() {
        return new OrganizationHeaderImpl(this);
    }

    @Override
    public String getOrganization() {
        return getValue();
    }

    @Override
    public void setOrganization(String organization) {
        setValue(organization);
    }
}
