/*
 * TimerTask that holds its Activity only weakly and, when fired, posts to the UI thread a short
 * toast if it has not been invalidated, then removes itself from the task list it shares with its
 * creator.
 */
package com.dm.accelerator.safe;

import android.app.Activity;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.TimerTask;

/**
 * 描    述：      安全处理任务
 * 实现原理：   定时器 1000 毫秒后若任务仍有效，则 toast 提示已切换至后台运行
 */

class SafeTimerTask extends TimerTask {

    /**
     * activity 弱引用
     */
    private WeakReference<Activity> mReference;
    /**
     * 是否有效
     */
    private boolean mIsValid = true;

    /**
     * 任务队列
     */
    private List<SafeTimerTask> mList;


    public SafeTimerTask(Activity activity, List<SafeTimerTask> list) {
        this.mReference = new WeakReference<>(activity);
        this.mList = list;
    }

    /**
     * SafeUtils类访问 控制任务生命周期
     */
    public void setValid(boolean valid) {
        this.mIsValid = valid;
    }


    @Override
    public void run() {
        final Activity activity = mReference.get();
        // Once the Activity has been garbage collected, nothing is shown and the task is left in
        // the list.
        if (activity == null) {
            return;
        }
        // The valid flag is read on the UI thread, so setValid(false) from a lifecycle callback
        // before this runnable runs suppresses the toast.
        activity.runOnUiThread(() -> {
            if(mIsValid){
                Toast.makeText(activity, "3DM加速器切换至后台运行" , Toast.LENGTH_SHORT).show();
                mList.remove(this);
            }
        });
    }
}
