/*
 * Builds a song list by walking the file tree below a given path. getPlayList reads the top level
 * and passes subdirectories to scanDirectory, which recurses with the same name filter. Both pass
 * plain files to addSongToList, which keeps only files FileUtils accepts as an audio type and
 * whose metadata length is at least 60. Each kept song gets its path, length, a name and a bpm of
 * 0, and is appended to the shared list in directory-listing order.
 */
package se.welriro.swedebeat;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import se.welriro.swedebeat.models.Song;
import se.welriro.swedebeat.util.FileUtils;
import se.welriro.swedebeat.util.Utils;

public class SongsManager {
    
     /*
      * Function to read all supported audio files below the given path
      * and store the details in ArrayList
     */
    public static ArrayList<Song> getPlayList(String path){
        String mediaPath = path + "/";
        ArrayList<Song> songsList = new ArrayList<Song>();
        System.out.println(mediaPath);
        if(mediaPath != null){
            // listFiles returns null when the path is missing or unreadable, which the null check
            // turns into an empty result.
            File[] listFiles = new File(mediaPath).listFiles();
            if (listFiles != null && listFiles.length>0){
	            for(File file : listFiles){
	            	System.out.println(file.getAbsolutePath());
	                if(file.isDirectory()){
	                	// A directory is skipped when its name contains any of these substrings
	                	// anywhere, so "systemfiles" is excluded as well as "system".
	                	if(!file.getName().contains("WhatsApp") && !file.getName().contains("se.welriro.swedebeat") && !file.getName().contains("ringtones") && !file.getName().contains("system")){
	                		scanDirectory(file, songsList);
	                	}
	                } else{
	                	addSongToList(file, songsList);
	                }
	            }
            }
        }
        return songsList;
    }

    /*
     * Recursion Method - crawls through directories and sub-directories
     * Collects song information for files with a supported audio extension
     */
    private static void scanDirectory(File directory, ArrayList<Song> list) {
        if (directory != null) {
            // Same filter and null check as getPlayList; the recursion goes as deep as the
            // directory tree does.
            File[] listFiles = directory.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                for (File file : listFiles) {
                	if (file.isDirectory()) {
                        if(!file.getName().contains("WhatsApp") && !file.getName().contains("se.welriro.swedebeat") && !file.getName().contains("ringtones") && !file.getName().contains("system")){
                        	scanDirectory(file, list);
                        } 
                    } else {
                        
                    	addSongToList(file, list);
                    }
                }
            }
        }
    }
    
    
    /*
     * Method to add songs to the Arraylist
     */
    private static void addSongToList(File file, ArrayList<Song> list){
    	// The file type is decided by name only; the contents are not checked at this point.
    	if (FileUtils.isAac(file.getName()) ||
                FileUtils.isAif(file.getName()) ||
                FileUtils.isM4a(file.getName()) ||
                FileUtils.isMp3(file.getName()) ||
                FileUtils.isOgg(file.getName())) {
         
            Song song = new Song();
            song.path = file.getPath();
            
            song.length = Utils.getSongLengthFromMetaData(song.path);
            // A length below 60 drops the file before any further metadata is read.
            if (song.length < 60) {
            	return;
            }

            // Get MetaData
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            String title = null;
            // A file the retriever cannot open throws a RuntimeException here; the title then
            // stays null and the filename is used instead.
            try {
	            metaRetriever.setDataSource(file.getPath());
	            title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            } catch (RuntimeException ex) {
            	ex.printStackTrace();
            }
            // Release runs in its own try so it happens even when setDataSource failed.
            try {
	            metaRetriever.release();
            } catch (IOException ex) {
            	ex.printStackTrace();
            }
            if (title == null) {
	            // The extension is cut by length: ".aiff" is five characters and every other
	            // accepted type is taken as four, so "track.mp3" becomes "track".
	            if (file.getName().toLowerCase().endsWith(".aiff"))
	                song.name = file.getName().substring(0, (file.getName().length() - 5));
	            else
	                song.name = file.getName().substring(0, (file.getName().length() - 4));
            } else {
               song.name = title;
            }
            // BPM is left at 0 because none is read from the file here.
            song.bpm = 0;
            list.add(song);
        }
    }
}
