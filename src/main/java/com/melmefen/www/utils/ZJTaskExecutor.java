/*
 * Wraps a ThreadPoolExecutor built from a Config holding the core size, maximum size, keep-alive
 * time and core-timeout flag. Each thread the pool creates is named after the given name plus a
 * counter. Tasks go through execute into an unbounded queue, and shutdown lets queued tasks finish
 * while refusing new ones.
 */
package com.melmefen.www.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 异步任务执行器, 线程以传入的名称命名
 */
public class ZJTaskExecutor {

    public static class Config {
        public final int core;
        public final int max;
        public final long keepAliveMs;
        public final boolean allowCoreTimeOut;

        public Config(int core, int max, long keepAliveMs, boolean allowCoreTimeOut) {
            this.core = core;
            this.max = max;
            this.keepAliveMs = keepAliveMs;
            this.allowCoreTimeOut = allowCoreTimeOut;
        }
    }

    private final ThreadPoolExecutor executor_;

    public ZJTaskExecutor(final String name, Config config) {
        final AtomicInteger count = new AtomicInteger();
        // Because LinkedBlockingQueue is unbounded, the pool never grows past core threads: extra
        // tasks wait in the queue instead, so max is never reached.
        executor_ = new ThreadPoolExecutor(config.core, config.max, config.keepAliveMs, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                // The counter belongs to this executor, so its threads are named name#1, name#2
                // and so on.
                return new Thread(runnable, name + "#" + count.incrementAndGet());
            }
        });
        // ThreadPoolExecutor throws IllegalArgumentException here if the timeout flag is true
        // while keepAliveMs is zero.
        executor_.allowCoreThreadTimeOut(config.allowCoreTimeOut);
    }

    public void execute(Runnable runnable) {
        executor_.execute(runnable);
    }

    public void shutdown() {
        executor_.shutdown();
    }
}
