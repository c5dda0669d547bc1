/*
 * Wraps a stored query of value constraints as a condition that a document passes only when
 * processing it finds no unsatisfied constraint. The constructor loads the query by its combined
 * corpus-and-document description and builds one ConstraintsProcessor from it. That processor is
 * kept for every later check call, along with a bracketed list of constraint names that serves as
 * the description. check switches constraints with exec mode 201 to 200, runs the processor, then
 * switches them back before reporting.
 */
package clark.multiApply.multitool.conditions;

import clark.constraints.ConstraintGroup;
import clark.constraints.ConstraintsProcessor;
import clark.constraints.ValueConstraint;
import clark.constraints.ValueConstraintsManagerDialog;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.memory.DOMInfo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ValueConstraintCondition extends AbstractCondition {
  String corpusAndQueryName;
  String constList;
  private ConstraintsProcessor processor;

  /**
   * A failed load, including a null lookup result, and a failed parse are each rethrown with a
   * message naming the query, so callers can tell which of the two steps went wrong.
   */
  public ValueConstraintCondition(String _corpusAndQueryName)throws Exception{
    corpusAndQueryName  = _corpusAndQueryName;

    Document doc = null;
    try{
      String[] corpusAndQuery = DocumentUtils.splitCorpusAndDoc(_corpusAndQueryName);

      DOMInfo query = DocumentManager.getManager().loadDocByDescription(corpusAndQuery[0], corpusAndQuery[1]);
      if (query == null) {
        throw new Exception();
      }

      doc = query.root;
    }
    catch(Exception ioe){
      throw new Exception("Unable to load the conditional query '" +
                          _corpusAndQueryName+"'!\n"+
                          ioe.getMessage());
    }

    try{
      processor = new ConstraintsProcessor (doc);
    }
    catch(Exception ex){
      throw new Exception("Error during parsing the conditional query '" + _corpusAndQueryName+"'!\n"
                          +ex.getMessage());
    }


    // Each entry adds its name if it is a ValueConstraint and its toString text otherwise, so
    // entries a and b yield "[a, b]".
    constList = "[";
    for (int i = 0; i <processor.getEntries().size(); i++){
      if(processor.getEntries().get(i) instanceof ValueConstraint)
        constList += ((ValueConstraint)processor.getEntries().get(i)).getName();
      else  constList += processor.getEntries().get(i).toString();
      if(i < processor.getEntries().size()-1)constList+=", ";
      else constList += ']';
    }

    processor.setConditionalUse();
  }

  public boolean check(Document doc, String dtd){
    // Holds every constraint whose mode gets switched, whether listed directly or reached through
    // a group by corpus and constraint name, so that exactly these are set back to 201 afterward.
    HashSet constsStat  = new HashSet();
    Vector entries  = processor.getEntries();
    final ValueConstraintsManagerDialog vcManager = new ValueConstraintsManagerDialog(true);
    for(int i = 0; i < entries.size(); i++){
      if(entries.get(i) instanceof ValueConstraint){
        ValueConstraint vc = (ValueConstraint)entries.get(i);
        if(vc.getExecMode()==201){
          constsStat.add(vc);
          vc.setExecMode((short) 200);
        }
      }
      else{ConstraintGroup constGroup = ((ConstraintGroup)entries.get(i));
      String corpusName = constGroup.getCorpusName();
      Vector constNames = constGroup.constNames;
      for(int k = 0; k < constNames.size(); k++){
        ValueConstraint vc = vcManager.getConstForApply(corpusName, (String)constNames.get(k));
        if(vc.getExecMode() == 201){
          constsStat.add(vc);
          vc.setExecMode((short) 200);
        }
      }
    }
  }

  String err = null;
  boolean badResult = false;
  try{

    // The same processor serves every call, so the flag read after processing is cleared first.
    processor.resetNotSatisfiedFound();

    processor.processDoc(doc,"",dtd);

    badResult = processor.isNotSatisfiedFound();
  }
  catch(Exception exc){
    err = exc.getMessage();
  }
  // restore the exec mode of the constraints switched above
  Iterator it = constsStat.iterator();
  while(it.hasNext())
    ((ValueConstraint)it.next()).setExecMode((short) 201);
  // The error is raised only after the modes are restored, so a failed evaluation still leaves the
  // constraints as they were. Being an Error, it needs no throws clause.
  if(err != null){
    throw new Error("Error in evaluating condition query '"+corpusAndQueryName+"'!\n" + err);
  }
  return !badResult;
}
  
  public byte getType(){
    return 2;
  }

  public String getName(){
    return corpusAndQueryName;
  }

  public String getDescription(){
    return constList;
  }

  public Element toDOM(Element el){
    el = super.toDOM(el);

    el.setAttribute("type", CondUtils.encodeType((byte) 2));
    el.setAttribute("name", corpusAndQueryName);
    return el;
  }
}
