/*
 * Parses a neuralnetworkquery into fields shared by every later run, then learns an attribute from
 * feature values and fills it in. learnAndLabel splits the selected elements into those that have
 * the attribute (training) and those that lack it (to label). It maps each distinct "index:value"
 * feature key to one input and each distinct attribute value to one output class. It trains
 * Network for a number of epochs and writes the predicted class names. processDoc records the
 * changes on a backtrack stack for restoreDocument, while processCurrentDoc works on the editor's
 * current document, recording through the undo field and refreshing the views.
 */
package clark.matrix;

import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.undo.UndoManager;
import clark.memory.Memory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.InsertAttrUndoEvent;
import clark.validator.Validator;
import clark.xpath.AtomicObject;
import clark.xpath.Executor;
import clark.xpath.MainXPath;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Processor of the NNetwork tool: a neural network (one hidden layer of sigmoid units, softmax
 * output) learns the value of an attribute of the elements selected by an XPath from the values
 * of feature XPaths (each value is one input), on the elements that have the attribute, and then
 * sets the attribute on the selected elements that lack it.
 * <p>Query: &lt;neuralnetworkquery toolName="NeuralNetwork" hidden="8" epochs="200" rate="0.3"&gt;
 * &lt;xpath&gt;nodes&lt;/xpath&gt; &lt;attribute&gt;name&lt;/attribute&gt; &lt;feature&gt;XPath&lt;/feature&gt;...
 * &lt;/neuralnetworkquery&gt;
 */
public class NNProcessor implements ClarkProcessor
{
  /**
   * Equal to NNManager's TOOL_ID; it also keys this tool's entries on the backtrack stack in
   * processDoc and restoreDocument.
   */
  private static final int TOOL_ID = 28;

  private String xpath;
  private String attribute;
  private Vector<String> features = new Vector<String>();
  /**
   * These act as defaults: parseDOM passes the current value to intAttr, so an empty query
   * attribute keeps whatever value the field already holds.
   */
  private int hidden = 8;
  private int epochs = 200;
  private double rate = 0.3;

  private Document resultDoc;
  private String resultMessage;
  private boolean silentMode = false;
  private boolean undoRecording = false;
  private BacktrackStack undoEvents = null;
  /** the editor's undo of the current document, while processCurrentDoc runs */
  private UndoManager undo = null;

  public NNProcessor(Document query) throws Exception
  {
    parseDOM(query);
  }

  public void parseDOM(Document query) throws Exception
  {
    Element root = query.getDocumentElement();
    LinkedList<Node> ll = MainXPath.processXPath("/xpath/text()", root);
    if (ll.size() == 0 || ll.getFirst().getNodeValue().trim().length() == 0) throw new Exception("XPath not specified!");
    xpath = ll.getFirst().getNodeValue().trim();
    // Compiled while parsing, before any document is processed; the result is not stored.
    MainXPath.compile(xpath);
    ll = MainXPath.processXPath("/attribute/text()", root);
    // Only a testName result of -1 lets the name through.
    if (ll.size() == 0 || Validator.testName(ll.getFirst().getNodeValue().trim()) != -1)
      throw new Exception("No valid attribute name specified!");
    attribute = ll.getFirst().getNodeValue().trim();
    // Cleared so that parsing a second query replaces the features instead of adding to them.
    features.clear();
    for (Node n : MainXPath.processXPath("/feature/text()", root))
    {
      String f = n.getNodeValue().trim();
      if (f.length() == 0) continue;
      MainXPath.compile(f);
      features.add(f);
    }
    if (features.size() == 0) throw new Exception("No feature XPath specified!");
    hidden = intAttr(root, "hidden", hidden);
    epochs = intAttr(root, "epochs", epochs);
    // A non-numeric rate makes parseDouble throw NumberFormatException out of parseDOM.
    if (root.getAttribute("rate").trim().length() > 0) rate = Double.parseDouble(root.getAttribute("rate").trim());
  }

  private static int intAttr(Element el, String name, int def) throws Exception
  {
    String v = el.getAttribute(name).trim();
    if (v.length() == 0) return def;
    // A non-numeric value throws NumberFormatException; "0" or "-3" fails the positivity check
    // below.
    int i = Integer.parseInt(v);
    if (i <= 0) throw new Exception("The value of " + name + " must be positive!");
    return i;
  }

  /** the feature values of a node, as "feature index:value" keys */
  private String[] featureKeys(Node node)
  {
    String[] keys = new String[features.size()];
    for (int i = 0; i < keys.length; i++)
    {
      AtomicObject ao = MainXPath.processXPathCanonical(features.get(i), node);
      Executor.toString(ao);
      String value = String.valueOf(ao.getTarget());
      // The feature index prefix keeps equal values of different features apart: value N from
      // features 0 and 1 gives keys "0:N" and "1:N", which are two separate inputs.
      keys[i] = i + ":" + value;
    }
    return keys;
  }

