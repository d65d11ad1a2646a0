/*
 * Holds an alert UDP destination as two strings with plain accessors. The port is text, so code
 * needing a number must parse it and handle empty or non-numeric values.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;

public class SystemConfigEntity implements Serializable {
    private String alertUdpIp;
    private String alertUdpPort;

    public String getAlertUdpIp() {
        return alertUdpIp;
    }

    public void setAlertUdpIp(String alertUdpIp) {
        this.alertUdpIp = alertUdpIp;
    }

    public String getAlertUdpPort() {
        return alertUdpPort;
    }

    public void setAlertUdpPort(String alertUdpPort) {
        this.alertUdpPort = alertUdpPort;
    }
}
