/*
 * Wraps one received protocol packet as a byte array and reads its fields. A constructor copies
 * the bytes, cutting them back to the length the header declares. checkHeaderCRC then checks the
 * magic bytes and the CRC trailer. getValue and getValueL look up a field id in the pattern table
 * to find its offset and width, then read the bytes through Tool.
 */
package newagent;

import java.util.zip.CRC32;

import tool.Tool;

public class Message{    
    /**
     * Packet bytes: a 40-byte header, then inputSize payload bytes (size read at offset 20), then
     * a 4-byte CRC trailer.
     */
    byte[] msg;
    /**
     * These ids are only compared for equality in getValue and getValueL, never combined as bit
     * flags.
     */
    final int FD_MAGIC=1;    //2bytes
    final int FD_OPCODE=2;    //2bytes
    final int FD_PACKTYPE=4;    //1bytes
    final int FD_REQUESTID=8;    //4bytes
    final int FD_OUTPUTSIZE=16;    //4bytes
    final int FD_INPUTSIZE=32;    //4bytes
    final int FD_PROMAJOR=64;    //1bytes
    final int FD_PROMINOR=128;    //1bytes
    final int FD_REQUESTIP=256;    //4bytes
    final int FD_DEVICEID=512;    //4bytes
    final int FD_SINDEX=1024;    //4bytes
    final int FD_PWDLEN=2048;    //1bytes
    final int FD_FILEPOS=4096;    //4bytes
    final int FD_DATALEN=8192;    //4bytes
    final int FD_ACKINDEX=16384;    //4bytes
    // field id, byte offset, byte length
    int pattern[][]={{FD_MAGIC,0,2},
                   {FD_OPCODE,4,2},
                   {FD_PACKTYPE,8,1},
                   {FD_REQUESTID,12,4},
                   {FD_OUTPUTSIZE,16,4},
                   {FD_INPUTSIZE,20,4},
                   {FD_PROMAJOR,42,1},
                   {FD_PROMINOR,43,1},
                   {FD_REQUESTIP,44,4},
                   {FD_DEVICEID,40,4},
                   {FD_SINDEX,44,4},
                   {FD_PWDLEN,48,1},
                   {FD_FILEPOS,52,4},
                   {FD_DATALEN,56,4},
                   {FD_ACKINDEX,44,4}};

  public Message(byte[] cmdbuf) {
    msg=new byte[cmdbuf.length];
    System.arraycopy(cmdbuf, 0, msg, 0, msg.length);
  }

  /**
   * The expected size is inputSize plus 44. A longer read is cut back, so inputSize 8 with size 60
   * keeps 52 bytes. A shorter read, or a negative inputSize, keeps size unchanged.
   */
  public Message(byte[] buf,int size){
      int readSize=size;
      int insize=Tool.getInt(buf, 20, 4);
      if(insize+44!=size){
          System.out.println("readbytes not correct");
          if(insize >= 0 && insize+44 < size) readSize=insize+44;
      }
      Tool.printHexBytes(buf);
      msg=new byte[readSize];
      System.arraycopy(buf,0,msg,0,readSize);
  }
  /**
   * Returns Code.bad_header when the first two bytes are not 0xfa 0xae or the CRC differs, and
   * Code.ok otherwise. The stored CRC is read at inputSize+40, which is the last four bytes only
   * when the length matches the header.
   */
  public int checkHeaderCRC(){
    int rc=Code.ok;
    int insize=getValue(FD_INPUTSIZE);
    if(((msg[0]&0xff)!=0xfa)||(((msg[1]&0xff)!=0xae))){
      return Code.bad_header;
    }
    CRC32 crc=new CRC32();
    crc.update(msg,0,msg.length-4);
    long checksum=crc.getValue();
    crc=null;
    System.out.println("CRC:"+checksum+" "+Tool.getLong(msg,insize+40,4));
    if(checksum!=Tool.getLong(msg,insize+40,4)){
      return Code.bad_header;
    }
    return rc;
  }
  
  /**
   * Returns -1 when fd is not listed in pattern, and the first matching row wins, so callers
   * cannot tell a missing id from a stored -1.
   */
  public int getValue(int fd){
    int rc=-1;
    for(int i=0;i<pattern.length;i++){
        if(pattern[i][0]==fd){
            rc=Tool.getInt(msg,pattern[i][1],pattern[i][2]);
            break;
        }
    }
    return rc;
  }
  public long getValueL(int fd){
      long rc=-1;
      for(int i=0;i<pattern.length;i++){
          if(pattern[i][0]==fd){
              rc=Tool.getLong(msg,pattern[i][1],pattern[i][2]);
              break;
          }
      }
      
    return rc;
  }
  
}
