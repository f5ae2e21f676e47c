/*
 * Helpers for Cloudant sync document stores kept under the app's store directory, plus a file name
 * sanitiser. copySyncDB relies on deleteSyncDB to clear the target before copying, and both print
 * failures instead of throwing them.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;

import com.cloudant.sync.documentstore.DocumentStore;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FileUtils {

    public static void copySyncDB(Context context, String sourceDBName, String targetDBName) {
        File rootPath = Utils.getCloudantStoreFile(context);
        File sourceDirectory = new File(rootPath, sourceDBName);
        // The target store is deleted first so the copy does not mix with files left from an older
        // store.
        deleteSyncDB(context, targetDBName);
        File targetDirectory = new File(rootPath, targetDBName);
        try {
            org.apache.commons.io.FileUtils.copyDirectory(sourceDirectory, targetDirectory);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String createValidFileName(String value) {
        try {
            value = URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Every character other than ASCII letters, digits and hyphen becomes an underscore:
        // "my%20file.pdf" decodes to "my file.pdf" and ends as "my_file_pdf".
        return value.replaceAll("[^a-zA-Z0-9\\-]", "_");
    }

    public static void deleteSyncDB(Context context, String dbName) {
        File rootPath = Utils.getCloudantStoreFile(context);

        try {
            DocumentStore ds = DocumentStore.getInstance(new File(rootPath, dbName));
            if (ds != null) {
                ds.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
