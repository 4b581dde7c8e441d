/*
 * Builds and edits an aggregation: a list of member files (survey files, KML overlays, OBJ models,
 * CSV point clouds and videos), stored as colon-separated paths under the aggregation file's
 * folder, plus a list of closures. The file-chooser handlers change the shared static aggregation
 * and then call updateUI, which rebuilds the checkbox tree and closure list from it. Building the
 * display runs AggregationDisplayTask in the background: it merges the checked survey files into
 * the main cave file, then adds overlays, models, video links and point clouds to the map. The
 * tree is the only record of which members are checked and of each member's display settings, so
 * the task reads it back through findTreeCheckBox.
 */
package com.garribex.ariane.controller;

import com.garribex.OBJLib.MeshViewBuilder;
import com.garribex.OBJLib.NodeList;
import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.aggregator.Aggregation;
import com.garribex.cavelib.aggregator.AggregationMember;
import com.garribex.cavelib.aggregator.AggregationMemberType;
import com.garribex.controls.PropertyCheckBox;
import com.garribex.controls.PropertyPane;
import com.garribex.controls.PropertySlider;
import com.garribex.controls.PropertyTextField;
import com.garribex.linkedvideo.LinkedVideo;
import com.garribex.overlay.KMLLineStringGroup;
import com.garribex.overlay.KMLOverlayView;
import com.garribex.overlay.KMLPointGroup;
import com.garribex.overlay.KMLUtil;
import com.garribex.types.tools.Profiling;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AggregatorController implements Initializable {

    /**
     * Static, so every controller instance and the inner task work on the same aggregation; the
     * handlers change it and updateUI redraws from it.
     */
    static final Aggregation aggregation = new Aggregation();
    @FXML
    public AnchorPane aggregatorAnchorPane;
    private final CoreContext core = CoreContext.getInstance();
    private final BuilderContext builder = BuilderContext.getInstance();
    @FXML
    private ChoiceBox unitChoiceBox;
    @FXML
    private TreeView membersTreeView;
    @FXML
    private ListView closuresListView;
    @FXML
    private TextField agregatorFileTextField;

    /**
     * Multiple selection lets onRemoveMember drop several rows at once. The choice box holds unit
     * names, not unit objects, which is why the unit is later stored and read back as a string.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        //Multiple selection
        membersTreeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        //Fill units combo box
        core.units.getItems().forEach((unit) -> {

            unitChoiceBox.getItems().add(unit.getName());
        });

    }

    @FXML
    private void onSaveAgregation(ActionEvent event) {
        // Only saves once a file has been chosen through the new or load handlers; until then the
        // click does nothing.
        if (aggregation.getFile() == null) {//ne sauve que si fichier déjà sélectionné
            return;
        }
        // The unit is copied from the choice box at save time, so a unit change takes effect only
        // on save or build.
        aggregation.setUnit(unitChoiceBox.getSelectionModel().getSelectedItem().toString());
        aggregation.save();//sauvegarde les updates et l'unité

    }

    @FXML
    private void onSelectAgregatorFile(ActionEvent event) {
        //Choose file
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select File");

        try {
            File check = new File(core.settings.lastFolder);
            if (check.exists()) {
                fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
            }
            //set filter of file in open/save dialog
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_AGGREGATION);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(CoreContext.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        // A save dialog is used because this creates a new aggregation file rather than opening
        // one.
        File selectedFile = fileChooser.showSaveDialog(core.root.getScene().getWindow());
        if (selectedFile == null) {
            return;
        }
        // Remembered so the next chooser in this controller opens in the same folder.
        core.settings.lastFolder = selectedFile.getParent();

        aggregation.buildNew(selectedFile);

        updateUI();

    }

    /**
     * Rebuilds the file label, the closure list and the whole member tree from scratch, so any
     * checkbox states and property values typed into the old tree are lost on each call.
     */
    void updateUI() {
        agregatorFileTextField.setText(aggregation.getName() + " in (" + aggregation.getRootFolder() + ")");

        //fill closure list
        closuresListView.getItems().clear();
        // Selects the unit by its name; this matches because the choice box was filled with unit
        // names.
        unitChoiceBox.getSelectionModel().select(aggregation.getUnit());
        aggregation.getClosuresDescriptionList().forEach((s) -> {

            closuresListView.getItems().add(s);

        });

        // The root row is a checkbox too, red to mark it apart from folder and file rows.
        CheckBox rootNode = new CheckBox("<ROOT> (" + aggregation.getName() + ")");

        rootNode.setTextFill(Color.DARKRED);

        final TreeItem root = new TreeItem(rootNode);

        // Checking or unchecking a row sets every child; since child folder checkboxes carry the
        // same listener, the change cascades down to all files below.
        rootNode.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> root.getChildren().forEach((Object item) -> {
            ((CheckBox) ((TreeItem) item).getValue()).setSelected(newValue);
        }));

        //fill treeview
        //fill members
        aggregation.getAggregationMembers().forEach((member) -> {
            TreeItem<CheckBox> parentItem = root;
            String members = member.getName();
            // Member names are paths with ':' as separator. Index 0 and the last index are skipped
            // by the loop, so for ":north:sub:a.tml" the pieces "north" and "sub" become nested
            // folder rows and "a.tml" the file row; the leading empty piece is ignored.
            String[] splitTable = members.split(":");
            //use the splitTable to create in memory tree if needed
            for (int i = 1; i < splitTable.length - 1; i++) {
                final int i2 = i;

                // An existing child whose text equals this piece is reused as the parent, so
                // members in the same folder share one folder row instead of getting duplicates.
                if (!parentItem.getChildren().stream().noneMatch((n) -> (n.getValue().getText().equals(splitTable[i2])))) {
                    //and replace last one as parent
                    parentItem = parentItem.getChildren().stream().filter((n) -> (n.getValue().getText().equals(splitTable[i2]))).findFirst().get();
                } else {
                    CheckBox myCheckBox = new CheckBox(splitTable[i2]);
                    final TreeItem folderItem = new TreeItem(myCheckBox);

                    myCheckBox.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> folderItem.getChildren().forEach((Object item) -> {
                        ((CheckBox) ((TreeItem) item).getValue()).setSelected(newValue);
                    }));

                    parentItem.getChildren().add(folderItem);
                    parentItem = folderItem;
                    folderItem.setExpanded(true);
                }

            }
            //At the last level add end node          
            String endName = splitTable[splitTable.length - 1].replace(".tmlu", "").replace(".tml", "").replace(".kml", "");
            // The end name above removes ".tmlu" before ".tml": in the other order "cave.tmlu"
            // would become "caveu".
            final CheckBox cb = new CheckBox();//end node is a file with specific controls
            // The row's background tracks the member's error flag, so a load error set later by
            // the task turns the row red without rebuilding the tree.
            cb.backgroundProperty().bind(Bindings.createObjectBinding(() -> {

                return new Background(new BackgroundFill(member.getError() ? Color.RED : Color.TRANSPARENT, CornerRadii.EMPTY, Insets.EMPTY));
            }, member.errorProperty()));
            // Each member type gets its own look and controls; a type not listed here gets a
            // checkbox with no text or graphic.
            switch (member.getType()) {
                case TML:
                case TMLU:
                    cb.setTextFill(Color.DARKBLUE);
                    cb.setText(endName);
                    // The member is kept as user data so findTreeCheckBox and onRemoveMember can
                    // map a row back to its member.
                    cb.setUserData(member);
                    break;
                case KML:
                    cb.setTextFill(Color.GREEN);
                    // The "opacity" key must match the one read in the task's KML phase, where the
                    // slider's value property is bound to the overlay's opacity.
                    PropertyPane kmlPane = new PropertyPane();
                    kmlPane.setText(endName);
                    cb.setGraphic(kmlPane);
                    cb.setUserData(member);

                    //controls
                    kmlPane.addPropertyNode(new PropertySlider("opacity", "Opacity"));
                    cb.setContentDisplay(ContentDisplay.CENTER);
                    break;
                case MP4:
                case AVI:
                    cb.setTextFill(Color.ORANGE);
                    HBox graphic = new HBox();
                    graphic.setAlignment(Pos.BASELINE_CENTER);
                    Label fileName = new Label(endName);
                    fileName.setPadding(new Insets(0, 5, 0, 5));
                    graphic.getChildren().add(fileName);
                    Button startVideo = new Button();
                    startVideo.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    ImageView img = new ImageView();
                    img.setFitWidth(16);
                    img.setFitHeight(16);
                    img.setImage(new Image(getClass().getResourceAsStream("/images/video_play_round.png")));
                    startVideo.setGraphic(img);
                    // The play button opens the video right away, whether or not the row is
                    // checked.
                    startVideo.setOnAction((event) -> {
                        startVideo(member);
                    });
                    graphic.getChildren().add(startVideo);
                    PropertyPane videoPane = new PropertyPane();
                    videoPane.setText(endName);
                    cb.setGraphic(graphic);
                    cb.setUserData(member);

                    //no controls
                    cb.setContentDisplay(ContentDisplay.CENTER);
                    break;
                case OBJ:
                case CSV:
                    cb.setTextFill(Color.GREY);
                    // The keys "shiftX", "shiftY", "shiftZ", "rotZ" and "usetexture" must match
                    // the names the task reads back when building OBJ models and CSV point clouds.
                    PropertyPane objPane = new PropertyPane();
                    objPane.setText(endName);
                    cb.setGraphic(objPane);
                    cb.setUserData(member);

                    //controls
                    objPane.addPropertyNode(new PropertyTextField("shiftX", "Shift X"));
                    objPane.addPropertyNode(new PropertyTextField("shiftY", "Shift Y"));
                    objPane.addPropertyNode(new PropertyTextField("shiftZ", "Shift Z"));
                    objPane.addPropertyNode(new PropertyTextField("rotZ", "Rotate Z"));
                    objPane.addPropertyNode(new PropertyCheckBox("usetexture", "Use Texture"));

                    cb.setContentDisplay(ContentDisplay.CENTER);
                    break;
            }
            TreeItem item = new TreeItem(cb);

            parentItem.getChildren().add(item);

        }
        );

        membersTreeView.setShowRoot(true);
        // The new root replaces the previous tree, dropping the old rows and their listeners.
        membersTreeView.setRoot(root);

        // Done after all rows are added, so the cascade from the root listener checks every member
        // by default.
        rootNode.setSelected(true);

        root.setExpanded(true);

    }

    @FXML
    private void onAddMember(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select File");
        //additional filter settings
        try {
            File check = new File(core.settings.lastFolder);
            if (check.exists()) {
                fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
            }

            //set filter of file in open/save dialog
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_ALL_AGGREGATIONSUPPORTED);
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_TML_TMLU);
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_KML);
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_OBJ);
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_VIDEO);
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_PLY_CSV);

        } catch (Exception ex) {

            java.util.logging.Logger.getLogger(CoreContext.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        // Several files can be added in one go; a cancelled dialog gives null and an empty choice
        // gives an empty list, and both leave the aggregation unchanged.
        List<File> selectedFiles = fileChooser.showOpenMultipleDialog(core.root.getScene().getWindow());
        if (selectedFiles == null || selectedFiles.isEmpty()) {
            return;
        }
        // The first file's folder is remembered even if the selection is then rejected below.
        core.settings.lastFolder = selectedFiles.get(0).getParent();
        //pas de sélection de fichier dans un autre sous répertoire parent.

        if (selectedFiles.stream().anyMatch((file) -> (!file.getParentFile().toPath().startsWith(aggregation.getRootFolder())))) {
            // Reached when any selected file's folder is not under the aggregation's root folder;
            // Path.startsWith compares whole path parts, so "/caves2" does not count as under
            // "/caves". The whole selection is then refused.
            Alert closureAlert = new Alert(Alert.AlertType.ERROR, "The member is not located in the same folder or a subfolder of the agregator file");
            closureAlert.initModality(Modality.APPLICATION_MODAL);
            closureAlert.initOwner(core.root.getScene().getWindow());
            closureAlert.getDialogPane().setHeaderText(null);
            closureAlert.showAndWait();
            return;
        }
        //agjout des membres
        selectedFiles.forEach((selectedFile) -> {
            // The name is the file path with the root folder text removed and separators turned to
            // ':'; with root "/caves", "/caves/north/a.tml" becomes ":north:a.tml", the form
            // updateUI splits and the task turns back into a path.
            aggregation.getAggregationMembers().add(new AggregationMember(selectedFile.getPath().replace(aggregation.getRootFolder(), "").replace(File.separator, ":"), Aggregation.getTypeFromExtension(selectedFile.getName())));
        });
        this.updateUI();

    }

    @FXML
    private void onRemoveMember(ActionEvent event) {
        // Each selected row's user data is compared with every member; folder and root rows carry
        // no member as user data, so removal targets the members of file rows.
        membersTreeView.getSelectionModel().getSelectedItems().forEach(o -> aggregation.getAggregationMembers().removeIf(m -> m.equals(((CheckBox) ((TreeItem) o).getValue()).getUserData())));

        this.updateUI();

    }

    @FXML
    private void onLoadAgregation(ActionEvent event) {
        //Choose file
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select File");
        //additional filter settings

        try {
            File check = new File(core.settings.lastFolder);
            if (check.exists()) {
                fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
            }
            //set filter of file in open/save dialog
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_AGGREGATION);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(CoreContext.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        // An open dialog, since an existing aggregation file is read here.
        File selectedFile = fileChooser.showOpenDialog(core.root.getScene().getWindow());
        if (selectedFile == null) {
            return;
        }
        core.settings.lastFolder = selectedFile.getParent();

        // Loading replaces the shared aggregation's content, then the UI is redrawn from it.
        aggregation.load(selectedFile);

        updateUI();
    }

    @FXML
    private void onBuildDisplayAgregation(ActionEvent event) {
        // The unit is taken from the choice box before the build so mergeMembers can set it on the
        // cave file.
        aggregation.setUnit(unitChoiceBox.getSelectionModel().getSelectedItem().toString());

        // Building discards current data, so the user is asked first when there is any.
        if (core.mainCaveFile.hasData()) {
            //alert warning
            Alert removeAlert = new Alert(Alert.AlertType.CONFIRMATION, "This will discard current data.");
            removeAlert.initModality(Modality.APPLICATION_MODAL);
            removeAlert.initOwner(core.root.getScene().getWindow());
            removeAlert.getDialogPane().setHeaderText(null);
            // Only an OK answer starts the build; closing or cancelling the dialog does nothing.
            removeAlert.showAndWait().filter((response) -> {
                return response == ButtonType.OK;
            }).ifPresent((response) -> {
                aggregationDisplayActions();
            });
        } else {
            aggregationDisplayActions();
        }

    }

    /**
     * The order here matters: the pane is disabled so the tree is not changed while the task reads
     * it, and the project and map overlays are emptied before the task adds the aggregated data.
     */
    private void aggregationDisplayActions() {
        Task<Void> aggregationTask = new AggregationDisplayTask();
        aggregatorAnchorPane.setDisable(true);
        core.mainController.loadEmptyProject();//remove all data
        core.mapController.getOverlays().clear();
        builder.executeTask(aggregationTask, "Aggregating");
    }

    /**
     * Runs the build off the UI thread; call does the loading, and succeeded, failed and cancelled
     * restore the UI afterwards.
     */
    private class AggregationDisplayTask extends Task<Void> {

        /**
         * Shared by mergeMembers and all phases of call, so progress keeps rising across survey
         * files, overlays, models, videos and point clouds.
         */
        private int progressCounter = 0;
        /**
         * Set when the task object is created in aggregationDisplayActions, so members added after
         * that are not counted.
         */
        private int totalCount = aggregation.getAggregationMembers().size();

        /**
         * Phases run in a fixed order: errors are reset, checked survey files are merged, closures
         * are applied to the merged cave file, then KML overlays, OBJ models, video links and CSV
         * point clouds are added, each only for checked rows.
         */
        @Override
        protected Void call() throws Exception {
            if (com.garribex.types.Constant.PROFILING_CORE) {
                Profiling.startClock("displayAGR");
            }
            // Marks the core as not ready while the merged data is being built.
            core.isReadyForDisplay = false;
            core.mapController.setShowVideoLinkSets(false);
            core.mapController.getStationTimeLinks().clear();
            //resets the errors
            aggregation.resetErrors();
            // Merging comes before closures so the closures are added to the cave file that
            // already holds the merged members.
            mergeMembers();
            aggregation.addClosures(core.mainCaveFile);

            //add overlays
            aggregation.getAggregationMembers().stream().filter((member) -> (findTreeCheckBox(member).isSelected() && member.getType() == AggregationMemberType.KML)).forEach((member) -> {
                // The slider's value property is passed so the overlay opacity stays linked to the
                // slider after the build.
                addOverlay(member, ((PropertyPane) findTreeCheckBox(member).getGraphic()).getSliderValueProperty("opacity"));
                updateProgress(progressCounter++, totalCount);

            });
            //add models
            aggregation.getAggregationMembers().stream().filter((member) -> (findTreeCheckBox(member).isSelected() && member.getType() == AggregationMemberType.OBJ)).forEach((member) -> {
                // The texture flag and the four shift and rotation fields are read back from the
                // row's property pane by the keys set in updateUI.
                addModel3D(member,
                        ((PropertyPane) findTreeCheckBox(member).getGraphic()).getBooleanValueProperty("usetexture"),
                        ((PropertyPane) findTreeCheckBox(member).getGraphic()).getTextValueProperty("shiftX"),
                        ((PropertyPane) findTreeCheckBox(member).getGraphic()).getTextValueProperty("shiftY"),
                        ((PropertyPane) findTreeCheckBox(member).getGraphic()).getTextValueProperty("shiftZ"),
                        ((PropertyPane) findTreeCheckBox(member).getGraphic()).getTextValueProperty("rotZ")
                );
                updateProgress(progressCounter++, totalCount);
            });
            //set video
            aggregation.getAggregationMembers().stream().filter((member) -> (
                    findTreeCheckBox(member).isSelected()
                    && (member.getType() == AggregationMemberType.MP4 || member.getType() == AggregationMemberType.AVI))).forEach((member) -> {

                        // Video link sets are shown only when at least one video member is
                        // checked; the task turned them off at the start.
                        core.mapController.setShowVideoLinkSets(true);
                        // The member name is turned back into a file path; with root "/caves",
                        // ":v:dive.mp4" gives "/caves/v/dive.mp4".
                        String videoPath = aggregation.getRootFolder() + member.getName().replace(":", File.separator);

                        //load the linked video file if any
                        if (Files.exists(Paths.get(videoPath + ".vlnk"))) {
                            // A linked video lives in a file with ".vlnk" added to the video's
                            // full name; without it the video adds no station links.
                            LinkedVideo linkedVideo = LinkedVideo.loadLinkedVideo(videoPath + ".vlnk");
                            updateLinkedVideoStationAGGID(linkedVideo);
                            addLinkedVideoStationSets(linkedVideo);
                        }
                        updateProgress(progressCounter++, totalCount);

                    });
            //add point clouds
            aggregation.getAggregationMembers().stream().filter((member) -> (findTreeCheckBox(member).isSelected() && member.getType() == AggregationMemberType.CSV)).forEach((member) -> {
                // Point clouds use the same property keys as OBJ models.
                addModelPLY3D(member,
                        ((PropertyPane) findTreeCheckBox(member).getGraphic()).getBooleanValueProperty("usetexture"),
                        ((PropertyPane) findTreeCheckBox(member).getGraphic()).getTextValueProperty("shiftX"),
                        ((PropertyPane) findTreeCheckBox(member).getGraphic()).getTextValueProperty("shiftY"),
                        ((PropertyPane) findTreeCheckBox(member).getGraphic()).getTextValueProperty("shiftZ"),
                        ((PropertyPane) findTreeCheckBox(member).getGraphic()).getTextValueProperty("rotZ")
                );
                updateProgress(progressCounter++, totalCount);
            });
            if (com.garribex.types.Constant.PROFILING_CORE) {
                Profiling.getClock("displayAGR", "EndMerge");
            }
            return null;
        }

        /**
         * Sets the cave name and unit, then merges checked TML members before checked TMLU
         * members, each in tree-independent list order.
         */
        private void mergeMembers() {
            //Load all checked elements
            core.mainCaveFile.setCaveName("(AGG)-" + aggregation.getName());
            core.mainCaveFile.setUnit(core.units.symbolFromName(aggregation.getUnit()));

            int count = aggregation.getAggregationMembers().size();
            // The filtered list is collected first, so the loop works on a fixed list of checked
            // TML members.
            for (AggregationMember member : aggregation.getAggregationMembers().stream().filter((m) -> (findTreeCheckBox(m).isSelected() && m.getType() == AggregationMemberType.TML)).collect(Collectors.toList())) {
                try (InputStream is = new FileInputStream(aggregation.getRootFolder() + member.getName().replace(":", File.separator))) {
                    // A TML file is read as a zip archive whose first entry holds the data, so the
                    // stream is moved to that entry before merging; the try block closes the file
                    // stream.
                    ZipInputStream zipIs = new ZipInputStream(is);
                    //position on the first entry
                    zipIs.getNextEntry();
                    core.mainCaveFile.mergeTMLFile(zipIs, aggregation, member.getName());
                    if (com.garribex.types.Constant.PROFILING_CORE) {
                        Profiling.getClock("displayAGR", "FileMerged");
                    }
                    updateProgress(progressCounter++, count);
                } catch (IOException | JAXBException ex) {
                    java.util.logging.Logger.getLogger(CoreContext.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                    // The error alert is shown through runLater because this runs off the UI
                    // thread; after a failure the loop goes on with the next file.
                    Platform.runLater(() -> {
                    Alert closureAlert = new Alert(Alert.AlertType.ERROR, "The file could not be merged. Make sure it is a TML file from Ariane v3");
                    closureAlert.initModality(Modality.APPLICATION_MODAL);
                    closureAlert.initOwner(core.root.getScene().getWindow());
                    closureAlert.getDialogPane().setHeaderText(null);
                    closureAlert.showAndWait();
                    });

                }

            }
            // TMLU members are passed to the same merge as a plain stream, without zip handling.
            for (AggregationMember member : aggregation.getAggregationMembers().stream().filter((m) -> (findTreeCheckBox(m).isSelected() && m.getType() == AggregationMemberType.TMLU)).collect(Collectors.toList())) {
                try (InputStream is = new FileInputStream(aggregation.getRootFolder() + member.getName().replace(":", File.separator))) {
                    core.mainCaveFile.mergeTMLFile(is, aggregation, member.getName());
                    if (com.garribex.types.Constant.PROFILING_CORE) {
                        Profiling.getClock("displayAGR", "FileMerged");
                    }
                    updateProgress(progressCounter++, count);
                } catch (IOException | JAXBException ex) {
                    java.util.logging.Logger.getLogger(CoreContext.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                    Platform.runLater(() -> {
                    Alert closureAlert = new Alert(Alert.AlertType.ERROR, "The file could not be merged. Make sure it is a TML file from Ariane v3");
                    closureAlert.initModality(Modality.APPLICATION_MODAL);
                    closureAlert.initOwner(core.root.getScene().getWindow());
                    closureAlert.getDialogPane().setHeaderText(null);
                    closureAlert.showAndWait();
                    });

                }

            }
        }

        /**
         * The UI updates run through runLater on the UI thread, in this order: flag the cave file
         * as an aggregation, clear its corrections, refresh errors, run post-load actions,
         * re-enable the pane, refresh header and data views, then show the map.
         */
        @Override
        protected void succeeded() {
            super.succeeded();
            Platform.runLater(() -> {
                System.gc();
                core.mainCaveFile.setAggregation(true);
                core.mainCaveFile.getListCorrection().clear();
                core.aggregatorController.updateErrorUI();
                core.mainController.postLoadActions();
                aggregatorAnchorPane.setDisable(false);
                core.mainController.initHeaderAndDataView();
                core.mainController.goToMap();
            });
            // The task is unregistered from the builder once done, as also in failed and
            // cancelled.
            builder.removeTask(this);
        }

        /**
         * On failure or cancel only the pane is re-enabled; whatever was already cleared or merged
         * stays as it is.
         */
        @Override
        protected void failed() {
            super.failed();
            Platform.runLater(() -> {
                aggregatorAnchorPane.setDisable(false);

            });

            builder.removeTask(this);
        }

        @Override
        protected void cancelled() {
            super.cancelled();
            Platform.runLater(() -> {
                aggregatorAnchorPane.setDisable(false);

            });

            builder.removeTask(this);
        }
    }

    /**
     * One KML file can give up to three map overlays, since ground overlays, line strings and
     * points are checked separately and each type found adds its own layer.
     */
    private void addOverlay(AggregationMember member, DoubleProperty opacityProperty) {
        try {
            File kmlFile = new File(aggregation.getRootFolder() + member.getName().replace(":", File.separator));
            if (KMLUtil.hasType(kmlFile, "GroundOverlay")) {
                KMLOverlayView overlay = new KMLOverlayView();
                overlay.loadFile(kmlFile, member.getName());

                // With a null property the overlay keeps its default opacity.
                if (opacityProperty != null) {
                    overlay.opacityProperty().bind(opacityProperty);
                }

                core.mapController.getOverlays().add(overlay);
            }
            if (KMLUtil.hasType(kmlFile, "LineString")) {
                KMLLineStringGroup overlay = new KMLLineStringGroup();
                overlay.loadFile(kmlFile);
                overlay.setPolylineLineStrokeWidth(core.settings.getStrokeThicknessLine());
                if (opacityProperty != null) {
                    overlay.opacityProperty().bind(opacityProperty);
                }

                //display
                core.mapController.getOverlays().add(overlay);
            }
            if (KMLUtil.hasType(kmlFile, "Point")) {
                KMLPointGroup overlay = new KMLPointGroup();
                overlay.loadFile(kmlFile);
                if (opacityProperty != null) {
                    overlay.opacityProperty().bind(opacityProperty);
                }
                //display
                core.mapController.getOverlays().add(overlay);
            }
        } catch (ParserConfigurationException | IOException | SAXException ex) {
            // A read or parse error marks the member, which turns its tree row red through the
            // background binding set in updateUI.
            member.setError(true);
            member.setErrorMessage(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Turns the member's colon path back into a file path and hands it to the map controller's
     * video loader.
     */
    public void startVideo(AggregationMember member) {

        core.mapController.loadVideo(aggregation.getRootFolder() + member.getName().replace(":", File.separator));

    }

    /**
     * The texture flag is read once as a value, while the shift and rotation properties themselves
     * are passed to the mesh builder; read errors mark the member as for overlays.
     */
    private void addModel3D(AggregationMember member, BooleanProperty textureProperty, DoubleProperty xShiftProperty, DoubleProperty yShiftProperty, DoubleProperty zShiftProperty, DoubleProperty rotZProperty) {
        try {
            NodeList model3D = MeshViewBuilder.buildFromOBJ(new File(aggregation.getRootFolder() + member.getName().replace(":", File.separator)), textureProperty.get(), xShiftProperty, yShiftProperty, zShiftProperty, rotZProperty);
            core.mapController.getOverlays().add(model3D);
        } catch (IOException ex) {

            member.setError(true);
            member.setErrorMessage(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Finds the check box of the tree item holding the given member.
     */
    private CheckBox findTreeCheckBox(AggregationMember member) {

        return findTreeCheckBox(((TreeItem<CheckBox>) membersTreeView.getRoot()), member);
    }

    /**
     * Depth-first search: a row without children is treated as a file row and matches when its
     * user data equals the member; the first match found is returned, and null when none is.
     */
    private CheckBox findTreeCheckBox(TreeItem<CheckBox> root, AggregationMember member) {
        CheckBox result = null;
        if (root.getChildren().isEmpty()) {//end node  
            return root.getValue().getUserData().equals(member) ? root.getValue() : null;
        } else {
            for (TreeItem item : root.getChildren()) {
                result = findTreeCheckBox(item, member);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Adds a closure between the two given values and redraws so the closure list shows it.
     */
    public void addClosure(int start, int lead) {
        aggregation.addClosure(start, lead);
        updateUI();
    }

    /**
     * Removes the closure at the selected list position; the list order comes from
     * getClosuresDescriptionList, so the index lines up with the aggregation's closures.
     */
    public void onRemoveClosure(ActionEvent actionEvent) {

        aggregation.removeClosure(closuresListView.getSelectionModel().getSelectedIndex());
        updateUI();
    }

    private void updateErrorUI() {

    }

    /**
     * Appends the video's station time links to the map controller, which the task cleared at its
     * start.
     */
    private void addLinkedVideoStationSets(LinkedVideo linkedVideo) {

        core.mapController.getStationTimeLinks().addAll(linkedVideo.getStationTimeLinks());

    }

    /**
     * Same as addModel3D but builds the mesh from a CSV point file.
     */
    private void addModelPLY3D(AggregationMember member, BooleanProperty textureProperty, DoubleProperty xShiftProperty, DoubleProperty yShiftProperty, DoubleProperty zShiftProperty, DoubleProperty rotZProperty) {
        try {
            NodeList model3D = MeshViewBuilder.buildFromPLYCSV(new File(aggregation.getRootFolder() + member.getName().replace(":", File.separator)), textureProperty.get(), xShiftProperty, yShiftProperty, zShiftProperty, rotZProperty);
            core.mapController.getOverlays().add(model3D);
        } catch (IOException ex) {

            member.setError(true);
            member.setErrorMessage(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Each link's station, given by its ID and source file name, is mapped to its ID in the
     * aggregation, so links made for a single file point to the right merged station.
     */
    private void updateLinkedVideoStationAGGID(LinkedVideo linkedVideo) {
        linkedVideo.getStationTimeLinks().stream().forEach((stl) -> {
            stl.setAGGstationID(aggregation.getStationAGGIDFromSource(stl.getStationID(), stl.getStationFileName()));
        });
    }

}
