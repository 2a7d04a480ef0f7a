/*
 * Manages the agent's RAID controllers and its network clients. The constructor opens a driver
 * handle per controller through Agent.nrc, starts an EvtMgr thread for each one that answers, then
 * starts the discovery listeners and a CheckService. run accepts TCP or SSL connections and starts
 * a ClientHandler thread for each, inside the clientThreads group. Those handlers call back here
 * to send pass-through commands, register for event notices and read or write files under the data
 * folder. State is shared through Agent's static arrays handler, evtMgr and controller, which use
 * the same index for the same controller; a handler value below zero marks a controller with no
 * open handle.
 */
package newagent;

import COM.claymoresystems.ptls.SSLContext;
import COM.claymoresystems.ptls.SSLException;
import COM.claymoresystems.ptls.SSLServerSocket;
import COM.claymoresystems.sslg.SSLPolicyInt;

import QuadeFen.OutputCdataStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import newagent.autodiscovery.AutoListener;

import tool.Tool;

public class ControllerMgr implements Runnable{
	
	Map Locker;
	/**
	 * Each ClientHandler is created with this group, so the group's active threads are the
	 * connected clients that checkConnection counts and the notify methods and closeAllConnection
	 * enumerate.
	 */
	ThreadGroup clientThreads;
	CheckService chkService ;
	public AutoListener autoListener;
	public AutoListener udpListener;
	/**
	 * Maps an Integer serial number to a Vector of ClientHandlers that asked for that controller's
	 * event notices.
	 */
	Map registeredController;
	/**
	 * ClientHandlers with clientID Code.VDS; they are notified apart from the per-serial map.
	 */
	ArrayList registeredVds;
	Agent agent;
	
	
	/**
	 * Relative root for readFile and writeFile; isInDatPath keeps every client-supplied name
	 * inside it.
	 */
	String DATPATH = "dat";
	

	
	boolean[] isLock;
	
	
	public RSA rsa;
	/**
	 * root and keyfile are loaded as class resources next to this class, while random is passed to
	 * useRandomnessFile as a plain path; password unlocks both.
	 */
	private final String root="rootca.pem";
	private final String random="random.pem";
	private final String keyfile="agent_cer.pem";
	private final String password="password";
	/**
	 * Set by run and closed by closeAllConnection, so a blocked accept ends with an exception.
	 */
	public ServerSocket sso=null;
	public ServerSocket sslsso=null;
	
