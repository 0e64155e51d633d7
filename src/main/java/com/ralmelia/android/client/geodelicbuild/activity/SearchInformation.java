package com.ralmelia.android.client.geodelicbuild.activity;

import android.util.Log;

import com.ralmelia.android.client.data.CategoryLabel;
import com.ralmelia.android.client.geodelicbuild.RalmeliaModel;
import com.ralmelia.android.client.geodelicbuild.RalmeliaSettings;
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

/**
 * Process-wide store of the category tree, shared by the search screens. It keeps one listener
 * set, and every listener runs on each load, success or failure.
 */
public class SearchInformation 
{
   public static class Category
   {
      private CategoryLabel fLabel;
      private boolean fHasChildren;
      
      private Category(CategoryLabel l)
      {
         fLabel = l;
         // Computed once here, so later changes to the label's children are not reflected.
         fHasChildren = l.getLabels() != null && l.getLabels().size() > 0;
      }
      
      public int getIdent() { return fLabel.getIdent(); }
      public int getColor() { return fLabel.getColor(); }
      public String getImgUrl() { return fLabel.getImgUrl(); }
      public String getName() { return fLabel.getName(); }
      
      public boolean hasChildren() { return fHasChildren; }
   }

   private static SearchInformation gSearchInformation;

   /**
    * A set, so adding the same Runnable twice still runs it once per load.
    */
   private HashSet<Runnable> fCallback = new HashSet<Runnable>();
   private List<CategoryLabel> fCategories;
   private HashMap<CategoryKey, CategoryLabel> fCatMap;
   private String lastModified;
   private String cacheKey;
   private boolean fLoaded;

   /**
    * Private construction
    */
   private SearchInformation()
   {
   }
   
   /**
    * Create a map for children lookup
    */
   private void loadCatMap()
   {
      // Rebuilt from scratch whenever the categories are replaced, so categories dropped by the
      // server disappear from lookups.
      fCatMap = new HashMap<CategoryKey, CategoryLabel>();
      loadCatMapInternal(fCategories);
   }
   
   /**
    * Helper method for loadCatMap. This is a recursive method that
    * can top out the stack if the data set gets to large
    *
    */
   private void loadCatMapInternal(List<CategoryLabel> labels)
   {
      if (labels != null)
      {
         for(CategoryLabel cl : labels)
         {
            loadCatMapInternal(cl.getLabels());
            // Children are stored before their parent. Labels with equal ident and type overwrite
            // each other, and the last one seen wins.
            fCatMap.put(new CategoryKey(cl), cl);
         }
      }
   }

   /**
    * Return the instance of the singleton
    *
    */
   public static SearchInformation getInstance()
   {
      // Not synchronized: it is only safe when all callers are on one thread.
      if (gSearchInformation == null)
      {
         gSearchInformation = new SearchInformation();
      }
      return gSearchInformation;
   }

   /**
    * Mark the categories as loaded and notify the listeners
    *
    */
   private void triggerLoaded()
   {
      // Set even when the request failed, so hasLoadedCategories() means "an attempt finished",
      // not "data is present".
      fLoaded = true;
      for(Runnable r : fCallback)
      {
         r.run();
      }
   }

   /**
    * Add a runnable to be run after data is loaded
    *
    */
   public void addListener(Runnable r)
   {
      // A null listener is ignored rather than stored.
      if (r != null)
      {
         fCallback.add(r);
      }
   }
   
   /**
    * Remove a listener for category loads
    */
   public void removeListener(Runnable r)
   {
      fCallback.remove(r);
   }

   /**
    * True if the list of categories has been loaded.
    */
   public boolean hasLoadedCategories()
   {
      return fLoaded;
   }

   /**
    * Helper for converting a list of labels (which are actually categories)
    * to a list of real categories
    *
    */
   private List<Category> convertList(List<CategoryLabel> list)
   {
      // A null input gives null, not an empty list. Callers such as doDrillDown use null to mean
      // "nothing to show".
      ArrayList<Category> ret = null;
      if (list == null)
      {
         ret = null;
      }
      else
      {
         ret = new ArrayList<Category>(list.size());
         for(CategoryLabel cl : list)
         {
            ret.add(new Category(cl));
         }
      }
      return ret;
   }

   /**
    * Get children category for a given parent
    *
    */
   public List<Category> getCategoryForParent(Category parent)
   {
      List<Category> ret = null;
      if (parent == null)
      {
         ret = convertList(fCategories);
      }
      else
      {
         // Lookup is by ident and type only, so any Category wrapping an equal label finds the
         // stored entry.
         CategoryLabel cl = fCatMap.get(new CategoryKey(parent));
         ret = cl == null ? null : convertList(cl.getLabels());
      }
      return ret;
   }

   /**
    * Return the underlying category label for the category.
    */
   public CategoryLabel getCategoryLabelForCategory(Category c)
   {
      return c.fLabel;
   }

