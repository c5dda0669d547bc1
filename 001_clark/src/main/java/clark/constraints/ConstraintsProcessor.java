package clark.constraints;

import clark.common.ClarkRuntime;
import clark.common.DOMUtils;
import clark.internalFiles.DocumentUtils;
import clark.memory.Memory;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.ConstraintsUndoEvent;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.Toke;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Runs the listed value constraints and constraint groups over a document in the listed order. It
 * can record undo events and backtracking points on a BacktrackStack, so that other choices can be
 * tried when a source gives more than one value.
 */
public class ConstraintsProcessor implements ClarkProcessor {
  private Vector entries;

  private Document resultDoc;

  private String resultMessage;

  private Hashtable statistics;

  /**
   * This is static, so every instance shares it. It is reset before each constraint, so the count
   * that gets registered covers only that constraint.
   */
  private static int applCount = 0;

  private boolean needSave = false; // T if any constraint was applied

  private boolean isSilentMode = false;

  private ConstraintsProcessorHelper constFileManager;

  // ----- Undo related fields -------------
  // T - recording of entries for undo in progress; F otherwise.
  private boolean undoRecording = false;

  private BacktrackStack backtrackStack;

  // Current undo event; saves all modifications done per group/per
  // constraint. If another group/constraint comes in then it is pushed
  // onto the undo stack.
  private ConstraintsUndoEvent undoEvent;

  // ----- End undo related fields ----------

  // Value Constraints only - conditional application(no changes in doc)
  private boolean isConditionalApplication = false;
  private boolean notSatisfiedFound = false;

  /**
   * This leaves constFileManager null, so parseDOM and the group checks cannot run on an instance
   * built this way.
   */
  public ConstraintsProcessor() throws Exception {
  }

  public ConstraintsProcessor(Document query) throws Exception {
    this.constFileManager = new ConstraintsProcessorHelper();
    parseDOM(query);
    checkGroups();
    checkConstraintsInternalData();
  }

  //  Obtain all entries - Constraints and Constraint Groups in the ORDER
  //  they should be executed.
  public void parseDOM(Document query) throws Exception {
    // The list order becomes the execution order. Backtracking points store an index into this
    // list, so entries must not be reordered while the stack holds points.
    LinkedList ll = MainXPath.processXPath("/entry", query.getDocumentElement());

    this.entries = new Vector();

    ListIterator it = ll.listIterator();
    while (it.hasNext()) { // obtain real Constraints and Groups
      Element node = (Element) it.next();
      if (node.getFirstChild() == null) { // empty tag
        continue;
      }

      // The entry name is the trimmed text of the first child. An entry that is only whitespace is
      // skipped, the same as an empty tag.
      String eName = node.getFirstChild().toString().trim();
      if (eName.length() == 0) {
        continue;
      }

      Object realEntry = null;
      if (node.getAttribute("type").equals("group")) {
        // ConstraintGroup entry
        realEntry = this.constFileManager.getConstGroupForApply(eName);
      } else {
        // ValueConstraint entry
        String[] corpusAndConstName = DocumentUtils.splitCorpusAndConst(eName);
        String corpusName = corpusAndConstName[0];
        String constName = corpusAndConstName[1];

        ValueConstraint vc = this.constFileManager.getConstForApply(corpusName, constName);
        if (vc == null) {
          // A standalone constraint that cannot be found stops construction. Missing group members
          // are collected and reported later by checkGroups.
          throw new Exception("Missing Constraint '" + eName + "' in the system!");
        } else {
          vc.setCorpusName(corpusName);
        }
        realEntry = vc;
      }
      this.entries.add(realEntry);
    }

    // Throws when the query has no usable entries, for example when every entry tag is empty.
    if (this.entries.size() == 0) {
      throw new Exception("No constraints/groups to apply!");
    }
  }

