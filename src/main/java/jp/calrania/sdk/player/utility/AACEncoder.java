package jp.calrania.sdk.player.utility;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.calrania.sdk.player.CrMediaError;

public class AACEncoder {
	/**
	 * Listener for progress report
	 */
	public interface Listener
	{
		/**
		 * Encoding done 
		 * @param retcode Error, or null on success
		 */
		public void onFinished(CrMediaError retcode);
		/**
		 * Encoding progress report
		 * @param fraction Current progress 0.0 to 1.0
		 */
		public void onProgress(float fraction);
	}
	
	private final static String TAG = "AACEncoder";
	private final static int CODEC_TIMEOUT_IN_MS = 5000;
	private final static String COMPRESSED_AUDIO_FILE_MIME_TYPE = "audio/mp4a-latm";
	
	/**
	 * Default audio bit rate
	 */
	public static int DefaultBitRate = 128000;
	/**
	 * Default audio sample rate
	 */
	public static int DefaultSampleRate = 44100;
	/**
	 * Default audio channels
	 */
	public static int DefaultChannels = 2;
	/**
     * Default Max audio buffer size
     */
    public static int DefaultBufferSize = DefaultSampleRate * DefaultChannels;

	/**
	 * Supports AAC encoding
	 * @return true if works
	 */
    public static boolean isUsable()
	{
    	// JELLY_BEAN_MR2 is API 18.
    	return Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

    private String mInPath;
    private String mOutPath;
    private int mBitRate;
    private int mSampleRate;
    private int mChannels;
    private boolean mIsWaveFile = false;
    private boolean mCancel = false;
    
    /**
     * Abort encoding
     */
    public void cancel()
    {
    	// Checked once per feed-and-drain round, so encoding stops only after the current round
    	// finishes.
    	mCancel = true;
    }
    
    private Thread thRun = null;
    private Listener mListener = null;
    
    /**
     * Set listener for progress report
     * @param listener Listener
     */
    public void setListener(Listener listener)
    {
    	mListener = listener;
    }
    
    /**
     * Convert Wave audio to AAC in an MPEG-4 file
     * @param inputFilePath Input wave file, with PCM_16BIT format
     * @param outputFilePath Output file
     * @param bitRate Encoding rate
     */
    public void encodeWavFile(String inputFilePath, String outputFilePath, int bitRate)
	{
		mInPath = inputFilePath;
		mOutPath = outputFilePath;
		mBitRate = bitRate;
		mIsWaveFile = true;
		this._go();
	}
    
    /**
     * Convert raw PCM audio to AAC in an MPEG-4 file
     * @param inputFilePath Input raw file, with PCM_16BIT format
     * @param outputFilePath Output file
     * @param bitRate Encoding rate
     * @param sampleRate Sample rate of the audio
     * @param channels Channel count of the audio
     */
    public void encodeRawFile(String inputFilePath, String outputFilePath, int bitRate, int sampleRate, int channels)
	{
    	mInPath = inputFilePath;
		mOutPath = outputFilePath;
		mBitRate = bitRate;
		mSampleRate = sampleRate;
		mChannels = channels;
		mIsWaveFile = false;
		this._go();
	}
    
    private void _go()
    {
    	thRun = new Thread(myRunner);
    	thRun.start();
    }
    
    private Runnable myRunner = new Runnable(){

		@Override
		public void run() {
			// Runs on the worker thread. onFinished is posted to the main looper, but onProgress
			// is called directly on this worker thread.
			final int result = _encode(mInPath, mIsWaveFile, mOutPath, mBitRate, mSampleRate, mChannels, DefaultBufferSize);
			if (mListener!=null)
			{
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable(){
					@Override
					public void run() 
					{
						CrMediaError errRet = null;
						// Zero means success and gives a null error. Any other code is wrapped in
						// a CrMediaError.
						if (result != 0)
							errRet = new CrMediaError(result);
						mListener.onFinished(errRet);
					}
				});
			}
		}
    };
    
