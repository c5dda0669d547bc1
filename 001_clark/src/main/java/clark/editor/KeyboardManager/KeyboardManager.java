package clark.editor.KeyboardManager;

import clark.common.ClarkRuntime;
import clark.common.Constants;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.editor.ToolBarM;
import clark.info.SysInfo;
import clark.loader.DOMPrinter;
import clark.loader.Loader;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The auxiliary keyboards. A keyboard maps each printable ASCII key, '!' (33) to '~' (126), to
 * another character; a 0 entry leaves the key as it is. The keyboards are kept in keyboards.xml
 * in the working directory; the chosen keyboard and the hot key that switches between the main
 * and the auxiliary keyboard are kept in SysInfo.
 */
public class KeyboardManager
    {
    /** number of mapped keys */
    public static final int SIZE = 94;
    /** the first mapped key */
    public static final char FIRST = '!';

    /** the name of the chosen keyboard; "" is the default one, which changes nothing */
    public static String kbdName = "";

    /** name to char[SIZE] */
    private static Hashtable kbds = new Hashtable();
    private static int mainKey;
    private static int auxKey;
    /** the hot key combination was pressed and no other key since */
    private static boolean armed = false;

    /**
     * The keyboards are loaded before the saved choice is read, because that choice is kept only
     * if a keyboard of that name was loaded.
     */
    static
        {
        loadKbds();
        SysInfo si = SysInfo.getInstance();
        mainKey = si.getHotKey1();
        auxKey = si.getHotKey2();
        String name = si.getKeyboard();
        // A saved name that is no longer in the keyboards file falls back to the default keyboard.
        kbdName = (name != null && kbds.containsKey(name)) ? name : "";
        }

    private static String getKbdFile()
        {
        ClarkRuntime.getRuntime();
        return ClarkRuntime.getWorkPath() + "/" + Constants.KEYBOARDS_FILE;
        }

    /** reads the keyboards file; a missing or unreadable one gives no keyboards */
    private static void loadKbds()
        {
        kbds.clear();
        String fileName = getKbdFile();
        if (!new File(fileName).exists())
            return;
        try
            {
            Document doc = Loader.loadDocumentAux(fileName, null, (short) 1, false);
            for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
                {
                // Only "keyboard" elements directly under the root element are read; other nodes
                // are skipped.
                if (n.getNodeType() != Node.ELEMENT_NODE || !n.getNodeName().equals("keyboard"))
                    continue;
                Element el = (Element) n;
                String name = el.getAttribute("name");
                // A keyboard with no name is dropped, since the name is its key in kbds.
                if (name.length() == 0)
                    continue;
                // Starting from a blank keyboard, keys with no token keep 0 and so stay unchanged,
                // and tokens beyond SIZE are ignored. A token that is not a number throws and ends
                // the whole read, but keyboards already put are kept.
                char[] codes = generateBlank();
                Node text = el.getFirstChild();
                // The codes are read only when the first child is a text node; otherwise the
                // keyboard stays blank.
                if (text != null && text.getNodeType() == Node.TEXT_NODE)
                    {
                    StringTokenizer st = new StringTokenizer(text.getNodeValue());
                    for (int i = 0; i < SIZE && st.hasMoreTokens(); i++)
                        codes[i] = (char) Integer.parseInt(st.nextToken());
                    }
                kbds.put(name, codes);
                }
            }
        catch (Exception e)
            {
            ClarkRuntime.getRuntime().logMessage("Keyboards file " + fileName + " not read: " + e);
            }
        }

    /** writes all keyboards to the keyboards file */
    public static void saveKbds()
        {
        String fileName = getKbdFile();
        try
            {
            Document doc = DOMFactory.getEmptyDocument(null);
            Element root = doc.createElement("keyboards");
            doc.appendChild(root);
            Enumeration en = getKBDNames();
            while (en.hasMoreElements())
                {
                String name = (String) en.nextElement();
                char[] codes = getKBD(name);
                StringBuffer buf = new StringBuffer(SIZE * 4);
                // Codes are written as space-separated decimals, 0 entries included, so loadKbds
                // reads back the same array.
                for (int i = 0; i < codes.length; i++)
                    {
                    if (i > 0)
                        buf.append(' ');
                    buf.append((int) codes[i]);
                    }
                Element el = doc.createElement("keyboard");
                el.setAttribute("name", name);
                el.appendChild(doc.createTextNode(buf.toString()));
                root.appendChild(el);
                }
            // The whole file is rewritten from kbds each time.
            new DOMPrinter().printDOM(root, fileName, null, null, (short) 1, true);
            }
        catch (Exception e)
            {
            ClarkRuntime.getRuntime().logMessage("Keyboards file " + fileName + " not written: " + e);
            }
        }

    /** the keyboard names in alphabetical order */
    public static Enumeration getKBDNames()
        {
        // The names are copied into a sorted Vector, so changing kbds while enumerating does not
        // affect the enumeration.
        return new Vector(new TreeSet(kbds.keySet())).elements();
        }

    public static boolean hasKeyboard(String name)
        {
        return name != null && kbds.containsKey(name);
        }

    /** the keyboard's codes, null for an unknown name */
    public static char[] getKBD(String name)
        {
        // This returns the stored array itself, so a caller that writes into it changes the
        // keyboard.
        return (name == null) ? null : (char[]) kbds.get(name);
        }

    /** adds the keyboard or replaces its codes */
    public static void updateKBD(String name, char[] codes)
        {
        // The caller's array is not kept. A shorter one is padded with 0 (unchanged keys), and a
        // longer one is cut at SIZE.
        char[] copy = generateBlank();
        System.arraycopy(codes, 0, copy, 0, Math.min(codes.length, SIZE));
        kbds.put(name, copy);
        }

    /** removes the keyboard; if it was the chosen one, the default one is chosen */
    public static void removeKBD(String name)
        {
        kbds.remove(name);
        // The choice is reset with use false, so removing a keyboard does not itself switch
        // keyboards.
        if (name.equals(kbdName))
            activateKBD("", false);
        }

    /** a keyboard that changes no key */
    public static char[] generateBlank()
        {
        return new char[SIZE];
        }

    /** the default keyboard: every key maps to itself */
    public static char[] getDefault()
        {
        char[] codes = new char[SIZE];
        for (int i = 0; i < SIZE; i++)
            codes[i] = (char) (FIRST + i);
        return codes;
        }

    /**
     * Chooses the keyboard ("" or an unknown name: the default one) and keeps the choice in the
     * settings.
     * @param use true to switch the auxiliary keyboard on at once (off for the default one)
     */
    public static void activateKBD(String name, boolean use)
        {
        kbdName = hasKeyboard(name) ? name : "";
        SysInfo.getInstance().updateKeyboard(kbdName);
        // The keyboard is switched only when its in-use state differs from whether a real keyboard
        // is chosen. Choosing "" while the auxiliary keyboard is on turns it off.
        if (use && ClarkRuntime.auxKeyboardInUse != (kbdName.length() > 0))
            switchKeyboard();
        }

    /**
     * Switches between the main and the auxiliary keyboard, through the toolbar's switch when the
     * editor is up, so that its label follows.
     */
    static void switchKeyboard()
        {
        // The toolbar handler flips the state from the button's current text, so passing that text
        // toggles both the state and the label.
        if (ClarkEditor.toolBar != null && ToolBarM.auxKeys != null)
            ClarkEditor.toolBar.actionPerformed(new ActionEvent(ToolBarM.auxKeys,
                ActionEvent.ACTION_PERFORMED, ToolBarM.auxKeys.getText()));
        else
            ClarkRuntime.auxKeyboardInUse = !ClarkRuntime.auxKeyboardInUse;
        }

    /** the character the chosen keyboard gives for the typed one */
    public static char getAuxChar(char typed)
        {
        char[] codes = getKBD(kbdName);
        // Only '!' to '~' are looked up: '!' is index 0 and '~' (126) is index 93. Space and all
        // other characters pass through. The chosen keyboard is applied whether or not it is
        // switched on.
        if (codes == null || typed < FIRST || typed >= FIRST + SIZE)
            return typed;
        char mapped = codes[typed - FIRST];
        return mapped == 0 ? typed : mapped;
        }

    /** the hot key */
    public static int getMainKey()
        {
        return mainKey;
        }

    /** the key held together with the hot key, -1 if none */
    public static int getAuxKey()
        {
        return auxKey;
        }

    public static void setKeys(int main, int aux)
        {
        mainKey = main;
        auxKey = aux;
        // Any half-pressed combination of the old keys is disarmed, so it cannot fire with the new
        // keys.
        armed = false;
        }

    /**
     * Only Alt, Control and Shift can be tested as held. For a pair, the other key must be one of
     * these, or the pair never arms.
     */
    private static boolean isDown(KeyEvent e, int code)
        {
        switch (code)
            {
            case KeyEvent.VK_ALT: return e.isAltDown();
            case KeyEvent.VK_CONTROL: return e.isControlDown();
            case KeyEvent.VK_SHIFT: return e.isShiftDown();
            default: return false;
            }
        }

    /**
     * Watches the key events for the hot key: pressing the hot key (together with the other key,
     * if there is one) and letting go of it with no other key pressed in between switches between
     * the main and the auxiliary keyboard.
     */
    public static void check4keys(KeyEvent e)
        {
        int code = e.getKeyCode();
        if (e.getID() == KeyEvent.KEY_PRESSED)
            {
            // Either key of the pair may be pressed first. Pressing any other key disarms, so a
            // shortcut such as Control plus a letter never switches keyboards.
            if (code == mainKey && (auxKey == -1 || isDown(e, auxKey)))
                armed = true;
            else if (auxKey != -1 && code == auxKey && isDown(e, mainKey))
                armed = true;
            else
                armed = false;
            }
        else if (e.getID() == KeyEvent.KEY_RELEASED)
            {
            // The switch fires on the first release of either key, and disarming stops the second
            // release from switching again.
            if (armed && (code == mainKey || code == auxKey))
                {
                armed = false;
                // With the default keyboard chosen, the hot key only switches the auxiliary
                // keyboard off, never on.
                if (kbdName.length() > 0 || ClarkRuntime.auxKeyboardInUse)
                    switchKeyboard();
                }
            }
        }
    }
