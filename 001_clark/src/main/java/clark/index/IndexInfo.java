/*
 * Builds or reloads a per-document index made of named repositories, and searches them. One
 * constructor takes a definition and a document root, records the document's timestamp and creates
 * one repository per definition slot, each processing the root at once. The other fills the object
 * from an index file and, on a full load, opens each repository from its own file. Searches
 * compile a query string into an automaton, intersect it with a repository's automaton and map the
 * hits back to nodes.
 */
package clark.index;

import clark.common.ClarkRuntime;
import clark.fa.CharFDA;
import clark.fa.MatrixEx;
import clark.fa.intersect.FAIntersect;
import clark.memory.Memory;
import clark.tfsa.TripleFSAEngine;

import java.util.HashSet;
import java.util.LinkedList;

import org.w3c.dom.Element;

public class IndexInfo
{
  long id;
  String srcDoc;

  /**
   * Parallel to reps, so repNames[i] names reps[i]; reps may stay null after a file load that is
   * not full.
   */
  String[] repNames = null;
  IndexRepository[] reps = null;

  public IndexInfo(IndexDefinition iDef, Element root) throws Exception
  {
    String corpusName = (String)root.getOwnerDocument().getFeature("getCorpusName", "");
    srcDoc = root.getOwnerDocument().getDocumentURI();

    // Identifies the document version by the timestamp Memory holds for this corpus and document
    // URI.
    id = Memory.getMemory().getDocumentTimeStamp(corpusName, srcDoc);

    for (int i = 0; i < iDef.repNames.length; i++)
      addRepository(iDef.repNames[i], iDef.xpaths[i], iDef.xpathValues[i], iDef.tokenizers[i], iDef.repCats[i], iDef.normalize[i], root);
  }

  public IndexInfo(String fileName, boolean fullLoad) throws Exception
  {
    // readIndex must leave repNames set, since a full load reads its length next.
    RepositoryUtils.readIndex(this, fileName);
    if (!fullLoad)
      return;

    // Each repository lives in "<base>$<index><ext>" next to the index file
    reps = new IndexRepository[repNames.length];
    // Takes the last four characters as the extension: for a/b.idx the repositories are a/b$0.idx,
    // a/b$1.idx and so on.
    String fileExt = fileName.substring(fileName.length() - 4);
    for (int i = 0; i < repNames.length; i++)
      reps[i] = new IndexRepository(fileName.substring(0, fileName.length() - 4) + '$' + i + fileExt);
  }

  /**
   * Reuses an already loaded repository when reps is set; otherwise opens
   * <work>/data/index/<fileBase>$<pos>.ind, for example abc$2.ind for the third repository. An
   * unknown name gives null.
   */
  public IndexRepository loadSingleRepository(String repName, String fileBase) throws Exception
  {
    int pos = getRepositoryIndex(repName);

    if (pos == -1)
      return null;

    if (reps != null)
      return reps[pos];

    return new IndexRepository(ClarkRuntime.getWorkPath() + "/data/index/" + fileBase + '$' + pos + ".ind");
  }

  /**
   * Grows both arrays by one, and the new repository indexes root at once, so building the index
   * processes the document once per repository.
   */
  private void addRepository(String name,
                             String xpath,
                             String valueKey,
                             String tokenizer,
                             HashSet cats,
                             boolean normalize,
                             Element root) throws Exception
  {
    int pos;
    if (repNames == null)
    {
      repNames = new String[1];
      reps = new IndexRepository[1];
      pos = 0;
    }
    else
    {
      pos = repNames.length;

      String[] newNames = new String[pos + 1];
      System.arraycopy(repNames, 0, newNames, 0, pos);
      repNames = newNames;

      IndexRepository[] newReps = new IndexRepository[pos + 1];
      System.arraycopy(reps, 0, newReps, 0, pos);
      reps = newReps;
    }

    repNames[pos] = name;
    reps[pos] = new IndexRepository(xpath, valueKey, tokenizer, cats, normalize);
    reps[pos].processDocument(root);
  }

  public LinkedList search(String queryStr)
  {
    if (queryStr == null || queryStr.length() == 0)
      return new LinkedList();

    try
    {
      CharFDA query = new CharFDA("\"" + queryStr + "\"", TripleFSAEngine.se, true);
      return search(new MatrixEx(query));
    }
    catch (Exception eee)
    {
      // Any compile or search failure is printed and turned into an empty result.
      eee.printStackTrace(System.err);
    }

    return new LinkedList();
  }

  public LinkedList search(String queryStr, String repName)
  {
    if (queryStr == null || queryStr.length() == 0)
      return new LinkedList();

    try
    {
      CharFDA query = new CharFDA("\"" + queryStr + "\"", TripleFSAEngine.se, true);
      return search(new MatrixEx(query), repName);
    }
    catch (Exception eee)
    {
      eee.printStackTrace(System.err);
    }

    return new LinkedList();
  }

  public LinkedList search(MatrixEx faQuery)
  {
    if (reps == null || reps.length == 0)
      return new LinkedList();

    // Results from every repository are merged in a set, so a node hit by several repositories
    // appears once and no order is kept.
    HashSet buffer = new HashSet();

    for (int i = 0; i < reps.length; i++)
      buffer.addAll(search(faQuery, reps[i]));

    return new LinkedList(buffer);
  }

  public LinkedList search(MatrixEx faQuery, String repName)
  {
    int pos = getRepositoryIndex(repName);
    if (pos == -1)
      return new LinkedList();

    // Needs reps loaded; a file constructor without a full load leaves it null.
    return search(faQuery, reps[pos]);
  }

  public LinkedList search(MatrixEx faQuery, IndexRepository rep)
  {
    FAIntersect isect = new FAIntersect();
    if (isect == null)
      return new LinkedList();

    HashSet hits = isect.process(rep.getFa(), faQuery);

    return rep.getNodes(hits);
  }

  private int getRepositoryIndex(String repName)
  {
    for (int i = 0; i < this.repNames.length; i++)
      if (this.repNames[i].equals(repName))
        return i;

    return -1;
  }
}
