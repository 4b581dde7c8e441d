/*
 * Shows the main project's survey lines in a table and filters them by section, explorer and an
 * inclusive date range. The rows list feeds a FilteredList, which feeds the SortedList the table
 * displays, so filtering and header sorting never change rows itself. updateFilterArray builds one
 * predicate and uses it both to set core.filterArray bits by survey line ID for the map and to
 * filter the table, and it flags core.dataFilteredProperty. updateDataFilters rebuilds the filter
 * choices from the project's data, keeping each current selection while it still exists.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.component.SurveyData;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * The Data tab: the survey table of the main project and the filters (section, explorer, dates) behind core.filterArray.
 */
public final class DataTableController implements Initializable {

    /**
     * Sentinel choice placed first in each list; selecting it turns that filter off.
     */
    private static final String ALL = "ALL";

    private final CoreContext core = CoreContext.getInstance();
    private final ObservableList<SurveyData> rows = FXCollections.observableArrayList();
    private final FilteredList<SurveyData> filteredRows = new FilteredList<>(rows);

    @FXML
    private TableView<SurveyData> surveyTableView;
    @FXML
    private ChoiceBox<String> sectionFilterChoiceBox;
    @FXML
    private ChoiceBox<String> explorerFilterChoiceBox;
    @FXML
    private DatePicker fromDatePicker;
    @FXML
    private DatePicker toDatePicker;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        core.dataTableController = this;
        column("ID", SurveyData::getID);
        column("From", SurveyData::getFromID);
        column("Name", SurveyData::getName);
        column("Type", SurveyData::getType);
        column("Section", SurveyData::getSection);
        column("Length", SurveyData::getLength);
        column("Azimut", SurveyData::getAzimut);
        column("Depth", SurveyData::getDepth);
        column("Up", SurveyData::getUp);
        column("Down", SurveyData::getDown);
        column("Left", SurveyData::getLeft);
        column("Right", SurveyData::getRight);
        column("Date", SurveyData::getDate);
        column("Explorer", SurveyData::getExplorer);
        column("Comment", SurveyData::getComment);
        SortedList<SurveyData> sortedRows = new SortedList<>(filteredRows);
        // Binding to the table's comparator lets column header clicks sort this view.
        sortedRows.comparatorProperty().bind(surveyTableView.comparatorProperty());
        surveyTableView.setItems(sortedRows);
        // Until data is loaded, each list holds only ALL, which is selected.
        fillChoices(sectionFilterChoiceBox, Stream.empty());
        fillChoices(explorerFilterChoiceBox, Stream.empty());
    }

    private void column(String title, Function<SurveyData, Object> value) {
        TableColumn<SurveyData, Object> column = new TableColumn<>(title);
        column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(value.apply(cell.getValue())));
        surveyTableView.getColumns().add(column);
    }

    /** Empties the table. */
    void resetDataTableViewContent() {
        rows.clear();
        // Drops the column sort, so new rows appear in their list order.
        surveyTableView.getSortOrder().clear();
    }

    /** Fills the table from the main project. */
    void buildMainCaveTableView() {
        rows.setAll(core.mainCaveFile.getSurveyData());
    }

    /** Clears every filter, so that all survey lines pass, and shows all rows of the main project. */
    void resetDataFilters() {
        // The filters are reset before updateFilterArray reads them, and the rows are reloaded
        // afterwards.
        sectionFilterChoiceBox.setValue(ALL);
        explorerFilterChoiceBox.setValue(ALL);
        fromDatePicker.setValue(null);
        toDatePicker.setValue(null);
        updateFilterArray();
        buildMainCaveTableView();
    }

    /** Recomputes core.filterArray (bit = survey line ID) from the filters and filters the table alike. */
    public void updateFilterArray() {
        String section = sectionFilterChoiceBox.getValue();
        String explorer = explorerFilterChoiceBox.getValue();
        // Dates are compared as strings: a row passes when its date text sorts at or after from
        // and at or before to, so both bounds are inclusive.
        String from = fromDatePicker.getValue() == null ? null : fromDatePicker.getValue().toString();
        String to = toDatePicker.getValue() == null ? null : toDatePicker.getValue().toString();
        // active is true as soon as any one filter differs from its cleared state.
        boolean active = !ALL.equals(section) || !ALL.equals(explorer) || from != null || to != null;
        Predicate<SurveyData> filter = s -> (ALL.equals(section) || section.equals(s.getSection()))
                && (ALL.equals(explorer) || explorer.equals(s.getExplorer()))
                && (from == null || s.getDate().compareTo(from) >= 0)
                && (to == null || s.getDate().compareTo(to) <= 0);
        // Clearing first drops the IDs of lines that no longer pass; each passing line's ID bit is
        // then set again.
        core.filterArray.clear();
        // Example: with section "North" chosen, only lines whose section equals "North" get their
        // bit set; with every filter cleared, every line of the main project is set.
        core.mainCaveFile.getSurveyData().stream().filter(filter).forEach(s -> core.filterArray.set(s.getID()));
        filteredRows.setPredicate(filter);
        core.dataFilteredProperty().set(active);
    }

    /** Refreshes the filter choices from the main project (after its display data is rebuilt). */
    public void updateDataFilters() {
        fillChoices(sectionFilterChoiceBox, core.mainCaveFile.getSurveyData().stream().map(SurveyData::getSection));
        fillChoices(explorerFilterChoiceBox, core.mainCaveFile.getSurveyData().stream().map(SurveyData::getExplorer));
    }

    private void fillChoices(ChoiceBox<String> choiceBox, Stream<String> values) {
        String current = choiceBox.getValue();
        // Values are de-duplicated and sorted, then ALL is put first.
        List<String> items = values.distinct().sorted().collect(Collectors.toList());
        items.add(0, ALL);
        choiceBox.getItems().setAll(items);
        // Example: if "North" was selected and no line is left in that section, the box falls back
        // to ALL, but the filter itself only changes on the next updateFilterArray.
        choiceBox.setValue(items.contains(current) ? current : ALL);
    }

    @FXML
    private void onApplyFilters() {
        // The filter array is rebuilt before the redraw, which reads it.
        updateFilterArray();
        core.mapController.drawMap();
    }
}
