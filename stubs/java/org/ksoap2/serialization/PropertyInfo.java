package org.ksoap2.serialization;

/**
 * Replacement for ksoap2's PropertyInfo: one named request parameter (name, value, type). The app
 * turns each into a form field on every web request.
 */
public class PropertyInfo
{
	public String name;
	public Object type;
	private Object value;

	public void setName(String name)
	{
		this.name = name;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public void setType(Object type)
	{
		this.type = type;
	}
}
