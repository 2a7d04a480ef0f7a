/*
 * Starts the agent and runs its lifetime: main loads the native controller library, builds an
 * Agent, which records the platform, and on platform 'x' tries the VDS library. init then sets up
 * logging, syslog, host name and address, scans HBA cards, asks the library for the controller
 * list and starts two daemon threads that share one ControllerMgr. On Windows platforms a tray
 * icon follows. The static arrays controller, handler and evtMgr are shared by index across the
 * agent; reset tears down through close and runs init again, while exit closes and ends the JVM.
 */
package newagent;

import QuadeFen.HBAAPI;
import QuadeFen.NRC;
import QuadeFen.Syslog;
import QuadeFen.VdsRaid;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

public class Agent
{
    static final byte VER_MAJOR = 3;
    static final byte VER_MINOR = 0;
    static final byte VER_ENG = 1;
    static final byte PRO_MAJOR = 3;
    static final byte PRO_MINOR = 4;
    /**
     * Holds the first letter of the lowercased OS name, or 'x' for Windows names containing
     * "2003"; main checks 'w' and 'x'.
     */
    static public byte PLATFORM;
    boolean ENABLE_LOG = false;
    static final byte MAXCOUNTOFCONTROLLER = 30;
    public static int numOfController = 0;
    public static String hostname = null;
    static byte[] ip = null;
    /**
     * controller, evtMgr and handler are parallel arrays of capacity 30 filled for indexes
     * 0..numOfController-1; a slot counts as alive when its handler is not -1 and its evtMgr is
     * set.
     */
    static public int[] controller = new int[MAXCOUNTOFCONTROLLER];
	static public EvtMgr[] evtMgr = new EvtMgr[MAXCOUNTOFCONTROLLER];
	static public int[] handler = new int[MAXCOUNTOFCONTROLLER];
	static public HBAcard[] hbacard;
	static public int numberofHba = 0;
    Thread conMT, conMTSSL;
    ScanThread scan;
    ControllerMgr conMgr;
    final String logFile = "agent-log.txt";
    PrintStream log;
    boolean isSupportVDS = false;
    static NRC nrc = null;
    ScanControllerThread scanController;
    static Syslog syslog = null;
	static VdsRaid vds = null;
	public VdsEvtMgr vdsEvtMgr;
	public boolean isHBAFound=false; 

    /**
     * Closes communication for each slot whose handler is not -1, then shuts the library down, and
     * uninitializes VDS only if it was loaded and initialized.
     */
    private void close()
    {
            int i=0;
            for(i=0;i<numOfController;i++)                                                                       
            {                                                                                                        
                    if(handler[i] != -1)
                    {
                            nrc.NrcCloseComm(controller[i]);                                                         
                    }
            }

        nrc.NrcTerminate();
		if ( vds != null && vds.isInitialized ) vds.Uninitialize();

    }

    public void exit()
    {
        System.out.println("Agent Exit!");
        // The log is flushed and closed before the process ends, since System.out and System.err
        // were redirected into it.
        if(ENABLE_LOG)
        {
                log.flush();
                log.close();
        }
        if(property != null) {property.finish();property.clear();property=null;}
        close();
        System.exit(0);
    }

	/**
	 * The array is sized by getAliveCountOfController, which applies the same test, so every entry
	 * is filled exactly once.
	 */
	public static int[] getAliveController(){
	
		int[] rc = new int[getAliveCountOfController()];
		int j = 0;
		for(int i=0;i<numOfController;i++){
			if(handler[i] != -1 && evtMgr[i] != null){				
				rc[j] = controller[i];
				j++;
			}
		}				
		return rc;
	}


	public static int[] getAliveControllerIndex(){
	
		int[] rc = new int[getAliveCountOfController()];
		int j = 0;
		for(int i=0;i<numOfController;i++){
			if(handler[i] != -1 && evtMgr[i] != null){				
				rc[j] = i;
				j++;
			}
		}				
		return rc;
	}




	/**
	 * Counts down from numOfController for each dead slot; with 3 controllers, handler {5,-1,7}
	 * and all evtMgr set, the count is 2, getAliveController returns {controller[0],
	 * controller[2]} and getAliveControllerIndex returns {0, 2}.
	 */
	public static int getAliveCountOfController(){
		
		int rc = numOfController;
		for(int i=0;i<numOfController;i++){			
			if(handler[i] == -1 || evtMgr[i] == null){
				rc--;	
			}
		}
		return rc;		
		
	}

