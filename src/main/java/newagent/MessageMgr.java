/*
 * Builds the agent's outgoing protocol packets as byte arrays. Each packet is BASESIZE bytes (a
 * 40-byte header plus a 4-byte CRC trailer) with the payload inserted from offset 40. Replies
 * start from the request's header through setHeader(in,out,...), which echoes it and sets status
 * and payload size. Unsolicited notifications build a header from an opcode through the other
 * setHeader. Every builder that returns a packet calls setCRC last, because the checksum covers
 * all bytes before the trailer and any later write would leave it stale.
 */
package newagent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.CRC32;

import tool.Tool;

public class MessageMgr{
    /**
     * 40 header bytes plus 4 CRC bytes; each builder adds its payload length to this.
     */
    static int BASESIZE=44;
    static boolean SSLENABLE=false;
    /**
     * Bit values tested against the type argument of createAgentGetHostDirView; passing 3 selects
     * both directories and files.
     */
    final static int FILE_TYPE_DIR = 1;
    final static int FILE_TYPE_FILE = 2;
    /**
     * The array is sized from aliveNumOfController, so it must equal the length of
     * Agent.getAliveControllerIndex(), which drives the entry loop below. Fixed fields fill
     * offsets 40 to 51 and the 8-byte controller entries start at 52.
     */
    public static byte[] createAgentGetConfigMsg(Message inMsg,EvtMgr[] evtMgr,int aliveNumOfController){
        byte[] rc=new byte[BASESIZE+12+8*aliveNumOfController];

        setHeader(inMsg.msg,rc,Code.ok,12+8*aliveNumOfController);
        /////AUTOCP
        Tool.setValue(rc,(Boolean.valueOf(AgentProperty.getValue(AgentProperty.AGENT_SSLENABLE))).booleanValue()?1:0,40,1);
        /////CP PORT
        Tool.setValue(rc,Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT)),42,2);
        ////AutoListenIp
        byte[] ip=new byte[4];
        String ips=new String(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENIP));
        for(int i=0;i<4;i++){
            int pos=ips.indexOf('.');
            if(i<3){
                ip[i]=(byte)(Integer.parseInt(ips.substring(0,pos))&0xff);
                ips=ips.substring(pos+1);
            }else{
                ip[i]=(byte)(Integer.parseInt(ips)&0xff);
            }
        }
        System.arraycopy(ip,0,rc,44,4);
        //////AutoListenPort
        Tool.setValue(rc,Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENPORT)),48,2);
        //////defaultpulltime
        Tool.setValue(rc,Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME)),50,2);
        //////cps
        int[] aliveIndex=Agent.getAliveControllerIndex();
        // Entry j holds the serial number in 4 bytes at 52+8j and the pull period in 2 bytes at
        // 56+8j; its last two bytes stay zero. With 2 controllers the entries end at 68, right
        // before the CRC.
        for(int j=0;j<aliveIndex.length;j++){
            Tool.setValue(rc,evtMgr[aliveIndex[j]].serialNum,52+j*8,4);
            Tool.setValue(rc,evtMgr[aliveIndex[j]].pullPeriod,56+j*8,2);
        }
        
        setCRC( rc);
        return rc;        
    }
    ///AGENT_GET_HOST_DEVICE_INFO_HEADER
    public static byte[] createAgentGetHostDeviceInfor(Message inMsg,SCSIDevice device){
        byte[] rc=new byte[BASESIZE+256];
        setHeader(inMsg.msg,rc,Code.ok,256);
        // getQueryData must return at least 256 bytes, otherwise arraycopy throws.
        System.arraycopy(device.getQueryData(),0,rc,40,256);
        setCRC( rc);
        return rc;
    }
    ///AGENT_GET_HOST_DEVICE_LIST_HEADER
    public static byte[] createAgentGetHostDeviceList(Message inMsg,ArrayList list){
        // Payload is a 2-byte count padded to 4, then 4 bytes per device holding path, id and lun.
        // The fourth byte of each entry stays zero, and each value keeps only its low 8 bits.
        byte[] rc=new byte[BASESIZE+4+4*list.size()];
        setHeader(inMsg.msg,rc,Code.ok,4+4*list.size());
        Tool.setValue(rc,list.size(),40,2);
        for(int i=0,pos=44;i<list.size();i++,pos+=4){
            rc[pos]=(byte)(((SCSIDevice)list.get(i)).path&0xff);
            rc[pos+1]=(byte)(((SCSIDevice)list.get(i)).id&0xff);
            rc[pos+2]=(byte)(((SCSIDevice)list.get(i)).lun&0xff);
            }
        setCRC( rc);
        return rc;
    }
    
    ///AGENT_COPYIN_DIR_VIEW_HEADER
    public static byte[] createAgentGetHostDirView(Message inMsg,String dir,int type){
        byte[] rc=null;
        Vector tmp=new Vector();
        // Any exception inside, such as a null array from listFiles, makes the method return null,
        // the same result as a missing or non-directory path.
        try{
        // An empty or null dir lists filesystem roots by absolute path; otherwise it lists the
        // children of dir by bare name.
        if((dir==null)||(dir.length()==0)){
            File[] root=File.listRoots();
            for(int i=0;i<root.length;i++){
                if((root[i].isDirectory())&&((type&FILE_TYPE_DIR)>0)){
                    tmp.add(root[i].getAbsolutePath());
                }else{
                    if((!root[i].isDirectory())&&((type&FILE_TYPE_FILE)>0)){
                        tmp.add(root[i].getAbsolutePath());
                    }
                }
            }
        }else{
            File f=new File(dir);
            if((!f.exists())||(!f.isDirectory())){
                return rc;
            }
            File[] childs=f.listFiles();
            for(int i=0;i<childs.length;i++){
                if((childs[i].isDirectory())&&((type&FILE_TYPE_DIR)>0)){
                    tmp.add(childs[i].getName());
                }else{
                    if((!childs[i].isDirectory())&&((type&FILE_TYPE_FILE)>0))
                    tmp.add(childs[i].getName());
                }
            }
        }

        String[] name=new String[tmp.size()];
        tmp.toArray(name);
        ByteArrayOutputStream bs=new ByteArrayOutputStream();
        byte[] count=new byte[4];
        // Payload layout: a 4-byte name count, then for each name a 2-byte length followed by its
        // bytes. The length counts bytes in the platform default charset, not characters. Names
        // "a" and "bc" give 4+3+4 = 11 payload bytes and a 55-byte packet.
        Tool.setValue(count,name.length,0,4);
        bs.write(count);
        for(int i=0;i<name.length;i++){
            count=new byte[2];
            Tool.setValue(count,name[i].getBytes().length,0,2);
            bs.write(count);
            bs.write(name[i].getBytes());
        }
        bs.flush();
        bs.close();
        // The header is written after the payload because the payload size is only known once the
        // stream is built. setHeader touches only bytes 0 to 39, so the copied names are not
        // overwritten.
        rc=new byte[BASESIZE+bs.size()];      
        System.arraycopy(bs.toByteArray(),0,rc,40,bs.size());          
        setHeader(inMsg.msg,rc,Code.ok,bs.size());
        setCRC(rc);
        }catch(Exception e){return null;}
        return rc;
    }
    
    ///AGENT_SET_CONFIG_HEADER
    public static byte[] createAgentSetConfigMsg(Message inMsg){
        byte[] rc=new byte[BASESIZE];
        setHeader(inMsg.msg,rc,Code.ok,0);
        setCRC(rc);          
        return rc;
        
    }
    ///AUTHENTICATE_HEADER
    public static byte[] createAuthenticateMsg(Message inMsg,int serialNum){
        byte[] rc=new byte[BASESIZE+4];
        setHeader(inMsg.msg,rc,Code.ok,4);
        Tool.setValue(rc,serialNum,40,4);
        setCRC(rc);
        return rc;        
    }
    ///CLEARLOG_HEADER
    public static byte[] createClearLogMsg(Message inMsg,long curIndex,long sIndex,int serialNum){
        byte[] rc=new byte[BASESIZE+12];
        setHeader(inMsg.msg,rc,Code.ok,12);
        Tool.setValue(rc,serialNum,40,4);
        Tool.setValue(rc,curIndex,44,4);
        Tool.setValue(rc,sIndex,48,4);
        setCRC(rc);
        return rc;        
    }
    ///Error
    public static byte[] createErrorMsg(Message inMsg, int errorCode){
        byte[] rc=new byte[BASESIZE];
        // The caller's error code goes into the status field, and there is no payload.
        setHeader(inMsg.msg,rc,errorCode,0);
        setCRC(rc);          
        return rc;
    }
    ///DEVICEEVENTNOTIFICATION_HEADER
    public static byte[] createEventNotificationMsg(long index,int serialNum){
        // A notification with no request to echo, so the request id bytes at 12 to 15 stay zero.
        byte[] rc=new byte[BASESIZE+8];
        setHeader(rc,Code.EventNotification,Code.ok,8);
        Tool.setValue(rc,serialNum,40,4);
        Tool.setValue(rc,index,44,4);
        setCRC(rc);        
        return rc;
    }
    ///FORCELOCK_HEADER
    public static byte[] createForceLockMsg(Message inMsg,int serialNum,String ip){
        // Both branches write the same header with status ok. When ip is null, bytes 44 to 47 stay
        // zero; otherwise ip must contain a colon for toIPByte.
        byte[] rc=new byte[BASESIZE+8];
        Tool.setValue(rc,serialNum,40,4);
        if(ip==null){
            setHeader(inMsg.msg,rc,Code.ok,8);
        }else{
            setHeader(inMsg.msg,rc,Code.ok,8);
            byte[] ips=toIPByte(ip);
            rc[44]=ips[0];
            rc[45]=ips[1];
            rc[46]=ips[2];
            rc[47]=ips[3];            
        }
        setCRC(rc);        

        return rc;        
    }
    ///GET_ALL_COMM_COUNT_HEADER
    public static byte[] createGetAllCommCountMsg(Message inMsg){

        int count=Agent.getAliveCountOfController();
        // Bytes 40 to 47 of the 12-byte payload stay zero, and the count sits in its last four
        // bytes.
        byte[] rc=new byte[BASESIZE+12];
        setHeader(inMsg.msg,rc,Code.ok,12);
        Tool.setValue(rc,count,48,4);
        setCRC(rc);        
        return rc;
        
    }
    ///GET_ALL_COMM_HEADER
    public static byte[] createGetAllCommMsg(Message inMsg,int[] serialNum){
        // One 48-byte record per configured controller (Agent.numOfController, not the alive
        // count), so serialNum needs at least that many entries. Each record carries the serial
        // number at +4 and again at +36, with Agent.ip at +8.
        byte[] rc=new byte[BASESIZE+48*Agent.numOfController];
        setHeader(inMsg.msg,rc,Code.ok,48*Agent.numOfController);
        for(int i=0;i<Agent.numOfController;i++){
            //AUTOCOMM                                                                                                   
            rc[40+i*48]=(byte)1;
            //CPA                                                                                                        
            rc[41+i*48]=(byte)3;
            //CPASERILNUM                                                                                                
            Tool.setValue(rc,serialNum[i],44+i*48,4);
            System.arraycopy(Agent.ip,0,rc,48+i*48,4);
            //LOCALSERIALNUM                                                                                             
            Tool.setValue(rc,serialNum[i],76+i*48,4);
        }
        setCRC(rc);         
        return rc;        
    }
    ///DEVICE_EVENT_LOG_HEADER->GET_EVENT_HEADER
    public static byte[] createGetEventMsg(Message inMsg,byte[] events,Index index,int serialNum){
        // Payload is the serial number, the index value, then the raw event bytes from offset 48.
        byte[] rc=new byte[BASESIZE+events.length+8];
        setHeader(inMsg.msg,rc,Code.ok,events.length+8);
        Tool.setValue(rc,serialNum,40,4);
        Tool.setValue(rc,index.index,44,4);
        System.arraycopy(events,0,rc,48,events.length);
        setCRC(rc);        
        return rc;  
    }
    ///LOCKHOLDERCHANGE_HEADER
    public static byte[] createLockHolderChangeMsg(String NewIp,int serialNum){
        // NewIp must be in host:port form, because toIPByte cuts it at the first colon.
        byte[] rc=new byte[BASESIZE+8];
        setHeader(rc,Code.LockHolderChange,Code.ok,8);        
        byte[] ips=toIPByte(NewIp);
        Tool.setValue(rc,serialNum,40,4);
        rc[44]=ips[0];
        rc[45]=ips[1];
        rc[46]=ips[2];
        rc[47]=ips[3];
        setCRC(rc);        
        return rc;        
    }
    ///LOCK_HEADER
    public static byte[] createLockMsg(Message inMsg,int serialNum,String ip){
        byte[] rc=new byte[BASESIZE+8];
        Tool.setValue(rc,serialNum,40,4);
        // Unlike createForceLockMsg, a non-null ip sets status to Code.locked alongside the
        // address.
        if(ip==null){
            setHeader(inMsg.msg,rc,Code.ok,8);
        }else{
            setHeader(inMsg.msg,rc,Code.locked,8);
            byte[] ips=toIPByte(ip);
            rc[44]=ips[0];
            rc[45]=ips[1];
            rc[46]=ips[2];
            rc[47]=ips[3];
        }
        setCRC(rc);        

        return rc;        
    }
    ///LOGIN_HEADER
    public static byte[] createLoginMsg(Message inMsg,byte proMaj,byte proMin){
        // Byte 43 and payload bytes 48 to 55 stay zero.
        byte[] rc=new byte[BASESIZE+16];
        setHeader(inMsg.msg,rc,Code.ok,16);
        rc[40]=(byte)3;            //CPTYPE
        rc[41]=(byte)4;            //AGENTTYPE
        rc[42]=(byte)'a';          //AUTOLOGON
        rc[44]=proMaj;             //PROTOCOLMAJOR
        rc[45]=proMin;             //PROTOCOLMINOR
        rc[46]=(byte)1;
        rc[47]=Agent.PLATFORM;          //SOFTWARETYPE
        setCRC(rc);        
        return rc;        
    }
    ///LOGOUT_HEADER
    public static byte[] createLogoutMsg(Message inMsg){
        byte[] rc=new byte[BASESIZE];
        setHeader(inMsg.msg,rc,Code.ok,0);        
        setCRC(rc);        
        return rc;        
    }
    ///ND_PASSTHROUGH_HEADER
    public static byte[] createNdPassThroughMsg(Message inMsg,byte[] passOut){
        // The passthrough output is copied verbatim as the whole payload.
        byte[] rc=new byte[BASESIZE+passOut.length];
        setHeader(inMsg.msg,rc,Code.ok,passOut.length);        
        System.arraycopy(passOut,0,rc,40,passOut.length);
        setCRC(rc);        
        return rc;        
    }
    ///REGISTER_HEADER
    public static byte[] createNewRegisterMsg(Message inMsg,Vector indexs){
        // Each element must be a byte[] of at least 12 bytes, or the cast or copy throws. The
        // elements are laid out back to back at a 12-byte stride.
        byte[] rc=new byte[BASESIZE+12*indexs.size()];
        setHeader(inMsg.msg,rc,Code.ok,12*indexs.size());  
        for(int i=0;i<indexs.size();i++){
            System.arraycopy((byte[])indexs.elementAt(i),0,rc,40+i*12,12);
        }
        setCRC(rc);        
        return rc;        
    }
    public static byte[] createNewUnRegisterMsg(Message inMsg,Vector serials){
        // Same layout rule at a 4-byte stride, one serial per element.
        byte[] rc=new byte[BASESIZE+4*serials.size()];
        setHeader(inMsg.msg,rc,Code.ok,4*serials.size());   
        for(int i=0;i<serials.size();i++){
            System.arraycopy((byte[])serials.elementAt(i),0,rc,40+i*4,4);
        }
        setCRC(rc);        
        return rc;        
    }    
    ///NOTIFICATIONACK_HEADER
    public static byte[] createNotificationAckMsg(Message inMsg,long ackIndex,int serialNum){
        byte[] rc=new byte[BASESIZE+8];
        setHeader(inMsg.msg,rc,Code.ok,8);        
        Tool.setValue(rc,serialNum,40,4);
        Tool.setValue(rc,ackIndex,44,4);
        setCRC(rc);        
        return rc;         
    }
    ///NOTIFYRESET_HEADER
    public static byte[] createNotifyResetMsg(int op){
        // op uses 2 bytes, leaving bytes 42 and 43 of the 4-byte payload zero.
        byte[] rc=new byte[BASESIZE+4];
        setHeader(rc,Code.Agent_Reset_Shutdown_Notify,Code.ok,4);        
        Tool.setValue(rc,op,40,2);
        setCRC(rc);        
        return rc;         
    }
    ///NOTIFYUPDATE_HEADER
    public static byte[] createNotifyUpdateMsg(byte[] msg,int serialNum){
        byte[] rc=new byte[BASESIZE+12];
        setHeader(rc,Code.Agent_Data_Update_Notify,Code.ok,12);      
        Tool.setValue(rc,serialNum,40,4);
        // Only the first 8 bytes of msg are copied, and msg must have at least that many.
        System.arraycopy(msg,0,rc,44,8);
        setCRC(rc);        
        return rc;         
    }    
    ///QUERY_HEADER
    public static byte[] createQueryMsg(Message inMsg){
        // Only the first two payload bytes are set; the other ten stay zero.
        byte[] rc=new byte[BASESIZE+12];
        setHeader(inMsg.msg,rc,Code.ok,12);        
        rc[40]=(byte)1;
        rc[41]=(byte)1;
        setCRC(rc);        
        return rc;        
    }
    ///READFILE_HEADER
    public static byte[] createReadFileMsg(Message inMsg,byte[] data,int dataLen,long fileSize){
        byte[] rc=new byte[BASESIZE+12+data.length];
        setHeader(inMsg.msg,rc,Code.ok,12+data.length);
        Tool.setValue(rc,fileSize,40,4);
        Tool.setValue(rc,dataLen,44,4);
        // The constant 12 equals the combined size of these three fields, which is where data
        // begins, at 40+12. dataLen is written as passed, while all of data is copied regardless.
        Tool.setValue(rc,12,48,4);
        System.arraycopy(data,0,rc,52,data.length);
        setCRC(rc);        
        return rc;          
    }
    ///REGISTER_LOGHINT
    public static byte[] createRegisterMsg(Message inMsg,Vector indexs){
        // Each element must be a byte[] of at least 24 bytes, copied at a 24-byte stride.
        byte[] rc=new byte[BASESIZE+24*indexs.size()];
        setHeader(inMsg.msg,rc,Code.ok,24*indexs.size());
        for(int i=0;i<indexs.size();i++){
            System.arraycopy((byte[])indexs.elementAt(i),0,rc,40+i*24,24);
        }
        setCRC(rc);
        return rc;          
    }
    ///REGISTER_HEADER
    public static byte[] createRegisterMsg(Message inMsg,long currentIndex,long unackIndex,long startIndex,long logIndex,int serialNum){
        // Five 4-byte fields fill offsets 40 to 59, and bytes 60 to 63 of the 24-byte payload stay
        // zero.
        byte[] rc=new byte[BASESIZE+24];
        setHeader(inMsg.msg,rc,Code.ok,24);
        Tool.setValue(rc,serialNum,40,4);
        Tool.setValue(rc,currentIndex,44,4);
        Tool.setValue(rc,unackIndex,48,4);
        Tool.setValue(rc,startIndex,52,4);
        Tool.setValue(rc,logIndex,56,4);
        setCRC(rc);          
        return rc;          
    }
    ///UNLOCK_HEADER
    public static byte[] createUnLockMsg(Message inMsg,int serialNum){
        byte[] rc=new byte[BASESIZE+4];
        setHeader(inMsg.msg,rc,Code.ok,4);
        Tool.setValue(rc,serialNum,40,4);
        setCRC(rc);                
        return rc;          
    }
    ///UNREGISTER_HEADER
    public static byte[] createUnRegisterMsg(Message inMsg,int serialNum){
        byte[] rc=new byte[BASESIZE+4];
        setHeader(inMsg.msg,rc,Code.ok,4);
        Tool.setValue(rc,serialNum,40,4);
        setCRC(rc);                
        return rc;          
    }    
    public static byte[] createUnRegisterMsg(Message inMsg,Vector serials){
        // Same as createNewUnRegisterMsg: each element is a byte[] supplying one 4-byte serial.
        byte[] rc=new byte[BASESIZE+4*serials.size()];
        setHeader(inMsg.msg,rc,Code.ok,4*serials.size());
        for(int i=0;i<serials.size();i++){
            System.arraycopy((byte[])serials.elementAt(i),0,rc,40+i*4,4);
        }
        setCRC(rc);                
        return rc;          
    }    
    ///WRITEFILE_HEADER
    public static byte[] createWriteFileMsg(Message inMsg){
        // An acknowledgement with no payload, like createAgentSetConfigMsg and createLogoutMsg.
        byte[] rc=new byte[BASESIZE];
        setHeader(inMsg.msg,rc,Code.ok,0);          
        setCRC(rc);        
        return rc;          
    }
        
    // writes the CRC32 of the message into its last 4 bytes, unless SSL is enabled
    private static void setCRC(byte[] msg){
        if(Boolean.valueOf(AgentProperty.getValue(AgentProperty.AGENT_SSLENABLE)).booleanValue()){
            return;
        }
        // The checksum covers everything before the trailer: for a 44-byte packet, bytes 0 to 39,
        // stored at 40 to 43.
        int len=msg.length-4;
        CRC32 crc=new CRC32();
        crc.update(msg,0,len);
        long rc= crc.getValue();
        // Stores the low byte first, so the trailer is little-endian.
        for(int i=0;i<4;i++){
            msg[len+i]=(byte)(rc&0xff);
            rc>>=8;
        }        
    }
    
    /**
     * Request id bytes 12 to 15 and bytes 18 and 19 are never written here, so they keep the zeros
     * of the new array.
     */
    private static void setHeader(byte[] out,int opCode,int status,int inputSize){
        Tool.setValue(out,Code.Magic_Code,0,2);
        Tool.setValue(out,40,2,2);        
        Tool.setValue(out,opCode,4,2);
        out[8]=(byte)1;
        Tool.setValue(out,status,16,2);
        Tool.setValue(out,inputSize,20,4);        

    }
    /**
     * Copying first echoes the request's magic, opcode and request id; the later writes then
     * overwrite the pack type, bytes 16 to 19 and the input size. The request must hold at least
     * 40 bytes.
     */
    private static void setHeader(byte[] in,byte[] out,int status,int inputSize){
        System.arraycopy(in,0,out,0,40);
        out[8]=(byte)1;
        out[18]=0;
        out[19]=0;
        Tool.setValue(out,status,16,2);
        Tool.setValue(out,inputSize,20,4);        
        
    }
    /**
     * Resolves the host part to a 4-byte address. If resolution fails it prints the stack trace
     * and returns four zero bytes; a hostname may trigger a DNS lookup.
     */
    private static byte[] toIPByte(String ip){
        byte[] rc=new byte[4];
        // Without a colon, indexOf returns -1 and substring throws before the try block.
        ip=ip.substring(0,ip.indexOf(':'));
        try{
            rc=InetAddress.getByName(ip).getAddress();
        }catch(Exception e){e.printStackTrace();}
        return rc;
    }    

}
