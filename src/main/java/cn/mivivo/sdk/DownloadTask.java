/*
 * Runs one ranged download on its own thread, resuming a file at a byte offset. run first opens a
 * connection only to read the content length. It then opens a second connection with a Range
 * header from mStartPos and copies the body into the file at that offset. A progress message goes
 * to the handler after every chunk, and an error message on failure.
 */
package cn.mivivo.sdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads from mStartPos to the end into mFileName and reports progress and failure through
 * mHandler, with arg1 the position and arg2 the total size.
 */
public class DownloadTask extends Thread
{
    private final static String TAG = "sgf_sdk";
    private static final int BUFFER_SIZE = 20 * 1024;
    private String mFileName = null;
    /**
     * Length reported by the server; it is 0 until run reads it, and -1 means unknown.
     */
    private int mFileSize = 0;
    private String mUrlStr = null;
    private int mStartPos = 0;
    /**
     * End of the bytes written so far; it starts at mStartPos and is capped at mFileSize.
     */
    private int mCurPosition = 0;
    private Handler mHandler = null;

    public int getCurDownloadPosition()
    {
        return mCurPosition;
    }

    public int getFileSize()
    {
        return mFileSize;
    }

    public DownloadTask(String urlStr, int startPos, String fileName, Handler handler)
    {
        mUrlStr = urlStr;
        mStartPos = startPos;
        mCurPosition = mStartPos;
        mFileName = fileName;
        mHandler = handler;
    }

    @Override
    public void run()
    {
        try
        {
            URL url = new URL(mUrlStr);
            URLConnection conn = url.openConnection();
            conn.setAllowUserInteraction(true);
            mFileSize = conn.getContentLength();
            Log.d(TAG, "start download task, mStartPos=" + mStartPos + ", mFileSize=" + mFileSize);
            // Without a length the range and the loop bound can't be formed, so an error is posted
            // at once. If mStartPos is already at or past mFileSize, neither branch runs and no
            // message is posted.
            if (mFileSize == -1)
            {
                Message msg = new Message();
                msg.arg1 = mCurPosition;
                msg.arg2 = mFileSize;
                msg.what = SdkInterface.MSG_TYPE_DOWNLOAD_ERROR;
                mHandler.sendMessage(msg);
            }
            else if (mStartPos < mFileSize)
            {
                // A new connection is needed because reading the length already connected the
                // first one, and request headers can't be set after connecting.
                conn = url.openConnection();
                conn.setAllowUserInteraction(true);
                
                // 设置当前线程下载的起点，终点
                final byte buffer[] = new byte[BUFFER_SIZE];
                conn.setRequestProperty("Range", "bytes=" + mStartPos + "-" + mFileSize);
                // 使用java中的RandomAccessFile 对文件进行随机读写操作
                RandomAccessFile threadFile = new RandomAccessFile(new File(mFileName), "rw");
                // 设置开始写文件的位置
                threadFile.seek(mStartPos);
                final BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                
                while (mCurPosition < mFileSize)
                {
                    // read may fill less than the buffer, so only len bytes are written.
                    final int len = bis.read(buffer, 0, BUFFER_SIZE);
                    // If the stream ends before mFileSize, the loop stops with no further message.
                    if (len == -1)
                    {
                        break;
                    }
                    threadFile.write(buffer, 0, len);
                    // Caps the position so arg1 never exceeds arg2, even if the server sends more
                    // than it announced.
                    if (mCurPosition + len > mFileSize)
                    {
                        mCurPosition = mFileSize;
                    }
                    else
                    {
                        mCurPosition += len;
                    }
                    Message msg = new Message();
                    msg.arg1 = mCurPosition;
                    msg.arg2 = mFileSize;
                    msg.what = SdkInterface.MSG_TYPE_DOWNLOAD_PROGRESS;
                    mHandler.sendMessage(msg);
                }
                bis.close();
                threadFile.close();
            }
        }
        catch (Exception e)
        {
            // Any exception, including I/O during the copy, posts an error carrying the position
            // reached in arg1.
            Log.d(TAG, "Exception:" + e.getMessage());
            Message msg = new Message();
            msg.arg1 = mCurPosition;
            msg.arg2 = mFileSize;
            msg.what = SdkInterface.MSG_TYPE_DOWNLOAD_ERROR;
            mHandler.sendMessage(msg);
        }
    }
}
