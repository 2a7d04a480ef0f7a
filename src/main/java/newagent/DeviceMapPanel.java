/*
 * Builds a clickable map that links the host icon to every device the native library reports,
 * skipping devices whose adapter number is outside 0 to 128. The constructor must call jbInit,
 * initDevice and initImage in that order: jbInit makes the host label and its bounds, initDevice
 * fills devs, and initImage places a RowPoint for each group of adjacent devices with the same
 * path, then places the devices under it. drawLeadLine paints the joining lines into an off-screen
 * image, and paintComponent shows that image behind the child components. moveDevice and
 * moveRowPoint shift one component and redraw the lines.
 */
package newagent;

import QuadeFen.NRC;

import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DeviceMapPanel extends JPanel
{
    /**
     * Holds only the lead lines; drawLeadLine replaces it each time positions change.
     */
    BufferedImage bufImage;
    /**
     * Host icon bounds at the origin, sized from the label in jbInit; every lead line starts at
     * its bottom centre.
     */
    public Rectangle rect;

    int width=250, height=250;    // the host's own room, as initImage gives each device

    final int leadLineLen = 30;

    /**
     * Devices kept in query order; initImage expects devices with equal paths to sit next to each
     * other.
     */
    ArrayList devs=new ArrayList();
    /**
     * One RowPoint per path group; each one's cols list holds the devices of that row.
     */
    ArrayList rowPoints=new ArrayList();
    JLabel hostLab;

    XYLayout layout=new XYLayout();

    public void drawLeadLine()
    {
        // Sized from the current width and height, so it must be rebuilt after initImage enlarges
        // them.
        bufImage=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
        Graphics g=bufImage.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0,0,width,height);
        g.setColor(Color.BLACK);

        Iterator i=rowPoints.iterator();
        while(i.hasNext())
        {
            RowPoint point=(RowPoint)i.next();
            g.drawLine(rect.x+rect.width/2,rect.y+rect.height,point.x,point.y);

            Iterator j=point.cols.iterator();
            while(j.hasNext())
            {
                SCSIDevice dev=(SCSIDevice)j.next();
                // Each device gets a horizontal line along the row to the device's centre x, then
                // a vertical line down to its top edge.
                g.drawLine(point.x,point.y,dev.rect.x+dev.rect.width/2,point.y);
                g.drawLine(dev.rect.x+dev.rect.width/2,point.y,dev.rect.x+dev.rect.width/2,dev.rect.y);
            }
        }
    }

    public Dimension getPreferredSize()
    {
        return new Dimension(width,height);
    }

    public void initDevice()
    {
        NRC nrc=new NRC();
        NRC.loadlibrary();
        nrc.NrcInitialize();
        
        int cc=nrc.NrcGetAllDeviceNo();
        int[] path=new int[cc];
        int[] id=new int[cc];
        int[] lun=new int[cc];
        int[] adapterNo=new int[cc];
        byte[][] data=new byte[cc][256];
        nrc.NrcGetAllDeviceInfo(path,id,lun,adapterNo,data);
        for(int i=0;i<cc;i++)
        {
            //===only 0~128 is a valid adapterNo
            if(adapterNo[i]<0||adapterNo[i]>128)
                continue;

            SCSIDevice dev=new SCSIDevice(path[i],id[i],lun[i],data[i]);
            devs.add(dev);
        }
    }

    public void initImage()
    {
        // Row points from an earlier layout are dropped here; devs is kept and reused.
        rowPoints.clear();

		add(hostLab,new XYConstraints(rect.x,rect.y,-1,-1));
		int rowX=rect.x+rect.width/2,rowY=rect.y+rect.height;
        int path=-1,newpath=-1;
        RowPoint row=null;
		Iterator i=devs.iterator();
		while(i.hasNext())
		{
			SCSIDevice dev=(SCSIDevice)i.next();
			dev.setDisplayPane(this);
            newpath=dev.path;
			
			// A new row starts whenever the path differs from the previous device's, so equal
			// paths that are not adjacent in devs give separate rows.
			if(path!=newpath)
			{
                rowX=rect.x+rect.width/2;
				// With host height h, the first row sits at y h+30; each later row goes down by
				// the previous device's height plus 40.
				if(path==-1)
					rowY+=leadLineLen;
				else
					rowY+=dev.rect.height+(leadLineLen+10);
                row=new RowPoint(rowX,rowY,this);
                rowPoints.add(row);
                add(row,new XYConstraints(row.x,row.y,-1,-1));
				path=newpath;
			}

			// Each device moves 120 pixels further right. With host width w, the row starts at
			// w/2, so the first device gets x 120 and the second 240. The offset subtracts the
			// host's half-width, not the device's.
			rowX+=leadLineLen+90;
			dev.rect.x=rowX-rect.width/2;
            dev.rect.y=rowY+leadLineLen;

            row.cols.add(dev);

            add(dev,new XYConstraints(dev.rect.x,dev.rect.y,-1,-1));

            // The size only ever grows, so resetView never shrinks the panel.
            if(width<(dev.rect.x+250))
                width=dev.rect.x+250;
            if(height<(dev.rect.y+250))
                height=dev.rect.y+250;
		}
        drawLeadLine();
    }

    void jbInit() throws Exception
    {
        hostLab=new JLabel(new ImageIcon("host.gif"));
        hostLab.setToolTipText("Host, IP:xxx.xxx.xxx.xxx");
        addMouseListener(new DeviceMapPanel_this_mouseAdapter(this));
        setBackground(Color.white);
        setLayout(layout);
        rect=new Rectangle(0,0,hostLab.getPreferredSize().width,hostLab.getPreferredSize().height);
    }

    public DeviceMapPanel()
    {

        try
        {
            // If any step throws, the trace is printed and the panel stays partly built.
            jbInit();
            initDevice();
            initImage();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        JFrame f=new JFrame();
        DeviceMapPanel map=new DeviceMapPanel();
        f.getContentPane().add(map);
        f.pack();
        f.show();
    }

    void this_mouseClicked(MouseEvent e)
    {
        // A double click only prints the click position to standard output.
        if(e.getClickCount()==2)
        {
            int x=e.getX();
            int y=e.getY();

            System.out.println("("+x+","+y+")");
        }
    }

    public void moveDevice(SCSIDevice dev,int x,int y)
    {
        // On entry xoff holds a reference coordinate. It is replaced by the distance from that
        // reference to x and then used as the shift, so afterwards it holds the last shift.
        dev.xoff=x-dev.xoff;
        dev.yoff=y-dev.yoff;

        // XYLayout takes positions from the constraints given at add time, so the component is
        // removed and added again at its new spot.
        remove(dev);

        dev.rect.x+=dev.xoff;
        dev.rect.y+=dev.yoff;

        add(dev,new XYConstraints(dev.rect.x,dev.rect.y,-1,-1));
        drawLeadLine();
        revalidate();
        repaint();
    }

    public void moveRowPoint(RowPoint point,int x,int y)
    {
        // Same offset handling as moveDevice: on return xoff and yoff hold the shift just applied.
        point.xoff=x-point.xoff;
        point.yoff=y-point.yoff;

        remove(point);

        point.x+=point.xoff;
        point.y+=point.yoff;

        add(point,new XYConstraints(point.x,point.y,-1,-1));
        drawLeadLine();
        revalidate();
        repaint();
    }

    void this_mouseReleased(MouseEvent e)
    {
    }

    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        g.drawImage(bufImage,0,0,null);
    }

    public void resetView()
    {
        // Also removes the host label and the row points. initImage adds them back and recomputes
        // every device position from scratch, which undoes any moves.
        removeAll();
        initImage();
        repaint();
    }
}
