/*
 * Holds one controller event and converts it to and from a fixed byte layout. Bytes 0 to 3 hold
 * state, severity and the protocol pair, 4 to 7 the controller index, 12 to 13 the source, 16 to
 * 22 year through second, and 24 onward the event data; a saved record also has the index at 152.
 * An event comes either from such a record or from the setters, and setTime must run before
 * serialising to fill the calendar fields.
 */
package newagent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import tool.Tool;

public class Event
{
    byte[] eventData;//data without index
    long controlIndex;//controller index

    short source;
    long time;//time in seconds from 1970/1/1
    long index;//event index

    short year;
    byte month,day,hour,minute,second;
    /**
     * Events made with the no-argument constructor default to 1; the byte-array constructor
     * overwrites it.
     */
    byte state=1;
    byte severity,proMaj,proMin;

    public int getSeverity()
    {
        return severity;
    }

    public long getTimeInSeconds()
    {
        long rc=0;

        SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));//the fields are the controller's clock, a fixed offset from GMT
        try
        {
            // The fields are read as GMT, so the result equals time plus the controller's zone
            // offset; with offset +5:30 it is 19800 larger. If parsing throws, 0 is returned.
            rc=sdf.parse(year+"/"+month+"/"+day+" "+hour+":"+minute+":"+second).getTime()/1000;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return rc;
    }

    public void setControllIndex(long index)
    {
        this.controlIndex=index;
    }

    public void setEventData(byte[] eventData)
    {
        this.eventData=eventData;
    }

    public void setIndex(long index)
    {
        this.index=index;
    }

    public void setProtocol(byte proMaj,byte proMin)
    {
        this.proMaj=proMaj;
        this.proMin=proMin;
    }

    public void setSeverity(byte severity)
    {
        this.severity=severity;
    }

    public void setSource(short source)
    {
        this.source=source; 
    }

    public void setTime(long evtTimeClicks,long conInitTime,int zone,float period)
	{
        // period converts clicks to seconds: 1000 clicks at 0.5 gives 500 seconds after
        // conInitTime.
        this.time=(long)(evtTimeClicks*period)+conInitTime;

        // zone counts 15-minute steps: -20 becomes 300 minutes behind, giving "GMT-5:00"; 22 gives
        // 330 minutes, "GMT+5:30".
        zone*=15;
        char sign=zone>=0?'+':'-';
		Calendar cal=Calendar.getInstance();
        zone=Math.abs(zone);
        int mm,hh;
        mm=zone%60;
        hh=zone/60;
        String mms;
        if(mm>=10)
            mms=Integer.toString(mm);
        else
            mms="0"+Integer.toString(mm);
        TimeZone tz=TimeZone.getTimeZone("GMT"+sign+hh+":"+mms);
        cal.setTimeZone(tz);

        cal.setTime(new Date(this.time*1000));
        
        year=(short)cal.get(Calendar.YEAR);
        // Calendar months start at zero, so adding 1 stores 1 to 12.
        month=(byte)(cal.get(Calendar.MONTH)+1);
        day=(byte)cal.get(Calendar.DATE);
        hour=(byte)cal.get(Calendar.HOUR_OF_DAY);
        minute=(byte)cal.get(Calendar.MINUTE);
        second=(byte)cal.get(Calendar.SECOND);
	}

    public byte[] toBytes(int length)
    {
        byte[] rc;
        // Only a length of exactly 152 gives the full record. Any other value gives 60 bytes with
        // 32 data bytes at 24 to 55. Neither form writes the index.
        if(length==152)
        {
            rc=new byte[length];
            System.arraycopy(eventData,0,rc,24,128);
        }
        else
        {
            rc=new byte[60];
            if(eventData[0]==0x7f)
            {
                //for changed enclosure status,just copy the one with status
                int start=Tool.getInt(eventData, 6, 2); //get status value start address
                // The copy starts at the offset read from data bytes 6 to 7, so that offset plus
                // 32 must stay within the 128 bytes.
                System.arraycopy(eventData,start,rc,24,32); 
            }
            else
                System.arraycopy(eventData,0,rc,24,32);
        }

        // Same header as toSaveBytes and the constructor; bytes 8 to 11, 14 to 15 and 23 stay
        // zero.
        rc[0]=state;
        rc[1]=severity;
        rc[2]=proMaj;
        rc[3]=proMin;

        Tool.setValue(rc,controlIndex,4,4);

        Tool.setValue(rc,source,12,2);

        Tool.setValue(rc,year,16,2);
        rc[18]=month;
        rc[19]=day;
        rc[20]=hour;
        rc[21]=minute;
        rc[22]=second;
        
        return rc;
    }

    public byte[] toSaveBytes()
    {
        // 160 bytes: header, 128 data bytes at 24 to 151, index at 152 to 155, and the last four
        // bytes stay zero.
        byte[] rc=new byte[32+128];

        rc[0]=state;
        rc[1]=severity;
        rc[2]=proMaj;
        rc[3]=proMin;

        Tool.setValue(rc,controlIndex,4,4);

        Tool.setValue(rc,source,12,2);

        Tool.setValue(rc,year,16,2);
        rc[18]=month;
        rc[19]=day;
        rc[20]=hour;
        rc[21]=minute;
        rc[22]=second;

        System.arraycopy(eventData,0,rc,24,128);
        Tool.setValue(rc,index,152,4);
        return rc;
    }

    public String toString()
    {
        // Date parts are joined by slashes without zero padding, then the severity in brackets.
        return index+":"+year+"/"+month+"/"+day+"/"+hour+"/"+minute+"/"+second+":(S:"+severity+")";
    }

    /**
     * Reverses toSaveBytes; data must hold at least 156 bytes because the index is read from 152.
     */
    public Event(byte[] data)
    {
        eventData=new byte[128];

        state=data[0];
        severity=data[1];
        proMaj=data[2];
        proMin=data[3];
        controlIndex=Tool.getLong(data,4,4);

        source=(short)Tool.getInt(data,12,2);

        year=(short)Tool.getInt(data,16,2);
        month=data[18];
        day=data[19];
        hour=data[20];
        minute=data[21];
        second=data[22];

        index=Tool.getLong(data,152,4);
        System.arraycopy(data,24,eventData,0,eventData.length);
    }

    public Event()
    {
        eventData=new byte[128];
    }
}
