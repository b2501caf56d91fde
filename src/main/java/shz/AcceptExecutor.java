/*
 * Runs a repeating job for one item on a single background worker. execute starts the worker,
 * which, while holding one lock, calls consumer for as long as acceptable allows. It then asks
 * stoppable whether to quit, and otherwise parks on a condition until awaken is called or a
 * timeout ends. The volatile flags stop, wait and awake are shared between callers and the worker,
 * and awake covers the gap between the worker deciding to wait and actually waiting. Exceptions
 * thrown by the hooks go to log and do not end the loop.
 */
package shz;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 接受型线程执行器
 * 使用要点:重写 {@link AcceptExecutor#consumer(T)} 方法
 * 慎重重写 {@link AcceptExecutor#acceptable(T)} 方法
 * 慎重重写 {@link AcceptExecutor#stoppable(T)} 方法
 * (若不重写方法,则该线程永不停止,不接受则休眠并等待下次唤醒)
 *
 * @param <T> 接受的类型
 */
public abstract class AcceptExecutor<T> {
    private final String threadName;
    private Executor executor;

    private final Lock lock;

    private final Condition finish;
    private final Condition sleep;
    private final Condition delay;

    /**
     * Starts true so that the first execute call starts the worker; execute and isStop read it
     * without taking the lock.
     */
    private volatile boolean stop = true;
    /**
     * Set by the worker just before it waits on finish; awaken signals only while this is true.
     */
    private volatile boolean wait;
    /**
     * Cleared at the start of each worker pass, so a wake-up that lands before the wait makes the
     * worker skip the wait and run again.
     */
    private volatile boolean awake;

    protected AcceptExecutor(String threadName) {
        this.threadName = threadName;

        lock = new ReentrantLock();

        finish = lock.newCondition();
        sleep = lock.newCondition();
        delay = lock.newCondition();
    }

    protected AcceptExecutor() {
        threadName = AccessibleHelp.identify(getClass());

        lock = new ReentrantLock();

        finish = lock.newCondition();
        sleep = lock.newCondition();
        delay = lock.newCondition();
    }

    /**
     * 是否接收执行工作
     * 如果不接收则迅速进入finish的基本确保
     * 从而避免stoppable方法的无畏循环
     *
     * @param t 当前待处理对象
     * @return 是否可运行
     */
    protected boolean acceptable(T t) {
        return true;
    }

    /**
     * 处理(不可阻塞)
     *
     * @param t 当前待处理对象
     */
    protected abstract void consumer(T t);

    /**
     * 守望线程独占使用(不可阻塞)
     *
     * @param t 当前待处理对象
     * @return 微秒数
     */
    protected long sleepMicroSeconds(T t) {
        return 0L;
    }

    /**
     * 守望线程独占使用(不可阻塞)
     *
     * @param t 当前待处理对象
     * @return 是否可停止
     */
    protected boolean stoppable(T t) {
        return false;
    }

    /**
     * 守望线程独占使用(不可阻塞)
     *
     * @return 最大等待毫秒数
     */
    protected long finishMillis(T t) {
        // A value of 0 or less makes the worker wait on finish with no timeout, until awaken or
        // stop is called.
        return 0L;
    }

    /**
     * 守望线程独占使用(不可阻塞)
     *
     * @return 延迟毫秒数
     */
    protected long delayMillis(T t) {
        // This pause follows every finish wait, including the wake-up caused by stop, so stopping
        // takes up to this long to finish.
        return 500L;
    }

    /**
     * 日志(不可阻塞)
     *
     * @param cause 异常
     */
    protected void log(Throwable cause) {
        cause.printStackTrace();
    }

    /**
     * The item is fixed for the worker's whole life; items passed to later execute calls while it
     * runs are ignored.
     */
    private void run(T t) {
        while (!stop) {
            lock.lock();
            try {
                awake = false;
                for (; ; ) {
                    // stop() can set the flag at any time, so it is checked again before each pass
                    // of the inner loop.
                    if (stop) {
                        break;
                    }
                    boolean acceptable = false;
                    try {
                        acceptable = acceptable(t);
                    } catch (Throwable e) {
                        log(e);
                    }
                    if (!acceptable) {
                        break;
                    }
                    try {
                        consumer(t);
                    } catch (Throwable e) {
                        log(e);
                    }
                    try {
                        long time = sleepMicroSeconds(t);
                        if (time > 0L) {
                            // Nothing signals sleep, so this is a timed pause that releases the
                            // lock while it waits; for example, 2000 gives 2 ms.
                            sleep.await(time, TimeUnit.MICROSECONDS);
                        }
                    } catch (Throwable e) {
                        log(e);
                    }
                }
                if (!stop) {
                    try {
                        // If stoppable returns true, the outer loop ends, and a later execute call
                        // starts a new worker with its item.
                        stop = stoppable(t);
                    } catch (Throwable e) {
                        log(e);
                    }
                }
                if (!stop) {
                    wait = true;
                    // awaken sets awake before it reads wait; checking awake after setting wait
                    // means no wake-up is lost between the two.
                    if (!stop && !awake) {//双重检测,等待前已唤醒则重新检查
                        long time = 0L;
                        try {
                            time = finishMillis(t);
                        } catch (Throwable e) {
                            log(e);
                        }
                        try {
                            if (time > 0L) {
                                finish.await(time, TimeUnit.MILLISECONDS);//唤醒或超时
                            } else {
                                finish.await();//唤醒
                            }
                        } catch (InterruptedException e) {
                            log(e);
                        }
                        time = 0L;
                        try {
                            time = delayMillis(t);
                        } catch (Throwable e) {
                            log(e);
                        }
                        try {
                            if (time > 0L) {
                                // Like sleep, delay is never signalled and only serves as a timed
                                // pause that releases the lock.
                                delay.await(time, TimeUnit.MILLISECONDS);
                            }
                        } catch (InterruptedException e) {
                            log(e);
                        }
                    }
                    wait = false;
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * The unlocked check keeps calls cheap while running, and the second check under the lock
     * ensures that only one worker is started.
     */
    public final void execute(T t) {
        if (stop) {
            try {
                lock.lock();
                if (stop) {
                    stop = false;
                    if (executor == null) {
                        // Built on the first start and reused after each stop, with the thread
                        // name and a work queue of capacity 1.
                        executor = ThreadHelp.getExecutor(
                                ThreadHelp
                                        .TPConfig
                                        .of(threadName)
                                        .tpType(ThreadHelp.TPType.SINGLE_THREAD_EXECUTOR)
                                        .daemon(true)
                                        .workQueue(new LinkedBlockingQueue<>(1))
                        );
                    }
                    executor.execute(() -> run(t));
                }
            } finally {
                lock.unlock();
            }
        }
    }

    private void awaken() {
        awake = true;
        if (wait) {
            // signal 需持有锁
            lock.lock();
            try {
                // This takes the lock, so it succeeds only while the worker is inside an await,
                // which is the only time it lets go of the lock.
                finish.signal();
            } catch (Throwable t) {
                log(t);
            } finally {
                lock.unlock();
            }
        }
    }

    public final void awaken(T t) {
        execute(t);
        // If the worker is already running, t is dropped and only the wake-up takes effect.
        awaken();
    }

    public final boolean isStop() {
        return stop;
    }

    public synchronized void stop() {
        if (!stop) {
            // The stop flag is set before the wake-up, so the woken worker sees it and leaves both
            // loops.
            stop = true;
            awaken();
        }
    }
}
