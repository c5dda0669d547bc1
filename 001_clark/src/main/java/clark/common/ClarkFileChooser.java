package clark.common;

import clark.charConverter.CharManager;
import clark.info.SysInfo;
import clark.loader.DefaultFileFilter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * CLaRK file chooser dialog.
 */
public class ClarkFileChooser extends JFileChooser {

	/**
	 * Filters as they stand right after the four encoding filters are added. Indices 0..3 follow
	 * the add order, which must match the item order in initCombo, because a combo index is used
	 * directly as an index here.
	 */
	FileFilter[] allFF;

	private static final Icon dtdIcon= ClarkRuntime.getJarLoader().loadPic("resources/pic/icon/dtd.gif");

	/** replacement combo for the encoding (file filter) selector, null when not installed */
	private JComboBox encChooser;
	
	FileView fv= new FileView() {
		public Icon getIcon(File f) {
			if(!f.isDirectory()) {
				String fn=f.getName();
				// The length check keeps substring(length-4) in range; "a.dtd" gives ".dtd", while
				// a three-character name is skipped.
				if(fn.length()>3 && fn.substring(fn.length()-4).equalsIgnoreCase(".dtd"))
					return dtdIcon;
			}
			return super.getIcon(f);
		}
	};

	/** default setup with default file filters given */
	public ClarkFileChooser(String path, String appBut, String title, int encoding) {
		this(path, appBut, title, encoding, true);
	}

	/** @param path start directory, cwd used if it does not exist
	 * @param appBut text set to "ok" button
	 * @param title set to the window */
	public ClarkFileChooser(String path, String appBut, String title) {
		this(path, appBut, title, 2, false);
	}

	/** @param path start directory, cwd used if it does not exist
	 * @param appBut text set to "ok" button
	 * @param title set to the window
	 * @param putFilters set to true to customize file filters and 
	 *  correct GUI views */
	public ClarkFileChooser(String path, String appBut, String title, int encoding, boolean putFilters) {

		File dir = new File(path);
		if (!dir.exists())
			dir = new File(".");
		setCurrentDirectory(dir);
		
		setDialogTitle(title);
		setApproveButtonText(appBut);
		setApproveButtonToolTipText(appBut + " selected file");

		if (putFilters) {
			// encChooser is still null here, so this removes the filter the base chooser currently
			// selects (by default its accept-all filter). Only the four encoding filters are left.
			removeChoosableFileFilter(getFileFilter());
			int charCorrId = SysInfo.getInstance().getCharCorrector();
			String charCorrName = "";
			if (charCorrId > 0)
				charCorrName = " / " + CharManager.getEncName(charCorrId);

			addChoosableFileFilter(new DefaultFileFilter("ASCII Text File" + charCorrName, (short) 0));
			addChoosableFileFilter(new DefaultFileFilter("UNICODE (UTF-8) Text File", (short) 1));
			addChoosableFileFilter(new DefaultFileFilter("UNICODE (UTF-16BE) Text File", (short) 2));
			addChoosableFileFilter(new DefaultFileFilter("UNICODE (UTF-16LE) Text File", (short) 3));

			allFF = getChoosableFileFilters();
			// Must run after the filters are added, because the UI's filter combo is recognised by
			// having a DefaultFileFilter as its selected item.
			replaceFields(this);
			// Runs after replaceFields, so the encoding index selects in the replacement combo
			// when one was installed.
			setFileFilter(encoding);
		}
		setFileView(fv);
		setFont(SysInfo.getInstance().getTextWindowFont());
	}

	/** used for encodings mapping files, sets the only allowed format to be the ANSI one */
	public void setANSIFilter() {
		// With the combo left holding a single item, getFileFilter resolves index 0 to allFF[0],
		// the ASCII filter.
		if (encChooser != null) {
			encChooser.removeAllItems();
			encChooser.addItem("ASCII Text File (ANSI)");
		}
		else {
			removeChoosableFileFilter(getFileFilter());
			addChoosableFileFilter(new DefaultFileFilter("ASCII Text File (ANSI)", (short) 0));
		}
	}

	/**
	 * Items mirror the four filters in the same order, so that combo index, allFF index and
	 * DefaultFileFilter id agree.
	 */
	private JComboBox initCombo() {
		int charCorrId = SysInfo.getInstance().getCharCorrector();
		String charCorrName = "";
		if (charCorrId > 0)
			charCorrName = " / " + CharManager.getEncName(charCorrId);

		JComboBox result = new JComboBox();
		result.addItem("ASCII Text File" + charCorrName);
		result.addItem("UNICODE (UTF-8) Text File");
		result.addItem("UNICODE (UTF-16BE) Text File");
		result.addItem("UNICODE (UTF-16LE) Text File");

		return result;
	}	
	
	/**
	 * While the replacement combo is installed, a DefaultFileFilter's id is used as the combo
	 * index, and any other kind of filter is ignored.
	 */
	public void setFileFilter(FileFilter filter) {
		if (encChooser != null) {
			if (filter instanceof DefaultFileFilter)
				setFileFilter(((DefaultFileFilter)filter).getId());
		} else
			super.setFileFilter(filter);
	}

	/** selects the filter by its index, in the replacement combo when it is installed */
	public void setFileFilter(int filterNo) {
		if (encChooser == null)
			super.setFileFilter(allFF[filterNo]);
		else
			encChooser.setSelectedIndex(filterNo);
	}

	/** depends on the implementation, either ASCII/UTF8/UTF16(be)/UTF16(le) */
	public FileFilter getFileFilter() {
		if (encChooser == null)
			return super.getFileFilter();
		// Math.max maps index -1 (nothing selected) to the first filter.
		return allFF[Math.max(encChooser.getSelectedIndex(),0)];
	}

	/**
	 * Depth-first walk of the chooser's component tree. A combo is never descended into, and only
	 * a combo showing a DefaultFileFilter gets replaced.
	 */
	private void replaceFields(Component cont) {
		if (cont instanceof JComboBox) {
			JComboBox combo = (JComboBox)cont;
			if (combo.getSelectedItem() instanceof DefaultFileFilter) {
				Container parentCont = combo.getParent();
				encChooser = initCombo();
				//find combo position
				Component comps[] = parentCont.getComponents();
				int pos = 0;
				for (int i = 0; i < comps.length; i++)
					if (comps[i] == combo) {
						pos = i;
						break;
					}
				parentCont.remove(combo);
				// Reinserting at the same index keeps the new combo in the old one's place in the
				// parent's layout.
				parentCont.add(encChooser, pos);
				//in case motif is used
				if (getUI().getClass().getName().equals("com.sun.java.swing.plaf.motif.MotifFileChooserUI"))
					correctComponentDimensions(parentCont,encChooser);
			}
		} else
			if (cont instanceof Container)
				for (int i = 0;i < ((Container)cont).getComponentCount(); i++)
					replaceFields(((Container)cont).getComponent(i));
	}

	/**
	 * Gives every sibling a minimum width of 500 and caps the combo's height at 22.
	 */
	private void correctComponentDimensions(Container parentCont, JComboBox combo) {
		int minWidth = 500;

		combo.setMaximumSize(new Dimension(minWidth, 22));

		Component comps[] = parentCont.getComponents();
		for (int i = 0; i < comps.length; i++)
			if (comps[i] != combo)
				((JComponent)comps[i]).setMinimumSize(new Dimension(minWidth, comps[i].getPreferredSize().height));
		parentCont.doLayout();
		((JComponent)parentCont).setMaximumSize(new Dimension(300, 300));
	}

}
