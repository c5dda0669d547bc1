package clark.editor.HelpGenerator;

import clark.common.ClarkRuntime;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.RandomAccessFile;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A class for displaying HTML-formatted help-pages in a dialog
 */

public class HelpGenerator extends JFrame implements ListSelectionListener {

	/**
	 * This scrollable panel is the view for the help page
	 */
	private JScrollPane monitor;

	/**
	 * This list of all help-page-names represents the table of contents
	 */
	private JList indexPanel;

	/**
	 * Default Constructor
	 */
	public HelpGenerator() {
		super("ClarkSystem Quick Reference");
		setIconImage(ClarkRuntime.getJarLoader().loadPic("resources/pic/logo.gif").getImage());
	}

	/**
	 * Shows the help dialog. The dialog's size fits to the size of the
	 * display.
	 */
	public void setVisible(boolean visible) {
		// The help content is built again on every show. Hiding it does nothing but hide the
		// frame.
		if (!visible) {
			super.setVisible(false);
			return;
		}
		BorderLayout layout = new BorderLayout();
		layout.setHgap(5);
		JPanel container = new JPanel(layout);
		// The topic list returned here is not used, and indexPanel is never created.
		loadTopics();
		JPanel label = loadPage("resources/help/reference.htm");
		monitor = new JScrollPane(label);
		monitor.getVerticalScrollBar().setUnitIncrement(20);
		container.add(monitor, BorderLayout.CENTER);
		monitor.setForeground(Color.cyan);
		getContentPane().add(container);
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

		// The window is three quarters of the screen, centred horizontally, and placed 100 pixels
		// from the top.
		setSize(dim.width * 3 / 4, dim.height * 3 / 4);
		setLocation(new Point(dim.width / 2 - getWidth() / 2, 100));
		super.setVisible(true);
	}

	/**
	 * Reads a help-page from the HTML-file fName.
	 */
	private JPanel loadPage(String fName) {
		String content = ClarkRuntime.getJarLoader().loadFileContent(fName);

		if (content == null) {
			try {
				// This falls back to reading the file from disk when the jar loader gives null.
				// Any read failure yields an empty panel.
				RandomAccessFile inFile = new RandomAccessFile(fName, "r");
				byte[] buff = new byte[(int) inFile.length()];
				inFile.readFully(buff);
				content = new String(buff);
				inFile.close();
			} catch (Exception ie) {
				return new JPanel();
			}
		}

		// stripping HTML-surrounding elements
		int start = content.indexOf("<body");
		if (start == -1)
			start = content.indexOf("<BODY");
		if (start == -1)
			start = 0;
		int end = content.lastIndexOf("</body");
		if (end == -1)
			end = content.lastIndexOf("</BODY");
		if (end < start)
			end = content.length();
		// The opening body tag is kept but the closing one is cut off. A page without a
		// matching body tag keeps the text from its start or up to its end instead.
		content = content.substring(start, end);

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 5, 5, 3);

		JPanel result = new JPanel();
		result.setLayout(gridbag);

		// The page is split at each img tag. The text before it goes into an HTML label, and the
		// image becomes its own label on the next row.
		int indS = content.indexOf("<img ");
		while (indS != -1) {
			JLabel tempLabel =
				new JLabel(filterText("<html>" + content.substring(0, indS) + "</html>"));
			c.weightx = 1.0;
			c.gridwidth = GridBagConstraints.REMAINDER; //end row
			gridbag.setConstraints(tempLabel, c);
			result.add(tempLabel);
			content = content.substring(indS);
			// The 5 skips past src= and the opening quote, so the attribute must be written as
			// src="...". The image is loaded from resources/help/.
			indS = content.indexOf("src=") + 5;
			JLabel second =
				new JLabel(new ImageIcon("resources/help/" + content.substring(indS, content.indexOf('\"', indS))));
			gridbag.setConstraints(second, c);
			result.add(second);
			content = content.substring(content.indexOf(">", indS) + 1).trim();

			indS = content.indexOf("<img ");
		}
		JLabel tempLabel = new JLabel(filterText("<html>" + content + "</html>"));
		c.weightx = 1.0;
		gridbag.setConstraints(tempLabel, c);
		result.add(tempLabel);
		result.setBackground(new Color(0, 202, 171));

		return result;
	}

	/**
	* Filter long text.
	* New line after every 90 characters. 
	 */
	private String filterText(String rough) {
		// Visible text longer than 90 characters is broken with a <BR> at the next separator. BR,
		// /p and /li tags reset the count.
		String result = "";
		int index = 0;
		int lastNL = 0;
		int oldIndex;
		while (index < rough.length()) {
			if (rough.charAt(index) == '<') {
				// new line?
				if (rough.regionMatches(true, index + 1, "BR>", 0, 3)
					|| rough.regionMatches(true, index + 1, "/p>", 0, 3)
					|| rough.regionMatches(true, index + 1, "/li>", 0, 4)) {
					// The index moves 4 characters past the start of the tag, which covers all of
					// "<BR>" and "</p>" but stops one character short of "</li>".
					index += 4;
					lastNL = index;
					continue;
				}
				oldIndex = index;
				index = rough.indexOf('>', index) + 1;
				// lastNL is shifted by the tag's length so that tag characters do not count toward
				// the 90.
				lastNL += index - oldIndex;
			}

			if (index < rough.length() && index - lastNL > 90) {
				// When no separator follows, the offset itself is returned and the break goes at
				// the current position.
				index = findFirstSeparator(index, rough);
				result += rough.substring(0, index) + "<BR>";
				rough = rough.substring(index);
				index = 0;
				lastNL = 0;
			} else
				index++;
		}

		return result + rough;
	}

	/**
	 * Returns the index of the first separator (whitespace, '(' or '-') of text,
	 * starting from the given offset, skipping tags.
	 */
	private int findFirstSeparator(int offset, String text) {
		for (int index = offset; index < text.length(); index++) {
			switch (text.charAt(index)) {
				case ' ' :
				case '(' :
				case '\t' :
				case '\n' :
				case '-' :
					return index;
				case '<' :
					// Characters inside tags are skipped. If there is no closing '>', the index
					// resets to 0 and the scan starts again.
					index = text.indexOf('>', index) + 1;
					break;
			}
		}

		return (offset);
	}

	/**
	 * Returns the names of all help-pages found in the help directory,
	 * without extension, or null if the directory cannot be read.
	 */
	private String[] loadTopics() {
		FileFilter htmFilter = new FileFilter("htm");

		File helpDir = new File("resources/help/");

		String[] result = helpDir.list(htmFilter);

		if (result != null) {
			for (int i = 0; i < result.length; i++)
				result[i] = " " + result[i].substring(0, result[i].lastIndexOf('.')) + " ";
		}
		return result;
	}

	/**
	 * Reacts to index-selection. Loads the selected help-page file
	 * and show it in the html display.
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Intermediate selection events are ignored, so the page loads once per final choice.
		if (e.getValueIsAdjusting())
			return;
		String newItem = (String) indexPanel.getSelectedValue();
		Cursor oldCursor = getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		monitor.getViewport().setView(loadPage("resources/help/" + newItem.trim() + ".htm"));
		setCursor(oldCursor);
	}
}
