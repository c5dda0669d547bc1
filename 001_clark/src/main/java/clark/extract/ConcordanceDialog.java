/*
 * Lets the user define a concordance extraction in a dialog, and turns the dialog's state into an
 * XML query document and back. The dialog has a context XPath and a tabbed pane. The Grammar tab
 * has three modes: a query string, a chosen grammar with optional element values, or restriction
 * and search queries. The XPath tab has search, left and right XPaths. generateQuery writes the
 * visible widgets' values into a "concordancequery" element, and setQuery reads that layout back
 * and gathers warnings about missing resources. Modification is tracked by a flag that action
 * events set, plus a snapshot of six text fields.
 */
package clark.extract;

import clark.common.ClarkComboBox;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkTextField;
import clark.info.SysInfo;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.GrammarDocumentManager;
import clark.internalFiles.QueryManagerDialog;
import clark.memory.Memory;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.SIProvider;
import clark.tfsa.FEDialog;
import clark.tfsa.TFSAEFTableModel;
import clark.tfsa.TFSAEditorDialog;
import clark.tfsa.TFSAIO;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Dialog that collects supplies the attributes which define elements, which the user selected for the
 * concordance extraction task.
 */
public class ConcordanceDialog extends AbstractMultiApply {
   /* xpath for context */
   private ClarkComboBox context;
   /* xpath for search elements */
   private ClarkComboBox search;
   /* xpath for the left context */
   private ClarkComboBox searchLeft;
   /* xpath for the right context */
   private ClarkComboBox searchRight;
   /* the restriction query for the grammar extraction task */
   private JTextField restrictionQuery;
   /**
    * Shares the "SelectGrammarQuery" action command with searchQueryChoose, so eventPerformed uses
    * the event source to decide which text field receives the chosen query.
    */
   private JButton restrictionQueryChoose;
   /* the search query for the grammar extraction task */
   private JTextField searchQuery;
   private JButton searchQueryChoose;
   /* a supporting array which stores the last state of the input fields */
   private String[] lastString = new String[6];
   /* true if modified */
   private boolean modified = false;
   /* tabbed panel with different options */
   private JTabbedPane tabp;
   /* extract the text only, ignoring the mark-up */
   private JCheckBox special;
   /* add xpath to the results */
   private JCheckBox pathCheck;
   /* add number to the results */
   private JCheckBox numberCheck;
   /* add the source file to the results */
   private JCheckBox sourceCheck;
   /* identifiers of the concordance modes */
   static final short SIMPLE_MODE = 0;
   /**
    * These mode values double as indexes into the modes array and as the value that SysInfo
    * stores, so 0, 1 and 2 must stay in step with the button order built in initGrammarPanel.
    */
   static final short NORMAL_MODE = 1;
   static final short QUERY_MODE = 2;
   /* the modes used in the concordance panel */
   private JRadioButton[] modes;
   /* the user input of a text String for the simplified grammar concordance mode */
   private ClarkTextField queryText;
   /* the tokenizer that the user has selected for the grammar panel */
   private JComboBox tokeChooser;
   /* a label and the combobox with the filters */
   private JLabel filterLab;
   /**
    * Index 0 is always the "[NoFilter]" entry, and both resetDialog and setQuery select it as the
    * default.
    */
   private JComboBox filterChooser;
   /* check if the user wants normalization of the tokens */
   private JCheckBox useNorm;
   /* radio button for a given context size */
   private JRadioButton setConSize;
   /* radio button for the default context size */
   private JRadioButton defConSize;
   /* the context size value */
   private ClarkTextField conSize;
   /* label for the context size radio buttons */
   private JLabel sizeLab;
   /* the grammar for normal mode */
   private ClarkTextField grammarChooser;
   /* a button that allows the user to select a grammar */
   private JButton grammarChooserButton;
   /* the button to visualize the element values within the normal mode */
   private JButton elValues;
   /* a label which is attached to the first user input box for the grammar panel */
   private JLabel headLab1;
   /* a label which is attached to the second user input box for the grammar panel */
   private JLabel headLab2;
   /* the current elements, xpaths boolean linked lists (use) used by
    * the FEDialog */
   private LinkedList[] efdata;

   /**
    * The constructor sets the title
    */
   public ConcordanceDialog() {
      super("Concordance");
      // Starting with empty strings means isContentModified can compare against the snapshot
      // before setContentModified has ever stored one.
      lastString[0] = "";
      lastString[1] = "";
      lastString[2] = "";
      lastString[3] = "";
      lastString[4] = "";
      lastString[5] = "";
   }

