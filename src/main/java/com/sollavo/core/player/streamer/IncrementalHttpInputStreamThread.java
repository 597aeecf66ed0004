/*
 * Plays an audio stream by fetching it, decoding it and handing PCM to the streamer's circular
 * buffer. run() opens the source with prepareStream() (subclasses usually go through openStream),
 * buffers about 20000 bytes and initialises the native decoder (MP3/AAC via a sync-byte search,
 * WMA via its own calls). It then decodes a first block of at least 10000 bytes, reads the audio
 * format, creates the AudioTrack and writes that block. goOn() continues reading, decoding and
 * writing until the stream runs out or audioTrackWriteDone is set. State is shared through the
 * Streamer's public fields (reading, runout, stream, cbbOut), and every exit path calls
 * Native.free().
 */
package com.sollavo.core.player.streamer;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.Utils;
import com.sollavo.v2.utils.ServerLogHelper;
import com.bralevio.rc.lib.Native;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class IncrementalHttpInputStreamThread implements Runnable
{
	private boolean lostConnectionHasBeenShowed = false;
	/**
	 * Counts openRemoteStream calls since openStream last reset it, including recursive calls made
	 * for 302 redirects.
	 */
	private int reconnectingTimes = 0;

	/**
	 * Shared with the playback side: its flags are polled between steps so a stop request
	 * (audioTrackWriteDone) ends this thread.
	 */
	protected Streamer _streamer;
	protected String _streamURL;

	/**
	 * Chooses the decoder path: WMA uses begin_wma/decode_wma, while MP3 and AAC use
	 * find_and_begin plus a sync-byte search.
	 */
	private StreamingConsts.StreamType _streamType;


	protected IncrementalHttpInputStreamThread(Streamer streamer, String streamURL, StreamingConsts.StreamType streamType)
	{
		this._streamer = streamer;
		_streamURL = streamURL;
		_streamType = streamType;
	}

	/**
	 * Opens stream based on URL location. It detects that {@link InputStream} is wanted to be opened
	 * from the internal storage or based on HTTP connection.
	 *
	 * @param urlStr URL string location.
	 * @return Opened {@link InputStream} instance corresponds to local or remote location type.
	 * @throws IOException
	 */
	protected InputStream openStream(String urlStr) throws IOException
	{
		InputStream stream;

		// Paths starting with "/" are device files; anything else goes through HTTP.
		if (urlStr.startsWith("/"))
		{
			stream = openLocalStream(urlStr);
		}
		else
		{
			// Resetting here gives each new open a fresh budget before openRemoteStream starts
			// using error bodies anyway.
			reconnectingTimes = 0;
			stream = openRemoteStream(urlStr);
		}

		return stream;
	}


	/**
	 * Opens {@link InputStream} instance based on the file located on the device.
	 *
	 * @param urlStr URL string to the file.
	 * @return Opened {@link BufferedInputStream} instance.
	 * @throws FileNotFoundException
	 */
	private InputStream openLocalStream(String urlStr) throws FileNotFoundException
	{
		return new BufferedInputStream(new FileInputStream(new File(urlStr)));
	}

	/**
	 * Opens {@link InputStream} based on online connection to the remote location.
	 *
	 * @param urlStr URL string to the file.
	 * @return Opened {@link BufferedInputStream} instance, or null on error.
	 * @throws IOException
	 */
	protected InputStream openRemoteStream(String urlStr) throws IOException
	{
		InputStream stream = null;
		// Read but not used below.
		int curAPIVersion = Build.VERSION.SDK_INT;

		try
		{
			OkHttpClient okHttpClient = new OkHttpClient.Builder()
					.connectTimeout(10000, TimeUnit.MILLISECONDS)
					.protocols(Arrays.asList(Protocol.HTTP_1_1))
					.retryOnConnectionFailure(true)
					.followRedirects(true)
					.readTimeout(60000, TimeUnit.MILLISECONDS)
					.build();

			Request request = new Request.Builder()
					.url(urlStr)
					.header("User-Agent", "SollavoRadio/DR/" + Utils.getVersionName())
					.build();

			Response response = okHttpClient.newCall(request).execute();
			int responseCode = response.code();

			// Post-increment: calls one to six check the values 0 to 5 and fall through to status
			// handling, while the seventh (6 > 5) takes the body whatever the status code.
			if (reconnectingTimes++ > 5)
			{
				ResponseBody responseBody = response.body();
				stream = new BufferedInputStream(responseBody.byteStream());
			}
			else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN)
			{
				// The service is stopped only when its stop flag is set; openRemoteStreamError
				// still runs and stream stays null.
				if ( PlaybackService.getInstance().getShouldStopFlag() )
				{
					Logger.logE("ERROR: IncrementalHttpInputStreamThread.HTTP_FORBIDDEN. Now should stop the service" );
					PlaybackServiceHelper.stop(SollavoApplication.getAppContext());
				}

				openRemoteStreamError(responseCode);
			}
			else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
			{
				if ( PlaybackService.getInstance().getShouldStopFlag() )
				{
					Logger.logE("ERROR: IncrementalHttpInputStreamThread.HTTP_NOT_FOUND. Now should stop the service" );
					PlaybackServiceHelper.stop(SollavoApplication.getAppContext());
				}
				openRemoteStreamError(responseCode);
			}
			else if (responseCode == 429)
			{
				// Reported, but the body is still used as the stream
				_streamer.onRedirectError();
				ResponseBody responseBody = response.body();
				stream = new BufferedInputStream(responseBody.byteStream());
			}
			else if (responseCode >= 400)
			{
				if ( PlaybackService.getInstance().getShouldStopFlag() )
				{
					Logger.logE("ERROR: IncrementalHttpInputStreamThread.HTTP_NOT_FOUND. Now should stop the service" );
					PlaybackServiceHelper.stop(SollavoApplication.getAppContext());
				}
				openRemoteStreamError(responseCode);
			}
			else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
			{
				// Uses the URL of the request that produced this response. Closing the response
				// before recursing releases its connection, and the recursive call counts toward
				// reconnectingTimes.
				String redirectUrl = response.request().url().url().toString();
				response.close();
				return openRemoteStream(redirectUrl);
			}
			else
			{
				ResponseBody responseBody = response.body();
				stream = new BufferedInputStream(responseBody.byteStream());
			}

			// an answer whose body is not the stream is closed
			if (stream == null)
			{
				response.close();
			}
		}
		catch (UnknownHostException | FileNotFoundException e)
		{
			Logger.logE("Exception: " + e.getMessage());

			if(PlaybackService.getInstance().getShouldStopFlag())
			{
				Logger.logE("ERROR: IncrementalHttpInputStreamThread.UnknownHostException. Now should stop the service" );
				PlaybackServiceHelper.stop(SollavoApplication.getAppContext());
			}
			// -1 marks a failure with no HTTP status. A null return tells run() to stop.
			openRemoteStreamError(-1);
		}
		return stream;
	}

	/**
	 * Reports a non-fatal error to the streamer and server log. It clears reading so a later run()
	 * can start again, and releases native decoder state.
	 */
	private void openRemoteStreamError(int responseCode)
	{
		Native.free();
		ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_NON_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL, null, "This station is currently not available in your area", null);
		_streamer.onError(errorInfo);
		ServerLogHelper.getInstance(SollavoApplication.getAppContext()).sendStreamerPlayerErrorLog(_streamer.getUiState(), errorInfo);
		_streamer.reading = false;
		Logger.logE("IHIST response code: " + responseCode);
	}

	protected abstract InputStream prepareStream() throws IOException;

	public abstract float getDuration();

	@Override
	public void run()
	{
		// Guards against re-entry: a second run() while one is active returns at once.
		if (_streamer.reading)
			return;

		try
		{
			_streamer.reading = true;
			_streamer.runout = false;
			_streamer.stream = prepareStream();

			if (_streamer.stream == null)
				return;

			int n;
			// Priming buffer: reads of at most 1000 bytes into 25000 slots, stopping at 20000 or
			// more, so it peaks at 20999 bytes and cannot overflow.
			byte[] buffer = new byte[25000];
			int numread = 0;

			do
			{
				n = _streamer.stream.read(buffer, numread, 1000);

				// A read of zero or less marks the end of input. With nothing read at all this is
				// fatal; otherwise decoding tries the partial data.
				if (n <= 0)
				{
					_streamer.runout = true;
					if (numread == 0)
					{
						Native.free();
						Logger.logE("IHRT: Failed to read from stream, numread = 0");
						ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL, null, null, "numread = 0");
						_streamer.onError(errorInfo);
						_streamer.reading = false;
						return;
					}
				}
				else
				{
					numread += n;
				}

				if (_streamer.audioTrackWriteDone)
				{
					Native.free();
					_streamer.reading = false;
					return;
				}

				// Reports progress as bytes/200, so 20000 bytes reads as 100 (the last read can
				// push it up to 104).
				_streamer.onBufferingUpdate(numread / 200);

			}
			while (numread < 20000 && !_streamer.runout);

			int rc;

			if (_streamType != StreamingConsts.StreamType.WMA)
			{
				// Passes one of two decoder identifiers depending on whether the type is MP3; any
				// nonzero result counts as failure.
				rc = Native.find_and_begin(_streamType == StreamingConsts.StreamType.MP3 ? 86017 : 86018);
				if (rc != 0)
				{
					Native.free();
					Logger.logE("IHRT: Failed to init decoder");
					ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL, null, null, null);
					_streamer.onError(errorInfo);
					_streamer.reading = false;
					return;
				}
			}

			if (_streamer.audioTrackWriteDone)
			{
				Native.free();
				_streamer.reading = false;
				return;
			}

			byte[] input = new byte[25000];
			int l_in = numread;
			System.arraycopy(buffer, 0, input, 0, l_in);
			byte[] output = _streamer.bytesManager.askFor(StreamerBytesManager.BytesName.OUTPUT_250000, 250000);

			// Starting at -1 makes the first search begin at index 0.
			int offset = -1;
			int l_out = 0;

			if (_streamType != StreamingConsts.StreamType.WMA)
			{
				do
				{
					if (_streamType == StreamingConsts.StreamType.MP3)
					{
						// After a decode the offset is 0, so the next pass searches from 1,
						// dropping the current header and looking for the next sync candidate.
						offset = mp3Boundary(input, offset + 1, l_in);
					}
					else
					{
						offset = aacBoundary(input, offset + 1, l_in);
					}

					if (offset >= 0)
					{
						if (offset > 0)
						{
							// Shifts the data so a candidate frame header sits at index 0 before
							// decoding. For example, a match at 120 of 20000 leaves 19880 bytes.
							l_in -= offset;
							System.arraycopy(input, offset, input, 0, l_in);
							offset = 0;
						}

						l_out = Native.decode2(input, l_in, output, output.length);
					}

					if (_streamer.audioTrackWriteDone)
					{
						Native.free();
						_streamer.reading = false;
						return;
					}

				}
				while (l_out < 10000 && l_out >= 0 && offset >= 0);
			}
			else
			{
				l_in = numread;
				System.arraycopy(buffer, 0, input, 0, l_in);

				rc = Native.begin_wma(input, l_in);
				if (rc != 0)
				{
					Native.free();
					Logger.logE("IHRT: Failed to init wma decoder");
					ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL, null, null, null);
					_streamer.onError(errorInfo);
					_streamer.reading = false;
					return;
				}

				l_out = Native.decode_wma(input, l_in, output, output.length);
			}

			// Fewer than about 10000 decoded bytes is treated as a failed decode, for every stream
			// type.
			if (l_out <= 10000)
			{
				Native.free();
				Logger.logE("IHRT: Failed to decode the stream");
				ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL, null, null, null);
				_streamer.onError(errorInfo);
				_streamer.reading = false;
				return;
			}

			int[] info = new int[10];

			// Fills info: info[0] is passed to samplerate(), info[1] is used as the channel count
			// and info[2] is passed to format().
			Native.enquire(info);

			_streamer.onPrepare();

			if (_streamer.audioTrackWriteDone)
			{
				Native.free();
				_streamer.reading = false;
				return;
			}

			// Bytes of 16-bit PCM per second in KiB; for example 44100 Hz × 2 channels × 2 bytes /
			// 1024 = 172.
			_streamer.kPerSecond = (_streamer.samplerate(info[0]) * info[1] * 2) / 1024;

			_streamer.minBufferSize = AudioTrack.getMinBufferSize(
					_streamer.samplerate(info[0]),
					_streamer.channelconfig(info[1]),
					_streamer.format(info[2]));

			// A negative getMinBufferSize signals an invalid or unsupported configuration. A rate
			// outside 4000..192000 Hz is rejected before the AudioTrack constructor sees it.
			if (_streamer.minBufferSize < 0 || notSupportedSamplerate(_streamer.samplerate(info[0])))
			{
				Native.free();
				ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL, new Exception("Device has not enough min buffer size"), null, null);
				_streamer.onError(errorInfo);
				_streamer.reading = false;
				return;
			}

			_streamer.setAudioTrack(new AudioTrack(
					AudioManager.STREAM_MUSIC,
					_streamer.samplerate(info[0]),
					_streamer.channelconfig(info[1]),
					_streamer.format(info[2]),
					_streamer.minBufferSize,
					AudioTrack.MODE_STREAM));

			if (_streamer.audioTrackWriteDone)
			{
				Native.free();
				_streamer.reading = false;
				return;
			}

			// cbbOut is null once the output side has been closed, so there is nowhere to write.
			if (_streamer.cbbOut == null)
			{
				Native.free();
				_streamer.reading = false;
				return;
			}

			// When playMode is 101 and the stream has two channels, the PCM is collapsed to mono
			// before writing, which halves l_out.
			if (_streamer.playMode == 101 && info[1] == 2)
			{
				l_out = toMono(output, l_out);
			}

			Log.e("STREAMER", "Incremental http inout stream thread will write data to circular buffered stream in run method.");
			_streamer.cbbOut.write(output, 0, l_out);
			_streamer.cbbOut.flush();

			if (_streamer.audioTrackWriteDone)
			{
				Native.free();
				_streamer.reading = false;
				return;
			}

			// Native.input_length_used() marks where the unconsumed bytes of input begin; goOn
			// carries them into its first pass.
			goOn(input, Native.input_length_used(), l_in, _streamType);

			Native.free();
			_streamer.reading = false;

		}
		catch (Exception e)
		{
			Logger.logE("IHRT failed.", e);
			Log.e("IHRT", e.toString());
			Native.free();
			ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL, e, null, null);
			_streamer.onError(errorInfo);
			_streamer.reading = false;
		}
		finally
		{
			// Runs on every exit path, including the early returns, so the source is always closed
			// and cleared.
			if (_streamer.stream != null)
			{
				try
				{
					_streamer.stream.close();
					Logger.logI("IHIST: Stream closed.");
				}
				catch (IOException e)
				{
					Logger.logW("IHIST: Failed closing stream.", e);
				}

				_streamer.stream = null;
			}
		}
	}

	private boolean notSupportedSamplerate(int sampleRateInHz)
	{
		return sampleRateInHz < 4000 ||
				sampleRateInHz > 192000;
	}

	/**
	 * Main decode loop. Each pass fills input with carried-over bytes plus reads of up to 4000
	 * bytes until it holds 10000 or input runs out, then decodes and blocks until the circular
	 * buffer has room. Bytes the decoder did not consume (nLeft, from index from) are moved to the
	 * front for the next pass.
	 */
	private void goOn(byte[] leftovers, int offset, int length, StreamingConsts.StreamType streamType) throws Exception
	{

		int nLeft = 0;
		int from = 0;
		byte[] input = new byte[30000];
		byte[] output = _streamer.bytesManager.askFor(StreamerBytesManager.BytesName.OUTPUT_250000, 250000);

		while (!_streamer.audioTrackWriteDone)
		{
			int numread = 0;

			if (leftovers != null)
			{
				// The first pass starts from the bytes run() left unconsumed; length minus offset
				// may be zero or less, in which case nothing is copied.
				numread = length - offset;
				if (numread > 0)
				{
					System.arraycopy(leftovers, offset, input, 0, numread);
				}
				leftovers = null;
			}
			else if (nLeft > 0)
			{
				System.arraycopy(input, from, input, 0, nLeft);
				numread = nLeft;
				nLeft = 0;
			}

			int n;
			do
			{
				n = 4000;

				// Caps each read to the space left in the 30000-byte input, so n can become 0 and
				// the read is skipped.
				if (numread > input.length - n)
				{
					n = input.length - numread;
				}

				if (n > 0)
				{
					long timeStart = System.currentTimeMillis();
					n = _streamer.stream.read(input, numread, n);
					long timeStop = System.currentTimeMillis();

					if (n <= 0)
					{
						_streamer.runout = true;
					}
				}

				if (n > 0)
				{
					numread += n;
				}

				if (_streamer.audioTrackWriteDone)
				{
					return;
				}

			}
			while (numread < 10000 && !_streamer.runout);

			int l_in = numread;
			int l_out;
			if (streamType != StreamingConsts.StreamType.WMA)
			{

				offset = -1;
				do
				{
					long timeStart = System.currentTimeMillis();

					if (streamType == StreamingConsts.StreamType.MP3)
					{
						offset = mp3Boundary(input, offset + 1, l_in);
					}
					else
					{
						offset = aacBoundary(input, offset + 1, l_in);
					}

					long timeStop = System.currentTimeMillis();

					l_out = 0;
					if (offset >= 0)
					{
						if (offset > 0)
						{
							l_in -= offset;
							System.arraycopy(input, offset, input, 0, l_in);
							offset = 0;
						}

						l_out = Native.decode2(input, l_in, output, output.length);
					}

					timeStop = System.currentTimeMillis();

					if (_streamer.audioTrackWriteDone)
					{
						Native.free();
						_streamer.reading = false;
						return;
					}

				}
				while (l_in > 5000 && l_out < 5000 && l_out >= 0 && offset >= 0);
			}
			else
			{
				l_out = Native.decode_wma_more(input, numread, output, output.length);
			}

			int[] info = new int[10];

			Native.enquire(info);

			if (l_out > 0)
			{
				from = Native.input_length_used();
				nLeft = l_in - from;

				// If more than 1000 bytes were left undecoded, runout is cleared so those bytes
				// are decoded on another pass before the loop stops.
				if (from > 0 && nLeft > 1000)
				{
					_streamer.runout = false;
				}

				if (_streamer.audioTrackWriteDone)
				{
					return;
				}

				boolean written = false;

				do
				{
					if (_streamer.cbbOut == null)
					{
						return;
					}

					// Only getSpaceLeft() drives the decision. The write waits, polling every 50
					// ms, until the whole block fits, and stops early if playback ends or cbbOut
					// is closed.
					_streamer.cbb.getAvailable();
					int spaceLeft = _streamer.cbb.getSpaceLeft();

					if (spaceLeft >= l_out)
					{
						if (_streamer.playMode == 101 && info[1] == 2)
						{
							l_out = toMono(output, l_out);
						}

						_streamer.cbbOut.write(output, 0, l_out);
						_streamer.cbbOut.flush();

						written = true;
					}
					else
					{
						if (_streamer.audioTrackWriteDone)
						{
							return;
						}
						try
						{
							Thread.sleep(50);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
				while (!written);

			}
			else
			{
				// Zero or negative decoder output ends the loop, the same as running out of input.
				_streamer.runout = true;
			}

			if (_streamer.runout)
			{
				try
				{
					if (_streamer.cbbOut != null)
					{
						// Closing the output marks end of data for the reader, and nulling it
						// makes later writers stop.
						_streamer.cbbOut.close();
						_streamer.cbbOut = null;
					}
				}
				catch (Exception e)
				{
					Logger.logW("Failed closing.", e);
				}

				return;
			}
		}
	}

	/**
	 * Returns the index of the 0xff byte.
	 */
	private static int mp3Boundary(byte[] input, int offset, int length)
	{
		int state = 0;
		int b;

		// The state switches to 1 at a 0xff byte. If the next byte has its top three bits set, its
		// index minus one is returned; any other byte sets the state back to 0. The result lies in
		// offset..length-2, or is -1 if nothing matches.
		for (int i = offset; i < length; i++)
		{
			b = input[i];
			b &= 0xff;

			if (state == 0)
			{
				if (b == 0xff)
				{
					state = 1;
				}
			}
			else if ((b & 0xe0) == 0xe0)
			{
				return i - 1;
			}
			else
			{
				state = 0;
			}
		}
		return -1;
	}

	/**
	 * Same search as mp3Boundary, but the byte after 0xff must have its top four bits set.
	 */
	private static int aacBoundary(byte[] input, int offset, int length)
	{
		int state = 0;
		int b;
		for (int i = offset; i < length; i++)
		{
			b = input[i];
			b &= 0xff;

			if (state == 0)
			{
				if (b == 0xff)
				{
					state = 1;
				}
			}
			else if ((b & 0xf0) == 0xf0)
			{
				return i - 1;
			}
			else
			{
				state = 0;
			}
		}
		return -1;
	}

	/**
	 * Treats pcm as interleaved 16-bit little-endian stereo and averages each left/right pair in
	 * place. Writing never overtakes reading, since out trails i, so 4000 bytes become 2000 and
	 * the new length is returned.
	 */
	private int toMono(byte[] pcm, int len)
	{
		int out = 0;
		for (int i = 0; i < len; i += 4)
		{
			int left = (short)(pcm[i + 0] & 0xff | pcm[i + 1] << 8);
			int right = (short)(pcm[i + 2] & 0xff | pcm[i + 3] << 8);
			int mono = (left + right) / 2;
			pcm[out++] = (byte) (mono & 0xff);
			pcm[out++] = (byte) (mono >> 8);
		}

		return out;
	}
}
