/*
 * Holds the app's single Room database of passengers, profiles, payment methods, local state and
 * promotions, built lazily on the first getInstance call. A LiveData flag reports when the
 * database file exists. It is set right after building if the file is already on disk, or from
 * Room's onCreate callback when the file is first made. clearDatabase drops the singleton, closes
 * the database and deletes its file, so the next getInstance starts from an empty database.
 */
package co.evmetec.hoponv2.database;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import co.evmetec.hoponv2.AppExecutors;
import co.evmetec.hoponv2.BuildConfig;
import co.evmetec.hoponv2.database.dao.LocalStateDao;
import co.evmetec.hoponv2.database.dao.PassengerDao;
import co.evmetec.hoponv2.database.dao.PassengerProfileDao;
import co.evmetec.hoponv2.database.dao.PaymentMethodDao;
import co.evmetec.hoponv2.database.dao.PromotionsDao;
import co.evmetec.hoponv2.database.entity.LocalStateEntity;
import co.evmetec.hoponv2.database.entity.PassengerEntity;
import co.evmetec.hoponv2.database.entity.PassengerProfileEntity;
import co.evmetec.hoponv2.database.entity.PaymentMethodEntity;
import co.evmetec.hoponv2.database.entity.PromotionEntity;

@Database(
        entities = {
                PassengerEntity.class,
                PassengerProfileEntity.class,
                PaymentMethodEntity.class,
                LocalStateEntity.class,
                PromotionEntity.class },
        version = BuildConfig.DATABASE_VERSION,
        exportSchema = false)
public abstract class HODatabase extends RoomDatabase {

    // Volatile so that the unlocked first check in getInstance sees a fully built instance
    // published by another thread.
    private static volatile HODatabase sInstance;

    public static final String DATABASE_NAME = "evmetec-db";

    public abstract PassengerDao passengerDao();
    public abstract PassengerProfileDao passengerProfileDao();
    public abstract PaymentMethodDao paymentMethodDao();
    public abstract LocalStateDao localStateDao();
    public abstract PromotionsDao promotionsDao();

    // Has no value until it is set, and is only ever set to true. postValue lets it be set from
    // the disk thread.
    private final MutableLiveData<Boolean> mIsDatabaseCreated = new MutableLiveData<>();

    public static HODatabase getInstance(final Context context, final AppExecutors executors) {
        // Double-checked locking: the second check inside the lock stops two threads that both saw
        // null from building two databases.
        if (sInstance == null) {
            synchronized (HODatabase.class) {
                if (sInstance == null) {
                    // The application context is used so the singleton does not hold on to an
                    // activity.
                    sInstance = buildDatabase(context.getApplicationContext(), executors);
                    sInstance.updateDatabaseCreated(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private void updateDatabaseCreated(final Context context) {
        // Marks the database as created only when the file already exists. A fresh database is
        // marked later by onCreate.
        if (context.getDatabasePath(DATABASE_NAME).exists()) {
            setDatabaseCreated();
        }
    }

    private static HODatabase buildDatabase(final Context context,
                                                  final AppExecutors executors) {
        // With the version taken from BuildConfig, any version change that has no migration drops
        // and recreates every table, losing the stored rows.
        return Room.databaseBuilder(context, HODatabase.class, DATABASE_NAME)
                .fallbackToDestructiveMigration()
                .addCallback(new RoomDatabase.Callback() {
                    @Override
                    public void onCreate(@NonNull SupportSQLiteDatabase db) {
                        super.onCreate(db);

                        // Runs on the disk executor and fetches the singleton through getInstance
                        // rather than a captured reference, because the callback is created before
                        // build returns an instance.
                        executors.diskIO().execute(() -> {
                            HODatabase database = HODatabase.getInstance(context, executors);
                            database.setDatabaseCreated();
                        });
                    }
                }).build();
    }

    private void setDatabaseCreated(){
        mIsDatabaseCreated.postValue(true);
    }

    public LiveData<Boolean> getDatabaseCreated() {
        return mIsDatabaseCreated;
    }

    // Clears the singleton first so the next getInstance builds anew, then closes, then deletes
    // the file.
    public synchronized void clearDatabase(Context context) {
        // Takes the same class lock as getInstance, so no new build can start between clearing the
        // reference and deleting the file.
        synchronized (HODatabase.class) {
            sInstance = null;
            close();
            context.deleteDatabase(DATABASE_NAME);
        }
    }

}