  // Check that all the entries in each group are valid
  private void checkGroups() throws Exception {
    // Collects every missing member across all groups before throwing, giving for example "Group
    // entries not found: group 'g'( a b ) .".
    String error = "";

    for (int i = 0; i < this.entries.size(); i++) {
      if (this.entries.get(i) instanceof ConstraintGroup) {
        ConstraintGroup constGroup = (ConstraintGroup) this.entries.get(i);
        String corpusName = constGroup.getCorpusName();
        Vector vcs = constGroup.constNames;

        String message = "";
        for (int k = 0; k < vcs.size(); k++) {
          String constName = (String) vcs.get(k);
          if (this.constFileManager.getConstForApply(corpusName, constName) == null) {
            message += " " + constName;
          }
        }

        if (message.length() > 0) {
          error = error + "group \'" + ((ConstraintGroup) this.entries.get(i)).name + "\'" + "("
              + message + " ) ";
        }
      } // if (this.entries.get(i) instanceof ConstraintGroup
    } // for (int i=0; i<this.entries.size() ; i++)

    if (error.length() > 0) {
      throw new Exception("Group entries not found: " + error + ".");
    }
  }

  private void checkConstraintsInternalData() throws Exception {
    ListIterator it = entries.listIterator();
    while (it.hasNext()) {
      Object entry = it.next();
      if (entry instanceof ValueConstraint) {
        ((ValueConstraint) entry).validateData();
      }
    }
  }

  public boolean processDoc(Document doc, String docName, String dtdName) {
    // Statistics are created once and then kept, so application counts add up over every document
    // processed by this instance.
    if (this.statistics == null) { // clean memory if needed
      this.statistics = new Hashtable();
    }

    this.resultMessage = "";

    // A start position of 0 runs every entry. backtrack passes the position after a recovered
    // entry to resume from there.
    return processDoc(doc, docName, dtdName, 0);
  }

  public boolean processDoc(Document doc, String docName, String dtdName, int startPos) {
    Element root = doc.getDocumentElement(); // root for "/" !!!

    boolean errorStat = false;
    this.needSave = false;

    for (int i = startPos; i < this.entries.size(); i++) {
      ClarkRuntime.checkStop();
      Object constEntry = this.entries.get(i);

      if (constEntry instanceof ValueConstraint) {
        // Reset so that the count registered below covers only this constraint.
        this.applCount = 0;
        // ---- Undo related ----
        ValueConstraint vc = (ValueConstraint) constEntry;
        if (this.undoRecording) {
          // Before a new constraint starts, the previous undo event is pushed only if it recorded
          // changes. This gives one event per constraint, and empty events are dropped.
          if (this.undoEvent != null && this.undoEvent.getChangesCount() > 0) {
            this.backtrackStack.addEvent(2, this.undoEvent);
          }
          this.undoEvent = new ConstraintsUndoEvent(vc, null, root, this.statistics, i);
        }
        // ---- End Undo ----
        errorStat = applyConstraint(root, vc, dtdName, null);
        registerConstrAppl(vc.getName(), vc.getCorpusName(), null, this.applCount);
        if (this.applCount > 0) {
          this.needSave = true;
        }
      } else { // ConstraintGroup entry
        errorStat = applyGroup(root, (ConstraintGroup) constEntry, dtdName, i, null);
      }

      if (errorStat) {
        break;
      }
    } // for (int i=startPos; i<this.entries.size() ; i++)

    // ---- Undo related ----
    if (this.undoRecording && this.undoEvent != null && this.undoEvent.getChangesCount() > 0) {
      this.backtrackStack.addEvent(2, this.undoEvent);
    }
    // ---- End Undo ----

    this.resultDoc = doc;
    this.resultMessage = makeResultMessage(this.statistics);

    return this.needSave;
  }

  public String getResultMessage() {
    return this.resultMessage;
  }

  public String getFinalResultMessage() {
    return this.resultMessage;
  }

  public void setResultMode(int mode) {
  }

  /**
   * After this call entries is null. parseDOM must run again before any processing method is used.
   */
  public void clearData() {
    if (this.entries != null) {
      this.entries.clear();
    }
    this.entries = null;
    this.resultDoc = null;
  }