   /**
    * @return a document which contains the current specification
    */
   @Override
   public Document generateQuery() {
      // Builds a concordancequery root with a toolName attribute, an xpath child holding the
      // context, and one search child whose type and children depend on the selected tab and mode.
      // The y/n option attributes are added last.
      Document doc = DOMFactory.getEmptyDocument(null);
      Element extract = doc.createElement("concordancequery");
      /* add the used processor name */
      String processorName = SIProvider.getDefaultToolName(1);
      // Tool number 1 is the same value that getToolID returns, so the processor name belongs to
      // this dialog's own tool.
      extract.setAttribute("toolName", processorName);
      doc.appendChild(extract);
      Element xpath = doc.createElement("xpath");

      // An empty context leaves the xpath element without text, and setQuery then finds no text
      // node and sets the context to "".
      if (context.getText().length() != 0) {
         xpath.appendChild(doc.createTextNode(context.getText()));

      }

      extract.appendChild(xpath);
      Element sh = doc.createElement("search");
      // Tab index 0 is the Grammar tab and any other index is the XPath tab, because
      // initSpecificPanel adds the tabs in that order. setQuery maps the attribute back the same
      // way.
      sh.setAttribute("type", tabp.getSelectedIndex() == 0 ? "grammar" : "xpath");

      if (tabp.getSelectedIndex() == 0) {
         // GRAMMAR

         short mode = 0;

         // The mode comes from the radio buttons. modes[1] gives 1 (normal), modes[2] gives 2
         // (queries), and anything else falls back to 0 (simplified), matching the mode constants.
         if (modes[1].isSelected()) {
            mode = 1;
         } else if (modes[2].isSelected()) {
            mode = 2;
         }

         Element tokeEl;
         Element sizeOfContext;
         Element filterEl;

         switch (mode) {
            case 0:
               sh.setAttribute("grMode", "simplified");

               // Simplified mode writes the free query text, the tokenizer with a norm flag, the
               // context size and the filter.
               Element textQueryEl = doc.createElement("textQuery");
               textQueryEl.appendChild(doc.createTextNode(queryText.getText()));
               sh.appendChild(textQueryEl);
               tokeEl = doc.createElement("tokenizer");
               tokeEl.appendChild(doc.createTextNode((String) tokeChooser.getSelectedItem()));
               tokeEl.setAttribute("norm", useNorm.isSelected() ? "yes" : "no");
               sh.appendChild(tokeEl);
               sizeOfContext = doc.createElement("contextSize");
               sizeOfContext.appendChild(doc.createTextNode(conSize.getText()));
               // The default attribute is "no" only when "Set size" is selected. With Default
               // selected, the text is still written, but DSIZE and updateGrammarPanel have
               // cleared it to "".
               sizeOfContext.setAttribute("default", setConSize.isSelected() ? "no" : "yes");
               sh.appendChild(sizeOfContext);
               filterEl = doc.createElement("filter");
               filterEl.appendChild(doc.createTextNode((String) filterChooser.getSelectedItem()));
               sh.appendChild(filterEl);

               break;

            case 1:
               sh.setAttribute("grMode", "normal");

               // Normal mode writes the corpus-and-grammar string exactly as shown in
               // grammarChooser, which setQuery later splits with splitCorpusAndGram.
               Element grammarEl = doc.createElement("grammar");
               String corpusAndGrammarName = grammarChooser.getText();
               grammarEl.appendChild(doc.createTextNode(corpusAndGrammarName));
               sh.appendChild(grammarEl);

               // add element values
               if ((efdata != null) &&
                        (efdata[0].size() > 0)) {
                  // Element values are written only after the Element Values dialog or a loaded
                  // query has created efdata, and only if its first list holds at least one
                  // element.
                  Element elvals = TFSAIO.convertElValuesToDOM(efdata, doc);
                  sh.appendChild(elvals);
               }

               tokeEl = doc.createElement("tokenizer");
               tokeEl.appendChild(doc.createTextNode((String) tokeChooser.getSelectedItem()));
               tokeEl.setAttribute("norm", useNorm.isSelected() ? "yes" : "no");
               sh.appendChild(tokeEl);
               sizeOfContext = doc.createElement("contextSize");
               sizeOfContext.appendChild(doc.createTextNode(conSize.getText()));
               sizeOfContext.setAttribute("default", setConSize.isSelected() ? "no" : "yes");
               sh.appendChild(sizeOfContext);
               filterEl = doc.createElement("filter");
               filterEl.appendChild(doc.createTextNode((String) filterChooser.getSelectedItem()));
               sh.appendChild(filterEl);

               break;

            case 2:
               // Query mode writes only the sgrammar and rgrammar children, and only when their
               // text is not blank. No tokenizer, filter or context size is emitted for this mode.
               sh.setAttribute("grMode", "queries");

               String srchCorpusAndQuery = searchQuery.getText();

               if ((srchCorpusAndQuery != null) &&
                        (srchCorpusAndQuery.trim()
                                              .length() > 0)) {
                  Element sg = doc.createElement("sgrammar");
                  sg.appendChild(doc.createTextNode(srchCorpusAndQuery));
                  sh.appendChild(sg);
               }

               String restrCorpusAndQuery = restrictionQuery.getText();

               if ((restrCorpusAndQuery != null) &&
                        (restrCorpusAndQuery.trim()
                                               .length() > 0)) {
                  Element rg = doc.createElement("rgrammar");
                  rg.appendChild(doc.createTextNode(restrCorpusAndQuery));
                  sh.appendChild(rg);
               }
               break;
         }
      } else {
         // XPATH
         Element sg = doc.createElement("for");
         // The search XPath is always written, trimmed, even when it is empty. The left and right
         // context XPaths are added only when they are not blank.
         sg.appendChild(doc.createTextNode(search.getText()
                                                 .trim()));
         sh.appendChild(sg);

         if (searchLeft.getText()
                          .trim()
                          .length() != 0) {
            Element rg = doc.createElement("left");
            rg.appendChild(doc.createTextNode(searchLeft.getText()
                                                              .trim()));
            sh.appendChild(rg);
         }

         if (searchRight.getText()
                           .trim()
                           .length() != 0) {
            Element rg = doc.createElement("right");
            rg.appendChild(doc.createTextNode(searchRight.getText()
                                                            .trim()));
            sh.appendChild(rg);
         }
      }

      extract.appendChild(sh);
      // Each option becomes "y" or "n". setQuery treats anything other than "n" as checked for
      // these three.
      extract.setAttribute("source", sourceCheck.isSelected() ? "y" : "n");
      extract.setAttribute("path", pathCheck.isSelected() ? "y" : "n");
      extract.setAttribute("number", numberCheck.isSelected() ? "y" : "n");

      if (tabp.getSelectedIndex() == 0) { // only for grammar

         // special is written only for the Grammar tab, which matches the tab listener that
         // disables the checkbox on the XPath tab.
         extract.setAttribute("special", special.isSelected() ? "y" : "n");
      }

      return doc;
   }

