/*
 * Rotates LocationFYI items through three sets: fUndisplayable holds items still waiting on an
 * image, fUnused holds ready items, and fQueue holds shown items in order of display. The
 * ImageQueue callback moves an item from waiting to ready, and getNextFYI hands items out, stamps
 * them and moves them to the back of fQueue. Items shown more than two minutes ago return to
 * fUnused.
 */
package com.ralmelia.android.client.application;

import com.ralmelia.android.client.data.LocationFYI;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class FYIQueue implements ImageQueue.Callback {
	private HashSet<LocationFYI> fUndisplayable;
	private HashSet<LocationFYI> fUnused;
	private HashSet<LocationFYI> fQueue;

	public FYIQueue() {
		fUndisplayable = new HashSet<LocationFYI>();
		fUnused = new HashSet<LocationFYI>();
		fQueue = new LinkedHashSet<LocationFYI>();
		ImageQueue.sharedQueue().addCallback(this);
	}
	
	/**
	 * Counts only displayable items; items waiting on an image are not included.
	 */
	public int count() {
		return fUnused.size() + fQueue.size();
	}
	
	/**
	 * Replaces only the waiting items whose getInfo equals info. fUnused and fQueue keep their
	 * contents, so new items are added alongside them.
	 */
	public void updateFYIContents(Collection<LocationFYI> contents, boolean	info) {
		// remove undisplayable FYI's that match this type
		HashSet<LocationFYI> tmp = new HashSet<LocationFYI>(contents);
		Iterator<LocationFYI> iter = fUndisplayable.iterator();
		while (iter.hasNext()) {
			LocationFYI item = iter.next();
			if (item.getInfo() == info)
				iter.remove();
		}
		
		// update the list to ensure that all entries are good
		iter = tmp.iterator();
		while(iter.hasNext()) {
			LocationFYI item = iter.next();
				if (!canDisplayFYI(item)) {
					fUndisplayable.add(item);
					iter.remove();
				}
		}
		
		fUnused.addAll(tmp);
	}
	
	private static final long EXPIRE = 120000; /* two minutes from last display */
	
	/**
	 * Example with number 3, two items in fUnused and no expired items: both unused items are
	 * picked at random, leaving i at 1, so the single oldest entry of fQueue is also taken.
	 */
	public Collection<LocationFYI> getNextFYI(int number) {
		HashSet<LocationFYI> retVal = new HashSet<LocationFYI>();
		Iterator<LocationFYI> iter;
		long now = System.currentTimeMillis();
		long expire = now - EXPIRE;
		
		// reclaim loaded FYI's that have expired to the unused list
		iter = fQueue.iterator();
		while (iter.hasNext()) {
			LocationFYI item = iter.next();
			if (item.getTimestamp() < expire) {
				fUnused.add(item);
				iter.remove();
			}
		}
		
		// select random entries from the unused pile
		int i;
		for (i = number ; (i > 0) && !fUnused.isEmpty() ; i--) {
			// The clamp keeps rand a valid index, and the iterator then walks the set to the
			// rand-th element.
			int rand = (int)Math.floor(Math.random() * fUnused.size());
			if (rand >= fUnused.size())
				rand = fUnused.size() - 1;
			iter = fUnused.iterator();
			while (iter.hasNext()) {
				LocationFYI item = iter.next();
				if (rand-- == 0) {
					iter.remove();
					retVal.add(item);
					break;
				}
			}
		}
		
		// grab some of the oldest ones in queue
		if ((i > 0) && !fQueue.isEmpty()) {
			iter = fQueue.iterator();
			while (iter.hasNext() && (i > 0)) {
				LocationFYI item = iter.next();
				i--;
				iter.remove();
				retVal.add(item);
			}
		}
		
		// move all the returned items to the end of the queue
		for (LocationFYI item : retVal) {
			item.setTimestamp(now);
			fQueue.add(item);
		}
		
		return retVal;
	}
	
	/**
	 * An item can be shown if it has text, has no image URL, or its image is already cached; when
	 * the image is not cached, this lookup also queues a fetch for it.
	 */
	private boolean canDisplayFYI(LocationFYI fyi) {
		String text = fyi.getText();
		if ((text != null) && (text.length() > 0))
			return true;
		String url = fyi.getImg_url();
		if ((url == null) || (url.length() == 0))
			return true;
		return ImageQueue.sharedQueue().imageFromURL(url) != null;
	}
	
	@Override
	public void imageQueueLoad(ImageQueue queue, final String url) {
		Iterator<LocationFYI> iter = fUndisplayable.iterator();
		while (iter.hasNext()) {
			LocationFYI fyi = iter.next();
			if (fyi.getImg_url().equalsIgnoreCase(url)) {
				fUnused.add(fyi);
				iter.remove();
			}
		}
	}

	public void clearAll() {
		fUndisplayable.clear();
		fQueue.clear();
		fUnused.clear();
	}
	
}
