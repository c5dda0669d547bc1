package clark.fa.builder;

import java.util.Iterator;
import java.util.LinkedList;

/**
* Classe d'optimisation.
*/
public class OptimizeGrammarTree {
	
	/**
	 * Set when a double unary operator has been found
	 */
	private static boolean hasTwoNegation = false;

	/**
	* AddElementValue
	*/
	private static  boolean  bAddElementValue ;
	
	/**
	* Initializes AddElementValue to true
	*/
	static{
		bAddElementValue = true;
	}
	
	/**
	* Perform unary optimization and conversion to negative normalization at the same time
	*/
	public static  GrammarTreeNode optUnarNormNegation(GrammarTreeNode grtRoot, boolean bVariable)
	{
		GrammarTreeNode grtTemp = null;
		grtRoot = optimizerUnarOperation(grtRoot);
		
		grtTemp = normalizeNeg(grtRoot, bVariable); 
		if(grtTemp != null){
			GrammarTreeNode grtNext;
			while((grtNext = normalizeNeg(grtTemp, bVariable)) != null)
				grtTemp = grtNext;
			return grtTemp;
		}
		else
			return grtRoot;
	}
	
	/**
	 * @param grtRoot
	 * @return the simplified tree, or grtRoot if nothing was replaced
	 */
	private static GrammarTreeNode optimizerUnarOperation(GrammarTreeNode grtRoot){
		GrammarTreeNode grtTemp = null;
		hasTwoNegation = false;
		grtTemp = optimizeUnarOperation(grtRoot);
		if(grtTemp != null && hasTwoNegation){
			hasTwoNegation = false;
			return grtTemp;
		}
		else
			return grtRoot;
	}
	
	/**
	 * @param grtRoot
	 * @return Application of elementary simplifications under one unary operator
	 */
	private static GrammarTreeNode optimizeUnarOperation(GrammarTreeNode grtRoot){
		GrammarTreeNode grtTemp = null;
		if(grtRoot.isLeaf()){//feuille de l'arbre
			return null;
		}
		
		if(grtRoot.getChildren().size() > 1){
			LinkedList llChildren = grtRoot.getChildren();
			
			GrammarTreeNode grChild = null;
			for(int i = 0; i < llChildren.size();i++){
				grChild = (GrammarTreeNode)llChildren.get(i);
				grtTemp = optimizeUnarOperation(grChild);
				updateUnarOptimize(grtRoot,grtTemp, i);
			}
			hasTwoNegation = false;
			return null;
		}
		else{
			//Each treatment is carried out on boolean hasTwoNegation
			grtTemp = optimizeUnarOperation(grtRoot.getFirstChild());
			return updateUnarOptimize(grtRoot, grtTemp, 0);
		}

	}
/**
 * @param grtRoot
 * @param grtTemp
 * @param intChild
 * @return
 * 1) if we visit from grammarTreeNode with one grammarTreeNode children then update current hasTwoNegation and substitute newTree if hasTwoNegation is true. 
 * 2) if we visit from grammarTreeNode without grammarTreeNode child then we will apply the current unary operator. 
 */
	private static GrammarTreeNode updateUnarOptimize(GrammarTreeNode grtRoot,GrammarTreeNode grtTemp, int intChild){
		if(grtRoot.getChildren().size() > 1){
			//update hasTwoNegation from current grammarTreeNode
			if(grtTemp != null && hasTwoNegation){
				grtRoot.setChildAtPos(grtTemp,intChild);
				hasTwoNegation = false;
			}
			return null;
		}
		else {
		// We will make current unary if dependent child is expression and not leaf of the tree
			if(grtTemp != null){
				if(hasTwoNegation){
					grtRoot.setChildAtPos(grtTemp,intChild);
					hasTwoNegation = false;
					if(grtRoot.getUserObject().charAt(0) == '~')
						return grtRoot;
					else{
						if(grtRoot.getUserObject().charAt(0) == grtRoot.getFirstChild().getUserObject().charAt(0))
							grtRoot.setChildAtPos(grtRoot.getFirstChild().getFirstChild(),0);
					}
					return null;
				}
				else{
					if(grtRoot.getUserObject().charAt(0) == grtRoot.getFirstChild().getUserObject().charAt(0)){
						hasTwoNegation = true;
						return grtTemp;
					}
					else{
						hasTwoNegation = false;
						return null;
					}
				}
			}
			// We will make current unary if dependent child is leaf of the tree
			else{
					if(grtRoot.getUserObject().charAt(0) == grtRoot.getFirstChild().getUserObject().charAt(0)){
						grtRoot.setChildAtPos(grtRoot.getFirstChild().getFirstChild(),0);
						return null;
					}
					else{
						if(grtRoot.getUserObject().charAt(0) == '~')
							return grtRoot.getFirstChild();
						else
							return null;
					}
			}
		}
	}
	


