/*
 * Checks that settings held by the SysInfo singleton are written out and read back after a
 * restart. The restart is simulated by clearing its static instance field, so the next getInstance
 * builds a fresh object. One runtime, rooted in a temporary directory created before the class, is
 * shared by all tests, and so is the singleton, so a change made by one test is still there for
 * the next. The Fonts dialog test drives a real FontManager: a Swing timer waits for the dialog to
 * show, fills in the size field and presses OK.
 */
package test.clark.info;

import clark.common.ClarkRuntime;
import clark.editor.FontManager;
import clark.info.ClarkFont;
import clark.info.SysInfo;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings kept across a restart: what the Visuals, Fonts, Look &amp; Feel, Navi Toolbar and
 * Memory Monitor commands change (a size typed into the Fonts dialog included) is written to the settings file and read back by a new SysInfo.
 */
public class SettingsTest {

    @BeforeClass
    public static void initRuntime() throws Exception {
        // The runtime is set up once, before any test touches SysInfo, on a new empty directory,
        // so no settings from earlier runs are found.
        File dir = Files.createTempDirectory("clark-settings").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
    }

    /** drops the settings object, as a restart does; the next getInstance reads the file */
    private static SysInfo restart() throws Exception {
        // Clearing the private static field named instance makes the next getInstance construct a
        // new object, which has to take its values from the settings file as at a real start.
        Field f = SysInfo.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return SysInfo.getInstance();
    }

    @Test
    public void changedSettingsSurviveARestart() throws Exception {
        SysInfo si = SysInfo.getInstance();
        Color tag = new Color(10, 20, 30);
        // The first argument is read back as the tag colour and the last as the tree background,
        // as the assertions after the restart show.
        si.updateColors(tag, Color.black, Color.blue, Color.gray, Color.white, new Color(1, 2, 3));
        ClarkFont[] fonts = si.getAllClarkFonts();
        // Index 1 of the font array is the one getTreeWindowFont returns after the restart.
        fonts[1] = new ClarkFont("Serif", 1, 17);
        boolean[] modified = new boolean[fonts.length];
        // Only entries flagged true are taken over, so of all the fonts only index 1 changes here.
        modified[1] = true;
        si.updateAllClarkFonts(fonts, modified);
        si.updateLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
        si.setNaviVisible(false);
        si.updateMemoryMonitor(true);
        si.addToRecentOpened("/docs/a.xml");
        // After the restart getCurrentToolGroup(7) must return this same path string.
        si.updateCurrentToolGroup(7, "/corpora/g");

        SysInfo after = restart();
        // assertNotSame proves restart built a new object rather than returning the cached one.
        Assert.assertNotSame(si, after);
        Assert.assertEquals(tag, after.getTagColor());
        Assert.assertEquals(new Color(1, 2, 3), after.getTreeBgColor());
        Assert.assertEquals("Serif", after.getTreeWindowFont().getName());
        Assert.assertEquals(17, after.getTreeWindowFont().getSize());
        Assert.assertEquals("javax.swing.plaf.metal.MetalLookAndFeel", after.getLookAndFeel());
        Assert.assertFalse(after.isNaviVisible());
        Assert.assertTrue(after.isShowingMemoryMonitor());
        // The path just added is expected at index 0, the most recent position.
        Assert.assertEquals("/docs/a.xml", after.getRecentOpened().get(0));
        Assert.assertEquals("/corpora/g", after.getCurrentToolGroup(7));
    }

    @Test
    public void fontCopiesAreTakenOverOnlyWhereModified() throws Exception {
        SysInfo si = SysInfo.getInstance();
        ClarkFont[] fonts = si.getAllClarkFonts();
        int oldTextSize = si.getTextWindowFont().getSize();
        // getAllClarkFonts hands out copies, so changing their size fields leaves the live fonts
        // as they are.
        fonts[0].size = oldTextSize + 3;
        fonts[5].size = 33;
        // the dialog edits copies: nothing changes until updateAllClarkFonts
        Assert.assertEquals(oldTextSize, si.getTextWindowFont().getSize());
        // Only index 5, the field font, is flagged, so the text window font at index 0 keeps its
        // old size despite its edited copy, while the field font becomes 33.
        si.updateAllClarkFonts(fonts, new boolean[] {false, false, false, false, false, true});
        Assert.assertEquals(oldTextSize, si.getTextWindowFont().getSize());
        Assert.assertEquals(33, si.getFieldFont().getSize());
    }

    @Test
    public void sizeTypedIntoTheFontsDialogIsTakenByOK() throws Exception {
        // Four above the current size, so an unchanged font would fail the final assertion.
        final int size = SysInfo.getInstance().getTextWindowFont().getSize() + 4;
        final FontManager[] dialog = new FontManager[1];
        // Fires every 200 ms on the event thread and does nothing until the dialog shows; then it
        // sets the private fontSize text field and sends OK.
        Timer typist = new Timer(200, e -> {
            if (dialog[0] == null || !dialog[0].isShowing())
                return;
            try {
                Field field = FontManager.class.getDeclaredField("fontSize");
                field.setAccessible(true);
                ((JTextField) field.get(dialog[0])).setText("" + size);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            // An ActionEvent with command OK is what handling of the OK button receives; it has to
            // take over the size typed above.
            dialog[0].actionPerformed(new ActionEvent(dialog[0], ActionEvent.ACTION_PERFORMED, "OK"));
        });
        typist.start();
        // This thread waits until setVisible returns on the event thread; the stop and the
        // assertion below count on OK having been handled by then.
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new FontManager();
            dialog[0].setVisible(true);
        });
        // Stopped so the timer cannot fire against dialogs opened later.
        typist.stop();
        Assert.assertEquals(size, SysInfo.getInstance().getTextWindowFont().getSize());
    }

    @Test
    public void recentListsKeepTheLatestFirstWithoutDuplicates() {
        SysInfo si = SysInfo.getInstance();
        // MAX_RECENT + 3 distinct paths overflow the list by three, so the three oldest, /in/0 to
        // /in/2, are dropped.
        for (int i = 0; i < SysInfo.MAX_RECENT + 3; i++)
            si.addToRecentImported("/in/" + i);
        // /in/5 is still in the list; adding it again must move it to the front instead of adding
        // a second copy, so the size stays MAX_RECENT.
        si.addToRecentImported("/in/5");
        Assert.assertEquals(SysInfo.MAX_RECENT, si.getRecentImported().size());
        Assert.assertEquals("/in/5", si.getRecentImported().get(0));
        // indexOf equal to lastIndexOf means the path occurs exactly once.
        Assert.assertEquals(si.getRecentImported().indexOf("/in/5"), si.getRecentImported().lastIndexOf("/in/5"));
    }
}
