// Stand-in for JLayer's BitstreamException: an MPEG audio stream cannot be read.
package javazoom.jl.decoder;

public class BitstreamException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Takes only a message, unlike JLayer's, which also takes a cause.
	 */
	public BitstreamException(String message)
	{
		super(message);
	}
}
