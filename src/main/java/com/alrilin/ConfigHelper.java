/*
 * Loads the application's properties from the conf directory beside the classpath root into one
 * shared PropertiesConfiguration and answers typed lookups from it. Constructing a helper, usually
 * through initConfig, points the static instance at it and runs init. The static reload,
 * loadByFile and setProperty all go through that instance, so a helper must be constructed before
 * they are used. Each full load reads the main file, then each file whose name starts with the
 * configured prefix, then other.properties, and writes the merged result to run.properties.
 */
package com.alrilin;

import com.alrilin.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * 外部配置文件加载
 * 
 * @类名称: ConfigHelper
 * 
 */
public class ConfigHelper {
	/**
	 * Shared by all instances and replaced on each init, so every static getter reads the values
	 * of whichever helper was constructed last.
	 */
	private static PropertiesConfiguration config = null;
	// 配置文件名称
	private String fileName = "default.properties";
	// 其它额外的配置文件
	private final String otherFileName = "other.properties";
	// 当前实例
	private static ConfigHelper instance = null;

	public ConfigHelper() {
		init();
	}

	public ConfigHelper(String filename) {
		System.out.println("对象被实例化了");
		this.fileName = filename;
		init();
	}

	/**
	 * 初始化配置文件
	 */
	public static void initConfig() {
		new ConfigHelper();
	}

	/**
	 * 初始化配置文件
	 */
	public static void initConfig(String filename) {
		new ConfigHelper(filename);
	}

	/**
	 * 初始化方法
	 */
	private void init() {
		// Set first because loadAll calls the static loadByFile, which reaches the file loader
		// only through this field.
		instance = this;
		try {
			config = new PropertiesConfiguration();
			config.setEncoding("UTF-8");
			config.setPath(getPath(this.fileName));// 设置.properties文件所在的路径
			config.setAutoSave(false); // 关闭自动保存
			// With '~' as list delimiter a value such as a~b is read as a list; it is set before
			// load so parsing already uses it.
			config.setListDelimiter('~');
			config.load();
			loadAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载所有配置文件
	 */
	private void loadAll() {
		// Cleared first so that keys removed from the files disappear on reload instead of
		// lingering from the previous load.
		config.clear();
		// 默认配置
		loadByFile(fileName);
		// 额外配置
		final String wildcard = getString("wildcard", "config_"); //配置加载文件前缀
		File coffile_dir = new File(getPath(""));
		if (coffile_dir.exists()) {
			File[] flist = coffile_dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith(wildcard);
				}
			});
			for (File f : flist) {
				loadByFile(f.getName());
			}
		}

		// other.properties
		loadByFile(otherFileName);

