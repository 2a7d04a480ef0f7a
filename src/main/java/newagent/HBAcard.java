/*
 * Holds descriptive data for one host bus adapter card as plain public fields, together with an
 * array of its ports; the constructor sets every string to empty so readers never see null text
 * fields.
 */
package newagent;

public class HBAcard
{
    public int numberofPorts;
    public String Manufacturer;
    public String SerialNumber;
    public String Model;
    public String ModelDesc;
    /**
     * Fixed eight-byte buffer created by the constructor; numberofPorts, by contrast, just keeps
     * the int default of zero.
     */
    public byte NodeWWN[];
    public String NodeSymName;
    public String HardwareVersion;
    public String DriverVersion;
    public String OptionROMVersion;
    public String FirmwareVersion;
    public String VendorSpecificID;
    public String DriverName;
    /**
     * Not set by the constructor, so it stays null until assigned; code that indexes it must check
     * first.
     */
    public HBAport hbaport[];

    public HBAcard()
    {
        Manufacturer = "";
        SerialNumber = "";
        Model = "";
        ModelDesc = "";
        NodeWWN = new byte[8];
        NodeSymName = "";
        HardwareVersion = "";
        DriverVersion = "";
        OptionROMVersion = "";
        FirmwareVersion = "";
        VendorSpecificID = "";
        DriverName = "";
    }
}
