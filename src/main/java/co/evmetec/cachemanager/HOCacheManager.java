package co.evmetec.cachemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import co.evmetec.common.HOCrashManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Cache Manager for JSON based objects
 * using Gson as serializer and the app cache directory as a local storage
 */

public class HOCacheManager {

    public interface SaveCallback {
        void onComplete(boolean result);
    }

    public interface FetchCallback<T> {
        void onFailure(Throwable error);
        void onSuccess(T item);
        void onCanceled();
    }

    private final static String CACHE_MANAGER_KEY = "cacheManager";
    private final static String CACHE_MANGER_VERSION_KEY = "CacheVersion";
    private Gson mGson;
    private static HOCacheManager instance;
    private SharedPreferences sharedPreferences;
    private File cacheDir;
    private String localString;


    /**
     * Both the preferences file name and the cache subdirectory include the default locale, so
     * each locale has a separate cache.
     */
    private HOCacheManager(final Context context, final Gson gson) {
        mGson = gson;
        if (mGson==null){
            mGson=new Gson();
        }
        localString = Locale.getDefault().toString();
        sharedPreferences = context.getSharedPreferences(CACHE_MANAGER_KEY + localString, Context.MODE_PRIVATE);
        cacheDir = new File(context.getCacheDir(), localString);
        cacheDir.mkdir();
    }

    /**
     * A new instance is built when none exists or when the default locale changed. gson is used
     * only in that case, and null falls back to a default Gson.
     */
    public static HOCacheManager getInstance(final Context context, final Gson gson ) {
        if (instance == null) {
            instance = new HOCacheManager(context, gson);
        } else {
            if (!instance.localString.equals(Locale.getDefault().toString())) {
                instance = new HOCacheManager(context, gson);
            }
        }
        return instance;
    }

    /**
     * get instance of the singleton , if Gson is not provided than created here
     */
    @Deprecated
    public static HOCacheManager getInstance(final Context context ) {
        if (instance == null) {
            instance = new HOCacheManager(context, null);
        } else {
            if (!instance.localString.equals(Locale.getDefault().toString())) {
                instance = new HOCacheManager(context, null);
            }
        }
        return instance;
    }

    /**
     * Only a strictly newer version takes effect. It clears every preferences entry, including
     * expirations and setString values, so existing files stop counting as cached.
     */
    public void setCacheVersion(long versionTime){
        long currentVersionTime=sharedPreferences.getLong(CACHE_MANGER_VERSION_KEY,0);
        if (versionTime>currentVersionTime){
            sharedPreferences.edit().clear().putLong(CACHE_MANGER_VERSION_KEY,versionTime).apply();
        }
    }

    /**
     * check if an object is in the local storage
     * and not expired
     *
     * @param cacheID the unique ID of the object
     * @return true if the object is in the memory
     * and not expired
     */
    public boolean isInCache(String cacheID,boolean allowExpired) {
        // An expiration of 0 means no entry. A hit needs a recorded expiration and a non-empty
        // file. allowExpired skips only the time check.
        long exp = sharedPreferences.getLong(cacheID, 0);
        boolean isExp = exp != 0;
        Date expTime = new Date(exp);
        boolean isValid = expTime.after(Calendar.getInstance().getTime());
        File file = new File(cacheDir, cacheID);
        boolean isFileExists = file.exists() && file.length() > 0;
        return (isValid || allowExpired) && isFileExists && isExp;
    }

    /**
     * check if an object has an expiration date recorded,
     * whether expired or not
     *
     * @param cacheID the unique ID of the object
     * @return true if an expiration date is recorded for the object
     */
    public boolean isInCache(String cacheID) {
        // Does not look at the file, so this can be true after removeFromCache.
        long exp = sharedPreferences.getLong(cacheID, 0);
        return exp != 0;
    }

    public boolean isValid(String cacheID) {
        // A missing entry reads as 0, the epoch, so it counts as not valid.
        long exp = sharedPreferences.getLong(cacheID, 0);
        Date expTime = new Date(exp);
        return expTime.after(Calendar.getInstance().getTime());
    }


    /**
     * delete the whole cache
     */
    public void clearCache() {
        // Clears preferences only. Files stay on disk but are no longer seen as cached, and stored
        // strings and the cache version are lost too.
        sharedPreferences.edit().clear().apply();
    }

