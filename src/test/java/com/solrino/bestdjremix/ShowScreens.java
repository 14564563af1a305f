package com.solrino.bestdjremix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app here: opens each screen in turn under Robolectric and prints its title and the
 * tracks it lists. Run (README): mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java
 * -Dexec.mainClass=com.solrino.bestdjremix.ShowScreens -Dexec.classpathScope=test
 * -Drobolectric.usePreinstrumentedJars=false
 * Its helpers also serve the tests: Robolectric records started services but runs none.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreens {
    static final List<Class<? extends Audioplayer>> SCREENS = List.of(
            Audioplayer_1580747546_23ca5a219a.class, Audioplayer_1580747546_f9e54bb7d2.class,
            Audioplayer_1580748546_73e3c15e8a.class, Audioplayer_1580751529_05ed459f1d.class,
            Audioplayer_1580889719_7389c65617.class, Audioplayer_1580892994_14edea6308.class);

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ShowScreens.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric's main thread would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void showScreens() throws Exception {
        for (Class<? extends Audioplayer> screen : SCREENS) {
            Audioplayer activity = Robolectric.buildActivity(screen).setup().visible().get();
            runServices();
            System.out.println(activity.getTitle() + " (" + screen.getSimpleName() + "), "
                    + ((GridLayoutManager) activity.trackList.getLayoutManager()).getSpanCount() + " columns:");
            for (int i = 0; i < activity.trackList.getChildCount(); i++) {
                System.out.println("  " + ((TextView) activity.trackList.getChildAt(i)).getText());
            }
        }
    }

    /** Runs each service that the app starts until it stops itself, then ends it; returns their actions. */
    static List<String> runServices() throws Exception {
        List<String> actions = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            actions.add(intent.getAction());
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        }
        return actions;
    }

    /** Waits for work on other threads, running the main looper's tasks meanwhile. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 3000) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
