/*
 * Rate-limits an action: toggle stamps the current time, and isCanToggle holds once interval
 * milliseconds have passed since that stamp.
 */
package com.lib.amir.helper;

/**
 * 用来换直接间隔访问的帮助类
 */
public class IntervalHelper {
    private long toggleTime = 0;
    private long interval;

    public IntervalHelper(long interval) {
        this.interval = interval;
    }

    public void toggle() {
        toggleTime = System.currentTimeMillis();
    }

    public Boolean isCanToggle() {
        return (System.currentTimeMillis() - toggleTime) >= interval;
    }
}