	/**
	 * @param grtRoot
	 * @param bVariable
	 * @return the replacement tree for grtRoot, or null if grtRoot is kept
	 */
	private static GrammarTreeNode normalizeNeg(GrammarTreeNode grtRoot,boolean bVariable){
		boolean bICheckEVFlag = false;
		boolean flag = false;
		GrammarTreeNode grtTemp = null;
		if(grtRoot.isLeaf() ){//feuille de l'arbre
			return null;
		}
		
		if(grtRoot.getUserObject().charAt(0) == '~'){
			grtTemp = transformNegation(grtRoot.getFirstChild(),bVariable);
			return optimizerUnarOperation(grtTemp);
		}
		if(grtRoot.getUserObject().charAt(0) == '-'){
			grtRoot = changeGrammarTreeMinus(grtRoot);
			grtRoot = optimizerUnarOperation(grtRoot);
			flag = true;
		}
		LinkedList llChildrent = grtRoot.getChildren();
		//check whether the first child is EV
		bICheckEVFlag = updateFlagEV((GrammarTreeNode)llChildrent.get(0));
		for(int i = 0; i <llChildrent.size();i++){
			grtTemp = normalizeNeg((GrammarTreeNode)llChildrent.get(i),bVariable);
			if(grtTemp != null){
				grtRoot.setChildAtPos(grtTemp,i);
				i--;
			}
		}
		if(bICheckEVFlag)
			bAddElementValue = true;
		if(flag)
			return grtRoot;
		else
			return null;
	}
	
/**
	 * @param grtRoot - GrammarTreeNode
	 * @return	true if grtRoot is the EV node, in which case AddElementValue is cleared
	 */
	private static boolean updateFlagEV(GrammarTreeNode grtRoot){
			if(grtRoot.getUserObject().charAt(0) == '\u0007'){
				bAddElementValue = false;
				return true;
			}
			else 
				return false;
	}
	
	/**
	 * @param grtRoot
	 * @return Transforms a tree starting from the - operator into the equivalent but simplified tree
	 */
	private static GrammarTreeNode changeGrammarTreeMinus(GrammarTreeNode grtRoot){
		LinkedList llChildren = grtRoot.getChildren();
		GrammarTreeNode grtTemp = (GrammarTreeNode) llChildren.removeFirst();
		Iterator iter = llChildren.iterator();
		while(iter.hasNext()){
			GrammarTreeNode grtNext = (GrammarTreeNode) iter.next();
			GrammarTreeNode grtILI = new GrammarTreeNode("!");
			GrammarTreeNode grtNeg = new GrammarTreeNode("~");

			grtNeg.add(grtNext.cloneGT());
			grtILI.add(grtTemp.cloneGT());
			grtILI.add(grtNeg);

			grtTemp = grtILI;
		}
		return grtTemp;
	}
	
/**
	 * @param grtRoot
	 * @param bVariable
	 * @return the negation of grtRoot, or null for an unknown operator
	 */
	private static GrammarTreeNode transformNegation(GrammarTreeNode grtRoot, boolean bVariable){
		if(grtRoot.isLeaf() ){
			return transformAtom(grtRoot,bVariable);
		}
		switch(grtRoot.getUserObject().charAt(0)){
		case '!' :
			return transformWonderfully(grtRoot);
		case '?' :
			return transformQuestion(grtRoot);
		case '*' :
			return transformStarPlus(grtRoot);
		case '+' :
			return transformStarPlus(grtRoot);
		case '|' :
			return transformIli(grtRoot);
		case ',' :
		//we check if its child is EV
			if((grtRoot.getFirstChild().getUserObject()).equals("\u0007"))
				return transformEV(grtRoot);
			else
				return transformI(grtRoot);
		case '-' :
			return transformMinus(grtRoot, null);
		default :
			return null;
		}
	}

