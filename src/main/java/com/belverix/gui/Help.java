/*
 * Builds a help window: a read-only editor pane loads the help page from the classpath and follows
 * activated links in place, and the title and size come from the resource tag of the class name.
 */
package com.belverix.gui;

import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/** A window that shows the help pages, starting at /resources/help.html. */
public class Help extends JFrame {

  public static final String PAGE = "/resources/help.html";

  public Help() {
    CssResourceMan rsc = new CssResourceMan(getClass().getName());
    setTitle(rsc.getString("title"));
    final JEditorPane page = new JEditorPane();
    page.setEditable(false);
    URL url = getClass().getResource(PAGE);
    try {
      if (url != null) {
        page.setPage(url);
      }
    } catch (IOException ex) {
      // A page that fails to load shows its exception message as the page text instead.
      page.setText(ex.getMessage());
    }
    page.addHyperlinkListener(new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          try {
            page.setPage(e.getURL());
          } catch (IOException ex) {
            page.setText(ex.getMessage());
          }
        }
      }
    });
    getContentPane().add(new JScrollPane(page));
    // getInt gives 0 for a missing key, so without width and height keys the window is sized 0 by
    // 0.
    setSize(rsc.getInt("width"), rsc.getInt("height"));
    setLocationRelativeTo(null);
  }
}
