/*
 * Loads a Mate tagger model once, in the constructor, and tags a list of sentences in order.
 * Result i corresponds to input i.
 */
package org.cytaza.clark.plugins.mate_pos;

import is2.data.SentenceData09;
import is2.tag.Options;
import is2.tag.Tagger;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class MatePOSTaggerRunner
{
    public Tagger tagger;
    
    public MatePOSTaggerRunner(String modelLoc) throws FileNotFoundException
    {
        Options optsTagger = new Options(new String[]
        {"-model", modelLoc});
        this.tagger = new Tagger(optsTagger);
    }
    
    public ArrayList<Object> runTagger(ArrayList<Object> sentences)
    {
        ArrayList<Object> tagged = new ArrayList<>(sentences.size());
        
        for (int s = 0; s < sentences.size(); s++)
        {
            // Each element must be a SentenceData09, or the cast throws ClassCastException.
            tagged.add(this.tagger.tag((SentenceData09) sentences.get(s)));
        }
        
        return tagged;
    }   
}
