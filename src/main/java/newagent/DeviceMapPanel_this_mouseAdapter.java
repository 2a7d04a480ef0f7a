/*
 * Relays mouse clicks and releases from AWT to the DeviceMapPanel methods this_mouseClicked and
 * this_mouseReleased.
 */
package newagent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DeviceMapPanel_this_mouseAdapter extends MouseAdapter
{
    /**
     * Panel that receives each forwarded event, set once by the constructor.
     */
    DeviceMapPanel adaptee;

    DeviceMapPanel_this_mouseAdapter(DeviceMapPanel adaptee)
    {
        this.adaptee=adaptee;
    }

    public void mouseClicked(MouseEvent e)
    {
        adaptee.this_mouseClicked(e);
    }

    /**
     * Presses, enters, exits and drags fall through to MouseAdapter's empty defaults.
     */
    public void mouseReleased(MouseEvent e)
    {
        adaptee.this_mouseReleased(e);
    }
}
