/*
 * Holds a route's display fields as preset sample strings, plus a date and a person id.
 */
package pl.renretra.mycar.objects;

import java.util.Date;

public class Route {

	public String[] Items={"Sampletown, Example Street 1","Sampletown, Demo Street 32","5,4km","45 km/h","86 km/h","5","23 km/h","2,1 l","6,7 l","Sample Driver"};
	public Date RouteDate; 
	public int IdPerson=1;
}
