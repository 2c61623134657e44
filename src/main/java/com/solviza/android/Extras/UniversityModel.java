package com.solviza.android.Extras;

/**
 * A school: its code, then its name.
 */
public class UniversityModel {
	private String Code;
	private String Name;

	public UniversityModel(String code, String name) {
		this.Code = code;
		this.Name = name;
	}

	public String getCode() { return Code; }
	public String getName() { return Name; }
}
