package test.clark.svg;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.svg.TreeCanvas;
import clark.svg.layout.SVGLayoutManager;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Graphical Tree View job: the picture of a small tree, drawn with the default layout and
 * saved as JPEG the way the view's "Save as JPEG" does. Needs a display (xvfb-run).
 */
public class SVGJpegTest {

    private static File dir;

    @BeforeClass
    public static void init() throws Exception {
        // A fresh temporary directory per run keeps the runtime's work files apart from those of
        // earlier runs.
        dir = Files.createTempDirectory("clark-svg").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
        // The view draws inside the main window, which reports the drawing on its status line.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Only one main window is made; a second set-up in the same JVM reuses the
                // existing one.
                if (ClarkEditor.clarkFrame == null)
                    new ClarkEditor();
            }
        });
    }

    @Test
    public void treePictureIsSavedAsJpeg() throws Exception {
        Document doc = DOMFactory.getEmptyDocument();
        Element root = doc.createElement("s");
        doc.appendChild(root);
        for (String w : new String[] {"one", "two"}) {
            Element el = doc.createElement("w");
            el.appendChild(doc.createTextNode(w));
            root.appendChild(el);
        }

        SVGLayoutManager layout = new SVGLayoutManager();
        TreeCanvas canvas = new TreeCanvas(layout.findClosestRoot(root), null, layout, new JLabel());
        BufferedImage image = canvas.getImage();
        // The picture holds the root, the two words and their texts on three levels.
        Assert.assertTrue(image.getWidth() > 40 && image.getHeight() > 40);
        Assert.assertEquals("svg", canvas.getDOM().getDocumentElement().getNodeName());

        File out = new File(dir, "tree.jpg");
        FileOutputStream fos = new FileOutputStream(out);
        JPEGEncodeParam params = JPEGCodec.getDefaultJPEGEncodeParam(image);
        // Highest quality. The read-back below compares only the size, which a lossy JPEG keeps at
        // any quality.
        params.setQuality(1.0f, false);
        JPEGImageEncoder jpeg = JPEGCodec.createJPEGEncoder(fos, params);
        jpeg.encode(image);
        // The stream is closed before the file is read back, so that all encoded bytes are in it.
        fos.close();

        BufferedImage back = ImageIO.read(out);
        Assert.assertNotNull(back);
        // JPEG is lossy, so only the dimensions are compared, never the pixels.
        Assert.assertEquals(image.getWidth(), back.getWidth());
        Assert.assertEquals(image.getHeight(), back.getHeight());
    }
}