  public boolean processCurrentDoc(LinkedList processNodes) {
    Long currentDoc = Memory.getMemory().getCurrent();

    if (processNodes == null) {
      processNodes = new LinkedList();
    }
    // An empty or null list is replaced by the document root. When the caller's list is empty, the
    // root is added to that same list.
    if (processNodes.size() == 0) { // use the root element in this case
      Element root = Memory.getMemory().getDocument(currentDoc).getDocumentElement();
      processNodes.add(root);
    }

    boolean noerrorStat = true;

    String dtdName = Memory.getMemory().getDocumentDTDName(currentDoc);
    Constrainer executor = new Constrainer(dtdName);

    for (int i = 0; i < this.entries.size(); i++) {
      Object constEntry = this.entries.get(i);

      if (constEntry instanceof ValueConstraint) {
        ValueConstraint vc = (ValueConstraint) constEntry;
        // Type 4 is never applied directly to processNodes here.
        if (vc.getConstraintType() == 4) {
          continue; // it has to be done on the processNodes' children level!
        }
        noerrorStat = executor.applyValueConstraint(processNodes, vc, false); // without
        // backtracking
      } else { // ConstraintGroup entry
        ConstraintGroup group = (ConstraintGroup) constEntry;

        Vector realConsts = new Vector();
        String corpusName = group.getCorpusName();
        Vector constNames = group.constNames;
        // Group members that cannot be found are silently dropped here. A group left with no
        // members is skipped.
        for (int j = 0; j < constNames.size(); j++) {
          String constName = (String) constNames.get(j);
          ValueConstraint vc = this.constFileManager.getConstForApply(corpusName, constName);
          if (vc != null) {
            realConsts.add(vc);
          }
        }
        if (realConsts.size() == 0) {
          continue;
        }

        noerrorStat = executor.applyGroup(group.contextXPath, realConsts, processNodes);
      } // else // ConstraintGroup entry

      // A false result ends the run, so later entries are not applied.
      if (!noerrorStat) { // not satisfied priority constraint
        break;
      }
    } // for (int i=0; i<this.entries.size() ; i++)

    boolean isModified = executor.isConstraintApplied();
    if (isModified) {
      Memory.getMemory().setCurrentModified(true);
    }
    return isModified;
  }

  /**
   * Hands over the document and drops the reference, so a second call returns null until the next
   * processDoc.
   */
  public Document getResult() {
    Document doc = this.resultDoc;
    this.resultDoc = null;
    return doc;
  }

  // *************************************************
  //                    INTERNAL METHODS
  // *************************************************

  // apply each constraint name for group's context XPath
  private boolean applyGroup(Element root, ConstraintGroup group, String dtdName, int entryIndex,
      ConstraintBacktrackingPoint point) {
    // The group's members are applied, in order, to every element selected by the group's context
    // XPath.
    LinkedList ll = MainXPath.processXPath(group.contextXPath, root);

    Node recoveryContext = null;
    if (point != null) {
      recoveryContext = point.getRecoveryRoot();
    }

    String recoveryVCName = null;
    if (point != null) {
      recoveryVCName = point.getConstraint().getName();
    }

    ListIterator iter = ll.listIterator();
    while (iter.hasNext()) { // context XPath selection
      Node context = (Node) iter.next();

      if (context.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }

      // When resuming from a backtracking point, contexts before the point's recovery root are
      // skipped. Processing restarts at that context.
      if (recoveryContext != null) {
        if (recoveryContext != context) {
          continue;
        } else {
          recoveryContext = null;
        }
      }

      String corpusName = group.getCorpusName();
      Vector constNames = group.constNames;

      for (int i = 0; i < constNames.size(); i++) {
        String constName = (String) constNames.get(i);

        // At the resumed context, members are skipped up to and including the point's constraint.
        // backtrack has already re-evaluated that constraint before calling here.
        if (recoveryVCName != null) {
          if (constName.equals(recoveryVCName)) {
            recoveryVCName = null;
          }
          continue;
        }

        ValueConstraint vc = this.constFileManager.getConstForApply(corpusName, constName);
        // Type 4 members and members that cannot be found are skipped.
        if (vc == null || vc.getConstraintType() == 4) {
          continue;
        }
        this.applCount = 0;

        // ---- Undo related ----
        if (this.undoRecording) {
          if (this.undoEvent != null && this.undoEvent.getChangesCount() > 0) {
            this.backtrackStack.addEvent(2, this.undoEvent);
          }
          // Each member-and-context pair gets its own undo event. The earlier event is pushed
          // first, and only if it holds changes.
          this.undoEvent = new ConstraintsUndoEvent(vc, group.name, (Element) context,
              this.statistics, entryIndex);
        }
        // ---- End Undo ----

        boolean stat = applyConstraint((Element) context, vc, dtdName, null);
        registerConstrAppl(vc.getName(), vc.getCorpusName(), group.name, applCount);
        // modification of the XML file
        if (this.applCount > 0 && vc.getExecMode() == 201) {
          this.needSave = true;
        }

        if (stat) {
          return true;
        }
      } // for (int i=0; i<constNames.size(); i++)
    } // while (iter.hasNext())

    return false;
  }

