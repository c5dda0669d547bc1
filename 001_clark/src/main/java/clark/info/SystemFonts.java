package clark.info;

import java.awt.Font;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* This is a class which represents the fonts used by the components of the system
*/
class SystemFonts {
    /**
     * These are the defaults until loadData replaces them; each area has its own ClarkFont
     * instance.
     */
    ClarkFont textWindow=new ClarkFont("Monospaced",Font.PLAIN,12);
    ClarkFont treeWindow=new ClarkFont("Monospaced",Font.PLAIN,12);
    ClarkFont attributeTable=new ClarkFont("Monospaced",Font.PLAIN,12);
    ClarkFont errorMessages=new ClarkFont("Monospaced",Font.PLAIN,12);
    ClarkFont table=new ClarkFont("Monospaced",Font.PLAIN,12);
    ClarkFont field=new ClarkFont("Monospaced",Font.PLAIN,12);

    public Element toDOM(Document doc)
        {
        Element root=doc.createElement("fonts");
        // The parallel arrays pair each font with the comp name written to the file. The loop
        // bound of 6 must match their length, and loadData must recognise the same names.
        ClarkFont[] buffer=new ClarkFont[6];
        String[] comp=new String[6];
        buffer[0]=textWindow;
        comp[0]="textWindow";
        buffer[1]=treeWindow;
        comp[1]="treeWindow";
        buffer[2]=attributeTable;
        comp[2]="attributeTable";
        buffer[3]=errorMessages;
        comp[3]="errorMessages";
        buffer[4]=table;
        comp[4]="table";
        buffer[5]=field;
        comp[5]="field";
        for (int i=0; i<6; i++)  {
            Element fontEl=(Element) doc.createElement("font");
            fontEl.setAttribute("comp", comp[i]);
            fontEl.setAttribute("name", buffer[i].name);
            fontEl.setAttribute("style",""+buffer[i].style);
            fontEl.setAttribute("size",""+buffer[i].size);
            root.appendChild(fontEl);
        }
             
        return root;
    }

    /**
     * node is the first of a sibling chain; parseDOM passes the first child of the fonts element.
     * A font element is accepted only when size and style parse as ints, the size lies between 5
     * and 50 inclusive, and the name is non-empty; size 4 or 51 is ignored, while style is not
     * range-checked. A parse error skips that entry silently, and an unknown comp is ignored.
     */
    public void loadData(Node node)  {
        while (node != null)
            {
            if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                if (node.getNodeName().equals("font"))  {
                    Element el=(Element)node;
                    try {
                        int size=Integer.parseInt(el.getAttribute("size"));
                        int style=Integer.parseInt(el.getAttribute("style"));
                        String name=el.getAttribute("name");
                        String comp=el.getAttribute("comp");
                        if (size>4 && size<51 && name.length()>0)
                        {
                        if (comp.equals("textWindow"))
                            textWindow=new ClarkFont(name,style,size);
                        if (comp.equals("treeWindow"))
                            treeWindow=new ClarkFont(name,style,size);
                        if (comp.equals("attributeTable"))
                            attributeTable=new ClarkFont(name,style,size);
                        if (comp.equals("errorMessages"))
                            errorMessages=new ClarkFont(name,style,size);
                        if (comp.equals("table"))
                            table=new ClarkFont(name,style,size);
                        if (comp.equals("field"))
                            field=new ClarkFont(name,style,size);
                        }
                        
                    }
                    catch (Exception r) {
                    }

                }
            }
        node=node.getNextSibling();
        }
    }
    /**
     * Debug summary with one line per area showing its name, style and size.
     */
    public String toString()   {

        return  "Text: "+textWindow.name+" st= "+textWindow.style+" sz= "+textWindow.size+"\n"+
        "Tree: "+treeWindow.name+" st= "+treeWindow.style+" sz= "+treeWindow.size+"\n"+
        "Attr: "+attributeTable.name+" st= "+attributeTable.style+" sz= "+attributeTable.size+"\n"+
        "Error: "+errorMessages.name+" st= "+errorMessages.style+" sz= "+errorMessages.size+"\n"+
        "Table: "+table.name+" st= "+table.style+" sz= "+table.size+"\n"+
        "Field: "+field.name+" st= "+field.style+" sz= "+field.size;
    }
}
