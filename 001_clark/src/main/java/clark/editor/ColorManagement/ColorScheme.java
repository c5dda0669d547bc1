/*
 * Holds an ordered list of coloring rules, each made of an XPath expression text, its compiled
 * form and a color, kept in three parallel vectors that share one index. getColor(Node) runs the
 * compiled rules in list order against a node and returns the color of the first rule that
 * matches. addRecord, replaceRecord and removeRecord always change all three vectors together, so
 * index i names the same rule in each of them.
 */
package clark.editor.ColorManagement;

import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.awt.Color;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.Vector;

import org.w3c.dom.Node;

public class ColorScheme implements Serializable{
    /**
     * Slot 0 holds expression strings, slot 1 compiled expressions and slot 2 colors; all three
     * must stay the same length, or getColor and the index getters go out of step.
     */
    private Vector data[];
   
    public ColorScheme(){
        data = new Vector[3];
        data[0] = new Vector(); //xpath expr.
        data[1] = new Vector(); //compiled xpath expr.
        data[2] = new Vector(); //color
    }
   
    /**
     * The first match wins, so list order sets priority: if rules 0 and 1 both match a node, rule
     * 0's color is returned. A result type other than 1, 2 or 3 never matches.
     */
    public Color getColor(Node x){
        for(int i=0; i<data[1].size(); i++){
            AtomicObject res = MainXPath.executeCanonical((GeneralNode)data[1].get(i), x);
            switch(res.getType()){
                case 1: { // node set
                    LinkedList nodeset = (LinkedList)res.getTarget();
                    // An empty node set is not a match, so control falls through to the next rule.
                    if (nodeset.size() > 0) return (Color)data[2].get(i);
                }; break;
                case 2: { // boolean
                    boolean d = ((Boolean)res.getTarget()).booleanValue();
                    if (d) return (Color)data[2].get(i);
                } break;
                case 3: { // number
                    double d = ((Double)res.getTarget()).doubleValue();
                    // Only a strictly positive number matches: 1.0 returns the color, while 0.0 or
                    // -2.0 moves on to the next rule.
                    if (d > 0) return (Color)data[2].get(i);
                }
                    
            }
  
        }
        // Reached when the scheme is empty or no rule matched; callers get null rather than a
        // default color.
        return null;    
    }
   
    public void addRecord(String xpath, GeneralNode gn, Color col){
        data[0].add(xpath);
        data[1].add(gn);
        data[2].add(col);
    }
   
    /**
     * The index must be within 0..size-1, since Vector.setElementAt throws for any other value.
     */
    public void replaceRecord(int index, String xpath, GeneralNode gn, Color color){
        data[0].setElementAt(xpath, index);
        data[1].setElementAt(gn, index);
        data[2].setElementAt(color, index);
       
       
    }
   
    public void removeRecord(int index){
        data[0].remove(index);
        data[1].remove(index);
        data[2].remove(index);
    }
   
    public int getItemsCount(){
        return data[0].size();
    }
   
    public String getXPath(int i){
        return (String)data[0].get(i);
    }

    public Color getColor(int i){
        return (Color)data[2].get(i);
    }

    /**
     * Returns the live expression vector itself, which ColorSchemeEditor hands to its JList, so
     * later record changes show up in that list.
     */
    public Vector getAllXPaths(){
    	return data[0];
    }
    
    /**
     * The clone gets new vectors, so adding, replacing or removing records on it leaves this
     * scheme's lists unchanged; the string, compiled expression and Color objects are shared
     * between the two.
     */
    public ColorScheme cloneScheme(){
        ColorScheme res = new ColorScheme();
        for(int i=0; i<data[0].size(); i++)
           res.addRecord((String)data[0].get(i), (GeneralNode)data[1].get(i), (Color)data[2].get(i));
        return res;
    }
   
}
