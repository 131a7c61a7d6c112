/*
 * Wraps a Drive REST client so that each Drive call runs as a Play services Task on one private
 * single-thread executor, which makes requests from one instance run one after another in
 * submission order. createContentFile, createSubFolder and updateMetadata tag files with an owner
 * property and an ownerUser property holding the sync owner, and both list queries search the
 * appDataFolder space. Content is read either as newline-joined text or copied into a local file.
 * It also builds a Storage Access Framework picker intent whose returned Uri is read by
 * openFileUsingStorageAccessFramework.
 */
package se.welriro.swedebeat.util;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A utility for performing read/write operations on Drive files via the REST API and opening a
 * file picker UI via Storage Access Framework.
 */
public class DriveServiceHelper {
    /**
     * One worker thread per helper, so a long download delays every later request made through the
     * same instance.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    /**
     * Static, so shared by all instances; createSubFolder switches it to UTC before formatting.
     */
    private static final SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("dd-MMM-yyyy 'at' HH:mm:ss z", Locale.US);

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    /**
     * Uploads contentStreamContent as a starred file in folderId and resolves to the new Drive id;
     * a null response throws IOException, which fails the Task.
     */
    public Task<String> createContentFile(String name, String folderId, String syncOwner, AbstractInputStreamContent contentStreamContent) {
        return Tasks.call(mExecutor, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The same two properties are written by updateMetadata and createSubFolder, so
                // files from all three paths carry matching tags.
                Map<String, String> properties = new HashMap<String, String>();
                properties.put("owner", "swedebeat".toUpperCase());
                properties.put("ownerUser", syncOwner);
                File metadata = new File()
                        .setParents(Collections.singletonList(folderId))
                        .setProperties(properties)
                        .setStarred(true)
                        .setName(name);

                File googleFile = mDriveService.files().create(metadata, contentStreamContent).execute();
                if (googleFile == null) {
                    throw new IOException("Null result when requesting file creation.");
                }

                return googleFile.getId();
            }
        });
    }

    /**
     * Properties are replaced on f at once on the caller's thread, discarding any others it held,
     * and only the request is deferred; f must carry its Drive id, and its full metadata is sent
     * back.
     */
    public Task<File> updateMetadata(File f, String syncOwner) {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("owner", "swedebeat".toUpperCase());
        properties.put("ownerUser", syncOwner);
        f.setProperties(properties);

        return Tasks.call(mExecutor, new Callable<File>() {
            @Override
            public File call() throws Exception {
                return mDriveService.files()
                        .update(f.getId(), f)
                        .execute();
            }
        });
    }

    /**
     * Creates a new file via the Drive REST API.
     */
    public Task<String> createTextFile() {
        // Creates an empty text/plain file named Untitled file in the Drive root, with no
        // properties, and resolves to its id.
        return Tasks.call(mExecutor, () -> {
            com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                    .setParents(Collections.singletonList("root"))
                    .setMimeType("text/plain")
                    .setName("Untitled file");

            com.google.api.services.drive.model.File googleFile = mDriveService.files().create(metadata).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            return googleFile.getId();
        });
    }

    /**
     * Creates a new folder via the Drive REST API.
     */
    public Task<String> createSubFolder(String name, final String folderRoot, String syncOwner) {
        // Creates a folder under folderRoot with created and modified times of now, description
        // set to syncOwner and the two usual properties, resolving to its id.
        return Tasks.call(mExecutor, () -> {

            mDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timeStamp =  mDateTimeFormat.format(new Date());

            Map<String, String> properties = new HashMap<String, String>();
            properties.put("owner", "swedebeat".toUpperCase());
            properties.put("ownerUser", syncOwner);
            com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                    .setParents(Collections.singletonList(folderRoot))
                    .setMimeType("application/vnd.google-apps.folder")
                    .setCreatedTime(new DateTime(new Date()))
                    .setModifiedTime(new DateTime(new Date()))
                    .setDescription(syncOwner)
                    .setProperties(properties)
                    .setName(name);
            com.google.api.services.drive.model.File googleFile = mDriveService.files().create(metadata).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            return googleFile.getId();
        });
    }

    /**
     * Opens the file identified by {@code fileId} and returns a {@link Pair} of its name and
     * contents.
     */
    public Task<Pair<String, String>> readFile(String fileId) {
        // Makes two requests, one for metadata to get the name and one for the media, then
        // rebuilds the text line by line with a newline after each, so CRLF endings become LF and
        // non-empty content always ends with a newline.
        return Tasks.call(mExecutor, () -> {
            // Retrieve the metadata as a File object.
            com.google.api.services.drive.model.File fileMetadata = mDriveService.files().get(fileId).execute();
            String name = fileMetadata.getName();

            InputStream is = mDriveService.files().get(fileId).executeMediaAsInputStream();
            // InputStreamReader with no charset uses the platform default, which is UTF-8 on
            // Android.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder stringBuilder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line).append('\n');
                }
                String contents = stringBuilder.toString();

                return Pair.create(name, contents);
            }
            finally {
                if (is != null) {
                    is.close();
                }
            }
        });
    }

    /**
     * Streams the media of fileId into songFile in 4 KB chunks and resolves to songFile's name;
     * any failure is printed and the Task resolves to null instead of failing, so callers must
     * test for null.
     */
    public Task<String> readFile(String fileId, java.io.File songFile) {
        return Tasks.call(mExecutor, () -> {
            InputStream in = null;
            OutputStream out = null;
            Exception exception = null;
            try {
                in = mDriveService.files().get(fileId).executeMediaAsInputStream();

                out = new FileOutputStream(songFile);

                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
                out.close();
                in.close();
                String name = songFile.getName();

                return name;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block closes both streams whatever happened, including ones already
                // closed on the success path, and keeps only the last close exception for
                // printing.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        exception = e;
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        exception = e;
                    }
                }
                if (exception != null) exception.printStackTrace();
            }
            return null;
        });
    }


    /**
     * Updates the file identified by {@code fileId} with the given {@code name} and {@code
     * content}.
     */
    public Task<Void> saveFile(String fileId, String name, String content) {
        // Renames fileId to name and replaces its whole content with content as text/plain; the
        // Task resolves to null.
        return Tasks.call(mExecutor, () -> {
            // Create a File containing any metadata changes.
            com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                    .setName(name);

            // Convert content to an AbstractInputStreamContent instance.
            ByteArrayContent contentStream = ByteArrayContent.fromString("text/plain", content);

            // Update the metadata and contents.
            mDriveService.files().update(fileId, metadata, contentStream).execute();
            return null;
        });
    }

    /**
     * Delete file
     */
    public Task<Void> deleteFile(String fileId) {
        // Resolves to null once Drive accepts the delete; an exception from execute fails the
        // Task.
        return Tasks.call(mExecutor, () -> {
            mDriveService.files().delete(fileId).execute();
            return null;
        });
    }


    /**
     * Returns the file identified by the given id with all its fields.
     */
    public Task<File> querySingleFile(final String name) {
        // The name argument is used as the file id for files().get, and fields * asks for every
        // metadata field.
        return Tasks.call(mExecutor, new Callable<File>() {
            @Override
            public File call() throws Exception {
                File result = mDriveService.files().get(name)
                        .setFields("*")
                        .execute();
                return result;
            }
        });
    }

    /**
     * Returns a {@link FileList} of the folders in the app data folder, optionally filtered by
     * a part of their name.
     */
    public Task<FileList> queryChildrenFolder(final String name) {
        // Lists folders in appDataFolder whose names contain name, or every folder there when name
        // is null, with all fields requested.
        return Tasks.call(mExecutor, new Callable<FileList>() {
            @Override
            public FileList call() throws Exception {
                FileList result;
                if (name != null) {
                    // Single quotes are escaped so they cannot end the query string early: Bob's
                    // becomes name contains 'Bob\'s'.
                    String query = "name contains '" + name.replace("'", "\\'") + "' and mimeType='application/vnd.google-apps.folder'";
                    result = mDriveService.files().list()
                            .setQ(query)
                            .setSpaces("appDataFolder")
                            .setFields("*")
                            .set("owner", "swedebeat".toUpperCase())
                            .execute();
                } else {
                    result = mDriveService.files().list()
                            .setQ("mimeType='application/vnd.google-apps.folder'")
                            .setSpaces("appDataFolder")
                            .setFields("*")
                            .set("owner", "swedebeat".toUpperCase())
                            .execute();
                }
                return result;
            }
        });
    }

    /**
     * With a name, lists appDataFolder files whose name equals it exactly, with all fields and the
     * owner and ownerUser values attached to the request; with null, lists everything in
     * appDataFolder with default fields and no extra values.
     */
    public Task<FileList> queryFiles(final String name, final String syncOwner) {
        return Tasks.call(mExecutor, new Callable<FileList>() {
            @Override
            public FileList call() throws Exception {
                FileList result;
                if (name != null) {
                    String query = "name='" + name.replace("'", "\\'") + "'";
                    Log.e("queryFiles", "Unable to read contents:" + query);
                    result = mDriveService.files().list()
                            .setQ(query)
                            .setFields("*")
                            .set("owner", "swedebeat".toUpperCase())
                            .set("ownerUser", syncOwner)
                            .setSpaces("appDataFolder")
                            .execute();
                } else {
                    result = mDriveService.files().list()
                            .setSpaces("appDataFolder")
                            .execute();
                }
                return result;
            }
        });
    }

    /**
     * Returns an {@link Intent} for opening the Storage Access Framework file picker.
     */
    public Intent createFilePickerIntent() {
        // Asks the system picker for one openable text/plain document; the Uri it returns goes to
        // openFileUsingStorageAccessFramework.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");

        return intent;
    }

    /**
     * Opens a file from its {@code uri} returned from the Storage Access Framework file picker
     * initiated by {@link #createFilePickerIntent()}.
     */
    public Task<Pair<String, String>> openFileUsingStorageAccessFramework(ContentResolver contentResolver, Uri uri) {
        // Reads the display name first and then the content, both through the ContentResolver on
        // the executor thread; the text is rebuilt line by line like readFile(String), so every
        // line ends with a newline.
        return Tasks.call(mExecutor, () -> {
            // Retrieve the document's display name from its metadata.
            String name;
            try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                // A null or empty cursor fails the Task with IOException before any content is
                // opened.
                if(cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    name = cursor.getString(nameIndex);
                } else {
                    throw new IOException("Empty cursor returned for file.");
                }
            }

            // Read the document's contents as a String.
            String content;
            InputStream is = contentResolver.openInputStream(uri);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder stringBuilder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line).append('\n');
                }

                content = stringBuilder.toString();
            }
            finally {
                if (is != null) {
                    is.close();
                }
            }
            return Pair.create(name, content);
        });
    }
}
