/*
 * Provides a vertical, fixed toolbar of buttons that scroll and edit one attached XMLTextPane. The
 * constructor builds every button disabled. registerArea attaches a pane and its vertical scroll
 * bar and turns the buttons on, and clearArea detaches them and turns the buttons off again. Each
 * button sends a short action command to actionPerformed on this same object. That method either
 * moves the scroll bar value by one line or by nearly a page, or forwards cut, copy and paste to
 * the pane and replace to the frame's command handler.
 */
package clark.editor.XMLText;

import clark.common.ClarkRuntime;
import clark.editor.ClarkEditor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class ScrollManager extends JToolBar
    implements ActionListener
	{

	/**
	 * Null means no pane is attached, and actionPerformed then ignores every click.
	 */
	private XMLTextPane area = null;

	/**
	 * Set and cleared together with area, so it is non-null whenever area is.
	 */
	private JScrollBar scroller = null;

	private JButton lineUp;
	private JButton lineDn;
	private JButton pageUp;
	private JButton pageDn;

	private JButton cut;
	private JButton copy;
	private JButton paste;
	private JButton replace;


	public ScrollManager ()
		{
		super(SwingConstants.VERTICAL);
		area = null;
		scroller = null;
		// Each button gets a fixed 24x32 size, an action command string that actionPerformed
		// matches, and this toolbar as its listener. Each starts disabled until registerArea is
		// called.
		lineUp = new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/lineUp.gif"));
		lineUp.setActionCommand("lU");
		lineUp.setToolTipText("Scroll line up");
		lineUp.setMinimumSize(new Dimension(24,32));
		lineUp.setMaximumSize(new Dimension(24,32));
		lineUp.addActionListener(this);
		lineUp.setEnabled(false);

		lineDn = new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/lineDown.gif"));
		lineDn.setMaximumSize(new Dimension(24,32));
		lineDn.setMinimumSize(new Dimension(24,32));
		lineDn.setActionCommand("lD");
		lineDn.setToolTipText("Scroll line down");
		lineDn.addActionListener(this);
		lineDn.setEnabled(false);

		pageUp = new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/previousPage.gif"));
		pageUp.setActionCommand("pU");
		pageUp.setToolTipText("Previous page");
		pageUp.setMaximumSize(new Dimension(24,32));
		pageUp.setMinimumSize(new Dimension(24,32));
		pageUp.addActionListener(this);
		pageUp.setEnabled(false);

		pageDn = new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/nextPage.gif"));
		pageDn.setActionCommand("pD");
		pageDn.setToolTipText("Next page");
		pageDn.setMaximumSize(new Dimension(24,32));
		pageDn.setMinimumSize(new Dimension(24,32));
		pageDn.addActionListener(this);
		pageDn.setEnabled(false);

		copy = new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/copy.gif"));
		copy.setMaximumSize(new Dimension(24,32));
		copy.setMinimumSize(new Dimension(24,32));
		copy.setActionCommand("Copy");
		copy.setToolTipText("Copy");
		copy.addActionListener(this);
		copy.setEnabled(false);

		cut = new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/cut.gif"));
		cut.setMaximumSize(new Dimension(24,32));
		cut.setMinimumSize(new Dimension(24,32));
		cut.setActionCommand("Cut");
		cut.setToolTipText("Cut");
		cut.addActionListener(this);
		cut.setEnabled(false);

		paste = new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/paste2.gif"));
		paste.setMaximumSize(new Dimension(24,32));
		paste.setMinimumSize(new Dimension(24,32));
		paste.setActionCommand("Paste");
		paste.setToolTipText("Paste");
		paste.addActionListener(this);
		paste.setEnabled(false);

		replace = new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/replace.gif"));
		replace.setMaximumSize(new Dimension(24,32));
		replace.setMinimumSize(new Dimension(24,32));
		replace.setActionCommand("Replace");
		replace.setToolTipText("Replace");
		replace.addActionListener(this);
		replace.setEnabled(false);

		// Separators split the buttons into line, page and edit groups, and an icon label comes
		// before the edit group.
		addSeparator(new Dimension(0,15));
		add(lineUp);
		add(lineDn);
		addSeparator(new Dimension(0,15));
		add(pageUp);
		add(pageDn);
		addSeparator(new Dimension(0,25));
		add(new JLabel(ClarkRuntime.getJarLoader().loadPic("resources/pic/textOnly.gif")));
		add(cut);
		add(copy);
		add(paste);
		add(replace);
		setFloatable(false);
		// The 28 px width leaves a small margin around the 24 px buttons.
		setPreferredSize(new Dimension(28,400));
		setMaximumSize(new Dimension(28,400));
		setMinimumSize(new Dimension(28,100));
		setAlignmentX(1.0F);
		}

	/**
	 * The buttons are enabled only when no pane was attached before. Registering again just
	 * replaces the pane and scroll bar without touching the buttons.
	 */
	public void registerArea (XMLTextPane pane, JScrollBar vScroll)
		{
		if (area == null)
            {
			lineUp.setEnabled(true);
			lineDn.setEnabled(true);
			pageUp.setEnabled(true);
			pageDn.setEnabled(true);
            cut.setEnabled(true);
            copy.setEnabled(true);
            paste.setEnabled(true);
            replace.setEnabled(true);
            }
		area = pane;
		scroller = vScroll;
		}

	/**
	 * Drops both references so later clicks return at once, and disables every button to match.
	 */
	public void clearArea ()
		{
		area = null;
		scroller = null;
        lineUp.setEnabled(false);
        lineDn.setEnabled(false);
        pageUp.setEnabled(false);
        pageDn.setEnabled(false);
        cut.setEnabled(false);
        copy.setEnabled(false);
        paste.setEnabled(false);
        replace.setEnabled(false);
		}

	public void actionPerformed (ActionEvent e)
		{
		// Clicks do nothing while no pane is attached or while the pane's text parent reports
		// isIcon().
		if (area == null || area.getTextParent().isIcon())
			return;
		String action = e.getActionCommand();
		   // The pane takes focus back from the clicked button before any command runs.
		   area.requestFocus();
		   if (action.equals("lU"))
			   {
			   // Line up stops at value 0 and steps back by one symbol height. For example, value
			   // 40 with height 16 becomes 24.
			   int val = scroller.getValue();
			   if (val <=0) return;
			   // The pane's externalScroll flag is raised before each scroll bar change made here.
			   area.externalScroll = true;
			   scroller.setValue(val-area.getSymbolHeight());
			   return;
			   }
		   if (action.equals("lD"))
			   {
			   int val = scroller.getValue();
			   if (val >= scroller.getMaximum()) return;
			   area.externalScroll = true;
			   // JScrollBar clamps setValue to its range, so a step past the end only lands on the
			   // last position.
			   scroller.setValue(val+area.getSymbolHeight());
			   return;
			   }
		   if (action.equals("pD"))
			   {
			   int val = scroller.getValue();
			   if (val >= scroller.getMaximum()) return;
			   area.externalScroll = true;
			   // Page down moves one visible amount less one line, so a line of overlap stays on
			   // screen. For example, value 100, visible 400 and height 16 give 484.
			   scroller.setValue(val+scroller.getVisibleAmount()-area.getSymbolHeight());
			   return;
			   }
		   if (action.equals("pU"))
			   {
			   int val = scroller.getValue();
			   if (val >= scroller.getMaximum()) return;
			   area.externalScroll = true;
			   // Page up mirrors page down. For example, value 484, visible 400 and height 16 give
			   // 100.
			   scroller.setValue(val-scroller.getVisibleAmount()+area.getSymbolHeight());
			   return;
			   }
        if(e.getActionCommand().equals("Paste")){
            area.paste();
            return;
        }

        if(e.getActionCommand().equals("Copy")){
            area.copy();
            return;
        }

        if(e.getActionCommand().equals("Cut")){
            area.cut();
            return;
        }

        if(e.getActionCommand().equals("Replace")){
            // Replace does not act on the pane directly; it runs the frame's "Text Replace" menu
            // command.
            ClarkEditor.clarkFrame.commandHandler.handleMenuCommand("Text Replace");
            return;
        }


		}

	}
