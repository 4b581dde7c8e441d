/*
 * A bean holding the result of a licence check: an end date, two flags, a LicenseType and a server
 * message, each exposed through a getter and a setter.
 */
package com.garribex.licensing;

import java.util.Date;

/**
 * The licence server's answer to a licence check.
 */
public class ResponseLicense {

    /**
     * Null until set.
     */
    private Date validUntil;
    private boolean over;
    private boolean validated;
    /**
     * The defaults make an unset response read as no licence: type None, both flags false and an
     * empty message.
     */
    private LicenseType type = LicenseType.None;
    private String serverMessage = "";

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public boolean isOver() {
        return over;
    }

    public void setOver(boolean over) {
        this.over = over;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public LicenseType getType() {
        return type;
    }

    public void setType(LicenseType type) {
        this.type = type;
    }

    public String getServerMessage() {
        return serverMessage;
    }

    public void setServerMessage(String serverMessage) {
        this.serverMessage = serverMessage;
    }
}
