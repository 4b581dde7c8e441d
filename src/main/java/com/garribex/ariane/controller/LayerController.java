/*
 * Keeps the carto layer list in step with the main cave file's layers and with
 * LinkProperties.currentLayer, the layer other code reads as the active one. syncWithFile fills
 * the list with layer names and selects one entry. The selection listener maps that name back to a
 * Layer, stores it as current and copies its visible and locked flags into the two check boxes.
 * The check box handlers then write the flags back to the current layer.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.carto.Layer;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;

/**
 * The layer list of the carto tool pane: picks the current layer and shows/locks it.
 */
public final class LayerController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();

    @FXML
    private ListView<String> layersListView;
    @FXML
    private CheckBox layerVisibleCheckBox;
    @FXML
    private CheckBox layerLockedCheckBox;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        core.layerController = this;
        // Layers are matched by name, so if two layers share a name the first one in the file's
        // list wins. A null name from a cleared selection matches nothing and leaves the current
        // layer unchanged.
        layersListView.getSelectionModel().selectedItemProperty().addListener((o, old, name) ->
                core.mainCaveFile.getLayerList().stream().filter(l -> l.getName().equals(name)).findFirst().ifPresent(layer -> {
                    LinkProperties.currentLayer = layer;
                    layerVisibleCheckBox.setSelected(layer.isVisible());
                    layerLockedCheckBox.setSelected(layer.isLocked());
                }));
    }

    /** Rebuilds the layer list from the loaded file and selects the current layer (the first one if the file lacks it). */
    void syncWithFile() {
        layersListView.getItems().setAll(core.mainCaveFile.getLayerList().stream().map(Layer::getName).toList());
        String current = LinkProperties.currentLayer.getName();
        // When the current layer is missing from the rebuilt list, index 0 is selected, which
        // fires the listener above and makes the first layer current.
        layersListView.getSelectionModel().select(layersListView.getItems().contains(current) ? layersListView.getItems().indexOf(current) : 0);
    }

    @FXML
    private void onLayerVisible() {
        LinkProperties.currentLayer.setVisible(layerVisibleCheckBox.isSelected());
        // Visibility changes what the map shows, so the map is redrawn; the lock handler below
        // changes no display and draws nothing.
        core.mapController.displayElements();
    }

    @FXML
    private void onLayerLocked() {
        LinkProperties.currentLayer.setLocked(layerLockedCheckBox.isSelected());
    }
}
