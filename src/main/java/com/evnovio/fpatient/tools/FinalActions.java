/*
 * Holds shared string constants: the audio and audio-cache directories on external storage, and
 * key names for friend-group data.
 */
package com.evnovio.fpatient.tools;

import android.os.Environment;

import java.io.File;

public class FinalActions {
	
	/**
	 * sdCard 上的音频目录
	 */
    public final static String SDCARD_PATH=getSDCardPath()+File.separator+
    		"FeiDoctor"+File.separator+"audio"+File.separator;
    /**
     * Evaluated once when the class loads, so storage mounted later is not picked up.
     */
    public final static String CACHE_SDCARD_PATH=SDCARD_PATH+"cache"+ File.separator;
    
    
    public final static String FriendGroupTitle="friend_group_title";//分组名称
    public final static String FriendGroupId="friend_group_id";//分组id
    public final static String FriendListItemId="friend_list_id";//好友id
    public final static String FriendGroupName="group_name";//分组名称

    
    /**
     * 获取SD卡根目录
     * @return (String 类型)
     */
    public static String getSDCardPath(){
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState()
		.equals(Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}
	  // When storage is not mounted this returns an empty string, so SDCARD_PATH becomes a
	  // root-relative path that starts with the separator.
	  return sdDir != null ? sdDir.toString() : "";
    }


}
