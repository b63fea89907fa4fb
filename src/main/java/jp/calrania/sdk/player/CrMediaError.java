/*
 * Defines the SDK's checked exception, which carries an integer error code next to the usual
 * message and cause. Callers pass one of the code constants. The code-only constructor derives its
 * message from that code through a private lookup. The other constructors take the caller's
 * message or the cause's, and each stores the code unchanged, so getCode returns whatever was
 * passed even if it is not one of the constants.
 */
package jp.calrania.sdk.player;

/**
 * MediaPlayer SDKでエラーが発生した場合に発行されます
 * 
 * 
 */
public class CrMediaError extends Exception {

	private static final long serialVersionUID = -8332616647091176718L;

	/**
	 * Set once by each constructor and read back through getCode; it is never checked against the
	 * constants.
	 */
	int code;

	/**
	 * エラーコードです
	 */
	/** 未発表・予期しないエラー*/
	public static final int UNKNOWN                         = -1;
    /** 処理キャンセル・中断* */
    public static final int CANCELED                        = -2;
	/** オーディオエンジンの初期化に失敗 */
	public static final int AUDIO_ENGINE_INITIALIZATIN_FAILED = 10000;
	/** 楽曲ファイルが登録されていない、またはデコードできない */
	public static final int ILLEGAL_MEDIA_TRACK             = 20000;
	/** 録音中、書き込み異常が発生し、直前の録音を中断した */
	public static final int RECORDER_WRITE_FAILED           = 30000;
	/** 残り時間に収まる場所へシークする事ができなかった */
	public static final int RECORDER_SEEK_FAILED            = 30001;
	/** Media Trackクラスの初期化に失敗した */
	public static final int MEDIA_TRACK_CREATION_FAILED		= 50000;
	/** Karaoke 楽曲検索に必要な Metadata が Media Track に揃っていない */
	public static final int MEDIA_TRACK_WITH_NO_METADATA	= 50001;

    /**
     * 録音データの読み込みに失敗した
     */
    public static final int RECORDER_READ_FAILED = 31000;

    /**
     * 録音データのエンコードがサポートされていない
     */
    public static final int RECORDER_ENCODE_NOT_SUPPORTED = 31001;

	/*
	 *  エラーコードに対応するメッセージを返します。
	 */
	private static String messageWithCode( int aCode ) {
		String _message;
		// Codes with no case here fall to the default message, including UNKNOWN,
		// RECORDER_READ_FAILED, RECORDER_ENCODE_NOT_SUPPORTED and any value outside the constants.
		switch(aCode) {
			case CANCELED:
				_message = "Cancelled.";
				break;
            case AUDIO_ENGINE_INITIALIZATIN_FAILED:
                _message = "Audio engine initialization failed.";
                break;
            case ILLEGAL_MEDIA_TRACK:
            	_message = "The song file is not registered or decoding is impossible (it is [ whether the file has broken and ] a protection-of-copyrights musical piece).";
            	break;
            case RECORDER_WRITE_FAILED:
            	_message = "The recorder failed in write-in operation.";
            	break;
            case RECORDER_SEEK_FAILED:
            	_message = "The recorder failed in seeking operation.";
            	break;
            case MEDIA_TRACK_CREATION_FAILED:
            	_message = "Media Track creation failed.";
            	break;
            case MEDIA_TRACK_WITH_NO_METADATA:
            	_message = "A Track is not including Metadata for query Karaoke tracks.";
            	break;
            default:
            	_message = "Unknown error occurred.";
            	break;
		}
		return _message;
	}

	/**
	 * @return エラーコード返却
	 */
	public int getCode(){
		return code;
	}


	/**
	 * constructor
	 * @param aCode
	 */
	public CrMediaError( int aCode ) {
		// The message is worked out inside the super call because super must come first; for
		// example CANCELED (-2) gives "Cancelled.".
		super(messageWithCode(aCode));
		code = aCode;
	}

	/**
	 * constructor 
	 * @param message
	 * @param aCode
	 */
	public CrMediaError(String message, int aCode){
		super(message);
		code = aCode;
	}
	
	/**
	 * constructor
	 * @param cause
	 * @param aCode
	 */
	public CrMediaError(Throwable cause,int aCode) {
		// With only a cause, Throwable builds the message from the cause's toString, or leaves it
		// null when the cause is null.
		super(cause);
		code = aCode;
	}

	/**
	 * constructor 
	 * @param message
	 * @param cause
	 * @param aCode
	 */
	public CrMediaError(String message, Throwable cause, int aCode){
		super(message,cause);
		code = aCode;
	}


}
