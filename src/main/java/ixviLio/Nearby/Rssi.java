/*
 * Holds one signal reading and its millisecond time; toString prints only the reading.
 */
package ixviLio.Nearby;

public class Rssi {
	public int val;
	public long t;
	
	public Rssi(int value, long currMillis){
		val = value; 
		t = currMillis;
	}
	
	public String toString(){
		return val + "";
	}
}
