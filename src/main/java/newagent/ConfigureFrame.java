/*
 * Swing window for viewing and editing agent settings and the event pull period of each
 * controller. The constructor builds a tree whose root holds the ControllerMgr and whose leaves
 * are the live event managers, lays out the widgets, then centers and shows the frame. Selecting
 * the root fills the agent tabs from AgentProperty; their Apply stores the values back, to take
 * effect after an agent reset. Selecting an event manager remembers it in evtMgr; the controller
 * Apply then changes that manager's pullPeriod at once. Both views share one jTabbedPane, which is
 * emptied and refilled on each selection.
 */
package newagent;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ConfigureFrame extends JFrame
{
    JPanel mainPane = new JPanel();
    JPanel conInforPane;
    JLabel nameLab;
    JPanel contentPane;
    JTextField nameTxt;
    BorderLayout borderLayout1;
    JTextField modelTxt;
    JLabel modelLab;
    GridLayout gridLayout1;
    JPanel conNamePane;
    JPanel conModelPane;

    JPanel agentInforPane;
    JLabel agentVerLab;
    JTextField agentVerTxt;
    GridLayout gridLayout3;
    JPanel agentVerPane;
    JPanel agentProPane;
    JLabel agentProLab;
    JTextField agentProTxt;
    GridLayout gridLayout4;
    JScrollPane treeListPane = new JScrollPane();
    JTree treeList;
    JTabbedPane jTabbedPane;
    JPanel conConfigPane;
    JPanel agentConfigPane;
    JLabel pullLab;
    JTextField pullTxt;
    BorderLayout borderLayout2;
    JPanel conConfigFunPane;
    JPanel pullPeriodPane;
    JButton conApplyBut;
    JPanel conConfigApplyPane;
    BorderLayout borderLayout3;
    JPanel agentConfigFunPane;
    JPanel agentConfigApplyPane;
    JButton agentApplyBut;
    JCheckBox agentSSlChkBox;
    JPanel agentSSLPane;
    JPanel agentPortPane;
    JLabel agentPortLab;
    JTextField agentPortTxt;
    GridLayout gridLayout2;
    JLabel autoLisIPLab;
    JTextField autoLisIPTxt;
    JLabel autoLisPortLab;
    JTextField autoLisPortTxt;
    ControllerMgr conMgr;
    VerticalFlowLayout verticalFlowLayout1;
    FlowLayout flowLayout1;
    FlowLayout flowLayout3;
    FlowLayout flowLayout4;
    FlowLayout flowLayout5;
    BorderLayout borderLayout4;
    FlowLayout flowLayout2;
    /**
     * Set by showEvtMgrPanel. It stays null until an event manager node has been selected, and
     * conApplyBut_actionPerformed reads and writes its pullPeriod.
     */
    EvtMgr evtMgr;
    JPanel agentPullPane;
    JTextField agentPullTxt;
    JLabel agentPullLab;
    JPanel agentPwdPane;
    JLabel agentPWDLab;
    JTextField agentPWDTxt;



    public ConfigureFrame(ControllerMgr mgr)
    {
        borderLayout1 = new BorderLayout();
        jTabbedPane = new JTabbedPane();
        conInforPane = new JPanel();
        agentInforPane = new JPanel();
        conConfigPane = new JPanel();
        agentConfigPane = new JPanel();
        contentPane = new JPanel();
        conNamePane = new JPanel();
        conModelPane = new JPanel();
        nameTxt = new JTextField(10);
        nameLab = new JLabel();
        modelTxt = new JTextField(10);
        modelLab = new JLabel();
        gridLayout1 = new GridLayout();
        agentVerPane = new JPanel();
        agentVerLab = new JLabel();
        agentVerTxt = new JTextField();
        gridLayout3 = new GridLayout();
        agentProPane = new JPanel();
        agentProLab = new JLabel();
        agentProTxt = new JTextField(5);
        gridLayout4 = new GridLayout();
        conConfigFunPane = new JPanel();
        pullPeriodPane = new JPanel();
        pullTxt = new JTextField(5);
        pullLab = new JLabel();
        borderLayout2 = new BorderLayout();
        conConfigApplyPane = new JPanel();
        conApplyBut = new JButton();
        borderLayout3 = new BorderLayout();
        agentConfigFunPane = new JPanel();
        agentConfigApplyPane = new JPanel();
        agentApplyBut = new JButton();
        agentSSlChkBox = new JCheckBox();
        agentSSLPane = new JPanel();
        agentPortPane = new JPanel();
        agentPortLab = new JLabel();
        agentPortTxt = new JTextField(5);
        gridLayout2 = new GridLayout();
        autoLisIPLab = new JLabel();
        autoLisIPTxt = new JTextField();
        autoLisPortLab = new JLabel();
        autoLisPortTxt = new JTextField();
        verticalFlowLayout1 = new VerticalFlowLayout();
        flowLayout1 = new FlowLayout();
        flowLayout3 = new FlowLayout();
        flowLayout4 = new FlowLayout();
        flowLayout5 = new FlowLayout();
        borderLayout4 = new BorderLayout();
        flowLayout2 = new FlowLayout();
        agentPullPane = new JPanel();
        agentPwdPane = new JPanel();
        agentPWDTxt = new JTextField();
        agentPullTxt = new JTextField();
        agentPullLab = new JLabel();
        agentPWDLab = new JLabel();
        conMgr = mgr;
        // Must come before jbInit, which puts treeList into the scroll pane's viewport and would
        // otherwise be handed a null tree.
        setUpTreeList();

        try
        {
            // Any exception thrown by jbInit skips the title, pack and show calls below, so the
            // frame is never displayed; it is only printed at 347.
            jbInit();
            setTitle("RAID Agent Configuration");
            pack();

            // Centers the packed window on the screen. For example, a 1280x1024 screen and a
            // 620x430 window give x = (1280-620)/2 = 330 and y = (1024-430)/2 = 297.
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            int w = (int)this.getSize().getWidth();
            int h = (int)this.getSize().getHeight();
            int x = (screen.width - w)/2;
            int y = (screen.height - h)/2;
            setBounds(x, y, w, h);
            show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Handles Apply on the agent Configure tab. Closing the confirm dialog returns a code other
     * than YES_OPTION, so it takes the same path as No: the fields are reset to the stored values.
     */
    void agentApplyBut_actionPerformed(ActionEvent e)
    {
        int rc = JOptionPane.showConfirmDialog(this, "Are you sure?", "Confirm", JOptionPane.YES_NO_OPTION);
        int port=0, autoport=0, pull=0;
        if(rc == JOptionPane.YES_OPTION)
        {
            try {
                 // All three numbers are parsed before anything is saved. A non-numeric port,
                 // auto-discovery port or pull period aborts with one warning and leaves every
                 // stored setting unchanged.
                 port = Integer.parseInt(agentPortTxt.getText().trim());
                 autoport = Integer.parseInt(autoLisPortTxt.getText().trim());
                 pull = Integer.parseInt(agentPullTxt.getText().trim());
            }catch(NumberFormatException ee)
            {
                JOptionPane.showMessageDialog(this, "Please input correct port number!",
                                              "Warnning", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Unlike the controller tab, zero is not accepted here; the default pull period must
            // be at least 1.
            if(pull <= 0)
            {
                JOptionPane.showMessageDialog(this, "Pulling period must greater than 0",
                                              "Warnning", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // The boolean is stored here and read back later as a string through Boolean.valueOf,
            // as in the revert branch and showConMgrPanel.
            AgentProperty.setValue(AgentProperty.AGENT_SSLENABLE, agentSSlChkBox.isSelected());
            AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENIP, autoLisIPTxt.getText().trim());
            AgentProperty.setValue(AgentProperty.AGENT_PASSWD, agentPWDTxt.getText().trim());
            AgentProperty.setValue(AgentProperty.AGENT_DEFAULTPORT, port);
            AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENPORT, autoport);
            AgentProperty.setValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME, pull);

            JOptionPane.showMessageDialog(this, "Setting will take effect after reset the Agent",
                                              "Setting Successful!", JOptionPane.INFORMATION_MESSAGE);
        }
        else
        {
            // Restores each field from AgentProperty, discarding the user's edits.
            agentSSlChkBox.setSelected(Boolean.valueOf(AgentProperty.getValue(AgentProperty.AGENT_SSLENABLE)).booleanValue());
            agentPortTxt.setText(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT));
            autoLisPortTxt.setText(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENPORT));
            autoLisIPTxt.setText(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENIP));
            agentPullTxt.setText(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME));
            agentPWDTxt.setText(AgentProperty.getValue(AgentProperty.AGENT_PASSWD));
        }
    }

    /**
     * Handles Apply on the controller Configure tab, acting on the event manager last selected in
     * the tree.
     */
    void conApplyBut_actionPerformed(ActionEvent e)
    {
        int rc = JOptionPane.showConfirmDialog(this, "Are you sure?", "Confirm", JOptionPane.YES_NO_OPTION);
        int p = 0;
        if(rc == JOptionPane.YES_OPTION)
        {
            try {
                p = Integer.parseInt(pullTxt.getText().trim());
                // A negative value is turned into a NumberFormatException so it gets the same
                // warning as non-numeric text.
                if(p < 0)
                    throw new NumberFormatException();
            }catch(NumberFormatException ee)
            {
                JOptionPane.showMessageDialog(this, "Please input correct number!",
                                              "Warnning", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Zero means use the agent default. For example, if AGENT_DEFAULTEVTPULLTIME is stored
            // as "30", pullPeriod becomes 30; any positive entry is used as typed.
            if(p == 0)
                evtMgr.pullPeriod = Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME));
            else
                evtMgr.pullPeriod = p;
        }
        else
        {
            // On No or a closed dialog, the field is reset to the manager's current pullPeriod.
            pullTxt.setText(Integer.toString(evtMgr.pullPeriod));
        }
    }

    /**
     * Sets labels, layouts and listeners, then nests the panels. Within each FlowLayout panel, the
     * order of the add calls sets the left-to-right order on screen.
     */
    private void jbInit() throws Exception
    {
        mainPane.setLayout(borderLayout1);
        // The constructor calls setTitle again after jbInit returns, so its title is the one that
        // stays.
        this.setTitle("");
        mainPane.setBorder(null);
        // This preferred size, together with the frame decorations, sets the size that pack gives
        // the window.
        mainPane.setPreferredSize(new Dimension(600, 400));
        contentPane.setBackground(Color.white);
        contentPane.setBorder(BorderFactory.createLoweredBevelBorder());
        contentPane.setDebugGraphicsOptions(0);
        nameLab.setText("Controller Name:");
        modelLab.setText("Model Name:");
        conInforPane.setLayout(flowLayout4);
        gridLayout1.setColumns(1);
        gridLayout1.setRows(2);
        nameTxt.setEditable(false);
        modelTxt.setEditable(false);
        agentVerLab.setText("Agent Version:");
        agentVerTxt.setEditable(false);
        conConfigPane.setLayout(borderLayout2);
        agentInforPane.setLayout(flowLayout5);
        gridLayout3.setColumns(1);
        gridLayout3.setRows(2);
        agentProLab.setText("Highest Support Protocol Version:");
        agentProTxt.setEditable(false);
        agentConfigPane.setLayout(borderLayout4);
        gridLayout4.setColumns(1);
        gridLayout4.setRows(0);
        jTabbedPane.setPreferredSize(new Dimension(330, 300));
        pullLab.setText("Event Pulling Period(0=default):");
        conApplyBut.setText("Apply");
        conApplyBut.addActionListener(new ConfigureFrame_conApplyBut_actionAdapter(this));
        agentApplyBut.setText("Apply");
        agentApplyBut.addActionListener(new ConfigureFrame_agentApplyBut_actionAdapter(this));
        agentSSlChkBox.setText("Agent SSL Enable");
        agentPortLab.setText("Agent Port Number:");
        agentConfigFunPane.setLayout(flowLayout2);
        gridLayout2.setColumns(1);
        gridLayout2.setRows(0);
        autoLisIPLab.setText("Auto Discovery Listen Address:");
        autoLisPortLab.setText("Auto Discovery Listen Port:");
        autoLisIPTxt.setColumns(10);
        autoLisPortTxt.setColumns(5);
        flowLayout1.setAlignment(FlowLayout.LEFT);
        conConfigFunPane.setLayout(flowLayout3);
        flowLayout3.setAlignment(FlowLayout.LEFT);
        flowLayout4.setAlignment(FlowLayout.LEFT);
        flowLayout5.setAlignment(FlowLayout.LEFT);
        flowLayout2.setAlignment(FlowLayout.LEFT);
        agentPWDTxt.setColumns(10);
        agentPullTxt.setColumns(5);
        agentPullLab.setText("Agent Default Event Pulling Period:");
        agentPWDLab.setRequestFocusEnabled(true);
        agentPWDLab.setText("Agent Password:");
        // The password row gets its label here and its text field at 511. Because this panel is
        // added to agentConfigFunPane first, the password row comes before the pull, port and SSL
        // rows.
        agentPwdPane.add(agentPWDLab, null);
        agentConfigFunPane.add(agentPwdPane, null);
        agentVerPane.add(agentVerLab, null);
        agentVerPane.add(agentVerTxt, null);
        agentInforPane.add(agentVerPane, null);
        agentInforPane.add(agentProPane, null);
        agentProPane.add(agentProLab, null);
        agentProPane.add(agentProTxt, null);
        this.getContentPane().add(mainPane, BorderLayout.CENTER);
        // Layout of the window: tree on the left, an empty panel on the right as padding, and
        // contentPane in the center. The tab pages are swapped into contentPane on each selection.
        mainPane.add(treeListPane, BorderLayout.WEST);
        treeListPane.getViewport().add(treeList, null);
        mainPane.add(new JPanel(), BorderLayout.EAST);
        mainPane.add(contentPane, BorderLayout.CENTER);
        conInforPane.add(conNamePane, null);
        conNamePane.add(nameLab, null);
        conNamePane.add(nameTxt, null);
        conInforPane.add(conModelPane, null);
        conModelPane.add(modelLab, null);
        conModelPane.add(modelTxt, null);
        conConfigPane.add(conConfigFunPane, BorderLayout.CENTER);
        conConfigFunPane.add(pullPeriodPane, null);
        pullPeriodPane.add(pullLab, null);
        pullPeriodPane.add(pullTxt, null);
        conConfigPane.add(conConfigApplyPane, BorderLayout.SOUTH);
        conConfigApplyPane.add(conApplyBut, null);
        agentConfigPane.add(agentConfigFunPane, BorderLayout.CENTER);
        agentConfigFunPane.add(agentPullPane, null);
        agentConfigFunPane.add(agentPortPane, null);
        agentPortPane.add(agentPortLab, null);
        agentPortPane.add(agentPortTxt, null);
        agentConfigFunPane.add(agentSSLPane, null);
        agentSSLPane.add(agentSSlChkBox, null);
        agentConfigPane.add(agentConfigApplyPane, BorderLayout.SOUTH);
        agentConfigApplyPane.add(agentApplyBut, null);
        agentPwdPane.add(agentPWDTxt, null);
        agentPullPane.add(agentPullLab, null);
        agentPullPane.add(agentPullTxt, null);
    }


    /**
     * Sets each node's icon from its displayed text. Text starting with "RAID" gets conmgr.gif,
     * text starting with "Controller" gets evtmgr.gif, and any other node keeps the default icon.
     * regionMatches returns false for text shorter than the prefix, so short labels fall through
     * harmlessly.
     */
    static class TreeListCellRender extends DefaultTreeCellRenderer
    {

       private final ConfigureFrame frame;

       TreeListCellRender(ConfigureFrame configureframe)
       {
            super();
            frame = configureframe;
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus)
        {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if(value.toString().regionMatches(0, "RAID", 0, 4))
                setIcon(new ImageIcon(Agent.class.getResource("gif/conmgr.gif")));
            else if(value.toString().regionMatches(0, "Controller", 0, 10))
                setIcon(new ImageIcon(Agent.class.getResource("gif/evtmgr.gif")));
            return this;
        }
    }

    /**
     * Takes a one-time snapshot of the managers. Only entries among the first
     * Agent.numOfController that are non-null and still alive become leaves; threads that start or
     * die later do not change the tree.
     */
    private void setUpTreeList()
    {
        DefaultMutableTreeNode nodes = null;
        DefaultMutableTreeNode aNode;
        nodes = new DefaultMutableTreeNode(conMgr);
        for(int i=0; i<Agent.numOfController; i++)
        {
             if(Agent.evtMgr[i] != null && Agent.evtMgr[i].isAlive())
             {
                 // Passing false forbids children, so each event manager node is shown as a leaf.
                 aNode = new DefaultMutableTreeNode(Agent.evtMgr[i], false);
                 nodes.add(aNode);
             }
         }
        treeList = new JTree(nodes);
        treeList.setCellRenderer(new TreeListCellRender(this));
        treeList.addTreeSelectionListener(new ConfigureFrame.TreeListSelectionListener());
    }

    /**
     * The mgr argument is not read; every value comes from Agent.version, a fixed protocol text
     * and AgentProperty.
     */
    private void showConMgrPanel(ControllerMgr mgr)
    {
        // Both containers are emptied first so that the shared tab pages can be added again
        // whichever view was shown before.
        contentPane.removeAll();
        jTabbedPane.removeAll();
        contentPane.add(jTabbedPane);
        jTabbedPane.add(agentInforPane, "Information");
        jTabbedPane.add(agentConfigPane, "Configure");
        agentVerTxt.setText(Agent.version());
        agentProTxt.setText("3.4");
        agentSSlChkBox.setSelected(Boolean.valueOf(AgentProperty.getValue(AgentProperty.AGENT_SSLENABLE)).booleanValue());
        agentPortTxt.setText(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT));
        autoLisIPTxt.setText(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENIP));
        autoLisPortTxt.setText(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENPORT));
        agentPullTxt.setText(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME));
        agentPWDTxt.setText(AgentProperty.getValue(AgentProperty.AGENT_PASSWD));
    }

    private void showEvtMgrPanel(EvtMgr mgr)
    {
        // Remembering the manager here is what ties the controller Apply button to this node.
        evtMgr = mgr;
        contentPane.removeAll();
        jTabbedPane.removeAll();
        contentPane.add(jTabbedPane);
        jTabbedPane.add(conInforPane, "Information");
        jTabbedPane.add(conConfigPane, "Configure");

        nameTxt.setText(mgr.controllerName);
        modelTxt.setText(mgr.modelName);
        pullTxt.setText(Integer.toString(mgr.pullPeriod));
    }

    class TreeListSelectionListener
        implements TreeSelectionListener
    {

        /**
         * The node is null when the selection is cleared. User objects that are neither a
         * ControllerMgr nor an EvtMgr leave the panel unchanged.
         */
        public void valueChanged(TreeSelectionEvent evt)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)treeList.getLastSelectedPathComponent();
            Object obj = null;
            if(node == null || (obj = node.getUserObject()) == null)
                return;
            if((obj instanceof ControllerMgr))
            {
                showConMgrPanel((ControllerMgr)obj);
            } else
            if((obj instanceof EvtMgr))
            {
                showEvtMgrPanel((EvtMgr)obj);
            }
        }
    }
}
