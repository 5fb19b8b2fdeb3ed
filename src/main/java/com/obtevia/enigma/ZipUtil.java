/*
 * Manages per-model data files in the app's private files directory. extract unpacks the bundled
 * asset models/<name>.zip there and flattens every entry to its base name, and
 * deleteZipContainFile walks the same archive to remove exactly those files again. fileList and
 * getModelData read the extracted .json files: the first builds one modelList per file, the second
 * turns one file's top-level keys into a map. deleteAllFile clears every .json file whichever
 * archive produced it. All methods report failure by printing the stack trace and returning null
 * rather than throwing.
 */
package com.obtevia.enigma;

import android.content.Context;
import android.content.res.AssetManager;

import com.obtevia.enigma.entity.modelList;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ZipUtil {
    /**
     * Returns the destination path of every entry written, in archive order, or null if the asset
     * cannot be opened or any read or write fails. Files written before a failure stay on disk.
     */
    public static List<String> extract(Context context, String modelname) {
        List<String> resultArray = new ArrayList<String>();

        InputStream inputStream = null;
        BufferedOutputStream bos = null;

        //zipファイルを読み込むストリーム
        ZipInputStream zipInputStream = null;

        try {
            //zipファイルを読み込む
            AssetManager assetManager = context.getAssets();
            inputStream = assetManager.open("models/" + modelname + ".zip");
            zipInputStream = new ZipInputStream(inputStream);

            //zipファイルに含まれているzipEntryのループ
            ZipEntry zipEntry;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                //ディレクトリは作成しない
                File newFile = new File(zipEntry.getName());

                // Only the last path element is kept, so "a/b.json" lands at files/b.json. Two
                // entries that share a base name overwrite each other, and the later one wins.
                bos = new BufferedOutputStream(
                        new FileOutputStream(context.getFilesDir() + "/" + newFile.getName()));

                String dest = context.getFilesDir() + "/" + newFile.getName();

                //読み込みバイトを取得するバッファ
                int len;
                byte data[] = new byte[1024];

                // read returns -1 at the end of the current entry rather than the whole archive,
                // so this loop copies exactly one entry in chunks of up to 1024 bytes.
                while ((len = zipInputStream.read(data)) != -1) {
                    bos.write(data, 0, len);
                }

                zipInputStream.closeEntry();

                //flush
                bos.close();

                resultArray.add(dest);
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            resultArray = null;
        } catch (IOException ex) {
            ex.printStackTrace();
            resultArray = null;
        } finally {
            if (zipInputStream != null) {
                try {
                    // Closing the ZipInputStream also closes the asset stream it wraps.
                    zipInputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return resultArray;
    }

    public static modelList[] fileList(Context context) {
        File dir = new File(context.getFilesDir() + "/");
        File[] files = dir.listFiles();
        // Only JSON files make entries; other files, such as application_status.ser, and
        // subdirectories are skipped. For files [a.json, b.txt] the result is [model].
        modelList[] modelNameList = new modelList[files.length];
        int count = 0;

        for (int i = 0; i < files.length; i++) {
            File file = files[i];

            if (file.isFile() && file.getName().endsWith(".json")) {
                //読み込み開始
                InputStream in = null;

                try {
                    in = new FileInputStream(file.getPath());

                    int size = in.available();
                    byte[] buffer = new byte[size];
                    in.read(buffer);
                    in.close();
                    String text = new String(buffer);
                    // Each file must hold a JSON object with model_name, maker_name, enigma_model
                    // and enigma_type keys; one malformed or incomplete file makes the whole
                    // listing return null.
                    JSONObject json = new JSONObject(text);
                    modelList model = new modelList(file.getPath(), json.getString("model_name"), json.getString("maker_name"), json.getString("enigma_model"), json.getString("enigma_type"));

                    //リスト配列に入れているだけ
                    modelNameList[count++] = model;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        return Arrays.copyOf(modelNameList, count);
    }

    /**
     * Loads one JSON file by path, such as the path fileList passes first to each modelList, and
     * copies every top-level key with its getString value into a new HashMap, so key order is not
     * kept. Returns null if the file is missing, unreadable or not a JSON object.
     */
    public static Map<String, String> getModelData(String path) {
        Map<String, String> modelDatalist = new HashMap<String, String>();
        InputStream in = null;

        try {
            in = new FileInputStream(path);
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();
            String text = new String(buffer);
            JSONObject json = new JSONObject(text);
            Iterator<String> iter = json.keys();

            while (iter.hasNext()) {
                String key = iter.next();
                String val = json.getString(key);

                modelDatalist.put(key, val);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            modelDatalist = null;
        } catch (IOException e) {
            e.printStackTrace();
            modelDatalist = null;
        } catch (JSONException e) {
            e.printStackTrace();
            modelDatalist = null;
        }

        return modelDatalist;
    }

    public static List<String> deleteAllFile(Context context) {
        // Deletes every .json file directly in the files directory, whichever archive it came
        // from, and leaves other extracted files in place. Each path is added to the result
        // whatever delete returned.
        File dir = new File(context.getFilesDir() + "/");
        File[] files = dir.listFiles();
        List<String> resultArray = new ArrayList<String>();

        for (int i = 0; i < files.length; i++) {
            File file = files[i];

            if (file.isFile() && file.getName().endsWith(".json")) {
                file.delete();
                resultArray.add(file.getPath());
            }
        }

        return resultArray;
    }

    /**
     * Mirror of extract: walks the same asset archive by entry name without reading contents, maps
     * each name to the same flattened path, and deletes that file if present. The result lists
     * only paths that existed; null means the asset was missing or unreadable.
     */
    public static List<String> deleteZipContainFile(Context context, String modelname) {
        List<String> resultArray = new ArrayList<String>();

        InputStream inputStream = null;

        //zipファイルを読み込むストリーム
        ZipInputStream zipInputStream = null;

        try {
            //zipファイルを読み込む
            AssetManager assetManager = context.getAssets();
            inputStream = assetManager.open("models/" + modelname + ".zip");
            zipInputStream = new ZipInputStream(inputStream);

            //zipファイルに含まれているzipEntryのループ
            ZipEntry zipEntry;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                //ディレクトリは作成しない
                File newFile = new File(zipEntry.getName());
                File file = new File(context.getFilesDir() + "/" + newFile.getName());

                if (file.exists()) {
                    file.delete();
                    String dest = context.getFilesDir() + "/" + newFile.getName();
                    resultArray.add(dest);
                }
            }

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            resultArray = null;
        } catch (IOException ex) {
            ex.printStackTrace();
            resultArray = null;
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return resultArray;
    }
}
