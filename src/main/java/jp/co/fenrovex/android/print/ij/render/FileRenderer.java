/*
 * Renders a file into per-page output files on a background thread and reports each saved page,
 * and then the end of the run, to a RenderListener. render picks ".pdf" for paths ending in ".pdf"
 * and ".jpg" for anything else. startRender resets the per-run fields and starts a RenderThread,
 * and refuses while a run is active. For a PDF, the thread drives a GenieRender whose
 * notifications reach RenderCallback, which counts pages and writes each page buffer to the
 * external cache directory. finish deletes the run's files on failure, calls onFinished and clears
 * running.
 */
package jp.co.fenrovex.android.print.ij.render;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.android.genie.GenieDefine;
import jp.co.fenrovex.android.genie.GenieRender;
import jp.co.fenrovex.android.genie.NotifyCallback;
import jp.co.fenrovex.android.genie.PrintSize;
import jp.co.fenrovex.android.genie.RenderSettings;
import jp.co.fenrovex.android.genie.RenderTarget;
import jp.co.fenrovex.android.genie.ResourceInAssets;
import jp.co.fenrovex.android.genie.pdf.PDFDocument;

public class FileRenderer {
	/**
	 * Font assets handed to ResourceInAssets together with the two ICC profile paths.
	 */
	private static final String[] fontPaths = {"fonts/DroidSansFallbackFull.ttf", "fonts/MTLmr3m.ttf"};
	private String extension;
	private int renderDepth;
	/**
	 * Raised on each notification 32, so the first saved page is numbered 1; for a source named
	 * scan.pdf its image is scan.pdf-1.jpg.
	 */
	private int pageIndex;
	private String baseName;
	private Context context;
	private RenderCallback callback;
	/**
	 * Guarded by this object's monitor: set in startRender and cleared at the very end of finish.
	 */
	private boolean running;
	/**
	 * Every file written in the current run; finish deletes them all when the run fails.
	 */
	private List<File> renderedFiles = new ArrayList<>();
	private boolean failed;
	private RenderListener listener;
	/**
	 * When true, page data goes to appended .raw files instead of a JPEG; every run starts with it
	 * false.
	 */
	private boolean rawOutput = false;

	public FileRenderer(Context context) {
		this.context = context;
		callback = new RenderCallback();
	}

	public interface RenderListener {
		boolean onPageSaved(File file, int current, int total, boolean isFinal);
		void onFinished(boolean success);
	}

	/**
	 * Returns false and changes nothing while a run is active; otherwise resets the fields the
	 * thread and callback share, and returns true once the thread has started.
	 */
	private synchronized boolean startRender(String extension, File file, int scaling, int width, int height, int orientation, RenderListener listener) {
		if(running) {
			return false;
		} else {
			this.extension = extension;
			pageIndex = 0;
			failed = false;
			this.listener = listener;
			renderDepth = 16;
			rawOutput = false;
			baseName = file.getName() + '-';
			renderedFiles.clear();
			// Marked running only once the thread is built, so a scaling or orientation that the
			// constructor refuses leaves the renderer free for the next call.
			FileRenderer.RenderThread thread = new FileRenderer.RenderThread(file, scaling, width, height, orientation);
			running = true;
			thread.start();
			return true;
		}
	}

	/**
	 * The suffix test is case-sensitive, so a path ending in ".PDF" takes the ".jpg" branch.
	 */
	public final synchronized boolean render(File file, int scaling, int width, int height, int orientation, RenderListener listener) {
		if(file.getAbsolutePath().endsWith(".pdf")) {
			return this.startRender(".pdf", file, scaling, width, height, orientation, listener);
		} else {
			return this.startRender(".jpg", file, scaling, width, height, orientation, listener);
		}
	}

