/*
 * A horizontally scrolling grid that inflates a layout holding a header row and a table body, then
 * fills them from lists of strings. A TableConfiguration must be set before PopulateTable, because
 * header cells and data cells take their widths from its column list. Data rows are built in an
 * AsyncTask and handed to the UI thread one at a time through publishProgress. Header clicks ask
 * the OnSortListener for rows in the new order and rebuild the body through UpdateRows, keeping
 * the sort state in the configuration. Row clicks report the row's current position in the body.
 */
package pl.renretra.mycar.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import pl.renretra.mycar.R;

public class Table extends HorizontalScrollView {

    private Context Ctx;
    private TableRow _headersRow;
    private TableLayout _TableLayout;

    private OnSortListener onSortListener;
    private OnRowClickListener onRowClickListener;
    private TableConfiguration _tableConfig;
    private PopulateTableTask _populateTableTask;

    /**
     * These flags are shared by successive PopulateTableTask instances: onPreExecute raises
     * newPending when an earlier task is still marked running, and while it is raised
     * onProgressUpdate drops rows instead of adding them.
     */
    boolean newPending = false;
    boolean running = false;

    private ArrayList<ArrayList<String>> _tableRows;
    /**
     * Maps display position to configured column index; it starts as the identity, e.g. {0,1,2}
     * for three columns, and ReorderColumn swaps its entries when columns move.
     */
    private int[] _columnOrder;

    /**
     * GetColumns is consulted only here, and its result is copied into the configuration's Columns
     * list that the rest of the class reads. The column order is reset to the identity for the new
     * column count.
     */
    public void setTableConfig(TableConfiguration tableConfig) {
        this._tableConfig = tableConfig;
        _tableConfig.Columns = tableConfig.GetColumns();

        _columnOrder = new int[_tableConfig.Columns.size()];
        for (int i = 0; i < _tableConfig.Columns.size(); i++) {
            _columnOrder[i] = i;
        }
    }

    public void setOnSortListener(OnSortListener onSortListener) {
        this.onSortListener = onSortListener;
    }

    public void setOnRowClickListener(OnRowClickListener onRowClickListener) {
        this.onRowClickListener = onRowClickListener;
    }

    public Table(Context context) {
        super(context);
        Ctx = context;
        init();
    }

    public Table(Context context, AttributeSet attrs) {
        super(context, attrs);
        Ctx = context;
        init();
    }

    public Table(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Ctx = context;
        init();
    }

    private void init() {
        // Inflating with this as root attaches the layout's children directly under this view, so
        // the header row and the body can then be found by id. The casts require those ids to be a
        // TableRow and a TableLayout.
        inflate(this.getContext(), R.layout.table_layout, this);
        _headersRow = (TableRow) findViewById(R.id.table_headers);
        _TableLayout = (TableLayout) findViewById(R.id.table_routes);
    }

    /**
     * A running fill is cancelled first so two tasks do not both add rows. The list is kept so
     * UpdateRows can rebuild from it. Headers are rebuilt at once and the body asynchronously. A
     * null configuration fails in SetHeaders.
     */
    public void PopulateTable(ArrayList<ArrayList<String>> tableRows) {
        if (_populateTableTask != null && _populateTableTask.getStatus() == AsyncTask.Status.RUNNING) {
            _populateTableTask.cancel(true);
        }

        _tableRows = tableRows;
        SetHeaders();
        SetContent(_tableRows);
    }

    private void SetHeaders() {
        _headersRow.removeAllViews();
        for (TableConfiguration.Column column : _tableConfig.Columns) {
            AddHeaderCell(_headersRow, column.Name, DpToPx(column.Width), DpToPx(column.Height));
        }
    }

    /**
     * The body is emptied immediately, and rows then reappear one by one as the new task publishes
     * them.
     */
    private void SetContent(ArrayList<ArrayList<String>> tableRows) {
        _TableLayout.removeAllViews();
        _populateTableTask = new PopulateTableTask();
        _populateTableTask.execute(tableRows);
    }

    /**
     * Takes the row list as its parameter, publishes finished TableRow views as progress, and
     * returns a Boolean result.
     */
    private class PopulateTableTask extends AsyncTask<ArrayList<ArrayList<String>>, TableRow, Boolean> {

