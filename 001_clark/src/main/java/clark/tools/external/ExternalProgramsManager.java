/*
 * Swing settings dialog, built on AbstractMultiApply, for running an external program over
 * selected parts of a document. initSpecificPanel creates every widget, so it must run before
 * resetDialog, generateQuery or setQuery touch them. generateQuery writes the widget state into an
 * externalprogramquery DOM document, and setQuery reads such a document back into the widgets, so
 * together they define one format. Each listener sets the shared dirty flag that isContentModified
 * reports. resetDialog and setQuery clear that flag after making their own programmatic edits.
 */
package clark.tools.external;

import clark.common.ClarkComboBox;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkTextField;
import clark.extract.CellViewDialog;
import clark.info.SysInfo;
import clark.loader.DefaultFileFilter;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.SIProvider;
import clark.tools.external.io.PluginRegistry;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExternalProgramsManager extends AbstractMultiApply
{
	/**
	 * XPath text for the contexts; generateQuery writes it into a contexts element only when it is
	 * not blank after trimming.
	 */
	private ClarkComboBox contextsXpath;
	
	/**
	 * XPath text for the contents; it starts as "*" both at construction and after resetDialog.
	 */
	private ClarkComboBox contentsXPath;
	
	private JComboBox iEncodingField;
	
	private JComboBox oEncodingField;
	
	/**
	 * When ticked, the input file name is written as an iFileIntegration element; the tick also
	 * enables iFileName and lab1.
	 */
	private JCheckBox iUseFileIntegrationCh;
	
	private JCheckBox oUseFileIntegrationCh;
	
	private JTextField iFileName;
	
	private JTextField oFileName;
	
	/**
	 * Index 0 holds an empty entry that means no adapter; real adapter names from the plugin
	 * registry follow it.
	 */
	private JComboBox inAdapterCombo;
	
	private JComboBox outAdapterCombo;
	
	/**
	 * Stays null until the Configuration dialog returns a value; a null value means no
	 * inputAdapterConfig element is written.
	 */
	private String inAdapterConf;
	
	private String outAdapterConf;
	
	private ClarkTextField executionDirField;
	
	private JTextArea paramsField;	
	
	private JRadioButton replaceContentButton;
	
	private JRadioButton appendResultButton;
	
	private ClarkTextField resultTagField; 
			
	private JLabel lab1;

	private JLabel lab2;

	/**
	 * Set by every widget listener and read through isContentModified.
	 */
	private boolean dirty=false;

	public ExternalProgramsManager()
	{
		super("External Program Call");
	}
	
	public boolean isContentModified() {
		return dirty;
	}
	
	public void setContentModified(boolean stat) {
		dirty=stat;
	}
	
	/**
	 * Puts every widget back to the defaults that initSpecificPanel sets up, including the "*"
	 * contents XPath and append mode with tag "result".
	 */
	public void resetDialog() 
	{
		contentsXPath.setText("*");
		contextsXpath.setText("");
		iEncodingField.setSelectedIndex(0);
		oEncodingField.setSelectedIndex(0);
		iUseFileIntegrationCh.setSelected(false);
		oUseFileIntegrationCh.setSelected(false);
		inAdapterCombo.setSelectedIndex(0);
		inAdapterConf=null;
		outAdapterCombo.setSelectedIndex(0);
		outAdapterConf=null;
		iFileName.setText("");
		oFileName.setText("");
		paramsField.setText("");
		executionDirField.setText("");
		appendResultButton.setSelected(true);
		resultTagField.setText("result");
		// The setText calls above fire the document listeners, which set dirty; clearing it last
		// leaves a freshly reset dialog unmodified.
		dirty=false;
	}

	/**
	 * Text fields become child elements only when they are non-blank, while iEnc, oEnc, resultTag
	 * and resultMode are always set as attributes. For example, contexts "//p" with contents "*",
	 * no adapters and append mode gives a root that has toolName, iEnc, oEnc, resultTag="result"
	 * and resultMode="append", plus the children contexts and contents.
	 */
	public Document generateQuery() 
	{
		Document doc=DOMFactory.getEmptyDocument(null);
		Element root=doc.createElement("externalprogramquery");
		
		// Uses the same id, 107, that getToolID returns.
		String processorName=SIProvider.getDefaultToolName(107);
		root.setAttribute("toolName",processorName);
		doc.appendChild(root);
		if (contextsXpath.getText().trim().length()>0)
		{
			Element el=doc.createElement("contexts");
			el.appendChild(doc.createTextNode(contextsXpath.getText().trim()));
			root.appendChild(el);
		}
		if (contentsXPath.getText().trim().length()>0)
		{
			Element el=doc.createElement("contents");
			el.appendChild(doc.createTextNode(contentsXPath.getText().trim()));
			root.appendChild(el);
		}
		
		root.setAttribute("iEnc",(String)iEncodingField.getSelectedItem());
		root.setAttribute("oEnc",(String)oEncodingField.getSelectedItem());
		
		// Unlike the other text values, the result tag is written without trimming.
		root.setAttribute("resultTag",resultTagField.getText());
		
		if (iUseFileIntegrationCh.isSelected())
		{
			Element el=doc.createElement("iFileIntegration");
			el.appendChild(doc.createTextNode(iFileName.getText().trim()));
			root.appendChild(el);
		}
		if (oUseFileIntegrationCh.isSelected())
		{
			Element el=doc.createElement("oFileIntegration");
			el.appendChild(doc.createTextNode(oFileName.getText().trim()));
			root.appendChild(el);
		}
		// Index 0 is the empty entry, so only a real adapter choice is written. The adapter is
		// stored by name, and setQuery matches it back by name.
		if (inAdapterCombo.getSelectedIndex()>0)
		{
			Element el=doc.createElement("inputAdapter");
			el.appendChild(doc.createTextNode(inAdapterCombo.getSelectedItem().toString()));
			root.appendChild(el);			
		}
		// The configuration is written whenever it is non-null, even if no adapter is selected.
		if (inAdapterConf!=null)
		{
			Element el=doc.createElement("inputAdapterConfig");
			el.appendChild(doc.createTextNode(inAdapterConf));
			root.appendChild(el);
		}
		
		
		if (outAdapterCombo.getSelectedIndex()>0)
		{
			Element el=doc.createElement("outputAdapter");
			el.appendChild(doc.createTextNode(outAdapterCombo.getSelectedItem().toString()));
			root.appendChild(el);			
		}
		if (outAdapterConf!=null)
		{
			Element el=doc.createElement("outputAdapterConfig");
			el.appendChild(doc.createTextNode(outAdapterConf));
			root.appendChild(el);
		}
	
		String mode;
		if (replaceContentButton.isSelected()) mode="replace";
		else mode="append";
		root.setAttribute("resultMode",mode);
		
		if (paramsField.getText().trim().length()>0)
		{
			Element el=doc.createElement("params");
			el.appendChild(doc.createTextNode(paramsField.getText().trim()));
			root.appendChild(el);
		}
		if (executionDirField.getText().trim().length()>0) root.setAttribute("dir",executionDirField.getText().trim());
		
		return doc;
	}

	/**
	 * Reverses generateQuery. Each element is read with an XPath text() query, and a field is
	 * changed only when a match exists, so fields missing from the query keep their current
	 * values. A missing resultMode falls to append, and a missing resultTag becomes "result",
	 * because getAttribute returns an empty string for an absent attribute.
	 */
	public String setQuery(Document queryDoc)
	{		
		Element root=queryDoc.getDocumentElement();
		LinkedList<?> matches=MainXPath.processXPath("/contexts/text()",root);
		if (matches.size()>0) contextsXpath.setText(matches.getFirst().toString());
		matches=MainXPath.processXPath("/contents/text()",root);
		if (matches.size()>0) contentsXPath.setText(matches.getFirst().toString());
		
		iEncodingField.setSelectedItem(root.getAttribute("iEnc"));
		oEncodingField.setSelectedItem(root.getAttribute("oEnc"));
		
		if (root.getAttribute("resultMode").equals("replace")) replaceContentButton.setSelected(true);
		else appendResultButton.setSelected(true);
		
		String resultTag=root.getAttribute("resultTag");
		if (resultTag.length()==0) resultTag="result";
		resultTagField.setText(resultTag);
		
		executionDirField.setText(root.getAttribute("dir"));
		
		matches=MainXPath.processXPath("/params/text()",root);
		if (matches.size()>0) paramsField.setText(matches.getFirst().toString());
		
		// An iFileIntegration element ticks the box and enables the filename widgets; without one,
		// the label and field are disabled.
		matches=MainXPath.processXPath("/iFileIntegration/text()",root);
		if (matches.size()>0) 
		{
			iUseFileIntegrationCh.setSelected(true);
			iFileName.setEnabled(true);
			lab1.setEnabled(true);
			iFileName.setText(matches.getFirst().toString());
		}
		else 
		{
			lab1.setEnabled(false);
			iFileName.setEnabled(false);
		}
		
		matches=MainXPath.processXPath("/oFileIntegration/text()",root);
		if (matches.size()>0) 
		{
			oUseFileIntegrationCh.setSelected(true);
			lab2.setEnabled(true);
			oFileName.setEnabled(true);
			oFileName.setText(matches.getFirst().toString());
		}
		else 
		{
			lab2.setEnabled(false);
			oFileName.setEnabled(false);
		}
		
		matches=MainXPath.processXPath("/inputAdapter/text()",root);
		if (matches.size()>0) 
		{
			String newValue=matches.getFirst().toString();
			// The combo first falls back to the empty entry, and the search starts at 1 to skip
			// it. A name that is not registered therefore leaves no adapter selected.
			inAdapterCombo.setSelectedIndex(0);
			for (int i=1;i<inAdapterCombo.getItemCount();i++)
			{
				if (newValue.equals(inAdapterCombo.getItemAt(i)))
				{
					inAdapterCombo.setSelectedIndex(i);
					break;
				}
			}			
		}
		
		matches=MainXPath.processXPath("/inputAdapterConfig/text()",root);
		if (matches.size()>0) inAdapterConf=matches.getFirst().toString();
		
		
		matches=MainXPath.processXPath("/outputAdapter/text()",root);
		if (matches.size()>0) 
		{
			String newValue=matches.getFirst().toString();
			outAdapterCombo.setSelectedIndex(0);
			for (int i=1;i<outAdapterCombo.getItemCount();i++)
			{
				if (newValue.equals(outAdapterCombo.getItemAt(i)))
				{
					outAdapterCombo.setSelectedIndex(i);
					break;
				}
			}			
		}
		
		
		matches=MainXPath.processXPath("/outputAdapterConfig/text()",root);
		if (matches.size()>0) outAdapterConf=matches.getFirst().toString();
				
		// Loading the query fired the document listeners; clearing dirty here lets a just-loaded
		// query count as unmodified.
		dirty=false;
		
		// Always returns an empty string.
		return "";
	}

	/**
	 * Builds the contexts and contents selectors above a tabbed pane of four tabs. Each tab's
	 * builder assigns the fields it owns. Index 1 opens the dialog on the External Program tab.
	 */
	public JPanel initSpecificPanel() 
	{		
		JPanel upperPanel=new JPanel(new GridLayout(3,1,0,0));
		upperPanel.setBorder(BorderFactory.createTitledBorder("Source Options"));
		upperPanel.setPreferredSize(new Dimension(-1,120));
		upperPanel.getInsets().set(0,0,0,0);
		JPanel xpathContextsPanel=new JPanel(new FlowLayout(FlowLayout.CENTER));
		xpathContextsPanel.add(new JLabel("Contexts Selection : "));
		contextsXpath=new ClarkComboBox();
		contextsXpath.setPreferredSize(new Dimension(400,20));
		xpathContextsPanel.add(contextsXpath);
		upperPanel.add(xpathContextsPanel);
		
		JPanel xpathContentsPanel=new JPanel(new FlowLayout(FlowLayout.CENTER));
		xpathContentsPanel.add(new JLabel("Contents Selection : "));
		contentsXPath=new ClarkComboBox();
		contentsXPath.setText("*");
		contentsXPath.setPreferredSize(new Dimension(400,20));
		xpathContentsPanel.add(contentsXPath);
		upperPanel.add(xpathContentsPanel);
		
		JTabbedPane tabs=new JTabbedPane();
		JPanel preProcessingPanel=initPreprocessingPanel();
		JPanel programPanel=initProgramPanel();	
		JPanel postProcessingPanel=initPostprocessingPanel();
		JPanel resIntegrationPanel=initResultsPanel();
		
		tabs.add("Pre-processing",preProcessingPanel);
		tabs.add("External Program",programPanel);
		tabs.add("Post-processing",postProcessingPanel);
		tabs.add("Result Integration",resIntegrationPanel);
		tabs.setSelectedIndex(1);
		
		JPanel mainPanel=new JPanel(new BorderLayout());
		mainPanel.add(upperPanel,BorderLayout.NORTH);
		mainPanel.add(tabs,BorderLayout.CENTER);
		
		return mainPanel;
	}
	
	/**
	 * Builds three rows for the input side: the adapter choice with its Configuration button,
	 * optional file integration, and the transfer encoding.
	 */
	private JPanel initPreprocessingPanel()
	{		
		JPanel centerPanel=new JPanel(new GridLayout(3,1));
		
		JPanel adaptersPanel=new JPanel(new FlowLayout(FlowLayout.LEFT));
			adaptersPanel.add(new JLabel(" Input Adapter  "));
			inAdapterCombo=new JComboBox();
			inAdapterCombo.setPreferredSize(new Dimension(200,20));
			// The empty entry is added first, so that index 0 means no adapter in generateQuery,
			// resetDialog and setQuery.
			inAdapterCombo.addItem("");
			for (String iProcessor:PluginRegistry.getRegistry().listInputProcessors())
			{
				inAdapterCombo.addItem(iProcessor);				
			}
			inAdapterCombo.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) 
				{
					dirty=true;
				}
			});
			adaptersPanel.add(inAdapterCombo);
			
			JButton inAdapterConfigButton=new JButton("Configuration");
			inAdapterConfigButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent arg0) 
				{
					// The dialog starts with the current configuration, or with an empty string
					// when none is set. A null return leaves both the configuration and the dirty
					// flag unchanged.
					CellViewDialog dialog=new CellViewDialog(ExternalProgramsManager.this,(inAdapterConf==null?"":inAdapterConf),"Configuration",true);
					String newValue=dialog.showx();
					if (newValue!=null)
					{
						inAdapterConf=newValue;
						dirty=true;
					}
				}				
			});
			adaptersPanel.add(inAdapterConfigButton);
		centerPanel.add(adaptersPanel);
		
		
		JPanel filePanel=new JPanel(new FlowLayout(FlowLayout.LEFT));
		filePanel.getInsets().left=0;		
		iUseFileIntegrationCh=new JCheckBox("Use file integration",false);
		filePanel.add(iUseFileIntegrationCh);
		lab1=new JLabel("  Filename: ");
		lab1.setEnabled(false);
		filePanel.add(lab1);
		iFileName=new JTextField(30);
		iFileName.setEnabled(false);
		registerModifyListener(iFileName);
		filePanel.add(iFileName);
		
		// Keeps the filename field and its label enabled only while the box is ticked.
		iUseFileIntegrationCh.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{	
				boolean enbl=iUseFileIntegrationCh.isSelected();
				iFileName.setEnabled(enbl);
				lab1.setEnabled(enbl);
				
				dirty=true;
				
			}});
		centerPanel.add(filePanel);
				
		JPanel encodingPanel=new JPanel(new FlowLayout(FlowLayout.LEADING));
		encodingPanel.add(new JLabel(" Transfer encoding : "));			
		// The four options are added in the order 1, 0, 2, 3, so index 0, the default here and in
		// resetDialog, is DefaultFileFilter.convert((short)1). Values read from setQuery must
		// equal one of these strings to be selected.
		iEncodingField=new JComboBox(new Object[]{DefaultFileFilter.convert((short)1),
				DefaultFileFilter.convert((short)0),
				DefaultFileFilter.convert((short)2),
				DefaultFileFilter.convert((short)3),
		});
		iEncodingField.setSelectedIndex(0);
		iEncodingField.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) 
			{
				dirty=true;
			}});
		encodingPanel.add(iEncodingField);
		
		centerPanel.add(encodingPanel);
		
		return centerPanel;
	}

	/**
	 * Mirrors initPreprocessingPanel for the output side, using the registry's output processors,
	 * outAdapterConf, oUseFileIntegrationCh, oFileName, lab2 and oEncodingField.
	 */
	private JPanel initPostprocessingPanel()
	{
		JPanel centerPanel=new JPanel(new GridLayout(3,1));
				
		JPanel adaptersPanel=new JPanel(new FlowLayout(FlowLayout.LEFT));
			adaptersPanel.add(new JLabel(" Result Adapter  "));
			outAdapterCombo=new JComboBox();
			outAdapterCombo.setPreferredSize(new Dimension(200,20));
			outAdapterCombo.addItem("");
			for (String iProcessor:PluginRegistry.getRegistry().listOutputProcessors())
			{
				outAdapterCombo.addItem(iProcessor);				
			}			
			outAdapterCombo.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) 
				{
					dirty=true;
				}
			});
			adaptersPanel.add(outAdapterCombo);
					
			JButton outAdapterConfigButton=new JButton("Configuration");
			outAdapterConfigButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent arg0) 
				{
					// Works like the input Configuration button, but reads and writes
					// outAdapterConf.
					CellViewDialog dialog=new CellViewDialog(ExternalProgramsManager.this,(outAdapterConf==null?"":outAdapterConf),"Configuration",true);
					String newValue=dialog.showx();
					if (newValue!=null)
					{
						outAdapterConf=newValue;
						dirty=true;
					}
				}				
			});
			adaptersPanel.add(outAdapterConfigButton);
	
		centerPanel.add(adaptersPanel);
		
		JPanel filePanel=new JPanel(new FlowLayout(FlowLayout.LEFT));
		filePanel.getInsets().left=0;		
		oUseFileIntegrationCh=new JCheckBox("Use file integration",false);
		filePanel.add(oUseFileIntegrationCh);
		lab2=new JLabel("  Filename: ");
		lab2.setEnabled(false);
		filePanel.add(lab2);
		oFileName=new JTextField(30);
		oFileName.setEnabled(false);
		registerModifyListener(oFileName);
		filePanel.add(oFileName);
		
		// Keeps oFileName and lab2 enabled only while the box is ticked.
		oUseFileIntegrationCh.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				boolean enbl=oUseFileIntegrationCh.isSelected();
				oFileName.setEnabled(enbl);
				lab2.setEnabled(enbl);
				dirty=true;				
			}});
		centerPanel.add(filePanel);
				
		JPanel encodingPanel=new JPanel(new FlowLayout(FlowLayout.LEADING));
			encodingPanel.add(new JLabel(" Transfer encoding : "));			
			// Same option order as the input encoding, so index 0 again maps to
			// DefaultFileFilter.convert((short)1).
			oEncodingField=new JComboBox(new Object[]{DefaultFileFilter.convert((short)1),
						DefaultFileFilter.convert((short)0),
						DefaultFileFilter.convert((short)2),
						DefaultFileFilter.convert((short)3),
				});
			oEncodingField.setSelectedIndex(0);
			oEncodingField.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) 
				{
					dirty=true;
				}});
		encodingPanel.add(oEncodingField);
		centerPanel.add(encodingPanel,BorderLayout.SOUTH);
		
		return centerPanel;
	}
	
	/**
	 * The ButtonGroup keeps exactly one of the replace and append choices selected. Append starts
	 * selected, with the tag "result", matching what resetDialog restores.
	 */
	private JPanel initResultsPanel()
	{
		JPanel centerPanel=new JPanel(new BorderLayout());
		
		JPanel resultBufferPanel=new JPanel(new FlowLayout(FlowLayout.LEADING));
		resultBufferPanel.setBorder(BorderFactory.createTitledBorder("Result Integration"));
		// In the 2x2 grid, the empty label fills the cell next to the replace button, which puts
		// the tag field in line with the append button.
		JPanel resultPanel=new JPanel(new GridLayout(2,2));
			 ButtonGroup butGr=new ButtonGroup();
			 replaceContentButton=new JRadioButton("Replace contexts content",false);
			 appendResultButton=new JRadioButton("Append to contexts content in tag : ",true);
			 butGr.add(replaceContentButton);
			 butGr.add(appendResultButton);
			 resultTagField=new ClarkTextField(20);
			 registerModifyListener(resultTagField);
			 resultTagField.setText("result");
			 // Both buttons mark the dialog dirty and enable the tag field only while
			 // append is chosen.
			 replaceContentButton.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e) 
					{
						resultTagField.setEnabled(appendResultButton.isSelected());
						dirty=true;
					}
				});
			 appendResultButton.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e) 
					{
						resultTagField.setEnabled(appendResultButton.isSelected());
						dirty=true;
					}
				});
			 resultPanel.add(replaceContentButton);
			 resultPanel.add(new JLabel(""));
			 resultPanel.add(appendResultButton);
			 resultPanel.add(resultTagField);
		resultBufferPanel.add(resultPanel);
		centerPanel.add(resultBufferPanel,BorderLayout.CENTER);
		
		return centerPanel;
	}
	
	/**
	 * Holds the free-text program parameters, written as a params element, and the execution
	 * directory, written as the dir attribute. Both are trimmed and left out when blank.
	 */
	private JPanel initProgramPanel() 
	{			
		JPanel centerPanel=new JPanel(new BorderLayout());
			
		JPanel programPanel=new JPanel(new BorderLayout());
		programPanel.setBorder(BorderFactory.createTitledBorder("Program Parameters"));
		JScrollPane scroll=new JScrollPane(programPanel);
		scroll.setPreferredSize(new Dimension(150,60));
		
		paramsField=new JTextArea();
		registerModifyListener(paramsField);
		paramsField.setFont(SysInfo.getInstance().getFieldFont());
		programPanel.add(paramsField,BorderLayout.CENTER);
		centerPanel.add(programPanel,BorderLayout.CENTER);
		
		JPanel execDirPanel=new JPanel(new BorderLayout());
		execDirPanel.setBorder(BorderFactory.createTitledBorder("Execution Directory"));
		execDirPanel.add(new JLabel(" Path : "),BorderLayout.WEST);
		executionDirField=new ClarkTextField();
		registerModifyListener(executionDirField);
		execDirPanel.add(executionDirField,BorderLayout.CENTER);
		
		JButton selectButton=new JButton("Select");
		execDirPanel.add(selectButton,BorderLayout.EAST);
		
		selectButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				// The chooser opens at the directory currently typed in the field; only
				// directories can be selected.
				JFileChooser chooser=new JFileChooser(executionDirField.getText());
				chooser.setApproveButtonText("Select");
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.showDialog(ExternalProgramsManager.this,"Select");
				File newDir=chooser.getSelectedFile();
				// Stores the absolute path of the chosen file, and the listener on the field then
				// marks the dialog dirty.
				if (newDir!=null) executionDirField.setText(newDir.getAbsolutePath());				
			}});
		
		programPanel.add(execDirPanel,BorderLayout.SOUTH);
		
		return centerPanel;
	}

	@Override
	public int getToolID() 
	{		
		// Same id that generateQuery passes to SIProvider.getDefaultToolName.
		return 107;
	}
	
	@Override
	protected String getApproveButtonText() 
	{
		return "Execute";
	}
	
	/**
	 * Registers a DocumentListener to keep track of modifications
	 * of a textual component.
	 * 
	 * @param comp the component to watch
	 */
	private void registerModifyListener(JTextComponent comp)
	{
		// Any insert, remove or attribute change marks the dialog dirty. This includes
		// programmatic setText calls, which is why resetDialog and setQuery clear the flag
		// afterwards.
		comp.getDocument().addDocumentListener(new DocumentListener(){

			public void removeUpdate(DocumentEvent arg0) {
				dirty=true;
			}

			public void insertUpdate(DocumentEvent arg0) {
				dirty=true;
			}

			public void changedUpdate(DocumentEvent arg0) {
				dirty=true;
			}});
	}
}