  // *****************************************************
  // Apply a single Constraint for a given node rooted tree
  // *****************************************************
  // Process:
  // 1. Static source is computed unless the source is local.
  // 2. Definition of the local context - "this" node
  // 3. Find all the source(if any) and target nodes
  // 4. Apply all applicable pairs.
  private boolean applyConstraint(Element root, ValueConstraint vc, String dtdName,
      Node recoveryNode) {
    ClarkRuntime.checkStop();

    int type = vc.getConstraintType();
    // Handle ALL_CHILDREN type
    if (type == 4) {
      // Backtracking support
      if (this.isConditionalApplication) {
        if (!AllChildrenConstrainer.applyAllChildrenConstraint(vc, root, dtdName, new LinkedList(),
            true)) {
          this.notSatisfiedFound = true;
        }
      }
      return false;
    }

    LinkedList xmlSource = null;
    GeneralNode parsedLocal = null;
    // A non-local source (not 100) is computed once for all targets. A local source expression is
    // compiled once and then evaluated for each target.
    if (vc.getSourceType() != 100) {
      xmlSource = ConstraintDataUtils.calculateStaticSource(root.getOwnerDocument(), vc, dtdName);
      if (xmlSource == null) { // no source was found
        return false;
      }
    } else {
      parsedLocal = MainXPath.compile(vc.getSourceExpr());
    }

    LinkedList res = MainXPath.processXPath(vc.getTargetXPath(), root);
    // filter out all non-allowed target nodes
    ConstraintUtils.filterTargets(res, vc.getConstraintType());
    if (res.size() == 0) { // no targets
      return false;
    }

    ListIterator iter = res.listIterator();
    while (iter.hasNext()) { // target nodes selection
      Node currentOne = (Node) iter.next();

      if (currentOne.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }

      // Targets up to and including recoveryNode are skipped. backtrack has already inserted the
      // new choice into that target.
      if (recoveryNode != null) { // skip
        if (recoveryNode == currentOne) {
          recoveryNode = null; // next will be processsed
        }
        continue;
      }
      // note: only NON local sources can cause "PASS", so no CRASH...
      if (xmlSource != null && xmlSource.size() == 0) {
        continue;
      }

      ClarkRuntime.checkStop();
      if (!processSingleNode((Element) currentOne, xmlSource, parsedLocal, dtdName, vc)) {
        // not satisfied constraint was found - terminate
        break;
      }
    } // while (iter.hasNext())

    return false;
  }

