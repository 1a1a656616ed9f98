// Part of the console device: CountDownTimer.cancel() stops the timer, as on a device (Robolectric's own shadow only marks it).
package stubs.host;

import android.os.CountDownTimer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCountDownTimer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

@Implements(CountDownTimer.class)
public class CountDownTimerShadow extends ShadowCountDownTimer {
    @RealObject
    private CountDownTimer timer;

    @Implementation
    @Override
    protected synchronized void cancel() {
        super.cancel();
        Reflector.reflector(TimerReflector.class, timer).cancel();
    }

    @ForType(CountDownTimer.class)
    interface TimerReflector {
        @Direct
        void cancel();
    }
}
