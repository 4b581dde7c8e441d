package com.garribex.ariane;

import com.garribex.licensing.License;
import com.garribex.licensing.ResponseLicense;

import java.io.FileNotFoundException;
import java.util.Optional;
import java.util.UUID;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

/**
 * Licence gate of the program, over the stored licence (License) and the licence server.
 * A licence the server validates runs the full program; anything else runs it with the trial limits.
 */
public final class LicenseContext {

    /**
     * volatile so a thread that reads the instance outside the lock sees it fully built.
     */
    private static volatile LicenseContext INSTANCE;
    private final CoreContext core = CoreContext.getInstance();
    private License license = new License();

    private LicenseContext() {
    }

    public static LicenseContext getInstance() {
        if (INSTANCE == null) {
            synchronized (LicenseContext.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LicenseContext();
                }
            }
        }
        return INSTANCE;
    }

    // loads the stored licence; on the first start makes this installation's token once and stores it
    public String getInstallToken() throws Exception {
        try {
            license.load();
        } catch (FileNotFoundException ex) {
            // Only a missing licence file makes a new token. Any other load failure goes to the
            // caller and nothing is written.
            license.setInstallTokenCoded(UUID.randomUUID().toString());
            license.save();
        }
        // Every later start returns the same token, because it is read back from the stored
        // licence.
        return license.getInstallToken();
    }

    // server reachable: online (true); unreachable: offline (false) while the offline credit lasts, else empty (the program exits)
    public Optional<Boolean> offlineBarrier() {
        if (isServerReachable()) {
            return Optional.of(true);
        }
        // Each start without the server spends one credit. It is saved at once, so quitting does
        // not give it back.
        if (license.getOffLineCredit() > 0) {
            license.setOffLineCredit(license.getOffLineCredit() - 1);
            license.save();
            core.mapController.hideLicenseIndicator();
            return Optional.of(false);
        }
        Alert alert = new Alert(AlertType.ERROR, "The licence server cannot be reached and no offline use is left.\n"
                + "Connect this computer to the internet and start Ariane again.");
        alert.getDialogPane().setHeaderText(null);
        alert.showAndWait();
        return Optional.empty();
    }

    // asks the server; a validated licence that is not over is stored with a full offline credit, anything else means trial limits
    public void licenseBarrier() throws Exception {
        ResponseLicense response = license.licenseCheck();
        if (response.isValidated() && !response.isOver()) {
            license.setLicenseType(response.getType());
            license.setValidUntil(response.getValidUntil());
            // A start with the server refills the credit that offlineBarrier spends.
            license.resetOfflineCredit();
            license.save();
        } else {
            core.mainController.setTrialLimits();
        }
        // end of the check started by MainController.initLicense
        core.mapController.hideLicenseIndicator();
    }

    // forgets the stored licence (and the install token made with it)
    public void clearLicense() {
        license.clear();
        // A fresh License means later calls start from an empty licence, not from the cleared
        // object.
        license = new License();
    }

    public String getLatestVersion() {
        return license.getLatestVersion();
    }

    private boolean isServerReachable() {
        try {
            // License.getLatestVersion answers null when the request fails
            return license.getLatestVersion() != null;
        } catch (RuntimeException ex) {
            return false;
        }
    }
}
