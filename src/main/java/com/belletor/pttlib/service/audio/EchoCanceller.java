/*
 * Runs WebRtc mobile echo cancellation on its own thread, taking one frame from the far queue and
 * one from the near queue per step and appending the 160-sample result to an output queue. Other
 * threads add frames and poll results, and each queue is guarded by its own monitor. The volatile
 * stopRequested starts at 1, so a caller sets it to 0 and starts a thread on this object; setting
 * it back to nonzero ends the loop, and running reports whether the loop is active.
 */
package com.belletor.pttlib.service.audio;

import android.util.Log;

import com.belletor.pttlib.jni.WebRtcAecm;
import com.belletor.pttlib.service.InterpttService;

import java.util.LinkedList;

public class EchoCanceller implements Runnable {

    public WebRtcAecm canceller;
    public volatile boolean running = false;
    public volatile int stopRequested = 1;
    int lastResult;
    LinkedList<short[]> farQueue;
    LinkedList<short[]> nearQueue;
    LinkedList<short[]> outputQueue;//算法运算后的接收队列
    /**
     * Aggressiveness and delay are kept so reinitialize can rebuild the canceller with the
     * constructor's settings.
     */
    int aggressiveness;
    int delayMs;

    //构造函数，进行相关初始化工作
    public EchoCanceller(InterpttService service, int delayMs, int aggressiveness) {
        this.aggressiveness = aggressiveness;
        this.delayMs = delayMs;
        farQueue = new LinkedList<short[]>();
        nearQueue = new LinkedList<short[]>();
        outputQueue = new LinkedList<short[]>();

        canceller = new WebRtcAecm();

        //初始化WebRtc移动版声学回音消除器对象
        lastResult = canceller.init(8000, delayMs, aggressiveness);
        if (lastResult != 0)
            Log.e("echo_aecm", "初始化WebRtc移动版声学回音消除器类对象失败！返回值：" + lastResult);
        else
            Log.e("echo_aecm", "初始化WebRtc移动版声学回音消除器类对象成功！返回值：" + lastResult);

    }

    //清空无效音频
    public void clearNearQueue() {
        synchronized (nearQueue) {
            nearQueue.clear();
        }
    }

    public void addFarFrame(short[] data) {
        synchronized (farQueue) {
            farQueue.add(data);
        }
    }

    //清空无效音频
    public void clearFarQueue() {
        synchronized (farQueue) {
            farQueue.clear();
        }
    }

    public void addNearFrame(short[] data) {
        synchronized (nearQueue) {
            nearQueue.add(data);
        }
    }

    public short[] pollOutput() {
        synchronized (outputQueue) {
            return outputQueue.poll();
        }
    }

    //重新初始化WebRtc移动版声学回音消除器对象
    public int reinitialize() {
        // Re-runs init at 8000 Hz with the stored delay and aggressiveness, returning 0 on success
        // or the init code otherwise.
        lastResult = canceller.init(8000, delayMs, aggressiveness);
        if (lastResult != 0)
            Log.e("echo_aecm", "初始化WebRtc移动版声学回音消除器类对象失败！返回值：" + lastResult);
        else
            Log.e("echo_aecm", "初始化WebRtc移动版声学回音消除器类对象成功！返回值：" + lastResult);
        return lastResult;
    }

    /*
    线程运行函数。当stopRequested不为0时线程结束运行。
    从farQueue和nearQueue的队首分别各取一个short[]进行回音消除，并将结果加入
    outputQueue队列尾部。
    */
    @Override
    public void run() {

        short[] referenceSamples;//参考波片的Buf。
        short[] cancelledSamples;//消除后的新帧Buf。
        short[] capturedSamples;//采集波片的Buf。
        // One output buffer is reused for every frame, so each result is cloned before it is
        // queued.
        cancelledSamples = new short[160];

        running = true;
        // Loops without sleeping while either queue is empty.
        while (stopRequested == 0) {
            //如果两个队列中都有元素，进行回音消除；否则空转。
            if (farQueue.size() > 0 && nearQueue.size() > 0) {
                // When both queues are non-empty one frame is taken from each, so far and near
                // frames pair up in arrival order; the null check covers a queue emptied by a
                // clear in between.
                synchronized (farQueue) {
                    referenceSamples = farQueue.poll();//获取farQueue的头一个元素。
                }
                synchronized (nearQueue) {
                    capturedSamples = nearQueue.poll();//获取nearQueue的头一个元素。
                }
                //当输入参数合法时进行回音消除处理
                if (canceller != null && referenceSamples != null && capturedSamples != null) {

                    // On a nonzero result both input frames are dropped and nothing is queued.
                    lastResult = canceller.process(referenceSamples, capturedSamples, cancelledSamples);

                    //返回值为0，则处理成功；否则说明处理过程中出现了差错，并将出错代码打印出来。
                    if (lastResult != 0)
                        Log.e("echo_aecm", System.currentTimeMillis() + " " + "使用WebRtc移动版声学回音消除器失败！错误码：" + lastResult);
                    else {
                        //如果处理成功，则将消除后的帧放入队尾。
                        synchronized (outputQueue) {
                            outputQueue.add(cancelledSamples.clone());
                        }
                    }
                }
            }
        }
        running = false;
        Log.e("echo_aecm", "echo_aecm run end");
    }
}