   /**
    * Page is set to the state that is represented by the document and the modification field is set to false.
    * A warning is returned if any of the resources is not found in the repository.
    *
    * @param doc the query document to load
    *
    * @return the collected warnings, or an empty string
    */
   // /CLOVER:OFF
   @Override
   public String setQuery(Document doc) {
      // Clears the fields, then restores the context, the tab and either the grammar-mode fields
      // or the XPath fields, and then the option checkboxes. Resource lookups that fail add a
      // "<!>" line to the returned warning text instead of aborting the load.
      StringBuffer warning = new StringBuffer();

      DocumentManager docManager = DocumentManager.getManager();

      // Fields are cleared first, so any element missing from the document leaves its field blank
      // instead of keeping a previous query's value.
      context.setText("");
      search.setText("");
      searchLeft.setText("");
      searchRight.setText("");
      restrictionQuery.setText("");
      // get the root
      Element root = doc.getDocumentElement(); // the context

      // The context is taken from the first text node under xpath. If there is none, the context
      // becomes "".
      LinkedList<Node> ret = MainXPath.processXPath("xpath/text()", root);

      if (ret.size() != 0) {
         context.setText(((Text) ret.removeFirst()).getData());
      } else {
         context.setText("");
      }

      ret = MainXPath.processXPath("search", root);

      if (ret.size() != 0) {
         Element sh = (Element) ret.getFirst();

         // Any type other than "grammar", including a missing attribute, selects tab 1, the XPath
         // tab.
         int type = sh.getAttribute("type")
                      .equals("grammar") ? 0 : 1;

         tabp.setSelectedIndex(type);

         if (type == 0) {

            String theMode = sh.getAttribute("grMode");
            // A missing or unrecognised grMode falls back to query mode. For example,
            // grMode="normal" gives NORMAL_MODE and selects modes[1].
            short mode = QUERY_MODE;

            if (theMode.equalsIgnoreCase("simplified")) {
               mode = SIMPLE_MODE;
            } else if (theMode.equalsIgnoreCase("normal")) {
               mode = NORMAL_MODE;
            }

            // allow the mode to be changed

            modes[mode].setSelected(true);
            // This must run before the context size is read, because it clears conSize, selects
            // Default and disables the field. The contextSize block below then reapplies a stored
            // size.
            updateGrammarPanel(mode);

            String restrCorpusAndQuery = readValue("rgrammar/text()", sh);

            if (restrCorpusAndQuery.length() > 0) {
               restrictionQuery.setText(restrCorpusAndQuery);

               // splitCorpusAndDoc yields the corpus name at index 0 and the query name at index
               // 1, which is the reverse of unifyCorpusAndDoc in eventPerformed.
               String[] corpusAndGrammar = DocumentUtils.splitCorpusAndDoc(restrCorpusAndQuery);
               String corpusName = corpusAndGrammar[0];
               String queryName = corpusAndGrammar[1];

               // The text field keeps the loaded value even when the query is unavailable, so only
               // a warning is recorded.
               if (!docManager.isAvailable(corpusName, queryName)) {
                  warning.append(
                     "<!> Restriction Query '" + restrCorpusAndQuery + "' was not found in the system.\n");
               } else if (!docManager.isToolQuery(corpusName, queryName, 5) &&
                           !docManager.isToolQuery(corpusName, queryName, 5)) {
                  warning.append("<!> The document for a restriction query '" + restrCorpusAndQuery +
                                 "' is not a valid Grammar query.\n");
               }
            }

            String searchCorpusAndQueryName = readValue("sgrammar/text()", sh);

            if (searchCorpusAndQueryName.length() > 0) {
               searchQuery.setText(searchCorpusAndQueryName);

               String[] corpusAndGrammar =
                  DocumentUtils.splitCorpusAndDoc(searchCorpusAndQueryName);
               String corpusName = corpusAndGrammar[0];
               String queryName = corpusAndGrammar[1];

               if (!docManager.isAvailable(corpusName, queryName)) {
                  warning.append(
                     "<!> Search Query '" + searchCorpusAndQueryName +
                     "' was not found in the system.\n");
               } else if (!docManager.isToolQuery(corpusName, queryName, 5)) {
                  warning.append("<!> The document for a search query '" + searchCorpusAndQueryName +
                                 "' is not a valid Grammar query.\n");
               }
            }

            queryText.setText(readValue("textQuery/text()", sh));

            String usedTokenizer = readValue("tokenizer/text()", sh);
            // MixedWord is selected first, so it stays in place if the stored name is not in the
            // non-editable combo's list, because JComboBox then leaves the selection unchanged.
            // This matches the wording of the warning.
            tokeChooser.setSelectedItem("MixedWord");

            if (usedTokenizer.length() > 0) { // parameter supplied

               tokeChooser.setSelectedItem(usedTokenizer);

               // "[DTDTokenizer]" is one of the entries added directly to the combo in
               // initGrammarPanel rather than taken from Memory, so it is excluded from the
               // lookup.
               if (!(usedTokenizer.equals("[DTDTokenizer]")) &&
                        (Memory.getMemory().getTokenizer(usedTokenizer) == null)) {
                  warning.append(
                     "<!> Search Query: tokenizer '" + usedTokenizer +
                     "' was not found in the system and the selection was set to 'MixedWord'.\n");
               }
            }

            int contextSize = 0;

            System.out.println("context size: " + contextSize);

            ret = MainXPath.processXPath("contextSize", sh);

            // A stored size is restored and the field enabled only when the contextSize element
            // says default="no". Otherwise the Default state set by updateGrammarPanel stays.
            if ((ret.size() > 0) && ((Element) ret.getFirst()).getAttribute("default")
                                                             .equals("no")) {
               setConSize.setSelected(true);
               conSize.setText(readValue("contextSize/text()", sh));
               conSize.setBackground(Color.white);
               conSize.setEnabled(true);
            }

            // Normalization is on only for the exact value "yes", so a missing attribute leaves
            // the box unchecked.
            useNorm.setSelected(readValue("tokenizer/@norm", sh)
                                    .equals("yes"));

            String usedFilter = readValue("filter/text()", sh);
            // The filter resets to "[NoFilter]" first, so an unknown stored filter leaves that
            // entry selected, as the warning says.
            filterChooser.setSelectedIndex(0);

            if (usedFilter.length() > 0) {
               filterChooser.setSelectedItem(usedFilter);

               if (!(usedFilter.equals("[NoFilter]")) && (Memory.getMemory()
                                                                   .getFilter(usedFilter) == null)) {
                  warning.append(
                     "<!> Search Query: filter '" + usedFilter +
                     "' was not found in the system and the selection was set to '[No Filter]'.\n");
               }
            }

            String usedCorpusAndGrammar = readValue("grammar/text()", sh);

            // Unlike the queries, the grammar field is filled only when the grammar is available,
            // and it is blanked otherwise.
            if (usedCorpusAndGrammar.length() > 0) {
               String[] corpusAndGrammar = DocumentUtils.splitCorpusAndGram(usedCorpusAndGrammar);
               String corpusName = corpusAndGrammar[0];
               String grammarName = corpusAndGrammar[1];

               if (GrammarDocumentManager.getManager()
                                            .isAvailable(corpusName, grammarName)) {
                  grammarChooser.setText(usedCorpusAndGrammar);
               } else {
                  grammarChooser.setText("");
                  warning.append(
                     "<!> Search Query: grammar '" + usedCorpusAndGrammar +
                     "' was not found in the system and the selection was reset.\n");
               }
            }

            // element filter
            ret = MainXPath.processXPath("ElValues", sh);

            if (ret.size() > 0) {
               // The three lists are created on first use. They hold elements, XPaths and use
               // flags, the same layout the Element Values dialog reads and writes.
               if (efdata == null) {
                  efdata = new LinkedList[3];
                  efdata[0] = new LinkedList();
                  efdata[1] = new LinkedList();
                  efdata[2] = new LinkedList();
               }

               try {
                  // readElValues fills efdata from the ElValues element. A returned non-null
                  // string is appended as a warning, and an exception is printed while the rest of
                  // the load continues.
                  String error = TFSAIO.readElValues(ret.getFirst(), efdata, false);

                  if (error != null) {
                     warning.append(error);
                  }
               } catch (Exception e) {
                  e.printStackTrace(System.err);
               }
            }

         } else {
            search.setText(readValue("for/text()", sh));
            searchLeft.setText(readValue("left/text()", sh));
            searchRight.setText(readValue("right/text()", sh));
         }
      }

      // A DOM getAttribute call returns "" for a missing attribute, so source, path and number
      // default to checked unless they are exactly "n". special is checked only for an exact "y".
      sourceCheck.setSelected(!root.getAttribute("source")
                                   .equals("n"));
      pathCheck.setSelected(!root.getAttribute("path")
                                 .equals("n"));
      numberCheck.setSelected(!root.getAttribute("number")
                                   .equals("n"));
      special.setSelected(root.getAttribute("special")
                              .equals("y"));
      // Takes a snapshot of the freshly loaded fields, so isContentModified reports false until
      // the user changes something.
      setContentModified(false);

      return warning.toString();
   }

