/*
 * Accepts directory entries whose lowercased name ends with the suffix given at construction, such
 * as "htm".
 */
package clark.editor.HelpGenerator;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilter implements FilenameFilter {

	/** Filters filenames with a certain extension */
	String filter;

	public boolean accept(File dir, String fname) {
		return fname.toLowerCase().endsWith(filter);
	}

	FileFilter(String newfilter) {
		filter = newfilter;
	}
}
