/*
 * Relays each action event it receives, unchanged, to the agentApplyBut_actionPerformed handler of
 * the ConfigureFrame supplied at construction.
 */
package newagent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfigureFrame_agentApplyBut_actionAdapter
        implements ActionListener
{
    ConfigureFrame adaptee;

    ConfigureFrame_agentApplyBut_actionAdapter(ConfigureFrame adaptee)
    {
        // A null frame fails only once an event arrives.
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.agentApplyBut_actionPerformed(e);
    }
}
