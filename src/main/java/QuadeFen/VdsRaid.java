/*
 * Wraps a native library that takes raw command buffers through CmdHandler. Notifications passed
 * to onNotify are relayed to whichever VdsEvtMgr was last set through setEvtMgr.
 */
package QuadeFen;

import java.util.ArrayList;

import newagent.VdsEvtMgr;

public class VdsRaid {
	
	private static String dllName = new String("VdsRaid");
	public boolean isInitialized = false;
	private VdsEvtMgr vdsEvtMgr;
    
	public VdsRaid() {
	}

	public synchronized native int Initialize();
		
	public synchronized native void Uninitialize();

	public synchronized native byte[] CmdHandler( byte[] commandBuffer, 
	      int commandLength );
		   
	public static boolean loadlibrary() { 
		try{
           System.loadLibrary(dllName);
           return true;
    	}catch(UnsatisfiedLinkError x)
    	{
    		return false;
    	}
    }

	/**
	 * Notifications that arrive before setEvtMgr has been called are dropped, because vdsEvtMgr is
	 * still null.
	 */
	public void onNotify(long ulNumberOfNotifications, ArrayList pNotificationArray) {
	  
		if (vdsEvtMgr!=null)
			vdsEvtMgr.notifyProcess(pNotificationArray);

	}

	public void setEvtMgr(VdsEvtMgr evtMgr) {
		vdsEvtMgr = evtMgr;
	}



}
