package net.talrozo.mypets.utils;

import android.app.Activity;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.talrozo.mypets.data.DatabaseHelper;

/**
 * Backs up and restores all app data as one zip file. A backup holds the database file at the
 * top level under DatabaseHelper.DATABASE_NAME, and every file of the private image folder under
 * "Images/". The database must be closed by the callers while either method runs.
 */
public class FileCompressionUtil {

    // Backups go to MyPets/Backup/ in external storage, the folder BackupRestoreActivity shows.
    private final static String BACKUP_DIRECTORY_NAME = "Backup";
    private final static String BACKUP_SUFFIX = ".zip";
    private final static String FILENAME_DATEFORMAT = "yyyyMMdd_HHmmss";

    private final static String IMAGE_ENTRY_PREFIX = ImageHelper.IMAGE_DIRECTORY_NAME + "/";

    // Files SQLite may keep next to the database. Ones left from the old database must not be
    // applied to the restored one.
    private final static String[] DATABASE_SIDE_FILE_SUFFIXES = {"-journal", "-wal", "-shm"};

    private final static int BUFFER_SIZE = 8192;

    /**
     * Writes a new backup named like MyPets_20240205_143000.zip, creating the folder if needed.
     * Returns false, leaving no partial zip behind, when there is no database yet or a write
     * fails.
     */
    public static boolean zip(Activity activity) {
        File database = activity.getDatabasePath(DatabaseHelper.DATABASE_NAME);
        if (!database.isFile()) {
            return false;
        }
        File imageDir = new ImageHelper(activity).getPrivateImageDirectory();

        File backupDir = new File(Environment.getExternalStorageDirectory(),
                ImageHelper.APPLICATION_NAME + File.separator + BACKUP_DIRECTORY_NAME);
        if (!backupDir.isDirectory() && !backupDir.mkdirs()) {
            return false;
        }
        // A fixed Locale keeps the digits of the file name ASCII in every language.
        String timestamp = new SimpleDateFormat(FILENAME_DATEFORMAT, Locale.US).format(new Date());
        File zipFile = new File(backupDir, ImageHelper.APPLICATION_NAME + "_" + timestamp + BACKUP_SUFFIX);

        boolean isSuccess = false;
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            addEntry(zos, database, DatabaseHelper.DATABASE_NAME);

            File[] images = imageDir.listFiles();
            if (images != null) {
                for (File image : images) {
                    if (image.isFile()) {
                        addEntry(zos, image, IMAGE_ENTRY_PREFIX + image.getName());
                    }
                }
            }
            // Closing writes the zip's central directory, so it must succeed as well.
            zos.close();
            zos = null;
            isSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(zos);
        }

        if (!isSuccess) {
            zipFile.delete();
        }
        return isSuccess;
    }

    /**
     * Restores a backup made by zip: the database is replaced and the images are written into the
     * private image folder, overwriting files of the same name and keeping the others. A missing
     * file, a file that is not a zip, or a zip without the database entry changes nothing and
     * returns false. Entries outside "Images/" other than the database are ignored.
     */
    public static boolean unzip(Activity activity, String zipPath) {
        if (StringUtil.isEmpty(zipPath) || !new File(zipPath).isFile()) {
            return false;
        }

        File database = activity.getDatabasePath(DatabaseHelper.DATABASE_NAME);
        File restoredDatabase = new File(database.getPath() + ".restore");

        boolean isSuccess = false;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipPath);
            ZipEntry databaseEntry = zipFile.getEntry(DatabaseHelper.DATABASE_NAME);
            if (databaseEntry == null || databaseEntry.isDirectory()) {
                return false;
            }

            // The database is extracted next to the current one first, and only renamed over it
            // once every entry has been read, so a broken zip leaves the old data in use.
            File databaseDir = database.getParentFile();
            if (!databaseDir.isDirectory() && !databaseDir.mkdirs()) {
                return false;
            }
            copy(zipFile.getInputStream(databaseEntry), restoredDatabase);

            File imageDir = new ImageHelper(activity).getPrivateImageDirectory().getCanonicalFile();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith(IMAGE_ENTRY_PREFIX)) {
                    continue;
                }
                // Only files directly in the image folder are written. Names such as "../x" or
                // "a/b" would land elsewhere and are skipped.
                File image = new File(imageDir, name.substring(IMAGE_ENTRY_PREFIX.length()));
                if (!imageDir.equals(image.getCanonicalFile().getParentFile())) {
                    continue;
                }
                copy(zipFile.getInputStream(entry), image);
            }

            for (String suffix : DATABASE_SIDE_FILE_SUFFIXES) {
                new File(database.getPath() + suffix).delete();
            }
            isSuccess = restoredDatabase.renameTo(database);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(zipFile);
            // Removes the extracted copy after a failure. After a successful rename it no longer
            // exists.
            restoredDatabase.delete();
        }
        return isSuccess;
    }

    private static void addEntry(ZipOutputStream zos, File file, String entryName) throws IOException {
        zos.putNextEntry(new ZipEntry(entryName));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            while ((length = in.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }
        } finally {
            in.close();
        }
        zos.closeEntry();
    }

    /**
     * Copies the stream into the file, replacing it, and closes the stream.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static void close(ZipOutputStream zos) {
        if (zos != null) {
            try {
                zos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void close(ZipFile zipFile) {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
