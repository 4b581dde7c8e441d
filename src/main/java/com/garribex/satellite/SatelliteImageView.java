package com.garribex.satellite;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.image.ImageView;

/**
 * Displays one satellite tile; shows its image once loaded and fires the info trigger when its loading state changes.
 */
public class SatelliteImageView extends ImageView {

    private final SatelliteImage satelliteImage;
    // kept here: the tile only holds a weak reference, so discarded views can be collected
    private final ChangeListener<Boolean> loadingListener;

    public SatelliteImageView(SatelliteImage image, BooleanProperty infoTrigger) {
        satelliteImage = image;
        loadingListener = (observable, wasLoading, loading) -> {
            if (!loading) {
                setImage(image.getImage());
            }
            infoTrigger.set(true);
        };
        image.loadingProperty().addListener(new WeakChangeListener<>(loadingListener));
    }

    public SatelliteImage getSatelliteImage() {
        return satelliteImage;
    }

    /**
     * Frees the tile image; it is read again (from the cache) when it becomes visible.
     */
    public void unLoad() {
        setImage(null);
        satelliteImage.unLoad();
    }
}