  /**
   * Returns false only in conditional mode when the constraint is not satisfied, which ends the
   * caller's target loop. In every other case it returns true.
   */
  private boolean processSingleNode(Element current, LinkedList xmlSource, GeneralNode parsedLocal,
      String dtdName, ValueConstraint vc) {
    LinkedList res = null;
    if (vc.getSourceType() == 100) { // !!! local
      res = ConstraintDataUtils.calculateRelativeSource(current, parsedLocal, vc, dtdName);
    } else { // static
      res = xmlSource;
    }

    // if no source - nothing to do
    if (res == null || res.size() == 0) {
      return true;
    }

    // if more than one source toke and no backtracking - do nothing
    if (!this.undoRecording && !this.isConditionalApplication) {
      if (res.size() > 1) {
        return true;
      }
    }

    // the set of corresponding nodes
    LinkedList existData = ConstraintUtils.retainExistingData(current, vc);

    // it will be (in generalNode !!!) also only one, is tokenized...
    existData = ConstraintDataUtils.tokenizeNodes(existData, dtdName, vc, true);

    // if there is a non-empty intersection between source and target
    // and that switch was not used
    // then nothing to do
    if (!vc.skipIntersectCheck) {
      // A target that already holds one of the source values counts as satisfied and is left as it
      // is.
      if (ConstraintUtils.checkForIntersection(existData, res)) {
        return true;
      }
    }

    // Now we are doing something --- !!!

    if (this.isConditionalApplication) {
      // Backtracking for Value Constraints
      // return OK if source has non-empty intersection with target
      // && skipping intersection check was used
      if (vc.skipIntersectCheck) {
        // With the intersection check skipped, the result depends on whether an intersection
        // exists. Here it reports satisfaction only and makes no change.
        boolean satisfied = ConstraintUtils.checkForIntersection(existData, res);
        if (!satisfied) {
          this.notSatisfiedFound = true;
        }
        return satisfied;
      } else {
        // intersection check was not skipped
        this.notSatisfiedFound = true;
        return false;
      }
    }

    // Order matters here. The changes made so far are pushed first, below the point, so they
    // survive a backtrack to this point. Then the point is pushed, holding all candidate values,
    // and a fresh event collects the changes that follow. A backtrack therefore recovers only the
    // changes made above the point.
    if (this.undoRecording && res.size() > 1) {
      // finalize previous node modifications
      if (this.undoEvent.getChangesCount() > 0) {
        this.backtrackStack.addEvent(2, this.undoEvent);
      }

      // save backtracking point
      this.backtrackStack.addEvent(
          2,
          new ConstraintBacktrackingPoint(vc, this.undoEvent.getConstPosition(), dtdName,
              this.undoEvent.getRecoveryRoot(), current, res));

      this.undoEvent = new ConstraintsUndoEvent(vc, this.undoEvent.getGroup(), this.undoEvent
          .getRecoveryRoot(), this.undoEvent.getStatistics(), this.undoEvent.getConstPosition());
    }

    // Insert the source data
    insertNewValue(current, vc, res.get(0), dtdName);

    return true; // target processed OK
  }

  // Insert the new value into the document
  public void insertNewValue(Element el, ValueConstraint vc, Object val, String dtdName) {
    // This counts even in exec mode 200, where the count is reported as "not satisfied cases".
    this.applCount++;

    if (vc.getExecMode() == 200) {
      return; // no modifications with these constraints
    }

    switch (vc.getConstraintType()) {
    case 1:
      // Wraps the target in a shallow copy of the source element, which carries attributes but no
      // children. The target ends up as the only child of the copy, and undo records only the new
      // parent.
      Element newParent = (Element) (((Element) val).cloneNode(false));
      // Assumption: A NEW ELEMENT NODE !!!
      el.getParentNode().replaceChild(newParent, el);
      // insert el into newParent
      newParent.appendChild(el);

      // ---- Undo related ----
      if (this.undoRecording) {
        this.undoEvent.addEntryInsert(newParent);
      }
      // ---- Undo related ----

      return;

    case 2:
      insertInTarget(val, el, vc, dtdName);
      return;

    case 8:
      String oldValue = null;
      // Distinguishes an absent attribute (null) from an empty one, so that undo can tell whether
      // to remove the attribute or restore its value.
      if (el.getAttributeNode(vc.getTargetAttr()) != null) {
        oldValue = el.getAttribute(vc.getTargetAttr()); // OLD one - for undo
      }

      // attribute value overwrite
      // from check val must be only TOKE
      el.setAttribute(vc.getTargetAttr(), ((Toke) val).getValue());

      // ---- Undo related ----
      if (this.undoRecording) {
        // oldValue is null in case there was no such attribute
        // on the time of modification
        this.undoEvent.addTextChange(el.getAttributeNode(vc.getTargetAttr()), oldValue);
      }
      // ---- Undo related ----

      return;

    default:
      return;

    } // switch
  }

