/*
 * A RecyclerView adapter whose rows are a cursor's rows. The count follows the cursor, and binding
 * moves the cursor to the row before the subclass reads it.
 */
package com.personal.stickers;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * 以Cursor为数据的列表适配器，每行一项
 */
public abstract class MediaCursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Cursor cursor;

    public MediaCursorAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
    }

    public abstract void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor);

    /**
     * 更换数据；旧的Cursor由loader关闭
     */
    public void swapCursor(Cursor newCursor) {
        // Passing null empties the list, since getItemCount then returns 0.
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        cursor.moveToPosition(position);
        bindViewHolder(viewHolder, cursor);
    }
}