   // reads the value from an XPath expression
   private String readValue(String xpath, Node context) {
      // Returns the string form of the first node that the XPath matches from the given context
      // node, or "" when nothing matches. This lets callers test length() instead of null.
      LinkedList ret = MainXPath.processXPath(xpath, context);

      if (ret.size() > 0) {
         return ret.getFirst()
                   .toString();
      } else {
         return "";
      }
   }

   // /CLOVER:ON
   /**
    * Resets the dialog
    */
   @Override
   public void resetDialog() {
      // Empties all text fields, unchecks the options and returns the tokenizer, filter and
      // context size to their defaults.
      context.setText("");
      search.setText("");
      searchLeft.setText("");
      searchRight.setText("");
      searchQuery.setText("");
      restrictionQuery.setText("");
      sourceCheck.setSelected(false);
      pathCheck.setSelected(false);
      numberCheck.setSelected(false);
      special.setSelected(false);
      setContentModified(false);

      queryText.setText("");
      setConSize.setSelected(false);
      conSize.setText("");
      tokeChooser.setSelectedItem("MixedWord");
      filterChooser.setSelectedIndex(0);
      grammarChooser.setText("");
   }

   /**
    * A status method, which returns true if there were modifications since the modification status was last reset.
    *
    * @return true if the state of the page is modified, false otherwise
    */
   @Override
   public boolean isContentModified() {
      // A change shows up either through the flag set by events or by comparing six text fields
      // against the stored snapshot. For example, with a snapshot context of "" and a typed
      // context of "//s", this returns true even though modified is false.
      return modified || !lastString[0].equals(context.getText()) ||
             !lastString[1].equals(search.getText()) ||
             !lastString[2].equals(searchLeft.getText()) ||
             !lastString[3].equals(searchRight.getText()) ||
             !lastString[4].equals(queryText.getText()) ||
             !lastString[5].equals(grammarChooser.getText());
   }

