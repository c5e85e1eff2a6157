/*
 * Callbacks through which DataSynchro reports alerts and agreement results.
 */
package setting;

import network.HttpAsyncResult;

interface DataSynchroInterface extends DataSynchroTag {
    void dataSynchroAlert(String title, String message);

    void showAgree(HttpAsyncResult result);

    void throughAgree();
}
