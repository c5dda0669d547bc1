/*
 * STAND-IN: a small replacement for the old com.sun.image.codec.jpeg API, which current JDKs no
 * longer ship. Only the members the program calls are here; the encoding is done by the JDK's
 * own javax.imageio JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes a BufferedImage as JPEG to the stream it was created with.
 */
public class JPEGImageEncoder {

    private final OutputStream out;
    private final JPEGEncodeParam param;

    JPEGImageEncoder(OutputStream out, JPEGEncodeParam param) {
        this.out = out;
        this.param = param != null ? param : new JPEGEncodeParam();
    }

    public void encode(BufferedImage image) throws IOException {
        // JPEG holds no alpha channel: the image is copied onto a plain RGB raster first.
        BufferedImage rgb = image;
        if (image.getType() != BufferedImage.TYPE_INT_RGB) {
            rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(image, 0, 0, java.awt.Color.white, null);
            g.dispose();
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext())
            throw new IOException("No JPEG writer available");
        ImageWriter writer = writers.next();
        ImageWriteParam wp = writer.getDefaultWriteParam();
        wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        wp.setCompressionQuality(param.getQuality());
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(rgb, null, null), wp);
        } finally {
            ios.flush();
            ios.close();
            writer.dispose();
        }
    }
}
