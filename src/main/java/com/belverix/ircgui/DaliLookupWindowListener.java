/*
 * Window adapter that passes each window-closing event, unchanged, to the lookup dialog's own
 * windowClosing method.
 */
package com.belverix.ircgui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DaliLookupWindowListener extends WindowAdapter
    {
    private final DaliLookupDialog dialog;
    DaliLookupWindowListener(DaliLookupDialog dialog)
        {
        this.dialog = dialog;
        }

    public void windowClosing(WindowEvent evt)
        {
        dialog.windowClosing(evt);
        }
    }
