package com.dm.accelerator;

/**
 * Pairs a domain with the DNS server that should resolve it; setDiversion hands each pair to
 * Syvidex.setHost8DnsServer.
 */
public class DomainDns {

    private String domain;
    private String dns;

    public DomainDns(String domain, String dns) {
        this.domain = domain;
        this.dns = dns;
    }

    public String getDomain() {
        return domain;
    }

    public String getDns() {
        return dns;
    }

}
