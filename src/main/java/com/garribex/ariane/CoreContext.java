package com.garribex.ariane;

import com.garribex.ariane.controller.ActionPaneController;
import com.garribex.ariane.controller.AggregatorController;
import com.garribex.ariane.controller.AnnotationController;
import com.garribex.ariane.controller.CartoToolController;
import com.garribex.ariane.controller.ComplexProfileController;
import com.garribex.ariane.controller.DataMixerController;
import com.garribex.ariane.controller.DataTableController;
import com.garribex.ariane.controller.DataToolController;
import com.garribex.ariane.controller.DataWizardController;
import com.garribex.ariane.controller.DisplayToolController;
import com.garribex.ariane.controller.LayerController;
import com.garribex.ariane.controller.LibraryController;
import com.garribex.ariane.controller.LoopController;
import com.garribex.ariane.controller.MainController;
import com.garribex.ariane.controller.Map3DController;
import com.garribex.ariane.controller.MapController;
import com.garribex.ariane.controller.OptionsController;
import com.garribex.ariane.controller.ProfileController;
import com.garribex.ariane.controller.ReportController;
import com.garribex.ariane.controller.StatisticsController;
import com.garribex.ariane.controller.StyleBarController;
import com.garribex.cavelib.CaveFile;
import com.garribex.satellite.SatelliteImageSet;

import java.util.BitSet;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Parent;

/**
 * Process-wide state: the controllers (each stores itself in initialize), the current project, the data filter and the user settings.
 * Built during Ariane's static initialisation, before the JavaFX toolkit runs: creates no Node and no other context.
 */
public final class CoreContext {

    private static volatile CoreContext INSTANCE;

    // controllers
    public ReportController reportController;
    public MainController mainController;
    public StatisticsController statisticsController;
    public ProfileController profileController;
    public DataToolController dataToolController;
    public DataWizardController dataWizardController;
    public DataTableController dataTableController;
    public Map3DController map3DController;
    public MapController mapController;
    public AggregatorController aggregatorController;
    public DataMixerController dataMixerController;
    public ComplexProfileController complexProfileController;
    public LibraryController libraryController;
    public OptionsController optionsController;
    public LoopController loopController;
    public AnnotationController annotationController;
    public ActionPaneController actionPaneController;
    public DisplayToolController displayToolController;
    public CartoToolController cartoToolController;
    public StyleBarController styleBarController;
    public LayerController layerController;

    // state
    public CaveFile mainCaveFile;
    public final Settings settings = new Settings();
    public final Units units = new Units();
    // bit i set = survey line of ID i passes the data filter
    public BitSet filterArray = new BitSet();
    public volatile boolean isReadyForDisplay;
    // set by the 3D view once the toolkit runs (Platform.isSupported answers false before)
    public boolean support3D;
    public Parent root;
    public volatile SatelliteImageSet satelliteImageSet;

    private final BooleanProperty dataFiltered = new SimpleBooleanProperty(false);
    private volatile boolean needRedraw;

    private CoreContext() {
        settings.load();
    }

    public static CoreContext getInstance() {
        if (INSTANCE == null) {
            synchronized (CoreContext.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CoreContext();
                }
            }
        }
        return INSTANCE;
    }

    // persists the settings at exit
    public void save() {
        settings.save();
    }

    public void loadDefaultSettings() {
        settings.loadDefaultSettings();
    }

    // every survey line of the main project passes the filter again
    public void resetFilterArrayToTrue() {
        filterArray.clear();
        if (mainCaveFile != null) {
            mainCaveFile.getSurveyData().forEach(s -> filterArray.set(s.getID()));
        }
        dataFiltered.set(false);
    }

    // true while a data filter is active
    public BooleanProperty dataFilteredProperty() {
        return dataFiltered;
    }

    public void setNeedRedraw(boolean needRedraw) {
        this.needRedraw = needRedraw;
    }
}
