/*
 * Sends one HTTP GET or POST per SendRequest call on a background thread. The response body is
 * either held in a memory buffer or streamed to a temporary file, which is renamed to its final
 * name on success; if a partial temporary file already exists, the download resumes from its end
 * with a Range header. Callers set the proxy, user agent, timeout and save paths first, call
 * SendRequest, poll GetState until it reaches S_COMPLETE, S_ERROR or S_CANCELED, then read
 * GetReceiveData, GetStatusCode or GetLog. SendRequest stores the URL, payload and resume offset
 * in fields that the worker thread reads. Cancel and close only raise flags that the receive loops
 * check between reads.
 */
package jp.obririx.android.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * @brief HTTPリクエストクラス
 */
public final class HttpRequest extends Thread {
    
    /** statics */
    static final String TAG                   = "PESAM_HTTP";
    /**
     * 10*60*1000 = 600000 ms; this is used directly as the connect timeout and, divided by 1000,
     * as the default read timeout of 600 seconds.
     */
    static final int TIMEOUT_TIME          = 10*60*1000;       ///< HTTPリクエストタイムアウト値(ミリ秒)
    static final String DEFAULT_USER_AGENT    = "PESAM";           ///< デフォルトUser-Agent名
    static final String TMP_FILE_SUFFIX       = ".downloadtmp";    ///< ダウンロード一時ファイル接尾辞
    static final int    ZIP_BOARDER_SIZE      = 128;               ///< zipデータ許容サイズ(byte)
    /**
     * 128 * 800 = 102400 bytes, the amount the in-memory receive buffer grows by each time a read
     * fills it to the end.
     */
    static final int    APPEND_BUFFER_SIZE    = ZIP_BOARDER_SIZE * 800; ///< データ長加算サイズ(byte)
    
    /** リクエストの種類 */
    static final int GET  = 0;    ///< GETリクエスト
    static final int POST = 1;    ///< POSTリクエスト
    static final int HEAD = 2;    ///< HEADリクエスト
    
    /** 動作状態 */
    static final int S_DORMANT     = 0;     ///< 待機状態
    /**
     * A run moves from S_CONNECTING (set by SendRequest) to S_RECEIVING once the headers arrive,
     * then to S_RECEIVED and S_COMPLETE; S_ERROR and S_CANCELED end a run early, and Clear sets
     * S_DORMANT again.
     */
    static final int S_CONNECTING  = 1;     ///< 接続状態
    static final int S_RECEIVING   = 2;     ///< 受信状態
    static final int S_RECEIVED    = 3;     ///< 受信完了状態
    static final int S_COMPLETE    = 4;     ///< リクエスト処理完了状態
    static final int S_ERROR       = 5;     ///< エラー状態
    static final int S_CANCELED    = 6;		///< キャンセル状態
    
    /** メンバ変数 */
    int                      mRequestType        = GET;       ///< リクエスト種類
    URL                      mUrl                = null;      ///< URL
    HttpURLConnection        mConnection         = null;      ///< HTTPコネクション
    Proxy                    mProxy              = null;      ///< プロキシ設定  
    BufferedInputStream      mIn                 = null;      ///< バッファード入力ストリーム
    /**
     * mDataInStream and mDataOutStream are used only on the file path and mIn only on the memory
     * path; GetCurrentReceiveDataLength uses mIn being non-null to tell that the memory path is
     * active.
     */
    DataInputStream          mDataInStream       = null;      ///< データ入力ストリーム
    DataOutputStream         mDataOutStream      = null;      ///< データ出力ストリーム
    /**
     * On the file path this counts the resumed prefix as well, so it equals the full size of the
     * temporary file.
     */
    int                      mReceiveDataLength  = 0;         ///< 受信データ長(byte)
    /**
     * SendRequest sets this to the size of an existing temporary file, the worker sends it as the
     * Range start, and the download loop adds each read to it.
     */
    int                      mCurrentReceiveLength; ///< 受信済みデータ長(byte)
    int                      mState              = S_DORMANT; ///< 通信状態    
    byte[]                   mData               = null;      ///< 送信バイナリデータ
    String                   mSign               = null;      ///< サインデータ
    String                   mFilePath           = null;      ///< ファイル保存先
    String					 mFileName           = null;      ///< ダウンロードファイル名
    String					 mFullFileName		 = null;	  ///< ダウンロードフルファイル名
    String                   mExt                = null;      ///< ファイル保存拡張子(ex..gz)
    String                   mTmpFilePath        = null;      ///< 一時ファイル保存先
    boolean                  mIsHttpVerbPost     = false;     ///< HTTPリクエストのメソッドがPOSTかどうか
    /**
     * Raised by close(); the download loop throws IllegalStateException when it sees the flag, and
     * both SendRequest and that exception's handler lower it again.
     */
    boolean                  mIsDownloadStop     = false;     ///< ダウンロード停止フラグ
    /**
     * In memory mode this holds the body, and its length can exceed mReceiveDataLength because of
     * rounding and growth, so only the first mReceiveDataLength bytes are data.
     */
    byte[]					 mRecvBuffer		 = null;
    String					 mUserAgent          = DEFAULT_USER_AGENT; ///< ユーザーエージェント
    /**
     * Checked after every read in both receive loops; a read that is blocked is not interrupted,
     * so cancelling can wait until data arrives or the read timeout expires.
     */
    boolean                  mIsCanceled   		 = false;      ///< キャンセル時のフラグ
    /**
     * A value of zero or less leaves the connection's read timeout at its default.
     */
    int                      mReadTimeoutSec     = TIMEOUT_TIME / 1000; ///< 読み込みタイムアウト秒数

