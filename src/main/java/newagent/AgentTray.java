/*
 * Shows a tray icon whose popup menu offers Information, Configure, Reset and Exit. Call init
 * after construction to build it. Exit and Reset both stop agent.conMgr's event managers, call
 * notifyReset (with 1 and 2 respectively) and close all connections. Exit then calls agent.exit,
 * and Reset calls agent.reset. Information and Configure dispose any frame they opened earlier
 * before opening a new one, so at most one of each is tracked. The mouse callbacks are empty
 * because the popup is attached through setRightClickView.
 */
package newagent;

import com.gc.systray.SystemTrayIconListener;
import com.gc.systray.SystemTrayIconManager;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class AgentTray implements SystemTrayIconListener
{
	Agent agent;
	InforFrame inforF;
	ConfigureFrame configF;

	public AgentTray(Agent agent)
	{
		this.agent = agent;
	}

	public void init()
	{
		// If the native tray support fails to initialize, init returns before creating any menu or
		// icon.
		if ( !SystemTrayIconManager.initializeSystemDependent()) {
			System.out.println("SysTray DLL error");
			return;
        }

		// Start creation of popup menu
        JPopupMenu jPopupMenu1 = new JPopupMenu();
        JMenuItem jMenuItemExit = new JMenuItem();
        JMenuItem jMenuItemReset= new JMenuItem();
        JMenuItem jMenuItemConfigure = new JMenuItem();
        JMenuItem jMenuItemInfor = new JMenuItem();

        jMenuItemReset.setText("Reset");
        jMenuItemConfigure.setText("Configure");
        jMenuItemInfor.setText("Information");
        jMenuItemExit.setText("Exit");

        jPopupMenu1.add(jMenuItemInfor);
        jPopupMenu1.add(jMenuItemConfigure);
        jPopupMenu1.add(jMenuItemReset);
        jPopupMenu1.add(jMenuItemExit);

        //Create the trayIconManager instance for icon "agent.ico"
        int icon = SystemTrayIconManager.loadImage("agent.ico");
		// loadImage signals failure with -1, and in that case no icon is shown.
		if(icon == -1){
			System.out.println("image load error");
			return;
		}
        // Declared final so the Exit handler's anonymous class can capture it.
        final SystemTrayIconManager trayMgr = new SystemTrayIconManager(icon, "RAID Agent Tool");
		trayMgr.addSystemTrayIconListener(this);

        jMenuItemExit.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event)
			{
				// The icon is hidden first; the shutdown steps then run in this order before the
				// agent exits.
				trayMgr.setVisible(false);
				agent.conMgr.stopAllEvtMgr();
				agent.conMgr.notifyReset(1);
				agent.conMgr.closeAllConnection();
				agent.exit();
			}

        });

        jMenuItemReset.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent event)
			{
				// Any open frames are disposed so that none remains open across the reset.
				if(inforF != null)inforF.dispose();
				if(configF != null)configF.dispose();
				agent.conMgr.stopAllEvtMgr();
				agent.conMgr.notifyReset(2);
				agent.conMgr.closeAllConnection();
				agent.reset();
			}
		});

		jMenuItemInfor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event)
			{
				if(inforF != null)inforF.dispose();
				inforF = new InforFrame();
			}
		});

		jMenuItemConfigure.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event)
			{
				if(configF != null)configF.dispose();
				// The frame receives the agent's connection manager to work with.
				configF = new ConfigureFrame(agent.conMgr);
			}
		});


	    trayMgr.setRightClickView(jPopupMenu1);
        trayMgr.setVisible(true);


	}

	public void mouseClickedLeftButton(Point pos, SystemTrayIconManager manager)
	{
	}

	public void mouseClickedRightButton(Point pos, SystemTrayIconManager manager)
	{
	}

	public void mouseLeftDoubleClicked(Point pos, SystemTrayIconManager manager)
	{
	}

	public void mouseRightDoubleClicked(Point pos, SystemTrayIconManager manager)
	{
	}


}
