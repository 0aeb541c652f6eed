/*
 * Data-less Cursor that only tracks a row count and a current position, letting the full-list drug
 * adapter run through CursorAdapter without loading rows. It exposes one column, _id, but every
 * value getter returns null or 0. Callers read the position instead and turn it into a one-based
 * row number through getValue. Observer and notification methods do nothing, so the cursor never
 * reports changes.
 */
package hu.privavio.android.ubmgla.adapters;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

public class FastCursor implements Cursor{
	
	/**
	 * Current zero-based row; it starts at 0 rather than before the first row, and close sets it
	 * to -1.
	 */
	private int index = -1;
	
	private int count = -1;
	
	private boolean isClosed = true;
	
	/**
	 * A count of 0 gives an empty cursor whose move methods all return false.
	 */
	public FastCursor(int count) {
		this.count = count;
		this.index = 0;
		this.isClosed = false;
	}
	
	/**
	 * Maps a zero-based cursor position to the one-based row position.
	 */
	public int getValue(int position) {
		return position + 1;
	}

	@Override
	public void close() {
		// After close the count is -1, so every move check fails.
		index = -1;
		count = -1;
		isClosed = true;
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {		
	}

	@Override
	public void deactivate() {
		
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		return null;
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public int getColumnIndex(String columnName) {
		// Only _id is known, at column 0; any other name gives -1.
		if (columnName.equals("_id")) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public int getColumnIndexOrThrow(String columnName)
			throws IllegalArgumentException {
		if (columnName.equals("_id")) {
			return 0;
		} else {
			throw new IllegalArgumentException("Column name does not exists " + columnName);
		}
	}

	@Override
	public String getColumnName(int columnIndex) {
		if (columnIndex == 0) {
			return "_id";
		} else {
			return null;
		}
	}

	@Override
	public String[] getColumnNames() {
		return new String[]{"_id"};
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public double getDouble(int columnIndex) {
		return 0;
	}

	@Override
	public Bundle getExtras() {
		return null;
	}

	@Override
	public float getFloat(int columnIndex) {
		return 0;
	}

	@Override
	public int getInt(int columnIndex) {
		return 0;
	}

	@Override
	public long getLong(int columnIndex) {
		return 0;
	}

	@Override
	public Uri getNotificationUri() {
		return null;
	}

	@Override
	public int getPosition() {
		return index;
	}

	@Override
	public short getShort(int columnIndex) {
		return 0;
	}

	@Override
	public String getString(int columnIndex) {
		return null;
	}

	@Override
	public int getType(int columnIndex) {
		return Cursor.FIELD_TYPE_INTEGER;
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return false;
	}

	@Override
	public boolean isAfterLast() {
		return index >= count;
	}

	@Override
	public boolean isBeforeFirst() {
		return index < 0;
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	@Override
	public boolean isFirst() {
		return index == 0;
	}

	@Override
	public boolean isLast() {
		return index == count - 1;
	}

	@Override
	public boolean isNull(int columnIndex) {
		// Only column 0 counts as non-null, although getInt and the other getters return 0 for it.
		return !(columnIndex == 0);
	}

	@Override
	public boolean move(int offset) {
		// Moves only when the target stays inside 0..count-1; e.g. with count 3 at index 2,
		// move(1) returns false and leaves the index at 2.
		if (index + offset >= 0 && index + offset < count) {
			index += offset;
			return true;
		}
		return false;
	}

	@Override
	public boolean moveToFirst() {
		if (count > 0) {
			index = 0;
			return true;
		}
		return false;
	}

	@Override
	public boolean moveToLast() {
		if (count > 0) {
			index = count-1;
			return true;
		}
		return false;
	}

	@Override
	public boolean moveToNext() {
		// Stops at the last row instead of stepping past it, so isAfterLast stays false after a
		// moveToNext loop.
		if (index < count -1) {
			index++;
			return true;
		}
		return false;
	}

	@Override
	public boolean moveToPosition(int position) {
		// Out-of-range positions leave the index unchanged rather than moving before the first row
		// or after the last.
		if (count > 0 && position >= 0 && position < count) {
			index = position;
			return true;
		}
		return false;
	}

	@Override
	public boolean moveToPrevious() {
		if (index > 0) {
			index --;
			return true;
		}
		return false;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {		
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public boolean requery() {
		// There is nothing to reload, so requery reports failure.
		return false;
	}

	@Override
	public Bundle respond(Bundle extras) {
		return null;
	}

	/**
	 * Extras are not kept, as getExtras always returns null.
	 */
	@Override
	public void setExtras(Bundle extras) {
	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		
	}

}
