/*
 * Ties an expression node to its span in restored text, from the buffer length before writing to
 * the length after, plus nesting depth.
 */
package clark.xpath.debugger;

import clark.xpath.GeneralNode;

public class DebugState {
  int start, end;
  GeneralNode ref;
  int depth;

  public DebugState(int startPos, int endPos, GeneralNode node, int exprDepth) {
    start = startPos; end = endPos; ref = node;
    depth = exprDepth;
  }
}
