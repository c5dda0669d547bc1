package clark.xpath;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Funct{

//transformation of an expression - every $##n## variable is replaced by its quoted content
public static String expandVariables(String str)throws ParseException{
 StringBuffer buff=new StringBuffer();
 int ot,end;
	// Each pass copies the text before the next $## marker and then a quoted copy of that
	// variable's value; end+2 resumes after the closing ##, and text after the last marker is
	// appended below.
	for(ot=0;str.indexOf("$##",ot)!=-1;ot=end+2){
		int pos=str.indexOf("$##",ot);	//non-quotes sub-str
		buff.append(str.substring(ot,pos));
		end=str.indexOf("##",pos+3);
		// The looked-up name drops the leading $, so "$##3##" is read as variable "##3##"; its
		// target is cast to String.
		String st=(String)Environment.getEnvironment().getVariable(str.substring(pos+1,end+2)).getTarget();
		buff.append(transformVariableContent(st));
		} 
	buff.append(str.substring(ot,str.length()));
	return buff.toString();
	}

//Returns StringBuffer with proper expanded "var content" 
public static StringBuffer transformVariableContent(String str){
StringBuffer buff=new StringBuffer();
	buff.append('"');
	// A value 'say "hi"' becomes "say ^"hi^"", which is the escape form filterQMarks reads back.
	buff.append(returnSkipSymbol(str));
	buff.append('"');
	return buff;
	}
	
//Returns String with every quote in skip format - ^"
public static StringBuffer returnSkipSymbol(String str){
StringBuffer buff=new StringBuffer();
	for(int i=0;i<str.length();i++){
		char c=str.charAt(i);
		// Only the quote gets a ^ prefix; a ^ already in the text is copied unchanged.
		if(c=='"')buff.append('^');
		buff.append(c);
		}
  return buff;	
	}
	
//Removes repeated items, keeping the first occurrence of each in the original order
public static LinkedList clear(LinkedList list){
// Equality follows the items' equals and hashCode, so distinct objects that compare equal count as
// repeats.
LinkedList<Object> temp=new LinkedList<Object>();
HashSet<Object> set=new HashSet<Object>();
ListIterator iter=list.listIterator();
	while (iter.hasNext()){
		Object ob=iter.next();
	if(!set.contains(ob)){
		set.add(ob);
		temp.add(ob);
		} 
	}
return temp;
}

/**
 * Returns the index of the first sep that is not inside any bracket pair, or -1 for an empty
 * string or when no such sep exists.
 */
public static int getFirst(String str,String sep)throws ParseException{
	if(str.length()==0)return -1;
int ot=0;
	while(true){
		int found=str.indexOf(sep,ot);
		// When no further sep exists, balanced brackets give -1 and an unclosed bracket raises an
		// error.
		if(found==-1)
			if(checkBrackets(str,0,str.length()))
		return -1;
		else throw new ParseException("A closing bracket expected in :"+expandVariables(str)+" !");
		// A sep is top-level when the text before it is bracket-balanced; for "f(a,b),c" with sep
		// "," this returns 6.
		if(checkBrackets(str,0,found))return found;
		else ot=found+1;
		}
}	
	
/**
 * Checks str over [from, to); a closer with no opener of its kind throws, while openers left
 * unclosed only make the result false.
 */
public static boolean checkBrackets(String str,int from,int to)throws ParseException{
int scobi1=0,scobi2=0,scobi3=0;
	for(int i=from;i<to;i++){
		char ch=str.charAt(i);
		if(ch==')')scobi1--;
		if(ch=='(')scobi1++;
		if(ch==']')scobi2--;
		if(ch=='[')scobi2++;
		if(ch=='}')scobi3--;
		if(ch=='{')scobi3++;
		// Brackets of different kinds are counted apart, so "(]" throws but "([)]" passes as
		// balanced.
		if(scobi1<0||scobi2<0||scobi3<0)throw new ParseException
		("Invalid Brackets in "+expandVariables(str)+" !");
		}
	return scobi1==0&&scobi2==0&&scobi3==0;
	}	
	
//Checks whether an expression is not a path: a literal, a number, a non-node-set variable,
//a bracketed expression or a known function call
public static boolean filterE(String str)throws ParseException{
	// A leading . or / always means a path.
	if(str.startsWith(".")||str.startsWith("/"))return false;
	
	else 
		if(str.startsWith("(")||str.startsWith("\"")||str.startsWith("'"))return true;
	    else 	
	    	if(str.startsWith("$")){
	    	// A variable counts as a non-path unless its type is 1; an unknown variable makes it a
	    	// path.
	    	try{return Environment.getEnvironment().getVarType(str.substring(1))!=((short)1);}
			catch(ParseException pe){return false;}
	    	}
		    else{
		    // A string that reads as a finite number is a number literal.
		    Double d=NumberFunctions.getNumber(new AtomicObject((short)4,str));	
	        if(d.isNaN()||d.isInfinite()){
	        // Otherwise it is a known function only if the text before the first top-level "(" has
	        // a nonzero function code.
	        int i=getFirst(str,"(");
	        if(i!=-1)
	        	if(Defs.getFunctionCode(str.substring(0,i))==0)
	        		return false;
	        	else return true;
	        else 
        	return false;
        	}
        	else return true;
        	}
	} 

//Toke function for a string as an argument;
//Returns LinkedList containing the tokens of the string
//Splits only at separators that are not enclosed in brackets
public static LinkedList toke(String str,String razdelitel)throws ParseException{
// An empty string gives an empty list; otherwise the result has at least one token.
LinkedList<String> temp=new LinkedList<String>();
	if(str.length()>0){
int	last=0,ot=0;
	while(true){
		int found=str.indexOf(razdelitel,ot);
		if(found==-1){
			// At the end the rest from the last split point must be balanced, or an error is
			// thrown.
			if(checkBrackets(str,last,str.length()))break;
			else throw new ParseException("A closing bracket expected in :"+expandVariables(str)+" !");
			}
		if(checkBrackets(str,last,found)){
			temp.add(str.substring(last,found));
			// After a split, both the search point and the token start move past the whole
			// separator.
			ot=last=found+razdelitel.length();
			}
			else ot=found+razdelitel.length();
		}
	// The last token may be empty, e.g. "a," split on "," gives "a" and "".
	temp.add(str.substring(last));
	}
	return temp;	
}


//Checking of name to if( ':' in it  
public static boolean checkname(Node nod){
if(nod.getNodeType()==nod.ELEMENT_NODE)
  if(((Element)nod).getTagName().indexOf(':')!=-1) return true;
return false;  
}


}
