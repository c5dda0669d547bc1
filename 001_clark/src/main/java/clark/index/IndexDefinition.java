package clark.index;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IndexDefinition implements Serializable
{
  String definitionName;

  /**
   * Its length is the repository count reported by getLength and the table model; every other
   * array below must match it.
   */
  String[] repNames;
  String[] xpaths;
  String[] xpathValues;
  String[] tokenizers;
  HashSet[] repCats;
  boolean[] normalize;

  public IndexDefinition(String name)
  {
    this.definitionName = name;

    this.repNames = new String[0];
    this.xpaths = new String[0];
    this.xpathValues = new String[0];
    this.tokenizers = new String[0];
    this.repCats = new HashSet[0];
    this.normalize = new boolean[0];
  }

  public void addRepDefinition(String name,
                               String xpath,
                               String xpathValue,
                               String tokenizer,
                               HashSet cats,
                               boolean norm)
  {
    // Each array is replaced, not grown, so a reference kept to an old array does not see the new
    // entry.
    this.repNames = extendArray(name, repNames);
    this.xpaths = extendArray(xpath, xpaths);
    this.xpathValues = extendArray(xpathValue, xpathValues);
    this.tokenizers = extendArray(tokenizer, tokenizers);

    HashSet[] newRepCats = new HashSet[this.repCats.length + 1];
    System.arraycopy(this.repCats, 0, newRepCats, 0, this.repCats.length);
    newRepCats[this.repCats.length] = cats;
    this.repCats = newRepCats;

    boolean[] newNorms = new boolean[this.normalize.length + 1];
    System.arraycopy(this.normalize, 0, newNorms, 0, this.normalize.length);
    newNorms[this.normalize.length] = norm;
    this.normalize = newNorms;
  }

  /**
   * Requires 0 <= pos < getLength(); the arrays keep their length, so no other slot moves.
   */
  public void updateRepDefinition(int pos,
                                  String name,
                                  String xpath,
                                  String xpathValue,
                                  String tokenizer,
                                  HashSet cats,
                                  boolean norm)
  {
    this.repNames[pos] = name;
    this.xpaths[pos] = xpath;
    this.xpathValues[pos] = xpathValue;
    this.tokenizers[pos] = tokenizer;
    this.repCats[pos] = cats;
    this.normalize[pos] = norm;
  }

  /**
   * Requires 0 <= pos < getLength(); later entries move down one slot, so row pos+1 becomes row
   * pos.
   */
  public void removeRepDefinition(int pos)
  {
    this.repNames = remElement(pos, this.repNames);
    this.xpaths = remElement(pos, this.xpaths);
    this.xpathValues = remElement(pos, this.xpathValues);
    this.tokenizers = remElement(pos, this.tokenizers);

    HashSet[] newRepCats = new HashSet[this.repCats.length - 1];
    boolean[] newNorms = new boolean[this.normalize.length - 1];

    if (pos > 0)
    {
      System.arraycopy(this.repCats, 0, newRepCats, 0, pos);
      System.arraycopy(this.normalize, 0, newNorms, 0, pos);
    }
    // Copies the tail after pos; skipped when pos is the last slot, since nothing follows it.
    if (pos < this.repCats.length - 1)
    {
      System.arraycopy(this.repCats, pos + 1, newRepCats, pos, this.repCats.length - pos - 1);
      System.arraycopy(this.normalize, pos + 1, newNorms, pos, this.normalize.length - pos - 1);
    }

    this.repCats = newRepCats;
    this.normalize = newNorms;
  }

  public String getName()
  {
    return this.definitionName;
  }

  public void setName(String newName)
  {
    this.definitionName = newName;
  }

  public Vector getRepositoryList()
  {
    Vector result = new Vector();

    for (int i = 0; i < repNames.length; i++)
      result.add(repNames[i]);

    return result;
  }

  public int getLength()
  {
    return this.repNames.length;
  }

  private String[] extendArray(String newVal, String[] data)
  {
    String[] newData = new String[data.length + 1];
    System.arraycopy(data, 0, newData, 0, data.length);
    newData[data.length] = newVal;

    return newData;
  }

  /**
   * Worked example: data of length 4 and pos 1 give a length-3 result holding data[0], data[2],
   * data[3]; for pos 3 the second copy is skipped. An empty array makes new String[-1] throw
   * NegativeArraySizeException.
   */
  private String[] remElement(int pos, String[] data)
  {
    String[] newData = new String[data.length - 1];

    if (pos > 0)
      System.arraycopy(data, 0, newData, 0, pos);

    if (pos < newData.length)
      System.arraycopy(data, pos + 1, newData, pos, newData.length - pos);

    return newData;
  }

  public Element toDOM(Document doc)
  {
    Element root = doc.createElement("IndexDefinition");
    root.setAttribute("name", definitionName);

    for (int i = 0; i < repNames.length; i++)
    {
      Element repNode = doc.createElement("repository");
      root.appendChild(repNode);

      repNode.setAttribute("name", repNames[i]);
      repNode.setAttribute("xpath", xpaths[i]);
      repNode.setAttribute("xpVal", xpathValues[i]);

      // Tokenizer, norm flag and categories are written only for repositories with a tokenizer,
      // and the category set must then be non-null.
      if (tokenizers[i] != null)
      {
        repNode.setAttribute("toke", tokenizers[i]);
        repNode.setAttribute("norm", normalize[i] ? "y" : "n");

        Iterator it = repCats[i].iterator();
        while (it.hasNext())
        {
          Element catEl = doc.createElement("cat");
          catEl.appendChild(doc.createTextNode(it.next().toString()));
          repNode.appendChild(catEl);
        }
      }
    }

    return root;
  }

  public static IndexDefinition parseDefinition(Element node) throws Exception
  {
    String defName = node.getAttribute("name");
    if (defName.length() == 0)
      throw new Exception("Invalid Index Definition name!");

    IndexDefinition result = new IndexDefinition(node.getAttribute("name"));

    NodeList childs = node.getChildNodes();
    for (int i = 0; i < childs.getLength(); i++)
    {
      if (childs.item(i).getNodeType() != Node.ELEMENT_NODE)
        continue;

      Element repNode = (Element)childs.item(i);
      if (!repNode.getNodeName().equals("repository"))
        continue;

      String rName = repNode.getAttribute("name");
      String rXPath = repNode.getAttribute("xpath");
      String rXPVal = repNode.getAttribute("xpVal");
      String toker = repNode.getAttribute("toke");
      if (toker.length() == 0)
        toker = null;
      // Anything but y, including a missing attribute, reads as false.
      boolean norm = repNode.getAttribute("norm").equals("y");

      NodeList catNodes = repNode.getChildNodes();
      HashSet cats = new HashSet(catNodes.getLength());
      for (int k = 0; k < catNodes.getLength(); k++)
      {
        if (!(catNodes.item(k).getNodeType() == Node.ELEMENT_NODE
              && catNodes.item(k).getNodeName().equals("cat")))
          continue;

        // Only a cat element whose first child is a text node contributes; empty cat elements are
        // dropped and repeated values collapse in the set.
        Node txtNode = catNodes.item(k).getFirstChild();
        if (txtNode == null || txtNode.getNodeType() != Node.TEXT_NODE)
          continue;

        cats.add(txtNode.getNodeValue());
      }

      result.addRepDefinition(rName, rXPath, rXPVal, toker, cats, norm);
    }
    return result;
  }

  /**
   * Strings are shared since they are immutable; category sets are cloned so edits to the copy's
   * sets do not reach this definition, and null sets stay null.
   */
  public Object clone()
  {
    IndexDefinition clone = new IndexDefinition(definitionName);

    clone.repNames = new String[repNames.length];
    clone.xpaths = new String[xpaths.length];
    clone.xpathValues = new String[xpathValues.length];
    clone.tokenizers = new String[tokenizers.length];

    clone.repCats = new HashSet[repCats.length];
    clone.normalize = new boolean[normalize.length];

    System.arraycopy(repNames, 0, clone.repNames, 0, repNames.length);
    System.arraycopy(xpaths, 0, clone.xpaths, 0, xpaths.length);
    System.arraycopy(xpathValues, 0, clone.xpathValues, 0, xpathValues.length);
    System.arraycopy(tokenizers, 0, clone.tokenizers, 0, tokenizers.length);
    System.arraycopy(normalize, 0, clone.normalize, 0, normalize.length);
    for (int i = 0; i < repCats.length; i++)
      if (repCats[i] != null)
        clone.repCats[i] = (HashSet)repCats[i].clone();

    return clone;
  }
}