	//negative atom
	private static GrammarTreeNode transformAtom(GrammarTreeNode grtRoot, boolean bVariable){
		if(bVariable){
			grtRoot.setNegation();
			return grtRoot;
		}
		
		GrammarTreeNode grtILI = new GrammarTreeNode("|");
		grtRoot.setNegation();
		grtILI.add(grtRoot);
		String strAtom = grtRoot.getUserObject();
		
		char chSpec = strAtom.charAt(0);
		
		
		switch(chSpec){
		case '\u0001':{
			
			grtILI.add(GrammarTreeNode.getGTAllTokeVal());
			break;
		}
		case '\u0002':{
			
			grtILI.add(GrammarTreeNode.getGTAllTokeVal());
			grtILI.add(GrammarTreeNode.getGTAllTag());
			break;
		}
		case '\u0003':{
			grtILI.add(GrammarTreeNode.getGTAllTag());
			break;
		}						
	}
	//Optimiaztion
		if(bAddElementValue)
			grtILI.add(GrammarTreeNode.getGTAllEV());
	return grtILI;
	}
	
		
	private static GrammarTreeNode transformEV(GrammarTreeNode grtRoot){
		
		GrammarTreeNode grtMiddle =(GrammarTreeNode)grtRoot.getChildren().get(1);
		GrammarTreeNode grtILI = new GrammarTreeNode("|");
		grtILI.add(GrammarTreeNode.getGTAllTag());
		grtILI.add(GrammarTreeNode.getGTAllTokeVal());

		GrammarTreeNode grtPlus = new GrammarTreeNode("+");
		grtPlus.add(grtILI);

		GrammarTreeNode grtMinus = new GrammarTreeNode("-");
		grtMinus.add(grtPlus);
		grtMinus.add(grtMiddle);

		grtRoot.setChildAtPos(grtMinus, 1);

		return grtRoot;
	}
	
	private static GrammarTreeNode transformStarPlus(GrammarTreeNode grtRoot){
		GrammarTreeNode grtAtom = grtRoot.getFirstChild();
		GrammarTreeNode grtBig ;

		if(grtRoot.getUserObject().equals("*"))
			grtBig = new GrammarTreeNode("+");
		else
			grtBig = new GrammarTreeNode("*");

		GrammarTreeNode grtLittle = new GrammarTreeNode(",");
		grtBig.add(grtLittle);

		GrammarTreeNode grtNew = new GrammarTreeNode("*");
		grtNew.add(grtAtom.cloneGT());
		grtLittle.add(grtNew);
		grtLittle.add(grtAtom.negateGT());

		grtNew = new GrammarTreeNode("*");
		grtNew.add(grtAtom.cloneGT());
		grtLittle.add(grtNew);						


		return grtBig ;
	}
	
	private static GrammarTreeNode transformQuestion(GrammarTreeNode grtRoot){
		return grtRoot.getFirstChild().negateGT();
	}
	
