package tech.valnodor.huawei.pictureedit.huawei;

import com.huawei.hiai.vision.common.ConnectionCallback;

/**
 * Keeps the state of the connection to the vision service. The activities forward the service's
 * connect and disconnect events to mConnectionCallback; waitConnect lets a worker thread wait for
 * the connection for a bounded time.
 */
public class HuaweiConnectManager {

    private static final long CONNECT_TIMEOUT_MILLIS = 5000;

    private static final HuaweiConnectManager instance = new HuaweiConnectManager();

    private final Object lock = new Object();
    private boolean connected = false;

    private final ConnectionCallback mConnectionCallback = new ConnectionCallback() {
        @Override
        public void onServiceConnect() {
            synchronized (lock) {
                connected = true;
                lock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnect() {
            synchronized (lock) {
                connected = false;
                lock.notifyAll();
            }
        }
    };

    private HuaweiConnectManager() {
    }

    public static HuaweiConnectManager getInstance() {
        return instance;
    }

    public ConnectionCallback getmConnectionCallback() {
        return mConnectionCallback;
    }

    public boolean isConnected() {
        synchronized (lock) {
            return connected;
        }
    }

    /**
     * Blocks the calling thread, never the main one, until the service connects or the timeout
     * passes.
     */
    public void waitConnect() {
        long end = System.currentTimeMillis() + CONNECT_TIMEOUT_MILLIS;
        synchronized (lock) {
            long left;
            while (!connected && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
