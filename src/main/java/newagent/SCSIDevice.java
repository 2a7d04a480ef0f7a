/*
 * A Swing button standing for one SCSI logical unit at a given path, ID and LUN, built from raw
 * query bytes. The constructor parses the bytes in a fixed order: first the device type, vendor
 * and product strings, and a 4-byte signature flag; then an icon and type label; then the tooltip,
 * titled border, mouse listener and bounding rectangle. The rectangle serves as both the drawing
 * position for paintSelf and the hit-test area for mouse handling. A DeviceMapPanel must be
 * attached through setDisplayPane before a mouse release can move the device.
 */
package newagent;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.TitledBorder;

import tool.Tool;

public class SCSIDevice extends JButton
{

  public final static int DIRECT_ACCESS_DEVICE = 0x00;

  public final static int SEQUENTIAL_ACCESS_DEVICE = 0x01;

  public final static int PRINTER_DEVICE = 0x02;

  public final static int PROCESSOR_DEVICE = 0x03;

  public final static int WRITE_ONECE_DEVICE = 0x04;

  public final static int CD_DVD_DEVICE = 0x05;

  public final static int SCANNER_DEVICE = 0x06;

  public final static int OPTI_MEMORY_DEVICE = 0x07;

  public final static int MEDIUM_CHANGER_DEVICE = 0x08;

  public final static int COMMUNICATION_DEVICE = 0x09;

  public final static int AUTOMATION_DEVICE = 0x12;

  public final static int STORAGE_CONTROLLER_DEVICE = 0x0C;

  public final static int ENCLOSURE_SERVICE_DEVICE = 0x0D;

  public final static int SIM_DIRECT_ACCESS_DEVICE = 0x0E;

  public final static int OPTI_CARD_DEVICE = 0x0F;

  public final static int OBJECT_STORAGE_DEVICE = 0x11;

  public final static int LOGICAL_UNIT_DEVICE = 0x1E;

  public final static int UNKNOWN_DEVICE = 0x1F;

  /**
   * Path, ID and LUN start at -1 and are always overwritten by the constructor.
   */
  int path = -1;

  int id = -1;

  int lun = -1;

  /**
   * The low five bits of query byte 0, compared against the type constants above.
   */
  int type;

  String vendorID;

  String productID;

  boolean IFTDevice = false;

  /**
   * Compared byte by byte against query bytes 240 to 243 by isIFTDevice.
   */
  public final static byte[] IFT_RECOGNIZE =
  { 0x6a, 0x1e, (byte) 0xa0, 0x18 };

  final byte[] querydata;

  ImageIcon imageIcon;

  String deviceTypeString;

  DeviceMapPanel pane;

  /**
   * Width and height come from the preferred size in jbInit, and x and y are rewritten by each
   * paintSelf call; it stays null if jbInit does not reach its last step.
   */
  public Rectangle rect;

  /**
   * Last mouse-press position relative to this component, set by this_mousePressed.
   */
  int xoff = 0;

  int yoff = 0;

  /**
   * parseData must run before setImage, which reads type, and both must run before jbInit, which
   * reads the strings and icon; an exception from jbInit leaves the object constructed but
   * possibly without a border, listener or rect.
   */
  public SCSIDevice(int path, int id, int lun, byte[] querydata)
  {
    this.path = path;
    this.id = id;
    this.lun = lun;
    this.querydata = querydata;
    parseData(querydata);
    setImage();
    try
    {
      jbInit();
    }
    catch (Exception ex)
    {
    }
  }

  public byte[] getQueryData()
  {
    return querydata;
  }

  /**
   * True only when len is at least 243 and data[240..243] equal IFT_RECOGNIZE; for example, len 36
   * returns false at once, and data must then hold at least 244 bytes.
   */
  public boolean isIFTDevice(byte[] data, int len)
  {
    boolean rc = true;
    if (len < 243)
    {
      return false;
    }
    for (int i = 0; (len >= 243) && i < 4; i++)
    {
      if (IFT_RECOGNIZE[i] != data[240 + i])
      {
        rc = false;
        break;
      }
    }
    return rc;
  }

  /**
   * Both edges are inclusive: with rect at (10,20) and size 32x32, the point (42,52) is inside and
   * (43,52) is not.
   */
  public boolean isPointInRange(int x, int y)
  {
    boolean rc = false;
    if (((x - rect.x) >= 0 && (x - rect.x) <= rect.width)
        && ((y - rect.y) >= 0 && (y - rect.y) <= rect.height))
    {
      rc = true;
    }
    return rc;
  }

