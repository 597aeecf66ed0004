/*
 * Stand-in for the native (FFmpeg-style) audio decoder library that the streamer drives through
 * JNI. Here the entry points are plain static Java methods: MP3 and AAC in ADTS are decoded for real
 * by handing whole frames on to jcodec's pure-Java decoders (Mp3Decoder, AACDecoder); WMA has no
 * decoder here, so the WMA calls answer with an error code.
 *
 * decode2 takes a chunk of stream bytes that may start and end in the middle of a frame. It finds
 * frame sync (a header whose frame is followed by a matching header), decodes the whole frames, as
 * many as out can hold, into 16-bit little-endian interleaved PCM and returns the bytes written.
 * input_length_used() then tells where the first frame it did not take starts, so the caller keeps
 * the bytes from there on for the next call.
 *
 * enquire(info) describes the PCM of the last decoded frame:
 * info[0] sample-rate code, the MPEG-4 sampling frequency index: 0 = 96000, 1 = 88200, 2 = 64000,
 *         3 = 48000, 4 = 44100, 5 = 32000, 6 = 24000, 7 = 22050, 8 = 16000, 9 = 12000, 10 = 11025,
 *         11 = 8000, 12 = 7350 Hz; -1 before any frame was decoded
 * info[1] number of channels (1 or 2 for the streams served), 0 before any frame was decoded
 * info[2] sample format, FFmpeg's AV_SAMPLE_FMT_S16 = 1 (signed 16-bit), the only one written
 */
package com.bralevio.rc.lib;

