package org.webrtc;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the native WebRTC library's thread helpers.
 */
public class ThreadUtils {

    /**
     * Runs the task on the handler's thread and waits for it: at once when already there, else
     * posted at the front of the queue. A task's exception is rethrown to the caller.
     */
    public static void invokeAtFrontUninterruptibly(Handler handler, Runnable runner) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runner.run();
            return;
        }
        RuntimeException[] failure = new RuntimeException[1];
        CountDownLatch done = new CountDownLatch(1);
        handler.postAtFrontOfQueue(() -> {
            try {
                runner.run();
            } catch (RuntimeException e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        boolean interrupted = false;
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            // Unlike this stub, the WebRTC library adds the caller's stack trace here.
            throw new RuntimeException(failure[0]);
        }
    }
}
