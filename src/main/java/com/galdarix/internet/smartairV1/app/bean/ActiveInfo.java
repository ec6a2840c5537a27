/*
 * Holds a device's mac, ids and time strings as public fields on an entity.
 */
package com.galdarix.internet.smartairV1.app.bean;

public class ActiveInfo extends Entity{
	public String mac;
	public String ids;
	public String time;
	
	public static void main( String[] args ) {
		for ( int i = 0; i < args.length; i++ ) {
		    String s = args[i];
		}
	}
}
