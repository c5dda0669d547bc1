/*
 * Turns an XML document into sentences for the Mate part-of-speech tagger and runs the tagger on
 * them. The first input element is searched for "s" elements. The text of each one's "tok"
 * descendants is gathered, in document order, into a word array that starts with an artificial
 * root token. Each array is wrapped in a SentenceData09. The whole list then goes to
 * MatePOSTaggerRunner with the fixed model path, and the tagger's output list is returned.
 */
package org.cytaza.clark.plugins.mate_pos;

import clark.dom.impl.ClarkNodeList;
import clark.tools.external.io.IInputPreprocessor;

import is2.data.SentenceData09;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MatePOSTaggerInputAdapter implements IInputPreprocessor
{
    private String modelLoc = "resources/mate/pos150924.BTB-and-IT-fullTags-noLemmas.mdl";
    
    @Override
    public String getName() 
    {
        return "Mate POS Tagger Input Adapter";
    }

    @Override
    public void init(Properties config) throws Exception 
    {
    }

    @Override
    public List<Object> preProcess(List<Object> inputs) throws Exception 
    {
        System.out.println("Mate POS Tagger's preprocessing started.");
        
        // An empty input, or a first input that is not an Element, returns null instead of a list,
        // so callers must handle null.
        if (inputs.size() == 0 || !(inputs.get(0) instanceof Element))
        {
            return null;
        }

        // Only the first input is read; the rest are ignored.
        if (inputs.size() != 1)
        {
            System.out.println("Warning: a single root not expected, ignoring the rest ...");
        }
        
        ArrayList<Object> result = new ArrayList<>();
        Element root = (Element) inputs.get(0);
        
        ClarkNodeList sentences = (ClarkNodeList) root.getElementsByTagName("s");
        for (int indS = 0; indS < sentences.getLength(); indS++)
        {
            SentenceData09 mateSent = new SentenceData09();
            Node sentence = sentences.item(indS);
            if (sentence.getNodeType() == Node.ELEMENT_NODE)
            {
                Element sentElement = (Element) sentence;
                // getElementsByTagName matches "tok" at any depth, so nested tokens are counted
                // too. Example: an "s" with three tokens yields an array of length 4, holding the
                // root at index 0 and the words at indices 1 to 3.
                ClarkNodeList tokList = (ClarkNodeList) sentElement.getElementsByTagName("tok");
                // position 0 holds an artificial root token, the real tokens follow
                String[] wordForms = new String[tokList.getLength() + 1];
                wordForms[0] = "<ROOT-TOK>";
                
                for (int indT = 0; indT < tokList.getLength(); indT++)
                {
                    wordForms[indT + 1] = tokList.item(indT).getTextContent();
                }
                
                mateSent.init(wordForms);
                
                result.add(mateSent);
            }
        }
        
        // Every call builds a new runner, which loads the model from disk again.
        MatePOSTaggerRunner runner = new MatePOSTaggerRunner(modelLoc);
        result = runner.runTagger(result);
        
        return result;
    }
    
}
