/*
 * Holds a name plus two String fields, ispackager and ispicker, kept as text rather than booleans;
 * the one-argument constructor sets only the name, and the no-argument one leaves all three null.
 */
package com.df.cloud.bean;

public class GoodsPicker
{
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private String name;
	
	public GoodsPicker(String name) {
		super();
		this.name = name;
	}
	
	
	public GoodsPicker() {

	}


	public String getIspackager() {
		return ispackager;
	}

	public void setIspackager(String ispackager) {
		this.ispackager = ispackager;
	}

	public String getIspicker() {
		return ispicker;
	}

	public void setIspicker(String ispicker) {
		this.ispicker = ispicker;
	}

	private String ispackager;
	private String ispicker;
}
