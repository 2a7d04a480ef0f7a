/*
 * Exercises the agent's Swing windows and tray on a display. Setup makes the agent take its
 * Windows branch, copies its images into the run folder and starts it. The helpers find a showing
 * component by type and text in any window, polling for up to 5 s; click buttons on the event
 * thread; dispatch synthetic mouse events there; and answer option dialogs, then wait for the
 * action behind each dialog to go on. The tests share the one agent, and the tray test resets it.
 */
package newagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

// The tray menu and the windows (About, Configure, device map), on a display (Xvfb).
public class GuiTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // Must come before start, since the agent reads os.name as it starts.
        AgentRun.windows("windows xp");
        String[] art = {"agent.ico", "host.gif", "point.gif", "ld.gif"};
        // REPLACE_EXISTING lets a rerun overwrite the copies an earlier run left.
        for(int i = 0; i < art.length; i++)
            Files.copy(new File("../dist", art[i]).toPath(), new File(art[i]).toPath(), StandardCopyOption.REPLACE_EXISTING);
        AgentRun.start(AgentRun.STUB, "");
    }

    // the showing component of this type and text, in any window
    static Component find(Class type, String text) throws Exception
    {
        // Windows opened through invokeLater appear some time later, so the search is retried up
        // to 50 times, 100 ms apart, before failing with the type and text.
        for(int t = 0; t < 50; t++)
        {
            Window[] ws = Window.getWindows();
            for(int i = 0; i < ws.length; i++)
            {
                // Window.getWindows also lists hidden and disposed windows, so only showing ones
                // are searched.
                Component c = ws[i].isShowing() ? find(ws[i], type, text) : null;
                if(c != null)
                    return c;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getName() + " " + text);
    }

    static Component find(Component c, Class type, String text)
    {
        // A null text matches any showing component of the type; otherwise the text must equal a
        // button's or label's text, or a frame's or dialog's title.
        if(type.isInstance(c) && c.isShowing() && (text == null
           || (c instanceof AbstractButton && text.equals(((AbstractButton)c).getText()))
           || (c instanceof JLabel && text.equals(((JLabel)c).getText()))
           || (c instanceof Window && text.equals(c instanceof JFrame ? ((JFrame)c).getTitle() : ((JDialog)c).getTitle()))))
            return c;
        // Depth first over the component tree; the first match found wins.
        Component[] cs = c instanceof Container ? ((Container)c).getComponents() : new Component[0];
        for(int i = 0; i < cs.length; i++)
        {
            Component f = find(cs[i], type, text);
            if(f != null)
                return f;
        }
        return null;
    }

    static void click(final AbstractButton b)
    {
        // invokeLater and not invokeAndWait: a click that opens a modal dialog stays inside
        // doClick until the dialog closes, so waiting for it here would hang the test before
        // answer could close it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                b.doClick();
            }
        });
    }

    static void mouse(final Component c, final int id, final int x, final int y, final int clicks, final int button) throws Exception
    {
        // invokeAndWait, so the event has been handled before the caller's next assert reads the
        // component.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run()
            {
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, clicks, false, button));
            }
        });
    }

    // answers the showing option dialog with this button; returns its message
    static String answer(String button) throws Exception
    {
        // The option pane is found first, then the button by its text inside that pane only.
        JOptionPane pane = (JOptionPane)find(JOptionPane.class, null);
        String message = String.valueOf(pane.getMessage());
        final AbstractButton b = (AbstractButton)find(pane, AbstractButton.class, button);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run()
            {
                b.doClick();
            }
        });
        // the action that opened the dialog goes on once it is closed
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run()
            {
            }
        });
        return message;
    }

    @Test
    public void aboutWindow() throws Exception
    {
        InforFrame f = new InforFrame();
        assertTrue(f.isShowing());
        assertTrue(f.jTextArea1.getText().contains("Version: 3.0A"));
        assertEquals(32, f.jLabel1.getIcon().getIconWidth());
        click(f.jButtonOk);
        // The OK click goes through invokeLater, so the test polls up to 5 s for the frame to be
        // disposed.
        for(int i = 0; i < 50 && f.isDisplayable(); i++)
            Thread.sleep(100);
        assertTrue(!f.isDisplayable());
    }

    @Test
    public void configureTreeAndPages() throws Exception
    {
        ConfigureFrame f = new ConfigureFrame(Agent.evtMgr[0].server);
        // The root stands for the agent and has one child per stub controller, so row 2 is RAID-B.
        assertEquals("RAID Agent(3.0A)", f.treeList.getModel().getRoot().toString());
        assertEquals(2, f.treeList.getModel().getChildCount(f.treeList.getModel().getRoot()));
        f.treeList.setSelectionRow(2);
        assertEquals("RAID-B", f.nameTxt.getText());
        assertEquals("EonStor-A12U", f.modelTxt.getText());
        f.pullTxt.setText("7");
        click(f.conApplyBut);
        // Apply asks for confirmation first; Yes sets the period on SN2's event manager.
        answer("Yes");
        assertEquals(7, Agent.evtMgr[1].pullPeriod);
        f.treeList.setSelectionRow(0);
        assertEquals("58632", f.agentPortTxt.getText());
        // A pull time that is not a number is refused after the confirmation with a second dialog,
        // answered with OK.
        f.agentPullTxt.setText("often");
        click(f.agentApplyBut);
        answer("Yes");
        assertEquals("Please input correct port number!", answer("OK"));
        f.agentPullTxt.setText("15");
        click(f.agentApplyBut);
        answer("Yes");
        // A valid value is saved to the agent properties and said to take effect after a reset.
        assertEquals("Setting will take effect after reset the Agent", answer("OK"));
        assertEquals("15", AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME));
        f.dispose();
    }

    @Test
    public void deviceMapByChannel() throws Exception
    {
        DeviceMapPanel map = new DeviceMapPanel();
        JFrame f = new JFrame();
        f.getContentPane().add(map);
        f.pack();
        f.setVisible(true);
        // The stub's three devices form two rows: two on channel 0 and the DVD drive on channel 1,
        // with row 1 drawn below row 0.
        assertEquals(2, map.rowPoints.size());
        RowPoint row0 = (RowPoint)map.rowPoints.get(0), row1 = (RowPoint)map.rowPoints.get(1);
        assertEquals(2, row0.cols.size());
        assertEquals(1, row1.cols.size());
        assertTrue(row1.y > row0.y);
        SCSIDevice disk = (SCSIDevice)row0.cols.get(1);
        assertEquals("SEAGATE", disk.vendorID);
        int x = disk.rect.x, y = disk.rect.y;
        // dragged 200 to the right: it moves and its lead line follows
        mouse(disk, MouseEvent.MOUSE_PRESSED, 5, 5, 1, MouseEvent.BUTTON1);
        mouse(disk, MouseEvent.MOUSE_RELEASED, 205, 5, 1, MouseEvent.BUTTON1);
        assertEquals(x + 200, disk.rect.x);
        // validate lays the panel out again, and the component's own x then follows rect.
        f.validate();
        assertEquals(x + 200, disk.getX());
        // The lead line is drawn in black in the buffered image, one pixel above the disk's top,
        // at its new centre.
        assertEquals(Color.BLACK.getRGB(), map.bufImage.getRGB(disk.rect.x + disk.rect.width / 2, y - 1));
        // A double click on the row puts the disk back at its starting x.
        mouse(row0, MouseEvent.MOUSE_CLICKED, 1, 1, 2, MouseEvent.BUTTON1);
        assertEquals(x, disk.rect.x);
        f.dispose();
    }

    @Test
    public void deviceMapWithNoDevice() throws Exception
    {
        // The panel is built while the stub lists no device; the full stub is written back right
        // away for the other tests.
        AgentRun.write(AgentRun.stub, AgentRun.STUB.replaceAll("device .*\n", ""), false);
        DeviceMapPanel map = new DeviceMapPanel();
        AgentRun.write(AgentRun.stub, AgentRun.STUB, false);
        assertEquals(0, map.devs.size());
        // Even with no device the panel has a buffered image and is at least as tall as its
        // drawing rectangle.
        assertTrue(map.bufImage != null && map.getPreferredSize().height >= map.rect.height);
    }

    @Test
    public void trayMenuReachesItsActions() throws Exception
    {
        // The tray shows as a label with this text; a BUTTON3 click opens its menu, and each menu
        // item is then found by its text.
        Component tray = find(JLabel.class, "RAID Agent Tool");
        mouse(tray, MouseEvent.MOUSE_CLICKED, 2, 2, 1, MouseEvent.BUTTON3);
        click((AbstractButton)find(AbstractButton.class, "Information"));
        ((Window)find(JFrame.class, "About RAID Agent")).dispose();
        mouse(tray, MouseEvent.MOUSE_CLICKED, 2, 2, 1, MouseEvent.BUTTON3);
        click((AbstractButton)find(AbstractButton.class, "Configure"));
        find(JFrame.class, "RAID Agent Configuration");
        // Reset replaces the first event manager's ControllerMgr; the loop waits up to 10 s for
        // the new one, and Client.connect retries while the agent's port reopens.
        ControllerMgr before = Agent.evtMgr[0].server;
        mouse(tray, MouseEvent.MOUSE_CLICKED, 2, 2, 1, MouseEvent.BUTTON3);
        click((AbstractButton)find(AbstractButton.class, "Reset"));
        for(int i = 0; i < 100 && Agent.evtMgr[0].server == before; i++)
            Thread.sleep(100);
        assertNotSame(before, Agent.evtMgr[0].server);
        Client c = Client.connect(58632);
        assertEquals(350, Client.status(c.login(4)));
        c.close();
    }

    // Exit ends the program: the agent and its tray run in a process of their own
    public static void main(String[] args) throws Exception
    {
        // Ports other than 58632, 58630 and 58640 keep this process clear of those used by the
        // JUnit tests.
        AgentRun.start(AgentRun.STUB, "AGENT_DEFAULTPORT=58732\nAGENT_SSL_DEFAULTPORT=58730\nAGENT_UDP_LISTEN_DEFAULTPORT=58740\n");
        Component tray = find(JLabel.class, "RAID Agent Tool");
        mouse(tray, MouseEvent.MOUSE_CLICKED, 2, 2, 1, MouseEvent.BUTTON3);
        click((AbstractButton)find(AbstractButton.class, "Exit"));
    }
}
