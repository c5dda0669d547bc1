/*
 * Keeps string settings in one shared map and stores them as an XML file under the runtime work
 * path. getInstance creates the single instance on first use and rereads the file on every call,
 * merging its entries into the map. setSetting changes the map and then rewrites the whole file
 * through createDOM and saveSettings.
 */
package clark.webinterface.webadapter.impl;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.loader.DOMPrinter;
import clark.loader.Loader;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * a simple persistent preferences storage
 */

public class Preferences {

  /**
   * Shared instance, assigned only in getInstance and never reset.
   */
  private static Preferences _preferences = null;

  static String  DEFAULT_PREFERCES_FILE = "preferences.xml";

  static String  ELEMENT_NODE = "Preferences";
  static String  ENTRY_NODE   = "entry";
  static String  KEY          = "key";
  static String  VALUE        = "value";
  static String  ENCODING     = "encoding";
  static String  CORPUS       = "corpusId";

  /**
   * Loading only adds or replaces keys, so entries loaded earlier stay even when the file no
   * longer holds them.
   */
  HashMap<String, String> prefs = null;

  private Preferences() {
    prefs = new HashMap<String, String>();
  }

  public static Preferences getInstance() throws Exception {
    if (_preferences == null) {
      _preferences = new Preferences();
    }
    // Runs on every call, not just the first, so the map is refreshed from disk each time.
    _preferences.getDumpInfo(Preferences.DEFAULT_PREFERCES_FILE);
    return _preferences;
  }

  private void getDumpInfo(String file) throws Exception {
    File f = new File(ClarkRuntime.getWorkPath() + '/' + DEFAULT_PREFERCES_FILE);
    // With no file yet, the map is left as it is and no error is raised.
    if (!f.exists()) {
      return;
    }
    Element root = Loader.loadDocumentAux(ClarkRuntime.getWorkPath() + '/'
        + DEFAULT_PREFERCES_FILE, null, (short) 2, false)
        .getDocumentElement();
    parseDOM(root);
  }

  private void parseDOM(Element root) throws Exception {
    if (root != null) {
      NodeList children = root.getChildNodes();
      if (children != null) {
        for (int i = 0; i < children.getLength(); i++) {
          Element e = (Element) children.item(i);
          // A repeated key overwrites the earlier value, so the last entry in the file wins.
          prefs.put(e.getAttribute(KEY), e.getAttribute(VALUE));
        }
      }
    } else {
      throw new Exception("No Preferences File Exists!");
    }
  }

  /* methods accessing the preferences */

  public String getSetting(String key) throws Exception {
    return (String) prefs.get(key);
  }

  public void setSetting(String key, String value) throws Exception {
    prefs.put(key, value);
    saveSettings();
  }

  public Map<String, String> listPreferences() {
    // A shallow copy, so callers cannot change the stored map through it.
    return (Map<String, String>) prefs.clone();
  }

  /* persistence methods */

  private Document createDOM() {
    Document doc = DOMFactory.getEmptyDocument(null);
    Element root = doc.createElement(ELEMENT_NODE);
    doc.appendChild(root);
    Set<String> keys = prefs.keySet();
    Collection<String> values = prefs.values();
    // Values are copied in values() order and then paired by index with keySet() order; a HashMap
    // walks both views in the same entry order, so for keys [a, b] the key a gets s[0] and b gets
    // s[1].
    String[] s = new String[values.size()];
    int k = 0;
    for (Iterator j = values.iterator(); j.hasNext(); k++) {
      s[k] = (String) j.next();
    }
    k = 0;
    for (Iterator i = keys.iterator(); i.hasNext(); k++) {
      String key = (String) i.next();
      Element entry = doc.createElement(ENTRY_NODE);
      entry.setAttribute(KEY, key);
      entry.setAttribute(VALUE, s[k]);
      root.appendChild(entry);
    }
    return (doc);
  }

  private void saveSettings() throws Exception {

    Element root = createDOM().getDocumentElement();
    // Overwrites the file with the full current map.
    new DOMPrinter().printDOM(root, ClarkRuntime.getWorkPath() + '/'
        + DEFAULT_PREFERCES_FILE, null, null, (short) 2, true);

  }
}
