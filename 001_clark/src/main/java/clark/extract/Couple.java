/*
 * Pairs a DOM Text node with an int offset in package-visible fields.
 */
package clark.extract;

import org.w3c.dom.Text;

class Couple{
    Text nod;
    int offset;

    Couple(Text nod_, int offset_){
	nod=nod_;
	offset=offset_;
    }
}
