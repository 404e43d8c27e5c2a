/*
 * A serializable record of one saved download, kept in a persisted list.
 */
package com.norvetro.sfnp;

import java.io.Serializable;

public class Data implements Serializable {

	public String date;
	public String type;
	public String lenghtOfFile;
	public String image;
	public String patch;
	public String fileName;
}
