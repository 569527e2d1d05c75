/*
 * Holds one c3p0 pooled DataSource for the bank tables, built lazily from the db.* settings read
 * through BankUtils and the pool options in conf/bank_c3p0.properties. getConnection creates it on
 * first use, reload and close tear it down, and callers hand connections back through release.
 * initScript probes BANK_PAYORDER and, if that query fails, runs the SQL script for the detected
 * database vendor.
 */
package com.alrilin.bank;

import com.mchange.v2.c3p0.DataSources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.ibatis.jdbc.ScriptRunner;

/**
 * 数据库连接初始化
 * 
 */
public class BankConn {
	// 数据源
	private static DataSource dataSource = null;

	/**
	 * 创建数据池
	 */
	private static synchronized void createDataSource() {
		// Any failure is only printed and leaves dataSource null, which getConnection then turns
		// into an exception; an existing pool is destroyed first so a rebuild does not leave it
		// open.
		try {
			if (dataSource != null)
				BankConn.close();
			String driver = BankUtils.getValue("db.driver", "");
			String url = BankUtils.getValue("db.url", "");
			String user = BankUtils.getValue("db.user", "");
			String password = BankUtils.getValue("db.password", "");
			String filename = BankConn.class.getClassLoader().getResource("/").getPath() + "../conf/bank_c3p0.properties";

			Properties properties = new Properties();
			InputStream fis = new FileInputStream(new File(filename));
			try {
				properties.load(fis);
			} finally {
				fis.close();
			}
			fis = null;

			Class.forName(driver);
			DataSource unpooled = DataSources.unpooledDataSource(url, user, password);
			dataSource = DataSources.pooledDataSource(unpooled, properties);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化数据库脚本
	 */
	public static void initScript() {
		Connection con = null;
		PreparedStatement pre = null;
		try {
			con = getConnection();
			if (con == null) {
				return;
			}
			pre = con.prepareStatement("SELECT * FROM BANK_PAYORDER");
			// Any SQLException from the probe, not only a missing table, sends control to the
			// script branch.
			try {
				pre.executeQuery().close();
				pre.close();
				pre = null;
			} catch (SQLException ex) {
				pre.close();
				InputStream in = null;
				DatabaseMetaData dmd = con.getMetaData();

				String driver = "";
				// The vendor is chosen by substring of the lowercased driver name, falling back to
				// sqlserver; the relative resource name resolves inside this class's package, e.g.
				// com/alrilin/bank/script/mysql.sql.
				if (dmd.getDriverName().toLowerCase().contains("microsoft")) {
					driver = "sqlserver";
				} else if (dmd.getDriverName().toLowerCase().contains("oracle")) {
					driver = "oracle";
				} else if (dmd.getDriverName().toLowerCase().contains("mysql")) {
					driver = "mysql";
				} else {
					driver = "sqlserver";
				}
				String fileName = "script/" + driver + ".sql";
				in = BankConn.class.getResourceAsStream(fileName);

				// 创建SQL执行器
				ScriptRunner run = new ScriptRunner(con);
				// The whole script runs in one transaction, committed only after runScript
				// returns; stopOnError makes the first failing statement abort it.
				run.setAutoCommit(false);
				run.setStopOnError(true);
				run.setCharacterSetName("UTF-8");
				// 初始化SQL脚本
				InputStreamReader fr = new InputStreamReader(in, "UTF-8");
				BufferedReader fbr = new BufferedReader(fr);
				try {
					run.runScript(fbr);
				} finally {
					fbr.close();
					fr.close();
				}
				in.close();
				// 关闭资源
				in = null;
				fbr = null;
				fr = null;
				// 更新数据库
				con.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			release(con);
			con = null;
		}
	}

	/**
	 * 获取数据连接
	 * 
	 * @return
	 * @throws Exception
	 */
	public static synchronized Connection getConnection() throws Exception {
		// Synchronized on the class, so concurrent first callers build the pool only once.
		if (dataSource == null) {
			BankConn.createDataSource();
		}
		if (dataSource == null) {
			throw new Exception("数据源创建失败");
		}
		Connection conn = dataSource.getConnection();
        return conn;
	}

	/**
	 * 重新加载数据连接参数
	 */
	public static synchronized void reload() {
		close();
		createDataSource();
	}

	/**
	 * 销毁数据连接
	 */
	public static synchronized void close() {
		try {
			DataSources.destroy(dataSource);
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			// Cleared even if destroy throws, so the next getConnection builds a fresh pool.
			dataSource = null;
		}
	}

	/**
	 * 释放数据库连接
	 * 
	 * @param con
	 */
	public static void release(Connection con) {
		try {
			if (con != null) {
				// Autocommit is reset before the connection returns to the pool, because callers
				// such as initScript turn it off.
				con.setAutoCommit(true);
				con.close();
				con = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
