/*
 * Exercises KeyboardManager's static state through a shared runtime. A keyboard table is
 * registered and saved to keyboards.xml under the work path, then activated and queried for mapped
 * characters. check4keys is then fed synthetic key events to test the hot key. All tests share the
 * static KeyboardManager and ClarkRuntime state, so one test's registered keyboards and hot keys
 * can stay in place for the next.
 */
package test.clark.editor;

import clark.common.ClarkRuntime;
import clark.editor.KeyboardManager.KeyboardManager;
import clark.info.SysInfo;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JPanel;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Keyboard and Keyboard Switch: a keyboard made in the Keyboard Editor is saved, chosen on the
 * switch, changes the typed characters, and the hot key switches back to the main keyboard.
 */
public class KeyboardTest {

    /**
     * A single panel serves as the source of every synthetic event, because the events are handed
     * straight to check4keys and never dispatched.
     */
    private static final JPanel SOURCE = new JPanel();

    @BeforeClass
    public static void initRuntime() throws Exception {
        File dir = Files.createTempDirectory("clark-kbd").toFile();
        ClarkRuntime.initRuntime(dir.getAbsolutePath());
    }

    private static KeyEvent key(int id, int modifiers, int code) {
        // The character is left undefined and the time set to 0, so only the event id, modifier
        // mask and key code carry information.
        return new KeyEvent(SOURCE, id, 0L, modifiers, code, KeyEvent.CHAR_UNDEFINED);
    }

    @Test
    public void chosenKeyboardMapsKeysAndHotKeySwitchesBack() throws Exception {
        char[] greek = KeyboardManager.generateBlank();
        // The blank table is indexed from '!', so 'a' goes in slot 'a' - '!' = 97 - 33 = 64.
        greek['a' - '!'] = '\u03b1';
        KeyboardManager.updateKBD("Greek", greek);
        // saveKbds writes keyboards.xml into the work path; reading the file back as UTF-8 shows
        // the new name was stored.
        KeyboardManager.saveKbds();
        String saved = new String(Files.readAllBytes(
            new File(ClarkRuntime.getWorkPath(), "keyboards.xml").toPath()), "UTF-8");
        Assert.assertTrue(saved.contains("Greek"));

        KeyboardManager.activateKBD("Greek", true);
        Assert.assertTrue(ClarkRuntime.auxKeyboardInUse);
        Assert.assertEquals("Greek", SysInfo.getInstance().getKeyboard());
        Assert.assertEquals('\u03b1', KeyboardManager.getAuxChar('a'));
        // unmapped and non-printable keys stay as typed
        Assert.assertEquals('b', KeyboardManager.getAuxChar('b'));
        Assert.assertEquals('\n', KeyboardManager.getAuxChar('\n'));

        // The hot key is Alt then Shift: press Alt, press Shift with Alt held, release Shift.
        // After this the auxiliary keyboard must be off.
        KeyboardManager.setKeys(KeyEvent.VK_ALT, KeyEvent.VK_SHIFT);
        KeyboardManager.check4keys(key(KeyEvent.KEY_PRESSED, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_ALT));
        KeyboardManager.check4keys(key(KeyEvent.KEY_PRESSED, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT));
        KeyboardManager.check4keys(key(KeyEvent.KEY_RELEASED, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_SHIFT));
        Assert.assertFalse(ClarkRuntime.auxKeyboardInUse);
    }

    @Test
    public void anotherKeyBetweenCancelsTheHotKey() {
        KeyboardManager.updateKBD("Other", KeyboardManager.getDefault());
        KeyboardManager.activateKBD("Other", false);
        // The state left by activation is recorded rather than assumed, so the check below only
        // asks that nothing changed.
        boolean before = ClarkRuntime.auxKeyboardInUse;
        // Here only Control is given as a key code. Pressing C between Control's press and release
        // must leave auxKeyboardInUse unchanged.
        KeyboardManager.setKeys(KeyEvent.VK_CONTROL, -1);
        KeyboardManager.check4keys(key(KeyEvent.KEY_PRESSED, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_CONTROL));
        KeyboardManager.check4keys(key(KeyEvent.KEY_PRESSED, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C));
        KeyboardManager.check4keys(key(KeyEvent.KEY_RELEASED, 0, KeyEvent.VK_CONTROL));
        Assert.assertEquals(before, ClarkRuntime.auxKeyboardInUse);
    }

    @Test
    public void removingTheChosenKeyboardFallsBackToTheDefault() {
        KeyboardManager.updateKBD("Temp", KeyboardManager.generateBlank());
        KeyboardManager.activateKBD("Temp", false);
        // Removing the keyboard that is in use empties kbdName, and getAuxChar then returns keys
        // unchanged.
        KeyboardManager.removeKBD("Temp");
        Assert.assertEquals("", KeyboardManager.kbdName);
        Assert.assertFalse(KeyboardManager.hasKeyboard("Temp"));
        Assert.assertEquals('a', KeyboardManager.getAuxChar('a'));
    }
}
