package clark.info;

/**
 *    Represents only name, style and size of a font.
 */
public class ClarkFont {

    public String name;
    public int style, size;

    public ClarkFont(String tname, int tstyle, int tsize){
        name=new String(tname);
        style=tstyle;
        size=tsize;
    }

    /**  Compares this font object with another and returns whether they describe
     * same font.
     */
    public boolean equals(Object o){
        if (!(o instanceof ClarkFont)) return false;
        ClarkFont f=(ClarkFont)o;
        return f.name.equals(name)&&(f.style==style)&&(f.size==size);
    }

    public Object clone(){
        return new ClarkFont(name, style, size);
    }

}
