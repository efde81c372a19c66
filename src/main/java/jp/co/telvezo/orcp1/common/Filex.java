/*
 * Java-side handle for a file transfer whose logic runs in native code. A Filex wraps a nonzero
 * native object id, and each public action forwards that id to a private static native method,
 * turning a result of 0 into true. The nested types define the contract around it: ICallback for
 * state, event and progress notifications, int code tables for states, events and operations, and
 * Param limits checked by native verifyParam. They also include the abstract Reader and Writer
 * that an IReaderWriterFactory creates for the sending and receiving sides. IBuilder bundles the
 * Param, callback and factory together.
 */
package jp.co.telvezo.orcp1.common;

/**
 * Only the private constructor can create an instance, so no outside Java class can make a handle
 * directly.
 */
public class Filex {

    /**
     * Reader/Writerを生成するためのファクトリインターフェース
     */
    public static interface IReaderWriterFactory {
    	/**
    	 * Writerクラスを生成するためのファクトリメソッド。
    	 * 
    	 * @param fileName ファイル名
    	 * @param size     ファイルサイズ
    	 * @return         Writerクラスのインスタンス
    	 */
    	Writer createWriter(String fileName, long size);
    	
    	/**
    	 * Readerクラスを生成するためのファクトリメソッド。
    	 * 
    	 * @param filePath ファイルパス
    	 * @return         Readerクラスのインスタンス
    	 */
    	Reader createReader(String filePath);
    	
    	/**
    	 * ファイルパスから相手に送るファイル名を作成する。
    	 * 
    	 * @param filePath ファイルパス
    	 * @return         相手に送るファイル名
    	 */
    	String extractFileNameForPeer(String filePath);
    }
    
    /**
     * コールバックインターフェース
     */
    public static interface ICallback {
        /**
         * Handle-level callbacks receive the Filex instance, so a single callback object can tell
         * several handles apart.
         */
        void onCreate(Filex handle);
        void onDestroy(Filex handle);

        /**
         * State changes carry both the old and new int state, so a listener can react to a
         * transition without tracking the state itself.
         */
        void onSendStateChanged(Filex handle, int prev, int next);
        void onSendEvent(Filex handle, int event);

        void onRecvStateChanged(Filex handle, int prev, int next);
        /**
         * Incoming file descriptions arrive as a batch of Info objects, each holding a size and a
         * name.
         */
        void onRecvFileInfos(Filex handle, Info[] files);
        void onRecvEvent(Filex handle, int event);

        /**
         * Reader and Writer callbacks receive the stream object instead of the handle. Progress
         * reports pass diff, done and total as longs, so sizes above the int range fit.
         */
        void onReaderOpen(Reader reader);
        void onReaderProgress(Reader reader, long diff, long done, long total);
        void onReaderClose(Reader reader);
        void onReaderFail(Reader reader, Throwable e);

        void onWriterOpen(Writer writer);
        void onWriterProgress(Writer writer, long diff, long done, long total);
        void onWriterClose(Writer writer);
        void onWriterFail(Writer writer, Throwable e);
    }
    
    /**
     * ファイル情報
     */
    public static class Info {
        /**
         * Public and non-final, so any holder of an Info can change these fields after
         * construction.
         */
        public long fileSize;
        public String filename;
        public Info(long size, String name) {
            fileSize = size;
            filename = name;
        }
    }
    
    /**
     * 送信側の内部状態列挙
     */
    public static class SendStatus {
        /**
         * Sender states are consecutive int codes from 0 to 13 with ERROR last, not a Java enum,
         * so they travel as plain ints in callbacks such as onSendStateChanged.
         */
        public static final int IDLE = 0;
        public static final int FILE_INFOS_PENDING = 1;
        public static final int FILE_INFOS_SENDING = 2;
        public static final int PERMISSION_RECVING = 3;
        public static final int FRAGMENT_PENDING = 4;
        public static final int FRAGMENT_SENDING = 5;
        public static final int FRAGMENT_RECVING = 6;
        public static final int SEPARATOR_PENDING = 7;
        public static final int SEPARATOR_SENDING = 8;
        public static final int END_SENDING = 9;
        public static final int END_RECVING = 10;
        public static final int ERROR_SENDING = 11;
        public static final int ABORT_SENDING = 12;
        public static final int ERROR = 13;
    }
    
    /**
     * 受信側の内部状態列挙
     */
    public static class RecvStatus {
        /**
         * Receiver states run from 0 to 12. The *_SENDING and *_RECVING pairs mirror the sender
         * table from the other side.
         */
        public static final int IDLE = 0;
        public static final int PERMISSION_PENDING = 1;
        public static final int PERMISSION_SENDING = 2;
        public static final int FRAGMENT_RECVING = 3;
        public static final int FRAGMENT_WRITING = 4;
        public static final int FRAGMENT_SENDING = 5;
        public static final int FRAGMENT_SENDING_FOR_SEPARATOR = 6;
        public static final int SEPARATOR_RECVING = 7;
        public static final int END_RECVING = 8;
        public static final int END_SENDING = 9;
        public static final int ERROR_SENDING = 10;
        public static final int ABORT_SENDING = 11;
        public static final int ERROR = 12;
    }
    