	public Agent()
	{
		this.setPlatform();
	}

    public int init()
    {
	// setLog runs first so every later message already goes to the log file when logging is
	// enabled.
	setLog();
	try{
		// Loading Syslog's native library throws an UnsatisfiedLinkError, a LinkageError, when the
		// library is missing; the assignment is then skipped and the agent runs on.
		syslog = new Syslog();
	}
	catch(LinkageError ex){
	}
        System.out.println("newAgent init...........");
        int rc = 0;
		nrc = new NRC();
        setIp();
        setHostname();

	scanhba();

        //init raidcomp dynamic link library
        nrc.NrcInitialize();

        // The returned count decides how many leading slots of controller the rest of the agent
        // treats as valid; zero or less means none.
        numOfController = nrc.NrcGetInfo(controller, controller.length);
        if(numOfController<=0)
        {
            System.out.println("Agent can't find any controller exists!");
            rc = 0;
        }
        else
        {
            System.out.println("\ntotal number of controllers: "+numOfController);
            conMgr = new ControllerMgr(this);
        }
        // This covers the no-controller case and the null left by reset, so the controller threads
        // start even with no controllers.
        if(conMgr == null)conMgr = new ControllerMgr(this);

        // Both threads run the same ControllerMgr instance and differ only by name; as daemons
        // they do not keep the JVM alive by themselves.
        conMT = new Thread(conMgr, "NONSSL");
        conMTSSL = new Thread(conMgr, "SSL");
		conMT.setDaemon(true);
		conMTSSL.setDaemon(true);
        conMT.start();
        conMTSSL.start();
        
	scanController= new ScanControllerThread(this);
        return rc;
    }

    public static void stopJavaService(String[] args)
    {
    
    }

    public static String version()
    {
        return "3.0A";
    }

	
    public static void main(String[] args)
    {
        // Without the controller library nothing can work, so the process stops at once.
        if(!NRC.loadlibrary() )
        {
            System.out.println("New RaidComm load error");
            System.exit(0);
        }
	Agent agent = new Agent();	
	// VDS is only available on Windows 2003
	if (PLATFORM== (byte)'x')
	{
		if(!VdsRaid.loadlibrary())
		{

			System.out.println("VDS load error");
		}
		else { vds = new VdsRaid(); agent.isSupportVDS = true; }
	}
        if(agent.init()<0)
        {
            System.out.println("Agent init error");
        }



        try
        {
            // Waits two seconds after init before the tray is created.
            Thread.currentThread().sleep(2000);
        }
        catch(Exception e){}

	// system tray only on Windows
	if (PLATFORM == (byte)'w' || PLATFORM == (byte)'x')
	{
        	new AgentTray(agent).init();
	}
    }

    /**
     * Shuts everything down through close and drops property, conMgr and scan, then runs init
     * again, which recreates the property object, the library wrapper, the controller list and the
     * threads.
     */
    public void reset()
    {
        close();
        property.finish();
        property.clear();
        property = null;
        conMgr = null;
        scan = null;
        
        System.out.println("Agent Reset!");
        System.gc();
        init();                
    }
	
    AgentProperty property;