  // "val" is only Tokes or Nodes
  // handling of different Target Types except Move/Delete
  private void insertInTarget(Object value, Element target, ValueConstraint vc, String dtdName) {
    if (value instanceof Toke) { // in this case "insPos=none" is not applicable!
      String txtValue = ((Toke) value).getRealVal();

      // POSITION - simple - depend only on children of target
      // | FIRST - before the first child in NOT EMPTY target
      // | LAST - after the last child in NOT EMPTY target; in EMPTY - just appendChild!
      // | NUMBER - if token by its position in OLD children - the String content -
      // i.e. NO GLOBAL TOKENIZATION!
      LinkedList oldCh = DOMUtils.pickChildren(target);
      if (oldCh.size() == 0) {
        target.appendChild(target.getOwnerDocument().createTextNode(txtValue));
        if (this.undoRecording) {
          this.undoEvent.addEntryInsert(target.getLastChild());
        }

        return;
      } // if (oldCh.size() == 0

      // first, a number included into [1, oldch.size]
      // | | if position = oldChNumber+1 === target.appendChild(value)

      int posCount = vc.insPos - 1; // posCount is count of remaining Tokes,
      // e.g. "1" means "before the second Toke"
      if (posCount < 0) { // position = last in NOT empty target
        // if last is String - it is truly last; else there is no text node

        Node lastCh = target.getLastChild();

        if (lastCh.getNodeType() == Node.TEXT_NODE) { // "modify; no new element
          String oldText = lastCh.toString();

          ((Text) lastCh).appendData(vc.sep + txtValue);

          // ---- Undo related ----
          if (this.undoRecording) {
            this.undoEvent.addTextChange(lastCh, oldText);
          }
          // ---- Undo related ----
        } else { // new text node - before lastCh
          // No trailing text node exists, so a new one is placed before the last child. The
          // previous sibling of lastCh is that new node.
          target.insertBefore(target.getOwnerDocument().createTextNode(txtValue), lastCh);

          // ---- Undo related ----
          if (this.undoRecording) {
            this.undoEvent.addEntryInsert(lastCh.getPreviousSibling());
          }
          // ---- Undo related ----
        } // else

        return;
      } // if last

      // there is an index inside: either FIRST, i.e. position before
      // the first Node,OR,
      // posCount-th remaining Node in skimmed list...

      LinkedList tokenized = ConstraintDataUtils.tokenizeNodes(oldCh, dtdName, vc, false);

      String filterName = vc.getFilter();
      ClarkFilter fi = null;
      if (filterName != null && filterName.length() > 0) {
        fi = Memory.getMemory().getFilter(filterName); // check for removal
      }

      // "posCount" is free Tokes (filtered ones are skipped) remaining
      Node leftSibl = null;
      ListIterator it = tokenized.listIterator(); // start from head
      // Walks forward through non-toke items and through tokes the filter keeps, until posCount
      // reaches 0 or the list ends. Tokes removed by the filter are passed without counting.
      while (it.hasNext() && posCount != 0) { // "posCount" is "how many
        // free Tokes are here
        Object next = it.next();
        if (!(next instanceof Toke) || fi == null || !fi.filterToken(((Toke) next).getCat())) {
          // it is included physically into count!
          posCount--;
        }
      }

      // "posCount" is zero or end-of-list in the case
      // Now look back to the left.
      int offset = 0;
      // Walks back to the nearest non-toke item, summing the lengths of the tokes in between. That
      // sum is the character offset into the text node that follows the item.
      while (it.hasPrevious()) {
        Object el = it.previous();
        if (!(el instanceof Toke)) {
          leftSibl = (Element) el;
          break;
        } else {
          offset += ((Toke) el).getValue().length();
        }
      }

      // leftSibl is non-token!!!
      // if offset=0 then we need to adjoin the text on the right...

      if (offset == 0) {
        Node textNodeRight = null; // the text node following "leftSibl"

        if (leftSibl != null) {
          if (leftSibl.getNextSibling() != null
              && leftSibl.getNextSibling().getNodeType() == Node.TEXT_NODE) {
            textNodeRight = leftSibl.getNextSibling();
          }
        } else if (target.getFirstChild().getNodeType() == Node.TEXT_NODE) { // "first"
          textNodeRight = target.getFirstChild();
        }

        if (textNodeRight != null) { // glue to the right
          String oldValue = textNodeRight.toString(); // backtracking
          String newData = value + vc.sep + oldValue;

          ((Text) textNodeRight).setData(newData);

          // ---- Undo related ----
          if (this.undoRecording) {
            this.undoEvent.addTextChange(textNodeRight, oldValue);
          }
          // ---- Undo related ----

          return;
        }

        // Create a text node on the right if we are here
        Text theNewText = target.getOwnerDocument().createTextNode(txtValue);
        if (leftSibl == null) {
          target.insertBefore(theNewText, target.getFirstChild());
        } else if (leftSibl.getNextSibling() == null) {
          target.appendChild(theNewText);
        } else {
          target.insertBefore(theNewText, leftSibl.getNextSibling());
        }

        // ---- Undo related ----
        if (this.undoRecording) {
          this.undoEvent.addEntryInsert(theNewText);
        }
        // ---- Undo related ----

        return;
      } // if (offset=0)

      // offset <> 0, i.e. glue to the left

      // *** IMPORTANT: OFFSET means how many NEWCHAR'S going RIGHT - to the offset!

      Node txtNode;
      if (leftSibl != null) {
        txtNode = leftSibl.getNextSibling();
      } else { // "first"
        txtNode = target.getFirstChild();
      }

      String oldData = txtNode.toString();
      // For text "abcd" split into the tokes "ab" and "cd", an offset of 2 gives "ab" + sep +
      // value + sep + "cd". The second sep is added only when text remains after the offset.
      String newData = oldData.substring(0, offset) + vc.sep + value;
      if (offset < oldData.length()) {
        newData += vc.sep; // splitting
      }
      newData += oldData.substring(offset);

      ((Text) txtNode).setData(newData);

      // ---- Undo related ----
      if (this.undoRecording) {
        this.undoEvent.addTextChange(txtNode, oldData);
      }
      // ---- Undo related ----

      // ========  END TOKE - related ======
    } else { // the value is XML Element
      int pos = target.getChildNodes().getLength(); // may be ZERO
      // Assumption: - DISCONNECTED NODE is in "value"
      Node newNode = ((Node) value).cloneNode(true);

      // ---- Undo related ----
      if (this.undoRecording) {
        this.undoEvent.addEntryInsert(newNode);
      }
      // ---- Undo related ----

      if (vc.insPos < 0 || vc.insPos > pos) { // last
        target.appendChild(newNode);
      } else { // check insPos

        Node refChild = target.getChildNodes().item(vc.insPos - 1);

        target.insertBefore(newNode, refChild);
      }
    } // else (Node modification case)
  }

