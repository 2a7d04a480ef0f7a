/*
 * Shows a fixed-size information window centered on the screen, with an icon, read-only text and
 * an Ok button that closes it. The jPanel fields are built by their initializers before the
 * constructor body runs, so jbInit can configure them. jbInit assembles the layout, and the
 * constructor then packs, centers and shows the frame. A click reaches jButtonOk_actionPerformed
 * through the listener adapter, which disposes the window.
 */
package newagent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

public class InforFrame extends JFrame
{

    /**
     * Centering needs the packed size: a 400 by 300 window on a 1280 by 1024 screen is placed at
     * 440, 362. If jbInit throws, the exception is printed and the frame is never shown.
     */
    public InforFrame()
    {
        borderLayout1 = new BorderLayout();
        jButtonOk = new JButton();
        jTextArea1 = new JTextArea();
        jLabel1 = new JLabel();
        try
        {
            jbInit();
            pack();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            int w = (int)getSize().getWidth();
            int h = (int)getSize().getHeight();
            int x = (screen.width - w) / 2;
            int y = (screen.height - h) / 2;
            this.setBounds(x, y, w, h);
            setResizable(false);
            show();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Invoked through the adapter registered in jbInit; dispose releases the window's resources.
     */
    void jButtonOk_actionPerformed(ActionEvent e)
    {
        dispose();
    }

    /**
     * jPanel1 fills the content pane, with jPanel3 holding the button at the bottom and jPanel2
     * holding the icon and text in the center. The icon is looked up relative to this class's
     * package.
     */
    private void jbInit()
        throws Exception
    {
        titledBorder1 = new TitledBorder("INFORMATION");
        setTitle("About RAID Agent");
        jPanel1.setLayout(borderLayout1);
        jButtonOk.setActionCommand("jButtonOk");
        jButtonOk.setText("Ok");
        jButtonOk.addActionListener(new InforFrame_jButtonOk_actionAdapter(this));
        jPanel2.setBorder(BorderFactory.createLoweredBevelBorder());
        jPanel3.setBorder(BorderFactory.createLoweredBevelBorder());
        jTextArea1.setEnabled(true);
        jTextArea1.setFont(new Font("Serif", Font.BOLD, 14));
        jTextArea1.setForeground(Color.blue);
        jTextArea1.setBorder(titledBorder1);
        jTextArea1.setDebugGraphicsOptions(0);
        jTextArea1.setCaretColor(Color.black);
        jTextArea1.setEditable(false);
        jTextArea1.setText("Product: RAID Agent \nVersion: 3.0A \nCopyright (c) 1999-2003 \nCompany: Sample Systems Ltd.");
        jTextArea1.setRows(4);
        jLabel1.setIcon(new ImageIcon(getClass().getResource("gif/about.gif")));
        getContentPane().add(jPanel1, BorderLayout.CENTER);
        jPanel1.add(jPanel3, BorderLayout.SOUTH);
        jPanel3.add(jButtonOk, null);
        jPanel1.add(jPanel2, BorderLayout.CENTER);
        jPanel2.add(jLabel1, null);
        jPanel2.add(jTextArea1, null);
    }

    /**
     * Opens the window on its own, without the rest of the program.
     */
    public static void main(String args[])
    {
        new InforFrame();
    }

    BorderLayout borderLayout1;
    JButton jButtonOk;
    JTextArea jTextArea1;
    JLabel jLabel1;

    JPanel jPanel1 = new JPanel();
    JPanel jPanel2 = new JPanel();
    JPanel jPanel3 = new JPanel();
    TitledBorder titledBorder1;
}
