/*
 * Central source of threads for the app. It offers static single-thread executors for serial work,
 * cached pools for parallel and download work, a two-thread scheduler and three named
 * HandlerThread workers. Each worker sits in its own holder class, so its thread starts only when
 * its getter is first called. executeSerially and execute wrap a runnable in a NamedTask, which
 * logs its name and thread before running it.
 */
package app.common;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class ExecutorUtils {

  /**
   * Each single-thread executor runs its tasks one at a time in submission order; taskExecutor
   * backs executeSerially.
   */
  private final static Executor workerExecutor = Executors.newSingleThreadExecutor();
  private final static Executor taskExecutor = Executors.newSingleThreadExecutor();
  private final static Executor executor = Executors.newCachedThreadPool();
  private final static Executor downloadExecutor = Executors.newCachedThreadPool();
  private final static ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(2);

  private static class Worker {

    private HandlerThread thread;
    private Handler handler;

    public Worker(String identity) {
      thread = new HandlerThread("Worker-" + identity);
      // The thread must be started before its looper is requested, because getLooper on a thread
      // that is not alive returns null and the Handler could not be built.
      thread.start();
      handler = new Handler(thread.getLooper());
    }

    public static HandlerThread getThread(Worker worker) {
      return worker.thread;
    }

    public static Handler getHandler(Worker worker) {
      return worker.handler;
    }
  }

  private static abstract class WorkerHolder {

    private static Worker workWorker = new Worker("work");
  }

  private static abstract class ChannelWorkerHolder {

    private static Worker channelWorker = new Worker("channel");
  }

  private static abstract class BusinessWorkerHolder {

    private static Worker businessWorker = new Worker("business");
  }

  public abstract static class NamedTask implements Runnable {

    private final String taskName;

    public NamedTask(String taskName) {
      this.taskName = taskName;
    }

    @Override
    public void run() {
      // Subclasses call super.run() to keep this log line; both helpers do so before running the
      // wrapped runnable.
      Logger2.debug("ExecutorUtils", this + " running ON " + Thread.currentThread().getName());
    }

    @Override
    public String toString() {
      // The hashCode tells apart tasks that share a name.
      return "Task[" + taskName + "," + hashCode() + "]";
    }
  }

  public static void executeSerially(String taskKey, Runnable runnable) {
    Runnable task = new NamedTask(taskKey) {
      @Override
      public void run() {
        super.run();
        runnable.run();
      }
    };
    getTaskExecutor().execute(task);
  }

  /**
   * Same as executeSerially, but on the shared pool of getExecutor, so tasks run side by side.
   */
  public static void execute(String taskKey, Runnable runnable) {
    getExecutor().execute(new NamedTask(taskKey) {
      @Override
      public void run() {
        super.run();
        runnable.run();
      }
    });
  }

  public static Executor getExecutor() {
    return executor;
  }

  public static Executor getDownloadExecutor() {
    return downloadExecutor;
  }

  public static ScheduledExecutorService getScheduledExecutor() {
    return scheduledExecutor;
  }

  /**
   * A new executor of its own for each caller.
   */
  public static Executor getSingleThreadExecutor() {
    // Each call builds and returns a fresh executor, and nothing here keeps a reference to it.
    return Executors.newSingleThreadExecutor();
  }

  public static HandlerThread getBusinessThread() {
    return Worker.getThread(BusinessWorkerHolder.businessWorker);
  }

  public static Handler getChannelHandler() {
    return Worker.getHandler(ChannelWorkerHolder.channelWorker);
  }

  public static Executor getWorkerExecutor() {
    return workerExecutor;
  }

  public static Executor getTaskExecutor() {
    return taskExecutor;
  }

  public static Handler getWorkHandler() {
    return Worker.getHandler(WorkerHolder.workWorker);
  }
}
