/*
 * Serves one client connection on its own thread, reading framed binary messages from the socket,
 * dispatching each by command code to a handler method and writing back that handler's reply or an
 * error message. Handlers share per-connection state that gates later commands: Login must come
 * first, then Lock, ForceLock or Authenticate permit controller operations, and Agent_Authenticate
 * or a proxy key permits configuration changes. Locks live in the server's Locker map, keyed by
 * serial number with this client's ip:port as value. Event registrations and data-change notices
 * also pass through the server. A reset/shutdown command ends the read loop and triggers an agent
 * exit or reset.
 */
package newagent;

import QuadeFen.OutputCdataStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import tool.Tool;

/**
 * Each instance owns one socket, and its fields are per-connection session state; locks, event
 * registrations and controller data live in the shared ControllerMgr.
 */
public class ClientHandler extends Thread{

    /**
     * Pass-through op codes above this value, sent with serial number 0, are routed to VDS instead
     * of a controller.
     */
    final int VDS_CODE = 0x90;

    Socket so = null;     //the socket connect to client
    /**
     * Set only by a Login with a supported protocol version; every handler except Login and VDS
     * support refuses work until then.
     */
    boolean isLogin = false;       //client has receive a Login cmd or not

    /**
     * Client type byte from the Login message; compared with Code.VDS and Code.NPC to pick the
     * event source and to allow notification acks.
     */
    int clientID;

    ControllerMgr server;     //controller manager

    BufferedInputStream in;   // input stream
    BufferedOutputStream out; //output stream

    /**
     * Sized to the controller count at Login and seeded with each live controller's current event
     * index, so a new client starts with nothing pending; NotificationAck only moves an entry
     * forward.
     */
    long[] ackIndex;                   //acknowledged event index for each controller

    byte proMaj;                   //protocol major version from client
    byte proMin;                   //protocol minor version from client

    /**
     * Receives each socket read; handleInput swaps in a larger array when leftover plus new bytes
     * exceed its length, and later reads then use that larger array.
     */
    byte[] buf = new byte[4124];   //I/O Buffer
    int readbytes;     //data length readed from the socket input stream
    /**
     * Bytes from the previous read that began a message not yet complete; handleInput puts them in
     * front of the next read's data.
     */
    byte[] leftbytes = null;
    /**
     * Offset in buf of the next unparsed byte; reset to 0 for each read and advanced by the length
     * of each processed message.
     */
    int bufPos = 0;

    Message inMsg;                //recived Message
    byte[] outMsgBytes;           //out Message

    /**
     * Set by a pass-through whose op code changes controller data; after all messages of the
     * current read are handled, run sends notifyUpdateData for notifyUpdateID through the server
     * and clears all three fields.
     */
    boolean notifyUpdate = false; //the message where this handler received will update data
    byte[] notifyUpdateData;      //the data to indicate the update of the controller related
    int notifyUpdateID = 0;       //the serialnum of a controller that this handler has updated its data

    /**
     * Set by a valid reset/shutdown command; the read loop stops before its next read, after the
     * reply has been sent, and run then carries out shutdownop.
     */
    boolean shutdown = false;    //after sending the message to destory the connection
    int shutdownop = 0;          //notify the agent that reset or shutdown  1: shutdown 2:reset

    /**
     * Gates agent configuration commands; set by Agent_Authenticate with the agent password or by
     * a proxy key that decrypts to the client's address, and cleared when a proxy key fails.
     */
    boolean isAgentAuthenticate = false;
    /**
     * Set when Lock is sent with the password "guest"; guests are refused file writes and the
     * pass-through ops that isGuestPermit rejects.
     */
    boolean asGuest = false;

    /**
     * Cache of host SCSI devices from the server; filled on demand and searched by
     * getHostSCSIDevice.
     */
    ArrayList scsiDevices = new ArrayList();

    String clientIP;
    int clientPort;
    /**
     * One flag for the whole connection, set by a successful Authenticate, Lock or ForceLock and
     * cleared by UnLock; required for checked pass-through, file access, log clearing and
     * directory views.
     */
    boolean isPWOK = false;
    /**
     * When true, PassThrough skips the lock and guest tests.
     */
    boolean isProxyAuthenticate = false;

    /**
     * When true, the header CRC check is skipped for every incoming message.
     */
    boolean useSSL = false;

    /**
     * Whether this handler started VDS; run uninitializes VDS on exit only when this is set.
     */
    boolean VDSINIT = false;

    /**
     * Linear search of the cached list; returns the first device matching all three address parts,
     * or null when none matches or the list is empty.
     */
    public SCSIDevice getHostSCSIDevice(int path,int id,int lun)
    {
        SCSIDevice rc = null;
        for(Iterator i = scsiDevices.iterator();i.hasNext();)
        {
            SCSIDevice dev = (SCSIDevice)i.next();
            if(dev.path == path && dev.id == id && dev.lun == lun)
            {
                rc = dev;
                break;
            }
        }

        return rc;
    }

    /**
     * Appends rather than replaces, so callers clear the list first when a fresh copy is wanted.
     */
    public void getHostSCSIDeviceList()
    {
        scsiDevices.addAll(server.getHostSCSIDevice());
    }

