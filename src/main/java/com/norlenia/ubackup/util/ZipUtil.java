/*
 * Packs a file or directory tree into a zip archive and extracts a zip archive into a directory.
 * zip writes each regular file as one entry through the recursive zipFileOrDirectory, which builds
 * each entry name from the names of its ancestor directories joined with "/". Directories get no
 * entries of their own. unzip walks every entry, creates the parent folders and sends every path
 * it writes through resolveEntry, which rejects names whose canonical path leaves the output
 * directory. Both public methods print the stack trace of an IOException and rethrow it; unzip
 * wraps it in a new IOException with a fixed message prefix.
 */
package com.norlenia.ubackup.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * 压缩
     */
    public static void zip(String filePath, String fileName) throws IOException {
        // An existing regular file at the target is deleted first. If fileName names a directory
        // it is left alone, and opening the FileOutputStream below then throws.
        File zipFile = new File(fileName);
        if (zipFile.exists()){
            if (zipFile.isFile()){
                zipFile.delete();
                zipFile = new File(fileName);
            }
        }
        File file = new File(filePath);
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            // A single file is stored under its bare name. For a directory only its children are
            // added, with an empty prefix, so the directory's own name is not in the entry names:
            // zipping /data/a that holds b/c.txt yields the entry b/c.txt.
            if (file.isFile()){
                zipFileOrDirectory(zos, file, "");
            }else {
                File[] files = file.listFiles();
                // listFiles returns null when filePath does not exist, is not a directory or
                // cannot be read, so a missing source surfaces here after the output file has
                // already been opened.
                if (files == null) {
                    throw new IOException("Cannot list directory: " + filePath);
                }
                for (int i = 0; i < files.length; i++) {
                    zipFileOrDirectory(zos, files[i], "");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the ZipOutputStream finishes the archive. Errors from close are only printed
            // and never reach the caller.
            if (zos != null) {
                try { zos.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
    }

    /**
     * Recursive helper. curPath is the slash-terminated prefix of ancestor names, and each descent
     * into a directory appends that directory's name plus "/".
     */
    private static void zipFileOrDirectory(ZipOutputStream out, File fileOrDirectory, String curPath) throws IOException {
        FileInputStream in = null;
        try {
            if (fileOrDirectory.isDirectory()) {
                File[] entries = fileOrDirectory.listFiles();
                if (entries == null) {
                    throw new IOException("Cannot list directory: " + fileOrDirectory);
                }
                for (int i = 0; i < entries.length; i++) {
                    zipFileOrDirectory(out, entries[i], curPath + fileOrDirectory.getName() + "/");
                }
            } else {
                byte[] buffer = new byte[4096];
                int bytes_read;
                in = new FileInputStream(fileOrDirectory);
                // Entry names always use "/" as the separator, whatever the platform separator is.
                ZipEntry entry = new ZipEntry(curPath + fileOrDirectory.getName());
                out.putNextEntry(entry);
                while ((bytes_read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytes_read);
                }
                out.closeEntry();
            }
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e){ e.printStackTrace(); }
            }
        }
    }

    /**
     * Both paths are canonicalized, which resolves ".." and symbolic links, and the target must
     * equal the base or lie under it. The trailing separator in prefix keeps a sibling such as
     * /out2/x from passing a check for /out. Equality lets a name that resolves to the base
     * itself, such as "sub/..", through.
     */
    private static File resolveEntry(String outputDirectory, String name) throws IOException {
        String basePath = new File(outputDirectory + File.separator).getCanonicalPath();
        File target = new File(outputDirectory + File.separator + name);
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target directory: " + name);
        }
        return target;
    }

    public static void unzip(String zipFileName, String outputDirectory)
            throws IOException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipFileName);
            Enumeration<?> e = zipFile.entries();
            ZipEntry zipEntry = null;
            File dest = new File(outputDirectory);
            // The result of mkdirs is ignored. If the directory cannot be created, the first file
            // write fails instead.
            dest.mkdirs();
            while (e.hasMoreElements()) {
                zipEntry = (ZipEntry) e.nextElement();
                String entryName = zipEntry.getName();
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    if (zipEntry.isDirectory()) {
                        String name = zipEntry.getName();
                        // Directory entry names end with "/", so the last character is dropped
                        // before resolving: "img/" becomes "img".
                        name = name.substring(0, name.length() - 1);
                        File f = resolveEntry(outputDirectory, name);
                        f.mkdirs();
                    } else {
                        // Parent folders are made from the part before the last backslash and the
                        // part before the last slash, each checked by resolveEntry. For
                        // "a/b/c.txt" this creates outputDirectory/a/b.
                        if (entryName.lastIndexOf("\\") != -1) {
                            File f = resolveEntry(outputDirectory,
                                    entryName.substring(0, entryName.lastIndexOf("\\")));
                            f.mkdirs();

                        }

                        if (entryName.lastIndexOf("/") != -1) {
                            File f = resolveEntry(outputDirectory, entryName.substring(0, entryName.lastIndexOf("/")));
                            f.mkdirs();
                        }
                        // The full name is checked again, so an escaping file name stops
                        // extraction before any bytes are written.
                        File f = resolveEntry(outputDirectory, zipEntry.getName());

                        in = zipFile.getInputStream(zipEntry);
                        out = new FileOutputStream(f);
                        byte by[] = new byte[1024];
                        int c;
                        while ((c = in.read(by)) != -1) {
                            out.write(by, 0, c);
                        }
                        out.flush();
                    }
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                    // A failure in one entry stops extraction of the remaining entries, and files
                    // already written stay on disk.
                    throw new IOException("解压失败：" + ioex.toString());
                } finally {

                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e2) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e2) {
                        }
                    }

                }
            }
        } catch (IOException eio) {
            eio.printStackTrace();
            // An error from the per-entry handler arrives here already wrapped, so its message
            // carries the prefix twice.
            throw new IOException("解压失败：" + eio.toString());
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ioe) {

                }
            }

        }
    }
}