		// 保存至run
		saveRun();
	}

	/**
	 * 获取配置文件路径
	 * 
	 * @param filename
	 * @return
	 */
	public static final String getPath(String filename) {
		// Example: with classpath root /app/WEB-INF/classes/, getPath("a.properties") gives
		// /app/WEB-INF/classes/../conf/a.properties, the conf directory next to classes.
		return getClassPath() + "../conf/" + filename;
	}

	/**
	 * 获取工程的classpath路径
	 * 
	 * @return
	 */
	public static final String getClassPath() {
		return ConfigHelper.class.getClassLoader().getResource("/").getPath();
	}

	/**
	 * 工程目录
	 * 
	 * @return
	 */
	public static String getWebPath() {
		return getClassPath() + "../../";
	}

	/**
	 * 保存运行配置
	 */
	private void saveRun() {
		try {
			config.save(getPath("run.properties"));
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载配置文件
	 * 
	 * @param filename
	 */
	private synchronized void loadFile(String filename) {
		try {
			config.load(getPath(filename));
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重新加载所有配置文件
	 */
	public static synchronized void reload() {
		ConfigHelper.instance.loadAll();
	}

	/**
	 * 加载指定配置文件
	 * 
	 * @param filename
	 */
	public static void loadByFile(String filename) {
		ConfigHelper.instance.loadFile(filename);
	}

	/**
	 * 设置参数属性
	 * 
	 * @param key
	 * @param value
	 */
	public static void setProperty(String key, Object value) {
		ConfigHelper.instance.setValue(key, value);
	}

	/**
	 * 获取字符串参数属性
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static synchronized String getString(String key, String defaultValue) {
		return config.getString(key, defaultValue);
	}

	/**
	 * 获取Bool参数属性
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static synchronized boolean getBoolean(String key, boolean defaultValue) {
		return config.getBoolean(key, defaultValue);
	}

	/**
	 * 获取Int参数属性
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static synchronized int getInt(String key, int defaultValue) {
		return config.getInt(key, defaultValue);
	}

	/**
	 * 更新配置文件
	 * 
	 * @param key
	 *            键
	 * @param value
	 *            值
	 */
	private synchronized void setValue(String key, Object value) {
		// other.properties is read last by loadAll, so saving the key there means it is loaded
		// again after a reload, not only held in memory.
		try {
			// 写入内存(原始配置文件)
			config.setProperty(key, value);
			// 保存运行缓存实例
			saveRun();
			// 保存配置文件
			saveOther(key, value);
			// 保存日志文件
			saveLog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存其它内容
	 * 
	 * @param key
	 * @param value
	 */
	private void saveOther(String key, Object value) {
		try {
			// Re-reads the file each time so earlier keys are kept; the whole file is rewritten
			// with only this key changed, and a null value is stored as the text null.
			Properties pop = new Properties();
			File file = new File(getPath("other.properties"));
			if (!file.exists())
				file.createNewFile();
			InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			pop.load(reader);
			reader.close();
			pop.setProperty(key, String.valueOf(value));
			FileOutputStream fos = new FileOutputStream(file);
			try {
				pop.store(fos, "last.time :" + (new Date()).getTime());
			} catch (Exception e) {
				e.printStackTrace();
			}
			fos.close();
			fos = null;
			pop = null;
		} catch (Exception re) {
			re.printStackTrace();
		}
	}

	/**
	 * 保存配置数据日志
	 */
	private void saveLog() {
		try {
			File file = new File(ConfigHelper.getPath("logs"));
			if (!file.exists()) {
				file.mkdir();
			}
			// Names run to the second in GMT+8, so two changes within the same second write the
			// same file and the later snapshot replaces the earlier.
			config.save(ConfigHelper.getPath("logs/log_" + formatDate("yyyy_MM_dd_HH_mm_ss") + ".log"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 按指定格式格式化当前时间
	 * 
	 * @param formatStr
	 * @return
	 */
	private String formatDate(String formatStr) {
		SimpleDateFormat simpleDate = new SimpleDateFormat(formatStr);
		simpleDate.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		Date nowDate = new Date();
		String resultDate = simpleDate.format(nowDate);
		return resultDate;
	}

	/**
	 * 增加赋值
	 * 
	 * @param obj
	 *            {"key":"value"}
	 * @return
	 * @throws Exception
	 */
	public static synchronized String configUpdate(JSONObject obj) throws Exception {
		String filename = obj.getString("filename", "");
		File file = new File(ConfigHelper.getPath(filename));
		if (!isInConfDir(file) || !file.exists()) {
			return "指定文件不存";
		}

		// A configuration local to this method, so the target file is edited on its own; setPath
		// makes save() write back to that same file.
		PropertiesConfiguration config = new PropertiesConfiguration();
		config.setEncoding("UTF-8");
		config.load(file);
		config.setPath(file.getAbsolutePath());
		config.setListDelimiter('~');
		Iterator<String> itr = obj.keys();
		while (itr.hasNext()) {
			String k = itr.next();
			// filename and serviceId only route the request; every other key in it becomes a
			// property of the target file.
			if (!k.equals("filename") && !k.equals("serviceId")) {
				config.setProperty(k, obj.get(k));
			}
		}
		config.save();
		config.clear();
		config = null;
		instance.loadAll();
		return "更新成功";
	}

	/**
	 * 判断文件是否位于配置目录内
	 * 
	 * @param file
	 * @return
	 * @throws java.io.IOException
	 */
	private static boolean isInConfDir(File file) throws java.io.IOException {
		// Example: conf canonicalizes to /app/conf, so base is /app/conf/; /app/conf/a.properties
		// passes, while /app/conf_old/x and the directory /app/conf itself, reached by an empty
		// filename, fail the prefix test.
		String base = new File(ConfigHelper.getPath("")).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * 主方法测试
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

	}

}
