package clark.tfsa;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.fa.CharFDA;
import clark.fa.Dictionary;
import clark.fa.builder.Automaton;
import clark.fa.builder.GrammarTreeNode;
import clark.fa.builder.OptimizeGrammarTree;
import clark.fa.builder.PreProcess;
import clark.fa.builder.minimizeFSA.MinimDetermFSA;
import clark.loader.XMLParser;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;

public class BuildTFSA {

    private static final boolean LEFT_CONTEXT = true, RIGHT_CONTEXT = false;

    public static final boolean VARIABLE_SHORTES = false, VARIABLE_LONGES = true;

    public static Automaton[] createFDA(String corpusAndGrammarName, boolean isleft, LinkedList[] data, Vector[] variables) throws Exception {
        Document doc = DOMFactory.getEmptyDocument(null);


        LinkedList leftRegExprs = data[0];
        LinkedList regExprs = data[1];
        LinkedList rightRegExprs = data[2];
        LinkedList returns = data[3];

        checkRM(returns, corpusAndGrammarName, doc);

        Hashtable htVarOpposit = new Hashtable();
        Hashtable buildTable = new Hashtable();

        boolean[] cycVariables = new boolean[1];
        cycVariables[0] = false;

        // compile variables into table
        ClarkRuntime.showUIStatusMessage("Compiling Grammar: " + corpusAndGrammarName + "! Compiling Variables!");
        Hashtable htMatch = compileVariables(variables, buildTable, cycVariables);


        //-------------- end of variables ------------

        // Firs cut off regular expressions and compile it into automation
        Automaton[] autMain = new Automaton[3];

        Hashtable table = new Hashtable();
        LinkedList ends = new LinkedList();
        boolean cyc = false;
        boolean cyc_vtora = false;
        ListIterator iter = regExprs.listIterator();
        while (iter.hasNext() && !cyc) {
            if (checkForCycles((String)iter.next(),cycVariables[0])) {
                cyc = true;
                cyc_vtora=true;
            }
        }

        ClarkRuntime.showUIStatusMessage("Compiling Grammar: " + corpusAndGrammarName + "! Compiling " +(cyc_vtora?"cyclic":"non-cyclic")+" main automation!");
        autMain[0] = buildBody(corpusAndGrammarName, regExprs, table, ends, buildTable, cyc_vtora, htVarOpposit);
        autMain[0].setHTVarMatch(htMatch);
        ClarkRuntime.runGC(false);


        if (isleft) {
            //----------Making left context
            LinkedList llEnds = preparePrefix(autMain[0]);
            cyc = false;
            ListIterator iter1 = leftRegExprs.listIterator();
            while (iter1.hasNext() && !cyc) {
                if (checkForCycles((String) iter1.next(),cycVariables[0]))
                    cyc = true;
            }
            ClarkRuntime.showUIStatusMessage("Compiling Grammar: " + corpusAndGrammarName + "! Compiling "+(cyc?"cyclic":"non-cyclic")+" left context automation!");
            autMain[1] = buildContext(leftRegExprs, table, llEnds, null, buildTable, htVarOpposit, cyc, true, true);
            autMain[1].setHTVarMatch(htMatch);
            ClarkRuntime.runGC(false);
            //----------End of left context making
            //********************************************************
            //----------Making right context
            cyc = false;
            llEnds = preparePrefix(autMain[1]);
            ListIterator iter2 = rightRegExprs.listIterator();
            while (iter2.hasNext() && !cyc) {
                if (checkForCycles((String) iter2.next(),cycVariables[0])) {
                    cyc = true;
                }
            }
            ClarkRuntime.showUIStatusMessage("Compiling Grammar: " + corpusAndGrammarName + "! Compiling "+(cyc?"cyclic":"non-cyclic")+" right context automation!");
            autMain[2] = buildContext(rightRegExprs, table, llEnds, returns, buildTable, htVarOpposit, cyc, RIGHT_CONTEXT, RIGHT_CONTEXT);
            autMain[2].setHTVarMatch(htMatch);
            ClarkRuntime.runGC(false);
            //----------End of right context making

        }//if is left
        else {
            //----------Making right context
            LinkedList llEnds = preparePrefix(autMain[0]);
            cyc = false;
            ListIterator iter1 = rightRegExprs.listIterator();
            while (iter1.hasNext() && !cyc) {
                if (checkForCycles((String) iter1.next(),cycVariables[0])) {
                    cyc = true;
                }
            }
            ClarkRuntime.showUIStatusMessage("Compiling Grammar: " + corpusAndGrammarName + "! Compiling "+(cyc?"cyclic":"non-cyclic")+" right context automation!");
            autMain[2] = buildContext(rightRegExprs, table, llEnds, null, buildTable, htVarOpposit, cyc, RIGHT_CONTEXT, RIGHT_CONTEXT);
            autMain[2].setHTVarMatch(htMatch);
            ClarkRuntime.runGC(false);
            //----------End of right context making
            //******************************************************************
            //******************************************************************
            //.............Natural left context
            cyc = false;
            llEnds = preparePrefix(autMain[2]);
            ListIterator iter2 = leftRegExprs.listIterator();
            while (iter2.hasNext() && !cyc) {
                if (checkForCycles((String) iter2.next(),cycVariables[0])) {
                    cyc = true;
                }
            }
            ClarkRuntime.showUIStatusMessage("Compiling Grammar: " + corpusAndGrammarName + "! Compiling "+(cyc?"cyclic":"non-cyclic")+" left context automation!");
            autMain[1] = buildContext(leftRegExprs, table, llEnds, returns, buildTable, htVarOpposit, cyc, LEFT_CONTEXT, LEFT_CONTEXT);
            autMain[1].setHTVarMatch(htMatch);
            ClarkRuntime.runGC(false);
            //----------End of left context making

        }//if is not left

        ClarkRuntime.clearUIStatusMessage();
        return autMain;
    }

