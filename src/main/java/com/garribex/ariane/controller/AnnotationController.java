package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.component.Annotation;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.layout.Pane;

/**
 * The annotations panel of the map: lists the project's annotations and toggles their display.
 */
public final class AnnotationController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();

    @FXML
    Pane annotationsPane;
    @FXML
    private CheckBox showAnnotationCheckBox;
    @FXML
    private ListView<String> annotationsListView;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        core.annotationController = this;
        // refreshed each time the panel is opened (the map makes an open panel mouse-responsive)
        annotationsPane.mouseTransparentProperty().addListener((o, wasHidden, hidden) -> {
            if (!hidden) {
                showAnnotationCheckBox.setSelected(core.settings.showAnnotation);
                fillAnnotationList();
            }
        });
    }

    /** Lists the project's annotations. */
    public void fillAnnotationList() {
        annotationsListView.getItems().setAll(core.mainCaveFile.getListAnnotation().stream().map(Annotation::getMessage).toList());
    }

    @FXML
    private void onShowAnnotation() {
        core.settings.showAnnotation = showAnnotationCheckBox.isSelected();
        core.mapController.drawMap();
    }
}