    /**
     * オペレーション列挙
     */
    public static class Operation {
        /**
         * Seven operation codes whose names match the seven public action methods, from queuePush
         * through abortReceiving.
         */
        public static final int QUEUE_PUSH   = 0;
        public static final int QUEUE_CLEAR  = 1;
        public static final int QUEUE_COMMIT = 2;
        public static final int QUEUE_ABORT  = 3;
        public static final int RECV_ACCEPT  = 4;
        public static final int RECV_DENY    = 5;
        public static final int RECV_ABORT   = 6;
    }
    
    /**
     * 受信側のイベント列挙
     */
    public static class RecvEvent {
        /**
         * The BY_SELF and BY_PEER suffixes tell which side caused the event. A denial appears here
         * as DENY_BY_SELF and in SendEvent as DENY_BY_PEER.
         */
        public static final int OPEN                          = 0;
        public static final int DONE                          = 1;
        public static final int ABORT_BY_SELF                 = 2;
        public static final int ABORT_BY_PEER                 = 3;
        public static final int DENY_BY_SELF                  = 4;
        public static final int RECEIVE_TOO_BIG_FRAGMENT      = 5;
        public static final int FAIL_CREATE_WRITER_BY_SELF    = 6;
        public static final int FAIL_READ_BY_PEER             = 7;
        public static final int FAIL_WRITE_BY_SELF            = 8;
    }
    
    /**
     * 送信側のイベント列挙
     */
    public static class SendEvent {
        public static final int OPEN                        = 0;
        public static final int DONE                        = 1;
        public static final int ABORT_BY_SELF               = 2;
        public static final int ABORT_BY_PEER               = 3;
        public static final int DENY_BY_PEER                = 4;
        public static final int FAIL_CREATE_WRITER_BY_PEER  = 5;
        public static final int FAIL_READ_BY_SELF           = 6;
        public static final int FAIL_WRITE_BY_PEER          = 7;
    }
    
    /**
     * パラメータ構造
     */
    public static class Param {
        /**
         * Send and receive limits are kept separately, and all are public final, so a Param cannot
         * change once its constructor has validated it.
         */
        public final int maxSendQueueCount      ;
        public final int maxSendFilenameLength  ;
        public final int maxSendFragmentSize    ;
        public final int readIntervalMillis     ;
        public final int maxRecvQueueCount      ;
        public final int maxRecvFilenameLength  ;
        public final int maxRecvFragmentSize    ;
        public final int writeIntervalMillis    ;
        
        /**
         * Uses the same defaults for both directions: 16 queue entries, 256 filename length,
         * 102400-byte fragments and 1000 ms read and write intervals.
         */
        public Param() {
            this(
                QUEUE_COUNT_DEFAULT         ,
                FILENAME_LEN_DEFAULT        ,
                FRAGMENT_SIZE_DEFAULT       ,
                READ_INTERVAL_MSEC_DEFAULT  ,
                QUEUE_COUNT_DEFAULT         ,
                FILENAME_LEN_DEFAULT        ,
                FRAGMENT_SIZE_DEFAULT       ,
                WRITE_INTERVAL_MSEC_DEFAULT
            )   ;
        }
        
        public Param(
            int maxSendQueueCount       ,
            int maxSendFilenameLength   ,
            int maxSendFragmentSize     ,
            int readIntervalMillis      ,
            int maxRecvQueueCount       ,
            int maxRecvFilenameLength   ,
            int maxRecvFragmentSize     ,
            int writeIntervalMillis
        )   {
            // Validation happens in native verifyParam before any field is assigned, so an invalid
            // Param never exists. The exception carries no message, so the caller cannot tell
            // which value was rejected.
            if (! verifyParam(
                maxSendQueueCount       ,
                maxSendFilenameLength   ,
                maxSendFragmentSize     ,
                readIntervalMillis      ,
                maxRecvQueueCount       ,
                maxRecvFilenameLength   ,
                maxRecvFragmentSize     ,
                writeIntervalMillis   
            ))  {
                throw new IllegalArgumentException()    ;
            }
            
            this.maxSendQueueCount      = maxSendQueueCount     ;
            this.maxSendFilenameLength  = maxSendFilenameLength ;
            this.maxSendFragmentSize    = maxSendFragmentSize   ;
            this.readIntervalMillis     = readIntervalMillis    ;
            this.maxRecvQueueCount      = maxRecvQueueCount     ;
            this.maxRecvFilenameLength  = maxRecvFilenameLength ;
            this.maxRecvFragmentSize    = maxRecvFragmentSize   ;
            this.writeIntervalMillis    = writeIntervalMillis   ;
        }
        
