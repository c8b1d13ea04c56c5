/*
 * Stand-in for Google Play services' data buffers (play-services-base): the items of one result,
 * released by close.
 */
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.List;

public class DataBuffer<T> {
	private final List<T> mItems;

	public DataBuffer(List<T> items) {
		mItems = new ArrayList<T>(items);
	}

	public int getCount() {
		return mItems.size();
	}

	public T get(int i) {
		return mItems.get(i);
	}

	public void close() {
		mItems.clear();
	}
}
