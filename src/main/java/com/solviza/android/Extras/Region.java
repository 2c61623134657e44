/*
 * Holds a rectangular area as four double bounds for east, west, north and south, set in the
 * constructor and changed through the setters.
 */
package com.solviza.android.Extras;

public class Region
{
	private double EastBound;
	private double WestBound;
	private double NorthBound;
	private double SouthBound;

	/**
	 * Arguments are taken in the order east, west, north, south and stored as given, with no check
	 * on their values.
	 */
	public Region(double eastBound, double westBound, double northBound,
			double southBound)
	{
		super();
		EastBound = eastBound;
		WestBound = westBound;
		NorthBound = northBound;
		SouthBound = southBound;
	}

	public double getEastBound()
	{
		return EastBound;
	}

	public void setEastBound(double eastBound)
	{
		EastBound = eastBound;
	}

	public double getWestBound()
	{
		return WestBound;
	}

	public void setWestBound(double westBound)
	{
		WestBound = westBound;
	}

	public double getNorthBound()
	{
		return NorthBound;
	}

	public void setNorthBound(double northBound)
	{
		NorthBound = northBound;
	}

	public double getSouthBound()
	{
		return SouthBound;
	}

	public void setSouthBound(double southBound)
	{
		SouthBound = southBound;
	}
}
