package com.rendario.galabasesdk.galalog.log.db;

import java.util.List;

/**
 * 日志记录的存取
 */
public interface LogDataOperator {

    void clear();

    /**
     * 新记录（id 为 0）插入并取得 id，已有记录按 id 更新
     */
    void insertOrUpdate(LogBean logBean);

    void deleteRecordsBeforeDate(long time);

    void deleteUploadedRecordBeforeDate(long time);

    /**
     * @param uploadStatus 上传状态
     * @param limit        最多条数，-1 不限
     */
    List<LogBean> queryAllByUploadStatus(int uploadStatus, int limit);

    void updateAll(List<LogBean> logBeans);
}
