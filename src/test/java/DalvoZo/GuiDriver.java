package DalvoZo;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the windows' own menus in tests: clicks a menu item on the event thread and, from a second
 * thread, answers the file choosers and option panes that its handler opens, in order.
 * Answers: a File goes to a file chooser (or an AWT file dialog), a String is typed into an input
 * pane, null cancels, and message panes are closed and their texts kept in {@link #messages}. Once
 * the answers run out, file choosers and questions are cancelled.
 */
public class GuiDriver {

    public final List<String> messages = new ArrayList<String>();
    private final Deque<Object> answers = new ArrayDeque<Object>();
    private volatile boolean done;

    /** Drags with the left button on the given component, from (x0, y0) to (x1, y1). */
    public static void drag(Component c, int x0, int y0, int x1, int y1) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x0, y0, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, x1, y1, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, x1, y1, 1, false, MouseEvent.BUTTON1));
        });
    }

    /** Clicks the menu item reached by the given labels, answering dialogs with the given answers. */
    public static GuiDriver click(JMenuBar bar, Object[] answers, String... path) throws Exception {
        return run(answers, find(bar, path)::doClick, () -> true);
    }

    /**
     * Runs the action on the event thread, answering dialogs as click does, and goes on answering
     * until the condition holds (at most a minute), for handlers that carry on in a thread of their own.
     */
    public static GuiDriver run(Object[] answers, Runnable action, BooleanSupplier until) throws Exception {
        GuiDriver d = new GuiDriver();
        for (Object a : answers) {
            d.answers.add(a == null ? d : a);
        }
        Thread t = new Thread(d::answerDialogs);
        t.setDaemon(true);
        t.start();
        try {
            SwingUtilities.invokeAndWait(action);
            for (long end = System.currentTimeMillis() + 60000; !until.getAsBoolean() && System.currentTimeMillis() < end;) {
                Thread.sleep(100);
            }
        } finally {
            d.done = true;
        }
        t.join(2000);
        return d;
    }

    public static JMenuItem find(JMenuBar bar, String... path) {
        List<JMenuItem> items = new ArrayList<JMenuItem>();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            items.add(bar.getMenu(i));
        }
        JMenuItem found = null;
        for (String label : path) {
            found = null;
            for (JMenuItem it : items) {
                if (it != null && label.equals(it.getText())) {
                    found = it;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException("No menu item " + label);
            }
            items = new ArrayList<JMenuItem>();
            if (found instanceof JMenu) {
                for (Component c : ((JMenu) found).getMenuComponents()) {
                    if (c instanceof JMenuItem) {
                        items.add((JMenuItem) c);
                    }
                }
            }
        }
        return found;
    }

    private void answerDialogs() {
        while (!done) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    try {
                        SwingUtilities.invokeAndWait(() -> answer((JDialog) w));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else if (w instanceof FileDialog && w.isShowing()) {
                    try {
                        SwingUtilities.invokeAndWait(() -> answer((FileDialog) w));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void answer(JDialog dialog) {
        if (!dialog.isShowing()) {
            return;
        }
        JFileChooser chooser = first(dialog, JFileChooser.class);
        JOptionPane pane = first(dialog, JOptionPane.class);
        if (chooser != null) {
            Object a = next();
            if (a instanceof File) {
                chooser.setSelectedFile((File) a);
                chooser.approveSelection();
            } else {
                chooser.cancelSelection();
            }
        } else if (pane != null) {
            messages.add(String.valueOf(pane.getMessage()));
            JTextComponent field = first(dialog, JTextField.class);
            if (field != null || pane.getOptions() != null || pane.getOptionType() != JOptionPane.DEFAULT_OPTION) {
                Object a = next();
                if (a instanceof String && field != null) {
                    field.setText((String) a);
                    pane.setInputValue(a);
                    pane.setValue(JOptionPane.OK_OPTION);
                } else if (a instanceof Integer) {
                    pane.setValue(a);
                } else if (a instanceof String) {
                    pane.setInputValue(a);
                    pane.setValue(a);
                } else {
                    pane.setValue(JOptionPane.CANCEL_OPTION);
                }
            } else {
                pane.setValue(JOptionPane.OK_OPTION);
            }
            dialog.setVisible(false);
        } else if (first(dialog, JTextField.class) != null) {
            // the project's own input dialogs (TypeInDialog, PlaneDialog): tab-separated values
            // go into the text fields in order, then OK; no String answer presses Cancel
            Object a = next();
            if (a instanceof String) {
                fill(dialog, ((String) a).split("\t", -1), new int[1]);
                press(dialog, "OK");
            } else {
                press(dialog, "Cancel");
            }
        }
    }

    /** An AWT file dialog (the Delineator's): a File answer is chosen, anything else cancels. */
    private void answer(FileDialog dialog) {
        if (!dialog.isShowing()) {
            return;
        }
        Object a = next();
        if (a instanceof File) {
            dialog.setDirectory(((File) a).getParent() + File.separator);
            dialog.setFile(((File) a).getName());
        } else {
            dialog.setFile(null);
        }
        dialog.setVisible(false);
    }

    private static void fill(Container c, String[] values, int[] n) {
        for (Component k : c.getComponents()) {
            if (k instanceof JTextField && n[0] < values.length) {
                ((JTextField) k).setText(values[n[0]++]);
            } else if (k instanceof Container) {
                fill((Container) k, values, n);
            }
        }
    }

    private synchronized Object next() {
        Object a = answers.poll();
        return a == this ? null : a;
    }

    /** The first component of the given type inside the container, depth first. */
    public static <T> T first(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                return type.cast(k);
            }
            if (k instanceof Container) {
                T t = first((Container) k, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Clicks the button with the given text inside the container. */
    public static void press(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) {
                ((AbstractButton) k).doClick();
                return;
            }
            if (k instanceof Container) {
                press((Container) k, text);
            }
        }
    }
}
