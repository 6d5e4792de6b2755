/*
 * Saves lists of Serializable objects as Java-serialized files under the application's internal
 * files directory and loads them back. saveObject, readObject and deleteDataCache all build the
 * path by appending the caller's name to the shared location. The same name therefore refers to
 * the same file across calls. readObject checks that the file exists first, and it deletes a file
 * whose stored classes no longer match, so the next read returns null instead of failing again.
 */
package com.evnovio.fpatient.tools;

import com.evnovio.fpatient.application.FPatientApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class CacheData {

    /**
     * Resolved once when the class loads, so the application instance must already exist by the
     * first use of this class.
     */
    static File location = FPatientApplication.getInstance().getFilesDir();

    /**
     * 功  能:写入cache文件
     *
     * @param ser          :需要序列的对象
     * @param locationName 存储位置名
     * @return 是否成功
     */
    public static boolean saveObject(List<? extends Serializable> ser, String locationName) {
        boolean isSucess = false;

        // The name is appended to the directory path with no separator, so it must start with one
        // to land inside the directory; for example "/list" gives the files directory path
        // followed by "/list".
        String path = location + locationName;

        FileOutputStream fileOut = null;
        ObjectOutputStream objectOut = null;
        try {
            fileOut = new FileOutputStream(new File(path));
            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(ser);
            objectOut.flush();

            isSucess = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // If opening the file failed, objectOut is still null and its close throws; the empty
            // catch absorbs that, and the method returns false.
            try {
                objectOut.close();
            } catch (Exception ex) {

            }

            try {
                fileOut.close();
            } catch (Exception ex) {

            }
        }
        return isSucess;
    }

    /***
     * 功  能:取相应的列表
     *
     * @param locationName 存储位置名
     * @return 缓存的列表，不存在或读取失败时为 null
     */
    public static List<? extends Serializable> readObject(String locationName) {
        List<? extends Serializable> lbean = null;
        String path = location + locationName;
        // isExistDataCache takes the full path, unlike the public methods here, which take only
        // the name.
        if (!isExistDataCache(path)) {
            return lbean;
        }
        FileInputStream fileIn = null;
        ObjectInputStream objectIn = null;
        try {
            fileIn = new FileInputStream(new File(path));
            objectIn = new ObjectInputStream(fileIn);
            lbean = (List<? extends Serializable>) objectIn.readObject();

        } catch (FileNotFoundException e) {

        } catch (Exception e) {
            e.printStackTrace();
            // 类版本不兼容时删除旧缓存
            if (e instanceof InvalidClassException) {
                File data = new File(path);
                data.delete();
            }
        } finally {
            try {
                objectIn.close();
            } catch (Exception ex) {

            }

            try {
                fileIn.close();
            } catch (Exception ex) {

            }
        }
        return lbean;
    }

    /**
     * 功  能:查询文件是否存在
     *
     * @param cachefile :目前路径
     * @return 是否存在
     */
    public static boolean isExistDataCache(String cachefile) {
        boolean exist = false;
        File data = new File(cachefile);
        if (data.exists()) {
            exist = true;
        }

        return exist;
    }

    /**
     * 删除文件或目录
     *
     * @param locationName String
     */
    public static void deleteDataCache(String locationName) {
        String path = location + locationName;
        File data = new File(path);
        delete(data);
    }

    static void delete(File file) {
        // Removes children depth-first before their directory, since a directory must be empty to
        // be deleted; a path that is neither a file nor a directory is left alone.
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }

            for (int i = 0; i < childFiles.length; i++) {
                delete(childFiles[i]);
            }
            file.delete();
        }
    }

}