    /// ================== application logger ==================
    SimpleDateFormat         mSdf                = null;      ///< ロガー用日付フォーマット
    StringBuilder 		     mLog                = null;
    
    public HttpRequest() {
    }
    
    /**
     * @brief ログを追記する。
     * @param str : ログ文字列
     */
    private void AppendLog(String str) {
        // Created lazily; close() sets mLog to null, so the next entry starts a new log.
        if( mLog == null ) {
            mLog = new StringBuilder();
        }
        if( mSdf == null ) {
            // Locale.ENGLISH keeps the timestamp text the same regardless of the device's
            // language.
            mSdf = new SimpleDateFormat("MM/dd HH:mm:ss(z)", Locale.ENGLISH);
        }
        if( mLog != null && mSdf != null ) {
            String t = mSdf.format(Calendar.getInstance().getTime());
            mLog.append(t);
            mLog.append(" | ");
            mLog.append(str);
            mLog.append("\n");
        }
    }

    /**
     * @brief 例外のログを追記する。
     * @param e : 例外
     */
    private void AppendExceptionLog(Exception e) {
        AppendLog(e.getMessage());
        StackTraceElement[] ele = e.getStackTrace();
        for (int i = 0; i < ele.length; i++) {
		     AppendLog("  at " + ele[i]);
        }
    }
    
    /**
     * @brief アプリケーションログを取得する。
     * @param なし。
     * @return ログ文字列
     */
    public String GetLog() {
        // mLog is null before the first entry and after close, and in that case this throws
        // NullPointerException.
        return  mLog.toString();
    }
    
    /**
     * @brief スレッド処理。リクエストを送信する。
     * @param なし。
     * @return なし。
     */
    public void run() {
        // Runs on the thread that SendRequest starts; the return code is dropped, so callers learn
        // the outcome from mState.
        SendRequestThread();
    }
    
    /**
     * @brief データをクリアする。
     * @param isFileNameClear : ダウンロードフルファイル名もクリアするかどうか
     * @return なし。
     */
    public void Clear(boolean isFileNameClear) {
		// close drops the connection, the buffer and the log; resetting the state lets a poller
		// tell a cleared object from one that has finished.
		close(isFileNameClear);
		mState = S_DORMANT;
    }

    /**
     * @brief 通信をキャンセルする。
     * @param なし。
     * @return なし。
     */
    public void Cancel() {
		// Only sets a flag; the worker sees it after its next read returns.
		mIsCanceled = true;
        AppendLog("!!!!!!! cancel() !!!!!!!");
    }
    
