package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.progress.UserSettings;
import net.lingala.zip4j.core.ZipFile;

import java.io.File;

public class AssetFiles {

    /**
     * Recurses into every subdirectory and deletes only regular files whose name ends with suffix;
     * the directories themselves are kept. A path that does not exist or is not a directory does
     * nothing, and the result of each delete is ignored.
     */
    public static void deleteFilesWithSuffix(final String path, final String suffix) {
        File f = new File(path);
        File[] fileList;
        String name;
        if (f.exists() && f.isDirectory()) {
            fileList = f.listFiles();
            for (File file : fileList) {
                if (file.isDirectory()) {
                    deleteFilesWithSuffix(file.getAbsolutePath(), suffix);
                } else {
                    name = file.getName();
                    if (name.endsWith(suffix)) {
                        file.delete();
                    }
                }
            }
        }
    }

    public static boolean fileExists(String path) {
        File f = new File(path);
        return f.exists();
    }

    /**
     * Set on every encrypted archive before it is extracted in the lookups below.
     */
    public static String getZipPassword() {
        String password = "ZIP_PASSWORD_PLACEHOLDER";
        return password;
    }

    final private static String IMAGE_AUTO_PREFIX = "w_";

    /**
     * appType 1 with a non-null prefix reads from AlphabetDirectory with a prefixed name, so
     * prefix "a" and wordId 12 give "a12.mp3"; any other combination reads "<wordId>.mp3" from
     * SoundsDirectory. Returns null for a null context or when anything throws, including a null
     * appType being unboxed.
     */
    public static Uri getAudioUri(Context context, int courseId, Integer appType,
                                  final String prefix, Integer wordId){
        if(context == null) return null;
        Uri ret = null;
        String path = null, resName = null;
        try {
            // Construct the resource name and path
            if (appType == 1 && prefix != null)
                path = context.getFilesDir().getAbsolutePath() + "/AlphabetDirectory/" + courseId + "/audio/";
            else
                path = context.getFilesDir().getAbsolutePath() + "/SoundsDirectory/" + AppUtils.getMediaFolderName(appType) + courseId + "/";
            if (appType == 1 && prefix != null)
                resName = prefix + wordId;
            else
                resName = String.valueOf(wordId);

            // Make sure the resource exists (unzip archive if necessary)
            if (!fileExists(path + resName + ".mp3")) {
                // The mp3 is unpacked from the .zip with the same base name into the same folder;
                // an invalid archive is skipped without error.
                ZipFile zipFile = new ZipFile(path + resName + ".zip");
                if (zipFile.isValidZipFile()) {
                    if (zipFile.isEncrypted())
                        zipFile.setPassword(getZipPassword());
                    zipFile.extractAll(path);
                }
            }
            // Built whether or not extraction produced the file, so the Uri can point at a missing
            // mp3.
            ret = Uri.fromFile(new File(path + resName + ".mp3"));
        }
        catch (Exception e){}

        return ret;
    }

    public static Uri getSoundUri(Context context, Integer appType, Integer wordId){
        // The folder number comes from UserSettings.getLanguageId(); the appType argument only
        // picks the media folder name.
        int courseId = new UserSettings(context).getLanguageId();
        if(context == null) return null;
        Uri ret = null;
        String path = null, resName = null;
        try {
            // Construct the resource name and path
            path = context.getFilesDir().getAbsolutePath() + "/SoundsDirectory/" + AppUtils.getMediaFolderName(appType) + courseId + "/";
            resName = String.valueOf(wordId);

            // Make sure the resource exists (unzip archive if necessary)
            if (!fileExists(path + wordId + ".mp3")) {
                ZipFile zipFile = new ZipFile(path + wordId + ".zip");
                if (zipFile.isValidZipFile()) {
                    if (zipFile.isEncrypted())
                        zipFile.setPassword(getZipPassword());
                    zipFile.extractAll(path);
                }
            }
            ret = Uri.fromFile(new File(path + resName + ".mp3"));
        }
        catch (Exception e){}
        return ret;
    }

