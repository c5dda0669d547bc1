/*
 * Reads a definitions file and registers its tokenizers, DTDs and filters in memory, going through
 * the root's element children in file order. The constructor asks for the loading options and then
 * the file, and hands the root element to importDefinitions. That method settles each name clash
 * through newName and writes the chosen name back into the DOM text node before the entry is
 * handed to the tokenizer or DTD reader. It gathers the results, warnings and errors into one
 * report, with the warnings and errors listed at its end.
 */
package clark.editor.ImportExport;

import clark.common.ClarkFileChooser;
import clark.dialogs.DialogUtils;
import clark.dtd.dtdIO.DTDIOManager;
import clark.editor.ClarkEditor;
import clark.info.SysInfo;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.memory.DTDInfo;
import clark.memory.Memory;
import clark.tokenizer.ClarkFilterIO;
import clark.tokenizer.TokenizerIO;
import clark.xpath.MainXPath;

import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Import Definitions: reads a file written by Export Definitions (root CLaRK_definitions) and
 * registers its tokenizers, DTDs and filters. A name already in use is overwritten, skipped or
 * renamed as chosen in the loading options.
 */
public class ImportDefinitions {

    public ImportDefinitions() {
        // When the options dialog is not confirmed, no file chooser appears and nothing is
        // imported.
        ImportOptionsDialog options = new ImportOptionsDialog((JDialog) null);
        if (!options.getIsOK())
            return;
        ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance().getLastImportFileDirectory(),
                "Import", "Import Definitions", SysInfo.getInstance().getInEncoding());
        int choice = fd.showDialog(ClarkEditor.clarkFrame, "Import");
        // The import directory is remembered even when the chooser is cancelled.
        SysInfo.getInstance().updateLastImportFileDirectory(fd.getCurrentDirectory().getAbsolutePath());
        if (choice != JFileChooser.APPROVE_OPTION)
            return;
        short encoding = ((DefaultFileFilter) fd.getFileFilter()).getId();
        String message;
        try {
            Element root = Loader.loadDocumentAux(fd.getSelectedFile().getAbsolutePath(), null, encoding, true)
                    .getDocumentElement();
            message = importDefinitions(root, options.getOptionsMode());
            // The input encoding becomes the new default only after the whole import has run
            // without an exception.
            SysInfo.getInstance().setInEncoding(encoding);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "The definitions could not be imported:\n"
                    + e.getMessage(), "Import Definitions", JOptionPane.ERROR_MESSAGE);
            return;
        }
        DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Import Definitions Results", message);
    }

    /** Registers the definitions under root; returns the report. */
    public static String importDefinitions(Element root, short optionsMode) throws Exception {
        // A file whose root is not the export root is rejected before anything is registered.
        if (!root.getNodeName().equals(ExportDefinitions.ROOT))
            throw new Exception("This file does not contain definitions!");
        StringBuffer result = new StringBuffer();
        StringBuffer warnings = new StringBuffer();
        StringBuffer errors = new StringBuffer();
        // Elements are processed in file order. Export writes the tokenizers first, so they are
        // registered before the DTDs and filters read later in the same file.
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE)
                continue;
            String tag = child.getNodeName();
            if (tag.equals(ExportDefinitions.TOKENIZERS)) {
                for (Node t = child.getFirstChild(); t != null; t = t.getNextSibling()) {
                    if (t.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    // An entry with no text under its name child is skipped without a report line.
                    Text nameText = firstText((Element) t, "name/text()");
                    if (nameText == null)
                        continue;
                    String name = nameText.getData().trim();
                    if (Memory.getMemory().getTokenizer(name) != null) {
                        name = newName(name, optionsMode, "Tokenizer");
                        if (name == null)
                            continue;
                        // The new name is written into the entry itself, so importTokenizer
                        // registers the tokenizer under that name.
                        nameText.setData(name);
                    }
                    StringBuffer buff = new StringBuffer();
                    String report = TokenizerIO.importTokenizer(t, buff, true);
                    result.append("Tokenizer - ").append(buff).append('\n');
                    if (report != null && report.trim().length() > 0)
                        result.append(report.trim()).append('\n');
                }
            } else if (tag.equals("CLaRK_document_dtd")) {
                Text nameText = firstText((Element) child, "dtdname/text()");
                if (nameText == null) {
                    errors.append("A DTD without name is ignored.\n");
                    continue;
                }
                String name = nameText.getData().trim();
                boolean exists = Memory.getMemory().hasDTD(name);
                if (exists) {
                    String chosen = newName(name, optionsMode, "DTD");
                    if (chosen == null)
                        continue;
                    // exists stays true only when the user keeps the same name, which then
                    // overwrites the DTD in memory. For example, with "basic" already present,
                    // choosing "basic2" makes exists false and the DTD is inserted as a new one.
                    exists = chosen.equals(name);
                    nameText.setData(chosen);
                    name = chosen;
                }
                DTDInfo info = DTDIOManager.getDTDInfoFromDOM((Element) child, result, warnings, errors);
                // The DTD reader records its own problems in the shared buffers, so a null result
                // is skipped without another message here.
                if (info == null)
                    continue;
                if (exists)
                    Memory.getMemory().replaceDTD(name, info.getDTD());
                else
                    Memory.getMemory().getDTDManager().insertDTDInfo(info);
                result.append("DTD - ").append(name).append('\n');
            } else if (tag.equals("CLaRK_document_filters")) {
                ClarkFilterIO filterIO = new ClarkFilterIO(null);
                // Name clashes among filters are resolved by ClarkFilterIO from the options mode,
                // without newName. The filters are dumped after each filters element.
                filterIO.getFiltersFromDOM((Element) child, optionsMode);
                Memory.getMemory().dumpFilters();
                result.append(filterIO.getResultMessage());
                warnings.append(filterIO.getWarningMessage());
                errors.append(filterIO.getErrorMessage());
            } else {
                // Unknown tags only produce a warning, and the rest of the file is still imported.
                warnings.append("Unknown definitions '").append(tag).append("' are ignored.\n");
            }
        }
        if (warnings.length() > 0)
            result.append("\nWarnings:\n").append(warnings);
        if (errors.length() > 0)
            result.append("\nErrors:\n").append(errors);
        return result.toString();
    }

    private static Text firstText(Element el, String xpath) {
        // Returns null unless the first XPath result is a Text node. For example, an empty name
        // element has no text child, so it yields null.
        LinkedList l = MainXPath.processXPath(xpath, el);
        return (l.size() > 0 && l.getFirst() instanceof Text) ? (Text) l.getFirst() : null;
    }

    /** The name to import a definition under, or null to skip it. */
    private static String newName(String name, short optionsMode, String kind) {
        // One-element array that getImportedName fills to report whether the user cancelled.
        boolean[] cancel = new boolean[1];
        String chosen = ImportOptionsDialog.getImportedName(name, optionsMode, kind, cancel);
        // A cancel, a null or a blank answer all skip the definition. Otherwise the trimmed name
        // is used.
        if (cancel[0] || chosen == null || chosen.trim().length() == 0)
            return null;
        return chosen.trim();
    }
}
