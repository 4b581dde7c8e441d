package com.garribex.ariane.controller;

import com.garribex.ariane.UpdateContext;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

/**
 * The update window: the running version and the latest one found by the update check.
 */
public final class UpdateController implements Initializable {

    @FXML
    private Label currentVersionLabel;
    @FXML
    private Label latestVersionLabel;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        UpdateContext update = UpdateContext.getInstance();
        currentVersionLabel.setText("Installed version: " + update.currentVersion);
        latestVersionLabel.setText("Latest version: " + update.latestVersion);
    }
}