   /**
    * Allows the application to set the modification status
    *
    * @param val the new modification status; false also stores the current field values
    */
   @Override
   public void setContentModified(boolean val) {
      // Passing false also records the six compared texts as the new baseline, while passing true
      // only sets the flag.
      modified = val;

      if (!val) {
         lastString[0] = context.getText();
         lastString[1] = search.getText();
         lastString[2] = searchLeft.getText();
         lastString[3] = searchRight.getText();
         lastString[4] = queryText.getText();
         lastString[5] = grammarChooser.getText();
      }
   }

   /**
    * @return The Extract button is returned
    */
   @Override
   public String getApproveButtonText() {
      return "Extract";
   }

   /**
    * Initializes the specific panel
    *
    * @return a component the specific panel
    */
   @Override
   public JPanel initSpecificPanel() {
      // TOP: xpath for the context
      JPanel setBot = new JPanel();
      // Stacks three rows vertically: the context XPath row, the Grammar and XPath tabbed pane,
      // and the options row with two two-checkbox columns.
      BoxLayout layout = new BoxLayout(setBot, BoxLayout.Y_AXIS);
      setBot.setLayout(layout);

      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
      buttons.add(new JLabel("Define Context :"));
      context = new ClarkComboBox();
      context.setPreferredSize(new Dimension(250, 20));
      buttons.add(context);
      buttons.add(new JLabel("(XPath Expression)"));
      setBot.add(buttons);

      JPanel settings1 = new JPanel(new GridLayout(2, 1, 0, 0)); // additional attributes - set

      special = new JCheckBox("Text only (The mark-up will be ignored)?", false);
      special.setMargin(new Insets(0, 0, 0, 0));
      settings1.add(special);

      numberCheck = new JCheckBox("Add number attribute ?", false);
      numberCheck.setMargin(new Insets(0, 0, 0, 0));
      settings1.add(numberCheck);

      JPanel settings2 = new JPanel(new GridLayout(2, 1, 0, 0));
      sourceCheck = new JCheckBox("Add source attribute ?", false);
      sourceCheck.setMargin(new Insets(0, 0, 0, 0));
      settings2.add(sourceCheck);

      pathCheck = new JCheckBox("Add path attribute ?", false);
      pathCheck.setMargin(new Insets(0, 0, 0, 0));
      settings2.add(pathCheck);

      // context size
      defConSize = new JRadioButton("Default", true);
      setConSize = new JRadioButton("Set size", false);

      ButtonGroup conSizeButtons = new ButtonGroup();
      conSizeButtons.add(defConSize);
      conSizeButtons.add(setConSize);
      defConSize.addActionListener(this);
      defConSize.setActionCommand("DSIZE");
      setConSize.addActionListener(this);
      setConSize.setActionCommand("CSIZE");
      sizeLab = new JLabel("Context size: ");
      conSize = new ClarkTextField(5);

      // Each option checkbox fires "MOD", which eventPerformed handles by setting the modification
      // flag.
      special.addActionListener(this);
      special.setActionCommand("MOD");
      sourceCheck.addActionListener(this);
      sourceCheck.setActionCommand("MOD");
      pathCheck.addActionListener(this);
      pathCheck.setActionCommand("MOD");
      numberCheck.addActionListener(this);
      numberCheck.setActionCommand("MOD");
      tabp = new JTabbedPane();

      // The Grammar tab must be added first, because generateQuery, setQuery and the tab listener
      // all treat index 0 as grammar.
      JPanel gramPanel = initGrammarPanel();
      tabp.add("Grammar", gramPanel);

      JPanel xpathPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      JPanel xp = new JPanel(new BorderLayout());
      JPanel xp1 = new JPanel(new GridLayout(3, 1));
      JPanel xp2 = new JPanel(new GridLayout(3, 1));
      JPanel xp3 = new JPanel(new GridLayout(3, 1));

      xpathPanel.add(xp);

      xp.add("West", xp1);
      xp.add("Center", xp2);
      xp.add("East", xp3);

      // xpath for the search elements
      search = new ClarkComboBox();
      search.setPreferredSize(new Dimension(250, 20));
      xp1.add(new JLabel("Search Elements : "));
      xp2.add(search);
      xp3.add(new JLabel("(XPath Expression)"));

      // xpath for the left context
      searchLeft = new ClarkComboBox();
      searchLeft.setPreferredSize(new Dimension(250, 20));
      xp1.add(new JLabel("Left Context : "));
      xp2.add(searchLeft);
      xp3.add(new JLabel("(XPath Expression)"));

      // xpath for the right context
      searchRight = new ClarkComboBox();
      searchRight.setPreferredSize(new Dimension(250, 20));
      xp1.add(new JLabel("Right Context : "));
      xp2.add(searchRight);
      xp3.add(new JLabel("(XPath Expression)"));
      // The XPath tab is index 1. The three grid columns line up the labels, the combo boxes and
      // the "(XPath Expression)" hints row by row.
      tabp.add("XPath", xpathPanel);
      tabp.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
               // The text-only option applies only to grammar searches, so it is enabled just
               // while tab 0 is selected.
               special.setEnabled(((JTabbedPane) e.getSource()).getSelectedIndex() == 0);
            }
         });
      setBot.add(tabp);

      buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));

      JPanel leadingLabPan = new JPanel(new GridLayout(2, 1, 0, 0));
      leadingLabPan.add(new JLabel("Options:     "));
      buttons.add(leadingLabPan);
      buttons.add(settings1);
      buttons.add(settings2);

      setBot.add(buttons);
      // Clears the flag after construction, so building the widgets does not count as a user
      // change.
      modified = false; // init the component

      return setBot;
   }

   // initializes the grammar panel
   private JPanel initGrammarPanel() {
      // Builds three rows holding the widgets of all three modes, next to a titled box of mode
      // radio buttons. It then calls updateGrammarPanel to show only the widgets of the mode that
      // was last stored in SysInfo.
      JPanel gramPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      JPanel gp = new JPanel(new GridLayout(3, 1, 0, 0));
      JPanel gp1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
      JPanel gp2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
      JPanel gp3 = new JPanel(new FlowLayout(FlowLayout.LEFT));

      // add modes and mode panel
      JPanel complModePanel = new JPanel(new GridLayout(3, 1, 0, 0));
      complModePanel.setBorder(BorderFactory.createTitledBorder("Usage Mode"));

      ButtonGroup bg = new ButtonGroup();

      // The initial mode comes from SysInfo, and updateGrammarPanel writes each later change back
      // there, so the last mode is kept.
      short concMode = SysInfo.getInstance()
                              .getConcMode();
      modes = new JRadioButton[3];
      // No action command is set for the first two buttons, so Swing reports their labels,
      // "Simplified" and "Normal", which are the strings eventPerformed compares against.
      modes[0] = new JRadioButton("Simplified", concMode == SIMPLE_MODE);
      modes[0].setForeground(Color.BLUE);
      modes[0].setMargin(new Insets(0, 0, 0, 0));
      modes[0].addActionListener(this);
      bg.add(modes[0]);
      complModePanel.add(modes[0]);

      modes[1] = new JRadioButton("Normal", concMode == NORMAL_MODE);
      modes[1].addActionListener(this);
      modes[1].setForeground(Color.BLACK);
      modes[1].setMargin(new Insets(0, 0, 0, 0));
      bg.add(modes[1]);
      complModePanel.add(modes[1]);

      modes[2] = new JRadioButton("Queries", concMode == QUERY_MODE);
      modes[2].setForeground(Color.RED);
      // Only the third mode button gets an explicit command, "Query_mode", which eventPerformed
      // matches.
      modes[2].setActionCommand("Query_mode");
      modes[2].setMargin(new Insets(0, 0, 0, 0));
      modes[2].addActionListener(this);
      bg.add(modes[2]);
      complModePanel.add(modes[2]);

      complModePanel.setPreferredSize(new Dimension(100, 80));

      gp.add(gp1);
      gp.add(gp2);
      gp.add(gp3);
      gramPanel.add(gp);
      gramPanel.add(complModePanel);

      // components

      // grammar chooser
      grammarChooser = new ClarkTextField(18);
      grammarChooserButton = new JButton("Select");
      grammarChooserButton.setMargin(new Insets(2, 2, 2, 2));
      grammarChooserButton.setPreferredSize(new Dimension(50, 21));
      grammarChooserButton.setActionCommand("SelectGrammar");
      grammarChooserButton.addActionListener(this);

      // the restriction query chooser
      restrictionQuery = new JTextField(19);
      restrictionQueryChoose = new JButton("Select");
      restrictionQueryChoose.setMargin(new Insets(2, 2, 2, 2));
      restrictionQueryChoose.setPreferredSize(new Dimension(50, 21));
      // Both Select buttons for queries use this command. The dialog they open is built with the
      // arguments 6 and 5 in eventPerformed.
      restrictionQueryChoose.setActionCommand("SelectGrammarQuery");
      restrictionQueryChoose.addActionListener(this);

      // the search query chooser
      searchQuery = new JTextField(22);
      searchQueryChoose = new JButton("Select");
      searchQueryChoose.setMargin(new Insets(2, 2, 2, 2));
      searchQueryChoose.setPreferredSize(new Dimension(50, 21));
      searchQueryChoose.setActionCommand("SelectGrammarQuery");
      searchQueryChoose.addActionListener(this);

      tokeChooser = new JComboBox();
      // Two bracketed entries come first, followed by the tokenizer names from Memory. setQuery
      // treats "[DTDTokenizer]" as always present.
      tokeChooser.addItem("[DTDTokenizer]");
      tokeChooser.addItem("[NoTokenizer]");

      for (String key : Memory.getMemory()
                              .getTokenizersNames()) {
         tokeChooser.addItem(key);
      }

      tokeChooser.setSelectedItem("MixedWord");
      tokeChooser.setActionCommand("MOD");

      filterChooser = new JComboBox();
      filterChooser.addItem("[NoFilter]");

      for (String key : Memory.getMemory()
                              .getFiltersNames()) {
         filterChooser.addItem(key);
      }

      filterChooser.setSelectedIndex(0);
      filterChooser.setActionCommand("MOD");

      useNorm = new JCheckBox("Normalize", false);
      useNorm.setActionCommand("MOD");

      // context size
      defConSize = new JRadioButton("Default", true);
      setConSize = new JRadioButton("Set size", false);

      ButtonGroup conSizeButtons = new ButtonGroup();
      conSizeButtons.add(defConSize);
      conSizeButtons.add(setConSize);
      defConSize.addActionListener(this);
      defConSize.setActionCommand("DSIZE");
      setConSize.addActionListener(this);
      setConSize.setActionCommand("CSIZE");
      sizeLab = new JLabel("Context size: ");
      conSize = new ClarkTextField(5);

      queryText = new ClarkTextField(35);
      filterLab = new JLabel("Filter: ");

      // Without an explicit command, this button reports its label "Element Values", which
      // eventPerformed matches.
      elValues = new JButton("Element Values");
      elValues.addActionListener(this);

      headLab1 = new JLabel("Restriction Query:");
      headLab2 = new JLabel("Search Query:");

      // Each row holds the widgets of every mode together. updateGrammarPanel hides the ones that
      // do not apply and relabels headLab1 and headLab2, so the rows never need rebuilding.
      gp1.add(headLab1);
      gp1.add(queryText);
      gp1.add(grammarChooser);
      gp1.add(grammarChooserButton);
      gp1.add(new JLabel("  "));
      gp1.add(elValues);
      gp1.add(restrictionQuery);
      gp1.add(restrictionQueryChoose);

      gp2.add(headLab2);
      gp2.add(tokeChooser);
      gp2.add(filterLab);
      gp2.add(filterChooser);
      gp2.add(useNorm);
      gp2.add(searchQuery);
      gp2.add(searchQueryChoose);

      gp3.add(sizeLab);
      gp3.add(defConSize);
      gp3.add(setConSize);
      gp3.add(conSize);

      // configure the parent tabb panel
      updateGrammarPanel(concMode);

      return gramPanel;
   }

   // update the grammar panel w.r.t. the selected mode
   private void updateGrammarPanel(short mode) {
      // Stores the mode in SysInfo first, so the next dialog starts in the same mode.
      SysInfo.getInstance()
             .updateConcMode(mode);

      // Each case sets the two row labels and shows or hides the components of rows one and two.
      // Every case also resets the context size to Default with the field cleared and disabled.
      switch (mode) {
         case SIMPLE_MODE:
            headLab1.setText("Query String: ");
            queryText.setVisible(true);

            grammarChooser.setVisible(false);
            grammarChooserButton.setVisible(false);
            elValues.setVisible(false);

            restrictionQuery.setVisible(false);
            restrictionQueryChoose.setVisible(false);

            headLab2.setText("Tokenizer: ");
            tokeChooser.setVisible(true);
            filterLab.setVisible(true);
            filterChooser.setVisible(true);
            useNorm.setVisible(true);

            // Switching mode always discards a custom context size. setQuery relies on this and
            // restores the size only after the call.
            setConSize.setVisible(true);
            defConSize.setVisible(true);
            defConSize.setSelected(true);
            conSize.setVisible(true);
            conSize.setText("");
            conSize.setBackground(getBackground());
            conSize.setEnabled(false);

            searchQuery.setVisible(false);
            searchQueryChoose.setVisible(false);

            break;

         case NORMAL_MODE:
            headLab1.setText("Grammar: ");
            queryText.setVisible(false);
            grammarChooser.setVisible(true);
            grammarChooserButton.setVisible(true);
            elValues.setVisible(true);

            restrictionQuery.setVisible(false);
            restrictionQueryChoose.setVisible(false);

            headLab2.setText("Tokenizer: ");
            tokeChooser.setVisible(true);
            filterLab.setVisible(true);
            filterChooser.setVisible(true);
            useNorm.setVisible(true);

            defConSize.setVisible(true);
            defConSize.setSelected(true);
            setConSize.setVisible(true);
            conSize.setVisible(true);
            conSize.setText("");
            conSize.setBackground(getBackground());
            conSize.setEnabled(false);

            searchQuery.setVisible(false);
            searchQueryChoose.setVisible(false);
            break;

         case QUERY_MODE:
            headLab1.setText("Restriction Query: ");
            queryText.setVisible(false);
            grammarChooser.setVisible(false);
            grammarChooserButton.setVisible(false);
            elValues.setVisible(false);

            restrictionQuery.setVisible(true);
            restrictionQueryChoose.setVisible(true);

            headLab2.setText("Search Query: ");
            // Query mode hides the tokenizer, filter and normalization widgets because
            // generateQuery writes no tokenizer or filter for that mode.
            tokeChooser.setVisible(false);
            filterLab.setVisible(false);
            filterChooser.setVisible(false);
            useNorm.setVisible(false);

            setConSize.setVisible(true);
            defConSize.setVisible(true);
            defConSize.setSelected(true);
            conSize.setVisible(true);
            conSize.setText("");
            conSize.setBackground(getBackground());
            conSize.setEnabled(false);
            searchQuery.setVisible(true);
            searchQueryChoose.setVisible(true);
            break;
      }

      // The dialog is repacked only when it is showing, so the layout can adjust to the changed
      // visibility. During construction the caller's own layout handles sizing.
      if (isVisible()) {
         pack();
      }
   }

   /**
    * When an internal event occurs, this method must be called to update the information
    *
    * @param e the action event to handle
    */
   @Override
   public void eventPerformed(ActionEvent e) {
      // Dispatches on the action command, and each matching branch returns. The mode commands
      // rebuild the grammar panel, "MOD", "DSIZE" and "CSIZE" adjust state, and the Select and
      // Element Values commands open other dialogs.
      if (e.getActionCommand()
              .equals("Simplified")) {
         updateGrammarPanel(SIMPLE_MODE);
         modified = true;

         return;
      }

      if (e.getActionCommand()
              .equals("Normal")) {
         updateGrammarPanel(NORMAL_MODE);
         modified = true;

         return;
      }

      if (e.getActionCommand()
              .equals("Query_mode")) {
         updateGrammarPanel(QUERY_MODE);

         return;
      }

      if (e.getActionCommand()
              .equals("MOD")) {
         modified = true;

         return;
      }

      if (e.getActionCommand()
              .equals("Element Values")) {
         // Creates the three element-value lists on first use, in the same way setQuery does.
         if (efdata == null) {
            efdata = new LinkedList[3];
            efdata[0] = new LinkedList();
            efdata[1] = new LinkedList();
            efdata[2] = new LinkedList();
         }

         // The table model is built on the current lists. After the dialog's setVisible call
         // returns, the model's elements, XPaths and use flags replace the lists in efdata.
         TFSAEFTableModel mod = new TFSAEFTableModel(efdata[0], efdata[1], efdata[2]);
         FEDialog dil = new FEDialog(mod);
         dil.setVisible();
         efdata[0] = mod.getElements();
         efdata[1] = mod.getXPaths();
         efdata[2] = mod.getUse();

         modified = true;

         return;
      }

      if (e.getActionCommand()
              .equals("SelectGrammar")) {
         // A null chosen-documents array means the user cancelled, and the grammar field is left
         // unchanged. Otherwise only the first chosen grammar and corpus are used.
         TFSAEditorDialog gramFileManager = new TFSAEditorDialog(6);
         gramFileManager.setVisible(true);
         gramFileManager.setChosenEntries(true);

         // return if canceled
         if (gramFileManager.getChosenDocs() == null) {
            return;
         }

         /* retrieve the chosen document and corpus name */
         String grammarName = gramFileManager.getChosenDocs()[0];
         String corpusName = gramFileManager.getChosenCorpuses()[0];
         // Joins the corpus and grammar into the single string that generateQuery writes and
         // setQuery splits again with splitCorpusAndGram.
         String corpusAndGrammarName = DocumentUtils.unifyCorpusAndDoc(corpusName, grammarName);

         /* show the file name in the chooser box */
         grammarChooser.setText(corpusAndGrammarName);

         // init
         modified = true;
         // Clears the manager's selection after it has been copied into the field.
         gramFileManager.setChosenDocs(null);

         return;
      }

      if (e.getActionCommand()
              .equals("SelectGrammarQuery")) {
         QueryManagerDialog fileManager = new QueryManagerDialog(6, 5);
         fileManager.setVisible(true);
         fileManager.setChosenEntries(true);

         // return if canceled
         if (fileManager.getChosenDocs() == null) {
            return;
         }

         /* retrieve the chosen document and corpus name */
         String queryName = fileManager.getChosenDocs()[0];
         String corpusName = fileManager.getChosenCorpuses()[0];
         String corpusAndQuery = DocumentUtils.unifyCorpusAndDoc(corpusName, queryName);

         /* show the file name in the chooser box */
         if (e.getSource() == restrictionQueryChoose) {
            // Both query Select buttons share this command, so the event source decides whether
            // the restriction or the search field is filled.
            restrictionQuery.setText(corpusAndQuery);
         } else {
            searchQuery.setText(corpusAndQuery);
         }

         // init
         modified = true;
         fileManager.setChosenDocs(null);

         return;
      }

      if (e.getActionCommand()
              .equals("DSIZE")) {
         // Default size: the text is cleared and the field greyed out with the dialog background,
         // so generateQuery writes an empty size with default="yes".
         conSize.setText("");
         conSize.setBackground(getBackground());
         conSize.setEnabled(false);
         modified = true;

         return;
      }

      if (e.getActionCommand()
              .equals("CSIZE")) {
         // Set size: the field becomes editable with a white background, and generateQuery will
         // mark the size as default="no".
         conSize.setBackground(Color.white);
         conSize.setEnabled(true);
         modified = true;
      }
   }

   /**
    * @return the identifier of the concordance tool
    */
   @Override
   public int getToolID() {
      // Matches the tool number that generateQuery passes to SIProvider.getDefaultToolName.
      return 1;
   }
}
