/*
 * Gives each list item a fixed ID: the constructor records each object's starting index in mIdMap,
 * and getItemId reports that recorded number rather than the current position, so an item keeps
 * its ID as the list is reordered.
 */
package com.example.android.listviewdragginganimation;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * {@link ArrayAdapter} subclass providing stable ID's for the items
 */
public class StableArrayAdapter<T> extends ArrayAdapter<T> {

	private static final String TAG =
			StableArrayAdapter.class.getName();
	
	final int INVALID_ID = -1;

	/**
	 * Keyed by the item itself, so duplicate items share one entry and the later index wins.
	 */
	HashMap<T, Integer> mIdMap = new HashMap<T, Integer>();
	
	public StableArrayAdapter(Context context, int textViewResourceId,
			List<T> objects) {
		
		super(context, textViewResourceId, objects);
		
		for (int i = 0; i < objects.size(); ++i) {
			
			mIdMap.put(objects.get(i), i);
		}
	}

	@Override
	public long getItemId(int position) {
		
		if (position < 0 || position >= getCount()) {

			return INVALID_ID;
		} else {
		
			T item = getItem(position);
			
			Integer id = mIdMap.get(item);
			
			if (id == null) {
				
				Log.w(TAG, "Item id for item " + item + " is null!");
				
				// An item missing from the map, such as one added after construction, takes the
				// current map size; with three mapped items it gets 3.
				id = mIdMap.size();
				
				mIdMap.put(item, id);
			}
			
			return id;
		}
	}

	@Override
	public boolean hasStableIds() {
		
		return true;
	}
}
