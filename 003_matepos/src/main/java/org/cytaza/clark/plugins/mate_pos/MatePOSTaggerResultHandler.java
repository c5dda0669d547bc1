/*
 * Builds a DOM fragment from the tagger's output list. It creates a "root" element with one "sent"
 * child per sentence. Each "sent" gets one "tok" per word, holding the word form as text and the
 * tag from ppos as the "ana" attribute.
 */
package org.cytaza.clark.plugins.mate_pos;

import clark.tools.external.io.IResultInterceptor;

import is2.data.SentenceData09;

import java.util.ArrayList;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MatePOSTaggerResultHandler implements IResultInterceptor
{
    public String getName() 
    {
        return "Mate POS Tagger Result Handler";
    }

    public void init(Properties config) throws Exception 
    {
    }

    @Override
    public Object processResult(Object result, Document owner) throws Exception 
    {
        Element rootElement = owner.createElement("root");
        // Only an ArrayList is accepted. Its elements are cast to SentenceData09 unchecked, so a
        // wrong element type fails only when it is read.
        if (!(result instanceof ArrayList))
        {
            throw new Exception("Inappropriate usage - list expected");
        }
        
        @SuppressWarnings("unchecked")
        ArrayList<SentenceData09> res = (ArrayList<SentenceData09>) result;
        
        for (int indS = 0; indS < res.size(); indS++)
        {
            Element sentence = owner.createElement("sent");            
            // index 0 is the artificial root token and is skipped
            for (int indT = 1; indT < res.get(indS).forms.length; indT++)
            {
                Element token = owner.createElement("tok");
                // The new token has no children, so getLastChild() returns null, and insertBefore
                // with a null reference simply appends the text node.
                token.insertBefore(owner.createTextNode(res.get(indS).forms[indT]), token.getLastChild());
                // ppos is indexed in step with forms, so it must be at least as long as forms.
                token.setAttribute("ana", res.get(indS).ppos[indT]);
                
                sentence.appendChild(token);
            }
            
            rootElement.appendChild(sentence);
        }
        
        System.out.println("POS Tagger's processing done!");
        return rootElement;
    }    
}
