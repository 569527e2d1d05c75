package com.alrilin.bank.bill;

import com.alrilin.bank.BankConn;
import com.alrilin.bank.BankException;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.timer.TaskImpl;
import com.alrilin.bank.timer.TaskJob;
import com.alrilin.json.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * 抽象类. <br />
 * 开发者必须实现任务类balance方法.
 */
public abstract class BillImpl extends TaskImpl {

    @Override
    public final void Action(TaskJob arg) {
        finishBill(balance(arg));
    }

    /**
     * 抽象方法, 处理对账的具体指令,
     * 返回对账信息用以记录BILL_LOG表(对账状态,对账信息).
     *
     * @param paras 传递参数
     * @return 对账信息
     */
    public abstract JSONObject balance(TaskJob paras);

    /**
     * 在BILL表找记录，或者新增一条..
     *
     * @param billFrom 来源
     * @param billDate 对账日期
     * @return BILL表ID
     * @throws Exception 异常
     */
    private String findOrInsertBill(String billFrom, String billDate) throws Exception {
        String billId = "";
        String billProc = "";
        String lockState = "";
        Connection conn = null;
        try {
            conn = BankConn.getConnection();
            // 首先查询是否有这个任务
            String sql = "SELECT * FROM BANK_BILL WHERE "
                    + "BILL_FROM=? AND BILL_DATE=?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, billFrom);
            ps.setString(2, billDate);
            ResultSet rs = ps.executeQuery();
            if (rs != null && rs.next()) {
                billId = rs.getString(1);
                billProc = rs.getString("BILL_PROC");
                lockState = rs.getString("LOCK_STATE");
                rs.close();
            }
            rs = null;
            ps.close();
            /*
             * -----------------------------------------<br />
             * 只有两种情况可以进行对账<br />
             * 1,没有找到这条任务,需要新增<br />
             * 2,这个任务已找到,并且未进行过对账任务,需要继续处理<br />
             * -----------------------------------------
             */
            if (lockState.equals("1")) {
                throw new Exception("账单已锁定");
            } else if (billProc.equals("0")) {
                throw new Exception("对账正在进行中");
            } else if (!billId.equals("")) {
                // 本条任务未进行过对账
                return billId;
            }
            sql = "INSERT INTO BANK_BILL (";
            sql += "ROW_ID,CHECK_DATE,BILL_DATE,BILL_FROM,BILL_PROC,BILL_MSG,LOCK_STATE) VALUES (?,?,?,?,?,?,?)";
            billId = BankUtils.getOrderId();
            ps = conn.prepareStatement(sql);
            ps.setString(1, billId);
            ps.setString(2, BankUtils.currentTime());
            ps.setString(3, billDate);
            ps.setString(4, billFrom);
            ps.setString(5, "0");
            ps.setString(6, "对账中...");
            ps.setString(7, "0");
            ps.executeUpdate();
            ps.close();
        } finally {
            BankConn.release(conn);
        }
        return billId;
    }

    /**
     * BILL_LOG表插入一条记录.<br />
     * 如果billPid对应的任务尚未完成,则方法抛出异常
     *
     * @param billFrom 渠道
     * @param billPid  父级ID
     * @param billDate 对账日期
     * @return 新记录ID
     * @throws Exception 异常
     */
    private String insertBillLog(String billFrom, String billPid, String billDate) throws Exception {
        String logId = "";
        boolean existTask = false;
        Connection conn = null;
        try {
            conn = BankConn.getConnection();

            // 判断是否存在尚未完成的任务
            String sql = "SELECT * FROM BANK_BILL_LOG WHERE BILL_PID=? AND BILL_PROC=?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, billPid);
            ps.setString(2, "0");
            ResultSet rs = ps.executeQuery();
            if (rs != null && rs.next()) {
                existTask = true;
            }

            rs.close();
            ps.close();
            if (existTask) {
                throw new Exception("上次任务尚未结束,请稍候...");
            }

            // 插入一条新的任务
            sql = "INSERT INTO BANK_BILL_LOG (";
            sql += "ROW_ID,CHECK_DATE,BILL_PID,BILL_DATE,BILL_FROM,BILL_PROC,BILL_MSG";
            sql += ") VALUES (?,?,?,?,?,?,?)";
            logId = BankUtils.getOrderId();
            ps = conn.prepareStatement(sql);
            ps.setString(1, logId);
            ps.setString(2, BankUtils.currentTime());
            ps.setString(3, billPid);
            ps.setString(4, billDate);
            ps.setString(5, billFrom);
            ps.setString(6, "0");
            ps.setString(7, "正在对账中");
            ps.executeUpdate();
            ps.close();
        } finally {
            BankConn.release(conn);
        }
        return logId;
    }

    /**
     * 数据库操作：更新BILL_LOG表，更新BILL表；操作不成功，写入错误日志.
     *
     * @param trans 对账参数
     */
    private void finishBill(JSONObject trans) {
        // 将返回结果更新到BILL_LOG表
        String logId = trans.getString("billlogid", "");
        String billState = trans.getString("billstate", "");
        String msg = "";
        String billPid = "";

        Connection conn = null;
        try {
            msg = BankUtils.getSimpleFormat(trans.getString("billmsg", ""), 128);
            if (billState.equals("")) {
                throw new Exception("完成对账,缺少条件[billstate]");
            } else if (logId.equals("")) {
                throw new Exception("完成对账,缺少条件[billlogid]");
            }

            conn = BankConn.getConnection();
            conn.setAutoCommit(false);

            // 1,查询billPid
            String sql = "SELECT BILL_PID FROM BANK_BILL_LOG WHERE ROW_ID=? ";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, logId);
            ResultSet rs = ps.executeQuery();
            if (rs != null && rs.next()) {
                billPid = rs.getString(1);
                rs.close();
            }
            rs = null;
            ps.close();

            // 2,更新BILL_LOG表
            sql = "UPDATE BANK_BILL_LOG SET ";
            sql += "BILL_STATE=?,BILL_PROC=?,BILL_MSG=? ";
            sql += "WHERE ROW_ID=?";
            int idx = 1;
            ps = conn.prepareStatement(sql);
            ps.setString(idx++, billState);
            ps.setString(idx++, "1");
            ps.setString(idx++, msg);
            ps.setString(idx++, logId);
            ps.executeUpdate();
            ps.close();

            // 3,更新BILL表
            sql = "UPDATE BANK_BILL SET ";
            sql += "BILL_PROC=?,BILL_MSG=?";
            sql += "WHERE ROW_ID =?";
            idx = 1;
            ps = conn.prepareStatement(sql);
            ps.setString(idx++, "1");
            ps.setString(idx++, msg);
            ps.setString(idx++, billPid);
            ps.executeUpdate();
            ps.close();
            conn.commit();
        } catch (Exception e) {
            e.printStackTrace();
            // 写入错误日志
            BankException.writeThread(BankException.ErrorType.SYSTEM, logId, "对账错误", msg);
            return;
        } finally {
            BankConn.release(conn);
        }
    }

    /**
     * 创建对账任务
     *
     * @param billFrom 渠道
     * @param billDate 对账日期
     * @return BILL_LOG表新记录ID
     * @throws Exception 异常
     */
    public final synchronized String createBillTask(String billFrom, String billDate) throws Exception {
        return insertBillLog(billFrom, findOrInsertBill(billFrom, billDate), billDate);
    }

}
