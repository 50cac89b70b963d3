/*
 * Holds one position report: a person, a numeric status, an address string and a speed.
 */
package pl.renretra.mycar.objects;

public class CurrentPosition
{
	public Person Person;
	public int Status;
	public String Address;
	public int Speed;
}
