/*
 * Relays each action event it receives, unchanged, to the conApplyBut_actionPerformed handler of
 * the ConfigureFrame supplied at construction.
 */
package newagent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfigureFrame_conApplyBut_actionAdapter
        implements ActionListener
{
    ConfigureFrame adaptee;

    ConfigureFrame_conApplyBut_actionAdapter(ConfigureFrame adaptee)
    {
        // A null frame fails only once an event arrives.
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.conApplyBut_actionPerformed(e);
    }
}
