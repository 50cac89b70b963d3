package android.net.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Replacement for Android's removed AndroidHttpClient, reduced to the one helper the app calls:
 * the content stream of a response entity, unzipped when the entity is gzip-encoded.
 */
public final class AndroidHttpClient
{
	private AndroidHttpClient()
	{
	}

	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException
	{
		InputStream content = entity.getContent();
		Header encoding = entity.getContentEncoding();
		if (content != null && encoding != null && "gzip".equalsIgnoreCase(encoding.getValue().trim()))
			return new GZIPInputStream(content);
		return content;
	}
}
