// Stand-in for the Windows notification-area icon library (com.gc.systray): the icon is a small
// window showing the tool tip; its right click opens the popup menu, and its clicks call the
// listener's methods as their names say.
package com.gc.systray;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;

public class SystemTrayIconManager
{
    static Vector images = new Vector();
    Vector listeners = new Vector();
    JPopupMenu menu;
    JWindow window = new JWindow();
    JLabel label;

    // there is no notification area without a display
    public static boolean initializeSystemDependent()
    {
        return !GraphicsEnvironment.isHeadless();
    }

    public static int loadImage(String file)
    {
        if(!new File(file).canRead())
            return -1;
        images.addElement(file);
        return images.size() - 1;
    }

    /**
     * The icon index is never used here, so the icon appears only as its tool tip text in a
     * bordered window at the bottom-right corner of the screen, unlike the real library, which
     * shows the loaded image in the Windows notification area.
     */
    public SystemTrayIconManager(int icon, String toolTip)
    {
        label = new JLabel(toolTip);
        label.setToolTipText(toolTip);
        label.setBorder(BorderFactory.createEtchedBorder());
        label.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e)
            {
                clicked(e);
            }
        });
        window.getContentPane().add(label);
        window.pack();
        Point corner = new Point(Toolkit.getDefaultToolkit().getScreenSize().width - window.getWidth(),
                                 Toolkit.getDefaultToolkit().getScreenSize().height - window.getHeight());
        window.setLocation(corner);
    }

    void clicked(MouseEvent e)
    {
        boolean right = e.getButton() == MouseEvent.BUTTON3;
        boolean twice = e.getClickCount() == 2;
        if(right && menu != null)
            menu.show(label, e.getX(), e.getY());
        for(int i = 0; i < listeners.size(); i++)
        {
            SystemTrayIconListener l = (SystemTrayIconListener)listeners.elementAt(i);
            if(right && twice)
                l.mouseRightDoubleClicked(e.getLocationOnScreen(), this);
            else if(right)
                l.mouseClickedRightButton(e.getLocationOnScreen(), this);
            else if(twice)
                l.mouseLeftDoubleClicked(e.getLocationOnScreen(), this);
            else
                l.mouseClickedLeftButton(e.getLocationOnScreen(), this);
        }
    }

    public void addSystemTrayIconListener(SystemTrayIconListener l)
    {
        listeners.addElement(l);
    }

    public void setRightClickView(JPopupMenu menu)
    {
        this.menu = menu;
    }

    public void setVisible(boolean visible)
    {
        window.setVisible(visible);
    }
}
