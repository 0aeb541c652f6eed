/*
 * Contract shared by the entity adapters: prefix-searched section counts, an _id cursor for the
 * list, and a single-item load by ID.
 */
package hu.privavio.android.ubmgla.db.entity;

import android.database.Cursor;

import hu.privavio.android.ubmgla.models.SectionDataAdapter;

public interface GLDbAdapter<E> {

	public SectionDataAdapter fetchSectionCounts(String searchString,
			boolean compact);

	public Cursor fetchList(String searchString, boolean compact);

	public E fetch(String id);

}