	/**
	 * Returns false only for the two failure codes, a page file that cannot be written, a page the
	 * listener declines, or an end message whose current differs from total.
	 */
	private final class RenderCallback implements NotifyCallback {
		@Override
		public final Boolean renderNotifyCallback(int msg, int total, int current, ByteBuffer buffer, Object userData) {
			// these notifications mark the rendering as failed and stop it
			if(msg == -536870912 || msg == -268435456) {
				failed = true;
				return false;
			}

			switch(msg) {
				case 16:
				default:
					return true;
				case 32:
					++pageIndex;
					return true;
				case 40:
					// appends the received data to the raw file of the current page
					if(rawOutput) {
						try {
							File rawFile = new File(context.getExternalCacheDir(), baseName + pageIndex + ".raw");
							RandomAccessFile raw = new RandomAccessFile(rawFile, "rw");
							// Rewinds so the whole buffer is written from position 0, wherever its
							// position was left.
							buffer.rewind();
							// Seeks to the end so repeated 40 notifications for one page append
							// their chunks in order.
							raw.seek(raw.length());
							raw.getChannel().write(buffer);
							raw.close();
						} catch(IOException e) {
							// ignored
						}
					}
					return true;
				case 48:
					if(rawOutput) {
						File rawFile = new File(context.getExternalCacheDir(), baseName + pageIndex + ".raw");
						renderedFiles.add(rawFile);
						listener.onPageSaved(rawFile, current, total, true);
						return true;
					}

					File imageFile = new File(context.getExternalCacheDir(), baseName + pageIndex + ".jpg");
					FileOutputStream stream = null;
					try {
						buffer.rewind();
						stream = new FileOutputStream(imageFile);
						stream.getChannel().write(buffer);
						stream.close();
						renderedFiles.add(imageFile);
						// A page the listener declines stops the run without setting failed.
						if(!listener.onPageSaved(imageFile, current, total, true)) {
							return false;
						}
					} catch(FileNotFoundException e) {
						// could not find target file: the run fails, as for the error notifications
						failed = true;
						return false;
					} catch(IOException e) {
						// could not create target file
						failed = true;
						return false;
					} finally {
						if(stream != null) {
							try {
								stream.close();
							} catch(IOException e) {
								// ignored
							}
						}
					}
					return true;
				case 64:
					// The end message succeeds only when every page was reported, e.g. current 3
					// of total 3; 2 of 3 marks the run failed.
					if(current == total) {
						return true;
					}

					failed = true;
					return false;
			}
		}

		private RenderCallback() {
		}
	}

	class RenderThread extends Thread implements Runnable {
		private final File source;
		private final PrintSize printSize;

		/**
		 * scaling 1 uses a fixed PrintSize. scaling 2 uses the width, height and
		 * orientation: orientation 1 and 2 turn auto-rotate off, and 3 is portrait with
		 * auto-rotate. Any other value throws here, on the thread that called render.
		 */
		public RenderThread(File source, int scaling, int width, int height, int orientation) {
			this.source = source;
			boolean autoRotate = true;
			PrintSize size;
			switch(scaling) {
				case 1:
					size = new PrintSize(1, 300, false, false);
					break;
				case 2:
					GenieDefine.OutputOrientation outputOrientation;
					switch(orientation) {
						case 1:
							outputOrientation = GenieDefine.OutputOrientation.ORIENTATION_PORTRAIT;
							autoRotate = false;
							break;
						case 2:
							outputOrientation = GenieDefine.OutputOrientation.ORIENTATION_LANDSCAPE;
							autoRotate = false;
							break;
						case 3:
							outputOrientation = GenieDefine.OutputOrientation.ORIENTATION_PORTRAIT;
							break;
						default:
							throw new IllegalArgumentException("Invalid page orientation.");
					}

					size = new PrintSize(width, height, outputOrientation, autoRotate);
					break;
				default:
					throw new IllegalArgumentException("Invalid scaling.");
			}

			this.printSize = size;
		}

		private void finish(boolean success) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				// ignored
			}

			if(!success) {
				for(File file : renderedFiles) {
					file.delete();
				}
			}

			// onFinished runs while running is still true, so a render call made from inside it
			// returns false.
			listener.onFinished(success);
			// Taken under the outer lock because startRender reads running while synchronized.
			synchronized(FileRenderer.this) {
				running = false;
			}
		}

		@Override
		public void run() {
			RenderSettings settings = new RenderSettings(this.printSize, "");
			if(source == null) {
				this.finish(false);
				return;
			}

			GenieRender rend;
			try {
				// A non-PDF source is not rendered: it is reported as page 1 of 1 with isFinal
				// false, and since it is not in renderedFiles it is never deleted.
				if(extension.contentEquals(".jpg")) {
					listener.onPageSaved(source, 1, 1, false);
					this.finish(true);
					return;
				}

				if(!extension.contentEquals(".pdf")) {
					this.finish(false);
					return;
				}

				PDFDocument doc = new PDFDocument(source);
				RenderTarget target = RenderTarget.createPDFTarget(doc);
				ResourceInAssets res = new ResourceInAssets(context.getAssets(), fontPaths, "icc/CNZSRGBC.icc", "icc/CNZJPNA1.icc");
				rend = new GenieRender(context, callback, target, settings, res);
				if(rend.startRender() != 0)
					throw new Exception();
				// failed is read once startRender returns, so a failure the callback recorded
				// before then also ends the run as failed.
				if(failed)
					throw new Exception();
			} catch(NoSuchMethodError e) {
				e.printStackTrace();
				this.finish(false);
				return;
			} catch(Exception e) {
				// Sends a failure code through the callback so that failed is set, then reports
				// the run as failed.
				callback.renderNotifyCallback(-536870912, 0, 0, null, null);
				this.finish(false);
				return;
			}

			this.finish(true);
		}
	}
}
