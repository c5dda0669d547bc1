/*
 * Modal editor for the filters kept in Memory, where each filter pairs a list of tokenizer
 * categories with a list of XPath expressions. setVisible(true) loads the stored filters into
 * three parallel structures: the filters combo, models and modified. Their positions must stay in
 * step, and then the panels are built. actionPerformed dispatches on the action command. A combo
 * selection swaps the current model and refreshes both lists, while the buttons edit, save,
 * rename, remove, export or import filters. Edits flag the current model as modified, and Exit or
 * Import offers to save each flagged, named filter before Memory's filters are dumped.
 */
package clark.tokenizer;

import clark.common.ClarkDialog;
import clark.common.ClarkFileChooser;
import clark.dialogs.DialogUtils;
import clark.editor.ClarkEditor;
import clark.editor.ImportExport.ExportDefinitions;
import clark.editor.ImportExport.ImportOptionsDialog;
import clark.info.SysInfo;
import clark.loader.DefaultFileFilter;
import clark.memory.Memory;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ClarkFilterDialog extends JDialog implements ActionListener, WindowListener, MouseListener
{

	/**
	 * left shows the categories of the chosen tokenizer, tokens shows the current filter's token
	 * types, and xpaths shows its expressions.
	 */
	private JList left,tokens,xpaths;
	private JComboBox filters;
	private JComboBox tokenizers;
	private LinkedList tokeData,xpathData;
	/**
	 * models and modified are parallel: modified.get(i) is the unsaved-changes flag of
	 * models.get(i), and both follow the item order of the filters combo.
	 */
	private LinkedList models= new LinkedList();
	private LinkedList  modified = new LinkedList();
	/**
	 * The filter being edited. actionPerformed treats a combo item equal to its name as "no
	 * selection change".
	 */
	private ClarkFilter model;



	public ClarkFilterDialog()
	{

		super(ClarkEditor.clarkFrame,"Filter",true);
		filters = new JComboBox();


		// Offsets the top-left corner by 300 by 200 pixels from the screen centre, which roughly
		// centres a 600 by 400 window.
		setLocation(new Point(Toolkit.getDefaultToolkit().getScreenSize().width/2-300,Toolkit.getDefaultToolkit().getScreenSize().height/2-200));

		// Closing is routed through windowClosing, so the window button behaves like Exit and its
		// save prompts.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(this);

	}

	public void setVisible(boolean bool)
	{

		// Hiding does not rebuild anything. Only showing constructs the components below.
		if (!bool)
		{
			super.setVisible(false);
			return;

		}


		tokenizers = new JComboBox();
		String[] definitions=Memory.getMemory().getTokenizersNames().toArray(new String[0]);

		for (int a=0;a<definitions.length;a++)
		{

			String name=definitions[a];
			tokenizers.addItem(name);

		}


		// Uses the first tokenizer name, because the first item added to an empty JComboBox
		// becomes its selection.
		Tokenizer toke=Memory.getMemory().getTokenizer((String)tokenizers.getSelectedItem());

		filters = new JComboBox();		filters.setPreferredSize(new Dimension(400,20));


		ClarkFilter fil = null;
		// Filters are listed in sorted-name order. models and modified are appended in that same
		// order, so combo index i maps to models index i.
		LinkedList sortedfiltersLL = ExportDefinitions.getSortedDefinitions(Memory.getMemory().getFiltersNames());
		ListIterator filtersLI = sortedfiltersLL.listIterator();
		while (filtersLI.hasNext())
		{
			String filterName = (String)filtersLI.next();
			fil=Memory.getMemory().getFilter(filterName);
			// Each filter loaded from Memory goes through undoint before listing, the same step
			// applied to the blank and newly created filters.
			fil.undoint();
			filters.addItem(filterName);
			models.add(fil);
			modified.add(new Boolean(false));
		}


		// With no stored filter, a blank " " placeholder keeps the combo and models non-empty. It
		// starts flagged, but Exit skips blank names when prompting.
		if (models.size() ==0)
		{
			model= new ClarkFilter(" ");
			model.undoint();
			models.add(model);
			modified.add(new Boolean(true));
			filters.addItem(" ");
		}
		else
			model=(ClarkFilter)models.getFirst();


		// These lists are edited in place by the buttons and then handed back to the model through
		// updateToke and updateXPath.
		tokeData=model.getTData();
		xpathData=model.getXData();
		// The listener is attached only after the combo is filled, so adding items cannot fire
		// "combo" events before the lists exist. The "combo" command is what marks a selection
		// change in actionPerformed.
		filters.addActionListener(this);		filters.setActionCommand("combo");

		//NORTH
		JPanel up=new JPanel(new FlowLayout());		up.add(new JLabel("Filter : "));
		up.add(filters);
		getContentPane().add("North",up);


		//CENTER

		JPanel cenpane=new JPanel(new FlowLayout());

		//LEFT
		JPanel panl=new JPanel();
		panl.setBorder(BorderFactory.createTitledBorder("Tokenizer"));


		JPanel pan=new JPanel(new BorderLayout());
		JScrollPane lefts=new JScrollPane();

		left=new JList();		left.setListData(new Vector(toke.getCats()));
		lefts.getViewport().add(left);		lefts.setPreferredSize(new Dimension(200,180));
		// A double-click in this list is turned into a "=>" action by mouseClicked. Tokenizer
		// switches arrive as "toker".
		left.addMouseListener(this);		tokenizers.setActionCommand("toker");		tokenizers.addActionListener(this);

		pan.add("South",tokenizers);		pan.add("Center",lefts);
		pan.add("North",new JLabel("Choose From"));


		panl.add(pan);

		// No action command is set, so the label "=>" serves as the command.
		JButton toright=new JButton("=>");
		toright.addActionListener(this);
		panl.add(toright);

		JScrollPane s1=new JScrollPane();		JPanel pan1=new JPanel(new BorderLayout());		tokens=new JList();
		tokens.setListData(new Vector(tokeData));		s1.getViewport().add(tokens);		s1.setPreferredSize(new Dimension(200,180));
		pan1.add("North",new JLabel("Token Types"));		pan1.add("Center",s1);

		JButton rem1=new JButton("Remove");		rem1.addActionListener(this);		rem1.setActionCommand("rm1");
		pan1.add("South",rem1);
		panl.add(pan1);


		cenpane.add(panl);



		//RIGHT
		JPanel panl2=new JPanel();
		panl2.setBorder(BorderFactory.createTitledBorder("XPath"));



		JScrollPane s2=new JScrollPane();
		JPanel pan2=new JPanel(new BorderLayout());


		xpaths=new JList();
		xpaths.setListData(new Vector(xpathData));
		s2.getViewport().add(xpaths);
		s2.setPreferredSize(new Dimension(200,180));

		pan2.add("North",new JLabel("Expressions"));
		pan2.add("Center",s2);

		JButton rem2=new JButton("Remove");
		rem2.addActionListener(this);
		rem2.setActionCommand("rm2");
		pan2.add("South",rem2);

		panl2.add(pan2);
		cenpane.add(panl2);


		getContentPane().add("Center",cenpane);


		JPanel buttons=new JPanel(new FlowLayout());
		JButton newb=new JButton("New");
		newb.addActionListener(this);
		buttons.add(newb);
		JButton save=new JButton("Save");
		save.addActionListener(this);
		buttons.add(save);
		JButton remove=new JButton("Remove");
		remove.addActionListener(this);
		buttons.add(remove);
		buttons.add(new JLabel("     "));
		JButton xpathb=new JButton("Add XPath");
		
		
        
		xpathb.addActionListener(this);
		buttons.add(xpathb);
		JButton exit=new JButton("Exit");
		// Enter triggers Exit, and therefore its save prompts.
		getRootPane().setDefaultButton(exit);
		exit.addActionListener(this);
		buttons.add(exit);
		
	    // IO panel
        JPanel ioPanel = new JPanel(new FlowLayout());
        
        
        JButton exportButton = new JButton("Export Filters");
        exportButton.addActionListener(this);
        ioPanel.add(exportButton);
        
        JButton importButton = new JButton("Import Filters");
        importButton.addActionListener(this);
        ioPanel.add(importButton);
        
        JPanel buttonsPanel = new JPanel(new BorderLayout());
        buttonsPanel.add("North", buttons);
        buttonsPanel.add("South", ioPanel);

        getContentPane().add("South", buttonsPanel);
		

		pack();
		// The dialog is modal, so this call blocks until it is hidden or disposed.
		super.setVisible(true);
	}

	public void actionPerformed(ActionEvent e)
	{
		// Nothing is done while the combo has no selection or models is empty.
		String selectedItem = (String)filters.getSelectedItem();
		if ( selectedItem == null )
			return;
		if (models == null || models.size() == 0 )
			return;
		// Button commands run only while the combo still shows the current model. A "combo" event,
		// or a selection that differs from model, falls to the final else and switches models
		// instead.
		if (selectedItem.equals(model.getName()) && !e.getActionCommand().equals("combo"))
		{	if (e.getActionCommand().equals("toker"))
			{	Tokenizer toke=Memory.getMemory().getTokenizer((String)tokenizers.getSelectedItem());
				left.setListData(new Vector(toke.getCats()));
				return;
			}	if (e.getActionCommand().equals("Save"))
			{	if (  model.getName().trim().equals("") )
				{	ClarkDialog inDialog= new ClarkDialog(this, "Choose Filter name");
					String name = inDialog.showDialog("Name : ");
					if (name == null)		return;
					name = name.trim();
					if ( name.equals("") )
					{
						JOptionPane.showMessageDialog(this,
							"Empty filter name.", "Empty", JOptionPane.ERROR_MESSAGE);
						return;
					}
					// "[NoFilter]" is reserved, and names are compared exactly against those in
					// models.
					if (used(name) || name.equals("[NoFilter]"))
					{	JOptionPane.showMessageDialog(this,	"This filter name is already used or forbidden.", "Used", JOptionPane.ERROR_MESSAGE);		return;
					}
					model.setName(name);
					// Renaming moves the model to the end of models, modified and the combo so all
					// three keep the same order. The listener is detached so that removing and
					// reselecting items cannot fire "combo" events while they are out of step.
					int index = models.indexOf(model);
					models.remove(model);
					modified.remove(index);
					filters.removeActionListener(this);
					filters.removeItemAt(filters.getSelectedIndex());
					models.add(model);
					modified.add(new Boolean(true));
					filters.addItem(model.getName());
					filters.setSelectedItem(model.getName());
					filters.addActionListener(this);
				}		model.save();
				// The index is looked up again because the rename above may have moved the model.
				modified.set(models.indexOf(model), new Boolean(false));
				Memory.getMemory().dumpFilters();		return;
			}	if (e.getActionCommand().equals("New"))
			{	ClarkDialog inDialog= new ClarkDialog(this, "Choose Filter name");
				String name = inDialog.showDialog("Name : ");
				if (name == null)
				{		return;
				}	name = name.trim();
				if ( name.equals("") )
				{
					JOptionPane.showMessageDialog(this,
						"Empty filter name.", "Empty", JOptionPane.ERROR_MESSAGE );
					return;
				}
				// A new filter is appended to all three structures. setSelectedItem then fires a
				// "combo" event that resolves to this same model by index.
				if (!used(name) && !name.equals("[NoFilter]"))
				{
					model = new ClarkFilter(name);
					model.undoint();
					tokeData=model.getTData();
					tokens.setListData(new Vector(tokeData));
					xpathData=model.getXData();
					xpaths.setListData(new Vector(xpathData));
					models.add(model);
					modified.add(new Boolean(true));
					filters.addItem(name);
					filters.setSelectedItem(name);
					return;
				}
				JOptionPane.showMessageDialog(this,
						"This filter name is already used or forbidden.", "Used", JOptionPane.ERROR_MESSAGE );
				return;
			}	if (e.getActionCommand().equals("Remove"))
			{	String name=model.getName();
				// 'no-blank' cannot be removed from here.
				if (name.equals("no-blank"))
				{	JOptionPane.showMessageDialog(this,
						"The removal of the filter 'no-blank' is not permitted:", "Warning", JOptionPane.WARNING_MESSAGE);
					return;
				}
				filters.removeActionListener(this);
				// With a single filter, a blank placeholder is added before the old item is
				// removed, so the combo never becomes empty. The modified list is not resized
				// here.
				if (models.size() == 1)
				{  model =  new ClarkFilter(" ");
					model.undoint();
					models.removeFirst();
					models.add(model);
					filters.addItem(" ");
				}
				else
				{  int index = models.indexOf(model);
					models.remove(model);
					modified.remove(index);
				}
				filters.removeItem(name);
				// After removeItem the combo selects a neighbouring item. Because models mirrors
				// combo order, its index picks the matching filter.
				model=(ClarkFilter)models.get(filters.getSelectedIndex());
				tokeData=model.getTData();
				tokens.setListData(new Vector(tokeData));
				xpathData=model.getXData();
				xpaths.setListData(new Vector(xpathData));
				// The listener returns only once the combo, models and the lists agree again.
				Memory.getMemory().removeFilter(name);		filters.addActionListener(this);
			}
			else
			if (e.getActionCommand().equals("=>"))
			{
				// Returns when the first selected category is already present, even if other
				// selected ones are new.
				if ( left.getSelectedIndex() == -1 )	return;		if (tokeData.indexOf(left.getSelectedValue()) != -1)	return;
				// Each new selection goes to the front. For example, selecting x then y in an
				// empty list gives [y, x].
				Object[] values = left.getSelectedValues();		updateModified();		for (int r=0; r< values.length; r++)
				{
					if (tokeData.indexOf(values[r]) == -1)
						tokeData.addFirst(values[r]);
				}		tokens.setListData(new Vector(tokeData));		model.updateToke(tokeData);
			}
			else
			if (e.getActionCommand().equals("rm1"))
			{
				// getSelectedIndices is ascending, so r walks it once while i scans the data. For
				// [a,b,c,d] with {1,3} selected, the kept list is [a,c].
				if ( tokens.getSelectedIndex() == -1 )	return;		int index[] = tokens.getSelectedIndices();		int r=0;		LinkedList temp=new LinkedList();
				for (int i=0; i<tokeData.size(); i++)
				{
					if (r< index.length)
					{
						if (i != index[r])		temp.add(tokeData.get(i));
						else					r++;
					}
					else
						temp.add(tokeData.get(i));
				}	tokeData.clear();  tokeData.addAll(temp);
				tokens.setListData(new Vector(tokeData));
				updateModified();	model.updateToke(tokeData);
			}
			else
			{
				if (e.getActionCommand().equals("rm2"))
				{
					if ( xpaths.getSelectedIndex() == -1 )	return;
					int index[] = xpaths.getSelectedIndices();
					int r=0;
					LinkedList temp=new LinkedList();
					// Same ascending-index sweep as for token types, applied to the expressions.
					for (int i=0; i<xpathData.size(); i++)
					{
						if (r< index.length)
						{
							if (i != index[r])
								temp.add(xpathData.get(i));
							else
								r++;
						}
						else
							temp.add(xpathData.get(i));
					}
					xpathData.clear();xpathData.addAll(temp);xpaths.setListData(new Vector(xpathData));
					updateModified();model.updateXPath(xpathData);
				}
				else
				{
					if (e.getActionCommand().equals("Add XPath"))
					{
						ClarkDialog inDialog= new ClarkDialog(this, "");
						String xp = inDialog.showDialog("XPath : ");
						// Blank or cancelled input is ignored. Otherwise the trimmed text is the
						// stored form.
						if (xp == null || xp.trim().length() == 0)	return;
						xp = xp.trim();
						if (xpathData.indexOf(xp) != -1)
						{
							JOptionPane.showMessageDialog(this,
								"This xpath is already used for filtering.", "Used", JOptionPane.ERROR_MESSAGE );
							return;
						}
						try
						{
							// Compiling only validates the expression. The result is discarded,
							// and a ParseException shows its message and adds nothing.
							MainXPath.compile(xp);
						} catch (ParseException err)
						{
							JOptionPane.showMessageDialog(this, "Error occurred during XPath Compiling.\n"+err.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
							return;
						}
						updateModified();
						xpathData.addFirst(xp);
						xpaths.setListData(new Vector(xpathData));
						model.updateXPath(xpathData);
					}
					else
					{
						if (e.getActionCommand().equals("Exit"))
						{
							for (int i=0; i<models.size(); i++)
							{
								// Only flagged filters with a non-blank name are offered for
								// saving. Filters the user declines stay unsaved but still go
								// through dumpFilters.
								if (((Boolean)modified.get(i)).booleanValue() && ((ClarkFilter)models.get(i)).getName().trim().length()!= 0)
								{
									int answer=JOptionPane.showConfirmDialog(this, "Save "+((ClarkFilter)models.get(i)).getName()+"?","",JOptionPane.YES_NO_OPTION);
									if (answer == JOptionPane.YES_OPTION)
										((ClarkFilter)models.get(i)).save();
								}
							}
							Memory.getMemory().dumpFilters();
							dispose();
							return;
						}
						else
                        if (e.getActionCommand().equals("Export Filters"))
                        {
                       	 exportFiltersInFile();
                       }
                        else
                       if(e.getActionCommand().equals("Import Filters") )
                       {
                       	//Save Filters
                         for (int i=0; i<models.size(); i++)
						 {
							if (((Boolean)modified.get(i)).booleanValue() && ((ClarkFilter)models.get(i)).getName().trim().length()!= 0)
							{
								int answer=JOptionPane.showConfirmDialog(this, "Save "+((ClarkFilter)models.get(i)).getName()+"?","",JOptionPane.YES_NO_OPTION);
								if (answer == JOptionPane.YES_OPTION)
									((ClarkFilter)models.get(i)).save();
							}
						  }
						Memory.getMemory().dumpFilters();
                       	importFiltersFromFile();
                       	//modify filters combo and files PANEL
                       	updateFiltersList();
                       	modified.clear();
            			for (int i=0; i < models.size(); i++)	modified.add(new Boolean(false));
                       	
                       }
					}
				}
			}
		}
		else
		{	model=(ClarkFilter)models.get(filters.getSelectedIndex());
			xpathData=model.getXData();
			tokeData=model.getTData();
			tokens.setListData(new Vector(tokeData));
			xpaths.setListData(new Vector(xpathData));
		}
	}

	/**
	 * Rebuilds the combo and models from Memory's current filter names in sorted order. Unlike
	 * setVisible, it leaves modified alone, so callers must resize it afterwards.
	 */
	private void updateFiltersList()
	{
		filters.removeAllItems();
		LinkedList allFilters = ExportDefinitions.getLinkedList(Memory.getMemory().getFiltersNames());
		LinkedList sortedFilters = ExportDefinitions.getSortedDefinitions(allFilters);
		models.clear();
		ListIterator filtersLI = sortedFilters.listIterator();
		while (filtersLI.hasNext())
		{
			String filterName = (String)filtersLI.next();
			filters.addItem(filterName);
			ClarkFilter filterModel = Memory.getMemory().getFilter(filterName);
			models.add(filterModel);
		}
		// setSelectedIndex(0) throws when the combo is empty, so a blank " " placeholder is
		// added when Memory holds no filter.
		if (models.size() == 0)
		{
			ClarkFilter blank = new ClarkFilter(" ");
			blank.undoint();
			models.add(blank);
			filters.addItem(" ");
		}
		// While the listener is attached, this selection fires a "combo" event, and
		// actionPerformed then loads model and its lists from index 0.
		filters.setSelectedIndex(0);
	}

	/**
	 * Checks by exact, case-sensitive name match against the filters held in this dialog,
	 * including unsaved new ones, not against Memory.
	 */
	public boolean used(String str)
	{	for (int i=0; i<models.size(); i++)
		{
			if ( ((ClarkFilter)models.get(i)).getName().equals(str) )
				return true;
		}
		return false;
	}


	public void updateModified()
	{
		// Flags the current model by its position in models, which is also its position in
		// modified.
		int i=models.indexOf(model);
		modified.set(i,new Boolean(true));
	}

	/**
	 * Applies undo and then undoint to every filter held in models.
	 */
	public void undo(){
		for (int i=0; i<models.size(); i++)
		{
			ClarkFilter fil=(ClarkFilter)models.get(i);
			fil.undo(); fil.undoint();
		}
	}
	
	private void exportFiltersInFile()
	{
		ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance().getLastExportFileDirectory(), "Save","Export Filters", SysInfo.getInstance().getOutEncoding());
		// The chooser's directory is remembered even when the user cancels.
		int choice = fd.showDialog(this,"Save"); SysInfo.getInstance().updateLastExportFileDirectory(fd.getCurrentDirectory().getAbsolutePath()); if (choice != JFileChooser.APPROVE_OPTION) return;
		// The id of the chosen file filter becomes the output encoding for this export and later
		// ones.
		short encoding = ((DefaultFileFilter)fd.getFileFilter()).getId();
		SysInfo.getInstance().setOutEncoding(encoding);

		File f = new File( fd.getSelectedFile().getAbsolutePath() );
		if (f.exists())
		{
			int ans = JOptionPane.showConfirmDialog(this, "File already exists.\n Press Yes to replace it or No to cancel!", "File exists", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane. QUESTION_MESSAGE);
			// Only Yes continues. No, Cancel and closing the prompt all abandon the export.
			if (ans == JOptionPane.CANCEL_OPTION || ans == JOptionPane.CLOSED_OPTION) {return;};
			if (ans == JOptionPane.NO_OPTION)   {return;};

		}
		try{
			ClarkEditor.clarkFrame.setStatus("Saving Filters");
			ClarkFilterIO filtersIO = new ClarkFilterIO(null);
			// The exported names come from Memory, not from the models list of this dialog.
			LinkedList allFilters = ExportDefinitions.getLinkedList(Memory.getMemory().getFiltersNames());
			
			filtersIO.saveFiltersInXML(allFilters, fd.getSelectedFile().getAbsolutePath(), encoding);

			ClarkEditor.clarkFrame.clearStatus();
			showExportFiltersResult(filtersIO.getResultMessage());
		}
		catch (Exception exc)
		{
			JOptionPane.showMessageDialog (this,
			"There was an error while trying to write to\n" + fd.getSelectedFile().getAbsolutePath(), "I/O error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void showExportFiltersResult(StringBuffer filterResultMessage)
	{
		DialogUtils.showResultDialog(this, "Export Filters Results",filterResultMessage.toString());
	}
	private void importFiltersFromFile()
	{
		ImportOptionsDialog options = new ImportOptionsDialog(this);
		// The mode is read before checking OK, but it is used only when the dialog was confirmed.
		short optionsMode = options.getOptionsMode();
		if (!options.getIsOK())	return;
		
		ClarkFileChooser fd = new ClarkFileChooser(SysInfo.getInstance().getLastImportFileDirectory(), "Load", "Warning! If you load new filters, all unsaved filters will be lost!", SysInfo.getInstance().getInEncoding());
		// As with export, the directory is remembered before the cancel check.
		int choice = fd.showDialog(this,"Loading"); SysInfo.getInstance().updateLastImportFileDirectory(fd.getCurrentDirectory().getAbsolutePath());  if (choice != JFileChooser.APPROVE_OPTION) return;
		short encoding = ((DefaultFileFilter)fd.getFileFilter()).getId();
		SysInfo.getInstance().setInEncoding(encoding);

		ClarkFilterIO filtersIO;
		File f = new File( fd.getSelectedFile().getAbsolutePath() );
		// A missing file ends the import silently.
		if (!f.exists())
			return;
		ClarkEditor.clarkFrame.setStatus("Loading Filters from file: "+f.getName());
		try{
			filtersIO = new ClarkFilterIO(null, this);
			filtersIO.getFiltersFromFile(fd.getSelectedFile().getAbsolutePath(), encoding, optionsMode);
			showImportFiltersResult(filtersIO);
		}
		catch (Exception exc)
		{
			JOptionPane.showMessageDialog	(this,
			"There was an error while trying to read from\n" + fd.getSelectedFile().getAbsolutePath()+"\n"+exc.getMessage(), "Syntax error", JOptionPane.ERROR_MESSAGE);
			ClarkEditor.clarkFrame.clearStatus();
			return;
		}

		ClarkEditor.clarkFrame.clearStatus();
		Memory.getMemory().dumpFilters();
}


	private void showImportFiltersResult(ClarkFilterIO filtersIO)
	{
	StringBuffer resultMessage = filtersIO.getResultMessage();
	StringBuffer warningMessage = filtersIO.getWarningMessage();
	StringBuffer errorMessage = filtersIO.getErrorMessage();
		
	StringBuffer result = new StringBuffer();
	result.append(resultMessage);
	result.append(warningMessage);
	result.append(errorMessage);
	// The dialog appears only when the result, warning and error messages together contain some
	// text.
	if (result.length() == 0)
	{
		return;
	}
	DialogUtils.showResultDialog(this, "Import Filters Results", result.toString());
	}
	
	//---------------------------WINDOWS------------------------------------
	public void windowClosed(WindowEvent e)
	{
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowIconified(WindowEvent e)
	{
	}

	/**
	 * The window close button is handled exactly like the Exit button.
	 */
	public void windowClosing(WindowEvent e)
	{
		actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED, "Exit"));
	}

	public void windowOpened(WindowEvent e)
	{
	}

	public void mouseClicked(MouseEvent e)
	{
		// This listener is registered on the category list only, so a double-click there copies
		// the selected categories across.
		if (e.getClickCount() == 2) actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED, "=>"));
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
	}

}
