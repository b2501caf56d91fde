/*
 * Tests a worker-thread executor driven by subclass hooks. Drain reports work while the queue is
 * non-empty and consumes one polled item per call. It records consumed items, logged errors, the
 * worker thread and a count of finishMillis calls. The tests cover in-order draining and later
 * wake-ups, a wake-up racing the idle check, a throwing consumer being logged, stoppable ending
 * the worker, and stop ending a waiting worker.
 */
package shz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class AcceptExecutorTest {
    /**
     * 逐个取出队列元素,负数元素抛出异常
     */
    static class Drain extends AcceptExecutor<Queue<Integer>> {
        /**
         * Copy-on-write lists because the worker thread appends while the test thread reads and
         * compares.
         */
        final List<Integer> consumed = new CopyOnWriteArrayList<>();
        final List<Throwable> logged = new CopyOnWriteArrayList<>();
        /**
         * A zero-count latch lets consumer through at once; a test swaps in a count-1 latch to
         * hold the first item.
         */
        volatile CountDownLatch gate = new CountDownLatch(0);
        volatile Thread worker;
        volatile boolean stoppable;
        volatile Runnable idle = () -> { };
        /**
         * Written by the worker and polled by the test; volatile makes waitFor see each update.
         */
        volatile int waits;

        @Override
        protected boolean acceptable(Queue<Integer> q) {
            // Records the thread running the hooks so tests can check it is a separate daemon
            // thread.
            worker = Thread.currentThread();
            return !q.isEmpty();
        }

        @Override
        protected void consumer(Queue<Integer> q) {
            try {
                // The timeout keeps a test from hanging if countDown never comes.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Unboxing the polled value needs a non-empty queue, which acceptable has just
            // reported.
            int item = q.poll();
            if (item < 0) {
                // The message text "item -1" is what the logging test matches.
                throw new IllegalArgumentException("item " + item);
            }
            consumed.add(item);
        }

        @Override
        protected boolean stoppable(Queue<Integer> q) {
            // Runs the test hook first, letting a test pause the worker right after it finds no
            // work.
            idle.run();
            return stoppable;
        }

        @Override
        protected long finishMillis(Queue<Integer> q) {
            // Tests read this count as the number of times the worker went idle after draining.
            waits++;
            return 0L;
        }

        @Override
        protected long delayMillis(Queue<Integer> q) {
            return 0L;
        }

        @Override
        protected void log(Throwable cause) {
            logged.add(cause);
        }
    }

    /**
     * Polls every 5 ms for up to 5 seconds and fails with "timed out" instead of hanging.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!done.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "timed out");
            Thread.sleep(5L);
        }
    }

    @Test
    void awakenConsumesInOrderOnWorkerThreadAndAgainLater() throws InterruptedException {
        Drain d = new Drain();
        Queue<Integer> q = new ConcurrentLinkedQueue<>(Arrays.asList(1, 2, 3));
        // 首个元素放行前 awaken 已返回,故工作线程只等待一次
        d.gate = new CountDownLatch(1);
        d.awaken(q);
        d.gate.countDown();
        // A count of exactly 1 shows items 1, 2 and 3 were all taken in one pass before the worker
        // idled.
        waitFor(() -> d.waits == 1);
        assertEquals(Arrays.asList(1, 2, 3), d.consumed);
        assertNotSame(Thread.currentThread(), d.worker);
        // Daemon status means the worker cannot keep the JVM alive after the tests.
        assertTrue(d.worker.isDaemon());
        assertFalse(d.isStop());

        // The same queue and a second awaken must reach the idle worker, appending 4 and 5 after
        // the earlier items.
        q.addAll(Arrays.asList(4, 5));
        d.awaken(q);
        waitFor(() -> d.consumed.size() == 5);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), d.consumed);
    }

    @Test
    void awakenBeforeWorkerWaitsIsNotLost() throws InterruptedException {
        Drain d = new Drain();
        Queue<Integer> q = new ConcurrentLinkedQueue<>();
        CountDownLatch idle = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        // 工作线程已判定无工作、尚未等待时唤醒
        d.idle = () -> {
            d.idle = () -> { };
            idle.countDown();
            try {
                go.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        };
        // Starting on an empty queue drives the worker straight into the idle hook.
        d.execute(q);
        assertTrue(idle.await(5, TimeUnit.SECONDS));
        // Work is added and awaken is called while the worker sits between its idle check and its
        // wait; the test passes only if that wake-up is not dropped.
        q.add(1);
        d.awaken(q);
        go.countDown();
        waitFor(() -> d.consumed.size() == 1);
    }

    @Test
    void throwingConsumerIsLoggedAndWorkGoesOn() throws InterruptedException {
        Drain d = new Drain();
        // Item -1 makes consumer throw; the exception is logged and item 2 is still consumed.
        d.awaken(new ConcurrentLinkedQueue<>(Arrays.asList(1, -1, 2)));
        waitFor(() -> d.consumed.size() == 2);
        assertEquals(Arrays.asList(1, 2), d.consumed);
        assertEquals(1, d.logged.size());
        assertEquals("item -1", d.logged.get(0).getMessage());
    }

    @Test
    void stoppableEndsWorkerAndAwakenStartsItAgain() throws InterruptedException {
        Drain d = new Drain();
        // With stoppable true the worker ends each time it runs out of items.
        d.stoppable = true;
        Queue<Integer> q = new ConcurrentLinkedQueue<>();
        // 多次重启,每次都须启动工作线程
        for (int i = 1; i <= 100; i++) {
            int n = i;
            q.add(n);
            d.awaken(q);
            // Each round waits until item n is consumed and the worker has stopped, so every later
            // awaken must start a fresh worker.
            waitFor(() -> d.isStop() && d.consumed.size() == n);
            assertEquals(n, d.consumed.get(n - 1));
        }
    }

    @Test
    void stopEndsWaitingWorker() throws InterruptedException {
        Drain d = new Drain();
        Queue<Integer> q = new ConcurrentLinkedQueue<>();
        // The worker starts on an empty queue, and the test waits until it has gone idle once.
        d.execute(q);
        waitFor(() -> d.waits == 1);
        // Work is added without awaken, so stop alone must end the waiting worker.
        q.add(1);
        d.stop();
        assertTrue(d.isStop());
        // Done once no executor frame is left on the worker's stack, including when the thread has
        // ended and its trace is empty.
        waitFor(() -> Arrays.stream(d.worker.getStackTrace())
                .noneMatch(f -> f.getClassName().equals(AcceptExecutor.class.getName())));
        // The queued item is left untouched and nothing was consumed.
        assertEquals(1, q.size());
        assertTrue(d.consumed.isEmpty());
    }
}
