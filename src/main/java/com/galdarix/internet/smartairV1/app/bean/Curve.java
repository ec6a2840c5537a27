/*
 * Plain holder for a curve's data, id, name and week strings.
 */
package com.galdarix.internet.smartairV1.app.bean;

public class Curve {
	public String data;
	public String id;
	public String name;
	public String week;
}
