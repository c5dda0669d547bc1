/*
 * Sorts an Object array in place with a recursive quicksort around the middle element, in
 * ascending or descending order. The order comes entirely from `compare`, which a subclass must
 * override; the base version throws an Error. Descending order swaps the `<0` and `>0` tests.
 */
package clark.common;

public class QuickSortAbstract{
private boolean ascOrder=true;
 private Object [] entries;

 
public int compare(Object annotationA, Object annotationB){
 //must be overridden by the subclass that needs the ordering
 throw new Error ("WARNING!!!Not implemented method - compare()");
}

public void sort(Object [] entries, boolean ascOrder){
 this.entries=entries;
 this.ascOrder=ascOrder;
 // An empty array gives `sort(0,-1)`, which does nothing because high is not greater than low.
 sort(0,entries.length-1);
}

void sort(int lowInt,int highInt){
  int low=lowInt;
  int high=highInt;
  Object obj;
  if(highInt>lowInt){
    // The pivot value is read once from the middle slot; for bounds 0..4 that is index 2.
    Object middle=entries[(lowInt+highInt)/2];
   while(low<=high){

     if(ascOrder){
       // The scans are bounded by the segment ends, so an inconsistent `compare` cannot run them
       // off the array.
       while(low<highInt && compare(entries[low],middle)<0){low++;}
     }else{
       while(low<highInt && compare(entries[low],middle)>0){low++;}
     }

     if(ascOrder){
      while(high>lowInt && compare(entries[high],middle)>0){high--;}
     }else{
      while(high>lowInt && compare(entries[high],middle)<0){high--;}
     }
    if(low<=high){
      obj=entries[low];
      entries[low]=entries[high];
      entries[high]=obj;
      low++;
      high--;
    }//end if low...
  }//end while low
   // Recurses into the left part and the right part left by the crossing pointers.
   if(lowInt<high)
     sort(lowInt,high);
   if(low<highInt)
     sort(low,highInt);
  }//end if high>low
}

}
