package pl.renretra.mycar;

/**
 * One button of the actions grid (ActionsDragDropGridAdapter): the view id it gets, its order id
 * (1 to 13), its label and icon resources and whether it can be used.
 */
public class Item
{
	private int ResId;
	private long Id;
	private int Name;
	private int Drawable;
	private boolean IsAvailable;

	public Item(int resId, long id, int name, int drawable, boolean isAvailable)
	{
		ResId = resId;
		Id = id;
		Name = name;
		Drawable = drawable;
		IsAvailable = isAvailable;
	}

	public int getResId()
	{
		return ResId;
	}

	public long getId()
	{
		return Id;
	}

	public int getName()
	{
		return Name;
	}

	public int getDrawable()
	{
		return Drawable;
	}

	public boolean isIsAvailable()
	{
		return IsAvailable;
	}
}
