package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;
import com.garsavio.javax.sip.HeaderParser;
import com.garsavio.javax.sip.LazyParsingException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Header holding a header value that is not fully parsed. A lazy header actually holds one or more header values (all the
 * header-values for a given header instance within a message).
 */
public class LazyHeader extends HeaderValue
{
	/**
	 * Creates a holder for a single (unparsed) value
	 *
	 * @param value      the buffer describing the header to be parsed at a later stage
	 * @param definition the lookup instance which will allow the lazy header to locate the corresponding HeaderParser
	 */
	public LazyHeader(ByteBuffer value, HeaderDefinition definition)
	{
		// A single value is wrapped as a one-element array.
		this(new ByteBuffer[]{value}, definition);
	}

	/**
	 * Creates a holder to hold one header or an entire sequence of comma-separated headers (not yet parsed).
	 *
	 * @param values     the buffers each describing a header yet to be parsed
	 * @param definition the lookup instance which will allow the lazy header to locate the corresponding HeaderParser
	 */
	public LazyHeader(ByteBuffer[] values, HeaderDefinition definition)
	{
		super(definition);
		// The array is stored as given, not copied.
		this.values = values;
	}

	/**
	 * Copy constructor.
	 *
	 * @param original the original object from which to copy all setting.
	 */
	protected LazyHeader(LazyHeader original)
	{
		super(original);
		values = new ByteBuffer[original.values.length];
		for (int i = 0; i < values.length; i++)
			values[i] = original.values[i].asReadOnlyBuffer();
		// The copy resumes from the same parse point as the original.
		parsed = original.parsed;
	}

	boolean hasMoreValues()
	{
		// Values at index parsed and above are still unparsed.
		return parsed < values.length;
	}

	HeaderValue[] parseNext()
		throws LazyParsingException
	{
		if (hasMoreValues() == false)
			throw new IllegalStateException("completely parsed");
		// duplicate keeps the stored buffer's position unchanged. parsed is advanced only after
		// success, so a failed parse leaves the value pending.
		HeaderValue[] result = parseBuffer(values[parsed].duplicate());
		parsed++;
		return result;
	}

	private HeaderValue[] parseBuffer(ByteBuffer value)
	{
		try
		{
			HeaderParser parser = getParser();
			if (parser != null)
			{
				// One raw value can yield several header objects, for example a comma-separated
				// list.
				HeaderObject[] headers = parser.parseHeader(HeaderScanner.decodeUtf8(value));
				HeaderValue[] result = new HeaderValue[headers.length];
				for (int i = 0; i < headers.length; i++)
					result[i] = new HeaderHolder(headers[i], getHeaderDefinition());
				return result;
			}
			else
			{
				// make generic header object.
				ExtensionHeaderImpl header = new ExtensionHeaderImpl(getName(), HeaderScanner.decodeUtf8(value).toString());
				HeaderHolder[] result = new HeaderHolder[1];
				result[0] = new HeaderHolder(header, getHeaderDefinition());
				return result;
			}
		} catch (Exception ex)
		{
			// Any failure, including runtime exceptions, is rethrown as a LazyParsingException
			// that names the header.
			throw new LazyParsingException("lazy parse failed", getName(), ex);
		}
	}

	/**
	 * Parse all remaining values, returning a resulting sequence of header-objects (HeaderValues).
	 *
	 * @return the header-value objects resulting from the parse
	 * @throws LazyParsingException if anything goes wrong with the parsing
	 */
	@Override
	HeaderValue[] parse()
		throws LazyParsingException
	{
		// parse remaining values.
		if (hasMoreValues() == false)
			throw new IllegalStateException("completely parsed");
		// A partly parsed header continues from the next unparsed value. A fully parsed header
		// throws above.
		ArrayList<HeaderValue> result = new ArrayList<HeaderValue>(2);
		while (hasMoreValues())
		{
			HeaderValue[] next = parseNext();
			for (int j = 0; j < next.length; j++)
				result.add(next[j]);
		}
		return result.toArray(new HeaderValue[result.size()]);
	}

	@Override
	HeaderObject getParsedHeader()
	{
		// A lazy header never holds a parsed object.
		throw new IllegalStateException("not parsed yet");
	}

	@Override
	boolean isParsed()
	{
		return false;
	}

	/**
	 * Encode the full header for sending over the network.
	 *
	 * @param buffer the buffer to encode content into
	 * @return the buffer just given
	 */
	@Override
	public EncodeBuffer encode(EncodeBuffer buffer)
	{
		buffer.append(isCompact() ? getCompactName() : getName());
		buffer.append(':');
		buffer.append(' ');
		return encodeBody(buffer);
	}

	/**
	 * Encode the body of the header for sending over the network, writing the values not yet parsed.
	 *
	 * @param buffer the buffer to encode content into
	 * @return the buffer just given
	 */
	@Override
	public EncodeBuffer encodeBody(EncodeBuffer buffer)
	{
		// Only values from index parsed onward are written, separated by commas. For example, with
		// 3 values and parsed 1, values 1 and 2 are written with one comma between them.
		for (int i = parsed; i < values.length; i++)
		{
			// duplicate keeps the stored buffer's position unchanged, so the value can be encoded
			// again.
			buffer.appendBytes(values[i].duplicate());
			if (i < values.length - 1)
				buffer.append(',');
		}
		return buffer;
	}

	@Override
    public boolean equals(Object other)
    {
		// ByteBuffer equality compares the remaining bytes. Headers with the same unparsed content
		// are therefore equal even when their buffers differ.
		return (other == this ||
				(other instanceof LazyHeader) && this.parsed == ((LazyHeader) other).parsed && Arrays.equals(this.values, ((LazyHeader) other).values) && super.equals(other));
	}

	@Override
	public LazyHeader clone()
	{
		return new LazyHeader(this);
	}

	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		// The written form is the parsed count, then the value count, then each value as a length
		// followed by its bytes.
		out.writeInt(parsed);
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++)
		{
			// Only the bytes from each buffer's position onward are written, and duplicate leaves
			// the stored position unchanged.
			ByteBuffer value = values[i].duplicate();
			byte[] buffer = new byte[value.remaining()];
			value.get(buffer);
			out.writeInt(buffer.length);
			out.write(buffer);
		}
	}

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		parsed = in.readInt();
		int size = in.readInt();
		values = new ByteBuffer[size];
		for (int i = 0; i < values.length; i++)
		{
			byte[] buffer = new byte[in.readInt()];
			in.readFully(buffer);
			// Values are read back as writable heap buffers, whether or not the originals were
			// read-only.
			values[i] = ByteBuffer.wrap(buffer);
		}
	}

	/**
	 * The source values that not yet been parsed.
	 */
	private ByteBuffer[] values;

	/**
	 * The count of how many values have been parsed so far.
	 */
	private int parsed = 0;
}
