/*
 * Wraps one directory, which may be null, and reads and writes whole files in it as UTF-8 text.
 * write puts the content into a ".tmp" sibling, syncs it to storage and then renames it over the
 * target, so the target is only replaced by a fully written file; flush deletes leftover temp
 * files. With a null directory, contains and write return false, read returns null, the remove
 * methods do nothing and the used space is 0. The prefix methods let callers treat files with a
 * common name start as one group.
 */
package de.mirorix.saveoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Named files in one directory: the app's stored data (trees, lists, timestamps) and the space
 * they use.
 */
public class OfflineStore {
    private final File dir;

    public OfflineStore(File dir) {
        this.dir = dir;
    }

    public File getFile(String name) {
        return new File(dir, name);
    }

    public boolean contains(String name) {
        // The null check comes first because new File with a null parent would resolve the name
        // against the working directory.
        return dir != null && getFile(name).isFile();
    }

    public String read(String name) {
        if (!contains(name)) {
            return null;
        }
        byte[] data = de.mirorix.mapsources.TileSourceBase.readFileBytes(getFile(name));
        // A failed read gives null, the same as a missing file.
        return data != null ? new String(data, java.nio.charset.StandardCharsets.UTF_8) : null;
    }

    public boolean write(String name, String content) {
        if (dir == null) {
            return false;
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        File target = getFile(name);
        // Example: "tree" is first written as "tree.tmp" in the same directory, so the rename
        // stays within one directory.
        File temp = new File(dir, name + ".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            out.write(content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // Sync forces the bytes onto storage before the rename makes them visible under the
            // real name.
            out.getFD().sync();
        } catch (IOException e) {
            // On failure only the temp file is removed; an older target stays as it was.
            temp.delete();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        // The write succeeds only if the rename does; a failed rename leaves the temp file for
        // flush.
        return temp.renameTo(target);
    }

    /**
     * Deletes every file whose name starts with the prefix.
     */
    public void removeByPrefix(String prefix) {
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                // Only files are deleted; subdirectories are never entered.
                if (file.isFile() && file.getName().startsWith(prefix)) {
                    file.delete();
                }
            }
        }
    }

    public void removeFiles(String[] names) {
        for (String name : names) {
            if (dir != null) {
                getFile(name).delete();
            }
        }
    }

    /**
     * Removes files left half-written by an interrupted write.
     */
    public void flush() {
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".tmp")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Bytes used below the directory by files whose name starts with the prefix (all files for
     * null).
     */
    public long getUsedSpace(String prefix) {
        return sizeOf(dir, prefix);
    }

    private static long sizeOf(File file, String prefix) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            // A null prefix counts every file.
            return prefix == null || file.getName().startsWith(prefix) ? file.length() : 0;
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // The prefix applies only to files directly in the directory; below a subdirectory
                // everything counts. Example: prefix "t" with "t1" (100 bytes), "x" (50) and
                // "img/a" (20) gives 120.
                size += sizeOf(child, child.isDirectory() ? null : prefix);
            }
        }
        return size;
    }
}
