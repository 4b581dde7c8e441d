/*
 * Keeps one user's license state (type, expiry, email, install token, offline credit and grace
 * period), stores it encrypted in user Preferences and exchanges it with a licensing HTTP server.
 * save serializes a copy whose install token is re-encrypted with Crypto.makeKey(64), encrypts the
 * JSON with Crypto.makeKey(142) and writes it under one Preferences entry. load reverses both
 * steps, falling back to a file in the Cache directory when that entry is absent. licenseCheck and
 * registerEmailForTrialLicense post the email and install token, each encrypted under a
 * nanoTime-based token; licenseCheck then decodes the server's encrypted reply into a
 * ResponseLicense.
 */
package com.garribex.licensing;

import com.garribex.types.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

public final class License {

    static String licenseFileName = "license";
    /**
     * Read from the system property once per instance at construction, so changing the property
     * later has no effect on existing objects; every endpoint name is appended directly, so the
     * value must end with a slash.
     */
    private final String websiteApiURL = System.getProperty("ariane.licenseServer", "http://licensing.example/api/");
    private final String serverApiBase;
    /**
     * Per-user node for this package, shared by all instances; save, load and clear all use its
     * "LXAV42" entry.
     */
    private Preferences prefs = Preferences.userNodeForPackage(License.class);
    private String mainKey;
    private int gracePeriod = 5;
    private int offLineCredit;
    private String userEmail;
    private String installToken;
    private Date validUntil;
    private LicenseType licenseType;

    public License() {
        this.serverApiBase = websiteApiURL;
        // A fresh license starts with an expiry of the moment it was created and type None until
        // load or a setter replaces them.
        this.validUntil = new Date();
        this.licenseType = LicenseType.None;
        this.userEmail = "";
        this.offLineCredit = 0;
        // Every constructor rebuilds mainKey from the same formula, so a new object holds the same
        // value until load overwrites it with the stored one.
        this.fillMainKey();
    }

