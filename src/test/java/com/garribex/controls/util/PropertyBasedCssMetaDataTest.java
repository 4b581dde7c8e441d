package com.garribex.controls.util;

import javafx.application.Platform;
import javafx.css.CssMetaData;
import javafx.css.SimpleStyleableDoubleProperty;
import javafx.css.SimpleStyleableObjectProperty;
import javafx.css.StyleConverter;
import javafx.css.Styleable;
import javafx.css.StyleableDoubleProperty;
import javafx.css.StyleableObjectProperty;
import javafx.scene.Scene;
import javafx.scene.control.Control;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PropertyBasedCssMetaDataTest {

    /**
     * "-test-gap" must match the property written in the stylesheet. The default 0.0 matches the
     * property's initial value.
     */
    static final DefaultPropertyBasedCssMetaData<Gauge, Number> GAP =
            new DefaultPropertyBasedCssMetaData<>("gap", StyleConverter.getSizeConverter(), "-test-gap", 0.0);
    /**
     * The property styled through MARK lives on the skin. The test shows the stylesheet reaches it
     * through the control.
     */
    static final SkinPropertyBasedCssMetaData<Gauge, Paint> MARK =
            new SkinPropertyBasedCssMetaData<>("mark", StyleConverter.getPaintConverter(), "-test-mark", Color.BLACK);

    // a control with a styleable property of its own and one of its skin
    public static class Gauge extends Control {
        private final StyleableDoubleProperty gap = new SimpleStyleableDoubleProperty(GAP, this, "gap", 0.0);

        Gauge() {
            getStyleClass().add("gauge");
            // The skin is set in the constructor, so its property exists before applyCss runs.
            setSkin(new GaugeSkin(this));
        }

        public StyleableDoubleProperty gapProperty() {
            return gap;
        }

        @Override
        protected List<CssMetaData<? extends Styleable, ?>> getControlCssMetaData() {
            // A copy, because the list from Control.getClassCssMetaData cannot be modified. Both
            // entries must be listed for the stylesheet to set them.
            List<CssMetaData<? extends Styleable, ?>> list = new ArrayList<>(Control.getClassCssMetaData());
            list.add(GAP);
            list.add(MARK);
            return list;
        }
    }

    public static class GaugeSkin extends SkinBase<Gauge> {
        private final StyleableObjectProperty<Paint> mark = new SimpleStyleableObjectProperty<>(MARK, this, "mark", Color.BLACK);

        GaugeSkin(Gauge g) {
            super(g);
        }

        public StyleableObjectProperty<Paint> markProperty() {
            return mark;
        }
    }

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    /**
     * Runs the job on the FX thread and waits at most 10 s. A failure surfaces as
     * ExecutionException, a timeout as TimeoutException.
     */
    private static <T> T onFx(java.util.concurrent.Callable<T> job) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(job.call());
            } catch (Exception e) {
                f.completeExceptionally(e);
            }
        });
        return f.get(10, TimeUnit.SECONDS);
    }

    private static Gauge styled(Path dir) throws Exception {
        Path css = dir.resolve("gauge.css");
        // The size converter turns "12px" into 12.0.
        Files.writeString(css, ".gauge { -test-gap: 12px; -test-mark: red; }");
        return onFx(() -> {
            Gauge g = new Gauge();
            Scene scene = new Scene(new StackPane(g));
            scene.getStylesheets().add(css.toUri().toString());
            // The scene is in no window, so styles are applied now rather than on a pulse.
            g.applyCss();
            return g;
        });
    }

    @Test
    void styleSheetSetsControlAndSkinProperties(@TempDir Path dir) throws Exception {
        Gauge g = styled(dir);
        assertEquals(12.0, g.gapProperty().get(), 1e-9);
        // Color.equals compares components, so the parsed "red" equals Color.RED.
        assertEquals(Color.RED, ((GaugeSkin) g.getSkin()).markProperty().get());
    }
}
