/*
 * Constants shared by DataSynchro and its host: request tags, endpoints and file paths.
 */
package setting;

import common.Define;

interface DataSynchroTag {
    int AGREE = 1;
    int SYNCHRO = 2;
    String SYNCHRO_DATA_URL = "https://download.ebookstore.example/cgi-bin/sync/infosync.cgi";
    String SYNCHRO_AGREE_URL = "https://download.ebookstore.example/cgi-bin/sync/agreement.cgi?email=%s&check=%s&pid=%s&launcher=%s&device=%s";
    String appDBPath = "/data/data/com.zalratec.m2plus/databases/UserInfo.db";
    /**
     * Temporary download target on external storage, later copied over appDBPath.
     */
    String tmpDBPath = Define.SD_ROOT_DIR + "UserInfo.db";
}
