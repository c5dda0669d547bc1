/*
 * Shows the XML subtree around a selected DOM node as a zoomable image in its own window, tied to
 * one document through docID. The constructor picks a layout for the DTD, asks the layout for the
 * nearest root of the selected node, has a TreeCanvas draw that root, and fills the zoom selector
 * with steps from initPercents. Zoom actions rescale the stored full-size image through
 * showScaledImage and correctMaxView. Clicks on the image select the matching node in the editor's
 * tree. Node-selection events from the editor redraw the view around a new root, and each rebuild
 * reloads the zoom steps while sizeSelectorLock is set. The image can be exported as JPEG, PNG or
 * SVG.
 */
package clark.svg;

import clark.choosers.SVGLayoutChooser;
import clark.common.ClarkFileChooser;
import clark.common.ClarkRuntime;
import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.events.ClarkEvent;
import clark.events.TopicSubscriber;
import clark.info.SysInfo;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.memory.Memory;
import clark.svg.layout.SVGLayoutManager;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

//A view of a structure rooted upon a particular node
public class SVGView 
       extends JFrame
       implements ActionListener, TopicSubscriber {

    /**
     * Shows the scaled image as its icon; it is also the image observer used to read sizes, and
     * the click target mapped back to graph coordinates.
     */
    private JLabel monitor; //presenting the image of the graph
    /**
     * Current displayed size; showScaledImage overwrites it in place and processClick divides by
     * it.
     */
    private Dimension viewSize; //the dimensions of the graph
    /**
     * Zoom steps, smallest first, built by initPercents; the first and last entries bound every
     * zoom and typed value.
     */
    private int[] percents; //possible display percentages
    /**
     * The current zoom percent; it may be a value typed into the selector that is not one of the
     * steps.
     */
    private int percentSize; //the current size of the monitor and graph
    /**
     * Full-size drawing from the TreeCanvas; every scaled view and every exported JPEG or PNG is
     * made from it, not from the scaled icon.
     */
    private Image originalImage; //the 100% image
    private int originalWidth; //graph original width
    private int originalHeight; //graph original height
    private JComboBox sizeSelector; //the box holding the size options
    /**
     * While true, comboBoxChanged events are ignored, so refilling the selector during a rebuild
     * does not feed back into actionPerformed.
     */
    private boolean sizeSelectorLock = false; //used to lock the size selector when reinitializing
    /**
     * Its action command "ZoomIn" moves to the next smaller step in percents.
     */
    private JButton zoomIn; //decrease size
    /**
     * Its action command "ZoomOut" moves to the next larger step in percents.
     */
    private JButton zoomOut; //increase size
    
    /**
     * Limits checked by correctMaxView; initPercents also uses MAX_HEIGHT to cap the largest zoom
     * step.
     */
    private static final int MAX_WIDTH = 5000; //largest horizontal size of image
    private static final int MAX_HEIGHT = 3000; //largest vertical size of image
    
    private TreeCanvas imageCreator; //used to create the picture
    private SVGLayoutManager svgLayout; //the layout configuration
    /**
     * Stays null when the layout has no root for the source node; setVisible then refuses to show
     * the frame.
     */
    private Node rootNode; //the root of the structure - MUST BE SET PRIOR TO SHOWING FRAME
    private Long docID; //the document this view is associated with
    private JCheckBox keepOnTopCh; //whether the frame is brought to front after updates
    /**
     * Set just before this view selects a node in the editor tree, so the next node-selection
     * event is skipped instead of rebuilding the view; cleared when that event arrives.
     */
    private boolean consumeReverseSelection=false;
    
    /**
     * Builds the controls, then resolves the layout and root and draws the first image. If no root
     * is found, or the TreeCanvas cannot be built, the constructor returns early with imageCreator
     * null, and setVisible later blocks showing the frame.
     */
    public SVGView(Node src, String dtdName, Long docIndex) {
        super("Tree View");
        setIconImage(ClarkEditor.clarkFrame.getIconImage());
        docID = docIndex;
        
        // Routes the window close button through the same "Close" command as the Close button, so
        // dispose and clear always run together.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Close"));
            }
        });

        // Subscribes to topics 0 and 2019; topicOnMessage handles each one, ignoring events whose
        // owner is not docID.
        ClarkEditor.EVENT_MANAGER.topicSubscribe(0, this, null); //node selection
        ClarkEditor.EVENT_MANAGER.topicSubscribe(2019, this, null); //document session closed

        // The window listener above does the closing, so Swing must not close the frame by itself.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.getContentPane().setLayout(new BorderLayout());
        
        //build first part of panel (buttons related to zoom ops)
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        
        //init zoomIn button ...
        zoomIn = new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/zoomin.gif"));
        zoomIn.setActionCommand("ZoomIn");
        zoomIn.setToolTipText("Zoom in image");
        zoomIn.setMargin(new Insets(1,1,1,1));
        zoomIn.setFocusPainted(false);
        zoomIn.addActionListener(this);
        zoomIn.addKeyListener(ClarkEditor.getShortcutManager());
        buttons.add(zoomIn);

        //init zoom size selector ...
        sizeSelector = new JComboBox<String>();
        // Keys typed in the editable field reach the shortcut manager too.
        sizeSelector.getEditor().getEditorComponent().addKeyListener(ClarkEditor.getShortcutManager());
        // Editable so any percent can be typed; actionPerformed parses the text and checks it
        // against the range in percents.
        sizeSelector.setEditable(true);
        sizeSelector.setPreferredSize(new Dimension(60,sizeSelector.getPreferredSize().height));
        buttons.add(sizeSelector);

        //init zoomOut button ...
        zoomOut = new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/zoomout.gif"));
        zoomOut.addKeyListener(ClarkEditor.getShortcutManager());
        zoomOut.setActionCommand("ZoomOut");
        zoomOut.setToolTipText("Zoom out image");
        zoomOut.setMargin(new Insets(1,1,1,1));
        zoomOut.setFocusPainted(false);
        zoomOut.addActionListener(this);
        buttons.add(zoomOut);

        //build second portion of panel (rest of buttons)
        JPanel lowerRight = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        //init layout changer
        JButton layoutBut = new JButton("Layout");
        layoutBut.addActionListener(this);
        layoutBut.addKeyListener(ClarkEditor.getShortcutManager());
        lowerRight.add(layoutBut);
        //init refresh button
        JButton refreshBut = new JButton("Refresh");
        refreshBut.addActionListener(this);
        refreshBut.addKeyListener(ClarkEditor.getShortcutManager());
        lowerRight.add(refreshBut);
        //add keep on top switch
        keepOnTopCh = new JCheckBox("Keep on top", false);
        keepOnTopCh.addKeyListener(ClarkEditor.getShortcutManager());
        lowerRight.add(keepOnTopCh);
        
        JMenuBar saveMenu = new JMenuBar();
        saveMenu.addKeyListener(ClarkEditor.getShortcutManager());
        
        JMenu saveAsMenu = new JMenu("Save as ...");
        saveMenu.add(saveAsMenu);
        JMenuItem saveAsJPEG = new JMenuItem("Save as JPEG");
        saveAsJPEG.addActionListener(this);
        saveAsMenu.add(saveAsJPEG);
        JMenuItem saveAsGIF = new JMenuItem("Save as PNG");
        saveAsGIF.addActionListener(this);
        saveAsMenu.add(saveAsGIF);
        boolean existsPNGClass=false;
        // The PNG menu item is enabled only if this PNG writer class can be loaded at runtime.
        try{
            Class.forName("com.sun.imageio.plugins.png.PNGImageWriter");
            existsPNGClass=true;
        }catch(ClassNotFoundException ee){
        }
        saveAsGIF.setEnabled(existsPNGClass);
        JMenuItem saveAsSVG = new JMenuItem("Save as SVG");
        saveAsSVG.addActionListener(this);
        saveAsMenu.add(saveAsSVG);
        lowerRight.add(saveMenu);
        
        //add close button
        JButton closeBut = new JButton("Close");
        closeBut.addKeyListener(ClarkEditor.getShortcutManager());
        closeBut.addActionListener(this);
        lowerRight.add(closeBut);
        
        //init monitor ...
        monitor = new JLabel();

        //fix layout
        svgLayout=Memory.getMemory().getGraphDTDLayout(dtdName);
        if (svgLayout==null){
        	svgLayout= new SVGLayoutManager();
        }
        
            
        //get root node and create image creator object
        rootNode = svgLayout.findClosestRoot(src);
        if (rootNode==null) {
            return;
        }
            
        try {
            imageCreator = new TreeCanvas(rootNode, Memory.getMemory().getDTD(dtdName), svgLayout, monitor);
        } catch(Exception e) {
            // The exception message is shown to the user as the reason the layout cannot be used.
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, e.getMessage(), "Invalid Layout",JOptionPane.ERROR_MESSAGE);
            return;
        }
        originalImage = imageCreator.getImage();
        
        originalWidth = originalImage.getWidth(monitor);
        originalHeight = originalImage.getHeight(monitor);
        //shrink the view if it exceeds the maximal size
        viewSize = new Dimension(originalWidth, originalHeight);
        // Shrinks viewSize to fit MAX_WIDTH by MAX_HEIGHT before initPercents reads it, so a graph
        // too big for the screen starts below 100%.
        correctMaxView();

        // Also sets percentSize, which the next line uses to draw the first scaled view.
        percents = initPercents();
        for (int i=0; i<percents.length; i++) {
            sizeSelector.addItem(" "+percents[i]+"%");
        }

        showScaledImage(percentSize); //corrects the image onto the provided size

        // Added after the items are filled and the first size is selected, so building the
        // selector raises no comboBoxChanged event here.
        sizeSelector.addActionListener(this);

        JPanel monitorPanel=new JPanel();
        monitorPanel.add(monitor);
        JScrollPane scroller = new JScrollPane(monitorPanel);
        scroller.setPreferredSize(new Dimension(600, 500));
        this.getContentPane().add(scroller, BorderLayout.CENTER);

        JPanel controlPanel=new JPanel(new BorderLayout());
        controlPanel.add(buttons, BorderLayout.WEST);
        controlPanel.add(lowerRight, BorderLayout.EAST);
        getContentPane().add(controlPanel, BorderLayout.SOUTH);

        monitor.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                processClick(me);
            }
        });
        
        pack();
        // Centres the packed frame on the screen.
        setLocation(
            (int)(Toolkit.getDefaultToolkit().getScreenSize().width-getWidth())/2,
            (int)(Toolkit.getDefaultToolkit().getScreenSize().height-getHeight())/2
        );
    }
    
    /**
     * Showing is refused, with a dialog, when no root was found, and refused without a message
     * when the image creator failed, since the constructor has already reported that failure.
     * Hiding always goes through.
     */
    public void setVisible(boolean stat){
        if (stat) {
            if (rootNode==null) {
                JOptionPane.showMessageDialog(getOwner(), "The selected node does not appear in a context of a rooted structure!", "No Suitable Selection", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (imageCreator==null) {
                return;
            }
        }
        super.setVisible(stat);
    }
    
	/**
	 * Dispatches on the action command of buttons, menu items and the size selector. Zoom changes
	 * update percentSize, enable or disable the two zoom buttons at the ends of the range, and
	 * redraw.
	 */
	public void actionPerformed(ActionEvent e) {
            // A typed or picked size: for " 120%" the text is trimmed, the "%" is removed and 120
            // is parsed; because it lies between percents[0] and the last step, the image is
            // redrawn at 120%. Empty, non-numeric or out-of-range text puts back the current
            // percent.
            if  (e.getActionCommand().equals("comboBoxChanged")) {
                if (sizeSelectorLock) {
                    return; //if it's a reinit event, do nothing
                }
                String newSize=sizeSelector.getSelectedItem().toString().trim();
                if (newSize.length()==0) {
                    sizeSelector.setSelectedItem(" "+percentSize+"%");
                    return; 
                }
                int newPercent=-1;
                try {
                    if (newSize.endsWith("%")) {
                        newSize=newSize.substring(0, newSize.length()-1).trim();
                    }
                    newPercent=Integer.parseInt(newSize);
                    if (newPercent<percents[0] || newPercent>percents[percents.length-1]) {
                        throw new Exception("Reset value");
                    }
                }catch(Exception exc){
                    sizeSelector.setSelectedItem(" "+percentSize+"%");
                    return;
                }
                // showScaledImage selects the current percent in the selector, which can raise
                // this event again with the same value; this check ends that round without
                // redrawing.
                if (percentSize==newPercent) {
                    return;
                }
                percentSize=newPercent;
                zoomOut.setEnabled(percentSize<percents[percents.length-1]);
                zoomIn.setEnabled(percentSize>percents[0]);
                showScaledImage(percentSize);
            } else if (e.getActionCommand().equals("Refresh")) {
                try {
                    // Redraws the same root, for example after the document changed; any failure
                    // leaves the old image on screen.
                    rebuildTreeForNode(rootNode);
                }catch(Exception ex){
                    //errors are ignored
                }
            } else if (e.getActionCommand().equals("ZoomIn")) {
                // With steps 25..300 at 100%, this gives 75; the zoom-out branch below would give
                // 150.
                percentSize=getZoomInPercent(percentSize);
                zoomOut.setEnabled(percentSize<percents[percents.length-1]);
                zoomIn.setEnabled(percentSize>percents[0]);
                showScaledImage(percentSize);
            } else if (e.getActionCommand().equals("ZoomOut")) {
                percentSize=getZoomOutPercent(percentSize);
                zoomOut.setEnabled(percentSize<percents[percents.length-1]);
                zoomIn.setEnabled(percentSize>percents[0]);
                showScaledImage(percentSize);
            } else if (e.getActionCommand().equals("Close")) {
                dispose();
                // After dispose, clear deregisters the view from the main frame, unsubscribes it
                // from all topics and releases the image.
                clear();
            } else if (e.getActionCommand().equals("Save as SVG")) {
                // The SVG is written from the DOM that TreeCanvas builds, not from the bitmap, so
                // it does not depend on the zoom.
                ClarkFileChooser fd= new ClarkFileChooser(SysInfo.getInstance().getLastExportFileDirectory(), "Save", "Save as SVG Document", SysInfo.getInstance().getOutEncoding());
                int choice=fd.showDialog(this, "Save");
                SysInfo.getInstance().updateLastExportFileDirectory(fd.getCurrentDirectory().getAbsolutePath());
                if (choice!=JFileChooser.APPROVE_OPTION) {
                    return;
                }
                if (fd.getSelectedFile()==null) {
                    return;
                }
                String outPath=fd.getSelectedFile().getAbsolutePath();
                if (!outPath.endsWith(".svg") && !outPath.endsWith(".SVG")) {
                    outPath=outPath+".svg";
                }
                ClarkEditor.clarkFrame.setStatus("Creating SVG document");
                Document doc=imageCreator.getDOM();
                try{
                    ClarkEditor.clarkFrame.setStatus("Saving SVG document");
                    // The output encoding comes from the file filter chosen in the dialog, and it
                    // is stored as the default for later exports.
                    short encoding = ((DefaultFileFilter)fd.getFileFilter()).getId();
                    new DOMPrinter().printDOM(doc.getDocumentElement(), outPath, null, null, encoding, false);
                    SysInfo.getInstance().setOutEncoding(encoding);
                    JOptionPane.showMessageDialog(this, "The image was saved successfully in file:\n"+fd.getSelectedFile().getAbsolutePath(), "Document Saved", JOptionPane.INFORMATION_MESSAGE);
                } catch(Exception ioe){
                    JOptionPane.showMessageDialog(this, "The system was unable to save the document:\n"+ioe.getMessage(), "Error Saving SVG", JOptionPane.ERROR_MESSAGE);
                    ioe.printStackTrace(System.err);
                }
                ClarkEditor.clarkFrame.clearStatus();

            } else if (e.getActionCommand().equals("Save as JPEG")) {
                JFileChooser fileChoose=new JFileChooser();
                // Starts in the last export directory, or in the working directory if that one no
                // longer exists; the PNG branch does the same.
                File dir=new File(SysInfo.getInstance().getLastExportFileDirectory());
                if (!dir.exists()) {
                    dir=new File(".");
                }
                fileChoose.setCurrentDirectory(dir);
                fileChoose.setDialogTitle("Save as JPEG Image");
                fileChoose.setApproveButtonText("Save");
                fileChoose.setApproveButtonToolTipText("Save JPEG image");
                int choice=fileChoose.showDialog(this, "Save");
                SysInfo.getInstance().updateLastExportFileDirectory(fileChoose.getCurrentDirectory().getAbsolutePath());
                if (choice!=JFileChooser.APPROVE_OPTION) {
                    return;
                }
                if (fileChoose.getSelectedFile()==null) {
                    return;
                }
                String outPath= fileChoose.getSelectedFile().getAbsolutePath();
                // Only these four spellings count as JPEG names; any other name gets ".jpg"
                // appended.
                if (!outPath.endsWith(".jpg") && !outPath.endsWith(".jpeg") && !outPath.endsWith(".JPG") && !outPath.endsWith(".JPEG")) {
                    outPath=outPath+".jpg";
                }
                try {
                    FileOutputStream fos=new FileOutputStream(outPath);
                    // Encodes the full-size image at quality 1.0 with the JPEG codec classes
                    // imported above; the cast needs the TreeCanvas image to be a BufferedImage,
                    // and any failure is reported in the dialog below.
                    JPEGEncodeParam params=JPEGCodec.getDefaultJPEGEncodeParam((BufferedImage)originalImage);
                    params.setQuality(1.0f, false);
                    JPEGImageEncoder jpeg=JPEGCodec.createJPEGEncoder(fos, params);
                    jpeg.encode((BufferedImage)originalImage);
                    fos.close();
                    JOptionPane.showMessageDialog(this, "The image was saved successfully in file:\n"+outPath, "Image Saved", JOptionPane.INFORMATION_MESSAGE);
                } catch(Exception ex){
                    JOptionPane.showMessageDialog(this, "The system was unable to save the image:\n"+ex.getMessage(), "Error Saving Image", JOptionPane.ERROR_MESSAGE);
                    ex.printStackTrace(System.err);
                }
                ClarkEditor.clarkFrame.clearStatus();
            } else if (e.getActionCommand().equals("Save as PNG")) {
                JFileChooser fileChoose=new JFileChooser();
                File dir=new File(SysInfo.getInstance().getLastExportFileDirectory());
                if (!dir.exists()) {
                    dir=new File(".");
                }
                fileChoose.setCurrentDirectory(dir);
                fileChoose.setDialogTitle("Save as PNG Image");
                fileChoose.setApproveButtonText("Save");
                fileChoose.setApproveButtonToolTipText("Save PNG image");
                int choice=fileChoose.showDialog(this, "Save");
                SysInfo.getInstance().updateLastExportFileDirectory(fileChoose.getCurrentDirectory().getAbsolutePath());
                if (choice!=JFileChooser.APPROVE_OPTION) {
                    return;
                }
                if (fileChoose.getSelectedFile()==null) {
                    return;
                }
                String outPath=fileChoose.getSelectedFile().getAbsolutePath();
                // Case-insensitive check, so "a.PNG" keeps its name and "a" becomes "a.png".
                if (!outPath.toLowerCase().endsWith(".png")) {
                    outPath=outPath+".png";
                }
                try {
                    // Writes the full-size image, whatever the current zoom is.
                    ImageIO.write((BufferedImage)originalImage, "png", new File(outPath));
                    JOptionPane.showMessageDialog(this, "The image was saved successfully in file:\n"+outPath, "Image Saved", JOptionPane.INFORMATION_MESSAGE);
                } catch(Exception ex){
                    JOptionPane.showMessageDialog(this, "The system was unable to save the image:\n"+ex.getMessage(), "Error Saving Image", JOptionPane.ERROR_MESSAGE);
                    ex.printStackTrace(System.err);
                }
                ClarkEditor.clarkFrame.clearStatus();
            } else if (e.getActionCommand().equals("Layout")) {
                // The chooser starts on the current layout name and returns null when cancelled.
                SVGLayoutChooser chooser = new SVGLayoutChooser(this, svgLayout.name);
                String newLayoutName=chooser.showDialog();
                if (newLayoutName==null) {
                    return; //cancelled
                }
                try {
                    changeLayout(newLayoutName);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this, ex.getMessage(),"Incompatible Layout", JOptionPane.ERROR_MESSAGE);
                }
                    
            }
        }
    
    /**
     * Returns the first step above oldPercent, or the last step when oldPercent is already at or
     * above it. For steps 25..300 and 120, the result is 150.
     */
    private int getZoomOutPercent(int oldPercent) {
        if (percents[percents.length-1]<=oldPercent) {
            return percents[percents.length-1];
        }
        for (int i=0; i<percents.length; i++) {
            if (percents[i]>oldPercent) {
                return percents[i];
            }
        }
        return Math.min(100, percents[percents.length-1]);
    }
    
    /**
     * Returns the nearest step below oldPercent, scanning from the largest step down, or the first
     * step when oldPercent is already at or below it. For 120, the result is 100.
     */
    private int getZoomInPercent(int oldPercent) {
        if (percents[0]>=oldPercent) {
            return percents[0];
        }
        for (int i=percents.length-1; i>=0; i--) {
            if (percents[i]<oldPercent) {
                return percents[i];
            }
        }
        return Math.min(100, percents[percents.length-1]);
    }
    
    private void showScaledImage(int size) {
        // Integer maths: for an 800 x 600 graph at 75%, the view is 600 x 450; correctMaxView may
        // then shrink it further.
        viewSize.width=originalWidth * size/100;
        viewSize.height=originalHeight * size/100;
        correctMaxView();
        // The previous scaled icon image is flushed only after the new icon is set, so the label
        // always holds a valid icon.
        Image oldPic = (monitor.getIcon()==null)? null : ((ImageIcon)monitor.getIcon()).getImage() ;
        monitor.setIcon(new ImageIcon(originalImage.getScaledInstance(viewSize.width, viewSize.height, Image.SCALE_REPLICATE)));
        if (oldPic!=null) {
            oldPic.flush();
        }
        // Refreshes the title and the selector text; its setSelectedItem call is why rebuilds set
        // sizeSelectorLock.
        updateSizeMonitor();
    }

    /**
     * Scales both sides by the same factor, keeping the aspect ratio, so the larger overflow fits.
     * For 10000 x 2000, hDiff 2.0 beats vDiff 0.67, giving 5000 x 1000. Because the test is >=, a
     * side exactly at the limit still disables the zoom-out button.
     */
    private void correctMaxView() {
        if (viewSize.width>=MAX_WIDTH || viewSize.height>=MAX_HEIGHT) {
            double hDiff=viewSize.width/(double)MAX_WIDTH;
            double vDiff=viewSize.height/(double)MAX_HEIGHT;
            double maxDiff= (hDiff < vDiff) ? vDiff : hDiff;
            viewSize.width=(int)(viewSize.width/maxDiff);
            viewSize.height=(int)(viewSize.height/maxDiff);
            zoomOut.setEnabled(false);
            zoomIn.setEnabled(true);
        }
    }
    
    private void updateSizeMonitor() {
        int percent=viewSize.height * 100 / originalHeight;
        // The title shows the real pixel size, which can be smaller than percentSize implies once
        // correctMaxView has capped it.
        this.setTitle("Tree View - "+viewSize.width+" x "+viewSize.height+" ("+percentSize+"%) - "+svgLayout.name);
        sizeSelector.setSelectedItem(" "+percentSize+"%");
    }

    /**
     * Builds the zoom steps from the standard list and the percent that correctMaxView has already
     * left in viewSize. If the graph was shrunk, the list is cut at the shrunk percent, which
     * becomes the last step and the starting zoom: a 7500-pixel-high graph is shown at 40%, so the
     * result is [25,40] with percentSize 40. Otherwise the list is cut at the first step that
     * would exceed MAX_HEIGHT and ends with the largest percent that still fits: a height of 1400
     * gives [25..200, 214], and zoom starts at 100.
     */
    private int[] initPercents() {
        int percent=viewSize.height * 100 / originalHeight;
        int[] percents = new int[]{25,50,75,100,150,200,250,300};
        percentSize=100;
        for (int i=0; i<percents.length; i++) {
            if (percent<100) {
                if (percents[i]>percent) {
                    int[] result = new int[i+1];
                    System.arraycopy(percents, 0, result, 0, i);
                    result[i]=percent;
                    percentSize = result[i];
                    return result;
                }
            } else {
                if (percents[i] * originalHeight / 100 > MAX_HEIGHT)  {
                    int[] result=new int[i+1];
                    System.arraycopy(percents, 0, result, 0, i);
                    result[i] = (MAX_HEIGHT*100)/originalHeight;
                    return result;
                }
            }
        }
        return percents;
    }
    
    /**
     * Also called on its own by outside code through the public API. It drops the monitor, so the
     * view must not be redrawn after this call.
     */
    public void clear() {
        ClarkEditor.clarkFrame.removeSVGFrame(docID);
        ClarkEditor.EVENT_MANAGER.allTopicsUnsubscribe(this);
        
        if (originalImage!=null) {
            originalImage.flush();
        }
        originalImage=null;
        monitor=null;
    }
    
    /**
     * Maps the click from scaled label coordinates back to full-size image coordinates before
     * asking TreeCanvas for a node. With an 800 x 600 graph shown at 400 x 300, a click at
     * (100,50) looks up (200,100).
     */
    private void processClick(MouseEvent me) {
        Point p = me.getPoint();
        int x=p.x * originalWidth / viewSize.width;
        int y=p.y * originalHeight / viewSize.height;
        Node target=imageCreator.getNodeForLocation(x, y);
        if (target==null) {
            return; //nothing found
        }
        // Ignores nodes that DOMUtils.isAlive reports as no longer alive, and clicks made while no
        // document is current.
        if (!DOMUtils.isAlive(target)) {
            return;
        }
        if (Memory.getMemory().getCurrent()==null) {
        	return;
        }
        XMLTreeModelZ treeModel=ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
        // Selects the node only when the active tree shows the current document; Ctrl held down is
        // passed to selectNode as the negated last argument.
        if (treeModel.getDocIndex().equals(Memory.getMemory().getCurrent())) {
            consumeReverseSelection=true;
            treeModel.selectNode(target, false, !me.isControlDown());
            if (keepOnTopCh.isSelected()) {
                toFront();
            }
        }

    }
    
    /**
     * Sets rootNode before drawing, so callers that catch a failure must put the old root back
     * themselves. The zoom steps are recomputed for the new size, and the selector is refilled
     * under sizeSelectorLock so its events are ignored.
     */
    private void rebuildTreeForNode(Node newRootNode) throws Exception {
        rootNode=newRootNode;
        imageCreator.constructImageForRoot(rootNode);
        if (originalImage!=null) {
            originalImage.flush();
        }
        originalImage = imageCreator.getImage();

        originalWidth = originalImage.getWidth(monitor);
        originalHeight = originalImage.getHeight(monitor);
        viewSize = new Dimension(originalWidth, originalHeight);
        correctMaxView();
        percents = initPercents();

        sizeSelectorLock=true;
        sizeSelector.removeAllItems();
        for (int i=0; i<percents.length; i++) {
            sizeSelector.addItem(" "+percents[i]+"%");
        }
        showScaledImage(percentSize);
        sizeSelectorLock=false;
    }
    
    /**
     * Does nothing when the name matches the current layout. It throws, leaving everything
     * unchanged, when the new layout has no root around the current one. If the rebuild fails, the
     * previous layout and root are restored on both this view and imageCreator before the
     * exception is passed on.
     */
    private void changeLayout(String newLayoutName) throws Exception {
        if (svgLayout.name.equals(newLayoutName)) {
            return; 
        }
        SVGLayoutManager newLayout=Memory.getMemory().getGraphLayout(newLayoutName);
        Node newRootNode=newLayout.findClosestRoot(rootNode);
        if (newRootNode==null) {
            throw new Exception("The current view is not in the context of a root defined in '"+newLayoutName+"'!");
        } 
        Node prevRoot=rootNode;
        SVGLayoutManager prevManager=svgLayout;
        svgLayout=newLayout;
        imageCreator.setLayout(newLayout);
        try {
            rebuildTreeForNode(newRootNode);
        }catch(Exception ex){
            svgLayout=prevManager;
            rootNode=prevRoot;
            imageCreator.setLayout(svgLayout); //revert to the old working layout
            throw(ex);
        }
    }

	/**
	 * Handles events only for this view's document: type 2019 closes the view like the Close
	 * button, and type 0 may move the view to the root around the newly selected node.
	 */
	public void topicOnMessage(ClarkEvent event) {
        if (!docID.equals(event.getOwner())) {
            return; //ignore event not related to me
        }
		switch(event.getType()) {
            case 2019: //document session closed
                actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Close"));
                break;
            case 0: //node selection
                // Skips the one selection event that processClick expects from its own selection
                // in the tree.
                if (consumeReverseSelection) {
                    consumeReverseSelection=false;
                    return;
                }
                Node newRootNode = svgLayout.findClosestRoot((Node)event.dataGet("NODE"));
                if (newRootNode==null) {
                    return;
                }
                // Redraws only when the selection falls under a different root; selections inside
                // the current tree leave the image as it is.
                if (newRootNode!=rootNode) {
                    Node prevRoot=rootNode;
                    try {
                        rebuildTreeForNode(newRootNode);
                        if (keepOnTopCh.isSelected()) {
                            toFront();
                        }
                    }catch(Exception ex){
                        // Puts back the root that rebuildTreeForNode had already replaced, resets
                        // the canvas layout, and shows the error.
                        rootNode = prevRoot;
                        imageCreator.setLayout(svgLayout);
                        JOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.ERROR_MESSAGE);
                    }
                }
                break;
        }
	}
    
    /**
     * Null when the constructor found no root for the source node.
     */
    public Node getRootNode(){
        return rootNode;
    }
}
