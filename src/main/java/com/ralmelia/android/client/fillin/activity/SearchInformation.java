/*
 * Process-wide singleton holding the category tree for search. refresh picks the first source that
 * has data: the in-memory copy for the same cache key, then the persistent cache, then the model's
 * categories, then built-in per-language data. If it finds data it posts the caller's listener to
 * the UI thread at once, and on each path it also queues a server request. When that request
 * completes, the delegate replaces the tree, records lastModified and the key, rebuilds the lookup
 * map and runs every listener. A failed request runs them with the old data. Listeners stay
 * registered until removeListener is called.
 */
package com.ralmelia.android.client.fillin.activity;

import android.util.Log;

import com.ralmelia.android.client.data.CategoryLabel;
import com.ralmelia.android.client.fillin.RalmeliaModel;
import com.ralmelia.android.client.fillin.RalmeliaSettings;
import com.ralmelia.android.client.server.ServerConnection;
import com.ralmelia.android.client.server.ServerRequest;
import com.ralmelia.android.client.server.ServerV3Category;
import com.ralmelia.android.client.startup.Init;
import com.ralmelia.android.client.utils.UIThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SearchInformation {
	private static SearchInformation gSearchInformation;
	/**
	 * Top-level categories. This stays null until some source supplies a list.
	 */
	private List<CategoryLabel> fCategories;
	/**
	 * As a set, a listener added twice still runs only once. refresh adds listeners but never
	 * removes them.
	 */
	private HashSet<Runnable> fCallback;
	private boolean fLoaded;
	/**
	 * cacheKey and lastModified are set only by a completed request, so the in-memory branch of
	 * refresh needs at least one success first.
	 */
	private String cacheKey;
	private String lastModified;
	/**
	 * Indexes every label in the tree, at any depth, by ident and type, so the children of a
	 * Category can be found.
	 */
	private HashMap<CategoryKey, CategoryLabel> fCatMap;

	private SearchInformation() {
		fCallback = new HashSet<Runnable>();
	}

	private void loadCatMap() {
		fCatMap = new HashMap<CategoryKey, CategoryLabel>();
		loadCatMapInternal(fCategories);
	}

	/**
	 * Depth-first: children go into the map before their parent. When two labels share ident and
	 * type, the one visited later replaces the earlier entry.
	 */
	private void loadCatMapInternal(List<CategoryLabel> labels) {
		if (labels != null) {
			for (CategoryLabel cl : labels) {
				loadCatMapInternal(cl.getLabels());
				fCatMap.put(new CategoryKey(cl), cl);
			}
		}
	}

	public static SearchInformation getInstance() {
		if (gSearchInformation == null) {
			gSearchInformation = new SearchInformation();
		}

		return gSearchInformation;
	}

	/**
	 * Runs each listener directly on the calling thread, unlike refresh, which posts to the UI
	 * thread. It marks the data loaded even after a failure.
	 */
	private void triggerLoaded() {
		fLoaded = true;
		for (Runnable r : fCallback) {
			r.run();
		}
	}

	public void addListener(Runnable r) {
		if (r != null) {
			fCallback.add(r);
		}
	}

	public void removeListener(Runnable r) {
		fCallback.remove(r);
	}

	public boolean hasLoadedCategories() {
		return fLoaded;
	}

	/**
	 * Equality uses ident and type only. Two null types count as equal, and the name is ignored.
	 */
	private static class CategoryKey {
		private int fIdent;
		private String fType;

		private CategoryKey(CategoryLabel cl) {
			fIdent = cl.getIdent();
			fType = cl.getType();
		}

		private CategoryKey(Category c) {
			this(c.fLabel);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + fIdent;
			result = prime * result + ((fType == null) ? 0 : fType.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CategoryKey other = (CategoryKey) obj;
			if (fIdent != other.fIdent)
				return false;
			if (fType == null) {
				if (other.fType != null)
					return false;
			} else if (!fType.equals(other.fType))
				return false;
			return true;
		}
	}

	public static class Category {
		private CategoryLabel fLabel;
		private boolean fHasChildren;

		/**
		 * Whether the label has children is computed once, when the wrapper is made.
		 */
		private Category(CategoryLabel label) {
			fLabel = label;
			fHasChildren = ((label.getLabels() != null) && (label.getLabels().size() > 0));
		}

		public int getIdent() {
			return fLabel.getIdent();
		}

		public int getColor() {
			return fLabel.getColor();
		}

		public String getImgUrl() {
			return fLabel.getImgUrl();
		}

		public String getName() {
			return fLabel.getName();
		}

		public boolean hasChildren() {
			return fHasChildren;
		}
	}

	/**
	 * Null gives null and an empty list gives an empty list. Each call makes new Category
	 * wrappers.
	 */
	private List<Category> convertList(List<CategoryLabel> list) {
		List<Category> result;
		if (list == null) {
			result = null;
		} else {
			ArrayList<Category> ret = new ArrayList<Category>(list.size());
			for (CategoryLabel cl : list) {
				ret.add(new Category(cl));
			}

			result = ret;
		}

		return result;
	}

	/**
	 * A null parent gives the top level. Otherwise the parent's label is found through fCatMap and
	 * its children are wrapped; the result is null if the key is unknown or the label has no child
	 * list. This relies on fCatMap, which refresh's non-memory path and a completed request build.
	 */
	public List<Category> getCategoryForParent(Category parent) {
		List<Category> result;

		if (parent == null) {
			result = convertList(fCategories);
		} else {
			CategoryLabel cl = fCatMap.get(new CategoryKey(parent));
			result = (cl == null) ? null : convertList(cl.getLabels());
		}

		return result;
	}

	public CategoryLabel getCategoryLabelForCategory(Category c) {
		return c.fLabel;
	}

	public void refresh(Runnable withNotification) {
		if (withNotification == null) {
			throw new IllegalArgumentException("Invalid null value for parameter withNotification");
		}

		addListener(withNotification);
		// This local shadows the field, and the comparison on the next line is against the field,
		// which holds the key of the last completed request.
		String cacheKey = ServerV3Category.cacheKey();
		SearchInformationDelegate delegate = new SearchInformationDelegate(cacheKey);
		ServerV3Category request;

		if (cacheKey.equals(this.cacheKey)) {
			// Categories for this key are already in memory; show them first.

			request = new ServerV3Category(delegate, fCategories, lastModified);
			// The in-memory branch neither replaces fCategories nor rebuilds fCatMap, because both
			// already match this key.
			UIThread.executeInUIThread(withNotification);
			// Revalidate against the server.
			ServerConnection.getInstance().enqueueRequest(request);

			Log.v("Ralmelia", "CategoryRequest: Using memory cached data with validation");
		} else {
			try {
				// Reading the persistent cache can throw IOException or ClassNotFoundException;
				// both catches fall back the same way.
				request = ServerV3Category.createFromCache(cacheKey, delegate);
				fCategories = request.getCategories();
				// If the cache holds no categories, nothing is posted now, and the listener runs
				// only when the request finishes.
				if (fCategories != null) {
					UIThread.executeInUIThread(withNotification);
				}
				ServerConnection.getInstance().enqueueRequest(request);

				Log.v("Ralmelia", "CategoryRequest: Using persistent cached data with validation");
			} catch (IOException ioe) {
				RalmeliaModel model = RalmeliaModel.sharedInstance();
				List<CategoryLabel> temp = model.getCategories();
				// The model's list replaces fCategories only when it is not null, so an earlier
				// list survives.
				if (temp != null) {
					fCategories = temp;
				}
				if (fCategories != null) {
					// We are in business.
					UIThread.executeInUIThread(withNotification);
					request = new ServerV3Category(delegate);
					ServerConnection.getInstance().enqueueRequest(request);

					Log.v("Ralmelia", "CategoryRequest: Using cached mobile init with validation");
				} else {
					// We need to load some hard coded data.

					Init init = new Init();

					// Last fallback: categories built into the app for the configured internal
					// language.
					fCategories = init.getCategoriesForLanguage(RalmeliaSettings.sharedInstance().getInternalLanguage());
					if (fCategories != null) {
						UIThread.executeInUIThread(withNotification);
					}

					ServerConnection.getInstance().enqueueRequest(new ServerV3Category(delegate));

					Log.v("Ralmelia", "CategoryRequest: Using static data with validation");
				}
			} catch (ClassNotFoundException cnfe) {
				RalmeliaModel model = RalmeliaModel.sharedInstance();
				List<CategoryLabel> temp = model.getCategories();
				if (temp != null) {
					fCategories = temp;
				}
				if (fCategories != null) {
					// We are in business.
					UIThread.executeInUIThread(withNotification);
					ServerConnection.getInstance().enqueueRequest(new ServerV3Category(delegate));

					Log.v("Ralmelia", "CategoryRequest: Using cached mobile init with validation");
				} else {
					// We need to load some hard coded data.

					Init init = new Init();

					fCategories = init.getCategoriesForLanguage(RalmeliaSettings.sharedInstance().getInternalLanguage());
					if (fCategories != null) {
						UIThread.executeInUIThread(withNotification);
					}

					ServerConnection.getInstance().enqueueRequest(new ServerV3Category(delegate));

					Log.v("Ralmelia", "CategoryRequest: Using static data with validation");
				}
			}
			// Whichever case replaced the categories above, the lookup map follows them.
			loadCatMap();
		}
	}

	/**
	 * Keeps the key from the moment of the request, so the singleton's key changes only when that
	 * request succeeds.
	 */
	private class SearchInformationDelegate implements ServerRequest.Delegate {
		private String cacheKey;

		public SearchInformationDelegate(String theCacheKey) {
			super();
			if (theCacheKey == null) {
				throw new NullPointerException("Invalid value for parameter \"theCacheKey\"");
			}

			cacheKey = theCacheKey;
		}

		public void requestCompleted(ServerRequest req) {
			Log.v("Ralmelia", "CategoryRequest: completed successfully");
			// The whole tree is replaced, so wrappers made earlier still hold labels from the old
			// tree.
			fCategories = ((ServerV3Category) req).getCategories();
			lastModified = ((ServerV3Category) req).getLastModified();
			SearchInformation.this.cacheKey = cacheKey;
			loadCatMap();
			triggerLoaded();
		}

		public void requestFailed(ServerRequest req, Throwable ex) {
			// Previous categories are kept. Listeners still run so screens waiting for data can
			// refresh with what is there.
			triggerLoaded();
		}

		public void requestFailed(ServerRequest req, Throwable ex, byte[] data) {
			// The extra data is ignored, and the failure is handled like the two-argument form.
			requestFailed(req, ex);
		}
	}
}