    /**
     * index takes the place of the folder number, and the null prefix always selects
     * SoundsDirectory.
     */
    public static Uri getAudioUriForIndex(Context context, Integer appType, Integer wordId, int index){
        return getAudioUri(context, index, appType, null, wordId);
    }

    public static boolean isSoundZipAvailable(Context context, int appType, int wordId){
        return isAudioZipAvailable(context, appType, null, wordId);
    }

    /**
     * Checks only for the .zip, not for an extracted mp3. The folder number comes from
     * AppUtils.getLanguageId2 rather than a caller value, and there is no null-context check here.
     */
    public static boolean isAudioZipAvailable(Context context, int appType, final String prefix, int wordId){
        String path, resName;
        if(appType == 1 && prefix != null)
            path = context.getFilesDir().getAbsolutePath() + "/AlphabetDirectory/" +
                    AppUtils.getLanguageId2(context) + "/audio/";
        else
            path = context.getFilesDir().getAbsolutePath() + "/SoundsDirectory/" +
                    AppUtils.getMediaFolderName(appType) + AppUtils.getLanguageId2(context) + "/";
        if(appType == 1 && prefix != null)
            resName = prefix + (wordId);
        else
            resName = String.valueOf(wordId);
        return new File(path + resName + ".zip").exists();
    }

    /**
     * Returns null only for a null context and "" when anything throws.
     */
    public static String getPathsJsonPath(Context context){
        if(context == null) return null;
        String ret = "";
        String path = "", resName = "";
        try {
            // Construct the resource name and path
            path = context.getFilesDir().getAbsolutePath() + "/AlphabetDirectory/" +
                    AppUtils.getLanguageId2(context) + "/svg/";
            resName = "paths";

            // Make sure the resource exists (unzip archive if necessary)
            if (!fileExists(path + resName + ".json")) {
                ZipFile zipFile = new ZipFile(path + resName + ".zip");
                if (zipFile.isValidZipFile()) {
                    if (zipFile.isEncrypted())
                        zipFile.setPassword(getZipPassword());
                    zipFile.extractAll(path);
                }
            }
            ret = path + resName + ".json";
        }
        catch (Exception e){}
        return ret;
    }

    /**
     * appType 1 reads "w_<wordId>" from AlphabetDirectory, so wordId 7 gives "w_7.png". For
     * other ids the media folder name is joined straight to the file name with no separator added
     * here. The archive is always ".zip" whatever the image extension.
     */
    public static String getImagePath(Context context, Integer appType, Integer wordId){
        if(context == null) return null;
        String ret = "";
        String extension = ".png", path = "", resName = "";
        try {
            if (appType == 3) extension = ".jpg";
            // Construct the resource name and path
            if (appType == 1)
                path = context.getFilesDir().getAbsolutePath() + "/AlphabetDirectory/" + AppUtils.getLanguageId2(context) + "/images/";
            else
                path = context.getFilesDir().getAbsolutePath() + "/ImagesDirectory/" + AppUtils.getMediaFolderName(appType);
            if (appType == 1)
                resName = IMAGE_AUTO_PREFIX + wordId;
            else
                resName = String.valueOf(wordId);

            // Make sure the resource exists (unzip archive if necessary)
            if (!fileExists(path + resName + extension)) {
                ZipFile zipFile = new ZipFile(path + resName + ".zip");
                if (zipFile.isValidZipFile()) {
                    if (zipFile.isEncrypted())
                        zipFile.setPassword(getZipPassword());
                    zipFile.extractAll(path);
                }
            }
            ret = path + resName + extension;
        }catch (Exception e){}
        return ret;
    }

    /**
     * Returns null when the path cannot be decoded or anything throws.
     */
    public static Bitmap loadBitmap(Context context, Integer appType, Integer wordId){
        Bitmap ret = null;
        try{
            String path = getImagePath(context, appType, wordId);
            ret = BitmapFactory.decodeFile(path);
        }catch (Exception e){}
        return ret;
    }

    public static String getImageFile(Context context, Integer appType, Integer wordId){
        return getImagePath(context, appType, wordId);
    }

}