    /**
     * Used by save so that the stored install token is encrypted with Crypto.makeKey(64) while
     * this object keeps the plain token; load decrypts with the same key. If encryption throws,
     * the copy's installToken stays null.
     */
    private License(License l) {
        this.serverApiBase = websiteApiURL;
        this.validUntil = l.getValidUntil();
        this.licenseType = l.getLicenseType();
        this.userEmail = l.getUserEmail();
        try {
            this.installToken = Crypto.encrypt(l.getInstallToken(), Crypto.makeKey(64));
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException ex) {
            Logger.getLogger(License.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ex) {
            Logger.getLogger(License.class.getName()).log(Level.SEVERE, null, ex);
        }
        this.offLineCredit = l.getOffLineCredit();
        this.gracePeriod = l.getGracePeriod();
        this.fillMainKey();
    }

    /**
     * userEmail and installToken stay null here and gracePeriod keeps its default of 5.
     */
    private License(Date validUntil, LicenseType lt) {

        this.serverApiBase = websiteApiURL;
        this.validUntil = validUntil;
        this.licenseType = lt;
        this.fillMainKey();
    }

    /**
     * Crypto failures during load are only logged and the defaults remain, but IOException
     * propagates, including FileNotFoundException when neither the Preference nor a cache file
     * exists. The result has the form "License: <type name><email>", a newline, then "valid until
     * " and an ISO date; any type name containing "Permanent" is shown as "Full".
     */
    public static String getLicenseDescription() throws IOException {

        License l = new License();
        try {
            l.load();
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException ex) {
            Logger.getLogger(License.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ex) {
            Logger.getLogger(License.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Converted in the system default zone, so the printed date is the local calendar day of
        // the stored instant.
        LocalDate licenseExpiry = l.getValidUntil().toInstant()
            .atZone(ZoneId.systemDefault()).toLocalDate();
        return "License: " 
                + (l.getLicenseType().name().contains("Permanent") ? "Full" : l.getLicenseType().name())
                + "<" + l.getUserEmail() + ">" + "\n" + "valid until " + licenseExpiry.format(DateTimeFormatter.ISO_DATE);
    }

    private String getMainKey() {
        return mainKey;
    }

    private void setMainKey(String mainKey) {
        this.mainKey = mainKey;
    }

    public int getGracePeriod() {
        return gracePeriod;
    }

    public void setGracePeriod(int gracePeriod) {
        this.gracePeriod = gracePeriod;
    }

    public int getOffLineCredit() {
        return offLineCredit;
    }

    public void setOffLineCredit(int offLineCredit) {
        this.offLineCredit = offLineCredit;
    }

    public String getInstallToken() {
        return installToken;
    }

    private void setInstallToken(String installToken) {
        this.installToken = installToken;
    }

    /**
     * Uses today's ISO date string (yyyy-MM-dd) as the key, so the same token encrypted on
     * different days gives different results; on failure the old installToken is kept and the
     * error is only logged.
     */
    public void setInstallTokenCoded(String token) {
        try {
            this.installToken = Crypto.encrypt(token,
                LocalDate.now().format(DateTimeFormatter.ISO_DATE));
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException ex) {
            Logger.getLogger(License.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ex) {
            Logger.getLogger(License.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String email) {
        this.userEmail = email;
    }

    /**
     * Builds a fixed 1000-character string that depends only on the index.
     */
    private void fillMainKey() {
        char[] ch = new char[1000];
        for (int i = 0; i < ch.length; i++) {
            // % binds tighter than +, so for i = 2 the value is 4 + (8 % 5) = 7; the char cast
            // keeps only the low 16 bits, so i = 999 gives 998004, which wraps to 14964.
            ch[i] = (char) (i * i + i * (i + 2) % (i + 3));
        }
        this.mainKey = String.copyValueOf(ch);
    }

    // <editor-fold defaultstate="collapsed" desc="Getter & Setter">
    public LicenseType getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    private Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }// </editor-fold>

    /**
     * TokenA is sent in clear and also serves as the key for TokenB and the install token, so the
     * server can decrypt both with it. Network, interruption and crypto errors all reach the
     * caller; the timeout is one minute.
     */
    public boolean registerEmailForTrialLicense() throws Exception {
        RequestLicense r = new RequestLicense();
        r.setTokenA(String.valueOf(System.nanoTime()));
        r.setTokenB(Crypto.encrypt(this.userEmail, r.getTokenA()));
        r.setInstallToken(Crypto.encrypt(this.getInstallToken(), r.getTokenA()));
        r.setUserEmail(this.userEmail);

        JsonObject jo = Json.createObjectBuilder()
                .add("TokenA", r.getTokenA())
                .add("TokenB", r.getTokenB())
                .add("UserEmail", r.getUserEmail())
                .add("InstallToken", r.getInstallToken())
                .build();
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(this.serverApiBase + "JavaTrialLicensing"))
                .timeout(Duration.ofMinutes(1))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(jo.toString()))
                .build();

        HttpResponse<String> response = client.send(
                request, HttpResponse.BodyHandlers.ofString());

        // Success is decided only by this exact phrase appearing in the body; any other reply,
        // including an HTTP error page, returns false.
        return response.body().contains("Your License has been created.");
    }

    public void save() {

        // Serializes a copy so that the re-encryption of the install token does not change this
        // object's plain token.
        License lic = new License(this);
        JsonObject licenseObject = Json.createObjectBuilder()
                .add("installToken", lic.installToken)
                .add("licenseType", lic.licenseType.name())
                .add("mainKey", lic.mainKey)
                .add("offLineCredit", lic.offLineCredit)
                .add("userEmail", lic.userEmail)
                .add("gracePeriod", lic.gracePeriod)
                .add("validUntil", lic.validUntil.toInstant().toEpochMilli())
                .build();
        try (ByteArrayOutputStream plainStream = new ByteArrayOutputStream()) {

            // json-String speichern
            plainStream.write(licenseObject.toString().getBytes(StandardCharsets.UTF_8));

            // json-String encrypted speichern
            ByteArrayOutputStream encryptedStream = new ByteArrayOutputStream();
            // load must decrypt with the same Crypto.makeKey(142); the Preferences entry is
            // overwritten on each save. If an IOException occurs, it is printed and nothing is
            // stored.
            Crypto.encryptIO(Crypto.makeKey(142), plainStream, encryptedStream);
            this.prefs.putByteArray("LXAV42", encryptedStream.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the raw response body, or null when sending fails or is interrupted; the interrupt
     * flag is restored so callers can still see the interruption.
     */
    public String getLatestVersion() {
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(this.serverApiBase + "VersioningV3"))
                .timeout(Duration.ofMinutes(1))
                .GET().build();

        HttpResponse<String> response = null;
        try {
            response = client.send(
                    request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }

        return response != null ? response.body() : null;
    }

    /**
     * Everything is parsed into a temporary License first and copied into this object only after
     * the last decrypt succeeds, so any exception leaves the current state unchanged.
     */
    public void load() throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        License l = new License();
        try (ByteArrayOutputStream plainStream = new ByteArrayOutputStream()) {
            // The Preferences entry takes priority; the cache file is read only when no entry
            // exists.
            if (this.prefs.getByteArray("LXAV42", null) == null) {
                // fall back to the encrypted license file in the cache directory
                File dir = new File(Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "Cache");
                File[] fileList = dir.listFiles();
                String correctFileName = "";
                if (fileList != null) {
                    // If several names contain "-0", the last one returned by listFiles wins, and
                    // listFiles guarantees no particular order.
                    for (File fname : fileList) {
                        if (fname.getName().contains("-0")) {
                            correctFileName = fname.getName();
                        }
                    }
                }
                if (correctFileName.isEmpty()) {
                    // Raised both when the directory cannot be listed and when no name matches.
                    throw new FileNotFoundException();
                }
                File file = new File(Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "Cache" + 
                        Constant.FILE_SEPARATOR + correctFileName);
                Crypto.decryptIO(Crypto.makeKey(142), file, plainStream);
            } else {
                Crypto.decryptIO(Crypto.makeKey(142), this.prefs.getByteArray("LXAV42", null), plainStream);
            }
            String json = new String(plainStream.toByteArray(), StandardCharsets.UTF_8);
            JsonReader jsonReader = Json.createReader(new StringReader(json));
            JsonObject object = jsonReader.readObject();
            l.installToken = object.getString("installToken");
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // LicenseType constant.
            l.licenseType = LicenseType.valueOf(object.getString("licenseType"));
            l.mainKey = object.getString("mainKey");
            l.offLineCredit = object.getInt("offLineCredit");
            l.userEmail = object.getString("userEmail");
            l.gracePeriod = object.getInt("gracePeriod");
            l.validUntil = Date.from(Instant.ofEpochMilli(object.getJsonNumber("validUntil").longValue()));

            // Undoes the makeKey(64) encryption applied by the copy constructor in save.
            this.setInstallToken(Crypto.decrypt(l.getInstallToken(), Crypto.makeKey(64)));
            this.setGracePeriod(l.getGracePeriod());
            this.setUserEmail(l.getUserEmail());
            this.setLicenseType(l.getLicenseType());
            this.setValidUntil(l.getValidUntil());
            this.setOffLineCredit(l.getOffLineCredit());
            this.setMainKey(l.getMainKey());
        }
    }

    /**
     * Uses the same request format as registerEmailForTrialLicense but posts to a different
     * endpoint with a 10-second timeout. IOException and InterruptedException from the send reach
     * the caller.
     */
    public ResponseLicense licenseCheck() throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, InterruptedException {
        RequestLicense r = new RequestLicense();
        r.setTokenA(String.valueOf(System.nanoTime()));
        r.setTokenB(Crypto.encrypt(this.userEmail, r.getTokenA()));
        r.setInstallToken(Crypto.encrypt(this.getInstallToken(), r.getTokenA()));
        r.setUserEmail(this.userEmail);

        JsonObject jo = Json.createObjectBuilder()
                .add("TokenA", r.getTokenA())
                .add("TokenB", r.getTokenB())
                .add("UserEmail", r.getUserEmail())
                .add("InstallToken", r.getInstallToken())
                .build();
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(this.serverApiBase + "JavaLicensing"))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(jo.toString()))
                .build();

        ResponseLicense responseLicense = new ResponseLicense();
        try {
            HttpResponse<String> response = client.send(
                    request, HttpResponse.BodyHandlers.ofString());
            // the response body is a quoted string; strip the surrounding quotes
            StringBuilder sb = new StringBuilder(response.body());
            // For example, a body of "\"abc\"" becomes abc before decryption.
            StringBuilder sbCoded = new StringBuilder(sb.substring(1, sb.length() - 1));
            String jsonStringLicenseObject;

            try {
                // The reply is decrypted with Crypto.getSaltforInstallToken rather than TokenA;
                // any crypto failure is logged, and the text becomes empty.
                jsonStringLicenseObject = Crypto.decrypt(sbCoded.toString(),
                        Crypto.getSaltforInstallToken());
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException ex) {
                Logger.getLogger(License.class.getName()).log(Level.SEVERE, null, ex);
                jsonStringLicenseObject = "";
            } catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ex) {
                Logger.getLogger(License.class.getName()).log(Level.SEVERE, null, ex);
                jsonStringLicenseObject = "";
            }
            JsonReader jsonReader = Json.createReader(new StringReader(jsonStringLicenseObject));
            JsonObject object = jsonReader.readObject();
            // Parsed as yyyy-MM-dd in the default time zone, so the Date is local midnight of that
            // day.
            responseLicense.setValidUntil(new SimpleDateFormat("yyyy-MM-dd").parse(object.getString("ValidUntil")));
            responseLicense.setOver(object.getBoolean("IsOver"));
            responseLicense.setValidated(object.getBoolean("IsValidated"));
            // The server sends an ordinal, so its numbering must match the declaration order of
            // LicenseType; a number outside the enum's range throws ArrayIndexOutOfBoundsException
            // to the caller.
            responseLicense.setType(LicenseType.values()[object.getInt("LicenseType")]);
        } catch (UnsupportedOperationException | ParseException | NumberFormatException en) {
            Logger.getLogger(License.class.getName()).log(Level.SEVERE, null, en);
            if (en.getCause() != null && en.getCause().getClass() == SocketTimeoutException.class) {
                responseLicense.setServerMessage("Timed Out");
            }
        }

        return responseLicense;
    }

    public void resetOfflineCredit() {
        // Only changes memory; save must be called to persist the new value.
        this.offLineCredit = 30;
    }
    
    /**
     * Removes the Preferences entry and then deletes the cache file chosen by the same "-0" rule
     * that load uses, so load can no longer find either source.
     */
    public void clear() {
        this.prefs.remove("LXAV42");
        File dir = new File(Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "Cache");
        File[] fileList = dir.listFiles();
        String correctFileName = "";
        if (fileList != null) {
            for (File fname : fileList) {
                if (fname.getName().contains("-0")) {
                    correctFileName = fname.getName();
                }
            }
        }
        File file = new File(Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "Cache" + 
                        Constant.FILE_SEPARATOR + correctFileName);
        file.delete();
    }
}
