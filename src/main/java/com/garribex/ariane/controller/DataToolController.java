package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

/**
 * The data tool pane of the main window (nothing is called on it).
 */
public final class DataToolController implements Initializable {

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        CoreContext.getInstance().dataToolController = this;
    }
}
