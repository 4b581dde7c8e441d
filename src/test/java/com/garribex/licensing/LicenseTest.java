package com.garribex.licensing;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.prefs.Preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseTest {

    /**
     * The same node and key the licence uses, so the test writes over the user's stored licence
     * until restore runs.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(License.class);
    private byte[] previous;

    // keep any licence stored on this machine
    @BeforeEach
    void keep() {
        previous = prefs.getByteArray("LXAV42", null);
    }

    @AfterEach
    void restore() {
        // Null means nothing was stored, and putByteArray does not take null.
        if (previous == null) prefs.remove("LXAV42");
        else prefs.putByteArray("LXAV42", previous);
    }

    @Test
    void savedLicenseLoadsBackAndIsDescribed() throws Exception {
        License license = new License();
        license.setUserEmail("caver@example.org");
        license.setLicenseType(LicenseType.PermanentPersonal);
        // Start of day in the system zone, so the date shown stays 2031-03-14 whatever the zone.
        license.setValidUntil(Date.from(LocalDate.of(2031, 3, 14).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        license.setInstallTokenCoded("install-42");
        license.setOffLineCredit(12);
        license.save();

        // ISO_8859_1 maps each byte to one char, so this searches the raw stored bytes for the
        // email.
        assertFalse(new String(prefs.getByteArray("LXAV42", null), StandardCharsets.ISO_8859_1).contains("caver@example.org"));
        License loaded = new License();
        loaded.load();
        assertEquals(license.getInstallToken(), loaded.getInstallToken());
        assertEquals(12, loaded.getOffLineCredit());
        assertEquals(LicenseType.PermanentPersonal, loaded.getLicenseType());
        // A static call, so it describes the licence held from the last save or load.
        // PermanentPersonal reads "Full".
        assertEquals("License: Full<caver@example.org>\nvalid until 2031-03-14", License.getLicenseDescription());
    }

    @Test
    void licenseStoredUnderAnotherKeyIsRefused() throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write("{\"licenseType\":\"PermanentProfessional\"}".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream forged = new ByteArrayOutputStream();
        Crypto.encryptIO(Crypto.makeKey(143), plain, forged);
        prefs.putByteArray("LXAV42", forged.toByteArray());

        // Decoding under the other key must throw, not yield a licence of the forged type.
        assertThrows(Exception.class, () -> new License().load());
    }

    // the update check with no version server: no version (null), and an interrupted caller stays interrupted
    @Test
    void unreachableVersionServerGivesNoVersion() throws Exception {
        int port;
        // Port 0 binds a free port. Closing the socket at once leaves nothing listening there.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String server = System.getProperty("ariane.licenseServer");
        System.setProperty("ariane.licenseServer", "http://127.0.0.1:" + port + "/api/");
        License license = new License();
        // Restored right after construction, so the test relies on License reading the address
        // when it is built.
        if (server == null) System.clearProperty("ariane.licenseServer");
        else System.setProperty("ariane.licenseServer", server);

        assertNull(license.getLatestVersion());
        Thread.currentThread().interrupt();
        assertNull(license.getLatestVersion());
        // Thread.interrupted() also clears the flag, so later tests do not start interrupted.
        assertTrue(Thread.interrupted());
    }
}
