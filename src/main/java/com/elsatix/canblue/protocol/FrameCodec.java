/*
 * Converts between 13-byte wire frames and DataFrame: byte 0 holds 0x80 plus the payload length,
 * bytes 1–4 hold the frame id and bytes 5–12 hold the payload.
 */
package com.elsatix.canblue.protocol;

import com.elsatix.canblue.frame.DataFrame;
import com.elsatix.canblue.util.ByteUtil;

public class FrameCodec {

    public static DataFrame decode(byte[] frame){

        byte lenByte=frame[0];
        int frameId=  ByteUtil.readInt(frame,1);

        byte[] dstcontent=new byte[8];
        System.arraycopy(frame,5,dstcontent,0,8);


        String content= ByteUtil.bytesToHex(dstcontent);


        // Masking drops the 0x80 that encode adds, so 0x86 gives length 6.
        int len=lenByte&0xf;

        return new DataFrame(frameId,len,content);//调用构造函数创建DataFrame对象
    }

    public static byte[] encode(int frameId, DataFrame dataFrame){

        byte[] frame=new byte[13];

        byte[] content= ByteUtil.hexToBytes(dataFrame.getContent());

        frame[0]=(byte)(dataFrame.getLength()+0x80);
        ByteUtil.writeInt(frame,frameId,1);

        // The payload must decode to at most 8 bytes to fit in bytes 5–12.
        System.arraycopy(content,0,frame,5,content.length);

        return frame;
    }
}
