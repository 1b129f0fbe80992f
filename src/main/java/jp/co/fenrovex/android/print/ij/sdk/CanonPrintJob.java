/*
 * Holds one print request's settings and progress, shared between the caller and the printing code
 * in this package. Callers set the file, configurations and extended properties. During printing,
 * package code fills in rendered files, page counts, progress and status. cancel flags the job and
 * forwards the request to the device's active session and callback. Ids come from a static atomic
 * counter, so each job in the process gets a distinct number starting at 1.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrinterCapabilities;
import jp.co.fenrovex.android.print.ij.render.OptionMapper;

public final class CanonPrintJob {
    public enum PrintJobStatus
    {
        // 未処理
        Idle,

        // 準備中
        Preparing,

        // 印刷中
        Printing,

        // キャンセル要求済(実行中の印刷処理をキャンセルしようとしている）
        Canceling,

        // キャンセル済み
        Canceled,

        // 印刷成功。
        Succeeded,

        // 印刷失敗。
        Failed_InvalidConfig,	    // 印刷設定異常
        Failed_Rendering,	        // レンダリング異常
        Failed_PaperJam,		    // 紙詰まり異常
        Failed_Connection,		    // 接続障害
        Failed,                     // 上記以外

    }

    public enum Configuration {
        MediaType,
        PaperSize,
        Borderless,
        ColorMode,
        Duplex,
        Copies,
    }

    /**
	 * 無効な値を表す数値
	 */
	public static final int PRINTJOB_INVALID_VALUE = 65535;

	//////////////////////////////////////////////////////////////////////////////////////////////
	// 外部参照情報
	//////////////////////////////////////////////////////////////////////////////////////////////

	// 独自ジョブ識別番号設定用
	private int jobId;

	// 拡張情報
	private Map extendedProperties;

	/**
	 * Keys are Configuration values and values are boxed Integers. These are CanonPrintParams
	 * codes, except Copies, which holds a count.
	 */
	private Map printConfigurations;

	//////////////////////////////////////////////////////////////////////////////////////////////
	// 内部参照情報
	//////////////////////////////////////////////////////////////////////////////////////////////

	// 印刷に使用するプリンター
	CanonPrintDevice device;

	// 印刷するファイル
	File printFile;

	// レンダリング済みのファイルリスト
	ArrayList files;

	// 処理状態
	PrintJobStatus status;

	// キャンセル済みか
	boolean canceled;

	// 最終ページかどうか
	boolean finalPage;

	// 印刷の向きと拡縮設定
	int orientation;
    int scaling;

	// コピー数を無視したページ数
	int pagesPerCopy;

	// 総ページ数
	int totalPage;

	// すでに印刷完了した ページ数
	int totalPrintedPage;

	// すでに印刷完了した コピー数
	int totalPrintedCopy;

    // ジョブの進捗
    float jobProgress;

	// コンストラクタ
	public CanonPrintJob() {
		jobId = jobIdCounter.incrementAndGet();

		extendedProperties = new HashMap();
		printConfigurations = new HashMap();

		// 内部構造を作る
		files = new ArrayList();
		status = PrintJobStatus.Idle;
		canceled = false;
		finalPage = true;
		orientation = CanonPrintParams.PAPERORIENTATION_PORTRAIT;
        scaling = CanonPrintParams.SCALING_NONE;
		pagesPerCopy = 0;
		totalPage = 0;
		totalPrintedPage = 0;
		totalPrintedCopy = 0;
        jobProgress = 0.0f;
	}

	public final int getJobId() {
		return jobId;
	}

	public final Object getExtendedProperty(String key, Class type) {
        // A missing key gives null. A stored value of another type makes Class.cast throw, which
        // is caught and also gives null.
        try {
            return type.cast(extendedProperties.get(key));
        }
        catch(Exception e) {
            return null;
		}
	}

	public final void setExtendedProperty(String key, Object val) {
		extendedProperties.put(key, val);
	}

	public final int getPrintConfiguration(Configuration key) {
	    Integer value = (Integer)printConfigurations.get(key);
	    if (value == null) {
	        return PRINTJOB_INVALID_VALUE;
        }

		return value.intValue();
	}

	public final void setPrintConfiguration(Configuration key, int val) {
		printConfigurations.put(key, val);
	}

    /**
     * Requires a ready device with capabilities. It rebuilds the printer's settings, copies its
     * current color, paper, media, border and duplex values as public codes, and sets Copies to 1.
     * Earlier values for these keys are overwritten.
     */
    public final boolean setDefaultPrintConfiguration(Context context, CanonPrintDeviceBase printer) {
	    if (printer == null || !printer.isReadyDevice()) {
	        return false;
        }

        PrinterCapabilities caps = printer.printerInfo;
        if (caps == null) {
            return false;
        }

        caps.buildAllSettings();
        PrintSettings current = caps.printSettings;
        setPrintConfiguration(Configuration.ColorMode, OptionMapper.mapColorMode(current.colorMode));
        setPrintConfiguration(Configuration.PaperSize, OptionMapper.mapPaperSize(current.papersize));
        setPrintConfiguration(Configuration.MediaType, OptionMapper.mapMediaType(current.mediatype));
        setPrintConfiguration(Configuration.Borderless, OptionMapper.mapBorderType(current.borderlessPrint));
        setPrintConfiguration(Configuration.Duplex, OptionMapper.mapDuplexMode(current.duplexPrint));
        setPrintConfiguration(Configuration.Copies, 1);
        return true;
    }

    // 印刷処理をキャンセルする。
    public final boolean cancel() {
    	canceled = true;

    	if (device != null) {
    		status = PrintJobStatus.Canceling;

            if (device.printSession != null) {
                device.printSession.cancel();
            }

            if (device.callback != null) {
                device.callback.onChangedJobStatus(this);
            }

    		return true;
    	}

    	return false;
    }

    /**
     * True for Canceled, Succeeded and every Failed status.
     */
    public final boolean isFinished() {
        return status != PrintJobStatus.Idle
                && status != PrintJobStatus.Preparing
                && status != PrintJobStatus.Printing
                && status != PrintJobStatus.Canceling;
    }

    // 状態を読み出す。
    public final PrintJobStatus getStatus() { return status; }
    public final int getPagePerCopy() { return pagesPerCopy; }
    public final int getTotalPage() { return totalPage; }
    public final int getTotalPrintedCopy() { return totalPrintedCopy; }
    public final int getTotalPrintedPage() { return totalPrintedPage; }

    public final float getJobProgress() {
        return jobProgress;
    }

    public final void setPrintFile(File file, int orientation, int scaling) {
        printFile = file;
        this.orientation = orientation;
        this.scaling = scaling;
    }

    /**
     * Starts at 0. Because the constructor uses incrementAndGet, the first job id is 1.
     */
    private static final AtomicInteger jobIdCounter = new AtomicInteger(0);
}
