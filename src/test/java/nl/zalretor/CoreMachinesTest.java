/*
 * Checks app-wide pieces that work on other threads: the file log, the app and Wi-Fi state
 * machines driven by whether a screen is in front, the generic StateMachine, the event bus,
 * Config's stored Wi-Fi flag, and the boot receiver and Wi-Fi service. Machines come from
 * FlosstickDi's root. CoreTestSupport.await alternates main-looper time with short real sleeps,
 * because the machines change state off the main thread. The Wi-Fi tests set empty scan results
 * first, so no printer is ever found.
 */
package nl.zalretor;

import static nl.zalretor.CoreTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.JvmClassMappingKt;
import kotlinx.coroutines.GlobalScope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.zalretor.events.TerminateEvent;
import nl.zalretor.receiver.BootReceiver;
import nl.zalretor.service.WiFiStateService;
import nl.zalretor.statemachine.AppMachine;
import nl.zalretor.statemachine.WiFiMachine;
import nl.zalretor.statemachine.base.BaseAction;
import nl.zalretor.statemachine.base.BaseState;
import nl.zalretor.statemachine.base.Failure;
import nl.zalretor.statemachine.base.StateMachine;
import nl.zalretor.utils.BusHolder;
import nl.zalretor.utils.Config;
import nl.zalretor.utils.FlosstickDi;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class CoreMachinesTest {
    /**
     * Records the thread each TerminateEvent reaches, so a test can compare it with the main
     * looper's thread.
     */
    public static class Recorder {
        final List<Thread> threads = new ArrayList<>();

        @Subscribe
        public void onTerminate(TerminateEvent event) {
            threads.add(Thread.currentThread());
        }
    }

    @Test
    public void appStartLogsToFileAndStartsMachinesInForeground() throws Exception {
        App app = App.getApp();
        Timber.i("core start line");
        // Log files are picked by the "log" name prefix in the app's external files folder, and
        // exactly one must exist.
        File[] logs = app.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("log"));
        assertEquals(1, logs.length);
        // The line just logged through Timber must already be in the file when it is read.
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("core start line"));

        WifiManager wifiManager = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        shadowOf(wifiManager).setScanResults(new ArrayList<>());
        AppMachine appMachine = FlosstickDi.getRootFloss().get(AppMachine.class);
        assertFalse(app.isActive());
        // The test expects that marking the app active starts the app machine; either Starting or
        // Ready passes, checked every 100 ms for up to 100 steps.
        app.setIsActive(true);
        assertTrue(app.isActive());
        assertTrue(await(() -> appMachine.getState().getValue() == AppMachine.State.Starting
                || appMachine.getState().getValue() == AppMachine.State.Ready, 100, 100));
        WiFiMachine wifi = FlosstickDi.getRootFloss().get(WiFiMachine.class);
        // With no scan results the Wi-Fi machine is expected to settle in Searching, given up to
        // 500 ms × 100 steps of looper time.
        assertTrue(await(() -> wifi.getState().getValue() == WiFiMachine.State.Searching, 500, 100));

        // A screen change (false then true) does not send the app to the back.
        app.setIsActive(false);
        app.setIsActive(true);
        // Three seconds of looper time let any delayed reaction to the brief false run; the app
        // machine must still not be Finishing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(appMachine.getState().getValue() != AppMachine.State.Finishing);

        // Back in front within the 3 s of the Wi-Fi restore loop: the restarted machine stays up.
        app.setIsActive(false);
        // Sending the app to the back is expected to stop the Wi-Fi machine.
        assertTrue(await(() -> wifi.getState().getValue() == WiFiMachine.State.Stopped, 100, 50));
        app.setIsActive(true);
        assertTrue(await(() -> wifi.getState().getValue() != WiFiMachine.State.Stopped, 100, 50));
        List<WiFiMachine.State> states = new ArrayList<>();
        // From here every state change is recorded; LiveData's observeForever also delivers the
        // current value at once.
        wifi.getState().observeForever(states::add);
        // A condition that never holds turns await into a fixed wait: 40 steps of 100 ms of looper
        // time plus 20 ms real sleeps, about 4.8 s.
        await(() -> false, 100, 40);
        assertFalse(states.contains(WiFiMachine.State.Stopped));
    }

    /** Started with no screen in front and no printer in range, the machine stops; its restore loop ends. */
    private static WiFiMachine stoppedWithNoPrinterInRange(WifiManager wifiManager) throws InterruptedException {
        shadowOf(wifiManager).setScanResults(new ArrayList<>());
        WiFiMachine wifi = FlosstickDi.getRootFloss().get(WiFiMachine.class);
        // With no screen in front, the machine started here is expected to end in Stopped.
        assertTrue(await(() -> wifi.getState().getValue() == WiFiMachine.State.Stopped, 100, 100));
        // A fixed wait of 10 steps of 500 ms of looper time, so that the restore loop ends before
        // the caller acts.
        await(() -> false, 500, 10);
        return wifi;
    }

    @Test
    public void stopGivesUpOnAnOldNetworkOutOfReach() throws Exception {
        App app = App.getApp();
        WifiManager wifiManager = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        WiFiMachine wifi = stoppedWithNoPrinterInRange(wifiManager);
        // The session left HomeNet, which is gone now: Stop tries it a few times, then ends.
        Config.setWifiWasConnected(app, true);
        Config.setOldWifiAp(app, "HomeNet");
        // With the flag true and HomeNet as the old network, Stop has a network to restore that no
        // scan shows.
        wifi.stop();
        await(() -> false, 1000, 30);
        // Wi-Fi is switched off after Stop has had about 3 s of looper time; it must still be off
        // a second later, so nothing from Stop turns it back on.
        wifiManager.setWifiEnabled(false);
        await(() -> false, 1000, 10);
        assertFalse(wifiManager.isWifiEnabled());
    }

    /**
     * Two states and three actions used only by the StateMachine test below.
     */
    enum Phase implements BaseState { A, B }

    static final class Step implements BaseAction {
        final int n;
        Step(int n) { this.n = n; }
    }

    static final class Burst implements BaseAction {}

    static final class BackToA implements BaseAction {}

    @Test
    public void stateMachineKeepsCallOrderAndOutlivesAFailedCondition() throws Exception {
        List<Integer> applied = Collections.synchronizedList(new ArrayList<>());
        List<Failure> failures = Collections.synchronizedList(new ArrayList<>());
        // create takes a scope, a start state and a builder lambda that registers one Transition
        // per action class; the lambda returns Unit because it is a Kotlin function type.
        StateMachine<BaseAction, Phase> machine = StateMachine.Companion.create(GlobalScope.INSTANCE, Phase.A, builder -> {
            builder.on(JvmClassMappingKt.getKotlinClass(Step.class), new StateMachine.Transition<BaseAction, Phase, Step>(command -> {
                applied.add(command.getAction().n);
                return Phase.B;
            }));
            // Queued from the machine's own thread, one right after the other.
            builder.on(JvmClassMappingKt.getKotlinClass(Burst.class), new StateMachine.Transition<BaseAction, Phase, Burst>(command -> {
                // Ten Steps are queued through processAction in a tight loop; their numbers must
                // come out in the order 0 to 9.
                for (int i = 0; i < 10; i++) command.processAction(new Step(i));
                return command.getState();
            }));
            // Strict: in B the condition fails, which the error handler gets.
            builder.on(JvmClassMappingKt.getKotlinClass(BackToA.class), new StateMachine.Transition<BaseAction, Phase, BackToA>(command -> {
                // The condition is state == A and strict is true; in B the condition fails, and
                // the test expects a Failure at the error handler rather than an exception ending
                // the machine.
                command.changeState(state -> state == Phase.A, true, state -> Phase.A);
                return command.getState();
            }));
            builder.onError(command -> {
                // Each failure's value is kept so the test can count them; the handler keeps the
                // current state.
                failures.add(command.getAction().getFailure());
                return command.getState();
            });
            return Unit.INSTANCE;
        });
        // A Burst in state A leads, through the Steps, to B, so the BackToA that follows runs in
        // B.
        machine.process(new Burst());
        assertTrue(await(() -> applied.size() == 10, 100, 50));
        machine.process(new BackToA());
        assertTrue(await(() -> failures.size() == 1, 100, 50));
        // A Step sent after the failure must still be applied, which shows the machine kept
        // running; the loop then checks 0 to 10 in order.
        machine.process(new Step(10));
        assertTrue(await(() -> applied.size() == 11, 100, 50));
        for (int i = 0; i <= 10; i++) assertEquals(i, (int) applied.get(i));
    }

    @Test
    public void busDeliversBackgroundPostsOnTheMainThread() throws Exception {
        Recorder recorder = new Recorder();
        BusHolder.register(recorder);
        // The post comes from a separate thread, joined before any check, so the post has returned
        // first.
        Thread poster = new Thread(() -> BusHolder.post(new TerminateEvent()));
        poster.start();
        poster.join();
        // Nothing is delivered until the main looper runs, so the bus hands the event over to the
        // main thread instead of calling the subscriber on the poster's thread.
        assertTrue(recorder.threads.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recorder.threads.size());
        assertSame(Looper.getMainLooper().getThread(), recorder.threads.get(0));
        // Unregistering keeps this recorder from receiving later posts on the shared bus.
        BusHolder.unregister(recorder);
    }

    @Test
    public void wifiWasConnectedIsTriState() {
        App app = App.getApp();
        // The flag has three values: null when nothing is stored or after setting null, otherwise
        // the stored Boolean.
        assertNull(Config.isWifiWasConnected(app));
        Config.setWifiWasConnected(app, false);
        assertEquals(Boolean.FALSE, Config.isWifiWasConnected(app));
        Config.setWifiWasConnected(app, true);
        assertEquals(Boolean.TRUE, Config.isWifiWasConnected(app));
        Config.setWifiWasConnected(app, null);
        assertNull(Config.isWifiWasConnected(app));
        // The licence bypass must be off in this build.
        assertFalse(Config.isLicenseBypassed());
    }

    @Test
    public void wifiReceiverPassesEnabledToWiFiMachine() throws Exception {
        App app = App.getApp();
        WifiManager wifiManager = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        shadowOf(wifiManager).setScanResults(new ArrayList<>());
        WiFiMachine wifi = FlosstickDi.getRootFloss().get(WiFiMachine.class);
        // The app is made active before the broadcast so the machine is running to receive it.
        app.setIsActive(true);
        // Through the manifest's receiver.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // The WIFI_STATE_ENABLED broadcast must reach WiFiMachine through the manifest receiver,
        // and the machine is expected to end in Searching.
        assertTrue(await(() -> wifi.getState().getValue() == WiFiMachine.State.Searching, 200, 100));
    }

    @Test
    public void bootReceiverAndWiFiStateServiceAreDeclaredAndRun() throws Exception {
        App app = App.getApp();
        // The first receiver that this package's manifest declares for BOOT_COMPLETED must be
        // BootReceiver.
        assertEquals(BootReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
        WifiManager wifiManager = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        WiFiMachine wifi = stoppedWithNoPrinterInRange(wifiManager);

        // The killed app left the Wi-Fi on, which was off before: the recreated service turns it off.
        Config.setWifiWasConnected(app, false);
        // Wi-Fi is on while the stored flag says it was off before; a new service must turn it off
        // and leave the machine Stopped.
        wifiManager.setWifiEnabled(true);
        org.robolectric.android.controller.ServiceController<WiFiStateService> service =
                org.robolectric.Robolectric.buildService(WiFiStateService.class).create();
        assertTrue(await(() -> !wifiManager.isWifiEnabled(), 100, 50));
        assertEquals(WiFiMachine.State.Stopped, wifi.getState().getValue());
        // The first service is destroyed before the app comes to the front, so the two service
        // checks do not overlap.
        service.destroy();

        // Once the restore is done, the app in front turns the Wi-Fi on and starts the service.
        await(() -> Config.isWifiWasConnected(app) == null, 100, 100);
        app.setIsActive(true);
        // The test expects that coming to the front turns Wi-Fi on and starts WiFiStateService.
        assertTrue(await(() -> shadowOf(app).peekNextStartedService() != null, 100, 50));
        assertTrue(wifiManager.isWifiEnabled());
        assertEquals(WiFiStateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With the app active, the service's check changes nothing.
        service = org.robolectric.Robolectric.buildService(WiFiStateService.class).create();
        // Four seconds of looper time let the second service's check run while the app is active.
        await(() -> false, 100, 40);
        assertTrue(wifi.getState().getValue() != WiFiMachine.State.Stopped);
        assertTrue(wifiManager.isWifiEnabled());
        service.destroy();
        // Destroying the service is expected to send a broadcast with the action
        // WiFiStateService.Restart.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "WiFiStateService.Restart".equals(intent.getAction())));
    }
}