  //=================================================================================

  // ----  A PART OF INTERFACE METHODS ----
  public void setSilentMode(boolean silentMode) {
    this.isSilentMode = silentMode;
  }

  public void setBackTrackingEnabled(boolean state, BacktrackStack stack) {
    this.undoRecording = state;
    this.backtrackStack = stack;
  }

  /**
   * The document is changed in place. recovered[0] is true once the stack holds no more points or
   * events to try.
   */
  public Document restoreDocument(Document oldDoc, boolean[] recovered) {

    recovered[0] = backtrack(oldDoc);
    if (!recovered[0]) { // a new choice was applied
      // Update final result message
      this.resultMessage = makeResultMessage(this.statistics);
    }

    return oldDoc;
  }

  /**
   * @return false if a new choice was applied, true if nothing left on the stack
   */
  public boolean backtrack(Document doc) {
    BacktrackStack.Entry entry = this.backtrackStack.popEvent(2);
    // Undo events above a point are recovered in last-in, first-out order until a point with a
    // remaining choice is found. Points with no choices left are discarded.
    while (entry != null) {
      // 1. Check if finalization event
      if (entry.event instanceof ConstraintsUndoEvent) {
        // DO THE ACTUAL DOCUMENT RECOVERY HERE
        ((ConstraintsUndoEvent) entry.event).recoverNodes();

        // Continue popping events
        entry = this.backtrackStack.popEvent(2);
        continue;
      }

      // 2. Found backtracking point
      ConstraintBacktrackingPoint point = (ConstraintBacktrackingPoint) entry.event;

      // Obtain the next choice from the point. If returned null - no more items -
      // pop event again - check it is not a point or end/finalization.
      Object newChoice = point.getNextChoice();

      if (newChoice == null) { // no more choices for this point - skip
        entry = this.backtrackStack.popEvent(2);
        continue;
      }

      // Return point back on the stack after necessary information was obtained from it
      this.backtrackStack.addEvent(2, point);

      // 3. Undo Event creation to remember new data
      String grName = null;

      if (this.entries.get(point.getConstPosition()) instanceof ConstraintGroup) {
        grName = ((ConstraintGroup) this.entries.get(point.getConstPosition())).name;
      }
      this.undoEvent = new ConstraintsUndoEvent(point.getConstraint(), grName,
          point.getTarget(), this.statistics, point.getConstPosition());
      // Application counter
      this.applCount = 0;

      // Apply the constraint to the context node with new choice (data)
      insertNewValue(point.getTarget(), point.getConstraint(), newChoice, point.getDTD());

      // 4. ReEvaluate the constraint for the targets after the point's target
      applyConstraint(point.getRecoveryRoot(), point.getConstraint(), point.getDTD(), point.getTarget());

      // 5. Proceed to the rest constraints in the entries if needed
      int entryPosition = point.getConstPosition();
      Object constEntry = this.entries.get(entryPosition);
      if (constEntry instanceof ConstraintGroup) {
        ConstraintGroup gr = (ConstraintGroup) constEntry;
        registerConstrAppl(point.getConstraint().getName(), point.getConstraint().getCorpusName(),
            gr.name, this.applCount);
        applyGroup(doc.getDocumentElement(), gr, point.getDTD(), entryPosition, point);
      } else {
        registerConstrAppl(point.getConstraint().getName(), point.getConstraint().getCorpusName(),
            null, this.applCount);
      }

      // Continues with the entries after the point's entry, which rebuilds undo events and points
      // for the rest of the run.
      processDoc(doc, null, point.getDTD(), entryPosition + 1);

      return false;
    }

    return entry == null;
  }