   /**
    * Delegate used by the ServerV3Category request.
    *
    */
   private class SearchInformationDelegate implements ServerRequest.Delegate
   {
      /**
       * Captured when the request is made and copied to the outer cacheKey only on success, so a
       * failed request never marks the memory cache valid.
       */
      private String cacheKey;

      public SearchInformationDelegate(String theCacheKey)
      {
         if (theCacheKey == null)
         {
            throw new NullPointerException("Invalid value for parameter \"theCacheKey\"");
         }
         cacheKey = theCacheKey;
      }

      public void requestCompleted(ServerRequest req)
      {
         Log.v("Ralmelia", "CategoryRequest: completed successfully");
         fCategories = ((ServerV3Category)req).getCategories();
         lastModified = ((ServerV3Category)req).getLastModified();
         SearchInformation.this.cacheKey = cacheKey;
         loadCatMap();
         triggerLoaded();
      }

      public void requestFailed(ServerRequest req, Throwable ex)
      {
         // Failure still notifies listeners so screens can stop waiting. fCategories keeps
         // whatever the fallback path loaded.
         triggerLoaded();
      }

      public void requestFailed(ServerRequest req, Throwable ex, byte[] data)
      {
         requestFailed(req, ex);
      }
   }

   /**
    * This method attempts to refresh in order from:
    *
    * Current Memory Cache
    * Previous Disk Cache
    * Previous Mobile Init
    * Local Server Init
    */
   public void refresh(Runnable withNotification)
   {
      if (withNotification == null)
      {
         throw new IllegalArgumentException("Invalid null value for parameter withNotification");
      }

      // Registered before any request is queued, so it cannot miss the completion of this refresh.
      addListener(withNotification);
      
      String cacheKey = ServerV3Category.cacheKey();
      SearchInformationDelegate delegate = new SearchInformationDelegate(cacheKey);

      //Case #1, the memory cache is still valid for this key
      if (cacheKey.equals(this.cacheKey))
      {
         ServerV3Category request = new ServerV3Category(delegate, fCategories, this.lastModified);
         UIThread.executeInUIThread(withNotification);
         ServerConnection.getInstance().enqueueRequest(request);
         Log.v("Ralmelia", "CategoryRequest: Using memory cached data with validation");
      }
      else
      {
         try
         {
           ServerV3Category request = ServerV3Category.createFromCache(cacheKey, delegate);
           fCategories = request.getCategories();
           // The cache file may hold no categories. The request is still queued so the server can
           // supply them, but the screen is not notified early.
           if (fCategories != null)
           {
              UIThread.executeInUIThread(withNotification);
           }
           ServerConnection.getInstance().enqueueRequest(request);
           Log.v("Ralmelia", "CategoryRequest: Using persistent cached data with validation");
         }
         catch(IOException | ClassNotFoundException e)
         {
            RalmeliaModel gs = RalmeliaModel.sharedInstance();
            //Case #3, mobile init in the App
            List<CategoryLabel> temp = gs.getCategories();
            // Replaces fCategories only when the app already has categories, so a null result
            // keeps what an earlier case loaded.
            if (temp != null)
            {
               fCategories = temp;
            }
            if (fCategories != null)
            {
               UIThread.executeInUIThread(withNotification);
               ServerV3Category c = new ServerV3Category(delegate);
               ServerConnection.getInstance().enqueueRequest(c);
               Log.v("Ralmelia", "CategoryRequest: Using cached mobile init with validation");
            }
            else
            {
               //Case #4, no cached categories, use the static data and validate with the server
               Init init = new Init();
               fCategories = init.getCategoriesForLanguage(RalmeliaSettings.sharedInstance().getInternalLanguage());
               if (fCategories != null)
               {
                  UIThread.executeInUIThread(withNotification);
               }
               ServerConnection.getInstance().enqueueRequest( new ServerV3Category(delegate));
               Log.v("Ralmelia", "CategoryRequest: Using static data with validation");
            }
         }
         // Whichever case replaced the categories above, the lookup map follows them.
         loadCatMap();
      }
   }

   /**
    * Private helper class used for hashing
    */
   private static class CategoryKey
   {
      private int fIdent;
      private String fType;

      private CategoryKey(CategoryLabel cl)
      {
         this.fIdent = cl.getIdent();
         this.fType = cl.getType();
      }

      private CategoryKey(Category c)
      {
         this(c.fLabel);
      }

      @Override
      public int hashCode()
      {
         final int prime = 31;
         int result = 1;
         result = prime * result + fIdent;
         result = prime * result + ((fType == null) ? 0 : fType.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj)
      {
         boolean result = true;
         if (this == obj)
         {
            result = true;
         }
         else
         if (obj == null)
         {
            result = false;
         }
         else
         if (getClass() != obj.getClass())
         {
            result = false;
         }
         else
         {
            CategoryKey other = (CategoryKey)obj;
            if (fIdent != other.fIdent)
            {
               result = false;
            }
            else
            if (fType == null)
            {
               if (other.fType != null)
               {
                  return false;
               }
            }
            else
            if (!fType.equals(other.fType))
            {
               return false;
            }
         }
         return result;
      }
   }
}
