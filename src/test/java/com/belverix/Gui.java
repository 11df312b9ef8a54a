package com.belverix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import com.belverix.irc.DatabaseInterface;
import com.belverix.ircgui.DaliLookupDialog;
import com.belverix.ircgui.MainConfigApp;
import com.belverix.ircgui.ObjectTreePanel;
import com.belverix.ircgui.PasswordDialog;
import com.belverix.ircgui.ProjectManApp;
import com.belverix.ircgui.ProjectPanel;

/** Finds windows and controls of the running program and reads what they show (tests run under Xvfb). */
public class Gui {

  static final String MAIN_THREAD = "main under test";

  /** Starts a program's main on a thread of its own; its System.exit is refused, so the test JVM stays. */
  public static void startMain(Class<?> program, String... args) {
    synchronized (Gui.class) {
      if (!(System.getSecurityManager() instanceof ExitGuard)) {
        System.setSecurityManager(new ExitGuard());
      }
    }
    Thread t = new Thread(() -> {
      try {
        program.getMethod("main", String[].class).invoke(null, (Object) args);
      } catch (Exception ex) {
        // the refused exit ends the thread
      }
    }, MAIN_THREAD);
    t.setDaemon(true);
    t.start();
  }

  /** Refuses System.exit on the threads that startMain made and on the event thread, and allows everything else. */
  static class ExitGuard extends SecurityManager {
    public void checkPermission(java.security.Permission perm) {
    }

    public void checkExit(int status) {
      if (Thread.currentThread().getName().equals(MAIN_THREAD) || SwingUtilities.isEventDispatchThread()) {
        throw new SecurityException("exit refused in test");
      }
    }
  }

