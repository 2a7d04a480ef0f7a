/*
 * Relays mouse clicks, presses and releases to the RowPoint given at construction, each to its
 * this_mouse handler of the same name; other mouse events keep MouseAdapter's empty bodies.
 */
package newagent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RowPoint_this_mouseAdapter extends MouseAdapter
{
    RowPoint adaptee;

    RowPoint_this_mouseAdapter(RowPoint adaptee)
    {
        this.adaptee=adaptee;
    }

    public void mouseClicked(MouseEvent e)
    {
        adaptee.this_mouseClicked(e);
    }

    public void mousePressed(MouseEvent e)
    {
        adaptee.this_mousePressed(e);
    }

    public void mouseReleased(MouseEvent e)
    {
        adaptee.this_mouseReleased(e);
    }
}
