package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.component.Loop;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.Pane;

/**
 * The loop panel of the map: loops (L) and closures (C) of the main project with their misclosure; the selected ones are
 * overlaid on the map and can be closed; auto-close mode closes them all after each rebuild.
 */
public final class LoopController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();
    private final BuilderContext builder = BuilderContext.getInstance();

    @FXML
    Pane loopsPane;
    @FXML
    CheckBox loopAutoCloseCheckBox;
    @FXML
    private ListView<Loop> loopsListView;

    List<Loop> listWaySelectedLoops = new ArrayList<>();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        core.loopController = this;
        loopAutoCloseCheckBox.selectedProperty().bindBidirectional(core.settings.loopAutoCloseModeProperty());
        loopsListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        loopsListView.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(Loop loop, boolean empty) {
                super.updateItem(loop, empty);
                setText(empty || loop == null ? null : String.format("%s%d  %d-%d  %.2f%%%s", loop.typeLoop, loop.ID, loop.IDfrom, loop.IDto,
                        loop.errorPercent, loop.closed ? "  closed" : ""));
            }
        });
        loopsListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Loop>) change -> {
            listWaySelectedLoops = new ArrayList<>(loopsListView.getSelectionModel().getSelectedItems());
            core.mapController.clearLoopTempo();
            core.mapController.displayLoops();
        });
    }

    /** Refills the list from the main project's loops and closures. */
    public void fillLoopList() {
        loopsListView.getItems().setAll(core.mainCaveFile.listLoop);
    }

    /** Shows the misclosures computed since the list was filled. */
    public void refreshLoopList() {
        loopsListView.refresh();
    }

    /** Closes every loop and closure of the main project (auto-close mode). */
    public void autoCloseLoop(Boolean centerView) {
        builder.startCloseSelectedLoopTask(new ArrayList<>(core.mainCaveFile.listLoop), centerView);
    }

    @FXML
    private void onCloseSelectedLoops() {
        core.mainController.createUndo("Close Loops");
        builder.startCloseSelectedLoopTask(new ArrayList<>(listWaySelectedLoops), false);
    }
}
