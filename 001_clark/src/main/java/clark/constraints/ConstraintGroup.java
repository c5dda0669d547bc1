package clark.constraints;

import clark.internalFiles.DocumentManager;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConstraintGroup implements Serializable {  
    public String name;
    public Vector constNames;
    public String contextXPath;

	public ConstraintGroup(String gName, Vector cNames, String xpath) {
        name = gName;
        constNames = cNames;
        contextXPath = xpath;
    }

    public Element toDOM(Document doc) {

        // This local shadows the name field, which is why the field is read below as this.name.
        Element name;
        Element entry;
        Element context;
        Element root;

        root = doc.createElement("group");

        name = doc.createElement("name");
        name.appendChild(doc.createTextNode(this.name));
        root.appendChild(name);

        context = doc.createElement("context");
        context.appendChild(doc.createTextNode(this.contextXPath));
        root.appendChild(context);

        // A null constNames gives a group with no entry elements, and DOM2Groups would then drop
        // such a group when reading it back.
        if (constNames != null) {
            for (int i = 0; i < constNames.size(); i++) {
                entry = doc.createElement("entry");
                entry.appendChild(doc.createTextNode((String) constNames.get(i)));
                root.appendChild(entry);
            }
        }
        return root;
    }

    public static LinkedList DOM2Groups(Node root) {
        LinkedList allGr = null;

        if (root == null) {
            return null;
        }

        try {
            // A parse error is swallowed, so it ends like a tree with no matches and null is
            // returned.
            allGr = MainXPath.processXPath("/group", root);
        } catch (ParseException pe) {}

        if (allGr == null || allGr.size() == 0) {
            return null;
        } else {
            LinkedList result = new LinkedList();

            for (ListIterator iter = allGr.listIterator(); iter.hasNext();) {
                Element node = (Element) (iter.next());

                String newName = null, newContext = null;
                Vector newEntries = new Vector();

                NodeList ch = node.getChildNodes();

                for (int i = 0; i < ch.getLength(); i++) {
                    if (ch.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        Element current = (Element) (ch.item(i));

                        String tag = current.getTagName();

                        if (tag.equals("name")) {
                            // getValue yields null for missing or blank text, so such a name
                            // counts as absent; if a tag repeats, the last one overrides the
                            // earlier ones.
                            newName = ConstraintUtils.getValue(current);
                        } else if (tag.equals("context")) {
                            newContext = ConstraintUtils.getValue(current);
                        } else if (tag.equals("entry")) {
                            String entryName = ConstraintUtils.getValue(current);

                            if (entryName != null) {
                                newEntries.add(entryName);
                            }
                        }
                    }
                }

                // Incomplete groups are skipped without notice: one with a name and a context but
                // no non-blank entry is left out, so the result may be an empty list rather than
                // null.
                if (newName != null && newContext != null
                        && newEntries.size() != 0) {
                    result.add(new ConstraintGroup(newName, newEntries, newContext));
                }
            }

            return result;
        }
    }

    public String getCorpusName() {
        return DocumentManager.getManager().getCorpusName(name);
    }
}