        /**
         * Only queue count, filename length and fragment size have MAX constants; the two
         * intervals have a default alone.
         */
        public static final int QUEUE_COUNT_MAX                 = 64        ;
        public static final int QUEUE_COUNT_DEFAULT             = 16       ;
        
        public static final int FILENAME_LEN_MAX                = 1024      ;
        public static final int FILENAME_LEN_DEFAULT            = 256       ;
        
        /**
         * 128 * 1024 = 131072 bytes, so the default of 100 * 1024 = 102400 stays under this
         * maximum.
         */
        public static final int FRAGMENT_SIZE_MAX               = 128  * 1024   ;
        public static final int FRAGMENT_SIZE_DEFAULT           = 100  * 1024   ;
        
        public static final int READ_INTERVAL_MSEC_DEFAULT      = 1000      ;
        
        public static final int WRITE_INTERVAL_MSEC_DEFAULT     = 1000      ;
    }
    
    /**
     * 送信側の共通部
     */
    public abstract static class Reader implements IReader {
        /**
         * Keeps the path handed to IReaderWriterFactory.createReader. Subclasses supply open, read
         * and close from IReader.
         */
        public Reader(String filePath) {
            mFilePath = filePath;
        }

        protected final String mFilePath;
    }
    
    /**
     * 送信側
     */
    public static interface IReader {
        long open();
        /**
         * read takes the requested byte count as an int and returns the bytes as an array.
         */
        byte[] read (int size);
        void close();
    }
    
    /**
     * 受信側の共通部
     */
    public abstract static class Writer implements IWriter {
        /**
         * Keeps the file name and long size handed to IReaderWriterFactory.createWriter for the
         * subclass's write, close and abort.
         */
        public Writer(String fileName, long size) {
            mFileName = fileName;
            mSize = size;
        }

        protected final String mFileName;
        protected final long mSize;
    }

    /**
     * 受信側
     */
    public static interface IWriter {
        /**
         * Unlike close, abort lets a subclass handle an interrupted receive differently from a
         * finished one.
         */
        int write(byte [] data);
        void close();
        void abort();
    }

    /**
     * ビルダー
     */
    public static interface IBuilder {
        Param getParam();
        ICallback getCallback();
        IReaderWriterFactory getFactory();
    }
    
    /**
     * An id of 0 is rejected, so every handle carries a nonzero id that each public method passes
     * to native code.
     */
    private Filex(long objectId) {
        if (objectId == 0) {
            throw new IllegalArgumentException("objectId is 0.");
        }
        
        mObjectId = objectId   ;
    }
    
    /**
     * Each wrapper returns true only when the native result is exactly 0. Every nonzero code
     * becomes false, so the specific error code is not available to callers.
     */
    public boolean canOperate(int operation) {
        int e = canOperate(mObjectId, operation) ;
        return e == 0   ;
    }
    /**
     * The path is passed to native code as given.
     */
    public boolean queuePush(String filePath) {
        int e = queuePush(mObjectId, filePath) ;
        return e == 0   ;
    }
    public boolean queueClear() {
        int e = queueClear(mObjectId) ;
        return e == 0   ;
    }
    public boolean queueCommit() {
        int e = queueCommit(mObjectId) ;
        return e == 0   ;
    }
    public boolean queueAbort() {
        int e = queueAbort(mObjectId) ;
        return e == 0   ;
    }
    public boolean acceptReceiving() {
        int e = acceptReceiving(mObjectId) ;
        return e == 0   ;
    }
    public boolean denyReceiving() {
        int e = denyReceiving(mObjectId) ;
        return e == 0   ;
    }
    public boolean abortReceiving() {
        int e = abortReceiving(mObjectId) ;
        return e == 0   ;
    }
    
    /**
     * These are static and take the id explicitly, so native code receives the handle's id on each
     * call.
     */
    private native static int canOperate(long objectId, int operation) ;
    private native static int queuePush (long objectId, String filePath) ;
    private native static int queueClear(long objectId) ;
    private native static int queueCommit(long objectId) ;
    private native static int queueAbort(long objectId) ;
    private native static int acceptReceiving(long objectId) ;
    private native static int denyReceiving(long objectId) ;
    private native static int abortReceiving(long objectId) ;
    
    /**
     * Static so that the Param constructor can call it before any Filex handle exists.
     */
    private native static boolean verifyParam(
        int maxSendQueueCount       ,
        int maxSendFilenameLength   ,
        int maxSendFragmentSize     ,
        int readIntervalMillis      ,
        int maxRecvQueueCount       ,
        int maxRecvFilenameLength   ,
        int maxRecvFragmentSize     ,
        int writeIntervalMillis
    ) ;
    
    /**
     * Final and set once in the constructor, so a handle stays bound to one native object for its
     * whole life.
     */
    private final long mObjectId;
}
