/*
 * Compares the element data of two grammars and returns, in the second grammar's order, the
 * element names whose key lists match the first grammar's in expression, tokenizer and
 * normalization. Each data array holds parallel lists: names at index 0, lists of GrammarKey at 1
 * and Boolean grammar-use flags at 2.
 */
package clark.tfsa;

import clark.sort.keys.GrammarKey;

import java.util.LinkedList;

public class ApplyTFSADialog {

       
    public static LinkedList diffEFData( LinkedList[]efdata1, LinkedList[]efdata2, String tm1, String tm2, 
            boolean n1, boolean n2  ) {
        LinkedList ret=new LinkedList();
        for(int i=0;i<efdata2[0].size();i++) {
            
            String el2=( String )efdata2[0].get( i );
            LinkedList xpath2=( LinkedList )efdata2[1].get( i );
            boolean useGram2=( (Boolean)efdata2[2].get( i ) ).booleanValue(); 
            
            // indexOf finds only the first matching name, and names that are absent from the first
            // grammar are skipped.
            int index=efdata1[0].indexOf( el2 );
            if(index==-1) continue;
            LinkedList xpath1=( LinkedList )efdata1[ 1 ].get( index );
            boolean useGram1=( (Boolean)efdata1[2].get( index ) ).booleanValue(); 
            
            if(xpath1.size()!=xpath2.size())  //empty set is also checked here
                continue;
            boolean ok=true;
            for(int k=0;k<xpath2.size();k++) {
                GrammarKey key1=(GrammarKey)xpath1.get( k );
                GrammarKey key2=(GrammarKey)xpath2.get( k );
                String exp1=key1.getKey();
                String exp2=key2.getKey();
                
                String tok1=null;
                boolean norm1=false;
                // When the flag is true, the grammar-wide tokenizer and normalization setting take
                // the place of the key's own values.
                if(useGram1) {
                    tok1=tm1;
                    norm1=n1;
                }
                else {
                    tok1=key1.getTokenizer();
                    norm1=key1.getNormalize();
                }
                
                String tok2=null;
                boolean norm2=false;
                if(useGram2) {
                    tok2=tm2;
                    norm2=n2;
                }
                else {
                    tok2=key2.getTokenizer();
                    norm2=key2.getNormalize();
                }
                
                // Only one side having a tokenizer counts as a mismatch; two missing tokenizers
                // count as the same.
                if((tok1!=null&&tok2==null)||(tok1==null&&tok2!=null)) {
                    ok=false;
                    break;
                }
                
                // Once past the check above, a null tok1 means tok2 is null too, so only the
                // expressions are compared; for example, two null tokenizers with the same
                // expression go on to the normalization check.
                if((!exp1.equals( exp2 ))||( tok1!=null&&!tok1.equals( tok2 ) )) {
                    ok=false;
                    break;
                }
                if(norm1!=norm2) {
                    ok=false;
                    break;
                }
            }//for k
            
            // A name that occurs more than once in efdata2 can be added more than once.
            if(ok)
                ret.add( el2 );
            
        }//for i
        return ret;
    } //diffEFData
}
