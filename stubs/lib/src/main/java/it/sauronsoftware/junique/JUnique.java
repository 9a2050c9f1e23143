/*
 * Stand-in for the JUnique library, which no registry serves: only what the desktop program
 * calls. A lock is an OS file lock on a file named after the id, held until the JVM ends, so a
 * second process asking for the same id is refused. Messages between instances are not passed on.
 */
package it.sauronsoftware.junique;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public final class JUnique {

    private static final Map<String, FileLock> LOCKS = new HashMap<>();

    private JUnique() {
    }

    /**
     * This stub ignores the handler. In JUnique it receives messages that other processes send
     * with sendMessage.
     */
    public static synchronized void acquireLock(String id, MessageHandler handler) throws AlreadyLockedException {
        if (LOCKS.containsKey(id)) {
            throw new AlreadyLockedException(id);
        }
        try {
            Path folder = Paths.get(System.getProperty("user.home"), ".junique");
            Files.createDirectories(folder);
            FileChannel channel = FileChannel.open(folder.resolve(id.replaceAll("[^A-Za-z0-9._-]", "_") + ".lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock lock = channel.tryLock();
            if (lock == null) {
                channel.close();
                throw new AlreadyLockedException(id);
            }
            LOCKS.put(id, lock);
        } catch (OverlappingFileLockException e) {
            throw new AlreadyLockedException(id);
        } catch (IOException e) {
            throw new IllegalStateException("The lock file for " + id + " cannot be opened", e);
        }
    }
}
