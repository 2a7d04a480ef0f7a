/*
 * Holds the attributes of one adapter port in public fields, pairing empty-string text values with
 * byte buffers that the constructor allocates at fixed sizes and leaves zero-filled until filled.
 */
package newagent;

public class HBAport
{
    public byte PortWWN[];
    public byte NodeWWN[];
    public String OSDeviceName;
    public String PortFcId;
    public String PortType;
    public String PortState;
    public String PortSupportedClassofService;
    public byte PortSupportedFc4Types[];
    public byte PortActiveFc4Types[];
    public String PortSymbolicName;
    public String PortSupportedSpeed;
    public String PortSpeed;
    public String PortMaxFrameSize;
    public byte FabricName[];

    public HBAport()
    {
        // Both world wide names get eight-byte buffers, so copies into them must be exactly eight
        // bytes or be bounded.
        PortWWN = new byte[8];
        NodeWWN = new byte[8];
        PortFcId = "";
        PortType = "";
        PortState = "";
        PortSupportedClassofService = "";
        // The supported and active FC-4 type buffers are each 32 bytes and start all zero.
        PortSupportedFc4Types = new byte[32];
        PortActiveFc4Types = new byte[32];
        PortSymbolicName = "";
        OSDeviceName = "";
        PortSupportedSpeed = "";
        PortSpeed = "";
        PortMaxFrameSize = "";
        FabricName = new byte[8];
    }
}
