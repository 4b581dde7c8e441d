package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;

/**
 * The data mixer pane shown in the left tab pane.
 */
public final class DataMixerController implements Initializable {

    @FXML
    AnchorPane dataMixerAnchorPane;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        CoreContext.getInstance().dataMixerController = this;
    }
}
