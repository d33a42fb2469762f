/* Stand-in of the host platform: the log of stored files, written to the server log. */
package kd.bos.servicehelper.util;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.FileRecord;

public class FileRecordUtil {

    private static final Log LOG = LogFactory.getLog(FileRecordUtil.class);

    public static void doLog(List<FileRecord> records) {
        for (FileRecord record : records) {
            LOG.info("file stored by user {} at {}: {} (type {})", record.getUserId(), record.getCreateTime(),
                    record.getUrl(), record.getType());
        }
    }
}
