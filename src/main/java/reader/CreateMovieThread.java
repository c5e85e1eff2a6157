/*
 * Extracts one named entry from a book's MAIN.DAT into the app's private files directory on a
 * worker thread. PDFUtil.unCompressAddress supplies the entry's offset and size from ADDRESS.DAT,
 * and free internal space is checked against that size. The data is then inflated from the offset
 * and written out in 1 MiB chunks. Another thread may set state to kill, which stops the copy
 * between chunks. The exits post listener to handler, and the listener reads state to tell
 * complete, full, error and kill apart.
 */
package reader;

import android.os.Handler;

import common.Common;
import common.Define;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import reader2.PDFUtil;

public class CreateMovieThread extends Thread {

    private Handler handler;
    private final Runnable listener;
    public enum MovieState {running,complete,kill,full,error};
    /**
     * volatile because another thread sets kill while run() polls it once per chunk; the listener
     * reads the final value after it is posted.
     */
    public volatile MovieState state = MovieState.running;
    private ArrayList<String> fileList;
    private String isbn;
    private String name;

    //=================================================================================
    //  コンストラクタ
    //=================================================================================
    public CreateMovieThread(Handler handler, Runnable listener,
                               ArrayList<String> fileList, String isbn, String name) {

        this.handler = handler;
        this.listener = listener;
        this.fileList = fileList;
        this.isbn = isbn;
        this.name = name;

    }

    //=================================================================================
    //  スレッド
    //=================================================================================
    public void run() {

        // An entry already extracted under this name ends the thread as complete, and this check
        // runs before ReaderCommon.deleteDirFiles is called on the directory.
        File file = new File("/data/data/com.zalratec.m2plus/files//" + name);

        // 同名のファイルが存在したら終了する
        if (file.exists()) {

            setStateAndPost(MovieState.complete);
            return;
        }

        // 最初にゴミファイルを消しておく
        ReaderCommon.deleteDirFiles("/data/data/com.zalratec.m2plus/files/");

        try {

            // 解凍に必要なパラメーター
            long[] movieParam;
            int decomSize;

            // ADDRESS.DATからパラメーター取得
            int position = fileList.indexOf(name);
            String addrPath = Define.SD_ROOT_DIR + Common.getMD5Str(isbn);
            String addrFilename = "ADDRESS.DAT";
            // position is -1 when name is not in fileList and is passed on unchanged. A null
            // result is turned into FileNotFoundException so that it takes the IOException path to
            // error.
            movieParam = PDFUtil.unCompressAddress(position, addrPath, addrFilename);
            if (movieParam == null)
                throw new FileNotFoundException(addrPath + "/" + addrFilename);

            // 空き容量確認
            long fileSize = movieParam[3];
            // movieParam[3] serves both as the space needed here and, minus one, as the byte count
            // to write below.
            if (Common.getInternalMemoryAvailableSize() < fileSize) {

                // 空き容量がない
                setStateAndPost(MovieState.full);
                return;
            }

            String path = Define.SD_ROOT_DIR + Common.getMD5Str(isbn)
                    + "/" + "MAIN.DAT";

            byte[] data = new byte[0x100000];   // 1MByte
            // At most this many inflated bytes are written; for example, 1500001 gives 1500000.
            decomSize = (int) (movieParam[3] - 1);
            Inflater infRead = new Inflater();
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(path),
                    data.length);
            // Offset into MAIN.DAT where the compressed data starts; it is skipped on the raw
            // stream before the Inflater wraps it.
            long skipSize = movieParam[1];
            bis.skip(skipSize);
            InflaterInputStream iis = new InflaterInputStream(bis, infRead, data.length);
            BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream("/data/data/com.zalratec.m2plus/files//" + name),
                    data.length);

            int length = 0;
            int total = 0;

            // A kill is noticed only between 1 MiB reads, so a chunk already read is still
            // written.
            while (state != MovieState.kill) {

                if (total < decomSize) {

                    length = iis.read(data);    // 1MByte読込み

                    if (length == -1)      // 最後まで読み込み
                        break;

                    total = total + length;
                    // Trims the excess from the last chunk. With decomSize 1500000 and two reads
                    // of 1048576, total is 2097152, and length becomes 451424.
                    if (total > decomSize) {    // 読み込んだデータが余分に多い場合

                        length = length - (total - decomSize);
                    }
                    bos.write(data, 0, length);
                } else {

                    break;          // 読込み終了
                }

            }

            bos.close();
            iis.close();
            bis.close();
            infRead.end();

        } catch (IOException e) {

            // On any read or write failure the directory pass runs again and state becomes error.
            ReaderCommon.deleteDirFiles("/data/data/com.zalratec.m2plus/files/");
            setStateAndPost(MovieState.error);
            return;
        }

        // A kill posts listener without changing state, so the listener still sees kill.
        if (state == MovieState.kill) {

            ReaderCommon.deleteDirFiles("/data/data/com.zalratec.m2plus/files/");
            handler.post(listener);
        }
        else{
            setStateAndPost(MovieState.complete);
        }

    }

    private void setStateAndPost(MovieState state){

        this.state = state;
        handler.post(listener);

    }
}