	/**
	 * Fills hbacard only when the HBA library loads; isHBAFound is then set and is never cleared
	 * here.
	 */
	public void scanhba()
	{
		HBAAPI hba=new HBAAPI();
		// Intialize 

		if(HBAAPI.loadlibrary() == true)
		{  
			this.isHBAFound = true;
		}
		
		if(this.isHBAFound) 
		{
			hba.Initialize();
			numberofHba=hba.GetNumberOfAdapters();
			System.out.println("scanhba() -- numberofHba: "+ numberofHba);
			// Slots for adapters whose OpenHBA call does not return 0 stay null in this array.
			hbacard = new HBAcard[numberofHba];
			//Scan every Adaptor Card
			for(int adapter=0; adapter<numberofHba; adapter++)
			{
 		 		// open HBA handle
	 			int result=hba.OpenHBA(adapter);
				if(result==0) // success
				{
					hbacard[adapter]=new HBAcard();
					// The returned strings come in a fixed order, mapped to fields by index 0..10;
					// NodeWWN is passed in as an output argument.
					String [] buffer=hba.GetHBAAttr(adapter,hbacard[adapter].NodeWWN);
					hbacard[adapter].Manufacturer=buffer[0];
					hbacard[adapter].SerialNumber=buffer[1];
					hbacard[adapter].Model=buffer[2];
					hbacard[adapter].ModelDesc=buffer[3];
					hbacard[adapter].NodeSymName=buffer[4];
					hbacard[adapter].HardwareVersion=buffer[5];
					hbacard[adapter].DriverVersion=buffer[6];
					hbacard[adapter].OptionROMVersion=buffer[7];
					hbacard[adapter].FirmwareVersion=buffer[8];
					hbacard[adapter].VendorSpecificID=buffer[9];
					hbacard[adapter].DriverName=buffer[10];
					hbacard[adapter].numberofPorts=hba.GetNumberOfPorts(adapter);
 					hbacard[adapter].hbaport=new HBAport[hbacard[adapter].numberofPorts];
					//Scan every port				
					for(int j=0;j<hbacard[adapter].numberofPorts;j++)
					{
						hbacard[adapter].hbaport[j]=new HBAport();
						// The WWN and FC-4 type fields are passed in as output arguments; the
						// returned strings map to fields by index 0..8.
						buffer=hba.GetPortsAttr(adapter,j,hbacard[adapter].hbaport[j].NodeWWN,
						                        hbacard[adapter].hbaport[j].PortWWN,
						                        hbacard[adapter].hbaport[j].PortSupportedFc4Types,
						                        hbacard[adapter].hbaport[j].PortActiveFc4Types,
						                        hbacard[adapter].hbaport[j].FabricName);
						hbacard[adapter].hbaport[j].PortFcId=buffer[0];
						hbacard[adapter].hbaport[j].PortType=buffer[1];
						hbacard[adapter].hbaport[j].PortState=buffer[2];
						hbacard[adapter].hbaport[j].PortSupportedClassofService=buffer[3];
						hbacard[adapter].hbaport[j].PortSymbolicName=buffer[4];
						hbacard[adapter].hbaport[j].OSDeviceName=buffer[5];
						hbacard[adapter].hbaport[j].PortSupportedSpeed=buffer[6];
						hbacard[adapter].hbaport[j].PortSpeed=buffer[7];
						hbacard[adapter].hbaport[j].PortMaxFrameSize=buffer[8];
					}		
					//close HBA
					hba.CloseHBA(adapter);
		 		}
			}
			hba.Terminate();
		}
	}

    private void setHostname(){
        try
        {
            hostname = InetAddress.getLocalHost().getHostName();
        }
        catch(UnknownHostException e)
        {
            // Falls back to "localhost" when the local host name cannot be resolved.
            hostname = "localhost";
        }
    }

    private void setIp()
    {
        try
        {
            ip = InetAddress.getLocalHost().getAddress();
        }
        catch(UnknownHostException e)
        {
            // Falls back to four zero bytes when the local address cannot be resolved.
            ip = new byte[4];
        }

    }

    public void setLog()
    {
            property = new AgentProperty();
            // Boolean.valueOf gives true only for "true" in any case; a missing or other value
            // leaves logging off.
            ENABLE_LOG = Boolean.valueOf(
                    AgentProperty.getValue(AgentProperty.ENABLE_LOG)).booleanValue();
        if (ENABLE_LOG)
        {
            try
            {
                // When reset calls this again, the previous log stream is closed before the file
                // is reopened.
                if(log != null) log.close();
                // The file is opened relative to the working directory, and its old contents are
                // overwritten.
                log = new PrintStream(new FileOutputStream(logFile));
                log.println("Agent log file create on:"+new Date());
                log.println();
                // From here on all console output, including stack traces, goes to the log file.
                System.setOut(log);
                System.setErr(log);
            }
            catch(IOException e){e.printStackTrace();}
        }
    }

	private void setPlatform()
	{
		System.out.println("Environment OS: "+System.getProperty("os.name"));
		String os= System.getProperty("os.name").toLowerCase();
                // For example "Windows Server 2003" gives 'w', which becomes 'x' below; "Linux"
                // stays 'l'.
                PLATFORM = (byte)os.charAt(0);
		if(PLATFORM=='w')
		{
			if(os.indexOf("2003")!= -1)
			{
                PLATFORM = (byte)'x';
			}
			else
			{
                PLATFORM = (byte)'w';
			}
		}
	}
}
