/*
 * Holds one counted entry, either an element word or a text entry, together with its key value and
 * a flag that marks text.
 */
package clark.statistics;

public class CWord{

	private int counter;

	private String word;

	private String keyValue;

	private boolean text;

	public CWord(String word_, String keyValue_, int count, boolean text_){
		word=word_;
		counter=count;
		text=text_;
		keyValue=keyValue_;
	}

	public int getCounter(){
		return counter;
	}

	public void setCounter(int newCounter){
		counter=newCounter;
	}

	public String getWord(){
		return word;
	}

	public void setWord(String newWord){
		word=newWord;
	}

	public String getKeyValue(){
		return keyValue;
	}

	public boolean isText(){
		return text;
	}

	public String toString(){
		if(text)
			return "Start TEXT "+word.charAt(0)+"\n";
		return "START "+word+" "+keyValue+" "+text+" "+counter+"\n";
	}



}
