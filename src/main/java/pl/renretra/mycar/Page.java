package pl.renretra.mycar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One page of the actions grid: its items in the order they are shown.
 */
public class Page
{
	private List<Item> Items = new ArrayList<Item>();

	public void addItem(Item item)
	{
		Items.add(item);
	}

	public List<Item> getItems()
	{
		return Items;
	}

	public void swapItems(int indexA, int indexB)
	{
		Collections.swap(Items, indexA, indexB);
	}

	public void deleteItem(int index)
	{
		Items.remove(index);
	}
}