  /**
   * Trains on the selected elements that have the attribute and labels those that do not.
   * @return the number of labelled elements, -1 when there is nothing to learn from
   */
  private int learnAndLabel(Document doc, InsertAttrUndoEvent event)
  {
    LinkedList<Element> train = new LinkedList<Element>(), label = new LinkedList<Element>();
    for (Node n : MainXPath.processXPath(xpath, doc.getDocumentElement()))
      if (n.getNodeType() == Node.ELEMENT_NODE)
        (((Element) n).hasAttribute(attribute) ? train : label).add((Element) n);
    // -1 means nothing could be learned, 0 means nothing needed labelling; processDoc and
    // processCurrentDoc treat both as a run without changes.
    if (train.size() == 0) { resultMessage = "No selected element has the attribute '" + attribute + "' to learn from."; return -1; }
    if (label.size() == 0) { resultMessage = "No selected element lacks the attribute '" + attribute + "'."; return 0; }

    Map<String, Integer> inputs = new HashMap<String, Integer>();
    Vector<String> classes = new Vector<String>();
    Vector<String[]> x = new Vector<String[]>();
    Vector<Integer> y = new Vector<Integer>();
    for (Element el : train)
    {
      String[] keys = featureKeys(el);
      // Indices are handed out in first-seen order, with the map's size as the next index: keys
      // "0:a","1:b" get 0 and 1, and a later "0:c" gets 2.
      for (String k : keys) if (!inputs.containsKey(k)) inputs.put(k, inputs.size());
      String cls = el.getAttribute(attribute);
      // Classes are numbered in first-seen order, and y holds each training element's class index.
      if (!classes.contains(cls)) classes.add(cls);
      x.add(keys);
      y.add(classes.indexOf(cls));
    }
    // With only one class the softmax output is always 1.0, so classify returns 0 and every
    // element gets that single value.
    Network net = new Network(inputs.size(), hidden, classes.size());
    // Each epoch updates the weights once per training element, always in the same order.
    for (int e = 0; e < epochs; e++)
      for (int i = 0; i < x.size(); i++)
        net.train(encode(x.get(i), inputs), y.get(i), rate);

    int correct = 0;
    // Counts how many training elements the trained network gets right; the message reports this
    // as "learned".
    for (int i = 0; i < x.size(); i++) if (net.classify(encode(x.get(i), inputs)) == y.get(i)) correct++;
    for (Element el : label)
    {
      // Keys never seen in training have no input and are dropped by encode; an element with only
      // new values becomes a zero vector and is classified by the biases alone.
      el.setAttribute(attribute, classes.get(net.classify(encode(featureKeys(el), inputs))));
      // event is null when called from processCurrentDoc, and undo is null when called from
      // processDoc, so each run records through only one of the two.
      if (event != null) event.addEntry(el, null);
      if (undo != null) undo.putEvent(10, el.getAttributeNode(attribute));
    }
    resultMessage = "Trained on " + train.size() + " element(s) (" + classes.size() + " values, " + correct
        + " learned), set '" + attribute + "' on " + label.size() + " element(s).";
    return label.size();
  }

  private static double[] encode(String[] keys, Map<String, Integer> inputs)
  {
    // Gives 1.0 at the index of each known key and 0 elsewhere, so a vector has at most
    // features.size() ones.
    double[] v = new double[inputs.size()];
    for (String k : keys)
    {
      Integer i = inputs.get(k);
      if (i != null) v[i] = 1.0;
    }
    return v;
  }

  /** a network of one hidden sigmoid layer and a softmax output, trained by gradient descent */
  private static class Network
  {
    /**
     * Row i holds the weights into unit i; column in (or hid) is the bias, which acts as a
     * constant input of 1.
     */
    double[][] w1, w2;	// [to][from], the last column is the bias
    /**
     * Buffers overwritten by every forward call; train and classify read them right after their
     * own forward.
     */
    double[] h, o;

    Network(int in, int hid, int out)
    {
      // The fixed seed gives the same starting weights, and so the same labels, for the same data
      // and parameters.
      Random random = new Random(1);
      w1 = new double[hid][in + 1];
      w2 = new double[out][hid + 1];
      for (double[] row : w1) for (int j = 0; j < row.length; j++) row[j] = random.nextGaussian() * 0.5;
      for (double[] row : w2) for (int j = 0; j < row.length; j++) row[j] = random.nextGaussian() * 0.5;
      h = new double[hid];
      o = new double[out];
    }

    void forward(double[] x)
    {
      for (int i = 0; i < h.length; i++)
      {
        // The sum starts with the bias in the extra column.
        double s = w1[i][x.length];
        for (int j = 0; j < x.length; j++) s += w1[i][j] * x[j];
        h[i] = 1.0 / (1.0 + Math.exp(-s));
      }
      double max = Double.NEGATIVE_INFINITY, sum = 0;
      for (int i = 0; i < o.length; i++)
      {
        double s = w2[i][h.length];
        for (int j = 0; j < h.length; j++) s += w2[i][j] * h[j];
        o[i] = s;
        max = Math.max(max, s);
      }
      // Subtracting the largest logit keeps exp from overflowing: logits 1000 and 999 become
      // exp(0)=1 and exp(-1)=0.37, giving 0.73 and 0.27 instead of Infinity/NaN.
      for (int i = 0; i < o.length; i++) sum += (o[i] = Math.exp(o[i] - max));
      for (int i = 0; i < o.length; i++) o[i] /= sum;
    }

