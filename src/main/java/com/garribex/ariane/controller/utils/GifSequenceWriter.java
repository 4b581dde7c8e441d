/*
 * Sets up one ImageIO GIF writer whose metadata is shared by every frame: a fixed delay, no
 * transparency, no disposal and a looping block. The constructor then opens a write sequence on
 * the given stream. After construction, frames go through writeToSequence, and close must follow
 * to end the sequence; close does not close the stream itself.
 */
package com.garribex.ariane.controller.utils;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an animated GIF frame by frame through the ImageIO GIF writer.
 */
public class GifSequenceWriter {

    private static final String FORMAT = "javax_imageio_gif_image_1.0";

    private final ImageWriter writer;
    private final ImageWriteParam param;
    private final IIOMetadata metadata;

    public GifSequenceWriter(ImageOutputStream out, int imageType, int timeBetweenFramesMS, boolean loopContinuously) throws IOException {
        // Takes the first GIF writer ImageIO offers; next() throws when none is registered.
        writer = ImageIO.getImageWritersBySuffix("gif").next();
        param = writer.getDefaultWriteParam();
        // Default metadata for the given BufferedImage type; every frame is written with this one
        // object.
        metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromBufferedImageType(imageType), param);

        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(FORMAT);
        IIOMetadataNode control = child(root, "GraphicControlExtension");
        control.setAttribute("disposalMethod", "none");
        control.setAttribute("userInputFlag", "FALSE");
        control.setAttribute("transparentColorFlag", "FALSE");
        // GIF delays count hundredths of a second, so milliseconds are divided by 10 with
        // truncation: 250 ms gives 25, 95 ms gives 9.
        control.setAttribute("delayTime", Integer.toString(timeBetweenFramesMS / 10));
        control.setAttribute("transparentColorIndex", "0");

        // NETSCAPE2.0 block: loop count 0 = forever
        IIOMetadataNode application = new IIOMetadataNode("ApplicationExtension");
        application.setAttribute("applicationID", "NETSCAPE");
        application.setAttribute("authenticationCode", "2.0");
        // The loop count goes into the last two bytes, low byte first: 0 gives {1, 0, 0} and 1
        // gives {1, 1, 0}.
        int loop = loopContinuously ? 0 : 1;
        application.setUserObject(new byte[]{0x1, (byte) (loop & 0xFF), (byte) ((loop >> 8) & 0xFF)});
        child(root, "ApplicationExtensions").appendChild(application);

        // Applies the edited tree back to the metadata object that every frame is written with.
        metadata.setFromTree(FORMAT, root);
        writer.setOutput(out);
        // Passes no stream metadata; this call has to come before the first writeToSequence.
        writer.prepareWriteSequence(null);
    }

    public void writeToSequence(RenderedImage img) throws IOException {
        writer.writeToSequence(new IIOImage(img, null, metadata), param);
    }

    public void close() throws IOException {
        writer.endWriteSequence();
    }

    // the named child of the metadata root, created when missing
    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            // Node names are matched ignoring case.
            if (root.item(i).getNodeName().equalsIgnoreCase(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }
}
