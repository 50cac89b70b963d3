package ca.laplanete.mobile.pageddragdropgrid;

import android.view.View;

/**
 * Replacement for the paged drag-and-drop grid library's adapter interface: the pages, their
 * item views and the grid's shape, and the edits the grid asks for when items are dragged.
 * PagedDragDropGrid uses page 0's items, rowCount, columnCount and swapItems; the other members
 * belong to features (more pages, a delete drop zone) it does not have.
 */
public interface PagedDragDropGridAdapter
{
	int pageCount();

	View view(int page, int index);

	int rowCount();

	int columnCount();

	int itemCountInPage(int page);

	void printLayout();

	void swapItems(int pageIndex, int itemIndexA, int itemIndexB);

	void moveItemToPreviousPage(int pageIndex, int itemIndex);

	void moveItemToNextPage(int pageIndex, int itemIndex);

	void deleteItem(int pageIndex, int itemIndex);

	int deleteDropZoneLocation();

	boolean showRemoveDropZone();

	int getPageWidth(int page);

	Object getItemAt(int page, int index);

	boolean disableZoomAnimationsOnChangePage();
}