    void train(double[] x, int target, double rate)
    {
      forward(x);
      double[] dOut = new double[o.length];
      // The cross-entropy gradient of softmax logits: o=[0.7,0.3] with target 0 gives
      // dOut=[-0.3,0.3].
      for (int i = 0; i < o.length; i++) dOut[i] = o[i] - (i == target ? 1 : 0);
      double[] dHid = new double[h.length];
      // Hidden deltas must be computed before w2 is updated below, since they use the weights the
      // forward pass used; h(1-h) is the sigmoid derivative.
      for (int j = 0; j < h.length; j++)
      {
        double s = 0;
        for (int i = 0; i < o.length; i++) s += dOut[i] * w2[i][j];
        dHid[j] = s * h[j] * (1 - h[j]);
      }
      for (int i = 0; i < o.length; i++)
      {
        for (int j = 0; j < h.length; j++) w2[i][j] -= rate * dOut[i] * h[j];
        w2[i][h.length] -= rate * dOut[i];
      }
      for (int i = 0; i < h.length; i++)
      {
        // With 0/1 inputs, only the weights of inputs that are 1 change, plus the bias.
        for (int j = 0; j < x.length; j++) w1[i][j] -= rate * dHid[i] * x[j];
        w1[i][x.length] -= rate * dHid[i];
      }
    }

    int classify(double[] x)
    {
      forward(x);
      int best = 0;
      // The strict comparison breaks ties in favour of the lowest class index.
      for (int i = 1; i < o.length; i++) if (o[i] > o[best]) best = i;
      return best;
    }
  }

  public boolean processDoc(Document doc, String docName, String dtdName)
  {
    resultDoc = doc;
    InsertAttrUndoEvent event = new InsertAttrUndoEvent(attribute);
    // learnAndLabel fills resultMessage, which getResultMessage reports afterwards.
    int count = learnAndLabel(doc, event);
    // When recording is on, setBackTrackingEnabled must already have supplied a stack; runs that
    // labelled nothing push no entry.
    if (undoRecording && count > 0) undoEvents.addEvent(TOOL_ID, event);
    return count > 0;
  }

  /** learns on the current document of the editor and labels it */
  public boolean processCurrentDoc(LinkedList<Node> queryNode) throws Exception
  {
    Memory memory = Memory.getMemory();
    Long docIndex = memory.getCurrent();
    if (docIndex == null) throw new Exception("No current document!");
    Document doc = memory.getDocument(docIndex);
    // Stored in the field so that learnAndLabel records each new attribute with the editor undo.
    undo = memory.getDocumentUndo(docIndex);
    int count = learnAndLabel(doc, null);
    // Closes the events of this run; resetting to null keeps later processDoc runs out of the
    // editor undo.
    if (undo != null) undo.undoCompleted();
    undo = null;
    if (!silentMode)
      JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, resultMessage, "Neural Network",
          count > 0 ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
    // Returns before marking the document modified, so a run without changes leaves the editor
    // state alone.
    if (count <= 0) return false;
    memory.setCurrentModified(true);
    XMLTreeModelZ treeModel = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
    // Reloads the active tree and the text views, which would otherwise still show the document
    // without the new attributes.
    if (treeModel != null) treeModel.setDocument(doc, docIndex);
    ClarkEditor.getDesktop().refreshAllTextAreas(docIndex);
    return true;
  }

  public Document getResult()
  {
    // Hands the document over once; a second call returns null until processDoc runs again.
    Document doc = resultDoc;
    resultDoc = null;
    return doc;
  }

  /**
   * This tool has a single way of producing results, so the mode is ignored.
   */
  public void setResultMode(int mode) {}

  public void clearData()
  {
    resultDoc = null;
    resultMessage = null;
  }

  public String getResultMessage() { return resultMessage; }

  public String getFinalResultMessage() { return resultMessage; }

  public void setSilentMode(boolean mode) { silentMode = mode; }

  public void setBackTrackingEnabled(boolean bt, BacktrackStack bs)
  {
    undoRecording = bt;
    undoEvents = bs;
  }

  /** removes the attributes set by the last run; recovered[0] is always true */
  public Document restoreDocument(Document oldDoc, boolean[] recovered)
  {
    recovered[0] = true;
    // Needs a prior setBackTrackingEnabled with a stack; popEvent returns null when the stack
    // holds no entry for this tool, and then nothing is undone.
    BacktrackStack.Entry entry = undoEvents.popEvent(TOOL_ID);
    if (entry != null) ((InsertAttrUndoEvent) entry.event).recoverNodes();
    return oldDoc;
  }
}