    /**
     * remove an object from the local storage
     *
     * @param cacheID the unique ID of the object
     */
    @Deprecated
    public void removeFromCache(String cacheID) {
        // Deletes only the file. The recorded expiration stays, so the one-argument isInCache
        // still reports the entry.
        File file = new File(cacheDir, cacheID);
        if (file.exists() && file.length() > 0) {
            file.delete();
        }
    }

    /**
     * put an object in the local storage
     *
     * @param cacheID the unique ID of the object
     * @param expDate the expiration date of the object
     * @param object  the object to cache
     */
    @Deprecated
    public <T> void putInCache(String cacheID, Date expDate, T object) {
        new CacheSaveTask<>(cacheID, expDate, object, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * put an object in the local storage
     *
     * @param cacheID      the unique ID of the object
     * @param expDate      the expiration date of the object
     * @param object       the object to cache
     * @param saveCallback a callback to indicated that the operation finished and the status of the write opertion
     */
    public <T> void AsyncPutInCache(String cacheID, Date expDate, T object, SaveCallback saveCallback) {
        new CacheSaveTask<>(cacheID, expDate, object, saveCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * get an object from the local storage asynchronously
     * check if the the cacheID is in the local storage in none the callback will be fired with RuntimeException("not in cache") error
     *
     * @param cacheID             the object cacheID in the local storage
     * @param simpleObjectFetchCallback a callback to fire when the operation will finish and will deliver the object or throw a error if occurred
     * @param cls                 the class of the object to return
     * @param <T>                 same as the cls param
     */
    public <T> AsyncTask fetchFromCache(String cacheID, boolean allowExpired, Class<T> cls, FetchCallback<T> simpleObjectFetchCallback) {
        // On a miss, onFailure runs on the caller's thread and null is returned. On a hit, the
        // returned task can be cancelled.
        AsyncTask res = null;
        if (isInCache(cacheID,allowExpired)) {
            LoadCacheTask loadCacheTask = new LoadCacheTask<>(cls, cacheID, simpleObjectFetchCallback);
            loadCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            res = loadCacheTask;
        } else {
            simpleObjectFetchCallback.onFailure(new RuntimeException("not in cache"));
        }
        return res;
    }

    /**
     * get an object from the local storage asynchronously
     * check if the the cacheID is in the local storage in none the callback will be fired with RuntimeException("not in cache") error
     *
     * @param cacheID             the object cacheID in the local storage
     * @param simpleObjectFetchCallback a callback to fire when the operation will finish and will deliver the object or throw a error if occurred
     * @param cls                 the class of the object to return
     * @param <T>                 same as the cls param
     */
    @Deprecated
    public <T> AsyncTask fetchFromCache(String cacheID, Class<T> cls, FetchCallback<T> simpleObjectFetchCallback) {
        return fetchFromCache(cacheID,false,cls,simpleObjectFetchCallback);
    }


    /**
     * get an object from the local storage synchronous
     * check if the the cacheID is in the local storage
     *
     * @param cacheID the object cacheID in the local storage
     * @param cls     the class of the object to return
     * @param <T>     same as the cls param
     */
    public <T> T syncFetchFromCache(String cacheID,boolean allowExpired, Class<T> cls) {
        // Returns null on a miss or on a read or parse failure. Failures are sent to
        // HOCrashManager.
        T res = null;
        if (isInCache(cacheID,allowExpired)) {
            FileReader fileReader = null;
            File file = new File(cacheDir, cacheID);
            try {
                fileReader = new FileReader(file);
                res = mGson.fromJson(fileReader, cls);

            } catch (JsonSyntaxException | UnsupportedOperationException | IOException e) {
                e.printStackTrace();
                HOCrashManager.getInstance().logException(e);
                return null;
            } finally {
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return res;
    }


    /**
     * get an object from the local storage synchronous
     * check if the the cacheID is in the local storage
     *@Deprecated
     * @param cacheID the object cacheID in the local storage
     * @param cls     the class of the object to return
     * @param <T>     same as the cls param
     */
    @Deprecated
    public <T> T syncFetchFromCache(String cacheID,  Class<T> cls) {
        return syncFetchFromCache(cacheID,false,cls);
    }

    /**
     * put an object in the cache sync
     * @param cacheID the object cacheID in the local storage
     * @param expDate expire date when the value is not valid anymore
     * @param object the object to save to cache
     * @param <T> the object type
     */
    public synchronized  <T> void syncPutInCache(String cacheID, Date expDate, T object) throws IOException {
        //Ensure the old cache value will be deleted when epic fails
        sharedPreferences.edit().remove(cacheID).apply();
        // The old expiration is already removed, so if anything below throws, the entry reads as
        // absent.
        File file = new File(cacheDir, cacheID);
        //deleting the old file ensure that we get the new one
        if (file.exists()) {
            boolean isFileSuccessDeleted = file.delete();
            if (!isFileSuccessDeleted) {
                throw new IOException("fail to delete old file");
            }

        }
        FileWriter writer = new FileWriter(file);
        try {
            mGson.toJson(object, writer);
        } finally {
            writer.close();
        }
        // The expiration is recorded only after the file has been fully written.
        sharedPreferences.edit().putLong(cacheID, expDate.getTime()).apply();
    }

    /**
     * Sets the expiration to now: isValid turns false, but reads with allowExpired still return
     * the file. The key is used as the cacheID.
     */
    public void setExpired(final String serverUrl) {
        sharedPreferences.edit().putLong(serverUrl, System.currentTimeMillis()).apply();
    }

    /**
     * Stored alongside expirations, so clearCache and a newer setCacheVersion erase these values
     * too.
     */
    public  void setString(String key, String value){
        sharedPreferences.edit().putString(key, value).apply();
    }

    public String getString(String key){
        return sharedPreferences.getString(key, null);
    }

    /**
     * The constructor runs on the caller's thread, so the old expiration is gone before the write
     * is queued. The new expiration is recorded only when the write succeeds.
     */
    public class CacheSaveTask<T> extends AsyncTask<Void, Void, Boolean> {
        private File file;
        private String cacheID;
        private Date expireAt;
        private T object;
        private SaveCallback saveCallback;

        public CacheSaveTask(String cacheID, Date expireAt, T object, SaveCallback callback) {
            //Ensure the old cache value will be deleted when epic fails
            sharedPreferences.edit().remove(cacheID).apply();
            this.expireAt = expireAt;
            this.cacheID = cacheID;
            this.object = object;
            file = new File(cacheDir, cacheID);
            this.saveCallback = callback;

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            //deleting the old file ensure that we get the new one
            if (file.exists()) {
                boolean isFileSuccessDeleted = file.delete();
                if (!isFileSuccessDeleted) {
                    // Returns false here. The entry stays absent because the constructor already
                    // removed its expiration.
                    return false;
                }

            }
            try {
                FileWriter writer = new FileWriter(file);
                try {
                    mGson.toJson(object, writer);
                } finally {
                    writer.close();
                }
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                // Runs on the main thread after the background write finishes.
                sharedPreferences.edit().putLong(cacheID, expireAt.getTime()).apply();
            }
            if (saveCallback != null) {
                saveCallback.onComplete(aBoolean);
            }
        }

    }

    /**
     * Reads the file on a pool thread and calls the callback on the main thread. A cancelled task
     * calls onCanceled instead of onSuccess.
     */
    public class LoadCacheTask<T> extends AsyncTask<Void, Void, Object> {
        private File file;
        private Class<T> cls;
        FetchCallback<T> simpleObjectFetchCallback;


        public LoadCacheTask(Class<T> cls, String cacheID, FetchCallback<T> simpleObjectFetchCallback) {
            this.simpleObjectFetchCallback = simpleObjectFetchCallback;
            file = new File(cacheDir, cacheID);
            this.cls = cls;
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object res = null;
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(file);
                res = mGson.fromJson(fileReader, cls);

            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                return e;

            } finally {
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            return res;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (o instanceof Throwable){
                simpleObjectFetchCallback.onFailure((Throwable)o);
            }else{
                simpleObjectFetchCallback.onSuccess((T) o);
            }
        }

        @Override
        protected void onCancelled(Object o) {
            super.onCancelled(o);
            simpleObjectFetchCallback.onCanceled();
        }



    }

}
