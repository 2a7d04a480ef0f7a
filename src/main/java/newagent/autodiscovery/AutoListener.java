/*
 * Runs a discovery responder thread over either a multicast group socket or a plain UDP socket,
 * chosen by which constructor built it. The run loop receives into one reused 1024-byte buffer and
 * picks a reply by packet length and header bytes. An 8-byte query gets one UDP record per alive
 * controller, or else an agent record. In multicast mode a 4-byte query makes it connect back over
 * TCP and stream agent, adapter and port records. Every reply starts with 0xfa 0xae, and close()
 * ends the loop by closing the socket under the blocking receive.
 */
package newagent.autodiscovery;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;

import newagent.Agent;

import tool.Tool;

public class AutoListener extends Thread {
    /**
     * Set only by the multicast constructor; when non-null every branch prefers it over dso, so it
     * decides the mode.
     */
    public MulticastSocket mso;
    /**
     * Set only by the unicast constructor and used only when mso is null.
     */
    public DatagramSocket dso;
    InetAddress multiAddress;
    int multiPort, agentPort;
    HashMap client;
    /**
     * Sender of the most recent packet, overwritten on every receive; unicast device replies and
     * the TCP callback both go to it.
     */
    InetAddress clientAddr;
    /**
     * Destination port for unicast device replies; never read in multicast mode.
     */
    int udpPort = 0;
    Agent agent;

    /**
     * Unicast mode: device replies go back to each sender's address at clientUdpPort, but
     * agent-only replies are never sent, because sendAgentInfor needs the multicast socket.
     */
    public AutoListener( Agent ag,DatagramSocket s, int clientUdpPort, int agentPort) {
        agent=ag;
        dso= s;
        this.udpPort = clientUdpPort;
        this.agentPort=agentPort;
    }
    /**
     * Multicast mode: replies go to multiAddr:multiPort, and close() calls leaveGroup with
     * multiAddr before closing the socket.
     */
    public AutoListener( Agent ag,MulticastSocket s, InetAddress multiAddr,int multiPort, int agentPort) {
        mso = s;
        this.multiPort = multiPort;
        this.agentPort = agentPort;
        this.multiAddress=multiAddr;
        agent=ag;
    }