    /**
     * @brief プロキシ設定を行う。
     * @param serverAddress : サーバアドレス
     *        portNo        : ポート番号
     * @return true  : 設定成功 
     *         false : 設定失敗
     */
    public boolean SetProxy(String serverAddress, int portNo) {
        boolean result = true;
        try {
            // InetSocketAddress throws IllegalArgumentException for a port outside 0–65535 or a
            // null host, and that exception is turned into a false result.
            mProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(serverAddress, portNo));
            if( mProxy != null ) {
                result = true;
            }
            else {
                result = false;
            }
        }catch( IllegalArgumentException e ) {
            result = false;
        }
        return result;
    }
    
    /**
     * @brief ユーザーエージェント設定を行う。
     * @param uaStr : ユーザーエージェント
     * @return なし。
     */
    public void SetUserAgent(String uaStr) {
        mUserAgent = uaStr;
    }
    
    /**
     * @brief タイムアウト時間変更。
     * @param 秒数。
     * @return なし。
     */
    public void SetTimeoutSec( int secs )
    {
        // Read when the next connection is opened, where it is multiplied by 1000 to get
        // milliseconds.
        mReadTimeoutSec = secs;
    }

    /**
     * @brief セッションを作成する。
     * @param なし。
     * @return なし。
     */
    public void CreateSession() {
    }

    /**
     * @brief HTTPリクエストを送信する。
     * @param uri : リクエストURL
     *        sign : サインデータ(Cookieとして送信)
     *        data : 送信バイナリデータ
     *        isHttpVerbPost : POSTで送信するかどうか(falseの場合dataはクエリ文字列として付加)
     * @return 0 : 成功
     *         -1 : 失敗
     */
    public int SendRequest(String uri, String sign, byte[] data, boolean isHttpVerbPost) {

        int result = 0;
        
        AppendLog("SendRequest");	    	
        AppendLog(uri); 
        
        mState = S_CONNECTING;
        mIsDownloadStop = false;
        
		// Closes a connection left over from a previous run so its stream is released before a new
		// connection is opened.
		if(mConnection != null){
			AppendLog("[SendRequest] mConnection != null");
			try {
		        mConnection.getInputStream().close();
				mConnection.disconnect();
                mConnection = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
        // For a non-POST request, non-empty data is decoded with the platform charset and appended
        // as a query string, so data "a=1&b=2" turns ".../list" into ".../list?a=1&b=2"; with
        // empty data the URI is used unchanged.
        if(isHttpVerbPost){
        	mRequestType = POST;
        }else{
        	if(data != null && data.length > 0){
        		mRequestType = GET;
                String param = new String(data);
                uri += "?" + param;
        	}
        }

        // Resets the resume offset; the temporary-file check below may set it again.
        mCurrentReceiveLength = 0;
        try {
            mUrl = new URL(uri);
            mData = data;
            mSign = sign;
            mIsHttpVerbPost = isHttpVerbPost;
            
            // In file mode, the length of an existing partial file becomes the resume offset: a
            // 5000-byte file gives "Range: bytes=5000-". The path is built by plain concatenation,
            // so mTmpFilePath needs a trailing separator.
            if( mFilePath != null ) {
            	// 一時ファイル作成・存在チェック
                String tmpFileName = mTmpFilePath + mFileName + TMP_FILE_SUFFIX;
                AppendLog("tmpFileName:[" + tmpFileName + "]");
                File file = new File(tmpFileName);
                boolean isExist = file.exists();
                if( isExist ) {
                    mCurrentReceiveLength = (int)file.length();
                }
            }
            // 同じオブジェクトで再送信できるよう、送信ごとに新しいスレッドで実行する
            new Thread( this ).start();
        }catch( MalformedURLException e ) {
            AppendLog( uri );
            AppendLog( "Bad URL (S_ERROR)" );
            // The worker is not started on a malformed URL, so the state is set here to S_ERROR.
            mState = S_ERROR;
            result = -1;
            return result;
        }

        AppendLog( "SendRequest  succeeded." );
        return result;
    }

    /**
     * @brief HTTPリクエストを送信し、受信を行う。
     * @param なし
     * @return 0 : 成功
     *         -1 : エラーまたはキャンセル
     */
    public int SendRequestThread() {
        // Locks on this object, so runs started by back-to-back SendRequest calls execute one at a
        // time.
        synchronized(this) {
            AppendLog("SendRequestThread()");
            try {
                
                // プロキシ設定
                // コネクション設定
                if( mProxy != null ) {
                    mConnection = (HttpURLConnection)mUrl.openConnection(mProxy);
                } else {
                    mConnection = (HttpURLConnection)mUrl.openConnection();
                }
                //接続タイムアウト設定
                mConnection.setConnectTimeout(TIMEOUT_TIME);
                
                // タイムアウト設定
                if(mReadTimeoutSec > 0) {
	                // For example, 600 seconds gives 600000 ms.
	                int timeoutMSec = mReadTimeoutSec * 1000;
	                mConnection.setReadTimeout(timeoutMSec);
                }
                
                mConnection.setRequestProperty("Accept-Language", "jp");
                mConnection.setRequestProperty("User-Agent", mUserAgent);
                // Asks only for the bytes after the offset, because the temporary file is opened
                // in append mode below and the new bytes are added after the existing ones.
                if( mCurrentReceiveLength > 0 ) {                	
                    AppendLog(String.format("Range:bytes=%d-", mCurrentReceiveLength));
                    mConnection.setRequestProperty("Range", String.format("bytes=%d-", mCurrentReceiveLength));
                }
         
                // Setting this header explicitly turns off the automatic decompression of
                // Android's HttpURLConnection, so the bytes received can be gzip data;
                // GetContentEncoding reports which encoding the server used.
                mConnection.setRequestProperty("Accept-Encoding", "gzip");
                
                //メソッドを指定
                if( mIsHttpVerbPost ) {
                    mConnection.setRequestMethod("POST");
                    if( mData != null && mData.length > 0 ) {

                        if( mSign != null )
                        {
                            // The header only labels the body, so the caller must pass data that
                            // is already compressed.
                            mConnection.setRequestProperty("Content-Encoding", "gzip");    //データ圧縮を行ったと伝える
                            mConnection.setRequestProperty("Content-Length", Integer.toString(mData.length));
							mConnection.setRequestProperty("Cookie", mSign);
                            mConnection.setDoOutput(true);
                            OutputStream os = mConnection.getOutputStream();
                            os.write(mData);
                            os.close();
                        }
                        else
                        {
                            mConnection.setDoOutput(true);
                            PrintWriter printWriter = new PrintWriter(mConnection.getOutputStream());
                            printWriter.print(new String(mData));
                            printWriter.close();
                        }
                    }
                } else {
                    mConnection.setRequestMethod("GET");
                }
                
                //リダイレクトを自動的に許可する
                mConnection.setInstanceFollowRedirects(true);
                AppendLog("setInstanceFollowRedirects(true)");
          
                //コネクションの接続
                mConnection.connect();
                AppendLog("connect()");

                //ヘッダ情報の取得
                AppendLog("--- headers ------------------------");
                // The status line comes back under a null key, which this loop logs as "null:"
                // with an empty value.
                Map<String, List<String>> headers = mConnection.getHeaderFields();
                for( Map.Entry<String,List<String>> entry : headers.entrySet() ) {
                    String key = entry.getKey();
                    String vals = "";
                    if( key != null ) {
                        for( String val : entry.getValue() ) {
                            if( val != null ) {
                                if( vals.length() > 0 ) {
                                    vals += ", ";
                                }
                                vals += val;
                            }
                        }
                    }
                    AppendLog(key+":"+vals);
                }
                AppendLog("------------------------------------");
                
                //デバッグ情報の出力
                AppendLog("Status Code = " + mConnection.getResponseCode());
                AppendLog("Content-Length = " + mConnection.getContentLength());
                AppendLog("Content-Encoding = " + mConnection.getContentEncoding());
                mState = S_RECEIVING;
                
                boolean isLoop = true;
            	// レスポンスの受信
                if( mFilePath != null ) {
                    AppendLog("downloading...");                
                    mIn = null;
                    mDataInStream = null;
                    mDataOutStream = null;
                    mDataInStream = new DataInputStream(mConnection.getInputStream());
                    String tmpFileName = mTmpFilePath + mFileName + TMP_FILE_SUFFIX;
                    // The second argument appends when resuming, so the earlier bytes are kept.
                    mDataOutStream = new DataOutputStream( new BufferedOutputStream( new FileOutputStream(tmpFileName, mCurrentReceiveLength > 0) ));
                    int isReceiveSize = 1024 * 1024;
                    int rsize = 0;
                    // Read buffer of 2 × 1024 × 1024 = 2097152 bytes.
                    byte[] ibb = new byte[isReceiveSize*2];
                    int counter = 0;
                    while( isLoop ) {
                        if( mDataInStream != null ) {
                            rsize = mDataInStream.read(ibb);
                            if( -1 == rsize ) {
                                break;
                            }
                        }                        
                        
						// A stop raised by close() ends the run through the IllegalStateException
						// handler; the temporary file stays on disk and can be resumed later.
						if( mIsDownloadStop ) {
			                   throw new IllegalStateException("Stop Download");   
                        }
                        
                        mDataOutStream.write(ibb, 0, rsize);
                        mCurrentReceiveLength += rsize;
                        mReceiveDataLength = mCurrentReceiveLength;
                        
                        // counter cycles 0–29, so the progress is logged once every 30 reads.
                        if(counter == 0){
                            AppendLog("mCurrentReceiveLength : " + mCurrentReceiveLength);
                        }
                        counter = (counter + 1) % 30;
                        
                        //キャンセルの場合は途中で終了させる。
                        if(mIsCanceled){
                        	mState = S_CANCELED;
                            AppendLog("!!!!!!! CANCELED !!!!!!!");
                        	break;
                        }
                    }       
                    // Flushing and closing before the rename makes sure all buffered bytes are on
                    // disk.
                    CloseIOStream();
                    mReceiveDataLength = mCurrentReceiveLength;
                    // The final name is mFilePath + mFileName + mExt, for example "/d/" + "a" +
                    // ".gz" gives "/d/a.gz"; an existing file of that name is deleted first so the
                    // rename can take its place.
                    if( mState == S_RECEIVING ) {
                        mFullFileName = mFilePath + mFileName;
                        if( mExt != null ) {
                            mFullFileName += mExt;
                        }
                        File temp = new File(tmpFileName);
                        File downloadFile = new File(mFullFileName);
                        if( downloadFile.exists() ) {
                            downloadFile.delete();
                        }
                        temp.renameTo(downloadFile);
                        AppendLog("Rename ["+tmpFileName+"] -> ["+mFullFileName+"]");
                    }
                } else {
                	
                    AppendLog("receiving...");
                    mDataInStream = null;
                    mDataOutStream = null;
                    mIn = new BufferedInputStream(mConnection.getInputStream());                
                    
                    int readSize = 0;
                    // getContentLength returns -1 when the server sends no length. The size is
                    // rounded up to a strictly larger multiple of 64: 100 becomes 128, 128 becomes
                    // 192, and -1 becomes 0, so the first read then triggers growth.
                    int dataSize =  mConnection.getContentLength();
                    int ALIGN = 64;
                    dataSize = (( dataSize + ALIGN ) / ALIGN ) * ALIGN;
                    AppendLog("[SendRequestThread] dateSize "+dataSize);
                    mRecvBuffer = null;
                    mRecvBuffer = new byte[dataSize];
                    
                    if( mRecvBuffer == null ) {
                        AppendLog("[SendRequestThread] mRecvBuffer cant allocate");
                    }
                    
                    mReceiveDataLength = 0;
                    
                    // readSize from the previous pass is added before each read, so
                    // mReceiveDataLength is the offset to write at. Example: a 128-byte buffer and
                    // a 100-byte body give a read of 100, then -1 at end of stream, leaving the
                    // length at 100.
                    do {
                        mReceiveDataLength += readSize;
                        readSize = mIn.read( mRecvBuffer, mReceiveDataLength, dataSize - mReceiveDataLength );
                        // A read that reaches the end of the buffer grows it; the read bytes are
                        // counted here and readSize is set to zero so the top of the loop does not
                        // count them twice.
                        if( readSize >= 0 && ( mReceiveDataLength + readSize ) >= dataSize ) {
                            AppendLog("[SendRequestThread] readSize          = "+readSize);
                            AppendLog("[SendRequestThread] mReceiveDataLength= "+mReceiveDataLength);
                            AppendLog("[SendRequestThread] dataSize          = "+dataSize);
                            AppendLog("[SendRequestThread] mRecvBuffer is not enough ! Retry...");
                            dataSize += APPEND_BUFFER_SIZE;
                            // 受信済みデータを保持したままバッファを拡張する
                            mRecvBuffer = Arrays.copyOf(mRecvBuffer, dataSize);
                            mReceiveDataLength += readSize;
                            readSize = 0;
                        }
                        
                        //キャンセルの場合は途中で終了させる。
                        if(mIsCanceled){
                        	mState = S_CANCELED;
                            AppendLog("[SendRequestThread] !!!!!!! CANCELED !!!!!!!");
                        	break;
                        }
                    } while( readSize >= 0 );

                    AppendLog("REAL RECEIVE DATA SIZE : " + mReceiveDataLength);
                }

                //キャンセルの場合は終了。
                if(mState == S_CANCELED){
                	return -1;
                }
                
                // S_RECEIVED is replaced by S_COMPLETE before the lock is released.
                mState = S_RECEIVED;
            } catch (ProtocolException e) {
                e.printStackTrace();
                AppendExceptionLog(e);
                mState = S_ERROR;
                return -1;
            } catch( IOException e) {
                // Releases the streams and the connection; getInputStream can throw again here,
                // which is why it has its own catch.
                CloseIOStream();
                if(mConnection != null){
    				try {
                        mConnection.getInputStream().close();
    					mConnection.disconnect();
    					mConnection = null;
    				} catch (IOException e1) {
    					e1.printStackTrace();
    				}
    			}
                e.printStackTrace();
                AppendExceptionLog(e);
                mState = S_ERROR;
                return -1;	
            }catch (NullPointerException e){
    			CloseIOStream();
    			if(mConnection != null){
    				try {
                        mConnection.getInputStream().close();
    					mConnection.disconnect();
    					mConnection = null;
    				} catch (IOException e1) {
    					e1.printStackTrace();
    				}
    			}
                e.printStackTrace();
                AppendExceptionLog(e);
                mState = S_ERROR;
                return -1;
    		}catch (IllegalStateException e){
    			CloseIOStream();
    			if(mConnection != null){
    				try {
                        mConnection.getInputStream().close();
    					mConnection.disconnect();
    					mConnection = null;
    				} catch (IOException e1) {
    					e1.printStackTrace();
    				} catch (NullPointerException e1) {
    					e1.printStackTrace();
    				}
    			}
                e.printStackTrace();
                AppendExceptionLog(e);
                mState = S_ERROR;
                mIsDownloadStop = false;
                return -1;
    		}
            mState = S_COMPLETE;
        }
        return 0;
    }
  
    /**
     * Flushes the buffered file output before closing it; mIn is left for close() to handle.
     */
    private void CloseIOStream() {
    	try {
    		if( mDataInStream != null ) {
    			mDataInStream.close();
    			mDataInStream = null;
    		}
    		if( mDataOutStream != null ) {
    			mDataOutStream.flush();
    			mDataOutStream.close();
    			mDataOutStream = null;
    		}
    	}catch( IOException e ) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * @brief 受信データを取得する。
     * @param なし。
     * @return 受信データ。
     */
    public byte[] GetReceiveData() {
        byte[] data;
    	try {
        AppendLog("GetReceiveData() start");
    	// After a file download this reads the saved file into a new buffer of mReceiveDataLength
    	// + 1 bytes with a single read; otherwise it returns the memory buffer, whose useful
    	// length is GetReceiveDataLength. If an exception occurs, this returns whatever
    	// mRecvBuffer holds, which can be null.
    	if( mFullFileName != null ) {
    		AppendLog("FILE NAME : " + mFullFileName);
    		mRecvBuffer = null;
    		FileInputStream fis = new FileInputStream(mFullFileName);
    		BufferedInputStream bis = new BufferedInputStream(fis);
            AppendLog("ReceiveDataLength : " + mReceiveDataLength);
            mRecvBuffer = new byte[mReceiveDataLength + 1];
            bis.read( mRecvBuffer );
            bis.close();
    	}
        	data = mRecvBuffer;
        
        }catch( IOException e ) {
        	data = mRecvBuffer;
            e.printStackTrace();
        }catch( Exception e ) {
          data = mRecvBuffer;
          e.printStackTrace();
        }
        
        return data;
    }
    
    /**
     * @brief 受信済みデータ長を取得する。
     * @param なし。
     * @return 受信済みデータ長
     */
    public int GetCurrentReceiveDataLength() {
        // While the memory-path stream is open, this returns the server's Content-Length (-1 if
        // unknown) in place of the running count.
        if( mIn != null ) {
            mCurrentReceiveLength = mConnection.getContentLength();
        }
        return mCurrentReceiveLength;
    }
    
    /**
     * @brief 受信データ長を取得する。
     * @param なし。
     * @return データ長。
     */
    public int GetReceiveDataLength() {
        return mReceiveDataLength;
    }
    
    /**
     * @brief 受信HTTPステータスコードを取得する。
     * @param なし。
     * @return -1 : エラー
     *         
     */
    public int GetStatusCode() {
        int code;
        try {
            // After close, mConnection is null; the resulting NullPointerException is caught here
            // and reported as -1.
            code = mConnection.getResponseCode();
        }catch( Exception e ) {
            code = -1;
            e.printStackTrace();
        }
        return code;
    }
    
    /**
     * @brief コンテントエンコーディングを取得する。
     * @param なし。
     * @return コンテントエンコーディング種別
     *         
     */
    public String GetContentEncoding() {
        // Throws NullPointerException if no connection exists, for example after close.
        return mConnection.getContentEncoding();
    }

    /**
     * @brief 通信状態を取得する。
     * @param なし。
     * @return 通信状態
     */
    public int GetState() {
        return mState;
    }

    /**
     * @brief HTTPS証明書検証にプラットフォーム既定の検証を用いる。
     * @param なし。
     * @return なし。
     */
    public static void disableSSLCertificationVerify() {
        try {
            // Passing null key and trust managers to init makes the context use the platform
            // defaults. The context becomes the default socket factory for every later
            // HttpsURLConnection in the process.
            SSLContext sc = SSLContext.getInstance( "SSL" );
            sc.init( null, null, new SecureRandom() );
            HttpsURLConnection.setDefaultSSLSocketFactory( sc.getSocketFactory() );
        }catch( NoSuchAlgorithmException e ) { e.printStackTrace(); }
        catch( KeyManagementException e ) { e.printStackTrace(); }
    }
    
    
    /**
     * @brief コネクションを切断する。
     * @param isFileNameClear : ダウンロードフルファイル名もクリアするかどうか
     * @return なし。
     */
    public void close(boolean isFileNameClear) {
        // URL and proxy are cleared only when the memory-path stream was open; in that case a
        // later request needs SetProxy again.
        if( mIn != null ) {
            try {
                mIn.close();
                mIn = null;
            }catch( IOException e ) {
                e.printStackTrace();
            }
            mUrl = null;
            mProxy = null;
        }
        if( mConnection != null ) {
			// Raising the stop flag makes an active download loop throw after its next read.
			mIsDownloadStop = true;
            try {
                mConnection.getInputStream().close();
    			mConnection.disconnect();
                mConnection = null;
            }catch( IOException e ) {
                e.printStackTrace();
            }catch( NullPointerException e ) {
                e.printStackTrace();
            }
    		catch( IllegalStateException e ) {
    			e.printStackTrace();
    		}
        }
		mIsDownloadStop = true;
        
        mRecvBuffer = null;
        
        if(isFileNameClear) {
            // Keeping mFullFileName lets GetReceiveData read the saved file again after close.
            mFullFileName = null;
        }
        
        // Drops the log, so GetLog throws until something is logged again.
        mLog = null;
    }

    
    /**
     * @brief ファイル保存先を設定する。
     * @param path : ファイル保存先
     * @return なし。
     */
    public void SetFilePath(String path) {
        // mkdir creates only the last directory level and its result is not checked; the path must
        // end with a separator because file names are appended to it directly.
        mFilePath = null;
        mFilePath = path;
        if( mFilePath != null ) {
            File file = new File(mFilePath);
            if( !file.exists() ) {
                file.mkdir();
            }
        }
    }

    /**
     * @brief ファイル名と拡張子を設定する。
     * @param fileName : ファイル名
     * @param ext      : 拡張子
     * @return なし。
     */
    public void SetSaveFileName(String fileName, String ext) {
        // mExt may be null, in which case the saved file has no extension added.
        mFileName = null;
        mFileName = fileName;
        mExt = null;
        mExt = ext;
    }

    /**
     * @brief 一時ファイル保存先を設定する。
     * @param path : 一時ファイル保存先
     * @return なし。
     */
    public void SetTmpFilePath(String path) {
        mTmpFilePath = null;
        mTmpFilePath = path;
        // Like SetFilePath, this creates only one directory level, and the path needs a trailing
        // separator.
        if( mTmpFilePath != null ) {
            File file = new File(mTmpFilePath);
            if( !file.exists() ) {
                file.mkdir();
            }
        }
    }
}