  /** Runs on the event thread and returns the result. */
  public static <T> T onEdt(Callable<T> task) throws Exception {
    AtomicReference<T> result = new AtomicReference<T>();
    AtomicReference<Exception> error = new AtomicReference<Exception>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(task.call());
      } catch (Exception ex) {
        error.set(ex);
      }
    });
    if (error.get() != null) {
      throw error.get();
    }
    return result.get();
  }

  /** Waits up to 20 s for a showing window that matches. */
  public static Window waitForWindow(Predicate<Window> match) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      Window found = onEdt(() -> {
        for (Window w : Window.getWindows()) {
          if (w.isShowing() && match.test(w)) {
            return w;
          }
        }
        return null;
      });
      if (found != null) {
        return found;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no such window; showing: " + onEdt(() -> {
      StringBuilder buf = new StringBuilder();
      for (Window w : Window.getWindows()) {
        buf.append(w.getClass().getSimpleName()).append(' ').append(w.isShowing()).append(w.isVisible()).append(' ').append(
            w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : "").append("; ");
      }
      return buf.toString();
    }));
  }

  /** Waits for a condition checked on the event thread. */
  public static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!onEdt(condition)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met");
      }
      Thread.sleep(100);
    }
  }

  /** All components of a type below the root, in layout order. */
  public static <T> List<T> all(Component root, Class<T> type) {
    List<T> found = new ArrayList<T>();
    collect(root, type, found);
    return found;
  }

  static <T> void collect(Component c, Class<T> type, List<T> found) {
    if (type.isInstance(c)) {
      found.add(type.cast(c));
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        collect(child, type, found);
      }
    }
  }

  /** The button or label showing exactly this text. */
  public static <T extends Component> T withText(Component root, Class<T> type, String text) {
    for (T c : all(root, type)) {
      String shown = (c instanceof AbstractButton) ? ((AbstractButton) c).getText()
                   : (c instanceof JLabel) ? ((JLabel) c).getText() : null;
      if (text.equals(shown)) {
        return c;
      }
    }
    throw new AssertionError("nothing shows " + text);
  }

  /** The texts the window shows: labels, buttons, tab and border titles, option pane messages. */
  public static String texts(Component root) {
    StringBuilder buf = new StringBuilder();
    if (root instanceof java.awt.Dialog) {
      buf.append(((java.awt.Dialog) root).getTitle()).append('\n');
    } else if (root instanceof java.awt.Frame) {
      buf.append(((java.awt.Frame) root).getTitle()).append('\n');
    }
    for (Component c : all(root, Component.class)) {
      if (c instanceof AbstractButton) {
        buf.append(((AbstractButton) c).getText()).append('\n');
      } else if (c instanceof JLabel) {
        buf.append(((JLabel) c).getText()).append('\n');
      } else if (c instanceof JTabbedPane) {
        for (int i = 0; i < ((JTabbedPane) c).getTabCount(); i++) {
          buf.append(((JTabbedPane) c).getTitleAt(i)).append('\n');
        }
      } else if (c instanceof JOptionPane) {
        buf.append(((JOptionPane) c).getMessage()).append('\n');
      }
      if (c instanceof JComponent && ((JComponent) c).getBorder() instanceof TitledBorder) {
        buf.append(((TitledBorder) ((JComponent) c).getBorder()).getTitle()).append('\n');
      }
    }
    return buf.toString();
  }

  /** Work for the event thread that may throw. */
  public interface Task {
    void run() throws Exception;
  }

  /** Runs the task on the event thread and waits for it. */
  public static void edt(Task task) throws Exception {
    onEdt(() -> {
      task.run();
      return null;
    });
  }

  /** Waits for a showing window of the type. */
  public static <T extends Window> T window(Class<T> type) throws Exception {
    return type.cast(waitForWindow(type::isInstance));
  }

  /** Clicks without waiting, as a user does when the click opens a modal dialog. */
  public static void clickLater(AbstractButton b) {
    SwingUtilities.invokeLater(b::doClick);
  }

  /** The resource text of the key in the tag of the class. */
  public static String rsc(Class<?> owner, String key) {
    return new com.belverix.gui.CssResourceMan(owner.getName()).getString(key);
  }

  /**
   * Answers the message box of the resource key: its title (a formatted title matches any
   * arguments) and the start of its message show. The option is the index of the button to press
   * (0 OK or Yes, 1 No, 2 Cancel). Returns the texts the box showed.
   */
  public static String answer(String key, int option) throws Exception {
    com.belverix.gui.CssResourceMan box = new com.belverix.gui.CssResourceMan(key);
    String title = "\\Q" + box.getString("title").replaceAll("\\{\\d\\}", "\\\\E.*\\\\Q") + "\\E";
    String start = box.getString("msg").split("[{<]")[0];
    Window w = waitForWindow(d -> d instanceof JDialog && String.valueOf(((JDialog) d).getTitle()).matches(title)
        && all(d, JOptionPane.class).stream().anyMatch(p -> String.valueOf(p.getMessage()).contains(start)));
    return onEdt(() -> {
      String texts = texts(w);
      JOptionPane pane = all(w, JOptionPane.class).get(0);
      pane.setValue(pane.getOptions() == null ? Integer.valueOf(option) : pane.getOptions()[option]);
      w.dispose();
      return texts;
    });
  }

  /** Answers the message box of the resource key with its first button. */
  public static String answer(String key) throws Exception {
    return answer(key, 0);
  }

  /** Polls the text until it contains every part, for up to the given seconds, and fails with the last text. */
  public static String await(Callable<String> text, int seconds, String... parts) throws Exception {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (true) {
      String last = text.call();
      if (java.util.Arrays.stream(parts).allMatch(last::contains)) {
        return last;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("expected " + java.util.Arrays.toString(parts) + " in:\n" + last);
      }
      Thread.sleep(100);
    }
  }

  /** Polls the text for up to 20 s until it contains every part. */
  public static String await(Callable<String> text, String... parts) throws Exception {
    return await(text, 20, parts);
  }

  /** Clicks a button on the event thread. */
  public static void click(AbstractButton button) throws Exception {
    onEdt(() -> {
      button.doClick();
      return null;
    });
  }

  /** Fills a login box with the user's name and password and presses its OK without waiting, as a user does. */
  public static void login(Window dialog, String user, String password) throws Exception {
    edt(() -> {
      all(dialog, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField)).findFirst().get().setText(user);
      all(dialog, JPasswordField.class).stream().filter(Component::isEnabled).findFirst().get().setText(password);
    });
    clickLater(withText(dialog, AbstractButton.class, rsc(PasswordDialog.class, "btOk-text")));
  }

  /** Starts the configuration application on the database as its users do, logs in as admin and returns its window. */
  public static MainConfigApp startApp(File db) throws Exception {
    startMain(MainConfigApp.class, db.getPath());
    login(window(PasswordDialog.class), "admin", "admin");
    return window(MainConfigApp.class);
  }

  /** Picks the file in the next file chooser dialog. */
  public static void choose(File file) throws Exception {
    Window dialog = waitForWindow(w -> w instanceof JDialog && !all(w, JFileChooser.class).isEmpty());
    edt(() -> {
      JFileChooser chooser = all(dialog, JFileChooser.class).get(0);
      chooser.setSelectedFile(file);
      chooser.approveSelection();
    });
  }

  /** Selects the node of the tree that holds the object. */
  public static void selectUser(ObjectTreePanel tree, Object user) {
    DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getTree().getModel().getRoot();
    for (java.util.Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements(); ) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
      if (node.getUserObject() == user) {
        tree.getTree().setSelectionPath(new TreePath(node.getPath()));
        return;
      }
    }
    throw new AssertionError("not in the tree: " + user);
  }

  /** The value of a field the program keeps to itself, declared in the object's class or a superclass. */
  @SuppressWarnings("unchecked")
  public static <T> T field(Object owner, String name) throws Exception {
    for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
      try {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
      } catch (NoSuchFieldException ex) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  /**
   * Closes every window a test leaves: the configuration application and the project manager give
   * back their shutdown hooks, and the windows that watch the controller stop watching it. Each is
   * hidden first: a showing DaliLookupDialog asks questions when it is disposed.
   */
  public static void closeWindows() throws Exception {
    edt(() -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof MainConfigApp || w instanceof ProjectManApp) {
          Thread shutdown = field(w, "shutdown");
          if (shutdown != null) {
            Runtime.getRuntime().removeShutdownHook(shutdown);
          }
        }
        if ((w instanceof MainConfigApp || w instanceof DaliLookupDialog) && field(w, "database") != null) {
          ((DatabaseInterface) field(w, "database")).getOnlineMonitor().halt();
        } else if (w instanceof ProjectManApp) {
          ((ProjectPanel) field(w, "projectPanel")).close();
        }
        w.setVisible(false);
        w.dispose();
      }
    });
  }
}