     private static LinkedList preparePrefix(Automaton aut){
        //Returning  List of return objects! These objects belongs to
        //the body automation!
        Set setFinal = aut.getFinalStates();
        LinkedList llRM = new LinkedList();

        Iterator iter = setFinal.iterator();
        while(iter.hasNext()){
            int intState = ((Integer)iter.next()).intValue();
            llRM.add(aut.getReturnObject(intState));
        }
        return llRM;
    }



    private static void checkRM(LinkedList returns, String corpusAndGrammarName, Document doc) throws GrammarException {
        ClarkRuntime.showUIStatusMessage("Compiling Grammar: " + corpusAndGrammarName + "! Checking return mark-up!");

        int i = -1;
        HashSet checked = new HashSet(returns.size());
        XMLParser parser = new XMLParser();
        String str;

        for (ListIterator it = returns.listIterator(); it.hasNext();) {
            try {
                i++;


                String xmlMarkup = (String)it.next();


                if (checked.contains(xmlMarkup))
                    continue;

                checked.add(xmlMarkup);

                parser.parseString(doc, xmlMarkup, null);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    str = e.getMessage();
                    int start = str.indexOf("at line");
                    if (start != -1) {
                        int end = str.indexOf(",");
                        String str1 = str.substring(0, start);
                        String str2 = str.substring(end);
                        throw new GrammarException(str1.concat(str2), i, 3);
                    } else {
                        throw new GrammarException(str, i, 3);
                    }
                } else {
                    throw new GrammarException(e.getMessage(), i, 3);
                }
            }
        }
    }


    public static Hashtable compileVariables(Vector[] vars, Hashtable buildTable, boolean[] cycVariables) throws Exception {

        Object[] objAutomatMatch = null;
        String sName = null;
        GrammarTreeNode grtVariable = new GrammarTreeNode("-");
        Hashtable htMatch = new Hashtable();
        for (int i = 0; i < vars[0].size(); i++) {
            // some checking for incorrect values
            sName = (String)vars[0].get(i);
            if (sName.length() == 0)
                throw new Exception("Empty variable name on row " + (i + 1) + " !");
            if (sName.length() > 1)
                throw new Exception("Incorrect variable name " + sName + " on row " + (i + 1) + " !");
            if (buildTable.containsKey(sName))
                throw new Exception("Variable " + sName + " defined more than once!");

            LinkedList llValuePos = (LinkedList)vars[1].get(i);
            LinkedList llValueNeg = (LinkedList)vars[2].get(i);
            if (llValuePos.size() == 0)
                llValuePos.add("%#");

            GrammarTreeNode grtPositive = compileVarValue(sName, llValuePos, cycVariables, false);
            GrammarTreeNode grtNegative = compileVarValue(sName, llValueNeg, cycVariables, true);

            if (grtNegative == null) {
                grtVariable = grtPositive;
            } else {
                grtVariable = new GrammarTreeNode("-");
                grtVariable.add(grtPositive);
                grtVariable.add(grtNegative);

            }
            
            //before we add grammarTreeNode to the table we must reduce the tree !!!
            grtVariable = OptimizeGrammarTree.optUnarNormNegation(grtVariable, true);

            // Save variable in the table
            objAutomatMatch = new Object[2];
            objAutomatMatch[0] = grtVariable;
            objAutomatMatch[1] = vars[3].get(i);
            buildTable.put(sName, objAutomatMatch);
            htMatch.put(new Character(sName.charAt(0)),vars[3].get(i));


        }
        return htMatch;
    }


    private static GrammarTreeNode compileVarValue(String sName, LinkedList llValuePos, boolean[] cycVariables, boolean isNeg) throws Exception {
        String sValue = null;
        GrammarTreeNode grtILI = new GrammarTreeNode("|");
        if (llValuePos.size() == 0)
            return null;

        if (llValuePos.size() == 1) {
            if (isNeg)
                return new GrammarTreeNode('\u000e' + (String)llValuePos.get(0) + '\u000e');
            return new GrammarTreeNode((String)llValuePos.get(0));
        }

        // ili node
        for (int i = 0; i < llValuePos.size(); i++) {
            sValue = (String)llValuePos.get(i);

            // checking for variable that allows # as value
            checkForEmptyVariableValues(sName, sValue, cycVariables);
            // Let's pass it through preprocessing part
            sValue = PreProcess.ppcs("\"" + sValue + "\"",null);
            
            if (isNeg) {
                String newValue = sValue.substring(1, sValue.length() - 1);

                grtILI.add(new GrammarTreeNode('\u000e' + newValue + '\u000e'));
            } else {
                grtILI.add(new GrammarTreeNode(sValue.substring(1, sValue.length() - 1)));
            }
        }

        return grtILI;
    }


    private static void checkForEmptyVariableValues(String sName, String sValue, boolean[] cycVariables) throws Exception {
        boolean flag = true;
        for (int i = 0; i < sValue.length(); i++) {
            if (flag && (sValue.charAt(i) != '#') && (sValue.charAt(i) != '@'))
                flag = false;
            if (sValue.charAt(i) == '#')
                cycVariables[0] = true;

        }
        if (flag)
            throw new Exception("Variable " + sName + " has value " + sValue + " that can be empty!");
    }


    public static Automaton buildBody(String corpusAndGrammarName, LinkedList regExprs, Hashtable table, LinkedList ends, Hashtable buildTable, boolean bCyc, Hashtable htVarOpposite) throws Exception {

        Hashtable htVarAutomat = new Hashtable();
        HashSet setUnite = new HashSet();
        int[] upcount = new int[] { regExprs.size() };
        Automaton fdaRoot = null;
        Dictionary dictRoot = null;
        GrammarTreeNode parseTree = null;

        int i = -1;


        for (ListIterator it = regExprs.listIterator(); it.hasNext();) {

            String str = ((String)it.next()).trim();

            i++;

            if (str.length() == 0) {
                // cell is empty
                throw new GrammarException("Cell is empty!", i, 1);
            }
            try {
                parseTree = CharFDA.createParseTree(str,TripleFSAEngine.se,false,buildTable);


                if (parseTree.isDictionaryCompatible()) {
                    if (dictRoot == null) {
                        dictRoot = new Dictionary();
                        dictRoot.setMultiReturnObjects(table, upcount);

                    }

                    addRuleToDictionary(dictRoot, parseTree, new Integer(i));

                    continue;
                }

                if (fdaRoot == null)
                    fdaRoot = CharFDA.createAutomation();

                int intAnother = CharFDA.buildRE(fdaRoot, parseTree, new Integer(i), buildTable, htVarAutomat, htVarOpposite);
                setUnite.add(new Integer(intAnother));

            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                throw  new GrammarException(ex.getMessage(), i, 1);
            }
        }

        ClarkRuntime.showUIStatusMessage("Compiling Grammar: " + corpusAndGrammarName + "! Compiling" + (bCyc?" cyclic":" non-cyclic")+" main automation! Merging rules!");
        if (fdaRoot != null) {
            if (dictRoot != null) {
                int[] convMap = fdaRoot.adoptFDA(dictRoot);
                setUnite.add(new Integer(convMap[dictRoot.getRootState()]));
                dictRoot = null;
            }
            adoptRoot(fdaRoot, setUnite, table, upcount);

            Automaton aut = CharFDA.createAutomation();

            int[] s = MinimDetermFSA.determinize(fdaRoot,aut,table,bCyc,upcount,null);

            Automaton main = MinimDetermFSA.minimize(s,aut,false);

            return main;
        }

        dictRoot.optimizeSpace();
        return dictRoot;
    }

    private static void adoptRoot(Automaton fdaRoot, HashSet setUnite, Hashtable table, int[] upcount) {
        LinkedList llRoot = new LinkedList();
        llRoot.add(new Integer(fdaRoot.getRootState()));
        for (Iterator iter = setUnite.iterator(); iter.hasNext();) {
            fdaRoot.adoptState(llRoot, (Integer)iter.next(), true, upcount, table, new LinkedList());
        }

    }


    public static Automaton buildContext(LinkedList leftRegExprs,
                                         Hashtable table, LinkedList llEnds, LinkedList returns, Hashtable buildTable, Hashtable htVarOpposite, boolean bCyc, boolean bReverse, boolean bKindContex) throws Exception {

        int row = 1;
        Hashtable htVarAutomat = new Hashtable();
        HashSet setUnite = new HashSet();
        Automaton fdaRoot = null;
        Dictionary dictRoot = null;
        GrammarTreeNode parseTree = null;
        int[] upcount = new int[] { leftRegExprs.size() + 1 };


        for (ListIterator it = llEnds.listIterator(); it.hasNext();) {
            Integer inr = (Integer)it.next();
            int intinit = inr.intValue();
            if (intinit < leftRegExprs.size()) {
                row = intinit;

                String expr = "\"" + intinit + "\"";

                String value = null;

                if (bKindContex) {
                    value = "("+(String)leftRegExprs.get(intinit)+"),";
                }
                else {
                    //Now it goes for right context but aletrnatively it can be left!
                    value = ",(" + (String)leftRegExprs.get(intinit)+")";
                }
                if (value.length() > 3) {
                    if (bKindContex) {
                        expr = value + expr;
                    }
                    else {
                        expr =   expr + value;
                    }
                }


                Object ro = returns != null ? returns.get(intinit) : new Integer(intinit);

                try {
                    parseTree = CharFDA.createParseTree(expr,TripleFSAEngine.se,bReverse,buildTable);

                    if (parseTree.isDictionaryCompatible()) {
                        if (dictRoot == null) {
                            dictRoot = new Dictionary();
                            if (returns == null)
                                dictRoot.setMultiReturnObjects(table, upcount);

                        }

                        addRuleToDictionary(dictRoot, parseTree, ro);
                        continue;
                    }

                    if (fdaRoot == null)
                        fdaRoot = CharFDA.createAutomation();
                    int intAnother =  CharFDA.buildRE(fdaRoot, parseTree, ro, buildTable,htVarAutomat,htVarOpposite);
                    setUnite.add(new Integer(intAnother));

                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                    throw  new GrammarException(ex.getMessage(), row, 0);
                }
            }
            else {
                LinkedList  rers = (LinkedList) table.get(inr);
                for(ListIterator iter=rers.listIterator(); iter.hasNext();) {
                   row =((Integer)(iter.next())).intValue();

                     String expr = "\"" + intinit + "\"";

                String value = null;

                if (bKindContex) {
                    value = "("+(String)leftRegExprs.get(row)+"),";
                }
                else {
                    //Now it goes for right context but aletrnatively it can be left!
                    value = ",(" + (String)leftRegExprs.get(row)+")";
                }
                if (value.length() > 3) {
                    if (bKindContex) {

                        expr = value + expr;
                    }
                    else {
                        expr =   expr + value;
                    }
                }


                Object ro = returns != null ? returns.get(row) : new Integer(row);

                try {
                    parseTree = CharFDA.createParseTree(expr,TripleFSAEngine.se,bReverse,buildTable);

                    if (parseTree.isDictionaryCompatible()) {
                        if (dictRoot == null) {
                            dictRoot = new Dictionary();
                            if (returns == null)
                                dictRoot.setMultiReturnObjects(table, upcount);

                        }

                        addRuleToDictionary(dictRoot, parseTree, ro);
                        continue;
                    }

                    if (fdaRoot == null)
                        fdaRoot = CharFDA.createAutomation();
                    int intAnother =  CharFDA.buildRE(fdaRoot, parseTree, ro, buildTable,htVarAutomat,htVarOpposite);
                    setUnite.add(new Integer(intAnother));

                } catch (Exception ex) {
                    throw  new GrammarException(ex.getMessage(),row,0);
                }
                   }
            }
        }
        ClarkRuntime.showUIStatusMessage("Compiling Grammar: context! Compiling cyclic main automation! Merging rules!");
        if (fdaRoot != null) {
            if (dictRoot != null) {
                int[] convMap = fdaRoot.adoptFDA(dictRoot);
                setUnite.add(new Integer(convMap[dictRoot.getRootState()]));

                dictRoot = null;
            }
            adoptRoot(fdaRoot, setUnite, table, upcount);

            Automaton aut = CharFDA.createAutomation();
            int[] s = null;
            if (returns != null) {
                s = MinimDetermFSA.determinize(fdaRoot, aut, null, bCyc, null, null);

            } else {
                s = MinimDetermFSA.determinize(fdaRoot, aut, table, bCyc, upcount, null);

            }

            Automaton main = MinimDetermFSA.minimize(s,aut,!bReverse);

            return main;
        }

        dictRoot.optimizeSpace();
        return dictRoot;

    }



    public static boolean checkForCycles(String reg, boolean cycv) {
        // We must search for * and + out of dictionay string!!!
        int i = 0;
        char q = 'n';
        while (i < reg.length()){
            char c = reg.charAt(i);
            if (c == '+' || c == '*')
                return true;
            if (c == '"') {
                if (i != 0 && reg.charAt(i - 1) == '^') {
                    i++;
                    continue;
                } else {
                    i++;
                    while (i < reg.length() && (reg.charAt(i) != '"' || reg.charAt(i - 1) == '^')) {
                        // searching for unescaped '#' inside the quoted string
                        char ch = reg.charAt(i);
                        if ((ch == '#' || (ch == '&' && cycv)) && (reg.charAt(i - 1) != '^'))
                            return true;
                        i++;
                    }
                }
            } else
                // searching for single #
                if (((c == '#') || (c == '&' && cycv)) && (i == 0 || reg.charAt(i - 1) != '^')) {
                    return true;
                }

            i++;
        }
        return false;
    }


    public static void addRuleToDictionary(Dictionary dict, GrammarTreeNode parseTree, Object retObj) throws Exception
    {
        Set s = setOfWords(parseTree);


        for (Iterator it = s.iterator(); it.hasNext();) {
            dict.addWord(filterEscapedSymbols((String)it.next()), retObj);
        }

    }

    public static HashSet setOfWords(GrammarTreeNode node) {
        HashSet s = new HashSet();
        if (node.isLeaf()) {
            s.add(node.getUserObject());
            return s;
        } else if (node.getUserObject().equals("|")) {
            LinkedList l = node.getChildren();
            for (ListIterator it = l.listIterator(); it.hasNext();) {
                Set set = new HashSet();
                set = setOfWords((GrammarTreeNode)it.next());
                s.addAll(set);
            }
            return s;
        } else if (node.getUserObject().equals(",")) {

            LinkedList l = node.getChildren();
            ListIterator it = l.listIterator();
            Set set = new HashSet();
            set = setOfWords((GrammarTreeNode)it.next());

            s.addAll(set);
            while (it.hasNext()) {
                Set s1 = new HashSet();
                s1 = setOfWords((GrammarTreeNode)it.next());
                s = decartConcatanation(s, s1);
            }

            return s;
        } else
            return s;

    }

    public static HashSet decartConcatanation(Set s, Set s1) {
        HashSet se = new HashSet();
        for (Iterator it = s.iterator(); it.hasNext();) {
            String str = (String)it.next();
            for (Iterator it1 = s1.iterator(); it1.hasNext();) {
                String stringche = str.concat((String)it1.next());
                se.add(stringche);
            }
        }
        return se;
    }


    private static String filterEscapedSymbols(String old) {
        if (old.indexOf("^") == -1)
            return old;
        StringBuffer newTxt = new StringBuffer(old.length());
        for (int i = 0; i < old.length(); i++) {
            if (old.charAt(i) == '^') {
                newTxt.append(old.charAt(++i));
            } else
                newTxt.append(old.charAt(i));
        }
        return newTxt.toString();
    }



}
