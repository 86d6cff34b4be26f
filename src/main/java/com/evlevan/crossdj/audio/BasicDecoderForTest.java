/*
 * Decodes the first track of a media file with the platform MediaExtractor and MediaCodec,
 * counting decoded PCM frames without keeping them, and times one such pass. createDecoderForFile
 * must run first: it opens the extractor, starts the codec, primes the input queue and reads the
 * output format into sampleRate, channelCount and the frame length. read then feeds encoded
 * samples through fillDecoderWithEncodedData and drains output buffers until the requested frame
 * count is used up or end of stream is flagged, and releaseDecoder stops and frees both objects.
 * testDecoder2 is a separate loop that picks the first audio track and packs several samples per
 * input buffer.
 */
package com.evlevan.crossdj.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Debug;
import android.os.SystemClock;
import android.util.Log;

import com.evlevan.crossdj.CrossDJActivity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BasicDecoderForTest {
	
	private int sampleRate;
	private int channelCount;
	/**
	 * Set to 2 by initFormat; with channelCount it turns an output buffer's byte size into frames.
	 */
	private int bytesPerSample;
	
	
	/**
	 * Track duration from KEY_DURATION, which MediaFormat gives in microseconds.
	 */
	private long duration;
	private MediaCodec decoder=null;
	
	private MediaExtractor extractor=new MediaExtractor();
	
	private ByteBuffer[] inputBuffers;
	private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	/**
	 * Last result of dequeueOutputBuffer from createDecoderForFile; when it is a real buffer index
	 * (0 or more), read releases that buffer first and then sets this to -1.
	 */
	private int currentBufferIndex;
	/**
	 * Set once the extractor runs dry and an END_OF_STREAM input buffer has been queued; after
	 * that fillDecoderWithEncodedData queues nothing more.
	 */
	private boolean sawEOSSignalOnEncodedSide = false;

    /**
     * Track length in frames per channel, computed by initFormat; testDecoder passes it to read.
     */
    public long mLenghthInSample = 0;


    /**
     * Returns false when the file has no track or no decoder exists for the track's MIME type; an
     * IOException from setDataSource is only printed and the method carries on.
     */
    public boolean createDecoderForFile(String mediaPath){

        // try to set the source, this might fail
        try {
            extractor.setDataSource(mediaPath);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        int numTracks = extractor.getTrackCount();
        if(numTracks<1) {
            extractor.release();
            return false;
        }
        // Use the first track.
        int trackIdx = 0;

        // Track 0 is used whatever its type.
        MediaFormat format = extractor.getTrackFormat(trackIdx);

        String mime = format.getString(MediaFormat.KEY_MIME);
        extractor.selectTrack(trackIdx);
        try {
            decoder = MediaCodec.createDecoderByType(mime);
        }
        catch (Throwable t) {
            decoder=null;
            extractor.release();
            return false;
        }
        decoder.configure(format, null, null, 0);
        decoder.start();

        inputBuffers = decoder.getInputBuffers();

        // Keeps feeding input and polling output with a 10 ms timeout until the codec reports
        // something other than try-again or buffers-changed, normally the format change or a first
        // output buffer whose index stays in currentBufferIndex for read to release.
        do {
            fillDecoderWithEncodedData();
            currentBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000);
        } while (currentBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER
                || currentBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED);

        MediaFormat outputFormat;
        if (currentBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            outputFormat = decoder.getOutputFormat();
        else
            outputFormat = decoder.getOutputFormat();

        if (outputFormat == null) {
            Log.e("Decoder Format", "output format not known");
            outputFormat = format;
        }
        // Duration comes from the extractor's track format, not from the output format.
        duration = format.getLong(MediaFormat.KEY_DURATION);
        initFormat(outputFormat);
        fillDecoderWithEncodedData();

        return true;
    }
	
	/**
	 * Also called by read on a format change. Example: 44100 Hz and a duration of 3,000,000 µs
	 * give 44100 * 3000000 / 1000000 = 132300 frames; the product is computed in long because
	 * duration is long.
	 */
	private void initFormat(MediaFormat outputFormat) {
		sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		bytesPerSample = 2;
		mLenghthInSample = sampleRate * duration / 1000000L;

	}
	
	

	public void releaseDecoder(int streamID) {
		decoder.stop();
		decoder.release();
		decoder=null;
		extractor.release();
	}
	
	
	/**
	 * Each queued buffer holds exactly one extractor sample written at offset 0; at the end the
	 * negative size becomes an empty buffer flagged END_OF_STREAM, and every timestamp is queued
	 * as 0.
	 */
	private void fillDecoderWithEncodedData() {
		
		int inputBufferIndex;
		// Fills every free input buffer without waiting. The loop stops as soon as none is free or
		// the extractor runs out of samples, and queues nothing once end of input was queued.
		while (!sawEOSSignalOnEncodedSide && (inputBufferIndex = decoder.dequeueInputBuffer(0)) >= 0) {
			
			ByteBuffer encodedData = inputBuffers[inputBufferIndex];
			
			
			int encodedSampleSize = extractor.readSampleData(encodedData, 0);
			long samplePresentationTimeStamp = 0;
			if (encodedSampleSize < 0) {
				sawEOSSignalOnEncodedSide = true;
				encodedSampleSize = 0;
			}
			decoder.queueInputBuffer(inputBufferIndex, 0, encodedSampleSize,
					samplePresentationTimeStamp, sawEOSSignalOnEncodedSide ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
			if (sawEOSSignalOnEncodedSide) break;
			extractor.advance();
		}
	}


	/**
	 * Decodes until sampleCount frames per channel have been produced or the codec flags end of
	 * stream, discarding the PCM. Each output buffer lowers the count by size / (channelCount *
	 * bytesPerSample): a 4096-byte stereo buffer counts as 4096 / 4 = 1024 frames, so the last
	 * buffer may take the count below zero.
	 */
	public void read(int sampleCount) {

		boolean sawEndOfStream = false;

		if (currentBufferIndex >= 0) {
			decoder.releaseOutputBuffer(currentBufferIndex, false);
			currentBufferIndex = -1;
		}
		fillDecoderWithEncodedData();

		while (sampleCount > 0 && !sawEndOfStream) {

			// Input is refilled after every 1 ms poll so freed input buffers are reused between
			// polls.
			int decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, 1000);



			fillDecoderWithEncodedData();

			// Checked even when no buffer was returned, so the flags may be those left in
			// bufferInfo by the last dequeued buffer.
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				Logger.getLogger(CrossDJActivity.class.getSimpleName()).log(Level.INFO, "End of stream.");
				sawEndOfStream = true;
			}

			if (decoderStatus >= 0) {

				sampleCount -= bufferInfo.size / (channelCount * bytesPerSample);

				decoder.releaseOutputBuffer(decoderStatus, false);

			} else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

			} else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				Log.i("Decoder Format", "output format has changed");
				// Recomputes the frame size before later buffers are counted.
				initFormat(decoder.getOutputFormat());


			} else if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				continue;
			} else {
				// Any other negative status ends the loop.
				break;
			}

		}
		// Reports the frames still owed when the loop stopped early without end of stream.
		if (sampleCount > 0 && !sawEndOfStream) {
			Log.i("Data Loss", String.valueOf(sampleCount));
		}

		fillDecoderWithEncodedData();

	}

    /**
     * Decodes one whole file and logs wall-clock and thread CPU time in milliseconds, with method
     * tracing named Decoder around the read.
     */
    public static void testDecoder(String samplePath){


        BasicDecoderForTest audiodecoder = new BasicDecoderForTest();
        if (!audiodecoder.createDecoderForFile(samplePath))
            return;

        long t0 = System.currentTimeMillis();
        long tht0 = SystemClock.currentThreadTimeMillis();
        Debug.startMethodTracing("Decoder");
        audiodecoder.read((int)audiodecoder.mLenghthInSample);
        Debug.stopMethodTracing();
        long t1 = System.currentTimeMillis() - t0;
        long tht1 = SystemClock.currentThreadTimeMillis() - tht0;
        Log.i("Java decoder", String.valueOf(t1));
        Log.i("Java decoder thread", String.valueOf(tht1));


        audiodecoder.releaseDecoder(0);
    }
	
	/**
	 * Picks the first track whose MIME type starts with audio/, fills input buffers with several
	 * samples each, and releases every output buffer with render set to true until the output
	 * END_OF_STREAM flag appears.
	 */
	public static void testDecoder2(String filePath) {
		MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		MediaCodec decoder = null;
		for (int i = 0; i < extractor.getTrackCount(); i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("audio/")) {
				extractor.selectTrack(i);
				try {
					decoder = MediaCodec.createDecoderByType(mime);
				} catch (IOException e) {
					extractor.release();
					// sneakyThrow rethrows the IOException unchecked; the outer throw is never
					// reached but lets the block end here.
					throw BasicDecoderForTest.<RuntimeException>sneakyThrow(e);
				}
				if (null == decoder)
					break;
				decoder.configure(format, null, null, 0);
				break;
			}
		}
		if (null == decoder) {
			Log.e("DecodeActivity", "Can't find video info!");
			extractor.release();
			return;
		}

		decoder.start();

		ByteBuffer[] inputBuffers = decoder.getInputBuffers();
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		boolean isEOS=false;
		while (true) {
			if (!isEOS) {
				// Waits up to 10 ms for the first input buffer and 1 ms for each further one,
				// filling buffers until none is free or input ends.
				int inIndex = decoder.dequeueInputBuffer(10000);
				while (inIndex >= 0) {
					ByteBuffer buffer = inputBuffers[inIndex];
					int remainingSize=buffer.remaining();
					int cursor=0;


					// Pack several samples into one input buffer while there is room left.
					while(remainingSize>1000) {

						// Writing at offset cursor lays samples end to end. Packing stops once
						// 1000 bytes or fewer remain, or after a sample under 100 bytes: with 8192
						// bytes and 400-byte samples, 18 samples (7200 bytes) fit, leaving 992.
						int sampleSize = extractor.readSampleData(buffer, cursor);
						remainingSize-=sampleSize;
						if (sampleSize < 0) {
							Log.d("DecodeActivity", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
							// Queues what was packed so far with the END_OF_STREAM flag.
							decoder.queueInputBuffer(inIndex, 0, cursor, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							isEOS = true;
							break;
						} else {
								cursor+=sampleSize;
								extractor.advance();
						}
						if(sampleSize<100) break;

					}

					if(isEOS) break;

					decoder.queueInputBuffer(inIndex, 0, cursor, 0, 0);

					inIndex = decoder.dequeueInputBuffer(1000);

				}
			}

			int outIndex = decoder.dequeueOutputBuffer(info, 10000);

			switch (outIndex) {
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				Log.d("DecodeActivity", "INFO_OUTPUT_BUFFERS_CHANGED");
				break;
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				Log.d("DecodeActivity", "New format " + decoder.getOutputFormat());
				break;
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				Log.d("DecodeActivity", "dequeueOutputBuffer timed out!");
				break;
			default:
				decoder.releaseOutputBuffer(outIndex, true);
				break;
			}

			// All decoded frames have been rendered, we can stop playing now
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				Log.d("DecodeActivity", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
				break;
			}
		}

		decoder.stop();
		decoder.release();
		extractor.release();

	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}


}