import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.codecs.mpa.Mp3Decoder;
import org.jcodec.common.AudioDecoder;
import org.jcodec.common.model.AudioBuffer;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Native
{
	private static final int CODEC_MP3 = 86017;
	private static final int CODEC_AAC = 86018;
	private static final int SAMPLE_FMT_S16 = 1;

	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	// MPEG audio layer III, indexed by the version bits (0 = MPEG 2.5, 2 = MPEG 2, 3 = MPEG 1)
	private static final int[][] MP3_SAMPLE_RATES = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};
	private static final int[] MP3_KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] MP3_KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

	private static int codec;
	private static AudioDecoder decoder;
	// MP3 main-data bytes handed to the decoder since it was made: what its bit reservoir can hold at most
	private static int reservoir;
	private static int used;
	private static int sampleRate;
	private static int channels;
	private static final ByteBuffer pcm = ByteBuffer.allocate(1152 * 2 * 2);
	private static final byte[] frameCopy = new byte[8192];

	public static synchronized void free()
	{
		codec = 0;
		decoder = null;
		used = 0;
		sampleRate = 0;
		channels = 0;
	}

	/**
	 * Starts a decoder for an FFmpeg codec id: 86017 = MP3, 86018 = AAC (ADTS). 0 = ok, -1 = no such
	 * decoder.
	 */
	public static synchronized int find_and_begin(int codecId)
	{
		free();
		if (codecId != CODEC_MP3 && codecId != CODEC_AAC)
		{
			return -1;
		}
		codec = codecId;
		return 0;
	}

	public static synchronized int decode2(byte[] in, int inLen, byte[] out, int outLen)
	{
		if (codec == 0)
		{
			return -1;
		}

		// The most PCM one frame gives: 1152 stereo samples for MP3, 2048 (with SBR) of 8 channels for AAC
		int framePcm = codec == CODEC_MP3 ? 1152 * 2 * 2 : 2048 * 8 * 2;
		int written = 0;
		int p = 0;

		while (p < inLen)
		{
			int len = frameLength(in, p, inLen);

			// A header or frame cut off by the end of the input is kept for the next call
			if (len < 0 || p + len > inLen || written + framePcm > outLen)
			{
				break;
			}

			if (len > 0 && followedByFrame(in, p, len, inLen))
			{
				written += decodeFrame(in, p, len, out, written);
				p += len;
			}
			else
			{
				p++;
			}
		}

		used = p;
		return written;
	}

	public static synchronized void enquire(int[] info)
	{
		int code = -1;
		for (int i = 0; i < SAMPLE_RATES.length; i++)
		{
			if (SAMPLE_RATES[i] == sampleRate)
			{
				code = i;
			}
		}
		info[0] = code;
		info[1] = channels;
		info[2] = SAMPLE_FMT_S16;
	}

	public static synchronized int input_length_used()
	{
		return used;
	}

	public static int begin_wma(byte[] in, int inLen)
	{
		return -1;
	}

	public static int decode_wma(byte[] in, int inLen, byte[] out, int outLen)
	{
		return -1;
	}

	public static int decode_wma_more(byte[] in, int inLen, byte[] out, int outLen)
	{
		return -1;
	}

	/**
	 * Length of the frame whose header starts at p, 0 if no header of the codec starts there, -1 if
	 * the input ends inside the header.
	 */
	private static int frameLength(byte[] in, int p, int inLen)
	{
		if (p + (codec == CODEC_MP3 ? 4 : 7) > inLen)
		{
			return -1;
		}

		int b1 = in[p + 1] & 0xff;
		int b2 = in[p + 2] & 0xff;

		if (codec == CODEC_MP3)
		{
			int version = (b1 >> 3) & 3;
			int kbpsIndex = b2 >> 4;
			int rateIndex = (b2 >> 2) & 3;
			// sync, layer III, no free-format or reserved values
			if ((in[p] & 0xff) != 0xff || (b1 & 0xe6) != 0xe2 || version == 1 || kbpsIndex == 0 || kbpsIndex == 15 || rateIndex == 3)
			{
				return 0;
			}
			int rate = MP3_SAMPLE_RATES[version][rateIndex];
			int padding = (b2 >> 1) & 1;
			return version == 3 ? 144000 * MP3_KBPS_V1[kbpsIndex] / rate + padding : 72000 * MP3_KBPS_V2[kbpsIndex] / rate + padding;
		}

		// ADTS: sync, layer 0, a known sampling frequency index; frame length includes the header
		int len = (in[p + 3] & 0x03) << 11 | (in[p + 4] & 0xff) << 3 | (in[p + 5] & 0xff) >> 5;
		if ((in[p] & 0xff) != 0xff || (b1 & 0xf6) != 0xf0 || ((b2 >> 2) & 0xf) >= SAMPLE_RATES.length || len < ((b1 & 1) == 0 ? 9 : 7))
		{
			return 0;
		}
		return len;
	}

	/**
	 * A header is taken as frame sync when the next frame starts with a header of the same stream
	 * (same version, layer and sample rate; for AAC also profile and channels), or when the input
	 * ends before a next header.
	 */
	private static boolean followedByFrame(byte[] in, int p, int len, int inLen)
	{
		int q = p + len;
		int next = frameLength(in, q, inLen);
		if (next < 0)
		{
			return true;
		}
		int mask = codec == CODEC_MP3 ? 0xffff0c00 : 0xfff6fdc0;
		int header = (in[p] & 0xff) << 24 | (in[p + 1] & 0xff) << 16 | (in[p + 2] & 0xff) << 8 | (in[p + 3] & 0xff);
		int nextHeader = (in[q] & 0xff) << 24 | (in[q + 1] & 0xff) << 16 | (in[q + 2] & 0xff) << 8 | (in[q + 3] & 0xff);
		return next > 0 && (header & mask) == (nextHeader & mask);
	}

	/**
	 * Decodes one whole frame into out at off and returns the PCM bytes written. A frame the decoder
	 * fails on is dropped and the decoder is made afresh for the next one.
	 */
	private static int decodeFrame(byte[] in, int p, int len, byte[] out, int off)
	{
		try
		{
			AudioBuffer decoded;

			if (codec == CODEC_MP3)
			{
				if (decoder == null)
				{
					decoder = new Mp3Decoder();
					reservoir = 0;
				}

				boolean mpeg1 = (in[p + 1] & 0x08) != 0;
				boolean mono = (in[p + 3] & 0xc0) == 0xc0;
				int crc = (in[p + 1] & 1) == 0 ? 2 : 0;
				int sideInfo = mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17);
				int mainDataBegin = mpeg1 ? (in[p + 4 + crc] & 0xff) << 1 | (in[p + 5 + crc] & 0xff) >> 7 : in[p + 4 + crc] & 0xff;

				// jcodec reads the side info straight after the header and skips the CRC after the
				// main data, so the CRC is moved there
				System.arraycopy(in, p, frameCopy, 0, 4);
				System.arraycopy(in, p + 4 + crc, frameCopy, 4, len - 4 - crc);
				System.arraycopy(in, p + 4, frameCopy, len - crc, crc);

				// A frame whose main data begins in frames the decoder never got cannot be decoded.
				// It goes in with empty side info whose main data begins at the start of the
				// reservoir, so the reservoir keeps all it has and grows by this frame's main data
				// for the frames after it; its (silent) output is dropped.
				boolean primeOnly = mainDataBegin > reservoir;
				if (primeOnly)
				{
					Arrays.fill(frameCopy, 4, 4 + sideInfo, (byte) 0);
					frameCopy[4] = (byte) (mpeg1 ? reservoir >> 1 : reservoir);
					frameCopy[5] = (byte) (mpeg1 ? reservoir << 7 : 0);
				}

				pcm.clear();
				decoded = decoder.decodeFrame(ByteBuffer.wrap(frameCopy, 0, len), pcm);
				reservoir = Math.min(reservoir + len - 4 - crc - sideInfo, 4096);

				if (primeOnly)
				{
					return 0;
				}

				sampleRate = MP3_SAMPLE_RATES[(in[p + 1] >> 3) & 3][(in[p + 2] >> 2) & 3];
				channels = mono ? 1 : 2;
			}
			else
			{
				if (decoder == null)
				{
					decoder = new AACDecoder(ByteBuffer.wrap(in, p, len));
				}

				// jcodec hands all after the 7-byte header to the decoder, so a CRC is cut out
				int crc = (in[p + 1] & 1) == 0 ? 2 : 0;
				System.arraycopy(in, p, frameCopy, 0, 7);
				System.arraycopy(in, p + 7 + crc, frameCopy, 7, len - 7 - crc);

				decoded = decoder.decodeFrame(ByteBuffer.wrap(frameCopy, 0, len - crc), pcm);
				sampleRate = decoded.getFormat().getSampleRate();
				channels = decoded.getFormat().getChannels();
			}

			ByteBuffer data = decoded.getData();
			int n = data.remaining();
			data.get(out, off, n);
			return n;
		}
		catch (Exception e)
		{
			decoder = null;
			return 0;
		}
	}
}
