/*
 * Forwards each action event to the frame's jButtonOk_actionPerformed method, so the frame that
 * supplied itself at construction handles the button.
 */
package newagent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class InforFrame_jButtonOk_actionAdapter
    implements ActionListener
{

    InforFrame_jButtonOk_actionAdapter(InforFrame adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.jButtonOk_actionPerformed(e);
    }

    InforFrame adaptee;
}
