/*
 * Runs a TripleFSAEngine over the tokens that PrepareWord builds from a DOM node's text and turns
 * each match into a marked range. Every scan loop works the same way: tripleMatch, called at
 * position i, returns a tag name and writes the match end into matches[0]; no match or an empty
 * match moves on one token, and any other match jumps to its end, so matches never overlap.
 * applyTFSAMark only records the tag names and ranges. The applyTFSA methods change the tree
 * through replaceFragment and MarkResult, and count each tag in a shared statistics table. With
 * several models, every model except the last produces a token list that is regenerated into words
 * for the next model, and the last model writes to the tree. When recording is on, alternative
 * segmentations are saved as a TFSABacktrackingPoint on the undo stack, and the first alternative
 * is applied.
 */
package clark.tfsa;

import clark.fa.execute.AbstractWord;
import clark.fa.execute.SegmentRec;
import clark.memory.Memory;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.TFSAUndoEvent;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.Tokenizer;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplyTFSA {
    /**
     * Leaves the tree unchanged: for every non-empty match it appends the tag name to markups and
     * the range from MarkResult.getIndexes to search, so entries at the same index in both lists
     * belong together.
     */
    public static void applyTFSAMark( Node parent, SettingsInfo info, String dtdName, LinkedList search,
            LinkedList markups ) {
        AbstractWord[] word =
                PrepareWord.prepareWord( dtdName, parent, Memory.getMemory().getTokenizer( info.getTokenizer() ),
                        Memory.getMemory().getFilter( info.getFilter() ), info.isNormalizing(),
                        info.getCompiledEFData() );


        // A one-element array works as an out parameter through which tripleMatch reports where
        // the match ends.
        int[] matches = new int[1];
        int i = 0;

        TripleFSAEngine engine =
                new TripleFSAEngine( info.getMatchMode(), info.getMatch(), info.getBools()[ 0 ],
                        info.getBools()[ 1 ], info.getFas() );
        Node border = null;
        // For a text node, its next sibling is kept as border and the work moves up to its parent,
        // because ranges are resolved against the parent's children.
        if( parent.getNodeType() == Node.TEXT_NODE ) {

            border = parent.getNextSibling();
            parent = parent.getParentNode();

        }
        while( i < word.length ) {
            String tagName =
                    engine.tripleMatch( word, i, 0, word.length, matches );
            if( tagName != null ) {
                // An empty match would leave i unchanged and loop forever, so it only moves on one
                // token.
                if( i == matches[ 0 ] )
                    i++;
                else {
                    markups.add( tagName );
                    search.add(MarkResult.getIndexes(word, i, matches[0], parent, border));
                    i = matches[ 0 ];
                }
            } else
                i++;
        }

    }

    /**
     * Builds the words and the engine from one model, turns on recording only when the settings
     * ask for backtracking, and leaves both the marking and the result to applyArrayToTree.
     */
    public static boolean applyTFSA( String dtdName, Node parent_old, SettingsInfo info, Hashtable statistics,
            BacktrackStack backtrackStack ) {
        boolean[] changed = new boolean[ 1 ];
        changed[ 0 ] = false;
        AbstractWord[] word =
                PrepareWord.prepareWord( dtdName, parent_old, Memory.getMemory().getTokenizer( info.getTokenizer() ),
                        Memory.getMemory().getFilter( info.getFilter() ), info.isNormalizing(),
                        info.getCompiledEFData() );

        TripleFSAEngine engine =
                new TripleFSAEngine( info.getMatchMode(), info.getMatch(), info.getBools()[ 0 ],
                        info.getBools()[ 1 ], info.getFas() );

        if( info.isUsingBacktracking() )
            engine.enableBacktrackRecording();

        Node border = null;
        if( parent_old.getNodeType() == Node.TEXT_NODE ) {

            border = parent_old.getNextSibling();
            parent_old = parent_old.getParentNode();

        }

       
        
        return applyArrayToTree( changed, dtdName, word, engine, parent_old, statistics, border, backtrackStack );
    }

    /**
     * Chains the models in order and needs at least one, since models[0] is read unconditionally.
     * The changed flag is shared by every pass. diffEFDatas[j] goes to regenWord for model j, and
     * its entry 0 is never read here.
     */
    public static boolean applyTFSA( String dtdName, Node parent_old,
            SettingsInfo[] models, LinkedList[] diffEFDatas, Hashtable statistics ) {
        SettingsInfo info = models[ 0 ];
        Tokenizer tm = Memory.getMemory().getTokenizer( info.getTokenizer() );
        ClarkFilter fm = Memory.getMemory().getFilter( info.getFilter() );
        AbstractWord[] word = PrepareWord.prepareWord( dtdName, parent_old, tm,
                fm, info.isNormalizing(), info.getCompiledEFData() );

        boolean[] changed = new boolean[ 1 ];
        changed[ 0 ] = false;
        TripleFSAEngine engine = new TripleFSAEngine(
                info.getMatchMode(), info.getMatch(), info.getBools()[ 0 ],
                info.getBools()[ 1 ], info.getFas() );

        Node border = null;
        if( parent_old.getNodeType() == Node.TEXT_NODE ) {

            border = parent_old.getNextSibling();
            parent_old = parent_old.getParentNode();

        }

        // The first pass marks the tree and also returns, in order, the tokens it left unmarked
        // together with what MarkResult adds, which the next model consumes.
        LinkedList list = applyArrayToList( changed, word, engine,
                statistics, dtdName, parent_old,
                parent_old.getOwnerDocument(), border );
          
        // With a single model the loop never runs, so the result is whatever the list pass
        // reported.
        for( int j = 1; j < models.length; j++ ) {

            SettingsInfo info1 = models[ j ];
            // The engine is reused and reset with the next model's settings rather than created
            // again.
            engine.resetValue( info1.getMatchMode(), info1.getMatch(),
                    info1.getBools()[ 0 ], info1.getBools()[ 1 ],
                    info1.getFas() );
            
            Tokenizer tm1 =
                    Memory.getMemory().getTokenizer( info1.getTokenizer() );
            ClarkFilter fm1 = Memory.getMemory().getFilter( info1.getFilter() );
            
            
            // At this point tm, fm and info still describe the previous model; regenWord receives
            // both the old and the new settings, which is why the reassignment comes after this
            // call.
            word = PrepareWord.regenWord( list, dtdName, tm1, fm1,
                    info1.isNormalizing(), parent_old, info1.getCompiledEFData(),
                    diffEFDatas[ j ], tm, fm, info.isNormalizing() );

            info = info1;
            tm = tm1;
            fm = fm1;
            // For example, with three models, j=1 produces a list and j=2 writes to the tree and
            // returns; the undo stack is null, so chained models never record backtracking points.
            if( j + 1 == models.length )
                return applyArrayToTree( changed, dtdName, word, engine,
                        parent_old, statistics, border, null );
            else
                list = applyArrayToList( changed, word, engine, statistics,
                        dtdName, parent_old, parent_old.getOwnerDocument(), border );
        }
        return changed[ 0 ];
    }

    /**
     * Marks every non-empty match directly in the tree, then, when an undo stack is given and
     * recording is on, stores the alternatives and applies the first one; returns the accumulated
     * changed flag.
     */
    private static boolean applyArrayToTree( boolean[] changed, String dtdName,
            AbstractWord[] word, TripleFSAEngine engine, Node parent,
            Hashtable statistics, Node border, BacktrackStack undoStack ) {
        int[] matches = new int[ 1 ];
        int i = 0;

        while( i < word.length ) {
            String tagName =
                    engine.tripleMatch( word, i, 0, word.length, matches );
            if( tagName != null && matches[ 0 ] != i ) {
                try {
                    // A "\w" match is counted in statistics but produces no markup and does not
                    // set changed.
                    if( !tagName.trim().equals( "\\w" ) ) {
                        replaceFragment( parent, border, word, i, matches[ 0 ],
                                dtdName, tagName, null );

                        changed[ 0 ] = true;
                    }

                    // Counts are boxed Integers, replaced by a new object on each hit.
                    Object obj = statistics.get( tagName );
                    if( obj == null )
                        statistics.put( tagName, new Integer( 1 ) );
                    else
                        statistics.put( tagName, new Integer(
                                ( ( Integer ) obj ).intValue() + 1 ) );
                } catch( Exception exc ) {
                }

                // If marking throws, the range stays as it was and its count is not raised, yet
                // scanning still resumes after the range.
                i = matches[ 0 ];
            } else
                i++;
        }
        if( undoStack != null && engine.isBacktrackRecording() ) {

            // produceCombinations must run before getBacktrackSegments; each element of the
            // returned vector is a SegmentRec[] holding one alternative marking.
            engine.produceCombinations();
            Vector allRecs = engine.getBacktrackSegments();

            if( allRecs.size() > 0 ) {
                // The point keeps the parent, words, DTD name and statistics so that any stored
                // choice can be applied again later.
                TFSABacktrackingPoint point =
                        new TFSABacktrackingPoint( parent, word, dtdName,
                                statistics );
                point.setChoices( allRecs );
                
                // Two events with code 5 are pushed, first the point and then the event produced
                // by applying its first choice.
                undoStack.addEvent( 5,
                        point );

            


                try {
                    TFSAUndoEvent event =
                            applyMarking( point, ( SegmentRec[] ) allRecs.firstElement() );

                    undoStack.addEvent(
                            5, event );

                    // changed is set only when applying the first choice succeeds.
                    changed[ 0 ] = true;
                } catch( Exception eee ) {
                    eee.printStackTrace( System.err );
                }

            }

        }
        return changed[ 0 ];
    }

    /**
     * Uses the same scan as applyArrayToTree but also returns, in token order, every token that
     * stayed unmarked, namely unmatched tokens, "\w" ranges and ranges whose marking failed, with
     * whatever MarkResult appends for the marked ones.
     */
    public static LinkedList applyArrayToList( boolean[] changed,
            AbstractWord[] word, TripleFSAEngine engine, Hashtable statistics,
            String dtdName, Node parent, Document doc, Node border ) {
        LinkedList returnResult = new LinkedList();
        int[] matches = new int[ 1 ];

        int i = 0;

        while( i < word.length ) {
            String tagName =
                    engine.tripleMatch( word, i, 0, word.length, matches );
            if( tagName != null && matches[ 0 ] != i ) {
                try {
                    if( tagName.trim().equals( "\\w" ) ) {// context (\w) matches keep their tokens unmarked

                        for( int t = i; t < matches[ 0 ]; t++ )
                            returnResult.add( word[ t ] );

                    } else {
                        replaceFragment( parent, border, word, i, matches[ 0 ],
                                dtdName, tagName, returnResult );

                        changed[ 0 ] = true;
                    }

                    Object obj = statistics.get( tagName );
                    if( obj == null )
                        statistics.put( tagName, new Integer( 1 ) );
                    else
                        statistics.put( tagName, new Integer(
                                ( ( Integer ) obj ).intValue() + 1 ) );
                } catch( Exception exc ) {
                    // the range stays unmarked, so its tokens go on to the next model
                    for( int t = i; t < matches[ 0 ]; t++ )
                        returnResult.add( word[ t ] );
                }

                i = matches[ 0 ];
            } else {
                // An unmatched token is passed on unchanged to the next model.
                returnResult.add( word[ i ] );
                i++;
            }
        }
        return returnResult;
    }

    /**
     * Marks tokens start through end-1, the same exclusive end the scan loops use; the DTD is
     * looked up by name in the Memory singleton, and returnResult is null when the caller is
     * working on the tree only.
     */
    public static void replaceFragment( Node parent, Node border,
            AbstractWord[] word, int start, int end, String dtdName, String text, LinkedList returnResult ) throws Exception {
        SelectRange sr = MarkResult
                .getIndexes( word, start, end, parent, border );

        MarkResult.markResult( parent, sr, Memory.getMemory().getDTD(
                dtdName ), parent.getOwnerDocument(), text, returnResult );
    }

    /**
     * Applies one stored alternative and returns an undo event describing it. Before anything
     * changes, it records the toString() text of each non-element child of the parent, so that
     * calculateChanges can compare the old children with the new ones.
     */
    public static TFSAUndoEvent applyMarking( TFSABacktrackingPoint point,
            SegmentRec[] rec ) throws Exception {
        NodeList oldChs = point.getParent().getChildNodes();
        HashMap nodes2text = new HashMap();
        for( int i = 0; i < oldChs.getLength(); i++ )
            if( oldChs.item( i ).getNodeType() != Node.ELEMENT_NODE )
                nodes2text.put( oldChs.item( i ), oldChs.item( i ).toString() );

        // Each SegmentRec supplies the tag name and a token range. Here the count is raised before
        // marking, and the border is null.
        for( int i = 0; i < rec.length; i++ ) {
            Object obj = point.getStatistics().get( rec[ i ].segment );
            if( obj == null )
                point.getStatistics().put( rec[ i ].segment, new Integer( 1 ) );
            else
                point.getStatistics().put(
                        rec[ i ].segment,
                        new Integer( ( ( Integer ) obj ).intValue() + 1 ) );

            replaceFragment( point.getParent(), null, point.getWord(),
                    rec[ i ].start, rec[ i ].end, point.getDTD(), rec[ i ].segment, null );
        }
        TFSAUndoEvent event =
                new TFSAUndoEvent( rec, point.getStatistics() );

        event.calculateChanges( oldChs, nodes2text, point.getParent() );
        return event;

    }
   

}
