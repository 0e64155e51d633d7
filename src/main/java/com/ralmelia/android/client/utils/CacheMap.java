/*
 * Keeps at most a fixed number of key/value pairs and evicts the least recently used one when a
 * new key arrives at capacity. A HashMap finds entries by key, while a doubly linked list through
 * the same entries orders them from most recently used at fHead to least recently used at fTail.
 * Every get or update of an existing key moves its entry to the head. Subclasses learn of each
 * value that is evicted, removed, cleared or replaced through removing.
 */
package com.ralmelia.android.client.utils;

import java.util.HashMap;
import java.util.Set;

public class CacheMap<K,V> {
	private class Entry {
		K				fKey;
		V				fValue;
		CacheMap<K,V>.Entry	fPrev, fNext;

		Entry(K key,V val) {
			fKey	=	key;
			fValue	=	val;
		}
	}

	private int			fCapacity;
	private HashMap<K,CacheMap<K,V>.Entry>	fMap;
	private CacheMap<K,V>.Entry			fHead;
	private CacheMap<K,V>.Entry			fTail;

	public CacheMap(int capacity) {
		fCapacity	=	capacity;
		// Capacities below 2 are raised to 2, so new CacheMap(0) still holds two entries.
		if ( fCapacity < 2 ) {
			fCapacity	=	2;
		}
		
		fMap	=	new HashMap<K,CacheMap<K,V>.Entry>();
	}

	public V get(K key) {
		CacheMap<K,V>.Entry entry	=	fMap.get(key);
		V		result;		
		if ( entry==null ) {
			result	=	null;
		} else {
			moveToHead(entry);
			result	=	entry.fValue;
		}

		return result;
	}

	private void moveToHead(CacheMap<K,V>.Entry entry) {
		removeEntryFromList(entry);
		addEntryToList(entry);
	}

	private void addEntryToList(CacheMap<K,V>.Entry entry) {
		entry.fPrev		=	null;
		entry.fNext		=	fHead;

		if ( fHead!=null ) {
			fHead.fPrev	=	entry;
		}
		fHead		=	entry;

		if ( fTail==null ) {
			fTail	=	entry;
		}
	}

	private void removeEntryFromList(CacheMap<K,V>.Entry entry) {
		if ( entry.fPrev != null ) {
			entry.fPrev.fNext	=	entry.fNext;
		} else {
			fHead		=	entry.fNext;
		}
		if ( entry.fNext != null ) {
			entry.fNext.fPrev	=	entry.fPrev;
		} else {
			fTail		=	entry.fPrev;
		}
	}

	public void put(K key,V val) {
		if ( val==null ) {
			remove(key);

		} else {
			CacheMap<K,V>.Entry entry	=	fMap.get(key);
			if ( entry != null ) {
				// This is a reference comparison, so putting the same object again under its key
				// does not report it to removing.
				if ( entry.fValue != val ) {
					removing(entry.fValue);
				}
				entry.fValue	=	val;
				moveToHead(entry);

			} else {
				// Eviction runs before the insert, so with capacity 2 the calls put(a), put(b),
				// get(a), put(c) drop b, which is then at the tail.
				if ( fMap.size() >= fCapacity ) {
					removeInternal(fTail);
				}

				entry	=	new Entry(key,val);

				addEntryToList(entry);

				fMap.put(key, entry);
			}
		}
	}

	private void removeInternal(CacheMap<K,V>.Entry entry) {
		removing(entry.fValue);

		removeEntryFromList(entry);

		fMap.remove(entry.fKey);
	}

	protected void removing(V value) {
		// subclass may override
	}

	public void remove(K key) {
		CacheMap<K,V>.Entry entry	=	fMap.get(key);
		if ( entry != null ) {
			removeInternal(entry);
		}
	}

	public void clear() {
		CacheMap<K,V>.Entry entry	=	fHead;

		while ( entry != null ) {
			removing(entry.fValue);

			entry	=	entry.fNext;
		}

		fHead			=	null;
		fTail			=	null;

		fMap.clear();
	}

	public Set<K>	getKeys() {
		return fMap.keySet();
	}

}
