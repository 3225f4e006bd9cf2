/*
 * Builds a toolbar of buttons copied from menu items, each taking the item's icon and tooltip.
 * Plain buttons also take the item's first action listener. Toggle buttons get no listener but are
 * recorded, so select can clear every recorded toggle before setting the chosen one. The bar
 * starts hidden and floatable, so callers must make it visible.
 */
package DalvoZo.ui;

import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class EditTemplateToolBar extends JToolBar {

	private static final long serialVersionUID = 6087642686607736400L;
	/**
	 * Holds every toggle made by createToggleButton, including ones never added to this bar.
	 */
	private LinkedList<JToggleButton> toggles = new LinkedList<JToggleButton>();
	
	public EditTemplateToolBar() {
		this(VERTICAL);
	}
	
	public EditTemplateToolBar(int orientation) {
		this("Edit Template", orientation);
	}
	
	public EditTemplateToolBar(String title, int orientation) {
		super(title, orientation);
		setVisible(false);
		setFloatable(true);
	}
	
	public JToggleButton createToggleButton(JMenuItem from) {
		JToggleButton created = new JToggleButton();
		created.setIcon(from.getIcon());
		created.setToolTipText(from.getToolTipText());
		toggles.add(created);
		return created;
	}
	
	public JToggleButton createAndAddToggleButton(JMenuItem from) {
		JToggleButton created = createToggleButton(from);
		add(created);
		return created;
	}
	
	public JButton createButton(JMenuItem from) {
		JButton created = new JButton();
		// Only the first listener is copied; a menu item with no listeners makes this index throw
		// ArrayIndexOutOfBoundsException.
		created.addActionListener(from.getActionListeners()[0]);
		created.setIcon(from.getIcon());
		created.setToolTipText(from.getToolTipText());
		return created;
	}
	
	public JButton createAndAddButton(JMenuItem from) {
		JButton created = createButton(from);
		add(created);
		return created;
	}
	
	/**
	 * Deselects all recorded toggles, then selects choice, which need not be one of them.
	 */
	public void select(JToggleButton choice) {
		for (JToggleButton t : toggles) {
			t.setSelected(false);
		}
		choice.setSelected(true);
	}

}
