package clark.extract;

import clark.common.ClarkRuntime;
import clark.fa.execute.AbstractWord;
import clark.memory.Memory;
import clark.tfsa.MarkResult;
import clark.tfsa.PrepareWord;
import clark.tfsa.ReturnResult;
import clark.tfsa.SelectRange;
import clark.tfsa.SettingsInfo;
import clark.tfsa.TripleFSAEngine;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Concordance of a grammar search in text-only mode: the mark-up is ignored, so the left
 * context, the match and the right context of every hit are written as plain text (LC, I, RC).
 * The contexts run to the borders of the searched node, or of the restricted span when there is a
 * restriction query.
 */
public class SpecialConc {

    /**
     * @return the running number of hits after this node
     */
    public static int applyTFSASpecial(ConcordanceProcessor processor, SettingsInfo info, SettingsInfo restInfo,
                                       Element parent, Document doc, String dtdName, int number, Element root) {
        AbstractWord[] word = PrepareWord.prepareWord(dtdName, parent,
                Memory.getMemory().getTokenizer(info.getTokenizer()), Memory.getMemory().getFilter(info.getFilter()),
                info.isNormalizing(), info.getCompiledEFData());
        // One-element arrays act as out parameters: tripleMatch writes the end index of its match
        // into element 0.
        int[] restrictions = new int[1];
        int[] matches = new int[1];
        TripleFSAEngine restEngine = null;
        if (restInfo != null)
            restEngine = new TripleFSAEngine(restInfo.getMatchMode(), restInfo.getMatch(), restInfo.getBools()[0],
                    restInfo.getBools()[1], restInfo.getFas());
        TripleFSAEngine engine = new TripleFSAEngine(info.getMatchMode(), info.getMatch(), info.getBools()[0],
                info.getBools()[1], info.getFas());

        // lindex walks the possible starts of restricted spans. Without a restriction the outer
        // loop runs once, over all words.
        int lindex = 0;
        while (lindex < word.length) {
            ClarkRuntime.checkStop();
            int start = 0;
            int i = 0;
            int length = word.length;
            if (restEngine != null) {
                // The restriction is matched from lindex over the whole word array.
                // restrictions[0] is the end of the span.
                String tag = restEngine.tripleMatch(word, lindex, start, length, restrictions);
                // No restricted span starts here, or it is empty: try the next word.
                if (tag == null || restrictions[0] == lindex) {
                    lindex++;
                    continue;
                }
                start = lindex;
                i = lindex;
                length = restrictions[0];
            }
            // The span borders give the start of every LC and the end of every RC in this span.
            SelectRange outer = MarkResult.getIndexes(word, start, length, parent, null);
            matches[0] = -1;
            while (i < length) {
                ClarkRuntime.checkStop();
                String tagName = engine.tripleMatch(word, i, start, length, matches);
                // A miss or an empty match moves on by one word.
                if (tagName == null || matches[0] == i) {
                    i++;
                    continue;
                }
                // The hit's borders. LC runs from the span start to the hit start, RC from the hit
                // end to the span end.
                SelectRange inner = MarkResult.getIndexes(word, i, matches[0], parent, null);
                Element line = processor.createConcordanceElement(number);
                line.appendChild(textElement(doc, "LC", ReturnResult.cloneDataInRange(doc, outer.getNode1(),
                        outer.getPos1(), inner.getNode1(), inner.getPos1())));
                line.appendChild(textElement(doc, "I", ReturnResult.cloneDataInRange(doc, inner.getNode1(),
                        inner.getPos1(), inner.getNode2(), inner.getPos2())));
                line.appendChild(textElement(doc, "RC", ReturnResult.cloneDataInRange(doc, inner.getNode2(),
                        inner.getPos2(), outer.getNode2(), outer.getPos2())));
                root.appendChild(line);
                // number keeps counting across nodes, and the caller passes the returned value on
                // to the next node.
                number++;
                // Hits never overlap: the search goes on after the match.
                i = matches[0];
            }
            if (restEngine == null)
                return number;
            // The next span search starts at this span's end. If the end is not past lindex, it
            // steps by one so the loop cannot stall; for example, a span from 3 to 7 moves lindex
            // to 7.
            lindex = restrictions[0] <= lindex ? lindex + 1 : restrictions[0];
        }
        return number;
    }

    /**
     * An element of the given name holding only the text of fragment.
     */
    private static Element textElement(Document doc, String name, Node fragment) {
        Element el = doc.createElement(name);
        String text = fragment == null ? "" : fragment.getTextContent();
        if (text != null && text.length() > 0)
            el.appendChild(doc.createTextNode(text));
        return el;
    }
}
