/*
 * Timber tree that keeps DebugTree's logcat output and also hands every message text to the given
 * FileLogger, without priority or tag.
 */
package nl.zalretor.log;

import timber.log.Timber;

public class FileLoggingTree extends Timber.DebugTree
{
    private final FileLogger fileLogger;

    public FileLoggingTree(FileLogger logger)
    {
        this.fileLogger = logger;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t)
    {
        super.log(priority, tag, message, t);
        fileLogger.write(message);
    }
}
