package jp.co.fenrovex.android.print.ij.sdk;

import jp.co.fenrovex.android.print.ij.render.FileRenderer;

/**
 * 印刷ファイルを別スレッドでレンダリングする
 */
class PrintRenderThread extends Thread {
    final CanonPrintDevice.StatusHandler owner;
    final CanonPrintJob job;
    final int rangeStart;
    final int rangeEnd;

    PrintRenderThread(CanonPrintDevice.StatusHandler target, CanonPrintJob job, int start, int end) {
        super();
        this.owner = target;
        this.job = job;
        this.rangeStart = start;
        this.rangeEnd = end;
    }

    @Override
    public void run() {
        FileRenderer renderer = new FileRenderer(owner.contextRef.get());
        // Renders pages rangeStart to rangeEnd of printFile. Each saved page and the final result
        // are reported through RenderCallback on this thread.
        renderer.render(job.printFile, job.fileFormat, rangeStart, rangeEnd, job.fileType, new RenderCallback(this));
    }
}
