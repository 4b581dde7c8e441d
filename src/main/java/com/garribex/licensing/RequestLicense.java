/*
 * A plain bean carrying the four text fields of a licensing request. Each field is null until its
 * setter is called, and the getter and setter pairs are its only behaviour.
 */
package com.garribex.licensing;

/**
 * Body of a licensing request to the server.
 */
public class RequestLicense {

    private String tokenA;
    private String tokenB;
    private String installToken;
    /**
     * Stored exactly as given, with no format check.
     */
    private String userEmail;

    public String getTokenA() {
        return tokenA;
    }

    public void setTokenA(String tokenA) {
        this.tokenA = tokenA;
    }

    public String getTokenB() {
        return tokenB;
    }

    public void setTokenB(String tokenB) {
        this.tokenB = tokenB;
    }

    public String getInstallToken() {
        return installToken;
    }

    public void setInstallToken(String installToken) {
        this.installToken = installToken;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }
}
