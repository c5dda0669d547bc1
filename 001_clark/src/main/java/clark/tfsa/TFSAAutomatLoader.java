package clark.tfsa;

/**
 * Reads back the text that the automata write with printInFile: lines separated by '\n', and
 * fields inside a line separated by '|'. Both readers take a one-element position array that
 * they move past what they have read.
 */
public class TFSAAutomatLoader {

	/**
	 * Returns the line that starts at counter[0] (without its '\n') and moves counter[0] to the
	 * start of the next line. At the end of the text the rest, possibly empty, is returned.
	 */
	public static String getNext(int[] counter, String fileString) {
		int start = counter[0];
		if (start >= fileString.length()) {
			// The position goes past the end, as after a last line that has no '\n': reading "abc"
			// from 0 leaves 4.
			counter[0] = fileString.length() + 1;
			return "";
		}
		int end = fileString.indexOf('\n', start);
		if (end == -1)
			end = fileString.length();
		// Skips the '\n'.
		counter[0] = end + 1;
		return fileString.substring(start, end);
	}

	/**
	 * Returns the field that starts at counter[0] of the line and moves counter[0] past the
	 * following '|'. Returns null once the whole line has been read.
	 */
	public static String getNextSep(int[] counter, String line) {
		int start = counter[0];
		if (line == null || start >= line.length())
			return null;
		int end = line.indexOf('|', start);
		if (end == -1)
			end = line.length();
		// "a||b|" gives "a", "", "b", then null; a trailing '|' adds no empty field.
		counter[0] = end + 1;
		return line.substring(start, end);
	}
}