	private static GrammarTreeNode transformWonderfully(GrammarTreeNode grtRoot){
		GrammarTreeNode grtBig = new GrammarTreeNode("|");
		LinkedList llChildren  = grtRoot.getChildren();	
		GrammarTreeNode grtLittle11 = new GrammarTreeNode("!");

		for(int i= 0; i < llChildren.size()-1; i++){
			for(int p = i+1; p < llChildren.size(); p++) {
				GrammarTreeNode grtLittle = new GrammarTreeNode("-");
				GrammarTreeNode grtPositive = ((GrammarTreeNode)llChildren.get(i)).cloneGT();
				GrammarTreeNode grtNegative = ((GrammarTreeNode)llChildren.get(p)).cloneGT();
				grtLittle.add(grtPositive);
				grtLittle.add(grtNegative);
				grtBig.add(grtLittle);

				grtLittle = new GrammarTreeNode("-");
				grtPositive = ((GrammarTreeNode)llChildren.get(p)).cloneGT();
				grtNegative = ((GrammarTreeNode)llChildren.get(i)).cloneGT();
				grtLittle.add(grtPositive);
				grtLittle.add(grtNegative);
				grtBig.add(grtLittle);	
			}
			grtLittle11.add(((GrammarTreeNode)llChildren.get(i)).negateGT());

		}
		grtLittle11.add(((GrammarTreeNode)llChildren.getLast()).negateGT());

		grtBig.add(grtLittle11);

		return grtBig;
	}
	
	private static GrammarTreeNode transformMinus(GrammarTreeNode grtRoot, GrammarTreeNode grtChild){
		LinkedList llChildren = grtRoot.getChildren();	
		GrammarTreeNode grtBig = (GrammarTreeNode) llChildren.removeFirst();
		Iterator iter = llChildren.iterator();
		while(iter.hasNext()){
			grtBig =transformCoupleMinus(grtBig,(GrammarTreeNode) iter.next());
		}

		return grtBig;
	}
	
	private static GrammarTreeNode transformCoupleMinus (GrammarTreeNode grtBig, GrammarTreeNode grtNext){
		GrammarTreeNode grtILI = new GrammarTreeNode("|");
		GrammarTreeNode grtWon1 = new GrammarTreeNode("!");
		GrammarTreeNode grtWon2 = new GrammarTreeNode("!");
		GrammarTreeNode grtWon3 = new GrammarTreeNode("!");
		grtILI.add(grtWon1);
		grtILI.add(grtWon2);
		grtILI.add(grtWon3);

		GrammarTreeNode temp = grtBig.cloneGT();
		GrammarTreeNode neg = new GrammarTreeNode("~");
		neg.add(temp);
		grtWon1.add(neg);
		temp = grtNext.cloneGT();
		grtWon1.add(temp);

		temp = grtBig.cloneGT();
		neg = new GrammarTreeNode("~");
		neg.add(temp);
		grtWon2.add(neg);
		temp = grtNext.cloneGT();
		neg = new GrammarTreeNode("~");
		neg.add(temp);
		grtWon2.add(neg);

		temp = grtBig.cloneGT();
		grtWon3.add(temp);
		temp = grtNext.cloneGT();
		grtWon3.add(temp);	

		return grtILI;
	}

	private static GrammarTreeNode transformI(GrammarTreeNode grtRoot){
		GrammarTreeNode grtBig = new GrammarTreeNode("|");
		LinkedList llChildren  = grtRoot.getChildren();	

		for(int i = 0; i < llChildren.size() ; i++){
			GrammarTreeNode grtLittle = new GrammarTreeNode(",");
			for(int p = 0; p< i; p++)
				grtLittle.add(((GrammarTreeNode)llChildren.get(p)).cloneGT());

			grtLittle.add( ((GrammarTreeNode)llChildren.get(i)).negateGT());

			for(int q = i+1; q < llChildren.size(); q++)
				grtLittle.add(GrammarTreeNode.getGTForAll());
			grtBig.add(grtLittle);

		}
		return grtBig;
	}

	private static GrammarTreeNode transformIli(GrammarTreeNode grtRoot){
		GrammarTreeNode grtBig = new GrammarTreeNode("!");
		LinkedList llChildren  = grtRoot.getChildren();	
		for(int i = 0; i < llChildren.size() ; i++){
			GrammarTreeNode grtNegation = new GrammarTreeNode("~");
			grtNegation.add(llChildren.get(i));
			grtBig.add( grtNegation);
		}	

		return grtBig;
	}

}
