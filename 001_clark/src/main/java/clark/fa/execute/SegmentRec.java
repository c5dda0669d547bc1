/*
 * Plain holder pairing a segment string with start and end ints.
 */
package clark.fa.execute;

public class SegmentRec
{
  public int     start;
  public int     end;
  public String  segment;
  public SegmentRec(int s, int e, String seg)
  {
    start   = s;
    end     = e;
    segment = seg;
  }
}
