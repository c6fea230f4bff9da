/*
 * Holds outgoing BLE packets in first-in, first-out order, each with its bytes and a response
 * flag. Callers read the head with getFirstPacket and drop it with removeFirstPacket. A packet not
 * flagged as a response overwrites the newest such packet behind the head instead of being
 * appended, so at most one of them ever waits behind the head. Response packets and the head
 * itself are never replaced.
 */
package com.dramedex;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class BlePacketQueue {
    static final String TAG = "DrameDex";

    /**
     * This is an inner class, so creating a packet needs a queue instance; the byte-array overload
     * of addPacket builds it from this queue.
     */
    public class BlePacket{
        static final String TAG = "DrameDex";
        public byte[] data;
        public boolean response;
        
        public BlePacket(byte[] d, boolean r){
            this.data = d;
            this.response = r;
        }
        
        public void description(){
            String desc = new String();
            
            for(int pos = 0; pos < data.length; pos ++){
                // Bytes print as unpadded hex, so 0x0a logs as "a" and -1 logs as "ff".
                desc += String.format("%x ", data[pos]);
            }
            Log.d(TAG, desc);
        }
    };
    
    private List<BlePacket> blePacketsQueue = new LinkedList<BlePacket>();
    
    // get size
    public int getSize(){
        return blePacketsQueue.size();
    }
    
    // isEmpty
    public boolean isEmpty(){
        return blePacketsQueue.isEmpty();
    }
    
    // clear
    public void clear(){
        blePacketsQueue.clear();
    }
    
    // add packet
    public void addPacket(BlePacket packet){
        if(!packet.response){
            boolean isMerged = false;
            // With [A, B] and B not a response, adding C gives [A, C], and C keeps B's place ahead
            // of later responses. With only [A], the loop never runs and C is appended.
            for(int i=getSize()-1; i>0; i--){
                if(blePacketsQueue.get(i).response == false){
                    // replace the last queued non-response packet (index 0 is kept)
                    blePacketsQueue.set(i, packet);
                    // merge and break
                    isMerged = true;
                    break;
                }
            }
            if(!isMerged)
                blePacketsQueue.add(packet);
        }else{
            // response packets are always appended
            blePacketsQueue.add(packet);
        }
    }

    // convenience overload
    public void addPacket(byte[] d, boolean r){
        addPacket(new BlePacket(d,r));
    }
    
    // get the first packet, can be null when empty.
    public BlePacket getFirstPacket(){
        if(blePacketsQueue != null && getSize() != 0){
            return blePacketsQueue.get(0);
        }else{
            return null;
        }
    }
    
    // remove first one
    public void removeFirstPacket(){
        if(blePacketsQueue != null && getSize() != 0){
            blePacketsQueue.remove(0);
        }
    }
    
    public void description(){
        Log.d(TAG, String.format("========== Ble Packet desc [size=%d]==========",getSize()));
        for(int i = 0; i < getSize(); i ++){
            blePacketsQueue.get(i).description();
        }
        Log.d(TAG, "========== End Ble Packet desc ==========");
    }
    
}
