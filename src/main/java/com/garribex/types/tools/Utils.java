/*
 * Groups stateless helpers built on a few shared pieces. Fades all come from one private factory.
 * Colours convert to web or KML hex strings through to255. Other helpers pick colours for values
 * against ranges or thresholds, round and pad values, read a stream into a string, measure the
 * distance between two locations in the cave unit, and write a PNG that records its resolution.
 */
package com.garribex.types.tools;

import com.garribex.types.Constant;
import com.garribex.types.Location;
import javafx.animation.FadeTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Shared helpers: fades, colour ramps, rounding and padding, distances, PNG export.
 */
public class Utils {

    private static final Duration FADE = Duration.millis(400);
    private static final Duration FADE_FAST = Duration.millis(150);

    /**
     * No from value is set, so the fade starts at the node's current opacity. Callers play or
     * extend the returned transition.
     */
    private static FadeTransition fade(Node node, Duration duration, double to) {
        FadeTransition ft = new FadeTransition(duration, node);
        ft.setToValue(to);
        return ft;
    }

    public static void paneFadeOut(Pane pane) {
        fade(pane, FADE, 0).play();
    }

    public static void paneFadeTo(Pane pane, double opacity) {
        fade(pane, FADE, opacity).play();
    }

    public static void nodeFadeInFast(Node node) {
        fade(node, FADE_FAST, 1).play();
    }

    public static void nodeFadeOutFast(Node node) {
        fade(node, FADE_FAST, 0).play();
    }

    public static void nodeFadeOutFast(Node node, EventHandler<ActionEvent> onFinished) {
        FadeTransition ft = fade(node, FADE_FAST, 0);
        ft.setOnFinished(onFinished);
        ft.play();
    }

    public static void nodeFadeFromToFast(Node node, double from, double to) {
        FadeTransition ft = fade(node, FADE_FAST, to);
        ft.setFromValue(from);
        ft.play();
    }

    // white or black, whichever contrasts most with the background
    public static Color chooseWorBforBestContrast(Color background) {
        // Weighted sum of the colour components. For example, pure yellow gives 0.9278, so black
        // is chosen, while pure blue gives 0.0722 and white.
        double luminance = 0.2126 * background.getRed() + 0.7152 * background.getGreen() + 0.0722 * background.getBlue();
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    private static int to255(double v) {
        // For example, 0.5 gives round(127.5) = 128, written as 80 in hex.
        return (int) Math.round(v * 255);
    }

    public static String encodeWebColor(Color c) {
        return String.format("#%02x%02x%02x", to255(c.getRed()), to255(c.getGreen()), to255(c.getBlue()));
    }

    // KML colour: aabbggrr
    public static String encodeKMLColorWithOpacity(Color c, double opacityPercent) {
        // Alpha comes first and red last. For example, pure red at 50 percent opacity gives
        // 800000ff.
        return String.format("%02x%02x%02x%02x", to255(opacityPercent / 100.0), to255(c.getBlue()), to255(c.getGreen()), to255(c.getRed()));
    }

    // blue at min, green at mid, red at max
    public static Color interpolateColor(double value, double min, double max, double mid) {
        if (value <= mid) {
            // Below min the ratio is negative and Color.interpolate returns blue, and the equality
            // guards avoid division by zero. For example, min 0, mid 50 and value 25 give the
            // colour halfway between blue and lime.
            return Color.BLUE.interpolate(Color.LIME, mid == min ? 1 : (value - min) / (mid - min));
        }
        return Color.LIME.interpolate(Color.RED, max == mid ? 1 : (value - mid) / (max - mid));
    }

    // colour of a depth against a level: green above it, red at or below
    public static Color interpolateColorThreshold(double value, double threshold) {
        // A value equal to the threshold is red.
        return value > threshold ? Color.LIME : Color.RED;
    }

    // colour of a depth against a band: blue below, green inside, red above
    public static Color interpolateColorRangeThreshold(double value, double low, double high) {
        // Both band ends count as inside, so they are green.
        return value < low ? Color.BLUE : value > high ? Color.RED : Color.LIME;
    }

    public static double roundTo1Decimal(double v) {
        // For example, 1.26 × 10 = 12.6 rounds to 13, giving 1.3.
        return Math.round(v * 10) / 10.0;
    }

    public static double roundTo2Decimal(double v) {
        return Math.round(v * 100) / 100.0;
    }

    public static double roundTo3Decimal(double v) {
        return Math.round(v * 1000) / 1000.0;
    }

    public static String padLeft(int width, String pad, Object value) {
        StringBuilder sb = new StringBuilder(String.valueOf(value));
        // A value already at or past the width is returned unchanged. For example, width 3, pad
        // "0" and value 7 give "007".
        while (sb.length() < width) {
            sb.insert(0, pad);
        }
        return sb.toString();
    }

    public static String convertStreamToString(InputStream in) {
        // The \A delimiter matches only the start of input, so the one token is the whole stream,
        // and an empty stream gives "".
        Scanner s = new Scanner(in, StandardCharsets.UTF_8).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    // great-circle distance plus altitude difference, in the cave unit
    public static double distancelocations(Location a, Location b, String unit) {
        double lat1 = Math.toRadians(a.getLatitude()), lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        // Haversine formula with a mean earth radius of 6371008.8 m, where Math.min keeps rounding
        // from pushing the asin argument above 1. For example, points one degree of latitude apart
        // at equal altitude are about 111195 m apart.
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        double ground = 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
        // The altitude difference and the ground distance are combined as the sides of a right
        // triangle.
        double d = Math.hypot(ground, b.getAltitude() - a.getAltitude());
        // Any unit string containing "ft" converts meters to feet.
        return unit.contains(Constant.FEETUNIT.getSymbol()) ? d * 3.28084 : d;
    }

    // PNG with its resolution stored (pixelRatio in pixels per inch)
    public static void saveBufferedImage(File file, BufferedImage image, double pixelRatio) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), writer.getDefaultWriteParam());
        // PNG stores density per meter. For example, 300 pixels per inch gives 300 / 0.0254 ≈
        // 11811.
        String ppm = String.valueOf(Math.round(pixelRatio / 0.0254));
        IIOMetadataNode phys = new IIOMetadataNode("pHYs");
        phys.setAttribute("pixelsPerUnitXAxis", ppm);
        phys.setAttribute("pixelsPerUnitYAxis", ppm);
        phys.setAttribute("unitSpecifier", "meter");
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
        root.appendChild(phys);
        metadata.mergeTree("javax_imageio_png_1.0", root);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.write(new IIOImage(image, null, metadata));
        } finally {
            // Releases the writer even when writing fails.
            writer.dispose();
        }
    }
}
