/*
 * Sets up process-wide state when the application starts and exposes it to the rest of the app.
 * onCreate stores the instance for getApp, sends logging to a file-backed Timber tree, and wraps
 * the crash handler so crashes are logged first. It then binds the state machines and activity
 * manager into the root container, registers on the event bus, and builds the printer and ATX
 * helpers. Foreground status lives in the bound AppActivityManager, while the activation flag is
 * kept here.
 */
package nl.zalretor;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import cx.hell.android.lib.pdf.PDF;

import timber.log.Timber;

import nl.zalretor.atx.AtxClient;
import nl.zalretor.atx.AtxServer;
import nl.zalretor.events.ActivatedEvent;
import nl.zalretor.log.FileLogger;
import nl.zalretor.log.FileLoggingTree;
import nl.zalretor.log.Logger;
import nl.zalretor.printer.CanonPrinter;
import nl.zalretor.printer.EpsonPrinter;
import nl.zalretor.statemachine.AppMachine;
import nl.zalretor.statemachine.MetaMachine;
import nl.zalretor.statemachine.PrinterMachine;
import nl.zalretor.statemachine.StateObserver;
import nl.zalretor.statemachine.WiFiMachine;
import nl.zalretor.utils.AppActivityManager;
import nl.zalretor.utils.BusHolder;
import nl.zalretor.utils.FlosstickDi;

public class App extends Application {
	private boolean isActivated = false;
	private EpsonPrinter epsonPrinter;
	private CanonPrinter canonPrinter;
	private AtxServer atxServer;
	private AtxClient atxClient;
	/**
	 * Set at the start of onCreate, so getApp returns null before the application is created.
	 */
	private static App app;
	private FileLogger fileLogger;

	private void appInBackground() {
		Logger.i("App","onAppInBackground");
		FlosstickDi.getRootFloss().get(AppActivityManager.class).setIsActive(false);
	}

	private void appInForeground() {
		Logger.i("App","onAppInForeground");
		FlosstickDi.getRootFloss().get(AppActivityManager.class).setIsActive(true);
	}

	public static App getApp() {
		return app;
	}

	/**
	 * isActive and setIsActive look up the AppActivityManager bound here, so onCreate runs this
	 * before bus registration and helper construction.
	 */
	private void initDI() {
		FlosstickDi floss = FlosstickDi.getRootFloss();
		floss.bind(new AppActivityManager(), AppActivityManager.class);
		floss.bind(new WiFiMachine(), WiFiMachine.class);
		floss.bind(new PrinterMachine(), PrinterMachine.class);
		floss.bind(new AppMachine(), AppMachine.class);
		floss.bind(new MetaMachine(), MetaMachine.class);

	}

	public static boolean isATX() {
		// Matches case-insensitively anywhere in the model name: "XATX1" becomes "xatx1", which
		// contains "atx".
		String deviceName = Build.MODEL.toLowerCase();
		return deviceName.contains("atx");
	}

	public AtxClient getAtxClient() {
		return atxClient;
	}

	public AtxServer getAtxServer() {
		return atxServer;
	}

	public CanonPrinter getCanonPrinter() {
		return canonPrinter;
	}

	public EpsonPrinter getEpsonPrinter() {
		return epsonPrinter;
	}

	public FileLogger getFileLogger() {
		return fileLogger;
	}

	public PrintActivity.PrinterType getPrinterType() {
		// Below KitKat the preference is ignored and HP is returned. A missing key reads as
		// "epson", giving EPSON; any stored value other than "canon" or "epson" falls through to
		// HP.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String p = prefs.getString("printerType", "epson");
			if ("canon".equals(p)) {
				return PrintActivity.PrinterType.CANON;
			} else if ("epson".equals(p)) {
				return PrintActivity.PrinterType.EPSON;
			}
		}

		// return default or HP
		return PrintActivity.PrinterType.HP;
	}

	public boolean isActivated() {
		return isActivated;
	}

	public boolean isActive() {
		return FlosstickDi.getRootFloss().get(AppActivityManager.class).isActive();
	}

	@Override
	public void onCreate() {
		App.app = this;
		super.onCreate();
		PDF.setApplicationContext(this);
		fileLogger = new FileLogger();
		Timber.plant(new FileLoggingTree(fileLogger));
		// Captured before being replaced so the new handler can still pass each crash on to the
		// previous handler after logging it.
		final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			Logger.e("app", e.toString());
			Timber.d(e);
			// A plain JVM host, such as Robolectric, may have no default handler.
			if (defaultExceptionHandler != null) defaultExceptionHandler.uncaughtException(t, e);
		});
		initDI();
		BusHolder.register(this);
		canonPrinter = new CanonPrinter();
		epsonPrinter = new EpsonPrinter();
		atxClient = new AtxClient(this);
		// On other devices atxServer stays null, so getAtxServer callers must handle null.
		if (isATX()) {
			atxServer = new AtxServer(this);
		}
		// The instance is not kept.
		new StateObserver();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.w("App","onLowMemory");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Android calls onTerminate only in emulated processes, not on real devices.
		epsonPrinter.onTerminate();
		atxClient.onDestroy();
	}

	/**
	 * Nothing in this class resets the flag to false.
	 */
	public void setActivated() {
		isActivated = true;
		BusHolder.post(new ActivatedEvent());
		setIsActive(true);
	}

	public void setIsActive(boolean isActive) {
		if (isActive) {
			appInForeground();
		} else {
			appInBackground();
		}
	}
}
