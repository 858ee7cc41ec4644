package JavaVoipCommonCodebaseItf;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the VoIP engine's lock (the maker's native engine can't be had here): the one
 * re-entrant lock that the app takes around its calls into the engine.
 */
public class CLock {

    private static final CLock instance = new CLock();
    private final ReentrantLock lock = new ReentrantLock();

    public static CLock getInstance() {
        return instance;
    }

    public void myLock() {
        lock.lock();
    }

    public void myUnlock() {
        lock.unlock();
    }
}