  //================================================================================
  //                               INTERNALS
  //================================================================================

  // Should be called after every Constraint Processing. Register number
  // of applications of each constraint and constraint group.
  private void registerConstrAppl(String name, String corpus, String group, int count) {
    // The key is corpus + group + name, or corpus + name for a standalone entry. For example,
    // corpus "c", group "g" and name "n" give "cgn". makeResultMessage must build the same keys.
    String key = corpus + (group == null ? "" : group) + name;

    Integer rec = (Integer) this.statistics.get(key);

    if (rec == null) {
      rec = new Integer(count);
    } else {
      rec = new Integer(rec.intValue() + count);
    }

    this.statistics.put(key, rec);
  }

  // prepares a result message - statistics
  private String makeResultMessage(Hashtable stats) {
    StringBuffer res = new StringBuffer();

    for (int i = 0; i < this.entries.size(); i++) {
      if (this.entries.get(i) instanceof ValueConstraint) {
        ValueConstraint vc = (ValueConstraint) this.entries.get(i);

        Integer applInt = (Integer) this.statistics.get(vc.getCorpusName() + vc.getName());
        int appl = (applInt == null ? 0 : applInt.intValue());
        if (vc.getExecMode() == 200) {
          res.append("   " +
              DocumentUtils.unifyCorpusAndDoc(vc.getCorpusName(), vc.getName()) + " . . . " + appl +
              " not satisfied cases\n");
        } else {
          res.append("   " + DocumentUtils.unifyCorpusAndDoc(vc.getCorpusName(), vc.getName()) + " . . . " +
              appl + " applications\n");
        }

        continue;
      }

      ConstraintGroup gr = (ConstraintGroup) this.entries.get(i);

      String corpusName = gr.getCorpusName();
      res.append("   Constraint Group: " + gr.name + '\n');

      for (int k = 0; k < gr.constNames.size(); k++) {
        // This relies on every group member having been found when the groups were checked in the
        // constructor.
        ValueConstraint vConst = this.constFileManager.getConstForApply(corpusName, (String) gr.constNames
            .get(k));

        Integer applInt = (Integer) this.statistics
            .get(vConst.getCorpusName() + gr.name + vConst.getName());
        int appl = (applInt == null ? 0 : applInt.intValue());

        String corpusAndConst = DocumentUtils.unifyCorpusAndDoc(vConst.getCorpusName(), vConst.getName());
        if (vConst.getExecMode() == 200) {
          res.append("      " + corpusAndConst + " . . . " + appl + " not satisfied cases\n");
        } else {
          res.append("      " + corpusAndConst + " . . . " + appl + " applications\n");
        }
      }

    } // for (int i=0; i<this.entries.size(); i++)

    return res.toString();
  }

  // --- Util methods ---

  // gives access to the entries Vector, e.g. for syntax check.
  public Vector getEntries() {
    return this.entries;
  }

  public void setConditionalUse() {
    this.isConditionalApplication = true;
  }

  public boolean isNotSatisfiedFound() {
    // will return true if any VC was not satisfied at least once for
    // Backtracking, or false otherwise
    return this.notSatisfiedFound;
  }

  public void resetNotSatisfiedFound() {
    this.notSatisfiedFound = false;
  }
}
