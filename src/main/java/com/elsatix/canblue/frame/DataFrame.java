/*
 * Carries one frame's id, payload length and 8-byte payload, held as a hex string, between the
 * codec and the command code; magic only shows up in toString.
 */
package com.elsatix.canblue.frame;

public class DataFrame {

    private byte prefix=(byte)0x80;
    private int magic=0xFA;

    /**
     * Decoding keeps only four bits, so at most 15.
     */
    private int length;
    private int frameId;
    private String content;


    public DataFrame(int frameId,int length,String content){

        this.frameId=frameId;
        this.length=length;
        this.content=content;
    }

    public int getLength(){
        return length;
    }

    public String getContent(){
        return content;
    }



    public String toString(){

        return "DataFrame{" +
                " magic=" + magic +
                ", length=" + length +
                ", frameId=" + frameId +
                ", content=" + content  +
                "}";
    }
}
