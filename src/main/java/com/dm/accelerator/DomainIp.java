package com.dm.accelerator;

/**
 * Pairs a domain with the IP it should go to; setDiversion hands each pair to Syvidex.setHost2Ip.
 */
public class DomainIp {

    private String domain;
    private String ip;

    public DomainIp(String domain, String ip) {
        this.domain = domain;
        this.ip = ip;
    }

    public String getDomain() {
        return domain;
    }

    public String getIp() {
        return ip;
    }

}