    /**
     * Password layout is a one-byte length at offset 40 followed by that many bytes from 41,
     * compared as a String with the stored agent password. A match enables configuration commands
     * for the rest of the connection; a mismatch leaves the flag as it was.
     */
    private int handleAgentAuthenticate()
    {
        int rc = Code.ok;
        if (!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        int len = inMsg.msg[40];
        byte[] pwd = new byte[len];
        System.arraycopy(inMsg.msg,41,pwd,0,len);
        if(AgentProperty.getValue(AgentProperty.AGENT_PASSWD).equals(new String(pwd)))
        {
            isAgentAuthenticate = true;
            outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
        }
        else
        {
            rc = Code.password_mismatch;
        }
        return rc;
    }

    /**
     * Requires a prior Agent_Authenticate; reads the new password with the same length-byte layout
     * as handleAgentAuthenticate and stores it in the agent properties, so later agent
     * authentication must use it.
     */
    private int handleAgentSetPWD()
    {
        int rc = Code.ok;
        if (!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        if(!isAgentAuthenticate)
        {
            rc = Code.agent_not_authenticated;
            return rc;
        }

        int len = inMsg.msg[40];
        byte[] pwd = new byte[len];
        System.arraycopy(inMsg.msg, 41, pwd, 0, len);
        AgentProperty.setValue(AgentProperty.AGENT_PASSWD, new String(pwd));
        outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
        return rc;
    }

    /**
     * Checks a controller password without taking its lock: the length comes from the message
     * header, a four-byte password index sits at offset 44 (20+8*3) and the password bytes start
     * at 52. Success only sets isPWOK.
     */
    private int handleAuthenticate() {
        int rc = Code.ok;
        if(!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }

        int serialNum = inMsg.getValue(512);
        if(!server.isGoodDeviceId(serialNum))
        {
            rc = Code.invalid_device_id ;
            return rc;
        }

        int len = inMsg.getValue(2048);
        byte[] pwd = new byte[len];
        int pwIndex = Tool.getInt(inMsg.msg,20+8*3,4);
        System.arraycopy(inMsg.msg,52,pwd,0,len);

        if(server.checkPW(pwd,serialNum,pwIndex) == Code.ok)
        {
            isPWOK = true;
            outMsgBytes = MessageMgr.createAuthenticateMsg(inMsg,serialNum);
        }
        else
        {
            rc = Code.password_mismatch;
        }

        return rc;
    }



    /**
     * Stores the auto-discovery listen address: the four bytes at offset 40 become a dotted
     * decimal string, each masked with 0xff so a byte of 0xff prints as 255 rather than -1, and
     * the port is the two bytes at 44.
     */
    private int handleAutoDiscovery() {
        int rc = Code.ok;
        if (!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        if(!isAgentAuthenticate)
        {
            rc = Code.agent_not_authenticated;
            return rc;
        }

        byte[] ip = new byte[4];
        String ips = "";
        System.arraycopy(inMsg.msg,40,ip,0,4);
        for(int i = 0;i < 4;i++)
        {
            ips += Integer.toString(ip[i] & 0xff);
            if(i < 3)
            {
                 ips += ".";
             }
        }
        AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENIP,ips);
        AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENPORT,Tool.getInt(inMsg.msg,40+4,2));
        outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
        return rc;
    }

    /**
     * Requires login, a valid serial number, isPWOK and an active event manager, in that order;
     * the first failing test decides the error code.
     */
    private int handleClearLog()
    {
        int rc = Code.ok;
        if(!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        int serialNum = inMsg.getValue(512);
        if(!server.isGoodDeviceId(serialNum))
        {
            rc = Code.invalid_device_id ;
            return rc;
        }

        if(!isPWOK)
        {
            rc = Code.not_authenticated;
            return rc;
        }

        EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
        if(evtMgr == null)
        {
            rc = Code.agent_not_in_active_mode;
            return rc;
        }
        // A start index of 0 goes straight to clearLog; any other value must lie above
        // agentLogIndex and at most agentIndex, e.g. with agentLogIndex 10 and agentIndex 50 the
        // values 11 to 50 pass while 10 or 51 give invalid_data.
        long sIndex = inMsg.getValueL(1024);
        if(sIndex != 0)
        {
            if(sIndex <= evtMgr.agentLogIndex || sIndex > evtMgr.agentIndex)
            {
                rc = Code.invalid_data;
                return rc;
            }

        }

        evtMgr.clearLog(sIndex);

        outMsgBytes = MessageMgr.createClearLogMsg(inMsg,evtMgr.agentIndex,sIndex,serialNum);
        return rc;
    }

    /**
     * Takes the controller lock even when another client holds it, provided the password checks
     * out; on failure checkPW's own code is returned. A previous holder with a different ip:port
     * is told about the change, and its name goes back in the reply, null when the lock was free.
     */
    private int handleForceLock() {
        int rc = Code.ok;
        if(!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        int serialNum = inMsg.getValue(512);
        if(!server.isGoodDeviceId(serialNum))
        {
            rc = Code.invalid_device_id ;
            return rc;
        }
        int len = inMsg.getValue(2048);
        int pwIndex = Tool.getInt(inMsg.msg,20+8*3,4);
        byte[] pwd = new byte[len];
        // A zero length leaves an empty password array, which still goes to checkPW.
        if(len != 0 )
        {
            System.arraycopy(inMsg.msg, 52, pwd, 0, len);
        }
       if((rc = server.checkPW(pwd,serialNum,pwIndex)) == Code.ok)
       {
           isPWOK = true;
           // Lock entries are keyed by serial number and hold the owner's ip:port string.
           Object locker = server.Locker.get(new Integer(serialNum));
           if(locker != null &&
               !locker.equals(clientIP + ":" + clientPort) )
           {
               server.notifyLockHolderChange(locker.toString(),clientIP + ":" + clientPort,serialNum);
           }
          server.Locker.put(new Integer(serialNum),clientIP + ":" + clientPort);
          outMsgBytes = MessageMgr.createForceLockMsg(inMsg,serialNum,locker == null ? null :locker.toString() );
       }
        return rc;

    }




    private int handleGetAllComm() {
        int rc = Code.ok;
        if(!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        // The reply lists the agent's controllers taken from Agent.controller.
        outMsgBytes = MessageMgr.createGetAllCommMsg(inMsg,Agent.controller);
        return rc;
    }

    private int handleGetAllCommCount() {
        int rc = Code.ok;
        if(!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }

        outMsgBytes = MessageMgr.createGetAllCommCountMsg(inMsg);
        return rc;
    }


    private int handleGetConfigInfor() {
        int rc = Code.ok;
        if(!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
            // The reply describes the agent configuration from all event managers and the count of
            // live controllers.
            outMsgBytes = MessageMgr.createAgentGetConfigMsg(inMsg,Agent.evtMgr,Agent.getAliveCountOfController());
        return rc;

    }

    /**
     * The event count fits the client's reply buffer: 8 bytes are reserved and each event takes
     * 152, so an outSize of 1528 gives (1528-8)/152 = 10 events. passEvents fills index, which
     * goes into the reply along with the events.
     */
    private int handleGetEvent() {
        int rc = Code.ok;
        if(!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        // VDS clients read the VDS event manager and need no serial number; their reply carries
        // serial 0.
        if(clientID == Code.VDS)
        {
           Index index = new Index(0);
           int outSize = inMsg.getValue(16);
           int count = (outSize - 8)/ 152 ;
           long sIndex = inMsg.getValueL(1024);

           byte[] events = server.agent.vdsEvtMgr.passEvents(sIndex,count,index);
           outMsgBytes = MessageMgr.createGetEventMsg(inMsg,events,index,0 );
        }
        else
        {
           int serialNum = inMsg.getValue(512);
           if(!server.isGoodDeviceId(serialNum))
           {
               rc = Code.invalid_device_id ;
               return rc;
           }
           Index index = new Index(0);
           int outSize = inMsg.getValue(16);
           int count = (outSize - 8)/ 152 ;

           long sIndex = inMsg.getValueL(1024);
           EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
           if(evtMgr == null)
           {
               System.out.println("agent_not_in_active_mode 2");
               rc = Code.agent_not_in_active_mode ;
               return rc;
           }
           // The protocol version from Login is passed so the event manager can format events for
           // this client.
           byte[] events = evtMgr.passEvents(sIndex,count,index,proMaj,proMin);

           outMsgBytes = MessageMgr.createGetEventMsg(inMsg,events,index,serialNum );
        }
        return rc;
    }
    /**
     * Replies with the controller's latest, start and log indexes plus this connection's own
     * acknowledged index for that controller.
     */
    private int handleGetEventIdx() {
        int rc = Code.ok;
        if(!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        int serialNum = inMsg.getValue(512);
        if(!server.isGoodDeviceId(serialNum))
        {
           rc = Code.invalid_device_id ;
           return rc;
        }
        EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
        if(evtMgr == null)
        {
            rc = Code.agent_not_in_active_mode;
            return rc;
        }
        int controllIndex = server.getControllerIndexBySn(serialNum);
        outMsgBytes = MessageMgr.createRegisterMsg(inMsg,evtMgr.agentIndex,ackIndex[controllIndex],evtMgr.agentSIndex,evtMgr.agentLogIndex,serialNum);
        return rc;
    }

    /**
     * The cache is filled only when empty, so a device list fetched earlier is reused; path, id
     * and lun are single bytes at offsets 40, 41 and 42.
     */
    private int handleGetHostDeviceInfor()
    {
        int rc = Code.ok;
        if (!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        if(scsiDevices.size() == 0)
        {
           getHostSCSIDeviceList();
        }
        int path = Tool.getInt(inMsg.msg,40,1);
        int id = Tool.getInt(inMsg.msg,40+1,1);
        int lun = Tool.getInt(inMsg.msg,40+2,1);
        SCSIDevice dev = null;
        if((dev = getHostSCSIDevice(path,id,lun)) == null)
        {
            rc = Code.invalid_data;
            return rc;
        }
        outMsgBytes = MessageMgr.createAgentGetHostDeviceInfor(inMsg,dev);
        return rc;
    }

    /**
     * Clears the cache before refilling it because getHostSCSIDeviceList appends; without the
     * clear, repeated calls would list each device twice.
     */
    private int handleGetHostDeviceList()
    {
        int rc = Code.ok;
        if (!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        scsiDevices.clear();
        getHostSCSIDeviceList();
        outMsgBytes = MessageMgr.createAgentGetHostDeviceList(inMsg,scsiDevices);
        return rc;
    }

    /**
     * The directory length is two bytes at 40, the view type one byte at 42, and the path text
     * starts at 44; a null reply from the builder is reported as invalid_data.
     */
    private int handleGetHostDirView()
    {
        int rc = Code.ok;
        if (!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        if(!isPWOK)
        {
            rc = Code.not_authenticated;
            return rc;
        }
        int dirlen = Tool.getInt(inMsg.msg, 40, 2);
        int type = Tool.getInt(inMsg.msg, 40 + 2, 1);
        String dir = new String(Tool.getByte(inMsg.msg, 44, dirlen));
        outMsgBytes = MessageMgr.createAgentGetHostDirView(inMsg, dir, type);
        if (outMsgBytes == null)
        {
            rc = Code.invalid_data;
            return rc;
        }
        return rc;
    }

    /**
     * Extracts at most one complete message per call, returning true with inMsg set and bufPos
     * left at its start; the caller advances bufPos past it and calls again. Bytes before a magic
     * code are skipped one at a time. A frame is 44 header bytes plus the length at header offset
     * 20, so a length of 100 needs 144 bytes; when fewer are present, the tail is kept in
     * leftbytes and false is returned.
     */
    private boolean handleInput() {
        boolean rc = false;
        // Leftover bytes go in front of the newly read ones: the new data is copied aside, buf
        // grows if both no longer fit, then old and new are laid back to back, e.g. 100 left plus
        // 150 read gives readbytes 250.
        if(leftbytes != null)
        {
            System.out.println("has left");
            byte[] temp = new byte[readbytes];

            System.arraycopy(buf,0,temp,0,temp.length);

            if((readbytes + leftbytes.length) > buf.length)
            {
                buf = new byte[readbytes + leftbytes.length];
            }

            System.arraycopy(leftbytes,0,buf,0,leftbytes.length);
            System.arraycopy(temp,0,buf,0 + leftbytes.length,temp.length);
            readbytes += leftbytes.length;
            leftbytes = null ;
            temp = null;
        }



            while(bufPos < readbytes)
            {

             // More than 40 bytes must remain before the length at offset 20 is read.
             if(Tool.getInt(buf,bufPos,2) == Code.Magic_Code &&  (readbytes - bufPos ) > 40)
             {
                // The body length is the four bytes at header offset 20.
                int inSize = Tool.getInt(buf,bufPos + 20,4);
                if((readbytes - bufPos) >= (inSize+44))
                {
                    byte[] cmdbuf = new byte[inSize+44];
                    System.arraycopy(buf,bufPos,cmdbuf,0,cmdbuf.length);
                    inMsg = new Message(cmdbuf);
                    rc = true;
                    return rc;
                }
                break;
             }
             // A magic code with too few bytes after it stops the scan, so the partial header is
             // kept for the next read.
             if(Tool.getInt(buf,bufPos,2) == Code.Magic_Code) break;
             bufPos++;
            }


            // The unparsed tail, from the stop point to the end, is saved; when every byte was
            // consumed nothing is carried over.
            if(bufPos < readbytes)
            {
                leftbytes = new byte[readbytes - bufPos];
                System.arraycopy(buf,bufPos,leftbytes,0,leftbytes.length);
            }
            else if(bufPos == readbytes)
            {
                leftbytes = null;
            }

       return rc;
    }

    /**
     * If the controller is already locked, the reply names the holder and rc stays ok, with no
     * password check and no change to isPWOK.
     */
    private int handleLock() {
        int rc = Code.ok;
        if(!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        int serialNum = inMsg.getValue(512);
        if(!server.isGoodDeviceId(serialNum))
        {
           rc = Code.invalid_device_id ;
           return rc;
        }
        Object locker = server.Locker.get(new Integer(serialNum));

        if(locker != null)
        {
            outMsgBytes = MessageMgr.createLockMsg(inMsg,serialNum,locker.toString());
            return rc;
        }


        int len = inMsg.getValue(2048);
        int pwdIndex = Tool.getInt(inMsg.msg,20+8*3,4);

        byte[] pwd = new byte[len];
        if(len != 0)
        {
          System.arraycopy(inMsg.msg,52,pwd,0,len);
        }
        // A password of "guest" in any letter case skips checkPW and marks the session as guest;
        // any other password must pass checkPW.
        if(new String(pwd).equalsIgnoreCase("guest"))
        {
            asGuest = true;
        }
        else
        {
            if((rc = server.checkPW(pwd,serialNum,pwdIndex)) != Code.ok)
            {
              return rc;
            }
        }
        // Reached by guests and by a correct password alike, before the lock is attempted.
        isPWOK = true;
        // putIfAbsent claims the lock atomically; if another client took it after the earlier get,
        // the reply names that holder instead.
        if((locker = server.Locker.putIfAbsent(new Integer(serialNum),clientIP+":"+clientPort)) != null)
        {
            outMsgBytes = MessageMgr.createLockMsg(inMsg,serialNum,locker.toString());
            return rc;
        }
        outMsgBytes = MessageMgr.createLockMsg(inMsg,serialNum,null);
        return rc;
    }

    /**
     * Accepts protocol versions up to 3.4: any major below 3, or major 3 with minor 0 to 4; e.g.
     * 3.4 and 2.9 pass, while 3.5 and 4.0 get unsupported_protocol_version. A repeated Login
     * re-reads the client type and resets ackIndex.
     */
    private int handleLogin() {
        int rc = Code.ok;

        proMaj = inMsg.msg[42];
        proMin = inMsg.msg[43];
        if( proMaj <= 3 && ((proMaj != 3) || (proMin <= 4 )))
        {
          // The client type is byte 40; the version bytes at 42 and 43 were read above.
          clientID = inMsg.msg[40];
          setClientIP();
          isLogin = true;

          // Controllers without a live event manager keep an acknowledged index of 0.
          ackIndex = new long[Agent.numOfController];
          for(int i = 0 ;i < ackIndex.length;i++)
          {
             if(Agent.evtMgr[i] != null && Agent.evtMgr[i].isAlive())
             {
                 ackIndex[i] = Agent.evtMgr[i].agentIndex;
             }
          }

          outMsgBytes = MessageMgr.createLoginMsg(inMsg, proMaj, proMin);
        }
        else
        {
          rc = Code.unsupported_protocol_version;
        }
        return rc;
    }

    private int handleLogout() {
        int rc = Code.ok;
        if(!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        outMsgBytes = MessageMgr.createLogoutMsg(inMsg);
        return rc;
    }

     /**
      * chkPW is true for PassThrough and false for NdPassThrough. Serial number 0 with an op code
      * above VDS_CODE goes to VDS, which is started once per handler if needed; other requests
      * need a valid serial number, and checked ones also need isPWOK and, for guests, an allowed
      * op. Ops that change controller data set notifyUpdate after a successful call.
      */
     private int handleNdPassThrough(boolean chkPW)
     {
          int rc = Code.ok;
          if(!isLogin)
          {
           rc = Code.not_logged_in;
              return rc;
          }
          int serialNum = inMsg.getValue(512);

          if(serialNum == 0)
          {
              // The op code is the two bytes at offset 50.
              if( Tool.getInt(inMsg.msg,50,2) > VDS_CODE)
              {
                  if(!server.agent.isSupportVDS)
                  {
                      rc = Code.not_supported_platform;
                      return rc;
                  }
                  else
                  {
                      if(!VDSINIT && server.agent.isSupportVDS)
                      {
                        System.out.println("Vds Init");
                        if(server.agent.vds.Initialize() != 0)
                        {
                            rc = Code.not_supported_platform;
                            return rc;
                        }
                        VDSINIT = true;
                      }

                       // The payload starts 8 bytes into the body, so its length is the header's
                       // size value less those 8 bytes.
                       int inSize = inMsg.getValue(32) - 8;
                       byte[] passIn = new byte[inSize];
                       System.arraycopy(inMsg.msg,40+8,passIn,0,inSize);
                       byte[] passOut = server.sendVDSCmd(passIn,inSize);

                        outMsgBytes = MessageMgr.createNdPassThroughMsg(inMsg,passOut);
                        return rc;
                  }
              }
          }
          if(!server.isGoodDeviceId(serialNum))
          {
            rc = Code.invalid_device_id ;
              return rc;
          }

          // A proxy-authenticated session skips the lock and guest tests even for PassThrough.
          if(isProxyAuthenticate)
          {
              chkPW = false;
          }

              if(chkPW)
              {
                  if(!isPWOK)
                  {
                   rc = Code.not_locked;
                      return rc;
                  }
                  if(asGuest && !isGuestPermit(inMsg.msg))
                  {
                   rc = Code.guest_not_permit;
                      return rc;
                  }

              }

         // VDS is started here too when the platform supports it, so later VDS requests and the
         // exit path in run find it initialized.
         if(!VDSINIT && server.agent.isSupportVDS)
         {
             System.out.println("Vds Init");
             if(server.agent.vds.Initialize() != 0)
             {
                 rc = Code.not_supported_platform;
                 return rc;
             }
             server.agent.vds.isInitialized = true;
              VDSINIT = true;
         }

          int inSize = inMsg.getValue(32) - 8;
          int outSize = inMsg.getValue(16);
          byte[] passIn = new byte[inSize];
          System.arraycopy(inMsg.msg,40+8,passIn,0,inSize);

          int[] rsp = new int[1];
          byte[] passOut = null;
          // Op 8 with byte 52 equal to 1 and byte 56 equal to 0 or 2 uses server mode 2; every
          // other op uses mode 0. The two branches differ in how a response code of -30 is
          // handled.
          if(Tool.getInt(inMsg.msg,50,2) == 8 &&
             Tool.getInt(inMsg.msg,52,1) == 1  &&
               ( Tool.getInt(inMsg.msg,56,1) == 0 || Tool.getInt(inMsg.msg,56,1) == 2 ))
          {
                 passOut = server.NdPassThrough(passIn,outSize,serialNum,rsp,2);
                if(passOut == null)
                {
                   // In mode 2 a response of -30 closes this socket and returns ok; any other
                   // failure reports agent_not_in_active_mode.
                   if(rsp[0] == -30)
                   {
                      try
                      {
                        so.close();
                      }
                      catch(Exception e)
                      {

                      }
                   }
                   else
                   {
                       System.out.println("agent_not_in_active_mode 0");

                       rc = Code.agent_not_in_active_mode;

                   }
                   return rc;
                }
           }
          else
          {
              passOut = server.NdPassThrough(passIn,outSize,serialNum,rsp,0);
              if(passOut == null)
              {
                 // In mode 0 a response of -30 is reported as agent_busy.
                 if(rsp[0] == -30)
                 {
                    rc = Code.agent_busy;
                 }
                 else
                 {
                     System.out.println("agent_not_in_active_mode 1");
                     rc = Code.agent_not_in_active_mode;
                 }
                 return rc;
              }
          }

          if(needNotifyUpdate(inMsg.msg))  //check if it need to notify other client, data has updated
          {
             // needNotifyUpdate has already filled notifyUpdateData; run sends it once the whole
             // read has been processed.
             notifyUpdate = true;
             notifyUpdateID = serialNum;
          }

          outMsgBytes = MessageMgr.createNdPassThroughMsg(inMsg,passOut);
          return rc;
     }

    /**
     * Registers this handler for events from every live controller and replies with one 12-byte
     * record each: serial number, this client's acknowledged index, then the controller's current
     * index, four bytes apiece. With no live controllers the list is empty.
     */
    private int handleNewRegister() {
        int rc = Code.ok;
        if(!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        Vector indexs = new Vector();
        int[] aliveIndex = Agent.getAliveControllerIndex();
        for(int i = 0;i < aliveIndex.length;i++)
        {
            byte[] index = new byte[12];
            EvtMgr evtMgr = Agent.evtMgr[aliveIndex[i]];
            server.registerEvents(this,evtMgr.serialNum);
            Tool.setValue(index,evtMgr.serialNum,0,4);
            Tool.setValue(index,ackIndex[aliveIndex[i]],4,4);
            Tool.setValue(index,evtMgr.agentIndex,8,4);
            indexs.addElement(index);
        }
        outMsgBytes = MessageMgr.createNewRegisterMsg(inMsg,indexs);
        return rc;
    }

     /**
      * Unregisters from every live controller; each 4-byte record holds only the serial number.
      */
     private int handleNewUnRegister()  {
        int rc = Code.ok;
        if(!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }

        Vector indexs = new Vector();
        int[] aliveIndex = Agent.getAliveControllerIndex();
        for(int i = 0;i < aliveIndex.length;i++)
        {
            byte[] index = new byte[4];
            EvtMgr evtMgr = Agent.evtMgr[aliveIndex[i]];
            server.unRegisterEvents(this,evtMgr.serialNum);
            Tool.setValue(index,evtMgr.serialNum,0,4);
            indexs.addElement(index);
        }
        outMsgBytes = MessageMgr.createNewUnRegisterMsg(inMsg,indexs);
        return rc;
    }


    /**
     * Only NPC clients may acknowledge. The new index must lie between the current acknowledged
     * index and the controller's latest index, inclusive, so acknowledgements only move forward:
     * with ack 20 and agentIndex 30, values 20 to 30 pass, while 19 or 31 give invalid_data.
     */
    private int handleNotificationAck() {
        int rc = Code.ok;
        if(!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        int serialNum = inMsg.getValue(512);
        if(!server.isGoodDeviceId(serialNum))
        {
           rc = Code.invalid_device_id ;
           return rc;
        }
        if(clientID != Code.NPC)
        {
           rc = Code.invalid_client;
           return rc;
        }
        EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
        if(evtMgr == null)
        {
            System.out.println("agent_not_in_active_mode 3");
              rc = Code.agent_not_in_active_mode;
              return rc;
        }
        int controllerIndex = server.getControllerIndexBySn(serialNum);
        long npcIndex = inMsg.getValueL(16384);
        if(npcIndex > evtMgr.agentIndex || npcIndex < ackIndex[controllerIndex])
        {
            rc = Code.invalid_data;
            return rc;
        }
        ackIndex[controllerIndex] = npcIndex;
        outMsgBytes = MessageMgr.createNotificationAckMsg(inMsg,ackIndex[controllerIndex],serialNum);
        return rc;
    }

    /**
     * Stores the two bytes at offset 40 as the agent's default port.
     */
    private int handlePort()
    {
        int rc = Code.ok;
        if (!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        if(!isAgentAuthenticate)
        {
           rc = Code.agent_not_authenticated;
            return rc;
        }
        AgentProperty.setValue(AgentProperty.AGENT_DEFAULTPORT,Tool.getInt(inMsg.msg,40,2));
        outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
        return rc;

    }

    /**
     * The key length is one byte at 40 and the key starts at 44. After RSA decryption the value
     * must equal the connecting address's four bytes read as a number by Tool.getLong; BigInteger
     * reads the reversed bytes as a signed big-endian value.
     */
    private int handleProxyKeyAuthenticate()
    {
        int rc = Code.ok;
        if (!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }

        byte[] key = new byte[Tool.getInt(inMsg.msg,40,1)];
        System.arraycopy(inMsg.msg,40+4,key,0,key.length);
        //the key bytes are reversed before decryption
        BigInteger deckey = server.rsa.decrypt(new BigInteger(Tool.reverse(key)));
        byte[] ip = so.getInetAddress().getAddress();
        BigInteger value = new BigInteger(String.valueOf(Tool.getLong(ip,0,4)));
        if(!deckey.equals(value))
        {
            rc = Code.password_mismatch;
            isAgentAuthenticate = false;
        }
        else
        {
            isAgentAuthenticate = true;
            outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
        }
         return rc;
    }

    /**
     * The two bytes at 44 give the period. A nonzero serial number sets that controller's period,
     * with 0 meaning the default from the agent properties; serial number 0 instead stores the
     * value as that default.
     */
    private int handlePullPeriod()
    {
        int rc = Code.ok;
        if (!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        if(!isAgentAuthenticate)
        {
           rc = Code.agent_not_authenticated;
           return rc;
        }
        int serialNum = inMsg.getValue(512);
        int pull = Tool.getInt(inMsg.msg,44,2);
        if(serialNum != 0 )
        {
           if(!server.isGoodDeviceId(serialNum))
           {
              rc = Code.invalid_device_id;
             return rc;
           }
           EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
           if(evtMgr == null)
           {
              rc = Code.agent_not_in_active_mode;
              return rc;
           }
           if(pull == 0)
           {
              evtMgr.pullPeriod = Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME));
           }
           else
           {
             evtMgr.pullPeriod = pull;
            }
        }
        else
        {
         AgentProperty.setValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME,pull);
        }

        outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
        return rc;
    }

    private int handleQueryMode() {
        int rc = Code.ok;
        if(!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        outMsgBytes = MessageMgr.createQueryMsg(inMsg);
        return rc;
    }

    /**
     * The 12-byte name at 40 and the start position go to the server; dataLen is passed in an
     * array so the server can change it, and the reply uses the value it leaves there, as it does
     * with fileSize. A null result is reported as file_not_exist.
     */
    private int handleReadFile() {
        int rc = Code.ok;
        if(!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }

          if(!isPWOK)
          {
              rc = Code.not_authenticated;
              return rc;
          }
      byte[] fileName = new byte[12];
      System.arraycopy(inMsg.msg,40,fileName,0,12);

      int startPos = inMsg.getValue(4096);
      int[] dataLen = new int[1];
      long[] fileSize = new long[1];
      dataLen[0] = inMsg.getValue(8192);

      byte[] data = server.readFile(fileName,startPos,dataLen,fileSize);
      if(data == null)
      {
          rc = Code.file_not_exist;
          return rc;
      }
      outMsgBytes = MessageMgr.createReadFileMsg(inMsg,data,dataLen[0],fileSize[0]);
      return rc;
    }


    /**
     * VDS clients register with serial 0 and get the VDS event manager's indexes. For other
     * clients a serial number with all 32 bits set, i.e. -1, registers every live controller and
     * replies with 24-byte records holding serial number, latest index, acknowledged index, start
     * index and log index at offsets 0 to 16, the last four bytes left zero. Any other number must
     * name a valid controller with an active event manager.
     */
    private int handleRegister()  {
        int rc = Code.ok;
        if(!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        if(clientID == Code.VDS)
        {
            outMsgBytes = MessageMgr.createRegisterMsg(inMsg,server.agent.vdsEvtMgr.agentIndex,0L,server.agent.vdsEvtMgr.agentSIndex,server.agent.vdsEvtMgr.agentLogIndex,0 );
            server.registerEvents(this,0);
        }
        else
        {
            int serialNum = inMsg.getValue(512);
            if((serialNum & 0xffffffff )== 0xffffffff)
            {
                Vector indexs = new Vector();
                int[] aliveIndex = Agent.getAliveControllerIndex();
                for(int i = 0; i < aliveIndex.length;i++)
                {
                    byte[] index = new byte[24];
                    EvtMgr evtMgr = Agent.evtMgr[aliveIndex[i]];
                    server.registerEvents(this,evtMgr.serialNum);
                    Tool.setValue(index,evtMgr.serialNum,0,4);
                    Tool.setValue(index,evtMgr.agentIndex,4,4);
                    Tool.setValue(index,ackIndex[aliveIndex[i]],8,4);
                    Tool.setValue(index,evtMgr.agentSIndex,12,4);
                    Tool.setValue(index,evtMgr.agentLogIndex,16,4);
                    indexs.addElement(index);

                }
                outMsgBytes = MessageMgr.createRegisterMsg(inMsg,indexs);
                return rc;
            }
            if(!server.isGoodDeviceId(serialNum))
            {
               rc = Code.invalid_device_id ;
               return rc;
            }

            EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
            if(evtMgr == null)
            {
               rc = Code.agent_not_in_active_mode;
               return rc;
            }
            int controllIndex = server.getControllerIndexBySn(serialNum);
            outMsgBytes = MessageMgr.createRegisterMsg(inMsg,evtMgr.agentIndex,ackIndex[controllIndex],evtMgr.agentSIndex,evtMgr.agentLogIndex,serialNum );
            server.registerEvents(this,serialNum);
        }
        return rc;
    }

    /**
     * Only 1 (shutdown) and 2 (reset) are accepted; anything else resets shutdownop to 0 so run
     * does nothing at exit. Setting shutdown ends the read loop after this read's messages are
     * answered.
     */
    private int handleResetShutdown() {
        int rc = Code.ok;
        if(!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        if(!isAgentAuthenticate)
        {
           rc = Code.agent_not_authenticated;
            return rc;
        }

        shutdownop = Tool.getInt(inMsg.msg,40,2);

        if(shutdownop != 1 && shutdownop != 2)
        {
            shutdownop = 0;
           rc = Code.invalid_command;
        }
         else
        {
            shutdown = true;
            outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
        }
        return rc;
  }
    /**
     * Only the low bit of byte 40 is used: 1 enables SSL, 0 disables it.
     */
    private int handleSSL()
    {
        int rc = Code.ok;
        if (!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
        if(!isAgentAuthenticate)
        {
            rc = Code.agent_not_authenticated;
            return rc;
        }
        AgentProperty.setValue(AgentProperty.AGENT_SSLENABLE,(Tool.getInt(inMsg.msg,40,1) & 1) == 1?true:false);
        outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
        return rc;
     }

    /**
     * Saves all agent settings from one fixed layout: the SSL bit in byte 40, the default port at
     * 42, the listen address at 44 to 47, the listen port at 48 and the default pull time at 50,
     * each two-byte field read by Tool.getInt.
     */
    private int handleSaveConfigInfor() {
        int rc = Code.ok;
        if(!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
         if(!isAgentAuthenticate)
         {
            rc = Code.agent_not_authenticated;
            return rc;
         }
         AgentProperty.setValue(AgentProperty.AGENT_SSLENABLE,(Tool.getInt(inMsg.msg,40,1) & 1) == 1?true:false);

         AgentProperty.setValue(AgentProperty.AGENT_DEFAULTPORT,Tool.getInt(inMsg.msg,42,2));
         byte[] ip = new byte[4];
         String ips = "";
         System.arraycopy(inMsg.msg,42+2,ip,0,4);
         for(int i = 0;i < 4;i++)
         {
             ips += Integer.toString(ip[i] & 0xff);
             if(i < 3)
             {
                  ips += ".";
              }
         }

          AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENIP,ips);
          AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENPORT,Tool.getInt(inMsg.msg,40+8,2));
                 AgentProperty.setValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME,Tool.getInt(inMsg.msg,40+8+2,2));
                 outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
                 return rc;
    }

    /**
     * Only the connection whose ip:port string matches the lock entry may release it; releasing
     * also clears isPWOK and asGuest, so the next controller command needs a new Lock or
     * Authenticate.
     */
    private int handleUnLock() {
        int rc = Code.ok;
        if(!isLogin)
        {
            rc = Code.not_logged_in;
            return rc;
        }
       int serialNum = inMsg.getValue(512);

       if(!server.isGoodDeviceId(serialNum))
       {
          rc = Code.invalid_device_id ;
          return rc;
       }

        Object locker = server.Locker.get(new Integer(serialNum));

        if(locker == null)
        {
           rc = Code.not_locked;
           return rc;
        }
        else
        {
            if(locker.equals(clientIP+":"+clientPort))
            {
                isPWOK = false;
                asGuest = false;
               server.Locker.remove(new Integer(serialNum));
               outMsgBytes = MessageMgr.createUnLockMsg(inMsg,serialNum);
            }
            else
            {
             rc = Code.not_lock_holder ;
            }
        }
       return rc;
    }

      /**
       * Serial number -1 (all bits set) unregisters from every live controller and replies with
       * 4-byte serial records; otherwise the single controller must be valid, and the reply is
       * built before its registration is dropped.
       */
      private int handleUnRegister()  {
           int rc = Code.ok;
           if(!isLogin)
           {
               rc = Code.not_logged_in;
               return rc;
           }
           int serialNum = inMsg.getValue(512);
           if((serialNum & 0xffffffff )== 0xffffffff)
           {
               Vector indexs = new Vector();
               int[] aliveIndex = Agent.getAliveControllerIndex();
               for(int i = 0; i < aliveIndex.length;i++)
               {
                   byte[] index = new byte[4];
                   EvtMgr evtMgr = Agent.evtMgr[aliveIndex[i]];
                   server.unRegisterEvents(this,evtMgr.serialNum);
                   Tool.setValue(index,evtMgr.serialNum,0,4);
                   indexs.addElement(index);
               }
               outMsgBytes = MessageMgr.createUnRegisterMsg(inMsg,indexs);
               return rc;
           }
           if(!server.isGoodDeviceId(serialNum))
           {
              rc = Code.invalid_device_id ;
              return rc;
           }
           outMsgBytes = MessageMgr.createUnRegisterMsg(inMsg,serialNum);
           server.unRegisterEvents(this,serialNum);
           return rc;
      }

          /**
           * Needs no login. On a supported platform no reply is built, so run answers through
           * createErrorMsg with Code.ok.
           */
          private int handleVDSSupport()
          {
             int rc = Code.ok;
             if(!server.agent.isSupportVDS)
             {
                 rc = Code.not_supported_platform;
             }
             return rc;
          }

           /**
            * Guests are refused. The data starts at offset 64 and its length comes from the
            * header; any non-ok result from writeFile is reported as file_not_exist.
            */
           private int handleWriteFile() {
            int rc = Code.ok;
            if(!isLogin)
            {
                rc = Code.not_logged_in;
                return rc;
            }
                if(!isPWOK)
                {
                  rc = Code.not_authenticated;
                   return rc;
                }
                if(asGuest)
                {
                  rc = Code.guest_not_permit;
                  return rc;
                }

            byte[] fileName = new byte[12];
            System.arraycopy(inMsg.msg,40,fileName,0,12);
            int startPos = inMsg.getValue(4096);
            int dataLen = inMsg.getValue(8192);
            byte[] data = new byte[dataLen];
            System.arraycopy(inMsg.msg, 64, data, 0, data.length);
            rc = server.writeFile(fileName,startPos,dataLen,data);
            if(rc != Code.ok)
            {
              rc = Code.file_not_exist;
              return rc;
            }
            outMsgBytes = MessageMgr.createWriteFileMsg(inMsg);
            return rc;
       }

       /**
        * True unless byte 4 of the given buffer is 0xff.
        */
       private boolean isGoodStatus(byte[] buf) {
           boolean rc = (buf[4] & 0xff) != 0xff;
           return rc;
       }
       /**
        * Decides from the two-byte op code at offset 50 whether a guest may run a pass-through.
        * Ops 2 and 35 are allowed only when the two bytes at 56 are zero, the listed ops are
        * always refused, and all others are allowed. Every op that needNotifyUpdate treats as a
        * data change is refused here; 8 and 6 are refused as well.
        */
       private boolean isGuestPermit(byte[] msg) {

           boolean rc = true;
           int op = Tool.getInt(msg,50,2);
           switch(op)
           {
               case 66:
               case 55:
               case 8:
               case 6:
               case 53:
               case 51:
               case 52:
               case 83:
               case 82:
               case 18:
               case 99:
               case 100:
               case 101:
               case 102:
                 rc = false;
                 break;
               case 35:
                   if(Tool.getInt(msg, 56, 2) == 0)
                   {
                    rc = true;
                   }
                   else
                   {
                       rc = false;
                   }
                   break;
               case 2:
                   if(Tool.getInt(msg, 56, 2) == 0)
                   {
                    rc = true;
                   }
                   else
                   {
                       rc = false;
                   }
                   break;
               default :
                 break;
           }
           return rc;
       }

              /**
               * Reports whether a pass-through changes controller data and, if so, builds the
               * 8-byte notice in notifyUpdateData: a leading kind byte chosen by op code (0x02,
               * 0x04, 0x03, 0x01, 0x05 or 0x00), a zero byte, then fields copied from the message
               * or zeros. Ops 2 and 35 with zero in the two bytes at 56 change nothing, matching
               * the cases isGuestPermit lets guests run.
               */
              private boolean needNotifyUpdate(byte[] msg) {

                  boolean rc = false;
                  ByteArrayOutputStream bs = new ByteArrayOutputStream(8);
                  OutputCdataStream out = new OutputCdataStream(bs);
                  int op = Tool.getInt(msg,50,2);
                  try
                  {
                      switch (op)
                      {
                        case 102:
                        case 101:
                        case 100:
                         case 99:
                         case 51:
                         case 52:
                         case 55:
                          rc = true;
                          out.writeCChar(0x02);
                          out.writeCChar(0x00);
                          // The four bytes at 52 are carried into the notice.
                          out.writeCLong(Tool.getLong(msg, 52, 4));
                          out.writeCInt(0);
                           break;
                        case 83:
                        case 82:
                          rc = true;
                          out.writeCChar(0x04);
                          out.writeCChar(0x00);
                          out.writeCLong(0);
                          out.writeCInt(0);
                          break;
                        case 66:
                          rc = true;
                          out.writeCChar(0x03);
                          out.writeCChar(0x00);
                          out.writeCLong(Tool.getLong(msg, 52, 4));
                          out.writeCInt(0);
                          break;
                        case 18:
                          rc = true;
                          out.writeCChar(0x01);
                          out.writeCChar(0x00);

                          out.writeCChar(msg[52]);

                          out.writeCChar(0x00);
                          out.writeCLong(0);
                          break;
                        case 35:
                        case 53:
                          if(op == 35 && Tool.getInt(msg,56,2) == 0)
                          {
                                rc = false;
                          }
                          else
                          {
                              rc = true;
                              out.writeCChar(0x05);
                              out.writeCChar(0x00);
                              out.writeCChar(msg[52]);
                              out.writeCChar(msg[53]);
                              out.writeCLong(0);
                          }

                           break;
                        case 2:
                          if(Tool.getInt(msg,56,2) == 0)
                          {
                               rc = false;
                          }
                          else
                          {
                              rc = true;
                              out.writeCChar(0x00);
                              out.writeCChar(0x00);
                              out.writeCChar(msg[54]);
                              out.writeCChar(msg[55]);
                              out.writeCLong(0);

                          }
                          break;
                        // Other op codes change nothing, so the streams are dropped and rc stays
                        // false.
                        default:
                            out = null;
                            bs = null;
                          break;
                            }
                      if(rc)
                      {
                          notifyUpdateData = new byte[8];
                          // Only the first 8 bytes written are kept.
                          System.arraycopy(bs.toByteArray(),0,notifyUpdateData,0,8);
                      }
                  }
                  catch(IOException e)
                  {
                      e.printStackTrace();
                  }
               return rc;
       }


    /**
     * Removes every lock held under this connection's ip:port by deleting through the values view
     * while holding the map's monitor. Called on EOF, on I/O failure and from run's finally block;
     * a second call finds nothing left to remove.
     */
    private void releaseLocker() {
      Collection ips = server.Locker.values();
      synchronized(server.Locker)
      {
          for(Iterator i = ips.iterator();i.hasNext();)
          {
              if((clientIP+":"+clientPort).equals(i.next()))
              {
                  i.remove();
              }
          }
      }

    }

    /**
     * The thread joins the given group and is named after the client's address; usessl turns off
     * the per-message header CRC check.
     */
    public ClientHandler(Socket so,ControllerMgr server,ThreadGroup parent,boolean usessl) {
        super(parent,so.getInetAddress().toString());
        this.so = so;
        this.server = server;
        useSSL = usessl;
    }

    /**
     * Reads from the socket until EOF, an I/O error or a shutdown command. Each read may hold
     * several messages: each is CRC-checked unless SSL is on, dispatched on its command code and
     * answered at once. Afterwards a pending data-change notice goes to the server. On exit locks
     * are released, the socket is closed, a requested shutdown or reset is carried out, and VDS is
     * uninitialized if this handler started it.
     */
    public void run() {
        int rc;
        try
        {
            in = new BufferedInputStream(so.getInputStream());
            out = new BufferedOutputStream(so.getOutputStream());

            // The shutdown flag is checked only between reads.
            for(;!shutdown;)
            {
                if((readbytes = in.read(buf)) == -1)    //EOF reached
                {
                    System.out.println("Client finish");
                    releaseLocker();
                    so.close();
                    break;
                }
               // Each read is parsed from the start; handleInput merges in leftover bytes from the
               // last read.
               bufPos = 0;
                while(handleInput())
                {
                        // Cleared per message so a reply built for the previous message is never
                        // resent.
                        outMsgBytes = null;

                        if(useSSL)
                        {
                            rc = Code.ok;
                        }
                        else
                        {
                            rc = inMsg.checkHeaderCRC();
                        }
                        // A failed CRC skips dispatch, and the failing code goes back in an error
                        // reply.
                        if(rc == Code.ok)
                        {
                              switch(inMsg.getValue(2))
                              {
                                case Code.LogIn:
                                    rc = handleLogin();
                                    break;

                                case Code.LogOut:
                                    rc = handleLogout();
                                    break;

                                case Code.GetAllCommCount:
                                    rc =handleGetAllCommCount();
                                    break;

                                case Code.GetAllComm:
                                    rc = handleGetAllComm();
                                    break;

                                case Code.GetEvent:
                                    rc = handleGetEvent();
                                    break;

                                case Code.GetEventIdx:
                                    rc = handleGetEventIdx();
                                    break;

                                case Code.ForceLock:
                                    rc = handleForceLock();
                                    break;

                                case Code.ClearLog:
                                    rc = handleClearLog();
                                    break;

                                case Code.Authenticate:
                                    rc = handleAuthenticate();
                                    break;

                                case Code.Register:
                                    rc = handleRegister();
                                    break;

                                case Code.UnRegister:
                                    rc = handleUnRegister();
                                    break;

                                case Code.NewRegister:
                                    rc = handleNewRegister();
                                    break;

                                case Code.NewUnRegister:
                                    rc = handleNewUnRegister();
                                    break;

                               case Code.NotificationAck:
                                   rc = handleNotificationAck();
                                   break;

                               case Code.QueryMode:
                                   rc = handleQueryMode();
                                   break;
                               case Code.PassThrough:
                                   rc = handleNdPassThrough(true);
                                   break;

                              case Code.NdPassThrough:
                                  rc = handleNdPassThrough(false);
                                   break;

                              case Code.Agent_Reset_Shutdown:
                                  rc = handleResetShutdown();
                                  break;

                              case Code.Lock:
                                  rc = handleLock();
                                  break;

                              case Code.UnLock:
                                  rc = handleUnLock();
                                  break;
                              case Code.Agent_Get_Config_Infor:
                                  rc = handleGetConfigInfor();
                                  break;

                              case Code.Agent_Save_Config_Infor:
                                  rc = handleSaveConfigInfor();
                                  break;

                              case Code.ReadFile:
                                  rc = handleReadFile();
                                  break;

                              case Code.WriteFile:
                                  rc = handleWriteFile();
                                  break;

                              case Code.Agent_AutoDiscovery_IP_Port:
                                  rc = handleAutoDiscovery();
                                  break;

                              case Code.Agent_Authenticate:
                                  rc = handleAgentAuthenticate();
                                  break;

                              case Code.Agent_Set_Password:
                                  rc = handleAgentSetPWD();
                                  break;

                              case Code.Agent_PORT:
                                  rc  = handlePort();
                                  break;
                              case Code.Agent_Pull_Event_Period:
                                  rc = handlePullPeriod();
                                  break;
                             case Code.Agent_SSL:
                                 rc = handleSSL();
                                 break;
                             case Code.Agent_Get_Host_Device_List:
                                 rc = handleGetHostDeviceList();
                                 break;
                             case Code.Agent_Get_Host_Device_Infor:
                                 rc = handleGetHostDeviceInfor();
                                 break;
                            case Code.Agent_Proxy_Key_Authenticate:
                                rc = handleProxyKeyAuthenticate();
                                break;
                            case Code.Agent_Get_Host_Directory_View:
                                rc = handleGetHostDirView();
                                break;
                            case Code.Agent_VDS_Support:
                                rc = handleVDSSupport();
                                break;
                              case Code.Alive:
                                  //no reply for this instruction, skip it
                                  bufPos += inMsg.msg.length;
                                  // continue skips the write step, so bufPos has to be advanced
                                  // here.
                                  continue;
                              default:
                                  rc = Code.invalid_command;
                                  break;

                              }
                        }
                        System.out.println("...............rc = "+rc);
                        // A handler that returned any non-ok code or built no reply is answered
                        // with an error message carrying rc.
                        if(rc != Code.ok || outMsgBytes == null )
                        {
                                outMsgBytes = MessageMgr.createErrorMsg(inMsg,rc);
                        }
                        Tool.printHexBytes(outMsgBytes);
                        out.write(outMsgBytes);
                        out.flush();


                    // Moves past the message just handled so handleInput looks for the next one.
                    bufPos += inMsg.msg.length;

                }
             // Notification runs once per read, after all its messages; with several data-changing
             // pass-throughs in one read, only the last notice is sent.
             if(notifyUpdate)
             {
                server.notifyDataUpdate(notifyUpdateData,notifyUpdateID);
                notifyUpdate = false;
                notifyUpdateData = null;
                notifyUpdateID = 0;
             }
            }

            // Runs only after a valid reset/shutdown command: event managers stop and clients are
            // told before all connections close, then 1 exits the agent and 2 resets it.
            if(shutdownop != 0)
            {
                server.stopAllEvtMgr();
                server.notifyReset(shutdownop);
                server.closeAllConnection();
                if(shutdownop == 1)
                {
                   server.agent.exit();
                }
                else if(shutdownop == 2)
                {
                   server.agent.reset();
                }
            }
        }
        catch(IOException e)
        {
           System.out.println("client stop");
           releaseLocker();
        }
        finally
        {
           // Runs on every exit path, so locks are dropped and the socket closed even after an
           // exception.
           releaseLocker();
           try{ so.close(); }catch(IOException e){}
        }

       // Only the handler that started VDS shuts it down, and only while VDS is still marked
       // initialized.
       if(VDSINIT && server.agent.vds.isInitialized)
       {
           server.agent.vds.Uninitialize();
       }
    }

    /**
     * Records the peer's address and port; joined as "ip:port" they identify this client in the
     * lock map.
     */
    private void setClientIP()
    {
        this.clientIP = so.getInetAddress().getHostAddress();
        this.clientPort = so.getPort();
    }

}
