/*
 * Pairs Activity lifecycle callbacks with delayed background notices and offers a static debugger
 * check. onPause queues a SafeTimerTask on one Timer to fire after 1000 ms, and an onResume within
 * that second invalidates and drops the newest queued task so no toast appears. onDestroy cancels
 * the Timer, after which a later onPause would throw IllegalStateException. checkDebuggable starts
 * a thread that every 3 seconds ends the process when a debugger is connected or isUnderTraced
 * finds a tracer.
 */
package com.dm.accelerator.safe;

import android.app.Activity;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * 描    述：   安全操作 工具类
 * 实现方案：   读取当前进程 status 文件中 TracerPid 字段的值，
 *           非0 表示正被调试，0 表示未被调试
 */

public class SafeUtils {

    private static final String TAG = "SafeUtils";
    private Timer mTimer ;
    //存放管理
    private List<SafeTimerTask> mTasks;

    public SafeUtils() {
        mTimer = new Timer();
        mTasks = new ArrayList<>();

    }

    /**
     * 对应生命周期
     */
    public void onResume(){
        // Only the newest task is removed: two pauses in a row leave two tasks, and one resume
        // invalidates the second while the first still fires.
        if(mTasks.size() > 0){
            int index = mTasks.size() - 1;
            mTasks.get(index).setValid(false);
            mTasks.remove(index);
        }
    }

    /**
     * 对应生命周期
     */
    public void onPause(Activity activity){
        // The task gets the same list so it can remove itself once its toast is shown.
        SafeTimerTask timerTask = new SafeTimerTask(activity, mTasks);
        mTasks.add(timerTask);
        mTimer.schedule(timerTask, 1000);
    }


    /**
     * 对应生命周期
     */
    public void onDestroy(){
        if(mTasks.size() == 1){
            SafeTimerTask timerTask = mTasks.get(0);
            timerTask.setValid(false);
        }
        // Ends this instance's Timer thread; nothing is scheduled after destroy.
        mTimer.cancel();
    }

    /**
     * 反调试 检测：每 3 秒检查一次，发现调试即退出进程
     */
    public static void checkDebuggable() {
        // The loop never exits; an InterruptedException during sleep is printed and checking goes
        // on, so the thread runs until the process ends.
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(3000);
                    if (Debug.isDebuggerConnected()) {
                        System.exit(0);
                    }
                    if (isUnderTraced()) {
                        System.exit(0);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * 通过检查进程的状态来判断进程是不是被调试 利用procfs判断
     */
    public static boolean isUnderTraced() {
        int pid = android.os.Process.myPid();
        // Locale.US keeps the pid in ASCII digits whatever the device locale is.
        String path = String.format(Locale.US, "/proc/%d/status", pid);
        File file = new File(path);
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("TracerPid")) {
                    // A line like "TracerPid:\t1234" splits into two parts and the trimmed second
                    // part is parsed; any other part count is skipped.
                    String[] split = line.split(":");
                    if (split.length == 2) {
                        int tracerPid = Integer.parseInt(split[1].trim());
                        if (tracerPid != 0) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

}
