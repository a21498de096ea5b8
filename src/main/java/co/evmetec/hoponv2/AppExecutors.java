package co.evmetec.hoponv2;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Executors shared by the whole app: one thread for database work, so writes keep their order,
 * and a small pool for network calls.
 */
public class AppExecutors {

    private final Executor mDiskIO;

    private final Executor mNetworkIO;

    public AppExecutors() {
        mDiskIO = Executors.newSingleThreadExecutor(r -> daemon(r, "disk-io"));
        mNetworkIO = Executors.newFixedThreadPool(3, r -> daemon(r, "network-io"));
    }

    // Daemon threads, so pending work never keeps the process alive.
    private static Thread daemon(Runnable r, String name) {
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        return thread;
    }

    public Executor diskIO() {
        return mDiskIO;
    }

    public Executor networkIO() {
        return mNetworkIO;
    }
}
