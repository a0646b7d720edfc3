/*
 * Holds one organisation's certificate text for one domain with an expired flag; domain and text
 * can be replaced, while organId and expired are fixed at construction.
 */
package com.syvonix.lib.applet.db.entity;

/**
 * The certificate the store server gives for one domain of an organisation, as encoded text.
 */
public class DomainCrt {
    private String organId;
    private String domain;
    private String crt;
    private boolean expired;

    public DomainCrt(String organId, String domain, String crt, boolean expired) {
        this.organId = organId;
        this.domain = domain;
        this.crt = crt;
        this.expired = expired;
    }

    /**
     * Copies the four fields into a new object; all are strings or a boolean, so the copy shares
     * nothing mutable with this one.
     */
    public DomainCrt deepCopy() {
        return new DomainCrt(organId, domain, crt, expired);
    }

    public String getOrganId() {
        return organId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getCrt() {
        return crt;
    }

    public void setCrt(String crt) {
        this.crt = crt;
    }

    public boolean getExpired() {
        return expired;
    }
}
