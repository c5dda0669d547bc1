package clark.sort;

import clark.common.ClarkRuntime;
import clark.editor.undo.UndoManager;
import clark.extract.ConcordanceInfo;
import clark.memory.Memory;
import clark.multiApply.multitool.undo.SortUndoEvent;
import clark.sort.keys.ClarkKey;
import clark.sort.keys.CommonSortKey;
import clark.sort.keys.SortKey;
import clark.sort.keys.TableSortKey;
import clark.tokenizer.TokeManager;
import clark.tokenizer.Tokenizer;
import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.LinkedList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class SortChild {
	public Object[] nodes; 
	public Object[] values; 
	public boolean[] order;
    private boolean makeUndo = true;
    private boolean backtrackingEnabled = false;
    private SortUndoEvent event;
    

	/**
	 * Constructor for SortChild.
	 */
	public SortChild() {
		super();
	}

    public void stopUndo() {
        makeUndo = false;
    }

	public int compare(int index1, int index2) {
		Object[][] l1=(Object[][])values[index1];
		Object[][] l2=(Object[][])values[index2];
		for(int i=0;i<l1.length;i++) {
			int orr=-1;
			if(order[i]) orr=1;
			int rezult=orr*compareKey(l1[i],l2[i]);
			if(rezult!=0) return rezult;
		}
		return 0;
	}
	
	private int compareKey(Object[] l1,Object[] l2) {
		if(l1.length==0&&l2.length==0) return 0;
		if(l1.length!=0&&l2.length==0) return 1;
		if(l1.length==0&&l2.length!=0) return -1;
		int t=0;
		if(l1.length<l2.length) t=l1.length;
		else t=l2.length;
		int i=0;
		int result=0;
		while(i<t) {
			Object n1=l1[i];
			Object n2=l2[i];
			i++;
			boolean fisText=(n1 instanceof String);
			boolean sisText=(n2 instanceof String);
			if(fisText&&!sisText) return -1;
			else if(!fisText&&sisText) return 1;
			if(fisText) result=((String)n1).compareTo((String)n2);
			else {
				result=((Double)n1).compareTo((Double)n2);
			}
			if(result<0) return -1;
			else if(result>0) return 1;
		}
		if(l1.length>l2.length) return 1;
		if(l1.length<l2.length) return -1;
		return 0;
	}
	
	public Object[][] generateKey(LinkedList<GeneralNode> trees, LinkedList<ClarkKey> keys, Node node, String dtdName) {
		Object[][] value = new Object[trees.size()][];
		for(int i=0;i<trees.size();i++) {
			CommonSortKey key=(CommonSortKey)keys.get(i);
			AtomicObject ob=MainXPath.executeCanonical(trees.get(i),node);
			Object[] obz=null;
			switch(ob.getReturnType()) {
				case 1:
					obz=createValue(key,(LinkedList<Node>)ob.getTarget(), dtdName);
					break;
				case 2:
					obz=new Object[1];
					obz[0]="\u0002\u0004"+ob.getTarget();
					break;
				case 3:
					obz=new Object[1];
					obz[0]=ob.getTarget();
					break;
				case 4:
					obz=new Object[1];
					obz[0]="\u0002\u0004"+ob.getTarget();
					break;
			}
			value[i]=obz;
		}	
		return value;						
	}
	
	private Object[] createValue(CommonSortKey key, LinkedList<Node> value, String dtdName) {
		LinkedList temp=new LinkedList();
		Memory mem=Memory.getMemory();
		Tokenizer toker=mem.getTokenizer(key.getTokenizer());
		if(toker==null) return temp.toArray();
		while(value.size()>0) {
			ClarkRuntime.checkStop();
			Node nod=(Node)value.removeFirst();
			switch(nod.getNodeType()) {
				case Node.ATTRIBUTE_NODE:
					Tokenizer t=toker;
					boolean isNumber=key.getNumber();
					if(dtdName!=null) {
						Attr attr=(Attr)nod;
						int valPos=mem.getDTDAttributeValueNumber(dtdName,attr.getOwnerElement().getTagName(),attr.getName(),attr.getValue());
						if(valPos>=0) {
							temp.add("\u0005"+(char)(valPos+1));
							continue;
						}
						t=mem.getDTDTokenizerForAttribute(dtdName,attr.getOwnerElement().getTagName(),attr.getName());
						isNumber=mem.getDTDAttributeIsNumber(dtdName,attr.getOwnerElement().getTagName(),attr.getName());
					}
					handleTextData(temp,"\u0001",t,isNumber,key,((Attr)nod).getValue());
					break;
				case Node.ELEMENT_NODE:
					if(key.getNumber()) continue;
					if(dtdName==null) {
						temp.add("\u0006"+((Element)nod).getTagName());
					}
					else {
						int pos=mem.getDTDElementPosition(dtdName,((Element)nod).getTagName());
						if(pos==-1) {
							temp.add("\u0006\u0001"+((Element)nod).getTagName());
						}
						else temp.add("\u0006"+(char)(pos+2));
					}
					break;
				case Node.TEXT_NODE:
					t=toker;
					isNumber=key.getNumber();
					if(dtdName!=null) {
						t=mem.getDTDTokenizerForElement(dtdName,((Element)nod.getParentNode()).getTagName());
						isNumber=mem.getDTDElementIsNumber(dtdName,((Element)nod.getParentNode()).getTagName());
					}
					handleTextData(temp,"\u0002",t,isNumber,key,((Text)nod).getData());
					break;
				default:
					break;
			}
		}
		return temp.toArray();
	}
	
	public void handleTextData(LinkedList temp, String pref, Tokenizer toker, boolean isnum, CommonSortKey key, String value) {
		if(isnum) {
			try {
				temp.add(new Double(value.trim()));
			}
			catch(Exception e) {
			}
			return;
		}
		if(key.getTrim()) value=value.trim();
		if(key.getRev()) {
			value=new StringBuffer(value).reverse().toString();
		}
		if(toker.getName().equals("[NoTokenizer]")) temp.add(pref+"\u0004"+(key.getNormalize()?value.toLowerCase():value));
		else {
			TokeManager prim=toker.getPrimitive();
			StringBuffer buff=new StringBuffer();
			buff.append(pref+"\u0003");
			for(int i=0;i<value.length();i++) {
				char ch=value.charAt(i);
				int pos=key.getNormalize()?prim.getSymbolNormCode(ch):prim.getSymbolCode(ch);
				pos=(pos==-1?1:pos+2);
				buff.append((char)pos);
			}
			temp.add(buff.toString());
		}	
	}
	
	private LinkedList getLevel(TNode tn, LinkedList keyTrees, LinkedList keys, LinkedList elements, LinkedList left, String dtdName) {
		LinkedList temp=new LinkedList();
		Node nod=(Node)elements.removeFirst();
		while(elements.size()!=0&&nod.getNodeType()!=Node.ELEMENT_NODE) nod=(Node)elements.removeFirst();
		if(elements.size()==0&&nod.getNodeType()!=Node.ELEMENT_NODE) {
			nodes=temp.toArray();
			values=new Object[0];
			return temp;
		}
		Node parent=nod.getParentNode();
		temp.add(nod);
		LinkedList vals=new LinkedList();
		vals.add(generateKey(keyTrees,keys,nod, dtdName));
		while(elements.size()>0) {
			ClarkRuntime.checkStop();
			nod=(Node)elements.removeFirst(); 
			if(nod.getNodeType()!=Node.ELEMENT_NODE) continue;
			if(parent==nod.getParentNode()) {
				temp.add(nod);
				vals.add(generateKey(keyTrees,keys,nod, dtdName));
			}
			else left.add(nod);
		}
		nodes=temp.toArray();
		values=vals.toArray();
		for(int i=1;i<nodes.length;i++) {
			ClarkRuntime.checkStop();
			insert(tn,i);
		}
		return temp;
	}
	
	public static LinkedList compileTrees(LinkedList keys) throws Exception {
		LinkedList ret=new LinkedList();
		for(int i=0;i<keys.size();i++) {
			ret.add(compileTree((ClarkKey)keys.get(i),""));
		}
		return ret;
	}
	
	public static GeneralNode compileTree(ClarkKey key, String prefix) throws ParseException {
		if(prefix.length()==0) return MainXPath.compile(key.getKey());
		else if(key.getKey().charAt(0)=='/')
			return MainXPath.compile(prefix+key.getKey());
		else return MainXPath.compile(prefix+"/"+key.getKey());
	}
	
	public SortInfo sort(String dtdName, Node nod, String selectPath, LinkedList keys) throws ParseException {
		return sort(dtdName,MainXPath.processXPath(selectPath,nod),keys);
	}

    private NodeList cloneList(NodeList aNodeList) {
        final Node[] copy = new Node[aNodeList.getLength()];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = aNodeList.item(i);
        }
        return new NodeList() {
            public Node item(int i) { return i < copy.length ? copy[i] : null; }
            public int getLength() { return copy.length; }
        };
    }
	
	public SortInfo sort(String dtdName, LinkedList elements, LinkedList keys) throws ParseException {
		if(elements.size()==0) return new SortInfo(0,0,0,false,null);
        boolean[] changed = new boolean[1];
        changed[0] = false;
		order=new boolean[keys.size()];
		LinkedList keyTrees=new LinkedList();
		for(int i=0;i<keys.size();i++) {
			SortKey key=(SortKey)keys.get(i);
			order[i]=key.getOrder();
			keyTrees.add(compileTree(key,""));
		}
		int selected=elements.size();
		int sorted=0;
		int element=0;
		LinkedList parents=new LinkedList();
        UndoManager undo = null;
        if(makeUndo) {
            undo = Memory.getMemory().getDocumentUndo(Memory.getMemory().getCurrent());
        }
		while(elements.size()>0) {
			ClarkRuntime.checkStop();
			TNode tn=new TNode(0,0);
			LinkedList lefts=new LinkedList();
			LinkedList temp=getLevel(tn,keyTrees,keys,elements,lefts, dtdName);
			elements=lefts;
			element+=nodes.length;
			if(nodes.length>1) {
				sorted+=nodes.length;	
				Node parent=((Node)nodes[0]).getParentNode();
                if(backtrackingEnabled) {
                    event.addEntry(parent, cloneList(parent.getChildNodes()));
                }
				parents.add(parent);
				returnv(tn,parent,temp,undo,changed);
			}
		}
		if(makeUndo) undo.undoCompleted();
		return new SortInfo(selected,element,sorted,changed[0],parents);
	}

	private void returnv(TNode tree,
        Node parent,
        LinkedList old,
        UndoManager undo,
        boolean changed[]) {
		if(tree!=null) {
			ClarkRuntime.checkStop();
			returnv(tree.getLeft(),parent,old,undo,changed);
			changePosition(parent,tree.getValue(),old,undo,changed);
			returnv(tree.getRight(),parent,old,undo,changed);
		}
	}

	public void changePosition(Node parent,int ind1,LinkedList old,UndoManager undo,boolean[] changed) {
		Node nod1=(Node)nodes[ind1];
		Node nod2=(Node)old.removeFirst();
        if(nod1==nod2) return;
        changed[0]=true;
		int i=old.lastIndexOf(nod1);
        int pos = -1;
        if(makeUndo) pos = undo.getIndexOfChild(nod1);
		if(i!=-1) {
			old.set(i,nod2);
		}
		Node sib=nod1.getNextSibling();
		parent.removeChild(nod1);
		parent.insertBefore(nod1,nod2);
        if(makeUndo) {
            undo.putSortEvent(nod1, undo.getIndexOfChild(nod1)-pos);
            pos = undo.getIndexOfChild(nod2);
        }
		parent.removeChild(nod2);
		parent.insertBefore(nod2,sib);
        if(makeUndo) undo.putSortEvent(nod2, undo.getIndexOfChild(nod2)-pos);            
	}
	
	public void tableSort(String dtdName, ConcordanceInfo[] elements,LinkedList keys) throws Exception {
		order=new boolean[keys.size()];
		LinkedList keyTrees=new LinkedList();
		for(int i=0;i<keys.size();i++) {
			TableSortKey key=(TableSortKey)keys.get(i);
			order[i]=key.getOrder();
			keyTrees.add(compileTree(key,key.getPrefix()));
		}
		nodes=new Object[elements.length];
		values=new Object[elements.length];
	
		ConcordanceInfo info=(ConcordanceInfo)elements[0];
		TNode tn=new TNode(0,0);
		nodes[0]=info;
		values[0]=generateKey(keyTrees,keys,info.getNode(),dtdName);
		for(int i=1;i<elements.length;i++) {
			info=(ConcordanceInfo)elements[i];
			nodes[i]=info;
			values[i]=generateKey(keyTrees,keys,info.getNode(), dtdName);
			insert(tn,i);
		}
		int[] index=new int[1];
		index[0]=0;
		returnv2(tn,elements,index);
	}

	private void returnv2(TNode tree, ConcordanceInfo[] vec, int[] index) {
		if(tree!=null) {
			returnv2(tree.getLeft(),vec,index);
			vec[index[0]]=(ConcordanceInfo)nodes[tree.getValue()];
			index[0]++;
			returnv2(tree.getRight(),vec,index);
		}
	}

	   public boolean insert(TNode nod,int value)
   {
      int test=compare(value,nod.getValue());
      boolean h=false;
      if(test<0)  // LEFT
      {
         if(nod.getLeft()==null)
         {
            nod.setLeft(new TNode(value,0));
            h=true;
         }
         else h=insert(nod.getLeft(),value);
         if(h)
         {
            switch(nod.getBalance())
            {
               case -1:
               if(nod.getLeft().getBalance()==-1) // SIMPLE ROTATION
               {
                  int tVal=nod.getValue();
                  nod.setValue(nod.getLeft().getValue());
                  TNode tree1=nod.getLeft();
                  TNode tree2=nod.getRight();
                  nod.setLeft(tree1.getLeft());
                  nod.setRight(tree1);
                  nod.getRight().setLeft(nod.getRight().getRight());
                  nod.getRight().setRight(tree2);
                  nod.getRight().setValue(tVal);
                  nod.getRight().setBalance(0);
               }
               else // DOUBLE ROTATION
               {
                  if(nod.getLeft().getBalance()==0)
                  {
                     return true;
                  }
                  int tVal=nod.getValue();
                  nod.setValue(nod.getLeft().getRight().getValue());
                  TNode tree1=nod.getLeft().getRight();
                  nod.getLeft().setRight(nod.getLeft().getRight().getLeft());
                  tree1.setLeft(tree1.getRight());
                  tree1.setRight(nod.getRight());
                  nod.setRight(tree1);
                  nod.getRight().setValue(tVal);
                  if(tree1.getBalance()==1) nod.getLeft().setBalance(-1);
                  else  nod.getLeft().setBalance(0);
                  if(tree1.getBalance()==-1) nod.getRight().setBalance(1);
                  else  nod.getRight().setBalance(0);
               }
               nod.setBalance(0);
               h=false;
               break;
               case 0:
               nod.setBalance(-1);
               break;
               case 1:
               nod.setBalance(0);
               h=false;
               break;
            }
         }
      }
      else
      {
         if(nod.getRight()==null)
         {
            nod.setRight(new TNode(value,0));
            h=true;
         }
         else h=insert(nod.getRight(),value);
         if(h)
         {
            switch(nod.getBalance())
            {
               case 1:
               if(nod.getRight().getBalance()==1)  // SIMPLE ROTATION
               {
                  int tVal=nod.getValue();
                  nod.setValue(nod.getRight().getValue());
                  TNode tree1=nod.getRight();
                  TNode tree2=nod.getLeft();
                  nod.setRight(tree1.getRight());
                  nod.setLeft(tree1);
                  nod.getLeft().setRight(nod.getLeft().getLeft());
                  nod.getLeft().setLeft(tree2);
                  nod.getLeft().setValue(tVal);
                  nod.getLeft().setBalance(0);
               }
               else    // DOUBLE ROTATION
               {
                  if(nod.getRight().getBalance()==0)
                  {
                     return true;
                  }
                  int tVal=nod.getValue();
                  nod.setValue(nod.getRight().getLeft().getValue());
                  TNode tree1=nod.getRight().getLeft();
                  nod.getRight().setLeft(nod.getRight().getLeft().getRight());
                  tree1.setRight(tree1.getLeft());
                  tree1.setLeft(nod.getLeft());
                  nod.setLeft(tree1);
                  nod.getLeft().setValue(tVal);
                  if(tree1.getBalance()==-1) nod.getRight().setBalance(1);
                  else  nod.getRight().setBalance(0);
                  if(tree1.getBalance()==1) nod.getLeft().setBalance(-1);
                  else  nod.getLeft().setBalance(0);
               }
               nod.setBalance(0);
               h=false;
               break;
               case 0:
               nod.setBalance(1);
               break;
               case -1:
               nod.setBalance(0);
               h=false;
               break;
            }
         }
      }
      return h;
   }

    public void startUndoRecording(SortUndoEvent eve) {
        event = eve;
        backtrackingEnabled = true;
    }
}
