/*
 * Converts between little-endian byte arrays and numbers, and prints bytes as hex. The get methods
 * read len bytes from offset with the first byte least significant; setValue writes bytes in that
 * same order, so a value written over len bytes reads back with getInt or getLong over the same
 * span if it fits. The hex printers show bytes in array order, two uppercase digits each. All
 * methods are static and share no state.
 */
package tool;

import java.io.PrintWriter;
import java.math.BigInteger;

public class Tool {
    public static BigInteger getBigInteger(byte[] buf, int offset, int len) {
        BigInteger b = new BigInteger("0");
        if (buf == null) return b;
        // Only the upper bound is checked; a negative offset reaches arraycopy.
        if (buf.length < len || buf.length < (offset + len)) {
            System.err.println("getInt:bad input-array.length=" + buf.length + " len=" + len + " offset=" + offset);
            return b;
        }
        byte[] bf = getByte(buf, offset, len);
        StringBuffer data = new StringBuffer();
        // Each hex pair is inserted at the front, so the last byte becomes most significant:
        // {0x01,0x02} gives "0201", which is 513. With len 0 the string is empty and the
        // BigInteger constructor throws.
        for (int i = 0; i < bf.length; i++) {
            String tmp = Integer.toHexString(bf[i] & 0xFF);
            if (tmp.length() == 1) tmp = "0" + tmp;
            data.insert(0, tmp);
        }
        b = new BigInteger(data.toString(), 16);
        return b;
    }

    public static byte[] getByte(byte[] buf, int offset, int len) {
        byte[] bf = new byte[len];
        System.arraycopy(buf, offset, bf, 0, len);
        return bf;
    }

    public static int getInt(byte[] buf, int offset, int len) {
        int data = 0;
        if (buf == null) return 0;
        if (buf.length < len || buf.length < (offset + len)) {
            System.err.println("getInt:bad input-array.length=" + buf.length + " len=" + len + " offset=" + offset);
            return 0;
        }
        // Bytes past the fourth are ignored. {0x34,0x12} gives 0x1234 (4660), and a fourth byte of
        // 0x80 or more makes the result negative.
        for(int i=0;i<4;i++){//前四个字节做整形
            if(i<len) {
                int t = buf[offset + i] & 0xFF;//转化成正数
                t = t << (8 * i);
                data |= t;
            }
        }
        return data;
    }

    public static long getLong(byte[] buf, int offset, int len) {
        long data = 0;
        if (buf == null) return 0;
        if (buf.length < len || buf.length < (offset + len)) {
            System.err.println("getInt:bad input-array.length=" + buf.length + " len=" + len + " offset=" + offset);
            return 0;
        }
        for(int i=0;i<8;i++){//前八个字节做长整形
            if(i<len) {
                int t = buf[offset + i] & 0xFF;//转化成正数
                // Widening to long before shifting keeps shifts of 32 to 56 bits intact; an int
                // shift would only use the low five bits of the count.
                long t2 = t;
                t2 = t2 << (8 * i);
                data |= t2;
            }
        }
        return data;
    }
    public static void printHexBytes(byte[] data, int len) {
        StringBuffer sb = new StringBuffer();
        // Appending low then high nibble from the last byte and then reversing puts each byte
        // high-nibble first in original order: {0x1A,0x2B} builds "b2a1", which reverses to
        // "1A2B".
        for (int i = len - 1; i >= 0; i--) {
            sb.append(Integer.toHexString(data[i] & 0x0F));
            sb.append(Integer.toHexString((data[i] & 0xF0) >> 4));
        }
        sb.reverse();
        System.out.println("" + sb.toString().toUpperCase());
    }
    public static void printHexBytes(byte[] data, String type) {
        StringBuffer sb = new StringBuffer();
        for (int i = data.length - 1; i >= 0; i--) {
            sb.append(Integer.toHexString(data[i] & 0x0F));
            sb.append(Integer.toHexString((data[i] & 0xF0) >> 4));
        }
        sb.reverse();
        System.out.println(type+" " + sb.toString().toUpperCase());
    }
    public static void printHexBytes(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = data.length - 1; i >= 0; i--) {
            sb.append(Integer.toHexString(data[i] & 0x0F));
            sb.append(Integer.toHexString((data[i] & 0xF0) >> 4));
        }
        sb.reverse();
        System.out.println("" + sb.toString().toUpperCase());
    }
    public static void printToFile(byte[] data,PrintWriter out){
        StringBuffer sb = new StringBuffer();
        for (int i = data.length - 1; i >= 0; i--) {
            sb.append(Integer.toHexString(data[i] & 0x0F));
            sb.append(Integer.toHexString((data[i] & 0xF0) >> 4));
        }
        sb.reverse();
        out.println(""+ sb.toString().toUpperCase());
        // Flushing after each line makes every dump reach the writer at once.
        out.flush();
    }
    public static byte[] reverse(byte[] pdata){
        byte[] data = new byte[pdata.length];
        for (int i=0;i<data.length;i++){
            data[i] = pdata[data.length-i-1];
        }
        return data;
    }

    public static void setValue(byte[] src,long value, int pos,int len){
        for(int i=0;i<len;i++){
            src[pos+i] = (byte)(value & 0xFF);
            // The arithmetic shift fills with sign bits, so a negative value writes 0xFF into any
            // bytes beyond its own width.
            value >>= 8;
        }
    }
    public static void setValue(byte[] src,int value, int pos,int len){
        for(int i=0;i<len;i++){
            src[pos+i] =  (byte)(value & 0xFF);
            value >>= 8;
        }
    }


}