    /**
     * Interrupting alone does not stop run(), which stays blocked in receive; closing the socket
     * makes receive throw, and that exception reaches the loop's general handler and breaks out.
     * If leaveGroup throws, the error is printed and mso.close() is skipped.
     */
    public void close() {
        try {
            this.interrupt();
            if (mso != null) {
                mso.leaveGroup(multiAddress);
                mso.close();
            } else if (dso != null) {
                dso.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Writes a 2-byte length followed by the bytes; returns the offset after them.
    private int fillStringToProtocol(byte[] src,byte[] dest,int offset)
    {
        // With offset 9 and a 5-byte string, the length goes into bytes 9-10, the text into 11-15,
        // and 16 is returned; dest must have room, or arraycopy throws.
        Tool.setValue(dest,src.length,offset,2);
        offset=offset+2;
        System.arraycopy(src,0,dest,offset,src.length);
        offset=offset+src.length;
        return offset;
    }
    /*
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    public void run() {		
        byte[] data = new byte[1024];
        System.out.println("Start Auto discovery: "+this);
        while (true) {
            // interrupted() is static and clears the flag; it is checked only between packets, so
            // an interrupt while blocked in receive has no effect until the socket is closed.
            if (Thread.currentThread().interrupted()) {
                break;
            }

            try {


                // Each new packet wraps the same buffer with its length reset to 1024; bytes
                // beyond getLength may still hold earlier data, which is why each test checks the
                // length first.
                DatagramPacket packet = new DatagramPacket(data, data.length);
                if (mso != null)
                {
                    mso.receive(packet);
                    System.out.println("MulticastSocket packet.getLength: "+packet.getLength());
                }
                else
                {
                    dso.receive(packet);
                    System.out.println("DatagramSocket packet.getLength: "+packet.getLength());
                }
                clientAddr = packet.getAddress();
                // Discovery query: answer with each alive controller, or with the agent itself
                if (packet.getLength() == 8 && data[0] == (byte) 0xfa
                        && data[1] == (byte) 0xae  && data[2]==(byte)0) {
                    // Controllers take precedence: when any are alive, the agent record is not
                    // sent at all.
                    if (Agent.getAliveCountOfController() != 0) {
                        int[] aliveIndex = Agent.getAliveControllerIndex();
                        byte[] queryIp = new byte[4];
                        // Bytes 4-7 of the query are echoed unchanged at offset 2 of every device
                        // record; byte 3 of the query is never checked.
                        System.arraycopy(packet.getData(), 4, queryIp, 0, 4);
                        for (int i = 0; i < aliveIndex.length; i++) {
                            sendDeviceInfor(queryIp, clientAddr,Agent.evtMgr[aliveIndex[i]].serialNum,
                                    Agent.evtMgr[aliveIndex[i]].controllerName,Agent.evtMgr[aliveIndex[i]].modelName);
                        }
                    } else {
                        sendAgentInfor();
                    }
                }
                // The HBA query is answered only in multicast mode and only after the agent has
                // set isHBAFound.
                if(mso!=null)
                {
                    // HBA query: connect back to the GUI and send agent, HBA and port details
                    if (packet.getLength() == 4 && data[0] == (byte) 0xfa
                            && data[1] == (byte) 0xae  && data[2]==(byte)1 && agent.isHBAFound ) {
                        Socket guisock = null;
                        try {
                            // The callback goes to the sender's address on fixed TCP port 58630,
                            // not to the port the query came from.
                            guisock=new Socket(clientAddr,58630);
                            // Stream order: one agent record (type 0), then one adapter record
                            // (type 1) per HBA, then port records (type 2) grouped by adapter,
                            // each written and flushed separately with no framing beyond its own
                            // length fields.
                            sendAgentInfor1(guisock.getOutputStream());
                            for(int i=0;i<newagent.Agent.numberofHba;i++)
                            {
                                sendHbaInfor(guisock.getOutputStream(),i);
                            }

                            for(int i=0;i<newagent.Agent.numberofHba;i++)
                            {
                                for(int j=0;j<newagent.Agent.hbacard[i].numberofPorts;j++)
                                {
                                    sendPortInfor(guisock.getOutputStream(),i,j);
                                }
                            }
                            while(guisock.getInputStream().read()!=-1);
                            guisock.close();


                        } catch (SocketException e) {
                            e.printStackTrace();
                            if (guisock != null) guisock.close();
                        }
                    }


                }

            }

            catch (RuntimeException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
                break;
            }

        }
    }


    /**
     * Sends an 8-byte agent record to the multicast group: magic, 4 address bytes, 2 port bytes.
     * Returns silently in unicast mode, so a unicast query with no alive controller gets no
     * answer.
     */
    private void sendAgentInfor(){
        if (mso == null)
            return;

        byte[] data = new byte[8];
        data[0]=(byte) 0xfa;
        data[1]=(byte) 0xae;
        InetAddress tiadr = null;
        try {
            tiadr = InetAddress.getLocalHost();
        } catch (Exception e) {

            e.printStackTrace();
        }
        // If the local host lookup fails, the address field is left as four zero bytes; otherwise
        // only the first four bytes of getAddress() are copied.
        System.arraycopy(tiadr == null ? new byte[4] : tiadr.getAddress(), 0, data,2, 4);
        int convertValue = agentPort;
        // The port is stored low byte first: agentPort 5000 (0x1388) gives 0x88 at byte 6 and 0x13
        // at byte 7, and bits above 16 are dropped.
        for (int i = 6; i < 8; i++) {
            data[i] = (byte) (convertValue & 0xff);
            convertValue >>= 8;
        }
        DatagramPacket packet = new DatagramPacket(data, 8,
                multiAddress, multiPort);
        try {
            mso.send(packet);
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }

    private void sendAgentInfor1(OutputStream output ){

        // The size is exact: 8 header bytes, a type byte, a 2-byte length, the hostname, an HBA
        // count and one port-count byte per HBA. A 5-byte hostname and 2 HBAs give 19 bytes, and
        // the final offset equals the array length. Counts above 255 wrap when cast to a byte.
        byte[] data = new byte[12 + Agent.hostname.getBytes().length + Agent.numberofHba];
        data[0]=(byte) 0xfa;
        data[1]=(byte) 0xae;
        InetAddress tiadr = null;
        try {
            tiadr = InetAddress.getLocalHost();
        } catch (Exception e) {

            e.printStackTrace();
        }
        System.arraycopy(tiadr == null ? new byte[4] : tiadr.getAddress(), 0, data,2, 4);
        int convertValue = agentPort;
        for (int i = 6; i < 8; i++) {
            data[i] = (byte) (convertValue & 0xff);
            convertValue >>= 8;
        }
        // Type 0 marks the agent record; adapter and port records put 1 and 2 at this same offset.
        data[8]=0;
        int offset=9;
        offset=fillStringToProtocol(Agent.hostname.getBytes(),data,offset);
        data[offset++]=(byte)Agent.numberofHba;
        for(int i=0;i<Agent.numberofHba;i++)
        {
            data[offset+i]=(byte)Agent.hbacard[i].numberofPorts;
        }
        offset=offset+Agent.numberofHba;
        try {
            output.write(data,0,offset);
            output.flush();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }




    private void sendDeviceInfor(byte[] queryIp, InetAddress clientAddr, int serialnum,String controllerName,String modelName) {

        // Layout: magic at 0-1, echoed query bytes at 2-5, local address at 6-9, port at 10-11,
        // serial at 12-15 low byte first, zeros at 16-19, then name and model, each preceded by a
        // one-byte length. The 108-byte buffer leaves 86 bytes for name and model together; names
        // of 10 and 12 bytes give a 44-byte datagram.
        byte[] data = new byte[108];
        byte[] nameByte=controllerName.getBytes();
        byte[] modelByte=modelName.getBytes();
        int length = 0;
        data[0]=(byte) 0xfa;
        data[1]=(byte) 0xae;
        System.arraycopy(queryIp, 0, data,2, 4);
        InetAddress tiadr = null;
        try {
            tiadr = InetAddress.getLocalHost();
        } catch (Exception e) {

            e.printStackTrace();
        }
        System.arraycopy(tiadr == null ? new byte[4] : tiadr.getAddress(), 0, data,6, 4);
        int convertValue = agentPort;
        for (int i = 10; i < 12; i++) {
            data[i] = (byte) (convertValue & 0xff);
            convertValue >>= 8;
        }
        convertValue = serialnum;
        for (int i = 12; i < 16; i++) {
            data[i] = (byte) (convertValue & 0xff);
            convertValue >>= 8;
        }

        convertValue=0;
        for (int i = 16; i < 20; i++) {

            data[i] = (byte) (convertValue & 0xff);
            convertValue >>= 8;
        }
        data[20]=(byte)nameByte.length;
        System.arraycopy(nameByte,0,data,21,nameByte.length);
        data[21+nameByte.length]=(byte)modelByte.length;
        System.arraycopy(modelByte,0,data,22+nameByte.length,modelByte.length);
        length=22+nameByte.length+modelByte.length;
        DatagramPacket packet = null;

        try {
            if (mso != null)
            {
                packet = new DatagramPacket(data, length,
                        multiAddress, multiPort);
                // getData returns the whole 108-byte array, so the dump includes trailing bytes
                // beyond the length actually sent.
                Tool.printHexBytes(packet.getData(), "send packet");
                mso.send(packet);
            }
            else if (dso != null) {


                packet = new DatagramPacket(data, length,
                        clientAddr, udpPort);
                Tool.printHexBytes(packet.getData(), "send packet");
                dso.send(packet);
            }
        } catch (IOException ie) {
            ie.printStackTrace();
        }

    }

    /**
     * Builds one adapter record (type 1) for hbacard[adapterno]: an index byte at 9, then eleven
     * length-prefixed strings, with the 8-byte node WWN after the fourth string. The total must
     * stay within the 512-byte buffer.
     */
    private void sendHbaInfor(OutputStream output,int adapterno )
    {

        byte[] data = new byte[512];
        data[0]=(byte) 0xfa;
        data[1]=(byte) 0xae;
        InetAddress tiadr = null;
        try {
            tiadr = InetAddress.getLocalHost();
        } catch (Exception e) {

            e.printStackTrace();
        }
        System.arraycopy(tiadr == null ? new byte[4] : tiadr.getAddress(), 0, data,2, 4);
        int convertValue = agentPort;
        for (int i = 6; i < 8; i++) {
            data[i] = (byte) (convertValue & 0xff);
            convertValue >>= 8;
        }

        data[8]=1;
        // The adapter index is sent as one byte, so indexes above 255 wrap.
        data[9]=(byte)(adapterno&0xff);
        int offset=10;
        offset=fillStringToProtocol(Agent.hbacard[adapterno].Manufacturer.getBytes(),data,offset);
        offset=fillStringToProtocol(Agent.hbacard[adapterno].SerialNumber.getBytes(),data,offset);
        offset=fillStringToProtocol(Agent.hbacard[adapterno].Model.getBytes(),data,offset);
        offset=fillStringToProtocol(Agent.hbacard[adapterno].ModelDesc.getBytes(),data,offset);
        // Exactly 8 bytes are copied with no length prefix, so NodeWWN must hold at least 8 bytes.
        System.arraycopy(Agent.hbacard[adapterno].NodeWWN,0,data,offset,8);
        offset=offset+8;
        offset=fillStringToProtocol(Agent.hbacard[adapterno].NodeSymName.getBytes(),data,offset);
        offset=fillStringToProtocol(Agent.hbacard[adapterno].HardwareVersion.getBytes(),data,offset);
        offset=fillStringToProtocol(Agent.hbacard[adapterno].DriverVersion.getBytes(),data,offset);
        offset=fillStringToProtocol(Agent.hbacard[adapterno].OptionROMVersion.getBytes(),data,offset);
        offset=fillStringToProtocol(Agent.hbacard[adapterno].FirmwareVersion.getBytes(),data,offset);
        offset=fillStringToProtocol(Agent.hbacard[adapterno].VendorSpecificID.getBytes(),data,offset);
        offset=fillStringToProtocol(Agent.hbacard[adapterno].DriverName.getBytes(),data,offset);
        try {
            output.write(data,0,offset);
            output.flush();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Builds one port record (type 2) for port portno of adapter adapterno, with both indexes sent
     * as single bytes at offsets 9 and 10.
     */
    private void sendPortInfor(OutputStream output,int adapterno,int portno)
    {

        byte[] data = new byte[512];
        data[0]=(byte) 0xfa;
        data[1]=(byte) 0xae;
        InetAddress tiadr = null;
        try {
            tiadr = InetAddress.getLocalHost();
        } catch (Exception e) {

            e.printStackTrace();
        }
        System.arraycopy(tiadr == null ? new byte[4] : tiadr.getAddress(), 0, data,2, 4);
        int convertValue = agentPort;
        for (int i = 6; i < 8; i++) {
            data[i] = (byte) (convertValue & 0xff);
            convertValue >>= 8;
        }

        data[8]=2;
        data[9]=(byte)(adapterno&0xff);
        data[10]=(byte)(portno&0xff);
        int offset=11;
        // Fixed-size fields carry no length prefix: each WWN takes 8 bytes, each FC4 type array 32
        // and the fabric name 8, so every source array must be at least that long.
        System.arraycopy(Agent.hbacard[adapterno].hbaport[portno].NodeWWN,0,data,offset,8);
        offset=offset+8;
        System.arraycopy(Agent.hbacard[adapterno].hbaport[portno].PortWWN,0,data,offset,8);
        offset=offset+8;
        offset=fillStringToProtocol(Agent.hbacard[adapterno].hbaport[portno].PortFcId.getBytes(),data,offset);
        offset=fillStringToProtocol(Agent.hbacard[adapterno].hbaport[portno].PortType.getBytes(),data,offset);
        offset=fillStringToProtocol(Agent.hbacard[adapterno].hbaport[portno].PortState.getBytes(),data,offset);
        offset=fillStringToProtocol(Agent.hbacard[adapterno].hbaport[portno].PortSupportedClassofService.getBytes(),data,offset);
        System.arraycopy(Agent.hbacard[adapterno].hbaport[portno].PortSupportedFc4Types,0,data,offset,32);
        offset=offset+32;
        System.arraycopy(Agent.hbacard[adapterno].hbaport[portno].PortActiveFc4Types,0,data,offset,32);
        offset=offset+32;
        offset=fillStringToProtocol(Agent.hbacard[adapterno].hbaport[portno].PortSymbolicName.getBytes(),data,offset);
        offset=fillStringToProtocol(Agent.hbacard[adapterno].hbaport[portno].OSDeviceName.getBytes(),data,offset);
        offset=fillStringToProtocol(Agent.hbacard[adapterno].hbaport[portno].PortSupportedSpeed.getBytes(),data,offset);
        offset=fillStringToProtocol(Agent.hbacard[adapterno].hbaport[portno].PortSpeed.getBytes(),data,offset);
        offset=fillStringToProtocol(Agent.hbacard[adapterno].hbaport[portno].PortMaxFrameSize.getBytes(),data,offset);
        System.arraycopy(Agent.hbacard[adapterno].hbaport[portno].FabricName,0,data,offset,8);
        offset=offset+8;
        try {
            output.write(data,0,offset);
            output.flush();
        } catch (IOException ie) {
            ie.printStackTrace();
        }

    }
}
