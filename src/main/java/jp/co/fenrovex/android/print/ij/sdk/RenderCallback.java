/*
 * Receives render progress from FileRenderer on the render thread and updates the job in place.
 * Each saved page updates page counts and progress and then notifies the status callback. The
 * final result is posted to the device's StatusHandler as a message. Returning false from
 * onPageSaved tells the renderer to stop once the job is canceled.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.os.Message;

import java.io.File;

import jp.co.fenrovex.android.print.ij.render.FileRenderer;

class RenderCallback implements FileRenderer.RenderListener {
    final PrintRenderThread renderThread;

    RenderCallback(PrintRenderThread thread) {
        renderThread = thread;
    }

    @Override
    public final boolean onPageSaved(File renderedFile, int updatePagesPerCopy, int updateTotalPage, boolean finalPage) {
        CanonPrintJob job = renderThread.job;
        job.finalPage = finalPage;
        job.files.add(renderedFile);
        job.pagesPerCopy = updatePagesPerCopy;
        job.totalPage = updateTotalPage;
        // Rendering covers progress from 0.05 to 0.20. For example, 2 pages per copy out of 4
        // total gives 2*0.15/4+0.05 = 0.125. A total of 0 produces NaN or infinity.
        job.jobProgress =  (Float.valueOf(updatePagesPerCopy * 0.15f) / Float.valueOf(updateTotalPage)) + 0.05f;
        job.status = CanonPrintJob.PrintJobStatus.Preparing;

        if (renderThread.owner.callbackRef.get() != null) {
            renderThread.owner.callbackRef.get().onChangedJobStatus(job);
        }

        // The callback sees the page before the cancel check, so it is reported even when
        // rendering stops here.
        if (job.canceled) {
            return false;
        }

        return true;
    }

    @Override
    public final void onFinished(boolean bResult) {
        Message msg;
        if (!bResult) {
            CanonPrintJob job = renderThread.job;
            // A failed render counts as Canceled if the job was flagged, and Failed_Rendering
            // otherwise. Success leaves the status as Preparing for the MSG_PRINT handler.
            job.status = job.canceled ? CanonPrintJob.PrintJobStatus.Canceled : CanonPrintJob.PrintJobStatus.Failed_Rendering;
            // 7: レンダリング失敗の通知
            msg = renderThread.owner.obtainMessage(CanonPrintDevice.StatusHandler.MSG_PRINT_DONE, renderThread.job);
        }
        else {
            // 6: レンダリング成功の通知
            msg = renderThread.owner.obtainMessage(CanonPrintDevice.StatusHandler.MSG_PRINT, renderThread.job);
        }

        renderThread.owner.sendMessage(msg);
    }
}