    @SuppressLint("NewApi")
    private int _encode(String inPath, boolean isWave, String outPath, int bitRate, int sampleRate, int channels, int bufferSize)
    {
    	// MediaMuxer needs API 18, so older devices get 31001 without touching any file.
    	if (!isUsable())
    		return CrMediaError.RECORDER_ENCODE_NOT_SUPPORTED;
    	
    	try
        {
	    	byte[] tempBuffer = new byte[bufferSize];
	    	File inputFile = new File(inPath);
	        final FileInputStream rawInputStream = new FileInputStream(inputFile);
	        long totalLen = inputFile.length();
	        
	        if (isWave)
	        {
	        	// Progress is measured against the sample data only, so the 44-byte header size is
	        	// taken off the file length.
	        	totalLen -= 44;
	        	byte[] header = new byte[44];
	        	if (rawInputStream.read(header,0,44)!=44)
	        	{
	        		rawInputStream.close();
	        		return CrMediaError.RECORDER_READ_FAILED;
	        	}
	        	// Little-endian header fields: sample rate at offset 24, channel count at offset 22
	        	sampleRate = 
	        			((header[27] & 0xff)<<24) + 
	        			((header[26] & 0xff)<<16) + 
	        			((header[25] & 0xff)<<8) + 
	        			(header[24] & 0xff);
	        	// Worked example: bytes 44 AC 00 00 at offsets 24..27 give 0xAC44, which is 44100
	        	// Hz. These values replace the sampleRate and channels arguments.
	        	channels = ((header[23] & 0xff)<<8) + 
	        			(header[22] & 0xff);
	        }
	        
	        int returnCode = 0;
	
	        File outputFile = new File(outPath);
	        if(outputFile.exists()){
	        	outputFile.delete();
	        }
	        
	        MediaMuxer mux = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	
	        MediaFormat outputFormat = MediaFormat.createAudioFormat(COMPRESSED_AUDIO_FILE_MIME_TYPE, sampleRate, channels);
	        outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
	        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
	        
	        MediaCodec codec = MediaCodec.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE);
	        codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	        codec.start();
	        
	        ByteBuffer[] codecInputBuffers  = codec.getInputBuffers();
	        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
	
	        final MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
	        boolean sawEOS = false;
	        
	        int outputTrackIndex = 0;
	        boolean muxStarted = false;
	        int nTotalRead = 0;
	        double timeUSec = 0;
	        do 
	        {
	            int inputBufIndex = 0;
	            // Keep feeding input until no input buffer frees up within the timeout (INFO_TRY_AGAIN_LATER) or end
	            // of stream has been queued.
	            while (inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER && sawEOS != true) 
	            {
	            	inputBufIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_IN_MS);
			        if (inputBufIndex >= 0) 
			        {
			            ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
			            dstBuf.clear();
	
			            // Input is read into the staging array first, then copied into the codec's
			            // buffer.
			            int bytesRead = rawInputStream.read(tempBuffer, 0, dstBuf.limit());
			            if (bytesRead == -1) 
			            { // -1 implies EOS
			                sawEOS = true;
			                bytesRead = 0;
			                codec.queueInputBuffer(inputBufIndex, 0, bytesRead, (long) timeUSec, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			            } 
			            else 
			            {
			            	nTotalRead += bytesRead;
			                dstBuf.put(tempBuffer, 0, bytesRead);                
			                codec.queueInputBuffer(inputBufIndex, 0, bytesRead, (long) timeUSec, 0);
			                // Stamp the next buffer with the time of the samples already queued,
			                // assuming 16-bit samples, so one frame is 2*channels bytes. For
			                // example, 176400 bytes of stereo at 44100 Hz is 44100 frames, giving
			                // 1000000 us. The first buffer is stamped 0.
			                timeUSec = 1000000L * (nTotalRead / (2*channels)) / sampleRate;
			            }
			        }
	            }
	
	            // drain encoded output into the muxer
	            int res = 0;
	          
	            // Drain until dequeueOutputBuffer returns INFO_TRY_AGAIN_LATER, meaning nothing is ready within the
	            // timeout.
	            while (res != MediaCodec.INFO_TRY_AGAIN_LATER) 
	            {
			    	res = codec.dequeueOutputBuffer(outBuffInfo, CODEC_TIMEOUT_IN_MS);
			        
			        if (res >= 0) 
			        {
			            ByteBuffer buf = codecOutputBuffers[res];
	
			            buf.position(outBuffInfo.offset);
			            buf.limit(outBuffInfo.offset + outBuffInfo.size);

			            // Codec config data with a size is not written as a sample. The muxer gets
			            // it through the format passed to addTrack.
			            if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) 
			            {
			            	if (outBuffInfo.size != 0)
			            	{
			            		codec.releaseOutputBuffer(res, false);
			            		continue;
			            	}
			            }
			            mux.writeSampleData(outputTrackIndex, codecOutputBuffers[res], outBuffInfo);
			            codec.releaseOutputBuffer(res, false);
			        } 
			        else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) 
			        {
			            // Subsequent data will conform to new format.
			            MediaFormat format = codec.getOutputFormat();
			            Log.v(TAG, "Output format changed - " + format);
			            // The track must be added and the muxer started here, before any
			            // writeSampleData call on it.
			            outputTrackIndex = mux.addTrack(format);
			            
			            mux.start();
			            muxStarted = true;
			            
			        } 
			        else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) 
			        {
			            Log.e(TAG, "Output buffers changed during encode!");
			        } 
			        else if (res != MediaCodec.INFO_TRY_AGAIN_LATER) 
			        {
			            Log.e(TAG, "Unknown return code from dequeueOutputBuffer - " + res);
			            returnCode = CrMediaError.UNKNOWN;
			            break;
			        }
	            }
	
	            // report progress
	            if (mListener != null)
	            	mListener.onProgress((float)nTotalRead / totalLen);
	        } while ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 && !mCancel);
	
	        rawInputStream.close();
	        // A cancel before the output format came never started the muxer.
	        if (muxStarted) {
	            mux.stop();
	        }
	        mux.release();
	        codec.stop();
	        codec.release();
	        
	        // A cancelled encode deletes the partial output and reports -2.
	        if (mCancel)
	        {
	        	if(outputFile.exists()){
		        	outputFile.delete();
		        }
	        	returnCode = CrMediaError.CANCELED;
	        }
	        
	        Log.v(TAG, "Compression done ...");
	
	        return returnCode;
        }
        catch(FileNotFoundException ex)
        {
        	Log.e(TAG, "File not found!", ex);
        }
        catch(IOException ex)
        {
        	Log.e(TAG, "IO exception!", ex);
        }
        
        // Reached after a file-not-found or other IO failure.
        return CrMediaError.RECORDER_READ_FAILED;
    }

}
