package jp.co.fenrovex.android.print.ij.sdk;

import jp.co.fenrovex.android.print.ij.render.FileRenderer;

/**
 * 印刷ファイルを別スレッドでレンダリングする
 */
class PrintRenderThread extends Thread {
    final CanonPrintDevice.StatusHandler owner;
    final CanonPrintJob job;
    final int width;
    final int height;

    PrintRenderThread(CanonPrintDevice.StatusHandler target, CanonPrintJob job, int width, int height) {
        super();
        this.owner = target;
        this.job = job;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        FileRenderer renderer = new FileRenderer(owner.contextRef.get());
        // Renders printFile into a width x height box. Each saved page and the final result
        // are reported through RenderCallback on this thread.
        renderer.render(job.printFile, job.scaling, width, height, job.orientation, new RenderCallback(this));
    }
}
