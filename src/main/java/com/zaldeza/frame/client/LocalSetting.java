/*
 * Keeps one map of settings for the current user and operating system. The map is loaded once from
 * a serialized file under the user's home directory and written back whole when a caller asks. The
 * single instance is created lazily, and every access goes through synchronized methods on it, so
 * threads share the map under the instance's lock.
 */
package com.zaldeza.frame.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * 当前系统及用户的本地设置，保存在用户主目录下的文件中，程序重启后仍然有效。
 */
public class LocalSetting {

	private static LocalSetting instance;

	private final File file;

	private HashMap values = new HashMap();

	private LocalSetting(File file) {
		this.file = file;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			values = (HashMap) in.readObject();
		} catch (Exception e) {
			// no settings saved yet
		}
	}

	/**
	 * 取得当前系统及用户的设置
	 */
	public static synchronized LocalSetting getInstanceForCurrentSystemAndUser() {
		if (instance == null) {
			// The file name takes the os.name property with spaces turned into underscores, so
			// each operating system using the same home directory keeps its own file.
			instance = new LocalSetting(new File(System.getProperty("user.home"), //$NON-NLS-1$
					".zaldeza/" + System.getProperty("os.name").replace(' ', '_') + ".settings")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return instance;
	}

	/**
	 * 取得设置值，没有时返回null
	 */
	public synchronized Object getValue(String key) {
		return values.get(key);
	}

	/**
	 * 设置值，save为true时立即写入文件
	 */
	@SuppressWarnings("unchecked")
	public synchronized void putValue(String key, Object value, boolean save) {
		values.put(key, value);
		if (!save)
			return;
		// The parent folder may not exist yet on the first save. The whole map is written, so
		// every stored value must be serializable; otherwise the write throws and the error is
		// only printed.
		file.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
