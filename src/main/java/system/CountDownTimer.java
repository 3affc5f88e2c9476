package system;

import android.os.Handler;
import android.util.Log;

public abstract class CountDownTimer {
    private Handler handler=null;
    private int delay,interval,tickCount,maxTicks;

    // time, millisInFuture The number of millis in the future from the call
    // to {@link #start()} until the countdown is done and {@link #onFinish()} is called.

    protected CountDownTimer(final int time){ configure(time,time,0); }
    protected CountDownTimer(final int time, final int leading){ configure(time,leading,0); }
    protected CountDownTimer(final int time, final int leading, final int millisInFuture){ configure(time,leading,millisInFuture); }
    private void configure(final int time, final int leading, final int millisInFuture){
        interval=time;
        delay=leading;
        tickCount=0;
        maxTicks=0;
        if(millisInFuture>0){
            // Example: millisInFuture 1000, leading 200, interval 300 gives (800/300)+1 = 3 ticks,
            // counting the one that finishes.
            if(millisInFuture-leading>0) maxTicks=((millisInFuture-leading)/interval)+1;
            else maxTicks=1;
        }
    }

    public abstract void onTick();
    public abstract void onFinish();

    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // A null handler means cancel ran (it also removes the pending post); a tick that
            // still fires does nothing and stops the chain.
            if(handler!=null) {
                tickCount++;
                // The last tick calls onFinish instead of onTick, so onTick runs maxTicks minus
                // one times; maxTicks zero never finishes.
                if(maxTicks>0 && tickCount>=maxTicks){
                    Log.i("COUNT_DOWN_TIMER", "onTimeOut");
                    // A finished timer counts from the start again when start is called.
                    handler=null;
                    tickCount=0;
                    onFinish();
                }else {
                    // The next tick is posted before onTick, so an onTick that cancels still stops
                    // the chain.
                    handler.postDelayed( this, interval);
                    onTick();
                }
            }
        }
    };
    private void scheduleFirstTick(){
        // A running timer ignores a second start; after cancel a fresh handler starts while
        // tickCount keeps its old count.
        if(handler==null) {
            handler = new Handler();
            if(delay>0) handler.postDelayed(tickTask, delay);
            else handler.post(tickTask);
        }
    }

    public void cancel(){
        Log.i("COUNT_DOWN_TIMER", "cancel");
        if(handler!=null) handler.removeCallbacks(tickTask);
        handler=null;
    }
    public CountDownTimer start(){
        Log.i("COUNT_DOWN_TIMER", "start");
        scheduleFirstTick();
        return this;
    }


}
