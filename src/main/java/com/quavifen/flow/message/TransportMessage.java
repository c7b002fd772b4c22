package com.quavifen.flow.message;

import com.quavifen.nio.channels.InputChannel;
import com.quavifen.transport.InputChannelListener;
import com.quavifen.transport.metrics.MessageMetric;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MediaType;

/**
 * The interface defining the contract for a transport message.
 */

public interface TransportMessage extends Serializable {

	/* Should we ignore the charset specified in content type header when sniffing for json/xml content type
	   for the purpose of query params parsing? */
	public static final String IGNORE_CHARSET = "queryparams.ignore.content.type.charset";

	public String getTransportID();

	/**
	 * Returns Object because MessageImpl reads query-parameter counts as Integer, names as Set and
	 * value lists as List. setProperty itself only accepts String values.
	 */
	public Object getProperty(String name);

	/**
	 * MessageImpl returns this result directly as the success of setVariable and setQueryParam.
	 */
	public boolean setProperty(String name, String value);

	public boolean removeProperty(String name);

	// Headers are like a map of header name and header values
	public Set<String> getHeaderNames();

	public String[] getHeaderNamesAsArray();

	public String getHeader(String headerName);

	public String getHeader(String headerName, int index);

	public List<String> getHeaders(String headerName);

	public String getHeadersAsString(String headerName);

	public Object getHeadersAsObject(String headerName);

	public boolean setHeader(String headerName, String headerValue);

	/**
	 * MessageImpl passes any integer suffix from a variable name straight through as the index,
	 * including negative numbers.
	 */
	public boolean setHeader(String headerName, int index, String headerValue);

	public boolean setHeader(String headerName, Collection<String> headerValues);

	public boolean removeSharedHeader(String headerName);

	public boolean removeHeader(String headerName);

	public boolean removeHeader(String headerName, int index);

	public String getTrailersAsString(String trailerName);

	public void setContent(InputStream content);

	public void setContent(InputChannel inputChannel);

	public void prepareForResponseFlow(InputChannel inputChannel, InputChannelListener inputListener, MessageMetric metric);

	public void setContent(String content, Charset charset);
	
	/**
	 * May return null, in which case MessageImpl uses the unwrapped channel.
	 */
	public InputChannel wrapInputChannel(InputChannel channel);

	/**
	 * MessageImpl.getContentAsStream hands this stream out directly.
	 */
	public InputStream getContent();

	/**
	 * To be called only after payload has been parsed. If parsePayload returns true or the Handler
	 * indicates so.
	 * 
	 * @param charset
	 * @return
	 */
	public String getContentAsString(String charset);

	/**
	 * To be called only after payload has been parsed. If parsePayload returns true or the Handler
	 * indicates so.
	 */
	public long getContentSize();

	public boolean isGrpc();

	public boolean isPayloadParsed();

	public boolean parsePayload();
	
	/**
	 * getContentAsString and getContentSize depend on parsing having completed, whether the return
	 * value or the handler reports it.
	 */
	public boolean parsePayload(PayloadParseResultHandler handler);

	public boolean parsePayload(PayloadParseResultHandler handler, boolean stream, OutputStream outputStream);

	// Returns the content type under Content-Type header, or null if the header is not found.
	public MediaType getContentType();
	
	/**
	 * Copies the message.
	 * 
	 * @return TransportMessage.
	 */
	public TransportMessage copy(boolean copyReadPayload);
	
	/**
	 * Optionally also copy the payload as well.
	 * 
	 * @param copyPayload
	 * @return
	 */
	public TransportMessage copy(boolean copyReadPayload, boolean copyPayload);
	
	/**
	 * This assumes that the TransportMessage passed is a request message.  Creates a
	 * response.
	 * @param request
	 * @return
	 */
	public TransportMessage copyAsResponse(TransportMessage request);
	
	/**
     * Creates an empty response message.
     * 
     * @return TransportMessage.
     */
    public TransportMessage createEmptyResponse();

	public void validateForMultiValueAndDuplicatesHeaders(Set<String> multiValueHeadersSet, Set<String> duplicateHeadersSet);
}
