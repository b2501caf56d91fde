/*
 * Builds executors from a fluent TPConfig. The caller sets a thread name, pool type, daemon flag
 * and work queue, then passes the config to getExecutor. The single-thread type gives a one-thread
 * pool, and each thread it creates takes the configured name and daemon flag. Config fields are
 * read when getExecutor runs and when the pool creates a thread.
 */
package shz;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程工具
 */
public final class ThreadHelp {
    private ThreadHelp() {
        throw new IllegalStateException();
    }

    /**
     * 线程池类型
     */
    public enum TPType {
        SINGLE_THREAD_EXECUTOR
    }

    /**
     * 线程池配置
     */
    public static final class TPConfig {
        private final String threadName;
        /**
         * Left unset this is null, and switching on null in getExecutor throws
         * NullPointerException.
         */
        private TPType tpType;
        private boolean daemon;
        /**
         * Handed straight to the pool; ThreadPoolExecutor throws NullPointerException if it is
         * null.
         */
        private BlockingQueue<Runnable> workQueue;

        private TPConfig(String threadName) {
            this.threadName = threadName;
        }

        public static TPConfig of(String threadName) {
            return new TPConfig(threadName);
        }

        public TPConfig tpType(TPType tpType) {
            this.tpType = tpType;
            return this;
        }

        public TPConfig daemon(boolean daemon) {
            this.daemon = daemon;
            return this;
        }

        public TPConfig workQueue(BlockingQueue<Runnable> workQueue) {
            this.workQueue = workQueue;
            return this;
        }
    }

    /**
     * 按配置获取执行器
     */
    public static Executor getExecutor(TPConfig config) {
        switch (config.tpType) {
            case SINGLE_THREAD_EXECUTOR:
                // Core and maximum size 1 with zero keep-alive: one thread runs tasks in queue
                // order. If a bounded queue is full, execute throws RejectedExecutionException
                // under the default policy.
                return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, config.workQueue, r -> {
                    Thread thread = new Thread(r, config.threadName);
                    thread.setDaemon(config.daemon);
                    return thread;
                });
            default:
                // Any type without a case is rejected, with its name as the message.
                throw new IllegalArgumentException(String.valueOf(config.tpType));
        }
    }
}