  private void jbInit() throws Exception
  {
    this.setToolTipText("<Html>Type: " + deviceTypeString + "<br>Vendor: "
        + vendorID + "<br>Product: " + productID + "</Html>");
    titledBorder1 = new TitledBorder(BorderFactory.createEmptyBorder(), "ID: "
        + id + ", LUN: " + lun);
    this.setBorder(titledBorder1);
    setIcon(imageIcon);
    this.addMouseListener(new SCSIDevice_this_mouseAdapter(this));
    rect = new Rectangle(0, 0, getPreferredSize().width,
        getPreferredSize().height);
  }

  TitledBorder titledBorder1;

  public void paintSelf(Graphics g, int x, int y)
  {
    // Centres the image horizontally on x, with y as the top edge; for example, x 100 and width 40
    // give rect.x 80, and later hit tests use this last painted position.
    rect.x = x - (rect.width / 2);
    rect.y = y;
    g.drawImage(imageIcon.getImage(), rect.x, rect.y, rect.width, rect.height,
        null);
  }

  public void parseData(byte[] querydata)
  {
    // Masking with 31 keeps five bits; for example, a first byte of 0x25 gives 5, which is
    // CD_DVD_DEVICE.
    type = querydata[0] & 31;
    // len is the value read at offset 4 plus 4; a read value of 239 gives 243, the smallest length
    // isIFTDevice accepts.
    int len = Tool.getInt(querydata, 4, 1) + 4;
    IFTDevice = isIFTDevice(querydata, len);
    // The vendor is taken from bytes 8 to 15 and the product from bytes 16 to 31, decoded with the
    // platform default charset and trimmed of padding.
    vendorID = new String(Tool.getByte(querydata, 8, 8)).trim();
    productID = new String(Tool.getByte(querydata, 16, 16)).trim();
  }

  public void setDisplayPane(DeviceMapPanel pane)
  {
    this.pane = pane;
  }

  /**
   * Every branch loads the same image file and only the label differs; any type other than the
   * four tested falls to the UNKNOWN_DEVICE label.
   */
  private void setImage()
  {
    if (type == STORAGE_CONTROLLER_DEVICE)
    {
      imageIcon = new ImageIcon("ld.gif");
      deviceTypeString = "STORAGE_CONTROLLER_DEVICE";
    }
    else if (type == CD_DVD_DEVICE)
    {
      imageIcon = new ImageIcon("ld.gif");
      deviceTypeString = "CD/DVD_DEVICE";
    }
    else if (type == DIRECT_ACCESS_DEVICE)
    {
      imageIcon = new ImageIcon("ld.gif");
      deviceTypeString = "PHYSICAL_DISK";
    }
    else if (type == PROCESSOR_DEVICE)
    {
      imageIcon = new ImageIcon("ld.gif");
      deviceTypeString = "PROCESSOR_DEVICE";
    }
    else
    {
      imageIcon = new ImageIcon("ld.gif");
      deviceTypeString = "UNKNOWN_DEVICE";
    }
  }

  void this_mouseClicked(MouseEvent e)
  {
    if (e.getClickCount() == 2)
    {

      System.out.println(this.toString());

    }
  }

  void this_mousePressed(MouseEvent e)
  {
    xoff = e.getX();
    yoff = e.getY();
  }

  /**
   * Event coordinates are relative to the component, so adding rect.x and rect.y puts them in the
   * rectangle's space; a release inside the device's own area does nothing, and any other release
   * calls pane.moveDevice, which needs pane to be set.
   */
  void this_mouseReleased(MouseEvent e)
  {
    int x = e.getX();
    int y = e.getY();
    if (isPointInRange(x + rect.x, y + rect.y))
    {
      return;
    }
    pane.moveDevice(this, x, y);
  }

  /**
   * Produces, for example, chl:0,scsi id:1,lun:0,type:0(VENDOR)[false], with the signature flag
   * shown in brackets.
   */
  public String toString()
  {
    return "chl:" + path + ",scsi id:" + id + ",lun:" + lun + ",type:" + type
        + "(" + vendorID + ")" + "[" + IFTDevice + "]";
  }
}
