// Stand-in for the MPEG audio frame header holder of the modified JLayer that the server was built with.
package javazoom.jl.decoder.buffered;

/**
 * The fields of one MPEG audio frame header, split by
 * {@link MP3BufferedDecoder#decodeHeader(int, int, MP3HeaderData)}.
 */
public class MP3HeaderData
{
	/** layer: 1, 2 or 3 */
	public int h_layer = 0;

	/** channel mode: 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel */
	public int h_mode = 0;

	/** version id bits: 0 MPEG 2.5, 2 MPEG 2, 3 MPEG 1 */
	int h_version = 0;

	int h_bitrate_index = 0;

	int h_sample_frequency = 0;

	int h_padding_bit = 0;

	/**
	 * @return bit rate of this frame in bits per second, 0 if the header holds none
	 */
	public int bitrate_instant()
	{
		return MP3BufferedDecoder.bitrate(this);
	}
}