    /**
     * agent must be assigned before init, which reads agent.isSupportVDS; init also fills
     * Agent.handler before any event traffic starts.
     */
    public ControllerMgr (Agent agent){
		clientThreads= new ThreadGroup("Clients");
		registeredController = new HashMap();
		registeredVds = new ArrayList();
		Locker = Collections.synchronizedMap(new HashMap());
		rsa = new RSA();
		this.agent = agent;
		init(Agent.numOfController);
		initAutoDiscovery();
		chkService = new CheckService(agent);
		chkService.start();
    }
	
   
	/**
	 * Sends one command to the controller with this serial number and returns its reply, or null
	 * on an unknown serial, an unopened handle, a timeout or an error. rsp[0] gets the driver
	 * status, but only when a command was actually sent. Both buffers are padded up to a multiple
	 * of 4 bytes: outsize 10 gives a 12-byte reply buffer, and a 13-byte input is copied into 16
	 * bytes with zero padding. A waitTime of 0 becomes 600.
	 */
	public byte[] NdPassThrough(byte[] in, int outsize, int serialNum, int rsp[], int waitTime){
		if(waitTime == 0 ) waitTime = 600;
		int ns;
		if((ns = outsize % 4) > 0){
			ns = outsize + (4 - ns);
		}else{
			ns = outsize;
		}
		byte[] out = new byte[ns];
		
		if((ns = in.length % 4) > 0){
			ns = in.length + (4 - ns);
		}else{
			ns = in.length;
		}
		byte[] nin = new byte[ns];
		System.arraycopy(in,0,nin,0,in.length);
		
		
		
		/* check for good handler */
		int status = 0;
		int rc;
		int controllerIndex = getControllerIndexBySn(serialNum);
		// A negative handler means an earlier open failed or the handle was closed after an error,
		// so the open is retried here before sending.
		if(controllerIndex != -1 && Agent.handler[controllerIndex] < 0 ){
			/* retry unsuccessful connection */
			System.out.println("sn:"+serialNum+" retry");
			Agent.handler[controllerIndex] = Agent.nrc.NrcOpenComm(1,
								       				 		   serialNum,
								       				 		   0);
			System.out.println(serialNum+":new handler:"+Agent.handler[controllerIndex]);
			/* pass if successful */
			if(Agent.handler[controllerIndex] >= 0){
								
				/* assure no EvtMgr on this slot*/
				if(Agent.evtMgr[controllerIndex] != null) Agent.evtMgr[controllerIndex].interrupt();
				// The old EvtMgr is interrupted and replaced, because its state belongs to the
				// handle that was lost.
				Agent.evtMgr[controllerIndex] = new EvtMgr(this,
			   											   Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME)),
			   											   0,
			   											   2,
			   											   Agent.controller[controllerIndex]);
	
				try{
					System.out.println("reinit evtmgr");
					// initEvtMgr calls back into this method; the handler is already non-negative
					// by then, so those calls go straight to sending.
					initEvtMgr(Agent.evtMgr[controllerIndex], Agent.controller[controllerIndex], Agent.handler[controllerIndex]);
					System.out.println("start evtmgr");
				}catch(IOException ee){
					rc = Agent.nrc.NrcCloseComm(Agent.handler[controllerIndex]);
					Agent.evtMgr[controllerIndex] = null;
					Agent.handler[controllerIndex] = -1;
					System.out.println("EvtMgr init failed");
					ee.printStackTrace();
				}
			}
		}
				
		if(controllerIndex != -1 && Agent.handler[controllerIndex] >= 0){
			/*  send cmd  */
			int retry = 0;
			int rcode=-1;
			Tool.printHexBytes(nin);
			// The loop sends exactly once: retry 0 with rcode -1 passes the test, the update runs
			// NrcPassThru and sets retry to 1, and the test then fails.
			for(; retry < 1 && rcode != 0 ;rcode=Agent.nrc.NrcPassThru(Agent.handler[controllerIndex], nin, nin.length, out, out.length, waitTime),retry++) 
				System.out.println(serialNum+":send Passthru, try:"+retry);
			
			System.out.println("NRC response Status:"+rcode);
			Tool.printHexBytes(out);
			
			status = rcode;
			rsp[0] = status;
			/* for timeout return null */
			if (status == -30){
				out = null;
				System.out.println("NRC Timeout");
			}else if(status != 0){//some error,handler may expired
				// On any other non-zero status the handle is closed and set to -1, so the next
				// call to this method reopens it.
				rc = Agent.nrc.NrcCloseComm(Agent.handler[controllerIndex]);
				System.out.println(serialNum+":close handler:"+rc);
				Agent.handler[controllerIndex] = -1;
				out = null;
			}
			
		}else{
			out = null;
		}
		
		return out;
	}
	
	//check for connection
	public int checkConnection(){
		// ThreadGroup.activeCount is an estimate, so this is the approximate number of live client
		// threads.
		return clientThreads.activeCount();
	}
	
	
	/*check supervisor password */
	public int checkPW(byte[] pw, int serialNum, int index){
		// Result stays password_mismatch unless a reply arrives; a null reply maps to agent_init,
		// and a reply whose byte 4 is not 0xff maps to ok.
		int rc = Code.password_mismatch;
		int rsp[] = new int[1];
		//set up cmd header
		ByteArrayOutputStream bs = new ByteArrayOutputStream(12);
	    OutputCdataStream oms = new OutputCdataStream(bs);    
		//set up cmd header +  data size 1 byte    		
		byte[] in=new byte[12+pw.length];
		//set recv buf
		byte[] out = new byte[12];
        try {		        
        	oms.writeCChar(0);
        	oms.writeCChar(1);
        	oms.writeCInt(8);
            oms.writeCChar(0x11);
            oms.writeCChar(0);
            oms.writeCChar(0);
            oms.writeCChar(0);
            // index goes into the high nibble of this byte; index 2 writes 0x20.
            oms.writeCChar(index << 4);
            oms.writeCInt(0);
            oms.writeCChar(pw.length);
            oms.write(pw);
		    System.arraycopy(bs.toByteArray(),0,in,0,in.length);
		    // The reply buffer is 12 bytes; only byte 4 is read.
		    out = NdPassThrough(in,12,serialNum,rsp,0);
		    if(out == null) rc = Code.agent_init;
		    else
		    	if((out[4]&0xff) != 0xff) rc = Code.ok;
        } catch (IOException e) {
			e.printStackTrace();
		}             
	    return rc;
	    	
	}
	





	/**
	 * Sends command code 0x82 with the given log index; the reply and status are not checked, and
	 * exceptions are only printed.
	 */
	public void clearLog(int serialNum, long index){
		int rsp[] =new int[1];
		ByteArrayOutputStream bs = new ByteArrayOutputStream(12);
		OutputCdataStream oms = new OutputCdataStream(bs);
		byte[] in = new byte[12];
		byte[] out = new byte[8];
		try {	
			oms.writeCChar(0);
			oms.writeCChar(2);
			oms.writeCInt(0x82); //cmd code
			oms.writeCChar(0);
			oms.writeCChar(0);
			oms.writeCChar(0);
			oms.writeCChar(0);
			oms.writeCLong(index); 
			System.arraycopy(bs.toByteArray(),0,in,0,12);		
			out = NdPassThrough(in,12,serialNum,rsp,0);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Client threads are listed first, then all listening sockets are closed so the accept loops
	 * and discovery listeners stop. Each ClientHandler gets its shutdown flag set; null slots or
	 * other thread types raise exceptions that are swallowed. The two-second sleep gives the
	 * handlers time to see the flag.
	 */
	public void closeAllConnection(){
		Thread[] group = new Thread[clientThreads.activeCount()];
		clientThreads.enumerate(group); 
		System.out.println("close all connection");
		try{
			if(sso != null) sso.close();
			if(sslsso != null) sslsso.close();
			if(autoListener != null) autoListener.close();
			if(udpListener != null) udpListener.close();
		}catch(Exception e1){
			e1.printStackTrace();
		}
			
		for(int i=0;i<group.length;i++){
			try{
				((ClientHandler)group[i]).shutdown = true;
		    }catch(Exception e){
			}
		}
		//wait for the client threads to shut down
		try{Thread.currentThread().sleep(2000); }catch(Exception e) {};
	}
	
	/**
	 * Decodes a floating-point period: bits 26 and up are the exponent, the low 25 bits the
	 * mantissa, with an implicit leading bit 0x2000000 added. Dividing by 2^25 gives 1.m times
	 * 2^exponent; for example exponent 1 with mantissa 0x1000000 gives 0x3000000 / 2^25 = 1.5,
	 * times 2 = 3.0. Bit 25 of the input is ignored.
	 */
	private float getClockTickPeriod(long period){
		long exponent = period >> 26;
		long mantissa = (period & 0x1ffffff);
		mantissa += 0x2000000;
		return mantissa / 33554432F * (float)Math.pow(2.0, exponent);
	}
	
	/**
	 * Returns the first index whose serial matches, or -1; only the first numOfController slots
	 * are searched.
	 */
	public int getControllerIndexBySn(int sn){
		int rc = -1;
		for (int i = 0; i < Agent.numOfController; i++){
			if(Agent.controller[i] == sn){
				rc = i;
				break;
			}
		}
		return rc;
	}
	
	/**
	 * Scans the whole evtMgr array, skipping null slots, and returns the first manager with this
	 * serial number, or null.
	 */
	public EvtMgr getEvtMgrBySn(int sn){
		EvtMgr rc = null;
		for(int i = 0;i<Agent.evtMgr.length;i++){
			if (Agent.evtMgr[i] != null){
				if(Agent.evtMgr[i].serialNum == sn){
					rc = Agent.evtMgr[i];
					break;
				}
			}
		}
		return rc;
	}
	
	/**
	 * Asks the driver for the device count, then fills parallel arrays with one 256-byte info
	 * block per device. Only entries whose adapter number is from 0 to 128 inclusive become
	 * SCSIDevice objects.
	 */
	public synchronized ArrayList getHostSCSIDevice(){
		ArrayList rc = new ArrayList();
		//get all device attached to host Adapter
		int cc = Agent.nrc.NrcGetAllDeviceNo();
		SCSIDevice dev = null;
		int[] path = new int[cc];
		int[] id = new int[cc];
		int[] lun = new int[cc];
		int[] adapterNo = new int[cc];
		byte[][] data = new byte[cc][256];
		Agent.nrc.NrcGetAllDeviceInfo(path,id,lun,adapterNo,data);
		for(int i=0; i<cc; i++){
			if(adapterNo[i] >= 0 && adapterNo[i] <= 128){
				dev = new SCSIDevice(path[i],id[i],lun[i],data[i]);		
				rc.add(dev);
			}
		}
		return rc;
	}
		
	/**
	 * The VDS event manager is created first when VDS is supported. Each controller that opens
	 * gets an EvtMgr; if its setup commands fail, the handle is closed and set to -1 so
	 * NdPassThrough can reopen it later.
	 */
	public void init(int numOfController){
		// Connect to proper drivers
		// Initialize our event managers
		if(agent.isSupportVDS){
			agent.vdsEvtMgr = new VdsEvtMgr(this);
			Agent.vds.setEvtMgr(agent.vdsEvtMgr);
		}
		int rc;
		for(int i=0; i < numOfController; i++){
			Agent.handler[i] = Agent.nrc.NrcOpenComm(1,
	   							 				 Agent.controller[i],
														 0);
			System.out.println(Agent.controller[i]+":open:"+ Agent.handler[i]);
			if(Agent.handler[i] >= 0){
				Agent.evtMgr[i] = new EvtMgr(this,
									   Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME)),
									   0,
									   2,
									   Agent.controller[i]);
				try{
					initEvtMgr(Agent.evtMgr[i], Agent.controller[i], Agent.handler[i]);
				}catch(IOException e){
					rc = Agent.nrc.NrcCloseComm(Agent.handler[i]);
					Agent.evtMgr[i] = null;
					Agent.handler[i] = -1;
					System.out.println("EvtMgr init failed");
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Starts a multicast listener bound to the local host's interface and a plain UDP listener,
	 * both from configured ports. Any exception is only printed, which can leave either listener
	 * null; closeAllConnection checks for that.
	 */
	public void initAutoDiscovery(){
		try{
			InetAddress iadr = InetAddress.getByName(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENIP));
			MulticastSocket multiSo = new MulticastSocket(Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENPORT)));
			multiSo.setInterface(InetAddress.getLocalHost());
			System.out.println(InetAddress.getLocalHost().toString());
			
			multiSo.joinGroup(iadr);
			autoListener = new AutoListener(agent,
											multiSo,
											iadr,
																				 Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENPORT)),
																				 Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT)));
			
			autoListener.start();
			
			
			int udpListenPort = Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_UDP_LISTEN_DEFAULTPORT));
			int udpSendPort = Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_UDP_SEND_DEFAULTPORT));
			DatagramSocket dSo = new DatagramSocket(udpListenPort);
			udpListener = new AutoListener(agent,
			dSo,
			udpSendPort,
			Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT)));
			udpListener.start();
			
		}catch(Exception e){
			e.printStackTrace();
		}
			
	}
			
	/**
	 * Runs three setup commands in order and starts the manager only if all three reply; a null
	 * reply throws IOException and leaves the thread unstarted. The first reply carries the clock
	 * period at offset 40, the second the controller and model names, and the third the init time
	 * and time zone.
	 */
	public void initEvtMgr(EvtMgr evtMgr, int serialNum, int handler)throws IOException{
		byte[] in = null;
		byte[] out = null;
		ByteArrayOutputStream bs = null ;
		OutputCdataStream oms = null;
		int rsp[] = new int[1];
		bs = new ByteArrayOutputStream(12);
		oms = new OutputCdataStream(bs);
		in = new byte[8];
		oms.writeCChar(0);
		oms.writeCChar(1);
		oms.writeCInt(1);
		oms.writeCChar(0);
		oms.writeCChar(1);
		oms.writeCChar(0);
		oms.writeCChar(0);
		// The 8-byte in buffer is reused by the second command, which writes the same header
		// length.
		System.arraycopy(bs.toByteArray(),0,in,0,8);
		out = NdPassThrough(in,104,serialNum,rsp,0);
		if(out == null) throw new IOException("PassThrough Error");
		evtMgr.setClockTickPeriod(getClockTickPeriod(Tool.getInt(out, 40, 4)));
		//reset cmd buffer to get controller and model names
		bs = new ByteArrayOutputStream(12);
		oms = new OutputCdataStream(bs);
		oms.writeCChar(0);
		oms.writeCChar(1);
		oms.writeCInt(1);
		oms.writeCChar(0);
		oms.writeCChar(0);
		oms.writeCChar(1);
		oms.writeCChar(8);
		System.arraycopy(bs.toByteArray(),0,in,0,8);
		out = NdPassThrough(in,104,serialNum,rsp,0);
		if(out == null) throw new IOException("PassThrough Error");
		// Name length and offset sit at reply offsets 18 and 20, and the offset counts from after
		// the 12-byte reply header; a length of 0 or less stores "N/A".
		int namelen = Tool.getInt(out,18,2);
		int nameoff = Tool.getInt(out, 20, 2);
		byte[] name = new byte[namelen];
		if(namelen <=0)
			evtMgr.controllerName = "N/A";
		else{
			System.arraycopy(out,12+nameoff,name,0,namelen);//skip header
			evtMgr.controllerName = new String(name);
		}
		// Unlike the controller name, the model name has no length check before the copy.
		int modellen = Tool.getInt(out, 36, 2);
		int modeloff = Tool.getInt(out, 38, 2);
		byte[] model = new byte[modellen];
		System.arraycopy(out,12 + modeloff,model,0,modellen);
		evtMgr.modelName = new String(model);
		
		//reset cmd buffer and get init time
		bs = new ByteArrayOutputStream(4);
		oms = new OutputCdataStream(bs);
		in = new byte[4];
		oms.writeCChar(0);
		oms.writeCChar(0);
		oms.writeCInt(5);
		System.arraycopy(bs.toByteArray(),0,in,0,4);
		// The third command is only 4 bytes long and expects a 24-byte reply.
		out = NdPassThrough(in,24,serialNum,rsp,0);
		if(out == null) throw new IOException("PassThrough Error");

		long conInitTime = Tool.getLong(out,8,4);
		// A single signed byte, so the time zone keeps its sign.
		int timezone = out[20];
		evtMgr.setTimeInfor(conInitTime, timezone);
		evtMgr.start();
	}

	/**
	 * True when the serial belongs to one of the configured controllers.
	 */
	public boolean isGoodDeviceId(int sn){
		boolean rc = false;
		for(int i=0;i <Agent.numOfController;i++){
			if(sn == Agent.controller[i]){
				rc = true;
				break;
			}
		}
		return rc;
	}
	
	/**
	 * Sends the new lock holder's message only to the client whose "ip:port" equals oldLocker. It
	 * stops after that client whether or not the write succeeds; null slots fail instanceof and
	 * are skipped.
	 */
	public synchronized void notifyLockHolderChange(String oldLocker, String newLocker, int serialNum){
		int count = clientThreads.activeCount();
		Thread[] ts = new Thread[count];
		ClientHandler client;
		clientThreads.enumerate(ts);
		byte[]out = MessageMgr.createLockHolderChangeMsg(newLocker,serialNum);

		for(int i=0;i<count;i++){
			if(ts[i] instanceof ClientHandler){
				client = (ClientHandler)ts[i];
				if(oldLocker.equals(client.clientIP+":"+client.clientPort)){
					try{
						client.out.write(out);
						client.out.flush();
						break;
					}catch (IOException e){
						e.printStackTrace();
						break;
					}
				}
			}
		}
	}

	/**
	 * Notifies every registered VDS client with serial 0 in the message. Dead threads are removed
	 * through the iterator while looping; live clients that fail a write are kept.
	 */
	public synchronized void notifyNewEvent(long curIndex){
		if(registeredVds.size() == 0) return;

		ClientHandler client = null;
		byte[] out = MessageMgr.createEventNotificationMsg(curIndex,0);
		Iterator ec = registeredVds.iterator();

		while(ec.hasNext()){
			client = (ClientHandler) ec.next();
			if(client.isAlive()){
				try{
					client.out.write(out);
					client.out.flush();
					System.out.println("Vds Notify new events");
				}catch (IOException e){
					e.printStackTrace();
				}
			}else{
				ec.remove();
			}
		}
	}
	
	
	
	/**
	 * Same as the VDS version, but for clients registered under this serial; a serial with no list
	 * returns at once.
	 */
	public synchronized void notifyNewEvent(long curIndex,int serialNum){
		Integer key = new Integer(serialNum);
		Vector clients = (Vector)registeredController.get(key);
		if(clients == null) return ;
		
		ClientHandler client = null;
		byte[] out = MessageMgr.createEventNotificationMsg(curIndex,serialNum);
		
		Iterator ec = clients.iterator();
		
		
		while(ec.hasNext()){
			client = (ClientHandler) ec.next();
			if(client.isAlive()){
				try{
					client.out.write(out);
					client.out.flush();
					System.out.println(serialNum+":"+"Notify new events");
				}catch (IOException e){
					e.printStackTrace();
				}	
			}else{
				ec.remove();
			}
		}
		
		
	}
	
	/**
	 * Only clients whose clientID is GUI or EVENTMONITOR get the reset notice; cast or write
	 * failures are printed and the loop moves on.
	 */
	public synchronized void notifyReset(int op){
		Thread[] group = new Thread[clientThreads.activeCount()];
		ClientHandler client = null;
		clientThreads.enumerate(group); 
		byte[] out = MessageMgr.createNotifyResetMsg(op);	
		for(int i=0;i<group.length;i++){
			try{
				client = (ClientHandler)group[i];
				if(client.clientID == Code.GUI || client.clientID == Code.EVENTMONITOR){
					client.out.write(out);
					client.out.flush();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}				
	}	
						
	/**
	 * Sends the update, wrapped with its serial number, to the same GUI and event-monitor clients
	 * that notifyReset reaches.
	 */
	public synchronized void notifyDataUpdate(byte[] message, int serialNum){
		Thread[] group = new Thread[clientThreads.activeCount()];
		ClientHandler client = null;
		clientThreads.enumerate(group); 
		byte[] out = MessageMgr.createNotifyUpdateMsg(message,serialNum);	
		for(int i=0;i<group.length;i++){
			try{
				client = (ClientHandler)group[i];
				if(client.clientID == Code.GUI || client.clientID == Code.EVENTMONITOR){
					client.out.write(out);
					client.out.flush();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}		
		
	}
				
	/**
	 * dataLen[0] is both the maximum to read and, on return, the bytes actually read; fileSize[0]
	 * gets the file length. The result is padded with zeros to a multiple of 4, so 10 bytes read
	 * give a 12-byte array. It returns null for names outside the data folder, missing files, or
	 * startPos at or past the end.
	 */
	public byte[] readFile(byte[] fileName, int startPos, int[] dataLen,long[] fileSize){
		String name = new String(fileName).trim() ;
		byte[] buf = new byte[dataLen[0]];
		byte data[] = null;
		RandomAccessFile in = null;
		try{
			if( isInDatPath(name) && (new File(DATPATH+File.separator+name)).exists() ){
				in = new RandomAccessFile( DATPATH+File.separator+name, "r");
				fileSize[0] = in.length();
				if(startPos <fileSize[0]){
		 	   		in.seek(startPos);
		 	   		dataLen[0] = in.read(buf);
					int adjustbytes = (dataLen[0]%4 > 0)?dataLen[0]+4-(dataLen[0]%4) : dataLen[0];
					data = new byte[adjustbytes];
					System.arraycopy(buf,0,data,0,dataLen[0]);
								
				}
				in.close();
			}
		}catch (IOException e){
			e.printStackTrace();
		}finally{
			try{ if(in != null) in.close(); }catch(IOException e){}
		}		   		
		return data ;	
	}
	
	/* a client's file name stays inside the data folder */
	private boolean isInDatPath(String name){
		try{
			return new File(DATPATH+File.separator+name).getCanonicalPath().startsWith(new File(DATPATH).getCanonicalPath()+File.separator);
		}catch (IOException e){
			return false;
		}
	}
	
	/**
	 * VDS clients go to their own list, and any other client goes to the Vector for this serial,
	 * created on first use. A client already present is not added twice.
	 */
	public synchronized void registerEvents(ClientHandler client, int serialNum){
		if(client.clientID == Code.VDS){
			if(!registeredVds.contains(client))
				registeredVds.add(client);
		}else{
			Integer key = new Integer(serialNum);
			Vector clients = (Vector)registeredController.get(key);
			if(clients == null ){ 
				clients = new Vector();
				registeredController.put(key,clients);
			}
			if(!clients.contains(client)) clients.addElement(client);
		}
	}
	
/**
 * Repeats the command only while rsp[0] is -30, at most 30 times with 2 seconds between tries,
 * about one minute. It returns null at once unless rsp holds a timeout from an earlier call.
 */
public byte[] retry(byte[] in, int size, int serialNum, int[] rsp){
		byte[] rc = null;
		int count = 30; 
		while (rsp[0] == -30 && count > 0){
			try{Thread.currentThread().sleep(2000);}catch(Exception e){}
			rc = NdPassThrough(in, size, serialNum, rsp, 0);
			count--;
		}
		return rc;
	}
	
	
	
	
	
		
	/**
	 * A thread named "SSL" builds the SSL listener from the class-resource certificates; any other
	 * thread name opens the plain TCP port.
	 */
	public void run(){
		Socket so = null;
		ServerSocket aso = null;
		
		try{
			if(Thread.currentThread().getName().equals("SSL")){
				SSLContext ctx = new SSLContext();
				InputStream is = ControllerMgr.class.getResource(root).openStream();
				ctx.loadRootCertificates(is);
				is.close();
				is = ControllerMgr.class.getResource(keyfile).openStream();
				ctx.loadEAYKeyFile(is,password);
				is.close();
				ctx.useRandomnessFile(random,password);
				
				sslsso = new SSLServerSocket(ctx,Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_SSL_DEFAULTPORT)));
			    SSLPolicyInt policy = new SSLPolicyInt();
			    policy.requireClientAuth(false);
			    ctx.setPolicy(policy);
			    aso = sslsso;
			    
			}else{
				sso = new ServerSocket(Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT)));
				aso = sso;
			}	
			// Thread.interrupted clears the flag it reads. An interrupt during the one-second
			// sleep after each accept leaves through the InterruptedException handler.
			while(!Thread.currentThread().interrupted()){
				try{
					so = null;
					so = aso.accept();
					ClientHandler client;
					if(aso instanceof SSLServerSocket){
						client = new ClientHandler(so,this,clientThreads,true);
					}else{
						client = new ClientHandler(so,this,clientThreads,false);
					}	
					client.start();
					Thread.currentThread().sleep(1000);
				}catch(SSLException e){
					if(so != null){
						System.out.println("hand shake error");
						try{
							so.close();
						}catch(IOException ee){
						}
						
					}
					e.printStackTrace();
				}
			}
		}catch(BindException e){
			System.out.println("Socket Address has been occupied!");
			e.printStackTrace();
			Agent.stopJavaService(null);
		}catch(IOException e){
			e.printStackTrace();
		}catch(InterruptedException e){
			System.out.println("ConnectMgr Interrupt");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	
	//receive vds req and send to vds
	public byte[] sendVDSCmd(byte[] in, int insize){
		Tool.printHexBytes(in,"VDS in:");
		byte[] rc = Agent.vds.CmdHandler(in, insize);
		Tool.printHexBytes(rc,"VDS out:");
		return rc;
	}
	
	/**
	 * Interrupts each live manager without waiting for it to finish.
	 */
	public void stopAllEvtMgr(){
		for(int i = 0 ; i < Agent.numOfController; i++){
			if(Agent.evtMgr[i] != null && Agent.evtMgr[i].isAlive())
				Agent.evtMgr[i].interrupt();
		}
	}
	
	
	public String toString(){
		return "RAID Agent("+Agent.version()+")";		
	}
	
	/**
	 * Mirrors registerEvents; a serial with no list, or a client not in it, leaves things
	 * unchanged.
	 */
	public synchronized void unRegisterEvents(ClientHandler client,int serialNum){
		if(client.clientID == Code.VDS){
			registeredVds.remove(client);
		}else{
			Integer key = new Integer(serialNum);
			Vector clients = (Vector)registeredController.get(key);
			if(clients == null ) return;
			if(clients.contains(client)) clients.remove(client) ;
		}
	}
	
	
	/**
	 * Synchronized so writes run one at a time. Names outside the data folder return
	 * cannot_create_file, and missing parent folders are created. dataLen bytes are written at
	 * startPos, which can extend the file; FileNotFoundException returns cannot_create_file and
	 * other IOExceptions return invalid_data.
	 */
	public synchronized int writeFile(byte[] fileName, int startPos, int dataLen,byte[] data){
		int rc = Code.ok;
		String name = new String(fileName).trim() ;
		if(!isInDatPath(name)) return Code.cannot_create_file;
		name = DATPATH+File.separator+name;
		String dir = (new File(name)).getParent();
		if(!(new File(dir)).exists()) (new File(dir)).mkdirs();
		RandomAccessFile in = null;
		try{
			in = new RandomAccessFile(name, "rw");
			in.seek(startPos);
			in.write(data,0,dataLen);
			in.close();
		}catch (FileNotFoundException e){
			e.printStackTrace();		
			rc = Code.cannot_create_file;
		}catch (IOException e){
			e.printStackTrace();
			rc = Code.invalid_data;
		}finally{
			try{ if(in != null) in.close(); }catch(IOException e){}
		}
		return rc;
	}
	
	
}