        @Override
        protected Boolean doInBackground(ArrayList<ArrayList<String>>... params) {
            running = true;
            // Only params[0] is read. Cell i takes the width of configured column i, so a row with
            // more cells than columns throws IndexOutOfBoundsException from Columns.get.
            for (ArrayList<String> rowContent : params[0]) {

                TableRow row = new TableRow(Ctx);
                row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
                row.setBaselineAligned(false);

                for (int i = 0; i < rowContent.size(); i++) {
                    AddCell(row, rowContent.get(i), DpToPx(_tableConfig.Columns.get(i).Width), TableRow.LayoutParams.WRAP_CONTENT);
                }

                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onRowClickListener != null) {
                            // The index is looked up at click time, not captured when the row is
                            // built, so it follows the row's current position; e.g. the third row
                            // in the body reports 2.
                            onRowClickListener.OnRowClick(_TableLayout.indexOfChild(v));
                        }
                    }
                });

                publishProgress(row);
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(TableRow... values) {
            // While a newer task is pending, published rows are discarded and never reach the
            // body.
            if (newPending) {
                return;
            }
            _TableLayout.addView(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            // running is still true when an earlier task has not reached onPostExecute or
            // onCancelled. Both of those reset the two flags, which ends the pending state.
            if (running) {
                newPending = true;
            } else {
                newPending = false;
            }
            running = true;
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            running = false;
            newPending = false;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            running = false;
            newPending = false;
            super.onPostExecute(aBoolean);
        }
    }

    /**
     * An inner, non-static class, so instances need an enclosing Table. Subclasses supply the
     * columns. Sort state starts at column 0, ascending.
     */
    public abstract class TableConfiguration {
        private boolean SortedAsc = true;
        private int SortedColumn = 0;
        private int GridColor;
        private int HeadersHighlight;
        private ArrayList<Column> Columns = new ArrayList<>();

        public abstract ArrayList<Column> GetColumns();

        /**
         * Width and Height are in dp and are converted with DpToPx. Height is used only for header
         * cells, while data cells use WRAP_CONTENT.
         */
        public class Column {
            String Name;
            int Width;
            int Height;

            public Column(String name, int width, int height) {
                Name = name;
                Width = width;
                Height = height;
            }
        }
    }

    private void AddHeaderCell(TableRow row, String content, int width, int height) {
        TextView cell = GetCellView(row, content, width, height);
        cell.setBackgroundResource(R.color.to_read);
        cell.setTypeface(null, Typeface.BOLD);
        cell.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSortListener != null) {
                    int index = _headersRow.indexOfChild(v);
                    // Clicking the column already sorted flips the direction, and any other column
                    // starts ascending. E.g. from column 0 ascending, clicking header 0 gives
                    // descending, then clicking header 2 gives ascending with SortedColumn 2.
                    if(index==Table.this._tableConfig.SortedColumn)
                    {
                        Table.this._tableConfig.SortedAsc =  !Table.this._tableConfig.SortedAsc;
                    } else {
                        Table.this._tableConfig.SortedAsc = true;
                    }
                    // The listener returns the rows in their new order, which replace the stored
                    // list before the body is rebuilt. SortedColumn is updated only afterwards, so
                    // the next click compares against this one.
                    _tableRows = onSortListener.OnSort(index, Table.this._tableConfig.SortedAsc);
                    UpdateRows();
                    Table.this._tableConfig.SortedColumn = index;

                    // Every header loses its arrow and then only the clicked one gets the up or
                    // down icon. The cast holds because AddHeaderCell adds only TextViews.
                    for(int i =0; i<_headersRow.getChildCount();i++)
                    {
                        ((TextView)_headersRow.getChildAt(i)).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                    }
                    if(Table.this._tableConfig.SortedAsc)
                    {
                        ((TextView)v).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.sorted_by_up,0);
                    } else {
                        ((TextView)v).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.sorted_by_down,0);
                    }
                }
            }
        });
        row.addView(cell);
    }

    /**
     * Builds a row the same way as the task, but synchronously and appended at the end. It does
     * not change the stored row list, so a later UpdateRows or sort rebuilds without it unless the
     * listener returns it.
     */
    public void AddRow(ArrayList<String> content) {
        TableRow row = new TableRow(Ctx);
        row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        row.setBaselineAligned(false);

        for (int i = 0; i < content.size(); i++) {
            AddCell(row, content.get(i), DpToPx(_tableConfig.Columns.get(i).Width), TableRow.LayoutParams.WRAP_CONTENT);
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRowClickListener != null) {
                    onRowClickListener.OnRowClick(_TableLayout.indexOfChild(v));
                }
            }
        });

        _TableLayout.addView(row);
    }

    private void AddCell(TableRow row, String content, int width, int height) {
        TextView tv = GetCellView(row, content, width, height);
        row.addView(tv);
    }

    /**
     * The 1 px margins and 5 px padding are raw pixels, unlike the width and height, which callers
     * pass already converted from dp.
     */
    private TextView GetCellView(TableRow row, String content, int width, int height) {
        TextView tv = new TextView(Ctx);
        tv.setBackgroundResource(R.color.background);
        tv.setGravity(Gravity.CENTER);

        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.width = width;
        params.height = height;
        params.leftMargin = 1;
        params.bottomMargin = 1;
        tv.setLayoutParams(params);

        tv.setTextAppearance(Ctx, R.style.SmallText);
        tv.setPadding(5, 5, 5, 5);

        tv.setText(content);

        return tv;
    }

    /**
     * Cancels any running fill and rebuilds the body from the stored rows, which after a sort are
     * the listener's result.
     */
    public void UpdateRows() {
        if (_populateTableTask != null && _populateTableTask.getStatus() == AsyncTask.Status.RUNNING) {
            _populateTableTask.cancel(true);
        }
        this.SetContent(_tableRows);
    }

    public interface OnHeaderClickListener {

    }

    public interface OnSortListener {
        ArrayList<ArrayList<String>> OnSort(int columndIndex, boolean sortOrder);
    }

    public interface OnRowClickListener {
        void OnRowClick(int rowId);
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel; e.g. 45 dp at density 1.5 gives
     * 67.5 + 0.5 = 68 px.
     */
    private int DpToPx(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Finds the nearest column to the left that is not collapsed, swaps the cells at the two
     * positions in every body row and in the header, and swaps their order entries. E.g. index 3
     * with column 2 collapsed and column 1 visible swaps 3 and 1 and returns 1; with no such
     * column, index is returned unchanged.
     */
    private int MoveColumnToLeft(int index) {
        int columnOnLeftSide = -1;
        for (int i = index - 1; i >= 0; i--) {
            if (!_TableLayout.isColumnCollapsed(i)) {
                columnOnLeftSide = i;
                break;
            }
        }

        if (columnOnLeftSide >= 0) {
            for (int j = 0; j < _TableLayout.getChildCount(); j++) {
                TableRow row = (TableRow) _TableLayout.getChildAt(j);
                View vMovedToLeft = row.getChildAt(index);
                View vMovedToRight = row.getChildAt(columnOnLeftSide);

                replaceView(vMovedToRight, vMovedToLeft);
            }

            View vMovedToLeft = _headersRow.getChildAt(index);
            View vMovedToRight = _headersRow.getChildAt(columnOnLeftSide);

            replaceView(vMovedToRight, vMovedToLeft);

            ReorderColumn(index, columnOnLeftSide);
            return columnOnLeftSide;
        }
        return index;
    }

    /**
     * Mirror of MoveColumnToLeft; the search stops at the configured column count.
     */
    private int MoveColumnToRight(int index) {
        int columnToRightSide = -1;
        for (int i = index + 1; i < _tableConfig.Columns.size(); i++) {
            if (!_TableLayout.isColumnCollapsed(i)) {
                columnToRightSide = i;
                break;
            }
        }

        if (columnToRightSide >= 0) {
            for (int j = 0; j < _TableLayout.getChildCount(); j++) {
                TableRow row = (TableRow) _TableLayout.getChildAt(j);
                View vMovedToLeft = row.getChildAt(index);
                View vMovedToRight = row.getChildAt(columnToRightSide);

                replaceView(vMovedToLeft, vMovedToRight);
            }

            View vMovedToLeft = _headersRow.getChildAt(index);
            View vMovedToRight = _headersRow.getChildAt(columnToRightSide);

            replaceView(vMovedToLeft, vMovedToRight);

            ReorderColumn(index, columnToRightSide);
            return columnToRightSide;
        }
        return index;
    }

    /**
     * Returns null for a detached view; the cast assumes the parent is a ViewGroup.
     */
    public static ViewGroup getParent(View view) {
        return (ViewGroup) view.getParent();
    }

    /**
     * Both indexes are read before either view is removed, then each view is inserted at the
     * other's old index. E.g. with currentView at 1 and newView at 3 in five children, newView
     * ends at 1 and currentView at 3. Both move methods pass the view at the lower position first.
     * Nothing happens when currentView has no parent.
     */
    public void replaceView(View currentView, View newView) {
        ViewGroup ViewParent = getParent(currentView);
        if (ViewParent == null) {
            return;
        } else {
            int index = ViewParent.indexOfChild(currentView);
            int index2 = ViewParent.indexOfChild(newView);
            removeView(currentView);
            removeView(newView);
            ViewParent.addView(newView, index);
            ViewParent.addView(currentView, index2);
        }
    }

    /**
     * Detaches the given view from its own parent, as replaceView needs for cells inside rows. It
     * does nothing if the view is already detached.
     */
    @Override
    public void removeView(View view) {
        ViewGroup ViewParent = getParent(view);
        if (ViewParent != null) {
            ViewParent.removeView(view);
        } else {
            return;
        }
    }

    /**
     * Swaps two entries; e.g. {0,1,2} with columns 0 and 2 becomes {2,1,0}.
     */
    private void ReorderColumn(int column1, int column2) {
        int temp = _columnOrder[column1];
        _columnOrder[column1] = _columnOrder[column2];
        _columnOrder[column2] = temp;
    }

    /**
     * Swaps cells in body rows only; the header row and _columnOrder stay as they are.
     */
    private void ReplaceColumns(int column1Index, int column2Index) {
        for (int j = 0; j < _TableLayout.getChildCount(); j++) {
            TableRow row = (TableRow) _TableLayout.getChildAt(j);
            View v1 = row.getChildAt(column1Index);
            View v2 = row.getChildAt(column2Index);

            replaceView(v1, v2);
        }
    }
}
